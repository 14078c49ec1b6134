/*
 * Clears every city's owner, gives city 5 to the player (2) and the neighbour in stageTable[5][2]
 * to the enemy (1), and expects chooseTarget to pick that pair. With no player city left, it
 * returns false, sets targetIndex to 99 and clears totalMinutes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map's enemy attack: GameCanvas.chooseTarget picks a player city and a neighbour that attacks it. */
public class EnemyAttackTest {
    @Test
    public void picksAPlayerCityAndAnEnemyNeighbourOrNothing() {
        GameCanvas game = Phone.start();
        GameData.chapter = 1;
        GameData.townId = 0;
        java.util.Arrays.fill(GameData.slotData, (byte) 0);
        GameData.slotData[5] = 2;
        byte attacker = GameData.stageTable[5][2];
        GameData.slotData[attacker] = 1;
        assertTrue(game.chooseTarget());
        assertEquals(5, game.targetIndex);
        assertEquals(attacker, game.targetSlot);

        GameData.slotData[5] = 0;
        GameData.totalMinutes = 9;
        assertFalse(game.chooseTarget());
        assertEquals(99, game.targetIndex);
        assertEquals(0, GameData.totalMinutes);
    }
}
