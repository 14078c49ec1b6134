import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** A kill gives experience and a level-up, its drop is picked up, the mission pays on taking the town. */
public class TownRewardTest {
    @Test
    public void killsASpearmanPicksUpHisDropAndTakesTheTownForTheMissionsPay() {
        GameCanvas game = Phone.continueGame(() -> {
            // The last field of city 23 on a mission (as setupArmy starts it, one goal already met),
            // the hero below the spearman at (36, 3), one point short of level 2.
            TownPlay.savedGame(4, 36, 4);
            GameData.forwardGate = 5;
            GameData.entryGate = 5;
            GameData.missionState = 1;
            GameData.pairTable[0][0] = 210;
            GameData.pairTable[1][0] = 39;
            GameData.pairTable[1][1] = 39;
            GameData.pairTable[2][0] = 39;
            GameData.firstTargetUnit = 1;
            GameData.secondTargetUnit = 2;
            GameData.unlockCount = 224;
        });
        TownScreen town = TownPlay.town(game);
        Building spearman = town.npcLayer.enemies[7];
        assertEquals(36, spearman.tileX);
        // The field cleared but for him, so that no one walks into the hero's way to the gate.
        for (Building other : town.npcLayer.enemies) {
            other.alive = other == spearman;
        }
        TownPlay.walk(game, -1);
        assertEquals(4, GameData.tileY);

        // One blow knocks him back a cell and kills him; with the dice at 0 he drops an item there
        // (13, for a level 1 field).
        spearman.hp = 1;
        Random dice = DrawUtil.random;
        Phone.fixDice();
        TownPlay.key(game, -5);
        Phone.waitFor("the drop", () -> town.tiles[2][36] == 8);
        DrawUtil.random = dice;
        Phone.waitFor("the level-up", () -> GameData.level == 2);
        assertEquals(1, town.killCount + town.pendingKills);
        TownPlay.walk(game, -1);
        TownPlay.walk(game, -1);
        Phone.waitFor("the pick-up", () -> town.tiles[2][36] == 0);
        assertEquals(13, GameData.gridData[1][1]);

        // Through the far gate the town is taken: the mission's result, then its pay.
        town.pendingItem = 15;
        TownPlay.walk(game, -4);
        TownPlay.walk(game, -4);
        for (int i = 0; i < 9; i++) {
            TownPlay.walk(game, -2);
        }
        TownPlay.walk(game, -4);
        Phone.waitFor("the mission's result", () -> TownScreen.mode == 10 && !game.loading);
        TownPlay.key(game, -5);
        assertEquals(1000 + 300 + 100, GameData.coins);
        assertEquals(15, GameData.gridData[2][1]);
        assertEquals(0, GameData.missionState);
    }
}
