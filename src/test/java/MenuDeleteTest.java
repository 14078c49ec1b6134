import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Main menu, Load: '#' on a saved slot asks, and yes deletes it; on an empty slot it says there is nothing,
 * and Return there starts a new game. */
public class MenuDeleteTest {
    @Test
    public void deletesASavedSlotAfterAsking() {
        GameCanvas game = Phone.mainMenu();
        GameData.level = 3;
        game.dataManager.saveGameData1((byte) 0);
        Phone.menuKey(game, -2);
        Phone.menuKey(game, -5);
        Phone.menuKey(game, 35);
        MenuScreen2 menu = (MenuScreen2) game.currentScreen;
        assertEquals(1, menu.subState);
        Phone.menuKey(game, -3);
        Phone.menuKey(game, -5);
        Phone.waitFor("the slot deleted", () -> menu.subState == 0);
        assertNull(DrawUtil.readFile("game_data1_0"));

        Phone.menuKey(game, 35);
        Phone.waitFor("nothing to delete", () -> menu.subState == 2);
        Phone.menuKey(game, -5);
        Phone.menuKey(game, -5);
        Phone.waitFor("a new game on the empty slot", () -> game.currentScreen instanceof IntroScreen);
    }
}
