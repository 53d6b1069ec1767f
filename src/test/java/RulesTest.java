/*
 * Calls the game's own classes one update at a time, after GameScreen.running is cleared on the
 * game's thread so the tests can treat each call as a single step. Each test builds the state it
 * needs. loadLevel gives the player a fresh map with no key held, heights feeds one input and then
 * none while recording y, and actor builds bare Actors through the first public constructor. The
 * score table and save record go through GameAssets, jumps and collision probes through the
 * player, shot slots and effect ends through EnemyBehavior, frames through Actor, and text paging
 * through the screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes with its loop stopped, so each
 * update is one call.
 */
public class RulesTest extends Emulator {

    @BeforeClass
    public static void stopTheLoop() throws Exception {
        start();
        onGame(() -> {
            set("GameScreen", "running", false);
            return true;
        });
    }

    private static void loadLevel(int level) throws Exception {
        // Timer and held direction are cleared after the load, so a blink or key left by another
        // test does not shape the next update; -1 means no key.
        call("LevelMap", "loadLevel", screen, level);
        set(player, "timer", 0);
        set("GameState", "inputDirection", -1);
    }

    /** The player's height after each of a run of updates, with the key held for the first. */
    private static int[] heights(int input, int updates) throws Exception {
        int[] y = new int[updates];
        for (int i = 0; i < updates; i++) {
            set("GameState", "inputDirection", i == 0 ? input : -1);
            call(player, "update");
            y[i] = num(player, "posY");
        }
        return y;
    }

    /** The page drawTextPage shows when asked for one, a page being so many lines. */
    private static int page(String text, Graphics g, int lines, int page) throws Exception {
        // The result is the page drawTextPage settled on, which the tests expect to be clamped to
        // the last page.
        return ((Number) call(screen, "drawTextPage", text, g, 120, 5, lines, page, 1)).intValue();
    }

    private static Object actor(int group, int image, int x, int y, int size, int behaviour, int value) throws Exception {
        // Arguments follow the constructor's order of byte, int and short parameters; the last
        // three are the same for every actor built here.
        Constructor<?> c = type("Actor").getConstructors()[0];
        return c.newInstance((byte) group, (byte) image, x, y, (byte) size, (byte) size, (byte) behaviour,
            (byte) value, (short) 10, (short) 0, (short) 5);
    }

    @Test
    public void scoreTableRanksTiesShiftsAndIsReadBack() throws Exception {
        assertArrayEquals(new short[] {500, 387, 274, 161}, (short[]) get("GameAssets", "highScores"));
        // findScoreRank gives the slot a score would take: 600 takes 0, a tie with 387 takes 1
        // above the old 387, 161 takes 3, and 160 takes none (-1).
        assertEquals(0, call("GameAssets", "findScoreRank", 600));
        assertEquals("a tie ranks above", 1, call("GameAssets", "findScoreRank", 387));
        assertEquals(3, call("GameAssets", "findScoreRank", 161));
        assertEquals(-1, call("GameAssets", "findScoreRank", 160));
        // Adding 387 inserts at slot 1 and shifts the rest down, pushing 161 out. 100 ranks
        // nowhere, so adding it changes nothing.
        call("GameAssets", "addScore", 387, "TIE");
        call("GameAssets", "addScore", 100, "LOW");
        assertArrayEquals(new short[] {500, 387, 387, 274}, (short[]) get("GameAssets", "highScores"));
        assertEquals("ACE\nTIE\nNOVA\nZED\n", call("GameAssets", "getNamesText"));
        // Reopening the store reads the same table back, so addScore also wrote it.
        call("GameAssets", "openScores", "tsbase", 4);
        assertEquals("500\n387\n387\n274\n", call("GameAssets", "getScoresText"));
        assertEquals("ACE\nTIE\nNOVA\nZED\n", call("GameAssets", "getNamesText"));
    }

    @Test
    public void saveRecordIsReadBackByContinue() throws Exception {
        // -1 means nothing is saved. After two saves the fields are reset, so the load must bring
        // back 9, 1234, 55, 2 and 2 from the later save.
        assertEquals("nothing saved", -1, ((Number) call("GameAssets", "loadGame", player)).intValue());
        for (int level : new int[] {7, 9}) {
            set("GameScreen", "level", level);
            set("GameState", "score", 1234);
            set("GameState", "totalScore", 55);
            set("GameState", "lives", 2);
            set(player, "weaponLevel", 2);
            call("GameAssets", "saveGame", player, level);
        }
        set("GameScreen", "level", 1);
        set("GameState", "score", 0);
        set("GameState", "totalScore", 0);
        set("GameState", "lives", 3);
        set(player, "weaponLevel", 0);
        assertEquals("the last save", 9, ((Number) call("GameAssets", "loadGame", player)).intValue());
        assertEquals(9, num("GameScreen", "level"));
        assertEquals(1234, num("GameState", "score"));
        assertEquals(55, num("GameState", "totalScore"));
        assertEquals(2, num("GameState", "lives"));
        assertEquals(2, num(player, "weaponLevel"));
    }

    @Test
    public void jumpRisesEightyAndFallsOntoTheRow() throws Exception {
        loadLevel(1);
        // With key 2 held for the first update, y stays 280 for three updates, rises by 24, 16,
        // 16, 16 and 8 to 200 (80 up), then falls by the same steps back to 280.
        assertArrayEquals(new int[] {280, 280, 280, 256, 240, 224, 208, 200, 208, 224, 240, 256, 280, 280, 280, 280},
            heights(2, 16));
        assertEquals("idle after the landing", 0, num(player, "state"));
        // From x 128 under the ledge, the same jump stops on the fall's 240 step.
        call(player, "moveTo", 128, 280);
        assertArrayEquals("onto the ledge a row up", new int[] {280, 280, 280, 256, 240, 224, 208, 200, 208, 224, 240, 240},
            heights(2, 12));
        loadLevel(2);
        call(player, "moveTo", 344, 280);
        // One update with input 0 over level 2's pit gives state 5. Falling 8 then 16 reaches y
        // 304, where the map bottom sets state 8.
        heights(0, 1);
        assertEquals("walking off into the pit", 5, num(player, "state"));
        assertArrayEquals(new int[] {288, 304}, heights(-1, 2));
        assertEquals("the map bottom kills", 8, num(player, "state"));
    }

    @Test
    public void collisionProbesStopAtWallsStandOnLedgesAndDieOnHazards() throws Exception {
        loadLevel(1);
        // isClear probes on the facing side: at x 32 facing left is the wall, at 120 facing right
        // passes under the ledge, and state 7 with facing 0 is also clear.
        call(player, "moveTo", 32, 280);
        set(player, "facing", -1);
        assertFalse("the wall", (Boolean) call(player, "isClear"));
        call(player, "moveTo", 120, 280);
        set(player, "facing", 1);
        assertTrue("walking under a ledge", (Boolean) call(player, "isClear"));
        set(player, "state", 7);
        set(player, "facing", 0);
        assertTrue("dropping after the hover, facing neither way", (Boolean) call(player, "isClear"));
        set(player, "state", 0);
        call(player, "moveTo", 160, 240);
        // isSupported holds at (160, 240) on the ledge, but not at (280, 240).
        assertTrue("standing on the ledge", (Boolean) call(player, "isSupported"));
        call(player, "moveTo", 280, 240);
        assertFalse("nothing beside the ledge", (Boolean) call(player, "isSupported"));
        call(player, "moveTo", 780, 280);
        // 780 is inside the hazard and 740 is not; EnemyBehavior.isHazard with a 40 by 40 box
        // agrees.
        assertTrue("the hazard", (Boolean) call(player, "isInHazard"));
        assertTrue("enemies see it too", (Boolean) call("EnemyBehavior", "isHazard", 780, 280, 40, 40));
        call(player, "moveTo", 740, 280);
        assertFalse((Boolean) call(player, "isInHazard"));
        // canMove for a 16 by 16 box at x 8 moving left is expected to be blocked.
        assertFalse("the wall for a shot", (Boolean) call("EnemyBehavior", "canMove", 8, 250, 16, 16, 8, -1));
    }

    @Test
    public void enemyShotsReuseDeadSlotsAndEndAtTheirRange() throws Exception {
        loadLevel(3);
        // A fresh six-slot array replaces the shots, so slot use is checked from empty.
        Object[] shots = (Object[]) java.lang.reflect.Array.newInstance(type("Actor"), 6);
        set("EnemyBehavior", "shots", shots);
        Object shooter = first("enemies", 3);
        set(shooter, "shotTimer", 0);
        call("EnemyBehavior", "update", shooter);
        // At timer 0 the shooter fires into slot 0 and reloads to 35. The next update only counts
        // down, to 34.
        assertEquals(35, num(shooter, "shotTimer"));
        assertEquals(1, num(shots[0], "active"));
        assertNull(shots[1]);
        call("EnemyBehavior", "update", shooter);
        assertEquals("no shot while reloading", 34, num(shooter, "shotTimer"));
        set(shots[0], "active", false);
        set(shooter, "shotTimer", 0);
        call("EnemyBehavior", "update", shooter);
        // Once slot 0 is inactive, the next shot refills slot 0 and slot 1 stays null.
        assertNull("the dead slot is reused", shots[1]);
        // Five more shots fill slots 1 to 5. Slot 0's x after one update is then kept: a seventh
        // shot refilling slot 0 would move it, while the timer still reloads to 35.
        for (int i = 1; i < 6; i++) {
            set(shooter, "shotTimer", 0);
            call("EnemyBehavior", "update", shooter);
        }
        call("EnemyBehavior", "update", shots[0]);
        int flown = num(shots[0], "posX");
        set(shooter, "shotTimer", 0);
        call("EnemyBehavior", "update", shooter);
        assertEquals("all six alive: no shot", flown, num(shots[0], "posX"));
        assertEquals(35, num(shooter, "shotTimer"));
        Object shot = shots[5];
        int updates = 0;
        // A shot flies until it turns inactive: 12 × 8 = 96 px is short of 100, so the 13th update
        // ends it.
        while (num(shot, "active") == 1) {
            call("EnemyBehavior", "update", shot);
            updates++;
        }
        assertEquals("100 px at 8 a frame", 13, updates);
    }

    @Test
    public void frameSequencesLoopAndOneShotEffectsEnd() throws Exception {
        // animate returns true only when the sequence wraps: for this group 19 actor, on the
        // fourth call, resetting frameIndex to 0.
        Object explosion = actor(19, 11, 100, 100, 48, 100, 0);
        set(explosion, "active", true);
        for (int i = 0; i < 3; i++) {
            assertFalse((Boolean) call("Actor", "animate", explosion));
        }
        assertTrue("the fourth frame loops", (Boolean) call("Actor", "animate", explosion));
        assertEquals(0, num(explosion, "frameIndex"));
        Object coin = actor(16, 9, 100, 100, 30, 0, 0);
        // A one-frame coin sequence wraps on every call and shows cell column 4.
        assertTrue("one frame loops every time", (Boolean) call("Actor", "animate", coin));
        assertEquals("coin cell 4", 4, num(coin, "cellCol"));
        // Sequence 16 on the player gives cell 12 as column 0, row -3.
        call("Actor", "setSequence", player, 16, true);
        call("Actor", "animate", player);
        assertEquals("cell 12: a row of four up from the bottom", -3, num(player, "cellRow"));
        assertEquals(0, num(player, "cellCol"));
        Object flash = actor(18, 12, 100, 100, 30, 100, 0);
        set(flash, "active", true);
        for (int i = 0; i < 3; i++) {
            // Three EnemyBehavior updates run the group 18 flash through its sequence, which ends
            // it.
            call("EnemyBehavior", "update", flash);
        }
        assertEquals("the pickup flash ends when its sequence loops", 0, num(flash, "active"));
    }

    @Test
    public void textPagesToItsLastPage() throws Exception {
        // A 240 by 320 image supplies the Graphics to draw into.
        Graphics g = Image.createImage(240, 320).getGraphics();
        String text = "1\n2\n3\n4\n5\n6\n7";
        set(screen, "text", text);
        // Seven lines make pages 0 and 1 at five a page, so page 2 clamps to 1. At three a page
        // there are pages 0 to 2, so page 3 clamps to 2.
        assertEquals(1, page(text, g, 5, 1));
        assertEquals("past the last page", 1, page(text, g, 5, 2));
        assertEquals("three lines a page", 2, page(text, g, 3, 2));
        assertEquals(2, page(text, g, 3, 3));
        String five = "1\n2\n3\n4\n5";
        set(screen, "text", five);
        // Five lines at five a page fit on page 0 alone.
        assertEquals("five lines are one page", 0, page(five, g, 5, 1));
    }
}
