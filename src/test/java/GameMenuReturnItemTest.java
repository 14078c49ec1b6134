import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The return item used from the town's menu is spent and starts the hero's return to the home city. */
public class GameMenuReturnItemTest {
    @Test
    public void theReturnItemTakesTheHeroHome() {
        GameCanvas game = GameMenu.continueHero(1, () -> { });
        GameMenu.openMenu(game);
        GameMenu.keys(-4, -5, -4, -5, -5);
        assertEquals(0, TownScreen.mode);
        assertEquals(13, GameData.gridData[1][1]);
        Phone.waitFor("the hero back home", () -> GameData.townId == 14);
        assertEquals(0, GameData.area);
    }
}
