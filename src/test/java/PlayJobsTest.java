/*
 * Plays scenarios against the running game, each test starting a new game from the main menu,
 * since start() launches the MIDlet only once. Set-up such as positions, health or score is
 * written between two frames through onGame and moveTo. Because the game loop runs on its own
 * thread, the test then waits with await for the loop to reach the expected state. Levels past 1
 * are reached with levelAfter, which sets a level number and the level-done state so the game
 * moves on as if an exit had been used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 15: play, each from a new game. Level 1 holds the ledge (columns 4 and 5), a sign at
 * x 280, every item from x 320 to 560, an enemy at 680, a hazard at 800 and the exit at 880.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest extends Emulator {

    @Before
    public void startGame() throws Exception {
        start();
    }

    /** Walks onto level 1's exit, as the exit becomes active once in view, and presses 0. */
    private static void useExit() throws Exception {
        moveTo(880, 280);
        // On level 1 the exit is the last entry of LevelMap's objects.
        Object exit = actors("objects").lastElement();
        await("the exit in view", () -> num(exit, "active") == 1);
        // Key 0 is the use key, also used for signs in job08.
        key(0);
    }

    /** Waits for a frame of play: the weather particles move every frame. */
    private static void nextFrame() throws Exception {
        // Any change in the first particle's x shows that the loop ran at least one update since
        // it was read.
        Object particle = ((Object[]) get("LevelMap", "particles"))[0];
        int x = num(particle, "posX");
        await("a frame of play", () -> num(particle, "posX") != x);
    }

    private static int shotsOfBehaviour(int behaviour) throws Exception {
        int count = 0;
        // shots is a fixed array whose unused slots are null, so each slot is checked before
        // reading it.
        for (Object shot : (Object[]) get("EnemyBehavior", "shots")) {
            if (shot != null && num(shot, "active") == 1 && num(shot, "behavior") == behaviour) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void job03NewGameOpensLevelOne() throws Exception {
        mainMenu();
        select(0);
        // Right after the select, the screen is expected to be in the new-game state, before
        // loading turns it into play.
        assertTrue("the loading text", is("stateNewGame"));
        await("level 1", () -> is("statePlay"));
        assertEquals(1, num("GameScreen", "level"));
        assertEquals(40, num(player, "posX"));
        assertEquals(280, num(player, "posY"));
        assertEquals(3, num("GameState", "lives"));
        // The pixel is awaited rather than read, since painting follows the state change.
        await("the HUD's full health bar", () -> pixel(10, 20) == 0xe02020);
    }

    @Test
    public void job04MoveFollowsTheTiles() throws Exception {
        newGame();
        // Holding 4 walks left until the wall stops the player at x 32. After 200 ms of frames, x
        // is read again.
        hold(4, "the left wall", () -> num(player, "posX") == 32);
        Thread.sleep(200);
        assertEquals("walls stop the player", 32, num(player, "posX"));
        hold(6, "the ledge above", () -> num(player, "posX") >= 128);
        // Key 8 gives state 10 and key 2 gives state 3. The landing is at y 240, one 40 px row
        // above the ground at 280.
        press(8);
        await("crouching", () -> num(player, "state") == 10);
        release(8);
        press(2);
        await("the jump", () -> num(player, "state") == 3);
        release(2);
        await("landing on the ledge", () -> num(player, "state") == 0 && num(player, "posY") == 240);
        // Walking right off the ledge gives state 5 until the player lands back on 280.
        hold(6, "walking off the edge", () -> num(player, "state") == 5);
        await("landing on the row below", () -> num(player, "state") == 0 && num(player, "posY") == 280);
        // x 760 is left of the hazard at 800. Walking into it gives state 8, and the restart
        // returns the player to x 40 with one life fewer.
        moveTo(760, 280);
        hold(6, "dying on the hazard", () -> num(player, "state") == 8);
        await("the restart", () -> num(player, "posX") == 40 && num("GameState", "lives") == 2);
    }

    @Test
    public void job05ShotsHurtKillAndDrop() throws Exception {
        newGame();
        // From x 600, a range of 120 reaches the group 2 enemy at 680.
        Object enemy = first("enemies", 2);
        moveTo(600, 280);
        key(5);
        Object shot = get(player, "projectile");
        assertEquals(10, num(shot, "damage"));
        assertEquals(120, num(shot, "range"));
        // A 10-point hit leaves 30, so the enemy starts at 40. After the weapon item at x 480,
        // shots deal 20 and reach 160: 30 becomes 10, and a third shot kills.
        await("the hit", () -> num(enemy, "health") == 30);
        assertTrue("the hit enemy blinks", num(enemy, "timer") > 0);
        moveTo(480, 280);
        await("the weapon up", () -> num(player, "weaponLevel") == 1);
        moveTo(600, 280);
        // The same projectile object is read after each fire, so it is reused. The test waits for
        // it to end before pressing 5 again.
        await("the shot's end", () -> num(shot, "active") == 0);
        key(5);
        assertEquals(20, num(shot, "damage"));
        assertEquals(160, num(shot, "range"));
        await("the second hit", () -> num(enemy, "health") == 10);
        await("the shot's end", () -> num(shot, "active") == 0);
        key(5);
        await("the kill", () -> !actors("enemies").contains(enemy));
        // The kill scores 10, adds a group 19 effect and drops a group 16 item at the enemy's x,
        // 680.
        assertEquals(10, num("GameState", "score"));
        assertNotNull("the explosion", first("effects", 19));
        Object drop = actors("items").lastElement();
        assertEquals("the dropped coin", 16, num(drop, "group"));
        assertEquals(680, num(drop, "posX"));
    }

    @Test
    public void job06EnemiesMoveShootHurtAndKill() throws Exception {
        newGame();
        // Level 2 plus level-done advances the game to level 3.
        levelAfter(2);
        assertEquals(3, num("GameScreen", "level"));
        Object hider = first("enemies", 4);
        Object flyer = first("enemies", 2);
        Object patrol = first("enemies", 6);
        Object chaser = first("enemies", 7);
        // Start positions are read before the player moves in, so any movement shows up as a
        // change.
        int flyerY = num(flyer, "posY");
        int patrolX = num(patrol, "posX");
        moveTo(480, 280);
        // Enemy shots of behaviours 9 and 8 must both appear.
        await("an arcing and a straight shot", () -> shotsOfBehaviour(9) > 0 && shotsOfBehaviour(8) > 0);
        // boxWidth is expected to drop to 0 while the hider hides and return to 40.
        await("the hider hidden", () -> num(hider, "boxWidth") == 0);
        await("the hider shown", () -> num(hider, "boxWidth") == 40);
        assertTrue("patrolling up and down", num(flyer, "posY") != flyerY);
        assertTrue("patrolling sideways", num(patrol, "posX") != patrolX);
        assertTrue("chasing", num(chaser, "posX") < 720);
        // Health below 50 shows a hit. The player then blinks (timer above 0) or has already died
        // (state 8).
        await("a hit", () -> num(player, "health") < 50);
        assertTrue("the protecting blink", num(player, "timer") > 0 || num(player, "state") == 8);
        // With health 1, the next hit is fatal, which leads to the restart with lives 2.
        onGame(() -> {
            set(player, "health", 1);
            return true;
        });
        await("the restart with a life less", () -> num("GameState", "lives") == 2 && num(player, "posX") == 40);
    }

    @Test
    public void job07ItemsDoWhatTheySay() throws Exception {
        newGame();
        onGame(() -> {
            set(player, "health", 20);
            return true;
        });
        int[] flashes = {0};
        // Holding 6 from the start walks over every item from 320 to 560 until state 6. Each poll
        // counts whether a group 18 flash exists.
        hold(6, "the power item", () -> {
            flashes[0] += first("effects", 18) != null ? 1 : 0;
            return num(player, "state") == 6;
        });
        // After the walk, three collected, score 1, lives 3 + 1, weapon level 1 and health 20 → 35
        // are expected.
        assertEquals("gem", 3, num("GameState", "collected"));
        assertEquals("coin", 1, num("GameState", "score"));
        assertEquals("extra life", 4, num("GameState", "lives"));
        assertEquals("weapon up", 1, num(player, "weaponLevel"));
        assertEquals("health", 35, num(player, "health"));
        assertEquals("the power's sound", 4, num("GameAssets", "sfxID"));
        assertTrue("pickups flash", flashes[0] > 0);
        await("the power bar", () -> pixel(232, 28) == 0x00a0e2);
    }

    @Test
    public void job08SignsPageAndClose() throws Exception {
        newGame();
        // Key 0 at the sign at x 280 opens it, the next turns to page 1, and a third closes it.
        moveTo(280, 280);
        key(0);
        await("the message box", () -> num(screen, "messageShown") == 1);
        assertEquals(text(30), get(screen, "text"));
        key(0);
        assertEquals(1, num(screen, "textPage"));
        key(0);
        assertEquals(0, num(screen, "messageShown"));
    }

    @Test
    public void job09ExitCompletesTheLevel() throws Exception {
        newGame();
        useExit();
        await("level 2", () -> is("statePlay") && num("GameScreen", "level") == 2);
        // Score 25 after the exit, and loadGame returning 2, show that completing level 1 saved
        // level 2.
        assertEquals(25, num("GameState", "score"));
        assertEquals("the saved level", 2, ((Number) call("GameAssets", "loadGame", player)).intValue());
    }

    @Test
    public void job10BossKeepsTheExitShut() throws Exception {
        newGame();
        // From level 3 plus level-done, level 4 follows, with snow, music 18 and white pixels
        // somewhere in x 30 to 49, y 3 to 19.
        levelAfter(3);
        assertEquals(1, num("LevelMap", "useSnow"));
        assertEquals(18, num("GameAssets", "musicID"));
        await("white HUD text", () -> {
            for (int x = 30; x < 50; x++) {
                for (int y = 3; y < 20; y++) {
                    if (pixel(x, y) == 0xffffff) {
                        return true;
                    }
                }
            }
            return false;
        });
        Object boss = first("enemies", 8);
        moveTo(560, 280);
        // For 300 ms at x 560, the spot the test later walks to in order to leave, the level stays
        // 4 while the boss lives.
        Thread.sleep(300);
        assertEquals("the exit is shut", 4, num("GameScreen", "level"));
        set(boss, "health", 1);
        Object shot = get(player, "projectile");
        // On each poll, if the shot has ended and the boss is within x 140 to 440, the player is
        // placed 100 px to its left and fires. The wait ends once exitOpen is 1.
        await("the boss's death", () -> {
            int x = num(boss, "posX");
            if (num(shot, "active") == 0 && x >= 140 && x <= 440) {
                moveTo(x - 100, 280);
                key(5);
            }
            return num(screen, "exitOpen") == 1;
        });
        moveTo(560, 280);
        // Back at x 560, the open exit now leads to level 5.
        await("level 5", () -> is("statePlay") && num("GameScreen", "level") == 5);
    }

    @Test
    public void job11NineGemsLeadToTheBonusLevels() throws Exception {
        newGame();
        // With 9 collected, the end of level 4 leads to bonus level 14 instead of 5, and leaving
        // 14 goes on to 5. Likewise, the end of level 8 leads to 15 and then 9.
        onGame(() -> {
            set("GameState", "collected", 9);
            return true;
        });
        levelAfter(4);
        assertEquals(14, num("GameScreen", "level"));
        // An empty serial call returns once the game's thread has run it, so the level change is
        // complete before loadGame is read.
        onGame(() -> true);
        assertEquals("the bonus level is not saved", 1, ((Number) call("GameAssets", "loadGame", player)).intValue());
        assertTrue("the bonus text flashes", num(screen, "messageTimer") > 0);
        levelAfter(14);
        assertEquals(5, num("GameScreen", "level"));
        onGame(() -> {
            set("GameState", "collected", 9);
            return true;
        });
        levelAfter(8);
        assertEquals(15, num("GameScreen", "level"));
        levelAfter(15);
        assertEquals(9, num("GameScreen", "level"));
    }

    @Test
    public void job12EndingPagesToGameOver() throws Exception {
        newGame();
        // Finishing level 12 leads to the outro: the player at x 64 and text 42. Key 0 turns a
        // page, and key 5 leads to game over.
        levelAfter(12);
        assertTrue(is("stateOutro"));
        await("the outro picture", () -> get("GameScreen", "outroImage") != null);
        await("the ending text", () -> num(screen, "messageShown") == 1);
        assertEquals(64, num(player, "posX"));
        assertEquals(text(42), get(screen, "text"));
        key(0);
        assertEquals(1, num(screen, "textPage"));
        key(5);
        assertTrue(is("stateGameOver"));
    }

    @Test
    public void job13GameOverAsksForANameAndKeepsTheScore() throws Exception {
        newGame();
        // With score 300 and one life, the hazard death ends the game. 300 ranks below 500, 387
        // and 274, so the entry lands in slot 2.
        onGame(() -> {
            set("GameState", "score", 300);
            set("GameState", "lives", 1);
            return true;
        });
        moveTo(760, 280);
        hold(6, "the last death", () -> num(player, "state") == 8);
        await("game over", () -> is("stateGameOver"));
        await("the name entry", () -> is("stateEnterName"));
        // The keys are expected to spell the name stored as "BA   ", padded to five characters.
        key(2);
        key(6);
        key(2);
        key(2);
        key(8);
        key(5);
        assertTrue(is("stateHighScores"));
        assertEquals("ACE\nNOVA\nBA   \nZED\n", get(screen, "text"));
        // Rereading the table from tsbase, and finding one record in the store, shows the scores
        // persist as a single record. RecordStore is reached through the MIDlet's class loader.
        call("GameAssets", "openScores", "tsbase", 4);
        Object store = call(type("javax.microedition.rms.RecordStore"), "openRecordStore", "tsbase", false);
        assertEquals("one record across starts", 1, call(store, "getNumRecords"));
        assertEquals(300, ((short[]) get("GameAssets", "highScores"))[2]);
        assertEquals("BA   ", ((String[]) get("GameAssets", "nicknames"))[2]);
    }

    @Test
    public void job14ContinueResumesTheSavedLevel() throws Exception {
        newGame();
        onGame(() -> {
            set("GameState", "score", 77);
            set(player, "weaponLevel", 2);
            return true;
        });
        useExit();
        await("level 2", () -> is("statePlay") && num("GameScreen", "level") == 2);
        // One frame of level 2 passes before the soft key opens the pause menu.
        nextFrame();
        softKey();
        // Score, lives and weapon are wiped, so Continue (id 2) must restore 102, 3 lives and
        // weapon 2 from the save.
        onGame(() -> {
            set("GameState", "score", 0);
            set("GameState", "lives", 1);
            set(player, "weaponLevel", 0);
            return true;
        });
        select(2);
        await("the saved level", () -> is("statePlay"));
        assertEquals(2, num("GameScreen", "level"));
        assertEquals(102, num("GameState", "score"));
        assertEquals(3, num("GameState", "lives"));
        assertEquals(2, num(player, "weaponLevel"));
    }

    @Test
    public void job15SoftKeyPausesAndResumeReturns() throws Exception {
        newGame();
        softKey();
        assertTrue(is("stateMenu"));
        assertSame(get(screen, "pauseMenu"), get(screen, "menu"));
        // Options and Back return to the pause menu. Id 1 resumes play with the player still at x
        // 40.
        select(23);
        select(22);
        assertSame("options go back to the pause menu", get(screen, "pauseMenu"), get(screen, "menu"));
        select(1);
        assertTrue(is("statePlay"));
        assertEquals(40, num(player, "posX"));
    }
}
