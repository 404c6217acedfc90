import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class ExitFromTitleTest extends GameDriver {
    /** Checks that the game loop has ended and the host was told the MIDlet is destroyed. */
    static void assertExited() throws Exception {
        assertFalse((Boolean) get("running"));
        assertNotSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
        Thread.sleep(200);
        int tick = GameState.tick;
        Thread.sleep(300);
        assertEquals("the game loop has stopped", tick, GameState.tick);
    }

    @Test
    public void titleExitEndsGame() throws Exception {
        start();
        toTitle(5);
        press(SELECT);
        assertExited();
    }
}
