/*
 * Runs a shop screen for a MIDP game: buying from paged stock lists, selling from a 4×7 inventory
 * grid and, for shop type 12, upgrading equipment with powder or dismantling it. Everything the
 * screen shows comes from a few int fields (mode, action, subState, choice, tier, row, col).
 * handleKey moves them forward on key codes, paint draws whatever they currently select, and
 * update polls once per frame for a paid-purchase reply or for the end of the craft and dismantle
 * animation. Inventory slots are read from the shared CodeTables.rotorTable at index row*7+col,
 * item data from CodeTables.weightTable and money from CodeTables.counterA. Most accepted keys
 * clear inputReady and paint sets it again, so input moves one step per drawn frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps no item collections of its own; every item it shows or changes is read from CodeTables and
 * changed through game.textBox.removeItem and CampaignScreen.addTroops.
 */
public final class StorePanel {

    /**
     * Values of mode. handleKey mixes these names with the bare literals 0 and 1. The detail
     * screen returns to the mode stored in tier, so tier values 2, 3 and 4 deliberately equal
     * MODE_GRID, MODE_CRAFT_PICK and MODE_DISMANTLE_PICK.
     */
    public static final int MODE_MENU = 0, MODE_BUY_LIST = 1, MODE_GRID = 2,
                            MODE_CRAFT_PICK = 3, MODE_DISMANTLE_PICK = 4, MODE_INFO = 5, MODE_RESULT = 6;

    /**
     * Canvas that supplies text loading, the dialog, item sorting, item descriptions and
     * reloadResources; sounds go through the static GameCanvas.resources instead.
     */
    public GameCanvas host;
    /**
     * Screen whose textBox removes inventory items and holds the icon, digit and UI images used by
     * every painter here.
     */
    public CampaignScreen game;
    /**
     * Shop kind from the constructor. 12 opens the craft and dismantle menu, 11 is the paid list,
     * and 9 and 10 have five stock tabs each through setStock. The tab icon image is chosen as
     * shopType - 8.
     */
    private int shopType;
    /**
     * One of the MODE_ constants; paint and handleKey both switch on it.
     */
    public int mode;
    /**
     * Meaning depends on mode. In the menu it is the highlighted entry (0 or 1). In the buy list
     * it is the stock tab, 0 to 4. In the grid and pick modes it is the popup step. On the result
     * screen it is the stage: 0 confirm, 1 not enough money, 2 running, 3 craft success, 4
     * failure, 5 dismantle success.
     */
    public int action;
    // mode to return to from the detail and result screens
    public int tier;
    /**
     * In the grid modes row runs 0..3 and col runs 0..6, naming slot row*7+col in 0..27. In the
     * buy list col is the highlighted visible line (0..3) and row is the scroll offset, so the
     * item id is pageOffset + col + row.
     */
    public int row, col;
    /**
     * Set only by setStock: the first weightTable index of the current tab and the number of items
     * it holds. colCount bounds the scroll and sizes the scrollbar.
     */
    private int pageOffset, colCount;
    /**
     * Amount for the current buy (kept in 1..99) or sell (kept in 1..the stack count in rotorTable
     * column 0). It is reset to 1 whenever a popup closes.
     */
    private int quantity;
    /**
     * In the buy list, subState is the popup stage: 0 browsing, 1 confirm, 2 error, 3 quantity, 4
     * paid confirm, 5 waiting, 6 to 9 reply messages. choice is the yes/no cursor there or the
     * error code from addTroops. In the grid and pick modes, subState is the yes/no or two-entry
     * menu cursor. choice holds the powder error kind while crafting and the dismantle yield on
     * the result screen.
     */
    public int subState, choice;
    /**
     * Cleared when a key is accepted and set again at the end of paint, so handleKey drops
     * repeated keys until the screen has been redrawn.
     */
    public boolean inputReady;
    /**
     * Frame counter for the running craft or dismantle; the outcome is decided once it passes 20.
     */
    private int tick;
    // inventory slots; 126 means nothing chosen
    private int selected, target;
    /**
     * Created only when a paid purchase is confirmed. update polls its status each frame and sets
     * it back to null once a reply arrives.
     */
    public PacketSender pendingTask;
    // inventory slot of the success charm; 99 means none
    private int pending;

    /**
     * Starts on the two-entry menu with no charm chosen. inputReady starts true so the first key
     * is accepted before any paint; row, col, action and subState start at their default of 0.
     */
    public StorePanel(CampaignScreen g, GameCanvas h, int type) {
        host = h;
        game = g;
        pending = 99;
        shopType = type;
        mode = 0;
        inputReady = true;
    }

    /**
     * Does work in only two situations: the buy list waiting on a paid purchase (mode 1, subState
     * 5) and the result screen while the roll is running (mode 6, action 2). Every other frame it
     * returns without change.
     */
    public final void update() {
        if (mode == 1 && subState == 5) {
            // 19: purchase done, 20: daily limit, 21: monthly limit, 99: connection problem
            if (pendingTask.status != 0) {
                // Status 0 means no reply yet, so the outer test lets update wait across frames
                // until the sender fills status in.
                if (pendingTask.status == 19) {
                    // Paid entry 0 stores no items. It passes CodeTables.skillLevels to
                    // GameUtil.drawText and sets skillPoints to quantityOut - 1.
                    if (col + row == 0) {
                        GameUtil.drawText(CodeTables.skillLevels);
                        CodeTables.skillPoints = (byte) (CodeTables.quantityOut - 1);
                    } else {
                        // Paid entries 1..8 add item 4 + entry: 5 items for entries up to 5 and 10
                        // for entries 6..8. For example, entry 6 adds 10 of item 10. handleKey
                        // already made the check-style call with true as the fourth argument
                        // before sending the request.
                        CampaignScreen.addTroops(4 + col + row,
                                col + row <= 5 ? 5 : 10,
                                false, false, null);
                    }
                    host.reloadResources();
                    subState = 6;
                } else if (pendingTask.status == 20) {
                    subState = 7;
                } else if (pendingTask.status == 21) {
                    subState = 8;
                } else if (pendingTask.status == 99) {
                    subState = 9;
                }
                // Dropping the sender right after the first nonzero status stops update from
                // handling the same reply twice. The message screen then waits for a key to return
                // to browsing.
                pendingTask = null;
                return;
            }
        } else if (mode == 6 && action == 2) {
            tick++;
            if (tick % 2 == 0) {
                GameCanvas.resources.playSound("up_ing");
            }
            if (tick > 20) {
                tick = 0;
                // On success action 3 shows the upgraded item, on failure action 4 shows the
                // breakage. Either way the charm is consumed afterwards and pending is cleared.
                // attemptCraft may have moved pending down one slot before this removal.
                if (tier == 3) {
                    if (attemptCraft()) {
                        action = 3;
                        GameCanvas.resources.playSound("up_ok");
                    } else {
                        action = 4;
                        GameCanvas.resources.playSound("boom");
                    }
                    if (pending != 99) {
                        game.textBox.removeItem(pending, 1, false);
                        pending = 99;
                    }
                    host.reloadResources();
                } else if (tier == 4) {
                    if (attemptDismantle()) {
                        action = 5;
                        GameCanvas.resources.playSound("up_ok");
                    } else {
                        action = 4;
                        GameCanvas.resources.playSound("boom");
                    }
                    host.reloadResources();
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Each mode has exactly one painter; the painters read the same fields handleKey changes.
        switch (mode) {
            case MODE_MENU:
                paintMenu(g);
                break;
            case MODE_BUY_LIST:
                paintShopList(g);
                break;
            case MODE_GRID:
                paintItemGrid(g);
                break;
            case MODE_CRAFT_PICK:
            // Both pick modes share one painter, which checks mode itself to choose the prompt,
            // the banner and the layout.
            case MODE_DISMANTLE_PICK:
                paintCraftView(g);
                break;
            case MODE_INFO:
                paintItemDetail(g);
                break;
            case MODE_RESULT:
                paintCraftResult(g);
                break;
        }
        // Re-arming input only after a full draw means every accepted key is seen on screen before
        // the next one counts.
        inputReady = true;
    }

    public final void handleKey(int k) {
        // Keys that arrive before the next paint are dropped, not queued.
        if (!inputReady) {
            return;
        }
        switch (mode) {
            // Two-entry menu: -1 and -2 toggle the highlight, -5 opens the highlighted entry, -7
            // leaves the shop.
            case 0:
                if (k == -5) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_select");
                    // Both pick modes start with no equipment or powder chosen (126). Only the
                    // craft entry also clears the charm, since dismantling never uses pending.
                    if (shopType == 12) {
                        if (action == 0) {
                            target = 126;
                            selected = 126;
                            pending = 99;
                            mode = MODE_CRAFT_PICK;
                        } else if (action == 1) {
                            action = 0;
                            target = 126;
                            selected = 126;
                            mode = MODE_DISMANTLE_PICK;
                        }
                    } else {
                        // Buying loads tab 0 (action is 0 here), then reuses action as the tab
                        // index inside the buy list. Selling reuses action as the popup step,
                        // starting at 0.
                        if (action == 0) {
                            setStock(shopType, action);
                            quantity = 1;
                            mode = MODE_BUY_LIST;
                        } else if (action == 1) {
                            quantity = 1;
                            action = 0;
                            mode = MODE_GRID;
                        }
                    }
                } else if (k != -2 && k != -1) {
                    if (k == -7) {
                        GameCanvas.resources.playSound("town_back0");
                        action = 0;
                        // Leaving shows the shop's closing text from "/text/store_<type>_1.txt"
                        // and hands control back by setting CampaignScreen.state to 4. action is
                        // reset so the menu reopens on its first entry.
                        host.dialog.showText(host.loadText("/text/store_" + shopType + "_1.txt"), false, 158, 18);
                        CampaignScreen.state = 4;
                    }
                } else {
                    // -1 and -2 both just flip between the two entries, so there is no end to
                    // clamp.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    action = (action == 0) ? 1 : 0;
                }
                break;
            // Buy list. While browsing, -1 and -2 move the highlight, -3 and -4 switch tabs and -5
            // starts a purchase; inside a popup the same keys change quantity or the yes/no
            // cursor.
            case 1:
                if (k == -5) {
                    inputReady = false;
                    // Shop 11 with tab 1 goes straight to the paid confirmation (4). Shop 11 tab 0
                    // asks for a quantity first (3). Every other shop confirms directly (1) with
                    // quantity 1.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_select");
                        if (shopType == 11 && action == 1) {
                            subState = 4;
                        } else if (shopType == 11 && action == 0) {
                            subState = 3;
                        } else {
                            subState = 1;
                        }
                    } else if (subState == 1) {
                        // choice 0 is yes. addTroops adds quantity of item pageOffset + col + row;
                        // a return of 0 is success and goes back to browsing. Any other return
                        // code is kept in choice and shown by the error popup, whose tips table is
                        // indexed choice - 1, so codes 1..3 map to its three messages.
                        if (choice == 0) {
                            int rc;
                            if ((rc = CampaignScreen.addTroops(pageOffset + col + row, quantity, true, false, null)) == 0) {
                                GameCanvas.resources.playSound("win_select");
                                quantity = 1;
                                choice = 0;
                                subState = 0;
                            } else {
                                GameCanvas.resources.playSound("fail");
                                choice = rc;
                                subState = 2;
                            }
                        } else if (choice == 1) {
                            GameCanvas.resources.playSound("win_select");
                            quantity = 1;
                            choice = 0;
                            subState = 0;
                        }
                    } else if (subState == 2 || subState == 6 || subState == 7 || subState == 8 || subState == 9) {
                        GameCanvas.resources.playSound("win_select");
                        quantity = 1;
                        choice = 0;
                        subState = 0;
                    } else if (subState == 3) {
                        GameCanvas.resources.playSound("win_select");
                        subState = 1;
                    } else if (subState == 4) {
                        if (choice == 0) {
                            // Check call with true as the fourth argument, using the same item and
                            // amount that update later adds for real.
                            int rc = CampaignScreen.addTroops(4 + col + row,
                                    col + row <= 5 ? 5 : 10,
                                    false, true, null);
                            // Entry 0 adds no items, so its result code is ignored. Otherwise only
                            // a zero code sends the request. The sender gets the entry index, and
                            // subState 5 hands control to update.
                            if (col + row == 0 || rc == 0) {
                                subState = 5;
                                pendingTask = new PacketSender();
                                pendingTask.sendCommand(col + row);
                            } else {
                                GameCanvas.resources.playSound("fail");
                                choice = rc;
                                subState = 2;
                            }
                        } else {
                            choice = 0;
                            subState = 0;
                        }
                    }
                } else if (k == -1) {
                    inputReady = false;
                    // Moves the highlight up one line. At the top visible line it scrolls instead.
                    // For example, col 0, row 3 becomes col 0, row 2; col 0, row 0 stays put.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_move");
                        col--;
                        if (col < 0) {
                            col = 0;
                            row--;
                            if (row < 0) {
                                row = 0;
                            }
                        }
                    } else if (subState == 3) {
                        GameCanvas.resources.playSound("win_move");
                        // Up adds 10 and down subtracts 10, while -3 and -4 step by 1. All stay
                        // within 1..99.
                        quantity += 10;
                        if (quantity > 99) {
                            quantity = 99;
                        }
                    }
                } else if (k == -2) {
                    inputReady = false;
                    // Moves the highlight down; at the bottom line (col 3) it scrolls. row is
                    // capped at colCount - 4, so with colCount 10 the largest id is pageOffset + 3
                    // + 6, the last item of the tab.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_move");
                        col++;
                        if (col > 3) {
                            col = 3;
                            row++;
                            if (row > colCount - col - 1) {
                                row = colCount - col - 1;
                            }
                        }
                    } else if (subState == 3) {
                        GameCanvas.resources.playSound("win_move");
                        quantity -= 10;
                        if (quantity < 1) {
                            quantity = 1;
                        }
                    }
                } else if (k == -3) {
                    inputReady = false;
                    // Previous tab, wrapping from 0 to 4. For shop 11 action stays at 0. Changing
                    // tab resets the highlight and scroll before setStock loads the new range, so
                    // the indices never point past the new tab.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_move");
                        action--;
                        if (action < 0) {
                            if (shopType == 11) {
                                action = 0;
                            } else {
                                action = 4;
                            }
                        }
                        row = 0;
                        col = 0;
                        setStock(shopType, action);
                    } else if (subState == 1 || subState == 4) {
                        GameCanvas.resources.playSound("win_move");
                        choice = (choice == 0) ? 1 : 0;
                    } else if (subState == 3) {
                        GameCanvas.resources.playSound("win_move");
                        quantity--;
                        if (quantity < 1) {
                            quantity = 1;
                        }
                    }
                } else if (k == -4) {
                    inputReady = false;
                    // Next tab, wrapping from 4 back to 0; for shop 11 it always returns to 0.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_move");
                        action++;
                        if ((shopType == 11 && action > 0)
                                || (shopType != 11 && action > 4)) {
                            action = 0;
                        }
                        row = 0;
                        col = 0;
                        setStock(shopType, action);
                    } else if (subState == 1 || subState == 4) {
                        GameCanvas.resources.playSound("win_move");
                        choice = (choice == 0) ? 1 : 0;
                    } else if (subState == 3) {
                        GameCanvas.resources.playSound("win_move");
                        quantity++;
                        if (quantity > 99) {
                            quantity = 99;
                        }
                    }
                } else if (k == -7) {
                    // Browsing goes back to the menu. Every popup except subState 5 closes back to
                    // browsing, so a purchase waiting for its reply cannot be left with this key.
                    if (subState == 0) {
                        GameCanvas.resources.playSound("win_select");
                        row = 0;
                        col = 0;
                        action = 0;
                        mode = MODE_MENU;
                    } else if (subState == 1 || subState == 2 || subState == 3
                            || subState == 4 || subState == 6 || subState == 7
                            || subState == 8 || subState == 9) {
                        GameCanvas.resources.playSound("win_select");
                        quantity = 1;
                        choice = 0;
                        subState = 0;
                    }
                }
                break;
            case MODE_GRID:
                // Sell grid. -5 walks from slot choice (action 0) through an optional quantity
                // popup (2) to the yes/no confirmation (1). -7 steps back one level.
                if (k == -5) {
                    inputReady = false;
                    // Empty slots (count 0) and slots with column 2 set to 1 cannot be sold. Item
                    // ids 0..12, whose counts the grid draws, ask for a quantity first; other
                    // items go straight to confirmation with quantity 1.
                    if (action == 0) {
                        if (CodeTables.rotorTable[row * 7 + col][0] == 0 || CodeTables.rotorTable[row * 7 + col][2] == 1) {
                            GameCanvas.resources.playSound("fail");
                        } else {
                            GameCanvas.resources.playSound("win_select");
                            if (CodeTables.rotorTable[row * 7 + col][1] >= 0 && CodeTables.rotorTable[row * 7 + col][1] <= 12) {
                                action = 2;
                            } else {
                                action = 1;
                            }
                        }
                    } else if (action == 1) {
                        // subState 0 is yes. The slot loses quantity items through removeItem with
                        // true as its third argument; the craft and dismantle removals pass false.
                        // The popup shows half the list price times quantity.
                        GameCanvas.resources.playSound("win_select");
                        if (subState == 0) {
                            game.textBox.removeItem(row * 7 + col, quantity, true);
                            quantity = 1;
                            action = 0;
                        } else if (subState == 1) {
                            quantity = 1;
                            subState = 0;
                            action = 0;
                        }
                    } else if (action == 2) {
                        // Quantity chosen; the yes/no confirmation follows.
                        GameCanvas.resources.playSound("win_select");
                        action = 1;
                    }
                } else if (k == -1) {
                    // Up and down clamp at rows 0 and 3, while left and right wrap through the
                    // whole grid.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row--;
                        if (row < 0) {
                            row = 0;
                        }
                    } else if (action == 2) {
                        quantity += 10;
                        // quantity may not exceed the stack count in column 0. For example, with
                        // 14 in the stack, 8 + 10 gives 14, not 18.
                        if (quantity > CodeTables.rotorTable[row * 7 + col][0]) {
                            quantity = CodeTables.rotorTable[row * 7 + col][0];
                        }
                    }
                } else if (k == -2) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row++;
                        if (row > 3) {
                            row = 3;
                        }
                    } else if (action == 2) {
                        quantity -= 10;
                        if (quantity < 1) {
                            quantity = 1;
                        }
                    }
                } else if (k == -3) {
                    // Left wraps to column 6 of the previous row, and from slot 0 to slot 27 (row
                    // 3, col 6). In the confirmation it flips yes/no; in the quantity popup it
                    // subtracts 1.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col--;
                        if (col < 0) {
                            col = 6;
                            row--;
                            if (row < 0) {
                                row = 3;
                            }
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    } else if (action == 2) {
                        quantity--;
                        if (quantity < 1) {
                            quantity = 1;
                        }
                    }
                } else if (k == -4) {
                    // Right wraps to column 0 of the next row, and from slot 27 back to slot 0.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col++;
                        if (col > 6) {
                            col = 0;
                            row++;
                            if (row > 3) {
                                row = 0;
                            }
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    } else if (action == 2) {
                        quantity++;
                        if (quantity > CodeTables.rotorTable[row * 7 + col][0]) {
                            quantity = CodeTables.rotorTable[row * 7 + col][0];
                        }
                    }
                } else if (k == -7) {
                    // Backs out one level. It does not clear inputReady, unlike the movement keys.
                    GameCanvas.resources.playSound("win_select");
                    if (action == 0) {
                        row = 0;
                        col = 0;
                        mode = MODE_MENU;
                    } else if (action == 1) {
                        subState = 0;
                        action = 0;
                    } else if (action == 2) {
                        quantity = 1;
                        action = 0;
                    }
                } else if (k == 35) {
                    // 35 is the MIDP '#' key code. It opens the detail view of a non-empty slot
                    // with tier 2, so closing the detail returns to the grid.
                    GameCanvas.resources.playSound("win_select");
                    if (action == 0 && CodeTables.rotorTable[row * 7 + col][0] != 0) {
                        tier = 2;
                        mode = MODE_INFO;
                    }
                } else if (k == 42) {
                    // 42 is the MIDP '*' key code. It asks host to sort the inventory, but only
                    // while no popup is open.
                    GameCanvas.resources.playSound("win_select");
                    if (action == 0) {
                        inputReady = false;
                        if (action == 0) {
                            host.sortItems();
                        }
                    }
                }
                break;
            case MODE_CRAFT_PICK:
                // Crafting takes two picks from the same grid. While selected is 126 the cursor
                // chooses equipment; after that it chooses powder or a charm.
                if (k == -5) {
                    inputReady = false;
                    if (action == 0) {
                        if (selected == 126) {
                            // Only item ids 13..114 can be upgraded, and only from a non-empty
                            // slot whose column 2 is not 1. An eligible slot opens the
                            // choose-or-inspect menu (action 1) instead of selecting at once.
                            if (CodeTables.rotorTable[row * 7 + col][0] == 0 || CodeTables.rotorTable[row * 7 + col][2] == 1 || CodeTables.rotorTable[row * 7 + col][1] < 13 || CodeTables.rotorTable[row * 7 + col][1] > 114) {
                                GameCanvas.resources.playSound("fail");
                            } else {
                                GameCanvas.resources.playSound("win_select");
                                action = 1;
                            }
                        } else if (selected != 126 && target == 126) {
                            // Item id 9 becomes the charm and the pick stays on the powder step.
                            // It is stored as a slot index, so moving the cursor does not affect
                            // it.
                            if (CodeTables.rotorTable[row * 7 + col][1] == 9) {
                                pending = row * 7 + col;
                            } else if ((CodeTables.rotorTable[selected][1] >= 13 && CodeTables.rotorTable[selected][1] <= 34 && CodeTables.rotorTable[row * 7 + col][1] == 10)
                                    || (CodeTables.rotorTable[selected][1] >= 35 && CodeTables.rotorTable[selected][1] <= 64 && CodeTables.rotorTable[row * 7 + col][1] == 11)
                                    || (CodeTables.rotorTable[selected][1] >= 65 && CodeTables.rotorTable[selected][1] <= 114 && CodeTables.rotorTable[row * 7 + col][1] == 12)) {
                                // Powder 10 fits ids 13..34, 11 fits 35..64 and 12 fits 65..114.
                                // The stack must be larger than the upgrade count in column 3; for
                                // example, an item upgraded twice needs at least 3 powders.
                                if (CodeTables.rotorTable[selected][3] < CodeTables.rotorTable[row * 7 + col][0]) {
                                    GameCanvas.resources.playSound("win_select");
                                    target = row * 7 + col;
                                    action = 0;
                                    tier = 3;
                                    mode = MODE_RESULT;
                                } else {
                                    // Too few powders: choice 0 picks the "needs N powders"
                                    // message in paintCraftView.
                                    GameCanvas.resources.playSound("fail");
                                    choice = 0;
                                    action = 2;
                                }
                            } else {
                                // Wrong powder for this equipment class, or not a powder at all:
                                // choice 1 picks the other message.
                                GameCanvas.resources.playSound("fail");
                                choice = 1;
                                action = 2;
                            }
                        }
                    } else if (action == 1) {
                        // subState 0 selects the slot as the equipment to upgrade. subState 1
                        // opens the detail view with tier 3, so it returns to this mode.
                        if (subState == 0) {
                            GameCanvas.resources.playSound("item_set");
                            selected = row * 7 + col;
                            action = 0;
                        } else {
                            GameCanvas.resources.playSound("win_select");
                            subState = 0;
                            tier = 3;
                            mode = MODE_INFO;
                        }
                    } else if (action == 2) {
                        // Closes the powder error popup and keeps the chosen equipment.
                        GameCanvas.resources.playSound("win_select");
                        choice = 0;
                        action = 0;
                    }
                } else if (k == -1) {
                    // In the two-entry menu, up and down both just flip between its entries.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row--;
                        if (row < 0) {
                            row = 0;
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    }
                } else if (k == -2) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row++;
                        if (row > 3) {
                            row = 3;
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    }
                } else if (k == -3) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col--;
                        if (col < 0) {
                            col = 6;
                            row--;
                            if (row < 0) {
                                row = 3;
                            }
                        }
                    }
                } else if (k == -4) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col++;
                        if (col > 6) {
                            col = 0;
                            row++;
                            if (row > 3) {
                                row = 0;
                            }
                        }
                    }
                } else if (k == -7) {
                    // Going back to the menu does not clear selected or target; the menu clears
                    // them when it opens a pick mode again.
                    GameCanvas.resources.playSound("win_select");
                    if (action == 0) {
                        subState = 0;
                        row = 0;
                        col = 0;
                        action = 0;
                        mode = MODE_MENU;
                    } else if (action == 1) {
                        subState = 0;
                        action = 0;
                    } else if (action == 2) {
                        choice = 0;
                        action = 0;
                    }
                }
                break;
            case MODE_DISMANTLE_PICK:
                // Dismantling needs only one pick, with the same eligibility rule as crafting (ids
                // 13..114, non-empty, column 2 not 1).
                if (k == -5) {
                    inputReady = false;
                    if (action == 0) {
                        if (selected == 126) {
                            if (CodeTables.rotorTable[row * 7 + col][0] == 0 || CodeTables.rotorTable[row * 7 + col][2] == 1 || CodeTables.rotorTable[row * 7 + col][1] < 13 || CodeTables.rotorTable[row * 7 + col][1] > 114) {
                                GameCanvas.resources.playSound("fail");
                            } else {
                                GameCanvas.resources.playSound("win_select");
                                action = 1;
                            }
                        }
                    } else if (action == 1) {
                        // Choosing goes straight to the result screen with tier 4; the fee and
                        // odds are shown there before anything is committed.
                        GameCanvas.resources.playSound("win_select");
                        if (subState == 0) {
                            selected = row * 7 + col;
                            action = 0;
                            tier = 4;
                            mode = MODE_RESULT;
                        } else {
                            subState = 0;
                            tier = 4;
                            mode = MODE_INFO;
                        }
                    } else if (action == 2) {
                        GameCanvas.resources.playSound("win_select");
                        choice = 0;
                        action = 0;
                    }
                } else if (k == -1) {
                    // The cursor moves as in the craft pick: up and down clamp, left and right
                    // wrap through 28 slots, and in the menu up and down flip the entry.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row--;
                        if (row < 0) {
                            row = 0;
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    }
                } else if (k == -2) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        row++;
                        if (row > 3) {
                            row = 3;
                        }
                    } else if (action == 1) {
                        subState = (subState == 0) ? 1 : 0;
                    }
                } else if (k == -3) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col--;
                        if (col < 0) {
                            col = 6;
                            row--;
                            if (row < 0) {
                                row = 3;
                            }
                        }
                    }
                } else if (k == -4) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_move");
                    if (action == 0) {
                        col++;
                        if (col > 6) {
                            col = 0;
                            row++;
                            if (row > 3) {
                                row = 0;
                            }
                        }
                    }
                } else if (k == -7) {
                    // Unlike the craft pick, leaving keeps row and col.
                    GameCanvas.resources.playSound("win_select");
                    if (action == 0) {
                        mode = MODE_MENU;
                    } else if (action == 1) {
                        action = 0;
                    }
                }
                break;
            case MODE_INFO:
                // Closing returns to the mode stored in tier (2, 3 or 4) and clears tier so later
                // checks of tier do not see the old value.
                if (k == -5 || k == -7) {
                    inputReady = false;
                    GameCanvas.resources.playSound("win_select");
                    action = 0;
                    mode = tier;
                    tier = 0;
                } else if (k == 42) {
                    // '*' is a shortcut for the action of the screen the detail came from; it uses
                    // the slot still under the cursor.
                    inputReady = false;
                    GameCanvas.resources.playSound("win_select");
                    // From the sell grid it jumps into the same step that -5 would choose:
                    // quantity for ids 0..12, confirmation otherwise. It only works when column 2
                    // is 0.
                    if (tier == 2) {
                        if (CodeTables.rotorTable[row * 7 + col][2] == 0) {
                            if (CodeTables.rotorTable[row * 7 + col][1] >= 0 && CodeTables.rotorTable[row * 7 + col][1] <= 12) {
                                action = 2;
                            } else {
                                action = 1;
                            }
                            mode = tier;
                            tier = 0;
                        }
                    } else if (tier == 3) {
                        // From the craft pick the viewed slot becomes the equipment, skipping the
                        // menu. The slot had already passed the eligibility check before the menu
                        // offered the detail view.
                        selected = row * 7 + col;
                        action = 0;
                        mode = tier;
                        tier = 0;
                    } else if (tier == 4) {
                        // From the dismantle pick it goes straight to the result screen. tier
                        // stays 4 so that screen knows which operation it runs.
                        selected = row * 7 + col;
                        action = 0;
                        mode = MODE_RESULT;
                    }
                }
                break;
            case MODE_RESULT:
                // Result screen. tier 3 is crafting and tier 4 is dismantling. -5 moves from
                // confirmation (0) to the affordability check, then to the animation (2) that
                // update resolves. -5 on any outcome screen returns to the pick mode.
                if (k == -5) {
                    inputReady = false;
                    if (tier == 3) {
                        if (action == 0) {
                            // Starting a craft needs at least (upgrade count + 1) * 90 money units,
                            // the fee it takes, e.g. 270 at count 2. Otherwise action 1 shows the
                            // not-enough-money popup.
                            if (CodeTables.counterA < (CodeTables.rotorTable[selected][3] + 1) * 90) {
                                GameCanvas.resources.playSound("fail");
                                action = 1;
                            } else {
                                GameCanvas.resources.playSound("win_select");
                                action = 2;
                            }
                        } else if (action == 1 || action == 3 || action == 4) {
                            // Not enough money, success or breakage all end the same way: charm,
                            // equipment and powder are forgotten, the cursor goes to slot 0 and
                            // the craft pick starts over.
                            GameCanvas.resources.playSound("win_select");
                            pending = 99;
                            target = 126;
                            selected = 126;
                            row = 0;
                            col = 0;
                            action = 0;
                            mode = tier;
                            tier = 0;
                        }
                    } else if (tier == 4) {
                        // Dismantle uses the same stage numbers except success, which is 5.
                        if (action == 0) {
                            // Dismantling needs (upgrade count + 1) * 100. The charge itself is a
                            // flat 50, taken only on success.
                            if (CodeTables.counterA < (CodeTables.rotorTable[selected][3] + 1) * 100) {
                                GameCanvas.resources.playSound("fail");
                                action = 1;
                            } else {
                                GameCanvas.resources.playSound("win_select");
                                action = 2;
                            }
                        } else if (action == 1 || action == 4 || action == 5) {
                            GameCanvas.resources.playSound("win_select");
                            target = 126;
                            selected = 126;
                            choice = 0;
                            row = 0;
                            col = 0;
                            action = 0;
                            mode = tier;
                            tier = 0;
                        }
                    }
                } else if (k == -7) {
                    // Cancelling works at every stage except the running animation (2), so a roll
                    // that has started always reaches update's outcome.
                    if (action != 2) {
                        GameCanvas.resources.playSound("win_select");
                        pending = 99;
                        target = 126;
                        selected = 126;
                        choice = 0;
                        row = 0;
                        col = 0;
                        action = 0;
                        mode = tier;
                        tier = 0;
                    }
                }
                break;
        }
    }

    private void paintMenu(Graphics g) {
        // Three nested panels centred on blockIndexC and blockIndexD form the box. The highlight
        // bar moves down 20 px per action to sit behind the chosen entry.
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42, 120, 74, 1643533);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2, 120 - 4, 74 - 4, 9730649);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33, 112, 61, 14536121);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 45, CodeTables.blockIndexD - 22 + action * 20, 90, 19, 6256595);
        // Shop 12 labels its entries for crafting and dismantling; every other shop labels them
        // buy and sell.
        if (shopType == 12) {
            GameUtil.drawText(g, "制作装备", CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, (action == 0) ? 16777215 : 0);
            GameUtil.drawText(g, "拆解装备", CodeTables.blockIndexC, CodeTables.blockIndexD, 2, (action == 1) ? 16777215 : 0);
        } else {
            GameUtil.drawText(g, "购买", CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, (action == 0) ? 16777215 : 0);
            GameUtil.drawText(g, "出售", CodeTables.blockIndexC, CodeTables.blockIndexD, 2, (action == 1) ? 16777215 : 0);
        }
    }

    private void paintShopList(Graphics g) {
        // names and prices are only read for the paid list of shop 11. Each has 9 entries,
        // matching colCount 9 from setStock for that tab.
        paintFrame(g);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 1, CodeTables.blockIndexD - 97 + 42 + 2, (88 + 88 - 7 - 7) - 2, 89, 9730649);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 1, CodeTables.blockIndexD - 107 + 152, (88 + 88 - 7 - 7) - 2, 45, 1643533);
        String[] names = {"技术重值", "增加经验", "增加命中", "无敌", "下降率增加", "制作必成功", "制作武器粉", "装甲武器", "饰品制作粉"};
        String[] prices = {"<1000元>", "<5个200元>", "<5个100元>", "<5个100元>", "<5个200元>", "<5个200元>", "<10个100元>", "<10个100元>", "<10个100元>"};
        // Draws 4 visible lines. Line i shows item pageOffset + row + i and is highlighted when i
        // equals col.
        for (int i = 0; i < 4; i++) {
            if (i == col) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 13 - 5, CodeTables.blockIndexD - 97 + 42 + 6 + i * 21, 154, 20, 6256595);
            }
            if (shopType == 11 && action == 1) {
                GameUtil.drawText(g, names[i + row], CodeTables.blockIndexC - 88 + 7 + 8 + 1, CodeTables.blockIndexD - 97 + 42 + 8 + i * 21, 0, (i == col) ? 16777215 : 0);
                GameUtil.drawText(g, "(收费)", CodeTables.blockIndexC - 88 + 154, CodeTables.blockIndexD - 97 + 42 + 8 + i * 21, 1, (i == col) ? 16777215 : 0);
            } else {
                GameUtil.drawText(g, host.loadText("/text/it_name_" + (pageOffset + i + row) + ".txt"), CodeTables.blockIndexC - 95 + 16, CodeTables.blockIndexD - 97 + 42 + 8 + i * 21, 0, (i == col) ? 16777215 : 0);
                // weightTable column 7 is the price, shown in two units: the part above 100 first,
                // then the remainder. For example, 250 draws as 2 and 50, while 75 draws only as
                // 75.
                if ((CodeTables.weightTable[pageOffset + i + row][7] / 100) > 0) {
                    GameUtil.drawText(g, (CodeTables.weightTable[pageOffset + i + row][7] / 100) + "两 " + (CodeTables.weightTable[pageOffset + i + row][7] % 100) + "钱", CodeTables.blockIndexC - 88 + 154 + 5, CodeTables.blockIndexD - 97 + 42 + 8 + i * 21, 1, (i == col) ? 16777215 : 0);
                } else {
                    GameUtil.drawText(g, (CodeTables.weightTable[pageOffset + i + row][7] % 100) + "钱", CodeTables.blockIndexC - 88 + 154 + 5, CodeTables.blockIndexD - 97 + 42 + 8 + i * 21, 1, (i == col) ? 16777215 : 0);
                }
            }
        }
        // The scrollbar appears only when the tab has more than 4 items. Each scroll step moves
        // the thumb 80/(colCount - 3) px. For colCount 10 the step is 11, and the thumb is 80 -
        // 11*6 = 14 px tall.
        if (colCount > 4) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC + 75, CodeTables.blockIndexD - 97 + 42 + 6, 3, 82, 1643533);
            g.setColor(13636121);
            g.fillRect(CodeTables.blockIndexC + 75, CodeTables.blockIndexD - 97 + 42 + 6 + 1 + row * (80 / (colCount - 4 + 1)), 3, 80 - (80 / (colCount - 4 + 1)) * (colCount - 4));
        }
        // Describes the highlighted entry in the bottom strip. Paid entries 1..4 also show
        // buttonSprites[entry - 1], and paid entry 0 has fixed text. Stock items show their level
        // when column 0 is above 0, plus their stats.
        if (shopType == 11 && action == 1) {
            GameUtil.drawText(g, prices[col + row], CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 155, 2, 16777215);
            if (col + row > 0 && col + row < 5) {
                GameUtil.drawImageAligned(g, game.buttonSprites[col + row - 1], CodeTables.blockIndexC + 60, CodeTables.blockIndexD - 97 + 155, 0);
            }
            if (col + row == 0) {
                GameUtil.drawText(g, "技能积分再分配", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 172, 2, 16777215);
            } else {
                GameUtil.drawText(g, describeItem((4 + col + row)), CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 172, 2, 16777215);
            }
        } else {
            if (CodeTables.weightTable[pageOffset + col + row][0] > 0) {
                GameUtil.drawText(g, "等级" + CodeTables.weightTable[pageOffset + col + row][0], CodeTables.blockIndexC - 88 + 7 + 10, CodeTables.blockIndexD - 107 + 155, 0, 16777215);
            }
            GameUtil.drawText(g, describeItem((pageOffset + col + row)), CodeTables.blockIndexC, CodeTables.blockIndexD - 104 + 172, 2, 16777215);
        }
        // Tab icons are 15 px slices of "ui/store_<shopType - 8>" taken at i*15. Shop 11 shows one
        // tab, the others five. The double rectangle around tab action marks the current one.
        for (int i = 0; i < (shopType == 11 ? 1 : 5); i++) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 3 + i * 19, CodeTables.blockIndexD - 97 + 6, 15, 18, 14536121);
            GameUtil.drawImageClipped(g, GameCanvas.loadImage("ui/store_" + (shopType - 8)), CodeTables.blockIndexC - 88 + 7 + 3 + i * 19, CodeTables.blockIndexD - 97 + 6 + 1, 15, 18 - 2, i * 15, 0);
        }
        g.setColor(3727393);
        g.drawRect(CodeTables.blockIndexC - 88 + 7 + 3 + action * 19, CodeTables.blockIndexD - 97 + 6, 14, 17);
        g.drawRect(CodeTables.blockIndexC - 88 + 7 + 3 - 1 + action * 19, CodeTables.blockIndexD - 97 + 6 + 1, 16, 15);
        // Every popup except the paid confirmation (4) shares the small three-panel box; subState
        // 4 draws its own larger box.
        if (subState != 0) {
            if (subState != 4) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42, 120, 74, 1643533);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2, 120 - 4, 74 - 4, 9730649);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33, 112, 61, 14536121);
            }
            if (subState == 1) {
                // The total is price × quantity, split like the list price. For example, price 150
                // and quantity 3 give 450, drawn as 4 and 50; the first part is skipped when it is
                // 0.
                short price = CodeTables.weightTable[pageOffset + col + row][7];
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 53 + 14, CodeTables.blockIndexD - 97 + 72 - 5, 42, 11, 1643533);
                if (price * quantity / 100 > 0) {
                    GameUtil.drawDigits(g, game.textBox.digitImages[3], price * quantity / 100, CodeTables.blockIndexC - 88 + 53 + 27, CodeTables.blockIndexD - 97 + 70 - 5 + 5, 3, 5, 0, 1);
                    GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 53 + 29, CodeTables.blockIndexD - 97 + 70 - 5 + 4, 6, 7, 19, 43);
                }
                GameUtil.drawDigits(g, game.textBox.digitImages[3], price * quantity % 100, CodeTables.blockIndexC - 88 + 53 + 29 + 16, CodeTables.blockIndexD - 97 + 70 - 5 + 5, 3, 5, 0, 1);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 53 + 29 + 18, CodeTables.blockIndexD - 97 + 70 - 5 + 4, 6, 7, 25, 43);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 50 + 60 * choice, CodeTables.blockIndexD + 8, 40, 20, 6256595);
                GameUtil.drawText(g, "确定购买?", CodeTables.blockIndexC, CodeTables.blockIndexD - 8 - 5, 2, 0);
                GameUtil.drawText(g, "是", CodeTables.blockIndexC - 20 - 10, CodeTables.blockIndexD + 10, 2, (choice == 0) ? 16777215 : 0);
                GameUtil.drawText(g, "否", CodeTables.blockIndexC + 20 + 10, CodeTables.blockIndexD + 10, 2, (choice == 1) ? 16777215 : 0);
            } else if (subState == 2) {
                // Rows match addTroops error codes 1..3 through choice - 1.
                String[][] tips = {{"超过了", "最大容量", ""}, {"存储空间", "不足", ""}, {"", "", "金钱不足"}};
                GameUtil.drawText(g, tips[choice - 1][0], CodeTables.blockIndexC, CodeTables.blockIndexD - 28, 2, 0);
                GameUtil.drawText(g, tips[choice - 1][1], CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
                GameUtil.drawText(g, tips[choice - 1][2], CodeTables.blockIndexC, CodeTables.blockIndexD - 15, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            } else if (subState == 3) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 60 + 49, CodeTables.blockIndexD - 14, 53, 18, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[3], CodeTables.blockIndexC - 60 + 49 + 1, CodeTables.blockIndexD - 14 + 2, 9, 14, 0, 0);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[3], CodeTables.blockIndexC - 60 + 49 + 43, CodeTables.blockIndexD - 14 + 2, 9, 14, 9, 0);
                GameUtil.drawText(g, "数量", CodeTables.blockIndexC - 60 + 14 - 2, CodeTables.blockIndexD - 12 - 1, 0, 0);
                GameUtil.drawText(g, quantity + "", CodeTables.blockIndexC - 60 + 49 + 26, CodeTables.blockIndexD - 12, 2, 16777215);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            } else if (subState == 4) {
                // The paid confirmation names the entry and its price from the same arrays, with
                // the yes/no cursor at choice.
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 80, CodeTables.blockIndexD - 62, 160, 154, 1643533);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 80 + 2, CodeTables.blockIndexD - 62 + 2, 160 - 4, 154 - 4, 9730649);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 80 + 2 + 2, CodeTables.blockIndexD - 53, 160 - 4 - 4, (154 - 4) - 9, 14536121);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 65, CodeTables.blockIndexD - 45, 130, 45, 6256595);
                GameUtil.drawText(g, names[col + row], CodeTables.blockIndexC, CodeTables.blockIndexD - 40, 2, 16777215);
                GameUtil.drawText(g, prices[col + row], CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, 16777215);
                GameUtil.drawText(g, "会收取您的费用", CodeTables.blockIndexC, CodeTables.blockIndexD + 5, 2, 0);
                GameUtil.drawText(g, "你确定要", CodeTables.blockIndexC, CodeTables.blockIndexD + 23, 2, 0);
                GameUtil.drawText(g, "购买吗?", CodeTables.blockIndexC, CodeTables.blockIndexD + 42, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 50 + 60 * choice, CodeTables.blockIndexD + 63, 40, 20, 10951454);
                GameUtil.drawText(g, "是", CodeTables.blockIndexC - 30, CodeTables.blockIndexD + 65, 2, (choice == 0) ? 16777215 : 0);
                GameUtil.drawText(g, "否", CodeTables.blockIndexC + 30, CodeTables.blockIndexD + 65, 2, (choice == 1) ? 16777215 : 0);
            } else if (subState == 5) {
                // The waiting message has no button, since no key leaves subState 5 and update
                // moves it on.
                GameUtil.drawText(g, "购买中", CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
            } else if (subState == 6) {
                GameUtil.drawText(g, "购买", CodeTables.blockIndexC, CodeTables.blockIndexD - 26, 2, 0);
                GameUtil.drawText(g, "成功.", CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            } else if (subState == 7) {
                GameUtil.drawText(g, "超过了一天内", CodeTables.blockIndexC, CodeTables.blockIndexD - 26, 2, 0);
                GameUtil.drawText(g, "购买限度.", CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            } else if (subState == 8) {
                GameUtil.drawText(g, "超过了月间", CodeTables.blockIndexC, CodeTables.blockIndexD - 26, 2, 0);
                GameUtil.drawText(g, "购买限度.", CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            } else if (subState == 9) {
                GameUtil.drawText(g, "联网状态", CodeTables.blockIndexC, CodeTables.blockIndexD - 26, 2, 0);
                GameUtil.drawText(g, "不圆滑.", CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            }
        }
    }

    private void paintItemGrid(Graphics g) {
        // Sell view: the banner, then the 4×7 grid at 21 px spacing, with the cursor cell in the
        // highlight colour.
        paintFrame(g);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 1, CodeTables.blockIndexD - 97 + 42 + 2, (88 + 88 - 7 - 7) - 2, 89, 9730649);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 1, CodeTables.blockIndexD - 97 + 152, (88 + 88 - 7 - 7) - 2, 45 - 7, 1643533);
        GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_6"), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 7 + 3 + j * 21, CodeTables.blockIndexD - 97 + 42 + 6 + i * 21, 16, 18, (j == col && i == row) ? 6256595 : 2563358);
                if (CodeTables.rotorTable[i * 7 + j][0] > 0) {
                    // weightTable column 8 picks the icon: /10 is the sheet in itemIcons and %10
                    // the 18 px column. For example, 23 uses sheet 2 at x 54.
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[i * 7 + j][1]][8] / 10], CodeTables.blockIndexC - 88 + 7 + 7 + 3 + j * 21 - 1, CodeTables.blockIndexD - 97 + 42 + 6 + i * 21, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[i * 7 + j][1]][8] % 10) * 18, 0);
                    // Slots with column 2 set to 1, the ones selling and crafting refuse, get a
                    // small marker.
                    if (CodeTables.rotorTable[i * 7 + j][2] == 1) {
                        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 17 - 1 + j * 21, CodeTables.blockIndexD - 97 + 42 + 6 + i * 21, 6, 7, 41, 14);
                    }
                    // Only ids 0..12 show a stack count, the same ids whose sale asks for a
                    // quantity.
                    if (CodeTables.rotorTable[i * 7 + j][1] >= 0 && CodeTables.rotorTable[i * 7 + j][1] <= 12) {
                        GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.rotorTable[i * 7 + j][0], CodeTables.blockIndexC - 88 + 17 + 17 - 1 + j * 21, (CodeTables.blockIndexD - 97 + 42 + 6 + i * 21) + 12, 3, 5, 0, 1);
                    }
                }
            }
        }
        // Two key-hint boxes drawn from fixed areas of uiImages[5].
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 3 + 3, CodeTables.blockIndexD - 97 + 136, 32, 14, 1643533);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 7 + 3 + 3) + 3, CodeTables.blockIndexD - 97 + 136 + 2, 10, 9, 46, 27);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], ((CodeTables.blockIndexC - 88 + 7 + 3 + 3) + 17) - 2, CodeTables.blockIndexD - 97 + 136 + 2, 16, 9, 0, 58);
        GameUtil.drawPanel(g, (CodeTables.blockIndexC - 88 + 7 + 3 + 3) + 102, CodeTables.blockIndexD - 97 + 136, 48, 14, 1643533);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], ((CodeTables.blockIndexC - 88 + 7 + 3 + 3) + 102) + 2, CodeTables.blockIndexD - 97 + 136 + 2, 10, 10, 36, 27);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (((CodeTables.blockIndexC - 88 + 7 + 3 + 3) + 102) + 16) - 2, CodeTables.blockIndexD - 97 + 136 + 2, 33, 9, 16, 58);
        // Name line for a non-empty cursor slot. The level and, when above 0, the upgrade count
        // from column 3 are appended only for items that have a level. Ids 5..8 also show
        // buttonSprites[type - 5].
        if (CodeTables.rotorTable[row * 7 + col][0] > 0) {
            int type;
            String s = "", s2 = "";
            if (CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][0] > 0) {
                s = " 等级" + CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][0];
                if (CodeTables.rotorTable[row * 7 + col][3] > 0) {
                    s2 = "(" + CodeTables.rotorTable[row * 7 + col][3] + ")";
                }
            }
            type = CodeTables.rotorTable[row * 7 + col][1];
            GameUtil.drawText(g, host.loadText("/text/it_name_" + type + ".txt") + s2 + s, CodeTables.blockIndexC - 88 + 7 + 3 + 7, CodeTables.blockIndexD - 97 + 155, 0, 16777215);
            if (type > 4 && type < 9) {
                GameUtil.drawImageAligned(g, game.buttonSprites[type - 5], CodeTables.blockIndexC + 60, CodeTables.blockIndexD - 97 + 155, 0);
            }
            GameUtil.drawText(g, host.describeItem((row * 7 + col), 3), CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 172, 2, 16777215);
        }
        // Sell popups, drawn over the grid.
        if (action != 0) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42, 120, 74, 1643533);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2, 120 - 4, 74 - 4, 9730649);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33, 112, 61, 14536121);
            if (action == 1) {
                // Selling pays half the list price, rounded down by integer division; for example,
                // a list price of 75 gives 37 per item.
                int price = CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][7] / 2;
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 53 + 14, CodeTables.blockIndexD - 97 + 72 - 5, 42, 11, 1643533);
                if (price * quantity / 100 > 0) {
                    GameUtil.drawDigits(g, game.textBox.digitImages[3], price * quantity / 100, CodeTables.blockIndexC - 88 + 53 + 27, CodeTables.blockIndexD - 97 + 70 - 5 + 5, 3, 5, 0, 1);
                    GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 53 + 29, CodeTables.blockIndexD - 97 + 70 - 5 + 4, 6, 7, 19, 43);
                }
                GameUtil.drawDigits(g, game.textBox.digitImages[3], price * quantity % 100, CodeTables.blockIndexC - 88 + 53 + 29 + 16, CodeTables.blockIndexD - 97 + 70 - 5 + 5, 3, 5, 0, 1);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 53 + 29 + 18, CodeTables.blockIndexD - 97 + 70 - 5 + 4, 6, 7, 25, 43);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 50 + 60 * subState, CodeTables.blockIndexD + 8, 40, 20, 6256595);
                GameUtil.drawText(g, "确定卖掉吗", CodeTables.blockIndexC, CodeTables.blockIndexD - 8 - 5, 2, 0);
                GameUtil.drawText(g, "是", CodeTables.blockIndexC - 30, CodeTables.blockIndexD + 10, 2, (subState == 0) ? 16777215 : 0);
                GameUtil.drawText(g, "否", CodeTables.blockIndexC + 30, CodeTables.blockIndexD + 10, 2, (subState == 1) ? 16777215 : 0);
            } else if (action == 2) {
                // The quantity popup shows quantity between two arrow images; the keys change it
                // in handleKey.
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 60 + 49, CodeTables.blockIndexD - 14, 53, 18, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[3], CodeTables.blockIndexC - 60 + 49 + 1, CodeTables.blockIndexD - 14 + 2, 9, 14, 0, 0);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[3], CodeTables.blockIndexC - 60 + 49 + 43, CodeTables.blockIndexD - 14 + 2, 9, 14, 9, 0);
                GameUtil.drawText(g, "数量", CodeTables.blockIndexC - 60 + 14 - 2, CodeTables.blockIndexD - 12 - 1, 0, 0);
                GameUtil.drawText(g, quantity + "", CodeTables.blockIndexC - 60 + 49 + 26, CodeTables.blockIndexD - 12, 2, 16777215);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
            }
        }
    }

    private void paintCraftView(Graphics g) {
        paintFrame(g);
        // Craft mode draws an extra strip under the banner for the step prompt.
        if (mode == 3) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 32, 166, 7, 14536121);
        }
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 1, CodeTables.blockIndexD - 97 + 42 + 2 + 31, (88 + 88 - 7 - 7) - 2, 89, 9730649);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 90 + 10, CodeTables.blockIndexD - 97 + 169, (88 + 88 - 7 - 7) - 2, 21, 1643533);
        // The banner image is store_4 when crafting and store_5 when dismantling, the same images
        // the detail view uses for tiers 3 and 4.
        GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_" + (mode + 1)), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
        if (mode == 3) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5 + 5, CodeTables.blockIndexD - 97 + 25 + 8, 156, 18, 0);
            // The prompt follows the pick step: choose equipment while selected is 126, choose
            // powder while only target is 126.
            if (selected == 126) {
                GameUtil.drawText(g, "选择要制作的装备", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 34, 2, 16777215);
            } else if (target == 126) {
                GameUtil.drawText(g, "选择制作粉末", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 34, 2, 16777215);
            }
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 17 + 39 - 5, CodeTables.blockIndexD - 97 + 44 + 7, 20, 22, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 18 + 39 - 5, CodeTables.blockIndexD - 97 + 45 + 7, 18, 20, 12562847);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 19 + 39 - 5, CodeTables.blockIndexD - 97 + 46 + 7, 16, 18, 2563358);
            // Left box shows the chosen equipment icon; the right box, after the plus sign, shows
            // the charm.
            if (selected != 126) {
                GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[selected][1]][8] / 10], CodeTables.blockIndexC - 88 + 19 + 39 - 5, CodeTables.blockIndexD - 97 + 46 + 7, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[selected][1]][8] % 10) * 18, 0);
            }
            g.setColor(1643533);
            g.fillRect(CodeTables.blockIndexC - 88 + 48 + 39, CodeTables.blockIndexD - 97 + 51 + 7, 2, 8);
            g.fillRect(CodeTables.blockIndexC - 88 + 45 + 39, CodeTables.blockIndexD - 97 + 54 + 7, 8, 2);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 61 + 39 + 5, CodeTables.blockIndexD - 97 + 44 + 7, 20, 22, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 62 + 39 + 5, CodeTables.blockIndexD - 97 + 45 + 7, 18, 20, 13636121);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 63 + 39 + 5, CodeTables.blockIndexD - 97 + 46 + 7, 16, 18, 2563358);
            if (pending != 99) {
                GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[pending][1]][8] / 10], CodeTables.blockIndexC - 88 + 63 + 39 + 5, CodeTables.blockIndexD - 97 + 46 + 7, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[pending][1]][8] % 10) * 18, 0);
            }
        } else {
            // Dismantle mode replaces the two boxes with a fixed two-line notice.
            GameUtil.drawText(g, "拆解装备不能", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 40 - 2, 2, 0);
            GameUtil.drawText(g, "拿回用过的粉末", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 40 + 15 + 1, 2, 0);
        }
        // Same grid as the sell view, moved down 31 px (y offset 79 instead of 48) to make room
        // for the boxes above.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 7 + 3 + j * 21, CodeTables.blockIndexD - 97 + 79 + i * 21, 16, 18, (j == col && i == row) ? 6256595 : 2563358);
                if (CodeTables.rotorTable[i * 7 + j][0] > 0) {
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[i * 7 + j][1]][8] / 10], CodeTables.blockIndexC - 88 + 7 + 7 + 3 + j * 21 - 1, CodeTables.blockIndexD - 97 + 79 + i * 21, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[i * 7 + j][1]][8] % 10) * 18, 0);
                    if (CodeTables.rotorTable[i * 7 + j][2] == 1) {
                        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 17 - 1 + j * 21, CodeTables.blockIndexD - 97 + 79 + i * 21, 6, 7, 41, 14);
                    }
                    if (CodeTables.rotorTable[i * 7 + j][1] >= 0 && CodeTables.rotorTable[i * 7 + j][1] <= 12) {
                        GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.rotorTable[i * 7 + j][0], CodeTables.blockIndexC - 88 + 17 + 17 - 1 + j * 21, (CodeTables.blockIndexD - 97 + 79 + i * 21) + 12, 3, 5, 0, 1);
                    }
                }
            }
        }
        // The name line uses the same rule as paintItemGrid but sits 17 px lower.
        if (CodeTables.rotorTable[row * 7 + col][0] > 0) {
            String s = "", s2 = "";
            if (CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][0] > 0) {
                s = " 等级" + CodeTables.weightTable[CodeTables.rotorTable[row * 7 + col][1]][0];
                if (CodeTables.rotorTable[row * 7 + col][3] > 0) {
                    s2 = "(" + CodeTables.rotorTable[row * 7 + col][3] + ")";
                }
            }
            int type = CodeTables.rotorTable[row * 7 + col][1];
            GameUtil.drawText(g, host.loadText("/text/it_name_" + type + ".txt") + s2 + s, CodeTables.blockIndexC - 88 + 7 + 3 + 7, CodeTables.blockIndexD - 97 + 155 + 17, 0, 16777215);
        }
        // The choose-or-inspect menu; its highlight moves 20 px with subState.
        if (action == 1) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42, 120, 74, 1643533);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2, 120 - 4, 74 - 4, 9730649);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33, 112, 61, 14536121);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 45, CodeTables.blockIndexD - 22 + subState * 20, 90, 22, 6256595);
            GameUtil.drawText(g, "选择装备", CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, (subState == 0) ? 16777215 : 0);
            GameUtil.drawText(g, "仔细查看", CodeTables.blockIndexC, CodeTables.blockIndexD, 2, (subState == 1) ? 16777215 : 0);
        } else if (action == 2) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42, 120, 74, 1643533);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2, 120 - 4, 74 - 4, 9730649);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33, 112, 61, 14536121);
            // Row 0 gives the powder count needed, column 3 + 1, the same figure handleKey
            // compares with the stack. Row 1 asks for a matching powder.
            String[][] msgs = {{"需要", CodeTables.rotorTable[selected][3] + 1 + "个制作粉末."}, {"请选择相应的", "制作粉末"}};
            GameUtil.drawText(g, msgs[choice][0], CodeTables.blockIndexC, CodeTables.blockIndexD - 26, 2, 0);
            GameUtil.drawText(g, msgs[choice][1], CodeTables.blockIndexC, CodeTables.blockIndexD - 8, 2, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
        }
    }

    private void paintItemDetail(Graphics g) {
        // Shows the slot under the cursor, so the cursor must not move between opening and drawing
        // this view.
        paintFrame(g);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 37, 166, 153, 14536121);
        g.setColor(9730649);
        g.drawLine(CodeTables.blockIndexC - 88 + 7 + 2, CodeTables.blockIndexD - 97 + 42 + 22 + 1, CodeTables.blockIndexC - 88 + 7 + 2 + 157, CodeTables.blockIndexD - 97 + 42 + 22 + 1);
        g.fillRect(CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 42 + 22, 3, 3);
        g.fillRect(CodeTables.blockIndexC - 88 + 168, CodeTables.blockIndexD - 97 + 42 + 22, 3, 3);
        g.drawLine(CodeTables.blockIndexC - 88 + 7 + 2, CodeTables.blockIndexD - 97 + 42 + 108 + 21 + 1, CodeTables.blockIndexC - 88 + 7 + 2 + 157, CodeTables.blockIndexD - 97 + 42 + 108 + 21 + 1);
        g.fillRect(CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 171, 3, 3);
        g.fillRect(CodeTables.blockIndexC - 88 + 168, CodeTables.blockIndexD - 97 + 171, 3, 3);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 7, CodeTables.blockIndexD - 97 + 43, 16, 18, 9730649);
        int type = 0, itemType = 0;
        String etc = "";
        itemType = CodeTables.rotorTable[row * 7 + col][1];
        GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[itemType][8] / 10], CodeTables.blockIndexC - 88 + 13, CodeTables.blockIndexD - 97 + 43, 18, 18, (CodeTables.weightTable[itemType][8] % 10) * 18, 0);
        // Ids 0..12 show their stack count. Of those, ids 5..9 use the wrapped "item_d_" text and
        // a coloured label; the rest use "item_<id>".
        if (itemType >= 0 && itemType <= 12) {
            GameUtil.drawText(g, "x " + CodeTables.rotorTable[row * 7 + col][0], CodeTables.blockIndexC - 88 + 13 + 18 + 3, CodeTables.blockIndexD - 97 + 47, 0, 0);
            if (itemType < 5 || itemType > 9) {
                GameUtil.drawText(g, host.loadText("/text/item_" + itemType + ".txt"), CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 75 + 20, 2, 0);
            } else {
                GameUtil.drawText(g, "(收费项目)", CodeTables.blockIndexC - 88 + 20, CodeTables.blockIndexD - 97 + 72, 0, 10951454);
                GameUtil.drawWrappedText(g, host.loadText("/text/item_d_" + itemType + ".txt"), CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 92, 2, 0, 14);
            }
        } else {
            // Equipment shows its upgrade count and a stat list instead.
            if (CodeTables.rotorTable[row * 7 + col][3] > 0) {
                etc = "(" + CodeTables.rotorTable[row * 7 + col][3] + ")";
            }
            String suffix = "";
            int offset = 0, j = 0, k = 0;
            // Stat i (1..6) is base weightTable column i plus this slot's bonus in rotorTable
            // column 3 + i; stats where both are 0 are skipped. For example, base 12 with bonus 3
            // shows 15. Two stats fit per line at 70 px spacing, then the next line starts 20 px
            // lower.
            for (int i = 1; i < 7; i++) {
                if (CodeTables.weightTable[itemType][i] > 0 || CodeTables.rotorTable[row * 7 + col][3 + i] > 0) {
                    int val = CodeTables.weightTable[itemType][i] + CodeTables.rotorTable[row * 7 + col][3 + i];
                    switch (i) {
                        case 1:
                            suffix = "攻";
                            break;
                        case 2:
                            suffix = "命中";
                            break;
                        case 3:
                            suffix = "致命";
                            break;
                        case 4:
                            suffix = "防";
                            break;
                        case 5:
                            suffix = "体";
                            break;
                        case 6:
                            suffix = "行动";
                            break;
                    }
                    GameUtil.drawText(g, suffix + val, CodeTables.blockIndexC - 88 + 17 + 8 + j * 70, CodeTables.blockIndexD - 97 + 71 + k * 20, 0, 0);
                    j++;
                    if (j > 1) {
                        j = 0;
                        k++;
                    }
                }
            }
        }
        // Level badge, drawn only when the item has a nonzero level.
        if (CodeTables.weightTable[itemType][0] != 0) {
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 36, CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2, 23, 7, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 36 + 3, CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2 + 1, 7, 5, 42, 37);
            GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.weightTable[itemType][0], CodeTables.blockIndexC - 88 + 36 + 19, (CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2) + 1, 3, 5, 0, 1);
        }
        GameUtil.drawText(g, host.loadText("/text/it_name_" + itemType + ".txt") + etc, CodeTables.blockIndexC - 88 + 36 + 30, CodeTables.blockIndexD - 97 + 47, 0, 0);
        // Banner and key hints match the screen to return to. For the sell grid, the extra hint
        // appears only when column 2 is 0, the same condition the '*' shortcut checks.
        if (tier == 2) {
            GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_6"), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
            if (CodeTables.rotorTable[row * 7 + col][2] == 0) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5 + 5, CodeTables.blockIndexD - 97 + 175, 32, 14, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2, CodeTables.blockIndexD - 97 + 175 + 2, 10, 9, 46, 27);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2 + 10 + 2, CodeTables.blockIndexD - 97 + 175 + 2, 16, 8, 50, 15);
            }
        } else if (tier == 3) {
            GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_4"), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5 + 5, CodeTables.blockIndexD - 97 + 175, 32, 14, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2, CodeTables.blockIndexD - 97 + 175 + 2, 10, 9, 46, 27);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2 + 10 + 2, CodeTables.blockIndexD - 97 + 175 + 2, 14, 9, 49, 45);
        } else if (tier == 4) {
            GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_5"), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5 + 5, CodeTables.blockIndexD - 97 + 175, 32, 14, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2, CodeTables.blockIndexD - 97 + 175 + 2, 10, 9, 46, 27);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], (CodeTables.blockIndexC - 88 + 5 + 5) + 2 + 10 + 2, CodeTables.blockIndexD - 97 + 175 + 2, 14, 9, 49, 45);
        }
        // Every detail view has the close hint, since -5 and -7 both return.
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD - 97 + 175, 21, 13, 1643533);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD - 97 + 175 + 1, 17, 11, 19, 22);
    }

    private void paintCraftResult(Graphics g) {
        paintFrame(g);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 37, 166, 153, 14536121);
        // The banner image is store_4 or store_5 for tier 3 or 4, as in the pick views.
        GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/store_" + (tier + 1)), CodeTables.blockIndexC - 88 + 55, CodeTables.blockIndexD - 97 + 7, 2);
        g.setColor(9730649);
        g.drawLine(CodeTables.blockIndexC - 88 + 7 + 2, CodeTables.blockIndexD - 97 + 42 + 22 + 1, CodeTables.blockIndexC - 88 + 7 + 2 + 157, CodeTables.blockIndexD - 97 + 42 + 22 + 1);
        g.fillRect(CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 42 + 22, 3, 3);
        g.fillRect(CodeTables.blockIndexC - 88 + 168, CodeTables.blockIndexD - 97 + 42 + 22, 3, 3);
        g.drawLine(CodeTables.blockIndexC - 88 + 7 + 2, CodeTables.blockIndexD - 97 + 127, CodeTables.blockIndexC - 88 + 7 + 2 + 157, CodeTables.blockIndexD - 97 + 127);
        g.fillRect(CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 42 + 85 - 1, 3, 3);
        g.fillRect(CodeTables.blockIndexC - 88 + 168, CodeTables.blockIndexD - 97 + 42 + 85 - 1, 3, 3);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 7 + 7, CodeTables.blockIndexD - 97 + 43, 16, 18, 9730649);
        // Skipped after breakage (4) and dismantle success (5), because in both cases attemptCraft
        // or attemptDismantle has already removed the equipment slot. After a craft success the
        // item is shown with its new stats.
        if (action != 4 && action != 5) {
            String etc = "", suffix = "";
            int itemType = CodeTables.rotorTable[selected][1];
            GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[itemType][8] / 10], CodeTables.blockIndexC - 88 + 13, CodeTables.blockIndexD - 97 + 43, 18, 18, (CodeTables.weightTable[itemType][8] % 10) * 18, 0);
            if (CodeTables.weightTable[itemType][0] != 0) {
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 36, CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2, 23, 7, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 36 + 3, CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2 + 1, 7, 5, 42, 37);
                GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.weightTable[itemType][0], CodeTables.blockIndexC - 88 + 36 + 19, (CodeTables.blockIndexD - 97 + 42 + 6 - 3 + 1 - 1 + 2) + 1, 3, 5, 0, 1);
            }
            if (CodeTables.rotorTable[selected][3] > 0) {
                etc = "(" + CodeTables.rotorTable[selected][3] + ")";
            }
            GameUtil.drawText(g, host.loadText("/text/it_name_" + itemType + ".txt") + etc, CodeTables.blockIndexC - 88 + 36 + 30, CodeTables.blockIndexD - 97 + 47 - 3, 0, 0);
            // Same stat layout as the detail view, read from the selected slot.
            int offset = 0, j = 0, k = 0;
            for (int i = 1; i < 7; i++) {
                if (CodeTables.weightTable[itemType][i] > 0 || CodeTables.rotorTable[selected][3 + i] > 0) {
                    int val = CodeTables.weightTable[itemType][i] + CodeTables.rotorTable[selected][3 + i];
                    switch (i) {
                        case 1:
                            suffix = "攻";
                            break;
                        case 2:
                            suffix = "命中";
                            break;
                        case 3:
                            suffix = "致命";
                            break;
                        case 4:
                            suffix = "防";
                            break;
                        case 5:
                            suffix = "体";
                            break;
                        case 6:
                            suffix = "行动";
                            break;
                    }
                    GameUtil.drawText(g, suffix + val, CodeTables.blockIndexC - 88 + 17 + 8 + j * 70, CodeTables.blockIndexD - 97 + 71 + k * 20, 0, 0);
                    j++;
                    if (j > 1) {
                        j = 0;
                        k++;
                    }
                }
            }
        }
        if (action == 0) {
            if (tier == 3) {
                // The charm icon appears only when one was chosen.
                if (pending != 99) {
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[pending][1]][8] / 10], CodeTables.blockIndexC + 88 - 25, CodeTables.blockIndexD - 97 + 43, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[pending][1]][8] % 10) * 18, 0);
                }
                GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[CodeTables.rotorTable[target][1]][8] / 10], CodeTables.blockIndexC - 88 + 13 + 66, CodeTables.blockIndexD - 97 + 132, 18, 18, (CodeTables.weightTable[CodeTables.rotorTable[target][1]][8] % 10) * 18, 0);
                // Shows the number of powders used, upgrade count + 1, the same amount
                // attemptCraft removes.
                GameUtil.drawText(g, (CodeTables.rotorTable[selected][3] + 1) + "个消耗", CodeTables.blockIndexC - 88 + 13 + 66 + 21, CodeTables.blockIndexD - 97 + 132 + 3, 0, 0);
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 13, CodeTables.blockIndexD - 97 + 136, 56, 11, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 14, CodeTables.blockIndexD - 97 + 136 + 4, 6, 6, 44, 21);
                // The fee is (count + 1) * 90. The upper part is drawn only from 100 up, so count
                // 0 shows just 90, and count 1 (180) shows 1 and 80.
                if ((CodeTables.rotorTable[selected][3] + 1) * 90 > 99) {
                    GameUtil.drawDigits(g, game.textBox.digitImages[3], (CodeTables.rotorTable[selected][3] + 1) * 90 / 100, CodeTables.blockIndexC - 88 + 14 + 27, CodeTables.blockIndexD - 97 + 136 + 3, 3, 5, 0, 1);
                    GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 14 + 29, CodeTables.blockIndexD - 97 + 136 + 2, 6, 7, 19, 43);
                }
                GameUtil.drawDigits(g, game.textBox.digitImages[3], (CodeTables.rotorTable[selected][3] + 1) * 90 % 100, CodeTables.blockIndexC - 88 + 14 + 29 + 16, CodeTables.blockIndexD - 97 + 136 + 3, 3, 5, 0, 1);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 14 + 29 + 18, CodeTables.blockIndexD - 97 + 136 + 2, 6, 7, 25, 43);
                GameUtil.drawText(g, "确定要制作装备？？", CodeTables.blockIndexC, (CodeTables.blockIndexD - 97 + 132) + 17 + 8, 2, 0);
            } else {
                // Dismantle always shows 50, the amount attemptDismantle deducts on success.
                GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5 + 8, CodeTables.blockIndexD - 97 + 136, 56, 11, 1643533);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 14, CodeTables.blockIndexD - 97 + 136 + 4, 6, 6, 44, 21);
                GameUtil.drawDigits(g, game.textBox.digitImages[3], 50, CodeTables.blockIndexC - 88 + 14 + 29 + 16, CodeTables.blockIndexD - 97 + 136 + 3, 3, 5, 0, 1);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 14 + 29 + 18, CodeTables.blockIndexD - 97 + 136 + 2, 6, 7, 25, 43);
                GameUtil.drawText(g, "确定要拆解装备？", CodeTables.blockIndexC, (CodeTables.blockIndexD - 97 + 132) + 17 + 8, 2, 0);
            }
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD - 97 + 175, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD - 97 + 175 + 1, 17, 11, 19, 22);
        } else if (action == 1) {
            // Not-enough-money popup, drawn 50 px lower than the usual box so the item above stays
            // visible.
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 60, CodeTables.blockIndexD - 42 + 50, 120, 74, 1643533);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 58, CodeTables.blockIndexD - 42 + 2 + 50, 120 - 4, 74 - 4, 9730649);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 56, CodeTables.blockIndexD - 33 + 50, 112, 61, 14536121);
            GameUtil.drawText(g, "费用", CodeTables.blockIndexC, CodeTables.blockIndexD - 26 + 50, 2, 0);
            GameUtil.drawText(g, "不够.", CodeTables.blockIndexC, CodeTables.blockIndexD - 8 + 50, 2, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14 + 50, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD + 15 + 50, 17, 11, 19, 22);
        } else if (action == 2) {
            // Running stage, redrawn each frame while update advances tick.
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 70, CodeTables.blockIndexD - 42, 140, 84, 1643533);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 70 + 2, CodeTables.blockIndexD - 42 + 2, 140 - 4, 84 - 4, 9730649);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 70 + 4, CodeTables.blockIndexD - 33, 140 - 4 - 4, (84 - 4) - 9, 14536121);
            if (tier == 3) {
                GameUtil.drawText(g, "制作中..", CodeTables.blockIndexC - 66 + 40, CodeTables.blockIndexD - 33 + 20, 2, 0);
            } else if (tier == 4) {
                GameUtil.drawText(g, "拆解中..", CodeTables.blockIndexC - 66 + 40, CodeTables.blockIndexD - 33 + 20, 2, 0);
            }
            g.setColor(0);
            g.fillRect(CodeTables.blockIndexC - 66 + 13, CodeTables.blockIndexD - 33 + 40, 50 + 5, 8);
            g.setColor(10885661);
            // The bar grows with tick. For example, tick 10 gives 53*10/20 = 26 px and tick 20
            // gives the full 53.
            g.fillRect(CodeTables.blockIndexC - 65 + 13, CodeTables.blockIndexD - 32 + 40, (50 + 3) * tick / 20, 8 - 2);
            GameUtil.drawImageAligned(g, GameCanvas.loadImage("ui/temp_1"), CodeTables.blockIndexC + 29, CodeTables.blockIndexD - 33 + 44, 2);
            // The sprite uses frame 13 on ticks divisible by 4 and frame 12 otherwise.
            GameUtil.drawImageAligned(g, (tick % 4 == 0) ? (game.spriteSheets[1][13]) : game.spriteSheets[1][12], CodeTables.blockIndexC + 38, CodeTables.blockIndexD - 33 + 14, 2);
        } else if (action == 3) {
            // Craft success text; the upgraded stats are already drawn above.
            GameUtil.drawText(g, "制作成功", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132, 2, 0);
            GameUtil.drawText(g, "装备升级", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 3 + 17, 2, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD - 97 + 175, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD - 97 + 175 + 1, 17, 11, 19, 22);
        } else if (action == 4) {
            // Failure wording depends on tier.
            if (tier == 3) {
                GameUtil.drawText(g, "制作失败", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132, 2, 0);
                GameUtil.drawText(g, "装备破损", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 20, 2, 0);
            } else {
                GameUtil.drawText(g, "拆解失败", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132, 2, 0);
                GameUtil.drawText(g, "装备破损", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 20, 2, 0);
            }
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD - 97 + 175, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD - 97 + 175 + 1, 17, 11, 19, 22);
        } else if (action == 5) {
            // target holds the powder item id (10, 11 or 12) chosen by attemptDismantle, and
            // choice holds how many were added.
            switch (target) {
                case 10:
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[target][8] / 10], CodeTables.blockIndexC - 88 + 5 + 8, CodeTables.blockIndexD - 55, 18, 18, (CodeTables.weightTable[target][8] % 10) * 18, 0);
                    GameUtil.drawText(g, "获得" + choice + "个武器制炼粉", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 1, 2, 0);
                    break;
                case 11:
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[target][8] / 10], CodeTables.blockIndexC - 88 + 5 + 8, CodeTables.blockIndexD - 55, 18, 18, (CodeTables.weightTable[target][8] % 10) * 18, 0);
                    GameUtil.drawText(g, "获得" + choice + "个防具锻造粉", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 1, 2, 0);
                    break;
                case 12:
                    GameUtil.drawImageClipped(g, game.textBox.itemIcons[CodeTables.weightTable[target][8] / 10], CodeTables.blockIndexC - 88 + 5 + 8, CodeTables.blockIndexD - 55, 18, 18, (CodeTables.weightTable[target][8] % 10) * 18, 0);
                    GameUtil.drawText(g, "获得" + choice + "个饰物锻造粉", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 1, 2, 0);
                    break;
            }
            GameUtil.drawText(g, "装备拆解成功", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 132 + 20, 2, 0);
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD - 97 + 175, 21, 13, 1643533);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 10 + 2, CodeTables.blockIndexD - 97 + 175 + 1, 17, 11, 19, 22);
        }
    }

    private void paintFrame(Graphics g) {
        // Shared window frame: title tab, body panels and the money readout top right.
        g.setColor(1643533);
        g.fillRoundRect(CodeTables.blockIndexC - 88, CodeTables.blockIndexD - 97, 176, 194, 8, 8);
        g.setColor(14536121);
        g.fillRoundRect(CodeTables.blockIndexC - 88 + 2, CodeTables.blockIndexD - 97 + 2, 107, 24 + 2, 8, 8);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 2 + 1, CodeTables.blockIndexD - 97 + 2 + 17, 170, 9, 14536121);
        g.setColor(10781788);
        g.fillRoundRect(CodeTables.blockIndexC - 88 + 2 + 2, CodeTables.blockIndexD - 97 + 2 + 2, 103, 22, 8, 8);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 2 + 3, CodeTables.blockIndexD - 97 + 2 + 19, 166, 5, 10781788);
        g.setColor(9730649);
        g.fillRoundRect(CodeTables.blockIndexC - 88 + 2, CodeTables.blockIndexD - 97 + 169, 172, 23, 8, 8);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 2 + 1, CodeTables.blockIndexD - 97 + 29 + 2, 170, 170 - 16, 9730649);
        GameUtil.drawPanel(g, CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 39 - 2, 166, 153, 14536121);
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 116, CodeTables.blockIndexD - 97 + 2 + 9, 6, 6, 44, 21);
        // Money is shown as counterA / 100 and counterA % 100. For example, 12345 shows 123 and
        // 45. Above 9999999 both parts show fixed maximums instead.
        if (CodeTables.counterA > 9999999) {
            GameUtil.drawDigits(g, game.textBox.digitImages[3], 99999, CodeTables.blockIndexC - 88 + 116 + 27, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
            GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 116 + 29, CodeTables.blockIndexD - 97 + 9, 6, 7, 19, 43);
            GameUtil.drawDigits(g, game.textBox.digitImages[3], 99, CodeTables.blockIndexC - 88 + 116 + 29 + 16, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
        } else {
            // The upper part is skipped below 100.
            if (CodeTables.counterA > 99) {
                GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.counterA / 100, CodeTables.blockIndexC - 88 + 116 + 27, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
                GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 116 + 29, CodeTables.blockIndexD - 97 + 9, 6, 7, 19, 43);
            }
            GameUtil.drawDigits(g, game.textBox.digitImages[3], CodeTables.counterA % 100, CodeTables.blockIndexC - 88 + 116 + 29 + 16, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
        }
        GameUtil.drawImageClipped(g, game.textBox.uiImages[5], CodeTables.blockIndexC - 88 + 116 + 29 + 18, CodeTables.blockIndexD - 97 + 9, 6, 7, 25, 43);
    }

    private void setStock(int pageId, int tab) {
        // Maps shop and tab to a contiguous weightTable range. Shop 9 covers ids 13..64 and shop
        // 10 covers 65..114, so the tabs line up with the powder classes 13..34, 35..64 and
        // 65..114 used in crafting. Tabs or shops not listed leave the previous range in place.
        switch (pageId) {
            // For example, tab 0 lists ids 13..24 and tab 1 ids 25..34.
            case 9:
                switch (tab) {
                    case 0:
                        pageOffset = 13;
                        colCount = 12;
                        break;
                    case 1:
                        pageOffset = 25;
                        colCount = 10;
                        break;
                    case 2:
                        pageOffset = 35;
                        colCount = 10;
                        break;
                    case 3:
                        pageOffset = 45;
                        colCount = 10;
                        break;
                    case 4:
                        pageOffset = 55;
                        colCount = 10;
                        break;
                }
                break;
            case 10:
                switch (tab) {
                    case 0:
                        pageOffset = 65;
                        colCount = 10;
                        break;
                    case 1:
                        pageOffset = 75;
                        colCount = 10;
                        break;
                    case 2:
                        pageOffset = 85;
                        colCount = 10;
                        break;
                    case 3:
                        pageOffset = 95;
                        colCount = 10;
                        break;
                    case 4:
                        pageOffset = 105;
                        colCount = 10;
                        break;
                }
                break;
            // The paid list starts at 0 and is drawn from the local names array, so pageOffset
            // only matters for tab 0, which reads item text and prices for ids 0..4.
            case 11:
                switch (tab) {
                    case 0:
                        pageOffset = 0;
                        colCount = 5;
                        break;
                    case 1:
                        pageOffset = 0;
                        colCount = 9;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private String describeItem(int itemId) {
        // Ids 0..12 get their text file; every other id gets its nonzero base stats as label plus
        // value, each followed by a space.
        String desc = "";
        int i;
        // Ids outside 0..12 are read straight from weightTable, so itemId must be a valid row.
        if (itemId < 0 || itemId > 12) {
            for (i = 1; i < 7; i++) {
                if (CodeTables.weightTable[itemId][i] > 0) {
                    short val = CodeTables.weightTable[itemId][i];
                    switch (i) {
                        case 1:
                            desc += "攻";
                            break;
                        case 2:
                            desc += "命中";
                            break;
                        case 3:
                            desc += "致命";
                            break;
                        case 4:
                            desc += "防";
                            break;
                        case 5:
                            desc += "体";
                            break;
                        case 6:
                            desc += "行动";
                            break;
                    }
                    desc += val + " ";
                }
            }
            return desc;
        }
        // Text items load "/text/item_<id>.txt", the same files paintItemDetail uses.
        return host.loadText("/text/item_" + itemId + ".txt");
    }

    private boolean attemptCraft() {
        // Called by update once the animation ends, with selected, target and pending set by the
        // craft pick. It returns whether the upgrade happened and changes money, stats and
        // inventory directly.
        boolean ok = false;
        // The fee is taken before the roll, so it is lost on failure too. It equals the amount the
        // result screen checked and showed.
        CodeTables.counterA -= (CodeTables.rotorTable[selected][3] + 1) * 90;
        int chance, gain;
        // Chance falls by 10 per upgrade, from 90 at count 0 to 10 at count 8, and stays at 10
        // after that.
        if (CodeTables.rotorTable[selected][3] > 8) {
            chance = 10;
        } else {
            chance = 90 - CodeTables.rotorTable[selected][3] * 10;
        }
        // A charm adds 20. For example, count 3 with a charm gives 60 + 20 = 80.
        if (pending != 99) {
            chance += 20;
        }
        // Succeeds when GameUtil.randomBelow(100) returns less than chance.
        if (GameUtil.randomBelow(100) < chance) {
            // Bonus columns 4..9 are the per-slot additions shown as stats 1..6. Weapon powder
            // (10) adds 3 to the first stat, and armour powder (11) adds 1 to the fourth.
            if (CodeTables.rotorTable[target][1] == 10) {
                CodeTables.rotorTable[selected][4] += 3;
            } else if (CodeTables.rotorTable[target][1] == 11) {
                CodeTables.rotorTable[selected][7]++;
            } else if (CodeTables.rotorTable[target][1] == 12) {
                // Accessory powder (12) picks one of columns 4..9 at random; the fifth stat gets
                // 5, the sixth gets 3 and the rest get 2.
                int r = 4 + GameUtil.randomBelow(6);
                gain = 0;
                switch (r) {
                    case 4:
                        gain = 2;
                        break;
                    case 5:
                        gain = 2;
                        break;
                    case 6:
                        gain = 2;
                        break;
                    case 7:
                        gain = 2;
                        break;
                    case 8:
                        gain = 5;
                        break;
                    case 9:
                        gain = 3;
                        break;
                }
                CodeTables.rotorTable[selected][r] += gain;
            }
            // The count is raised before the powder is removed, so removing the new count uses
            // exactly old count + 1 powders. For example, count 2 becomes 3 and 3 powders go.
            CodeTables.rotorTable[selected][3]++;
            // the selected slot moves up one when the powder stack before it is used up
            boolean adjust = false;
            if (CodeTables.rotorTable[target][0] - CodeTables.rotorTable[selected][3] < 1 && selected > target) {
                adjust = true;
            }
            // If the powder stack empties and the charm lies after it, the charm index moves up
            // one as well.
            if (CodeTables.rotorTable[target][0] - CodeTables.rotorTable[selected][3] < 1 && pending != 99 && pending > target) {
                pending--;
            }
            // removeItem is given the slot and the amount; the index adjustments around it assume
            // an emptied slot is closed up.
            game.textBox.removeItem(target, CodeTables.rotorTable[selected][3], false);
            if (adjust) {
                selected--;
            }
            ok = true;
        } else {
            // Failure consumes the same powders and then the equipment itself.
            boolean adjust = false;
            if (CodeTables.rotorTable[target][0] - (CodeTables.rotorTable[selected][3] + 1) < 1 && selected > target) {
                adjust = true;
            }
            if (CodeTables.rotorTable[target][0] - (CodeTables.rotorTable[selected][3] + 1) < 1 && pending != 99 && pending > target) {
                pending--;
            }
            // The count was not raised here, hence the + 1.
            game.textBox.removeItem(target, CodeTables.rotorTable[selected][3] + 1, false);
            if (adjust) {
                selected--;
            }
            // The equipment slot is removed after any shift caused by the powder, and the charm
            // index is moved past it in turn.
            game.textBox.removeItem(selected, 1, false);
            // update removes the charm at pending after this returns, so pending must point at its
            // final slot.
            if (pending != 99 && pending > selected) {
                pending--;
            }
        }
        // ok stays false unless the roll succeeded.
        return ok;
    }

    private boolean attemptDismantle() {
        // The odds and the yield rise with the item's level in weightTable column 0.
        boolean ok = false;
        // Below level 10 it succeeds 4 times in 10 and gives 1 powder. Below 20 it is 5 in 10 for
        // 2..3, below 30 it is 6 in 10 for 3..5, and otherwise 7 in 10 for 4..7. Each roll uses
        // GameUtil.randomBelow.
        if (CodeTables.weightTable[CodeTables.rotorTable[selected][1]][0] < 10) {
            if (GameUtil.randomBelow(10) < 4) {
                choice = 1;
                ok = true;
            }
        } else if (CodeTables.weightTable[CodeTables.rotorTable[selected][1]][0] < 20) {
            if (GameUtil.randomBelow(10) < 5) {
                choice = 2 + GameUtil.randomBelow(2);
                ok = true;
            }
        } else if (CodeTables.weightTable[CodeTables.rotorTable[selected][1]][0] < 30) {
            if (GameUtil.randomBelow(10) < 6) {
                choice = 3 + GameUtil.randomBelow(3);
                ok = true;
            }
        } else {
            if (GameUtil.randomBelow(10) < 7) {
                choice = 4 + GameUtil.randomBelow(4);
                ok = true;
            }
        }
        if (ok) {
            // The powder type follows the equipment id range, the same ranges crafting uses to
            // match powder to equipment.
            if (CodeTables.rotorTable[selected][1] >= 13 && CodeTables.rotorTable[selected][1] <= 34) {
                target = 10;
            } else if (CodeTables.rotorTable[selected][1] >= 35 && CodeTables.rotorTable[selected][1] <= 64) {
                target = 11;
            } else if (CodeTables.rotorTable[selected][1] >= 65 && CodeTables.rotorTable[selected][1] <= 114) {
                target = 12;
            }
            // The flat fee of 50 is taken only here, on success.
            CodeTables.counterA -= 50;
            // The equipment is removed before the powder is added, so addTroops sees the inventory
            // without it.
            game.textBox.removeItem(selected, 1, false);
            // choice carries the yield so paintCraftResult can show the amount received.
            CampaignScreen.addTroops(target, choice, false, false, null);
        } else {
            // Failure destroys the equipment without giving powder and without charging the fee.
            choice = 0;
            game.textBox.removeItem(selected, 1, false);
        }
        return ok;
    }
}
