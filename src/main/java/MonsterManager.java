/*
 * Runs the enemy units on a tile map. spawnEnemies turns markers in a loaded 50×40 map into the
 * enemies array, and loadImages fills the image banks. On each tick, updateAll drives every living
 * enemy through a small state machine: 0 roams, 1 acts, 2 takes a hit, 3 shows a special-attack
 * miss. drawEnemies paints them one screen row at a time from per-part tables. A position is a
 * whole tile plus a half-tile offset of 0 or -1, and canMove and occupiesTile test adjacency with
 * that offset in mind. triggerAttack starts the hit states that updateEnemy later resolves into
 * damage, knockback and death. spawnEnemies and loadImages must run before updateAll or
 * drawEnemies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MonsterManager {
	// 各兵种的动画数据：弓兵、盾兵、斧兵、矛兵。

	Image[] bodyImages = new Image[20];
	/**
	 * drawEnemies picks a bank by kind for parts whose layer is not 2: kind 4 uses bodyImages,
	 * kind 2 shieldImages, kind 3 axeImages and kind 1 bowImages. Layer-2 parts of kinds 2 to 4
	 * come from effectImages, as do the flying arrows.
	 */
	Image[] shieldImages = new Image[20];
	Image[] axeImages = new Image[24];
	Image[] bowImages = new Image[19];
	Image[] effectImages = new Image[15];

	/**
	 * Supplies image loading and release, the hit, crit, attack and defense figures used by
	 * calcDamage, and the music player for hit sounds.
	 */
	GameCanvas canvas;
	/**
	 * Supplies the map's own move test, the hero, the damage formula for hits on the hero, camera
	 * and view sizes, and the shared effect images.
	 */
	TownScreen game;

	/**
	 * Created by spawnEnemies with room for maxcnt entries. Dead enemies stay in place with alive
	 * set to false, and the update, draw, search and attack loops skip them.
	 */
	Building[] enemies;

	// 每个动作帧在帧表中最后一个部件的序号
	byte[] spearFrameCounts = { 1, 3, 4, 5, 7, 9, 10 };
	// 按朝向分组，每个部件4个值：图片编号、x偏移、y偏移、图层（2表示使用特效图）
	byte[][] spearFrames = { { 0, 19, 35, 3, 1, 7, 10, 3, 0, 19, 35, 3, 2, 7, 10, 3, 3, 19, 38, 3, 3, 19, 38, 3, 4, 6, 34, 3, 4, 13, 47, 2,
			4, 6, 34, 3, 4, 13, 47, 2, 4, 6, 34, 3 },
			{ 5, 13, 35, 3, 6, 7, 9, 3, 5, 13, 35, 3, 7, 7, 9, 3, 8, 13, 37, 3, 8, 13, 37, 3, 9, 8, 41, 3, 5, -1, 46, 2, 9, 8, 41, 3,
					5, -1, 46, 2, 9, 8, 41, 3 },
			{ 10, 16, 34, 3, 11, 7, 7, 3, 10, 16, 35, 3, 12, 7, 8, 3, 13, 19, 34, 3, 13, 19, 34, 3, 6, 34, 26, 2, 14, 28, 34, 3, 6, 34,
					26, 2, 14, 28, 34, 3, 14, 28, 34, 3 },
			{ 15, 16, 35, 3, 16, 6, 8, 3, 15, 16, 34, 3, 17, 6, 7, 3, 18, 20, 34, 3, 18, 20, 34, 3, 19, 13, 34, 3, 7, 29, 26, 2, 19, 13,
					34, 3, 7, 29, 26, 2, 19, 13, 34, 3 } };

	/**
	 * Step s of an action covers parts counts[s-1]+1 through counts[s], and step 0 starts at part
	 * 0. Here step 0 is parts 0..1, step 1 is parts 2..3, and step 4 is parts 6..7, where part 7
	 * is a layer-2 image. Step 0 is the idle pose and step 1 the walk pose. The table's length, 6,
	 * is also the actionCounter value at which updateEnemy ends a shield attack.
	 */
	byte[] shieldFrameCounts = { 1, 3, 4, 5, 7, 8 };
	/**
	 * Rows are indexed by facing (0 down, 1 up, 2 left, 3 right, as in moveEnemy). Each row must
	 * hold (last count + 1) * 4 bytes: 9 parts give 36 bytes here.
	 */
	byte[][] shieldFrames = { { 0, 16, 35, 3, 1, 7, 10, 3, 0, 16, 35, 3, 2, 7, 10, 3, 3, 16, 35, 3, 3, 16, 35, 3, 4, 6, 34, 3, 4, 14,
			59, 2, 4, 6, 34, 3 },
			{ 5, 11, 35, 3, 6, 11, 10, 3, 5, 11, 35, 3, 7, 11, 10, 3, 8, 9, 35, 3, 8, 9, 35, 3, 9, 11, 34, 3, 5, -3, 42, 2, 9, 11, 34,
					3 },
			{ 10, 9, 34, 3, 11, 8, 7, 3, 10, 9, 35, 3, 12, 8, 8, 3, 13, 10, 34, 3, 13, 10, 34, 3, 6, 30, 26, 2, 14, 22, 34, 3, 14, 22,
					34, 3 },
			{ 15, 14, 35, 3, 16, 6, 9, 3, 15, 14, 34, 3, 17, 6, 8, 3, 18, 14, 35, 3, 18, 14, 35, 3, 19, 10, 34, 3, 7, 40, 27, 2, 19, 10,
					34, 3 } };

	/**
	 * With 9 steps, an axe attack runs from actionCounter 2 to 8 and ends when the counter reaches
	 * 9. Step 6 draws three parts, 10..12.
	 */
	byte[] axeFrameCounts = { 1, 3, 4, 5, 7, 9, 12, 14, 15 };
	/**
	 * The last count is 15, so each row holds 16 parts, or 64 bytes.
	 */
	byte[][] axeFrames = { { 0, 19, 36, 3, 1, 7, 9, 3, 0, 19, 36, 3, 2, 7, 9, 3, 3, 13, 36, 3, 3, 13, 36, 3, 5, 10, 35, 3, 1, 11, 26, 2,
			5, 10, 35, 3, 1, 11, 26, 2, 4, 13, 35, 3, 1, 11, 25, 2, 0, 16, 29, 2, 4, 13, 35, 3, 0, 16, 29, 2, 4, 13, 35, 3 },
			{ 6, 10, 36, 3, 7, 7, 9, 3, 6, 10, 36, 3, 8, 7, 9, 3, 9, 11, 35, 3, 9, 11, 35, 3, 0, 14, 34, 2, 11, 11, 37, 3, 0, 14, 33, 2,
					11, 11, 36, 3, 1, 11, 32, 2, 0, 13, 36, 2, 10, 10, 35, 3, 1, 11, 32, 2, 10, 10, 35, 3, 10, 10, 35, 3 },
			{ 12, 10, 35, 3, 13, 10, 16, 3, 12, 10, 34, 3, 14, 10, 15, 3, 15, 10, 34, 3, 15, 10, 34, 3, 17, 11, 34, 3, 1, 13, 27, 2, 17,
					11, 34, 3, 1, 13, 27, 2, 16, 9, 34, 3, 1, 13, 27, 2, 0, 15, 27, 2, 16, 9, 34, 3, 0, 15, 27, 2, 16, 9, 34, 3 },
			{ 18, 10, 34, 3, 19, 10, 13, 3, 18, 10, 35, 3, 20, 10, 14, 3, 21, 13, 34, 3, 21, 13, 34, 3, 23, 8, 34, 3, 1, 11, 27, 2, 23,
					8, 34, 3, 1, 11, 27, 2, 22, 12, 34, 3, 1, 12, 27, 2, 0, 12, 27, 2, 22, 12, 34, 3, 0, 12, 27, 2, 22, 12, 34, 3 } };

	/**
	 * bowFrameCounts has 6 entries, so a bow action ends when the counter reaches 6. The arrow
	 * leaves at step 4, which draws the single part 8. The bow drawing code ignores the layer
	 * value.
	 */
	byte[] bowFrameCounts = { 1, 3, 5, 7, 8, 9 };
	byte[][] bowFrames = { { 0, 13, 35, 3, 1, 7, 10, 3, 0, 13, 35, 3, 2, 7, 10, 3, 3, 8, 35, 3, 4, 4, 14, 3, 3, 8, 35, 3, 4, 4, 14, 3,
			3, 8, 35, 3, 3, 8, 35, 3 },
			{ 5, 12, 35, 3, 6, 7, 9, 3, 5, 12, 35, 3, 7, 7, 9, 3, 4, 2, 20, 3, 8, 11, 35, 3, 4, 2, 19, 3, 8, 11, 35, 3, 8, 11, 35, 3, 8,
					11, 35, 3 },
			{ 9, 9, 34, 3, 10, 6, 7, 3, 9, 9, 35, 3, 11, 6, 8, 3, 12, 11, 35, 3, 13, 17, 18, 3, 12, 11, 35, 3, 13, 17, 18, 3, 12, 11, 35,
					3, 12, 11, 35, 3 },
			{ 14, 12, 35, 3, 15, 6, 8, 3, 14, 12, 34, 3, 16, 6, 7, 3, 17, 8, 35, 3, 18, -11, 18, 3, 17, 8, 35, 3, 18, -11, 18, 3, 17, 8,
					35, 3, 17, 8, 35, 3 } };

	// 箭矢：按飞行方向（下、上、左、右），每组为图片编号、x偏移、y偏移
	short[] hitEffectOffsets = { 11, 2, 24, 12, 2, 24, 13, 10, 18, 14, 10, 18 };
	// 被击中效果：按朝向（下、上、左、右），每帧为图片编号、x偏移、y偏移
	short[][] attackEffects = { { 0, 9, 13, 1, 15, 19, 2, 31, 34 }, { 0, 11, 42, 1, 16, 45, 2, 30, 57 },
			{ 0, 17, 25, 1, 24, 28, 2, 39, 44 }, { 0, -2, 26, 1, 5, 28, 2, 21, 45 } };
	// 英雄使用技能6时叠加的效果，格式同上
	short[][] specialEffects = { { 5, 19, 30, 6, 11, 23, 11, 9, 23 }, { 5, 11, 42, 6, 16, 45, 11, 30, 57 },
			{ 5, 17, 25, 6, 24, 28, 11, 39, 44 }, { 5, -2, 26, 6, 5, 28, 11, 21, 45 } };

	/**
	 * Only stores references. Neither the enemies array nor the images exist until spawnEnemies
	 * and loadImages run.
	 */
	public MonsterManager(TownScreen game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	// 初始化怪
	public void spawnEnemies() {
		// 根据关卡数据生成对应数量、种类的怪
		byte[][] map = new byte[50][40];
		int maxcnt = 0;
		int level = 0;
		byte mapi = 0;

		// The enemy cap and map id depend on the stage: stage 0 allows 6 enemies from map 52, and
		// area 5 allows 20 from map 51. Any other area allows 50, from a map looked up in tables.
		if (GameData.stage == 0) {
			maxcnt = 6;
			mapi = 52;
		} else {
			if (GameData.area == 5) {
				maxcnt = 20;
				mapi = 51;
			} else {
				maxcnt = 50;
				// Both eventTable[townId][1] and area are used as 1-based indices, hence the minus
				// ones.
				mapi = GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1];
			}
		}

		// 创建怪数组
		enemies = new Building[maxcnt];
		// 读地图，生成怪物
		canvas.loadData(map, new StringBuffer().append("m_f-").append(mapi).append("_5").toString());

		// Scans rows top to bottom and each row left to right, so the first maxcnt markers in that
		// order become enemies. If the map has fewer markers, the remaining slots keep their null
		// value.
		int cnt = 0;
		for (int i = 0; i < 50; i++) {
			for (int j = 0; j < 40; j++) {
				// 生成怪
				if (map[i][j] > 2 && cnt < maxcnt) {
					// Cell values of 3 and above are enemies, while 0..2 are skipped.
					enemies[cnt] = new Building();
					enemies[cnt].tileX = j;
					enemies[cnt].tileY = i;
					// 第一战按所在列决定朝向
					if (GameData.stage == 0) {
						if (j > 15) {
							enemies[cnt].facing = (byte) 2;
						} else {
							enemies[cnt].facing = (byte) 3;
						}
					}
					enemies[cnt].alive = true;
					// The kind is the cell value minus 2, so 3 gives a bow unit (1) and 6 a spear
					// unit (4).
					enemies[cnt].kind = (byte) (map[i][j] - 2);
					if (enemies[cnt].kind == 1) {
						enemies[cnt].unitName = "弓兵";
					} else if (enemies[cnt].kind == 2) {
						enemies[cnt].unitName = "盾兵";
					} else if (enemies[cnt].kind == 3) {
						enemies[cnt].unitName = "斧头兵";
					} else if (enemies[cnt].kind == 4) {
						enemies[cnt].unitName = "矛兵";
					}
					// 怪物等级是slotInfo[flagA]+随机值
					level = GameData.slotInfo[GameData.townId] + DrawUtil.random(3);
					// level = slotInfo[townId] + random(3), narrowed to a byte.
					enemies[cnt].level = (byte) level;

					// These six coefficients feed computeHp, computeIndex and computeDefense. For
					// example, a level-5 shield unit (kind 2) gets hp 25 + 60 + 28 = 113 and
					// defense 5/2 + 12 = 14.
					switch (enemies[cnt].kind) {
					case 1:
						enemies[cnt].hpFactor = 3;
						enemies[cnt].hpBase = 32;
						enemies[cnt].indexFactor = 3;
						enemies[cnt].indexDivisor = 2;
						enemies[cnt].defenseBase = 0;
						enemies[cnt].defenseDivisor = 4;
						break;
					case 2:
						enemies[cnt].hpFactor = 12;
						enemies[cnt].hpBase = 28;
						enemies[cnt].indexFactor = 4;
						enemies[cnt].indexDivisor = 2;
						enemies[cnt].defenseBase = 12;
						enemies[cnt].defenseDivisor = 2;
						break;
					case 3:
						enemies[cnt].hpFactor = 15;
						enemies[cnt].hpBase = 28;
						enemies[cnt].indexFactor = 4;
						enemies[cnt].indexDivisor = 1;
						enemies[cnt].defenseBase = 7;
						enemies[cnt].defenseDivisor = 2;
						break;
					case 4:
						enemies[cnt].hpFactor = 6;
						enemies[cnt].hpBase = 28;
						enemies[cnt].indexFactor = 4;
						enemies[cnt].indexDivisor = 4;
						enemies[cnt].defenseBase = 5;
						enemies[cnt].defenseDivisor = 2;
						break;
					}

					// hp starts full. maxHp keeps the starting value while hp is lowered in state
					// 2.
					enemies[cnt].maxHp = enemies[cnt].hp = computeHp(enemies[cnt]);
					cnt++;
				}
			}
		}
	}

	/**
	 * Reloads all five banks for the current town. The two numbers passed with each path run from
	 * 0 to the bank's length minus one.
	 */
	public void loadImages() {
		int kind = 1;
		// Uses the "mon1" image set when slotData for the town is 2 or 4, and "mon0" otherwise.
		// Only the body, shield and bow banks depend on this choice.
		if (GameData.slotData[GameData.townId] != 2 && GameData.slotData[GameData.townId] != 4) {
			kind = 0;
		}

		// A filled slot 0 means the bank was loaded before, so it is released before being
		// refilled.
		if (bodyImages[0] != null) {
			canvas.releaseImages(bodyImages);
		}
		canvas.loadImages(bodyImages, new StringBuffer().append("mon/mon").append(kind).append("_2").toString(), 0, 19, null);

		if (shieldImages[0] != null) {
			canvas.releaseImages(shieldImages);
		}
		canvas.loadImages(shieldImages, new StringBuffer().append("mon/mon").append(kind).append("_3").toString(), 0, 19, null);

		if (axeImages[0] != null) {
			canvas.releaseImages(axeImages);
		}
		// The axe and effect banks load from the same fixed paths whatever the town.
		canvas.loadImages(axeImages, "mon/mon_4", 0, 23, null);

		if (bowImages[0] != null) {
			canvas.releaseImages(bowImages);
		}
		canvas.loadImages(bowImages, new StringBuffer().append("mon/mon").append(kind).append("_5").toString(), 0, 18, null);

		if (effectImages[0] != null) {
			canvas.releaseImages(effectImages);
		}
		canvas.loadImages(effectImages, "mon/effect_1", 0, 14, null);
	}

	/**
	 * Drops the enemies and every image bank by nulling the references. Afterwards updateAll,
	 * drawEnemies, buildingAt, triggerAttack and loadImages would throw NullPointerException,
	 * because each of them reads enemies or a bank.
	 */
	void releaseImages() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}

		enemies = null;

		canvas.releaseImages(bodyImages);
		canvas.releaseImages(shieldImages);
		canvas.releaseImages(axeImages);
		canvas.releaseImages(bowImages);
		canvas.releaseImages(effectImages);

		effectImages = null;
		bowImages = null;
		axeImages = null;
		shieldImages = null;
		bodyImages = null;
	}

	/**
	 * Runs once per game tick. Each living enemy first updates its own state and then moves its
	 * arrow, so an arrow fired in updateEnemy moves one step in that same pass.
	 */
	public void updateAll() {
		int i = 0;

		for (i = 0; i < enemies.length; i++) {
			if (enemies[i].alive) {
				updateEnemy(enemies[i]);

				// projTimer is nonzero only while an arrow is in flight. The arrow stops advancing
				// if its owner dies.
				if (enemies[i].projTimer != 0) {
					updateProjectile(enemies[i]);
				}
			}
		}
	}

	/**
	 * A one-tick step of the enemy state machine. In state 0 the enemy faces or chases the hero,
	 * or wanders. State 1 counts attack frames and applies the cooldown. State 2 plays the
	 * knockback and damage and may kill the enemy. State 3 holds a special-attack miss for a set
	 * time.
	 */
	public void updateEnemy(Building piece) {
		boolean action = false;
		if (piece.state == 0) { // normal
			// An adjacent hero starts an attack right away; faceTowards has already turned the
			// piece. Returning skips movement on this tick.
			if (faceTowards(piece, GameData.tileX, GameData.tileY)) { // 英雄在怪的攻击范围内
				piece.actionCounter = 0;
				piece.state = 1;
				return;
			}

			// Only a hero within 5 tiles on both axes triggers the chase.
			if (Math.abs(GameData.tileX - piece.tileX) < 6 && Math.abs(GameData.tileY - piece.tileY) < 6) { // 5步之内
				if (piece.kind == 1) { // 弓兵。如果在一条直线，就面向他攻击。
					if (GameData.tileX == piece.tileX) { // 在同一x坐标线上，面向英雄攻击。
						if (piece.tileY > GameData.tileY) {
							piece.facing = 1;
						} else {
							piece.facing = 0;
						}
						piece.actionCounter = 0;
						piece.state = 1;
					} else if (GameData.tileY == piece.tileY) { // 在同一y坐标线上，面向英雄攻击。
						if (piece.tileX > GameData.tileX) {
							piece.facing = 2;
						} else {
							piece.facing = 3;
						}
						piece.actionCounter = 0;
						piece.state = 1;
					} else if (Math.abs(GameData.tileX - piece.tileX) >= Math.abs(GameData.tileY - piece.tileY)) { // 横向距离不小于纵向：按33%几率朝左右攻击，否则上下移动。
						if (DrawUtil.random(3) == 0) {
							if (piece.tileX > GameData.tileX) {
								piece.facing = 2;
							} else {
								piece.facing = 3;
							}
							piece.actionCounter = 0;
							piece.state = 1;
						} else {
							action = true;
							if (piece.tileY > GameData.tileY) {
								piece.facing = 1;
							} else {
								piece.facing = 0;
							}
						}
					} else if (Math.abs(GameData.tileX - piece.tileX) < Math.abs(GameData.tileY - piece.tileY)) { // 纵向距离较大：按33%几率朝上下攻击，否则左右移动。
						if (DrawUtil.random(3) == 0) {
							if (piece.tileY > GameData.tileY) {
								piece.facing = 1;
							} else {
								piece.facing = 0;
							}
							piece.actionCounter = 0;
							piece.state = 1;
						} else {
							action = true;
							if (piece.tileX > GameData.tileX) {
								piece.facing = 2;
							} else {
								piece.facing = 3;
							}
						}
					}
				} else { // 其它兵种，随机向左/右或者上/下移动一步。
					// Non-bow units never attack from range. They only step toward the hero until
					// faceTowards finds them adjacent.
					action = true;
					if (DrawUtil.random(2) == 0) { // 按50%几率优先上下移动。
						if (piece.tileY != GameData.tileY) { // 如果不在一条线，就朝上下走一步。
							if (piece.tileY > GameData.tileY) {
								piece.facing = 1;
							} else {
								piece.facing = 0;
							}
						} else { // 在一条线，就朝左右走一步
							if (piece.tileX > GameData.tileX) {
								piece.facing = 2;
							} else {
								piece.facing = 3;
							}
						}
					} else { // 否则优先左右移动。
						if (piece.tileX != GameData.tileX) { // 如果不在一条线，就朝左右走一步。
							if (piece.tileX > GameData.tileX) {
								piece.facing = 2;
							} else {
								piece.facing = 3;
							}
						} else { // 在一条线，就朝上下走一步
							if (piece.tileY > GameData.tileY) {
								piece.facing = 1;
							} else {
								piece.facing = 0;
							}
						}
					}
				}
			} else {
				// A hero 6 to 10 tiles away gets an occasional step toward him. Beyond 10 tiles
				// the piece stays still.
				if (Math.abs(GameData.tileX - piece.tileX) < 11 && Math.abs(GameData.tileY - piece.tileY) < 11) {
					// 10步之内，随机移动。
					if (DrawUtil.random(10) == 0) { // 10%的几率
						action = true;
						if (DrawUtil.random(2) == 0) { // 按50%几率上下移动，否则左右移动。
							if (piece.tileY > GameData.tileY) {
								piece.facing = 1;
							} else {
								piece.facing = 0;
							}
						} else {
							if (piece.tileX > GameData.tileX) {
								piece.facing = 2;
							} else {
								piece.facing = 3;
							}
						}
					}
				}
			}
			// moveToggle flips on every tick that wants to move, and the piece steps only when it
			// becomes 0. Each step is half a tile (see moveEnemy), so a chasing piece covers one
			// tile in four such ticks.
			if (action) {
				piece.moveToggle = (byte) (piece.moveToggle == 0 ? 1 : 0);
				// move. 1:2. 每两次行走，只走一次。
				if (piece.moveToggle == 1)
					return;
				// Turns facing into a unit step with the same encoding as moveEnemy: 0 is +y, 1 is
				// -y, 2 is -x, 3 is +x.
				int directionX = 0;
				int directionY = 0;
				switch (piece.facing) {
				case 0: { // 下
					directionX = 0;
					directionY = 1;
					break;
				}
				case 1: { // 上
					directionX = 0;
					directionY = -1;
					break;
				}
				case 2: { // 左
					directionX = -1;
					directionY = 0;
					break;
				}
				case 3: { // 右
					directionX = 1;
					directionY = 0;
					break;
				}
				}
				// The second test is false only when the piece sits on a whole tile along the
				// moving axis. So a piece already halfway (offset -1) completes its step whatever
				// the map says, while a tile-aligned piece needs game.canMove to accept the step.
				if (game.canMove(piece.tileX, piece.tileY, directionX, directionY)
						|| !canMove(piece, piece.facing, piece.tileX + directionX, piece.tileY + directionY)) {
					// While walking, actionCounter alternates between 0 and 1, which makes
					// drawEnemies alternate between the idle step and the walk step.
					piece.actionCounter = (byte) (piece.actionCounter == 0 ? 1 : 0);
					moveEnemy(piece, piece.facing);
				}
			}
		} else if (piece.state == 1) { // action
			// A nonzero cooldown blocks the attack and sends the piece back to state 0. The attack
			// proper runs only once cooldown has wrapped to 0.
			if (piece.cooldown == 0) {
				if (piece.actionCounter == 0) {
					// The first attack tick jumps straight to step 2, skipping the idle and walk
					// steps 0 and 1.
					piece.actionCounter = 2;
				} else {
					boolean actionEnd = false;
					boolean isHit = false;
					piece.actionCounter++;
					// Each kind checks its hit frame before its end test. For example, the shield
					// unit's counter goes 2, 3, 4 (hit), 5, 6, and at 6 the action ends and the
					// counter returns to 0 before drawEnemies ever indexes step 6.
					switch (piece.kind) {
					case 2: { // 盾兵
						if (piece.actionCounter == 4) { // 第4帧检测攻击命中
							isHit = true;
						} else if (shieldFrameCounts.length <= piece.actionCounter) { // 动作结束检测
							actionEnd = true;
						}
						break;
					}
					case 3: { // 斧兵，2个攻击帧
						if (piece.actionCounter == 4 || piece.actionCounter == 6) {
							isHit = true;
						} else if (axeFrameCounts.length <= piece.actionCounter) {
							actionEnd = true;
						}
						break;
					}
					case 4: { // 矛兵
						if (piece.actionCounter == 4) { // 只有一帧而已
							isHit = true;
						} else if (spearFrameCounts.length <= piece.actionCounter) {
							actionEnd = true;
						}
						break;
					}
					case 1: { // 弓兵
						// The arrow starts on the tile next to the archer in its facing and flies
						// the same way. projTimer 1 marks it in flight.
						if (piece.actionCounter == 4) {
							// 发射弓箭
							piece.projDir = piece.facing;
							switch (piece.projDir) {
							case 0:
								piece.targetX = piece.tileX;
								piece.targetY = piece.tileY + 1;
								break;
							case 1:
								piece.targetX = piece.tileX;
								piece.targetY = piece.tileY - 1;
								break;
							case 2:
								piece.targetX = piece.tileX - 1;
								piece.targetY = piece.tileY;
								break;
							case 3:
								piece.targetX = piece.tileX + 1;
								piece.targetY = piece.tileY;
								break;
							}
							piece.projTimer = 1;
						} else if (bowFrameCounts.length <= piece.actionCounter) {
							actionEnd = true;
						}
						break;
					}
					}

					// The hero must still be adjacent in the piece's facing on the hit frame. A
					// hero who stepped away during the wind-up takes no damage.
					if (isHit) {
						if (canMove(piece, piece.facing, GameData.tileX, GameData.tileY)) {
							// The attack strength comes from computeIndex and is passed to the
							// screen's damage formula along with the facing.
							game.hero.takeDamage(game.calcDamage(computeIndex(piece), 0), piece.facing, 0);
						}
					}
					// cooldown 1 starts the wait that the else branch below counts off.
					if (actionEnd) {
						piece.actionCounter = 0;
						piece.state = 0;
						piece.cooldown = 1; // cooldown until the next gametick.
					}
				}
			} else {
				// The cooldown moves on only during ticks spent in state 1. With the hero still
				// adjacent, the piece alternates between state 0 (re-entering state 1) and this
				// branch, so going from 1 past 7 back to 0 takes 7 such passes.
				piece.cooldown++;
				// 最大cooldown
				if (piece.cooldown > 7) {
					piece.cooldown = 0;
				}
				piece.state = 0;
			}
		} else if (piece.state == 2) { // target hit. 展示被砍扣血的效果
			// Resetting actionCounter makes the struck piece draw its idle step.
			piece.actionCounter = 0;

			piece.animCounter++; // progress animation
			// Knockback spans animCounter 1 and 2, which is two half-tile moves, or one tile when
			// both are allowed. It uses the same move test as walking, in attackDir.
			if (piece.animCounter == 1 || piece.animCounter == 2) {
				int dir_x = 0;
				int dir_y = 0;
				switch (piece.attackDir) {
				case 0: { // 下
					dir_x = 0;
					dir_y = 1;
					break;
				}
				case 1: { // 上
					dir_x = 0;
					dir_y = -1;
					break;
				}
				case 2: { // 左
					dir_x = -1;
					dir_y = 0;
					break;
				}
				case 3: { // 右
					dir_x = 1;
					dir_y = 0;
					break;
				}
				}
				if (game.canMove(piece.tileX, piece.tileY, dir_x, dir_y)
						|| !canMove(piece, piece.attackDir, piece.tileX + dir_x, piece.tileY + dir_y)) {
					moveEnemy(piece, piece.attackDir); // 被击退
				}

				// Damage and experience apply once, on the first animation tick. Experience counts
				// hits, stops at 100 and raises showHint, and no further points are given while
				// showHint is nonzero or the hero's action is 6.
				if (piece.animCounter == 1) {
					if (game.hero.action != 6 && game.showHint == 0) {
						// 每次命中增加1点经验值
						GameData.experience++;
						// 满了就提示可以加点
						if (GameData.experience > 99) {
							game.showHint = 1;
							GameData.experience = 100;
						}
					}
					// damageNumber was set by triggerAttack. hp is clamped at 0, so the death test
					// below can compare with zero exactly.
					piece.hp -= piece.damageNumber;
					if (piece.hp < 0)
						piece.hp = 0;
				}
			} else if (piece.animCounter > 3) {
				// animCounter 4 ends the hit display, and drawEnemies only ever sees counters
				// 1..3, matching the three frames per row in the effect tables.
				piece.state = 0;
				piece.showHpBar = false;
				piece.damageNumber = 0;
				piece.animCounter = 0;
				// On death the piece is marked dead and left in the array. A pickup spawns outside
				// stage 0, kills are tallied, and experience toward unlockCount is awarded.
				if (piece.hp == 0) { // 怪物死亡
					if (GameData.stage != 0)
						game.spawnPickup(piece.level, piece.kind, piece.tileX, piece.tileY);
					piece.alive = false;

					game.pendingKills++;
					// 击杀计数
					if (GameData.missionState == 1) {
						// Column 1 of pairTable counts kills during a mission: row 0 all kills,
						// and rows 1 and 2 kills of the first and second target kinds.
						GameData.pairTable[0][1]++;
						if (GameData.firstTargetUnit == piece.kind)
							GameData.pairTable[1][1]++;
						else if (GameData.secondTargetUnit == piece.kind)
							GameData.pairTable[2][1]++;
					}

					// 计算击杀奖励，tailData[0]>0时翻倍
					int value = computeReward(piece);
					// Example: a level-5 kill gives 3 * 5 * 7 = 105, which becomes 210 when
					// tailData[0] is positive.
					if (GameData.tailData[0] > 0) {
						value *= 2;
					}

					GameData.unlockCount += value;
					// Example: with unlockCount 900 and bonusB 1000, adding 105 gives 1005, which
					// wraps to 5 and flags a level-up. Only one bonusB is taken off per kill.
					if (GameData.unlockCount >= GameData.bonusB) {
						GameData.unlockCount -= GameData.bonusB;
						// 升级
						game.levelUpPending = true;
					}
					// A reward timer that is already running is left as it is.
					if (game.rewardTimer == 0)
						game.rewardTimer = 1;
				}
			}
		} else if (piece.state == 3) { // 特技MISS
			// The miss state only waits, and the piece neither moves nor attacks until it ends.
			piece.actionCounter = 0;
			piece.animCounter++;
			// Example: with inventory[11] at 1, the state ends when animCounter reaches 26.
			if (piece.animCounter > 10 + GameData.inventory[11] * 15) {
				piece.animCounter = 0;
				piece.state = 0;
			}
		}
	}

	/**
	 * Moves the arrow one tile per tick in projDir and tests it against the hero. With the fire
	 * tick's own step included, the tiles checked are 2 through 6 away from the archer, and after
	 * that projTimer goes back to 0.
	 */
	void updateProjectile(Building piece) {
		switch (piece.projDir) {
		case 0: { // 下
			piece.targetY++;
			break;
		}
		case 1: { // 上
			piece.targetY--;
			break;
		}
		case 2: { // 左
			piece.targetX--;
			break;
		}
		case 3: { // 右
			piece.targetX++;
			break;
		}
		}
		piece.projTimer++;

		// A hit uses the same damage as a melee blow and ends the flight at once.
		if (piece.targetX == GameData.tileX && piece.targetY == GameData.tileY) {
			game.hero.takeDamage(game.calcDamage(computeIndex(piece), 0), piece.facing, 0);
			piece.projTimer = 0;
		} else if (piece.projTimer > 5) {
			piece.projTimer = 0;
		}
	}

	/**
	 * One call moves half a tile: offset -1 means the piece is drawn 8 pixels up or left of
	 * tileX/tileY. Example: moving right from tileX 5 with offset 0 gives tileX 6 with offset -1,
	 * and the next call gives tileX 6 with offset 0. The same pair of moves left goes 6/0, 6/-1,
	 * 5/0.
	 */
	void moveEnemy(Building piece, int dir) {
		switch (dir) {
		case 0: { // down
			// For down and right, the tile index changes on the first half step. For up and left,
			// it changes on the second.
			if (piece.offsetY == -1) {
				piece.offsetY = 0;
			} else {
				piece.offsetY = -1;
				piece.tileY++;
			}
			break;
		}
		case 1: { // up
			if (piece.offsetY == -1) {
				piece.offsetY = 0;
				piece.tileY--;
			} else {
				piece.offsetY = -1;
			}
			break;
		}
		case 2: { // left
			if (piece.offsetX == -1) {
				piece.offsetX = 0;
				piece.tileX--;
			} else {
				piece.offsetX = -1;
			}
			break;
		}
		case 3: { // right
			if (piece.offsetX == -1) {
				piece.offsetX = 0;
			} else {
				piece.offsetX = -1;
				piece.tileX++;
			}
		}
		}
	}

	/**
	 * Returns the first living enemy, in array order, that occupiesTile reports for the given
	 * direction and tile, or null when there is none.
	 */
	public Building buildingAt(int terrain, int x, int y) {
		Building enemy = null;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].alive == false)
				continue;
			if (occupiesTile(enemies[i], terrain, x, y)) {
				enemy = enemies[i];
				break;
			}
		}
		return enemy;
	}

	// 怪物可能同时占据相邻的两个格子，(x,y)是主格。该方法判断从指定方向看，
	// 目标格子是否被怪物占有。
	public boolean occupiesTile(Building enemy, int terrain, int x, int y) {
		boolean match = false;
		switch (terrain) {
		case 0: { // down
			// Example: an enemy at tileX 6, offsetX -1, tileY 4 straddles columns 5 and 6. It
			// therefore matches down from (5, 3) through the second condition, tileX == x+1 with
			// an offset and tileY == y+1.
			if ((enemy.tileX == x && enemy.tileY == (y + 1))
					|| (enemy.tileX == (x + 1) && enemy.offsetX != 0 && enemy.tileY == (y + 1))
					|| (enemy.tileX == x && enemy.tileY == (y + 2) && enemy.offsetY != 0)
					|| (enemy.tileX == (x + 1) && enemy.offsetX != 0 && enemy.tileY == (y + 2) && enemy.offsetY != 0)) {
				match = true;
			}
			break;
		}
		case 1: { // up
			// Up matches a main tile at (x, y) or (x, y-1), or a horizontally offset enemy whose
			// main tile is (x+1, y-1).
			if ((enemy.tileX == x && enemy.tileY == y) || (enemy.tileX == x && enemy.tileY == (y - 1))
					|| (enemy.tileX == (x + 1) && enemy.offsetX != 0 && enemy.tileY == (y - 1))) {
				match = true;
			}
			break;
		}
		case 2: { // left
			// Left matches a main tile at (x, y) or (x-1, y), or at (x-1, y+1) when the enemy is
			// vertically offset into row y.
			if ((enemy.tileX == x && enemy.tileY == y) || (enemy.tileX == (x - 1) && enemy.tileY == y)
					|| (enemy.tileX == (x - 1) && enemy.tileY == (y + 1) && enemy.offsetY != 0)) {
				match = true;
			}
			break;
		}
		case 3: { // right
			// Right looks one and two columns over: at x+1, and at x+2 when the enemy is offset
			// back into column x+1, in each case on row y or on row y+1 with a vertical offset.
			if ((enemy.tileX == (x + 1) && enemy.tileY == y)
					|| (enemy.tileX == (x + 1) && enemy.tileY == (y + 1) && enemy.offsetY != 0)
					|| (enemy.tileX == (x + 2) && enemy.offsetX != 0 && enemy.tileY == y)
					|| (enemy.tileX == (x + 2) && enemy.offsetX != 0 && enemy.tileY == (y + 1) && enemy.offsetY != 0)) {
				match = true;
			}
			break;
		}
		}
		return match;
	}

	// 若(x,y)在怪物某个方向的相邻格，就让怪物面向该方向。
	boolean faceTowards(Building enemy, int x, int y) {
		// Tests all four directions without stopping early, so if several match, the
		// highest-numbered facing wins.
		boolean match = false;
		for (int i = 0; i < 4; i++) {
			if (canMove(enemy, i, x, y)) {
				// 可以攻击
				enemy.facing = (byte) i;
				match = true;
			}
		}
		return match;
	}

	// 判断(x,y)是否是怪物在指定方向上的相邻格
	public boolean canMove(Building indexedEnemyPiece, int facing, int x, int y) {
		// Returns true when (x, y) is the tile just past the piece in that facing. A half-tile
		// offset widens the test: with offsetX -1 the piece also counts column tileX-1 for up and
		// down, and with offsetY -1 it also counts row tileY-1 for left and right.
		boolean match = false;
		switch (facing) {
		case 0: { // down
			// Example: a piece at (6, 4) with offsetX -1 and offsetY 0 matches down for both (6,
			// 5) and (5, 5). With offsetY -1 it matches neither, since it is mid-step vertically.
			if ((indexedEnemyPiece.tileX == x && indexedEnemyPiece.tileY + 1 == y && indexedEnemyPiece.offsetY == 0)
					|| (indexedEnemyPiece.tileX - 1 == x && indexedEnemyPiece.offsetX == -1 && indexedEnemyPiece.tileY + 1 == y
							&& indexedEnemyPiece.offsetY == 0)) {
				match = true;
			}
			break;
		}
		case 1: { // up
			if ((indexedEnemyPiece.tileX == x && indexedEnemyPiece.tileY - 1 == y && indexedEnemyPiece.offsetY == 0)
					|| (indexedEnemyPiece.tileX - 1 == x && indexedEnemyPiece.offsetX == -1 && indexedEnemyPiece.tileY - 1 == y
							&& indexedEnemyPiece.offsetY == 0)) {
				match = true;
			}
			break;
		}
		case 2: { // left
			if ((indexedEnemyPiece.tileX - 1 == x && indexedEnemyPiece.offsetX == 0 && indexedEnemyPiece.tileY == y)
					|| (indexedEnemyPiece.tileX - 1 == x && indexedEnemyPiece.offsetX == 0 && indexedEnemyPiece.tileY - 1 == y && indexedEnemyPiece.offsetY == -1)) {
				match = true;
			}
			break;
		}
		case 3: { // right
			if ((indexedEnemyPiece.tileX + 1 == x && indexedEnemyPiece.offsetX == 0 && indexedEnemyPiece.tileY == y)
					|| (indexedEnemyPiece.tileX + 1 == x && indexedEnemyPiece.offsetX == 0 && indexedEnemyPiece.tileY - 1 == y && indexedEnemyPiece.offsetY == -1)) {
				match = true;
			}
			break;
		}
		}
		return match;
	}

	// 展示被攻击效果(打击数字，各个兵种被砍动画）。
	// audioTrackID：0 普通攻击，1 特技攻击，2 范围攻击；facing 为攻击方向。
	public void triggerAttack(int audioTrackID, int kind, int facing, int x, int y) {
		// Applies one hero attack from (x, y) to every living enemy it reaches. Each struck enemy
		// gets attackDir (its knockback direction) and either state 2 with a rolled damage or
		// state 3. The kind argument goes to calcDamage and the miss rule.
		boolean hit = false;

		// Holds the outcome of the last struck enemy in array order: 1 is a hit and 2 is a
		// zero-damage miss. A state-3 miss leaves it unchanged.
		int hitcnt = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].alive == false)
				continue;
			hit = false;
			// A normal attack reaches the tile next to (x, y) and the one after, and only in the
			// facing direction.
			if (audioTrackID == 0) { // 普通攻击
				switch (facing) { // 找对应方向命中的怪物，并记住是哪个方向命中的。
				case 0: { // down
					if (occupiesTile(enemies[i], 0, x, y) || occupiesTile(enemies[i], 0, x, y + 1)) {
						enemies[i].attackDir = 0;
						hit = true;
					}
					break;
				}
				case 1: { // up
					if (occupiesTile(enemies[i], 1, x, y) || occupiesTile(enemies[i], 1, x, y - 1)) {
						enemies[i].attackDir = 1;
						hit = true;
					}
					break;
				}
				case 2: { // left
					if (occupiesTile(enemies[i], 2, x, y) || occupiesTile(enemies[i], 2, x - 1, y)) {
						enemies[i].attackDir = 2;
						hit = true;
					}
					break;
				}
				case 3: { // right
					if (occupiesTile(enemies[i], 3, x, y) || occupiesTile(enemies[i], 3, x + 1, y)) {
						enemies[i].attackDir = 3;
						hit = true;
					}
					break;
				}
				}
			} else if (audioTrackID == 1) { // 特技攻击
				// A special attack adds the two sideways tiles. An enemy matched in front is
				// knocked forward, and one matched beside is knocked sideways.
				switch (facing) {
				case 0: { // down
					if (occupiesTile(enemies[i], 0, x, y) || occupiesTile(enemies[i], 0, x, y + 1)) {
						enemies[i].attackDir = 0;
						hit = true;
					} else if (occupiesTile(enemies[i], 2, x, y)) {
						enemies[i].attackDir = 2; // left.
						hit = true;
					} else if (occupiesTile(enemies[i], 3, x, y)) {
						enemies[i].attackDir = 3; // right
						hit = true;
					}
					break;
				}
				case 1: { // up
					if (occupiesTile(enemies[i], 1, x, y) || occupiesTile(enemies[i], 1, x, y - 1)) {
						enemies[i].attackDir = 1;
						hit = true;
					} else if (occupiesTile(enemies[i], 2, x, y)) {
						enemies[i].attackDir = 2; // left.
						hit = true;
					} else if (occupiesTile(enemies[i], 3, x, y)) {
						enemies[i].attackDir = 3; // right
						hit = true;
					}
					break;
				}
				case 2: { // left
					if (occupiesTile(enemies[i], 2, x, y) || occupiesTile(enemies[i], 2, x - 1, y)) {
						enemies[i].attackDir = 2;
						hit = true;
					} else if (occupiesTile(enemies[i], 0, x, y)) {
						enemies[i].attackDir = 0; // down
						hit = true;
					} else if (occupiesTile(enemies[i], 1, x, y)) {
						enemies[i].attackDir = 1; // up
						hit = true;
					}
					break;
				}
				case 3: { // right
					if (occupiesTile(enemies[i], 3, x, y) || occupiesTile(enemies[i], 3, x + 1, y)) {
						enemies[i].attackDir = 3;
						hit = true;
					} else if (occupiesTile(enemies[i], 0, x, y)) {
						enemies[i].attackDir = 0; // down
						hit = true;
					} else if (occupiesTile(enemies[i], 1, x, y)) {
						enemies[i].attackDir = 1; // up
						hit = true;
					}
					break;
				}
				}
			} else if (audioTrackID == 2) { // 范围攻击
				// A ranged attack tests all four directions in the order down, up, left, right,
				// and the first match decides attackDir.
				if (occupiesTile(enemies[i], 0, x, y) || occupiesTile(enemies[i], 0, x, y + 1)) {
					enemies[i].attackDir = 0; // down
					hit = true;
				} else if (occupiesTile(enemies[i], 1, x, y) || occupiesTile(enemies[i], 1, x, y - 1)) {
					enemies[i].attackDir = 1; // up
					hit = true;
				} else if (occupiesTile(enemies[i], 2, x, y) || occupiesTile(enemies[i], 2, x - 1, y)) {
					enemies[i].attackDir = 2; // left
					hit = true;
				} else if (occupiesTile(enemies[i], 3, x, y) || occupiesTile(enemies[i], 3, x + 1, y)) {
					enemies[i].attackDir = 3; // right
					hit = true;
				}
			}
			if (hit) {
				// With heroType 0, kinds 3 and 6 never deal damage; they put the enemy into the
				// timed miss state instead.
				if (GameData.heroType == 0 && (kind == 3 || kind == 6)) { // MISS
					enemies[i].animCounter = 0;
					enemies[i].state = 3;
				} else {
					// A zero here means calcDamage rolled a miss, which drawEnemies shows as the
					// miss image.
					enemies[i].damageNumber = (short) calcDamage(enemies[i], kind);
					enemies[i].animCounter = 0;
					enemies[i].state = 2;
					if (enemies[i].damageNumber == 0) { // 未命中
						hitcnt = 2;
					} else {
						hitcnt = 1;
					}
				}
			}
		}
		// One sound plays per attack, chosen by hitcnt. No sound plays when nothing was hit or
		// every struck enemy went into state 3.
		if (hitcnt == 1) {
			canvas.music.playTrack(new StringBuffer().append("hit").append(DrawUtil.random(4)).toString(), false);
		} else if (hitcnt == 2) {
			canvas.music.playTrack("a_miss", false);
		}
	}

	// 计算对怪物的伤害（有无miss、是否暴击）。
	int calcDamage(Building m, int kind) {
		// 检测命中
		if (GameData.tailData[1] == 0 && (DrawUtil.random(100) > canvas.calcHit()))
			return 0;

		// 检测暴击
		int value = 0;
		// Unless tailData[1] is positive, a roll over calcHit returns 0 before any of this. That
		// early return comes before the stage-0 rule, so stage 0 can still miss.
		boolean crit = false;
		int assault = canvas.calcCrit();

		int minAttack;
		// The value from calcDefense serves as the lower bound of the roll and calcAttack as the
		// upper one.
		int defense = canvas.calcDefense(kind);
		minAttack = defense;
		int attackPower = canvas.calcAttack(kind);
		// Example: with bounds 20 and 50, the roll adds random(30) to 20.
		value = minAttack + DrawUtil.random(attackPower - minAttack);

		// A positive tailData[1] makes every hit critical. Otherwise the crit chance is a
		// 100-sided roll against calcCrit.
		if (GameData.tailData[1] > 0 || DrawUtil.random(100) <= assault)
			crit = true;
		if (crit) {
			m.showHpBar = true;
			// Example: a rolled 50 with enemy defense 14 gives 50 * 180 / 100 - 14 = 76 on a crit
			// and 36 otherwise. showHpBar is the flag drawEnemies reads to show a crit.
			value = value * 180 / 100 - computeDefense(m);
		} else {
			value -= computeDefense(m);
		}

		// Damage never drops below 1 after a hit lands, so 0 stays reserved for misses.
		if (value < 1)
			value = 1;

		if (GameData.stage == 0) // 第一战每次攻击固定20点
			value = 20;

		return value;
	}

	// 血量基数=lv^2 + lv*hpFactor + hpBase
	int computeHp(Building m) {
		// Example: a level-5 spear unit has 25 + 5 * 6 + 28 = 83 hp.
		int value = m.level * m.level + m.level * m.hpFactor + m.hpBase;
		return value;
	}

	// 攻击基数=lv + lv * indexFactor + indexFactor + lv / indexDivisor
	int computeIndex(Building m) {
		// Example: a level-5 axe unit gives 5 + 20 + 4 + 5 / 1 = 34, with integer division. For a
		// spear unit the last term is 5 / 4 = 1, for 30 in all.
		int value = m.level + m.level * m.indexFactor + m.indexFactor + m.level / m.indexDivisor;
		return value;
	}

	// 防御基数=lv / defenseDivisor + defenseBase
	int computeDefense(Building m) {
		// Example: a level-5 bow unit has 5 / 4 + 0 = 1 defense.
		int value = m.level / m.defenseDivisor + m.defenseBase;
		return value;
	}

	// 击杀奖励=3 * lv * 7
	int computeReward(Building m) {
		// Example: level 5 gives 105.
		int value = 3 * m.level * 7;
		return value;
	}

	// 绘制位于指定行的怪物、受击效果以及飞行中的箭矢
	public void drawEnemies(Graphics g, int row) {
		// Called once per screen row so enemies layer with the map rows. For each living enemy on
		// this row and inside the visible columns, it draws the parts of the current action step,
		// then any hit or miss overlay, then the enemy's arrow if that lies on this row.
		for (int j, k, l, m, n, i = 0; i < enemies.length; i++) {
			if (!enemies[i].alive)
				continue; // 跳过已死亡的怪物

			// row counts from the top of the view, so camTileY turns it into a map row. Likewise,
			// j + camTileX gives a map column.
			if (enemies[i].tileY == row + game.camTileY) {
				// 弓兵、盾兵、斧兵、矛兵
				for (j = 0; j < game.viewCols; j++) {
					if (enemies[i].tileX == j + game.camTileX) {
						// k is the first part of the current step. Step 0 starts at part 0.
						k = 0;
						// 动作帧
						if (enemies[i].kind == 1) {
							// 弓兵
							if (enemies[i].actionCounter != 0) {
								// Example: a bow unit at actionCounter 4 starts at
								// bowFrameCounts[3] + 1 = 8 and stops at bowFrameCounts[4] = 8,
								// which is one part.
								k = bowFrameCounts[enemies[i].actionCounter - 1] + 1;
							}

							for (l = k; l <= bowFrameCounts[enemies[i].actionCounter]; l++) {
								// The tile's top-left comes from the view-relative row and column,
								// plus the scroll offsets and the half-tile offset, each counted
								// in 8-pixel units. The part offsets are subtracted. Example: at
								// the view centre with no scroll and part (x 13, y 35), m = -35 +
								// 8 = -27 and n = -13, and both are then moved by the sprite
								// origin.
								m = -bowFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
								n = -bowFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
								DrawUtil.drawImage(g, bowImages[bowFrames[enemies[i].facing][l * 4 + 0]], n + (GameData.heroHealth + game.spriteOffsetX),
										m + (game.centerY + game.spriteOffsetY), 0);
							}
						} else if (enemies[i].kind == 2) {
							// 盾兵
							if (enemies[i].actionCounter != 0) {
								k = shieldFrameCounts[enemies[i].actionCounter - 1] + 1;
							}

							for (l = k; l <= shieldFrameCounts[enemies[i].actionCounter]; l++) {
								// 盾牌
								if (shieldFrames[enemies[i].facing][l * 4 + 3] == 2) {
									// Layer 2 marks a part drawn from effectImages instead of the
									// unit's own bank.
									m = -shieldFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8
											+ 8;
									n = -shieldFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, effectImages[shieldFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								} else { // 盾兵
									m = -shieldFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
									n = -shieldFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, shieldImages[shieldFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								}
							}
						} else if (enemies[i].kind == 3) {
							// 斧头兵
							if (enemies[i].actionCounter != 0) {
								k = axeFrameCounts[enemies[i].actionCounter - 1] + 1;
							}

							for (l = k; l <= axeFrameCounts[enemies[i].actionCounter]; l++) {
								// 斧子
								if (axeFrames[enemies[i].facing][l * 4 + 3] == 2) {
									m = -axeFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
									n = -axeFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, effectImages[axeFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								} else { // 斧兵
									m = -axeFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
									n = -axeFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, axeImages[axeFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								}
							}
						} else if (enemies[i].kind == 4) {
							// 矛兵
							if (enemies[i].actionCounter != 0) {
								k = spearFrameCounts[enemies[i].actionCounter - 1] + 1;
							}
							for (l = k; l <= spearFrameCounts[enemies[i].actionCounter]; l++) {
								// 矛
								if (spearFrames[enemies[i].facing][l * 4 + 3] == 2) {
									m = -spearFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
									n = -spearFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, effectImages[spearFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								} else { // 矛兵
									m = -spearFrames[enemies[i].facing][l * 4 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
									n = -spearFrames[enemies[i].facing][l * 4 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, bodyImages[spearFrames[enemies[i].facing][l * 4 + 0]],
											n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);
								}
							}
						}

						// animCounter 1..3 selects the frame at (animCounter - 1) * 3 in the
						// effect tables, taken from game.effectImages and chosen by the enemy's
						// facing, not attackDir.
						if (enemies[i].state == 2) { // target hit
							if (enemies[i].animCounter != 0) {
								// draw slashes
								// 每帧三个值：图片编号、x偏移、y偏移
								if (game.hero.action == 6) {
									// While the hero's action is 6, the specialEffects frame is
									// drawn under the normal slash.
									m = -specialEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3 + 2] - 16 * game.halfRows + 16 * row + game.offY
											* 8 + enemies[i].offsetY * 8 + 8;
									n = -specialEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8
											+ enemies[i].offsetX * 8;
									DrawUtil.drawImage(g, game.effectImages[specialEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3]],
											(GameData.heroHealth + game.spriteOffsetX) + n, (game.centerY + game.spriteOffsetY) + m, 0);
								}

								m = -attackEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8
										+ enemies[i].offsetY * 8 + 8;
								n = -attackEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8
										+ enemies[i].offsetX * 8;
								DrawUtil.drawImage(g, game.effectImages[attackEffects[enemies[i].facing][(enemies[i].animCounter - 1) * 3]],
										n + (GameData.heroHealth + game.spriteOffsetX), m + (game.centerY + game.spriteOffsetY), 0);

								// 伤害显示的基准位置
								m = -16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
								// The numbers and miss marks are placed from the tile origin
								// alone, without part offsets, and rise 5 pixels per animation
								// tick.
								n = -16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
								// draw blood/miss
								if (enemies[i].damageNumber == 0) { // miss
									// A damageNumber of 0 means a miss.
									DrawUtil.drawImage(g, game.effectImages[14], n + (GameData.heroHealth + game.spriteOffsetX),
											(game.centerY + game.spriteOffsetY) + m - 30 - enemies[i].animCounter * 5, 2);
								} else if (enemies[i].showHpBar) { // 暴击
									// showHpBar marks a crit. The first tick draws a large image
									// with a 6-pixel white band across the screen, the second tick
									// a smaller one with a 2-pixel band, and the third the smaller
									// image alone.
									if (enemies[i].animCounter == 1) {
										DrawUtil.drawImage(g, game.effectImages[17], n + (GameData.heroHealth + game.spriteOffsetX) - 47,
												(game.centerY + game.spriteOffsetY) + m - 73, 0);
										g.setColor(0xffffff);
										// The band starts at x 0 and takes its width from
										// GameData.sceneIndex.
										g.fillRect(0, (game.centerY + game.spriteOffsetY) + m - 73 + 61 - 3, GameData.sceneIndex, 6);
									} else if (enemies[i].animCounter == 2 || enemies[i].animCounter == 3) {
										DrawUtil.drawImage(g, game.effectImages[16], n + (GameData.heroHealth + game.spriteOffsetX) - 51,
												(game.centerY + game.spriteOffsetY) + m - 39, 0);
										if (enemies[i].animCounter == 2) {
											g.setColor(0xffffff);
											g.fillRect(0, (game.centerY + game.spriteOffsetY) + m - 39 + 27 - 1, GameData.sceneIndex, 2);
										}
									}
									// Crit damage uses digit set 6 with 14×16 spacing and sits 18
									// pixels higher than normal damage.
									DrawUtil.drawDigit(g, game.hudPanel.numImages[6], enemies[i].damageNumber,
											n + (GameData.heroHealth + game.spriteOffsetX) + 13,
											(game.centerY + game.spriteOffsetY) + m - 48 - enemies[i].animCounter * 5, 14, 16, 0, -1);
									DrawUtil.drawImage(g, game.effectImages[15], n + (GameData.heroHealth + game.spriteOffsetX),
											(game.centerY + game.spriteOffsetY) + m - 30 - enemies[i].animCounter * 5, 2);
								} else { // 伤害数字
									// Normal damage uses digit set 5 with 10×12 spacing.
									DrawUtil.drawDigit(g, game.hudPanel.numImages[5], enemies[i].damageNumber,
											n + (GameData.heroHealth + game.spriteOffsetX) + 13,
											(game.centerY + game.spriteOffsetY) + m - 30 - enemies[i].animCounter * 5, 10, 12, 0, -1);
								}
							}
						} else if (enemies[i].state == 3) { // 特技MISS
							if (enemies[i].animCounter != 0) {
								m = -16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
								n = -16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
								// Alternates between effect images 18 and 19 on odd and even ticks
								// for as long as the miss state lasts.
								DrawUtil.drawImage(g, game.effectImages[18 + enemies[i].animCounter % 2], n + (GameData.heroHealth + game.spriteOffsetX),
										(game.centerY + game.spriteOffsetY) + m - 46, 2);
							}
						}
					}
				}
			}

			// 如果是弓兵在发射弓箭中，则绘制之。
			if (enemies[i].alive && enemies[i].projTimer != 0) {
				// The arrow is matched against this row by its own target tile. The
				// hitEffectOffsets triple for projDir gives its image and offsets, and the owner's
				// half-tile offset is added too.
				if (enemies[i].targetY == row + game.camTileY) {
					for (j = 0; j < game.viewCols; j++) {
						if (enemies[i].targetX == j + game.camTileX) {
							m = -hitEffectOffsets[enemies[i].projDir * 3 + 2] - 16 * game.halfRows + 16 * row + game.offY * 8 + enemies[i].offsetY * 8 + 8;
							n = -hitEffectOffsets[enemies[i].projDir * 3 + 1] - 16 * game.halfCols + 16 * j + game.offX * 8 + enemies[i].offsetX * 8;
							DrawUtil.drawImage(g, effectImages[hitEffectOffsets[enemies[i].projDir * 3]], n + (GameData.heroHealth + game.spriteOffsetX),
									m + (game.centerY + game.spriteOffsetY), 0);
						}
					}
				}
			}
		}
	}
}
