import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ending: in the last chapter (6) the town's exit plays it (screen 5); fire scrolls it to its end, where
 * it saves the slot and the ending time, resets the game state and returns to the main menu. Town 23's map
 * (m_m-6_7) has its exit tile at column 8, row 29.
 */
public class EndingTest {
    @Test
    public void lastChapterExitPlaysTheEndingAndSaves() {
        GameCanvas game = Phone.continueGame(() -> {
            GameData.level = 9;
            GameData.stage = 1;
            GameData.sceneType = 1;
            GameData.townId = 23;
            GameData.chapter = 6;
            GameData.playMinutes = 75;
            GameData.score = 500;
            GameData.tileX = 8;
            GameData.tileY = 28;
        });
        Phone.waitFor("the town to take keys", () -> TownScreen.mode == 0);
        Phone.press(-2);
        Phone.waitFor("the ending", () -> game.currentScreen instanceof PrologueScreen);
        for (int i = 0; i < 18; i++) {
            Phone.press(-5);
        }
        Phone.waitFor("the main menu", () -> game.currentScreen instanceof MenuScreen2);
        long playMinutes = DrawUtil.readLong(DrawUtil.readFile("game_data1_0"), 0);
        assertTrue(playMinutes >= 75);
        assertEquals(playMinutes, DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0));
        byte[] saved = DrawUtil.readFile("game_data2_0");
        assertEquals(2, saved[92]);
        assertEquals(2, saved[93]);
        assertEquals(8, saved[94]);
        // Back on the main menu the game state is reset, so a new game starts from the first story step.
        assertEquals(0, GameData.chapter);
        assertEquals(0, GameData.episode);
        assertEquals(0, GameData.step);
        assertEquals(0, GameData.score);
        assertEquals(0L, GameData.playMinutes);
    }
}
