import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** "your city is attacked" in a town: auto-resolved, or the return book takes the hero to its defence. */
public class TownCityAttackTest {
    @Test
    public void autoResolvesOneAttackAndGoesToDefendTheNext() {
        GameCanvas game = Phone.continueGame(() -> TownPlay.cityFiveNextToWei(new byte[] {10, 3, 3, 4}));
        TownScreen town = TownPlay.town(game);
        attacked(town);
        TownPlay.key(game, -4);
        TownPlay.key(game, -5);
        Phone.waitFor("the result", () -> town.stage == 5 || town.stage == 6);
        assertEquals(town.stage == 5 ? 2 : 1, GameData.slotData[5]);
        TownPlay.key(game, -5);
        assertEquals(0, TownScreen.mode);
        assertEquals(0, GameData.totalMinutes);

        // The next attack, with a return book in the bag: "yes" spends it and goes to the defence.
        GameData.totalMinutes = 8;
        GameData.slotData[5] = 2;
        GameData.slotTable[5] = new byte[] {10, 3, 3, 4};
        GameData.gridData[1][0] = 1;
        GameData.gridData[1][1] = 4;
        attacked(town);
        TownPlay.key(game, -3);
        TownPlay.key(game, -5);
        assertEquals(0, GameData.gridData[1][0]);
        Phone.waitFor("the world map's defence", () -> game.currentScreen instanceof VillageScreen
                && VillageScreen.mode == 4);
        assertTrue(game.attackPending);
        assertEquals(5, game.targetIndex);
    }

    /** Holds the dice at 0 (the 30% attack roll, then the first city and neighbour) until the attack. */
    private static void attacked(TownScreen town) {
        Random dice = DrawUtil.random;
        Phone.fixDice();
        Phone.waitFor("the attack", () -> TownScreen.mode == 11);
        DrawUtil.random = dice;
        Phone.waitFor("the question", () -> town.stage == 1 && town.redrawNeeded);
    }
}
