import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu, quests: the mission's title and goal, then a kill goal with its city's name. */
public class GameMenuQuestTest {
    @Test
    public void theMissionAndItsCityShow() {
        GameCanvas game = GameMenu.continueHero(1, () -> {
            GameData.missionState = 1;
            GameData.pairTable[0][0] = 70;
        });
        GameMenu.openMenu(game);
        GameMenu.keys(-4, -4, -4, -5);
        String mission = GameMenu.drawn(game);
        assertTrue(mission.contains("\u527f\u532a\u884c\u52a8\n"));
        assertTrue(mission.contains("\u6d88\u706d\u6c5f\u5dde\u571f\u532a!\n"));
        Phone.press(-2);
        assertTrue(GameMenu.drawn(game).contains("vill_23\u57ce\u653b\u51fb!\n"));
    }
}
