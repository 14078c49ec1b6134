/*
 * Runs the world-map screen. A cursor moves between cities, and a popup decides whether to enter a
 * city, attack it or refuse. A recruit panel spends coins on troop caps and units. Story beats
 * play as timed title cards, banners and paged text, and enemy attacks are handed to a
 * BattleScreen. The static mode field picks which of five branches onTick, render and onKeyPress
 * run, while subState, selection and tick carry the step inside that branch. Almost all shared
 * state lives in static GameData arrays indexed by city number, and render re-arms needsRedraw,
 * which onKeyPress requires before acting.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-city data is read from GameData: slotData holds an owner code (2 is the player's own),
 * slotTable rows hold a ceiling in column 0 and three troop counts in columns 1 to 3, and
 * stageTable rows hold a drawing offset in columns 0 and 1 and four neighbour city indices in
 * columns 2 to 5.
 */
public class VillageScreen extends Screen {

	/**
	 * Host canvas that supplies image and text loading, music, panel drawing, the story text menu
	 * and the pending-attack flags and target indices used by init, onTick and onReset.
	 */
	GameCanvas game;

	/**
	 * Built in the constructor. In mode 2 it receives update, paint and key calls, and its
	 * gameUiImages and numImages also supply sprites for popups in other modes, so it must stay
	 * alive until onRelease nulls it.
	 */
	MenuScreen panel;

	/**
	 * Created by init, by the attack loop in onTick, or for the tutorial. It is released and set
	 * to null when a finished defence dialog is dismissed in mode 4.
	 */
	BattleScreen warScreen;
	
	/**
	 * Counts onTick calls in mode 1 while phase is 1 or 2. When it exceeds pauseLimit, both reset
	 * to 0 and advanceStory runs, so a limit of 15 holds the card for 16 ticks.
	 */
	int pauseTicks;
	
	/**
	 * Set to 15 by the story code for each card or banner, and to 20 when a chapter rolls over. It
	 * is cleared to 0 each time the pause fires.
	 */
	int pauseLimit;
	
	/**
	 * Meaning depends on mode. In mode 0: 0 is no popup, 1 is the enter menu, 2 is the
	 * not-adjacent message and 3 is the not-yet message. In mode 3: list, confirm, full, too few
	 * coins. In mode 4: 0 intro wait, 1 join question, 2 live battle, 3 auto battle, 4 to 6 result
	 * dialogs.
	 */
	int subState;
	
	/**
	 * Highlighted row. It is 0 or 1 in the two-option popups, and 0 to 3 in the recruit list,
	 * where values 1 to 3 double as the slotTable column being raised.
	 */
	int selection;

	/**
	 * Units pending in the recruit confirm box. It moves by 1 or 10, is floored at 0, and is
	 * clamped so that the column sum plus it never passes column 0. Each unit costs 300 coins.
	 */
	int troopDelta;
	
	/**
	 * Static, so the current mode is shared by every instance and outlives a recreated screen,
	 * while the other per-mode state does not.
	 */
	static int mode;

	/**
	 * City under the cursor, used as an index into every GameData per-city array. It is seeded
	 * from GameData.townId in onReset and replaced by a stageTable neighbour on each direction key
	 * in mode 0.
	 */
	byte villageIndex;

	/**
	 * Frame counter that wraps to 0 after passing 10, or after passing 3 during auto battle. Its
	 * parity and modulo-3 value drive blinking and bobbing in paintBackground and paintSiege.
	 */
	byte tick;
	
	/**
	 * Story display state. 0 shows paged menu text and accepts keys, 1 shows the chapter title
	 * card, and 2 shows an event banner. Phase 2 also enables kind-3 markers in tileKind, and
	 * phases 1 and 2 end only on the pauseTicks timer.
	 */
	byte phase;

	/**
	 * Set after painting in modes 0, 1, 3 and 4, and cleared by most handled keys. While it is
	 * false onKeyPress returns at once, so input waits for the next paint.
	 */
	boolean needsRedraw;

	/**
	 * Only read here, as the last term of the tutorial condition repeated in init and in every
	 * loading hook.
	 */
	boolean busy;

	/**
	 * Small constants that the code uses in place of literals for states, indices and column
	 * numbers. They equal 0, 2, 3 and 4.
	 */
	final short constZero = 0;

	final short constTwo = 2;

	final short constThree = 3;

	final short constFour = 4;

	/**
	 * Map sprites, filled at indices 0 to 24 by onReset. Indices 0 to 4 are fixed layers, 5 onward
	 * are city markers, 15 is the cursor, 16 to 18 are tile markers, 19 is an icon strip, 20 and
	 * 21 belong to the bottom bar, and 22 to 24 are recruit art.
	 */
	Image[] images = new Image[25];
	
	Image cancelImage = null;

	/**
	 * Written by paintRecruit while the confirm box for row 0 is drawn, as (column 0 + 10) * 100.
	 * The confirm key then reads it, so the price is only valid after at least one paint of that
	 * box.
	 */
	int recruitCost = 0;

	/**
	 * When true, paintBackground rebuilds title, description, troopTexts and stats for
	 * villageIndex and then clears it. Cursor moves in mode 0 set it again.
	 */
	boolean textDirty = true;

	String title = "";

	String description = "";

	/**
	 * Display strings for columns 1 to 3 of the cursor city's slotTable row. Negative counts are
	 * shown as 0.
	 */
	String[] troopTexts = new String[3];

	/**
	 * Cached "sum/ceiling" string, for example "50/50" for counts 16, 21 and 13 under a ceiling of
	 * 50.
	 */
	String stats = "";

	int titleColor = 0xffffff;

	/**
	 * Setting GameData.sceneType to 0 matters because every story text path built below embeds it,
	 * as in "/text/s_0-...". The two loadProgress increments report construction progress to the
	 * host.
	 */
	public VillageScreen(GameCanvas host) {
		game = host;
		game.loadProgress++;
		GameData.sceneType = 0;
		panel = new MenuScreen(this, game);
		game.loadProgress++;
	}

	/**
	 * Picks the start state in three ways: the tutorial condition builds a battle against fixed
	 * arguments and enters mode 4, a pending attack builds the battle but leaves the mode for
	 * onReset, and otherwise a due story event selects mode 1 and no event selects mode 0.
	 */
	public void init() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			// The second argument 99 is the marker that transferTroops and paintSiege treat as "no
			// source city".
			warScreen = new BattleScreen(this, game, (byte) 33, (byte) 99);
			tick = constZero;
			// subState is left as it is, so onTick starts in subState 0, and because the tutorial
			// condition still holds it moves straight to the live battle in subState 2.
			mode = constFour;
			game.music.playTrack("war_back0", true);
		} else {
			// Only the screen is built here. onReset performs the troop transfer and sets mode 4
			// and subState 2 for this case.
			if (game.attackPending) {
				warScreen = new BattleScreen(this, game, game.targetIndex,
						game.targetSlot);
			} else {
				// checkStoryEvent may set phase and pauseLimit or load text into game.menu as a
				// side effect, which mode 1 then plays. Writing constThree - 2 sets mode 1.
				if (checkStoryEvent()) {
					mode = constThree - 2;
					game.music.playTrack("worldmap", true);
				} else {
					mode = constZero;
					game.music.playTrack("worldmap", true);
				}
			}
		}
	}

	/**
	 * First staged battle load, matching case 2 of the loading loop in onTick. It touches
	 * warScreen only under the same two conditions under which init created it.
	 */
	public void onLeave() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadDieImages((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadDieImages(game.targetIndex, game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 3, with the same tutorial-or-attack guard as init.
	 */
	public void onPause() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadDieImagesAndArcher((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadDieImagesAndArcher(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 4. The arguments come from the tutorial constants or from the
	 * game's current target.
	 */
	public void onResume() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMapTileBorders((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMapTileBorders(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 5.
	 */
	public void onShow() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadTutorialAndFrames((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadTutorialAndFrames(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 6.
	 */
	public void onHide() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet7((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet7(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 7.
	 */
	public void onDraw() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet8((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet8(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 8.
	 */
	public void onCreate() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadEffectFrames((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen
						.loadEffectFrames(game.targetIndex, game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 9.
	 */
	public void onDestroy() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadCharFramesC((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadCharFramesC(game.targetIndex, game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 10.
	 */
	public void onUpdate() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet9((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet9(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 11.
	 */
	public void onFocus() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet1((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet1(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 12.
	 */
	public void onBlur() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet2((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet2(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 13.
	 */
	public void onKeyDown() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet3((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet3(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 14.
	 */
	public void onKeyUp() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet4((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet4(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 15.
	 */
	public void onPointerDown() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadCharFramesA((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadCharFramesA(game.targetIndex, game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 16.
	 */
	public void onPointerUp() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet5((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet5(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 17.
	 */
	public void onPointerMove() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMapTilesAndEffect((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMapTilesAndEffect(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 18.
	 */
	public void onTimer() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadCharFramesB((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadCharFramesB(game.targetIndex, game.targetSlot);
			}
		}
	}

	/**
	 * Stage matching loop case 19, the last loading stage.
	 */
	public void onSave() {
		if (GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0
				&& !busy) {
			warScreen.loadMonFramesSet6((byte) 33, (byte) 99);
		} else {
			if (game.attackPending) {
				warScreen.loadMonFramesSet6(game.targetIndex,
						game.targetSlot);
			}
		}
	}

	/**
	 * When an attack is pending, the target is checked for an empty garrison first. subState is
	 * then forced to 2, which overrides the 6 that transferTroops sets, so the player always lands
	 * in the live battle.
	 */
	public void onReset() {
		if (game.attackPending) {
			transferTroops(game.targetSlot, game.targetIndex);
			tick = constZero;
			subState = constTwo;
			mode = constFour;
			game.music.playTrack("war_back0", true);
		}
		game.loadProgress++;
		// Fills indices 0 to 24, matching the 25-slot array. Every paint method indexes this
		// array, so none may run before this call.
		game.loadImages(images, "ui/worldMap", 0, 24, null);
		cancelImage = game.loadPng("ui/quxiao");
		game.loadProgress++;
		// Starts the cursor on the current town, which switchScene recorded when the map was last
		// left.
		villageIndex = GameData.townId;
		game.loadProgress++;
	}

	/**
	 * Frees the panel and the map sprites. images becomes null, so no paint call may follow this.
	 */
	void onRelease() {
		if (panel != null) {
			panel.releaseImages();
			panel = null;
		}
		game.releaseImages(images);
		images = null;
	}

	void onTick() {
		// Each mode keeps its own timing. Modes 0 and 1 count to 10 for blinking, mode 2 defers to
		// the panel, mode 3 is driven only by keys, and mode 4 steps through the siege.
		switch (mode) {
		case 0:
			// While browsing the map, an enemy attack is polled once every 11 ticks.
			tick = (byte) (tick + 1);
			if (tick > 10) {
				tick = constZero;
				// The battle starts only if no attack is already running, the data manager reports
				// one due and chooseTarget succeeds. Everything after that reads game.targetIndex
				// and game.targetSlot.
				if (!game.attackPending && game.dataManager.attackIsDue()
						&& game.chooseTarget()) {
					boolean t = true;
					byte s = 0;
					// s runs from 1 to 20. Case 1 builds the battle screen, cases 2 to 19 perform
					// the same loading stages as the lifecycle hooks in the same order, and case
					// 20 ends the loop.
					while (t) {
						s = (byte) (s + 1);
						switch (s) {
						case 1:
							warScreen = new BattleScreen(this, game,
									game.targetIndex, game.targetSlot);
							break;
						case 2:
							warScreen.loadDieImages(game.targetIndex,
									game.targetSlot);
							break;
						case 3:
							warScreen.loadDieImagesAndArcher(
									game.targetIndex, game.targetSlot);
							break;
						case 4:
							warScreen.loadMapTileBorders(game.targetIndex,
									game.targetSlot);
							break;
						case 5:
							warScreen.loadTutorialAndFrames(
									game.targetIndex, game.targetSlot);
							break;
						case 6:
							warScreen.loadMonFramesSet7(game.targetIndex,
									game.targetSlot);
							break;
						case 7:
							warScreen.loadMonFramesSet8(game.targetIndex,
									game.targetSlot);
							break;
						case 8:
							warScreen.loadEffectFrames(game.targetIndex,
									game.targetSlot);
							break;
						case 9:
							warScreen.loadCharFramesC(game.targetIndex,
									game.targetSlot);
							break;
						case 10:
							warScreen.loadMonFramesSet9(game.targetIndex,
									game.targetSlot);
							break;
						case 11:
							warScreen.loadMonFramesSet1(game.targetIndex,
									game.targetSlot);
							break;
						case 12:
							warScreen.loadMonFramesSet2(game.targetIndex,
									game.targetSlot);
							break;
						case 13:
							warScreen.loadMonFramesSet3(game.targetIndex,
									game.targetSlot);
							break;
						case 14:
							warScreen.loadMonFramesSet4(game.targetIndex,
									game.targetSlot);
							break;
						case 15:
							warScreen.loadCharFramesA(game.targetIndex,
									game.targetSlot);
							break;
						case 16:
							warScreen.loadMonFramesSet5(game.targetIndex,
									game.targetSlot);
							break;
						case 17:
							warScreen.loadMapTilesAndEffect(
									game.targetIndex, game.targetSlot);
							break;
						case 18:
							warScreen.loadCharFramesB(game.targetIndex,
									game.targetSlot);
							break;
						case 19:
							warScreen.loadMonFramesSet6(game.targetIndex,
									game.targetSlot);
							break;
						case 20:
							t = false;
							break;
						}
						// The sleep runs on every pass, including the last, so the loop blocks
						// this tick for about 20 × 5 = 100 ms plus the loading work.
						try {
							Thread.sleep(5L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// subState is cleared before the transfer. If the target already has no
					// troops, transferTroops sets 6 and the siege opens directly on the lost-city
					// dialog, skipping the intro and the question.
					subState = constZero;
					transferTroops(game.targetSlot, game.targetIndex);
					tick = constZero;
					mode = constFour;
					game.music.playTrack("war_back0", true);
				}
			}
			break;
		case 1:
			// In mode 1 the tick only drives blinking. The story pause runs on pauseTicks, and
			// only while a card or banner (phase 1 or 2) is shown.
			tick = (byte) (tick + 1);
			if (tick > 10) {
				tick = constZero;
			}
			if (phase == 1 || phase == 2) {
				pauseTicks = pauseTicks + 1;
				if (pauseTicks > pauseLimit) {
					pauseTicks = 0;
					pauseLimit = 0;
					advanceStory();
				}
			}
			break;
		case 2:
			panel.update();
			break;
		case 3:
			break;
		case 4:
			// The intro dialog stays for 11 ticks. Then the tutorial goes straight to the live
			// battle and every other attack asks whether to join.
			if (subState == 0) {
				tick = (byte) (tick + 1);
				if (tick > 10) {
					tick = constZero;
					if (GameData.chapter == 0 && GameData.episode == 1
							&& GameData.step == 0 && !busy) {
						subState = constTwo;
					} else {
						subState = 1;
					}
				}
			} else {
				if (subState == 2) {
					warScreen.update();
				} else {
					// Auto battle resolves one exchange each time tick passes 3, that is every
					// fourth tick.
					if (subState == constThree) {
						tick = (byte) (tick + 1);
						if (tick > 3) {
							tick = constZero;
							int A = (constZero);
							// phaseIndex alternates which side's pick is matched against the
							// other. A is the larger of the two base values, for example ownBase
							// 12 against otherBase 9 gives A = 12.
							if (warScreen.battle.phaseIndex == 0) {
								if (warScreen.battle.ownBase[warScreen.battle.leftPick+1] >= warScreen.battle.otherBase[warScreen.battle.rightPick+1]) {
									A = warScreen.battle.ownBase[warScreen.battle.leftPick+1];
								} else {
									A = warScreen.battle.otherBase[warScreen.battle.rightPick+1];
								}
								// choosePair runs before settle on the same pair of arrays. The
								// first phase passes baseAmounts first, and the second phase swaps
								// the order.
								warScreen.battle.choosePair(warScreen.battle.baseAmounts, warScreen.battle.amounts); 
								warScreen.battle.settle(A, warScreen.battle.baseAmounts, warScreen.battle.amounts);
								warScreen.battle.phaseIndex = 1;
							} else {
								if (warScreen.battle.ownBase[warScreen.battle.rightPick+1] >= warScreen.battle.otherBase[warScreen.battle.leftPick+1]) {
									A = warScreen.battle.ownBase[warScreen.battle.rightPick+1];
								} else {
									A = warScreen.battle.otherBase[warScreen.battle.leftPick+1];
								}
								warScreen.battle.choosePair(warScreen.battle.amounts, warScreen.battle.baseAmounts); 
								warScreen.battle.settle(A, warScreen.battle.amounts, warScreen.battle.baseAmounts);
								warScreen.battle.phaseIndex = 0;
							}
							// The battle ends as soon as either side's entry 0 reaches zero.
							// finishBattle is called from this check.
							if (warScreen.battle.baseAmounts[0] == 0 || warScreen.battle.amounts[0] == 0) {
								warScreen.finishBattle();
							}
						}
					}
				}
			}
			break;
		}
	}

	void render(Graphics g) {
		// Each mode paints the map first, except the live battle, which paints the whole screen
		// itself.
		switch (mode) {
		case 0:
			paintBackground(g);
			if(subState != 0){
				// Three nested boxes of different colours, each smaller than the last, form the
				// popup frame, with the outer one 150 by 74. All coordinates are offsets from
				// GameData.heroHealth and GameData.enemyCount.
				DrawUtil.fillBox(g, (GameData.heroHealth - 70 - 5), (GameData.enemyCount - 42), 150, 74, 0x19140d);
				DrawUtil.fillBox(g, (GameData.heroHealth - 68 - 5), (GameData.enemyCount - 40), 146, 70, 0x947a59);
				DrawUtil.fillBox(g, (GameData.heroHealth - 66 - 5), (GameData.enemyCount - 33), 142, 61, 0xddcdb9);
				if (subState == 1) {
					// The highlight bar moves down 20 px per row, matching the 20 px gap between
					// the two labels below.
					DrawUtil.fillBox(g, (GameData.heroHealth - 45), (GameData.enemyCount - 22 + selection
							* 20), 90, 19, 0x5f77d3);
					DrawUtil.drawText(g, "进入村子", GameData.heroHealth, GameData.enemyCount - 20, 2,
							selection == 0 ? 0xffffff : 0);
					DrawUtil.drawText(g, "进入战场", GameData.heroHealth, GameData.enemyCount, 2, selection == 1 ? 0xffffff
							: 0);
				} else {
					if (subState == constTwo) {
						DrawUtil.drawText(g, "只能进入与我", GameData.heroHealth, GameData.enemyCount - 27, 2, 0);
						DrawUtil.drawText(g, "国相邻的城池.", GameData.heroHealth, GameData.enemyCount - 7, 2, 0);
						DrawUtil.fillBox(g, GameData.heroHealth - 10, (GameData.enemyCount + 14), 21, 13, 0x19140d);
						DrawUtil.drawRegion(g, panel.gameUiImages[5], (GameData.heroHealth - 8), (GameData.enemyCount + 15), 17, 11, 19, 22);
					} else {
						if (subState == constThree) {
							DrawUtil.drawText(g, "目前", GameData.heroHealth, GameData.enemyCount - 27, 2, 0);
							DrawUtil.drawText(g, "还不能进入", GameData.heroHealth, GameData.enemyCount - 7, 2, 0);
							DrawUtil.fillBox(g, GameData.heroHealth - 10, (GameData.enemyCount + 14), 21, 13, 0x19140d);
							DrawUtil.drawRegion(g, panel.gameUiImages[5], (GameData.heroHealth - 8), (GameData.enemyCount + 15), 17, 11, 19, 22);
						}
					}
				}
			}
			// Re-arms input so that the next key press is handled against what was just painted.
			needsRedraw = true;
			break;
		case 1:
			paintBackground(g);
			paintDialog(g);
			needsRedraw = true;
			break;
		case 2:
			paintBackground(g);
			panel.paintPanel(g);
			// The panel gets its own handled flag here. needsRedraw keeps whatever value it had
			// when mode 2 was entered.
			panel.keyHandled = true;
			break;
		case 3:
			paintBackground(g);
			paintRecruit(g);
			needsRedraw = true;
			break;
		case 4:
			// In the live battle warScreen paints everything. In the other siege sub-states the
			// map is shown under the siege dialog.
			if (subState == 2) {
				warScreen.paint(g);
			} else {
				paintBackground(g);
				paintSiege(g);
			}
			needsRedraw = true;
			break;
		}

	}

	void onKeyPress(int key) {
		// Any key that clears needsRedraw blocks further input until render sets the flag again.
		if (!needsRedraw) {
			return;
		}
		// The character codes of the digit keys 5, 2, 8, 4 and 6 are folded into -5, -1, -2, -3
		// and -4, so keypad and the other key codes reach the same branches.
		switch (key) {
		case 53:
			key = -5;
			break;
		case 50:
			key = -1;
			break;
		case 56:
			key = -2;
			break;
		case 52:
			key = -3;
			break;
		case 54:
			key = -4;
			break;
		}
		switch (mode) {
		case 0:
			if (subState == 0) {
				if (key == -5) {
					needsRedraw = false;
					// Owner code 2 opens the enter menu. Any other owner needs a neighbouring
					// player city and permission from canOccupy, otherwise one of two refusal
					// messages is shown.
					if (GameData.slotData[villageIndex] == constTwo) {
						subState = 1;
					} else {
						if (bordersOwnCity(villageIndex)) {
							if (canOccupy(villageIndex)) {
								// Sound is disabled before switchScene hands control to state 4.
								// In the mode 4 result branch below, the same flag is set back to
								// true.
								GameData.soundEnabled = false;
								switchScene(false);
							} else {
								subState = constThree;
							}
						} else {
							subState = constTwo;
						}
					}
				} else {
					if (key == -2) {
						// stageTable columns 2 to 5 hold the neighbour reached by codes -2, -1, -3
						// and -4. textDirty forces the info panel to reload for the new city.
						villageIndex = GameData.stageTable[villageIndex][2];
						textDirty = true;
					} else {
						if (key == -1) {
							villageIndex = GameData.stageTable[villageIndex][3];
							textDirty = true;
						} else {
							if (key == -3) {
								villageIndex = GameData.stageTable[villageIndex][4];
								textDirty = true;
							} else {
								if (key == -4) {
									villageIndex = GameData.stageTable[villageIndex][5];
									textDirty = true;
								} else {
									// Key code 0x23 (the '#' character) opens recruitment, but
									// only on a city the player owns.
									if (key == 0x23
											&& GameData.slotData[villageIndex] == constTwo) {
										needsRedraw = false;
										game.music.playTrack("win_select", false);
										mode = constThree;
									} else {
										// -6 hands all further ticks, paints and keys to the menu
										// panel.
										if (key == -6) {
											game.music.playTrack("win_select", false);
											mode = constTwo;
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (subState == 1) { 
					if (key == -5) {
						needsRedraw = false;
						if (selection == 0) {
							GameData.soundEnabled = false;
							switchScene(true);
						} else {
							if (selection == 1) {
								GameData.soundEnabled = false;
								selection = constZero;
								switchScene(false);
							}
						}
					} else {
						if (key == -2 || key == -1) {
							// Only two rows exist, so both direction keys toggle between 0 and 1.
							selection = (selection == 0) ? 1 : 0;
						} else {
							if (key == -7) {
								selection = constZero;
								subState = constZero;
							}
						}
					}
				} else {
					// Either refusal message is dismissed by select or by -7, which returns to
					// plain browsing.
					if ((subState == constTwo || subState == constThree)
							&& (key == -5 || key == -7)) {
						subState = 0;
					}
				}
			}
			break;
		case 1:
			// While a card or banner is shown, keys are ignored, because those phases end only on
			// the timer.
			if (phase != 0) {
				return;
			}
			if (key == -5 || key == -6 || key == -7) {
				needsRedraw = false;
				// -7 skips the remaining pages. Otherwise the story advances from the last page
				// only, for example with pageCount 3 when pageIndex is 2.
				if (key == -7 || (game.menu.pageIndex + 1) >= game.menu.pageCount) {
					game.menu.reset();
					advanceStory();
				} else {
					if ((game.menu.pageIndex + 1) < game.menu.pageCount) {
						game.menu.nextPage();
					}
				}
			}
			break;
		case 2:
			panel.handleKey(key);
			break;
		case 3:
			if (key == -5) {
				needsRedraw = false;
				if (subState == 0) {
					if (selection == 0) {
						// Column 0 stops at 50, so a request to raise it further shows the "full"
						// dialog with the fail sound.
						if (GameData.slotTable[villageIndex][0] >= 50) {
							subState = constTwo;
							game.music.update();
							game.music.playTrack("fail", false);
						} else {
							subState = 1;
							game.music.playTrack("win_select", false);
						}
					} else {
						// Troops cannot be added once columns 1 to 3 already fill column 0, for
						// example 16 + 21 + 13 against a ceiling of 50.
						if (GameData.slotTable[villageIndex][0] <= (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3])) {
							subState = constTwo;
							game.music.update();
							game.music.playTrack("fail", false);
						} else {
							subState = 1;
							game.music.playTrack("win_select", false);
						}
					}
				} else {
					if (subState == 1) {
						if (selection == 0) {
							// recruitCost was computed by the last paint of this box. Example: a
							// ceiling of 30 costs 4000 coins and becomes 40 once paid.
							if (recruitCost > GameData.coins) {
								subState = constThree;
								game.music.update();
								game.music.playTrack("fail", false);
							} else {
								GameData.slotTable[villageIndex][0] = (byte) (GameData.slotTable[villageIndex][0] + 10);
								GameData.coins = GameData.coins - recruitCost;
								subState = 0;
								game.music.playTrack("win_select", false);
							}
						} else {
							if (troopDelta*300 > GameData.coins) {
								subState = constThree;
								game.music.update();
								game.music.playTrack("fail", false);
							} else {
								// selection 1 to 3 is used directly as the column index, so the
								// chosen row receives the pending units.
								GameData.slotTable[villageIndex][selection] = (byte) (GameData.slotTable[villageIndex][selection] + troopDelta);
								GameData.coins = GameData.coins - troopDelta*300;
								troopDelta = constZero;
								subState = 0;
								game.music.playTrack("win_select", false);
							}
						}
					} else {
						if (subState == constTwo || subState == constThree) {
							troopDelta = constZero;
							subState = 0;
							game.music.playTrack("win_select", false);
						}
					}
				}
			} else {
				// In the list, -2 moves down and wraps from row 3 to row 0. In the confirm box it
				// lowers the pending units by 10, floored at 0.
				if (key == -2) {
					if (subState == 0) {
						needsRedraw = false;
						selection = selection + 1;
						if (selection > constThree) {
							selection = constZero;
						}
						game.music.playTrack("win_move", false);
					} else {
						if (subState == 1 && selection != constZero) {
							needsRedraw = false;
							troopDelta = troopDelta - 10;
							if (troopDelta < constZero) {
								troopDelta = constZero;
							}
							game.music.playTrack("win_move", false);
						}
					}
				} else {
					if (key == -1) {
						if (subState == 0) {
							needsRedraw = false;
							selection = selection - 1;
							if (selection < constZero) {
								selection = constThree;
							}
							game.music.playTrack("win_move", false);
						} else {
							if (subState == 1 && selection != constZero) {
								needsRedraw = false;
								// Example: ceiling 40, counts 16 + 11 + 10 = 37, and delta 0
								// becomes 10. Since 40 < 47, delta is clamped to 40 - 37 = 3,
								// which costs 900 coins.
								troopDelta = troopDelta + 10;
								if (GameData.slotTable[villageIndex][0] < GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3] + troopDelta) {
									troopDelta = GameData.slotTable[villageIndex][0] - (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3]);
								}
								game.music.playTrack("win_move", false);
							}
						}
					} else {
						if (key == -3) {
							if (subState == 1 && selection != constZero) {
								needsRedraw = false;
								troopDelta = troopDelta - 1;
								if (troopDelta < constZero) {
									troopDelta = constZero;
								}
								game.music.playTrack("win_move", false);
							}
						} else {
							if (key == -4) {
								if (subState == 1 && selection != constZero) {
									needsRedraw = false;
									troopDelta = troopDelta + 1;
									if (GameData.slotTable[villageIndex][0] < GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3] + troopDelta) {
										troopDelta = GameData.slotTable[villageIndex][0] - (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3]);
									}
									game.music.playTrack("win_move", false);
								}
							} else {
								// From the list, -7 leaves recruitment and returns to the map.
								// From any dialog it only closes back to the list and drops
								// pending units.
								if (key == -7) {
									if (subState == 0) {
										troopDelta = constZero;
										selection = constZero;
										subState = 0;
										mode = 0;
										game.music.playTrack("worldmap", true);
									} else {
										if (subState == 1 || subState == constTwo || subState == constThree) {
											troopDelta = constZero;
											subState = 0;
											game.music.playTrack("win_select", false);
										}
									}
								} else {
									// '#' leaves recruitment from any sub-state and resets the
									// row, the pending units and the music.
									if (key == 0x23) {
										troopDelta = constZero;
										selection = constZero;
										subState = 0;
										mode = 0;
										game.music.playTrack("worldmap", true);
									}
								}
							}
						}
					}
				}
			}
			break;
		case 4:
			// On the join question, row 0 starts the live battle, and row 1 starts auto battle
			// with phaseIndex 1, so the first auto exchange uses the second pairing.
			if (subState == 1) {
				if (key == -5) {
					needsRedraw = false;
					if (selection == 0) {
						subState = constTwo;
					} else {
						if (selection == 1) {
							warScreen.battle.phaseIndex = 1;
							selection = constZero;
							subState = constThree;
						}
					}
				} else {
					if (key == -3 || key == -4) {
						needsRedraw = false;
						if (selection == 0) {
							selection = 1;
						} else {
							selection = constZero;
						}
					}
				}
			} else {
				if (subState == constTwo) {
					needsRedraw = false;
					// During the live battle, every key goes to the battle screen.
					warScreen.handleKey(key);
				} else {
					// Sub-states 4 to 6 are the result dialogs. Select frees the battle, clears
					// the attack flag, records play time and then rechecks the story, so a due
					// event plays before map browsing resumes.
					if (subState == constFour || subState == constFour + 1 || subState == constFour + 2) {
						if (key == -5) {
							needsRedraw = false;
							GameData.soundEnabled = false;
							game.attackPending = false;
							subState = constZero;
							warScreen.releaseImages();
							warScreen = null;
							game.dataManager.accumulatePlayTime();
							GameData.totalMinutes = 0;
							if (checkStoryEvent()) {
								mode = constThree - 2;
							} else {
								mode = constZero;
							}
							game.music.playTrack("worldmap", true);
							GameData.soundEnabled = true;
						}
					}
				}
			}
			break;
		}
	}

	void onKeyRelease(int key) {

	}

	void paintBackground(Graphics g) {
		g.setColor(0xffffff);
		// Clears an area whose width and height come from GameData.sceneIndex and
		// GameData.cursorIndex, the same values that anchor the right-hand and bottom widgets
		// below.
		g.fillRect(constZero, constZero, GameData.sceneIndex, GameData.cursorIndex);
		// The vertical offset e stays 0 and is added to every map y so the whole map can be
		// shifted in one place.
		int e = (constZero);
		DrawUtil.drawImage(g, images[constZero], GameData.heroHealth, (GameData.enemyCount + 15 + e), 6);
		DrawUtil.drawImage(g, images[1], GameData.heroHealth, (GameData.enemyCount + 15 + e), 5);
		DrawUtil.drawImage(g, images[2], GameData.heroHealth, (GameData.enemyCount + 15 + e), 1);
		DrawUtil.drawImage(g, images[3], GameData.heroHealth, (GameData.enemyCount + 15 + e), 0);
		DrawUtil.drawImage(g, images[4], (GameData.heroHealth - 120), (GameData.enemyCount - 123 + 15 + e), 5);
		byte a;
		byte q;
		int i;
		// Each city may get three layers: its owner's marker, the blinking cursor highlight, and a
		// story tile marker raised 19 px above it.
		for (i = 0; i < GameData.slotData.length; i++) {
			q = (byte) constZero;
			// Cities 11, 22 and 23 use the alternate sprite of each pair, which q selects.
			if (i == 11 || i == 22 || i == 23) {
				q = (byte) 1;
			}
			if (GameData.slotData[i] != constZero) {
				a = GameData.slotData[i];
				// Sprite index is 5 + owner * 2 + q. For example owner 3 at city 22 uses
				// images[12].
				DrawUtil.drawImage(g, images[5 + a*2 + q], (GameData.heroHealth + GameData.stageTable[i][0]), GameData.enemyCount + 15 +GameData.stageTable[i][1] + e, 0);
			}
			// The highlight draws only on even ticks, so it blinks on the selected city.
			if (mode == 0 && villageIndex == i && tick%2 == 0) {
				DrawUtil.drawImage(g, images[5 + q], (GameData.heroHealth + GameData.stageTable[villageIndex][0]), GameData.enemyCount + 15 + GameData.stageTable[villageIndex][1] + e, 0);
			}
			a = (byte) tileKind(i);
			// Kinds 1 to 3 map to images 16 to 18. On the map all kinds show, while during story
			// playback only kind 3 shows, and odd ticks lower the marker by 1 px.
			if ((mode == 1 && a == constThree) || (mode == 0 && a != constZero) ) {
				DrawUtil.drawImage(g, images[16 + a - 1], (GameData.heroHealth + GameData.stageTable[i][0]), (GameData.enemyCount + 15 + GameData.stageTable[i][1] - 19 + e + (tick%2)*1), 0);
			}
		}
		// Story-specific cities blink on every third tick for certain chapter, episode and step
		// ranges. Ranges that match no branch draw nothing.
		if (GameData.chapter == 0) {
			if (GameData.episode == 0 && GameData.step >= 2 && GameData.step < 6) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[29][0], GameData.enemyCount + 15 + GameData.stageTable[29][1] + e, 0);
				}
			} else if (GameData.episode == constTwo && GameData.step >= 3 && GameData.step < 8) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[24][0], GameData.enemyCount + 15 + GameData.stageTable[24][1] + e, 0);
				}
			} else if (GameData.episode == constThree && GameData.step >= 2 && GameData.step < 5) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[25][0], GameData.enemyCount + 15 + GameData.stageTable[25][1] + e, 0);
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[30][0], GameData.enemyCount + 15 + GameData.stageTable[30][1] + e, 0);
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[31][0], GameData.enemyCount + 15 + GameData.stageTable[31][1] + e, 0);
				}
			} else if (GameData.episode == 4 && GameData.step >= 2 && GameData.step < 7) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[16][0], GameData.enemyCount + 15 + GameData.stageTable[16][1] + e, 0);
				}
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[9][0], GameData.enemyCount + 15 + GameData.stageTable[9][1] + e, 0);
				}
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[10][0], GameData.enemyCount + 15 + GameData.stageTable[10][1] + e, 0);
				}
			} else if (GameData.episode == 5 && GameData.step >= 2 && GameData.step < 5) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[17][0], GameData.enemyCount + 15 + GameData.stageTable[17][1] + e, 0);
				}
			} else if (GameData.episode == 5 && GameData.step >= 2 && GameData.step < 5) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[17][0], GameData.enemyCount + 15 + GameData.stageTable[17][1] + e, 0);
				}
			}
		} else if (GameData.chapter == 1) {
			if (GameData.episode == 0 && GameData.step >= 3 && GameData.step < 5) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[26][0], GameData.enemyCount + 15 + GameData.stageTable[26][1] + e, 0);
				}
			} else if (GameData.episode == 1 && GameData.step >= 2 && GameData.step < 4) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[25][0], GameData.enemyCount + 15 + GameData.stageTable[25][1] + e, 0);
				}
			} else if (GameData.episode == constTwo && GameData.step == constThree) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[9][0], GameData.enemyCount + 15 + GameData.stageTable[9][1] + e, 0);
				}
			} else if (GameData.episode == constThree && GameData.step >= 2 && GameData.step < 6) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[26][0], GameData.enemyCount + 15 + GameData.stageTable[26][1] + e, 0);
				}
			}
		} else if (GameData.chapter == constTwo) {
			if (GameData.episode == 0 && GameData.step >= 2 && GameData.step < 4) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[31][0], GameData.enemyCount + 15 + GameData.stageTable[31][1] + e, 0);
				}
			} else if (GameData.episode == 1 && GameData.step >= 2 && GameData.step < 7) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[25][0], GameData.enemyCount + 15 + GameData.stageTable[25][1] + e, 0);
				}
			} else if (GameData.episode == constTwo && GameData.step >= 2 && GameData.step < 6) {
				if (tick % 3 == 0) {
					DrawUtil.drawImage(g, images[5], GameData.heroHealth + GameData.stageTable[30][0], GameData.enemyCount + 15 + GameData.stageTable[30][1] + e, 0);
				}
			}
		}
		if (mode == 0) {
			// The cursor sprite sits 24 px above the selected city and bobs 2 px on odd ticks.
			DrawUtil.drawImage(g, images[15], GameData.heroHealth + GameData.stageTable[villageIndex][0] + 2, GameData.enemyCount + 15 + GameData.stageTable[villageIndex][1] - 24 + e + (tick % 2)*2, 0);
		}
		if (textDirty) {
			title = "";
			// The title and colour come from the owner code. For owner 4 the title depends on
			// story progress, and codes outside 1 to 4 leave the title empty and keep the previous
			// colour.
			switch (GameData.slotData[villageIndex]) {
			case 1:
				title = "魏国";
				titleColor = 0xff3031;
				break;
			case 2:
				title = "蜀国";
				titleColor = 0x6bff31;
				break;
			case 3:
				title = "吴国";
				titleColor = 0xefff00;
				break;
			case 4:
				if (GameData.chapter == 0 && GameData.episode <= 3 && GameData.step < 4) {
					title = "黄巾";
				} else if (GameData.chapter == 0 && GameData.episode == 4 && GameData.step < 10) {
					title = "董卓";
				} else if (GameData.chapter == 0 && GameData.episode == 5 && GameData.step < 5) {
					title = "陶谦";
				} else if (GameData.chapter == 1 && GameData.episode == 0 && GameData.step < 5) {
					title = "吕布";
				} else {
					title = "其他";
				}
				titleColor = 0xcfeaff;
				break;
			}
			try {
				// The description is loaded from the city's GB2312 text file. If that encoding is
				// not supported, the exception is printed and the previous description stays.
				description = new String(game.loadBytes("/text/vill_" + villageIndex + ".txt"), "GB2312");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			for (i = 0; i < 3; i++) {
				int x = GameData.slotTable[villageIndex][1 + i];
				if (x < 0) {
					x = constZero;
				}
				troopTexts[i] = "" + x;
			}
			// The summary shows the troop sum over the ceiling, for example counts 9, 13 and 18
			// under 40 give "40/40".
			stats = "" + (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2] + GameData.slotTable[villageIndex][3])
					+ "" + "/" + GameData.slotTable[villageIndex][0] + "";
			textDirty = false;
		}
		game.drawPanel(g, 150, 45, GameData.sceneIndex - 79, 2, false);
		DrawUtil.drawText(g, title, GameData.sceneIndex - 143, 8, 0, titleColor);
		DrawUtil.drawText(g, description, GameData.sceneIndex - 144 + 39, 8, 0, 0xff9292);
		DrawUtil.drawRegion(g, images[19], GameData.sceneIndex - 132 + 39 + 27, 9, 13, 11, 0, 0);
		DrawUtil.drawText(g, stats, GameData.sceneIndex - 132 + 39 + 27 + 15, 9, 0, 0xffffff);
		for (i = 0; i < 3; i++) {
			// The icon strip images[19] is cut into 13 px cells. Cell i starts at x = 13 + i * 13
			// and its label follows 15 px to the right, with entries 35 px apart.
			DrawUtil.drawRegion(g, images[19], GameData.sceneIndex - 132 + 8 + i*35, 28, 13, 12, 13 + i*13, 0);
			DrawUtil.drawText(g, troopTexts[i], GameData.sceneIndex - 132 + 8 + 15 + i*35, 27, 0, 0xffffff);
		}
		DrawUtil.drawImage(g, images[20], 0, GameData.cursorIndex - 1, 5);
		// The right-hand bottom image appears only for cities the player owns, which are the ones
		// where '#' opens recruitment.
		if (GameData.slotData[villageIndex] == 2) {  //selected village is player village
			DrawUtil.drawImage(g, images[21], GameData.sceneIndex, GameData.cursorIndex - 1, 6);
		}
	}

	void paintDialog(Graphics g) {
		// Phase 1 shows the chapter's title card from a four-row table, so GameData.chapter must
		// be 0 to 3 here. Phase 2 shows a one- or two-line banner for the current step.
		if (phase == 1) {
			String mon[][] = {{"190年 春天", "[桃园结义群雄起]" },{"196年 秋天", "[曹操, 决定首都]"},{"205年 春天", "[三顾茅庐卧龙出]"},{"210年 冬天", "[天下三分界线]"}};
			game.drawPanel(g, 176, 50, GameData.heroHealth, GameData.enemyCount - 25, false);
			DrawUtil.drawText(g, mon[GameData.chapter][0], GameData.heroHealth, GameData.enemyCount - 17, 2, 0xffffff);
			DrawUtil.drawText(g, mon[GameData.chapter][1], GameData.heroHealth, GameData.enemyCount + 2, 2, 0xffffff);
		} else if (phase == 2) {
			game.drawPanel(g, 120, 50, GameData.heroHealth, GameData.enemyCount - 100, false);
			// Banner text is chosen by chapter, episode and step. A combination that is not listed
			// draws an empty panel.
			if (GameData.chapter == 0 && GameData.episode == constTwo) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "黄巾军起义", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} else if (GameData.step == constTwo || GameData.step == 9) {
					DrawUtil.drawText(g, "魏国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} else if (GameData.step == constThree) {
					DrawUtil.drawText(g, "黄巾军占永安", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} else if (GameData.step == 4) {
					DrawUtil.drawText(g, "吴国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} 
			} else if (GameData.chapter == 0 && GameData.episode == constThree) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "吴国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} else if (GameData.step == 6) {
					DrawUtil.drawText(g, "魏国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == 0 && GameData.episode == 4) {
				if (GameData.step == 0) {
					DrawUtil.drawText(g, "董卓的叛乱", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				} else if (GameData.step == 1) {
					DrawUtil.drawText(g, "魏国,魏国", GameData.heroHealth, GameData.enemyCount - 100 + 12, 2, 0xffffff);
					DrawUtil.drawText(g, "扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 27, 2, 0xffffff);
				}
			} else if (GameData.chapter == 0 && GameData.episode == 5) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "魏国,吴国", GameData.heroHealth, GameData.enemyCount - 100 + 12, 2, 0xffffff);
					DrawUtil.drawText(g, "扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 27, 2, 0xffffff);
				} else if (GameData.step == constTwo) {
					DrawUtil.drawText(g, "陶谦逃跑", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == 1 && GameData.episode == 0) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "吕布占领新野", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == 1 && GameData.episode == constTwo) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "魏国发动攻击", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == constTwo && GameData.episode == 0) {
				if (GameData.step == 5) {
					DrawUtil.drawText(g, "魏国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == constTwo && GameData.episode == constTwo) {
				if (GameData.step == 0) {
					DrawUtil.drawText(g, "魏国发动攻击", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == constThree && GameData.episode == 0) {
				if (GameData.step == 1) {
					DrawUtil.drawText(g, "魏国,吴国", GameData.heroHealth, GameData.enemyCount - 100 + 12, 2, 0xffffff);
					DrawUtil.drawText(g, "扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 27, 2, 0xffffff);
				}
			} else if (GameData.chapter == constThree && GameData.episode == 1) {
				if (GameData.step == 0) {
					DrawUtil.drawText(g, "魏国扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 18, 2, 0xffffff);
				}
			} else if (GameData.chapter == constThree && GameData.episode == constTwo) {
				if (GameData.step == 0) {
					DrawUtil.drawText(g, "魏国,吴国", GameData.heroHealth, GameData.enemyCount - 100 + 12, 2, 0xffffff);
					DrawUtil.drawText(g, "扩张势力", GameData.heroHealth, GameData.enemyCount - 100 + 27, 2, 0xffffff);
				}
			}
		} else {
			// Phase 0 shows the paged text held by game.menu in a full-width panel along the
			// bottom edge.
			game.drawPanel(g, GameData.sceneIndex,65, GameData.heroHealth, GameData.cursorIndex - 65, true);
			game.menu.drawText(g, 12, GameData.cursorIndex - 57 - 19, 0xffffff);
		}
	}

	void paintRecruit(Graphics g) {
		// The recruit window is built from rounded rectangles and boxes of the same colours as the
		// map popup, anchored to the same reference point.
		g.setColor(0x19140d);
		g.fillRoundRect((GameData.heroHealth - 88), (GameData.enemyCount - 97), 176, 194, 8, 8); 
		g.setColor(0xddcdb9);
		g.fillRoundRect((GameData.heroHealth - 88 + 2), (GameData.enemyCount - 97 + 2), 107, 26, 8, 8);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 3, (GameData.enemyCount - 97 + 19), 170, 9, 0xddcdb9);
		g.setColor(0xa4845c);
		g.fillRoundRect((GameData.heroHealth - 88 + 2 + 2), (GameData.enemyCount - 97 + 2 + 2), 103, 22, 8, 8);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 2 + 3, (GameData.enemyCount - 97 + 21), 166, 5, 0xa4845c);
		g.setColor(0x947a59);
		g.fillRoundRect((GameData.heroHealth - 88 + 2), (GameData.enemyCount - 97 + 169), 172, 23, 8, 8);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 3, (GameData.enemyCount - 97 + 31), 170, 154, 0x947a59);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 5, (GameData.enemyCount - 97 + 37), 166, 153, 0xddcdb9);
		DrawUtil.drawImage(g, images[24], (GameData.heroHealth - 32), (GameData.enemyCount - 97 + 9), 2);
		DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth - 88 + 116, GameData.enemyCount - 97 + 2 + 9, 6, 6, 44, 21);
		// Coins are drawn in two parts, hundreds and then the last two digits. 12345 is drawn as
		// 123 and 45. Values above 9999999 are shown as a fixed 99999 and 99, and the hundreds
		// part is skipped when coins are 99 or fewer.
		if (GameData.coins > 9999999) {
			DrawUtil.drawDigit(g, panel.numImages[3], 99999, GameData.heroHealth - 88 + 116 + 27, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1); 
			DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29, GameData.enemyCount - 97 + 9, 6, 7, 19, 43);
			DrawUtil.drawDigit(g, panel.numImages[3], 99, GameData.heroHealth - 88 + 116 + 29 + 16, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
		} else {
			if (GameData.coins > 99) {
				DrawUtil.drawDigit(g, panel.numImages[3], GameData.coins / 100, GameData.heroHealth - 88 + 116 + 27, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
				DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29, GameData.enemyCount - 97 + 9, 6, 7, 19, 43);
			}
			DrawUtil.drawDigit(g, panel.numImages[3], GameData.coins % 100, GameData.heroHealth - 88 + 116 + 29 + 16, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
		}
		DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29 + 18, GameData.enemyCount - 97 + 9, 6, 7, 25, 43);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 10, (GameData.enemyCount - 97 + 60), 156, 20, 0x947a59);
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 10, (GameData.enemyCount - 97 + 83), 156, 65, 0x947a59); 
		DrawUtil.fillBox(g, GameData.heroHealth - 88 + 8, (GameData.enemyCount - 97 + 152 - 3), 160, 40, 0x19140d);
		// Row 0 is highlighted at y + 60. Rows 1 to 3 start at y + 87 and step 20 px, matching the
		// text rows at 88, 108 and 128.
		if (selection == 0) { //selected Max recruit
			DrawUtil.fillBox(g, GameData.heroHealth - 88 + 10 + 4, (GameData.enemyCount - 97 + 60), 148, 20, 0x5f77d3);
		} else {
			DrawUtil.fillBox(g, GameData.heroHealth - 88 + 10 + 4, (GameData.enemyCount - 97 + 87 + 20*(selection - 1)), 148, 20, 0x5f77d3);
		}
		DrawUtil.drawImage(g, cancelImage, GameData.sceneIndex, GameData.cursorIndex - 3 - cancelImage.getHeight(), 6); //cancel image
		DrawUtil.drawText(g, "保留兵力", GameData.heroHealth + 9 - 13, GameData.enemyCount - 97 + 41, 1, 0xffffff, 0);
		DrawUtil.fillBox(g, GameData.heroHealth, (GameData.enemyCount - 97 + 41), 43, 16, 0); //Troop count box (black)
		DrawUtil.drawText(g, "" + (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2]
				+ GameData.slotTable[villageIndex][3]) + "" + "/"
				+ GameData.slotTable[villageIndex][0] + "", GameData.heroHealth + 32 - 11, GameData.enemyCount - 99 + 42, 2, 0xffffff);
		DrawUtil.drawText(g, "万名", GameData.heroHealth + 57 - 10, GameData.enemyCount - 97 + 41, 0, 0xffffff, 0);
		DrawUtil.drawText(g, "最大增兵", GameData.heroHealth - 88 + 20, (GameData.enemyCount - 97 + 61), 0, selection == 0 ? 0xffffff : 0); //Max recruit option
		// Row 0 shows the ceiling in column 0, and rows 1 to 3 show columns 1 to 3.
		DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][0] + "万名", GameData.heroHealth + 68, (GameData.enemyCount - 97 + 63), 1, selection == 0 ? 0xffffff : 0);
		DrawUtil.drawText(g, "招募矛兵", GameData.heroHealth - 88 + 20, (GameData.enemyCount - 97 + 88), constZero, selection == 1 ? 0xffffff : 0);
		DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][1] + " " + "万名", GameData.heroHealth + 68, (GameData.enemyCount - 97 + 88), 1, selection == 1 ? 0xffffff : 0);
		DrawUtil.drawText(g, "招募盾兵", GameData.heroHealth - 88 + 20, (GameData.enemyCount - 97 + 88 + 20), constZero, selection == constTwo ? 0xffffff : 0);
		DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][2] + " " + "万名", GameData.heroHealth + 68, (GameData.enemyCount - 97 + 88 +20), 1, selection == constTwo ? 0xffffff : 0);
		DrawUtil.drawText(g, "招募弓兵", GameData.heroHealth - 88 + 20, (GameData.enemyCount - 97 + 88 + 40), constZero, selection == constThree ? 0xffffff : 0);
		DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][3] + " " + "万名", GameData.heroHealth + 68, (GameData.enemyCount - 97 + 88 +40), 1, selection == constThree ? 0xffffff : 0);
		if (selection == 0) {
			DrawUtil.drawText(g, "招募最大兵力", GameData.heroHealth, (GameData.enemyCount - 97 + 152 - 1), 2, 0xffffff);
			DrawUtil.drawText(g, "(能到50万名)", GameData.heroHealth, (GameData.enemyCount - 97 + 152 + 18), 2, 0xffffff);
		} else if (selection == 1) {
			DrawUtil.drawText(g, "矛兵兵力增加", GameData.heroHealth, (GameData.enemyCount - 97 + 152 - 1), 2, 0xffffff);
			DrawUtil.drawText(g, "(矛兵比盾兵强大)", GameData.heroHealth, (GameData.enemyCount - 97 + 152 + 18), 2, 0xffffff);
		} else if (selection == constTwo) {
			DrawUtil.drawText(g, "盾兵兵力增加", GameData.heroHealth, (GameData.enemyCount - 97 + 152 - 1), 2, 0xffffff);
			DrawUtil.drawText(g, "(盾兵比弓兵强大)", GameData.heroHealth, (GameData.enemyCount - 97 + 152 + 18), 2, 0xffffff);
		} else if (selection == constThree) {
			DrawUtil.drawText(g, "弓兵兵力增加", GameData.heroHealth, (GameData.enemyCount - 97 + 152 - 1), 2, 0xffffff);
			DrawUtil.drawText(g, "(弓兵比矛兵强大)", GameData.heroHealth, (GameData.enemyCount - 97 + 152 + 18), 2, 0xffffff);
		}
		// The confirm box for row 0 previews the ceiling raised by 10. For the other rows it shows
		// unit sprites, the sum with pending units over the ceiling, and the pending count.
		if (subState == 1) {
			DrawUtil.fillBox(g, GameData.heroHealth - 70, (GameData.enemyCount - 42), 140, 99, 0x19140d);
			DrawUtil.fillBox(g, GameData.heroHealth - 68, (GameData.enemyCount - 40), 136, 95, 0x947a59);
			DrawUtil.fillBox(g, GameData.heroHealth - 66, (GameData.enemyCount - 33), 132, 86, 0xddcdb9);
			int totalCost = constZero;
			if (selection == 0) {
				// Cities 11, 22 and 23 use different art, the same set that gets the alternate
				// marker on the map.
				if (villageIndex == 11 || villageIndex == 22 || villageIndex == 23) {
					DrawUtil.drawImage(g, images[22], (GameData.heroHealth - 35), GameData.enemyCount + 7, 4);
				} else {
					DrawUtil.drawImage(g, images[23], (GameData.heroHealth - 35), GameData.enemyCount + 7, 4);
				}
				try { //village description
					DrawUtil.drawText(g, new String(game.loadBytes("/text/vill_" + villageIndex + ".txt"), "GB2312"),
							GameData.heroHealth - 35, GameData.enemyCount + 12, 2, 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// At a ceiling of 50 or more only the current value is shown. Below that, the
				// current value, an arrow region and the value plus 10 are shown.
				if (GameData.slotTable[villageIndex][0] >= 50) {
					DrawUtil.fillBox(g, GameData.heroHealth - 2, (GameData.enemyCount - 1), 52, 19, 0x19140d);
					DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][0] + "" + "万名", GameData.heroHealth + 3 + 20,
							GameData.enemyCount + constZero, 2, 0xffffff);
				} else {
					DrawUtil.fillBox(g, GameData.heroHealth - 2, (GameData.enemyCount - 11), 52, 19, 0x19140d);
					DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][0] + "" + "万名", GameData.heroHealth + 3 + 20,
							GameData.enemyCount - 10, 2, 0xffffff);
					DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth + 17, GameData.enemyCount + 7, 11, 6, 31, 37);
					DrawUtil.fillBox(g, GameData.heroHealth - 2, (GameData.enemyCount + 15), 52, 19, 0xa68f73);
					DrawUtil.drawText(g, "" + (GameData.slotTable[villageIndex][0] + 10) + "" + "万名", GameData.heroHealth + 3 + 20,
							GameData.enemyCount + 16, 2, 0xffffff);
				}
				// Example: a ceiling of 30 gives (30 + 10) * 100 = 4000. Storing it here is what
				// lets the select key charge the same amount.
				totalCost = (GameData.slotTable[villageIndex][0] + 10)*100;
				recruitCost = totalCost;
			} else {
				Image a = null;
				Image b = null;
				int x = constZero;
				int y = constZero;
				int x2 = constZero;
				int y2 = constZero;
				String S = "";
				if (selection == 1) {
					// The two unit images for the selected row are loaded on every paint while
					// this box is open.
					a = game.loadImage("mon/mon0_2", 0);
					b = game.loadImage("mon/mon0_2", 1);
					x = 19;
					y = 35;
					x2 = 7;
					y2 = 10;
					S = "矛兵";
				} else if (selection == constTwo) {
					a = game.loadImage("mon/mon0_3", 0);
					b = game.loadImage("mon/mon0_3", 1);
					x = 16;
					y = 35;
					x2 = 7;
					y2 = 10;
					S = "盾兵";
				} else if (selection == constThree) {
					a = game.loadImage("mon/mon0_5", 3);
					b = game.loadImage("mon/mon0_5", 4);
					x = 8;
					y = 35;
					x2 = 4;
					y2 = 14;
					S = "弓兵";
				}
				DrawUtil.drawImage(g, a, GameData.heroHealth - 35 - x, GameData.enemyCount + 12 - y, 0);
				DrawUtil.drawImage(g, b, GameData.heroHealth - 35 - x2, GameData.enemyCount + 12 - y2, 0);
				DrawUtil.drawText(g, S, GameData.heroHealth - 35, GameData.enemyCount + 17, constTwo, 0);
				DrawUtil.drawRegion(g, images[19], GameData.heroHealth - 60 + 58, GameData.enemyCount - 8, 13, 11, 0, 0);
				DrawUtil.drawText(g, "" + (GameData.slotTable[villageIndex][1] + GameData.slotTable[villageIndex][2]
						+ GameData.slotTable[villageIndex][3] + troopDelta) + "" + "/" + GameData.slotTable[villageIndex][0] + "",
						GameData.heroHealth - 60 + 58 + 18, GameData.enemyCount - 8, 0, 0);
				DrawUtil.fillBox(g, GameData.heroHealth - 60 + 49, (GameData.enemyCount + 8), 68, 18, 0x19140d);
				DrawUtil.drawRegion(g, panel.gameUiImages[3], GameData.heroHealth - 60 + 50, GameData.enemyCount + 8 + 2, 9, 14, 0, 0); // "-"
				DrawUtil.drawRegion(g, panel.gameUiImages[3], GameData.heroHealth - 60 + 49 + 58, GameData.enemyCount + 8 + 2, 9, 14, 9, 0); // "+"
				DrawUtil.drawText(g, "" + GameData.slotTable[villageIndex][selection] + "" + "+" + troopDelta, GameData.heroHealth - 60 + 49 + 35,
						GameData.enemyCount + 8 + 2, constTwo, 0xffffff);
				// Example: 3 pending units cost 3 * 300 = 900.
				totalCost = troopDelta * 300;
			}
			DrawUtil.fillBox(g, GameData.heroHealth + 21, (GameData.enemyCount - 31), 42, 11, 0x19140d);
			// The price is shown divided by 100, so 900 is drawn as 9 and 4000 as 40.
			DrawUtil.drawDigit(g, panel.numImages[3], totalCost / 100, GameData.heroHealth + 21 + 13 + 10, GameData.enemyCount - 31 + 3, 3, 5, 0, 1);
			DrawUtil.drawRegion(g, panel.gameUiImages[5], GameData.heroHealth + 21 + 15 + 10, GameData.enemyCount - 31 + 2, 6, 7, 19, 43);
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 39 - 2, 27, 14, 65, 16);
		} else if (subState == constTwo) {
			DrawUtil.fillBox(g, GameData.heroHealth - 70, (GameData.enemyCount - 42), 140, 99, 0x19140d);
			DrawUtil.fillBox(g, GameData.heroHealth - 68, (GameData.enemyCount - 40), 136, 95, 0x947a59);
			DrawUtil.fillBox(g, GameData.heroHealth - 66, (GameData.enemyCount - 33), 132, 86, 0xddcdb9);
			DrawUtil.drawText(g, "已是最大兵力", GameData.heroHealth, GameData.enemyCount - 10, constTwo, 0);
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 39 - 2, 27, 14, 65, 16);
		} else if (subState == constThree) {
			DrawUtil.fillBox(g, GameData.heroHealth - 70, (GameData.enemyCount - 42), 140, 99, 0x19140d);
			DrawUtil.fillBox(g, GameData.heroHealth - 68, (GameData.enemyCount - 40), 136, 95, 0x947a59);
			DrawUtil.fillBox(g, GameData.heroHealth - 66, (GameData.enemyCount - 33), 132, 86, 0xddcdb9);
			DrawUtil.drawText(g, "金钱不足", GameData.heroHealth, GameData.enemyCount - 10, constTwo, 0);
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 39 - 2, 27, 14, 65, 16);
		}
	}

	void paintSiege(Graphics g) {
		// One dialog per siege sub-state, each naming the attacked city from its text file.
		// Sub-states 0, 1 and 3 also show the tile marker over that city.
		if (subState == 0) {
			DrawUtil.drawImage(g, images[18], (GameData.heroHealth + GameData.stageTable[warScreen.battle.slotIndex][0]), (GameData.enemyCount + 15 + GameData.stageTable[warScreen.battle.slotIndex][1] - 19 + ((tick%2)*1)), 0);
			game.drawPanel(g, 176, 105, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				DrawUtil.drawText(g, new StringBuffer().append(new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312")).append("城内发生了").toString(), GameData.heroHealth, GameData.enemyCount - 33, constTwo, 0xffffff);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DrawUtil.drawText(g, "战争.", GameData.heroHealth, GameData.enemyCount - 15, constTwo, 0xffffff);
			// m is the defenders' total across columns 1 to 3. A total of 0 selects a different
			// line of text.
			int m = (GameData.slotTable[warScreen.battle.slotIndex][1] + GameData.slotTable[warScreen.battle.slotIndex][2] + GameData.slotTable[warScreen.battle.slotIndex][3]);
			DrawUtil.drawText(g, m == constZero ? "我军没有兵力" : "我军兵力:" + m + "万名", GameData.heroHealth, (GameData.enemyCount + 10), constTwo, 0xff5e5e);
			// With type 99 the enemy strength shown is the target's own column 0, or 10 when that
			// is 0. Otherwise it is column 0 of the city numbered type.
			DrawUtil.drawText(g, new StringBuffer().append("敌军兵力:").append(warScreen.battle.type == 99 ? GameData.slotTable[warScreen.battle.slotIndex][0] == constZero ? 10 : GameData.slotTable[warScreen.battle.slotIndex][0] : GameData.slotTable[warScreen.battle.type][0]).append("万名").toString(), GameData.heroHealth, (GameData.enemyCount + 27), constTwo, 0xff5e5e);
		} else if (subState == 1) {
			DrawUtil.drawImage(g, images[18], (GameData.heroHealth + GameData.stageTable[warScreen.battle.slotIndex][0]), (GameData.enemyCount + 15 + GameData.stageTable[warScreen.battle.slotIndex][1] - 19 + ((tick%2)*1)), 0);
			game.drawPanel(g, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				DrawUtil.drawText(g, new StringBuffer().append(new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312")).append("城池被进攻").toString(), GameData.heroHealth, (GameData.enemyCount - 38), constTwo, 0xffffff);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DrawUtil.drawText(g, "现在参加", GameData.heroHealth, GameData.enemyCount - 20, constTwo, 0xffffff);
			DrawUtil.drawText(g, "守城吗?", GameData.heroHealth, GameData.enemyCount - 2, constTwo, 0xffffff);
			DrawUtil.fillBox(g, GameData.heroHealth - 41 - 25 + 80*selection, (GameData.enemyCount + 19), 52, 20, 0xa71b1e); 
			DrawUtil.drawText(g, "是", GameData.heroHealth - 40, GameData.enemyCount + 21, constTwo, 0xffffff);
			DrawUtil.drawText(g, "否", GameData.heroHealth + 40, GameData.enemyCount + 21, constTwo, 0xffffff);
		} else if (subState == constThree) {
			DrawUtil.drawImage(g, images[18], (GameData.heroHealth + GameData.stageTable[warScreen.battle.slotIndex][0]), (GameData.enemyCount + 15 + GameData.stageTable[warScreen.battle.slotIndex][1] - 19 + ((tick%2)*1)), 0);
			game.drawPanel(g, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				DrawUtil.drawText(g, new StringBuffer().append(new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312")).append("守城的状况").toString(), GameData.heroHealth, (GameData.enemyCount - 33), constTwo, 0xff5e5e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Remaining strength is shown divided by 10, so 230 is drawn as 23.
			DrawUtil.drawText(g, "我军兵力 : " + (warScreen.battle.baseAmounts[constZero] / 10) + "万名", GameData.heroHealth, (GameData.enemyCount - 10), constTwo, 0xffffff);
			DrawUtil.drawText(g, "敌军兵力 : " + (warScreen.battle.amounts[constZero] / 10) + "万名", GameData.heroHealth, (GameData.enemyCount + 10), constTwo, 0xffffff);
		} else if (subState == constFour) {
			game.drawPanel(g, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				DrawUtil.drawText(g, new StringBuffer().append(new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312")).append("守城战胜利").toString(), GameData.heroHealth, (GameData.enemyCount - 33), constTwo, 0xff5e5e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DrawUtil.drawText(g, "为了下一次的守城战", GameData.heroHealth, (GameData.enemyCount - 13), constTwo, 0xffffff);
			DrawUtil.drawText(g, "加强防御兵力!", GameData.heroHealth, (GameData.enemyCount + 5), constTwo, 0xffffff);
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 26 - 2, 27, 14, 65, 16);
		} else if (subState == constFour + 1) {
			game.drawPanel(g, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				String villageText = new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312");
				// If the city text ends in a control character, its last two characters are
				// dropped before the suffix is appended.
				if (villageText.endsWith("\n") || villageText.endsWith("\r") || villageText.endsWith("\t") || villageText.endsWith("\b") || villageText.endsWith("\f")) {
					villageText = villageText.substring(0, villageText.length() - 2);
				}
				DrawUtil.drawText(g, new StringBuffer().append(villageText).append("守城战失败").toString(), GameData.heroHealth, (GameData.enemyCount - 33 - 5), constTwo, 0xff5e5e);
				DrawUtil.drawText(g, "在守城战中失败", GameData.heroHealth, (GameData.enemyCount - 13 - 3), constTwo, 0xffffff);
				DrawUtil.drawText(g, new StringBuffer().append(villageText).append("被夺去了城.").toString(), GameData.heroHealth, (GameData.enemyCount + 3), constTwo, 0xffffff);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24 - 2, 27, 14, 65, 16);
		} else if (subState == constFour + constTwo) {
			game.drawPanel(g, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
			try {
				String villageText = new String(game.loadBytes("/text/vill_" + warScreen.battle.slotIndex + ".txt"), "GB2312");
				if (villageText.endsWith("\n") || villageText.endsWith("\r") || villageText.endsWith("\t") || villageText.endsWith("\b") || villageText.endsWith("\f")) {
					villageText = villageText.substring(0, villageText.length() - 2);
				}
				DrawUtil.drawText(g, new StringBuffer().append(villageText).append("城池的防御兵力").toString(), GameData.heroHealth, (GameData.enemyCount - 29 - 5), constTwo, 0xffffff);
				DrawUtil.drawText(g, new StringBuffer().append("没有了 ").append(villageText).append("城").toString(), GameData.heroHealth, (GameData.enemyCount - 13 - 2), constTwo, 0xffffff);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DrawUtil.drawText(g, "被敌军抢走了.", GameData.heroHealth, (GameData.enemyCount + 3), constTwo, 0xffffff);
			DrawUtil.drawRegion(g, game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24, 27, 14, 65, 16);
		}
	}

	// Returns true when a story event is due at the current step; loads its text when it is shown directly.
	boolean checkStoryEvent() {
		// There are three outcomes. A title card sets phase 1, a banner sets phase 2, and text
		// steps load the page text now and leave phase as it is. found selects mode 1 in the
		// callers.
		boolean found = false;
		boolean hasText = false;
		switch (GameData.chapter) {
		case 0:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 1;
				} else if (GameData.step == constTwo || GameData.step == 6) {
					found = true;
					hasText = true;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					found = true;
					hasText = true;
				}
				break;
			case constTwo:
				if (GameData.step == 0 || GameData.step == 8
						|| GameData.step == 10) {
					found = true;
					hasText = true;
				} else if (GameData.step == constThree) {
					found = true;
					pauseLimit = 15;
					phase = 2;
				}
				break;
			case constThree:
				if (GameData.step == 0 || GameData.step == constTwo
						|| GameData.step == 5 || GameData.step == 7) {
					found = true;
					hasText = true;
				}
				break;
			case 4:
				if (GameData.step == constTwo || GameData.step == 7) {
					found = true;
					hasText = true;
				}
				break;
			case 5:
				if (GameData.step == 0 || GameData.step == 5) {
					found = true;
					hasText = true;
				} else if (GameData.step == constTwo) {
					found = true;
					pauseLimit = 15;
					phase = 2;
				}
				break;
			}
			break;
		case 1:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 1;
				} else if (GameData.step == 5) {
					found = true;
					hasText = true;
				}
				break;
			case 1:
				if (GameData.step == 0 || GameData.step == constTwo
						|| GameData.step == 4) {
					found = true;
					hasText = true;
				}
				break;
			case constTwo:
				if (GameData.step == 0 || GameData.step == 4) {
					found = true;
					hasText = true;
				}
				break;
			case constThree:
				if (GameData.step == 0 || GameData.step == 6) {
					found = true;
					hasText = true;
				}
				break;
			}
			break;
		case constTwo:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 1;
				} else if (GameData.step == 4) {
					found = true;
					hasText = true;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					found = true;
					hasText = true;
				}
				break;
			case constTwo:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 2;
				} else if (GameData.step == 6 || GameData.step == 8) {
					found = true;
					hasText = true;
				}
				break;
			}
			break;
		case constThree:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == constTwo || GameData.step == 5) {
					found = true;
					hasText = true;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 2;
				} else if (GameData.step == 4) {
					found = true;
					hasText = true;
				}
				break;
			case constTwo:
				if (GameData.step == 0) {
					found = true;
					pauseLimit = 15;
					phase = 2;
				} else if (GameData.step == constTwo) {
					found = true;
					hasText = true;
				}
				break;
			}
			break;
		}
		if (hasText) {
			try {
				// The path has the form /text/s_<sceneType>-<chapter>_<episode>_<step>.txt, for
				// example /text/s_0-0_2_8.txt for chapter 0, episode 2, step 8.
				game.menu.setText(new String(game.loadBytes((new StringBuffer())
						.append("/text/s_").append(GameData.sceneType)
						.append("-").append(GameData.chapter).append("_")
						.append(GameData.episode).append("_").append(GameData.step)
						.append(".txt").toString()), "GB2312"), false, 158, 18);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return found;
	}

	/**
	 * Called from mode 1 when a card or banner times out or the last text page closes. Per step, a
	 * card or banner loads that step's text and drops to phase 0. From phase 0 the step advances,
	 * then another banner follows or mode 0 returns to the map. Map changes rewrite slotData,
	 * slotInfo and slotTable rows.
	 */
	void advanceStory() {
		switch (GameData.chapter) {
		case 0:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					// Example: at chapter 0, episode 0, step 0, checkStoryEvent set phase 1. After
					// 16 ticks this branch loads the step text. When its last page closes, phase
					// is 0, the step becomes 1 and the scene switches.
					if (phase == 1) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						phase = 0;
					} else {
						GameData.step++;
						GameData.soundEnabled = false;
						switchScene(true);
					}
					// Input is re-armed at once, because this path runs from onTick while no key
					// has just been processed.
					needsRedraw = true;
				} else if (GameData.step == constTwo || GameData.step == 6) {
					GameData.step++;
					mode = 0;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constTwo:
				// Episode 2 chains banners. Step 0 moves to step 1 with a banner. The banner's
				// timeout loads text and hands three cities to owner 4. Closing the text moves to
				// step 2 with the next banner.
				if (GameData.step == 0) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 1) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// While phase 2 was shown, tileKind returned 3 for these three cities, so
						// the marker appeared before the ownership change made here.
						GameData.slotData[25] = 4;
						GameData.slotData[30] = 4;
						GameData.slotData[31] = 4;
						GameData.slotInfo[25] = 7;
						GameData.slotInfo[30] = 9;
						GameData.slotInfo[31] = 10;
						GameData.slotTable[25][0] = 10;
						GameData.slotTable[25][1] = constThree;
						GameData.slotTable[25][constTwo] = constThree;
						GameData.slotTable[25][constThree] = 4;
						GameData.slotTable[30][0] = 10;
						GameData.slotTable[30][1] = constThree;
						GameData.slotTable[30][constTwo] = constThree;
						GameData.slotTable[30][constThree] = 4;
						GameData.slotTable[31][0] = 10;
						GameData.slotTable[31][1] = constThree;
						GameData.slotTable[31][constTwo] = constThree;
						GameData.slotTable[31][constThree] = 4;
						phase = 0;
					} else {
						GameData.step++;
						pauseLimit = 15;
						phase = constTwo;
					}
				} else if (GameData.step == constTwo) {
					// This step does not advance. Back on the map, checkStoryEvent finds no event
					// at episode 2, step 2, so play continues until other code moves the step.
					GameData.slotData[5] = 1;
					GameData.slotInfo[5] = 45;
					GameData.slotTable[5][0] = 50;
					GameData.slotTable[5][1] = 16;
					GameData.slotTable[5][constTwo] = 21;
					GameData.slotTable[5][constThree] = 13;
					phase = 0;
					mode = 0;
				} else if (GameData.step == constThree) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[24] = 4;
						GameData.slotInfo[24] = 5;
						GameData.slotTable[24][0] = 10;
						GameData.slotTable[24][1] = constThree;
						GameData.slotTable[24][constTwo] = 4;
						GameData.slotTable[24][constThree] = constThree;
						phase = 0;
					} else {
						GameData.step++;
						pauseLimit = 15;
						phase = constTwo;
					}
				} else if (GameData.step == 4) {
					GameData.slotData[36] = constThree;
					GameData.slotInfo[36] = 40;
					GameData.slotTable[36][0] = 50;
					GameData.slotTable[36][1] = 16;
					GameData.slotTable[36][constTwo] = 21;
					GameData.slotTable[36][constThree] = 13;
					phase = 0;
					mode = 0;
				} else if (GameData.step == 8) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 9) {
					GameData.slotData[12] = 1;
					GameData.slotInfo[12] = 45;
					GameData.slotTable[12][0] = 50;
					GameData.slotTable[12][1] = 18;
					GameData.slotTable[12][constTwo] = 14;
					GameData.slotTable[12][constThree] = 18;
					phase = 0;
					mode = 0;
				} else if (GameData.step == 10) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constThree:
				if (GameData.step == 0) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 1) {
					GameData.slotData[32] = constThree;
					GameData.slotInfo[32] = 38;
					GameData.slotTable[32][0] = 40;
					GameData.slotTable[32][1] = 9;
					GameData.slotTable[32][constTwo] = 13;
					GameData.slotTable[32][constThree] = 18;
					phase = 0;
					mode = 0;
				} else if (GameData.step == constTwo) {
					GameData.step++;
					mode = 0;
				} else if (GameData.step == 5) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 6) {
					GameData.slotData[35] = constThree;
					GameData.slotInfo[35] = 40;
					GameData.slotTable[35][0] = 40;
					GameData.slotTable[35][1] = 12;
					GameData.slotTable[35][constTwo] = 8;
					GameData.slotTable[35][constThree] = 20;
					phase = 0;
					mode = 0;
				} else if (GameData.step == 7) {
					// The episode rollover resets the step and shows a banner. The phase 2 branch
					// of episode 4, step 0 below then loads text and applies that episode's
					// changes.
					GameData.episode++;
					GameData.step = 0;
					pauseLimit = 15;
					phase = constTwo;
				}
				break;
			case 4:
				if (GameData.step == 0) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[9] = 4;
						GameData.slotData[10] = 4;
						GameData.slotData[16] = 4;
						GameData.slotInfo[9] = 14;
						GameData.slotInfo[10] = 13;
						GameData.slotInfo[16] = 11;
						GameData.slotTable[9][0] = 20;
						GameData.slotTable[9][1] = 8;
						GameData.slotTable[9][constTwo] = 5;
						GameData.slotTable[9][constThree] = 7;
						GameData.slotTable[10][0] = 20;
						GameData.slotTable[10][1] = 7;
						GameData.slotTable[10][constTwo] = 8;
						GameData.slotTable[10][constThree] = 5;
						GameData.slotTable[16][0] = 20;
						GameData.slotTable[16][1] = 4;
						GameData.slotTable[16][constTwo] = 6;
						GameData.slotTable[16][constThree] = 10;
						phase = 0;
					} else {
						GameData.step++;
						pauseLimit = 15;
						phase = constTwo;
					}
				} else if (GameData.step == 1) {
					GameData.slotData[3] = 1;
					GameData.slotData[25] = 1;
					GameData.slotData[26] = 1;
					GameData.slotData[30] = constThree;
					GameData.slotData[31] = constThree;
					GameData.slotInfo[3] = 40;
					GameData.slotInfo[25] = 19;
					GameData.slotInfo[26] = 15;
					GameData.slotInfo[30] = 23;
					GameData.slotInfo[31] = 22;
					GameData.slotTable[3][0] = 50;
					GameData.slotTable[3][1] = 16;
					GameData.slotTable[3][constTwo] = 21;
					GameData.slotTable[3][constThree] = 13;
					GameData.slotTable[25][0] = 30;
					GameData.slotTable[25][1] = 12;
					GameData.slotTable[25][constTwo] = 8;
					GameData.slotTable[25][constThree] = 10;
					GameData.slotTable[26][0] = 20;
					GameData.slotTable[26][1] = 8;
					GameData.slotTable[26][constTwo] = 7;
					GameData.slotTable[26][constThree] = 5;
					GameData.slotTable[30][0] = 30;
					GameData.slotTable[30][1] = 11;
					GameData.slotTable[30][constTwo] = 5;
					GameData.slotTable[30][constThree] = 14;
					GameData.slotTable[31][0] = 30;
					GameData.slotTable[31][1] = 6;
					GameData.slotTable[31][constTwo] = 21;
					GameData.slotTable[31][constThree] = constThree;
					phase = 0;
					mode = 0;
				} else if (GameData.step == constTwo || GameData.step == 7) {
					GameData.step++;
					mode = 0;
				}
				break;
			case 5:
				if (GameData.step == 0) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 1) {
					GameData.slotData[4] = 1;
					GameData.slotData[7] = 1;
					GameData.slotData[13] = 1;
					GameData.slotData[34] = constThree;
					GameData.slotInfo[4] = 38;
					GameData.slotInfo[7] = 38;
					GameData.slotInfo[13] = 38;
					GameData.slotInfo[34] = 30;
					GameData.slotTable[4][0] = 40;
					GameData.slotTable[4][1] = 16;
					GameData.slotTable[4][constTwo] = 11;
					GameData.slotTable[4][constThree] = 13;
					GameData.slotTable[7][0] = 40;
					GameData.slotTable[7][1] = 8;
					GameData.slotTable[7][constTwo] = 18;
					GameData.slotTable[7][constThree] = 14;
					GameData.slotTable[13][0] = 50;
					GameData.slotTable[13][1] = 16;
					GameData.slotTable[13][constTwo] = 21;
					GameData.slotTable[13][constThree] = 13;
					GameData.slotTable[34][0] = 40;
					GameData.slotTable[34][1] = 14;
					GameData.slotTable[34][constTwo] = 18;
					GameData.slotTable[34][constThree] = 8;
					phase = 0;
					mode = 0;
				} else if (GameData.step == constTwo) {
					GameData.slotData[17] = 4;
					GameData.slotInfo[17] = 15;
					GameData.slotTable[17][0] = 20;
					GameData.slotTable[17][1] = 10;
					GameData.slotTable[17][constTwo] = constThree;
					GameData.slotTable[17][constThree] = 7;
					phase = 0;
					// Unlike its sibling branches, this branch advances the step together with the
					// map change.
					GameData.step++;
					mode = 0;
				} else if (GameData.step == 5) {
					GameData.step++;
					mode = 0;
				}
				break;
			}
			break;
		case 1:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 1) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[26] = 4;
						GameData.slotInfo[26] = 17;
						GameData.slotTable[26][0] = 20;
						GameData.slotTable[26][1] = 8;
						GameData.slotTable[26][constTwo] = 7;
						GameData.slotTable[26][constThree] = 5;
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == 5) {
					GameData.step++;
					mode = 0;
				}
				break;
			case 1:
				if (GameData.step == 0 || GameData.step == constTwo
						|| GameData.step == 4) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constTwo:
				if (GameData.step == 0) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 1) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[9] = 1;
						GameData.slotData[10] = 1;
						GameData.slotData[17] = 1;
						GameData.slotInfo[9] = 20;
						GameData.slotInfo[10] = 30;
						GameData.slotInfo[17] = 30;
						GameData.slotTable[9][0] = 30;
						GameData.slotTable[9][1] = 6;
						GameData.slotTable[9][constTwo] = 11;
						GameData.slotTable[9][constThree] = 13;
						GameData.slotTable[10][0] = 40;
						GameData.slotTable[10][1] = 16;
						GameData.slotTable[10][constTwo] = 11;
						GameData.slotTable[10][constThree] = 13;
						GameData.slotTable[17][0] = 40;
						GameData.slotTable[17][1] = 8;
						GameData.slotTable[17][constTwo] = 12;
						GameData.slotTable[17][constThree] = 20;
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == 4) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constThree:
				if (GameData.step == 0) {
					GameData.slotInfo[26] = 21;
					GameData.slotTable[26][0] = 30;
					GameData.slotTable[26][1] = 7;
					GameData.slotTable[26][constTwo] = 5;
					GameData.slotTable[26][constThree] = 8;
					GameData.step++;
					mode = 0;
				} else if (GameData.step == 6) {
					GameData.step++;
					mode = 0;
				}
				break;
			}
			break;
		case constTwo:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					if (phase == 1) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == 4) {
					GameData.step++;
					pauseLimit = 15;
					phase = constTwo;
				} else if (GameData.step == 5) {
					GameData.slotData[19] = 1;
					GameData.slotData[20] = 1;
					GameData.slotInfo[19] = 33;
					GameData.slotInfo[20] = 35;
					GameData.slotTable[19][0] = 40;
					GameData.slotTable[19][1] = 16;
					GameData.slotTable[19][constTwo] = 11;
					GameData.slotTable[19][constThree] = 13;
					GameData.slotTable[20][0] = 40;
					GameData.slotTable[20][1] = 13;
					GameData.slotTable[20][constTwo] = 16;
					GameData.slotTable[20][constThree] = 11;
					phase = 0;
					mode = 0;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constTwo:
				if (GameData.step == 0) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[26] = 1;
						GameData.slotData[31] = 1;
						GameData.slotInfo[26] = 31;
						GameData.slotInfo[31] = 31;
						GameData.slotTable[26][0] = 40;
						GameData.slotTable[26][1] = 13;
						GameData.slotTable[26][constTwo] = 11;
						GameData.slotTable[26][constThree] = 16;
						GameData.slotTable[31][0] = 40;
						GameData.slotTable[31][1] = 9;
						GameData.slotTable[31][constTwo] = 7;
						GameData.slotTable[31][constThree] = 24;
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == 6) {
					GameData.slotInfo[30] = 30;
					GameData.slotTable[30][0] = 40;
					GameData.slotTable[30][1] = 16;
					GameData.slotTable[30][constTwo] = 11;
					GameData.slotTable[30][constThree] = 13;
					GameData.step++;
					mode = 0;
				} else if (GameData.step == 8) {
					// The chapter rollover uses a longer 20-tick title card. The phase 1 branch of
					// the next chapter's step 0 then loads its opening text.
					GameData.chapter++;
					GameData.episode = 0;
					GameData.step = 0;
					pauseLimit = 20;
					phase = 1;
				}
				break;
			}
			break;
		case constThree:
			switch (GameData.episode) {
			case 0:
				if (GameData.step == 0) {
					if (phase == 1) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						phase = 0;
					} else {
						GameData.step++;
						pauseLimit = 15;
						phase = constTwo;
					}
				} else if (GameData.step == 1) {
					GameData.slotData[1] = 1;
					GameData.slotData[2] = 1;
					GameData.slotData[31] = constThree;
					GameData.slotData[37] = constThree;
					GameData.slotData[0] = constThree;
					GameData.slotInfo[1] = 27;
					GameData.slotInfo[2] = 31;
					GameData.slotInfo[31] = 33;
					GameData.slotInfo[37] = 15;
					GameData.slotInfo[0] = 25;
					GameData.slotTable[1][0] = 30;
					GameData.slotTable[1][1] = 8;
					GameData.slotTable[1][constTwo] = 11;
					GameData.slotTable[1][constThree] = 11;
					GameData.slotTable[2][0] = 40;
					GameData.slotTable[2][1] = 16;
					GameData.slotTable[2][constTwo] = 11;
					GameData.slotTable[2][constThree] = 13;
					GameData.slotTable[31][0] = 40;
					GameData.slotTable[31][1] = 16;
					GameData.slotTable[31][constTwo] = 11;
					GameData.slotTable[31][constThree] = 13;
					GameData.slotTable[37][0] = 20;
					GameData.slotTable[37][1] = constThree;
					GameData.slotTable[37][constTwo] = 6;
					GameData.slotTable[37][constThree] = 11;
					GameData.slotTable[0][0] = 30;
					GameData.slotTable[0][1] = 11;
					GameData.slotTable[0][constTwo] = 12;
					GameData.slotTable[0][constThree] = 7;
					phase = 0;
					mode = 0;
				} else if (GameData.step == constTwo || GameData.step == 5) {
					GameData.step++;
					mode = 0;
				}
				break;
			case 1:
				if (GameData.step == 0) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[8] = 1;
						GameData.slotInfo[8] = 27;
						GameData.slotTable[8][0] = 30;
						GameData.slotTable[8][1] = 7;
						GameData.slotTable[8][constTwo] = 21;
						GameData.slotTable[8][constThree] = constTwo;
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == 4) {
					GameData.step++;
					mode = 0;
				}
				break;
			case constTwo:
				if (GameData.step == 0) {
					if (phase == constTwo) {
						try {
							game.menu.setText(new String(game.loadBytes((new StringBuffer())
									.append("/text/s_").append(GameData.sceneType)
									.append("-").append(GameData.chapter).append("_")
									.append(GameData.episode).append("_").append(GameData.step)
									.append(".txt").toString()), "GB2312"), false, 158, 18);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						GameData.slotData[9] = 1;
						GameData.slotData[25] = constThree;
						GameData.slotData[37] = constThree;
						GameData.slotInfo[9] = 30;
						GameData.slotInfo[25] = 30;
						GameData.slotInfo[37] = 30;
						GameData.slotTable[9][0] = 40;
						GameData.slotTable[9][1] = 16;
						GameData.slotTable[9][constTwo] = 12;
						GameData.slotTable[9][constThree] = 12;
						GameData.slotTable[25][0] = 40;
						GameData.slotTable[25][1] = 9;
						GameData.slotTable[25][constTwo] = 15;
						GameData.slotTable[25][constThree] = 16;
						GameData.slotTable[37][0] = 40;
						GameData.slotTable[37][1] = 16;
						GameData.slotTable[37][constTwo] = 11;
						GameData.slotTable[37][constThree] = 13;
						phase = 0;
					} else {
						GameData.step++;
						mode = 0;
					}
				} else if (GameData.step == constTwo) {
					// This moves the chapter past 3, where paintDialog's title table has no row.
					// The chapter > 3 rules in canOccupy apply from here on.
					GameData.chapter++;
					GameData.episode = 0;
					GameData.step = 0;
					mode = 0;
				}
				break;
			}
		}
	}

	/**
	 * Returns the map marker kind for a city. 0 is none. 1 and 2 mark one story city at specific
	 * steps. 3 marks cities about to change hands and only while a phase 2 banner is shown.
	 * paintBackground draws kind k with images[15 + k].
	 */
	int tileKind(int index) {
		int i = constZero;
		switch (GameData.chapter) {
		case 0:
			switch (GameData.episode) {
			case 0:
				if (index == 23) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 7) {
						i = constTwo;
					}
				}
				break;
			case 1:
				if (index == 14) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 4) {
						i = constTwo;
					}
				}
				break;
			case constTwo:
				// Example: in chapter 0, episode 2, with phase 2 and step 1, cities 25, 30 and 31
				// return 3, matching the ownership change advanceStory applies when that banner
				// ends.
				if (phase == constTwo
						&& ((index == 25 || index == 30 || index == 31) && GameData.step == 1
								|| index == 5 && GameData.step == constTwo
								|| index == 24 && GameData.step == constThree
								|| index == 36 && GameData.step == 4 || index == 12
								&& GameData.step == 9)) {
					i = constThree;
				} else if (index == 15) {
					if (GameData.step == constTwo) {
						i = 1;
					} else if (GameData.step == 9) {
						i = constTwo;
					}
				} else if (index == 23 && GameData.step == 11) {
					i = 1;
				}
				break;
			case constThree:
				if (phase == constTwo
						&& (index == 32 && GameData.step == 1 || index == 35
								&& GameData.step == 6)) {
					i = constThree;
				} else if (index == 24) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 6) {
						i = constTwo;
					}
				}
				break;
			case 4:
				if (phase == constTwo
						&& ((index == 9 || index == 10 || index == 16) && GameData.step == 0 || (index == 3
								|| index == 25 || index == 26
								|| index == 30 || index == 31) && GameData.step == 1)) {
					i = constThree;
				} else if (index == 23) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 8) {
						i = constTwo;
					}
				}
				break;
			case 5:
				if (phase == constTwo
						&& ((index == 4 || index == 7 || index == 13 || index == 34)
								&& GameData.step == 1 || index == 17 && GameData.step == constTwo)) {
					i = constThree;
				} else if (index == 10) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 6) {
						i = constTwo;
					}
				}
				break;
			}
			break;
		case 1:
			switch (GameData.episode) {
			case 0:
				if (phase == constTwo && index == 26 && GameData.step == 1) {
					i = constThree;
				} else if (index == 17) {
					if (GameData.step == constTwo) {
						i = 1;
					} else if (GameData.step == 6) {
						i = constTwo;
					}
				}
				break;
			case 1:
				if (index == 16) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 5) {
						i = constTwo;
					}
				}
				break;
			case constTwo:
				if (phase == constTwo
						&& ((index == 9 || index == 10 || index == 17) && GameData.step == 1)) {
					i = constThree;
				} else if (index == 14) {
					if (GameData.step == constTwo) {
						i = 1;
					} else if (GameData.step == 5) {
						i = constTwo;
					}
				}
				break;
			case constThree:
				if (index == 24) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 7) {
						i = constTwo;
					}
				}
				break;
			}
			break;
		case constTwo:
			switch (GameData.episode) {
			case 0:
				if (phase == constTwo && (index == 19 || index == 20)
						&& GameData.step == 5) {
					i = constThree;
				} else if (index == 23) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 5) {
						i = constTwo;
					}
				}
				break;
			case 1:
				if (index == 23) {
					if (GameData.step == 1) {
						i = 1;
					}
				}
				break;
			case constTwo:
				if (phase == constTwo && (index == 26 || index == 31)
						&& GameData.step == 0) {
					i = constThree;
				} else if (index == 25) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 7) {
						i = constTwo;
					}
				}
				break;
			}
			break;
		case constThree:
			switch (GameData.episode) {
			case 0:
				if (phase == constTwo
						&& (index == 0 || index == 1 || index == 2 || index == 31 || index == 37)
						&& GameData.step == 1) {
					i = constThree;
				} else if (index == 33) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 6) {
						i = constTwo;
					}
				}
				break;
			case 1:
				if (phase == constTwo && index == 8 && GameData.step == 0) {
					i = constThree;
				} else if (index == 9) {
					if (GameData.step == 1) {
						i = 1;
					} else if (GameData.step == 5) {
						i = constTwo;
					}
				}
				break;
			case constTwo:
				if (phase == constTwo
						&& (index == 9 || index == 25 || index == 37)
						&& GameData.step == 0) {
					i = constThree;
				} else if (index == 23) {
					if (GameData.step == 1) {
						i = 1;
					}
				}
				break;
			}
		}
		return i;
	}

	/**
	 * Leaves the map for game state 4. The previous town is kept in flagB and the cursor city
	 * becomes the new townId. true selects area 0. false selects area 1 and sets both gates from a
	 * table of 20 entries.
	 */
	void switchScene(boolean b) {
		GameData.flagB = GameData.townId;
		GameData.townId = villageIndex;
		if (b) {
			GameData.area = constZero;
		} else {
			game.unusedCounter = 1;
			GameData.area = 1;
			byte[] t = {5, 5, 4, 5, 4, 5, 5, 5, 4, 4, 4, 5, 4, 4, 5, 5, 4, 5, 5, 5}; 
			// The table is indexed by eventTable[townId][1] - 1, so that value must be between 1
			// and 20 or the lookup throws.
			GameData.forwardGate = t[GameData.eventTable[GameData.townId][1] - 1];
			GameData.entryGate = GameData.forwardGate;
		}
		game.setState(constFour);
	}

	/**
	 * Returns true as soon as one of the four stageTable neighbour columns names a city with owner
	 * code 2.
	 */
	boolean bordersOwnCity(byte index) {
		boolean t = false;
		for (int i = 0; i < 4; i++) {
			if (GameData.slotData[GameData.stageTable[index][2 + i]] == constTwo) {
				t = true;
				break;
			}
		}
		return t;
	}

	/**
	 * Starts from true and only story rules forbid. Owners 1, 3 and 4 each have city-specific
	 * gates tied to chapter, episode and step, and any other owner code is always allowed.
	 */
	boolean canOccupy(byte index) {
		boolean t = true;
		int c = 0;
		if (GameData.slotData[index] == 1) {
			// After chapter 3, city 11 opens for owner 1 only once it is that owner's last city.
			// The loop stops at the second match, so, for example, holding cities 5 and 11 forbids
			// it.
			if (GameData.chapter > constThree) {
				if (index == 11) {
					for (int i = 0; i < GameData.slotData.length; i++) {
						if (GameData.slotData[i] == 1) {
							c++;
							if (c > 1) {
								t = false;
								break;
							}
						}
					}
				}
			} else if (index == 6 || index == 11 || index == 18) {
				t = false;
			} else if (index == 9) {
				if (GameData.chapter == 1 && GameData.episode == constTwo && GameData.step != constThree) {
					t = false;
				}
			} else if (index == 26) {
				if (!(GameData.chapter == 1 && GameData.episode == constThree && GameData.step == constTwo)) {
					t = false;
				}
			} else if (index == 8) {
				if (GameData.chapter == constThree && (GameData.episode != 1 || GameData.step != constTwo && GameData.step != constThree)) {
					t = false;
				}
			} else if (index == 1 && GameData.chapter == constThree && (GameData.episode != 1 || GameData.step != constTwo && GameData.step != constThree)) {
				t = false;
			}
		} else if (GameData.slotData[index] == constThree) {
			if (GameData.chapter > constThree) {
				if (index == 22) {
					for (int i = 0; i < GameData.slotData.length; i++) {
						if (GameData.slotData[i] == constThree) {
							c++;
							if (c > 1) {
								t = false;
								break;
							}
						}
					}
				}
			} else if (index == 21 || index == 22 || index == 27 || index == 28) {
				t = false;
			} else if (index == 31) {
				if (!(GameData.chapter == constTwo && GameData.episode == 0 && GameData.step == constTwo)) {
					t = false;
				}
			} else if (index == 30) {
				if (!(GameData.chapter == constTwo && GameData.episode == constTwo && GameData.step == constTwo)) {
					t = false;
				}
			} else if (index == 37) {
				if (GameData.chapter == constThree && GameData.episode == 0 && GameData.step != constThree && GameData.step != 4) {
					t = false;
				}
			} else if (index == 0 && GameData.chapter == constThree && GameData.episode == 0 && GameData.step != constThree && GameData.step != 4) {
				t = false;
			}
		} else if (GameData.slotData[index] == 4) {
			if (index == 24) {
				if (!(GameData.chapter == 0 && GameData.episode == constTwo && GameData.step == 4)) {
					t = false;
				}
			} else if (index == 25 || index == 30 || index == 31) {
				// In chapter 0, episode 3, step 3, cities 25 and 30 can be taken. City 31 stays
				// closed while either of them is still owned by owner 4.
				if (GameData.chapter == 0 && GameData.episode == constThree && GameData.step == constThree) {
					if (index == 31 && (GameData.slotData[25] == 4 || GameData.slotData[30] == 4)) {
						t = false;
					}
				} else {
					t = false;
				}
			} else if (index == 9 || index == 16) {
				if (GameData.chapter == 0 && GameData.episode == 4 && GameData.step == constThree) {
					// City 9 opens only after city 16 has left owner 4, during the same chapter 0,
					// episode 4, step 3 window.
					if (index == 9 && GameData.slotData[16] == 4) {
						t = false;
					}
				} else {
					t = false;
				}
			} else if (index == 10) {
				if (!(GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 5)) {
					t = false;
				}
			}
		}
		return t;
	}

	/**
	 * Acts only when the target's three troop counts add up to 0. The target's row is cleared and
	 * the city passes to the source's owner, or to owner 0 when the source is 99.
	 */
	void transferTroops(byte source, byte target) {
		if (GameData.slotTable[target][1] + GameData.slotTable[target][constTwo] + GameData.slotTable[target][constThree] == constZero) {
			GameData.slotTable[target][0] = constZero;
			GameData.slotTable[target][1] = constZero;
			GameData.slotTable[target][constTwo] = constZero;
			GameData.slotTable[target][constThree] = constZero;
			if (source == 99) {
				GameData.slotData[target] = constZero;
				// With no source city, the target takes GameData.level as its slotInfo value.
				GameData.slotInfo[target] = GameData.level;
			} else {
				GameData.slotData[target] = GameData.slotData[source];
				GameData.slotInfo[target] = GameData.slotInfo[source];
				GameData.slotTable[target][0] = GameData.slotTable[source][0];
				// assign new calculated army distribution 
				GameData.slotTable[target][1] = (byte) (constTwo + DrawUtil.random(GameData.slotTable[target][0]/constTwo));
				// Counts are redistributed over the copied ceiling. Column 1 gets 2 plus a random
				// share of half, column 2 a random share of the rest, and column 3 the remainder.
				// For example, a ceiling of 40 with draws of 8 and 12 gives 10, 12 and 18.
				GameData.slotTable[target][constTwo] = (byte) (DrawUtil.random(GameData.slotTable[target][0] - GameData.slotTable[target][1]));
				GameData.slotTable[target][constThree] = (byte) (GameData.slotTable[target][0] - GameData.slotTable[target][1] - GameData.slotTable[target][constTwo]);
			}
			// If the remembered previous town was the city just lost, it is replaced by city 23.
			if (GameData.flagB == target) {
				GameData.flagB = 23;
			}
			// 6 is the mode 4 dialog for a city taken without defenders. onTick's attack path
			// keeps it, while onReset overwrites it with 2.
			subState = 6;
		}
	}
}
