import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public Start starter;
	public static Thread gameThread;
	public GameScreen currentScreen;
	public ScreenFactory screenManager;
	public HudLayer hud;
	public BattleController battle;
	public Image[] windowImages = new Image[3];
	public static boolean running = true;
	public static boolean active = true;
	public static SoundPlayer soundPlayer;
	public int screenId;
	public int loadProgress;
	public boolean loading;
	public int frameDelay;
	public int frameCounter;
	public boolean needRefresh;
	public short baseHp = 179;
	public short baseAttack = 4;
	public short hpPerLevel = 78;
	public short attackPerLevel = 1;
	public short levelOffset = 4;
	public short levelScale = 5;
	public byte pendingSlot;
	public byte targetIndex;
	public byte targetSlot;
	public String cachedPath = "";
	public byte[] cachedData = null;
	public String cachedTextPath = "";
	public String cachedText = "";
	public int tickCounter;

	public GameCanvas(Start parent) {
		setFullScreenMode(true);
		starter = parent;
		GameData.screenWidth = 240;
		GameData.screenHeight = 320;
		GameData.centerX = GameData.screenWidth / 2;
		GameData.centerY = GameData.screenHeight / 2;
		// Window images must be loaded before the first paint, since drawWindow and drawPanel draw
		// their corners.
		loadImages(windowImages, "ui/window_ui", 0, 2, null);
		screenManager = new ScreenFactory(this);
		setScreen((short) 0);
		hud = new HudLayer(this);
		battle = new BattleController(this);
		updateFrameDelay();
		soundPlayer = new SoundPlayer();
		GameData.dirty = true;
		// The thread starts last, so run sees every field already set.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void setScreen(short id) {
		screenId = id;
		loadProgress = 0;
		loading = true;
		GameData.dirty = true;
		// The counter reaches 2 before switchTo. drawLoading draws it at 8 px per step, so 2 fills
		// 16 of the 80 px bar.
		loadProgress++;
		if (currentScreen != null) {
			currentScreen.exit();
			currentScreen = null;
		}
		loadProgress++;
		screenManager.switchTo(id);
	}

	protected void hideNotify() {
		active = false;
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		// Clearing running ends the loop after its current pass. Nulling gameThread lets
		// keyPressed start a fresh thread on resume.
		running = false;
		gameThread = null;
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	protected void showNotify() {
		running = true;
	}

	public void run() {
		try {
			do {
				if (!active) {
					Thread.sleep(200);
				} else {
					if (!loading) {
						if (currentScreen != null) {
							currentScreen.update();
						} else {
							currentScreen = screenManager.nextScreen();
						}
					}
					if (GameData.dirty) {
						repaint(0, 0, GameData.screenWidth, GameData.screenHeight);
						serviceRepaints();
					}
					// Only screen 4 runs at the difficulty-based delay; every other screen ticks
					// every 150 ms.
					if (screenId == 4) {
						Thread.sleep(frameDelay);
					} else {
						Thread.sleep(150);
					}
				}
			} while (running);
		} catch (Exception exception) {
		}
	}

	protected void paint(Graphics g) {
		if (!active) {
			// The paused screen draws a full-screen window with the resume prompt instead of the
			// game.
			drawWindow(g, GameData.screenWidth, GameData.screenHeight, GameData.centerY);
			GraphicsUtil.drawText(g, "是否返回游戏", GameData.centerX, GameData.centerY - 10, 2, 0, 16777215);
			GraphicsUtil.drawText(g, "返回", GameData.screenWidth - 6, GameData.screenHeight - 25, 1, 0, 16777215);
			return;
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (loading) {
			drawLoading(g);
		} else {
			if (currentScreen != null) {
				currentScreen.draw(g);
			}
		}
		g.drawString(Strings.caption, 10, 10, 0);
	}

	protected void keyPressed(int keyCode) {
		// While paused only key -7 acts. It restarts the loop and recreates the player released in
		// hideNotify before choosing the music.
		if (!active && keyCode == -7) {
			active = true;
			running = true;
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			if (soundPlayer != null) {
				soundPlayer.release();
				soundPlayer = null;
			}
			soundPlayer = new SoundPlayer();
			if (currentScreen instanceof MapScreen && GameData.stage != 0) {
				if (GameData.branch == 0) {
					soundPlayer.play("win_select", true);
				} else {
					soundPlayer.play("intro", true);
				}
			} else if (currentScreen instanceof MapScreen && GameData.stage == 0) {
				soundPlayer.play("war_back0", true);
			} else if (currentScreen instanceof StoryScreen) {
				soundPlayer.play("intro", true);
			} else {
				soundPlayer.play("intro", true);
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
			currentScreen.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (loading) {
			return;
		}
		if (currentScreen != null) {
			currentScreen.keyReleased(keyCode);
		}
	}

	public void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setFont(GraphicsUtil.font);
		g.setColor(16777215);
		g.drawString("读取中...", GameData.centerX, GameData.centerY + 4 - GameData.fontAscent, 17);
		g.setColor(12562847);
		g.drawRect(GameData.centerX - 41, GameData.centerY - 11, 81, 11);
		g.setColor(10951198);
		g.fillRect(GameData.centerX - 40, GameData.centerY - 10, loadProgress * 8, 10);
	}

	public void updateFrameDelay() {
		// A difficulty outside 0 to 4 keeps the previous delay, which starts at 0.
		switch (GameData.difficulty) {
			case 0:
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

	public void onTick(int tick) {
		// Only tick 0 resets the delay and the battle state.
		if (tick == 0) {
			updateFrameDelay();
			battle.reset();
		}
	}

	public void drawWindow(Graphics g, int width, int height, int centerY) {
		g.setColor(2170910);
		g.fillRect(GameData.centerX - width / 2, centerY - height / 2, width, height);
		g.setColor(0);
		// The black 7 px edge strips stop 12 px short of each end, which leaves room for the 12x12
		// corner tiles.
		g.fillRect(GameData.centerX - width / 2 + 12, centerY - height / 2, width - 24, 7);
		g.fillRect(GameData.centerX - width / 2 + 12, centerY + height / 2 - 7, width - 24, 7);
		g.fillRect(GameData.centerX - width / 2, centerY - height / 2 + 12, 7, height - 24);
		g.fillRect(GameData.centerX + width / 2 - 7, centerY - height / 2 + 12, 7, height - 24);
		g.setColor(2170904);
		g.drawRect(GameData.centerX - width / 2 + 1, centerY - height / 2 + 1, width - 1 - 2, height - 1 - 2);
		g.setColor(7558466);
		g.drawRect(GameData.centerX - width / 2 + 3, centerY - height / 2 + 3, width - 1 - 6, height - 1 - 6);
		g.setColor(3220504);
		g.drawRect(GameData.centerX - width / 2 + 5, centerY - height / 2 + 5, width - 1 - 10, height - 1 - 10);
		// The four corners come from the four 12x12 quadrants of one image.
		GraphicsUtil.drawImage(g, windowImages[1], GameData.centerX - width / 2, centerY - height / 2, 12, 12, 0, 0);
		GraphicsUtil.drawImage(g, windowImages[1], GameData.centerX + width / 2 - 12, centerY - height / 2, 12, 12, 12, 0);
		GraphicsUtil.drawImage(g, windowImages[1], GameData.centerX - width / 2, centerY + height / 2 - 12, 12, 12, 0, 12);
		GraphicsUtil.drawImage(g, windowImages[1], GameData.centerX + width / 2 - 12, centerY + height / 2 - 12, 12, 12, 12, 12);
	}

	public void drawPanel(Graphics g, int width, int height, int centerX, int y, boolean closable) {
		if (closable) {
			// A closable panel extends 36 px above y and adds the skip label.
			int offset = 36;
			g.setColor(65793);
			g.fillRect(centerX - width / 2, y - offset, width, height + offset);
			g.setColor(12562847);
			g.drawRect(centerX - width / 2 + 2, y + 2 - offset, width - 5, height - 5 + offset);
			GraphicsUtil.drawImage(g, windowImages[2], centerX - width / 2, y - offset, 12, 12, 0, 0);
			GraphicsUtil.drawImage(g, windowImages[2], centerX + width / 2 - 12, y - offset, 12, 12, 12, 0);
			GraphicsUtil.drawImage(g, windowImages[2], centerX - width / 2, y + height - 12, 12, 12, 0, 12);
			GraphicsUtil.drawImage(g, windowImages[2], centerX + width / 2 - 12, y + height - 12, 12, 12, 12, 12);
			GraphicsUtil.drawText(g, "跳过", GameData.screenWidth - 3, GameData.screenHeight - 20 - GameData.fontAscent, 1, 0, 16777215);
		} else {
			g.setColor(65793);
			g.fillRect(centerX - width / 2, y, width, height);
			g.setColor(12562847);
			g.drawRect(centerX - width / 2 + 2, y + 2, width - 5, height - 5);
			GraphicsUtil.drawImage(g, windowImages[2], centerX - width / 2, y, 12, 12, 0, 0);
			GraphicsUtil.drawImage(g, windowImages[2], centerX + width / 2 - 12, y, 12, 12, 12, 0);
			GraphicsUtil.drawImage(g, windowImages[2], centerX - width / 2, y + height - 12, 12, 12, 0, 12);
			GraphicsUtil.drawImage(g, windowImages[2], centerX + width / 2 - 12, y + height - 12, 12, 12, 12, 12);
		}
	}

	public void resetGameData() {
		GameData.playTime = 0L;
		GameData.stage = 0;
		GameData.siteName = "网站";
		GameData.level = 0;
		GameData.experience = 0;
		GameData.gold = 0;
		GameData.actionCount = 0;
		GameData.turn = 0;
		GameData.flags = 0;
		GameData.lastTarget = 0;
		GameData.coins = 0;
		GameData.branch = 0;
		GameData.wins = 0;
		GameData.losses = 0;
		GraphicsUtil.clear(GameData.enemyStates);
		GraphicsUtil.clear(GameData.heroStatsA);
		GraphicsUtil.clear(GameData.rankA);
		GameData.rank = 0;
		GameData.energy = 0;
		GameData.weather = 0;
		GameData.mode = 0;
		GameData.score = 0;
		GameData.heroLevel = 0;
		GameData.maxHp = 0;
		GameData.hp = 0;
		GameData.speed = 0;
		GameData.stamina = 0;
		GameData.heroType = 0;
		GraphicsUtil.clear(GameData.slotIndex);
		for (int i = 0; i < GameData.items.length; i++) {
			clearItem(i);
		}
		GraphicsUtil.clear(GameData.heroStats);
		GameData.fatigue = 0;
		GameData.tutorial = 0;
		GameData.dayCount = 0;
		GameData.mapCleared = 0;
		GameData.hasSave = 0;
		for (int i = 0; i < 3; i++) {
			GameData.buffs[i][0] = 0;
			GameData.buffs[i][1] = 0;
		}
		GameData.menuIndex = 0;
		GameData.lastSlot = 0;
		GraphicsUtil.clear(GameData.levelScaleA);
	}

	public void refreshStats() {
		GameData.hp = calcRequiredExp();
		GameData.maxHp = calcMaxHp();
		GameData.speed = calcSpeed();
		GameData.stamina = 100;
	}

	public int sumItemStat(int statIndex) {
		int total = 0;
		for (int slot = 0; slot < GameData.slotIndex.length - 1; slot++) {
			// For heroType 0 this skips slot 1, and for heroType 1 it skips slot 0. Any other
			// heroType skips every slot and sums 0. The last slot is never summed.
			if ((GameData.heroType != 0 || slot == 1) && (GameData.heroType != 1 || slot == 0)) {
				continue;
			}
			// 126 marks an empty slot. A stat is the item type's base value plus the item's own
			// bonus stored at 3 + statIndex.
			if (GameData.slotIndex[slot] != 126) {
				total = total + GameData.itemStats[GameData.items[GameData.slotIndex[slot]][1]][statIndex] + GameData.items[GameData.slotIndex[slot]][3 + statIndex];
			}
		}
		return total;
	}

	public int getItemBonus(int type, int slot) {
		int result = 0;
		switch (type) {
			case 0:
				if (slot == 0) {
					result = GameData.heroStats[GameData.heroType] * 2;
				} else {
					switch (slot) {
						case 1:
							result = 20;
							break;
						case 2:
							// Each hero type owns three consecutive heroStats entries from 10 +
							// heroType*3: type 0 uses 10 to 12, and type 1 uses 13 to 15.
							result = GameData.heroStats[10 + GameData.heroType * 3] * 3;
							if (GameData.heroType == 0) {
								result += 40;
							}
							break;
						case 3:
							if (GameData.heroType == 1) {
								result = 15 + GameData.heroStats[10 + GameData.heroType * 3 + 1] * 3;
							}
							break;
						case 4:
							if (GameData.heroType == 0) {
								result = 40 + GameData.heroStats[10 + GameData.heroType * 3 + 2] * 3;
							} else if (GameData.heroType == 1) {
								result = 30 + GameData.heroStats[10 + GameData.heroType * 3 + 2] * 3;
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
				result = GameData.heroStats[5] * 3;
				break;
			case 2:
				result = GameData.heroStats[6] * 2;
				break;
			case 3:
				result = GameData.heroStats[7] * 3;
				break;
			default:
				break;
		}
		return result;
	}

	public int calcRequiredExp() {
		// level * (level + 4)^2 * 5 + 100. Level 0 gives 100, and level 2 gives 2*36*5+100 = 460.
		return GameData.level * (GameData.level + levelOffset) * (GameData.level + levelOffset) * levelScale + 100;
	}

	public int calcAttack(int bonusType) {
		int attack = 0;
		// Integer percentages truncate. For example, level 6 with item attack 10 and bonus 20
		// gives (4+6+10)*120/100 = 24. A nonzero bonusType multiplies again.
		attack = (baseAttack + GameData.level * attackPerLevel + sumItemStat(1)) * (100 + getItemBonus(0, 0)) / 100;
		if (bonusType != 0) {
			attack = attack * (100 + getItemBonus(0, bonusType)) / 100;
		}
		return attack;
	}

	public int calcDefense(int bonusType) {
		int attack = calcAttack(bonusType);
		int defense = 0;
		// Hero types other than 0 and 1 get zero defense.
		if (GameData.heroType == 0) {
			defense = attack * 85 / 100;
		} else if (GameData.heroType == 1) {
			defense = attack * 70 / 100;
		}
		return defense;
	}

	public int calcHitRate() {
		int rate = 0;
		// Hit rate falls by one per level and is capped at 90 with no lower bound. Level 10 with
		// no items gives 71.
		rate = 81 - GameData.level + sumItemStat(2) + getItemBonus(1, 0);
		if (rate > 90) {
			rate = 90;
		}
		return rate;
	}

	public int calcDodge() {
		int rate = 0;
		rate = 5 + sumItemStat(3) + getItemBonus(2, 0);
		return rate;
	}

	public int calcCrit() {
		int rate = 0;
		rate = sumItemStat(4) + getItemBonus(3, 0);
		return rate;
	}

	public int calcMaxHp() {
		int hp = 0;
		hp = baseHp + GameData.level * hpPerLevel + sumItemStat(5);
		return hp;
	}

	public int calcSpeed() {
		int speed = 0;
		speed = 100 + sumItemStat(6);
		return speed;
	}

	public String describeItem(int itemId, int limit) {
		String text = "";
		int count = 0;
		// Types 0 to 12 use a text file. Other types list up to limit stats whose base value or
		// bonus is positive.
		if (GameData.items[itemId][1] >= 0 && GameData.items[itemId][1] <= 12) {
			text = readText("/text/item_" + GameData.items[itemId][1] + ".txt");
		} else {
			for (int stat = 1; stat < 7; stat++) {
				int value = 0;
				if (GameData.itemStats[GameData.items[itemId][1]][stat] <= 0 && GameData.items[itemId][3 + stat] <= 0) {
					continue;
				}
				value = GameData.itemStats[GameData.items[itemId][1]][stat] + GameData.items[itemId][3 + stat];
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
				if (count >= limit) {
					break;
				}
			}
		}
		return text;
	}

	public void clearItem(int itemId) {
		for (int i = 0; i < GameData.items[itemId].length; i++) {
			GameData.items[itemId][i] = 0;
		}
		// Type 126 marks an empty item. It is larger than every real type, so sortItems moves
		// empty items to the end.
		GameData.items[itemId][1] = 126;
	}

	public void sortItems() {
		boolean changed = true;
		// The sort repeats passes until one makes no swap. It swaps row references, so slot
		// indices are stale until rebuildSlots runs.
		while (changed) {
			changed = false;
			for (int i = 0; i < GameData.items.length - 1; i++) {
				if (GameData.items[i][1] > GameData.items[i + 1][1]) {
					byte[] temp = GameData.items[i];
					GameData.items[i] = GameData.items[i + 1];
					GameData.items[i + 1] = temp;
					changed = true;
				}
			}
		}
		rebuildSlots();
	}

	public void rebuildSlots() {
		int extraIndex = 0;
		for (int i = 0; i < GameData.slotIndex.length; i++) {
			GameData.slotIndex[i] = 126;
		}
		for (int i = 0; i < GameData.items.length; i++) {
			// Only items with a positive count in column 0 and flag 1 in column 2 take a slot. A
			// later item of the same range overwrites an earlier one.
			if (GameData.items[i][0] <= 0 || GameData.items[i][2] != 1) {
				continue;
			}
			byte type = GameData.items[i][1];
			if (type >= 0 && type <= 3) {
				GameData.slotIndex[8] = (byte) i;
			} else if (type >= 13 && type <= 24) {
				GameData.slotIndex[0] = (byte) i;
			} else if (type >= 25 && type <= 34) {
				GameData.slotIndex[1] = (byte) i;
			} else if (type >= 35 && type <= 44) {
				GameData.slotIndex[2] = (byte) i;
			} else if (type >= 45 && type <= 54) {
				GameData.slotIndex[3] = (byte) i;
			} else if (type >= 55 && type <= 64) {
				GameData.slotIndex[4] = (byte) i;
			} else if (type >= 65 && type <= 114) {
				// Types 65 to 114 fill slots 5, 6, 7 and onward in item order.
				GameData.slotIndex[5 + extraIndex] = (byte) i;
				extraIndex++;
			}
		}
	}

	public boolean pickTarget() {
		boolean found = false;
		// 99 means no selection.
		targetIndex = 99;
		targetSlot = 99;
		// Targets are chosen only after the tutorial flag is set or from day 3. Slot 23 and the
		// last target are never picked.
		if (GameData.tutorial != 0 || GameData.dayCount >= 3) {
			for (int i = 0; i < GameData.enemyStates.length; i++) {
				if (GameData.enemyStates[i] != 2 || i == 23 || GameData.lastTarget == i) {
					continue;
				}
				targetSlot = (byte) i;
				// Each candidate replaces the previous one, with a 30% chance to stop there. If
				// the loop never stops, the last candidate wins.
				if (GraphicsUtil.random(100) < 30) {
					break;
				}
			}
		}
		if (targetSlot != 99) {
			// Columns 2 to 5 of the enemy table list linked entries; only states 1 and 3 qualify.
			// targetIndex can stay 99 while found is still true.
			for (int i = 0; i < 4; i++) {
				if (GameData.enemyStates[GameData.enemyTable[targetSlot][2 + i]] == 1 || GameData.enemyStates[GameData.enemyTable[targetSlot][2 + i]] == 3) {
					targetIndex = GameData.enemyTable[targetSlot][2 + i];
					if (GraphicsUtil.random(100) < 50) {
						break;
					}
				}
			}
			needRefresh = true;
			found = true;
		} else {
			battle.clearSelection();
			GameData.actionCount = 0;
		}
		return found;
	}

	// Each packed entry is a little-endian 16-bit length followed by the image bytes.
	public void loadImages(Image[] images, String path, int start, int end, byte[] indices) {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/image/" + path + ".mpng"));
		try {
			for (int i = start; i <= end; i++) {
				boolean load = false;
				if (indices == null) {
					load = true;
				} else {
					// This relies on indices being sorted ascending; the scan stops at the first
					// index above i.
					for (int j = 0; j < indices.length && indices[j] <= i; j++) {
						if (indices[j] == i) {
							load = true;
						}
					}
				}
				// Entries are stored back to back, so each one is read even when it is not wanted;
				// skipping the read would misalign every later entry. The size is little-endian:
				// bytes 0x34, 0x12 give 0x1234 = 4660.
				int size = in.read() | in.read() << 8;
				byte[] data = new byte[size];
				in.read(data, 0, size);
				// A slot that already holds an image keeps it, so reloading a sheet only fills the
				// gaps.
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

	public Image loadImageFrame(String path, int index) {
		Image image = null;
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/image/" + path + ".mpng"));
		try {
			// Frames can only be reached by reading past every earlier entry, so the cost grows
			// with index.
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

	public Image loadImage(String name) {
		Image image = null;
		try {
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

	public byte[] readResource(String path, int size) {
		// This is a one-entry cache keyed on the path; the returned array is shared with later
		// callers.
		if (path.equals(cachedPath)) {
			return cachedData;
		}
		cachedPath = path;
		byte[] buffer = null;
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		try {
			// The buffer is sized from available(), so it holds whatever the stream reports as
			// readable at once.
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
		// Only the last path read is cached; alternating between two paths rereads the file each
		// time.
		if (path.equals(cachedTextPath)) {
			return cachedText;
		}
		cachedTextPath = path;
		byte[] buffer = new byte[1024];
		String result = "";
		try {
			DataInputStream in = new DataInputStream(gameThread.getClass().getResourceAsStream(path));
			in.skipBytes(2);
			while (in.read(buffer) != -1) {
				StringBuffer line = new StringBuffer("");
				int pos = 0;
				while (pos < buffer.length) {
					int lo = buffer[pos++];
					if (lo < 0) {
						lo = lo + 256;
					}
					int hi = buffer[pos++];
					if (hi < 0) {
						hi = hi + 256;
					}
					// Each character is a low byte then a high byte. For example, lo 65 and hi 0
					// give char 65.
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
		cachedText = result;
		return result;
	}

	public void loadData(byte[][] buffers, String path) {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/data/" + path + ".jja"));
		try {
			// This reads at most 50 buffers, each filled by a single read call. A short buffers
			// array ends loading through the caught exception.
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

	public void useItem() {
		// Selection is cleared first, then damage, heal and buff are applied for the same pending
		// slot.
		battle.clearSelection();
		battle.applyDamage(pendingSlot);
		battle.applyHeal(pendingSlot);
		battle.applyBuff(pendingSlot);
	}
}
