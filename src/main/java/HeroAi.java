/*
 * Drives one computer-controlled hero on the town map: it walks toward the player's tile, attacks
 * or uses a skill when close, takes knockback and damage when struck, and renders its sprite parts
 * and hit effects. The owner calls tick each frame; tick runs updateAi, a state machine keyed on
 * state (0 approach, 1 attack, 2 skill, 3 being hit, 4 frozen), while strike is the entry point
 * for the player's attacks. Position is a tile pair plus a half-tile offset per axis, advanced by
 * step and tested by canMoveTo and isOccupied. Stats come from level through the small formula
 * methods, and the result of a kill is written into GameData and the TownScreen fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HeroAi
{
	GameCanvas engine;
	TownScreen world;

	/**
	 * True while the hero is alive and acting; updateAi, strike and render do nothing once it is
	 * cleared at zero hp, and tick then waits to end the fight.
	 */
	boolean idle;

	byte heroType;
	String heroName;

	/**
	 * Tile coordinates; together with offsetX/offsetY they give the drawn position in 8-pixel half
	 * tiles.
	 */
	int posX;
	int posY;
	byte state;
	byte facing;
	byte moveDir;
	/**
	 * Each is 0 or -1; -1 means the hero is halfway through a step on that axis and its body spans
	 * two tiles.
	 */
	byte offsetY;
	byte offsetX;
	/**
	 * Animation frame index into frameEnds; it is reset to 0 whenever a state starts or ends.
	 */
	byte frame;
	byte toggle;
	/**
	 * Attack cooldown: 0 allows an attack, and any other value is counted up on each attempt until
	 * it wraps to 0.
	 */
	byte idleTicks;
	/**
	 * Tick counter within state 3 (hit) and state 4 (frozen).
	 */
	byte phaseTicks;

	byte level;
	int maxHp;
	int hp;
	/**
	 * Damage rolled by the last strike; 0 marks a miss, which render shows as a miss graphic
	 * instead of digits.
	 */
	short damage;
	boolean critical;

	/**
	 * Coefficients for calcMaxHp, attackPower and defense.
	 */
	short hpFactor;
	short hpBonus;
	short skillFactor;
	short skillDivisor;
	short defenseBase;
	short defenseDivisor;

	int skillType;

	Image[] images;
	/**
	 * Cumulative last-part index per frame: frame f draws parts frameEnds[f-1]+1 through
	 * frameEnds[f], so the length is the frame count.
	 */
	byte[] frameEnds;
	/**
	 * One byte table per facing; each part is four bytes: image index, x offset, y offset, and an
	 * image-set selector (2 means effectImages).
	 */
	byte[][] frameData = new byte[4][];
	byte[] animMapA = {1, 3, 4, 6, 7, 9, 10, 11};
	byte[] animMapB = {1, 2, 3, 5, 6, 8, 9, 11, 12, 14, 15, 16, 17};
	byte[] animMapC = {0, 1, 3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	byte[] animMapD = {1, 3, 4, 5, 7, 9, 10};
	byte[] animMapE = {0, 1, 3, 5, 6, 8, 9, 10, 11, 13, 15, 16, 17};
	byte[] animMapF = {0, 1, 2, 4, 6, 8, 10, 12, 14, 15, 16};
	byte[] animMapG = {1, 3, 4, 5, 7, 9, 10, 11, 12};
	byte[] animMapH = {0, 1, 3, 5, 6, 7, 9, 12, 14, 17, 19, 21, 22, 23, 24};
	byte[] animMapI = {0, 1, 2, 4, 8, 10, 11, 12, 13, 14};
	byte[] animMapJ = {1, 3, 4, 5, 7, 8, 9};
	byte[] animMapK = {0, 1, 3, 7, 11, 15, 17, 19, 20, 21};
	byte[] animMapL = {0, 1, 2, 3, 3, 3, 3, 4, 9, 17, 25, 30, 32, 33, 34, 35};

	/**
	 * Starts at tile (14,9), active, with level five above the current town's slot value, and
	 * loads walk graphics and full hp.
	 */
	public HeroAi(TownScreen screen, GameCanvas canvas, int i, String name)
	{
		this.world = screen;
		this.engine = canvas;
		this.posX = 14;
		this.posY = 9;
		this.idle = true;

		this.heroType = 3;
		this.heroName = name;
		this.level = (byte)(GameData.slotInfo[GameData.townId] + 5);

		this.hpFactor = 80;
		this.hpBonus = 55;
		this.skillFactor = 7;
		this.skillDivisor = 5;
		this.defenseBase = 15;
		this.defenseDivisor = 1;

		loadHeroData();
	}

	/**
	 * All four hero types share the same 34 images and walk tables, and hp is refilled to the new
	 * maximum.
	 */
	public void loadHeroData() {
		switch (heroType) {
			case 0:
			case 1:
			case 2:
			case 3:
				images = new Image[34];
				engine.loadImages(images, "hero/hero_4", 0, 33, null);
				frameEnds = animMapJ;

				for (int i = 0; i < frameData.length; i++)
					frameData[i] = engine.loadBytes("/act_data/hero4_detail_" + i + ".dat");
				break;
		}

		maxHp = hp = calcMaxHp();
	}

	/**
	 * Swaps in the frame tables of the chosen skill; a skillType other than 1 or 2 leaves the
	 * current tables in place.
	 */
	void loadSkillData() {
		switch (heroType) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (skillType == 1) {
					frameEnds = animMapK;

					for (int i = 0; i < frameData.length; i++)
						frameData[i] = engine.loadBytes("/act_data/hero4_skill1_detail_" + i + ".dat");
				} else if (skillType == 2) {
					frameEnds = animMapL;

					for (int i = 0; i < frameData.length; i++)
						frameData[i] = engine.loadBytes("/act_data/hero4_skill2_detail_" + i + ".dat");
				}
				break;
		}
	}

	void unloadImages() {
		engine.releaseImages(images);
		images = null;
	}

	/**
	 * Runs the AI while active; after death it hands control back to the town screen.
	 */
	public void tick() {
		if (idle) {
			updateAi();
		} else if ((!world.levelUpPending) && (!world.hero.needsHeal) && (world.hero.action == 0)) {
			// Reached only after death, once no level-up is pending, the player needs no heal and
			// its action is 0; it resets the player's animation flags, frees the NPC layer and
			// switches the screen to phase 2, mode 3.
			world.redrawNeeded = false;
			world.hero.frame = 0;
			world.hero.comboActive = false;
			world.hero.cancelled = false;

			if (world.npcLayer != null) {
				world.npcLayer.releaseImages();
				world.npcLayer = null;
			}

			world.phase = 2;
			TownScreen.mode = 3;
			engine.music.playTrack("war_back1", true);
		}
	}

	/**
	 * Advances one tick of the state machine; states 1 and 2 return to 0 when their animation
	 * ends, and state 3 or 4 is entered only through strike.
	 */
	public void updateAi() {
		if (state == 0) {
			boolean flag2 = false;

			// Adjacent to the player: canReach has already turned the hero to face it, and an
			// attack or a skill is picked with equal odds.
			if (canReach(GameData.tileX, GameData.tileY)) {
				frame = 0;

				if (DrawUtil.random(2) == 0)
					state = 2;
				else {
					state = 1;
				}
			}
			else if ((Math.abs(GameData.tileX - posX) < 3) && (Math.abs(GameData.tileY - posY) < 3) && (DrawUtil.random(2) == 0)) {
				// Within two tiles on both axes the skill may be used from range, because a skill
				// reaches one tile further.
				frame = 0;
				state = 2;
			}
			else
			{
				flag2 = true;

				// Walks toward the player, picking at random which axis to close first; e.g. at
				// (14,9) with the player at (10,9) the rows match, so it faces 2 (left).
				if (DrawUtil.random(2) == 0) {
					if (posY != GameData.tileY) {
						if (posY > GameData.tileY)
							facing = 1;
						else
							facing = 0;
					}
					else if (posX > GameData.tileX)
						facing = 2;
					else
						facing = 3;
				}
				else if (posX != GameData.tileX) {
					if (posX > GameData.tileX)
						facing = 2;
					else
						facing = 3;
				}
				else if (posY > GameData.tileY)
					facing = 1;
				else {
					facing = 0;
				}
			}

			if (!flag2) return;
			// walk only on every other tick
			toggle = ((byte)(toggle == 0 ? 1 : 0));

			if (toggle == 1) {
				return;
			}
			int i = 0;
			int j = 0;

			// Facing 0 moves down (+y), 1 up, 2 left (-x), 3 right.
			switch (facing) {
			case 0:
				i = 0;
				j = 1;
				break;
			case 1:
				i = 0;
				j = -1;
				break;
			case 2:
				i = -1;
				j = 0;
				break;
			case 3:
				i = 1;
				j = 0;
			}

			// The step is skipped only when the world blocks the next tile and the hero is fully
			// on its tile on that axis, so a half-finished step always completes.
			if ((!world.canMove(posX, posY, i, j)) && (canMoveTo(facing, posX + i, posY + j)))
				return;
			frame = ((byte)(frame == 0 ? 1 : 0));

			// Each call moves half a tile, and walking runs on every other tick, so crossing one
			// tile takes four ticks.
			step(facing);
		}
		else if (state == 1) {
			// A nonzero cooldown sends the hero back to state 0 without attacking.
			if (idleTicks == 0)
			{
				// The first attack frame jumps from 0 to 2.
				if (frame == 0)
					frame = 2;
				else {
					boolean flag = false;
					frame = ((byte)(frame + 1));

					switch (heroType) {
					case 0:
						if ((frame == 4) || (frame == 6))
							flag = true;
						break;
					case 1:
					case 2:
					case 3:
						if (frame == 5)
							flag = true;
						break;
					}

					// Damage lands only on the hit frame and only if the player is still on the
					// tile directly in front.
					if ((flag) && (canMoveTo(facing, GameData.tileX, GameData.tileY)))
						world.hero.takeDamage(world.calcDamage(attackPower(), 0), facing, 0);
					// With the seven walk frames the attack shows frames 2 to 6 and ends when
					// frame reaches 7, before render can index past the table.
					if (frameEnds.length <= frame) {
						frame = 0;
						state = 0;
						idleTicks = 1;
					}
				}
			}
			else {
				// From 1 the counter reaches 8 and wraps to 0 after seven blocked attempts;
				// walking ticks are not counted.
				idleTicks = ((byte)(idleTicks + 1));

				if (idleTicks > 7)
					idleTicks = 0;
				state = 0;
			}
		}
		else if (state == 2) {
			if (idleTicks == 0) {
				if (frame == 0)
				{
					// The skill variant is chosen on the first frame, and its frame tables replace
					// the walk tables until the skill ends.
					skillType = 1 + DrawUtil.random(2);
					loadSkillData();
				}

				frame = ((byte)(frame + 1));
				boolean flag = false;

				// The skill reaches the adjacent tile or the next one in the same direction, e.g.
				// facing down, a player two tiles below also counts.
				if (canMoveTo(facing, GameData.tileX, GameData.tileY)) {
					flag = true;
				}
				if (!flag) {
					switch (facing) {
					case 0:
						if (canMoveTo(0, GameData.tileX, GameData.tileY - 1))
							flag = true;
						break;
					case 1:
						if (canMoveTo(1, GameData.tileX, GameData.tileY + 1))
							flag = true;
						break;
					case 2:
						if (canMoveTo(2, GameData.tileX + 1, GameData.tileY))
							flag = true;
						break;
					case 3:
						if (canMoveTo(3, GameData.tileX - 1, GameData.tileY)) {
							flag = true;
						}
					}
				}

				int i;
				int j;

				// heroType is set to 3 in the constructor and not changed in the shown code, so
				// case 3 is the branch such a hero runs.
				switch (heroType) {
				case 0:
					if (skillType == 1) {
						if (((frame != 4) && (frame != 6) && (frame != 8) && (frame != 10)) || (!flag))
							break;
						world.hero.takeDamage(world.calcDamage(attackPower(), 1), facing, 0);
					} else {
						if (skillType != 2)
							break;
						if ((frame == 7) || (frame == 9) || (frame == 11) || (frame == 12)) {
							if ((frame != 11) && (frame != 12)) {
								if (flag)
								{
									world.hero.takeDamage(world.calcDamage(attackPower(), 0), facing, 0);
								}
							}
							i = 0;
							j = 0;
							switch (moveDir) {
							case 0:
								i = 0;
								j = 1;
								break;
							case 1:
								i = 0;
								j = -1;
								break;
							case 2:
								i = -1;
								j = 0;
								break;
							case 3:
								i = 1;
								j = 0;
							}
							if (world.canMove(posX, posY, i, j))
								step(facing);
						} else
							break;
					}
					break;
				case 1:
					if (skillType == 1) {
						if (((frame != 3) && (frame != 10)) || (!flag))
							break;
						world.hero.takeDamage(world.calcDamage(attackPower(), 0), facing, 0);
					}
					else
					{
						if ((skillType != 2) || ((frame != 6) && (frame != 8)))
							break;
						if (flag)
							world.hero.takeDamage(world.calcDamage(attackPower(), 2), facing, 1);
					}
					break;
				case 2:
					if (skillType == 1) {
						if (((frame != 3) && (frame != 7) && (frame != 9) && (frame != 11)) || (!flag))
							break;
						world.hero.takeDamage(world.calcDamage(attackPower(), 1), facing, 0);
					} else {
						if ((skillType != 2) || ((frame < 3) && (frame > 7)))
							break;
						if (flag)
							world.hero.takeDamage(world.calcDamage(attackPower(), 1), facing, 1);
						i = 0;
						j = 0;
						switch (moveDir) {
						case 0:
							i = 0;
							j = 1;
							break;
						case 1:
							i = 0;
							j = -1;
							break;
						case 2:
							i = -1;
							j = 0;
							break;
						case 3:
							i = 1;
							j = 0;
						}
						if (world.canMove(posX, posY, i, j))
							step(facing);
					}
					break;
				case 3:
					// Skill 1 hits on frames 3, 5 and 7, and skill 2 on frames 8 to 11, each time
					// only when the player is within reach.
					if (skillType == 1) {
						if (((frame != 3) && (frame != 5) && (frame != 7)) || (!flag))
							break;
						world.hero.takeDamage(world.calcDamage(attackPower(), 2), facing, 1);
					}
					else
					{
						if ((skillType != 2) || (frame < 8) || (frame > 11))
							break;
						if (flag) {
							world.hero.takeDamage(world.calcDamage(attackPower(), 2), facing, 1);
						}
					}
				}

				// At the end of the skill the walk tables are reloaded, because the skill tables
				// replaced them and the walk and attack states draw from frameData and frameEnds.
				if (frameEnds.length <= frame) {
					switch (heroType)
					{
					case 0:
					case 1:
					case 2:
					case 3:
						frameEnds = animMapJ;

						for (i = 0; i < frameData.length; i++) {
							frameData[i] = engine.loadBytes("/act_data/hero4_detail_" + i + ".dat");
						}

					}

					skillType = 0;
					frame = 0;
					state = 0;
					idleTicks = 1;
				}
			}
			else {
				idleTicks = ((byte)(idleTicks + 1));

				if (idleTicks > 7)
					idleTicks = 0;
				state = 0;
			}
		}
		else if (state == 3) {
			// hit: pushed back on the first two ticks, outcome resolved after the third
			frame = 0;
			// The knockback runs in moveDir, the side strike found the hero on, not in the hero's
			// facing.
			phaseTicks = ((byte)(phaseTicks + 1));

			if ((phaseTicks == 1) || (phaseTicks == 2)) {
				int i = 0;
				int j = 0;

				switch (moveDir) {
				case 0:
					i = 0;
					j = 1;
					break;
				case 1:
					i = 0;
					j = -1;
					break;
				case 2:
					i = -1;
					j = 0;
					break;
				case 3:
					i = 1;
					j = 0;
				}

				// It pushes half a tile when the world allows, or when the hero is mid-step so the
				// half step can finish.
				if ((world.canMove(posX, posY, i, j)) || (!canMoveTo(moveDir, posX + i, posY + j)))
				{
					step(moveDir);
				}

				if (phaseTicks == 1) {
					// Damage is applied once, on the first tick, and hp is clamped at 0.
					hp -= damage;
					if (hp < 0)
						hp = 0;
				}
			}
			else if (phaseTicks > 3) {
				critical = false;
				damage = 0;
				phaseTicks = 0;

				// At zero hp the hero may leave an item (50% chance), stops acting, counts as a
				// kill, and gives the reward, doubled when tailData[0] is positive.
				if (hp == 0) {
					if (DrawUtil.random(100) < 50) {
						world.pendingItem = world.randomItemId(GameData.slotInfo[GameData.townId]);
					}
					idle = false;
					world.pendingKills++;
					// E.g. level 6 gives 3*6*7 = 126, or 252 when doubled.
					GameData.unlockCount += rewardAmount() * (GameData.tailData[0] > 0 ? 2 : 1);
					// Overflow carries over, e.g. 260 gained against a bonusB of 200 leaves 60 and
					// flags a level-up.
					if (GameData.unlockCount >= GameData.bonusB) {
						GameData.unlockCount -= GameData.bonusB;
						world.levelUpPending = true;
					}
					if (world.rewardTimer == 0)
						world.rewardTimer = 1;
				}
				else {
					state = 0;
				}
			}
		}
		else if (state == 4) {
			frame = 0;
			phaseTicks = ((byte)(phaseTicks + 1));

			// Freeze length grows with inventory[11]: with 2 the limit is 40, so the state ends on
			// tick 41.
			if (phaseTicks > 10 + GameData.inventory[11] * 15) {
				phaseTicks = 0;
				state = 0;
			}
		}
	}

	/**
	 * Reports whether the hero's body, counting the extra tile covered mid-step, is on the tile
	 * beside (j,k) in direction i; cases 1 and 2 also accept (j,k) itself.
	 */
	public boolean isOccupied(int i, int j, int k) {
		boolean flag = false;

		switch (i) {
		case 0:
			if ((posX == j) && (posY == k + 1))
				flag = true;
			else if ((posX == j + 1) && (offsetX != 0) && (posY == k + 1))
				flag = true;
			else if ((posX == j) && (posY == k + 2) && (offsetY != 0))
				flag = true;
			else if ((posX == j + 1) && (offsetX != 0) && (posY == k + 2) && (offsetY != 0)) {
				flag = true;
			}
			break;
		case 1:
			if ((posX == j) && (posY == k))
				flag = true;
			else if ((posX == j) && (posY == k - 1))
				flag = true;
			else if ((posX == j + 1) && (offsetX != 0) && (posY == k - 1)) {
				flag = true;
			}
			break;
		case 2:
			if ((posX == j) && (posY == k))
				flag = true;
			else if ((posX == j - 1) && (posY == k))
				flag = true;
			else if ((posX == j - 1) && (posY == k + 1) && (offsetY != 0)) {
				flag = true;
			}
			break;
		case 3:
			if ((posX == j + 1) && (posY == k))
				flag = true;
			else if ((posX == j + 1) && (posY == k + 1) && (offsetY != 0))
				flag = true;
			else if ((posX == j + 2) && (offsetX != 0) && (posY == k))
				flag = true;
			else if ((posX == j + 2) && (offsetX != 0) && (posY == k + 1) && (offsetY != 0)) {
				flag = true;
			}
			break;
		}

		return flag;
	}

	/**
	 * Tests all four directions; when several match, the last one wins and sets facing.
	 */
	boolean canReach(int i, int j) {
		boolean flag = false;

		for (int k = 0; k < 4; k++) {
			if (canMoveTo(k, i, j)) {
				facing = ((byte)k);
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * True when tile (j,k) is the neighbour in direction i, allowing for a half step; for up or
	 * down the hero's own axis must be at rest, e.g. facing 0 at (14,9) with offsetY 0 matches
	 * (14,10).
	 */
	public boolean canMoveTo(int i, int j, int k) {
		boolean flag = false;

		switch (i) {
		case 0:
			if (((posX == j) && (posY + 1 == k) && (offsetY == 0)) || ((posX - 1 == j) && (offsetX == -1) && (posY + 1 == k) && (offsetY == 0)))
				flag = true;
			break;
		case 1:
			if (((posX == j) && (posY - 1 == k) && (offsetY == 0)) || ((posX - 1 == j) && (offsetX == -1) && (posY - 1 == k) && (offsetY == 0)))
				flag = true;
			break;
		case 2:
			if (((posX - 1 == j) && (offsetX == 0) && (posY == k)) || ((posX - 1 == j) && (offsetX == 0) && (posY - 1 == k) && (offsetY == -1)))
				flag = true;
			break;
		case 3:
			if (((posX + 1 == j) && (offsetX == 0) && (posY == k)) || ((posX + 1 == j) && (offsetX == 0) && (posY - 1 == k) && (offsetY == -1))) {
				flag = true;
			}
			break;
		}

		return flag;
	}

	/**
	 * Two calls move one tile: going down or right the tile coordinate changes on the first half
	 * step, going up or left on the second.
	 */
	void step(int i) {
		switch (i) {
		case 0:
			if (offsetY == -1) {
				offsetY = 0;
				return;
			}
			offsetY = -1;
			posY += 1;

			break;
		case 1:
			if (offsetY == -1) {
				offsetY = 0;
				posY -= 1;

				return;
			}
			offsetY = -1;

			break;
		case 2:
			if (offsetX == -1) {
				offsetX = 0;
				posX -= 1;
				return;
			}
			offsetX = -1;

			break;
		case 3:
			if (offsetX == -1) {
				offsetX = 0;
				return;
			}
			offsetX = -1;
			posX += 1;
		}
	}

	/**
	 * Applies one player attack from tile (tx,ty) toward dir; mode sets the area searched, and the
	 * first match sets moveDir, the knockback direction.
	 */
	public void strike(int mode, int attackType, int dir, int tx, int ty) {
		if (idle) {
			int l = 0;

			int hit = 0;

			// Mode 0 checks only the line in dir, up to two tiles out.
			if (mode == 0) {
				switch (dir) {
				case 0:
					if ((isOccupied(0, tx, ty)) || (isOccupied(0, tx, ty + 1))) {
						moveDir = 0;
						hit = 1;
					}

					break;
				case 1:
					if ((isOccupied(1, tx, ty)) || (isOccupied(1, tx, ty - 1))) {
						moveDir = 1;
						hit = 1;
					}

					break;
				case 2:
					if ((isOccupied(2, tx, ty)) || (isOccupied(2, tx - 1, ty))) {
						moveDir = 2;
						hit = 1;
					}

					break;
				case 3:
					if ((isOccupied(3, tx, ty)) || (isOccupied(3, tx + 1, ty))) {
						moveDir = 3;
						hit = 1;
					}

					break;
				}
			}
			else if (mode == 1) {
				// Mode 1 checks the two-tile line in dir first, then the two sides at one tile.
				switch (dir) {
				case 0:
					if ((isOccupied(0, tx, ty)) || (isOccupied(0, tx, ty + 1))) {
						moveDir = 0;
						hit = 1;
					}
					else if (isOccupied(2, tx, ty)) {
						moveDir = 2;
						hit = 1;
					}
					else if (isOccupied(3, tx, ty)) {
						moveDir = 3;
						hit = 1;
					}

					break;
				case 1:
					if ((isOccupied(1, tx, ty)) || (isOccupied(1, tx, ty - 1))) {
						moveDir = 1;
						hit = 1;
					}
					else if (isOccupied(2, tx, ty)) {
						moveDir = 2;
						hit = 1;
					}
					else if (isOccupied(3, tx, ty)) {
						moveDir = 3;
						hit = 1;
					}

					break;
				case 2:
					if ((isOccupied(2, tx, ty)) || (isOccupied(2, tx - 1, ty))) {
						moveDir = 2;
						hit = 1;
					}
					else if (isOccupied(0, tx, ty)) {
						moveDir = 0;
						hit = 1;
					}
					else if (isOccupied(1, tx, ty)) {
						moveDir = 1;
						hit = 1;
					}

					break;
				case 3:
					if ((isOccupied(3, tx, ty)) || (isOccupied(3, tx + 1, ty))) {
						moveDir = 3;
						hit = 1;
					}
					else if (isOccupied(0, tx, ty)) {
						moveDir = 0;
						hit = 1;
					}
					else if (isOccupied(1, tx, ty)) {
						moveDir = 1;
						hit = 1;
					}

					break;
				}
			}
			else if (mode == 2) {
				// Mode 2 checks all four lines, in the order down, up, left, right.
				if ((isOccupied(0, tx, ty)) || (isOccupied(0, tx, ty + 1))) {
					moveDir = 0;
					hit = 1;
				}
				else if ((isOccupied(1, tx, ty)) || (isOccupied(1, tx, ty - 1))) {
					moveDir = 1;
					hit = 1;
				}
				else if ((isOccupied(2, tx, ty)) || (isOccupied(2, tx - 1, ty))) {
					moveDir = 2;
					hit = 1;
				}
				else if ((isOccupied(3, tx, ty)) || (isOccupied(3, tx + 1, ty))) {
					moveDir = 3;
					hit = 1;
				}
			}
			if (hit != 0) {
				// For player hero type 0, attack types 3 and 6 freeze the hero instead of damaging
				// it.
				if ((GameData.heroType == 0) && (((attackType == 3) || (attackType == 6)))) {
					phaseTicks = 0;
					state = 4;
				} else {
					damage = ((short)rollDamage(attackType));
					phaseTicks = 0;
					state = 3;

					// A zero roll is a miss and plays the miss sound; any hit is at least 1.
					if (damage == 0) {
						l = 2;
					}
					else
					{
						l = 1;
					}
				}
			}

			if (l == 1)
				engine.music.playTrack(new StringBuffer().append("hit").append(DrawUtil.random(3)).toString(), false);
			else if (l == 2)
				engine.music.playTrack("a_miss", false);
		}
	}

	/**
	 * Returns 0 on a miss, otherwise at least 1, and sets critical when the hit is critical; a
	 * positive tailData[1] skips the miss check and forces a critical.
	 */
	int rollDamage(int i)
	{
		if ((GameData.tailData[1] == 0) && (DrawUtil.random(100) > engine.calcHit())) {
			return 0;
		}

		int j;
		int k = engine.calcCrit();
		int l = 0;
		int i1 = engine.calcDefense(i);
		// Rolls from calcDefense(i) up to calcAttack(i).
		int roll = i1 + DrawUtil.random(engine.calcAttack(i) - i1);

		// A critical multiplies by 1.8 before defense: a roll of 50 against defense 21 gives 29,
		// or 90 - 21 = 69 when critical.
		if ((GameData.tailData[1] <= 0) && (DrawUtil.random(100) > k)) {
			j = roll - defense();
		}
		else {
			l = 1;
			j = roll * 180 / 100 - defense();
		}

		// A hit that defense fully absorbs still does 1, which keeps 0 free to mean a miss.
		if (j < 1) {
			j = 1;
		}

		if (l != 0)
			critical = true;
		return j;
	}

	/**
	 * E.g. level 6: 36 + 480 + 55 = 571.
	 */
	int calcMaxHp()
	{
		return level * level + level * hpFactor + hpBonus;
	}

	/**
	 * E.g. level 6: 6 + 42 + 7 + 1 = 56.
	 */
	int attackPower() {
		return level + level * skillFactor + skillFactor + level / skillDivisor;
	}

	/**
	 * Level 6 gives 21.
	 */
	int defense() {
		return defenseBase + level / defenseDivisor;
	}

	/**
	 * Kill reward, 21 per level.
	 */
	int rewardAmount() {
		return 3 * level * 7;
	}

	/**
	 * Called with screen row i; the hero is drawn only on the call for its own row, at the column
	 * matching posX.
	 */
	public void render(Graphics g, int i) {
		if (!idle) {
			return;
		}

		if (posY != i + world.camTileY) {
			return;
		}

		// For each facing, three triples (effect image, x offset, y offset), one per hit tick 1 to
		// 3.
		final short[][] offsets = {
			{ 0, 9, 13, 1, 15, 19, 2, 31, 34 },
			{ 0, 11, 42, 1, 16, 45, 2, 30, 57 },
			{ 0, 17, 25, 1, 24, 28, 2, 39, 44 },
			{ 0, -2, 26, 1, 5, 28, 2, 21, 45 }
		};

		for (int j = 0; j < world.viewCols; j++) {
			if (posX == j + world.camTileX) {
				int k = 0;

				if (frame != 0) {
					// Frame parts run from one past the previous frame's last part, e.g. frame 2
					// of the walk table draws part 4 only.
					k = frameEnds[(frame - 1)] + 1;
				}
				for (int part = k; part <= frameEnds[frame]; part++) {
					// Every image is placed from the screen anchor, minus the part offset, plus 16
					// pixels per tile and 8 per camera or hero half step.
					if (frameData[facing][(part * 4 + 3)] == 2) {
						DrawUtil.drawImage(g, world.effectImages[frameData[facing][(part * 4)]], GameData.heroHealth - frameData[facing][(part * 4 + 1)] - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - frameData[facing][(part * 4 + 2)] - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8, 0);
					}
					else
					{
						DrawUtil.drawImage(g, images[frameData[facing][(part * 4)]], GameData.heroHealth - frameData[facing][(part * 4 + 1)] - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - frameData[facing][(part * 4 + 2)] - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8, 0);
					}
				}

				// On hit ticks 1 to 3 the impact effect is drawn, plus an extra overlay when the
				// player's action is 6, then the miss mark or damage digits rise 5 pixels per
				// tick.
				if ((state == 3) && (phaseTicks != 0)) {
					if (world.hero.action == 6) {
						final short[][] special = {
							{ 5, 19, 30, 6, 11, 23, 11, 9, 23 },
							{ 5, 11, 42, 6, 16, 45, 11, 30, 57 },
							{ 5, 17, 25, 6, 24, 28, 11, 39, 44 },
							{ 5, -2, 26, 6, 5, 28, 11, 21, 45 }
						};

						DrawUtil.drawImage(g, world.effectImages[special[facing][((phaseTicks - 1) * 3)]], GameData.heroHealth - special[facing][((phaseTicks - 1) * 3 + 1)] - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - special[facing][((phaseTicks - 1) * 3 + 2)] - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8, 0);
					}

					DrawUtil.drawImage(g, world.effectImages[offsets[facing][((phaseTicks - 1) * 3)]], GameData.heroHealth - offsets[facing][((phaseTicks - 1) * 3 + 1)] - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - offsets[facing][((phaseTicks - 1) * 3 + 2)] - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8, 0);

					// Damage 0 shows the miss image instead of digits.
					if (damage == 0) {
						DrawUtil.drawImage(g, world.effectImages[14], GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 30 - phaseTicks * 5, 2);
					} else if (critical) {
						if (phaseTicks == 1)
							DrawUtil.drawImage(g, world.effectImages[17], GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8 - 47, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 73, 0);
						else if ((phaseTicks == 2) || (phaseTicks == 3)) {
							DrawUtil.drawImage(g, world.effectImages[16], GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8 - 51, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 39, 0);
						}
						DrawUtil.drawDigit(g, world.hudPanel.numImages[6], damage, GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8 + 13, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 48 - phaseTicks * 5, 14, 16, 0, -1);

						DrawUtil.drawImage(g, world.effectImages[15], GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 30 - phaseTicks * 5, 2);
					} else {
						DrawUtil.drawDigit(g, world.hudPanel.numImages[5], damage, GameData.heroHealth - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8 + 13, world.centerY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 30 - phaseTicks * 5, 10, 12, 0, -1);
					}
				} else if ((state == 4) && (phaseTicks != 0)) {
					// While frozen, images 18 and 19 alternate each tick above the hero.
					DrawUtil.drawImage(g, world.effectImages[(18 + phaseTicks % 2)], GameData.heroHealth + world.spriteOffsetX - 16 * world.halfCols + 16 * j + world.offX * 8 + offsetX * 8, world.centerY + world.spriteOffsetY - 16 * world.halfRows + 16 * i + world.offY * 8 + offsetY * 8 + 8 - 46, 2);
				}
			}
		}
	}
}
