/*
 * Watches the screen code from a separate thread while the game starts, expecting the splash, then
 * loading, then the title menu. It then checks that splashTick ends at 21 and that the title's
 * first image needs one key press before the menu appears, with the menu starting on item 0.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLoadingThenTitleFirstImageThenMenu() throws Exception {
        List<Integer> screens = new ArrayList<>();
        Thread watcher = new Thread(() -> {
            while (screens.size() < 3) {
                Thread.yield();
                int screen = GameState.screen;
                if (screens.isEmpty() || screens.get(screens.size() - 1) != screen) {
                    screens.add(screen);
                }
            }
        });
        watcher.start();
        GameDriver.start();
        watcher.join(20000);
        assertEquals("[64, 128, 32]", screens.toString());
        assertEquals(21, GameDriver.getInt("splashTick"));
        assertTrue((Boolean) GameDriver.get("titleFirstShown"));
        GameDriver.press(GameDriver.DOWN);
        assertFalse((Boolean) GameDriver.get("titleFirstShown"));
        assertEquals(0, GameDriver.getInt("titleSelection"));
    }
}
