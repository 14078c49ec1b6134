/*
 * Quitting from the in-game menu resets level, coins, town and the owner of city 23, and row 0 of
 * the grid holds item 126. Load on the main menu (down, fire, fire) then brings back slot 0 with
 * level 10 and town 23.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In-game menu, quit: back to the main menu with the game state reset; the saved slot still continues. */
public class GameMenuQuitTest {
    @Test
    public void quitResetsTheGameAndTheMainMenuContinuesTheSlot() {
        GameCanvas game = GameMenu.continueHero(0, () -> { });
        GameMenu.openMenu(game);
        GameMenu.keys(-3, -1, -5, -5);
        Phone.waitFor("the main menu", () -> game.currentScreen instanceof MenuScreen2);
        assertEquals(0, GameData.level);
        assertEquals(0, GameData.coins);
        assertEquals(0, GameData.townId);
        assertEquals(126, GameData.gridData[0][1]);
        assertEquals(0, GameData.slotData[23]);

        Phone.menuKey(game, -2);
        Phone.menuKey(game, -5);
        Phone.menuKey(game, -5);
        Phone.waitFor("the world map again", () -> game.currentScreen instanceof VillageScreen);
        assertEquals(10, GameData.level);
        assertEquals(23, GameData.townId);
    }
}
