import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu, Options: left and right change the volume, back saves it to "option", the next start reads it. */
public class MenuOptionsTest {
    @Test
    public void volumeIsSavedAndReadBack() {
        GameCanvas game = Phone.mainMenu();
        Phone.choose(game, 3);
        assertEquals(2, GameData.optionA);
        Phone.menuKey(game, -4);
        Phone.menuKey(game, -4);
        Phone.menuKey(game, -3);
        Phone.menuKey(game, -3);
        Phone.menuKey(game, -3);
        Phone.menuKey(game, -7);
        Phone.waitFor("the menu again", () -> ((MenuScreen2) game.currentScreen).screen == 0);
        assertEquals(1, DrawUtil.readFile("option")[0]);

        GameData.optionA = 2;
        new SaveManager(game);
        assertEquals(1, GameData.optionA);
    }
}
