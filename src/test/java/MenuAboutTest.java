import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu, About: its two pages flip with the arrows and back returns to the menu. */
public class MenuAboutTest {
    @Test
    public void showsBothPagesAndGoesBack() {
        GameCanvas game = Phone.mainMenu();
        Phone.choose(game, 5);
        MenuScreen2 menu = (MenuScreen2) game.currentScreen;
        assertEquals(4, menu.screen);
        Phone.menuKey(game, -4);
        Phone.waitFor("the second page", () -> menu.selected == 1);
        Phone.menuKey(game, -7);
        Phone.waitFor("the menu", () -> menu.screen == 0);
    }
}
