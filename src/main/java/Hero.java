/*
 * Runs the hero each game tick. update() applies a pending type swap and any timed heal, restore
 * or return sequence, then runs the attack combo while idle or the chosen skill otherwise, and
 * finally advances a thrown projectile and its impact flash. Shared numbers such as hp, mp, rage,
 * cooldowns, cell position and hero type live in static GameData fields, and map changes go
 * through the held TownScreen. Animation is table driven: frameEnds and actionFrames are swapped
 * whenever an action starts or ends. Input arrives through destChanged(), damage through
 * takeDamage(), and the paint methods only read what update() leaves behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Protagonist: tile movement, attack resolution, type swapping, resurrection.
public class Hero {

    /**
     * Set from outside; the next update() flips GameData.heroType between 0 and 1, reloads every
     * image and table through assets() and then clears the flag.
     */
    public boolean needsSwap;
    /**
     * While idle, holds the hero for eleven update ticks during which takeDamage() ignores hits and
     * no attack runs, then asks the map for a redraw.
     */
    public boolean needsHeal;
    /**
     * Runs a 21-tick refill that costs one life and ends with hp, mp and rage at their maximums;
     * the body blinks and hits are ignored meanwhile.
     */
    public boolean needsRestore;
    /**
     * Starts an eleven-tick sequence that plays a sound at tick 4 and hides the body from tick 5,
     * then banks gained experience, resets map counters and leaves the map.
     */
    public boolean needsCasa;
    /**
     * True while the basic attack combo in attack() is running; update() keeps calling attack()
     * while this or cancelled is set and no action is active.
     */
    public boolean comboActive;
    /**
     * Acts as a buffered attack press: destChanged() sets it while idle, each hit frame in
     * attack() clears it, and a checkpoint frame continues the combo only if it was set again
     * after that hit.
     */
    public boolean cancelled;

    /**
     * Map screen whose tiles, offsets, facing and attack resolution the hero reads and writes
     * every tick.
     */
    public TownScreen game;
    /**
     * Provides image loading and release, frame-table resources, stat refresh and screen
     * switching.
     */
    public GameCanvas loader;

    /**
     * Tick index within the current action or attack combo; every path in attack() and skill()
     * that reaches frameEnds.length resets it to 0, which keeps drawSkill() inside the table.
     */
    public byte frame;
    /**
     * Tick counter shared by the heal, restore and return sequences; update() runs at most one of
     * them per tick and each resets it to 0 when done.
     */
    public byte timer;
    /**
     * Values 1 to 6 select a skill run by skill(); destChanged() sets 3 to 6 directly, and action
     * 1 can chain into action 2 through comboStep.
     */
    public byte action;          // 0 = idle
    public byte comboStep;       // 2 = chain into action 2 when action 1 ends

    /**
     * Damage taken by the last counted hit, drawn by paintDamage() and cleared when its popup
     * ends.
     */
    public short pendingDamage;
    /**
     * Popup age: takeDamage() sets 1, each paintDamage() call adds one, and the popup is cleared once
     * it passes 5.
     */
    public byte damageFrames;

    /**
     * Per-pose end index into the walkFrames records, pointing at walkEnds1 or walkEnds2 for the
     * current hero type.
     */
    public byte[] walkFrameEnds;
    /**
     * One record stream per facing, indexed by game.facing; each record is four bytes, of which
     * drawWalk() uses the first three as image index, x offset and y offset.
     */
    public byte[][] walkFrames = new byte[4][];

    /**
     * Last record index drawn for each frame of the current animation: frame k draws records
     * frameEnds[k-1]+1 through frameEnds[k], and frame 0 draws 0 through frameEnds[0].
     */
    public byte[] frameEnds;
    /**
     * Record streams per facing for the current animation, four bytes each: image index, x offset,
     * y offset, and a byte that when equal to 2 takes the image from game.effectImages instead of
     * effectImages.
     */
    public byte[][] actionFrames = new byte[4][];

    /**
     * Current projectile tile; skill() copies the hero cell here at launch and fluctuation() steps
     * it one tile per tick.
     */
    public int tileX, tileY;
    /**
     * Projectile travel direction, copied from game.facing at launch: 0 raises tileY, 1 lowers it,
     * 2 lowers tileX and 3 raises it.
     */
    public byte direction;
    /**
     * Projectile age: 0 means none in flight, a launch sets 1, and update() calls fluctuation()
     * while it is nonzero.
     */
    public byte moveTimer;

    /**
     * Impact effect age: 0 is off, fluctuation() sets 1 on impact, update() advances it each tick
     * and returns it to 0 after 5; drawProjectile() draws only at 2 to 4.
     */
    public int hitFlash;
    /**
     * Tile where the projectile last struck, which drawProjectile() uses as the anchor for its
     * effects.
     */
    public int lastTileX, lastTileY;

    /**
     * Sixteen images used for walking poses, loaded per hero type by assets().
     */
    public Image[] charImages = new Image[16];
    /**
     * Images for action records; hero type 0 fills indices 0 to 79 and type 1 fills 0 to 77.
     */
    public Image[] effectImages = new Image[80];

    /**
     * Walk table for type 0: pose p draws records walkEnds1[p-1]+1 through walkEnds1[p], so two
     * records per pose except pose 0; pose 2 draws records 4 and 5.
     */
    public byte[] walkEnds1 =
            {1, 3, 5, 7};

    /**
     * Default table for type 0, set by assets() and restored after every skill; the attack combo
     * also runs on it, so a full type 0 combo ends when frame reaches its length of 22.
     */
    public byte[] idleEnds1 =
            {0, 1, 3, 5, 6, 8, 10, 11, 12, 13, 14, 16, 18, 19, 20, 21,
                    22, 24, 26, 27, 28, 29};

    // Mana cost per skill, five entries per hero type
    public byte[] skillCosts =
            {5, 5, 10, 20, 25, 8, 5, 15, 20, 25};

    /**
     * Action 1 table for type 0: one record per frame, so frame k draws only record k of
     * attackFrames1 and the action finishes at frame 4.
     */
    public byte[] attackIdx1 = {0, 1, 2, 3};

    /**
     * Action 1 records for type 0, one 16-byte row per facing holding four records; enterSkill()
     * hands these rows to actionFrames by reference instead of reading a resource.
     */
    public byte[][] attackFrames1 =
            {
                    {7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3},
                    {15, 16, 34, 3, 15, 16, 34, 3, 15, 16, 34, 3, 15, 16, 34, 3},
                    {23, 12, 33, 3, 23, 12, 33, 3, 23, 12, 33, 3, 23, 12, 33, 3},
                    {31, 12, 32, 3, 31, 12, 32, 3, 31, 12, 32, 3, 31, 12, 32, 3}
            };

    /**
     * Action 2 table for type 0; its length of 4 makes skill() finish action 2 at frame 4.
     */
    public byte[] skill2Ends1 =
            {1, 3, 4, 5};

    /**
     * Action 3 table for type 0; twelve entries, so the animation ends at frame 12 while the
     * projectile launched at frame 5 keeps flying.
     */
    public byte[] skill3Ends1 =
            {0, 3, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Action 4 table for type 0, ending the action at frame 11.
     */
    public byte[] skill4Ends1 =
            {0, 1, 2, 3, 5, 7, 9, 11, 12, 13, 14};

    /**
     * Action 5 table for type 0, ending the action at frame 15.
     */
    public byte[] skill5Ends1 =
            {0, 2, 4, 5, 6, 7, 9, 11, 16, 25, 34, 40, 44, 46, 47};

    /**
     * Action 6 table for type 0; with 43 entries it is the longest type 0 action and covers the
     * hits at frames 13 through 40.
     */
    public byte[] skill6Ends1 =
            {0, 1, 3, 5, 7, 8, 10, 12, 14, 15, 17, 19, 20, 22, 24, 25,
                    27, 29, 30, 31, 33, 35, 36, 37, 38, 40, 42, 43, 44, 45,
                    46, 47, 48, 49, 51, 53, 55, 62, 73, 83, 87, 88, 89};

    /**
     * Walk table for type 1, with the same two-records-per-pose layout as walkEnds1.
     */
    public byte[] walkEnds2 =
            {1, 3, 5, 7};

    /**
     * Default table for type 1; its length of 27 is where the type 1 attack combo ends.
     */
    public byte[] idleEnds2 =
            {0, 1, 2, 4, 6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 22,
                    23, 24, 25, 26, 30, 33, 36, 39, 41, 42};

    /**
     * Action 1 table for type 1, one record per frame over four frames.
     */
    public byte[] attackIdx2 = {0, 1, 2, 3};

    /**
     * Action 1 records for type 1, one row of four records per facing, shared by reference with
     * actionFrames.
     */
    public byte[][] attackFrames2 =
            {
                    {1, 22, 38, 3, 1, 22, 38, 3, 1, 22, 38, 3, 1, 22, 38, 3},
                    {7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3},
                    {13, 16, 30, 3, 13, 16, 30, 3, 13, 16, 30, 3, 13, 16, 30, 3},
                    {19, 27, 30, 3, 19, 27, 30, 3, 19, 27, 30, 3, 19, 27, 30, 3}
            };

    /**
     * Action 2 table for type 1, ending the action at frame 4.
     */
    public byte[] skill2Ends2 =
            {1, 5, 7, 8};

    /**
     * Action 3 table for type 1, ending the action at frame 20.
     */
    public byte[] skill3Ends2 =
            {0, 1, 4, 7, 8, 9, 10, 13, 17, 21, 26, 30, 33, 34, 35, 38,
                    43, 45, 46, 47};

    /**
     * Action 4 table for type 1: one record per frame, ending at frame 12.
     */
    public byte[] skill4Ends2 =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Action 5 table for type 1, ending the action at frame 14.
     */
    public byte[] skill5Ends2 =
            {0, 2, 4, 5, 9, 12, 19, 27, 35, 43, 46, 50, 52, 53};

    /**
     * Action 6 table for type 1, ending the action at frame 34 after the projectile launches and
     * the hits at 28 to 32.
     */
    public byte[] skill6Ends2 =
            {0, 1, 3, 5, 7, 8, 10, 12, 14, 15, 17, 19, 20, 23, 25, 26,
                    27, 30, 32, 33, 34, 37, 39, 40, 41, 42, 43, 44, 45,
                    48, 54, 58, 59, 60};

    public int auraFrame;   // cycles cooldown slot for the aura draw

    /**
     * Needs GameData.heroType set beforehand, since assets() loads the tables for that type right
     * away.
     */
    public Hero(TownScreen game, GameCanvas loader) {
        auraFrame = 0;
        this.game = game;
        this.loader = loader;
        assets();
    }

    /**
     * Loads images and tables for the current hero type, replacing any earlier set, and leaves
     * frameEnds and actionFrames on the default animation.
     */
    public void assets() {
        // A non-null first image means an earlier load exists, as on a type swap, so both image
        // sets are released before loading again.
        if (charImages[0] != null) {
            loader.releaseImages(charImages);
            loader.releaseImages(effectImages);
        }

        // Only hero types 0 and 1 are handled; each branch loads body and effect images, four walk
        // streams and four default action streams.
        if (GameData.heroType == 0) {
            loader.loadImages(charImages, "char/" + "char" + "_1", 0, 15, null);
            loader.loadImages(effectImages, "char/" + "A" + "char" + "_1", 0, 79, null);
            walkFrameEnds = walkEnds1;

            for (int i = 0; i < walkFrames.length; i++) {
                walkFrames[i] = loader.loadBytes("/act_data/" + "walk_detail" + "_" + i + "_1.dat");
            }

            frameEnds = idleEnds1;

            for (int i = 0; i < actionFrames.length; i++) {
                actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
            }
        } else if (GameData.heroType == 1) {
            loader.loadImages(charImages, "char/" + "char" + "_2", 0, 15, null);
            loader.loadImages(effectImages, "char/" + "A" + "char" + "_2", 0, 77, null);
            walkFrameEnds = walkEnds2;

            for (int i = 0; i < walkFrames.length; i++) {
                walkFrames[i] = loader.loadBytes("/act_data/walk" + "_detail" + "_" + i + "_2.dat");
            }

            frameEnds = idleEnds2;

            for (int i = 0; i < actionFrames.length; i++) {
                actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
            }
        }

        // Stats can change with the hero type, so current hp, mp and rage are clamped to the
        // refreshed maximums; hp 250 under a new maxHp of 200 becomes 200.
        loader.recalcStats();

        if (GameData.bestScore > GameData.bonusA) {
            GameData.bestScore = GameData.bonusA;
        }

        if (GameData.clearCount > GameData.timerA) {
            GameData.clearCount = GameData.timerA;
        }

        if (GameData.experience > GameData.timerB) {
            GameData.experience = GameData.timerB;
        }
    }

    /**
     * Drops every image and table; the hero cannot be reloaded afterwards, because assets() reads
     * charImages[0] and charImages is now null.
     */
    public void releaseAssets() {
        loader.releaseImages(charImages);
        loader.releaseImages(effectImages);
        effectImages = null;
        charImages = null;
        walkFrameEnds = null;
        walkFrames = null;
        frameEnds = null;
        actionFrames = null;
    }

    /**
     * Pays for the action about to start and installs its tables; returns false and puts the hero
     * back to idle at frame 0 when the cost cannot be paid.
     */
    public boolean enterSkill() {
        // Action 6 is paid in rage, not mp: it runs only when takeDamage() has set game.showHint to
        // 1, and then empties rage and clears that state.
        if (action == 6) {
            if (game.showHint != 1) {
                restoreIdleTables();
                frame = 0;
                action = 0;
                return false;
            }
            GameData.experience = 0;
            game.showHint = 0;
        } else if (GameData.clearCount - skillCosts[GameData.heroType * 5 + action - 1] < 0) {
            restoreIdleTables();
            frame = 0;
            action = 0;
            return false;
        } else {
            GameData.clearCount -= skillCosts[GameData.heroType * 5 + action - 1];
        }

        // Action 1 reuses the built-in attackFrames rows while actions 2 to 6 read four per-facing
        // streams; frameEnds is set to the matching table so frame count and records stay in step.
        if (GameData.heroType == 0) {
            switch (action) {
                case 1:
                    frameEnds = attackIdx1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = attackFrames1[i];
                    }
                    break;
                case 2:
                    frameEnds = skill2Ends1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill2" + "_detail" + "_" + i + "_1.dat");
                    }
                    break;
                case 3:
                    frameEnds = skill3Ends1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill3" + "_detail" + "_" + i + "_1.dat");
                    }
                    break;
                case 4:
                    frameEnds = skill4Ends1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill4" + "_detail" + "_" + i + "_1.dat");
                    }
                    break;
                case 5:
                    frameEnds = skill5Ends1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill5" + "_detail" + "_" + i + "_1.dat");
                    }
                    break;
                case 6:
                    frameEnds = skill6Ends1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill6" + "_detail" + "_" + i + "_1.dat");
                    }
                    break;
                default:
                    break;
            }
        } else if (GameData.heroType == 1) {
            switch (action) {
                case 1:
                    frameEnds = attackIdx2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = attackFrames2[i];
                    }
                    break;
                case 2:
                    frameEnds = skill2Ends2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill2" + "_detail" + "_" + i + "_2.dat");
                    }
                    break;
                case 3:
                    frameEnds = skill3Ends2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill3" + "_detail" + "_" + i + "_2.dat");
                    }
                    break;
                case 4:
                    frameEnds = skill4Ends2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill4" + "_detail" + "_" + i + "_2.dat");
                    }
                    break;
                case 5:
                    frameEnds = skill5Ends2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill5" + "_detail" + "_" + i + "_2.dat");
                    }
                    break;
                case 6:
                    frameEnds = skill6Ends2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "skill6" + "_detail" + "_" + i + "_2.dat");
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    // Puts the default tables for the current hero type back in place.
    private void restoreIdleTables() {
        frameEnds = GameData.heroType == 0 ? idleEnds1 : idleEnds2;
        for (int i = 0; i < actionFrames.length; i++) {
            actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + (GameData.heroType == 0 ? "_1.dat" : "_2.dat"));
        }
    }

    /**
     * One game tick for the hero; the order is swap, then sequence, combo or skill, then
     * projectile, then impact flash.
     */
    public void update() {
        // The swap comes first so that the rest of this tick already uses the new type's tables
        // and stats.
        if (needsSwap) {
            GameData.heroType = (byte) (GameData.heroType == 0 ? 1 : 0);

            // The same currentSkill test gates the dash sound in skill().
            if (GameData.area != 0 && GameData.area != 6) {
                GameCanvas.music.playTrack("skill6", false);
            }

            assets();
            needsSwap = false;
        }

        // Sequences advance only while no action runs, and they take priority in the order heal,
        // restore, return, then the attack combo.
        if (action == 0) {
            if (needsHeal) {
                timer++;

                if (timer > 10) {
                    needsHeal = false;
                    timer = 0;
                    game.redrawNeeded = true;
                }
            } else if (needsRestore) {
                timer++;
                // Adds a twentieth of maxHp each tick, e.g. 10 per tick with maxHp 200; the
                // sequence ends at tick 21 and sets every stat to its maximum regardless of the
                // running total.
                GameData.bestScore += GameData.bonusA / 20;

                if (timer > 20) {
                    needsRestore = false;
                    timer = 0;
                    // Each completed restore costs one life.
                    GameData.lives--;
                    GameData.bestScore = GameData.bonusA;
                    GameData.clearCount = GameData.timerA;
                    GameData.experience = GameData.timerB;
                    game.redrawNeeded = true;
                }
            } else if (needsCasa) {
                timer++;

                if (timer == 4) {
                    GameCanvas.music.playTrack("back_vill", false);
                } else if (timer > 10) {
                    needsCasa = false;
                    timer = 0;
                    game.warType = 0;
                    game.officerName = "";
                    game.warPhase = 0;
                    GameData.area = 0;
                    GameData.townId = GameData.flagB;
                    // Gained experience is added to the total before the map counter is zeroed on
                    // the following lines; swapping these steps would lose it.
                    GameData.score += game.killCount;
                    GameData.missionState = 0;
                    game.killCount = 0;
                    game.pendingKills = 0;
                    game.rewardTimer = 0;
                    // With loader.attackPending set the canvas switches to screen 3; otherwise only
                    // TownScreen.mode changes to 1 and a redraw is requested.
                    if (loader.attackPending) {

                        loader.setState((short)3);
                    } else {

                        TownScreen.mode =1;
                        game.redrawNeeded = true;
                    }

                    // Returning here skips the projectile and flash updates for this tick.
                    return;
                }
            } else if (comboActive || cancelled) {

                // A press from destChanged() while idle sets cancelled, which starts the combo
                // here on the next tick.
                attack();
            }
        } else {

            // Any nonzero action goes through skill(), including its frame 0 where the action is
            // paid for.
            skill();
        }

        // The projectile moves independently of the animation, so it keeps flying after the skill
        // that launched it has ended.
        if (moveTimer != 0) {

            fluctuation();
        }

        // Runs after fluctuation(), so an impact that sets hitFlash to 1 shows as 2 by paint time
        // and drawProjectile() draws its first step at once.
        if (hitFlash != 0) {
            hitFlash++;

            if (hitFlash > 5) {
                hitFlash = 0;
            }
        }
    }

    /**
     * Keys 49, 51, 55 and 57 set actions 3 to 6 at frame 0, even over a running action, and the
     * next skill() call pays for the new one. Keys -5 and 53 only matter while idle, where they
     * set cancelled to start or extend the combo.
     */
    public void destChanged(int keyCode) {
        if (keyCode != -5 && keyCode != 53) {
            if (keyCode == 49) {
                frame = 0;
                action = 3;
            } else if (keyCode == 51) {
                frame = 0;
                action = 4;
            } else if (keyCode == 55) {
                frame = 0;
                action = 5;
            } else if (keyCode == 57) {
                frame = 0;
                action = 6;
            }
        } else if (action == 0) {

            cancelled = true;
        }
    }

    /**
     * Advances the basic attack combo one frame while action is 0, using the default tables;
     * presses buffered in cancelled decide how far it runs.
     */
    public void attack() {
        // Frame 0 starts a combo: comboActive keeps update() calling here and the press that started
        // it is consumed.
        if (frame == 0) {
            comboActive = true;
            cancelled = false;
        }

        // The facing cell is tested before frame advances, so tileState reflects the start of this
        // tick.
        byte tileState = game.checkTile(game.facing, GameData.tileX, GameData.tileY);
        frame++;

        if (GameData.heroType == 0) {
            // Type 0 combo: hits at frames 2, 5 and 11 each consume a buffered press, and
            // checkpoints at 4, 10 and 16 end it unless a press came after the last hit. One press
            // plays frames 1 to 4; pressing again after frame 2 carries it to frame 10.
            if (frame == 2 || frame == 11) {

                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 0);
                // setTileCell is only touched when the facing cell reports 0 or 3; the hits
                // alternate between value 1 and value 0.
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 1);
                }

                if (cancelled) {
                    cancelled = false;
                }
            } else if (frame == 5) {

                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 0);
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 0);
                }
                // Zeroing the scroll and nudge offsets puts the drawing back on the hero's cell;
                // every path that ends a combo does the same.
                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                if (cancelled) {
                    cancelled = false;
                }
            } else if (frame == 17) {
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 0);
                }

                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                game.spriteOffsetX = 3;
                game.spriteOffsetY = 3;
                // The finisher passes 1 as applyAttack's fourth argument and starts a three-frame
                // shake of +3, then -3, then 0 at frame 19; without the last step every later draw
                // would stay shifted.
                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 0);
            } else if (frame == 18) {
                game.spriteOffsetX = -3;
                game.spriteOffsetY = -3;
            } else if (frame == 19) {
                game.spriteOffsetX = 0;
                game.spriteOffsetY = 0;
            } else if (frame == 4 || frame == 10 || frame == 16) {
                // At the last checkpoint slotFlags[2] decides: when it is 0 the combo ends here
                // and any buffered press is dropped, so the finisher at frame 17 needs that flag
                // set.
                if (frame == 16 && GameData.inventory[2] == 0) {
                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    frame = 0;
                    comboActive = false;
                    cancelled = false;
                } else if (!cancelled) {
                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    frame = 0;
                    comboActive = false;
                }
            } else if (frameEnds.length <= frame) {
                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                frame = 0;
                comboActive = false;
                cancelled = false;
            }
        } else if (GameData.heroType == 1) {
            // Type 1 follows the same pattern six frames apart: hits at 3, 9 and 15, checkpoints
            // at 8, 14 and 20 with the last gated by slotFlags[3], a finisher with shake at 21 to
            // 23, and the end at 27.
            if (frame == 3) {

                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 0);
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 1);
                }

                if (cancelled) {
                    cancelled = false;
                }
            } else if (frame == 9) {

                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 0);
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 0);
                }
                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                if (cancelled) {

                    cancelled = false;
                }
            } else if (frame == 15) {
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 1);
                }

                if (cancelled) {
                    cancelled = false;
                }

                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 0);
            } else if (frame == 21) {
                if ((tileState == 0) || (tileState == 3)) {
                    game.setTileCell(game.facing, 0);
                }

                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                game.spriteOffsetX = 3;
                game.spriteOffsetY = 3;
                game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 0);
            } else if (frame == 22) {
                game.spriteOffsetX = -3;
                game.spriteOffsetY = -3;
            } else if (frame == 23) {
                game.spriteOffsetX = 0;
                game.spriteOffsetY = 0;
            } else if (frame == 8 || frame == 14 || frame == 20) {
                if (frame == 20 && GameData.inventory[3] == 0) {
                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    frame = 0;
                    comboActive = false;
                    cancelled = false;
                } else if (!cancelled) {
                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    frame = 0;
                    comboActive = false;
                }
            } else if (frameEnds.length <= frame) {
                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
                frame = 0;
                comboActive = false;
                cancelled = false;
            }
        }
    }

    /**
     * Advances the current skill one frame, firing its sounds, hits and shakes at fixed frame
     * numbers.
     */
    public void skill() {
        // Frame 0 ends any running combo and pays for the action; when enterSkill() fails the hero
        // is already idle, so nothing else runs.
        if (frame == 0) {
            comboActive = false;
            cancelled = false;
            if (!enterSkill()) {
                return;
            }
        }

        // Read before frame advances, as in attack().
        byte tileState = game.checkTile(game.facing, GameData.tileX, GameData.tileY);
        frame++;

        // In each case, once frame reaches frameEnds.length the default tables are reloaded and
        // the hero goes idle; every listed effect frame is below that length, so the end test is
        // reached as frame keeps climbing.
        if (GameData.heroType == 0) {
            if (action == 1) {
                // The dash sound needs currentSkill to be neither 0 nor 6; when it is, frame 1
                // simply passes with no effect.
                if (frame == 1 && (GameData.area != 0 && GameData.area != 6)) {
                    GameCanvas.music.playTrack("dash", false);
                } else if (frame == 2) {

                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                } else if (frame == 3) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }
                } else if (frame >= frameEnds.length) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    // With comboStep 2, action 2 follows directly: its frame 0 on the next tick
                    // makes enterSkill() charge for it and load its tables. Otherwise the default
                    // tables come back.
                    if (comboStep == 2) {
                        frame = 0;
                        action = 2;
                        comboStep = 0;
                    } else {
                        frameEnds = idleEnds1;
                        for (int i = 0; i < actionFrames.length; i++) {
                            actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                        }

                        frame = 0;
                        action = 0;
                    }
                }
            } else if (action == 2) {
                // Action 2 strikes on frames 1 and 2 with the same arguments, toggling the facing
                // cell between 0 and 1 and restoring it to 0 at frame 3.
                if (frame == 1) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 1);
                } else if (frame == 2) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 1);
                } else if (frame == 3) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 3) {
                // Type 0 action 3 throws the projectile at frame 5 after its sound at frame 4.
                if (frame == 4) {
                    GameCanvas.music.playTrack("a0_skill1", false);
                } else if (frame == 5) {
                    // Launching copies the hero cell and facing; moveTimer 1 makes update() call
                    // fluctuation() from the next step on, independent of the animation, which
                    // ends at frame 12.
                    direction = game.facing;
                    tileX = GameData.tileX;
                    tileY = GameData.tileY;
                    moveTimer = 1;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 4) {

                // Single heavy hit at frame 7 with a shake over frames 7 to 9 that returns the
                // offsets to 0.
                if (frame == 5) {
                    GameCanvas.music.playTrack("ch_ham", false);
                } else if (frame == 7) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 3);
                } else if (frame == 8) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;
                } else if (frame == 9) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 5) {
                // Three hits on frames 8, 9 and 10 with an alternating shake that settles to 0 at
                // frame 12.
                if (frame == 2) {
                    GameCanvas.music.playTrack("back_vill", false);
                } else if (frame == 8) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 4);
                    GameCanvas.music.playTrack("boom", false);
                } else if (frame == 9) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 4);
                } else if (frame == 10) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 4);
                    GameCanvas.music.playTrack("boom", false);
                } else if (frame == 11) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;
                } else if (frame == 12) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 6) {
                // Sounds at frames 2, 6 and 9, alternating hits at 13, 16, 20 and 25, a shaken
                // double hit at 36 and 37 that settles at 38, and a last hit with fifth argument 6
                // at frame 40.
                if (frame == 2 || frame == 6) {
                    GameCanvas.music.playTrack("skill6", false);
                } else if (frame == 9) {
                    GameCanvas.music.playTrack("ch_ham", false);
                } else if (frame == 13 || frame == 20) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 5);
                } else if (frame == 16 || frame == 25) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 5);
                } else if (frame == 36) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 5);
                    GameCanvas.music.playTrack("boom", false);
                } else if (frame == 37) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 5);
                } else if (frame == 38) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                    GameCanvas.music.playTrack("boom", false);
                } else if (frame == 40) {

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 6);
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds1;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_1.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            }
        } else if (GameData.heroType == 1) {
            // Type 1 actions mirror the type 0 structure with their own frame numbers and the type
            // 1 default tables.
            if (action == 1) {
                if (frame == 1 && (GameData.area != 0 && GameData.area != 6)) {
                    GameCanvas.music.playTrack("dash", false);
                } else if (frame == 2) {

                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                } else if (frame == 3) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }
                } else if (frame >= frameEnds.length) {

                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    if (comboStep == 2) {
                        frame = 0;
                        action = 2;
                        comboStep = 0;
                    } else {
                        frameEnds = idleEnds2;
                        for (int i = 0; i < actionFrames.length; i++) {
                            actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                        }

                        frame = 0;
                        action = 0;
                    }
                }
            } else if (action == 2) {
                if (frame == 1) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 1);
                } else if (frame == 2) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 1);
                } else if (frame == 3) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 3) {
                // Type 1 action 3 is a melee flurry: strikes at frames 2, 7, 9, 11, 15 and 16,
                // then a shake that settles to 0 at frame 18.
                if (frame == 2) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 2);
                } else if (frame == 7 || frame == 15) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 2);
                } else if (frame == 9 || frame == 11) {
                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 2);
                } else if (frame == 16) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 1);
                    }

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 0, 2);
                } else if (frame == 17) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                } else if (frame == 18) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 4) {

                // Strikes on frames 4 and 6 while the offsets alternate -3 and +3 from frame 4 to
                // 7, settling at 8.
                if (frame == 4 || frame == 6) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 2, 3);
                } else if (frame == 5 || frame == 7) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;
                } else if (frame == 8) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 5) {
                // Sound at frame 4, then strikes with a boom on frames 6 and 8 and a shake that
                // settles at frame 10.
                if (frame == 4) {
                    GameCanvas.music.playTrack("a0_skill1", false);
                } else if (frame == 6 || frame == 8) {
                    game.spriteOffsetX = 3;
                    game.spriteOffsetY = 3;

                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 4);
                    GameCanvas.music.playTrack("boom", false);
                } else if (frame == 7 || frame == 9) {
                    game.spriteOffsetX = -3;
                    game.spriteOffsetY = -3;
                } else if (frame == 10) {
                    game.spriteOffsetX = 0;
                    game.spriteOffsetY = 0;
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            } else if (action == 6) {
                // The sound checks form their own if chain, so they never block the launch, hit or
                // end tests below.
                if (frame == 2 || frame == 6) {
                    GameCanvas.music.playTrack("skill6", false);
                } else if (frame == 9) {
                    GameCanvas.music.playTrack("ch_ham", false);
                }
                // Frames 14, 18 and 22 each relaunch the projectile from the hero's cell,
                // replacing one still in flight; under action 6, fluctuation() lets it step three
                // times before it strikes.
                if (frame == 14 || frame == 18 || frame == 22) {
                    direction = game.facing;
                    tileX = GameData.tileX;
                    tileY = GameData.tileY;
                    moveTimer = 1;
                } else if (frame == 28 || frame == 29 || frame == 30 || frame == 31 || frame == 32) {
                    if ((tileState == 0) || (tileState == 3)) {
                        game.setTileCell(game.facing, 0);
                    }

                    game.offX = 0;
                    game.offY = 0;
                    game.nudgeX = 0;
                    game.nudgeY = 0;
                    game.applyAttack(game.facing, GameData.tileX, GameData.tileY, 1, 5);
                    if (frame == 28 || frame == 30) {
                        game.spriteOffsetX = -3;
                        game.spriteOffsetY = -3;
                        GameCanvas.music.playTrack("boom", false);
                    } else if (frame == 29 || frame == 31) {
                        game.spriteOffsetX = 3;
                        game.spriteOffsetY = 3;
                    } else if (frame == 32) {
                        game.spriteOffsetX = 0;
                        game.spriteOffsetY = 0;
                    }
                } else if (frame >= frameEnds.length) {
                    frameEnds = idleEnds2;
                    for (int i = 0; i < actionFrames.length; i++) {
                        actionFrames[i] = loader.loadBytes("/act_data/" + "detail" + "_" + i + "_2.dat");
                    }

                    frame = 0;
                    action = 0;
                }
            }
        }
    }

    // Advances the thrown projectile one tile per tick until it hits something or runs out
    public void fluctuation() {
        // moveTimer counts calls since launch and is 2 during the first one; the range checks
        // below read it.
        moveTimer++;

        // A tile blocked by hazards, or for which blockers.find returns an object, ends the flight
        // with an attack there; type 0 passes 2 and type 1 passes 0 as the fourth argument.
        if (game.heroAi != null && game.heroAi.isOccupied(direction, tileX, tileY)
                || game.npcLayer != null && game.npcLayer.buildingAt(direction, tileX, tileY) != null) {
            if (GameData.heroType == 0) {
                game.applyAttack(direction, tileX, tileY, 2, 1);
            } else if (GameData.heroType == 1) {
                game.applyAttack(direction, tileX, tileY, 0, 1);
            }

            lastTileX = tileX;
            lastTileY = tileY;
            moveTimer = 0;
            hitFlash = 1;
        } else if ((action == 3) && (moveTimer > 6) || (action == 6) && (moveTimer > 4)) {
            if (GameData.heroType == 0) {
                game.applyAttack(direction, tileX, tileY, 2, 1);
            } else if (GameData.heroType == 1) {
                game.applyAttack(direction, tileX, tileY, 0, 1);
            }

            lastTileX = tileX;
            lastTileY = tileY;
            moveTimer = 0;
            hitFlash = 1;
        } else {
            // Moves one tile in the travel direction; the new tile is tested on the next call.
            switch (direction) {
                case 0:
                    tileY++;
                    break;
                case 1:
                    tileY--;
                    break;
                case 2:
                    tileX--;
                    break;
                case 3:
                    tileX++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies an incoming hit: damage, rage build-up, death detection and the damage popup.
     */
    public void takeDamage(short damage, int hitDirection, int resetPose) {
        // Hits are ignored while cooldowns[2] is positive, during any heal, restore or return
        // sequence, and throughout action 6.
        if ((GameData.tailData[2] > 0) || (needsHeal) || (needsRestore) || (needsCasa) || (action == 6)) {
            return;
        }

        // With resetPose 1 the cell in the hit direction is set to 0 when checkTile reports 0 or
        // 3, and the drawing offsets are zeroed as when an attack ends.
        if (resetPose == 1) {
            byte tileState = game.checkTile((byte) hitDirection, GameData.tileX, GameData.tileY);

            if ((tileState == 0) || (tileState == 3)) {
                game.setTileCell(hitDirection, 0);
                game.offX = 0;
                game.offY = 0;
                game.nudgeX = 0;
                game.nudgeY = 0;
            }
        }

        damageFrames = 1;

        // Damage is raised to at least 1, then zeroed entirely while GameData.stage is 0; an
        // incoming 0 becomes 1, and any amount becomes 0 at stage 0.
        if (damage < 1) {
            damage = 1;
        }

        if (GameData.stage == 0) {
            damage = 0;
        }

        pendingDamage = damage;
        GameData.bestScore -= damage;

        // Each counted hit adds one rage; passing 99 holds rage at 100 and sets game.showHint to
        // 1, which is what lets enterSkill() start action 6. While deathState is nonzero no rage
        // is added.
        if (action != 6 && game.showHint == 0) {
            GameData.experience++;
            if (GameData.experience > 99) {
                game.showHint = 1;
                GameData.experience = 100;
            }
        }

        // Only a negative result is clamped and marks the hero dead; hp landing exactly on 0 takes
        // the resume branch.
        if (GameData.bestScore < 0) {
            GameData.bestScore = 0;
            game.returnPending = true;
            GameCanvas.music.playTrack("char_die", false);
        } else {
            GameCanvas.music.update();
        }
    }

    /**
     * Draws the walking body for game.walkFrame, with the cooldown aura behind it and the damage
     * popup on top.
     */
    public void drawWalk(Graphics graphics) {
        if (TownScreen.mode != 3 && TownScreen.mode != 4) {
            if ((GameData.tailData[0] > 0) || (GameData.tailData[1] > 0) || (GameData.tailData[2] > 0)
                    || (GameData.tailData[3] > 0)) {
                paintAura(graphics);
            }
        }

        int startFrame = 0;

        // Pose p draws from one past the previous pose's end through walkFrameEnds[p]; with
        // walkEnds1, pose 1 draws records 2 and 3.
        if (game.walkFrame != 0) {
            startFrame = walkFrameEnds[game.walkFrame - 1] + 1;
        }

        for (int i = startFrame; i <= walkFrameEnds[game.walkFrame]; i++) {

            // x is camera x plus the shake offset, minus the record's x offset, plus 16 per tile
            // offset and 8 per nudge step; y is built the same way plus 8.
            DrawUtil.drawImage(
                    graphics,
                    charImages[walkFrames[game.facing][i * 4]],
                    GameData.heroHealth + game.spriteOffsetX - walkFrames[game.facing][i * 4 + 1] + game.camOffX * 16 + game.nudgeX * 8,
                    game.centerY + game.spriteOffsetY - walkFrames[game.facing][i * 4 + 2] + 8 + game.camOffY * 16 + game.nudgeY * 8,
                    0
            );
        }

        if (damageFrames > 0) {
            paintDamage(graphics);
        }
    }

    /**
     * Draws the current action or combo frame from actionFrames, with the aura behind and the
     * damage popup on top.
     */
    public void drawSkill(Graphics graphics) {
        if (TownScreen.mode != 3 && TownScreen.mode != 4) {
            if ((GameData.tailData[0] > 0) || (GameData.tailData[1] > 0) || (GameData.tailData[2] > 0)
                    || (GameData.tailData[3] > 0)) {
                paintAura(graphics);
            }
        }

        int startFrame = 0;

        // Same range rule as frameEnds: frame 3 of idleEnds1 draws records 4 and 5.
        if (frame != 0) {
            startFrame = frameEnds[frame - 1] + 1;
        }

        // During restore the body shows only on even timer ticks, giving a blink; during the
        // return sequence it vanishes from timer 5 on.
        if (!needsRestore || (needsRestore && timer % 2 == 0)) {

            if (!needsCasa || (needsCasa && timer < 5)) {

                for (int i = startFrame; i <= frameEnds[frame]; i++) {

                    // A fourth record byte of 2 takes the image from game.effectImages; any other
                    // value uses the hero's own effectImages.
                    if (actionFrames[game.facing][i * 4 + 3] == 2) {

                        DrawUtil.drawImage(
                                graphics,
                                game.effectImages[actionFrames[game.facing][i * 4]],
                                GameData.heroHealth + game.spriteOffsetX - actionFrames[game.facing][i * 4 + 1] + game.camOffX * 16 + game.nudgeX * 8,
                                game.centerY + game.spriteOffsetY - actionFrames[game.facing][i * 4 + 2] + 8 + game.camOffY * 16 + game.nudgeY * 8,
                                0
                        );
                    } else {

                        DrawUtil.drawImage(
                                graphics,
                                effectImages[actionFrames[game.facing][i * 4]],
                                GameData.heroHealth + game.spriteOffsetX - actionFrames[game.facing][i * 4 + 1] + game.camOffX * 16 + game.nudgeX * 8,
                                game.centerY + game.spriteOffsetY - actionFrames[game.facing][i * 4 + 2] + 8 + game.camOffY * 16 + game.nudgeY * 8,
                                0
                        );
                    }
                }
            }
        }

        if (damageFrames > 0) {
            paintDamage(graphics);
        }
    }

    /**
     * Draws the skill's effect at the given map cell, only for actions 3 and 6, choosing image and
     * offsets by the projectile direction.
     */
    public void drawSkillEffect(Graphics graphics, int cellX, int cellY) {
        int offsetX = 0;
        int offsetY = 0;
        int imageIndex = 0;

        if (action == 3) {
            // Three entries per direction: effect image index, then x and y offsets subtracted
            // from the cell's screen position.
            short[] skillEffectData = {52, 29, 20, 53, 29, 32, 54, 20, 45, 55, 20, 45};

            imageIndex = skillEffectData[direction * 3];
            offsetX = skillEffectData[direction * 3 + 1];
            offsetY = skillEffectData[direction * 3 + 2];

            DrawUtil.drawImage(
                    graphics,
                    effectImages[imageIndex],
                    GameData.heroHealth + game.spriteOffsetX - offsetX - 16 * (game.halfCols + 5) + 16 * cellX + game.offX * 8,
                    game.centerY + game.spriteOffsetY - offsetY - 16 * game.halfRows + 16 * cellY + game.offY * 8 + 8,
                    0
            );
        } else if (action == 6) {

            imageIndex = 51;

            // Action 6 always uses effect image 51, with only its offsets chosen per direction.
            switch (direction) {
                case 0:
                    offsetX = 9;
                    offsetY = 5;
                    break;
                case 1:
                    offsetX = 9;
                    offsetY = 46;
                    break;
                case 2:
                    offsetX = 29;
                    offsetY = 23;
                    break;
                case 3:
                    offsetX = -12;
                    offsetY = 23;
                    break;
                default:
                    break;
            }

            DrawUtil.drawImage(
                    graphics,
                    effectImages[imageIndex],
                    GameData.heroHealth + game.spriteOffsetX - offsetX - 16 * (game.halfCols + 5) + 16 * cellX + game.offX * 8,
                    game.centerY + game.spriteOffsetY - offsetY - 16 * game.halfRows + 16 * cellY + game.offY * 8 + 8,
                    0
            );
        }
    }

    /**
     * Draws the impact effect at the last struck tile while hitFlash is between 2 and 4.
     */
    public void drawProjectile(Graphics graphics) {
        // Three bytes per step: index into game.effectImages, then x and y offsets. sparklesData
        // has steps for hitFlash 2 to 4; cleaveData and crescentData have steps for hitFlash 3 and
        // 4.
        byte[] sparklesData = {5, 19, 30, 6, 11, 23, 11, 9, 23};
        byte[] cleaveData = {9, 35, 32, 8, 62, 48};
        byte[] crescentData = {12, 88, 95, 13, 97, 98};

        // Positions are relative to lastTile and the camera tile; at hitFlash 3, sparklesData
        // entries 3 to 5 are read, along with cleaveData and crescentData entries 0 to 2.
        if (hitFlash == 2 || hitFlash == 3 || hitFlash == 4) {

            DrawUtil.drawImage(
                    graphics,
                    game.effectImages[sparklesData[(hitFlash - 2) * 3]],
                    GameData.heroHealth + game.spriteOffsetX - sparklesData[(hitFlash - 2) * 3 + 1] - 16 * game.halfCols + 16 * (lastTileX - game.camTileX) + game.offX * 8,
                    game.centerY + game.spriteOffsetY - sparklesData[(hitFlash - 2) * 3 + 2] - 16 * game.halfRows + 16 * (lastTileY - game.camTileY) + game.offY * 8 + 8,
                    0
            );
        }

        if (hitFlash == 3 || hitFlash == 4) {

            DrawUtil.drawImage(
                    graphics,
                    game.effectImages[cleaveData[(hitFlash - 3) * 3]],
                    GameData.heroHealth + game.spriteOffsetX - cleaveData[(hitFlash - 3) * 3 + 1] - 16 * game.halfCols + 16 * (lastTileX - game.camTileX) + game.offX * 8,
                    game.centerY + game.spriteOffsetY - cleaveData[(hitFlash - 3) * 3 + 2] - 16 * game.halfRows + 16 * (lastTileY - game.camTileY) + game.offY * 8 + 8,
                    0
            );

            DrawUtil.drawImage(
                    graphics,
                    game.effectImages[crescentData[(hitFlash - 3) * 3]],
                    GameData.heroHealth + game.spriteOffsetX - crescentData[(hitFlash - 3) * 3 + 1] - 16 * game.halfCols + 16 * (lastTileX - game.camTileX) + game.offX * 8,
                    game.centerY + game.spriteOffsetY - crescentData[(hitFlash - 3) * 3 + 2] - 16 * game.halfRows + 16 * (lastTileY - game.camTileY) + game.offY * 8 + 8,
                    0
            );
        }
    }

    /**
     * Raises the number 5 pixels per call; starting from 1 it is drawn at ages 2 to 6 and cleared
     * after the sixth, so each hit gets five draws.
     */
    public void paintDamage(Graphics graphics) {
        damageFrames++;

        DrawUtil.drawDigit(
                graphics,
                game.hudPanel.numImages[7],
                pendingDamage,
                GameData.heroHealth + game.spriteOffsetX + game.camOffX * 16 + game.nudgeX * 8 + 13,
                game.centerY + game.spriteOffsetY + 8 + game.camOffY * 16 + game.nudgeY * 8 - 30 - damageFrames * 5,
                10,
                12,
                0,
                -1
        );

        if (damageFrames > 5) {
            damageFrames = 0;
            pendingDamage = 0;
        }
    }

    /**
     * Callers only invoke this while at least one of cooldowns 0 to 3 is positive; without one,
     * the search loop below would never end.
     */
    public void paintAura(Graphics graphics) {

        // Every eighth frame the shown slot moves to the next positive cooldown, wrapping after 3;
        // with auraFrame 3 and cooldowns {4, 0, 0, 2} it wraps to slot 0.
        if (game.tick % 8 == 1) {
            int i = auraFrame;

            do {
                i++;

                if (i > 3) {
                    i = 0;
                }
            } while (GameData.tailData[i] <= 0);

            auraFrame = i;
        }

        // Blink while any cooldown is about to run out
        if (game.tick % 3 == 0 && ((GameData.tailData[0] > 0) && (GameData.tailData[0] < 3)
                || (GameData.tailData[1] > 0) && (GameData.tailData[1] < 3)
                || (GameData.tailData[2] > 0) && (GameData.tailData[2] < 3)
                || (GameData.tailData[3] > 0) && (GameData.tailData[3] < 3))) {
            // Every third frame while some cooldown is 1 or 2, nothing is drawn.
            return;
        }

        // A base icon from skillIcons[4] is drawn beside the hero, with the rotating slot's icon
        // higher up.
        DrawUtil.drawImage(
                graphics,
                game.netImages[4],
                GameData.heroHealth + game.spriteOffsetX + game.camOffX * 16 + game.nudgeX * 8 - 14,
                game.centerY + game.spriteOffsetY + 8 + game.camOffY * 16 + game.nudgeY * 8 - 10,
                0
        );

        DrawUtil.drawImage(
                graphics,
                game.netImages[auraFrame],
                GameData.heroHealth + game.spriteOffsetX + game.camOffX * 16 + game.nudgeX * 8 - 6,
                game.centerY + game.spriteOffsetY + 8 + game.camOffY * 16 + game.nudgeY * 8 - 50,
                0
        );
    }

}
