import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts on the title (screen 0) and a key takes the player to the main menu (screen 1). */
public class StartTest {
    @Test
    public void titleThenMainMenuOnAKey() {
        GameCanvas game = Phone.start();
        Phone.waitFor("the title with its images", () -> game.currentScreen instanceof InitPhase
                && ((InitPhase) game.currentScreen).menuBackImages[0] != null
                && ((InitPhase) game.currentScreen).timer > 2);
        assertNotNull(((InitPhase) game.currentScreen).introImages[0]);
        Phone.press(-5);
        Phone.waitFor("the main menu", () -> game.currentScreen instanceof MenuScreen2);
    }
}
