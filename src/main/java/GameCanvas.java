/*
 * Drives a full-screen game canvas. The constructor starts a worker thread that ticks the current
 * Screen, or takes a new one from the PhaseRunner once setState's loading has ended, and repaints
 * the 240 by 320 area on each pass. Key events go to the current screen unless the canvas is
 * paused or loading; hiding the canvas pauses it and stops music, and key code -7 resumes it with
 * a track chosen by screen type. The class also derives hero stats from the item grid and
 * inventory in GameData and keeps the slot table in step with that grid. It loads packed images,
 * raw bytes, UTF-16 text and fixed-size data records from resources, caching the last byte file
 * and the last text file it read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static running, active, gameThread and music fields are shared between the UI callbacks and
 * the worker thread.
 */
public class GameCanvas extends Canvas implements Runnable {
	public Start startMidlet;
	public static Thread gameThread;
	public Screen currentScreen;
	public PhaseRunner screenManager;
	public TextBox menu;
	public SaveManager dataManager;
	public Image[] images = new Image[3];
	/**
	 * run exits once running is false or gameThread no longer names the looping thread, which lets
	 * hideNotify stop it and keyPressed start a fresh one.
	 */
	public static boolean running = true;
	/**
	 * When false, the loop only sleeps 200 ms per pass, paint draws the resume prompt instead of
	 * the screen, and keyPressed ignores every key but -7.
	 */
	public static boolean active = true;
	public static MusicManager music;
	public int screenId;
	public int loadProgress;
	/**
	 * Set by setState; while true, run neither ticks nor takes a phase, paint shows the progress
	 * bar, and key presses and releases are dropped.
	 */
	public boolean loading;
	public int frameDelay;
	public int unusedCounter;
	public boolean attackPending;
	/**
	 * Growth constants: calcMaxHp uses baseHp and hpPerLevel, calcAttack uses baseAttack and
	 * attackPerLevel, and calcRequiredExp uses levelOffset and levelScale.
	 */
	public short baseHp = 179;
	public short baseAttack = 4;
	public short hpPerLevel = 78;
	public short attackPerLevel = 1;
	public short levelOffset = 4;
	public short levelScale = 5;
	/**
	 * clearAudio passes this as the slot number for all three save records.
	 */
	public byte resourceId;
	/**
	 * chooseTarget resets both to 99, which marks no choice.
	 */
	public byte targetIndex;
	public byte targetSlot;
	/**
	 * These are one-entry caches for loadBytes and readText; asking again for the same path
	 * returns the stored result without reading.
	 */
	public String cachedPath = "";
	public byte[] cachedData = null;
	public String cachedTextPath = "";
	public String cachedText = "";
	public int pendingAction;

	public GameCanvas(Start parent) {
		setFullScreenMode(true);
		startMidlet = parent;
		// The next two lines take halves of these, 120 and 160, which the drawing methods use as
		// the screen centre.
		GameData.sceneIndex = 240;
		GameData.cursorIndex = 320;
		GameData.heroHealth = GameData.sceneIndex / 2;
		GameData.enemyCount = GameData.cursorIndex / 2;
		// Window images must be loaded before the first paint, since drawFrame and drawPanel draw
		// their corners.
		loadImages(images, "ui/window_ui", 0, 2, null);
		// setState calls screenManager.startPhase, so the manager has to exist before state 0 is
		// set.
		screenManager = new PhaseRunner(this);
		setState((short) 0);
		menu = new TextBox(this);
		dataManager = new SaveManager(this);
		updateFrameDelay();
		music = new MusicManager();
		GameData.soundEnabled = true;
		// The thread starts last, after every field it reads in run and paint has been assigned.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void setState(short id) {
		// The new screen arrives later through takePhase in run, which is only called while
		// loading is false.
		screenId = id;
		loadProgress = 0;
		loading = true;
		GameData.soundEnabled = true;
		// The counter reaches 2 before startPhase. drawLoading draws it at 8 px per step, so 2 fills
		// 16 of the 80 px bar.
		loadProgress++;
		// The old screen is released before startPhase, so its resources are gone before the next
		// phase begins.
		if (currentScreen != null) {
			currentScreen.onRelease();
			currentScreen = null;
		}
		loadProgress++;
		screenManager.startPhase(id);
	}

	protected void hideNotify() {
		// Clearing gameThread makes the run loop fail its while check and end; keyPressed with -7
		// builds a new thread and a new MusicManager.
		active = false;
		if (music != null) {
			music.stopFinished();
		}
		running = false;
		gameThread = null;
		if (music != null) {
			music.release();
			music = null;
		}
	}

	protected void showNotify() {
		// active stays false here, so the canvas keeps showing the resume prompt until key -7
		// arrives.
		running = true;
	}

	public void run() {
		// Any exception, including an interrupted sleep, ends the loop without a message.
		try {
			do {
				if (!active) {
					Thread.sleep(200);
				} else {
					if (!loading) {
						if (currentScreen != null) {
							currentScreen.onTick();
						} else {
							currentScreen = screenManager.takePhase();
						}
					}
					if (GameData.soundEnabled) {
						repaint(0, 0, GameData.sceneIndex, GameData.cursorIndex);
						// serviceRepaints blocks until paint has finished, so each frame is drawn
						// before the sleep.
						serviceRepaints();
					}
					// Only screen 4 runs at the speed-option delay; every other screen ticks
					// every 150 ms.
					if (screenId == 4) {
						Thread.sleep(frameDelay);
					} else {
						Thread.sleep(150);
					}
				}
			} while (running && gameThread == Thread.currentThread());
		} catch (Exception exception) {
		}
	}

	protected void paint(Graphics g) {
		if (!active) {
			// The paused view is a full-screen frame centred at y enemyCount, with a centred
			// prompt and a label near the bottom right.
			drawFrame(g, GameData.sceneIndex, GameData.cursorIndex, GameData.enemyCount);
			DrawUtil.drawText(g, "是否返回游戏", GameData.heroHealth, GameData.enemyCount - 10, 2, 0, 16777215);
			DrawUtil.drawText(g, "返回", GameData.sceneIndex - 6, GameData.cursorIndex - 25, 1, 0, 16777215);
			return;
		}
		// The fill uses whatever colour the Graphics last held.
		g.setClip(0, 0, GameData.sceneIndex, GameData.cursorIndex);
		g.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
		if (loading) {
			drawLoading(g);
		} else {
			if (currentScreen != null) {
				currentScreen.render(g);
			}
		}
		// The caption is drawn on every active frame, over the loading bar and the screen alike.
		g.drawString(Strings.caption, 10, 10, 0);
	}

	protected void keyPressed(int keyCode) {
		// A new thread is made only when hideNotify has cleared the old one, but the music manager
		// is always rebuilt so the track can restart.
		if (!active && keyCode == -7) {
			active = true;
			running = true;
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			if (music != null) {
				music.release();
				music = null;
			}
			music = new MusicManager();
			// For a TownScreen, stage nonzero picks the track by area and stage 0 plays war_back0;
			// every other screen plays intro.
			if (currentScreen instanceof TownScreen && GameData.stage != 0) {
				if (GameData.area == 0) {
					music.playTrack("win_select", true);
				} else {
					music.playTrack("intro", true);
				}
			} else if (currentScreen instanceof TownScreen && GameData.stage == 0) {
				music.playTrack("war_back0", true);
			} else if (currentScreen instanceof VillageScreen) {
				music.playTrack("intro", true);
			} else {
				music.playTrack("intro", true);
			}
			return;
		}
		if (!active) {
			return;
		}
		if (loading) {
			return;
		}
		if (currentScreen != null) {
			currentScreen.onKeyPress(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		// Unlike keyPressed there is no active check, so releases still reach the screen while
		// paused, as long as nothing is loading.
		if (loading) {
			return;
		}
		if (currentScreen != null) {
			currentScreen.onKeyRelease(keyCode);
		}
	}

	public void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
		g.setFont(DrawUtil.font);
		g.setColor(16777215);
		g.drawString("读取中...", GameData.heroHealth, GameData.enemyCount + 4 - GameData.fontAscent, 17);
		g.setColor(12562847);
		// The outline spans x from centre-41 to centre+40. The fill starts one pixel inside at
		// centre-40 and grows 8 px per loadProgress step, so 10 steps fill its 80 px.
		g.drawRect(GameData.heroHealth - 41, GameData.enemyCount - 11, 81, 11);
		g.setColor(10951198);
		g.fillRect(GameData.heroHealth - 40, GameData.enemyCount - 10, loadProgress * 8, 10);
	}

	public void updateFrameDelay() {
		// A speed option outside 0 to 4 keeps the previous delay, which starts at 0.
		switch (GameData.optionC) {
			case 0:
				// A higher option gives a shorter sleep: option 2 runs screen 4 at one tick per
				// 100 ms.
				frameDelay = 200;
				break;
			case 1:
				frameDelay = 150;
				break;
			case 2:
				frameDelay = 100;
				break;
			case 3:
				frameDelay = 50;
				break;
			case 4:
				frameDelay = 10;
				break;
			default:
				break;
		}
	}

	public void saveOptions(int tick) {
		// Only 0 recomputes the frame delay and saves the options.
		if (tick == 0) {
			updateFrameDelay();
			dataManager.saveOptions();
		}
	}

	public void drawFrame(Graphics g, int width, int height, int centerY) {
		g.setColor(2170910);
		// The frame is centred at x heroHealth and y centerY. It fills the body, darkens 7 px edge
		// strips that leave 12 px at each corner, and draws outlines inset 1, 3 and 5 px. For
		// example, width 240, height 320 and centerY 160 cover x 0 to 239 and y 0 to 319.
		g.fillRect(GameData.heroHealth - width / 2, centerY - height / 2, width, height);
		g.setColor(0);
		g.fillRect(GameData.heroHealth - width / 2 + 12, centerY - height / 2, width - 24, 7);
		g.fillRect(GameData.heroHealth - width / 2 + 12, centerY + height / 2 - 7, width - 24, 7);
		g.fillRect(GameData.heroHealth - width / 2, centerY - height / 2 + 12, 7, height - 24);
		g.fillRect(GameData.heroHealth + width / 2 - 7, centerY - height / 2 + 12, 7, height - 24);
		g.setColor(2170904);
		g.drawRect(GameData.heroHealth - width / 2 + 1, centerY - height / 2 + 1, width - 1 - 2, height - 1 - 2);
		g.setColor(7558466);
		g.drawRect(GameData.heroHealth - width / 2 + 3, centerY - height / 2 + 3, width - 1 - 6, height - 1 - 6);
		g.setColor(3220504);
		g.drawRect(GameData.heroHealth - width / 2 + 5, centerY - height / 2 + 5, width - 1 - 10, height - 1 - 10);
		// The four 12 by 12 corners come from the source quadrants (0,0), (12,0), (0,12) and
		// (12,12) of images[1].
		DrawUtil.drawRegion(g, images[1], GameData.heroHealth - width / 2, centerY - height / 2, 12, 12, 0, 0);
		DrawUtil.drawRegion(g, images[1], GameData.heroHealth + width / 2 - 12, centerY - height / 2, 12, 12, 12, 0);
		DrawUtil.drawRegion(g, images[1], GameData.heroHealth - width / 2, centerY + height / 2 - 12, 12, 12, 0, 12);
		DrawUtil.drawRegion(g, images[1], GameData.heroHealth + width / 2 - 12, centerY + height / 2 - 12, 12, 12, 12, 12);
	}

	public void drawPanel(Graphics g, int width, int height, int centerX, int y, boolean closable) {
		// closable raises the top 36 px above y, keeps the bottom at y+height and adds a label
		// near the bottom right. For example, y 200 and height 80 give a top of 164 and a bottom
		// of 280.
		if (closable) {
			int offset = 36;
			g.setColor(65793);
			g.fillRect(centerX - width / 2, y - offset, width, height + offset);
			g.setColor(12562847);
			g.drawRect(centerX - width / 2 + 2, y + 2 - offset, width - 5, height - 5 + offset);
			DrawUtil.drawRegion(g, images[2], centerX - width / 2, y - offset, 12, 12, 0, 0);
			DrawUtil.drawRegion(g, images[2], centerX + width / 2 - 12, y - offset, 12, 12, 12, 0);
			DrawUtil.drawRegion(g, images[2], centerX - width / 2, y + height - 12, 12, 12, 0, 12);
			DrawUtil.drawRegion(g, images[2], centerX + width / 2 - 12, y + height - 12, 12, 12, 12, 12);
			DrawUtil.drawText(g, "跳过", GameData.sceneIndex - 3, GameData.cursorIndex - 20 - GameData.fontAscent, 1, 0, 16777215);
		} else {
			g.setColor(65793);
			g.fillRect(centerX - width / 2, y, width, height);
			g.setColor(12562847);
			g.drawRect(centerX - width / 2 + 2, y + 2, width - 5, height - 5);
			DrawUtil.drawRegion(g, images[2], centerX - width / 2, y, 12, 12, 0, 0);
			DrawUtil.drawRegion(g, images[2], centerX + width / 2 - 12, y, 12, 12, 12, 0);
			DrawUtil.drawRegion(g, images[2], centerX - width / 2, y + height - 12, 12, 12, 0, 12);
			DrawUtil.drawRegion(g, images[2], centerX + width / 2 - 12, y + height - 12, 12, 12, 12, 12);
		}
	}

	public void resetSave() {
		// Returns GameData to a new-game state; the grid rows go through clearItem, so each row
		// gets the empty type 126 rather than 0.
		GameData.playMinutes = 0L;
		GameData.stage = 0;
		GameData.playerName = "网站";
		GameData.level = 0;
		GameData.sceneType = 0;
		GameData.score = 0;
		GameData.totalMinutes = 0;
		GameData.tileX = 0;
		GameData.tileY = 0;
		GameData.townId = 0;
		GameData.flagB = 0;
		GameData.area = 0;
		GameData.forwardGate = 0;
		GameData.entryGate = 0;
		DrawUtil.clear(GameData.slotData);
		DrawUtil.clear(GameData.slotInfo);
		DrawUtil.clear(GameData.slotTable);
		GameData.coins = 0;
		GameData.lives = 0;
		GameData.bestScore = 0;
		GameData.unlockCount = 0;
		GameData.clearCount = 0;
		GameData.experience = 0;
		GameData.bonusA = 0;
		GameData.bonusB = 0;
		GameData.timerA = 0;
		GameData.timerB = 0;
		GameData.heroType = 0;
		DrawUtil.clear(GameData.itemSlots);
		for (int i = 0; i < GameData.gridData.length; i++) {
			clearItem(i);
		}
		DrawUtil.clear(GameData.inventory);
		GameData.skillPoints = 0;
		GameData.chapter = 0;
		GameData.episode = 0;
		GameData.step = 0;
		GameData.missionState = 0;
		for (int i = 0; i < 3; i++) {
			GameData.pairTable[i][0] = 0;
			GameData.pairTable[i][1] = 0;
		}
		GameData.firstTargetUnit = 0;
		GameData.secondTargetUnit = 0;
		DrawUtil.clear(GameData.tailData);
	}

	public void recalcStats() {
		// Each call reads the current level and itemSlots, so the stats match the gear only after
		// rebuildSlots has run.
		GameData.bonusB = calcRequiredExp();
		GameData.bonusA = calcMaxHp();
		GameData.timerA = calcActionMax();
		GameData.timerB = 100;
	}

	public int sumItemStat(int statIndex) {
		// Adds stat statIndex over every slot but the last: the base value from priceTable at the
		// row for gridData type, plus the item's own bonus at column 3+statIndex. A slot value of
		// 126 is empty. Hero type 0 skips slot 1, type 1 skips slot 0, and any other type skips
		// every slot and sums 0.
		int total = 0;
		for (int slot = 0; slot < GameData.itemSlots.length - 1; slot++) {
			if ((GameData.heroType != 0 || slot == 1) && (GameData.heroType != 1 || slot == 0)) {
				continue;
			}
			if (GameData.itemSlots[slot] != 126) {
				total = total + GameData.priceTable[GameData.gridData[GameData.itemSlots[slot]][1]][statIndex] + GameData.gridData[GameData.itemSlots[slot]][3 + statIndex];
			}
		}
		return total;
	}

	public int getItemBonus(int type, int slot) {
		// Type 0 gives the percentage bonuses used by calcAttack, and types 1 to 3 read inventory
		// 5, 6 and 7. For example, hero type 1, slot 4 and inventory[15] of 2 give 30 + 6 = 36.
		int result = 0;
		switch (type) {
			case 0:
				if (slot == 0) {
					result = GameData.inventory[GameData.heroType] * 2;
				} else {
					switch (slot) {
						case 1:
							result = 20;
							break;
						case 2:
							result = GameData.inventory[10 + GameData.heroType * 3] * 3;
							if (GameData.heroType == 0) {
								result += 40;
							}
							break;
						case 3:
							if (GameData.heroType == 1) {
								result = 15 + GameData.inventory[10 + GameData.heroType * 3 + 1] * 3;
							}
							break;
						case 4:
							if (GameData.heroType == 0) {
								result = 40 + GameData.inventory[10 + GameData.heroType * 3 + 2] * 3;
							} else if (GameData.heroType == 1) {
								result = 30 + GameData.inventory[10 + GameData.heroType * 3 + 2] * 3;
							}
							break;
						case 5:
							if (GameData.heroType == 0) {
								result = 50;
							} else if (GameData.heroType == 1) {
								result = 20;
							}
							break;
						default:
							break;
					}
				}
				break;
			case 1:
				result = GameData.inventory[5] * 3;
				break;
			case 2:
				result = GameData.inventory[6] * 2;
				break;
			case 3:
				result = GameData.inventory[7] * 3;
				break;
			default:
				break;
		}
		return result;
	}

	public int calcRequiredExp() {
		// For example, level 2 with offset 4 and scale 5 gives 2*6*6*5+100 = 460; level 0 gives
		// 100.
		return GameData.level * (GameData.level + levelOffset) * (GameData.level + levelOffset) * levelScale + 100;
	}

	public int calcAttack(int bonusType) {
		int attack = 0;
		// Integer division truncates at each scaling. For example, level 3, no items and
		// inventory[heroType] of 5 give (4+3)*110/100 = 7.
		attack = (baseAttack + GameData.level * attackPerLevel + sumItemStat(1)) * (100 + getItemBonus(0, 0)) / 100;
		if (bonusType != 0) {
			attack = attack * (100 + getItemBonus(0, bonusType)) / 100;
		}
		return attack;
	}

	public int calcDefense(int bonusType) {
		// This is 85 percent of calcAttack for hero type 0, 70 percent for type 1 and 0 otherwise;
		// an attack of 20 gives 17 or 14.
		int attack = calcAttack(bonusType);
		int defense = 0;
		if (GameData.heroType == 0) {
			defense = attack * 85 / 100;
		} else if (GameData.heroType == 1) {
			defense = attack * 70 / 100;
		}
		return defense;
	}

	public int calcHit() {
		int rate = 0;
		// Hit drops one point per level from 81 and is capped at 90, with no lower bound.
		rate = 81 - GameData.level + sumItemStat(2) + getItemBonus(1, 0);
		if (rate > 90) {
			rate = 90;
		}
		return rate;
	}

	public int calcCrit() {
		int rate = 0;
		// Crit starts at 5, while speed below starts at 0; both add the item stat and the
		// inventory bonus.
		rate = 5 + sumItemStat(3) + getItemBonus(2, 0);
		return rate;
	}

	public int calcSpeed() {
		int rate = 0;
		rate = sumItemStat(4) + getItemBonus(3, 0);
		return rate;
	}

	public int calcMaxHp() {
		int hp = 0;
		// For example, level 2 with no items gives 179 + 156 = 335.
		hp = baseHp + GameData.level * hpPerLevel + sumItemStat(5);
		return hp;
	}

	public int calcActionMax() {
		int speed = 0;
		speed = 100 + sumItemStat(6);
		return speed;
	}

	public String describeItem(int itemId, int limit) {
		String text = "";
		int count = 0;
		// Types 0 to 12 read their whole text from a GB2312 file through the cached loadBytes; on
		// an IOException the text stays empty.
		if (GameData.gridData[itemId][1] >= 0 && GameData.gridData[itemId][1] <= 12) {
			try {
				text = new String(loadBytes("/text/item_" + GameData.gridData[itemId][1] + ".txt"), "GB2312");
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		} else {
			for (int stat = 1; stat < 7; stat++) {
				int value = 0;
				// A stat is skipped only when both its base and its item bonus are at most 0, so a
				// negative part can still lower a shown sum.
				if (GameData.priceTable[GameData.gridData[itemId][1]][stat] <= 0 && GameData.gridData[itemId][3 + stat] <= 0) {
					continue;
				}
				value = GameData.priceTable[GameData.gridData[itemId][1]][stat] + GameData.gridData[itemId][3 + stat];
				switch (stat) {
					case 1:
						text = text + "攻击";
						break;
					case 2:
						text = text + "命中";
						break;
					case 3:
						text = text + "致命";
						break;
					case 4:
						text = text + "防御";
						break;
					case 5:
						text = text + "体力";
						break;
					case 6:
						text = text + "行动";
						break;
					default:
						break;
				}
				text = text + value + " ";
				count++;
				// The limit is checked after appending, so a limit of 0 or less still yields one
				// entry.
				if (count >= limit) {
					break;
				}
			}
		}
		return text;
	}

	public void clearItem(int itemId) {
		for (int i = 0; i < GameData.gridData[itemId].length; i++) {
			GameData.gridData[itemId][i] = 0;
		}
		// Type 126 marks an empty row, and sortItems moves such rows after the rows with smaller
		// type values.
		GameData.gridData[itemId][1] = 126;
	}

	public void sortItems() {
		// Bubble sort on the type column that swaps row references; only strictly greater pairs
		// swap, so equal types keep their order.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < GameData.gridData.length - 1; i++) {
				if (GameData.gridData[i][1] > GameData.gridData[i + 1][1]) {
					byte[] temp = GameData.gridData[i];
					GameData.gridData[i] = GameData.gridData[i + 1];
					GameData.gridData[i + 1] = temp;
					changed = true;
				}
			}
		}
		// Sorting moves rows to new indices, so the slot table has to be rebuilt to point at them
		// again.
		rebuildSlots();
	}

	public void rebuildSlots() {
		int extraIndex = 0;
		for (int i = 0; i < GameData.itemSlots.length; i++) {
			GameData.itemSlots[i] = 126;
		}
		for (int i = 0; i < GameData.gridData.length; i++) {
			// Only rows with a positive count in column 0 and column 2 equal to 1 take a slot. A
			// later row in a fixed-slot range overwrites an earlier one, and types 4 to 12 or
			// above 114 get none.
			if (GameData.gridData[i][0] <= 0 || GameData.gridData[i][2] != 1) {
				continue;
			}
			byte type = GameData.gridData[i][1];
			if (type >= 0 && type <= 3) {
				GameData.itemSlots[8] = (byte) i;
			} else if (type >= 13 && type <= 24) {
				GameData.itemSlots[0] = (byte) i;
			} else if (type >= 25 && type <= 34) {
				GameData.itemSlots[1] = (byte) i;
			} else if (type >= 35 && type <= 44) {
				GameData.itemSlots[2] = (byte) i;
			} else if (type >= 45 && type <= 54) {
				GameData.itemSlots[3] = (byte) i;
			} else if (type >= 55 && type <= 64) {
				GameData.itemSlots[4] = (byte) i;
			} else if (type >= 65 && type <= 114) {
				// Types 65 to 114 fill slots 5, 6 and onward in grid order.
				GameData.itemSlots[5 + extraIndex] = (byte) i;
				extraIndex++;
			}
		}
	}

	public boolean chooseTarget() {
		boolean found = false;
		targetIndex = 99;
		targetSlot = 99;
		// Targets are chosen only from chapter 1 or from episode 3 on. Slot 23 and the
		// current city are never picked.
		if (GameData.chapter != 0 || GameData.episode >= 3) {
			// Each entry equal to 2 becomes the target and ends the scan with a 30 percent chance,
			// so the last match wins if no roll succeeds.
			for (int i = 0; i < GameData.slotData.length; i++) {
				if (GameData.slotData[i] != 2 || i == 23 || GameData.townId == i) {
					continue;
				}
				targetIndex = (byte) i;
				if (DrawUtil.random(100) < 30) {
					break;
				}
			}
		}
		if (targetIndex != 99) {
			// Columns 2 to 5 of the enemy table list linked entries; only states 1 and 3 qualify.
			// targetSlot can stay 99 while found is still true.
			for (int i = 0; i < 4; i++) {
				if (GameData.slotData[GameData.stageTable[targetIndex][2 + i]] == 1 || GameData.slotData[GameData.stageTable[targetIndex][2 + i]] == 3) {
					targetSlot = GameData.stageTable[targetIndex][2 + i];
					if (DrawUtil.random(100) < 50) {
						break;
					}
				}
			}
			attackPending = true;
			found = true;
		} else {
			// With no target, play time is booked and totalMinutes restarts from 0.
			dataManager.accumulatePlayTime();
			GameData.totalMinutes = 0;
		}
		return found;
	}

	// Each packed entry is a little-endian 16-bit length followed by the image bytes.
	public void loadImages(Image[] images, String path, int start, int end, byte[] indices) {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/image/" + path + ".mpng"));
		try {
			// Each pass reads one entry, whether or not it is kept; indices must be ascending
			// because the inner scan stops at the first value above i. An existing image is never
			// replaced, and errors end loading without a message.
			for (int i = start; i <= end; i++) {
				boolean load = false;
				if (indices == null) {
					load = true;
				} else {
					for (int j = 0; j < indices.length && indices[j] <= i; j++) {
						if (indices[j] == i) {
							load = true;
						}
					}
				}
				// The length is low byte first: bytes 52 and 18 give 52 + 18*256 = 4660.
				int size = in.read() | in.read() << 8;
				byte[] data = new byte[size];
				in.read(data, 0, size);
				if (load && images[i] == null) {
					images[i] = Image.createImage(data, 0, size);
				}
				data = null;
			}
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
					System.gc();
				} catch (IOException exception) {
				}
			}
		}
	}

	public Image loadImage(String path, int index) {
		Image image = null;
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/image/" + path + ".mpng"));
		try {
			// Entries before index are read and dropped; on any failure the result stays null.
			for (int i = 0; i <= index; i++) {
				int size = in.read() | in.read() << 8;
				byte[] data = new byte[size];
				in.read(data, 0, size);
				if (i == index) {
					image = Image.createImage(data, 0, size);
					break;
				}
				data = null;
			}
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
					System.gc();
				} catch (IOException exception) {
				}
			}
		}
		return image;
	}

	public Image loadPng(String name) {
		Image image = null;
		try {
			// Returns null if the resource is missing or fails to decode.
			image = Image.createImage("/image/" + name + ".png");
		} catch (Exception exception) {
		}
		return image;
	}

	public void releaseImages(Image[] images) {
		for (int i = images.length - 1; i >= 0; i--) {
			images[i] = null;
		}
		System.gc();
	}

	public byte[] loadBytes(String path) {
		// cachedPath changes before the read, so a failed read stores null for that path and
		// returns it on later calls.
		if (path.equals(cachedPath)) {
			return cachedData;
		}
		cachedPath = path;
		byte[] buffer = null;
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		try {
			buffer = new byte[in.available()];
			in.read(buffer);
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
					System.gc();
				} catch (IOException exception) {
				}
			}
		}
		cachedData = buffer;
		return buffer;
	}

	// Reads little-endian UTF-16 text, skipping the 2-byte byte order mark.
	public String readText(String path) {
		if (path.equals(cachedTextPath)) {
			return cachedText;
		}
		cachedTextPath = path;
		byte[] buffer = new byte[1024];
		String result = "";
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			in.skipBytes(2);
			int count;
			// Text is read in 1024-byte chunks. An odd count pulls one more byte so no character
			// is split, and odd counts are always below 1024, so index count fits the buffer.
			while ((count = in.read(buffer)) != -1) {
				if (count % 2 != 0 && in.read(buffer, count, 1) == 1) {
					count++;
				}
				StringBuffer line = new StringBuffer("");
				int pos = 0;
				while (pos + 1 < count) {
					int lo = buffer[pos++];
					if (lo < 0) {
						lo = lo + 256;
					}
					int hi = buffer[pos++];
					if (hi < 0) {
						hi = hi + 256;
					}
					// Each pair gives lo + hi*256; bytes 45 and 78 give 45 + 78*256 = 20013.
					line.append((char) (lo + (hi << 8)));
				}
				buffer = new byte[1024];
				result = result + line.toString();
			}
			in.close();
			in = null;
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		// After an IOException the partial text is cached and returned.
		cachedText = result;
		return result;
	}

	public void loadData(byte[][] buffers, String path) {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/data/" + path + ".jja"));
		try {
			// Buffers 0 to 49 are filled in order, each up to its own length, so there must be at
			// least 50 of them; an error stops early and leaves the later buffers unchanged.
			for (int i = 0; i < 50; i++) {
				in.read(buffers[i]);
			}
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
					System.gc();
				} catch (IOException exception) {
				}
			}
		}
	}

	public void clearAudio() {
		// Saves the game: the play time is booked, then the three records go to the current slot.
		dataManager.accumulatePlayTime();
		// resourceId picks the save slot for all three records.
		dataManager.saveGameData1(resourceId);
		dataManager.saveGameData2(resourceId);
		dataManager.saveGameData3(resourceId);
	}
}
