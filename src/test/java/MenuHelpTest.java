import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, Help: a topic shows its explain_N page, the arrows turn it, back returns to the topics, then the menu. */
public class MenuHelpTest {
    @Test
    public void showsAndTurnsTheExplainPages() {
        GameCanvas game = Phone.mainMenu();
        Phone.choose(game, 4);
        MenuScreen2 menu = (MenuScreen2) game.currentScreen;
        Phone.menuKey(game, -2);
        Phone.menuKey(game, -5);
        Phone.waitFor("the help page", () -> menu.subState == 2);
        assertTrue(game.menu.textBuffer.toString().startsWith("explain_2"));
        assertEquals(1, game.menu.pageCount);
        Phone.menuKey(game, -4);
        Phone.menuKey(game, -3);
        assertEquals(0, game.menu.pageIndex);
        assertTrue(game.menu.textBuffer.toString().startsWith("explain_2"));
        Phone.menuKey(game, -7);
        Phone.waitFor("the topics", () -> menu.subState == 0);
        Phone.menuKey(game, -7);
        Phone.waitFor("the menu", () -> menu.screen == 0);
    }
}
