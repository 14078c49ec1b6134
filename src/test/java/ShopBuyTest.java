import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Buying at shop 9: the price leaves the coins and the item enters the bag; a full bag or too few coins refuses. */
public class ShopBuyTest {
    @Test
    public void buysTheItemThenRefusesAFullBagAndTooFewCoins() {
        int price = GameData.priceTable[13][7];
        TownScreen town = Shop.open(3, () -> {
            for (int slot = 0; slot < 27; slot++) {
                GameData.gridData[slot][0] = 1;
                GameData.gridData[slot][1] = 35;
            }
            GameData.coins = 2 * price;
        });
        Shop.keys(town, -5, -5, -5);
        assertEquals(price, GameData.coins);
        assertEquals(13, GameData.gridData[27][1]);

        Shop.keys(town, -5, -5);
        assertEquals(2, town.shop.dialogState);
        assertEquals(2, town.shop.choice);
        Shop.keys(town, -5, -2, -5, -5);
        assertEquals(2, town.shop.dialogState);
        assertEquals(3, town.shop.choice);
        assertEquals(price, GameData.coins);
    }
}
