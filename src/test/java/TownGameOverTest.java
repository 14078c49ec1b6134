import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A life revives the hero; with none left, game over restarts the field or goes back to the title. */
public class TownGameOverTest {
    @Test
    public void revivesOnALifeThenRestartsThenGoesBackToTheTitle() {
        // The robbers' chief's field, the hero on his last life and at 1 hp, the chief coming on.
        GameCanvas game = Phone.continueGame(() -> {
            TownPlay.savedGame(5, 14, 12);
            GameData.townId = 29;
            GameData.step = 5;
            GameData.lives = 1;
            GameData.bestScore = 1;
        });
        TownScreen town = TownPlay.town(game);
        Phone.waitFor("the revive", () -> GameData.lives == 0 && !town.hero.needsRestore
                && GameData.bestScore > 1);

        GameData.bestScore = 1;
        gameOver(game);
        TownPlay.key(game, -2);
        TownPlay.key(game, -5);
        TownScreen again = TownPlay.town(game);
        assertEquals(2, GameData.lives);
        assertEquals(GameData.bonusA, GameData.bestScore);
        assertEquals(5, GameData.area);
        assertEquals(12, GameData.tileY);

        GameData.lives = 0;
        GameData.bestScore = 1;
        gameOver(game);
        TownPlay.key(game, -5);
        assertEquals(8, again.stage);
        TownPlay.key(game, -5);
        Phone.waitFor("the main menu", () -> game.currentScreen instanceof MenuScreen2);
        assertEquals(0, GameData.level);
    }

    private static void gameOver(GameCanvas game) {
        Phone.waitFor("the game-over menu", () -> TownScreen.mode == 6
                && ((TownScreen) game.currentScreen).stage == 1);
    }
}
