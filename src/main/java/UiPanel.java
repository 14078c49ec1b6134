/*
 * Draws and drives a tabbed pause menu and the in-play status bar, using the MIDP lcdui Graphics
 * API. The object is built for either a WorldMapScreen or a CampaignScreen, and the constructor
 * records which one in container. update() advances a 0-9 frame counter and applies a pending
 * weapon swap, paintHud() draws the status overlay, paintPanel() draws the menu, and handleKey()
 * turns one key press into changes to the public navigation fields that paintPanel reads back.
 * Inventory, worn equipment, skill levels, money and player stats live in static CodeTables
 * arrays, which the private item helpers read and rewrite directly. Image strips are loaded in the
 * constructor and must be released with releaseImages before the panel is dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every public field is shared navigation state, and the screens reuse the same fields with
 * different meanings. For example, offset is a scroll offset on the equipment screen, a menu row
 * in the item action popup and a yes/no choice on the options pages. That is why handleKey resets
 * these fields on almost every screen switch: it stops one screen's leftover values from indexing
 * another screen's arrays.
 */
public final class UiPanel {
    // ---- 主界面导航 ----
    // 界面索引: 0=装备, 1=物品, 2=技能, 3=任务, 4=选项, 5=详情
    public int screen;      // 当前界面索引
    /**
     * Its meaning depends on screen. On screens 0 to 4, value 0 is the top level: left and right
     * switch tabs there, and back closes the menu. Higher values open nested levels such as a
     * list, a popup or a message, and the back key steps out of them one level at a time. On
     * screen 5 the values are result or failure popups.
     */
    public int state;       // 当前界面内的状态/子页面
    public int index;       // 当前选中项
    /**
     * Second coordinate of the cursor. It holds the visible cell 0-6 of the equipment candidate
     * strip, item grid row 0-3 or skill row 0-2. On the save and help pages it selects the
     * sub-page.
     */
    public int column;      // 当前行/第二维选择
    /**
     * Every tab switch in handleKey keeps this equal to screen for screens 0-4. Opening screen 5
     * leaves it unchanged, so the header keeps showing the tab the detail view was opened from.
     */
    public int tab;         // 标签栏中高亮的标签

    // ---- 滚动列表 ----
    public int offset;      // 列表滚动偏移量 / 菜单选项

    // ---- 弹窗 ----
    public int popupType;   // 详情界面来源: 0=装备界面, 1=物品界面, 2=技能界面
    /**
     * While a message popup is shown, this holds equipItem's nonzero result (1 or 2), or 3 for an
     * item that could not be used. Otherwise it is the 0/1 choice in the equipment action popup
     * and in the discard dialog.
     */
    public int subIndex;    // 确认框选项 / 提示类型

    // ---- 确认对话框 ----
    public boolean confirmDialog; // 是否显示丢弃确认对话框

    // ---- 使用标志 ----
    public boolean useFlag;    // 下一帧切换武器

    // ---- 界面模式 ----
    public int container;      // 模式: 0=WorldMapScreen, 1=CampaignScreen
    /**
     * paintPanel reads frame % 2, so selection borders and arrows blink every other update.
     */
    public int frame;           // 帧计数器 (0-9循环)
    /**
     * Supplies image and text loading, the stat formulas, item descriptions, inventory sorting,
     * the save-slot number and reload, game reset, and the help-text pager used by the options
     * screen.
     */
    public GameCanvas resources;

    /**
     * Maximum level for each of the 16 skills, indexed by skill id column * 5 + index. Once
     * maskTable holds this value for a skill, the upgrade key reports state 3 and the next-level
     * preview is hidden.
     */
    public byte[] skillLimits;
    /**
     * Strips are drawn by clipping sub-rectangles. numberImages holds digit strips with different
     * cell sizes, itemImages holds sheets of 18x18 item icons addressed by the icon code in
     * weightTable[type][8], skillImages holds 20x20 skill icons, and uiImages and gameUiImages are
     * HUD and menu sprite sheets.
     */
    public Image[] numberImages;
    public Image[] itemImages;
    public Image[] skillImages;
    public Image[] uiImages;
    public Image[] gameUiImages;
    /**
     * Only the CampaignScreen constructor sets this. It stays null for a world-map panel, which is
     * why the item screen checks it before drawing button sprites. paintHud and the type-4 battle
     * reset read it without a check, so they need a campaign panel.
     */
    public CampaignScreen player;
    public WorldMapScreen worldMap;

    /**
     * Builds a panel for the world map. container 0 selects the world-map paths in update,
     * handleKey and useItem: there is no battle reload on a weapon swap, items of type 5 and up
     * are refused, and closing the menu sets WorldMapScreen.screenMode. The image strips are
     * loaded immediately.
     */
    public UiPanel(WorldMapScreen battleResources, GameCanvas resources) {
        // Level caps for skill ids 0-15. Ids 2, 3 and 4 cap at 1, and the skill detail view shows
        // those three as a plain label instead of a level-times-multiplier value.
        this.skillLimits = new byte[]{9, 9, 1, 1, 1, 9, 9, 9, 5, 5, 5, 5, 5, 5, 5, 5};
        // The array lengths must equal the number of images loadImages requests for each array.
        this.numberImages = new Image[8];
        this.itemImages = new Image[5];
        this.skillImages = new Image[2];
        this.uiImages = new Image[19];
        this.gameUiImages = new Image[8];
        this.resources = resources;
        this.worldMap = battleResources;
        this.container = 0;
        this.loadImages();
    }

    /**
     * Builds a panel for a campaign screen. container 1 enables the battle-dependent paths: a
     * weapon swap reloads player.battle, a type-4 item resets the battle, and closing the menu
     * sets CampaignScreen.state. The image loading matches the other constructor exactly.
     */
    public UiPanel(CampaignScreen battle, GameCanvas resources) {
        this.skillLimits = new byte[]{9, 9, 1, 1, 1, 9, 9, 9, 5, 5, 5, 5, 5, 5, 5, 5};
        this.numberImages = new Image[8];
        this.itemImages = new Image[5];
        this.skillImages = new Image[2];
        this.uiImages = new Image[19];
        this.gameUiImages = new Image[8];
        this.resources = resources;
        this.player = battle;
        this.container = 1;
        this.loadImages();
    }

    /**
     * Fills the five image arrays from numbered resources. Each array's length (19, 8, 5, 2 and 8)
     * equals the size of the index range requested for it when both ends are counted. Changing a
     * range therefore also means resizing that array in both constructors.
     */
    private void loadImages() {
        resources.loadImageRange(this.uiImages, "ui/ui", 0, 18, null);
        resources.loadImageRange(this.gameUiImages, "ui/game_ui", 0, 7, null);
        resources.loadImageRange(this.itemImages, "ui/item", 0, 4, null);
        resources.loadImageRange(this.skillImages, "ui/skill", 0, 1, null);
        resources.loadImageRange(this.numberImages, "ui/num", 0, 7, null);
    }

    /**
     * Passes each strip to GameCanvas.releaseImages and then sets the fields to null. After this
     * call, paintHud and paintPanel would reach null arrays, so call it only once the panel will
     * not be drawn again.
     */
    public final void releaseImages() {
        GameCanvas.releaseImages(this.numberImages);
        GameCanvas.releaseImages(this.skillImages);
        GameCanvas.releaseImages(this.itemImages);
        GameCanvas.releaseImages(this.gameUiImages);
        GameCanvas.releaseImages(this.uiImages);
        this.gameUiImages = this.uiImages = null;
        this.itemImages = this.skillImages = this.numberImages = null;
    }

    /**
     * Runs once per call. It steps frame through 0 to 9, and it carries out a weapon swap that the
     * '0' key requested through useFlag during an earlier handleKey call.
     */
    public final void update() {
        ++this.frame;
        // The increment takes 9 to 10 and this check puts it back to 0. Because the cycle has even
        // length, frame % 2 alternates on every call.
        if (this.frame > 9) {
            this.frame = 0;
        }
        if (this.useFlag) {
            // Flips weaponMode between 0 and 1. The HUD skill-icon row and the equipment-screen
            // portrait are both chosen from weaponMode, so they change on the next paint.
            CodeTables.weaponMode = (byte) (CodeTables.weaponMode == 0 ? 1 : 0);
            GameCanvas.resources.playForScene("skill6");
            // Only a campaign panel owns a battle whose loaded set must follow the new weapon
            // mode. A world-map panel only toggles the mode and plays the sound.
            if (this.container == 1) {
                this.player.battle.loadSet1();
            }
            // Clearing the flag makes each '0' key press swap exactly once.
            this.useFlag = false;
        }
    }

    /**
     * Draws the in-play overlay. This is a top-left counter, a target info box when a unit or the
     * dialog character is on or next to the player's tile, and the bottom bar with HP, MP and
     * stamina bars, the experience line, level, three skill slots, the quick item and a loot-stage
     * box. It reads player fields without checks, so it needs a campaign panel.
     */
    public final void paintHud(Graphics g) {
        // 子菜单打开时左上角每2帧闪烁一次
        if (!this.player.battle.subMenu || this.player.frameCounter % 2 != 0) {
            // While the battle's sub-menu is open, this block is drawn only on odd frameCounter
            // values, which makes it blink. With the sub-menu closed it is drawn every frame.
            GameUtil.drawImageClipped(g, this.uiImages[14], 3, 2,
                    17, 21, 0, 0);
            GameUtil.drawImageClipped(g, this.uiImages[14], 23, 12,
                    8, 8, 26, 17);
            // hudCounter is drawn with the largest-but-one digit strip, numberImages[0], just
            // right of the icon pieces clipped above.
            GameUtil.drawDigits(g, this.numberImages[0], CodeTables.hudCounter, 31, 10,
                    9, 10, 1, -1);
        }

        // The target box needs a map layer to search for units or a dialog character to test. With
        // neither, the whole lookup and the box are skipped.
        if (this.player.mapLayer != null || this.player.dialog != null) {
            // Stays null unless findUnitAt returns a unit. The box below then reads name, level
            // and HP from whichever source matched.
            ImageSprite npcSprite = null;
            boolean dialogNearby = false;

            // 当前格没有单位时, 按朝向查相邻一格
            if (this.player.mapLayer != null && (npcSprite = this.player.mapLayer
                    .findUnitAt(this.player.facing, CodeTables.tileX, CodeTables.tileY)) == null) {
                // Reached only when the player's own tile holds no unit. It then checks the single
                // tile in the facing direction: facing 0 tests tileY + 1, 1 tests tileY - 1, 2
                // tests tileX - 1 and 3 tests tileX + 1. Any other facing value leaves npcSprite
                // null.
                switch (this.player.facing) {
                    case 0:
                        npcSprite = this.player.mapLayer
                                .findUnitAt(this.player.facing, CodeTables.tileX, CodeTables.tileY + 1);
                        break;
                    case 1:
                        npcSprite = this.player.mapLayer
                                .findUnitAt(this.player.facing, CodeTables.tileX, CodeTables.tileY - 1);
                        break;
                    case 2:
                        npcSprite = this.player.mapLayer
                                .findUnitAt(this.player.facing, CodeTables.tileX - 1, CodeTables.tileY);
                        break;
                    case 3:
                        npcSprite = this.player.mapLayer
                                .findUnitAt(this.player.facing, CodeTables.tileX + 1, CodeTables.tileY);
                        break;
                    default:
                        break;
                }
            }

            // 同样方式查找对话角色
            if (this.player.dialog != null) {
                // Uses the same order as the unit search: first the player's own tile, then the
                // one tile in the facing direction. A hit here takes priority over a unit hit when
                // the box is filled in below.
                dialogNearby = this.player.dialog.isInRange(this.player.facing, CodeTables.tileX, CodeTables.tileY);
                if (!dialogNearby) {
                    switch (this.player.facing) {
                        case 0:
                            dialogNearby = this.player.dialog.isInRange(this.player.facing,
                                    CodeTables.tileX, CodeTables.tileY + 1);
                            break;
                        case 1:
                            dialogNearby = this.player.dialog.isInRange(this.player.facing,
                                    CodeTables.tileX, CodeTables.tileY - 1);
                            break;
                        case 2:
                            dialogNearby = this.player.dialog.isInRange(this.player.facing,
                                    CodeTables.tileX - 1, CodeTables.tileY);
                            break;
                        case 3:
                            dialogNearby = this.player.dialog.isInRange(this.player.facing,
                                    CodeTables.tileX + 1, CodeTables.tileY);
                            break;
                        default:
                            break;
                    }
                }
            }

            // 右上角信息面板 (名字+等级+血量)
            if (dialogNearby || npcSprite != null) {
                // Black 90x40 box placed 91 px in from the right edge, with a one-pixel outline
                // inside it. White (0xFFFFFF) is then set for the text.
                g.setColor(0);
                g.fillRect(CodeTables.screenWidth - 91, 1, 90, 40);
                g.setColor(12562847);
                g.drawRect(CodeTables.screenWidth - 91, 1, 89, 39);
                g.setColor(16777215);

                String name;
                String level;
                int hp;
                int maxHp;
                int nameColor;

                // The dialog character wins when both sources matched, and it gets its own name
                // colour. Otherwise the map unit supplies the name, level and HP, with a white
                // name.
                if (dialogNearby) {
                    name = this.player.dialog.name;
                    // The level label is the level number followed by a fixed suffix character.
                    level = new StringBuffer(String.valueOf(this.player.dialog.level)).append("\u7ea7").toString();
                    hp = this.player.dialog.hp;
                    maxHp = this.player.dialog.maxHp;
                    nameColor = 13626111;
                } else {
                    name = npcSprite.name;
                    level = new StringBuffer(String.valueOf(npcSprite.level)).append("\u7ea7").toString();
                    hp = npcSprite.hp;
                    maxHp = npcSprite.maxHp;
                    nameColor = 16777215;
                }

                // Name and level go at fixed offsets from the right edge, so the box stays
                // attached to the right side on any screen width.
                GameUtil.drawText(g, name, CodeTables.screenWidth - 81 + 40, 2, 2, nameColor);
                GameUtil.drawText(g, level, CodeTables.screenWidth - 81 - 5, 20, 0, 16777215);

                // 血条
                g.setColor(10128745);
                g.drawRect(CodeTables.screenWidth - 81 + 35, 24, 41, 4);
                g.setColor(13246501);
                // The HP fill is scaled to the 40 px track by integer division. For example, hp 30
                // of maxHp 120 gives 40 * 30 / 120 = 10 px. Multiplying before dividing keeps
                // small ratios from rounding down to zero.
                g.fillRect(CodeTables.screenWidth - 81 + 36, 25, 40 * hp / maxHp, 3);
            }
        }

        // ===== 底部状态栏 =====
        g.setColor(0);
        // The status bar fills the bottom 33 px, with a 3 px border strip just above it. Most HUD
        // y values below are written as screenHeight - 33 + n, that is, measured from the bar's
        // top edge.
        g.fillRect(0, CodeTables.screenHeight - 33, CodeTables.screenWidth, 33);
        // 底部边框线
        g.setColor(4535091);
        g.fillRect(0, CodeTables.screenHeight - 33 - 3, CodeTables.screenWidth, 3);

        // The end pieces are anchored by drawImageAligned: the first two from the left, the third
        // against the right edge at screenWidth.
        GameUtil.drawImageAligned(g, this.uiImages[0], 0, CodeTables.screenHeight - 33, 5);
        GameUtil.drawImageAligned(g, this.uiImages[1], 52, CodeTables.screenHeight - 33, 5);
        GameUtil.drawImageAligned(g, this.uiImages[2], CodeTables.screenWidth, CodeTables.screenHeight - 33, 6);

        // 三条数值条的底图
        GameUtil.drawImageAligned(g, this.uiImages[5], 43, CodeTables.screenHeight - 33 + 6, 0);
        GameUtil.drawImageAligned(g, this.uiImages[6], 43, CodeTables.screenHeight - 33 + 15, 0);
        GameUtil.drawImageAligned(g, this.uiImages[7], 43, CodeTables.screenHeight - 33 + 20, 0);

        // 经验条背景线
        g.setColor(33854);
        // The whole experience track is drawn first in its background colour. The filled part is
        // drawn over it further down.
        g.drawLine(1, CodeTables.screenHeight - 2, CodeTables.screenWidth - 2, CodeTables.screenHeight - 2);

        // 用底色盖住数值条的空缺部分
        g.setColor(15986414);
        // Each bar image drawn above shows a full bar, and its empty tail is then painted over in
        // the background colour. The HP track is 124 px, so hp 50 of maxHp 100 keeps 62 px and
        // covers from x 56 + 62 = 118 with width 62. MP uses a 95 px track and stamina an 87 px
        // track in the same way.
        g.fillRect(56 + 124 * CodeTables.hp / CodeTables.maxHp, CodeTables.screenHeight - 27, 124 - 124 * CodeTables.hp / CodeTables.maxHp, 7);
        g.fillRect(49 + 95 * CodeTables.mp / CodeTables.maxMp, CodeTables.screenHeight - 18, 95 - 95 * CodeTables.mp / CodeTables.maxMp, 3);
        g.fillRect(49 + 87 * CodeTables.stamina / CodeTables.maxStamina, CodeTables.screenHeight - 13, 87 - 87 * CodeTables.stamina / CodeTables.maxStamina, 3);

        // A cap sprite marks the end of each fill, using the same scaled length. With 62 px of HP
        // kept, it lands at x 43 + 62 = 105.
        GameUtil.drawImageAligned(g, this.uiImages[11], 43 + 124 * CodeTables.hp / CodeTables.maxHp, CodeTables.screenHeight - 33 + 6, 0);
        GameUtil.drawImageAligned(g, this.uiImages[12], 43 + 95 * CodeTables.mp / CodeTables.maxMp, CodeTables.screenHeight - 33 + 15, 0);
        GameUtil.drawImageAligned(g, this.uiImages[13], 43 + 87 * CodeTables.stamina / CodeTables.maxStamina, CodeTables.screenHeight - 33 + 20, 0);

        // In battle (battleFlag 1) the whole stamina track is painted over on even frameCounter
        // values. This applies when the campaign state is 7 or the area type is neither 0 nor 6,
        // and it makes the stamina bar blink in those cases.
        if (this.player.battleFlag == 1 && this.player.frameCounter % 2 == 0) {
            if (CampaignScreen.state == 7 || CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                g.setColor(15986414);
                g.fillRect(43, CodeTables.screenHeight - 33 + 20, 87, 3);
            }
        }

        // 经验条
        g.setColor(62066);
        // The experience fill spans up to 238 px from x 1. For example, exp 30 of maxExp 120 gives
        // 238 * 30 / 120 = 59 after integer division, so the line runs from x 1 to x 60.
        g.drawLine(1, CodeTables.screenHeight - 2, 1 + 238 * CodeTables.exp / CodeTables.maxExp, CodeTables.screenHeight - 2);

        GameUtil.drawImageAligned(g, this.uiImages[8], 167, CodeTables.screenHeight - 33 + 6, 1);
        GameUtil.drawImageAligned(g, this.uiImages[9], 138, CodeTables.screenHeight - 33 + 15, 1);
        GameUtil.drawImageAligned(g, this.uiImages[10], 130, CodeTables.screenHeight - 33 + 20, 1);
        // Black boxes cover the top-left part of each of the three sprites just drawn. Their
        // heights (7, 3, 3) equal the heights of the HP, MP and stamina fills.
        g.setColor(0);
        g.fillRect(167, CodeTables.screenHeight - 33 + 6, 13, 7);
        g.fillRect(138, CodeTables.screenHeight - 33 + 15, 6, 3);
        g.fillRect(130, CodeTables.screenHeight - 33 + 20, 6, 3);

        GameUtil.drawImageAligned(g, this.uiImages[3], 1, CodeTables.screenHeight - 33 + 30, 5);
        // This overlay appears only in weapon mode 1, so the mode can be seen without opening the
        // menu.
        if (CodeTables.weaponMode == 1) {
            GameUtil.drawImageAligned(g, this.uiImages[4], 9, CodeTables.screenHeight - 33 + 1, 0);
        }

        // 等级图标 + 等级
        GameUtil.drawImageClipped(g, this.uiImages[14], 16, CodeTables.screenHeight - 41,
                9, 8, 17, 17);
        // Player level is drawn beside the level icon with the 6x9 digit strip numberImages[1].
        GameUtil.drawDigits(g, this.numberImages[1], CodeTables.playerLevel, 8, CodeTables.screenHeight - 41 - 1,
                6, 9, 1, -1);

        // 右下角: 3个技能图标框
        for (int i = 0; i < 3; ++i) {
            // Three 20x20 icons from skillImages[1]. The source column is i * 20 and the source
            // row is weaponMode * 20, so each weapon mode shows its own row of three skills.
            GameUtil.drawImageClipped(g, this.skillImages[1], 176 + i * 21, CodeTables.screenHeight - 33 + 8,
                    20, 20, i * 20, CodeTables.weaponMode * 20);
            g.setColor(0);
            g.fillRect(177 + i * 21, CodeTables.screenHeight - 33 + 9, 5, 7);
        }
        // 技能按键数字
        GameUtil.drawDigits(g, this.numberImages[3], 1, 178, CodeTables.screenHeight - 33 + 9 + 1,
                3, 5, 1, 1);
        // Together with the calls just above and below, this labels the three skill slots with the
        // fixed numbers 1, 3 and 7 at x 178, 199 and 220, 21 px apart like the icons.
        GameUtil.drawDigits(g, this.numberImages[3], 3, 199, CodeTables.screenHeight - 33 + 9 + 1,
                3, 5, 1, 1);
        GameUtil.drawDigits(g, this.numberImages[3], 7, 220, CodeTables.screenHeight - 33 + 9 + 1,
                3, 5, 1, 1);

        // 快捷物品栏 (装备位 8) 及数量
        if (CodeTables.sboxTable[8] != 126 && CodeTables.rotorTable[CodeTables.sboxTable[8]][0] > 0) {
            // The quick item is shown only when equipment slot 8 holds an inventory index and that
            // entry still has a positive count in rotorTable[i][0]. Throughout the class, the
            // value 126 marks an empty slot.
            GameUtil.drawImageClipped(g, this.uiImages[14], 138, CodeTables.screenHeight - 33 + 20,
                    8, 7, 34, 17);
            // Item icons are addressed by the icon code weightTable[type][8]: code / 10 picks the
            // sheet in itemImages and code % 10 * 18 gives the x offset in that sheet. For
            // example, code 23 draws sheet 2 at x 54. The menu uses the same rule.
            GameUtil.drawImageClipped(g, this.itemImages[CodeTables.weightTable[CodeTables.rotorTable[CodeTables.sboxTable[8]][1]][8] / 10],
                    144, CodeTables.screenHeight - 33 + 13, 18, 18,
                    CodeTables.weightTable[CodeTables.rotorTable[CodeTables.sboxTable[8]][1]][8] % 10 * 18, 0);
            GameUtil.drawImageClipped(g, this.uiImages[14], 160, CodeTables.screenHeight - 33 + 21,
                    4, 5, 0, 21);
            // The stack count is drawn after a small separator sprite, using the 3x5 digits that
            // the menu also uses for counts.
            GameUtil.drawDigits(g, this.numberImages[3], CodeTables.rotorTable[CodeTables.sboxTable[8]][0], 166, CodeTables.screenHeight - 33 + 21,
                    3, 5, 1, 1);
        }

        // This strip is drawn in every case. The pendingLoot branches below add the box and digits
        // on top of it.
        GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.screenWidth - 32, CodeTables.screenHeight - 33 - 1,
                31, 7, 12, 25);
        // 右侧数字框, 位置随 pendingLoot 变化
        if (this.player.pendingLoot == 0) {
            // pendingLoot decides where the loot-stage box and its digit go: 0 at the base
            // position, 2 moved 5 px left, 3 moved 3 px right with white lines added, and 4 the
            // box alone with no digit. Each of these cases returns; any other value draws nothing
            // more.
            GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.screenWidth - 5 - 26, CodeTables.screenHeight - 45 - 17,
                    26, 17, 17, 0);
            GameUtil.drawDigits(g, this.numberImages[2], this.player.lootStage, CodeTables.screenWidth - 5 - 26 - 2, CodeTables.screenHeight - 45 - 18,
                    15, 18, 0, -1);
            return;
        }
        // Same box and digit as case 0, both moved 5 px left.
        if (this.player.pendingLoot == 2) {
            GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.screenWidth - 5 - 26 - 5, CodeTables.screenHeight - 45 - 17,
                    26, 17, 17, 0);
            GameUtil.drawDigits(g, this.numberImages[2], this.player.lootStage, CodeTables.screenWidth - 5 - 26 - 2 - 5, CodeTables.screenHeight - 45 - 18,
                    15, 18, 0, -1);
            return;
        }
        // Box and digit moved 3 px right, plus a set of white lines to their left.
        if (this.player.pendingLoot == 3) {
            GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.screenWidth - 5 - 26 + 3, CodeTables.screenHeight - 45 - 17,
                    26, 17, 17, 0);
            GameUtil.drawDigits(g, this.numberImages[2], this.player.lootStage, CodeTables.screenWidth - 5 - 26 - 2 + 3, CodeTables.screenHeight - 45 - 18,
                    15, 18, 0, -1);
            // 速度线
            g.setColor(16777215);
            // Twelve fixed white horizontal lines placed relative to the right and bottom edges,
            // drawn only when pendingLoot is 3.
            g.drawLine(CodeTables.screenWidth - 5 - 65, CodeTables.screenHeight - 45 - 17, CodeTables.screenWidth - 5 - 65 + 25, CodeTables.screenHeight - 45 - 17);
            g.drawLine(CodeTables.screenWidth - 5 - 68, CodeTables.screenHeight - 45 - 12, CodeTables.screenWidth - 5 - 68 + 35, CodeTables.screenHeight - 45 - 12);
            g.drawLine(CodeTables.screenWidth - 5 - 70, CodeTables.screenHeight - 45 - 3, CodeTables.screenWidth - 5 - 70 + 30, CodeTables.screenHeight - 45 - 3);
            g.drawLine(CodeTables.screenWidth - 5 - 65, CodeTables.screenHeight - 45 - 1, CodeTables.screenWidth - 5 - 65 + 28, CodeTables.screenHeight - 45 - 1);
            g.drawLine(CodeTables.screenWidth - 5 - 65 + 25, CodeTables.screenHeight - 45 - 16, CodeTables.screenWidth - 5 - 65 + 25 + 17, CodeTables.screenHeight - 45 - 16);
            g.drawLine(CodeTables.screenWidth - 5 - 65 + 8, CodeTables.screenHeight - 45 - 15, CodeTables.screenWidth - 5 - 65 + 8 + 14, CodeTables.screenHeight - 45 - 15);
            g.drawLine(CodeTables.screenWidth - 5 - 68 + 30, CodeTables.screenHeight - 45 - 13, CodeTables.screenWidth - 5 - 68 + 30 + 20, CodeTables.screenHeight - 45 - 13);
            g.drawLine(CodeTables.screenWidth - 5 - 60 + 10, CodeTables.screenHeight - 45 - 10, CodeTables.screenWidth - 5 - 60 + 10 + 7, CodeTables.screenHeight - 45 - 10);
            g.drawLine(CodeTables.screenWidth - 5 - 60, CodeTables.screenHeight - 45 - 7, CodeTables.screenWidth - 5 - 60 + 14, CodeTables.screenHeight - 45 - 7);
            g.drawLine(CodeTables.screenWidth - 5 - 68 + 20, CodeTables.screenHeight - 45 - 6, CodeTables.screenWidth - 5 - 68 + 20 + 22, CodeTables.screenHeight - 45 - 6);
            g.drawLine(CodeTables.screenWidth - 5 - 70 + 25, CodeTables.screenHeight - 45 - 4, CodeTables.screenWidth - 5 - 70 + 25 + 23, CodeTables.screenHeight - 45 - 4);
            g.drawLine(CodeTables.screenWidth - 5 - 70 + 32, CodeTables.screenHeight - 45 - 2, CodeTables.screenWidth - 5 - 70 + 32 + 35, CodeTables.screenHeight - 45 - 2);
            return;
        }
        // Case 4 draws only the box at the base position, with no stage digit.
        if (this.player.pendingLoot == 4) {
            GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.screenWidth - 5 - 26, CodeTables.screenHeight - 45 - 17,
                    26, 17, 17, 0);
        }
    }

    /**
     * Draws the whole menu: a fixed frame and a five-tab header around a content area chosen by
     * screen. Each content area reads the navigation fields to place cursors and popups. All
     * coordinates are offsets from the panel's top-left corner at (centerX - 88, centerY - 97), a
     * 176x215 rounded rectangle. Popups are drawn after the content of their screen so they sit on
     * top.
     */
    public final void paintPanel(Graphics g) {
        // ===== 面板背景 =====
        g.setColor(1643533);
        // Outer dark body. The header band, header strip and content frame are layered on top of
        // it by the calls that follow, each inset a few pixels from the one below.
        g.fillRoundRect(CodeTables.centerX - 88, CodeTables.centerY - 97, 176, 215, 8, 8);
        g.setColor(14536121);
        g.fillRoundRect(CodeTables.centerX - 88 + 2, CodeTables.centerY - 97 + 2, 107, 26, 8, 8);
        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 3, CodeTables.centerY - 97 + 19,
                170, 9, 14536121);
        g.setColor(10781788);
        g.fillRoundRect(CodeTables.centerX - 88 + 2 + 2, CodeTables.centerY - 97 + 2 + 2,
                103, 22, 8, 8);
        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 2 + 3, CodeTables.centerY - 97 + 2 + 19,
                166, 5, 10781788);
        g.setColor(9730649);
        g.fillRoundRect(CodeTables.centerX - 88 + 2, CodeTables.centerY - 97 + 169,
                172, 23, 8, 8);
        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 3, CodeTables.centerY - 97 + 31,
                170, 182, 9730649);

        // ===== 5 个标签页图标 =====
        for (int i = 0; i < 5; ++i) {
            // Five tab icons 19 px apart, each cut from its own 15 px column of gameUiImages[1],
            // using the same order as the screen numbers 0-4.
            GameUtil.drawPanel(g, CodeTables.centerX - 88 + 10 + i * 19, CodeTables.centerY - 97 + 6,
                    15, 18, 14536121);
            GameUtil.drawImageClipped(g, this.gameUiImages[1], CodeTables.centerX - 88 + 10 + i * 19, CodeTables.centerY - 97 + 7,
                    15, 16, i * 15, 0);
        }
        // The active tab is redrawn at the same position from gameUiImages[2], so it replaces the
        // plain icon.
        GameUtil.drawImageClipped(g, this.gameUiImages[2], CodeTables.centerX - 88 + 10 + this.tab * 19, CodeTables.centerY - 97 + 7,
                15, 16, this.tab * 15, 0);

        // 选中高亮 (闪烁边框)
        g.setColor(this.state == 0 ?
                (this.frame % 2 == 0 ? 16777215 : 3727393) : 3727393);
        // The border around the active tab alternates between white and a fixed colour only while
        // state is 0. Any deeper state leaves it steady in the fixed colour.
        g.drawRect(CodeTables.centerX - 88 + 10 + this.tab * 19, CodeTables.centerY - 97 + 6, 14, 17);
        g.drawRect(CodeTables.centerX - 88 + 10 - 1 + this.tab * 19, CodeTables.centerY - 97 + 7, 16, 15);

        // 左右箭头
        GameUtil.drawImageClipped(g, this.gameUiImages[3], CodeTables.centerX - 88 + 112, CodeTables.centerY - 97 + 3,
                9, 14, 0, 0);
        // Arrows on both sides of the title point to the left/right tab switching. The title
        // itself is row tab * 11 of gameUiImages[0].
        GameUtil.drawImageClipped(g, this.gameUiImages[3], CodeTables.centerX - 88 + 162, CodeTables.centerY - 97 + 3,
                9, 14, 9, 0);
        // 当前标签标题
        GameUtil.drawImageClipped(g, this.gameUiImages[0], CodeTables.centerX - 88 + 127, CodeTables.centerY - 97 + 5,
                31, 11, 0, this.tab * 11);

        // ===== 按界面分派渲染 =====
        switch (this.screen) {
            // Equipment screen. The upper half shows the character image (char/Achar_1 or
            // char/Achar_2, chosen as weaponMode + 1), HP and MP, experience, level, four derived
            // stats and the eight worn slots. The lower half shows the chosen category name,
            // money, a seven-cell strip of owned items in that category, and a message area that
            // depends on state.
            case 0: {
                // --- 装备界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 37,
                        166, 87, 14536121);
                g.fillRoundRect(CodeTables.centerX - 88 + 4, CodeTables.centerY - 97 + 167,
                        168, 44, 8, 8);
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 131,
                        166, 55, 14536121);
                // Dark stripe separating the upper and lower halves.
                g.setColor(1643533);
                g.fillRect(CodeTables.centerX - 88 + 2, CodeTables.centerY - 97 + 126,
                        172, 3);

                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 41, CodeTables.centerY - 97 + 41 - 3,
                        71, 20, 2563358);
                GameUtil.drawText(g, "\u8363\u8f69", CodeTables.centerX - 88 + 41 + 35,
                        CodeTables.centerY - 97 + 42 - 4 + 1, 2, 16777215);

                // Two label sprites stacked 14 px apart, taken from rows 0 and 11 of the same
                // sheet, for the HP and MP rows beside them.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 39, CodeTables.centerY - 97 + 60,
                        23, 11, 0, 0);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 39, CodeTables.centerY - 97 + 60 + 14,
                        23, 11, 0, 11);

                // 两条进度条
                for (int i = 0; i < 2; ++i) {
                    // Two 48 px tracks 13 px apart. Each is blacked out inside first, so an empty
                    // bar shows dark.
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 65, CodeTables.centerY - 97 + 67 + i * 13,
                            48, 4, 5588012);
                    g.setColor(1643533);
                    g.fillRect(CodeTables.centerX - 88 + 65, CodeTables.centerY - 97 + 67 + 1 + i * 13,
                            48, 2);
                }
                g.setColor(16711680);
                // The fills are scaled to 48 px. For example, hp 75 of maxHp 100 fills 48 * 75 /
                // 100 = 36 px.
                g.fillRect(CodeTables.centerX - 88 + 65, CodeTables.centerY - 97 + 67 + 1,
                        48 * CodeTables.hp / CodeTables.maxHp, 2);
                g.setColor(2213887);
                g.fillRect(CodeTables.centerX - 88 + 65, CodeTables.centerY - 97 + 67 + 13 + 1,
                        48 * CodeTables.mp / CodeTables.maxMp, 2);

                // 当前值/上限
                GameUtil.drawDigits(g, this.numberImages[4], CodeTables.hp, CodeTables.centerX - 88 + 85,
                        CodeTables.centerY - 97 + 60 + 1, 3, 5, 0, 1);
                // A separator sprite sits between the current value and the maximum, giving a
                // current/max readout on each of the two rows.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 85 + 3, CodeTables.centerY - 97 + 60 + 1,
                        2, 5, 36, 21);
                GameUtil.drawDigits(g, this.numberImages[4], CodeTables.maxHp, CodeTables.centerX - 88 + 85 + 3 + 5, CodeTables.centerY - 97 + 60 + 1,
                        3, 5, 1, 1);
                GameUtil.drawDigits(g, this.numberImages[4], CodeTables.mp, CodeTables.centerX - 88 + 85, CodeTables.centerY - 97 + 60 + 1 + 13,
                        3, 5, 0, 1);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 85 + 3, CodeTables.centerY - 97 + 60 + 1 + 13,
                        2, 5, 36, 21);
                GameUtil.drawDigits(g, this.numberImages[4], CodeTables.maxMp, CodeTables.centerX - 88 + 85 + 3 + 5, CodeTables.centerY - 97 + 60 + 1 + 13,
                        3, 5, 1, 1);

                // 经验条
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 13, CodeTables.centerY - 97 + 91,
                        100, 4, 5588012);
                g.setColor(1643533);
                g.fillRect(CodeTables.centerX - 88 + 13 + 24, CodeTables.centerY - 97 + 91 + 1,
                        76, 2);
                g.setColor(6025728);
                byte expBarWidth;
                // Width is 76 * exp / maxExp, cast to byte and capped at 75, so a full bar stops
                // one pixel short of the 76 px track. For example, exp 50 of maxExp 100 gives 38.
                if ((expBarWidth = (byte) (76 * CodeTables.exp / CodeTables.maxExp)) > 75) {
                    expBarWidth = 75;
                }
                g.fillRect(CodeTables.centerX - 88 + 13 + 24, CodeTables.centerY - 97 + 91 + 1,
                        expBarWidth, 2);

                // 按当前武器模式显示的角色图
                GameUtil.drawImageAligned(g, this.resources.loadImageAt(new StringBuffer("char/Achar_").append(CodeTables.weaponMode + 1).toString(), 0),
                        CodeTables.centerX - 88 + 9 + 13, CodeTables.centerY - 97 + 46,
                        2);

                // 等级图标 + 等级
                GameUtil.drawImageClipped(g, this.uiImages[14], CodeTables.centerX - 88 + 15 + 10, CodeTables.centerY - 97 + 86,
                        9, 8, 17, 17);
                // Same level icon and digit strip as the HUD, placed next to the experience bar.
                GameUtil.drawDigits(g, this.numberImages[1], CodeTables.playerLevel, CodeTables.centerX - 88 + 13,
                        CodeTables.centerY - 97 + 86 - 1, 6, 9, 1, -1);

                // 右栏: 4项属性
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 121, CodeTables.centerY - 97 + 41,
                        46, 55, 10781788);
                // Four stat rows 13 px apart. The values come from resources.calcAttack(0),
                // calcCrit(), calcDodge() and calcHit(), and the last two are followed by a small
                // suffix sprite.
                for (int i = 0; i < 4; ++i) {
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 125, CodeTables.centerY - 97 + 45 + i * 13,
                            19, 9, 0, 22 + i * 9);
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 148, CodeTables.centerY - 97 + 45 + i * 13,
                            15, 9, 1643533);
                }
                // The attack value is computed with argument 0 on every paint. None of these stats
                // is cached in this class.
                GameUtil.drawDigits(g, this.numberImages[3], this.resources.calcAttack(0), CodeTables.centerX - 88 + 161, CodeTables.centerY - 97 + 45 + 2,
                        3, 5, 0, 1);
                GameUtil.drawDigits(g, this.numberImages[3], this.resources.calcCrit(), CodeTables.centerX - 88 + 161, CodeTables.centerY - 97 + 45 + 2 + 13,
                        3, 5, 0, 1);
                GameUtil.drawDigits(g, this.numberImages[3], this.resources.calcDodge(), CodeTables.centerX - 88 + 158 - 1, CodeTables.centerY - 97 + 45 + 2 + 26,
                        3, 5, 0, 1);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 158, CodeTables.centerY - 97 + 47 + 1 + 26,
                        5, 4, 31, 45);
                GameUtil.drawDigits(g, this.numberImages[3], this.resources.calcHit(), CodeTables.centerX - 88 + 158 - 1, CodeTables.centerY - 97 + 45 + 2 + 39,
                        3, 5, 0, 1);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 158, CodeTables.centerY - 97 + 47 + 1 + 39,
                        5, 4, 31, 45);

                // 分隔线
                g.setColor(9730649);
                // Divider line with small square end caps. The same pattern is repeated on the
                // quest, options and detail screens.
                g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 99,
                        CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 99);
                g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 98, 3, 3);
                g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 98, 3, 3);

                // 8格装备栏 (第5格起为饰品)
                for (int slot = 0; slot < 8; ++slot) {
                    // The eight cells map directly to sboxTable[0..7]. Slots 0-4 each get their
                    // own background icon, at slot * 18 in gameUiImages[4]. Slots 5-7 share the
                    // icon at x 90 as the three accessory slots.
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 10 + slot * 20, CodeTables.centerY - 97 + 103,
                            16, 18, 9730649);
                    if (slot < 5) {
                        GameUtil.drawImageClipped(g, this.gameUiImages[4], CodeTables.centerX - 88 + 9 + slot * 20, CodeTables.centerY - 97 + 103,
                                18, 18, slot * 18, 0);
                    } else {
                        GameUtil.drawImageClipped(g, this.gameUiImages[4], CodeTables.centerX - 88 + 9 + slot * 20, CodeTables.centerY - 97 + 103,
                                18, 18, 90, 0);
                    }
                    // An empty slot holds 126. Otherwise the slot holds an inventory index, and
                    // that entry's type selects the icon by the sheet/offset rule used on the HUD.
                    if (CodeTables.sboxTable[slot] != 126) {
                        GameUtil.drawImageClipped(g, this.itemImages[CodeTables.weightTable[CodeTables.rotorTable[CodeTables.sboxTable[slot]][1]][8] / 10],
                                CodeTables.centerX - 88 + 9 + slot * 20, CodeTables.centerY - 97 + 103,
                                18, 18,
                                CodeTables.weightTable[CodeTables.rotorTable[CodeTables.sboxTable[slot]][1]][8] % 10 * 18, 0);
                    }
                }

                // 装备分类名
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 14 - 2, CodeTables.centerY - 97 + 133 - 1,
                        50, 16, 1643533);
                // Six category names indexed by index 0-5. This is the same numbering countItems,
                // collectIndices and equipItem use for slots, with 5 meaning the whole accessory
                // group.
                final String[] equipTypes = new String[]{"\u53CC\u5251", "\u5043\u6708\u5200", "\u5934\u76D4", "\u76D4\u7532",
                        "\u978B", "\u9970\u54C1"};
                GameUtil.drawText(g, equipTypes[this.index], CodeTables.centerX - 88 + 37,
                        CodeTables.centerY - 97 + 134 - 3, 2, 16777215);

                // 金钱
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 108, CodeTables.centerY - 97 + 133,
                        56, 11, 1643533);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109, CodeTables.centerY - 97 + 127 + 10,
                        6, 6, 44, 21);
                // Money is split into a hundreds part and a two-digit remainder, drawn on either
                // side of a separator sprite. For example, 12345 shows 123, the separator, then
                // 45. Above 9999999 the two parts are pinned to 99999 and 99. At 99 or less only
                // the remainder is drawn.
                if (CodeTables.money > 9999999) {
                    GameUtil.drawDigits(g, this.numberImages[3], 99999, CodeTables.centerX - 88 + 109 + 27, CodeTables.centerY - 97 + 127 + 9,
                            3, 5, 0, 1);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29, CodeTables.centerY - 97 + 127 + 8,
                            6, 7, 19, 43);
                    GameUtil.drawDigits(g, this.numberImages[3], 99, CodeTables.centerX - 88 + 109 + 29 + 16, CodeTables.centerY - 97 + 127 + 9,
                            3, 5, 0, 1);
                } else {
                    if (CodeTables.money > 99) {
                        GameUtil.drawDigits(g, this.numberImages[3], CodeTables.money / 100, CodeTables.centerX - 88 + 109 + 27, CodeTables.centerY - 97 + 127 + 9,
                                3, 5, 0, 1);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29, CodeTables.centerY - 97 + 127 + 8,
                                6, 7, 19, 43);
                    }
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.money % 100, CodeTables.centerX - 88 + 109 + 29 + 16, CodeTables.centerY - 97 + 127 + 9,
                            3, 5, 0, 1);
                }
                // Fixed suffix sprite after the amount, drawn in every money case.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29 + 18, CodeTables.centerY - 97 + 127 + 8,
                        6, 7, 25, 43);

                // 7个可选装备格
                int availableCount = UiPanel.countItems(this.index);
                // The candidate list is rebuilt from the current inventory on every paint, with
                // worn items first. availableCount is passed in so the array has exactly one entry
                // per owned item of the category.
                byte[] availableItems = UiPanel.collectIndices(this.index, availableCount);
                for (int slot = 0; slot < 7; ++slot) {
                    // Cell backgrounds follow column only while the list or its popups are active
                    // (states 2-4). In states 0 and 1 all seven cells look the same.
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 20 + slot * 20, CodeTables.centerY - 97 + 149,
                            16, 18,
                            this.state == 2 || this.state == 3 || this.state == 4 ?
                                    (slot == this.column ? 6256595 : 2563358) : 2563358);
                    // Cells beyond the owned count stay empty. Cell slot shows availableItems[slot
                    // + offset]. When scrolling, handleKey keeps offset at most count - 7, so slot
                    // + offset never goes past the last entry.
                    if (slot < availableCount) {
                        GameUtil.drawImageClipped(g, this.itemImages[CodeTables.weightTable[CodeTables.rotorTable[availableItems[slot + this.offset]][1]][8] / 10],
                                CodeTables.centerX - 88 + 19 + slot * 20, CodeTables.centerY - 97 + 149,
                                18, 18,
                                CodeTables.weightTable[CodeTables.rotorTable[availableItems[slot + this.offset]][1]][8] % 10 * 18, 0);
                        // rotorTable[i][2] == 1 is the worn flag that equipItem sets and clears.
                        // Worn items get a small badge in the lower-right corner of the cell.
                        if (CodeTables.rotorTable[availableItems[slot + this.offset]][2] == 1) {
                            GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 19 + 12 + slot * 20, CodeTables.centerY - 97 + 149 + 12,
                                    6, 7, 41, 14);
                        }
                    }
                }

                // 左右导航箭头
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 153,
                        5, 9, 37, 43);
                // Arrows at both ends of the candidate strip stand for the left/right scrolling
                // that handleKey does past the first or last visible cell.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 162, CodeTables.centerY - 97 + 153,
                        5, 9, 42, 43);

                // === 底部消息/确认区 ===
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 10 - 3, CodeTables.centerY - 97 + 169,
                        162, 40, 1643533);
                // In state 0 only a prompt is shown. The break skips the slot highlight and item
                // info, because those need a selected slot.
                if (this.state == 0) {
                    GameUtil.drawText(g, "\u8BF7\u9009\u62E9\u88C5\u5907", CodeTables.centerX, CodeTables.centerY - 97 + 172 + 6,
                            2, 16777215);
                    break;
                }
                if (this.state == 1) {
                    // 已穿戴装备的信息
                    g.setColor(this.frame % 2 == 0 ? 16777215 : 3727393);
                    // Index 5 stands for all three accessory slots. The highlight is widened to
                    // span slots 5-7 (57 px instead of 17), and the text reports how many of
                    // sboxTable[5..7] are filled.
                    if (this.index == 5) {
                        // 饰品区
                        g.drawRect(CodeTables.centerX - 88 + 9 + this.index * 20, CodeTables.centerY - 97 + 102, 57, 19);
                        g.drawRect(CodeTables.centerX - 88 + 9 - 1 + this.index * 20, CodeTables.centerY - 97 + 102 + 1, 59, 17);
                        // All three accessory slots empty counts as no worn item for this
                        // category.
                        if (CodeTables.sboxTable[5] == 126 && CodeTables.sboxTable[6] == 126 && CodeTables.sboxTable[7] == 126) {
                            GameUtil.drawText(g, "\u6CA1\u6709\u4F7F\u7528\u4E2D\u7684\u88C5\u5907", CodeTables.centerX,
                                    CodeTables.centerY - 97 + 172 + 3, 2, 16777215);
                            break;
                        }
                        // 统计正在穿戴的饰品数量
                        int equippedCount = 0;
                        // Counts the filled accessory slots so the message can show 1, 2 or 3.
                        for (int s = 0; s < 3; ++s) {
                            if (CodeTables.sboxTable[5 + s] != 126) {
                                ++equippedCount;
                            }
                        }
                        GameUtil.drawText(g, new StringBuffer("\u4F7F\u7528 ").append(equippedCount).append("\u4E2A\u9970\u54C1").toString(),
                                CodeTables.centerX, CodeTables.centerY - 97 + 172, 2, 16777215);
                        break;
                    }
                    g.drawRect(CodeTables.centerX - 88 + 9 + this.index * 20, CodeTables.centerY - 97 + 102, 17, 19);
                    g.drawRect(CodeTables.centerX - 88 + 9 - 1 + this.index * 20, CodeTables.centerY - 97 + 102 + 1, 19, 17);
                    // For slots 0-4, an empty slot (126) shows a fixed message. Otherwise it shows
                    // the worn item's required level from weightTable[type][0] and its
                    // describeItem text.
                    if (CodeTables.sboxTable[this.index] == 126) {
                        GameUtil.drawText(g, "\u6CA1\u6709\u4F7F\u7528\u4E2D\u7684\u88C5\u5907", CodeTables.centerX,
                                CodeTables.centerY - 97 + 172 + 3, 2, 16777215);
                        break;
                    }
                    // 装备等级 + 简短描述
                    GameUtil.drawText(g, new StringBuffer("\u7b49\u7ea7").append(CodeTables.weightTable[CodeTables.rotorTable[CodeTables.sboxTable[this.index]][1]][0]).append(" ").toString(),
                            CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 172,
                            0, 16777215);
                    // describeItem gets the inventory index and 2, the same second argument the
                    // candidate info below uses. The item grid passes 3.
                    GameUtil.drawText(g, this.resources.describeItem(CodeTables.sboxTable[this.index], 2),
                            CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 172 + 17,
                            0, 16777215);
                    break;
                }
                // States 2-4 all describe the candidate under the cursor. Its index is
                // availableItems[column + offset], the same formula handleKey uses when equipping,
                // so the text always matches the item that would be acted on.
                if (this.state != 2 && this.state != 3 && this.state != 4) {
                    break;
                }
                // 2=选择装备, 3=装备/详细菜单, 4=无法装备提示
                g.setColor(3727393);
                if (this.index == 5) {
                    g.drawRect(CodeTables.centerX - 88 + 9 + this.index * 20, CodeTables.centerY - 97 + 102, 57, 19);
                    g.drawRect(CodeTables.centerX - 88 + 9 - 1 + this.index * 20, CodeTables.centerY - 97 + 102 + 1, 59, 17);
                } else {
                    g.drawRect(CodeTables.centerX - 88 + 9 + this.index * 20, CodeTables.centerY - 97 + 102, 17, 19);
                    g.drawRect(CodeTables.centerX - 88 + 9 - 1 + this.index * 20, CodeTables.centerY - 97 + 102 + 1, 19, 17);
                }
                // Required level of the candidate, drawn without the trailing space that the
                // worn-item version adds.
                GameUtil.drawText(g, new StringBuffer("\u7b49\u7ea7").append(CodeTables.weightTable[CodeTables.rotorTable[availableItems[this.column + this.offset]][1]][0]).toString(),
                        CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 172, 0, 16777215);
                GameUtil.drawText(g, this.resources.describeItem(availableItems[this.column + this.offset], 2), CodeTables.centerX - 88 + 17,
                        CodeTables.centerY - 97 + 172 + 17, 0, 16777215);

                // Only states 3 and 4 add the centred popup. State 2 ends with the candidate info
                // alone.
                if (this.state != 3 && this.state != 4) {
                    break;
                }

                // 弹窗
                GameUtil.drawPanel(g, CodeTables.centerX - 60, CodeTables.centerY - 32,
                        120, 64, 1643533);
                GameUtil.drawPanel(g, CodeTables.centerX - 60 + 2, CodeTables.centerY - 32 + 2,
                        116, 60, 9730649);
                GameUtil.drawPanel(g, CodeTables.centerX - 60 + 4, CodeTables.centerY - 32 + 9,
                        112, 51, 14536121);

                // State 3 is the two-row action popup. subIndex 0 or 1 moves the highlight in 18
                // px steps. The first row's label depends on the candidate's worn flag in
                // rotorTable[i][2], so it reads equip or unequip as the existing comment shows.
                // The second row opens details.
                if (this.state == 3) {
                    // 选项: 装备(卸下)/详细
                    GameUtil.drawPanel(g, CodeTables.centerX - 60 + 15, CodeTables.centerY + 3 - 16 + this.subIndex * 18,
                            90, 19, 6256595);
                    GameUtil.drawText(g, CodeTables.rotorTable[availableItems[this.column + this.offset]][2] == 0 ? "\u88C5\u5907" : "\u5378\u4E0B",
                            CodeTables.centerX, CodeTables.centerY - 13,
                            2, this.subIndex == 0 ? 16777215 : 0);
                    GameUtil.drawText(g, "\u8BE6\u7EC6",
                            CodeTables.centerX, CodeTables.centerY + 7,
                            2, this.subIndex == 1 ? 16777215 : 0);
                    break;
                }
                // Any state beyond 4 draws only the popup frame and stops.
                if (this.state != 4) {
                    break;
                }
                // State 4 shows the failure stored in subIndex. 1 means equipItem found the
                // required level above playerLevel. 2 means no accessory slot was free (or, for an
                // unequip, no matching slot).
                if (this.subIndex == 1) {
                    GameUtil.drawText(g, "\u7B49\u7EA7\u4E0D\u8DB3",
                            CodeTables.centerX, CodeTables.centerY - 15,
                            2, 0);
                } else if (this.subIndex == 2) {
                    GameUtil.drawText(g, "\u4F7F\u7528\u7A7A\u95F4",
                            CodeTables.centerX, CodeTables.centerY - 24,
                            2, 0);
                    GameUtil.drawText(g, "\u4E0D\u8DB3.",
                            CodeTables.centerX, CodeTables.centerY - 4,
                            2, 0);
                }
                // 确认键图标
                GameUtil.drawPanel(g, CodeTables.centerX - 10, CodeTables.centerY + 14,
                        21, 13, 1643533);
                // Confirm-key icon. In handleKey, confirm in state 4 clears subIndex and returns
                // to the candidate list.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 8, CodeTables.centerY + 15,
                        17, 11, 19, 22);
                break;
            }
            // Item screen: a 4x7 grid in which the cell at (row column, col index) shows inventory
            // entry column * 7 + index, so rotorTable must hold at least 28 entries. Below the
            // grid are money and the selected item's info. In states 2-5 a popup appears: 2 is the
            // action menu, 3 an equip failure, 4 a discard refused because the item is worn, and 5
            // an item that could not be used.
            case 1: {
                // --- 物品界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 37,
                        166, 173, 14536121);
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 8, CodeTables.centerY - 97 + 44,
                        160, 89, 9730649);
                // 4行×7列 物品网格
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 7; ++col) {
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 17 + col * 21, CodeTables.centerY - 97 + 48 + row * 21,
                                16, 18,
                                this.state == 1 || this.state == 2 ?
                                        (col == this.index && row == this.column ? 6256595 : 2563358) : 2563358);
                        // Entries with count 0 are empty and show only the cell background.
                        if (CodeTables.rotorTable[row * 7 + col][0] > 0) {
                            // 物品图标
                            GameUtil.drawImageClipped(g, this.itemImages[CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][8] / 10],
                                    CodeTables.centerX - 88 + 16 + col * 21, CodeTables.centerY - 97 + 48 + row * 21,
                                    18, 18,
                                    CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][8] % 10 * 18, 0);
                            // 已穿戴标记
                            if (CodeTables.rotorTable[row * 7 + col][2] == 1) {
                                // Worn badge in the top-left corner of the cell, driven by the
                                // same rotorTable[i][2] flag as on the equipment screen.
                                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 17 - 1 + col * 21, CodeTables.centerY - 97 + 48 + row * 21,
                                        6, 7, 41, 14);
                            }
                            // 消耗品数量
                            if (CodeTables.rotorTable[row * 7 + col][1] >= 0 && CodeTables.rotorTable[row * 7 + col][1] <= 12) {
                                // Counts are drawn only for item types 0-12. Types 13 and up,
                                // which countItems groups into equipment categories, show no
                                // number.
                                GameUtil.drawDigits(g, this.numberImages[3], CodeTables.rotorTable[row * 7 + col][0], CodeTables.centerX - 88 + 17 + 17 - 1 + col * 21, CodeTables.centerY - 97 + 48 + 12 + row * 21,
                                        3, 5, 0, 1);
                            }
                        }
                    }
                }

                // 金钱
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 108, CodeTables.centerY - 97 + 138,
                        56, 11, 1643533);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109, CodeTables.centerY - 97 + 132 + 10,
                        6, 6, 44, 21);
                // Same money layout and capping as on the equipment screen, moved 5 px down.
                if (CodeTables.money > 9999999) {
                    GameUtil.drawDigits(g, this.numberImages[3], 99999, CodeTables.centerX - 88 + 109 + 27, CodeTables.centerY - 97 + 132 + 9,
                            3, 5, 0, 1);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29, CodeTables.centerY - 97 + 132 + 8,
                            6, 7, 19, 43);
                    GameUtil.drawDigits(g, this.numberImages[3], 99, CodeTables.centerX - 88 + 109 + 29 + 16, CodeTables.centerY - 97 + 132 + 9,
                            3, 5, 0, 1);
                } else {
                    if (CodeTables.money > 99) {
                        GameUtil.drawDigits(g, this.numberImages[3], CodeTables.money / 100, CodeTables.centerX - 88 + 109 + 27, CodeTables.centerY - 97 + 132 + 9,
                                3, 5, 0, 1);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29, CodeTables.centerY - 97 + 132 + 8,
                                6, 7, 19, 43);
                    }
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.money % 100, CodeTables.centerX - 88 + 109 + 29 + 16, CodeTables.centerY - 97 + 132 + 9,
                            3, 5, 0, 1);
                }
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 109 + 29 + 18, CodeTables.centerY - 97 + 132 + 8,
                        6, 7, 25, 43);

                // === 底部物品信息区 ===
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 8, CodeTables.centerY - 97 + 152,
                        160, 55, 1643533);
                // State 0 (tab bar focus) shows only a prompt and no item details.
                if (this.state == 0) {
                    GameUtil.drawText(g, "\u8BF7\u9009\u62E9\u9879\u76EE!", CodeTables.centerX,
                            CodeTables.centerY - 97 + 166 + 3, 2, 16777215);
                    break;
                }
                // Once the grid has focus, a key-hint box is drawn under the grid's left edge. The
                // info area then describes the cell under the cursor if it holds anything.
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 13, CodeTables.centerY - 97 + 136,
                        32, 14, 1643533);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 13 + 2, CodeTables.centerY - 97 + 136 + 2,
                        10, 9, 46, 27);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 11 + 17, CodeTables.centerY - 97 + 136 + 2,
                        16, 9, 0, 58);
                // Empty cells leave the info area blank apart from the hint box.
                if (CodeTables.rotorTable[this.column * 7 + this.index][0] > 0) {
                    String levelStr = "";
                    String countStr = "";
                    // The level text appears only for items with a nonzero required level. The
                    // bracketed rotorTable[i][3] value appears only together with it, and only
                    // when positive. An item with level 0 therefore shows neither.
                    if (CodeTables.weightTable[CodeTables.rotorTable[this.column * 7 + this.index][1]][0] > 0) {
                        levelStr = new StringBuffer(" \u7b49\u7ea7").append(CodeTables.weightTable[CodeTables.rotorTable[this.column * 7 + this.index][1]][0]).toString();
                        if (CodeTables.rotorTable[this.column * 7 + this.index][3] > 0) {
                            countStr = new StringBuffer("(").append(CodeTables.rotorTable[this.column * 7 + this.index][3]).append(")").toString();
                        }
                    }
                    // 物品名
                    GameUtil.drawText(g, this.resources.loadText(new StringBuffer("/text/it_name_").append(CodeTables.rotorTable[this.column * 7 + this.index][1]).append(".txt").toString()),
                            CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 155,
                            0, 16777215);
                    GameUtil.drawText(g, new StringBuffer(String.valueOf(countStr)).append(levelStr).toString(),
                            CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 155 + 17,
                            0, 16777215);
                    // Types 5-8 also show player.buttonSprites[type - 5] at the right. This needs
                    // a campaign panel, which is why player is checked for null first.
                    if (this.player != null && CodeTables.rotorTable[this.column * 7 + this.index][1] > 4 && CodeTables.rotorTable[this.column * 7 + this.index][1] < 9) {
                        GameUtil.drawImageAligned(g, this.player.buttonSprites[CodeTables.rotorTable[this.column * 7 + this.index][1] - 5], CodeTables.centerX + 60, CodeTables.centerY - 97 + 155,
                                0);
                    }
                    // 简短描述
                    GameUtil.drawText(g, this.resources.describeItem(this.column * 7 + this.index, 3), CodeTables.centerX,
                            CodeTables.centerY - 97 + 172 + 17, 2, 16777215);
                }
                // State 1 ends here. States 2 and up add a popup over the info area.
                if (this.state == 1) {
                    break;
                }

                // 物品操作弹窗
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 13, CodeTables.centerY - 97 + 136,
                        32, 14, 1643533);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 13 + 2, CodeTables.centerY - 97 + 136 + 2,
                        10, 9, 46, 27);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 11 + 17, CodeTables.centerY - 97 + 136 + 2,
                        16, 9, 0, 58);
                // Each popup is three nested panels: a dark outer frame, a middle band and a light
                // inner area. The same three-layer pattern is used for every popup in this method.
                GameUtil.drawPanel(g, CodeTables.centerX - 60, CodeTables.centerY - 42,
                        120, 74, 1643533);
                GameUtil.drawPanel(g, CodeTables.centerX - 58, CodeTables.centerY - 40,
                        116, 70, 9730649);
                GameUtil.drawPanel(g, CodeTables.centerX - 56, CodeTables.centerY - 33,
                        112, 61, 14536121);
                if (this.state == 2) {
                    // The menu rows depend on the type range, and handleKey's confirm branch must
                    // match these labels. Types 0-3 and 4-8 get three rows, 9-12 get two, and
                    // everything else (equipment) gets three. offset is the row cursor, and the
                    // label that depends on rotorTable[i][2] changes with the worn state.
                    if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 0 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 3) {
                        // 0-3: 使用/装备/丢弃
                        GameUtil.drawPanel(g, CodeTables.centerX - 45, CodeTables.centerY - 28 + this.offset * 18,
                                90, 19, 6256595);
                        GameUtil.drawText(g, "\u4F7F\u7528",
                                CodeTables.centerX, CodeTables.centerY - 26,
                                2, this.offset == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, CodeTables.rotorTable[this.column * 7 + this.index][2] == 0 ? "\u88C5\u5907" : "\u5378\u4E0B",
                                CodeTables.centerX, CodeTables.centerY - 8,
                                2, this.offset == 1 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u4E22\u5F03",
                                CodeTables.centerX, CodeTables.centerY + 10,
                                2, this.offset == 2 ? 16777215 : 0);
                    } else if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 4 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 8) {
                        // 4-8: 使用/详细内容/丢弃
                        GameUtil.drawPanel(g, CodeTables.centerX - 45, CodeTables.centerY - 28 + this.offset * 18,
                                90, 19, 6256595);
                        GameUtil.drawText(g, "\u4F7F\u7528",
                                CodeTables.centerX, CodeTables.centerY - 26,
                                2, this.offset == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u8BE6\u7EC6\u5185\u5BB9",
                                CodeTables.centerX, CodeTables.centerY - 8,
                                2, this.offset == 1 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u4E22\u5F03",
                                CodeTables.centerX, CodeTables.centerY + 10,
                                2, this.offset == 2 ? 16777215 : 0);
                    } else if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 9 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 12) {
                        // 9-12: 详细/丢弃
                        GameUtil.drawPanel(g, CodeTables.centerX - 45, CodeTables.centerY - 28 + 9 + this.offset * 18,
                                90, 19, 6256595);
                        // With only two rows, the highlight and both labels move 9 px down so the
                        // pair stays centred in the popup.
                        GameUtil.drawText(g, "\u8BE6\u7EC6",
                                CodeTables.centerX, CodeTables.centerY - 26 + 9,
                                2, this.offset == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u4E22\u5F03",
                                CodeTables.centerX, CodeTables.centerY - 8 + 9,
                                2, this.offset == 1 ? 16777215 : 0);
                    } else {
                        // 装备: 详细/装备/丢弃
                        GameUtil.drawPanel(g, CodeTables.centerX - 45, CodeTables.centerY - 28 + this.offset * 18,
                                90, 19, 6256595);
                        GameUtil.drawText(g, "\u8BE6\u7EC6",
                                CodeTables.centerX, CodeTables.centerY - 26,
                                2, this.offset == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, CodeTables.rotorTable[this.column * 7 + this.index][2] == 0 ? "\u88C5\u5907" : "\u5378\u4E0B",
                                CodeTables.centerX, CodeTables.centerY - 8,
                                2, this.offset == 1 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u4E22\u5F03",
                                CodeTables.centerX, CodeTables.centerY + 10,
                                2, this.offset == 2 ? 16777215 : 0);
                    }

                    // 丢弃确认对话框
                    if (this.confirmDialog) {
                        // The discard dialog is drawn over the action menu while confirmDialog is
                        // set. subIndex 0 is the left choice and 1 the right, and the highlight
                        // moves 60 px between them. handleKey treats subIndex 1 as confirming the
                        // discard.
                        GameUtil.drawPanel(g, CodeTables.centerX - 70, CodeTables.centerY - 42,
                                140, 109, 1643533);
                        GameUtil.drawPanel(g, CodeTables.centerX - 68, CodeTables.centerY - 40,
                                136, 105, 9730649);
                        GameUtil.drawPanel(g, CodeTables.centerX - 66, CodeTables.centerY - 33,
                                132, 96, 14536121);
                        GameUtil.drawText(g, "\u786E\u5B9A\u4E22\u5F03\uFF1F\u4E22\u5F03",
                                CodeTables.centerX, CodeTables.centerY - 32,
                                2, 0);
                        GameUtil.drawText(g, "\u540E\u5C06\u65E0\u6CD5\u627E\u56DE",
                                CodeTables.centerX, CodeTables.centerY - 13,
                                2, 0);
                        GameUtil.drawPanel(g, CodeTables.centerX - 50 + 60 * this.subIndex, CodeTables.centerY + 33,
                                40, 18, 6256595);
                        GameUtil.drawText(g, "\u5426",
                                CodeTables.centerX - 30, CodeTables.centerY + 35,
                                2, this.subIndex == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u662F",
                                CodeTables.centerX + 30, CodeTables.centerY + 35,
                                2, this.subIndex == 1 ? 16777215 : 0);
                    }
                    break;
                }
                // State 3 shows the equipItem failure messages by subIndex, like the equipment
                // screen but at slightly different heights.
                if (this.state == 3) {
                    // 无法装备提示
                    if (this.subIndex == 1) {
                        GameUtil.drawText(g, "\u7B49\u7EA7\u4E0D\u8DB3",
                                CodeTables.centerX, CodeTables.centerY - 20,
                                2, 0);
                    } else if (this.subIndex == 2) {
                        GameUtil.drawText(g, "\u4F7F\u7528\u7A7A\u95F4",
                                CodeTables.centerX, CodeTables.centerY - 24,
                                2, 0);
                        GameUtil.drawText(g, "\u4E0D\u8DB3.",
                                CodeTables.centerX, CodeTables.centerY - 4,
                                2, 0);
                    }
                } else if (this.state == 4) {
                    // State 4 is reached when a discard is confirmed for a worn item. That item is
                    // kept and this fixed two-line text is shown.
                    GameUtil.drawText(g, "\u8BF7\u5148\u5378\u4E0B",
                            CodeTables.centerX, CodeTables.centerY - 25,
                            2, 0);
                    GameUtil.drawText(g, "\u88C5\u5907",
                            CodeTables.centerX, CodeTables.centerY - 5,
                            2, 0);
                } else if (this.state == 5) {
                    // State 5 is reached when useItem returned false for the selected item.
                    GameUtil.drawText(g, "\u8FD9\u4E0D\u80FD\u4F7F\u7528",
                            CodeTables.centerX, CodeTables.centerY - 25,
                            2, 0);
                    GameUtil.drawText(g, "\u8FD9\u4E2A\u9879\u76EE.",
                            CodeTables.centerX, CodeTables.centerY - 5,
                            2, 0);
                }

                // 确认键图标
                GameUtil.drawPanel(g, CodeTables.centerX - 10, CodeTables.centerY + 14,
                        21, 13, 1643533);
                // Shared confirm icon for states 3-5. Confirm or back in any of them returns to
                // the grid.
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 8, CodeTables.centerY + 15,
                        17, 11, 19, 22);
                break;
            }
            // Skill screen. There are 16 skills whose levels are maskTable[0..15]. Rows 0 and 1
            // each hold five skills from skillImages[0], where the sheet row equals the menu row.
            // Row 2 holds six skills from skillImages[1]. A skill's id is column * 5 + index,
            // which gives ids 10-15 for row 2.
            case 2: {
                // --- 技能界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 37,
                        166, 173, 14536121);
                // 剩余技能点
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 131, CodeTables.centerY - 97 + 40,
                        34, 9, 2563358);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 134, CodeTables.centerY - 97 + 41,
                        18, 7, 23, 14);
                // Remaining points come straight from skillPoints, which the upgrade key on screen
                // 5 lowers by one per level bought.
                GameUtil.drawDigits(g, this.numberImages[3], CodeTables.skillPoints, CodeTables.centerX - 88 + 162, CodeTables.centerY - 97 + 41 + 1,
                        3, 5, 0, 1);

                // === 前两行技能 (各5个) ===
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 51,
                        158, 61, 9730649);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 12, CodeTables.centerY - 97 + 44,
                        27, 6, 23, 0);
                // Each of the five columns, 29 px apart, draws row 0 (maskTable[i]) and row 1
                // (maskTable[5 + i]) together: icon, level badge and level digits.
                for (int i = 0; i < 5; ++i) {
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 22 + i * 29, CodeTables.centerY - 97 + 74,
                            18, 7, 1643533);
                    GameUtil.drawImageClipped(g, this.skillImages[0], CodeTables.centerX - 88 + 21 + i * 29, CodeTables.centerY - 97 + 53,
                            20, 20, i * 20, 0);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 25 + i * 29, CodeTables.centerY - 97 + 75,
                            7, 5, 42, 37);
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.maskTable[i], CodeTables.centerX - 88 + 35 + i * 29, CodeTables.centerY - 97 + 75,
                            3, 5, 1, 1);
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 22 + i * 29, CodeTables.centerY - 97 + 103,
                            18, 7, 1643533);
                    GameUtil.drawImageClipped(g, this.skillImages[0], CodeTables.centerX - 88 + 21 + i * 29, CodeTables.centerY - 97 + 82,
                            20, 20, i * 20, 20);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 25 + i * 29, CodeTables.centerY - 97 + 104,
                            7, 5, 42, 37);
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.maskTable[5 + i], CodeTables.centerX - 88 + 35 + i * 29, CodeTables.centerY - 97 + 104,
                            3, 5, 1, 1);
                }

                // === 第三行技能 (6个) ===
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 120,
                        158, 32, 9730649);
                GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 12, CodeTables.centerY - 97 + 113,
                        27, 6, 23, 8);
                for (int i = 0; i < 6; ++i) {
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 17 + i * 25, CodeTables.centerY - 97 + 143,
                            18, 7, 1643533);
                    // Row 2 uses the same sheet as the HUD skill slots. Its first three icons come
                    // from sheet row 0, and the last three from sheet row 1 at x = (i - 3) * 20.
                    GameUtil.drawImageClipped(g, this.skillImages[1], CodeTables.centerX - 88 + 16 + i * 25, CodeTables.centerY - 97 + 122,
                            20, 20, i < 3 ? i * 20 : (i - 3) * 20, i < 3 ? 0 : 20);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 20 + i * 25, CodeTables.centerY - 97 + 144,
                            7, 5, 42, 37);
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.maskTable[10 + i], CodeTables.centerX - 88 + 30 + i * 25, CodeTables.centerY - 97 + 144,
                            3, 5, 1, 1);
                }

                // === 底部信息区 ===
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 8, CodeTables.centerY - 97 + 157,
                        160, 30, 1643533);
                if (this.state == 0) {
                    GameUtil.drawText(g, "\u9009\u62E9\u6280\u80FD!", CodeTables.centerX,
                            CodeTables.centerY - 97 + 166, 2, 16777215);
                    break;
                }
                // Only states 1 and 2 go on to draw the cursor and the skill name.
                if (this.state != 1 && this.state != 2) {
                    break;
                }
                // 高亮闪烁当前选中技能
                g.setColor(this.frame % 2 == 0 ? 16777215 : 3727393);
                // Row 2 uses the 25 px spacing of the six-icon row. Rows 0 and 1 use 29 px spacing
                // and move down 29 px per row.
                if (this.column == 2) {
                    g.drawRect(CodeTables.centerX - 88 + 17 + this.index * 25, CodeTables.centerY - 97 + 122, 17, 19);
                    g.drawRect(CodeTables.centerX - 88 + 17 - 1 + this.index * 25, CodeTables.centerY - 97 + 123, 19, 17);
                } else {
                    g.drawRect(CodeTables.centerX - 88 + 22 + this.index * 29, CodeTables.centerY - 97 + 53 + this.column * 29, 17, 19);
                    g.drawRect(CodeTables.centerX - 88 + 22 - 1 + this.index * 29, CodeTables.centerY - 97 + 53 + 1 + this.column * 29, 19, 17);
                }
                // -1 sets all 24 colour bits, which is white, and anchor 17 is Graphics.HCENTER |
                // Graphics.TOP, so the name is centred under the grid.
                g.setColor(-1);
                // The name is loaded from /text/skill_<id>.txt with id = column * 5 + index. For
                // example, row 2 position 3 loads skill_13.txt.
                g.drawString(this.resources.loadText(new StringBuffer("/text/skill_").append(this.column * 5 + this.index).append(".txt").toString()),
                        CodeTables.centerX, CodeTables.centerY - 97 + 166, 17);
                break;
            }
            case 3: {
                // --- 任务界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 37,
                        166, 173, 14536121);

                g.setColor(9730649);
                g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 60,
                        CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 60);
                g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 59, 3, 3);
                g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 59, 3, 3);

                // 选中行的底色
                if (this.state == 1 && this.index == 0) {
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 15, CodeTables.centerY - 97 + 40,
                            146, 18, 6256339);
                } else if (this.state == 1 && this.index != 0) {
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 15, CodeTables.centerY - 97 + 63 + 17 * (this.index - 1),
                            146, 18, 6256339);
                }

                // Rebuilt on every paint from chapter, quest and stageIndex, so the header follows
                // story progress without any extra state.
                String[] taskInfo = UiPanel.taskTexts();
                // 任务标题
                GameUtil.drawImageClipped(g, this.gameUiImages[7], CodeTables.centerX - 88 + 18, CodeTables.centerY - 97 + 42 + 3,
                        23, 10, 0, 0);
                GameUtil.drawText(g, taskInfo[0], CodeTables.centerX - 88 + 44,
                        CodeTables.centerY - 97 + 42, 0,
                        this.state == 1 && this.index == 0 ? 16777215 : 0);

                // 击杀任务
                final String[] soldierNames = new String[]{"\u4E00\u822C\u5175", "\u5F13\u5175", "\u76FE\u5175",
                        "\u65A7\u5934\u5175", "\u77DB\u5175"};
                if (CodeTables.killQuestActive == 1) {
                    GameUtil.drawText(g, new StringBuffer("\u5168\u90E8\u6740").append(CodeTables.pairTable[0][0]).append("\u540D").toString(),
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65,
                            0, this.index == 1 ? 16777215 : 0);
                    GameUtil.drawText(g, new StringBuffer(String.valueOf(soldierNames[CodeTables.secondKillType])).append("\u6740").append(CodeTables.pairTable[1][0]).append("\u540D").toString(),
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65 + 17,
                            0, this.index == 2 ? 16777215 : 0);
                    GameUtil.drawText(g, new StringBuffer(String.valueOf(soldierNames[CodeTables.thirdKillType])).append("\u6740").append(CodeTables.pairTable[2][0]).append("\u540D").toString(),
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65 + 17 + 17,
                            0, this.index == 3 ? 16777215 : 0);
                } else {
                    GameUtil.drawText(g, "\u65E0",
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65,
                            0, 0);
                    GameUtil.drawText(g, "\u65E0",
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65 + 17,
                            0, 0);
                    GameUtil.drawText(g, "\u65E0",
                            CodeTables.centerX - 45, CodeTables.centerY - 97 + 65 + 17 + 17,
                            0, 0);
                }

                // One small icon per kill line, drawn whether or not a kill quest is active.
                for (int i = 0; i < 3; ++i) {
                    GameUtil.drawImageClipped(g, this.gameUiImages[7], CodeTables.centerX - 88 + 18, CodeTables.centerY - 97 + 65 + 3 + i * 17,
                            21, 10, 0, 10);
                }

                // 任务说明
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 11, CodeTables.centerY - 97 + 118,
                        154, 35, 1643534);
                if (this.index == 0) {
                    // 任务描述文本 (每行13个字)
                    if (taskInfo[1].length() > 13) {
                        // The objective is wrapped every 13 characters, 16 px per line. A length
                        // of 30 gives lines = 2 and draws [0,13), [13,26) and [26,30). Lengths of
                        // 13 or less take the single-line branch at a different height. A length
                        // that divides exactly by 13, such as 26, also draws an empty final piece.
                        int lines = taskInfo[1].length() / 13;
                        for (int i = 0; i < lines + 1; ++i) {
                            if (i == lines) {
                                GameUtil.drawText(g, taskInfo[1].substring(i * 13, taskInfo[1].length()),
                                        CodeTables.centerX, CodeTables.centerY - 97 + 123 + i * 16,
                                        2, 16777215);
                            } else {
                                GameUtil.drawText(g, taskInfo[1].substring(i * 13, (i + 1) * 13),
                                        CodeTables.centerX, CodeTables.centerY - 97 + 123 + i * 16,
                                        2, 16777215);
                            }
                        }
                    } else {
                        GameUtil.drawText(g, taskInfo[1], CodeTables.centerX,
                                CodeTables.centerY - 97 + 126, 2, 16777215);
                    }
                } else {
                    // For kill lines, the text joins the city name loaded from
                    // /text/vill_<cityIndex>.txt to a fixed suffix. The selected line's progress
                    // follows as pairTable[k][1] / pairTable[k][0] plus a suffix.
                    GameUtil.drawText(g, "\u6EE1\u8DB3\u6240\u9009\u6761\u4EF6", CodeTables.centerX,
                            CodeTables.centerY - 97 + 120 - 1, 2, 16777215);
                    GameUtil.drawText(g, new StringBuffer(String.valueOf(this.resources.loadText(new StringBuffer("/text/vill_").append(CodeTables.cityIndex).append(".txt").toString())))
                                    .append("\u57CE\u653B\u51FB!").toString(),
                            CodeTables.centerX, CodeTables.centerY - 97 + 120 + 16,
                            2, 16777215);
                    if (this.index == 1) {
                        GameUtil.drawText(g, new StringBuffer(String.valueOf(CodeTables.pairTable[0][1])).append("/").append(CodeTables.pairTable[0][0]).append("\u88AB\u6740").toString(),
                                CodeTables.centerX, CodeTables.centerY - 97 + 120 + 32,
                                2, 16747008);
                    } else if (this.index == 2) {
                        GameUtil.drawText(g, new StringBuffer(String.valueOf(CodeTables.pairTable[1][1])).append("/").append(CodeTables.pairTable[1][0]).append("\u88AB\u6740").toString(),
                                CodeTables.centerX, CodeTables.centerY - 97 + 120 + 32,
                                2, 16747008);
                    } else if (this.index == 3) {
                        GameUtil.drawText(g, new StringBuffer(String.valueOf(CodeTables.pairTable[2][1])).append("/").append(CodeTables.pairTable[2][0]).append("\u88AB\u6740").toString(),
                                CodeTables.centerX, CodeTables.centerY - 97 + 120 + 32,
                                2, 16747008);
                    }
                }

                // 奖励信息
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 11, CodeTables.centerY - 97 + 118 + 50 - 13,
                        154, 52, 1643534);
                if (this.index == 0) {
                    GameUtil.drawText(g, taskInfo[2], CodeTables.centerX,
                            CodeTables.centerY - 97 + 118 + 50 + 4 - 10, 2, 16777215);
                    GameUtil.drawText(g, taskInfo[3], CodeTables.centerX,
                            CodeTables.centerY - 97 + 118 + 50 + 4 + 10, 2, 16777215);
                } else {
                    GameUtil.drawText(g, this.index == 1 ? new StringBuffer("\u91D1\u94B1 ").append(CodeTables.cityRewards[CodeTables.cityIndex] * 2).append("\u4E24").toString() :
                                    new StringBuffer("\u91D1\u94B1 ").append(CodeTables.cityRewards[CodeTables.cityIndex]).append("\u4E24").toString(),
                            CodeTables.centerX, CodeTables.centerY - 97 + 118 + 50 + 4, 2, 16777215);
                }
                break;
            }
            // Options screen. State 0 is a four-row menu driven by index, and states 1-4 are the
            // pages it opens. Every page except the help text view repeats the header divider and
            // draws a common footer image cut from resources.images[0].
            case 4: {
                // --- 选项界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 37, 166, 173, 14536121);
                switch (this.state) {
                    default: {
                        break;
                    }
                    // Four rows 23 px apart, with the highlight at index and the selected row
                    // drawn in white.
                    case 0: {
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 23, CodeTables.centerY - 97 + 62 + this.index * 23,
                                129, 22, 6256595);
                        GameUtil.drawText(g, "\u5B58\u50A8\u6E38\u620F", CodeTables.centerX, CodeTables.centerY - 97 + 64,
                                2, this.index == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u73AF\u5883\u8BBE\u7F6E", CodeTables.centerX, CodeTables.centerY - 97 + 64 + 23,
                                2, this.index == 1 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u6E38\u620F\u8BF4\u660E", CodeTables.centerX, CodeTables.centerY - 97 + 64 + 46,
                                2, this.index == 2 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u56DE\u4E3B\u83DC\u5355", CodeTables.centerX, CodeTables.centerY - 97 + 64 + 69,
                                2, this.index == 3 ? 16777215 : 0);
                        break;
                    }
                    case 1: {
                        // 存储游戏
                        GameUtil.drawText(g, "\u5B58\u50A8\u6E38\u620F", CodeTables.centerX, CodeTables.centerY - 97 + 42,
                                2, 0);
                        g.setColor(9730649);
                        g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 59,
                                CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 59);
                        g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 58, 3, 3);
                        g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 58, 3, 3);
                        // Save page. column 0 asks for confirmation, and offset chooses the left
                        // (0) or right (1) answer. column 1 is set when areaType is 5 and shows a
                        // fixed two-line message with no choices. column 2 chooses save slot 0 or
                        // 1 by offset.
                        if (this.column == 0) {
                            GameUtil.drawText(g, "\u786E\u8BA4", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 23,
                                    2, 0);
                            GameUtil.drawText(g, "\u5B58\u50A8\u6E38\u620F?", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 46,
                                    2, 0);

                            // 是/否 按钮
                            GameUtil.drawPanel(g, CodeTables.centerX - 41 - 25 + 80 * this.offset, CodeTables.centerY - 97 + 138 - 10,
                                    52, 20, 10951454);
                            GameUtil.drawText(g, "\u662F", CodeTables.centerX - 40, CodeTables.centerY - 97 + 140 - 10,
                                    2, this.offset == 0 ? 16777215 : 0);
                            GameUtil.drawText(g, "\u5426", CodeTables.centerX + 40, CodeTables.centerY - 97 + 140 - 10,
                                    2, this.offset == 1 ? 16777215 : 0);
                        } else if (this.column == 1) {
                            // No buttons in this sub-page. Confirm or back returns to the menu.
                            GameUtil.drawText(g, "\u6B64\u5730\u4E0D\u80FD", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 23,
                                    2, 0);
                            GameUtil.drawText(g, "\u5B58\u50A8\u6E38\u620F.", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 46,
                                    2, 0);
                        } else if (this.column == 2) {
                            // 选择存档位置
                            GameUtil.drawText(g, "\u9009\u62e9\u5b58\u50a8\u4f4d\u7f6e", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 46,
                                    2, 0);
                            // The slot buttons use the same 80 px step as the yes/no buttons, but
                            // they are wider and start 10 px further left.
                            GameUtil.drawPanel(g, CodeTables.centerX - 41 - 25 + 80 * this.offset - 10, CodeTables.centerY - 97 + 138 - 10,
                                    70, 20, 10951454);
                            GameUtil.drawText(g, "\u5b58\u6863\u4e00", CodeTables.centerX - 40, CodeTables.centerY - 97 + 140 - 10,
                                    2, this.offset == 0 ? 16777215 : 0);
                            GameUtil.drawText(g, "\u5b58\u6863\u4e8c", CodeTables.centerX + 40, CodeTables.centerY - 97 + 140 - 10,
                                    2, this.offset == 1 ? 16777215 : 0);
                        }

                        // Footer strip shared by the save, settings, help-list and main-menu
                        // pages.
                        GameUtil.drawImageClipped(g, this.resources.images[0], CodeTables.centerX - 26, CodeTables.centerY - 97 + 170,
                                59, 16, 40, 0);
                        break;
                    }
                    case 2: {
                        // 环境设置: 音量
                        GameUtil.drawText(g, "\u73AF\u5883\u8BBE\u7F6E", CodeTables.centerX, CodeTables.centerY - 97 + 42,
                                2, 0);
                        g.setColor(9730649);
                        g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 59,
                                CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 59);
                        g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 58, 3, 3);
                        g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 58, 3, 3);

                        // Only the first settings row is drawn. Its label takes the highlight
                        // colour when offset is 0.
                        GameUtil.drawText(g, "\u58F0\u97F3", CodeTables.centerX - 60,
                                CodeTables.centerY, 0,
                                this.offset == 0 ? 10951454 : 0);
                        // Volume 1-3 is shown as that many black bars 6 px apart. Volume 0 shows a
                        // text instead.
                        if (CodeTables.volume != 0) {
                            for (int i = 0; i < CodeTables.volume; ++i) {
                                g.setColor(0);
                                g.fillRect(CodeTables.centerX + 10 + 12 + i * 6, CodeTables.centerY + 3, 4, 10);
                            }
                        } else {
                            GameUtil.drawText(g, "OFF", CodeTables.centerX + 30,
                                    CodeTables.centerY, 2, 0);
                        }
                        // The arrows beside the row shift 2 px on alternate frames and follow
                        // offset in 25 px steps.
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - this.frame % 2 * 2, CodeTables.centerY + 4 + 25 * this.offset,
                                5, 9, 37, 43);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX + 58 + this.frame % 2 * 2, CodeTables.centerY + 4 + 25 * this.offset,
                                5, 9, 42, 43);

                        GameUtil.drawImageClipped(g, this.resources.images[0], CodeTables.centerX - 26, CodeTables.centerY - 97 + 170,
                                59, 16, 40, 0);
                        break;
                    }
                    case 3: {
                        // 游戏说明
                        String[] helpTitles = new String[]{"\u6E38\u620F\u8BF4\u660E", "\u952E\u76D8\u64CD\u4F5C",
                                "\u6280\u80FD\u8BF4\u660E", "\u5236\u4F5C\u8BF4\u660E"};
                        // column 0 lists the four help topics, numbered 1-4, with offset as the
                        // cursor. column 1 shows the chosen topic's text, paged by
                        // resources.menuScreen.
                        if (this.column == 0) {
                            GameUtil.drawText(g, "\u6E38\u620F\u8BF4\u660E", CodeTables.centerX, CodeTables.centerY - 97 + 42,
                                    2, 0);
                            g.setColor(9730649);
                            g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 59,
                                    CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 59);
                            g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 58, 3, 3);
                            g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 58, 3, 3);
                            // 说明标题列表
                            for (int i = 0; i < helpTitles.length; ++i) {
                                GameUtil.drawText(g, new StringBuffer().append(i + 1).append(". ").append(helpTitles[i]).toString(),
                                        CodeTables.centerX, CodeTables.centerY - 20 + 20 * i, 2,
                                        this.offset == i ? 11016479 : 0);
                            }
                            GameUtil.drawImageClipped(g, this.resources.images[0], CodeTables.centerX - 26, CodeTables.centerY - 97 + 170,
                                    59, 16, 40, 0);
                        } else {
                            // 说明正文 (分页)
                            GameUtil.drawText(g, helpTitles[this.offset], CodeTables.centerX,
                                    CodeTables.centerY - 38 - 17 - 3, 2, 11016479);
                            // menuScreen draws the page loaded by handleKey. The counter below
                            // shows pageIndex + 1 over pageCount, so the first page reads
                            // 1/pageCount.
                            this.resources.menuScreen.draw(g, CodeTables.centerX - 78, CodeTables.centerY - 38 - 17 + 30 + 2, 0);
                            // 左右翻页箭头
                            GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 23, CodeTables.centerY + 102 - 23 + 15,
                                    5, 9, 37, 43);
                            GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX + 18, CodeTables.centerY + 102 - 23 + 15,
                                    5, 9, 42, 43);
                            // 当前页/总页数
                            GameUtil.drawText(g, new StringBuffer().append(this.resources.menuScreen.pageIndex + 1).append("/").append(this.resources.menuScreen.pageCount).toString(),
                                    CodeTables.centerX, CodeTables.centerY + 103 - 17 - 10 + 15, 2, 0);
                        }
                        break;
                    }
                    // Return-to-main-menu confirmation. Answer 0 (left) is the one handleKey
                    // treats as confirming.
                    case 4: {
                        // 回主菜单确认
                        GameUtil.drawText(g, "\u4e3b\u83dc\u5355", CodeTables.centerX, CodeTables.centerY - 97 + 42,
                                2, 0);
                        g.setColor(9730649);
                        g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 59,
                                CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 59);
                        g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 58, 3, 3);
                        g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 58, 3, 3);
                        GameUtil.drawText(g, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355?", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 18,
                                2, 0);
                        GameUtil.drawText(g, "\u6ca1\u6709\u50a8\u5b58\u7684\u6570\u636e", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 36,
                                2, 0);
                        GameUtil.drawText(g, "\u5c06\u4f1a\u5220\u9664", CodeTables.centerX, CodeTables.centerY - 97 + 64 - 10 + 54,
                                2, 0);

                        // 是/否 按钮
                        GameUtil.drawPanel(g, CodeTables.centerX - 41 - 25 + 80 * this.offset, CodeTables.centerY - 97 - 10 + 138,
                                52, 20, 10951454);
                        GameUtil.drawText(g, "\u662F", CodeTables.centerX - 40, CodeTables.centerY - 97 - 10 + 140,
                                2, this.offset == 0 ? 16777215 : 0);
                        GameUtil.drawText(g, "\u5426", CodeTables.centerX + 40, CodeTables.centerY - 97 - 10 + 140,
                                2, this.offset == 1 ? 16777215 : 0);

                        GameUtil.drawImageClipped(g, this.resources.images[0], CodeTables.centerX - 26, CodeTables.centerY - 97 + 170,
                                59, 16, 40, 0);
                    }
                }
                break;
            }
            // Detail view, reached from screen 0 (popupType 0), screen 1 (popupType 1) or screen 2
            // (popupType 2). Item details find the inventory index the same way the source screen
            // did. Skill details show the current and next level of skill column * 5 + index, plus
            // a result popup in states 1-3.
            case 5: {
                // --- 详情界面 ---
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 5, CodeTables.centerY - 100 + 37,
                        166, 173, 14536121);

                // 分隔线
                g.setColor(9730649);
                g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 65,
                        CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 65);
                g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 64, 3, 3);
                g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 64, 3, 3);
                // 底部分隔线
                g.drawLine(CodeTables.centerX - 88 + 9, CodeTables.centerY - 97 + 172,
                        CodeTables.centerX - 88 + 9 + 157, CodeTables.centerY - 97 + 172);
                g.fillRect(CodeTables.centerX - 88 + 5, CodeTables.centerY - 97 + 171, 3, 3);
                g.fillRect(CodeTables.centerX - 88 + 168, CodeTables.centerY - 97 + 171, 3, 3);

                // 图标框
                GameUtil.drawPanel(g, CodeTables.centerX - 88 + 14 - 7, CodeTables.centerY - 97 + 43,
                        16, 18, 9730649);

                // popupType 0 and 1 share the item layout and differ only in how the inventory
                // index is found.
                if (this.popupType == 0 || this.popupType == 1) {
                    // --- 物品详情 ---
                    int sourceIndex = 0;
                    String amountText = "";
                    if (this.popupType == 0) {
                        // 从装备界面打开
                        byte[] availableItems = UiPanel.collectIndices(this.index, UiPanel.countItems(this.index));
                        sourceIndex = availableItems[this.column + this.offset];
                    } else if (this.popupType == 1) {
                        // 从物品界面打开
                        sourceIndex = this.column * 7 + this.index;
                    }
                    // 物品图标
                    GameUtil.drawImageClipped(g, this.itemImages[CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][8] / 10],
                            CodeTables.centerX - 88 + 6, CodeTables.centerY - 97 + 43,
                            18, 18, CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][8] % 10 * 18, 0);

                    // Types 0-12 are treated as consumables with a count and description. Any
                    // other type is equipment, and its bonuses are listed.
                    if (CodeTables.rotorTable[sourceIndex][1] < 0 || CodeTables.rotorTable[sourceIndex][1] > 12) {
                        // 装备 (类型 0-12 以外): 列出属性加成, 每行两项
                        if (CodeTables.rotorTable[sourceIndex][3] > 0) {
                            amountText = new StringBuffer("(").append(CodeTables.rotorTable[sourceIndex][3]).append(")").toString();
                        }
                        String statLine = "";
                        int statRow = 0;
                        int statCol = 0;
                        // For stats 1-6, the value shown is the base weightTable[type][stat] plus
                        // the per-item bonus rotorTable[i][3 + stat]. A stat appears when either
                        // part is positive. Entries fill two columns 70 px apart before moving 20
                        // px down. For example, attack base 5 with bonus 2 shows 7 in the first
                        // cell. Rows of rotorTable therefore need at least 10 columns.
                        for (int stat = 1; stat < 7; ++stat) {
                            if (CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][stat] > 0 ||
                                    CodeTables.rotorTable[sourceIndex][3 + stat] > 0) {
                                int totalVal = CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][stat] +
                                        CodeTables.rotorTable[sourceIndex][3 + stat];
                                switch (stat) {
                                    case 1: statLine = "\u653B\u51FB+"; break;   // 攻击+
                                    case 2: statLine = "\u547D\u4E2D+"; break;   // 命中+
                                    case 3: statLine = "\u81F4\u547D+"; break;   // 致命+
                                    case 4: statLine = "\u9632\u5FA1+"; break;   // 防御+
                                    case 5: statLine = "\u4F53\u529B+"; break;   // 体力+
                                    case 6: statLine = "\u884C\u52A8+"; break;   // 行动+
                                    default: break;
                                }
                                GameUtil.drawText(g, new StringBuffer(String.valueOf(statLine)).append(totalVal).toString(),
                                        CodeTables.centerX - 88 + 17 + 8 + statCol * 70, CodeTables.centerY - 97 + 43 + 28 + statRow * 20,
                                        0, 0);
                                // Two entries per row. After the second, statCol wraps to 0 and
                                // statRow advances, so six shown stats take three rows.
                                if (++statCol > 1) {
                                    statCol = 0;
                                    ++statRow;
                                }
                            }
                        }
                    } else {
                        // 消耗品 (类型 0-12): 显示数量和说明
                        GameUtil.drawText(g, new StringBuffer("x ").append(CodeTables.rotorTable[sourceIndex][0]).toString(),
                                CodeTables.centerX - 88 + 13 + 18 + 3, CodeTables.centerY - 97 + 43 + 4,
                                0, 0);
                        // Types 5-9 get an extra tag line plus wrapped text from
                        // /text/item_d_<type>.txt. Other consumables get a single line from
                        // /text/item_<type>.txt.
                        if (CodeTables.rotorTable[sourceIndex][1] >= 5 && CodeTables.rotorTable[sourceIndex][1] <= 9) {
                            GameUtil.drawText(g, "(\u6536\u8d39\u9879\u76ee)", CodeTables.centerX - 88 + 20, CodeTables.centerY - 97 + 43 + 29,
                                    0, 10951454);
                            GameUtil.drawWrappedText(g, this.resources.loadText(new StringBuffer("/text/item_d_").append(CodeTables.rotorTable[sourceIndex][1]).append(".txt").toString()),
                                    CodeTables.centerX, CodeTables.centerY - 97 + 43 + 49, 2, 0, 14);
                        } else {
                            GameUtil.drawText(g, this.resources.loadText(new StringBuffer("/text/item_").append(CodeTables.rotorTable[sourceIndex][1]).append(".txt").toString()), CodeTables.centerX,
                                    CodeTables.centerY - 97 + 75 + 20, 2, 0);
                        }
                    }
                    // 需求等级
                    if (CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][0] != 0) {
                        // The required-level badge appears only when the type has a nonzero level
                        // in weightTable[type][0].
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 36, CodeTables.centerY - 97 + 47,
                                23, 7, 1643533);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 36 + 3, CodeTables.centerY - 97 + 48,
                                7, 5, 42, 37);
                        GameUtil.drawDigits(g, this.numberImages[3], CodeTables.weightTable[CodeTables.rotorTable[sourceIndex][1]][0],
                                CodeTables.centerX - 88 + 36 + 19, CodeTables.centerY - 97 + 48,
                                3, 5, 0, 1);
                    }
                    // The name comes from /text/it_name_<type>.txt. amountText stays empty unless
                    // this is equipment with a positive rotorTable[i][3].
                    GameUtil.drawText(g, new StringBuffer(String.valueOf(this.resources.loadText(new StringBuffer("/text/it_name_").append(CodeTables.rotorTable[sourceIndex][1]).append(".txt").toString()))).append(amountText).toString(),
                            CodeTables.centerX - 88 + 36 + 30, CodeTables.centerY - 97 + 47 - 3,
                            0, 0);

                    // 底部按钮区
                    if (CodeTables.rotorTable[sourceIndex][1] >= 4 && CodeTables.rotorTable[sourceIndex][1] <= 8) {
                        // The bottom hint matches what the '*' key does in handleKey. Types 4-8
                        // show a use hint. Types 0-3 and 13 and up show an equip or unequip hint
                        // chosen by the worn flag. Types 9-12 show no action hint.
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 10, CodeTables.centerY - 97 + 175,
                                32, 14, 1643533);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 10 + 2, CodeTables.centerY - 97 + 175 + 2,
                                10, 9, 46, 27);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 12 + 12, CodeTables.centerY - 97 + 175 + 2,
                                15, 9, 49, 54);
                    } else if (CodeTables.rotorTable[sourceIndex][1] < 9 || CodeTables.rotorTable[sourceIndex][1] > 12) {
                        // 装备/卸下按钮
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 10, CodeTables.centerY - 97 + 175,
                                32, 14, 1643533);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 10 + 2, CodeTables.centerY - 97 + 175 + 2,
                                10, 9, 46, 27);
                        // The worn flag chooses between the two hint sprites, so the hint always
                        // names the action that '*' would take.
                        if (CodeTables.rotorTable[sourceIndex][2] == 0) {
                            GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 12 + 12, CodeTables.centerY - 97 + 175 + 2,
                                    16, 9, 49, 36);
                        } else {
                            GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 12 + 12, CodeTables.centerY - 97 + 177 + 1,
                                    16, 7, 50, 0);
                        }
                    }

                    // 确认键图标
                    GameUtil.drawPanel(g, CodeTables.centerX - 10, CodeTables.centerY - 97 + 175,
                            21, 13, 1643533);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 8, CodeTables.centerY - 97 + 175 + 1,
                            17, 11, 19, 22);

                    // 无法使用/装备提示
                    if (this.state == 4) {
                        // State 4 is the failure popup set by the '*' key. subIndex 1 and 2 are
                        // equipItem results, and 3 is set when useItem returned false.
                        GameUtil.drawPanel(g, CodeTables.centerX - 60, CodeTables.centerY - 32,
                                120, 64, 1643533);
                        GameUtil.drawPanel(g, CodeTables.centerX - 58, CodeTables.centerY - 32 + 2,
                                116, 60, 9730649);
                        GameUtil.drawPanel(g, CodeTables.centerX - 56, CodeTables.centerY - 32 + 9,
                                112, 51, 14536121);
                        if (this.subIndex == 1) {
                            GameUtil.drawText(g, "\u7B49\u7EA7\u4E0D\u8DB3", CodeTables.centerX,
                                    CodeTables.centerY - 15, 2, 0);
                        } else if (this.subIndex == 2) {
                            GameUtil.drawText(g, "\u7A7A\u95F4\u4E0D\u8DB3", CodeTables.centerX,
                                    CodeTables.centerY - 15, 2, 0);
                        } else if (this.subIndex == 3) {
                            GameUtil.drawText(g, "\u6B64\u5730\u4E0D\u80FD\u4F7F\u7528",
                                    CodeTables.centerX, CodeTables.centerY - 24,
                                    2, 0);
                            GameUtil.drawText(g, "\u8BE5\u9879\u76EE.",
                                    CodeTables.centerX, CodeTables.centerY - 4,
                                    2, 0);
                        }
                        GameUtil.drawPanel(g, CodeTables.centerX - 10, CodeTables.centerY + 14,
                                21, 13, 1643533);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 8, CodeTables.centerY + 14 + 1,
                                17, 11, 19, 22);
                    }
                } else if (this.popupType == 2) {
                    // --- 技能强化 ---
                    if (this.column == 2) {
                        // Same icon lookup as the skill screen: row 2 splits into two sheet rows
                        // of three, and rows 0-1 use skillImages[0] at sheet row column.
                        GameUtil.drawImageClipped(g, this.skillImages[1], CodeTables.centerX - 88 + 13 - 7, CodeTables.centerY - 97 + 43,
                                20, 20, this.index < 3 ? this.index * 20 : (this.index - 3) * 20, this.index < 3 ? 0 : 20);
                    } else {
                        GameUtil.drawImageClipped(g, this.skillImages[0], CodeTables.centerX - 88 + 13 - 7, CodeTables.centerY - 97 + 43,
                                20, 20, this.index * 20, this.column * 20);
                    }
                    // 技能名称与说明
                    GameUtil.drawText(g, this.resources.loadText(new StringBuffer("/text/skill_").append(this.column * 5 + this.index).append(".txt").toString()),
                            CodeTables.centerX - 88 + 39 - 10, CodeTables.centerY - 97 + 43 + 4, 0, 0);
                    // The two description lines come from /text/sk_<id>_0.txt and
                    // /text/sk_<id>_1.txt.
                    GameUtil.drawText(g, this.resources.loadText(new StringBuffer("/text/sk_").append(this.column * 5 + this.index).append("_0.txt").toString()), CodeTables.centerX,
                            CodeTables.centerY - 97 + 70, 2, 0);
                    GameUtil.drawText(g, this.resources.loadText(new StringBuffer("/text/sk_").append(this.column * 5 + this.index).append("_1.txt").toString()), CodeTables.centerX,
                            CodeTables.centerY - 97 + 70 + 20, 2, 0);
                    // 剩余技能点
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 135, CodeTables.centerY - 97 + 40 - 4,
                            34, 9, 2563358);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 138, CodeTables.centerY - 97 + 41 - 4,
                            18, 7, 23, 14);
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.skillPoints, CodeTables.centerX - 88 + 166, CodeTables.centerY - 97 + 41 + 1 - 4,
                            3, 5, 0, 1);
                    // 效果文字 = 名称 + 等级×倍率 + 后缀
                    String[] skillNames2 = new String[]{"\u653b\u51fb", "\u653b\u51fb\u529b", "\u57fa\u672c\u653b\u51fb+1",
                            "\u57fa\u672c\u653b\u51fb+1", "\u5954\u8dd1\u65f6\u653b\u51fb",
                            "\u547d\u4e2d\u7387", "\u81f4\u547d\u7387", "\u9632\u5fa1\u7387+",
                            "\u56de\u590d\u91cf+", "\u56de\u590d\u91cf+", "\u653b\u51fb\u529b",
                            "\u4f11\u514b\u65f6\u95f4+", "\u653b\u51fb\u529b", "\u653b\u51fb\u529b",
                            "\u653b\u51fb\u529b", "\u653b\u51fb\u529b"};
                    // The effect value is level times skillMultipliers[id], followed by
                    // skillSuffixes[id]. For example, id 5 at level 4 gives 4 * 3 = 12. Ids 2, 3
                    // and 4 have multiplier 0 and use the branches below instead of a number.
                    byte[] skillMultipliers = new byte[]{2, 2, 0, 0, 0, 3, 2, 3, 2, 1, 3, 15, 3, 3, 3, 3};
                    String[] skillSuffixes = new String[]{"%", "%", "", "", "",
                            "% ", "% ", " ", " ", " ", "% ", "",
                            "% ", "% ", "% ", "% "};
                    // 当前等级
                    GameUtil.drawPanel(g, CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 115,
                            18, 7, 1643533);
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 20, CodeTables.centerY - 97 + 116,
                            7, 5, 42, 37);
                    GameUtil.drawDigits(g, this.numberImages[3], CodeTables.maskTable[this.column * 5 + this.index], CodeTables.centerX - 88 + 30, CodeTables.centerY - 97 + 116,
                            3, 5, 1, 1);
                    // Ids 2-4 show the fixed no-effect text at level 0 and their label alone at
                    // level 1. All other ids show label, value and suffix.
                    if ((this.column * 5 + this.index) != 2 && (this.column * 5 + this.index) != 3 &&
                            (this.column * 5 + this.index) != 4) {
                        GameUtil.drawText(g, new StringBuffer(String.valueOf(skillNames2[this.column * 5 + this.index])).append(CodeTables.maskTable[this.column * 5 + this.index] * skillMultipliers[this.column * 5 + this.index]).append(skillSuffixes[this.column * 5 + this.index]).toString(),
                                CodeTables.centerX - 88 + 44, CodeTables.centerY - 97 + 112,
                                0, 0);
                    } else if (CodeTables.maskTable[this.column * 5 + this.index] == 0) {
                        GameUtil.drawText(g, "\u65E0\u9644\u52A0\u653B\u51FB", CodeTables.centerX - 88 + 44, CodeTables.centerY - 97 + 112,
                                0, 0);
                    } else {
                        GameUtil.drawText(g, skillNames2[this.column * 5 + this.index], CodeTables.centerX - 88 + 44, CodeTables.centerY - 97 + 112,
                                0, 0);
                    }
                    // 未满级时显示下一级
                    if (CodeTables.maskTable[this.column * 5 + this.index] < this.skillLimits[this.column * 5 + this.index]) {
                        // The next-level preview repeats the formula with level + 1, drawn in a
                        // different colour. It is hidden once the level reaches skillLimits[id].
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 83, CodeTables.centerY - 97 + 136,
                                11, 6, 31, 37);
                        GameUtil.drawPanel(g, CodeTables.centerX - 88 + 17, CodeTables.centerY - 97 + 81 + 57 + 18,
                                18, 7, 10915699);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 88 + 20, CodeTables.centerY - 97 + 82 + 57 + 18,
                                7, 5, 42, 37);
                        GameUtil.drawDigits(g, this.numberImages[3], CodeTables.maskTable[this.column * 5 + this.index] + 1, CodeTables.centerX - 88 + 30, CodeTables.centerY - 97 + 82 + 57 + 18,
                                3, 5, 1, 1);
                        if ((this.column * 5 + this.index) != 2 && (this.column * 5 + this.index) != 3 &&
                                (this.column * 5 + this.index) != 4) {
                            GameUtil.drawText(g, new StringBuffer(String.valueOf(skillNames2[this.column * 5 + this.index])).append((CodeTables.maskTable[this.column * 5 + this.index] + 1) * skillMultipliers[this.column * 5 + this.index]).append(skillSuffixes[this.column * 5 + this.index]).toString(),
                                    CodeTables.centerX - 88 + 44, CodeTables.centerY - 97 + 71 + 57 + 18 + 7,
                                    0, 10915699);
                        } else {
                            GameUtil.drawText(g, skillNames2[this.column * 5 + this.index], CodeTables.centerX - 88 + 44, CodeTables.centerY - 97 + 71 + 57 + 18 + 7,
                                    0, 0);
                        }
                    }
                    // 底部: 技能强化按钮
                    GameUtil.drawPanel(g, CodeTables.centerX - 36, CodeTables.centerY - 97 + 177,
                            21, 13, 1643533);
                    // Confirm-key icon next to the upgrade label. Confirm in state 0 is the key
                    // that buys a level.
                    GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 34, CodeTables.centerY - 97 + 178,
                            17, 11, 19, 22);
                    GameUtil.drawText(g, "\u6280\u80FD\u5F3A\u5316", CodeTables.centerX - 34 + 23, CodeTables.centerY - 97 + 175,
                            0, 0);
                    // 强化结果提示
                    if (this.state != 0) {
                        // States 1-3 are the upgrade results set by handleKey: 1 means the level
                        // was raised, 2 means skillPoints was 0, 3 means the skill was already at
                        // its cap. State 2 fills only the middle line (y - 16). States 1 and 3
                        // fill the top and bottom lines.
                        String resultLine1 = "";
                        String resultLine2 = "";
                        String resultLine3 = "";
                        if (this.state == 1) {
                            resultLine1 = "\u5B8C\u6210";
                            resultLine2 = "\u6280\u80FD\u5F3A\u5316.";
                        } else if (this.state == 2) {
                            resultLine3 = "\u79EF\u5206\u4E0D\u8DB3";
                            resultLine2 = "";
                            resultLine1 = "";
                        } else if (this.state == 3) {
                            resultLine1 = "\u73B0\u5728\u7684\u6280\u80FD\u662F";
                            resultLine2 = "\u6700\u9AD8\u7B49\u7EA7.";
                        }
                        GameUtil.drawPanel(g, CodeTables.centerX - 60, CodeTables.centerY - 42,
                                120, 74, 1643533);
                        GameUtil.drawPanel(g, CodeTables.centerX - 58, CodeTables.centerY - 40,
                                116, 70, 9730649);
                        GameUtil.drawPanel(g, CodeTables.centerX - 56, CodeTables.centerY - 33,
                                112, 61, 14536121);
                        GameUtil.drawText(g, resultLine1, CodeTables.centerX,
                                CodeTables.centerY - 30, 2, 0);
                        GameUtil.drawText(g, resultLine2, CodeTables.centerX,
                                CodeTables.centerY - 7, 2, 0);
                        GameUtil.drawText(g, resultLine3, CodeTables.centerX,
                                CodeTables.centerY - 16, 2, 0);
                        GameUtil.drawPanel(g, CodeTables.centerX - 10, CodeTables.centerY + 14,
                                21, 13, 1643533);
                        GameUtil.drawImageClipped(g, this.gameUiImages[5], CodeTables.centerX - 8, CodeTables.centerY + 14 + 1,
                                17, 11, 19, 22);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    // 按键: -1=上, -2=下, -3=左, -4=右, -5/-6=确认, -7=返回
    public final void handleKey(int keyCode) {
        // Applies one key press to the navigation fields of the current screen. Codes -1 to -7 are
        // the directions and soft keys named above; 48, 49, 51 and 42 are the MIDP number keys
        // '0', '1', '3' and '*'. -6 is turned into -5 first, so both act as confirm and the
        // branches below test only -5.
        if (keyCode == -6) {
            keyCode = -5;
        }
        switch (this.screen) {
            // ============ 界面 0: 装备 ============
            case 0: {
                // Confirm on the equipment screen goes one level deeper: tab bar, worn-slot row,
                // candidate list (only if countItems finds candidates), then the action popup. In
                // the popup, subIndex 0 equips or unequips through equipItem, and 1 opens the
                // detail view.
                if (keyCode == -5) {
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        if (UiPanel.countItems(this.index) > 0) {
                            this.state = 2;
                            break;
                        }
                        break;
                    }
                    if (this.state == 2) {
                        if (UiPanel.countItems(this.index) > 0) {
                            this.state = 3;
                            break;
                        }
                        break;
                    }
                    if (this.state == 3) {
                        byte result;
                        if (this.subIndex == 0) {
                            byte[] items = UiPanel.collectIndices(this.index, UiPanel.countItems(this.index));
                            // equipItem gets the category index as its slot. On success the strip
                            // cursor resets and focus returns to the worn row. On failure the
                            // result code goes into subIndex, and state 4 shows it.
                            if ((result = this.equipItem(this.index, items[this.column + this.offset])) == 0) {
                                this.offset = 0;
                                this.column = 0;
                                this.state = 1;
                                break;
                            }
                            this.subIndex = result;
                            this.state = 4;
                            break;
                        }
                        if (this.subIndex == 1) {
                            this.subIndex = 0;
                            // popupType 0 tells the detail view to rebuild the list and read
                            // column + offset, so those two fields are left unchanged here.
                            this.popupType = 0;
                            this.screen = 5;
                            break;
                        }
                        break;
                    }
                    // Confirm on the failure message clears it and returns to the candidate list,
                    // keeping the cursor where it was.
                    if (this.state == 4) {
                        this.subIndex = 0;
                        this.state = 2;
                        break;
                    }
                    break;
                }
                if (keyCode == -3) {
                    // 左 - 切到选项页 / 光标左移
                    if (this.state == 0) {
                        // Left on the tab bar wraps from the first tab to the options tab (4).
                        // Right goes to tab 1, so the five tabs form a ring.
                        this.tab = 4;
                        this.screen = 4;
                        break;
                    }
                    if (this.state == 1) {
                        // The worn-row cursor wraps between 0 and 5 in both directions. Position 5
                        // stands for the accessory group.
                        --this.index;
                        if (this.index < 0) {
                            this.index = 5;
                            break;
                        }
                        break;
                    }
                    if (this.state == 2) {
                        // Moving left past visible cell 0 keeps the cursor there and scrolls the
                        // window back one item instead, if it is scrolled.
                        --this.column;
                        if (this.column < 0) {
                            this.column = 0;
                            if (this.offset > 0) {
                                --this.offset;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                if (keyCode == -4) {
                    // 右 - 切到物品页 / 光标右移
                    if (this.state == 0) {
                        this.tab = 1;
                        this.screen = 1;
                        break;
                    }
                    if (this.state == 1) {
                        ++this.index;
                        if (this.index > 5) {
                            this.index = 0;
                            break;
                        }
                        break;
                    }
                    if (this.state == 2) {
                        // The first test stops the cursor at the last item when there are fewer
                        // than seven. With more, right scrolls once the cursor is on cell 6. For
                        // example, with 10 items each further press raises offset, capped at count
                        // - 1 - 6 = 3, so cell 6 then shows item 9, the last.
                        if (this.column + 1 >= UiPanel.countItems(this.index)) {
                            break;
                        }
                        ++this.column;
                        if (this.column > 6) {
                            this.column = 6;
                            final int count = UiPanel.countItems(this.index);
                            if (count > 7) {
                                ++this.offset;
                                if (this.offset > count - 1 - this.column) {
                                    this.offset = count - 1 - this.column;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                if (keyCode == -2) {
                    // 下
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        if (UiPanel.countItems(this.index) > 0) {
                            this.state = 2;
                            break;
                        }
                        break;
                    }
                    // In the action popup, up and down both just toggle between its two rows.
                    if (this.state == 3) {
                        this.subIndex = (this.subIndex == 0) ? 1 : 0;
                        break;
                    }
                    break;
                }
                if (keyCode == -1) {
                    // 上
                    if (this.state == 1) {
                        // Leaving a level resets that level's cursors, so going back in starts at
                        // the first slot or cell.
                        this.state = 0;
                        this.index = 0;
                        break;
                    }
                    if (this.state == 2) {
                        this.state = 1;
                        this.offset = 0;
                        this.column = 0;
                        break;
                    }
                    if (this.state == 3) {
                        this.subIndex = (this.subIndex == 0) ? 1 : 0;
                        break;
                    }
                    break;
                }
                if (keyCode == -7) {
                    if (this.state == 0) {
                        // 退出菜单
                        this.index = 0;
                        // Back on the tab bar closes the menu by restoring the host. A world-map
                        // panel plays the "worldmap" sound and sets screenMode 0. A campaign panel
                        // plays "worldmap" or "town_back0" depending on areaType and sets
                        // CampaignScreen.state 0. The same block closes the menu from every tab.
                        if (this.container == 0) {
                            GameCanvas.resources.playForScene("worldmap");
                            WorldMapScreen.screenMode = 0;
                        } else if (this.container == 1) {
                            if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                GameCanvas.resources.playForScene("worldmap");
                            } else {
                                GameCanvas.resources.playForScene("town_back0");
                            }
                            CampaignScreen.state = 0;
                        }
                        this.frame = 0;
                        break;
                    }
                    if (this.state == 1) {
                        this.state = 0;
                        this.index = 0;
                        break;
                    }
                    if (this.state == 2) {
                        this.state = 1;
                        this.offset = 0;
                        this.column = 0;
                        break;
                    }
                    if (this.state == 3) {
                        this.state = 2;
                        break;
                    }
                    break;
                }
                if (keyCode == 48) {
                    // 0 - 切换武器 (需装备了另一把武器)
                    if (CodeTables.weaponMode == 0 && CodeTables.sboxTable[1] != 126 || CodeTables.weaponMode == 1 && CodeTables.sboxTable[0] != 126) {
                        this.useFlag = true;
                        break;
                    }
                    GameCanvas.resources.playForScene("fail");
                    break;
                }
                if (keyCode == 49) {
                    // 1 - 上一个标签页
                    GameCanvas.resources.playForScene("win_move");
                    // Keys '1' and '3' jump to the previous or next tab from any state. They reset
                    // every navigation field so the target screen starts at its top level. On this
                    // screen they also play the "win_move" sound.
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 4;
                    this.screen = 4;
                    break;
                }
                if (keyCode == 51) {
                    // 3 - 下一个标签页
                    GameCanvas.resources.playForScene("win_move");
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 1;
                    this.screen = 1;
                    break;
                }
                break;
            }
            // ============ 界面 1: 物品 (4行×7列) ============
            case 1: {
                if (keyCode == -5) {
                    // Confirm on the grid opens the action menu only when the cell is not empty
                    // (count greater than 0).
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        if (CodeTables.rotorTable[this.column * 7 + this.index][0] == 0) {
                            break;
                        }
                        this.state = 2;
                        break;
                    }
                    if (this.state == 2) {
                        // offset is the action-menu row, and each row's meaning depends on the
                        // item type exactly as paintPanel labels it. Changing one side without the
                        // other would run the wrong action.
                        if (this.offset == 0) {
                            // 使用/详细
                            if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 0 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 8) {
                                // Row 0 uses items of types 0-8 through useItem, and a refusal
                                // goes to state 5. For every other type, row 0 opens the detail
                                // view.
                                if (this.useItem(this.column * 7 + this.index)) {
                                    this.state = 1;
                                    break;
                                }
                                this.state = 5;
                                break;
                            } else {
                                this.offset = 0;
                                this.popupType = 1;
                                this.screen = 5;
                                break;
                            }
                        } else if (this.offset == 1) {
                            // 详细内容/丢弃/装备
                            if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 4 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 8) {
                                // Row 1 opens details for types 4-8 and starts a discard for 9-12,
                                // whose second row is the last. For the remaining types, including
                                // 0-3 which go to quick slot 8, it equips or unequips through
                                // equipItem(99, ...).
                                this.offset = 0;
                                this.popupType = 1;
                                this.screen = 5;
                                break;
                            } else if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 9 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 12) {
                                // A discard takes two confirms. The first opens the dialog with
                                // subIndex 0 (left). The second acts only if subIndex is 1. Any
                                // confirm closes the dialog. A worn item is never removed: state 4
                                // shows a message instead.
                                if (this.confirmDialog) {
                                    if (this.subIndex == 1) {
                                        this.offset = 0;
                                        if (CodeTables.rotorTable[this.column * 7 + this.index][2] == 0) {
                                            // The whole stack is removed by passing its full
                                            // count, and sell is false, so no money is paid.
                                            this.consumeItem(this.column * 7 + this.index, CodeTables.rotorTable[this.column * 7 + this.index][0], false);
                                            this.state = 1;
                                        } else {
                                            this.state = 4;
                                        }
                                    }
                                    this.confirmDialog = false;
                                    break;
                                } else {
                                    this.confirmDialog = true;
                                    this.subIndex = 0;
                                    break;
                                }
                            } else {
                                // equip 99 lets equipItem pick the slot from the item type. The
                                // menu row is reset on either outcome.
                                byte result = this.equipItem(99, this.column * 7 + this.index);
                                this.offset = 0;
                                if (result == 0) {
                                    this.state = 1;
                                    break;
                                }
                                this.subIndex = result;
                                this.state = 3;
                                break;
                            }
                        } else if (this.offset == 2) {
                            // 丢弃
                            if (this.confirmDialog) {
                                // Row 2 is the discard row of the three-row menus. It uses the
                                // same two-step confirmation and the same worn-item refusal as
                                // above.
                                if (this.subIndex == 1) {
                                    this.offset = 0;
                                    if (CodeTables.rotorTable[this.column * 7 + this.index][2] == 0) {
                                        this.consumeItem(this.column * 7 + this.index, CodeTables.rotorTable[this.column * 7 + this.index][0], false);
                                        this.state = 1;
                                    } else {
                                        this.state = 4;
                                    }
                                }
                                this.confirmDialog = false;
                                break;
                            } else {
                                this.confirmDialog = true;
                                this.subIndex = 0;
                                break;
                            }
                        } else {
                            break;
                        }
                    } else if (this.state == 3) {
                        // Confirm on any message state returns to the grid with the cursor
                        // unchanged.
                        this.subIndex = 0;
                        this.state = 1;
                        break;
                    } else if (this.state == 4 || this.state == 5) {
                        this.state = 1;
                        break;
                    } else {
                        break;
                    }
                } else if (keyCode == -3) {
                    // 左
                    if (this.confirmDialog) {
                        // While the discard dialog is open, left and right flip the yes/no choice.
                        // The state checks below still run, but state is 2 at that point, so
                        // nothing else changes.
                        this.subIndex = ((this.subIndex == 0) ? 1 : 0);
                    }
                    if (this.state == 0) {
                        this.tab = 0;
                        this.screen = 0;
                        break;
                    }
                    if (this.state == 1) {
                        // The grid cursor wraps across rows like text: left from column 0 goes to
                        // column 6 of the row above, and from the top-left cell to row 3.
                        --this.index;
                        if (this.index < 0) {
                            this.index = 6;
                            --this.column;
                            if (this.column < 0) {
                                this.column = 3;
                                break;
                            }
                        }
                    }
                    break;
                } else if (keyCode == -4) {
                    // 右
                    if (this.confirmDialog) {
                        this.subIndex = ((this.subIndex == 0) ? 1 : 0);
                    }
                    if (this.state == 0) {
                        this.tab = 2;
                        this.screen = 2;
                        break;
                    }
                    if (this.state == 1) {
                        // Right from column 6 goes to column 0 of the next row. From the last cell
                        // of row 3 it wraps to the top-left cell.
                        ++this.index;
                        if (this.index > 6) {
                            this.index = 0;
                            ++this.column;
                            if (this.column > 3) {
                                this.column = 0;
                                break;
                            }
                        }
                    }
                    break;
                } else if (keyCode == -2) {
                    // 下
                    if (this.confirmDialog) {
                        // Up and down are ignored while the dialog is open, so the action-menu row
                        // cannot change under it.
                        break;
                    }
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        // Down stops at the last row instead of wrapping.
                        ++this.column;
                        if (this.column > 3) {
                            this.column = 3;
                            break;
                        }
                        break;
                    } else if (this.state == 2) {
                        // The action-menu cursor wraps within the number of rows drawn: two for
                        // types 9-12 and three otherwise.
                        ++this.offset;
                        if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 9 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 12) {
                            if (this.offset > 1) {
                                this.offset = 0;
                                break;
                            }
                            break;
                        } else if (this.offset > 2) {
                            this.offset = 0;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (keyCode == -1) {
                    // 上
                    if (this.confirmDialog) {
                        break;
                    }
                    if (this.state == 1) {
                        // Up from the top row returns focus to the tab bar and resets the grid
                        // cursor.
                        --this.column;
                        if (this.column < 0) {
                            this.state = 0;
                            this.column = 0;
                            this.index = 0;
                            break;
                        }
                        break;
                    } else if (this.state == 2) {
                        --this.offset;
                        if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 9 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 12) {
                            if (this.offset < 0) {
                                this.offset = 1;
                                break;
                            }
                            break;
                        } else if (this.offset < 0) {
                            this.offset = 2;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (keyCode == -7) {
                    // 返回
                    if (this.confirmDialog) {
                        // Back first closes the discard dialog. The state steps below still apply,
                        // so one press leaves both the dialog and the action menu.
                        this.confirmDialog = false;
                    }
                    if (this.state == 0) {
                        if (this.container == 0) {
                            GameCanvas.resources.playForScene("worldmap");
                            WorldMapScreen.screenMode = 0;
                        } else if (this.container == 1) {
                            if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                GameCanvas.resources.playForScene("worldmap");
                            } else {
                                GameCanvas.resources.playForScene("town_back0");
                            }
                            CampaignScreen.state = 0;
                        }
                        this.frame = 0;
                        break;
                    }
                    if (this.state == 1) {
                        this.state = 0;
                        this.column = 0;
                        this.index = 0;
                        break;
                    }
                    if (this.state == 2) {
                        this.offset = 0;
                        this.state = 1;
                        break;
                    }
                    if (this.state == 3) {
                        this.subIndex = 0;
                        this.state = 1;
                        break;
                    }
                    if (this.state == 4 || this.state == 5) {
                        this.state = 1;
                        break;
                    }
                    break;
                } else if (keyCode == 42) {
                    // * - 整理物品
                    if (this.state == 1) {
                        // '*' sorts the inventory while the grid has focus. The cursor fields stay
                        // as they were, so the cursor may end up on a different item.
                        this.resources.sortItems();
                        break;
                    }
                    break;
                } else if (keyCode == 49) {
                    // 1
                    this.subIndex = 0;
                    // Same tab jump as on the equipment screen, but without the sound.
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 0;
                    this.screen = 0;
                    break;
                } else if (keyCode == 51) {
                    // 3
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 2;
                    this.screen = 2;
                    break;
                } else {
                    break;
                }
            }
            // ============ 界面 2: 技能 (两行5个 + 一行6个) ============
            case 2: {
                if (keyCode == -5) {
                    // Confirm enters the skill rows. A second confirm opens the detail view with
                    // popupType 2, keeping column and index so the detail view knows which skill
                    // is meant.
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        this.state = 0;
                        this.popupType = 2;
                        this.screen = 5;
                        break;
                    }
                    break;
                } else if (keyCode == -3) {
                    // 左
                    if (this.state == 0) {
                        this.tab = 1;
                        this.screen = 1;
                        break;
                    }
                    if (this.state == 1) {
                        // Left wraps within the current row: to position 5 in row 2, and to 4 in
                        // rows 0 and 1.
                        --this.index;
                        if (this.index < 0) {
                            if (this.column == 2) {
                                this.index = 5;
                                break;
                            }
                            this.index = 4;
                            break;
                        }
                    }
                    break;
                } else if (keyCode == -4) {
                    // 右
                    if (this.state == 0) {
                        this.tab = 3;
                        this.screen = 3;
                        break;
                    }
                    if (this.state == 1) {
                        ++this.index;
                        // The cursor stays if it is still inside its row (six entries in row 2,
                        // five otherwise); otherwise it wraps to 0.
                        if ((this.column != 2 || this.index <= 5) && (this.column == 2 || this.index <= 4)) {
                            break;
                        }
                        this.index = 0;
                        break;
                    }
                    break;
                } else if (keyCode == -2) {
                    // 下
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1) {
                        // Down keeps index. Moving from row 1 to row 2, any index 0-4 is valid
                        // because row 2 has six entries.
                        ++this.column;
                        if (this.column > 2) {
                            this.column = 2;
                            break;
                        }
                    }
                    break;
                } else if (keyCode == -1) {
                    // 上
                    if (this.state == 1) {
                        --this.column;
                        // Row 2 has a sixth skill. Moving up from it onto a five-skill row clamps
                        // index 5 to 4.
                        if (this.column == 1 && this.index == 5) {
                            this.index = 4;
                            break;
                        }
                        if (this.column < 0) {
                            this.column = 0;
                            this.index = 0;
                            this.state = 0;
                            break;
                        }
                    }
                    break;
                } else if (keyCode == -7) {
                    // 返回
                    if (this.state == 0) {
                        if (this.container == 0) {
                            GameCanvas.resources.playForScene("worldmap");
                            WorldMapScreen.screenMode = 0;
                        } else if (this.container == 1) {
                            if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                GameCanvas.resources.playForScene("worldmap");
                            } else {
                                GameCanvas.resources.playForScene("town_back0");
                            }
                            CampaignScreen.state = 0;
                        }
                        this.frame = 0;
                        break;
                    }
                    if (this.state == 1) {
                        this.column = 0;
                        this.index = 0;
                        this.state = 0;
                        break;
                    }
                    break;
                } else if (keyCode == 49) {
                    // 1
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 1;
                    this.screen = 1;
                    break;
                } else if (keyCode == 51) {
                    // 3
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 3;
                    this.screen = 3;
                    break;
                } else {
                    break;
                }
            }
            // ============ 界面 3: 任务 ============
            case 3: {
                if (keyCode == -5) {
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    break;
                } else if (keyCode == -3) {
                    // 左
                    if (this.state == 0) {
                        this.tab = 2;
                        this.screen = 2;
                        break;
                    }
                    break;
                } else if (keyCode == -4) {
                    // 右
                    if (this.state == 0) {
                        this.tab = 4;
                        this.screen = 4;
                        break;
                    }
                    break;
                } else if (keyCode == -2) {
                    // 下
                    if (this.state == 0) {
                        this.state = 1;
                        break;
                    }
                    if (this.state == 1 && CodeTables.killQuestActive == 1) {
                        ++this.index;
                        if (this.index > 3) {
                            this.index = 3;
                            break;
                        }
                    }
                    break;
                } else if (keyCode == -1) {
                    // 上
                    if (this.state == 1) {
                        if (this.index == 0) {
                            this.state = 0;
                            break;
                        }
                        --this.index;
                        if (this.index < 0) {
                            this.index = 0;
                            break;
                        }
                    }
                    break;
                } else if (keyCode == -7) {
                    // 返回
                    if (this.state == 0) {
                        if (this.container == 0) {
                            GameCanvas.resources.playForScene("worldmap");
                            WorldMapScreen.screenMode = 0;
                        } else if (this.container == 1) {
                            if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                GameCanvas.resources.playForScene("worldmap");
                            } else {
                                GameCanvas.resources.playForScene("town_back0");
                            }
                            CampaignScreen.state = 0;
                        }
                        this.frame = 0;
                        break;
                    }
                    if (this.state == 1) {
                        this.index = 0;
                        this.state = 0;
                        break;
                    }
                    break;
                } else if (keyCode == 49) {
                    // 1
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 2;
                    this.screen = 2;
                    break;
                } else if (keyCode == 51) {
                    // 3
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 4;
                    this.screen = 4;
                    break;
                } else {
                    break;
                }
            }
            // ============ 界面 4: 选项 (存档/设置/说明/主菜单) ============
            case 4: {
                if (keyCode == -5) {
                    switch (this.state) {
                        case 0: {
                            // The menu row index opens pages: 0 to 3 open states 1 to 4, in the
                            // order save, settings, help, return to main menu.
                            if (this.index == 0) {
                                this.state = 1;
                                // Area type 5 opens the save page directly at column 1, the
                                // message-only sub-page, instead of the question.
                                if (CodeTables.areaType == 5) {
                                    this.column = 1;
                                    break;
                                }
                                break;
                            } else if (this.index == 1) {
                                this.state = 2;
                                break;
                            } else if (this.index == 2) {
                                this.state = 3;
                                break;
                            } else if (this.index == 3) {
                                this.state = 4;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.column == 0) {
                                // The left answer (offset 0) moves on to slot choice. The right
                                // answer resets offset and returns to the menu.
                                if (this.offset == 0) {
                                    this.column = 2;
                                    break;
                                }
                                this.offset = 0;
                                this.state = 0;
                                break;
                            } else if (this.column == 1) {
                                this.column = 0;
                                this.state = 0;
                                break;
                            } else if (this.column == 2) {
                                // 存到所选存档位
                                if (this.offset == 0) {
                                    // The chosen slot number is stored in resources.level before
                                    // reloadResources runs. Then all navigation resets and the
                                    // menu closes the same way as from the tab bar.
                                    this.resources.level = 0;
                                    this.resources.reloadResources();
                                } else if (this.offset == 1) {
                                    this.resources.level = 1;
                                    this.resources.reloadResources();
                                }
                                this.subIndex = 0;
                                this.offset = 0;
                                this.column = 0;
                                this.index = 0;
                                this.state = 0;
                                if (this.container == 0) {
                                    GameCanvas.resources.playForScene("worldmap");
                                    WorldMapScreen.screenMode = 0;
                                    break;
                                } else if (this.container == 1) {
                                    if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                        GameCanvas.resources.playForScene("worldmap");
                                    } else {
                                        GameCanvas.resources.playForScene("town_back0");
                                    }
                                    CampaignScreen.state = 0;
                                    break;
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (this.offset == 0) {
                                // On the settings page, offset decides what changes. volume cycles
                                // 0-3 and wraps, soundToggle flips between 0 and 1, and
                                // optionLevel cycles 0-4. Right does the same as confirm, and left
                                // runs the cycles backwards.
                                CodeTables.volume++;
                                if (CodeTables.volume > 3) {
                                    CodeTables.volume = 0;
                                    break;
                                }
                                break;
                            } else if (this.offset == 1) {
                                // The toggle flips on confirm, left and right alike.
                                if (CodeTables.soundToggle == 0) {
                                    CodeTables.soundToggle = 1;
                                    break;
                                }
                                CodeTables.soundToggle = 0;
                                break;
                            } else if (this.offset == 2) {
                                CodeTables.optionLevel++;
                                if (CodeTables.optionLevel > 4) {
                                    CodeTables.optionLevel = 0;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.column == 0) {
                                if (this.offset == 0) {
                                    // Help topics 0-3 load /text/explain_<offset + 1>.txt into
                                    // menuScreen, all with the same arguments, and switch to the
                                    // text view.
                                    this.resources.menuScreen.setText(this.resources.loadText("/text/explain_1.txt"), false, 150, 18);
                                    this.column = 1;
                                    break;
                                }
                                if (this.offset == 1) {
                                    this.resources.menuScreen.setText(this.resources.loadText("/text/explain_2.txt"), false, 150, 18);
                                    this.column = 1;
                                    break;
                                }
                                if (this.offset == 2) {
                                    this.resources.menuScreen.setText(this.resources.loadText("/text/explain_3.txt"), false, 150, 18);
                                    this.column = 1;
                                    break;
                                }
                                if (this.offset == 3) {
                                    this.resources.menuScreen.setText(this.resources.loadText("/text/explain_4.txt"), false, 150, 18);
                                    this.column = 1;
                                    break;
                                }
                                break;
                            } else if (this.column == 1) {
                                // In the text view, confirm turns to the next page, the same as
                                // right.
                                this.resources.menuScreen.nextPage();
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // Only the left answer (offset 0) resets the game: initialized is
                            // cleared, game data is reset and GameCanvas is moved to state 1. The
                            // other answer returns to the menu. These branches return instead of
                            // breaking, which ends the method just the same.
                            if (this.offset != 0) {
                                this.offset = 0;
                                this.state = 0;
                                return;
                            }
                            CodeTables.initialized = false;
                            this.state = 0;
                            this.resources.resetGameData();
                            this.resources.changeState((short) 1);
                            GameCanvas.resources.playForScene("worldmap");
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == -2) {
                    // 下
                    switch (this.state) {
                        case 0: {
                            // The menu cursor wraps over its four rows in both directions.
                            ++this.index;
                            if (this.index > 3) {
                                this.index = 0;
                                break;
                            }
                            break;
                        }
                        // Up and down do nothing on the settings page, so offset is not changed
                        // here.
                        case 2: {
                            break;
                        }
                        case 3: {
                            if (this.column == 0) {
                                ++this.offset;
                                if (this.offset > 3) {
                                    this.offset = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == -1) {
                    // 上
                    switch (this.state) {
                        case 0: {
                            --this.index;
                            if (this.index < 0) {
                                this.index = 3;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            if (this.column == 0) {
                                --this.offset;
                                if (this.offset < 0) {
                                    this.offset = 3;
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == -3) {
                    // 左
                    switch (this.state) {
                        case 0: {
                            // Left on the menu goes to the quest tab, with all cursors reset so no
                            // option value carries over.
                            this.state = 0;
                            this.index = 0;
                            this.column = 0;
                            this.offset = 0;
                            this.tab = 3;
                            this.screen = 3;
                            break;
                        }
                        case 1: {
                            // On the save page, left and right flip offset in the yes/no step
                            // (column 0) and in slot choice (column 2). In column 1 there is
                            // nothing to choose.
                            if (this.column == 0) {
                                this.offset = (this.offset == 0) ? 1 : 0;
                            }
                            if (this.column == 2) {
                                this.offset = ((this.offset == 0) ? 1 : 0);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.offset == 0) {
                                CodeTables.volume--;
                                if (CodeTables.volume < 0) {
                                    CodeTables.volume = 3;
                                    break;
                                }
                                break;
                            } else if (this.offset == 1) {
                                if (CodeTables.soundToggle == 0) {
                                    CodeTables.soundToggle = 1;
                                    break;
                                }
                                CodeTables.soundToggle = 0;
                                break;
                            } else if (this.offset == 2) {
                                CodeTables.optionLevel--;
                                if (CodeTables.optionLevel < 0) {
                                    CodeTables.optionLevel = 4;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.column == 1) {
                                this.resources.menuScreen.prevPage();
                                break;
                            }
                            break;
                        }
                        case 4: {
                            this.offset = ((this.offset == 0) ? 1 : 0);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == -4) {
                    // 右
                    switch (this.state) {
                        case 0: {
                            this.state = 0;
                            this.index = 0;
                            this.column = 0;
                            this.offset = 0;
                            this.tab = 0;
                            this.screen = 0;
                            break;
                        }
                        case 1: {
                            if (this.column == 0) {
                                this.offset = ((this.offset == 0) ? 1 : 0);
                            }
                            if (this.column == 2) {
                                this.offset = ((this.offset == 0) ? 1 : 0);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.offset == 0) {
                                CodeTables.volume++;
                                if (CodeTables.volume > 3) {
                                    CodeTables.volume = 0;
                                    break;
                                }
                                break;
                            } else if (this.offset == 1) {
                                if (CodeTables.soundToggle == 0) {
                                    CodeTables.soundToggle = 1;
                                    break;
                                }
                                CodeTables.soundToggle = 0;
                                break;
                            } else if (this.offset == 2) {
                                CodeTables.optionLevel++;
                                if (CodeTables.optionLevel > 4) {
                                    CodeTables.optionLevel = 0;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.column == 1) {
                                this.resources.menuScreen.nextPage();
                                break;
                            }
                            break;
                        }
                        case 4: {
                            this.offset = ((this.offset == 0) ? 1 : 0);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == -7) {
                    // 返回
                    switch (this.state) {
                        case 0: {
                            this.index = 0;
                            this.state = 0;
                            if (this.container == 0) {
                                GameCanvas.resources.playForScene("worldmap");
                                WorldMapScreen.screenMode = 0;
                            } else if (this.container == 1) {
                                if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                    GameCanvas.resources.playForScene("worldmap");
                                } else {
                                    GameCanvas.resources.playForScene("town_back0");
                                }
                                CampaignScreen.state = 0;
                            }
                            this.frame = 0;
                            break;
                        }
                        case 1: {
                            // Back from slot choice closes the whole menu, the same way as
                            // finishing a save. Back from the other save sub-pages returns to the
                            // menu.
                            if (this.column == 2) {
                                this.subIndex = 0;
                                this.offset = 0;
                                this.column = 0;
                                this.index = 0;
                                this.state = 0;
                                if (this.container == 0) {
                                    GameCanvas.resources.playForScene("worldmap");
                                    WorldMapScreen.screenMode = 0;
                                    break;
                                } else if (this.container == 1) {
                                    if (CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                                        GameCanvas.resources.playForScene("worldmap");
                                    } else {
                                        GameCanvas.resources.playForScene("town_back0");
                                    }
                                    CampaignScreen.state = 0;
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                this.offset = 0;
                                this.column = 0;
                                this.state = 0;
                                break;
                            }
                        }
                        case 2: {
                            // Leaving settings calls resources.speedChanged(0) before returning to
                            // the menu.
                            this.resources.speedChanged(0);
                            this.offset = 0;
                            this.state = 0;
                            break;
                        }
                        case 3: {
                            if (this.column == 0) {
                                this.offset = 0;
                                this.state = 0;
                                break;
                            } else if (this.column == 1) {
                                // Leaving the help text pauses the pager and returns to the topic
                                // list. offset stays on the chosen topic.
                                this.resources.menuScreen.pause();
                                this.column = 0;
                                break;
                            } else {
                                break;
                            }
                        }
                        case 4: {
                            this.offset = 0;
                            this.state = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (keyCode == 49) {
                    // 1
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 3;
                    this.screen = 3;
                    break;
                } else if (keyCode == 51) {
                    // 3
                    this.subIndex = 0;
                    this.offset = 0;
                    this.column = 0;
                    this.index = 0;
                    this.state = 0;
                    this.tab = 0;
                    this.screen = 0;
                    break;
                } else {
                    break;
                }
            }
            // ============ 界面 5: 详情 (物品详情/技能强化) ============
            case 5: {
                if (keyCode == -5) {
                    // For item details, confirm plays "win_select" and returns to the source
                    // screen, using popupType as the screen number: screen 0 at the candidate list
                    // (state 2), or screen 1 at the grid (state 1). Back does the same without the
                    // sound.
                    if (this.popupType == 0 || this.popupType == 1) {
                        GameCanvas.resources.playForScene("win_select");
                        this.subIndex = 0;
                        this.state = ((this.popupType == 0) ? 2 : 1);
                        this.screen = this.popupType;
                        this.popupType = 0;
                        break;
                    }
                    if (this.popupType == 2) {
                        if (this.state == 0) {
                            // The upgrade checks run in order. No points gives state 2. A level
                            // already at skillLimits gives state 3. Otherwise the level rises by
                            // one, a point is spent, and state becomes 1. Confirm on any of these
                            // results returns to state 0.
                            if (CodeTables.skillPoints == 0) {
                                this.state = 2;
                                break;
                            }
                            if (this.skillLimits[this.column * 5 + this.index] == CodeTables.maskTable[this.column * 5 + this.index]) {
                                this.state = 3;
                                break;
                            }
                            ++CodeTables.maskTable[this.column * 5 + this.index];
                            --CodeTables.skillPoints;
                            this.state = 1;
                            break;
                        } else {
                            if (this.state != 1 && this.state != 2 && this.state != 3) {
                                break;
                            }
                            this.state = 0;
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (keyCode == -7) {
                    if (this.popupType == 0 || this.popupType == 1) {
                        this.subIndex = 0;
                        this.state = ((this.popupType == 0) ? 2 : 1);
                        this.screen = this.popupType;
                        this.popupType = 0;
                        break;
                    }
                    if (this.popupType == 2) {
                        // Back from the skill view returns to screen 2 in state 1, so the cursor
                        // stays on the same skill.
                        if (this.state == 0) {
                            this.state = 1;
                            this.screen = this.popupType;
                            this.popupType = 0;
                            break;
                        }
                        if (this.state != 1 && this.state != 2 && this.state != 3) {
                            break;
                        }
                        this.state = 0;
                        break;
                    } else {
                        break;
                    }
                } else if (this.state != 4 && keyCode == 42) {
                    // * - 装备/使用
                    if (this.popupType == 0) {
                        // '*' acts on the shown item unless a failure popup is up. Coming from the
                        // equipment screen, it equips or unequips the candidate and, on success,
                        // returns to the strip with its cursor reset. On failure it shows the
                        // result code in state 4.
                        byte result;
                        if ((result = this.equipItem(this.index, UiPanel.collectIndices(this.index, UiPanel.countItems(this.index))[this.column + this.offset])) == 0) {
                            this.column = 0;
                            this.offset = 0;
                            this.state = 2;
                            this.screen = this.popupType;
                            this.popupType = 0;
                            break;
                        }
                        this.subIndex = result;
                        this.state = 4;
                        break;
                    } else if (this.popupType == 1) {
                        // Coming from the item grid, types 4-8 are used (a failure sets subIndex
                        // 3), types 9-12 are ignored, and all other types are equipped or
                        // unequipped through equipItem(99, ...).
                        if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 4 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 8) {
                            if (this.useItem(this.column * 7 + this.index)) {
                                this.subIndex = 0;
                                this.state = 1;
                                this.screen = this.popupType;
                                this.popupType = 0;
                                break;
                            }
                            this.subIndex = 3;
                            this.state = 4;
                            break;
                        } else {
                            if (CodeTables.rotorTable[this.column * 7 + this.index][1] >= 9 && CodeTables.rotorTable[this.column * 7 + this.index][1] <= 12) {
                                break;
                            }
                            byte result;
                            if ((result = this.equipItem(99, this.column * 7 + this.index)) == 0) {
                                this.state = 1;
                                this.screen = this.popupType;
                                this.popupType = 0;
                                break;
                            }
                            this.subIndex = result;
                            this.state = 4;
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            default:
                break;
        }
    }

    // 统计某装备分类中持有的物品数
    private static int countItems(final int itemSlot) {
        // Counts inventory entries with a positive count whose type falls in the range for the
        // given category: 0 is types 13-24, 1 is 25-34, 2 is 35-44, 3 is 45-54, 4 is 55-64 and 5
        // is 65-114. Any other argument leaves both bounds at 0 and counts type-0 entries. The
        // result sizes collectIndices' array, so the two switches must stay identical.
        int count = 0;
        int typeMin = 0;
        int typeMax = 0;
        switch (itemSlot) {
            case 0: {
                typeMin = 13;
                typeMax = 24;
                break;
            }
            case 1: {
                typeMin = 25;
                typeMax = 34;
                break;
            }
            case 2: {
                typeMin = 35;
                typeMax = 44;
                break;
            }
            case 3: {
                typeMin = 45;
                typeMax = 54;
                break;
            }
            case 4: {
                typeMin = 55;
                typeMax = 64;
                break;
            }
            case 5: {
                typeMin = 65;
                typeMax = 114;
                break;
            }
            default:
                break;
        }
        // Scans the whole table. Entries with count 0 are empty, whatever type value they still
        // hold.
        for (int i = 0; i < CodeTables.rotorTable.length; ++i) {
            final byte quantity = CodeTables.rotorTable[i][0];
            final byte type;
            if ((type = CodeTables.rotorTable[i][1]) >= typeMin && type <= typeMax && quantity > 0) {
                ++count;
            }
        }
        return count;
    }

    // 收集某装备分类的物品下标, 已穿戴的排在前面
    private static byte[] collectIndices(final int itemSlot, final int count) {
        // Returns the inventory indices of one category in table order, except that each worn item
        // is put at the front and the entries already collected shift right. count must be
        // countItems(itemSlot) for the same inventory, because exactly one array slot is filled
        // per match. The indices are stored as bytes.
        final byte[] indices = new byte[count];
        int index = 0;
        int typeMin = 0;
        int typeMax = 0;
        switch (itemSlot) {
            case 0: {
                typeMin = 13;
                typeMax = 24;
                break;
            }
            case 1: {
                typeMin = 25;
                typeMax = 34;
                break;
            }
            case 2: {
                typeMin = 35;
                typeMax = 44;
                break;
            }
            case 3: {
                typeMin = 45;
                typeMax = 54;
                break;
            }
            case 4: {
                typeMin = 55;
                typeMax = 64;
                break;
            }
            case 5: {
                typeMin = 65;
                typeMax = 114;
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < CodeTables.rotorTable.length; ++i) {
            final byte quantity = CodeTables.rotorTable[i][0];
            final byte type = CodeTables.rotorTable[i][1];
            final byte equipped = CodeTables.rotorTable[i][2];
            if (type >= typeMin && type <= typeMax && quantity > 0) {
                if (equipped == 1) {
                    // Example: matches at 2 (not worn), 5 (worn) and 7 (not worn). This gives [2],
                    // then 2 shifts right and 5 goes first, giving [5, 2], then 7 is appended: [5,
                    // 2, 7]. A worn item found later goes ahead of worn items found earlier.
                    int j = index;
                    while (true) {
                        if (j == 0) {
                            indices[0] = (byte) i;
                            break;
                        }
                        indices[j] = indices[j - 1];
                        --j;
                    }
                } else {
                    indices[index] = (byte) i;
                }
                ++index;
            }
        }
        return indices;
    }

    // 穿戴或卸下物品; equip 为 99 时按物品类型决定装备位
    // 返回 0=成功, 1=等级不足, 2=没有空位
    private byte equipItem(final int equip, final int itemIndex) {
        // Toggles the worn state of inventory entry itemIndex. An unworn item goes into slot,
        // replacing that slot's previous item, or into the first free accessory slot 5-7. A worn
        // item is taken out of its slot. slot is the category 0-5 from the equipment screen or,
        // with equip 99, derived from the type.
        int slot = equip;
        // Starts at 2. Only the two accessory loops can leave it there, when they find no free
        // slot or no slot holding the item.
        byte result = 2;
        // Types 0-3 map to slot 8, the quick-item slot shown on the HUD. The callers in this class
        // pass 99 only for types 0-3 or 13 and up, which the chain below covers.
        if (equip == 99) {
            final byte type;
            if ((type = CodeTables.rotorTable[itemIndex][1]) >= 0 && type <= 3) {
                slot = 8;
            } else if (type >= 13 && type <= 24) {
                slot = 0;
            } else if (type >= 25 && type <= 34) {
                slot = 1;
            } else if (type >= 35 && type <= 44) {
                slot = 2;
            } else if (type >= 45 && type <= 54) {
                slot = 3;
            } else if (type >= 55 && type <= 64) {
                slot = 4;
            } else if (type >= 65 && type <= 114) {
                slot = 5;
            }
        }
        if (CodeTables.rotorTable[itemIndex][2] == 0) {
            // The level is checked only when equipping. If weightTable[type][0] is above
            // playerLevel, the method returns 1 before anything changes, so the stats are not
            // recomputed.
            if (CodeTables.weightTable[CodeTables.rotorTable[itemIndex][1]][0] > CodeTables.playerLevel) {
                return 1;
            }
            // Accessories never replace each other. They fill slots 5, 6 and 7 in that order, and
            // a fourth attempt leaves the result at 2.
            if (slot == 5) {
                for (int i = 0; i < 3; ++i) {
                    if (CodeTables.sboxTable[5 + i] == 126) {
                        CodeTables.sboxTable[5 + i] = (byte) itemIndex;
                        CodeTables.rotorTable[itemIndex][2] = 1;
                        result = 0;
                        break;
                    }
                }
            } else {
                // The previous occupant's worn flag is cleared so the flags stay in step with
                // sboxTable.
                if (CodeTables.sboxTable[slot] != 126) {
                    CodeTables.rotorTable[CodeTables.sboxTable[slot]][2] = 0;
                }
                CodeTables.sboxTable[slot] = (byte) itemIndex;
                CodeTables.rotorTable[itemIndex][2] = 1;
                result = 0;
            }
        } else if (slot == 5) {
            // A worn accessory is removed from whichever of slots 5-7 holds its index.
            for (int i = 0; i < 3; ++i) {
                if (CodeTables.sboxTable[5 + i] == itemIndex) {
                    CodeTables.sboxTable[5 + i] = 126;
                    CodeTables.rotorTable[itemIndex][2] = 0;
                    result = 0;
                    break;
                }
            }
        } else {
            // For slots other than 5, unequipping clears the given slot and the item's worn flag.
            CodeTables.sboxTable[slot] = 126;
            CodeTables.rotorTable[itemIndex][2] = 0;
            result = 0;
        }
        if (result == 0) {
            // After any successful change, the derived stats are recomputed and hp, mp and stamina
            // are cut down to the new maxima. For example, if maxHp drops from 500 to 450, hp 480
            // becomes 450. Values below the new maximum are left as they are.
            this.resources.initDerivedStats();
            if (CodeTables.hp > CodeTables.maxHp) {
                CodeTables.hp = CodeTables.maxHp;
            }
            if (CodeTables.mp > CodeTables.maxMp) {
                CodeTables.mp = CodeTables.maxMp;
            }
            if (CodeTables.stamina > CodeTables.maxStamina) {
                CodeTables.stamina = CodeTables.maxStamina;
            }
        }
        return result;
    }

    /**
     * Applies an item's effect by type and, if it took effect, removes one from the stack. Types
     * 0, 1 and 2 add 200, 500 and 1000 HP, 3 refills MP, 5-8 set blockTable[type - 5] to 80, and 4
     * resets the campaign battle. Type 4 fails on the world map or in area type 5, and types 5 and
     * up fail on the world map. Returns whether the item was used.
     */
    public final boolean useItem(int itemIndex) {
        boolean result = true;
        int resetBattle = 0;
        if (CodeTables.rotorTable[itemIndex][1] == 0) {
            CodeTables.hp += 200;
        } else if (CodeTables.rotorTable[itemIndex][1] == 1) {
            CodeTables.hp += 500;
        } else if (CodeTables.rotorTable[itemIndex][1] == 2) {
            CodeTables.hp += 1000;
        } else if (CodeTables.rotorTable[itemIndex][1] == 3) {
            CodeTables.mp = CodeTables.maxMp;
        } else if (CodeTables.rotorTable[itemIndex][1] == 4) {
            // Type 4 works only on a campaign panel outside area type 5. Its reset is applied at
            // the end, after the item has been consumed.
            if (this.container != 0 && CodeTables.areaType != 5) {
                resetBattle = 1;
            } else {
                result = false;
            }
        } else if (this.container == 0) {
            // On the world map, every type from 5 up is refused here, before the per-type branches
            // below are reached.
            result = false;
        } else if (CodeTables.rotorTable[itemIndex][1] == 5) {
            CodeTables.blockTable[0] = 80;
        } else if (CodeTables.rotorTable[itemIndex][1] == 6) {
            CodeTables.blockTable[1] = 80;
        } else if (CodeTables.rotorTable[itemIndex][1] == 7) {
            CodeTables.blockTable[2] = 80;
        } else if (CodeTables.rotorTable[itemIndex][1] == 8) {
            CodeTables.blockTable[3] = 80;
        }
        if (result) {
            // Only HP needs capping here, since MP is set to its maximum directly. For example, hp
            // 900 of maxHp 1000 plus 500 from type 1 becomes 1000.
            if (CodeTables.hp > CodeTables.maxHp) {
                CodeTables.hp = CodeTables.maxHp;
            }
            // The type is read before consumeItem, which may shift the next entry into this index
            // when the stack runs out.
            final byte usedType = CodeTables.rotorTable[itemIndex][1];
            this.consumeItem(itemIndex, 1, false);
            // The "use_water" sound plays for every used type except 4, and only when areaType is
            // neither 0 nor 6.
            if (usedType != 4 && CodeTables.areaType != 0 && CodeTables.areaType != 6) {
                GameCanvas.resources.playForScene("use_water");
            }
        }
        // Battle reset: the navigation fields go back to their starting values and several battle
        // flags are reset. Then CampaignScreen.state is set to 0, the same value the back key uses
        // when it closes the menu.
        if (resetBattle != 0) {
            this.subIndex = 0;
            this.offset = 0;
            this.column = 0;
            this.index = 0;
            this.state = 0;
            this.player.battle.redraw = 0;
            this.player.battle.images = 0;
            this.player.battle.noRetreat = 0;
            this.player.battle.frame = false;
            this.player.battle.tutorialActive = false;
            this.player.battle.cursor = true;
            CampaignScreen.state = 0;
        }
        return result;
    }

    // 扣除物品数量; 用完时移除该格并让后面的物品前移
    public final void consumeItem(final int index, final int count, final boolean sell) {
        // Selling pays half the unit price weightTable[type][7] per item, halved with integer
        // division before multiplying. For example, price 15 and count 3 pays 15 / 2 * 3 = 21.
        if (sell) {
            CodeTables.money += CodeTables.weightTable[CodeTables.rotorTable[index][1]][7] / 2 * count;
        }
        // When count covers the whole stack, the entry is removed and every later entry moves down
        // one place. Indices after index therefore refer to different items afterwards. A partial
        // use only lowers the count.
        if (CodeTables.rotorTable[index][0] <= count) {
            GameCanvas.clearItemSlot(index);
            // Each entry is overwritten by a copy of the next one, and the final entry is cleared
            // because nothing follows it. The clear of index just above is then overwritten by the
            // first copy.
            for (int i = index; i < CodeTables.rotorTable.length; ++i) {
                if (i == CodeTables.rotorTable.length - 1) {
                    GameCanvas.clearItemSlot(i);
                } else {
                    System.arraycopy(CodeTables.rotorTable[i + 1], 0, CodeTables.rotorTable[i], 0, CodeTables.rotorTable[i + 1].length);
                }
            }
        } else {
            CodeTables.rotorTable[index][0] -= count;
        }
        // Called after both the removal and the partial decrement.
        GameCanvas.rebuildIndexTable();
    }

    // 当前任务的 标题/目标/金钱奖励/经验奖励
    private static String[] taskTexts() {
        // Returns the title, objective, money reward and experience reward texts for the current
        // story position, chosen by chapter, then quest, then stageIndex. Positions that are not
        // matched keep empty strings. Most quests follow one pattern: one early stage sets only
        // the objective, a middle range of stages sets the objective plus both rewards, and a
        // closing pair of stages sets another objective with the same rewards.
        String[] strings;
        (strings = new String[4])[0] = "";
        strings[1] = "";
        strings[2] = "";
        strings[3] = "";
        // Chapters above 4, and quests not listed under a chapter, fall to default and return four
        // empty strings.
        switch (CodeTables.chapter) {
            case 0: {
                switch (CodeTables.quest) {
                    case 0: {
                        strings[0] = "\u527f\u532a\u884c\u52a8";
                        // Chapter 0 quest 0: stage 1 sets only the objective, stages 2-5 add the
                        // rewards, and stages 6 and 7 change the objective while keeping the
                        // rewards. Any other stage leaves only the title.
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6cbb\u5b89\u961f\u957f!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 6) {
                            strings[1] = "\u6d88\u706d\u6c5f\u5dde\u571f\u532a!";
                            strings[2] = "\u91d1\u94b110\u4e24";
                            strings[3] = "\u7ecf\u9a8c1000";
                            break;
                        }
                        if (CodeTables.stageIndex != 6 && CodeTables.stageIndex != 7) {
                            break;
                        }
                        strings[1] = "\u6c47\u62a5\u6cbb\u5b89\u961f\u957f!";
                        strings[2] = "\u91d1\u94b110\u4e24";
                        strings[3] = "\u7ecf\u9a8c1000";
                        break;
                    }
                    case 1: {
                        strings[0] = "\u5f20\u98de";
                        // This quest has a single stage-1 entry, and that entry sets the rewards
                        // as well.
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u53bb\u627e\u6893\u6f7c\u5546\u4eba!";
                            strings[2] = "\u91d1\u94b110\u4e24";
                            strings[3] = "\u7ecf\u9a8c2000";
                            break;
                        }
                        break;
                    }
                    case 2: {
                        strings[0] = "\u6d88\u706d\u9ec4\u91d1\u8d3c";
                        if (CodeTables.stageIndex == 2) {
                            strings[1] = "\u627e\u6c49\u4e2d\u5f90\u5eb6!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 3 && CodeTables.stageIndex < 8) {
                            strings[1] = "\u653b\u51fb\u6c38\u5b89!";
                            strings[2] = "\u91d1\u94b115\u4e24";
                            strings[3] = "\u7ecf\u9a8c5000";
                            break;
                        }
                        if (CodeTables.stageIndex == 8) {
                            strings[1] = "\u627e\u5f90\u5eb6\u6c47\u62a5!";
                            strings[2] = "\u91d1\u94b115\u4e24";
                            strings[3] = "\u7ecf\u9a8c5000";
                            break;
                        }
                        // Stages 10 and 11 of this quest replace the title too. Stage 9 and stages
                        // above 11 leave only the title.
                        if (CodeTables.stageIndex != 10 && CodeTables.stageIndex != 11) {
                            break;
                        }
                        strings[0] = "\u6843\u56ed\u7ed3\u4e49";
                        strings[1] = "\u627e\u6210\u90fd\u5218\u5907!";
                        break;
                    }
                    case 3: {
                        strings[0] = "\u6d88\u706d\u9ec4\u5dfe\u8d3c";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6c38\u5b89\u8d75\u4e91!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 5) {
                            strings[1] = "\u653b\u8944\u3001\u9675\u5360\u6c5f\u590f!";
                            strings[2] = "\u91d1\u94b115\u4e24";
                            strings[3] = "\u7ecf\u9a8c10000";
                            break;
                        }
                        if (CodeTables.stageIndex != 5 && CodeTables.stageIndex != 6) {
                            break;
                        }
                        strings[1] = "\u6c47\u62a5\u6c38\u5b89\u8d75\u4e91!";
                        strings[2] = "\u91d1\u94b115\u4e24";
                        strings[3] = "\u7ecf\u9a8c10000";
                        break;
                    }
                    case 4: {
                        strings[0] = "\u523a\u6740\u8463\u5353";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u53bb\u627e\u6210\u90fd\u5218\u5907!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 7) {
                            strings[1] = "\u5360\u9886\u957f\u5b89\u4e0a\u5eb8\u6d1b\u9633";
                            strings[2] = "\u91d1\u94b120\u4e24";
                            strings[3] = "\u7ecf\u9a8c20000";
                            break;
                        }
                        if (CodeTables.stageIndex != 7 && CodeTables.stageIndex != 8) {
                            break;
                        }
                        strings[1] = "\u62a5\u544a\u6210\u90fd\u5218\u5907!";
                        strings[2] = "\u91d1\u94b120\u4e24";
                        strings[3] = "\u7ecf\u9a8c20000";
                        break;
                    }
                    case 5: {
                        strings[0] = "\u66f9\u64cd\u548c\u9676\u8c26";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6d1b\u9633\u5f20\u98de!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 5) {
                            strings[1] = "\u53bb\u5b9b\u751f\u6355\u9676\u8c26!";
                            strings[2] = "\u91d1\u94b120\u4e24";
                            strings[3] = "\u7ecf\u9a8c30000";
                            break;
                        }
                        if (CodeTables.stageIndex != 5 && CodeTables.stageIndex != 6) {
                            break;
                        }
                        strings[1] = "\u627e\u6d1b\u9633\u5f20\u98de!";
                        strings[2] = "\u91d1\u94b120\u4e24";
                        strings[3] = "\u7ecf\u9a8c30000";
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                switch (CodeTables.quest) {
                    case 0: {
                        strings[0] = "\u5415\u5e03\u7684\u6c14\u6982";
                        if (CodeTables.stageIndex == 2) {
                            strings[1] = "\u627e\u5b9b\u5f90\u5eb6!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 3 && CodeTables.stageIndex < 5) {
                            strings[1] = "\u751f\u6355\u65b0\u91ce\u5415\u5e03!";
                            strings[2] = "\u91d1\u94b130\u4e24";
                            strings[3] = "\u7ecf\u9a8c50000";
                            break;
                        }
                        if (CodeTables.stageIndex != 5 && CodeTables.stageIndex != 6) {
                            break;
                        }
                        strings[1] = "\u627e\u5b9b\u7684\u5f90\u5eb6!";
                        strings[2] = "\u91d1\u94b130\u4e24";
                        strings[3] = "\u7ecf\u9a8c50000";
                        break;
                    }
                    case 1: {
                        strings[0] = "\u95f4\u8c0d\u5931\u8e2a";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u53bb\u627e\u4e0a\u5eb8\u9ec4\u5fe0!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 4) {
                            strings[1] = "\u8944\u9633\u57ce\u5185\u627e\u95f4\u8c0d!";
                            strings[2] = "\u91d1\u94b140\u4e24";
                            strings[3] = "\u7ecf\u9a8c60000";
                            break;
                        }
                        if (CodeTables.stageIndex != 4 && CodeTables.stageIndex != 5) {
                            break;
                        }
                        strings[1] = "\u627e\u4e0a\u5eb8\u9ec4\u5fe0!";
                        strings[2] = "\u91d1\u94b140\u4e24";
                        strings[3] = "\u7ecf\u9a8c60000";
                        break;
                    }
                    case 2: {
                        strings[0] = "\u6218\u7565\u8981\u5730";
                        if (CodeTables.stageIndex == 2) {
                            strings[1] = "\u53bb\u627e\u6cbb\u4e1c\u9a6c\u826f!";
                            break;
                        }
                        // Here the middle part is a single stage (3) instead of a range.
                        if (CodeTables.stageIndex == 3) {
                            strings[1] = "\u653b\u6253\u957f\u5b89!";
                            strings[2] = "\u91d1\u94b150\u4e24";
                            strings[3] = "\u7ecf\u9a8c80000";
                            break;
                        }
                        if (CodeTables.stageIndex != 4 && CodeTables.stageIndex != 5) {
                            break;
                        }
                        strings[1] = "\u627e\u6cbb\u4e1c\u9a6c\u826f!";
                        strings[2] = "\u91d1\u94b150\u4e24";
                        strings[3] = "\u7ecf\u9a8c80000";
                        break;
                    }
                    case 3: {
                        strings[0] = "\u62ef\u6551\u5173\u7fbd";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u53bb\u627e\u6c38\u5b89\u8d75\u4e91!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 6) {
                            strings[1] = "\u53bb\u65b0\u91ce\u6551\u5173\u7fbd!";
                            strings[2] = "\u91d1\u94b180\u4e24";
                            strings[3] = "\u7ecf\u9a8c100000";
                            break;
                        }
                        if (CodeTables.stageIndex != 6 && CodeTables.stageIndex != 7) {
                            break;
                        }
                        strings[1] = "\u627e\u6c38\u5b89\u8d75\u4e91!";
                        strings[2] = "\u91d1\u94b180\u4e24";
                        strings[3] = "\u7ecf\u9a8c100000";
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                switch (CodeTables.quest) {
                    case 0: {
                        strings[0] = "\u6c5f\u590f\u62a2\u7cae";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 4) {
                            strings[1] = "\u53bb\u6c5f\u590f\u67aa\u7cae\u98df";
                            strings[2] = "\u91d1\u94b1100\u4e24";
                            strings[3] = "\u7ecf\u9a8c130000";
                            break;
                        }
                        if (CodeTables.stageIndex != 4 && CodeTables.stageIndex != 5) {
                            break;
                        }
                        strings[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907!";
                        strings[2] = "\u91d1\u94b1100\u4e24";
                        strings[3] = "\u7ecf\u9a8c130000";
                        break;
                    }
                    case 1: {
                        strings[0] = "\u4e09\u987e\u8305\u5e90";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6210\u90fd\u7684\u5f90\u5eb6!";
                            break;
                        }
                        // Stages 2-6 set the rewards. This quest has no closing stage pair.
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 7) {
                            strings[1] = "\u8944\u9633\u8305\u5e90\u8bf7\u8bf8\u845b";
                            strings[2] = "\u91d1\u94b1150\u4e24";
                            strings[3] = "\u7ecf\u9a8c150000";
                            break;
                        }
                        break;
                    }
                    case 2: {
                        strings[0] = "\u8d64\u58c1\u5927\u6218";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u8944\u9633\u8bf8\u845b\u4eae";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 6) {
                            strings[1] = "\u8ffd\u6740\u6c5f\u9675\u4f59\u515a!";
                            strings[2] = "\u91d1\u94b1150\u4e24";
                            strings[3] = "\u7ecf\u9a8c150000";
                            break;
                        }
                        if (CodeTables.stageIndex != 6 && CodeTables.stageIndex != 7) {
                            break;
                        }
                        strings[1] = "\u627e\u8944\u9633\u8bf8\u845b\u4eae";
                        strings[2] = "\u91d1\u94b1150\u4e24";
                        strings[3] = "\u7ecf\u9a8c150000";
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                switch (CodeTables.quest) {
                    case 0: {
                        strings[0] = "\u5357\u4f10";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u53bb\u627e\u6cf8\u6c34\u5e9e\u7edf!";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 5) {
                            strings[1] = "\u8fdb\u653b\u5357\u6d77\u6842\u9633";
                            strings[2] = "\u91d1\u94b1200\u4e24";
                            strings[3] = "\u7ecf\u9a8c200000";
                            break;
                        }
                        if (CodeTables.stageIndex != 5 && CodeTables.stageIndex != 6) {
                            break;
                        }
                        strings[1] = "\u627e\u6cf8\u6c34\u5e9e\u7edf!";
                        strings[2] = "\u91d1\u94b1200\u4e24";
                        strings[3] = "\u7ecf\u9a8c200000";
                        break;
                    }
                    case 1: {
                        strings[0] = "\u5317\u4f10";
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u957f\u5b89\u8bf8\u845b\u4eae";
                            break;
                        }
                        if (CodeTables.stageIndex >= 2 && CodeTables.stageIndex < 4) {
                            strings[1] = "\u8fdb\u653b\u5929\u6c34\u897f\u51c9";
                            strings[2] = "\u91d1\u94b1200\u4e24";
                            strings[3] = "\u7ecf\u9a8c200000";
                            break;
                        }
                        if (CodeTables.stageIndex != 4 && CodeTables.stageIndex != 5) {
                            break;
                        }
                        strings[1] = "\u627e\u957f\u5b89\u8bf8\u845b\u4eae";
                        strings[2] = "\u91d1\u94b1200\u4e24";
                        strings[3] = "\u7ecf\u9a8c200000";
                        break;
                    }
                    case 2: {
                        strings[0] = "\u5929\u4e0b\u7edf\u4e00";
                        // In the last quest of this chapter the rewards come with stage 1, and
                        // stage 2 sets only an objective.
                        if (CodeTables.stageIndex == 1) {
                            strings[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907";
                            strings[2] = "\u91d1\u94b1200\u4e24";
                            strings[3] = "\u7ecf\u9a8c500000";
                            break;
                        }
                        if (CodeTables.stageIndex == 2) {
                            strings[1] = "\u7edf\u4e00\u4e09\u56fd!";
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                // Chapter 4 ignores quest and stage and always returns the same title and
                // objective, with no rewards.
                strings[0] = "\u5929\u4e0b\u7edf\u4e00";
                strings[1] = "\u7edf\u4e00\u4e09\u56fd!";
                break;
            }
            default:
                break;
        }
        return strings;
    }

}
