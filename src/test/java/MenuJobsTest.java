/*
 * Checks the menus of a never-played game through the reflection helpers, reading fields on the
 * screen and on GameAssets. One MIDlet serves the whole class. Before each test, mainMenu forces
 * the screen back to the main menu on the game's thread, so whatever a test leaves open, even play
 * after job14, does not reach the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 16, 17, 18 and 20, and Continue with nothing saved: the menus of a game never played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends Emulator {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Before
    public void toMainMenu() throws Exception {
        mainMenu();
    }

    @Test
    public void job01StartShowsTheMainMenuWithTheTheme() throws Exception {
        // Text id 0 is the first entry of the main menu, the one newGame selects.
        assertEquals("New game", text(0));
        assertSame(get(screen, "mainMenu"), get(screen, "menu"));
        assertEquals(15, num("GameAssets", "musicID"));
        assertEquals(2, track(0));
        assertTrue("the loading steps ran", num(screen, "step") > 5);
    }

    @Test
    public void job02MenuWrapsAtBothEndsAndSelects() throws Exception {
        // From index 0, key 2 is expected to wrap to index 6, and key 8 from there back to 0, with
        // the cursor drawn at y 112.
        key(2);
        assertEquals(6, num(screen, "menuIndex"));
        key(8);
        assertEquals(0, num(screen, "menuIndex"));
        assertEquals(112, num(screen, "menuCursorY"));
        select(3);
        assertTrue(is("stateHighScores"));
    }

    @Test
    public void job16OptionsSwitchSoundAndMusicAndGoBack() throws Exception {
        // select presses 8 until the cursor's entry has this text id. Id 23 opens the options,
        // where each pick of 14 or 16 flips a setting and 22 goes back.
        select(23);
        assertSame(get(screen, "optionsMenu"), get(screen, "menu"));
        select(14);
        assertEquals(0, num("GameAssets", "sfxEnabled"));
        select(14);
        assertEquals(1, num("GameAssets", "sfxEnabled"));
        select(16);
        assertEquals(0, num("GameAssets", "musicEnabled"));
        assertNotEquals(2, track(0));
        select(16);
        assertEquals(2, track(0));
        select(22);
        assertSame(get(screen, "mainMenu"), get(screen, "menu"));
        // A hide and show between visits must not change where Back leads.
        call(screen, "hideNotify");
        call(screen, "showNotify");
        select(23);
        select(22);
        assertSame("back to the main menu after a hide", get(screen, "mainMenu"), get(screen, "menu"));
    }

    @Test
    public void job17HelpAndAboutPageAndGoBack() throws Exception {
        // Key 8 turns to page 1 and no further, key 2 turns back, and key 5 returns to the menu.
        select(5);
        assertEquals(text(25), get(screen, "text"));
        key(8);
        await("the second page", () -> num(screen, "textPage") == 1);
        key(8);
        await("the last page kept", () -> num(screen, "textPage") == 1);
        key(2);
        assertEquals(0, num(screen, "textPage"));
        key(5);
        assertTrue(is("stateMenu"));
        select(4);
        // Text ids 24, 27 and 26 are joined by newlines in that order.
        assertEquals(text(24) + "\n" + text(27) + "\n" + text(26), get(screen, "text"));
    }

    @Test
    public void job18HighScoresShowTheFourDefaults() throws Exception {
        select(3);
        assertEquals("ACE\nNOVA\nZED\nKITE\n", get(screen, "text"));
        assertEquals("500\n387\n274\n161\n", get(screen, "scoresText"));
    }

    @Test
    public void job14ContinueWithNothingSavedStartsLevelOne() throws Exception {
        select(2);
        await("level 1", () -> is("statePlay"));
        assertEquals(1, num("GameScreen", "level"));
        assertEquals(40, num(player, "posX"));
    }

    @Test
    public void job20HidingStopsTheSoundAndOpensTheMenu() throws Exception {
        // Called directly, as the platform would on hiding: the screen goes to the menu and tracks
        // 0 and 1 stop. Showing again restarts theme 15 on track 0.
        call(screen, "hideNotify");
        assertTrue(is("stateMenu"));
        assertNotEquals(2, track(0));
        assertNotEquals(2, track(1));
        call(screen, "showNotify");
        assertEquals(2, track(0));
        assertEquals(15, num("GameAssets", "musicID"));
        // Clearing menu and step puts the screen back at the start of loading before the hide;
        // loading is still expected to reach the main menu.
        onGame(() -> {
            set(screen, "menu", null);
            set(screen, "step", 0);
            set(screen, "state", num(screen, "stateLoading"));
            // hideNotify returns nothing, so call yields null and the check returns true.
            return call(screen, "hideNotify") == null;
        });
        await("loading on to the main menu", () -> get(screen, "menu") == get(screen, "mainMenu"));
    }
}
