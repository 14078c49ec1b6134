/*
 * Runs the enemy side of a battle: spawnUnits reads a 50-by-40 layout record into an array of
 * ImageSprite units with level-scaled stats, loadImages fetches their frames, updateUnits advances
 * each active unit's state machine and projectile once per tick, applyAttack resolves the player's
 * strikes against them, and drawUnits paints them one screen row at a time. A position on each
 * axis is a whole tile plus a half-tile offset of 0 or -1, a model shared by turnUnit,
 * isAtDirection, isAtBackDirection and the pixel formulas. Player position, game mode, power
 * gauge, experience and quest counters are read and written through static CodeTables fields, and
 * damage to the player goes through game.battle. spawnUnits must run before the update, hit-test
 * and draw methods because units is null until then, and release leaves the arrays null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 敌方单位管理器。管理战场上所有敌方单位(4 种兵种),
// 包含单位 AI 逻辑、寻路、攻击、受击处理等功能。
public final class UnitManager {

    /**
     * Supplies canMove for walking and knockback, calcDamage for strikes on the player, battle
     * state and flags, item and loot counters, the view and scroll geometry used for drawing, and
     * the effectSprites used for hit markers.
     */
    public CampaignScreen game;   // 引用战斗主场景
    /**
     * Used for loading the layout record and images and for the player's hit, critical and damage
     * figures in rollDamage; sounds are played through the static GameCanvas.resources field
     * instead of this reference.
     */
    public GameCanvas resources;  // 引用游戏资源管理器
    /**
     * Null until spawnUnits; a unit that dies keeps its slot with active cleared, so every loop
     * tests active instead of removing entries.
     */
    public ImageSprite[] units;   // 敌方单位数组

    // 各兵种动画帧图片
    public Image[] monsterImages2 = new Image[20];  // 矛兵图片
    /**
     * Like monsterImages2, which kind 4 draws through frameTable4, each array here is indexed by
     * byte 0 of a frame entry; kind 2 draws from this one through frameTable2.
     */
    public Image[] monsterImages3 = new Image[20];  // 盾兵图片
    /**
     * Drawn for kind 3 through frameTable3 whenever the entry's layer byte is not 2.
     */
    public Image[] monsterImages4 = new Image[24];  // 斧头兵图片
    /**
     * Drawn for kind 1 through frameTable1, whose entries drawUnits never sends to the effect
     * images.
     */
    public Image[] monsterImages5 = new Image[19];  // 弓兵图片
    /**
     * Shared by the layer-2 entries of frameTable2, frameTable3 and frameTable4 and by the
     * projectile images picked through effectOffsets.
     */
    public Image[] effectImages = new Image[15];     // 特效图片

    // 各兵种的帧表
    public byte[] frameEnds4 = new byte[] {
        1, 3, 4, 5, 7, 9, 10
    };
    /**
     * frameEnds4 above, like each frameEndsN, holds the last frame index of each animation step,
     * cumulatively: step s draws frames frameEnds[s-1] + 1 through frameEnds[s], and step 0 starts
     * at frame 0. With {1, 3, 4, 5, 7, 9, 10}, step 0 draws frames 0-1, step 4 draws 6-7 and step
     * 6 draws frame 10. Each frameTable is indexed by facing, where 0 moves toward larger y, 1
     * smaller y, 2 smaller x and 3 larger x, and the frameEnds length also decides when updateUnit
     * ends an attack.
     */
    public byte[][] frameTable4;
    /**
     * Six steps for kind 2, so its attack ends when step reaches 6.
     */
    public byte[] frameEnds2;
    public byte[][] frameTable2;
    /**
     * Nine steps for kind 3, which gives it the longest attack and room for two striking steps.
     */
    public byte[] frameEnds3;
    public byte[][] frameTable3;
    /**
     * Six steps for kind 1; its projectile leaves at step 4 and the attack ends at step 6.
     */
    public byte[] frameEnds1;
    public byte[][] frameTable1;
    /**
     * Four triples, one per projectile direction, read at moveDir × 3: an effectImages index, then
     * x and y offsets subtracted from the tile's pixel position.
     */
    public short[] effectOffsets;
    /**
     * One row per facing with three triples, read at (counter - 1) × 3 while a unit is in hit
     * state 2: an index into game.effectSprites, then x and y offsets, so counters 1 to 3 pick the
     * first, second and third triple.
     */
    public short[][] hitFrames;      // 受击特效帧
    /**
     * Same layout as hitFrames, drawn in addition only while game.battle.action is 6.
     */
    public short[][] specialFrames;  // 特殊特效帧


    /**
     * Only fills the frame tables and stores the two references; no image is loaded and units
     * stays null until loadImages and spawnUnits are called.
     */
    public UnitManager(CampaignScreen game, GameCanvas resources) {
        // 每帧 4 个字节:图片索引、x 偏移、y 偏移、图层(2 表示特效图)
        frameTable4 = new byte[][] {
            {0, 19, 35, 3, 1, 7, 10, 3, 0, 19, 35, 3, 2, 7, 10, 3, 3, 19, 38, 3, 3, 19, 38, 3, 4, 6, 34, 3,
                4, 13, 47, 2, 4, 6, 34, 3, 4, 13, 47, 2, 4, 6, 34, 3},
            {5, 13, 35, 3, 6, 7, 9, 3, 5, 13, 35, 3, 7, 7, 9, 3, 8, 13, 37, 3, 8, 13, 37, 3, 9, 8, 41, 3,
                5, -1, 46, 2, 9, 8, 41, 3, 5, -1, 46, 2, 9, 8, 41, 3},
            {10, 16, 34, 3, 11, 7, 7, 3, 10, 16, 35, 3, 12, 7, 8, 3, 13, 19, 34, 3, 13, 19, 34, 3, 6, 34,
                26, 2, 14, 28, 34, 3, 6, 34, 26, 2, 14, 28, 34, 3, 14, 28, 34, 3},
            {15, 16, 35, 3, 16, 6, 8, 3, 15, 16, 34, 3, 17, 6, 7, 3, 18, 20, 34, 3, 18, 20, 34, 3, 19, 13,
                34, 3, 7, 29, 26, 2, 19, 13, 34, 3, 7, 29, 26, 2, 19, 13, 34, 3}
        };
        // Each row of the matching frameTable needs 4 × (last entry + 1) bytes: frameEnds2 ends at
        // 8, so each frameTable2 row holds 9 frames, 36 bytes.
        frameEnds2 = new byte[] {1, 3, 4, 5, 7, 8};
        frameTable2 = new byte[][] {
            {0, 16, 35, 3, 1, 7, 10, 3, 0, 16, 35, 3, 2, 7, 10, 3, 3, 16, 35, 3, 3, 16, 35, 3, 4, 6, 34, 3,
                4, 14, 59, 2, 4, 6, 34, 3},
            {5, 11, 35, 3, 6, 11, 10, 3, 5, 11, 35, 3, 7, 11, 10, 3, 8, 9, 35, 3, 8, 9, 35, 3, 9, 11, 34,
                3, 5, -3, 42, 2, 9, 11, 34, 3},
            {10, 9, 34, 3, 11, 8, 7, 3, 10, 9, 35, 3, 12, 8, 8, 3, 13, 10, 34, 3, 13, 10, 34, 3, 6, 30,
                26, 2, 14, 22, 34, 3, 14, 22, 34, 3},
            {15, 14, 35, 3, 16, 6, 9, 3, 15, 14, 34, 3, 17, 6, 8, 3, 18, 14, 35, 3, 18, 14, 35, 3, 19,
                10, 34, 3, 7, 40, 27, 2, 19, 10, 34, 3}
        };
        // Steps run 0-1, 2-3, 4, 5, 6-7, 8-9, 10-12, 13-14 and 15; the striking steps 4 and 6 are
        // frames 6-7 and 10-12, and frameTable3 rows hold the 16 frames, 64 bytes, this requires.
        frameEnds3 = new byte[] {1, 3, 4, 5, 7, 9, 12, 14, 15};
        frameTable3 = new byte[][] {
            {0, 19, 36, 3, 1, 7, 9, 3, 0, 19, 36, 3, 2, 7, 9, 3, 3, 13, 36, 3, 3, 13, 36, 3, 5, 10, 35, 3,
                1, 11, 26, 2, 5, 10, 35, 3, 1, 11, 26, 2, 4, 13, 35, 3, 1, 11, 25, 2, 0, 16, 29, 2,
                4, 13, 35, 3, 0, 16, 29, 2, 4, 13, 35, 3},
            {6, 10, 36, 3, 7, 7, 9, 3, 6, 10, 36, 3, 8, 7, 9, 3, 9, 11, 35, 3, 9, 11, 35, 3, 0, 14, 34, 2,
                11, 11, 37, 3, 0, 14, 33, 2, 11, 11, 36, 3, 1, 11, 32, 2, 0, 13, 36, 2, 10, 10, 35, 3,
                1, 11, 32, 2, 10, 10, 35, 3, 10, 10, 35, 3},
            {12, 10, 35, 3, 13, 10, 16, 3, 12, 10, 34, 3, 14, 10, 15, 3, 15, 10, 34, 3, 15, 10, 34, 3,
                17, 11, 34, 3, 1, 13, 27, 2, 17, 11, 34, 3, 1, 13, 27, 2, 16, 9, 34, 3, 1, 13, 27, 2,
                0, 15, 27, 2, 16, 9, 34, 3, 0, 15, 27, 2, 16, 9, 34, 3},
            {18, 10, 34, 3, 19, 10, 13, 3, 18, 10, 35, 3, 20, 10, 14, 3, 21, 13, 34, 3, 21, 13, 34, 3,
                23, 8, 34, 3, 1, 11, 27, 2, 23, 8, 34, 3, 1, 11, 27, 2, 22, 12, 34, 3, 1, 12, 27, 2,
                0, 12, 27, 2, 22, 12, 34, 3, 0, 12, 27, 2, 22, 12, 34, 3}
        };
        // Steps 0 to 3 cover two frames each (0-1, 2-3, 4-5, 6-7) and steps 4 and 5 one frame each
        // (8, 9), so frameTable1 rows need 10 frames.
        frameEnds1 = new byte[] {1, 3, 5, 7, 8, 9};
        // Every layer byte here is 3, and drawUnits does not read it for kind 1, so all of these
        // frames come from monsterImages5.
        frameTable1 = new byte[][] {
            {0, 13, 35, 3, 1, 7, 10, 3, 0, 13, 35, 3, 2, 7, 10, 3, 3, 8, 35, 3, 4, 4, 14, 3, 3, 8, 35, 3,
                4, 4, 14, 3, 3, 8, 35, 3, 3, 8, 35, 3},
            {5, 12, 35, 3, 6, 7, 9, 3, 5, 12, 35, 3, 7, 7, 9, 3, 4, 2, 20, 3, 8, 11, 35, 3, 4, 2, 19, 3,
                8, 11, 35, 3, 8, 11, 35, 3, 8, 11, 35, 3},
            {9, 9, 34, 3, 10, 6, 7, 3, 9, 9, 35, 3, 11, 6, 8, 3, 12, 11, 35, 3, 13, 17, 18, 3, 12, 11,
                35, 3, 13, 17, 18, 3, 12, 11, 35, 3, 12, 11, 35, 3},
            {14, 12, 35, 3, 15, 6, 8, 3, 14, 12, 34, 3, 16, 6, 7, 3, 17, 8, 35, 3, 18, -11, 18, 3, 17, 8,
                35, 3, 18, -11, 18, 3, 17, 8, 35, 3, 17, 8, 35, 3}
        };
        // The triple for moveDir d starts at d × 3; e.g. moveDir 2 reads effectImages[13] with
        // offsets 10 and 18.
        effectOffsets = new short[] {11, 2, 24, 12, 2, 24, 13, 10, 18, 14, 10, 18};
        // Image indices 0, 1 and 2 appear on counters 1, 2 and 3 in every direction, with
        // per-direction offsets; e.g. facing 1 at counter 2 reads {1, 16, 45}.
        hitFrames = new short[][] {
            {0, 9, 13, 1, 15, 19, 2, 31, 34},
            {0, 11, 42, 1, 16, 45, 2, 30, 57},
            {0, 17, 25, 1, 24, 28, 2, 39, 44},
            {0, -2, 26, 1, 5, 28, 2, 21, 45}
        };
        // Uses effectSprites 5, 6 and 11 for counters 1 to 3; facings 1 to 3 share their offsets
        // with hitFrames, while facing 0 has its own.
        specialFrames = new short[][] {{5, 19, 30, 6, 11, 23, 11, 9, 23}, {5, 11, 42, 6, 16, 45, 11, 30, 57},
            {5, 17, 25, 6, 24, 28, 11, 39, 44}, {5, -2, 26, 6, 5, 28, 11, 21, 45}};
        this.game = game;
        this.resources = resources;
    }

    //==========================================================================
    // spawnUnits
    //==========================================================================
    public final void spawnUnits() {
        // Builds units from a byte grid indexed [row][column], that is [tileY][tileX]: a cell
        // above 2 marks a unit whose kind is the cell value minus 2, so 3 gives kind 1 and 6 gives
        // kind 4. Cells are scanned in row-major order until the cap is reached; later markers are
        // skipped, and slots past the number of markers found stay null.
        byte[][] unitLayout = new byte[50][40];
        int unitCap;
        byte layoutId;
        // Mode 0 uses fixed layout 52 with at most 6 units, floor 5 uses fixed layout 51 with at
        // most 20, and every other floor picks its layout through mixTable and shiftTable with
        // room for 50.
        if (CodeTables.gameMode == 0) {
            unitCap = 6;
            layoutId = 52;
        } else if (CodeTables.floorIndex == 5) {
            unitCap = 20;
            layoutId = 51;
        } else {
            unitCap = 50;
            // The shiftTable entry and floorIndex are used as 1-based values, hence the -1 on both
            // mixTable indices.
            layoutId = CodeTables.mixTable[CodeTables.shiftTable[CodeTables.stageIndex][1] - 1][CodeTables.floorIndex - 1];
        }
        // The array length is the cap, not the number of markers, so it is fixed before the grid
        // is read.
        units = new ImageSprite[unitCap];



        // The record name is "m_f-" + layoutId + "_5", e.g. "m_f-52_5" in mode 0; loadDataRecords
        // fills unitLayout in place.
        resources.loadDataRecords(unitLayout, new StringBuffer().append("m_f-").append(layoutId).append("_5").toString());
        int scanRow = 0;
        int unitSlot = 0;
        while (scanRow < 50) {
            int scanCol = 0;
            while (scanCol < 40) {
                // The unitSlot < unitCap test enforces the cap: with cap 6, a seventh marker and
                // any after it are ignored.
                if (unitLayout[scanRow][scanCol] > 2 && unitSlot < unitCap) {
                    units[unitSlot] = new ImageSprite();
                    units[unitSlot].tileX = scanCol;
                    units[unitSlot].tileY = scanRow;
                    // Only mode 0 sets a starting facing: columns 16 and up face direction 2
                    // (toward smaller x) and columns 0 to 15 face direction 3 (toward larger x);
                    // in other modes dir is not set here.
                    if (CodeTables.gameMode == 0) {
                        if (scanCol > 15) {
                            units[unitSlot].dir = 2;
                        } else {
                            units[unitSlot].dir = 3;
                        }
                    }
                    units[unitSlot].active = true;
                    // Cell values above 6 give kinds that receive no name and no stat block below.
                    units[unitSlot].kind = (byte)(unitLayout[scanRow][scanCol] - 2);
                    if (units[unitSlot].kind == 1) {
                        units[unitSlot].name = "弓兵";
                    } else if (units[unitSlot].kind == 2) {
                        units[unitSlot].name = "盾兵";
                    } else if (units[unitSlot].kind == 3) {
                        units[unitSlot].name = "斧头兵";
                    } else if (units[unitSlot].kind == 4) {
                        units[unitSlot].name = "矛兵";
                    }
                    // Level is the stage's keyTable entry plus GameUtil.randomBelow(3), so units
                    // of one stage can differ in level and therefore in HP, attack, armor and
                    // reward.
                    units[unitSlot].level = (byte)(CodeTables.keyTable[CodeTables.stageIndex] + GameUtil.randomBelow(3));
                    byte unitKind = units[unitSlot].kind;
                    // These coefficients feed calcHealth, calcRange and calcArmor; e.g. kind 2 at
                    // level 5 gets 25 + 60 + 28 = 113 HP and 12 + 5 / 2 = 14 armor.
                    switch (unitKind) {
                        case 1:
                            units[unitSlot].hpScale = 3;
                            units[unitSlot].hpBase = 32;
                            units[unitSlot].rangeScale = 3;
                            units[unitSlot].rangeDiv = 2;
                            units[unitSlot].armorBase = 0;
                            units[unitSlot].armorDiv = 4;
                            break;
                        case 2:
                            units[unitSlot].hpScale = 12;
                            units[unitSlot].hpBase = 28;
                            units[unitSlot].rangeScale = 4;
                            units[unitSlot].rangeDiv = 2;
                            units[unitSlot].armorBase = 12;
                            units[unitSlot].armorDiv = 2;
                            break;
                        case 3:
                            units[unitSlot].hpScale = 15;
                            units[unitSlot].hpBase = 28;
                            units[unitSlot].rangeScale = 4;
                            units[unitSlot].rangeDiv = 1;
                            units[unitSlot].armorBase = 7;
                            units[unitSlot].armorDiv = 2;
                            break;
                        case 4:
                            units[unitSlot].hpScale = 6;
                            units[unitSlot].hpBase = 28;
                            units[unitSlot].rangeScale = 4;
                            units[unitSlot].rangeDiv = 4;
                            units[unitSlot].armorBase = 5;
                            units[unitSlot].armorDiv = 2;
                            break;
                    }
                    // maxHp has to be computed after level and the per-kind coefficients are set,
                    // since calcHealth reads them; hp then starts full.
                    units[unitSlot].maxHp = calcHealth(units[unitSlot]);
                    units[unitSlot].hp = units[unitSlot].maxHp;
                    ++unitSlot;
                }
                ++scanCol;
            }
            ++scanRow;
        }
    }

    //==========================================================================
    // loadImages
    //==========================================================================
    public final void loadImages() {




        // An array is released first when its slot 0 is filled, so calling loadImages again
        // reloads rather than leaking the old images; a filled slot 0 is taken to mean the array
        // was loaded.
        if (monsterImages2[0] != null) {
            GameCanvas.releaseImages(monsterImages2);
        }
        // The last-index argument is one less than the array length (19 for 20 slots), so every
        // slot is requested; the base name built here is "mon/mon0_2", the appended 0 being a
        // constant.
        resources.loadImageRange(monsterImages2, new StringBuffer().append("mon/mon").append(0).append("_2").toString(),
            0,
            19,
            null);
        if (monsterImages3[0] != null) {
            GameCanvas.releaseImages(monsterImages3);
        }
        resources.loadImageRange(monsterImages3, new StringBuffer().append("mon/mon").append(0).append("_3").toString(),
            0,
            19,
            null);
        if (monsterImages4[0] != null) {
            GameCanvas.releaseImages(monsterImages4);
        }
        // This base name, "mon/mon_4", has no 0, and its 24 slots run from index 0 to 23.
        resources.loadImageRange(monsterImages4,
            "mon/mon_4",
            0,
            23,
            null);
        if (monsterImages5[0] != null) {
            GameCanvas.releaseImages(monsterImages5);
        }
        resources.loadImageRange(monsterImages5,
            new StringBuffer().append("mon/mon").append(0).append("_5").toString(),
            0,
            18,
            null);
        if (effectImages[0] != null) {
            GameCanvas.releaseImages(effectImages);
        }
        // These effect frames serve both the layer-2 entries of the frame tables and the
        // projectiles drawn through effectOffsets.
        resources.loadImageRange(effectImages,
            "mon/effect_1",
            0,
            14,
            null);
    }

    //==========================================================================
    // release
    //==========================================================================
    public final void release() {
        // Reads units.length, so spawnUnits must have run first. Afterwards units and all five
        // image arrays are null, so release has to be the last call on this instance: the update,
        // hit-test, draw and load methods all dereference those arrays.
        int i;
        for (i = 0; i < units.length; ++i) {
            units[i] = null;
        }
        units = null;
        GameCanvas.releaseImages(monsterImages2);
        GameCanvas.releaseImages(monsterImages3);
        GameCanvas.releaseImages(monsterImages4);
        GameCanvas.releaseImages(monsterImages5);
        GameCanvas.releaseImages(effectImages);
        effectImages = null;
        monsterImages5 = null;
        monsterImages4 = null;
        monsterImages3 = null;
        monsterImages2 = null;
    }

    //==========================================================================
    // updateUnits
    //==========================================================================
    public final void updateUnits() {
        // Runs once per tick and dereferences every slot, so each slot must hold a unit; a dead
        // unit has active false and is skipped, which also stops any projectile it had in flight.
        for (int i = 0; i < units.length; ++i) {
            if (units[i].active) {
                updateUnit(units[i]);
                // The projectile moves in the same tick it is fired: updateUnit sets moveTimer to
                // 1 with the target one tile ahead, and updateProjectile then advances it one more
                // tile at once.
                if (units[i].moveTimer != 0) {
                    updateProjectile(units[i]);
                }
            }
        }
    }

    //==========================================================================
    // updateUnit
    //==========================================================================
    private void updateUnit(ImageSprite u) {
        // Dispatches on u.state: 0 chooses between attacking and walking, 1 plays the attack
        // steps, 2 plays a four-tick hit sequence with knockback and damage, and 3 waits out a
        // stun. step is also the animation step drawUnits reads, so every branch keeps it inside
        // the unit's frameEnds table.
        byte unitKind;
        if (u.state != 0) {
            if (u.state == 1) {
                // pauseCounter is the cool-down after an attack: it is set to 1 when an attack
                // ends, each later attempt to enter state 1 bumps it and sends the unit back to
                // state 0, and it clears after passing 7. From 1 that takes seven refused attempts
                // (1 to 2 up to 7 to 8, then 0), and it only advances on ticks when the unit tried
                // to attack.
                if (u.pauseCounter != 0) {
                    u.pauseCounter++;
                    u.pauseCounter = (byte)(u.pauseCounter > 7 ? 0 : u.pauseCounter);
                    u.state = 0;
                    return;
                }
                // The first attack tick jumps from step 0 straight to 2 and returns, leaving steps
                // 0 and 1 to the walk cycle; the increment below then reaches 3 on the next tick
                // and 4 on the one after.
                if (u.step == 0) {
                    u.step = (byte)2;
                    return;
                }
                boolean specialFx = false;
                boolean ctrlHeld = false;
                unitKind = u.kind;
                u.step = (byte)(u.step + 1);
                switch (unitKind) {
                    case 1:
                        // Kind 1 fires instead of striking: the projectile starts on the tile next
                        // to the unit in its facing, and moveDir keeps that facing so a later turn
                        // of the unit does not change the projectile's path.
                        if (u.step == 4) {
                            u.moveDir = u.dir;
                            switch (u.moveDir) {
                                case 0:
                                    u.targetX = u.tileX;
                                    u.targetY = u.tileY + 1;
                                    break;
                                case 1:
                                    u.targetX = u.tileX;
                                    u.targetY = u.tileY - 1;
                                    break;
                                case 2:
                                    u.targetX = u.tileX - 1;
                                    u.targetY = u.tileY;
                                    break;
                                case 3:
                                    u.targetX = u.tileX + 1;
                                    u.targetY = u.tileY;
                                    break;
                            }
                            u.moveTimer = (byte)1;
                        } else {
                            // The end test runs on every step but the firing one; frameEnds1 has
                            // six entries, so the attack ends when step reaches 6 and steps 2 to 5
                            // are shown.
                            ctrlHeld = (frameEnds1.length <= u.step);
                        }
                        break;
                    case 2:
                        if (u.step == 4) {
                            specialFx = true;
                        } else {
                            ctrlHeld = (frameEnds2.length <= u.step);
                        }
                        break;
                    case 3:
                        // Kind 3 strikes on two steps, 4 and 6, and each is checked separately
                        // against the player's position.
                        if (u.step == 4 || u.step == 6) {
                            specialFx = true;
                        } else {
                            ctrlHeld = (frameEnds3.length <= u.step);
                        }
                        break;
                    case 4:
                        if (u.step == 4) {
                            specialFx = true;
                        } else {
                            ctrlHeld = (frameEnds4.length <= u.step);
                        }
                        break;
                }
                // A strike lands only if the player stands on a tile directly ahead at this step,
                // so leaving during the wind-up avoids it. The value starts from calcRange, passes
                // through game.calcDamage and reaches the player through game.battle.takeDamage
                // with the unit's facing.
                if (specialFx && isAtBackDirection(u, u.dir, CodeTables.playerX, CodeTables.playerY)) {
                    int chance = calcRange(u);
                    int reaction2 = game.calcDamage(chance, 0);
                    game.battle.takeDamage(reaction2, u.dir, 0);
                }
                // Resetting step to 0 in the same tick the last step is passed keeps drawUnits
                // from indexing frameEnds at its own length; pauseCounter 1 starts the cool-down.
                if (ctrlHeld) {
                    u.step = (byte)0;
                    u.state = (byte)0;
                    u.pauseCounter = (byte)1;
                }
            } else if (u.state == 2) {
                // The hit state shows walk frame 0 while counter runs from 1 to 4: ticks 1 and 2
                // each push the unit half a tile, tick 1 also applies the damage, tick 3 only
                // shows the hit marker, and tick 4 ends the state.
                u.step = (byte)0;
                u.counter = (byte)(u.counter + 1);
                if (u.counter == 1 || u.counter == 2) {
                    // The deltas point along attackDir, the way the blow travelled, so two
                    // half-tile pushes move the unit one tile further from the attacker. The push
                    // is skipped only when canMove refuses and the unit is aligned with the next
                    // tile, so a half step already under way completes.
                    int xDelta = 0;
                    int yDelta = 0;
                    switch (u.attackDir) {
                        case 0:
                            yDelta = 1;
                            break;
                        case 1:
                            yDelta = -1;
                            break;
                        case 2:
                            xDelta = -1;
                            break;
                        case 3:
                            xDelta = 1;
                            break;
                    }
                    // 受击后沿被攻击方向后退
                    if (game.canMove(u.tileX, u.tileY, xDelta, yDelta) || !isAtBackDirection(u, u.attackDir, u.tileX + xDelta, u.tileY + yDelta)) {
                        turnUnit(u, u.attackDir);
                    }
                    if (u.counter == 1) {
                        // The power gauge gains one per damaging hit unless battle.action is 6 or
                        // battleFlag is set; passing 99 sets battleFlag and pins the gauge at 100,
                        // and no further gains come while battleFlag stays non-zero.
                        if (game.battle.action != 6 && game.battleFlag == 0) {
                            CodeTables.powerGauge++;
                            if (CodeTables.powerGauge > 99) {
                                game.battleFlag = (byte)1;
                                CodeTables.powerGauge = 100;
                            }
                        }
                        // Damage is subtracted only on counter 1, so one hit never counts twice;
                        // hp is floored at 0, which is the death test made at counter 4.
                        u.hp -= u.damage;
                        if (u.hp < 0) {
                            u.hp = 0;
                        }
                    }
                } else if (u.counter > 3) {
                    u.state = (byte)0;
                    u.critical = false;
                    u.damage = (short)0;
                    u.counter = (byte)0;
                    // On death: an item drop outside mode 0, deactivation with the unit left in
                    // the array, the loot timer, quest counters, experience and the loot stage.
                    if (u.hp == 0) {
                        if (CodeTables.gameMode != 0) {
                            game.spawnItem(u.level, u.kind, u.tileX, u.tileY);
                        }
                        u.active = false;
                        game.lootTimer++;
                        // pairTable[0][1] counts every kill while the quest is active; questKind1
                        // is tested before questKind2, so if both name the same kind only
                        // pairTable[1][1] counts it.
                        if (CodeTables.questActive == 1) {
                            CodeTables.pairTable[0][1] ++;
                            if (CodeTables.questKind1 == u.kind) {
                                CodeTables.pairTable[1][1]++;
                            } else if (CodeTables.questKind2 == u.kind) {
                                CodeTables.pairTable[2][1]++;
                            }
                        }
                        // Experience gained is calcReward, doubled while blockTable[0] is
                        // positive; e.g. level 5 gives 3 × 5 × 7 = 105, or 210 doubled. Only one
                        // experienceNeeded is subtracted per kill, so a larger surplus stays in
                        // experience and rewardPending is simply set.
                        CodeTables.experience += calcReward(u) * (CodeTables.blockTable[0] > 0 ? 2 : 1);
                        if (CodeTables.experience >= CodeTables.experienceNeeded) {
                            CodeTables.experience -= CodeTables.experienceNeeded;
                            game.rewardPending = true;
                        }
                        // lootStage only moves from 0 to 1 here; a kill while it is already
                        // non-zero leaves it unchanged.
                        if (game.lootStage == 0) {
                            game.lootStage = (byte)1;
                        }
                    }
                }
            } else if (u.state == 3) {
                // Stun from applyAttack: the unit shows walk frame 0 and does nothing until
                // counter passes 10 + maskTable[11] × 15, which takes 11 ticks when maskTable[11]
                // is 0 and 26 when it is 1.
                u.step = (byte)0;
                u.counter = (byte)(u.counter + 1);
                if (u.counter > 10 + CodeTables.maskTable[11] * 15) {
                    u.counter = (byte)0;
                    u.state = (byte)0;
                }
            }
        } else {
            // State 0 attacks when the player is already directly ahead and otherwise steers;
            // approaching records that a half step should be tried at the end.
            byte approaching=0;
            // faceTowards also turns the unit toward the player when it returns true, so the
            // attack that starts next uses that facing.
            if (faceTowards(u, CodeTables.playerX, CodeTables.playerY)) {
                u.step = (byte)0;
                u.state = (byte)1;
            } else {
                // Within five tiles on both axes (differences below 6), kind 1 tries to line up
                // and shoot while other kinds close in; from there up to ten tiles a unit starts
                // walking only when GameUtil.randomBelow(10) returns 0, and beyond that it stays
                // put.
                if (Math.abs(CodeTables.playerX - u.tileX) < 6 && Math.abs(CodeTables.playerY - u.tileY) < 6) {
                    // Kind 1 shoots at once when it shares a column or row with the player.
                    // Otherwise, when the column gap is at least the row gap, it shoots
                    // horizontally if randomBelow(3) is 0 and else walks vertically to close the
                    // smaller gap, and the next branch mirrors this; e.g. with a gap of 4 columns
                    // and 2 rows it mostly walks toward the player's row.
                    if (u.kind == 1) {
                        if (CodeTables.playerX == u.tileX) {
                            if (u.tileY > CodeTables.playerY) {
                                u.dir = (byte)1;
                            } else {
                                u.dir = (byte)0;
                            }
                            u.step = (byte)0;
                            u.state = (byte)1;
                        } else if (CodeTables.playerY == u.tileY) {
                            if (u.tileX > CodeTables.playerX) {
                                u.dir = (byte)2;
                            } else {
                                u.dir = (byte)3;
                            }
                            u.step = (byte)0;
                            u.state = (byte)1;
                        } else if (Math.abs(CodeTables.playerX - u.tileX) >= Math.abs(CodeTables.playerY - u.tileY)) {
                            if (GameUtil.randomBelow(3) == 0) {
                                if (u.tileX > CodeTables.playerX) {
                                    u.dir = 2;
                                } else {
                                    u.dir =  3;
                                }
                                u.step =  0;
                                u.state = (byte)1;
                            } else {
                                if (u.tileY > CodeTables.playerY) {
                                    u.dir = (byte)1;
                                } else {
                                    u.dir = (byte)0;
                                }
                                approaching = (byte)1;
                            }
                        } else if (Math.abs(CodeTables.playerX - u.tileX) < Math.abs(CodeTables.playerY - u.tileY)) {
                            if (GameUtil.randomBelow(3) == 0) {
                                if (u.tileY > CodeTables.playerY) {
                                    u.dir = (byte)1;
                                } else {
                                    u.dir = (byte)0;
                                }
                                u.step = (byte)0;
                                u.state = (byte)1;
                            } else {
                                if (u.tileX > CodeTables.playerX) {
                                    u.dir = (byte)2;
                                } else {
                                    u.dir = (byte)3;
                                }
                                approaching = (byte)1;
                            }
                        }
                    } else {
                        // Other kinds pick an axis at random and walk along it toward the player,
                        // switching to the other axis when already level with the player on the
                        // first.
                        approaching = (byte)1;
                        if (GameUtil.randomBelow(2) == 0) {
                            if (u.tileY != CodeTables.playerY) {
                                if (u.tileY > CodeTables.playerY) {
                                    u.dir = (byte)1;
                                } else {
                                    u.dir = (byte)0;
                                }
                            } else if (u.tileX > CodeTables.playerX) {
                                u.dir = (byte)2;
                            } else {
                                u.dir = (byte)3;
                            }
                        } else if (u.tileX != CodeTables.playerX) {
                            if (u.tileX > CodeTables.playerX) {
                                u.dir = (byte)2;
                            } else {
                                u.dir = (byte)3;
                            }
                        } else if (u.tileY > CodeTables.playerY) {
                            u.dir = (byte)1;
                        } else {
                            u.dir = (byte)0;
                        }
                    }
                } else if (Math.abs(CodeTables.playerX - u.tileX) < 11 && Math.abs(CodeTables.playerY - u.tileY) < 11 && GameUtil.randomBelow(10) == 0) {
                    // The far approach does not check for a shared row or column: if the vertical
                    // axis is chosen while the player is on the unit's row, tileY > playerY is
                    // false and the unit heads in direction 0.
                    approaching = (byte)1;
                    if (GameUtil.randomBelow(2) == 0) {
                        if (u.tileY > CodeTables.playerY) {
                            u.dir =  1;
                        } else {
                            u.dir =  0;
                        }
                    } else if (u.tileX > CodeTables.playerX) {
                        u.dir =  2;
                    } else {
                        u.dir =  3;
                    }
                }
                // toggle lets walking units move only on every other approaching tick; with two
                // half steps per tile, crossing one tile takes four such ticks.
                if (approaching != 0) {
                    u.toggle = (byte)(u.toggle == 0 ? 1 : 0);
                    if (u.toggle == 1) {
                        return;
                    }
                    int xDelta = 0;
                    int yDelta = 0;
                    byte targetDir = u.dir;
                    switch (targetDir) {
                        case 0:
                            yDelta = 1;
                            break;
                        case 1:
                            yDelta = -1;
                            break;
                        case 2:
                            xDelta = -1;
                            break;
                        case 3:
                            xDelta = 1;
                            break;
                    }
                    // The unit stops only when canMove refuses and isAtBackDirection confirms it
                    // is aligned with the next tile; with offset -1 on the moving axis that check
                    // is false, so a half step in progress always finishes.
                    if (!game.canMove(u.tileX, u.tileY, xDelta, yDelta) && isAtBackDirection(u, u.dir, u.tileX + xDelta, u.tileY + yDelta)) {
                        return;
                    }
                    // step alternates between 0 and 1 on each half step, giving the two-pose walk
                    // cycle that drawUnits shows.
                    u.step = (byte)(u.step == 0 ? 1 : 0);
                    turnUnit(u, u.dir);
                }
            }
        }
    }

    //==========================================================================
    // updateProjectile
    //==========================================================================
    private void updateProjectile(ImageSprite u) {
        // Moves the projectile one tile along moveDir per tick and counts its age in moveTimer.
        // Because firing already set the target one tile ahead and this runs in the same tick, the
        // tiles tested lie 2 to 6 ahead of the shooter: timer 2 at two tiles up to timer 6, after
        // which it resets to 0 and the projectile is gone.
        switch (u.moveDir) {
            case 0:
                u.targetY++;
                break;
            case 1:
                u.targetY--;
                break;
            case 2:
                u.targetX--;
                break;
            case 3:
                u.targetX++;
                break;
        }
        u.moveTimer = (byte)(u.moveTimer + 1);
        // Only an exact match of the target tile with CodeTables.playerX and playerY counts as a
        // hit.
        if (u.targetX != CodeTables.playerX || u.targetY != CodeTables.playerY) {
            if (u.moveTimer > 5) {
                u.moveTimer = (byte)0;
            }
            return;
        }
        // Damage uses the shooter's calcRange and its current dir rather than moveDir, and
        // clearing moveTimer ends the projectile after one hit.
        int chance = calcRange(u);
        int reaction = game.calcDamage(chance, 0);
        game.battle.takeDamage(reaction, u.dir, 0);
        u.moveTimer = (byte)0;
    }

    //==========================================================================
    // turnUnit
    //==========================================================================
    private static void turnUnit(ImageSprite u, int x) {
        // Moves u half a tile in direction x. On each axis the position is tile + offset / 2 with
        // offset 0 or -1, so moving toward larger coordinates raises the tile on the first half
        // and clears the offset on the second, while moving toward smaller ones sets the offset
        // first and lowers the tile on the second. E.g. down from (4,7): the first call gives
        // tileY 8 with offsetY -1, the second (4,8) with offset 0. Other x values change nothing.
        switch (x) {
            case 0:
                if (u.offsetY == -1) {
                    u.offsetY = 0;
                    return;
                }
                u.offsetY = -1;
                u.tileY++;
                return;
            case 1:
                if (u.offsetY == -1) {
                    u.offsetY = 0;
                    u.tileY--;
                    return;
                }
                u.offsetY = -1;
                return;
            case 2:
                if (u.offsetX == -1) {
                    u.offsetX = 0;
                    u.tileX--;
                    return;
                }
                u.offsetX = -1;
                return;
            case 3:
                if (u.offsetX == -1) {
                    u.offsetX = 0;
                    return;
                }
                u.offsetX = -1;
                u.tileX++;
                return;
        }
    }

    //==========================================================================
    // findUnitAt
    //==========================================================================

    public final ImageSprite findUnitAt(int x, int x1, int x2) {
        // Returns the lowest-index active unit that isAtDirection finds on the tile next to (x1,
        // x2) in direction x, or null when none matches; every slot up to the match is
        // dereferenced.
        ImageSprite monster=null;
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].active && isAtDirection(this.units[i], x, x1, x2)) {
                monster = this.units[i];
                break;
            }
        }
        return monster;
    }

    //==========================================================================
    // isAtDirection (static)
    //==========================================================================
    private static boolean isAtDirection(ImageSprite unit, int direction, int selectorX, int selectorY) {
        // Tests whether the unit covers the tile one step from the selector in the given
        // direction. A unit stored at tile t with offset -1 sits at t - 0.5 and also covers t - 1,
        // and the extra clauses catch such straddling units; e.g. direction 3 from (5,5) accepts a
        // unit at (6,5) or one at (7,5) with offsetX -1. Directions 1 and 2 also accept a unit
        // whose stored tile equals the selector tile, whatever its offsets; other directions
        // return false.
        boolean result = false;

        switch (direction) {
            case 0:
                if (unit.tileX == selectorX && unit.tileY == selectorY + 1
                        || unit.tileX == selectorX + 1 && unit.offsetX != 0 && unit.tileY == selectorY + 1
                        || unit.tileX == selectorX && unit.tileY == selectorY + 2 && unit.offsetY != 0
                        || unit.tileX == selectorX + 1 && unit.offsetX != 0 && unit.tileY == selectorY + 2 && unit.offsetY != 0) {
                    result = true;
                }
                break;
            case 1:
                if (unit.tileX == selectorX && unit.tileY == selectorY
                        || unit.tileX == selectorX && unit.tileY == selectorY - 1
                        || unit.tileX == selectorX + 1 && unit.offsetX != 0 && unit.tileY == selectorY - 1) {
                    result = true;
                }
                break;
            case 2:
                if (unit.tileX == selectorX && unit.tileY == selectorY
                        || unit.tileX == selectorX - 1 && unit.tileY == selectorY
                        || unit.tileX == selectorX - 1 && unit.tileY == selectorY + 1 && unit.offsetY != 0) {
                    result = true;
                }
                break;
            case 3:
                if (unit.tileX == selectorX + 1 && unit.tileY == selectorY
                        || unit.tileX == selectorX + 1 && unit.tileY == selectorY + 1 && unit.offsetY != 0
                        || unit.tileX == selectorX + 2 && unit.offsetX != 0 && unit.tileY == selectorY
                        || unit.tileX == selectorX + 2 && unit.offsetX != 0 && unit.tileY == selectorY + 1 && unit.offsetY != 0) {
                    result = true;
                }
                break;
        }
        return result;
    }

    //==========================================================================
    // faceTowards
    //==========================================================================
    private boolean faceTowards(ImageSprite u, int x, int y) {
        // Tries all four facings and keeps the last one for which (x, y) is directly ahead; u.dir
        // changes only when some facing matches, and the result tells whether any did.
        boolean isFacing2 = false;
        for (int dir = 0; dir < 4; ++dir) {
            if (isAtBackDirection(u, dir, x, y)) {
                u.dir = (byte)dir;
                isFacing2 = true;
            }
        }
        return isFacing2;
    }

    //==========================================================================
    // isAtBackDirection (static)
    //==========================================================================
    private static boolean isAtBackDirection(ImageSprite unit, int facingDirection, int selectorX, int selectorY) {
        // Tests whether the selector tile is directly in front of the unit along facingDirection,
        // and only while the unit is whole-tile aligned on that axis (offset 0 there). When the
        // unit straddles the other axis, both tiles it spans count: facing 0 at (4,7) with offsetX
        // -1, that is x = 3.5, matches (4,8) and (3,8). It serves as strike range, as the facing
        // test in faceTowards, and as the aligned-or-moving test in walking and knockback.
        boolean result = false;
        switch (facingDirection) {
            case 0:
                if (unit.tileX == selectorX && unit.tileY + 1 == selectorY && unit.offsetY == 0
                        || unit.tileX - 1 == selectorX && unit.offsetX == -1 && unit.tileY + 1 == selectorY && unit.offsetY == 0) {
                    result = true;
                }
                break;
            case 1:
                if (unit.tileX == selectorX && unit.tileY - 1 == selectorY && unit.offsetY == 0
                        || unit.tileX - 1 == selectorX && unit.offsetX == -1 && unit.tileY - 1 == selectorY && unit.offsetY == 0) {
                    result = true;
                }
                break;
            case 2:
                if (unit.tileX - 1 == selectorX && unit.offsetX == 0 && unit.tileY == selectorY
                        || unit.tileX - 1 == selectorX && unit.offsetX == 0 && unit.tileY - 1 == selectorY && unit.offsetY == -1) {
                    result = true;
                }
                break;
            case 3:
                if (unit.tileX + 1 == selectorX && unit.offsetX == 0 && unit.tileY == selectorY
                        || unit.tileX + 1 == selectorX && unit.offsetX == 0 && unit.tileY - 1 == selectorY && unit.offsetY == -1) {
                    result = true;
                }
                break;
        }
        return result;
    }

    //==========================================================================
    // applyAttack
    //==========================================================================

    public final void applyAttack(int mode, int weaponType, int direction, int atckX, int atckY) {
        // Hits every active unit inside the attack's area around (atckX, atckY) and stores in
        // attackDir the way each is pushed. Mode 0 reaches two tiles ahead in direction; mode 1
        // adds the tiles beside the attacker, pushing those units sideways; mode 2 ignores
        // direction and reaches two tiles in all four directions, tested down, up, left, then
        // right. Other mode values hit nothing, and a single sound is played for the whole attack.
        int hitAttackedFlag = 0;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].active) {
                boolean attacked = false;
                if (mode == 0) {
                    switch (direction) {
                        case 0:
                            if (isAtDirection(units[i], 0, atckX, atckY) || isAtDirection(units[i], 0, atckX, atckY + 1)) {
                                units[i].attackDir = 0;
                                attacked = true;
                            }
                            break;
                        case 1:
                            if (isAtDirection(units[i], 1, atckX, atckY) || isAtDirection(units[i], 1, atckX, atckY - 1)) {
                                units[i].attackDir = 1;
                                attacked = true;
                            }
                            break;
                        case 2:
                            if (isAtDirection(units[i], 2, atckX, atckY) || isAtDirection(units[i], 2, atckX - 1, atckY)) {
                                units[i].attackDir = 2;
                                attacked = true;
                            }
                            break;
                        case 3:
                            if (isAtDirection(units[i], 3, atckX, atckY) || isAtDirection(units[i], 3, atckX + 1, atckY)) {
                                units[i].attackDir = 3;
                                attacked = true;
                            }
                            break;
                    }
                } else if (mode == 1) {
                    switch (direction) {
                        case 0:
                            if (isAtDirection(units[i], 0, atckX, atckY) || isAtDirection(units[i], 0, atckX, atckY + 1)) {
                                units[i].attackDir = 0;
                                attacked = true;
                            } else if (isAtDirection(units[i], 2, atckX, atckY)) {
                                units[i].attackDir = 2;
                                attacked = true;
                            } else if (isAtDirection(units[i], 3, atckX, atckY)) {
                                units[i].attackDir = 3;
                                attacked = true;
                            }
                            break;
                        case 1:
                            if (isAtDirection(units[i], 1, atckX, atckY) || isAtDirection(units[i], 1, atckX, atckY - 1)) {
                                units[i].attackDir = 1;
                                attacked = true;
                            } else if (isAtDirection(units[i], 2, atckX, atckY)) {
                                units[i].attackDir = 2;
                                attacked = true;
                            } else if (isAtDirection(units[i], 3, atckX, atckY)) {
                                units[i].attackDir = 3;
                                attacked = true;
                            }
                            break;
                        case 2:
                            if (isAtDirection(units[i], 2, atckX, atckY) || isAtDirection(units[i], 2, atckX - 1, atckY)) {
                                units[i].attackDir = 2;
                                attacked = true;
                            } else if (isAtDirection(units[i], 0, atckX, atckY)) {
                                units[i].attackDir = 0;
                                attacked = true;
                            } else if (isAtDirection(units[i], 1, atckX, atckY)) {
                                units[i].attackDir = 1;
                                attacked = true;
                            }
                            break;
                        case 3:
                            if (isAtDirection(units[i], 3, atckX, atckY) || isAtDirection(units[i], 3, atckX + 1, atckY)) {
                                units[i].attackDir = 3;
                                attacked = true;
                            } else if (isAtDirection(units[i], 0, atckX, atckY)) {
                                units[i].attackDir = 0;
                                attacked = true;
                            } else if (isAtDirection(units[i], 1, atckX, atckY)) {
                                units[i].attackDir = 1;
                                attacked = true;
                            }
                            break;
                    }
                } else if (mode == 2) {
                    if (!(
                            isAtDirection(units[i], 0, atckX, atckY)
                            || isAtDirection(units[i], 0, atckX, atckY + 1)
                        )) {
                        if (isAtDirection(units[i], 1, atckX, atckY)
                                || isAtDirection(units[i], 1, atckX, atckY - 1)) {
                            units[i].attackDir = 1;
                            attacked = true;
                        } else if (isAtDirection(units[i], 2, atckX, atckY)
                                || isAtDirection(units[i], 2, atckX - 1, atckY)) {
                            units[i].attackDir = 2;
                            attacked = true;
                        } else if (isAtDirection(units[i], 3, atckX, atckY)
                                || isAtDirection(units[i], 3, atckX + 1, atckY)) {
                            units[i].attackDir = 3;
                            attacked = true;
                        }
                    } else {
                        units[i].attackDir = 0;
                        attacked = true;
                    }
                }
                if (attacked) {
                    // With attackStyle 0, weapon types 3 and 6 stun instead of damaging: state 3
                    // starts with no damage roll and without touching the sound flag.
                    if (CodeTables.attackStyle == 0 && (weaponType == 3 || weaponType == 6)) {
                        units[i].counter = (byte)0;
                        units[i].state = (byte)3;
                    } else {
                        // counter restarts at 0 even when the unit was already in state 2, so a
                        // unit hit again during its knockback replays the whole hit sequence with
                        // the new damage.
                        units[i].damage = (short)rollDamage(units[i], weaponType);
                        units[i].counter = (byte)0;
                        units[i].state = (byte)2;
                        // The flag is overwritten for each unit hit, so the sound follows the last
                        // one in array order: a miss after earlier hits still plays "a_miss".
                        if (units[i].damage == 0) {
                            hitAttackedFlag = 2;
                        } else {
                            hitAttackedFlag = 1;
                        }
                    }
                }
            }
        }
        if (hitAttackedFlag == 1) {
            // The clip name is "hit" followed by GameUtil.randomBelow(4), e.g. "hit2".
            StringBuffer sb = new StringBuffer().append("hit");
            GameCanvas.resources.playSound(sb.append(GameUtil.randomBelow(4)).toString());
        } else if (hitAttackedFlag == 2) {
            GameCanvas.resources.playSound("a_miss");
        }
    }

    //==========================================================================
    // rollDamage
    //==========================================================================
    private int rollDamage(ImageSprite target, int weaponType) {
        // Returns 0 for a miss and otherwise at least 1, or 20 in mode 0. While blockTable[1] is
        // positive the hit test is skipped and every hit is critical.
        if (CodeTables.blockTable[1] == 0
                && GameUtil.randomBelow(100) > resources.calcHit()) {
            return 0;
        }
        // The value from calcDodge is the critical threshold here: a randomBelow(100) roll at or
        // below it makes the hit critical.
        int critChance = resources.calcDodge();
        boolean isCrit = false;
        int minDamage = resources.calcDamage(weaponType);



        int maxRoll = resources.calcAttack(weaponType);
        // basePeak starts at minDamage and gains GameUtil.randomBelow(maxRoll - minDamage), so the
        // spread depends on the gap between the two figures for this weapon type.
        int basePeak = minDamage + GameUtil.randomBelow(maxRoll - minDamage);
        if (CodeTables.blockTable[1] > 0 || GameUtil.randomBelow(100) <= critChance) {
            isCrit = true;
        }
        int result;
        // Armor is subtracted after the critical multiplier. With minDamage 10, maxRoll 20 and a
        // roll of 4, basePeak is 14; against kind 2 at level 5 (armor 14) a normal hit gives 0,
        // raised to 1, and a critical gives 14 × 180 / 100 = 25, minus 14 = 11.
        if (isCrit) {
            target.critical = true;
            result = basePeak * 180 / 100 - calcArmor(target);
        } else {
            result = basePeak - calcArmor(target);
        }
        if (result < 1) {
            result = 1;
        }
        // Mode 0 fixes every landed hit at 20; the miss check already ran, so misses there still
        // return 0.
        if (CodeTables.gameMode == 0) {
            result = 20;
        }
        return result;
    }

    //==========================================================================
    // calcHealth (static)
    //==========================================================================
    // 计算单位最大 HP:等级² + 等级×HP缩放 + HP基础值
    private static int calcHealth(ImageSprite u) {
        // E.g. kind 1 (hpScale 3, hpBase 32) at level 5: 25 + 15 + 32 = 72.
        return u.level * u.level + u.level * u.hpScale + u.hpBase;
    }

    //==========================================================================
    // calcRange (static)
    //==========================================================================
    // 计算单位攻击力:等级 + 等级×缩放 + 缩放 + 等级/除数
    private static int calcRange(ImageSprite u) {
        // Feeds both melee strikes and projectiles before game.calcDamage; kind 1 at level 5 gives
        // 5 + 15 + 3 + 5 / 2 = 25, the integer division dropping the half.
        return u.level + u.level * u.rangeScale + u.rangeScale + u.level / u.rangeDiv;
    }

    //==========================================================================
    // calcArmor (static)
    //==========================================================================
    // 计算单位护甲:基础护甲 + 等级/护甲除数
    private static int calcArmor(ImageSprite u) {
        // Subtracted from each player hit in rollDamage; kind 3 at level 5 gives 7 + 5 / 2 = 9.
        return u.armorBase + u.level / u.armorDiv;
    }

    //==========================================================================
    // calcReward (static)
    //==========================================================================
    // 计算击杀奖励:3 × 等级 × 7
    private static int calcReward(ImageSprite u) {
        // Depends on level only, not on kind: level 4 gives 84.
        return 3 * u.level * 7;
    }

    //==========================================================================
    // drawUnits
    //==========================================================================
    // 绘制位于指定行的单位:根据兵种类型(弓/盾/斧/矛)使用不同动画帧渲染
    public final void drawUnits(Graphics g, int scanRow)
    {
        // For one visible screen row, draws every active unit standing on it and then every live
        // projectile whose target lies on it. Screen tile (scanCol, scanRow) is world tile
        // (scanCol + viewTileX, scanRow + viewTileY); its pixel x is screenOffsetX + scrollX - 16
        // × halfCols + 16 × scanCol + 8 × stepX + 8 × offsetX, y is built the same way plus 8, and
        // each frame's x and y offsets are subtracted from that point.
        int scanCol;
        int frameEnd;
        for ( int i = 0; i < this.units.length; i++ )
        {
            // Units off this row or outside the viewCols columns are skipped, so the caller has to
            // call this for every visible row to draw all units.
            if ( this.units[i].active && this.units[i].tileY == scanRow + this.game.viewTileY )
            {
                for ( scanCol = 0; scanCol < this.game.viewCols; scanCol++ )
                {
                    if ( this.units[i].tileX == scanCol + this.game.viewTileX )
                    {

                        // The frame range for the current step follows frameEnds: step 0 starts at
                        // frame 0 and step s at frameEnds[s-1] + 1; e.g. kind 4 at step 4 draws
                        // frames 6 and 7 of frameTable4.
                        int frameStart = 0;
                        if ( this.units[i].kind == 1 ) // 弓兵
                        {
                            if ( this.units[i].step != 0 )
                            {
                                frameStart = this.frameEnds1[this.units[i].step - 1] + 1;
                            }
                            frameEnd = this.frameEnds1[this.units[i].step];
                            int frameIndex = frameStart;
                            while ( frameIndex <= frameEnd )
                            {
                                // Kind 1 entries are always drawn from monsterImages5; the layer
                                // byte is not read for this kind.
                                GameUtil.drawImageAligned(
                                    g,
                                    this.monsterImages5[this.frameTable1[this.units[i].dir][frameIndex * 4 + 0]],
                                    CodeTables.screenOffsetX + this.game.scrollX
                                        - this.frameTable1[this.units[i].dir][frameIndex * 4 + 1]
                                        - 16 * this.game.halfCols + 16 * scanCol
                                        + this.game.stepX * 8
                                        + this.units[i].offsetX * 8,
                                    this.game.viewHeight + this.game.scrollY
                                        - this.frameTable1[this.units[i].dir][frameIndex * 4 + 2]
                                        - 16 * this.game.halfRows + 16 * scanRow
                                        + this.game.stepY * 8
                                        + this.units[i].offsetY * 8 + 8,
                                    0
                                );
                                frameIndex++;
                            }
                        }
                        else if ( this.units[i].kind == 2 ) // 盾兵
                        {
                            if ( this.units[i].step != 0 )
                            {
                                frameStart = this.frameEnds2[this.units[i].step - 1] + 1;
                            }
                            frameEnd = this.frameEnds2[this.units[i].step];
                            int frameIndex = frameStart;
                            while ( frameIndex <= frameEnd )
                            {
                                // A layer byte other than 2 selects monsterImages3 for this kind.
                                if ( this.frameTable2[this.units[i].dir][frameIndex * 4 + 3] == 2 )
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.effectImages[this.frameTable2[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable2[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable2[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                else
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.monsterImages3[this.frameTable2[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable2[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable2[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                frameIndex++;
                            }
                        }
                        else if ( this.units[i].kind == 3 ) // 斧头兵
                        {
                            if ( this.units[i].step != 0 )
                            {
                                frameStart = this.frameEnds3[this.units[i].step - 1] + 1;
                            }
                            frameEnd = this.frameEnds3[this.units[i].step];
                            int frameIndex = frameStart;
                            while ( frameIndex <= frameEnd )
                            {
                                // A layer byte other than 2 selects monsterImages4 for kind 3.
                                if ( this.frameTable3[this.units[i].dir][frameIndex * 4 + 3] == 2 )
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.effectImages[this.frameTable3[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable3[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable3[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                else
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.monsterImages4[this.frameTable3[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable3[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable3[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                frameIndex++;
                            }
                        }
                        else if ( this.units[i].kind == 4 ) // 矛兵
                        {
                            if ( this.units[i].step != 0 )
                            {
                                frameStart = this.frameEnds4[this.units[i].step - 1] + 1;
                            }
                            frameEnd = this.frameEnds4[this.units[i].step];
                            int frameIndex = frameStart;
                            while ( frameIndex <= frameEnd )
                            {
                                // A layer byte other than 2 selects monsterImages2 for kind 4.
                                if ( this.frameTable4[this.units[i].dir][frameIndex * 4 + 3] == 2 )
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.effectImages[this.frameTable4[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable4[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable4[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                else
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.monsterImages2[this.frameTable4[this.units[i].dir][frameIndex * 4 + 0]],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - this.frameTable4[this.units[i].dir][frameIndex * 4 + 1]
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                            - this.frameTable4[this.units[i].dir][frameIndex * 4 + 2]
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8,
                                        0
                                    );
                                }
                                frameIndex++;
                            }
                        }
                        // Below, "base" is the unit's pixel y: viewHeight + scrollY - 16 ×
                        // halfRows + 16 × scanRow + 8 × stepY + 8 × offsetY + 8. Markers are drawn
                        // only for counters 1 to 3; counter 0 is the value applyAttack sets before
                        // updateUnit advances it, and would index before the start of hitFrames.
                        if ( this.units[i].state == 2 && this.units[i].counter != 0 )
                        {
                            // When battle.action is 6 the specialFrames image is drawn first, so
                            // the usual hit image lies over it.
                            if ( this.game.battle.action == 6 )
                            {
                                GameUtil.drawImageAligned(
                                    g,
                                    this.game.effectSprites[this.specialFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 0]],
                                    CodeTables.screenOffsetX + this.game.scrollX
                                        - this.specialFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 1]
                                        - 16 * this.game.halfCols + 16 * scanCol
                                        + this.game.stepX * 8
                                        + this.units[i].offsetX * 8,
                                    this.game.viewHeight + this.game.scrollY
                                        - this.specialFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 2]
                                        - 16 * this.game.halfRows + 16 * scanRow
                                        + this.game.stepY * 8
                                        + this.units[i].offsetY * 8 + 8,
                                    0
                                );
                            }
                            GameUtil.drawImageAligned(
                                g,
                                this.game.effectSprites[this.hitFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 0]],
                                CodeTables.screenOffsetX + this.game.scrollX
                                    - this.hitFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 1]
                                    - 16 * this.game.halfCols + 16 * scanCol
                                    + this.game.stepX * 8
                                    + this.units[i].offsetX * 8,
                                this.game.viewHeight + this.game.scrollY
                                    - this.hitFrames[this.units[i].dir][(this.units[i].counter - 1) * 3 + 2]
                                    - 16 * this.game.halfRows + 16 * scanRow
                                    + this.game.stepY * 8
                                    + this.units[i].offsetY * 8 + 8,
                                0
                            );
                            // A miss shows effectSprites[14] rising 5 px per tick: 35, 40 and 45
                            // px above base for counters 1 to 3.
                            if ( this.units[i].damage == 0 )
                            {
                                GameUtil.drawImageAligned(
                                    g,
                                    this.game.effectSprites[14],
                                    CodeTables.screenOffsetX + this.game.scrollX
                                        - 16 * this.game.halfCols + 16 * scanCol
                                        + this.game.stepX * 8
                                        + this.units[i].offsetX * 8,
                                    this.game.viewHeight + this.game.scrollY
                                        - 16 * this.game.halfRows + 16 * scanRow
                                        + this.game.stepY * 8
                                        + this.units[i].offsetY * 8 + 8
                                        - 30
                                        - this.units[i].counter * 5,
                                    2
                                );
                            }
                            else if ( this.units[i].critical )
                            {
                                // Critical hits flash a full-width bar of colour 16777215
                                // (0xFFFFFF in setColor's RGB form): 6 px high on counter 1, 2 px
                                // on counter 2, none on 3. Both bars are centred 12 px above base:
                                // base - 73 + 61 - 3 = base - 15 for the 6-px bar, base - 39 + 27
                                // - 1 = base - 13 for the 2-px bar.
                                if ( this.units[i].counter == 1 )
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.game.effectSprites[17],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8
                                            - 47,
                                        this.game.viewHeight + this.game.scrollY
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8
                                            - 73,
                                        0
                                    );
                                    g.setColor( 16777215 );
                                    g.fillRect(
                                        0,
                                        this.game.viewHeight + this.game.scrollY
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8
                                            - 73
                                            + 61
                                            - 3,
                                        CodeTables.screenWidth,
                                        6
                                    );
                                }
                                else if ( this.units[i].counter == 2 || this.units[i].counter == 3 )
                                {
                                    GameUtil.drawImageAligned(
                                        g,
                                        this.game.effectSprites[16],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8
                                            - 51,
                                        this.game.viewHeight + this.game.scrollY
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8
                                            - 39,
                                        0
                                    );
                                    if ( this.units[i].counter == 2 )
                                    {
                                        g.setColor( 16777215 );
                                        g.fillRect(
                                                0,
                                                this.game.viewHeight + this.game.scrollY
                                                        - 16 * this.game.halfRows + 16 * scanRow
                                                        + this.game.stepY * 8
                                                        + this.units[i].offsetY * 8 + 8
                                                        - 39
                                                        + 27
                                                        - 1,
                                                CodeTables.screenWidth,
                                                2
                                        );
                                    }
                                }
                                // Critical damage digits use numberImages[6], starting 53 px above
                                // base at counter 1 and rising 5 px per tick; effectSprites[15] is
                                // drawn after them.
                                GameUtil.drawDigits(
                                        g,
                                        this.game.textBox.numberImages[6],
                                        this.units[i].damage,
                                        CodeTables.screenOffsetX + this.game.scrollX
                                                - 16 * this.game.halfCols + 16 * scanCol
                                                + this.game.stepX * 8
                                                + this.units[i].offsetX * 8
                                                + 13,
                                        this.game.viewHeight + this.game.scrollY
                                                - 16 * this.game.halfRows + 16 * scanRow
                                                + this.game.stepY * 8
                                                + this.units[i].offsetY * 8 + 8
                                                - 48
                                                - this.units[i].counter * 5,
                                        14,
                                        16,
                                        0,
                                        -1
                                );
                                GameUtil.drawImageAligned(
                                        g,
                                        this.game.effectSprites[15],
                                        CodeTables.screenOffsetX + this.game.scrollX
                                                - 16 * this.game.halfCols + 16 * scanCol
                                                + this.game.stepX * 8
                                                + this.units[i].offsetX * 8,
                                        this.game.viewHeight + this.game.scrollY
                                                - 16 * this.game.halfRows + 16 * scanRow
                                                + this.game.stepY * 8
                                                + this.units[i].offsetY * 8 + 8
                                                - 30
                                                - this.units[i].counter * 5,
                                        2
                                );
                            }
                            else
                            {
                                // Ordinary damage digits use numberImages[5], 35 px above base at
                                // counter 1 and 5 px higher on each later tick.
                                GameUtil.drawDigits(
                                        g,
                                        this.game.textBox.numberImages[5],
                                        this.units[i].damage,
                                        CodeTables.screenOffsetX + this.game.scrollX
                                                - 16 * this.game.halfCols + 16 * scanCol
                                                + this.game.stepX * 8
                                                + this.units[i].offsetX * 8
                                                + 13,
                                        this.game.viewHeight + this.game.scrollY
                                                - 16 * this.game.halfRows + 16 * scanRow
                                                + this.game.stepY * 8
                                                + this.units[i].offsetY * 8 + 8
                                                - 30
                                                - this.units[i].counter * 5,
                                        10,
                                        12,
                                        0,
                                        -1
                                );
                            }
                        }
                        else if ( this.units[i].state == 3 && this.units[i].counter != 0 )
                        {
                            // A stunned unit alternates effectSprites[18] and [19] with the parity
                            // of counter, 46 px above base.
                            GameUtil.drawImageAligned(
                                    g,
                                    this.game.effectSprites[18 + this.units[i].counter % 2],
                                    CodeTables.screenOffsetX + this.game.scrollX
                                            - 16 * this.game.halfCols + 16 * scanCol
                                            + this.game.stepX * 8
                                            + this.units[i].offsetX * 8,
                                    this.game.viewHeight + this.game.scrollY
                                            - 16 * this.game.halfRows + 16 * scanRow
                                            + this.game.stepY * 8
                                            + this.units[i].offsetY * 8 + 8
                                            - 46,
                                    2
                            );
                        }
                    }
                }
            }
            // Projectiles are drawn on the row of their target tile, independent of the row the
            // shooter stands on, with image and offsets taken from effectOffsets by moveDir.
            if ( this.units[i].active && this.units[i].moveTimer != 0 && this.units[i].targetY == scanRow + this.game.viewTileY )
            {
                for ( scanCol = 0; scanCol < this.game.viewCols; scanCol++ )
                {
                    if ( this.units[i].targetX == scanCol + this.game.viewTileX )
                    {
                        GameUtil.drawImageAligned(
                                g,
                                this.effectImages[this.effectOffsets[this.units[i].moveDir * 3 + 0]],
                                CodeTables.screenOffsetX + this.game.scrollX
                                        - this.effectOffsets[this.units[i].moveDir * 3 + 1]
                                        - 16 * this.game.halfCols + 16 * scanCol
                                        + this.game.stepX * 8
                                        + this.units[i].offsetX * 8,
                                this.game.viewHeight + this.game.scrollY
                                        - this.effectOffsets[this.units[i].moveDir * 3 + 2]
                                        - 16 * this.game.halfRows + 16 * scanRow
                                        + this.game.stepY * 8
                                        + this.units[i].offsetY * 8 + 8,
                                0
                        );
                    }
                }
            }
        }
    }
}
