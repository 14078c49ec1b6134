/*
 * Runs one player character's combat state machine and draws its sprites, with two character
 * variants chosen by CodeTables.flagByteK. loadCharacter fills the sprite pools and the per-facing
 * frame detail tables for the current variant. handleKey and update choose an action, startSkill
 * pays its cost and swaps in that action's frame tables, and updateAction or updateBasicAttack
 * then steps one frame per tick, firing hits, screen shake and sounds on chosen frames before
 * putting the idle tables back. Skill shots launched by some actions move in advanceMove, and the
 * hit effect they leave is counted down through effectStep. Progress lives in this object and in
 * fields of the CampaignScreen and static CodeTables values it reads and writes, and the draw
 * methods read `frame`, `actionFrames` and the detail tables that update left behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player character animation and combat.
 * Handles walk and action frames (dash, attack, skills), skill shots,
 * damage display, healing, returning to the village and the status indicator.
 */
public final class Player2 {
    /* Linked objects */
    public GameCanvas loader;
    /**
     * Read for facing, battleFlag and layout values, and written for screen shake (scrollX/Y),
     * step offsets, zone and loot fields; most attack frames call its probeTile, moveView and
     * applyAttack.
     */
    public CampaignScreen world;

    /* State flags */
    public boolean switchRequested;
    /**
     * While set and the action is 0, update counts `timer` past 10 before clearing it, and
     * takeDamage ignores every hit.
     */
    public boolean hurt;
    /**
     * While set and idle, each tick adds counterG / 20 to counterC; drawAction shows the body only
     * on even `timer` values during this time.
     */
    public boolean healing;
    /**
     * While set and idle, update runs an 11-tick countdown that ends by resetting zone and loot
     * state; drawAction hides the body from timer 5 on.
     */
    public boolean returning;
    /**
     * True from the first frame of the basic attack combo until updateBasicAttack ends it; update
     * keeps calling updateBasicAttack while either this or attackPressed is set.
     */
    public boolean attacking;
    /**
     * Buffered attack press; handleKey sets it only when idle, and updateBasicAttack clears it on
     * each hit frame, so only a press after a swing's hit frame carries the combo on at the next
     * checkpoint.
     */
    public boolean attackPressed;

    /* Combat state */
    public byte frame;
    /**
     * Tick counter shared by the hurt, healing and returning timers; only one of them runs at a
     * time, because update checks them as an else-if chain.
     */
    public byte timer;
    public byte action;          // 0=idle,1=dash,2=attack,3-6=skills
    /**
     * When it equals 2 as a dash ends, updateAction chains straight into action 2 and resets it to
     * 0.
     */
    public byte comboStep;
    /**
     * Number that drawDamage draws; takeDamage stores the amount after its clamps, so a hit can
     * show 0.
     */
    public short damageShown;
    /**
     * 0 means no number is shown; takeDamage sets 1, and each drawDamage call adds 1 and clears it
     * once past 5.
     */
    public byte damageTimer;

    /* Skill stamina costs (5 per character variant) */
    public byte[] staminaCosts = {5, 5, 10, 20, 25, 8, 5, 15, 20, 25};

    /* Sprite images */
    public Image[] charSprites = new Image[16];
    /**
     * Variant 1 asks loadImageRange for slots 0 to 79 and variant 2 for 0 to 77; action detail
     * entries whose pool byte is not 2 index this array.
     */
    public Image[] effectSprites = new Image[80];

    /* Walk frame data */
    public byte[] frameRanges;
    /**
     * One byte array per facing (0 to 3), read in groups of four: sprite index into charSprites, x
     * offset and y offset; drawBody reads only the first three bytes of each group.
     */
    public byte[][] walkDetails = new byte[4][];

    /* Action frame data */
    public byte[] actionFrames;
    /**
     * Same four-byte layout per facing as walkDetails, with the fourth byte choosing the pool: 2
     * draws from world.effectSprites, any other value from this.effectSprites. Dash copies row
     * references from dashDetails into it, not the bytes.
     */
    public byte[][] actionDetails = new byte[4][];

    /* Skill shot tracking */
    public int tileX;
    public int tileY;
    /**
     * 0 when no shot is in flight; a launch sets 1, and advanceMove adds 1 per tick until the shot
     * hits and resets it to 0.
     */
    public byte moveTimer;
    public byte facing;           // 0=down,1=up,2=left,3=right
    /**
     * Tile where the last shot hit, copied from tileX/tileY so drawProjectile can keep drawing
     * there while a new shot moves.
     */
    public int lastX;
    public int lastY;
    /**
     * Ticks from 1 to 5 in update and drops to 0 after 5; drawProjectile draws only at steps 2 to
     * 4.
     */
    public int effectStep;        // 0=idle, 1-5=effect animation
    private byte shotRange;       // last moveTimer value that still moves the shot

    /* ---- Variant 1 data ---- */
    public byte[] walkRanges = {1, 3, 5, 7};
    /**
     * Cumulative end index per idle or basic-attack frame. For frame 2, drawAction starts at
     * idleFrames[1] + 1 = 2 and stops at idleFrames[2] = 3, two entries. The length, 22, is also
     * where the variant 1 basic attack combo ends.
     */
    public byte[] idleFrames = {0, 1, 3, 5, 6, 8, 10, 11, 12, 13, 14, 16, 18, 19, 20, 21, 22, 24, 26, 27, 28, 29};
    /**
     * One detail entry per frame; its length of 4 ends the dash when `frame` reaches 4.
     */
    public byte[] dashFrames = {0, 1, 2, 3};
    /**
     * Used as is, without a file load: each facing row repeats one four-byte entry four times, so
     * every dash frame draws the same sprite, and the pool byte 3 selects this.effectSprites.
     */
    public byte[][] dashDetails = {
        {7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3},
        {15, 16, 34, 3, 15, 16, 34, 3, 15, 16, 34, 3, 15, 16, 34, 3},
        {23, 12, 33, 3, 23, 12, 33, 3, 23, 12, 33, 3, 23, 12, 33, 3},
        {31, 12, 32, 3, 31, 12, 32, 3, 31, 12, 32, 3, 31, 12, 32, 3},
    };
    /**
     * Each table's length sets how long its action lasts, since updateAction returns to idle once
     * `frame` reaches it: 4 frames for action 2, 12, 11, 15 and 43 for skills 3 to 6.
     */
    public byte[] skill2Frames = {1, 3, 4, 5};
    public byte[] skill3Frames = {0, 3, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16};
    public byte[] skill4Frames = {0, 1, 2, 3, 5, 7, 9, 11, 12, 13, 14};
    public byte[] skill5Frames = {0, 2, 4, 5, 6, 7, 9, 11, 16, 25, 34, 40, 44, 46, 47};
    public byte[] skill6Frames = {0, 1, 3, 5, 7, 8, 10, 12, 14, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 31,
        33, 35, 36, 37, 38, 40, 42, 43, 44, 45, 46, 47, 48, 49, 51, 53, 55, 62, 73, 83, 87, 88, 89};

    /* ---- Variant 2 data ---- */
    public byte[] walkRangesAlt = {1, 3, 5, 7};
    /**
     * Length 27, so the variant 2 basic attack combo runs past its frame 23 shake before the end
     * check at frame 27.
     */
    public byte[] idleFramesAlt = {0, 1, 2, 4, 6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 22, 23, 24, 25,
        26, 30, 33, 36, 39, 41, 42};
    /**
     * Same one-entry-per-frame layout as dashFrames, ending the variant 2 dash at frame 4.
     */
    public byte[] dashFramesAlt = {0, 1, 2, 3};
    /**
     * Same layout and pool byte as dashDetails, with other sprite indices and offsets for variant
     * 2.
     */
    public byte[][] dashDetailsAlt = {
        {1, 22, 38, 3, 1, 22, 38, 3, 1, 22, 38, 3, 1, 22, 38, 3},
        {7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3, 7, 16, 34, 3},
        {13, 16, 30, 3, 13, 16, 30, 3, 13, 16, 30, 3, 13, 16, 30, 3},
        {19, 27, 30, 3, 19, 27, 30, 3, 19, 27, 30, 3, 19, 27, 30, 3},
    };
    /**
     * Variant 2 action lengths follow from these tables: 4 for action 2, then 20, 12, 14 and 34
     * for skills 3 to 6.
     */
    public byte[] skill2FramesAlt = {1, 5, 7, 8};
    public byte[] skill3FramesAlt = {0, 1, 4, 7, 8, 9, 10, 13, 17, 21, 26, 30, 33, 34, 35, 38, 43, 45, 46, 47};
    public byte[] skill4FramesAlt = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public byte[] skill5FramesAlt = {0, 2, 4, 5, 9, 12, 19, 27, 35, 43, 46, 50, 52, 53};
    public byte[] skill6FramesAlt = {0, 1, 3, 5, 7, 8, 10, 12, 14, 15, 17, 19, 20, 23, 25, 26, 27, 30, 32, 33,
        34, 37, 39, 40, 41, 42, 43, 44, 45, 48, 54, 58, 59, 60};

    /**
     * Index 0 to 3 into CodeTables.blockTable and world.buttonSprites for the status icon that
     * drawIndicator is currently showing.
     */
    public int cycleIndex;

    /**
     * world and loader must be assigned before loadCharacter runs, since it loads everything
     * through loader.
     */
    public Player2(CampaignScreen world, GameCanvas loader) {
        this.cycleIndex = 0;
        this.world = world;
        this.loader = loader;
        this.loadCharacter();
    }

    /** Load sprites and data based on character variant. */
    public final void loadCharacter() {
        // Release old sprites
        if (this.charSprites[0] != null) {
            // Only the images are released; the arrays themselves are kept and refilled below. The
            // charSprites[0] check skips this on the first load, when the arrays are still empty.
            GameCanvas.releaseImages(this.charSprites);
            GameCanvas.releaseImages(this.effectSprites);
        }

        // Only values 0 and 1 load anything; any other flagByteK leaves the previous tables in
        // place.
        if (CodeTables.flagByteK == 0) {
            // Variant 1
            loader.loadImageRange(this.charSprites, "char/char_1", 0, 15, null);
            loader.loadImageRange(this.effectSprites, "char/Achar_1", 0, 79, null);
            // Walk ranges come from an in-class table, but the per-facing walk and idle detail
            // tables are read from four data files each, one per facing.
            this.frameRanges = this.walkRanges;
            for (int i = 0; i < this.walkDetails.length; i++) {
                this.walkDetails[i] = loader.loadBytes("/act_data/walk_detail_" + i + "_1.dat");
            }
            // Loading always resets the action tables to idle, so a variant switch mid-action
            // leaves `frame` pointing into the idle table.
            this.actionFrames = this.idleFrames;
            for (int i = 0; i < this.actionDetails.length; i++) {
                this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
            }
        } else if (CodeTables.flagByteK == 1) {
            // Variant 2
            loader.loadImageRange(this.charSprites, "char/char_2", 0, 15, null);
            loader.loadImageRange(this.effectSprites, "char/Achar_2", 0, 77, null);
            this.frameRanges = this.walkRangesAlt;
            for (int i = 0; i < this.walkDetails.length; i++) {
                this.walkDetails[i] = loader.loadBytes("/act_data/walk_detail_" + i + "_2.dat");
            }
            this.actionFrames = this.idleFramesAlt;
            for (int i = 0; i < this.actionDetails.length; i++) {
                this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
            }
        }

        // After initDerivedStats, counterC, counterE and counterF are each lowered to their caps
        // counterG, counterI and counterJ; values already below a cap are left as they are.
        loader.initDerivedStats();

        if (CodeTables.counterC > CodeTables.counterG) {
            CodeTables.counterC = CodeTables.counterG;
        }
        if (CodeTables.counterE > CodeTables.counterI) {
            CodeTables.counterE = CodeTables.counterI;
        }
        if (CodeTables.counterF > CodeTables.counterJ) {
            CodeTables.counterF = CodeTables.counterJ;
        }
    }

    /** Free all cached data. */
    public final void unload() {
        // After this the object cannot be reused: loadCharacter and every draw method index these
        // arrays.
        GameCanvas.releaseImages(this.charSprites);
        GameCanvas.releaseImages(this.effectSprites);
        this.effectSprites = null;
        this.charSprites = null;
        this.frameRanges = null;
        this.walkDetails = null;
        this.actionFrames = null;
        this.actionDetails = null;
    }

    /** Start a skill action. Returns false if not enough stamina or gauge. */
    private boolean startSkill() {
        // Runs on frame 0 of every action. On refusal it resets frame and action to 0, which
        // returns the player to idle, and puts the idle frame and detail data back. On success,
        // stamina is charged or the gauge emptied before any data is loaded.
        if (this.action == 6) {
            // Skill 6 needs a full gauge
            if (world.battleFlag != 1) {
                this.frame = 0;
                this.action = 0;
                this.restoreIdleData();
                return false;
            }
            // Skill 6 spends the whole gauge: counterF goes to 0 and battleFlag to 0, which lets
            // takeDamage start filling it again.
            CodeTables.counterF = 0;
            world.battleFlag = 0;
        } else {
            // Cost index is flagByteK * 5 + action - 1, so variant 1 skill 4 reads index 3, cost
            // 20; with counterE at 12 the check gives -8 and the skill is refused. Variant 2 skill
            // 5 reads index 9, cost 25.
            if (CodeTables.counterE - this.staminaCosts[CodeTables.flagByteK * 5 + this.action - 1] < 0) {
                this.frame = 0;
                this.action = 0;
                this.restoreIdleData();
                return false;
            }
            CodeTables.counterE -= this.staminaCosts[CodeTables.flagByteK * 5 + this.action - 1];
        }

        // Dash takes its detail rows from in-class arrays; every other action reads four detail
        // files, one per facing, each time it starts.
        if (CodeTables.flagByteK == 0) {
            switch (this.action) {
            case 1:
                this.actionFrames = this.dashFrames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    // Row references are shared with dashDetails, so writing into actionDetails
                    // rows during a dash would change dashDetails too.
                    this.actionDetails[i] = this.dashDetails[i];
                }
                break;
            case 2:
                this.actionFrames = this.skill2Frames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill2_detail_" + i + "_1.dat");
                }
                break;
            case 3:
                this.actionFrames = this.skill3Frames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill3_detail_" + i + "_1.dat");
                }
                break;
            case 4:
                this.actionFrames = this.skill4Frames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill4_detail_" + i + "_1.dat");
                }
                break;
            case 5:
                this.actionFrames = this.skill5Frames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill5_detail_" + i + "_1.dat");
                }
                break;
            case 6:
                this.actionFrames = this.skill6Frames;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill6_detail_" + i + "_1.dat");
                }
                break;
            }
        } else if (CodeTables.flagByteK == 1) {
            switch (this.action) {
            case 1:
                this.actionFrames = this.dashFramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = this.dashDetailsAlt[i];
                }
                break;
            case 2:
                this.actionFrames = this.skill2FramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill2_detail_" + i + "_2.dat");
                }
                break;
            case 3:
                this.actionFrames = this.skill3FramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill3_detail_" + i + "_2.dat");
                }
                break;
            case 4:
                this.actionFrames = this.skill4FramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill4_detail_" + i + "_2.dat");
                }
                break;
            case 5:
                this.actionFrames = this.skill5FramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill5_detail_" + i + "_2.dat");
                }
                break;
            case 6:
                this.actionFrames = this.skill6FramesAlt;
                for (int i = 0; i < this.actionDetails.length; i++) {
                    this.actionDetails[i] = loader.loadBytes("/act_data/skill6_detail_" + i + "_2.dat");
                }
                break;
            }
        }
        return true;
    }

    /** Put the base idle frame and detail data back for the current variant. */
    private void restoreIdleData() {
        // The reference comparison skips reloading four detail files when the idle table is
        // already in place, for example when a skill is refused while idle.
        if (CodeTables.flagByteK == 0 && this.actionFrames != this.idleFrames) {
            this.actionFrames = this.idleFrames;
            for (int i = 0; i < this.actionDetails.length; i++) {
                this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
            }
        } else if (CodeTables.flagByteK == 1 && this.actionFrames != this.idleFramesAlt) {
            this.actionFrames = this.idleFramesAlt;
            for (int i = 0; i < this.actionDetails.length; i++) {
                this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
            }
        }
    }

    /** Main update. */
    public final void update() {
        // Handled before any action logic, so the rest of this tick already runs on the new
        // variant's tables. Any nonzero flagByteK toggles to 0.
        if (this.switchRequested) {
            CodeTables.flagByteK = (byte)(CodeTables.flagByteK == 0 ? 1 : 0);
            // The sound plays only when flagByteU is neither 0 nor 6, the same test the dash sound
            // uses.
            if (CodeTables.flagByteU != 0 && CodeTables.flagByteU != 6) {
                GameCanvas.resources.playForScene("skill6");
            }
            this.loadCharacter();
            this.switchRequested = false;
        }

        // The hurt, healing and returning timers advance only while idle, so an action in progress
        // pauses them.
        if (this.action == 0) {
            if (this.hurt) {
                this.timer++;
                if (this.timer > 10) {
                    this.hurt = false;
                    this.timer = 0;
                    world.needRepaint = true;
                }
            } else if (this.healing) {
                this.timer++;
                // With counterG at 200 this adds 10 per tick for 21 ticks; when counterG is under
                // 20 the step is 0, but the final assignment below still refills fully.
                CodeTables.counterC += CodeTables.counterG / 20;
                if (this.timer > 20) {
                    this.healing = false;
                    this.timer = 0;
                    // flagByteB drops by one per completed heal, and counterC, counterE and
                    // counterF are then set to their caps.
                    CodeTables.flagByteB--;
                    CodeTables.counterC = CodeTables.counterG;
                    CodeTables.counterE = CodeTables.counterI;
                    CodeTables.counterF = CodeTables.counterJ;
                    world.needRepaint = true;
                }
            } else if (this.returning) {
                this.timer++;
                // Timer 4 plays the sound; timer 11 finishes, and the body is hidden in drawAction
                // from timer 5 on.
                if (this.timer == 4) {
                    GameCanvas.resources.playForScene("back_vill");
                } else if (this.timer > 10) {
                    this.returning = false;
                    this.timer = 0;
                    world.zone = 0;
                    world.commanderName = "";
                    world.subZone = 0;
                    CodeTables.flagByteU = 0;
                    CodeTables.flagByteS = CodeTables.flagByteT;
                    // Pending loot moves into intValueQ, and the world's loot state is then zeroed
                    // so it cannot be added twice.
                    CodeTables.intValueQ += world.pendingLoot;
                    CodeTables.flagByteS2 = 0;
                    world.pendingLoot = 0;
                    world.lootTimer = 0;
                    world.lootStage = 0;
                    // A pending loader action switches the loader to state 3; otherwise the
                    // campaign screen goes to state 1 and asks for a repaint.
                    if (loader.actionPending) {
                        loader.changeState((short)3);
                    } else {
                        CampaignScreen.state = 1;
                        world.needRepaint = true;
                    }
                    // Returning here skips the shot and effect steps for this tick, as the screen
                    // is being left.
                    return;
                }
            } else if (this.attacking || this.attackPressed) {
                this.updateBasicAttack();
            }
        } else {
            // Any nonzero action runs here, even when hurt, healing or returning is set.
            this.updateAction();
        }

        // Runs after the action step, so a shot launched on this tick already makes its first
        // advance on the same tick.
        if (this.moveTimer != 0) {
            this.advanceMove();
        }

        // advanceMove sets effectStep to 1 on a hit and this block raises it to 2 on the same
        // tick, so drawProjectile's first drawn step is the hit tick itself; steps 3, 4 and 5
        // follow, then 0.
        if (this.effectStep != 0) {
            this.effectStep++;
            if (this.effectStep > 5) {
                this.effectStep = 0;
            }
        }
    }

    /** Handle input. */
    public final void handleKey(int key) {
        // Keys -5 and 53 only buffer an attack when idle; while an action runs they are ignored.
        if (key == -5 || key == 53) {
            if (this.action == 0) {
                this.attackPressed = true;
                return;
            }
        } else if (key == 49) {  // 1 -> skill3
            // Skill keys work in any state and restart at frame 0, cutting off a running action or
            // combo; startSkill checks the cost on the next update and falls back to idle if it is
            // refused.
            this.frame = 0;
            this.action = 3;
            return;
        } else if (key == 51) {  // 3 -> skill4
            this.frame = 0;
            this.action = 4;
            return;
        } else if (key == 55) {  // 7 -> skill5
            this.frame = 0;
            this.action = 5;
            return;
        } else if (key == 57) {  // 9 -> skill6
            this.frame = 0;
            this.action = 6;
            return;
        }
    }

    // updateBasicAttack - basic attack combo sequence
    private void updateBasicAttack() {
        // attackPressed is cleared at the start, so the press that began the combo is not counted
        // toward its next checkpoint.
        if (this.frame == 0) {
            this.attacking = true;
            this.attackPressed = false;
        }

        // The tile is probed in world.facing from the player's tile (shortValueJ, shortValueK)
        // before `frame` advances; every moveView below runs only when it returns 0 or 3.
        byte tile = world.probeTile(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK);
        this.frame++;

        // Variant 1 combo: hits at frames 2, 5 and 11, press checkpoints at 4, 10 and 16, finisher
        // hit at 17 with shake through 19, and an end at frame 22 when idleFrames runs out.
        if (CodeTables.flagByteK == 0) {
            // A hit frame clears any press made before it, so continuing the combo needs a press
            // between this hit and the next checkpoint.
            if (this.frame == 2 || this.frame == 11) {
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 0);
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 1);
                }
                if (this.attackPressed) {
                    this.attackPressed = false;
                    return;
                }
            } else if (this.frame == 5) {
                // Frame 5 hits with moveView(..., 0) and zeroes the step fields, the partner of
                // the moveView(..., 1) at frame 2.
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 0);
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 0);
                }
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                if (this.attackPressed) {
                    this.attackPressed = false;
                    return;
                }
            } else if (this.frame == 17) {
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 0);
                }
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                world.scrollX = 3;
                world.scrollY = 3;
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 0);
                return;
            } else if (this.frame == 18) {
                world.scrollX = -3;
                world.scrollY = -3;
                return;
            } else if (this.frame == 19) {
                world.scrollX = 0;
                world.scrollY = 0;
                return;
            } else if (this.frame == 4 || this.frame == 10 || this.frame == 16) {
                // At the last checkpoint a zero in maskTable[2] ends the combo even when a press
                // is buffered, so the finisher needs that entry set.
                if (this.frame == 16 && CodeTables.maskTable[2] == 0) {
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    this.frame = 0;
                    this.attacking = false;
                    this.attackPressed = false;
                    return;
                }
                if (!this.attackPressed) {
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    this.frame = 0;
                    this.attacking = false;
                    return;
                }
            } else if (this.actionFrames.length <= this.frame) {
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                this.frame = 0;
                this.attacking = false;
                this.attackPressed = false;
                return;
            }
        } else if (CodeTables.flagByteK == 1) {
            // Variant 2 combo: hits at 3, 9 and 15, checkpoints at 8, 14 and 20 (the last gated by
            // maskTable[3]), finisher at 21 with shake to 23, and an end at 27.
            if (this.frame == 3) {
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 0);
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 1);
                }
                if (this.attackPressed) {
                    this.attackPressed = false;
                    return;
                }
            } else if (this.frame == 9) {
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 0);
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 0);
                }
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                if (this.attackPressed) {
                    this.attackPressed = false;
                    return;
                }
            } else if (this.frame == 15) {
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 1);
                }
                if (this.attackPressed) {
                    this.attackPressed = false;
                }
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 0);
                return;
            } else if (this.frame == 21) {
                if (tile == 0 || tile == 3) {
                    world.moveView(world.facing, 0);
                }
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                world.scrollX = 3;
                world.scrollY = 3;
                world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 0);
                return;
            } else if (this.frame == 22) {
                world.scrollX = -3;
                world.scrollY = -3;
                return;
            } else if (this.frame == 23) {
                world.scrollX = 0;
                world.scrollY = 0;
                return;
            } else if (this.frame == 8 || this.frame == 14 || this.frame == 20) {
                if (this.frame == 20 && CodeTables.maskTable[3] == 0) {
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    this.frame = 0;
                    this.attacking = false;
                    this.attackPressed = false;
                    return;
                }
                if (!this.attackPressed) {
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    this.frame = 0;
                    this.attacking = false;
                    return;
                }
            } else if (this.actionFrames.length <= this.frame) {
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
                this.frame = 0;
                this.attacking = false;
                this.attackPressed = false;
                return;
            }
        }
    }

    // updateAction - per-skill frame logic
    private void updateAction() {
        // At frame 0 the basic attack flags are cleared so a combo cut off by a skill key does not
        // resume afterwards; if startSkill refuses, this tick does nothing more.
        if (this.frame == 0) {
            this.attacking = false;
            this.attackPressed = false;
            if (!this.startSkill()) {
                return;
            }
        }

        // Probed before `frame` advances, as in updateBasicAttack; the moveView calls below run
        // only when it returns 0 or 3.
        byte tile = world.probeTile(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK);
        this.frame++;

        if (CodeTables.flagByteK == 0) {
            // Variant 1
            if (this.action == 1) {
                // Dash
                if (this.frame == 1 && CodeTables.flagByteU != 0 && CodeTables.flagByteU != 6) {
                    GameCanvas.resources.playForScene("dash");
                    return;
                }
                // Frame 2 runs moveView(..., 0) and zeroes the step fields; frame 3 then runs
                // moveView(..., 1) only when the tile allows it.
                if (this.frame == 2) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    return;
                }
                if (this.frame == 3) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                        return;
                    }
                } else if (this.frame >= this.actionFrames.length) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    // The chain goes straight to action 2 at frame 0 without restoring idle, so
                    // the next tick's startSkill charges action 2's cost and loads its tables.
                    if (this.comboStep == 2) {
                        this.frame = 0;
                        this.action = 2;
                        this.comboStep = 0;
                        return;
                    }
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 2) {
                // Combo attack
                if (this.frame == 1) {
                    // Frames 1 and 2 each hit with applyAttack(..., 1, 1), alternating
                    // moveView(..., 0) and moveView(..., 1); frame 3 settles, and frame 4 ends at
                    // skill2Frames.length.
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 1);
                    return;
                }
                if (this.frame == 2) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                    }
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 1);
                    return;
                }
                if (this.frame == 3) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 3) {
                // Skill 3
                if (this.frame == 4) {
                    GameCanvas.resources.playForScene("a0_skill1");
                    return;
                }
                // Launch: the shot copies world.facing and the player's tile at this moment, so
                // turning afterwards does not steer it.
                if (this.frame == 5) {
                    this.facing = world.facing;
                    this.tileX = CodeTables.shortValueJ;
                    this.tileY = CodeTables.shortValueK;
                    this.shotRange = 6;
                    this.moveTimer = 1;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    // Each action's end swaps the idle table and its four detail files back in,
                    // then resets `frame` and `action`.
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 4) {
                // Skill 4
                if (this.frame == 5) {
                    GameCanvas.resources.playForScene("ch_ham");
                    return;
                }
                // Frames 7 to 9 shake scrollX/Y by 3, -3, then 0; the single hit lands at 7.
                if (this.frame == 7) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 3);
                    return;
                }
                if (this.frame == 8) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    return;
                }
                if (this.frame == 9) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 5) {
                // Skill 5
                if (this.frame == 2) {
                    GameCanvas.resources.playForScene("back_vill");
                    return;
                }
                // Hits land on frames 8, 9 and 10 with a shake of 3, -3, 3, -3, 0 over frames 8 to
                // 12; frames 8 and 10 each play the boom sound.
                if (this.frame == 8) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 4);
                    GameCanvas.resources.playForScene("boom");
                    return;
                }
                if (this.frame == 9) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 4);
                    return;
                }
                if (this.frame == 10) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 4);
                    GameCanvas.resources.playForScene("boom");
                    return;
                }
                if (this.frame == 11) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    return;
                }
                if (this.frame == 12) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 6) {
                // Skill 6 - ultimate
                if (this.frame == 2 || this.frame == 6) {
                    GameCanvas.resources.playForScene("skill6");
                    return;
                }
                if (this.frame == 9) {
                    GameCanvas.resources.playForScene("ch_ham");
                    return;
                }
                // Frames 13 and 20 step with moveView(..., 1); frames 16 and 25 step back with
                // moveView(..., 0) and zero the step fields, each with a hit.
                if (this.frame == 13 || this.frame == 20) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                    }
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 5);
                    return;
                }
                if (this.frame == 16 || this.frame == 25) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 5);
                    return;
                }
                if (this.frame == 36) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 5);
                    GameCanvas.resources.playForScene("boom");
                    return;
                }
                if (this.frame == 37) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 5);
                    return;
                }
                if (this.frame == 38) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    GameCanvas.resources.playForScene("boom");
                    return;
                }
                if (this.frame == 40) {
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 6);
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFrames;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_1.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            }
        } else if (CodeTables.flagByteK == 1) {
            // Variant 2
            if (this.action == 1) {
                // Variant 2 dash and action 2 follow the same frame steps as variant 1; only the
                // restored tables and the data files differ.
                if (this.frame == 1 && CodeTables.flagByteU != 0 && CodeTables.flagByteU != 6) {
                    GameCanvas.resources.playForScene("dash");
                    return;
                }
                if (this.frame == 2) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    return;
                }
                if (this.frame == 3) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                        return;
                    }
                } else if (this.frame >= this.actionFrames.length) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    if (this.comboStep == 2) {
                        this.frame = 0;
                        this.action = 2;
                        this.comboStep = 0;
                        return;
                    }
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 2) {
                if (this.frame == 1) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 1);
                    return;
                }
                if (this.frame == 2) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                    }
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 1);
                    return;
                }
                if (this.frame == 3) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 3) {
                // Skill 3, variant 2
                if (this.frame == 2) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                    }
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 2);
                    return;
                }
                if (this.frame == 7 || this.frame == 15) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 2);
                    return;
                }
                if (this.frame == 9 || this.frame == 11) {
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 2);
                    return;
                }
                if (this.frame == 16) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 1);
                    }
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 0, 2);
                    return;
                }
                if (this.frame == 17) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    return;
                }
                if (this.frame == 18) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 4) {
                // Two hits at frames 4 and 6, each paired with a shake of -3 then 3 on the next
                // frame, and a reset at 8; the end comes at frame 12.
                if (this.frame == 4 || this.frame == 6) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 2, 3);
                    return;
                }
                if (this.frame == 5 || this.frame == 7) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    return;
                }
                if (this.frame == 8) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 5) {
                if (this.frame == 4) {
                    GameCanvas.resources.playForScene("a0_skill1");
                    return;
                }
                // Hits at frames 6 and 8 with the boom sound, a -3 shake on 7 and 9, and a reset
                // at 10; the end comes at frame 14.
                if (this.frame == 6 || this.frame == 8) {
                    world.scrollX = 3;
                    world.scrollY = 3;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 4);
                    GameCanvas.resources.playForScene("boom");
                    return;
                }
                if (this.frame == 7 || this.frame == 9) {
                    world.scrollX = -3;
                    world.scrollY = -3;
                    return;
                }
                if (this.frame == 10) {
                    world.scrollX = 0;
                    world.scrollY = 0;
                    return;
                }
                if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            } else if (this.action == 6) {
                // These sound frames do not return, so the checks below still run on the same
                // tick.
                if (this.frame == 2 || this.frame == 6) {
                    GameCanvas.resources.playForScene("skill6");
                } else if (this.frame == 9) {
                    GameCanvas.resources.playForScene("ch_ham");
                }
                // Three shots with range 4: each moves on the tick it launches and on the next
                // two, then hits on the third tick after launch, at frames 17, 21 and 25 if
                // nothing blocks them earlier, so each lands before the next launch takes over
                // tileX, tileY and moveTimer.
                if (this.frame == 14 || this.frame == 18 || this.frame == 22) {
                    this.facing = world.facing;
                    this.tileX = CodeTables.shortValueJ;
                    this.tileY = CodeTables.shortValueK;
                    this.shotRange = 4;
                    this.moveTimer = 1;
                    return;
                }
                // Frames 28 to 32 each hit with applyAttack(..., 1, 5) and step back, while the
                // shake alternates -3 and 3 before resetting at 32; the end check runs only on
                // other frames and fires at 34.
                if (this.frame == 28 || this.frame == 29 || this.frame == 30
                        || this.frame == 31 || this.frame == 32) {
                    if (tile == 0 || tile == 3) {
                        world.moveView(world.facing, 0);
                    }
                    world.stepX = 0;
                    world.stepY = 0;
                    world.stepOffsetX = 0;
                    world.stepOffsetY = 0;
                    world.applyAttack(world.facing, CodeTables.shortValueJ, CodeTables.shortValueK, 1, 5);
                    if (this.frame == 28 || this.frame == 30) {
                        world.scrollX = -3;
                        world.scrollY = -3;
                        GameCanvas.resources.playForScene("boom");
                        return;
                    }
                    if (this.frame == 29 || this.frame == 31) {
                        world.scrollX = 3;
                        world.scrollY = 3;
                        return;
                    }
                    if (this.frame == 32) {
                        world.scrollX = 0;
                        world.scrollY = 0;
                        return;
                    }
                } else if (this.frame >= this.actionFrames.length) {
                    this.actionFrames = this.idleFramesAlt;
                    for (int i = 0; i < this.actionDetails.length; i++) {
                        this.actionDetails[i] = loader.loadBytes("/act_data/detail_" + i + "_2.dat");
                    }
                    this.frame = 0;
                    this.action = 0;
                    return;
                }
            }
        }
    }

    // advanceMove - moves the skill shot one tile per tick;
    // it hits when the tile is blocked or when its range runs out
    private void advanceMove() {
        // Raised before the checks, so the first call after launch sees 2.
        this.moveTimer++;

        // Both checks use the shot's current tile before it moves, so on the first call they test
        // the player's own tile; a missing dialog or map layer counts as open.
        if ((world.dialog == null || !world.dialog.isBlocked(this.facing, this.tileX, this.tileY))
                && (world.mapLayer == null || world.mapLayer.findUnitAt(this.facing, this.tileX, this.tileY) == null)) {

            // Skill 3 moves while moveTimer is 2 to 6, five tiles, and hits on the next tick.
            // Skill 6 moves at 2 to 4, three tiles, and hits at 5. The limit is stored at launch,
            // so it still applies after another action starts. Variant
            // 1 skill 3 launches at frame 5 and hits at frame 10, before its 12-entry table ends
            // at frame 12.
            if (this.moveTimer <= this.shotRange) {

                // Still in range - move one tile
                switch (this.facing) {
                // Facing 0 and 1 change tileY and facing 2 and 3 change tileX; any other facing
                // leaves the shot in place until its range runs out.
                case 0:
                    this.tileY++;
                    break;
                case 1:
                    this.tileY--;
                    break;
                case 2:
                    this.tileX--;
                    break;
                case 3:
                    this.tileX++;
                    break;
                }
            } else {
                // Range used up - hit at the current position
                if (CodeTables.flagByteK == 0) {
                    // The hit uses flagByteK as it is at impact, not as it was at launch; with any
                    // other value no damage is dealt, but the hit tile is still recorded.
                    world.applyAttack(this.facing, this.tileX, this.tileY, 2, 1);
                } else if (CodeTables.flagByteK == 1) {
                    world.applyAttack(this.facing, this.tileX, this.tileY, 0, 1);
                }
                // The hit tile is copied for drawProjectile, and effectStep 1 starts the hit
                // effect that update counts up.
                this.lastX = this.tileX;
                this.lastY = this.tileY;
                this.moveTimer = 0;
                this.effectStep = 1;
            }
        } else {
            // Blocked - hit at the current position
            if (CodeTables.flagByteK == 0) {
                world.applyAttack(this.facing, this.tileX, this.tileY, 2, 1);
            } else if (CodeTables.flagByteK == 1) {
                world.applyAttack(this.facing, this.tileX, this.tileY, 0, 1);
            }
            this.lastX = this.tileX;
            this.lastY = this.tileY;
            this.moveTimer = 0;
            this.effectStep = 1;
        }
    }

    // takeDamage - applies damage, fills the skill 6 gauge and handles death
    public final void takeDamage(short damage, int direction, int type) {
        // Hits are dropped entirely during the skill 6 action, while blockTable[2] is above zero,
        // and while hurt, healing or returning, so neither damage nor gauge is counted.
        if (CodeTables.blockTable[2] > 0 || this.hurt || this.healing || this.returning
                || this.action == 6) {
            return;
        }

        byte tile;
        // Only type 1 knocks the view toward `direction`, and only when the probed tile is 0 or 3,
        // zeroing the step fields afterwards.
        if (type == 1) {
            tile = world.probeTile((byte)direction, CodeTables.shortValueJ, CodeTables.shortValueK);
            if (tile == 0 || tile == 3) {
                world.moveView(direction, 0);
                world.stepX = 0;
                world.stepY = 0;
                world.stepOffsetX = 0;
                world.stepOffsetY = 0;
            }
        }

        this.damageTimer = 1;
        // Damage under 1 becomes 1, then flagByteM == 0 forces 0, so in that case the number shown
        // is 0 and counterC is unchanged.
        if (damage < 1) {
            damage = 1;
        }
        if (CodeTables.flagByteM == 0) {
            damage = 0;
        }
        this.damageShown = damage;
        CodeTables.counterC -= damage;

        // Each accepted hit adds 1 to counterF while battleFlag is 0; the hit that takes it from
        // 99 to 100 sets battleFlag to 1 and holds counterF at 100, which startSkill needs for
        // skill 6.
        if (this.action != 6 && world.battleFlag == 0) {
            CodeTables.counterF++;
            if (CodeTables.counterF > 99) {
                world.battleFlag = 1;
                CodeTables.counterF = 100;
            }
        }

        // Only a value below zero triggers this; counterC landing exactly on 0 does not request
        // the menu.
        if (CodeTables.counterC < 0) {
            CodeTables.counterC = 0;
            world.menuRequested = true;
            GameCanvas.resources.playForScene("char_die");
        }
    }

    /** Draw character body (walk frames). */
    public final void drawBody(Graphics g) {
        // Screen states 3 and 4 hide the status icon; otherwise it is drawn first, so the body is
        // painted over it, and only while a blockTable entry is above zero, which drawIndicator's
        // loop needs.
        if (CampaignScreen.state != 3 && CampaignScreen.state != 4) {
            if (CodeTables.blockTable[0] > 0 || CodeTables.blockTable[1] > 0
                    || CodeTables.blockTable[2] > 0 || CodeTables.blockTable[3] > 0) {
                this.drawIndicator(g);
            }
        }

        // Walk entries for animFrame run from frameRanges[animFrame - 1] + 1 through
        // frameRanges[animFrame]; animFrame must stay within frameRanges' four entries.
        int startFrame = 0;
        if (world.animFrame != 0) {
            startFrame = this.frameRanges[world.animFrame - 1] + 1;
        }
        for (int i = startFrame; i <= this.frameRanges[world.animFrame]; i++) {
            // x = blockIndexC + scrollX - entry x offset + viewOffsetX * 16 + stepOffsetX * 8; for
            // an x offset of 16 with viewOffsetX 1 and stepOffsetX 1 that is blockIndexC + scrollX
            // + 8. y is built the same way from viewHeight plus 8.
            GameUtil.drawImageAligned(g,
                this.charSprites[this.walkDetails[world.facing][i * 4]],
                CodeTables.blockIndexC + world.scrollX
                    - this.walkDetails[world.facing][i * 4 + 1]
                    + world.viewOffsetX * 16 + world.stepOffsetX * 8,
                world.viewHeight + world.scrollY
                    - this.walkDetails[world.facing][i * 4 + 2] + 8
                    + world.viewOffsetY * 16 + world.stepOffsetY * 8,
                0);
        }
        // drawDamage advances its own timer, so the number rises once per draw call, not per
        // update.
        if (this.damageTimer > 0) {
            this.drawDamage(g);
        }
    }

    /** Draw the character in its current action. */
    public final void drawAction(Graphics g) {
        if (CampaignScreen.state != 3 && CampaignScreen.state != 4) {
            if (CodeTables.blockTable[0] > 0 || CodeTables.blockTable[1] > 0
                    || CodeTables.blockTable[2] > 0 || CodeTables.blockTable[3] > 0) {
                this.drawIndicator(g);
            }
        }

        // Same cumulative range rule as drawBody, read from actionFrames; `frame` 0 draws entries
        // 0 through actionFrames[0].
        int startFrame = 0;
        if (this.frame != 0) {
            startFrame = this.actionFrames[this.frame - 1] + 1;
        }

        // Flicker effect during healing/returning
        if ((!this.healing || (this.healing && this.timer % 2 == 0))
                && (!this.returning || (this.returning && this.timer < 5))) {
            // With returning set, timers 5 to 10 hide the body; with healing set, odd timer values
            // hide it.
            for (int i = startFrame; i <= this.actionFrames[this.frame]; i++) {
                // Byte 3 of each entry picks the pool; the position math is the same as in
                // drawBody for both pools.
                if (this.actionDetails[world.facing][i * 4 + 3] == 2) {
                    // Draw from battle effects pool
                    GameUtil.drawImageAligned(g,
                        world.effectSprites[this.actionDetails[world.facing][i * 4]],
                        CodeTables.blockIndexC + world.scrollX
                            - this.actionDetails[world.facing][i * 4 + 1]
                            + world.viewOffsetX * 16 + world.stepOffsetX * 8,
                        world.viewHeight + world.scrollY
                            - this.actionDetails[world.facing][i * 4 + 2] + 8
                            + world.viewOffsetY * 16 + world.stepOffsetY * 8,
                        0);
                } else {
                    // Draw from character-specific effects pool
                    GameUtil.drawImageAligned(g,
                        this.effectSprites[this.actionDetails[world.facing][i * 4]],
                        CodeTables.blockIndexC + world.scrollX
                            - this.actionDetails[world.facing][i * 4 + 1]
                            + world.viewOffsetX * 16 + world.stepOffsetX * 8,
                        world.viewHeight + world.scrollY
                            - this.actionDetails[world.facing][i * 4 + 2] + 8
                            + world.viewOffsetY * 16 + world.stepOffsetY * 8,
                        0);
                }
            }
        }

        if (this.damageTimer > 0) {
            this.drawDamage(g);
        }
    }

    /** Draw skill effect at specific tile. */
    public final void drawSkillEffect(Graphics g, int tileX, int tileY) {
        int unusedOffset = 0;
        int offsetX = 0;
        int offsetY = 0;

        // Chosen by the current action at draw time, using the shot's own facing; an action other
        // than 3 or 6 draws nothing.
        if (this.action == 3) {
            // Skill 3 - sprite index and offsets per facing
            short[] skill3Data = {52, 29, 20, 53, 29, 32, 54, 20, 45, 55, 20, 45};
            // Triples of sprite, x offset and y offset per facing: facing 2 reads index 6, sprite
            // 54, offsets 20 and 45.
            short spriteIndex = skill3Data[this.facing * 3];
            short skillOffsetX = skill3Data[this.facing * 3 + 1];
            short skillOffsetY = skill3Data[this.facing * 3 + 2];
            GameUtil.drawImageAligned(g,
                this.effectSprites[spriteIndex],
                CodeTables.blockIndexC + world.scrollX - skillOffsetX
                    - 16 * (world.halfCols + 5) + 16 * tileX + world.stepX * 8,
                world.viewHeight + world.scrollY - skillOffsetY
                    - 16 * world.halfRows + 16 * tileY + world.stepY * 8 + 8,
                0);
        } else if (this.action == 6) {
            // The skill 6 shot uses sprite 51 with per-facing offsets; any facing outside 0 to 3
            // leaves both offsets 0.
            switch (this.facing) {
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
            }
            // Positions are tile-based: 16 * tileX - 16 * (halfCols + 5) + stepX * 8 across and 16
            // * tileY - 16 * halfRows + stepY * 8 + 8 down, relative to blockIndexC and
            // viewHeight.
            GameUtil.drawImageAligned(g,
                this.effectSprites[51],
                CodeTables.blockIndexC + world.scrollX - offsetX
                    - 16 * (world.halfCols + 5) + 16 * tileX + world.stepX * 8,
                world.viewHeight + world.scrollY - offsetY
                    - 16 * world.halfRows + 16 * tileY + world.stepY * 8 + 8,
                0);
        }
    }

    /** Draw the impact effect at the last hit tile. */
    public final void drawProjectile(Graphics g) {
        // Each table holds triples of sprite index into world.effectSprites, x offset and y
        // offset; the first table has three rows and the other two have two.
        byte[] effectOffsets1 = {5, 19, 30, 6, 11, 23, 11, 9, 23};
        byte[] effectOffsets2 = {9, 35, 32, 8, 62, 48};
        byte[] effectOffsets3 = {12, 88, 95, 13, 97, 98};

        // Step 2 uses row 0 of the first layer, step 4 uses row 2: sprite 11 with offsets 9 and
        // 23.
        if (this.effectStep == 2 || this.effectStep == 3 || this.effectStep == 4) {
            // Unlike drawSkillEffect, the hit position is measured from the view's tile, 16 *
            // (lastX - viewTileX), so the effect stays on its map tile as the view moves.
            GameUtil.drawImageAligned(g,
                world.effectSprites[effectOffsets1[(this.effectStep - 2) * 3]],
                CodeTables.blockIndexC + world.scrollX
                    - effectOffsets1[(this.effectStep - 2) * 3 + 1]
                    - 16 * world.halfCols + 16 * (this.lastX - world.viewTileX) + world.stepX * 8,
                world.viewHeight + world.scrollY
                    - effectOffsets1[(this.effectStep - 2) * 3 + 2]
                    - 16 * world.halfRows + 16 * (this.lastY - world.viewTileY) + world.stepY * 8 + 8,
                0);
        }

        // Steps 3 and 4 add two more layers on top, row 0 at step 3 and row 1 at step 4.
        if (this.effectStep == 3 || this.effectStep == 4) {
            GameUtil.drawImageAligned(g,
                world.effectSprites[effectOffsets2[(this.effectStep - 3) * 3]],
                CodeTables.blockIndexC + world.scrollX
                    - effectOffsets2[(this.effectStep - 3) * 3 + 1]
                    - 16 * world.halfCols + 16 * (this.lastX - world.viewTileX) + world.stepX * 8,
                world.viewHeight + world.scrollY
                    - effectOffsets2[(this.effectStep - 3) * 3 + 2]
                    - 16 * world.halfRows + 16 * (this.lastY - world.viewTileY) + world.stepY * 8 + 8,
                0);
            GameUtil.drawImageAligned(g,
                world.effectSprites[effectOffsets3[(this.effectStep - 3) * 3]],
                CodeTables.blockIndexC + world.scrollX
                    - effectOffsets3[(this.effectStep - 3) * 3 + 1]
                    - 16 * world.halfCols + 16 * (this.lastX - world.viewTileX) + world.stepX * 8,
                world.viewHeight + world.scrollY
                    - effectOffsets3[(this.effectStep - 3) * 3 + 2]
                    - 16 * world.halfRows + 16 * (this.lastY - world.viewTileY) + world.stepY * 8 + 8,
                0);
        }
    }

    // drawDamage - rising damage number above the player
    private void drawDamage(Graphics g) {
        // takeDamage leaves it at 1, so the first call draws at 2 with a lift of 10 pixels; draws
        // continue through 6 (30 pixels), then the number is cleared.
        this.damageTimer++;
        // Digits come from world.textBox.numberImages[7], placed 13 pixels right of the player
        // anchor and 30 pixels up before the lift.
        GameUtil.drawDigits(g,
            world.textBox.numberImages[7],
            this.damageShown,
            CodeTables.blockIndexC + world.scrollX + world.viewOffsetX * 16
                + world.stepOffsetX * 8 + 13,
            world.viewHeight + world.scrollY + 8 + world.viewOffsetY * 16
                + world.stepOffsetY * 8 - 30 - this.damageTimer * 5,
            10, 12, 0, -1);
        if (this.damageTimer > 5) {
            this.damageTimer = 0;
            this.damageShown = 0;
        }
    }

    // drawIndicator - status icon above the player, cycling through active statuses
    private void drawIndicator(Graphics g) {
        // The icon changes only on frames where frameCounter % 8 == 1, and it moves to the next
        // status index, wrapping from 3 to 0.
        if (world.frameCounter % 8 == 1) {
            int next = this.cycleIndex;
            // The loop stops only on an entry above zero; both callers check for one first. With
            // blockTable {0, 5, 0, 2} and cycleIndex 1 it skips 2 and stops at 3.
            do {
                next++;
                if (next > 3) {
                    next = 0;
                }
            } while (CodeTables.blockTable[next] <= 0);
            this.cycleIndex = next;
        }
        // Blink while any status is about to run out
        boolean expiring = (CodeTables.blockTable[0] > 0 && CodeTables.blockTable[0] < 3)
                      || (CodeTables.blockTable[1] > 0 && CodeTables.blockTable[1] < 3)
                      || (CodeTables.blockTable[2] > 0 && CodeTables.blockTable[2] < 3)
                      || (CodeTables.blockTable[3] > 0 && CodeTables.blockTable[3] < 3);
        // While any status has 1 or 2 left, the icon is skipped on frames where frameCounter is a
        // multiple of 3, so it blinks.
        if (world.frameCounter % 3 != 0 || !expiring) {
            // buttonSprites[4] goes at (-14, -10) from the player anchor and the status sprite at
            // (-6, -50).
            GameUtil.drawImageAligned(g, world.buttonSprites[4],
                CodeTables.blockIndexC + world.scrollX
                    + world.viewOffsetX * 16 + world.stepOffsetX * 8 - 14,
                world.viewHeight + world.scrollY + 8
                    + world.viewOffsetY * 16 + world.stepOffsetY * 8 - 10,
                0);
            GameUtil.drawImageAligned(g, world.buttonSprites[this.cycleIndex],
                CodeTables.blockIndexC + world.scrollX
                    + world.viewOffsetX * 16 + world.stepOffsetX * 8 - 6,
                world.viewHeight + world.scrollY + 8
                    + world.viewOffsetY * 16 + world.stepOffsetY * 8 - 50,
                0);
        }
    }
}
