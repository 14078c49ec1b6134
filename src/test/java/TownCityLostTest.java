import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An attacked city with no troops falls at once and takes the attacker's total, split with no share below 0. */
public class TownCityLostTest {
    @Test
    public void anEmptyCityFallsWithTheAttackersTotal() {
        GameCanvas game = Phone.continueGame(() -> TownPlay.cityFiveNextToWei(new byte[] {10, 0, 0, 0}));
        TownScreen town = TownPlay.town(game);
        Phone.fixDice();
        Phone.waitFor("the city lost", () -> TownScreen.mode == 11 && town.stage == 2);
        assertEquals(1, GameData.slotData[5]);
        assertArrayEquals(new byte[] {50, 2, 0, 48}, GameData.slotTable[5]);
    }
}
