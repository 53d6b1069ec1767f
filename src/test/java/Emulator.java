import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet Game as MicroEmulator's headless launcher runs it. Its classes come from the MIDlet's
 * class loader, so the tests reach them by name.
 */
abstract class Emulator {

    /**
     * Set once by start and shared by every test class run in the same JVM.
     */
    static Object game;
    static Object screen;
    static Object player;

    static synchronized void start() throws Exception {
        // game stays set after the first launch, so later test classes in this JVM reuse the
        // running MIDlet instead of launching it again.
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--device", "device/handset.xml", "--rms", "memory", 
            "--quiet", "--appclasspath", "target/classes", "Game"});
        game = MIDletBridge.getCurrentMIDlet();
        screen = get(game, "screen");
        // player is a static field of GameScreen, so it is read through the class rather than
        // through the screen object.
        player = get(type("GameScreen"), "player");
        await("the main menu", () -> is("stateMenu"));
    }

    /**
     * Names resolve through the MIDlet's class loader; the test's own loader may not see the
     * game's classes.
     */
    static Class<?> type(String name) throws ClassNotFoundException {
        return game.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses.
        // A Class owner starts the search at that class, for its static fields.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field where the owner is a Class or a class name. */
    static Object get(Object owner, String name) throws Exception {
        // A String owner is a class name. With a Class owner, the field is read with a null
        // receiver, as a static.
        owner = owner instanceof String ? type((String) owner) : owner;
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static int num(Object owner, String name) throws Exception {
        Object value = get(owner, name);
        // Booleans come back as 1 or 0 so tests can compare flags with ints. Any other value must
        // be a Number, or the cast throws.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        owner = owner instanceof String ? type((String) owner) : owner;
        Field f = field(owner, name);
        Class<?> t = f.getType();
        // Field.set widens but never narrows, so an Integer headed for a byte or short field is
        // cast here. For example, 300 into a byte field stores 44.
        if (value instanceof Integer && t != int.class) {
            int v = (Integer) value;
            value = t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : value;
        }
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Calls a method by name and argument count; int arguments are narrowed to the parameters. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        owner = owner instanceof String ? type((String) owner) : owner;
        // The first method matching the name and argument count wins, subclass before superclass.
        // getDeclaredMethods has no set order, so overloads with the same count are ambiguous.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Class<?>[] p = m.getParameterTypes();
                    // Narrowing works on a copy, so the caller's varargs array is left as given.
                    Object[] a = args.clone();
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] instanceof Integer && p[i] == byte.class) {
                            a[i] = (byte) (int) (Integer) a[i];
                        } else if (a[i] instanceof Integer && p[i] == short.class) {
                            a[i] = (short) (int) (Integer) a[i];
                        }
                    }
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, a);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether the screen is in the state that GameScreen names, for example "statePlay". */
    static boolean is(String state) {
        try {
            // Both the current state and the constant it is compared with are fields of screen.
            return num(screen, "state") == num(screen, state);
        } catch (Exception e) {
            // Rethrown unchecked so that is() fits in plain boolean expressions and assertions.
            throw new IllegalStateException(e);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs set-up on the game's thread, between two frames, as Display.callSerially orders it. */
    static void onGame(Check action) throws Exception {
        // One-element arrays let the lambda hand its result and error back to the test thread.
        Exception[] error = {null};
        boolean[] done = {false};
        Runnable step = () -> {
            try {
                action.holds();
            } catch (Exception e) {
                // Kept and rethrown on the test thread, so a failure on the game's thread fails
                // the test instead of being lost.
                error[0] = e;
            }
            done[0] = true;
        };
        call(get(game, "display"), "callSerially", step);
        await("the game's thread", () -> done[0]);
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** Polls every 10 ms, for at most 15 s. */
    static void await(String what, Check check) throws Exception {
        // The check runs at least once before the deadline is looked at.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The handset's digit keys, as the key codes Canvas gives them. */
    static void press(int digit) throws Exception {
        // Key codes for digits start at 48, the character '0', so digit 5 sends 53,
        // Canvas.KEY_NUM5.
        call(screen, "keyPressed", 48 + digit);
    }

    static void release(int digit) throws Exception {
        call(screen, "keyReleased", 48 + digit);
    }

    static void key(int digit) throws Exception {
        press(digit);
        release(digit);
    }

    /** Holds a key until the check holds, then lets it go. */
    static void hold(int digit, String what, Check check) throws Exception {
        press(digit);
        try {
            await(what, check);
        } finally {
            // The key is released even when the wait times out, so a held key never carries into
            // the next test.
            release(digit);
        }
    }

    /** The soft key: the command the screen was given. */
    static void softKey() throws Exception {
        call(screen, "commandAction", get(screen, "leftCommand"), screen);
    }

    static String text(int id) throws Exception {
        return (String) call("GameAssets", "getText", id);
    }

    /** In a menu: 8 moves down to the entry with this text id, 5 selects it. */
    static void select(int textId) throws Exception {
        byte[] menu = (byte[]) get(screen, "menu");
        // At most one press per entry; menuIndex is read again each pass because every key 8 moves
        // it. Job 2 shows the menu wraps at the end.
        for (int i = 0; i < menu.length && menu[num(screen, "menuIndex")] != textId; i++) {
            key(8);
        }
        if (menu[num(screen, "menuIndex")] != textId) {
            fail("no menu entry " + textId);
        }
        key(5);
    }

    /** Back to the main menu, as the high score table's 5 leaves it, then the new game from it. */
    static void mainMenu() throws Exception {
        // Set on the game's thread between frames, so no frame sees the menu half switched. The
        // state changes last.
        onGame(() -> {
            set(screen, "menu", get(screen, "mainMenu"));
            set(screen, "menuVariant", 0);
            set(screen, "menuIndex", 0);
            set(screen, "state", num(screen, "stateMenu"));
            return true;
        });
    }

    static void newGame() throws Exception {
        mainMenu();
        select(0);
        // Waiting for posX 40 as well makes sure the player has been placed, not only that the
        // state changed.
        await("level 1", () -> is("statePlay") && num("GameScreen", "level") == 1 && num(player, "posX") == 40);
    }

    /** Takes the level as if the exit of the level before were reached. */
    static void levelAfter(int level) throws Exception {
        // The level set here is the one just finished; stateLevelDone moves on from it. The last
        // level leads to the outro instead of play.
        onGame(() -> {
            set("GameScreen", "level", level);
            set(screen, "state", num(screen, "stateLevelDone"));
            return true;
        });
        await("the next level", () -> is("statePlay") || is("stateOutro"));
    }

    /** Puts the player somewhere, between two frames. */
    static void moveTo(int x, int y) throws Exception {
        // call returns null for a void method, so the check always holds once moveTo has run.
        onGame(() -> call(player, "moveTo", x, y) == null);
    }

    /** One of LevelMap's actor lists: "enemies", "items", "objects" or "effects". */
    static java.util.Vector<?> actors(String list) throws Exception {
        return (java.util.Vector<?>) get("LevelMap", list);
    }

    static Object first(String list, int group) throws Exception {
        for (Object actor : actors(list)) {
            if (num(actor, "group") == group) {
                return actor;
            }
        }
        return null;
    }

    /** A sound track's state: 0 no sound, 1 ready, 2 playing; track 2 plays the effects. */
    static int track(int index) throws Exception {
        // Track 2 is the field sft, not an entry of tracks.
        Object track = index == 2 ? get("GameAssets", "sft") : ((Object[]) get("GameAssets", "tracks"))[index];
        return (Integer) call(track, "getState");
    }

    /** A pixel of the handset's screen as last painted, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // getRGB returns ARGB; the mask drops the alpha byte.
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }
}
