import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts on the title (screen 0) and a key takes the player to the main menu (screen 1). */
public class StartTest {
    @Test
    public void titleThenMainMenuOnAKey() {
        GameCanvas game = Phone.start();
        Phone.waitFor("the title with its images", () -> game.currentScreen instanceof InitPhase
                && ((InitPhase) game.currentScreen).introImages[0] != null);
        assertNotNull(((InitPhase) game.currentScreen).menuBackImages[0]);
        Phone.mainMenu();
    }
}
