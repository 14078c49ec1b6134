import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Selling at shop 10: the item leaves the bag (a stack by the amount chosen) and half its price is paid. */
public class ShopSellTest {
    @Test
    public void sellsAnEquipmentAndPartOfAStack() {
        TownScreen town = Shop.open(6, () -> {
            GameData.gridData[0][0] = 1;
            GameData.gridData[0][1] = 35;
            GameData.gridData[1][0] = 5;
            GameData.gridData[1][1] = 0;
            GameData.coins = 0;
        });
        Shop.keys(town, -2, -5, -5, -5);
        assertEquals(GameData.priceTable[35][7] / 2, GameData.coins);
        assertEquals(0, GameData.gridData[0][1]);
        assertEquals(5, GameData.gridData[0][0]);

        Shop.keys(town, -5, -4, -4, -5, -5);
        assertEquals(GameData.priceTable[35][7] / 2 + 3 * (GameData.priceTable[0][7] / 2), GameData.coins);
        assertEquals(2, GameData.gridData[0][0]);
    }
}
