import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu, items: a potion used heals and its count drops; item texts show in the grid and the detail view. */
public class GameMenuItemsTest {
    @Test
    public void aPotionUsedHealsAndTheDetailViewShowsAPaidItemsText() {
        GameCanvas game = GameMenu.continueHero(0, () -> { });
        MenuScreen menu = GameMenu.openMenu(game);
        GameMenu.keys(-4, -5);
        assertTrue(GameMenu.drawn(game).contains("it_name_0\n\nitem_0\n"));
        GameMenu.keys(-5, -5);
        assertEquals(300, GameData.bestScore);
        assertEquals(2, GameData.gridData[0][0]);
        assertEquals(1, menu.mode);

        // The paid item's grid cell draws the town's icon only in town; on the world map the panel still draws.
        GameMenu.keys(-4, -4, -4, -4);
        assertTrue(GameMenu.drawn(game).contains("it_name_5\n"));
        GameMenu.keys(-5, -2, -5);
        assertEquals(menu.TAB_DETAIL, menu.tab);
        assertTrue(GameMenu.drawn(game).contains("item_d_5\n"));
    }
}
