/*
 * Plays a scrolling prologue: a background image near the top, twenty text lines rising beneath
 * it, and a skip label in the bottom corner. onTick advances scrollOffset and render draws from
 * it, so each tick moves the text up one pixel. Both onTick and onKeyPress call startGame once the
 * offset passes 400. startGame seeds GameData with new-game values and switches the canvas to
 * state 4. Every switch handles phase 0 only.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends Screen {
	final short SCREEN_ID = 0;
	GameCanvas game;
	int phase;
	int scrollOffset;
	int fadeAlpha;
	static int frameCounter = 0;
	Image background;

	public IntroScreen(GameCanvas canvas) {
		// Starting at -10, it takes 411 ticks before onTick sees an offset above 400.
		scrollOffset = -10;
		game = canvas;
		game.loadProgress++;
		init();
	}

	void init() {
		phase = 0;
		game.loadProgress++;
		try {
			background = Image.createImage("/image/intro/prologue_0.png");
		} catch (Exception ex) {
		}
		game.loadProgress++;
		game.loadProgress++;
		game.music.playTrack("prologue", true);
		game.loadProgress++;
	}
	
	void onRelease() {
		background = null;
	}
	
	void onTick() {
		switch (phase) {
		case 0:
			scrollOffset++;
			// fadeAlpha climbs by 60 per tick while the offset is below 5, holds at 255 from 5 to
			// 26, then drops by 60 per tick; neither end is clamped, so it passes 255 early on and
			// falls below zero later.
			if (scrollOffset < 5) {
				fadeAlpha += 60;
			} else if (scrollOffset > 26) {
				fadeAlpha -= 60;
			} else {
				fadeAlpha = 255;
			}
			if (scrollOffset > 400) {
				startGame();
			}
			break;
		}
	}
	
	void render(Graphics graphics) {
		switch (phase) {
		case 0:
			String[] cs = {"后汉关华元年", "汉帝统治全国",
					"天下开始变幻,", "天子权威开始",
					"掉落在龙床边", "宦官和盗贼的",
					"奸恶野心", "开始蛮横.",
					"如此天地秩序混乱", "国运开始衰落",
					"像曹操，刘备，孙权",
					"当代的豪杰开始出现",
					"开始分解中原.", "但战乱还没有结束",
					"还没有统一", "天下的主人....",
					"现在的中原...",
					"正是统一天下大业的", "大好时期",
					"正等着这样的人出现."};
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
			DrawUtil.drawImage(graphics, background, GameData.heroHealth, (GameData.enemyCount - 123), 2);
			graphics.setClip(0, (GameData.enemyCount - 113 + background.getHeight()),
					GameData.sceneIndex, GameData.cursorIndex);
			for (int i = 0; i < cs.length; i++) {
				DrawUtil.drawText(graphics, cs[i], GameData.heroHealth,
						(GameData.enemyCount + i * 20 - scrollOffset),
						2, 0xFFFFFF);
			}
			graphics.setColor(0x000000);
			graphics.fillRect(0, (GameData.cursorIndex - 30), GameData.sceneIndex, 30);
			DrawUtil.drawText(graphics, "跳过", (GameData.sceneIndex - 25),
					(GameData.cursorIndex - 25),
					2, 0x000000, 0xFFFFFF);
			break;
		}
	}

	void onKeyPress(int keyCode) {
		switch (phase) {
		case 0:
			// Key -5 jumps the text by one line spacing (20) and resets fadeAlpha, and key -7
			// starts the game at once; both key routes clear GameData.soundEnabled before
			// startGame, which the timed end in onTick does not.
			if (keyCode == -5) {
				fadeAlpha = 0;
				scrollOffset += 20;
				if (scrollOffset > 400) {
					GameData.soundEnabled = false;
					startGame();
				}
			} else if (keyCode == -7) {
				GameData.soundEnabled = false;
				startGame();
			}
			break;
		}
	}

	void onKeyRelease(int keyCode) {
	}

	void startGame() {
		GameData.stage = 0;
		GameData.level = 1;
		GameData.townId = 23;
		GameData.area = 0;
		// Only nonzero entries overwrite slotData, so zeros keep whatever slotData already holds;
		// slotInfo below is copied entry for entry.
		byte[] file_globalvar = {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1,
				1, 0, 0, 2, 2, 0, 0, 1, 0, 0, 3, 3, 2, 0, 0, 0,
				3, 3, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0};
		for (int j = 0; j < GameData.slotData.length; j++) {
			if (file_globalvar[j] != 0) {
				GameData.slotData[j] = file_globalvar[j];
			}
		}
		byte[] file_gameadv_001 = {10, 10, 5, 6, 5, 15, 37, 4, 4, 2, 7, 38,
				2, 1, 1, 1, 1, 6, 32, 11, 10, 36, 37, 1, 1, 4, 9, 31, 30, 1,
				5, 6, 9, 1, 6, 8, 12, 9, 8};
		for (int j = 0; j < GameData.slotInfo.length; j++) {
			GameData.slotInfo[j] = file_gameadv_001[j];
		}
		byte[] file_gameprofile_001 = {0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 10,
				50, 0, 0, 10, 10, 0, 0, 50, 0, 0, 50, 50, 50, 0, 0, 0, 50, 50,
				0, 0, 0, 0, 10, 0, 0, 0, 0, 0};
		// Column 0 takes the profile value; a 10 sets columns 1 to 3 to 3, 3, 4 and a 50 sets them
		// to 17, 17, 16, while any other value, such as 0, leaves those columns as they were.
		for (int j = 0; j < GameData.slotTable.length; j++) {
			GameData.slotTable[j][0] = file_gameprofile_001[j];
			if (file_gameprofile_001[j] == 10) {
				GameData.slotTable[j][1] = 3;
				GameData.slotTable[j][2] = 3;
				GameData.slotTable[j][3] = 4;
			} else if (file_gameprofile_001[j] == 50) {
				GameData.slotTable[j][1] = 17;
				GameData.slotTable[j][2] = 17;
				GameData.slotTable[j][3] = 16;
			}
		}
		// Every item slot is filled with 126 first; entries 0 and 8 are overridden further down.
		for (int j = 0; j < GameData.itemSlots.length; j++) {
			GameData.itemSlots[j] = 126;
		}
		for (int j = 0; j < GameData.gridData.length; j++) {
			game.clearItem(j);
		}
		GameData.coins = 1000;
		GameData.lives = 2;
		game.recalcStats();
		GameData.unlockCount = 0;
		GameData.bestScore = GameData.bonusA;
		GameData.clearCount = GameData.timerA;
		GameData.experience = 0;
		GameData.gridData[0][0] = 3;
		GameData.gridData[0][1] = 0;
		GameData.gridData[0][2] = 1;
		GameData.gridData[1][0] = 3;
		GameData.gridData[1][1] = 3;
		GameData.gridData[2][0] = 1;
		GameData.gridData[2][1] = 4;
		GameData.gridData[3][0] = 1;
		GameData.gridData[3][1] = 10;
		GameData.gridData[4][0] = 1;
		GameData.gridData[4][1] = 11;
		GameData.gridData[5][0] = 1;
		GameData.gridData[5][1] = 12;
		GameData.gridData[6][0] = 1;
		GameData.gridData[6][1] = 13;
		GameData.gridData[6][2] = 1;
		GameData.itemSlots[0] = 6;
		GameData.itemSlots[8] = 0;
		game.dataManager.resetTimer();
		game.setState((short) 4);
	}
}
