import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu, Exit: "no" returns to the menu; "yes" shows the last page, whose exit key ends the MIDlet. */
public class MenuExitTest {
    @Test
    public void confirmsThenEndsTheMidlet() {
        GameCanvas game = Phone.mainMenu();
        Phone.choose(game, 6);
        MenuScreen2 menu = (MenuScreen2) game.currentScreen;
        Phone.menuKey(game, -6);
        assertEquals(0, menu.screen);
        Phone.menuKey(game, -5);
        Phone.menuKey(game, -7);
        assertNotNull(menu.shouImage);
        Phone.menuKey(game, -7);
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Start.instance) == null);
    }
}
