import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 19, in a JVM of its own: Exit ends the MIDlet. */
public class ExitJobTest extends Emulator {

    @Test
    public void job19ExitStopsAllSoundAndEndsTheMidlet() throws Exception {
        start();
        select(6);
        assertNotEquals(2, track(0));
        assertNotEquals(2, track(1));
        assertNotEquals(2, track(2));
        // After the end, start still returns at once, because game stays set; hence a JVM of its
        // own.
        await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
