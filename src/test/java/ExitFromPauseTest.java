/*
 * Starts a game, opens the pause menu, selects its item at index 4 and checks that the game has
 * exited.
 */
import org.junit.Test;

public class ExitFromPauseTest extends GameDriver {
    @Test
    public void pauseMenuExitEndsGame() throws Exception {
        start();
        newGame();
        press(SOFT1);
        while (getInt("menuIndex") != 4) {
            press(UP);
        }
        press(SELECT);
        ExitFromTitleTest.assertExited();
    }
}
