import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts on the title (screen 0) and a key takes the player to the main menu (screen 1); a pause and its resume key keep one game loop. */
public class StartTest {
    @Test
    public void titleThenMainMenuOnAKey() {
        GameCanvas game = Phone.start();
        Phone.waitFor("the title with its images", () -> game.currentScreen instanceof InitPhase
                && ((InitPhase) game.currentScreen).introImages[0] != null);
        assertNotNull(((InitPhase) game.currentScreen).menuBackImages[0]);
        Phone.mainMenu();

        // Hidden and shown again while the loop sleeps, then the resume key: the old loop ends.
        Thread loop = GameCanvas.gameThread;
        game.hideNotify();
        game.showNotify();
        Phone.press(-7);
        Phone.waitFor("the old loop to end", () -> !loop.isAlive());
        assertTrue(GameCanvas.gameThread.isAlive());
    }
}
