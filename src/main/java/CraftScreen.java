/*
 * Runs one town shop screen as a key-driven state machine. screenState picks which paint method
 * draws and which key branch runs, while menuIndex, dialogState, choice and subState track the
 * dialog open inside that screen. Buying grants items through the town screen's recruitUnits, or
 * for paid entries through a PacketConnection that tick polls. Selling, crafting and dismantling
 * change the shared GameData.gridData inventory through hudPanel.removeItem. Crafting and
 * dismantling first store chosen slots in targetIndex, matId and sourceIndex, confirm the cost,
 * then let tick play a timed animation before craftEquipment or dismantleItem applies the outcome.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public class CraftScreen
{
  /**
   * Supplies music playback, resource loading (loadBytes, loadPng), the menu text restored on
   * exit, the sell-grid item sort and the per-slot description used by the sell list.
   */
  GameCanvas canvas;
  /**
   * Town screen that grants items through recruitUnits and owns hudPanel, which removes inventory
   * items and holds the number, icon and UI image strips drawn here; netImages and objImages are
   * also read from it.
   */
  TownScreen game;
  final short MODE_IDLE = 0;
  final short MODE_MENU = 1;
  final short MODE_FORGE = 2;
  final short MODE_DISMANTLE = 3;
  final short MODE_RESULT = 4;
  final short MODE_BUY = 5;
  final short MODE_SELL = 6;
  /**
   * Created only when a paid purchase is confirmed; tick reads its statusCode each frame while
   * dialogState is 5 and sets the field back to null once a nonzero status has been handled.
   */
  PacketConnection connection;
  /**
   * Top-level screen: 0 main menu, 1 buy list, 2 sell grid, 3 craft selection, 4 dismantle
   * selection, 5 item detail, 6 craft or dismantle confirmation, progress and result. paint and
   * handleKey both switch on it.
   */
  int screenState;
  /**
   * Screen to return to from the detail view (5) or the result view (6): 2 sell, 3 craft, 4
   * dismantle. Returning copies it into screenState first and then clears it, so that order must
   * be kept.
   */
  int subState;
  /**
   * Reused per screen: the highlighted main-menu entry, the shop tab in the buy list, and in the
   * sell, craft and result screens the step of the open dialog (0 means no dialog, browsing the
   * grid). In screen 6 it runs 0 confirm, 1 not enough money, 2 in progress, 3 craft success, 4
   * failure, 5 dismantle success.
   */
  int menuIndex;
  /**
   * In the buy list the highlighted line among four visible lines (0 to 3); in the 7-wide
   * inventory grids the slot column (0 to 6). The slot index is row * 7 + column.
   */
  int column;
  /**
   * In the buy list the scroll offset, so the highlighted item is itemBase + column + row; in the
   * grids the slot row (0 to 3).
   */
  int row;
  /**
   * Buy-list dialog: 0 none, 1 confirm with price, 2 error, 3 quantity entry, 4 paid-item confirm,
   * 5 waiting on the network, 6 to 9 network outcome messages. In the sell grid and in the craft
   * and dismantle submenus it instead holds the yes/no or two-entry highlight.
   */
  int dialogState;
  /**
   * Yes/no highlight (0 yes, 1 no) in buy confirm dialogs; after a failed recruitUnits it holds
   * the error code that picks the message; in craft hints it selects one of two hint texts; after
   * dismantling it holds the number of powders granted.
   */
  int choice;
  /**
   * Shop type given by the constructor: 12 shows craft and dismantle, any other value shows buy
   * and sell. loadShopRange knows item ranges only for 9, 10 and 11, and 11 gets single-tab
   * handling and the quantity dialog.
   */
  int shopId;
  /**
   * First item id of the current buy tab, set by loadShopRange; item names, prices and
   * descriptions are all read at itemBase plus the visible line and scroll offset.
   */
  int itemBase;
  /**
   * Number of items on the current buy tab; it bounds the scroll offset and sizes the scrollbar.
   */
  int itemCount;
  /**
   * Quantity in the buy and sell dialogs, kept between 1 and 99 when buying and between 1 and the
   * slot's stack count when selling, and reset to 1 whenever a dialog closes.
   */
  int buyAmount;
  // inventory slot of the equipment being worked on, 126 when none is chosen
  int targetIndex;
  // inventory slot (or item id after dismantling) of the powder, 126 when none is chosen
  int matId;
  /**
   * Frame counter for the craft/dismantle progress animation; tick advances it while screen 6
   * shows step 2, and paintWorkResult scales the progress bar and flips the sprite from it.
   */
  int animTick;
  // inventory slot of the success-boost item, 99 when none is chosen
  int sourceIndex;
  /**
   * Input gate: paint sets it to true, handleKey ignores every key while it is false and clears it
   * on most handled keys, so at most one such key is processed per painted frame.
   */
  boolean needsRedraw;

  /**
   * Starts on the main menu with no success-boost item chosen; targetIndex and matId keep Java's
   * default 0 until entering craft or dismantle sets them to 126.
   */
  public CraftScreen(TownScreen game, GameCanvas canvas, int type)
  {
    this.canvas = canvas;
    this.game = game;
    this.sourceIndex = 99;
    this.shopId = type;
    this.screenState = 0;
    this.needsRedraw = true;
  }

  /**
   * Per-frame update with two jobs: polling the pending network purchase in the buy list, and
   * driving the progress animation that ends in craftEquipment or dismantleItem. Other screens do
   * nothing here.
   */
  void tick()
  {
    // dialogState 5 is only entered right after a PacketConnection is created and a request sent,
    // so connection is non-null on the first poll.
    if ((this.screenState == 1) && (this.dialogState == 5))
    {
      if (this.connection.statusCode != 0)
      {
        // Status 19 delivers the purchase locally; 20, 21 and 99 show their own messages (dialogs
        // 7, 8, 9) without granting anything.
        if (this.connection.statusCode == 19)
        {
          // Entry 0 of the paid list resets skill points: inventory is cleared through
          // DrawUtil.clear and skillPoints becomes level - 1, so at level 10 the player gets 9
          // points to spend again.
          if (this.column + this.row == 0)
          {
            DrawUtil.clear(GameData.inventory);
            GameData.skillPoints = (byte)(GameData.level - 1);
          }
          else {
            // Paid entries 1 to 8 map to item ids 5 to 12, five of each for entries up to 5 and
            // ten beyond. For example entry 6 gives ten of item 10, and entry 3 gives five of item
            // 7.
            this.game.recruitUnits(4 + this.column + this.row, this.column + this.row <= 5 ? 5 : 10, false, false, null);
          }

          this.canvas.clearAudio();
          this.dialogState = 6;
        }
        else if (this.connection.statusCode == 20) {
          this.dialogState = 7;
        } else if (this.connection.statusCode == 21) {
          this.dialogState = 8;
        } else if (this.connection.statusCode == 99) {
          this.dialogState = 9;
        }

        // Releasing the connection once a status has been acted on ends the polling for this
        // purchase.
        this.connection = null;
      }
    }
    else if ((this.screenState == 6) && (this.menuIndex == 2)) {
      // Screen 6 with menuIndex 2 is the in-progress step set from the confirm dialog once coins
      // were found sufficient.
      this.animTick += 1;
      if (this.animTick % 2 == 0)
      {
        // The working sound restarts on every even tick, so it plays ten times (ticks 2 to 20)
        // before the result.
        this.canvas.music.playTrack("up_ing", false);
      }

      // The outcome fires on the 21st tick; resetting animTick first lets the next job start its
      // bar from zero.
      if (this.animTick > 20) {
        this.animTick = 0;
        if (this.subState == 3)
        {
          // craftEquipment deducts the cost and updates or destroys the equipment, and it also
          // shifts sourceIndex if removing slots moved the boost item down, so the removal below
          // hits the right slot.
          if (craftEquipment()) {
            this.menuIndex = 3;
            this.canvas.music.playTrack("up_ok", false);
          }
          else {
            this.menuIndex = 4;
            this.canvas.music.playTrack("boom", false);
          }

          // The boost item is used up whether crafting succeeded or failed, one unit from its
          // slot.
          if (this.sourceIndex != 99) {
            this.game.hudPanel.removeItem(this.sourceIndex, 1, false);
            this.sourceIndex = 99;
          }

          this.canvas.clearAudio();
        }
        else if (this.subState == 4)
        {
          // dismantleItem removes the equipment either way; on success it sets matId to the powder
          // id and choice to the count, which the result view then displays.
          if (dismantleItem()) {
            this.menuIndex = 5;
            this.canvas.music.playTrack("up_ok", false);
          }
          else {
            this.menuIndex = 4;
            this.canvas.music.playTrack("boom", false);
          }

          this.canvas.clearAudio();
        }
      }
    }
  }

  /**
   * Draws the current screen; screens 3 and 4 share paintCraftDetail, which branches on
   * screenState itself.
   */
  void paint(Graphics graphics)
  {
    switch (this.screenState)
    {
    case 0:
      paintMainMenu(graphics);
      break;
    case 1:
      paintBuyList(graphics);
      break;
    case 2:
      paintSellList(graphics);
      break;
    case 3:
    case 4:
      paintCraftDetail(graphics);
      break;
    case 5:
      paintItemInfo(graphics);
      break;
    case 6:
      paintWorkResult(graphics);
    }
    // Reopens the input gate only after a full frame has been drawn, pairing with the early return
    // in handleKey.
    this.needsRedraw = true;
  }

  /**
   * Routes a key code by screen. In the branches below, -5 confirms, -7 backs out, -1 and -2 move
   * up and down, -3 and -4 move left and right, 35 opens item detail and 42 sorts or acts from the
   * detail view.
   */
  void handleKey(int keyCode)
  {
    // A key that arrives before the previous key's frame has been painted is dropped, not queued.
    if (!this.needsRedraw) {
      return;
    }

    switch (this.screenState)
    {
    // Main menu: two entries, toggled by up or down and opened by confirm.
    case 0:
      if (keyCode == -5) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_select", false);
        // The crafting shop resets the selection markers so the craft and dismantle screens start
        // with nothing chosen; 126 and 99 are the 'none' values tested throughout.
        if (this.shopId == 12) {
          if (this.menuIndex == 0) {
            this.matId = 126;
            this.targetIndex = 126;
            this.sourceIndex = 99;
            this.screenState = 3;
          } else {
            if (this.menuIndex != 1)
              return;
            this.menuIndex = 0;
            this.matId = 126;
            this.targetIndex = 126;
            this.screenState = 4;
          }
        }
        else
        {
          // Buy starts on tab 0 with its item range loaded before the list is painted; sell needs
          // no range because it shows the player's own grid.
          if (this.menuIndex == 0) {
            loadShopRange(this.shopId, this.menuIndex);
            this.buyAmount = 1;
            this.screenState = 1;
          } else {
            if (this.menuIndex != 1)
              return;
            this.buyAmount = 1;
            this.menuIndex = 0;
            this.screenState = 2;
          }

        }

      }
      else if ((keyCode == -2) || (keyCode == -1)) {
        // With only two entries, up and down both flip between 0 and 1.
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) this.menuIndex = 1; else
          this.menuIndex = 0;
      } else if (keyCode == -7) {
        // Leaving restores the shop's entry text, loaded from /text/store_<shopId>_1.txt as
        // GB2312, into the canvas menu; if decoding throws, the trace is printed and the text is
        // not set, but mode is still switched.
        this.canvas.music.playTrack("town_back0", true);
        this.menuIndex = 0;
        try
        {
          this.canvas.menu.setText(new String(this.canvas.loadBytes(new StringBuffer().append("/text/store_").append(this.shopId).append("_1.txt").toString()), "GB2312"), false, 158, 18);
        }
        catch (UnsupportedEncodingException ex)
        {
          ex.printStackTrace();
        }
        TownScreen.mode = 4;
      }
      break;
    // Buy list. dialogState decides whether arrows scroll items, change tabs and quantity, or
    // toggle yes/no in a dialog.
    case 1:
      if (keyCode == -5) {
        this.needsRedraw = false;
        // For shop 11, tab 0 asks for a quantity first (dialog 3) and tab 1 opens the paid confirm
        // (dialog 4); every other shop goes straight to the price confirmation with buyAmount 1.
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_select", false);
          if ((this.shopId == 11) && (this.menuIndex == 1)) {
            this.dialogState = 4;
          } else if ((this.shopId == 11) && (this.menuIndex == 0)) {
            this.dialogState = 3;
          }
          else this.dialogState = 1;

        }
        else if (this.dialogState == 1) {
          // choice 0 is yes. recruitUnits returns 0 when the item was granted; any other value
          // becomes choice so the error dialog can index its message table with choice - 1.
          if (this.choice == 0)
          {
            // Grants buyAmount of the highlighted item; the id is itemBase + column + row, for
            // example 35 + 2 + 3 = 40 on the third tab of shop 9.
            int result = this.game.recruitUnits(this.itemBase + this.column + this.row, this.buyAmount, true, false, null);
            if (result == 0)
            {
              this.canvas.music.playTrack("win_select", false);
              this.buyAmount = 1;
              this.choice = 0;
              this.dialogState = 0;
            }
            else
            {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
              this.choice = result;
              this.dialogState = 2;
            }
          }
          else if (this.choice == 1) {
            this.canvas.music.playTrack("win_select", false);
            this.buyAmount = 1;
            this.choice = 0;
            this.dialogState = 0;
          }
        }
        else if ((this.dialogState == 2) || (this.dialogState == 6) || (this.dialogState == 7) || (this.dialogState == 8) || (this.dialogState == 9))
        {
          // Dialogs 2 and 6 to 9 are one-button notices, so confirm just clears the dialog and
          // resets amount and choice.
          this.canvas.music.playTrack("win_select", false);
          this.buyAmount = 1;
          this.choice = 0;
          this.dialogState = 0;
        } else if (this.dialogState == 3) {
          this.canvas.music.playTrack("win_select", false);
          this.dialogState = 1;
        } else if (this.dialogState == 4) {
          // Paid confirm: yes sends a network request; no returns to browsing.
          if (this.choice == 0)
          {
            // The result of this call (fourth argument true) decides whether the request is sent;
            // entry 0, the skill reset, bypasses it and is always sent.
            int result = this.game.recruitUnits(4 + this.column + this.row, this.column + this.row <= 5 ? 5 : 10, false, true, null);
            if ((this.column + this.row == 0) || (result == 0))
            {
              this.dialogState = 5;
              // The request carries only the paid-list index; tick completes the purchase when the
              // server's status arrives.
              this.connection = new PacketConnection();
              this.connection.onStart();
              this.connection.sendInfoRequest(this.column + this.row);
            }
            else
            {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
              this.choice = result;
              this.dialogState = 2;
            }
          } else {
            this.choice = 0;
            this.dialogState = 0;
          }
        }
      }
      else if (keyCode == -1) {
        this.needsRedraw = false;
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_move", false);
          // Moving up shifts the highlight within the visible four lines and only scrolls once it
          // is already at the top.
          this.column -= 1;
          if (this.column < 0) {
            this.column = 0;
            this.row -= 1;
            if (this.row < 0) this.row = 0;
          }
        } else if (this.dialogState == 3) {
          this.canvas.music.playTrack("win_move", false);
          // In the quantity dialog up and down step by 10 and left and right by 1, all clamped to
          // 1 to 99; for example 95 + 10 gives 99.
          this.buyAmount += 10;
          if (this.buyAmount > 99) this.buyAmount = 99;
        }
      } else if (keyCode == -2) {
        this.needsRedraw = false;
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_move", false);
          this.column += 1;
          if (this.column > 3) {
            this.column = 3;
            this.row += 1;
            if (this.row > this.itemCount - this.column - 1) this.row = (this.itemCount - this.column - 1);
          }
        }
        else if (this.dialogState == 3) {
          this.canvas.music.playTrack("win_move", false);
          this.buyAmount -= 10;
          if (this.buyAmount < 1) this.buyAmount = 1;
        }
      } else if (keyCode == -3) {
        this.needsRedraw = false;
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_move", false);
          // Left and right cycle through tabs 0 to 4, with shop 11 held at tab 0. The highlight
          // resets and loadShopRange reloads itemBase and itemCount, so a shorter tab cannot leave
          // the index past its end.
          this.menuIndex -= 1;
          if (this.menuIndex < 0) {
            if (this.shopId == 11) this.menuIndex = 0; else
              this.menuIndex = 4;
          }
          this.row = 0;
          this.column = 0;
          loadShopRange(this.shopId, this.menuIndex);
        } else if ((this.dialogState == 1) || (this.dialogState == 4))
        {
          this.canvas.music.playTrack("win_move", false);
          if (this.choice == 0) this.choice = 1; else
            this.choice = 0;
        }
        else if (this.dialogState == 3) {
          this.canvas.music.playTrack("win_move", false);
          this.buyAmount -= 1;
          if (this.buyAmount < 1) this.buyAmount = 1; 
        }
      }
      else if (keyCode == -4) {
        this.needsRedraw = false;
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_move", false);
          this.menuIndex += 1;
          if (((this.shopId == 11) && (this.menuIndex > 0)) || ((this.shopId != 11) && (this.menuIndex > 4)))
            this.menuIndex = 0;
          this.row = 0;
          this.column = 0;
          loadShopRange(this.shopId, this.menuIndex);
        } else if ((this.dialogState == 1) || (this.dialogState == 4))
        {
          this.canvas.music.playTrack("win_move", false);
          if (this.choice == 0) this.choice = 1; else
            this.choice = 0;
        }
        else if (this.dialogState == 3) {
          this.canvas.music.playTrack("win_move", false);
          this.buyAmount += 1;
          if (this.buyAmount > 99) this.buyAmount = 99;
        }
      } else if (keyCode == -7) {
        // Back from browsing returns to the main menu; back from any dialog only closes the
        // dialog.
        if (this.dialogState == 0) {
          this.canvas.music.playTrack("win_select", false);
          this.row = 0;
          this.column = 0;
          this.menuIndex = 0;
          this.screenState = 0;
        }
        else if ((this.dialogState == 1) || (this.dialogState == 2) || (this.dialogState == 3) || (this.dialogState == 4) || (this.dialogState == 6) || (this.dialogState == 7) || (this.dialogState == 8) || (this.dialogState == 9))
        {
          this.canvas.music.playTrack("win_select", false);
          this.buyAmount = 1;
          this.choice = 0;
          this.dialogState = 0;
        }
      }
      break;
    // Sell grid over inventory slots 0 to 27. menuIndex 0 browses, 1 is the yes/no confirm
    // (dialogState holds the highlight) and 2 is quantity entry.
    case 2:
      if (keyCode == -5) {
        this.needsRedraw = false;
        if (this.menuIndex == 0) {
          // Empty slots and slots whose column 2 is 1 are refused with the failure sound.
          if ((GameData.gridData[(this.row * 7 + this.column)][0] == 0) || (GameData.gridData[(this.row * 7 + this.column)][2] == 1))
          {
            this.canvas.music.update();
            this.canvas.music.playTrack("fail", false);
          }
          else {
            this.canvas.music.playTrack("win_select", false);
            // Ids 0 to 12 are stackable and go to quantity entry first; anything else goes
            // straight to the confirm, selling buyAmount 1.
            if ((GameData.gridData[(this.row * 7 + this.column)][1] < 0) || (GameData.gridData[(this.row * 7 + this.column)][1] > 12))
              this.menuIndex = 1;
            else
              this.menuIndex = 2;
          }
        }
        else if (this.menuIndex == 1) {
          this.canvas.music.playTrack("win_select", false);
          if (this.dialogState == 0) {
            // Removes buyAmount units from the slot with the third argument true, the only call
            // here that passes true; the grid index is row * 7 + column, for example row 2 column
            // 3 gives slot 17.
            this.game.hudPanel.removeItem(this.row * 7 + this.column, this.buyAmount, true);
            this.buyAmount = 1;
            this.menuIndex = 0;
          } else if (this.dialogState == 1) {
            this.buyAmount = 1;
            this.dialogState = 0;
            this.menuIndex = 0;
          }
        } else if (this.menuIndex == 2) {
          this.canvas.music.playTrack("win_select", false);
          this.menuIndex = 1;
        } } else if (keyCode == -1) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row -= 1;
          if (this.row < 0) this.row = 0; } else if (this.menuIndex == 2) {
          // The sell quantity is capped at the stack in the slot, so with 7 items, 1 + 10 becomes
          // 7.
          this.buyAmount += 10;
          if (this.buyAmount > GameData.gridData[(this.row * 7 + this.column)][0])
            this.buyAmount = GameData.gridData[(this.row * 7 + this.column)][0];
        }
      } else if (keyCode == -2) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row += 1;
          if (this.row > 3) this.row = 3; } else if (this.menuIndex == 2) {
          this.buyAmount -= 10;
          if (this.buyAmount < 1) this.buyAmount = 1;
        }
      } else if (keyCode == -3) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          // Left and right wrap across row ends and around the whole grid, so left from slot 0
          // lands on row 3 column 6, slot 27; up and down clamp instead.
          this.column -= 1;
          if (this.column < 0) {
            this.column = 6;
            this.row -= 1;
            if (this.row < 0) this.row = 3; 
          } } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1;
          else this.dialogState = 0;
        } else if (this.menuIndex == 2) {
          this.buyAmount -= 1;
          if (this.buyAmount < 1) this.buyAmount = 1;
        }
      } else if (keyCode == -4) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.column += 1;
          if (this.column > 6) {
            this.column = 0;
            this.row += 1;
            if (this.row > 3) this.row = 0; 
          } } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1;
          else this.dialogState = 0;
        } else if (this.menuIndex == 2) {
          this.buyAmount += 1;
          if (this.buyAmount > GameData.gridData[(this.row * 7 + this.column)][0])
            this.buyAmount = GameData.gridData[(this.row * 7 + this.column)][0];
        }
      } else if (keyCode == -7) {
        this.canvas.music.playTrack("win_select", false);
        if (this.menuIndex == 0) {
          this.row = 0;
          this.column = 0;
          this.screenState = 0;
        } else if (this.menuIndex == 1) {
          this.dialogState = 0;
          this.menuIndex = 0;
        } else if (this.menuIndex == 2) {
          this.buyAmount = 1;
          this.menuIndex = 0;
        }
      }
      else if (keyCode == 35) {
        // The detail view opens only for a non-empty slot; subState 2 makes its back action return
        // here.
        this.canvas.music.playTrack("win_select", false);
        if ((this.menuIndex == 0) && (GameData.gridData[(this.row * 7 + this.column)][0] != 0))
        {
          this.subState = 2;
          this.screenState = 5;
        }
      }
      else if (keyCode == 42) {
        // Sorting rearranges GameData.gridData through the canvas, so the highlighted slot may
        // show a different item afterwards.
        this.canvas.music.playTrack("win_select", false);
        if (this.menuIndex == 0) {
          this.needsRedraw = false;
          if (this.menuIndex == 0) this.canvas.sortItems(); 
        }
      }
      break;
    // Craft selection, in two phases: first the equipment (targetIndex is 126 until chosen), then
    // the powder, with the optional success-boost item chosen alongside.
    case 3:
      if (keyCode == -5) {
        this.needsRedraw = false;
        if (this.menuIndex == 0) {
          // Only equipment ids 13 to 114 in a non-empty slot whose column 2 is not 1 can be
          // chosen; a valid slot opens the choose-or-inspect submenu.
          if (this.targetIndex == 126) {
            if ((GameData.gridData[(this.row * 7 + this.column)][0] == 0) || (GameData.gridData[(this.row * 7 + this.column)][2] == 1) || (GameData.gridData[(this.row * 7 + this.column)][1] < 13) || (GameData.gridData[(this.row * 7 + this.column)][1] > 114))
            {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
            } else {
              this.canvas.music.playTrack("win_select", false);
              this.menuIndex = 1;
            }
          } else if ((this.targetIndex != 126) && (this.matId == 126)) {
            // Picking an id 9 slot records it as the boost without leaving the powder phase;
            // picking it again elsewhere just replaces the recorded slot.
            if (GameData.gridData[(this.row * 7 + this.column)][1] == 9) {
              this.sourceIndex = (this.row * 7 + this.column);
            }
            else {
              // Each equipment range needs its own powder: 13 to 34 with id 10, 35 to 64 with id
              // 11, 65 to 114 with id 12. A mismatch shows the hint chosen by choice 1.
              if (((GameData.gridData[this.targetIndex][1] >= 13) && (GameData.gridData[this.targetIndex][1] <= 34) && (GameData.gridData[(this.row * 7 + this.column)][1] == 10)) || ((GameData.gridData[this.targetIndex][1] >= 35) && (GameData.gridData[this.targetIndex][1] <= 64) && (GameData.gridData[(this.row * 7 + this.column)][1] == 11)) || ((GameData.gridData[this.targetIndex][1] >= 65) && (GameData.gridData[this.targetIndex][1] <= 114) && (GameData.gridData[(this.row * 7 + this.column)][1] == 12)))
              {
                // A craft uses upgrade count + 1 powders, so the stack must exceed the count: at
                // upgrade 2 a stack of 3 passes and a stack of 2 shows the 'needs 3' hint.
                if (GameData.gridData[this.targetIndex][3] < GameData.gridData[(this.row * 7 + this.column)][0])
                {
                  this.canvas.music.playTrack("win_select", false);
                  this.matId = (this.row * 7 + this.column);
                  this.menuIndex = 0;
                  this.subState = 3;
                  this.screenState = 6;
                } else {
                  this.canvas.music.update();
                  this.canvas.music.playTrack("fail", false);
                  this.choice = 0;
                  this.menuIndex = 2;
                }
              } else {
                this.canvas.music.update();
                this.canvas.music.playTrack("fail", false);
                this.choice = 1;
                this.menuIndex = 2;
              }
            }
          } } else if (this.menuIndex == 1) {
          // dialogState 0 takes the highlighted slot as the equipment; 1 opens the detail view
          // with subState 3 so confirming there can choose it too.
          if (this.dialogState == 0) {
            this.canvas.music.playTrack("item_set", false);
            this.targetIndex = (this.row * 7 + this.column);
            this.menuIndex = 0;
          } else {
            this.canvas.music.playTrack("win_select", false);
            this.dialogState = 0;
            this.subState = 3;
            this.screenState = 5;
          }
        } else if (this.menuIndex == 2) {
          this.canvas.music.playTrack("win_select", false);
          this.choice = 0;
          this.menuIndex = 0;
        } } else if (keyCode == -1) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row -= 1;
          if (this.row < 0) this.row = 0; } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1; else
            this.dialogState = 0;
        }
      } else if (keyCode == -2) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row += 1;
          if (this.row > 3) this.row = 3; } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1; else
            this.dialogState = 0;
        }
      } else if (keyCode == -3) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.column -= 1;
          if (this.column < 0) {
            this.column = 6;
            this.row -= 1;
            if (this.row < 0) this.row = 3; 
          } } 
      } else if (keyCode == -4) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.column += 1;
          if (this.column > 6) {
            this.column = 0;
            this.row += 1;
            if (this.row > 3) this.row = 0; 
          } } 
      } else if (keyCode == -7) {
        // Back from browsing returns to the main menu but does not clear targetIndex, matId or
        // sourceIndex; the main menu resets them on the next entry.
        this.canvas.music.playTrack("win_select", false);
        if (this.menuIndex == 0) {
          this.dialogState = 0;
          this.row = 0;
          this.column = 0;
          this.menuIndex = 0;
          this.screenState = 0;
        } else if (this.menuIndex == 1) {
          this.dialogState = 0;
          this.menuIndex = 0;
        } else if (this.menuIndex == 2) {
          this.choice = 0;
          this.menuIndex = 0;
        }
      }
      break;
    // Dismantle selection uses the same equipment checks as crafting but needs no powder: choosing
    // goes straight to the confirmation in screen 6.
    case 4:
      if (keyCode == -5) {
        this.needsRedraw = false;
        if (this.menuIndex == 0) {
          if (this.targetIndex == 126) {
            if ((GameData.gridData[(this.row * 7 + this.column)][0] == 0) || (GameData.gridData[(this.row * 7 + this.column)][2] == 1) || (GameData.gridData[(this.row * 7 + this.column)][1] < 13) || (GameData.gridData[(this.row * 7 + this.column)][1] > 114))
            {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
            } else {
              this.canvas.music.playTrack("win_select", false);
              this.menuIndex = 1;
            }
          } } else if (this.menuIndex == 1) {
          this.canvas.music.playTrack("win_select", false);
          if (this.dialogState == 0) {
            // subState 4 tells screen 6, tick and paintWorkResult that this is a dismantle.
            this.targetIndex = (this.row * 7 + this.column);
            this.menuIndex = 0;
            this.subState = 4;
            this.screenState = 6;
          } else {
            this.dialogState = 0;
            this.subState = 4;
            this.screenState = 5;
          }
        } else if (this.menuIndex == 2) {
          this.canvas.music.playTrack("win_select", false);
          this.choice = 0;
          this.menuIndex = 0;
        } } else if (keyCode == -1) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row -= 1;
          if (this.row < 0) this.row = 0; } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1; else
            this.dialogState = 0;
        }
      } else if (keyCode == -2) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.row += 1;
          if (this.row > 3) this.row = 3; } else if (this.menuIndex == 1) {
          if (this.dialogState == 0) this.dialogState = 1; else
            this.dialogState = 0;
        }
      } else if (keyCode == -3) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.column -= 1;
          if (this.column < 0) {
            this.column = 6;
            this.row -= 1;
            if (this.row < 0) this.row = 3; 
          } } 
      } else if (keyCode == -4) {
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_move", false);
        if (this.menuIndex == 0) {
          this.column += 1;
          if (this.column > 6) {
            this.column = 0;
            this.row += 1;
            if (this.row > 3) this.row = 0; 
          } } 
      } else if (keyCode == -7) {
        this.canvas.music.playTrack("win_select", false);
        if (this.menuIndex == 0) this.screenState = 0; else if (this.menuIndex == 1) this.menuIndex = 0; 
      }
      break;
    // Item detail view. Confirm or back returns to subState's screen; key 42 acts on the shown
    // slot in a way that depends on where the view was opened.
    case 5:
      if ((keyCode != -5) && (keyCode != -7)) {
        if (keyCode == 42) {
          this.needsRedraw = false;
          this.canvas.music.playTrack("win_select", false);
          // From the sell grid, a slot whose column 2 is 0 opens the quantity or confirm dialog
          // exactly as confirm on the grid would.
          if (this.subState == 2) {
            if (GameData.gridData[(this.row * 7 + this.column)][2] == 0) {
              if ((GameData.gridData[(this.row * 7 + this.column)][1] < 0) || (GameData.gridData[(this.row * 7 + this.column)][1] > 12))
                this.menuIndex = 1;
              else
                this.menuIndex = 2;
              this.screenState = this.subState;
              this.subState = 0;
            }
          } else if (this.subState == 3) {
            // From crafting, the shown slot becomes the equipment; it is not checked against the
            // equipment-id range here.
            this.targetIndex = (this.row * 7 + this.column);
            this.menuIndex = 0;
            this.screenState = this.subState;
            this.subState = 0;
          } else if (this.subState == 4) {
            // From dismantle, subState stays 4 because screen 6 reads it; the other branches clear
            // it after copying it.
            this.targetIndex = (this.row * 7 + this.column);
            this.menuIndex = 0;
            this.screenState = 6;
          }
        }
      } else {
        // Any return from the detail view lands with no dialog open.
        this.needsRedraw = false;
        this.canvas.music.playTrack("win_select", false);
        this.menuIndex = 0;
        this.screenState = this.subState;
        this.subState = 0;
      }break;
    // Craft or dismantle confirmation and result. Confirm on step 0 checks money; confirm on a
    // notice or result step resets all selections and returns to subState.
    case 6:
      if (keyCode == -5) {
        this.needsRedraw = false;
        if (this.subState == 3) {
          if (this.menuIndex == 0) {
            // Crafting needs (upgrade count + 1) * 90 coins, for example 270 at upgrade 2; too
            // little shows step 1 instead of starting the animation.
            if (GameData.coins < (GameData.gridData[this.targetIndex][3] + 1) * 90) {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
              this.menuIndex = 1;
            } else {
              this.canvas.music.playTrack("win_select", false);
              this.menuIndex = 2;
            } } else {
            // Step 2 is the running animation, so confirm there changes nothing; only the notice
            // and result steps (1, 3, 4) can leave.
            if ((this.menuIndex != 1) && (this.menuIndex != 3) && (this.menuIndex != 4)) break;
            this.canvas.music.playTrack("win_select", false);
            this.sourceIndex = 99;
            this.matId = 126;
            this.targetIndex = 126;
            this.row = 0;
            this.column = 0;
            this.menuIndex = 0;
            this.screenState = this.subState;
            this.subState = 0;
          }
        } else if (this.subState == 4) {
          if (this.menuIndex == 0) {
            // The dismantle check needs (upgrade count + 1) * 100 coins, while dismantleItem
            // itself deducts 50 on success.
            if (GameData.coins < (GameData.gridData[this.targetIndex][3] + 1) * 100) {
              this.canvas.music.update();
              this.canvas.music.playTrack("fail", false);
              this.menuIndex = 1;
            } else {
              this.canvas.music.playTrack("win_select", false);
              this.menuIndex = 2;
            } } else {
            if ((this.menuIndex != 1) && (this.menuIndex != 4) && (this.menuIndex != 5)) break;
            this.canvas.music.playTrack("win_select", false);
            this.matId = 126;
            this.targetIndex = 126;
            this.choice = 0;
            this.row = 0;
            this.column = 0;
            this.menuIndex = 0;
            this.screenState = this.subState;
            this.subState = 0;
          }
        }
      } else if (keyCode == -7)
      {
        // Back is ignored while the animation runs so the pending job always finishes; from any
        // other step it discards the selection and returns.
        if (this.menuIndex == 2) {
          break;
        }
        this.canvas.music.playTrack("win_select", false);
        this.sourceIndex = 99;
        this.matId = 126;
        this.targetIndex = 126;
        this.choice = 0;
        this.row = 0;
        this.column = 0;
        this.menuIndex = 0;
        this.screenState = this.subState;
        this.subState = 0;
      }break;
    }
  }

  /**
   * Draws a three-layer box centred on GameData.heroHealth and GameData.enemyCount with two
   * entries; the labels depend on whether the shop is the crafting shop.
   */
  void paintMainMenu(Graphics graphics)
  {
    DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42, 120, 74, 1643533);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40, 116, 70, 9730649);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33, 112, 61, 14536121);
    // The highlight bar moves 20 pixels per entry, the same spacing as the two text lines.
    DrawUtil.fillBox(graphics, GameData.heroHealth - 45, GameData.enemyCount - 22 + this.menuIndex * 20, 90, 19, 6256595);
    if (this.shopId == 12) {
      DrawUtil.drawText(graphics, "制作装备", GameData.heroHealth, GameData.enemyCount - 20, 2, this.menuIndex == 0 ? 16777215 : 0);
      DrawUtil.drawText(graphics, "拆解装备", GameData.heroHealth, GameData.enemyCount, 2, this.menuIndex == 1 ? 16777215 : 0);
    }
    else
    {
      DrawUtil.drawText(graphics, "购买", GameData.heroHealth, GameData.enemyCount - 20, 2, this.menuIndex == 0 ? 16777215 : 0);
      DrawUtil.drawText(graphics, "出售", GameData.heroHealth, GameData.enemyCount, 2, this.menuIndex == 1 ? 16777215 : 0);
    }
  }

  /**
   * Draws the four visible buy-list lines, the scrollbar, tab icons, the description of the
   * highlighted item and any open dialog on top.
   */
  void paintBuyList(Graphics graphics)
  {
    // chargeNames and chargePrices are parallel arrays indexed by the paid-list position column +
    // row, nine entries each, matching the 9 items shop 11 loads for tab 1.
    String[] chargeNames = { "技术重值", "增加经验", "增加命中", "无敌", "下降率增加", "制作必成功", "制作武器粉", "装甲武器", "饰品制作粉" };

    String[] priceLabels = new String[9]; priceLabels[0] = "<1000元>"; priceLabels[1] = "<5个200元>"; priceLabels[2] = "<5个100元>"; priceLabels[3] = "<5个100元>"; priceLabels[4] = "<5个200元>"; priceLabels[5] = "<5个200元>"; priceLabels[6] = "<10个100元>"; priceLabels[7] = "<10个100元>"; priceLabels[8] = "<10个100元>"; String[] chargePrices = priceLabels;

    paintFrame(graphics);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 8, GameData.enemyCount - 97 + 44, 160, 89, 9730649);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 8, GameData.enemyCount - 107 + 152, 160, 45, 1643533);
    // Each line shows item itemBase + line + row, and only the line equal to column gets the
    // highlight.
    for (int line = 0; line < 4; line++)
    {
      if (line == this.column) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 13 - 5, GameData.enemyCount - 97 + 48 + line * 21, 154, 20, 6256595);
      }

      if ((this.shopId == 11) && (this.menuIndex == 1)) {
        DrawUtil.drawText(graphics, chargeNames[(line + this.row)], GameData.heroHealth - 88 + 16, GameData.enemyCount - 97 + 50 + line * 21, 0, line == this.column ? 16777215 : 0);

        DrawUtil.drawText(graphics, "(收费)", GameData.heroHealth - 88 + 154, GameData.enemyCount - 97 + 50 + line * 21, 1, line == this.column ? 16777215 : 0);
      }
      else
      {
        try
        {
          // Names come from /text/it_name_<id>.txt decoded as GB2312; if decoding throws, the line
          // is drawn without a name.
          DrawUtil.drawText(graphics, new String(this.canvas.loadBytes(new StringBuffer().append("/text/it_name_").append(this.itemBase + line + this.row).append(".txt").toString()), "GB2312"), GameData.heroHealth - 95 + 16, GameData.enemyCount - 97 + 50 + line * 21, 0, line == this.column ? 16777215 : 0);
        }
        catch (UnsupportedEncodingException ex)
        {
          ex.printStackTrace();
        }

        // Prices in column 7 of priceTable are shown as two units split at 100: 250 shows as 2 and
        // 50, and values under 100 show only the smaller unit.
        if (GameData.priceTable[(this.itemBase + line + this.row)][7] / 100 > 0)
        {
          DrawUtil.drawText(graphics, new StringBuffer().append(GameData.priceTable[(this.itemBase + line + this.row)][7] / 100).append("两 ").append(GameData.priceTable[(this.itemBase + line + this.row)][7] % 100).append("钱").toString(), GameData.heroHealth - 88 + 154 + 5, GameData.enemyCount - 97 + 50 + line * 21, 1, line == this.column ? 16777215 : 0);
        }
        else
        {
          DrawUtil.drawText(graphics, new StringBuffer().append(GameData.priceTable[(this.itemBase + line + this.row)][7] % 100).append("钱").toString(), GameData.heroHealth - 88 + 154 + 5, GameData.enemyCount - 97 + 50 + line * 21, 1, line == this.column ? 16777215 : 0);
        }

      }

    }

    // The scrollbar appears only when there are more than four items. With 12 items the step is 80
    // / 9 = 8 pixels per scroll row and the thumb is 80 - 8 * 8 = 16 pixels tall.
    if (this.itemCount > 4) {
      DrawUtil.fillBox(graphics, GameData.heroHealth + 75, GameData.enemyCount - 97 + 48, 3, 82, 1643533);
      graphics.setColor(13636121);
      graphics.fillRect(GameData.heroHealth + 75, GameData.enemyCount - 97 + 48 + 1 + this.row * (80 / (this.itemCount - 4 + 1)), 3, 80 - 80 / (this.itemCount - 4 + 1) * (this.itemCount - 4));
    }

    // In the paid list, entries 1 to 4 also draw netImages[index - 1], and entry 0 shows a fixed
    // line where the others show the item's description.
    if ((this.shopId == 11) && (this.menuIndex == 1)) {
      DrawUtil.drawText(graphics, chargePrices[(this.column + this.row)], GameData.heroHealth, GameData.enemyCount - 97 + 155, 2, 16777215);
      if ((this.column + this.row > 0) && (this.column + this.row < 5)) DrawUtil.drawImage(graphics, this.game.netImages[(this.column + this.row - 1)], GameData.heroHealth + 60, GameData.enemyCount - 97 + 155, 0);
      if (this.column + this.row == 0) DrawUtil.drawText(graphics, "技能积分再分配", GameData.heroHealth, GameData.enemyCount - 97 + 172, 2, 16777215); else
        DrawUtil.drawText(graphics, describeItem(4 + this.column + this.row), GameData.heroHealth, GameData.enemyCount - 97 + 172, 2, 16777215);
    }
    else {
      // Column 0 of priceTable is shown as the level only when positive.
      if (GameData.priceTable[(this.itemBase + this.column + this.row)][0] > 0) DrawUtil.drawText(graphics, new StringBuffer().append("等级").append(GameData.priceTable[(this.itemBase + this.column + this.row)][0]).toString(), GameData.heroHealth - 88 + 17, GameData.enemyCount - 107 + 155, 0, 16777215);

      DrawUtil.drawText(graphics, describeItem(this.itemBase + this.column + this.row), GameData.heroHealth, GameData.enemyCount - 104 + 172, 2, 16777215);
    }

    // Tab icons are 15-pixel frames from ui/store_<shopId - 8>, so shop 9 uses store_1; shop 11
    // draws one tab and the others draw five.
    for (int tab = 0; tab < (this.shopId == 11 ? 1 : 5); tab++) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 10 + tab * 19, GameData.enemyCount - 97 + 6, 15, 18, 14536121);
      DrawUtil.drawRegion(graphics, this.canvas.loadPng(new StringBuffer().append("ui/store_").append(this.shopId - 8).toString()), GameData.heroHealth - 88 + 10 + tab * 19, GameData.enemyCount - 97 + 7, 15, 16, tab * 15, 0);
    }
    graphics.setColor(3727393);
    // Two overlapping rectangles outline the current tab, 19 pixels per tab index.
    graphics.drawRect(GameData.heroHealth - 88 + 10 + this.menuIndex * 19, GameData.enemyCount - 97 + 6, 14, 17);
    graphics.drawRect(GameData.heroHealth - 88 + 10 - 1 + this.menuIndex * 19, GameData.enemyCount - 97 + 7, 16, 15);

    if (this.dialogState != 0) {
      // Rows are picked by choice - 1, so error codes 1 to 3 from recruitUnits each have a
      // message.
      String[][] errorLines = { { "超过了", "最大容量", "" }, { "存储空间", "不足", "" }, { "", "", "金钱不足" } };

      // The paid confirm (dialog 4) draws its own larger box, so the standard box is skipped for
      // it.
      if (this.dialogState != 4) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42, 120, 74, 1643533);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40, 116, 70, 9730649);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33, 112, 61, 14536121);
      }
      if (this.dialogState == 1) {
        // The total is price times buyAmount split at 100 like the list prices: price 250 times 3
        // is 750, shown as 7 and 50.
        short price = GameData.priceTable[(this.itemBase + this.column + this.row)][7];
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 53 + 14, GameData.enemyCount - 97 + 72 - 5, 42, 11, 1643533);
        if (price * this.buyAmount / 100 > 0) {
          DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], price * this.buyAmount / 100, GameData.heroHealth - 88 + 53 + 27, GameData.enemyCount - 97 + 70 - 5 + 5, 3, 5, 0, 1);
          DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 53 + 29, GameData.enemyCount - 97 + 70 - 5 + 4, 6, 7, 19, 43); }
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], price * this.buyAmount % 100, GameData.heroHealth - 88 + 53 + 29 + 16, GameData.enemyCount - 97 + 70 - 5 + 5, 3, 5, 0, 1); //钱数
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 53 + 29 + 18, GameData.enemyCount - 97 + 70 - 5 + 4, 6, 7, 25, 43);

        DrawUtil.fillBox(graphics, GameData.heroHealth - 50 + 60 * this.choice, GameData.enemyCount + 8, 40, 20, 6256595);
        DrawUtil.drawText(graphics, "确定购买?", GameData.heroHealth, GameData.enemyCount - 8 - 5, 2, 0);
        DrawUtil.drawText(graphics, "是", GameData.heroHealth - 30, GameData.enemyCount + 10, 2, this.choice == 0 ? 16777215 : 0);
        DrawUtil.drawText(graphics, "否", GameData.heroHealth + 30, GameData.enemyCount + 10, 2, this.choice == 1 ? 16777215 : 0);
      } else if (this.dialogState == 2) {
        DrawUtil.drawText(graphics, errorLines[(this.choice - 1)][0], GameData.heroHealth, GameData.enemyCount - 28, 2, 0);
        DrawUtil.drawText(graphics, errorLines[(this.choice - 1)][1], GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
        DrawUtil.drawText(graphics, errorLines[(this.choice - 1)][2], GameData.heroHealth, GameData.enemyCount - 15, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      } else if (this.dialogState == 3) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 60 + 49, GameData.enemyCount - 14, 53, 18, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[3], GameData.heroHealth - 60 + 50, GameData.enemyCount - 14 + 2, 9, 14, 0, 0);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[3], GameData.heroHealth - 60 + 49 + 43, GameData.enemyCount - 14 + 2, 9, 14, 9, 0);
        DrawUtil.drawText(graphics, "数量", GameData.heroHealth - 60 + 14 - 2, GameData.enemyCount - 12 - 1, 0, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.buyAmount).toString(), GameData.heroHealth - 60 + 49 + 26, GameData.enemyCount - 12, 2, 16777215);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      } else if (this.dialogState == 4) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 80, GameData.enemyCount - 62, 160, 154, 1643533);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 78, GameData.enemyCount - 60, 156, 150, 9730649);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 76, GameData.enemyCount - 53, 152, 141, 14536121);

        DrawUtil.fillBox(graphics, GameData.heroHealth - 65, GameData.enemyCount - 45, 130, 45, 6256595);
        DrawUtil.drawText(graphics, chargeNames[(this.column + this.row)], GameData.heroHealth, GameData.enemyCount - 40, 2, 16777215);
        DrawUtil.drawText(graphics, chargePrices[(this.column + this.row)], GameData.heroHealth, GameData.enemyCount - 20, 2, 16777215);
        DrawUtil.drawText(graphics, "会收取您的费用", GameData.heroHealth, GameData.enemyCount + 5, 2, 0);
        DrawUtil.drawText(graphics, "你确定要", GameData.heroHealth, GameData.enemyCount + 23, 2, 0);
        DrawUtil.drawText(graphics, "购买吗?", GameData.heroHealth, GameData.enemyCount + 42, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 50 + 60 * this.choice, GameData.enemyCount + 63, 40, 20, 10951454);
        DrawUtil.drawText(graphics, "是", GameData.heroHealth - 30, GameData.enemyCount + 65, 2, this.choice == 0 ? 16777215 : 0);
        DrawUtil.drawText(graphics, "否", GameData.heroHealth + 30, GameData.enemyCount + 65, 2, this.choice == 1 ? 16777215 : 0);
      } else if (this.dialogState == 5) {
        DrawUtil.drawText(graphics, "购买中", GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
      } else if (this.dialogState == 6) {
        DrawUtil.drawText(graphics, "购买", GameData.heroHealth, GameData.enemyCount - 26, 2, 0);
        DrawUtil.drawText(graphics, "成功.", GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      } else if (this.dialogState == 7) {
        DrawUtil.drawText(graphics, "超过了一天内", GameData.heroHealth, GameData.enemyCount - 26, 2, 0);
        DrawUtil.drawText(graphics, "购买限度.", GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      } else if (this.dialogState == 8) {
        DrawUtil.drawText(graphics, "超过了月间", GameData.heroHealth, GameData.enemyCount - 26, 2, 0);
        DrawUtil.drawText(graphics, "购买限度.", GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      } else if (this.dialogState == 9) {
        DrawUtil.drawText(graphics, "联网状态", GameData.heroHealth, GameData.enemyCount - 26, 2, 0);
        DrawUtil.drawText(graphics, "不圆滑.", GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      }
    }
  }

  /**
   * Draws the 4 by 7 inventory grid with icons, flag marks and stack counts, the selected slot's
   * name and description, and the sell confirm or quantity dialog.
   */
  void paintSellList(Graphics graphics)
  {
    paintFrame(graphics);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 8, GameData.enemyCount - 97 + 44, 160, 89, 9730649);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 8, GameData.enemyCount - 97 + 152, 160, 38, 1643533);
    DrawUtil.drawImage(graphics, this.canvas.loadPng("ui/store_6"), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);
    for (int gridRow = 0; gridRow < 4; gridRow++) {
      for (int gridCol = 0; gridCol < 7; gridCol++) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 17 + gridCol * 21, GameData.enemyCount - 97 + 48 + gridRow * 21, 16, 18, (gridCol == this.column) && (gridRow == this.row) ? 6256595 : 2563358);
        if (GameData.gridData[(gridRow * 7 + gridCol)][0] > 0) {
          // Column 8 of priceTable picks the icon: the tens digit picks the iconImages strip and
          // the units digit times 18 gives the x offset, so 23 means strip 2 at x 54.
          DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[(gridRow * 7 + gridCol)][1]][8] / 10)], GameData.heroHealth - 88 + 16 + gridCol * 21, GameData.enemyCount - 97 + 48 + gridRow * 21, 18, 18, GameData.priceTable[GameData.gridData[(gridRow * 7 + gridCol)][1]][8] % 10 * 18, 0);
          if (GameData.gridData[(gridRow * 7 + gridCol)][2] == 1) DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 17 - 1 + gridCol * 21, GameData.enemyCount - 97 + 48 + gridRow * 21, 6, 7, 41, 14);

          // Stack counts are drawn only for ids 0 to 12, the same range that uses quantity entry.
          if ((GameData.gridData[(gridRow * 7 + gridCol)][1] >= 0) && (GameData.gridData[(gridRow * 7 + gridCol)][1] <= 12))
            DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.gridData[(gridRow * 7 + gridCol)][0], GameData.heroHealth - 88 + 17 + 17 - 1 + gridCol * 21, GameData.enemyCount - 97 + 48 + 12 + gridRow * 21, 3, 5, 0, 1);
        }
      }
    }
    String levelText;
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 13, GameData.enemyCount - 97 + 136, 32, 14, 1643533);
    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 13 + 3, GameData.enemyCount - 97 + 136 + 2, 10, 9, 46, 27);

    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 13 + 17 - 2, GameData.enemyCount - 97 + 136 + 2, 16, 9, 0, 58);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 115, GameData.enemyCount - 97 + 136, 48, 14, 1643533);
    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 115 + 2, GameData.enemyCount - 97 + 136 + 2, 10, 10, 36, 27);
    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 115 + 16 - 2, GameData.enemyCount - 97 + 136 + 2, 33, 9, 16, 58);

    // The name line adds the upgrade count in parentheses when positive and the level text, both
    // only for items with a positive column 0 level.
    if (GameData.gridData[(this.row * 7 + this.column)][0] > 0) {
      levelText = "";
      String plusText = "";
      if (GameData.priceTable[GameData.gridData[(this.row * 7 + this.column)][1]][0] > 0) {
        levelText = new StringBuffer().append(" 等级").append(GameData.priceTable[GameData.gridData[(this.row * 7 + this.column)][1]][0]).toString();
        if (GameData.gridData[(this.row * 7 + this.column)][3] > 0) plusText = new StringBuffer().append("(").append(GameData.gridData[(this.row * 7 + this.column)][3]).append(")").toString();
      }
      try {
        DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.canvas.loadBytes(new StringBuffer().append("/text/it_name_").append(GameData.gridData[(this.row * 7 + this.column)][1]).append(".txt").toString()), "GB2312")).append(plusText).append(levelText).toString(), GameData.heroHealth - 88 + 17, GameData.enemyCount - 97 + 155, 0, 16777215);
      }
      catch (UnsupportedEncodingException ex)
      {
        ex.printStackTrace();
      }
      // Ids 5 to 8 also show netImages[id - 5], the same images the paid list shows for entries 1
      // to 4.
      if ((GameData.gridData[(this.row * 7 + this.column)][1] > 4) && (GameData.gridData[(this.row * 7 + this.column)][1] < 9)) {
        DrawUtil.drawImage(graphics, this.game.netImages[(GameData.gridData[(this.row * 7 + this.column)][1] - 5)], GameData.heroHealth + 60, GameData.enemyCount - 97 + 155, 0);
      }
      DrawUtil.drawText(graphics, this.canvas.describeItem(this.row * 7 + this.column, 3), GameData.heroHealth, GameData.enemyCount - 97 + 172, 2, 16777215);
    }
    if (this.menuIndex != 0) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42, 120, 74, 1643533);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40, 116, 70, 9730649);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33, 112, 61, 14536121);
      if (this.menuIndex == 1)
      {
        // Selling pays half the list price per unit with integer division: price 250 gives 125, so
        // 3 units show as 3 and 75.
        int price = GameData.priceTable[GameData.gridData[(this.row * 7 + this.column)][1]][7] / 2;
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 53 + 14, GameData.enemyCount - 97 + 72 - 5, 42, 11, 1643533);
        if (price * this.buyAmount / 100 > 0) {
          DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], price * this.buyAmount / 100, GameData.heroHealth - 88 + 53 + 27, GameData.enemyCount - 97 + 70 - 5 + 5, 3, 5, 0, 1);
          DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 53 + 29, GameData.enemyCount - 97 + 70 - 5 + 4, 6, 7, 19, 43);
        }
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], price * this.buyAmount % 100, GameData.heroHealth - 88 + 53 + 29 + 16, GameData.enemyCount - 97 + 70 - 5 + 5, 3, 5, 0, 1);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 53 + 29 + 18, GameData.enemyCount - 97 + 70 - 5 + 4, 6, 7, 25, 43);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 50 + 60 * this.dialogState, GameData.enemyCount + 8, 40, 20, 6256595);
        DrawUtil.drawText(graphics, "确定卖掉吗", GameData.heroHealth, GameData.enemyCount - 8 - 5, 2, 0);
        DrawUtil.drawText(graphics, "是", GameData.heroHealth - 30, GameData.enemyCount + 10, 2, this.dialogState == 0 ? 16777215 : 0);
        DrawUtil.drawText(graphics, "否", GameData.heroHealth + 30, GameData.enemyCount + 10, 2, this.dialogState == 1 ? 16777215 : 0);
      } else if (this.menuIndex == 2) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 60 + 49, GameData.enemyCount - 14, 53, 18, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[3], GameData.heroHealth - 60 + 50, GameData.enemyCount - 14 + 2, 9, 14, 0, 0);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[3], GameData.heroHealth - 60 + 49 + 43, GameData.enemyCount - 14 + 2, 9, 14, 9, 0);
        DrawUtil.drawText(graphics, "数量", GameData.heroHealth - 60 + 14 - 2, GameData.enemyCount - 12 - 1, 0, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.buyAmount).toString(), GameData.heroHealth - 60 + 49 + 26, GameData.enemyCount - 12, 2, 16777215);
        DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
      }
    }
  }

  /**
   * Shared painter for craft (screen 3) and dismantle (screen 4): the header image is
   * ui/store_<screenState + 1>, and only crafting draws the equipment and boost slots above the
   * grid.
   */
  void paintCraftDetail(Graphics graphics) {
    paintFrame(graphics);
    if (this.screenState == 3) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 32, 166, 7, 14536121);
    }
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 8, GameData.enemyCount - 97 + 75, 160, 89, 9730649);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 90 + 10, GameData.enemyCount - 97 + 169, 160, 21, 1643533);
    DrawUtil.drawImage(graphics, this.canvas.loadPng(new StringBuffer().append("ui/store_").append(this.screenState + 1).toString()), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);
    if (this.screenState == 3) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 10, GameData.enemyCount - 97 + 33, 156, 18, 0);
      // The prompt follows the selection phase: no equipment yet, then no powder yet.
      if (this.targetIndex == 126) DrawUtil.drawText(graphics, "选择要制作的装备", GameData.heroHealth, GameData.enemyCount - 97 + 34, 2, 16777215); else if (this.matId == 126) {
        DrawUtil.drawText(graphics, "选择制作粉末", GameData.heroHealth, GameData.enemyCount - 97 + 34, 2, 16777215);
      }
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 17 + 39 - 5, GameData.enemyCount - 97 + 44 + 7, 20, 22, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 18 + 39 - 5, GameData.enemyCount - 97 + 45 + 7, 18, 20, 12562847);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 19 + 39 - 5, GameData.enemyCount - 97 + 46 + 7, 16, 18, 2563358);
      // The left box shows the chosen equipment and the right box the boost item, each drawn only
      // when its index is not the 'none' value.
      if (this.targetIndex != 126) {
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[this.targetIndex][1]][8] / 10)], GameData.heroHealth - 88 + 19 + 39 - 5, GameData.enemyCount - 97 + 46 + 7, 18, 18, GameData.priceTable[GameData.gridData[this.targetIndex][1]][8] % 10 * 18, 0);
      }
      graphics.setColor(1643533);
      graphics.fillRect(GameData.heroHealth - 88 + 48 + 39, GameData.enemyCount - 97 + 51 + 7, 2, 8);
      graphics.fillRect(GameData.heroHealth - 88 + 45 + 39, GameData.enemyCount - 97 + 54 + 7, 8, 2);

      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 61 + 39 + 5, GameData.enemyCount - 97 + 44 + 7, 20, 22, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 62 + 39 + 5, GameData.enemyCount - 97 + 45 + 7, 18, 20, 13636121);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 63 + 39 + 5, GameData.enemyCount - 97 + 46 + 7, 16, 18, 2563358);
      if (this.sourceIndex != 99) {
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[this.sourceIndex][1]][8] / 10)], GameData.heroHealth - 88 + 63 + 39 + 5, GameData.enemyCount - 97 + 46 + 7, 18, 18, GameData.priceTable[GameData.gridData[this.sourceIndex][1]][8] % 10 * 18, 0);
      }
    }
    else
    {
      DrawUtil.drawText(graphics, "拆解装备不能", GameData.heroHealth, GameData.enemyCount - 97 + 40 - 2, 2, 0);
      DrawUtil.drawText(graphics, "拿回用过的粉末", GameData.heroHealth, GameData.enemyCount - 97 + 40 + 15 + 1, 2, 0);
    }

    // Same grid drawing as the sell list but shifted 31 pixels lower to make room for the
    // selection boxes.
    for (int gridRow = 0; gridRow < 4; gridRow++) {
      for (int gridCol = 0; gridCol < 7; gridCol++) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 17 + gridCol * 21, GameData.enemyCount - 97 + 79 + gridRow * 21, 16, 18, (gridCol == this.column) && (gridRow == this.row) ? 6256595 : 2563358);
        if (GameData.gridData[(gridRow * 7 + gridCol)][0] > 0) {
          DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[(gridRow * 7 + gridCol)][1]][8] / 10)], GameData.heroHealth - 88 + 16 + gridCol * 21, GameData.enemyCount - 97 + 79 + gridRow * 21, 18, 18, GameData.priceTable[GameData.gridData[(gridRow * 7 + gridCol)][1]][8] % 10 * 18, 0);
          if (GameData.gridData[(gridRow * 7 + gridCol)][2] == 1) DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 17 - 1 + gridCol * 21, GameData.enemyCount - 97 + 79 + gridRow * 21, 6, 7, 41, 14);

          if ((GameData.gridData[(gridRow * 7 + gridCol)][1] >= 0) && (GameData.gridData[(gridRow * 7 + gridCol)][1] <= 12))
            DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.gridData[(gridRow * 7 + gridCol)][0], GameData.heroHealth - 88 + 17 + 17 - 1 + gridCol * 21, GameData.enemyCount - 97 + 79 + 12 + gridRow * 21, 3, 5, 0, 1);
        }
      }
    }
    String levelText;
    if (GameData.gridData[(this.row * 7 + this.column)][0] > 0) {
      levelText = "";
      String plusText = "";
      if (GameData.priceTable[GameData.gridData[(this.row * 7 + this.column)][1]][0] > 0) {
        levelText = new StringBuffer().append(" 等级").append(GameData.priceTable[GameData.gridData[(this.row * 7 + this.column)][1]][0]).toString();
        if (GameData.gridData[(this.row * 7 + this.column)][3] > 0) plusText = new StringBuffer().append("(").append(GameData.gridData[(this.row * 7 + this.column)][3]).append(")").toString();
      }
      try {
        DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.canvas.loadBytes(new StringBuffer().append("/text/it_name_").append(GameData.gridData[(this.row * 7 + this.column)][1]).append(".txt").toString()), "GB2312")).append(plusText).append(levelText).toString(), GameData.heroHealth - 88 + 17, GameData.enemyCount - 97 + 172, 0, 16777215);
      }
      catch (UnsupportedEncodingException ex)
      {
        ex.printStackTrace();
      }
    }
    if (this.menuIndex == 1) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42, 120, 74, 1643533);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40, 116, 70, 9730649);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33, 112, 61, 14536121);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 45, GameData.enemyCount - 22 + this.dialogState * 20, 90, 22, 6256595);
      DrawUtil.drawText(graphics, "选择装备", GameData.heroHealth, GameData.enemyCount - 20, 2, this.dialogState == 0 ? 16777215 : 0);
      DrawUtil.drawText(graphics, "仔细查看", GameData.heroHealth, GameData.enemyCount, 2, this.dialogState == 1 ? 16777215 : 0);
    } else if (this.menuIndex == 2) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42, 120, 74, 1643533);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40, 116, 70, 9730649);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33, 112, 61, 14536121);
      // Choice 0 shows how many powders the chosen equipment needs (upgrade count + 1) and choice
      // 1 asks for the matching powder, as set by the craft key handler.
      String[][] hintLines = { { "需要", new StringBuffer().append(GameData.gridData[this.targetIndex][3] + 1).append("个制作粉末.").toString() }, { "请选择相应的", "制作粉末" } };
      DrawUtil.drawText(graphics, hintLines[this.choice][0], GameData.heroHealth, GameData.enemyCount - 26, 2, 0);
      DrawUtil.drawText(graphics, hintLines[this.choice][1], GameData.heroHealth, GameData.enemyCount - 8, 2, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
    }
  }

  /**
   * Full detail for the highlighted slot: icon, count or stats, level, name, and a footer that
   * depends on subState (2 sell, 3 craft, 4 dismantle).
   */
  void paintItemInfo(Graphics graphics) {
    paintFrame(graphics);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 37, 166, 153, 14536121);
    graphics.setColor(9730649);
    graphics.drawLine(GameData.heroHealth - 88 + 9, GameData.enemyCount - 97 + 65, GameData.heroHealth - 88 + 9 + 157, GameData.enemyCount - 97 + 65);
    graphics.fillRect(GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 64, 3, 3);
    graphics.fillRect(GameData.heroHealth - 88 + 168, GameData.enemyCount - 97 + 64, 3, 3);
    graphics.drawLine(GameData.heroHealth - 88 + 9, GameData.enemyCount - 97 + 172, GameData.heroHealth - 88 + 9 + 157, GameData.enemyCount - 97 + 172);
    graphics.fillRect(GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 171, 3, 3);
    graphics.fillRect(GameData.heroHealth - 88 + 168, GameData.enemyCount - 97 + 171, 3, 3);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 14, GameData.enemyCount - 97 + 43, 16, 18, 9730649);
    int index = 0;
    String plusText = "";

    // The item id is read from the slot, so the slot must be non-empty; the '#' key only opens
    // this view for a stack count above 0.
    byte itemId = GameData.gridData[(this.row * 7 + this.column)][1];
    DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[itemId][8] / 10)], GameData.heroHealth - 88 + 13, GameData.enemyCount - 97 + 43, 18, 18, GameData.priceTable[itemId][8] % 10 * 18, 0);
    // Ids 0 to 12 show their count and text; ids 5 to 9 are marked as paid and use the wrapped
    // /text/item_d_<id>.txt description.
    if ((itemId >= 0) && (itemId <= 12)) {
      DrawUtil.drawText(graphics, new StringBuffer().append("x ").append(GameData.gridData[(this.row * 7 + this.column)][0]).toString(), GameData.heroHealth - 88 + 13 + 18 + 3, GameData.enemyCount - 97 + 47, 0, 0);
      if ((itemId >= 5) && (itemId <= 9)) {
        DrawUtil.drawText(graphics, "(收费项目)", GameData.heroHealth - 88 + 20, GameData.enemyCount - 97 + 72, 0, 10951454);
        try {
          DrawUtil.drawWrapText(graphics, new String(this.canvas.loadBytes(new StringBuffer().append("/text/item_d_").append(itemId).append(".txt").toString()), "GB2312"), GameData.heroHealth, GameData.enemyCount - 97 + 92, 2, 0, 14, 18);
        }
        catch (UnsupportedEncodingException ex)
        {
          ex.printStackTrace(); } 
      }
      else {
        try { DrawUtil.drawText(graphics, new String(this.canvas.loadBytes(new StringBuffer().append("/text/item_").append(itemId).append(".txt").toString()), "GB2312"), GameData.heroHealth, GameData.enemyCount - 97 + 75 + 20, 2, 0); }
        catch (UnsupportedEncodingException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    else {
      if (GameData.gridData[(this.row * 7 + this.column)][3] > 0) plusText = new StringBuffer().append("(").append(GameData.gridData[(this.row * 7 + this.column)][3]).append(")").toString();
      String label = "";
      int count = 0; int statCol = 0; int statRow = 0;
      // Stats 1 to 6 combine the base value in priceTable[id][stat] with the slot's bonus in
      // gridData column 3 + stat; a stat is listed if either part is positive, for example base 5
      // plus bonus 3 shows 8.
      for (int stat = 1; stat < 7; stat++) {
        if ((GameData.priceTable[itemId][stat] <= 0) && (GameData.gridData[(this.row * 7 + this.column)][(3 + stat)] <= 0))
          continue;
        int value = GameData.priceTable[itemId][stat] + GameData.gridData[(this.row * 7 + this.column)][(3 + stat)];
        switch (stat) {
        case 1:
          label = "攻";
          break;
        case 2:
          label = "命中";
          break;
        case 3:
          label = "致命";
          break;
        case 4:
          label = "防";
          break;
        case 5:
          label = "体";
          break;
        case 6:
          label = "行动";
        }

        DrawUtil.drawText(graphics, new StringBuffer().append(label).append(value).toString(), GameData.heroHealth - 88 + 17 + 8 + statCol * 70, GameData.enemyCount - 97 + 71 + statRow * 20, 0, 0);
        // Stats fill two columns 70 pixels apart: after the second, the column resets and the row
        // moves down 20 pixels.
        if (++statCol <= 1) continue; statCol = 0; statRow++;
      }

    }

    if (GameData.priceTable[itemId][0] != 0) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 36, GameData.enemyCount - 97 + 47, 23, 7, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 36 + 3, GameData.enemyCount - 97 + 48, 7, 5, 42, 37);
      DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.priceTable[itemId][0], GameData.heroHealth - 88 + 36 + 19, GameData.enemyCount - 97 + 48, 3, 5, 0, 1);
    }
    try {
      DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.canvas.loadBytes(new StringBuffer().append("/text/it_name_").append(itemId).append(".txt").toString()), "GB2312")).append(plusText).toString(), GameData.heroHealth - 88 + 36 + 30, GameData.enemyCount - 97 + 47, 0, 0);
    }
    catch (UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
    }
    // The sell footer adds an extra button only when the slot's column 2 is 0, matching the
    // condition key 42 checks.
    if (this.subState == 2) {
      DrawUtil.drawImage(graphics, this.canvas.loadPng("ui/store_6"), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);
      if (GameData.gridData[(this.row * 7 + this.column)][2] == 0) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 10, GameData.enemyCount - 97 + 175, 32, 14, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12, GameData.enemyCount - 97 + 177, 10, 9, 46, 27);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12 + 12, GameData.enemyCount - 97 + 177, 16, 8, 50, 15);
      }
    } else if (this.subState == 3) {
      DrawUtil.drawImage(graphics, this.canvas.loadPng("ui/store_4"), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 10, GameData.enemyCount - 97 + 175, 32, 14, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12, GameData.enemyCount - 97 + 177, 10, 9, 46, 27);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12 + 12, GameData.enemyCount - 97 + 177, 14, 9, 49, 45);
    } else if (this.subState == 4) {
      DrawUtil.drawImage(graphics, this.canvas.loadPng("ui/store_5"), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 10, GameData.enemyCount - 97 + 175, 32, 14, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12, GameData.enemyCount - 97 + 177, 10, 9, 46, 27);

      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 12 + 12, GameData.enemyCount - 97 + 177, 14, 9, 49, 45);
    }
    DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount - 97 + 175, 21, 13, 1643533);
    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount - 97 + 176, 17, 11, 19, 22);
  }

  /**
   * Draws screen 6: the equipment summary, then the step named by menuIndex (confirm with cost,
   * notice, progress bar, or result).
   */
  void paintWorkResult(Graphics graphics) {
    paintFrame(graphics);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 37, 166, 153, 14536121);
    DrawUtil.drawImage(graphics, this.canvas.loadPng(new StringBuffer().append("ui/store_").append(this.subState + 1).toString()), GameData.heroHealth - 88 + 55, GameData.enemyCount - 97 + 7, 2);

    graphics.setColor(9730649);
    graphics.drawLine(GameData.heroHealth - 88 + 9, GameData.enemyCount - 97 + 65, GameData.heroHealth - 88 + 9 + 157, GameData.enemyCount - 97 + 65);
    graphics.fillRect(GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 64, 3, 3);
    graphics.fillRect(GameData.heroHealth - 88 + 168, GameData.enemyCount - 97 + 64, 3, 3);

    graphics.drawLine(GameData.heroHealth - 88 + 9, GameData.enemyCount - 97 + 127, GameData.heroHealth - 88 + 9 + 157, GameData.enemyCount - 97 + 127);
    graphics.fillRect(GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 126, 3, 3);
    graphics.fillRect(GameData.heroHealth - 88 + 168, GameData.enemyCount - 97 + 126, 3, 3);

    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 14, GameData.enemyCount - 97 + 43, 16, 18, 9730649);
    // After a failure or a dismantle the equipment slot has been removed, so targetIndex no longer
    // names it and the summary is skipped for steps 4 and 5.
    if ((this.menuIndex != 4) && (this.menuIndex != 5)) {
      byte itemId = GameData.gridData[this.targetIndex][1];
      String plusText = "";

      DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[itemId][8] / 10)], GameData.heroHealth - 88 + 13, GameData.enemyCount - 97 + 43, 18, 18, GameData.priceTable[itemId][8] % 10 * 18, 0);
      if (GameData.priceTable[itemId][0] != 0) {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 36, GameData.enemyCount - 97 + 47, 23, 7, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 36 + 3, GameData.enemyCount - 97 + 48, 7, 5, 42, 37);
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.priceTable[itemId][0], GameData.heroHealth - 88 + 36 + 19, GameData.enemyCount - 97 + 48, 3, 5, 0, 1);
      }

      if (GameData.gridData[this.targetIndex][3] > 0) plusText = new StringBuffer().append("(").append(GameData.gridData[this.targetIndex][3]).append(")").toString();
      try
      {
        DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.canvas.loadBytes(new StringBuffer().append("/text/it_name_").append(itemId).append(".txt").toString()), "GB2312")).append(plusText).toString(), GameData.heroHealth - 88 + 36 + 30, GameData.enemyCount - 97 + 47 - 3, 0, 0);
      }
      catch (UnsupportedEncodingException ex)
      {
        ex.printStackTrace();
      }

      String label = ""; int index = 0;
      int statCol = 0; int statRow = 0;
      for (int stat = 1; stat < 7; stat++) {
        if ((GameData.priceTable[itemId][stat] <= 0) && (GameData.gridData[this.targetIndex][(3 + stat)] <= 0)) continue;
        int value = GameData.priceTable[itemId][stat] + GameData.gridData[this.targetIndex][(3 + stat)];

        switch (stat)
        {
        case 1:
          label = "攻";
          break;
        case 2:
          label = "命中";
          break;
        case 3:
          label = "致命";
          break;
        case 4:
          label = "防";
          break;
        case 5:
          label = "体";
          break;
        case 6:
          label = "行动";
        }

        DrawUtil.drawText(graphics, new StringBuffer().append(label).append(value).toString(), GameData.heroHealth - 88 + 17 + 8 + statCol * 70, GameData.enemyCount - 97 + 71 + statRow * 20, 0, 0);
        if (++statCol <= 1) continue; statCol = 0; statRow++;
      }

    }

    // The craft confirm shows the boost icon when chosen, the powder icon with its use count, and
    // the coin cost.
    if (this.menuIndex == 0) {
      if (this.subState == 3) {
        if (this.sourceIndex != 99) {
          DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[this.sourceIndex][1]][8] / 10)], GameData.heroHealth + 88 - 25, GameData.enemyCount - 97 + 43, 18, 18, GameData.priceTable[GameData.gridData[this.sourceIndex][1]][8] % 10 * 18, 0);
        }
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[GameData.gridData[this.matId][1]][8] / 10)], GameData.heroHealth - 88 + 13 + 66, GameData.enemyCount - 97 + 132, 18, 18, GameData.priceTable[GameData.gridData[this.matId][1]][8] % 10 * 18, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append(GameData.gridData[this.targetIndex][3] + 1).append("个消耗").toString(), GameData.heroHealth - 88 + 13 + 66 + 21, GameData.enemyCount - 97 + 132 + 3, 0, 0);

        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 13, GameData.enemyCount - 97 + 136, 56, 11, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 14, GameData.enemyCount - 97 + 136 + 4, 6, 6, 44, 21);
        // The cost (upgrade count + 1) * 90 is split at 100: upgrade 1 gives 180, shown as 1 and
        // 80; costs under 100 draw only the lower part.
        if ((GameData.gridData[this.targetIndex][3] + 1) * 90 > 99) {
          DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], (GameData.gridData[this.targetIndex][3] + 1) * 90 / 100, GameData.heroHealth - 88 + 14 + 27, GameData.enemyCount - 97 + 136 + 3, 3, 5, 0, 1);
          DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 14 + 29, GameData.enemyCount - 97 + 136 + 2, 6, 7, 19, 43);
        }
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], (GameData.gridData[this.targetIndex][3] + 1) * 90 % 100, GameData.heroHealth - 88 + 14 + 29 + 16, GameData.enemyCount - 97 + 136 + 3, 3, 5, 0, 1);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 14 + 29 + 18, GameData.enemyCount - 97 + 136 + 2, 6, 7, 25, 43);

        DrawUtil.drawText(graphics, "确定要制作装备？？", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 25, 2, 0);
      } else {
        DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 13, GameData.enemyCount - 97 + 136, 56, 11, 1643533);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 14, GameData.enemyCount - 97 + 136 + 4, 6, 6, 44, 21);
        // The dismantle confirm shows a fixed 50 in the lower unit, the amount dismantleItem
        // deducts.
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], 50, GameData.heroHealth - 88 + 14 + 29 + 16, GameData.enemyCount - 97 + 136 + 3, 3, 5, 0, 1);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 14 + 29 + 18, GameData.enemyCount - 97 + 136 + 2, 6, 7, 25, 43);
        DrawUtil.drawText(graphics, "确定要拆解装备？", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 25, 2, 0);
      }
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount - 97 + 175, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount - 97 + 176, 17, 11, 19, 22); //确定
    }
    else if (this.menuIndex == 1) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 60, GameData.enemyCount - 42 + 50, 120, 74, 1643533);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 58, GameData.enemyCount - 40 + 50, 116, 70, 9730649);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 56, GameData.enemyCount - 33 + 50, 112, 61, 14536121);
      DrawUtil.drawText(graphics, "费用", GameData.heroHealth, GameData.enemyCount - 26 + 50, 2, 0);
      DrawUtil.drawText(graphics, "不够.", GameData.heroHealth, GameData.enemyCount - 8 + 50, 2, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14 + 50, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15 + 50, 17, 11, 19, 22); //确定
    } else if (this.menuIndex == 2) {
      DrawUtil.fillBox(graphics, GameData.heroHealth - 70, GameData.enemyCount - 42, 140, 84, 1643533);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 68, GameData.enemyCount - 40, 136, 80, 9730649);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 66, GameData.enemyCount - 33, 132, 71, 14536121);
      if (this.subState == 3) DrawUtil.drawText(graphics, "制作中..", GameData.heroHealth - 66 + 40, GameData.enemyCount - 33 + 20, 2, 0); else if (this.subState == 4) {
        DrawUtil.drawText(graphics, "拆解中..", GameData.heroHealth - 66 + 40, GameData.enemyCount - 33 + 20, 2, 0);
      }

      graphics.setColor(0);
      graphics.fillRect(GameData.heroHealth - 66 + 13, GameData.enemyCount - 33 + 40, 55, 8);
      graphics.setColor(10885661);
      // The bar grows with animTick: 53 * 10 / 20 = 26 pixels halfway, full 53 pixels at tick 20.
      graphics.fillRect(GameData.heroHealth - 65 + 13, GameData.enemyCount - 32 + 40, 53 * this.animTick / 20, 6);
      DrawUtil.drawImage(graphics, this.canvas.loadPng("ui/temp_1"), GameData.heroHealth + 29, GameData.enemyCount - 33 + 44, 2);
      // The sprite switches to the alternate frame on every fourth tick.
      DrawUtil.drawImage(graphics, this.animTick % 4 == 0 ? this.game.objImages[1][13] : this.game.objImages[1][12], GameData.heroHealth + 38, GameData.enemyCount - 33 + 14, 2);
    } else if (this.menuIndex == 3) {
      DrawUtil.drawText(graphics, "制作成功", GameData.heroHealth, GameData.enemyCount - 97 + 132, 2, 0);
      DrawUtil.drawText(graphics, "装备升级", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 20, 2, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount - 97 + 175, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount - 97 + 176, 17, 11, 19, 22); //确定
    } else if (this.menuIndex == 4) {
      if (this.subState == 3) {
        DrawUtil.drawText(graphics, "制作失败", GameData.heroHealth, GameData.enemyCount - 97 + 132, 2, 0);
        DrawUtil.drawText(graphics, "装备破损", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 20, 2, 0);
      } else {
        DrawUtil.drawText(graphics, "拆解失败", GameData.heroHealth, GameData.enemyCount - 97 + 132, 2, 0);
        DrawUtil.drawText(graphics, "装备破损", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 20, 2, 0);
      }
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount - 97 + 175, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount - 97 + 176, 17, 11, 19, 22); //确定
    } else if (this.menuIndex == 5) {
      // Here matId holds a powder id (10, 11 or 12) set by dismantleItem, not a slot, so it
      // indexes priceTable directly; choice is the count granted.
      switch (this.matId) {
      case 10:
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[this.matId][8] / 10)], GameData.heroHealth - 88 + 13, GameData.enemyCount - 55, 18, 18, GameData.priceTable[this.matId][8] % 10 * 18, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append("获得").append(this.choice).append("个武器制炼粉").toString(), GameData.heroHealth, GameData.enemyCount - 97 + 132 + 1, 2, 0);
        break;
      case 11:
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[this.matId][8] / 10)], GameData.heroHealth - 88 + 13, GameData.enemyCount - 55, 18, 18, GameData.priceTable[this.matId][8] % 10 * 18, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append("获得").append(this.choice).append("个防具锻造粉").toString(), GameData.heroHealth, GameData.enemyCount - 97 + 132 + 1, 2, 0);
        break;
      case 12:
        DrawUtil.drawRegion(graphics, this.game.hudPanel.iconImages[(GameData.priceTable[this.matId][8] / 10)], GameData.heroHealth - 88 + 13, GameData.enemyCount - 55, 18, 18, GameData.priceTable[this.matId][8] % 10 * 18, 0);
        DrawUtil.drawText(graphics, new StringBuffer().append("获得").append(this.choice).append("个饰物锻造粉").toString(), GameData.heroHealth, GameData.enemyCount - 97 + 132 + 1, 2, 0);
      }

      DrawUtil.drawText(graphics, "装备拆解成功", GameData.heroHealth, GameData.enemyCount - 97 + 132 + 20, 2, 0);
      DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount - 97 + 175, 21, 13, 1643533);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount - 97 + 176, 17, 11, 19, 22); //确定
    }
  }

  /**
   * Draws the shared panel behind the buy, sell, craft, detail and result screens, with the
   * player's coins at the top right.
   */
  void paintFrame(Graphics graphics) {
    graphics.setColor(1643533);
    graphics.fillRoundRect(GameData.heroHealth - 88, GameData.enemyCount - 97, 176, 194, 8, 8);
    graphics.setColor(14536121);
    graphics.fillRoundRect(GameData.heroHealth - 88 + 2, GameData.enemyCount - 97 + 2, 107, 26, 8, 8);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 3, GameData.enemyCount - 97 + 19, 170, 9, 14536121);
    graphics.setColor(10781788);
    graphics.fillRoundRect(GameData.heroHealth - 88 + 2 + 2, GameData.enemyCount - 97 + 2 + 2, 103, 22, 8, 8);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 2 + 3, GameData.enemyCount - 97 + 21, 166, 5, 10781788);
    graphics.setColor(9730649);
    graphics.fillRoundRect(GameData.heroHealth - 88 + 2, GameData.enemyCount - 97 + 169, 172, 23, 8, 8);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 3, GameData.enemyCount - 97 + 31, 170, 154, 9730649);
    DrawUtil.fillBox(graphics, GameData.heroHealth - 88 + 5, GameData.enemyCount - 97 + 37, 166, 153, 14536121);

    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 116, GameData.enemyCount - 97 + 2 + 9, 6, 6, 44, 21);

    // money display is capped when it no longer fits
    if (GameData.coins > 9999999) {
      // Coin amounts over 9999999 always show 99999 and 99; below that, for example, 12345 shows
      // as 123 and 45.
      DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], 99999, GameData.heroHealth - 88 + 116 + 27, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
      DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29, GameData.enemyCount - 97 + 9, 6, 7, 19, 43);
      DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], 99, GameData.heroHealth - 88 + 116 + 29 + 16, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
    } else {
      if (GameData.coins > 99) {
        DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.coins / 100, GameData.heroHealth - 88 + 116 + 27, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
        DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29, GameData.enemyCount - 97 + 9, 6, 7, 19, 43);
      }
      DrawUtil.drawDigit(graphics, this.game.hudPanel.numImages[3], GameData.coins % 100, GameData.heroHealth - 88 + 116 + 29 + 16, GameData.enemyCount - 97 + 1 + 9, 3, 5, 0, 1);
    }
    DrawUtil.drawRegion(graphics, this.game.hudPanel.gameUiImages[5], GameData.heroHealth - 88 + 116 + 29 + 18, GameData.enemyCount - 97 + 9, 6, 7, 25, 43);
  }

  /**
   * Sets itemBase and itemCount for a shop and tab. Shop 9 covers ids 13 to 64, shop 10 covers 65
   * to 114, and shop 11 starts at id 0 with 5 or 9 items; any other shop or tab leaves both fields
   * unchanged.
   */
  void loadShopRange(int shop, int tab) {
    switch (shop) {
    case 9:
      switch (tab) { case 0:
        this.itemBase = 13;
        this.itemCount = 12; break;
      case 1:
        this.itemBase = 25;
        this.itemCount = 10; break;
      case 2:
        this.itemBase = 35;
        this.itemCount = 10; break;
      case 3:
        this.itemBase = 45;
        this.itemCount = 10; break;
      case 4:
        this.itemBase = 55;
        this.itemCount = 10; }
      break;
    case 10:
      switch (tab) { case 0:
        this.itemBase = 65;
        this.itemCount = 10; break;
      case 1:
        this.itemBase = 75;
        this.itemCount = 10; break;
      case 2:
        this.itemBase = 85;
        this.itemCount = 10; break;
      case 3:
        this.itemBase = 95;
        this.itemCount = 10; break;
      case 4:
        this.itemBase = 105;
        this.itemCount = 10; }
      break;
    case 11:
      switch (tab) { case 0:
        this.itemBase = 0;
        this.itemCount = 5; break;
      case 1:
        this.itemBase = 0;
        this.itemCount = 9; }
      break;
    }
  }

  /**
   * Returns one line describing an item: ids 0 to 12 use /text/item_<id>.txt, and equipment lists
   * each positive base stat as label plus value with a trailing space, for example attack 5 and
   * defence 3 give 攻5 防3. Returns an empty string if decoding throws or no stat is positive.
   */
  String describeItem(int itemId) {
    String text = "";
    if ((itemId >= 0) && (itemId <= 12)) {
      try {
        text = new String(this.canvas.loadBytes(new StringBuffer().append("/text/item_").append(itemId).append(".txt").toString()), "GB2312");
      }
      catch (UnsupportedEncodingException ex)
      {
        ex.printStackTrace();
      }
    } else {
      for (int stat = 1; stat < 7; stat++) {
        int count = 0;
        if (GameData.priceTable[itemId][stat] > 0) {
          short value = GameData.priceTable[itemId][stat];
          switch (stat) {
          case 1:
            text = new StringBuffer().append(text).append("攻").toString();
            break;
          case 2:
            text = new StringBuffer().append(text).append("命中").toString();
            break;
          case 3:
            text = new StringBuffer().append(text).append("致命").toString();
            break;
          case 4:
            text = new StringBuffer().append(text).append("防").toString();
            break;
          case 5:
            text = new StringBuffer().append(text).append("体").toString();
            break;
          case 6:
            text = new StringBuffer().append(text).append("行动").toString();
          }
          text = new StringBuffer().append(text).append(value).append(" ").toString();
        }
      }
    }
    return text;
  }

  /**
   * Applies one craft and returns true on success. It pays the coin cost, rolls against a chance
   * that falls with the upgrade count, then either raises a stat and the count or destroys the
   * equipment. Either way it consumes powder and corrects targetIndex and sourceIndex for any slot
   * shift.
   */
  boolean craftEquipment() {
    boolean success = false;
    // The cost is paid before the roll, so it is lost on failure too.
    GameData.coins -= (GameData.gridData[this.targetIndex][3] + 1) * 90;
    int shiftTarget = 0; int chance = 0;
    // The chance starts at 90 and drops 10 per upgrade, down to 10 from upgrade 9 onward, and the
    // boost adds 20: upgrade 3 with boost gives 60 + 20 = 80.
    if (GameData.gridData[this.targetIndex][3] > 8) chance = 10; else
      chance = 90 - GameData.gridData[this.targetIndex][3] * 10;
    if (this.sourceIndex != 99) chance += 20;
    if (DrawUtil.random(100) < chance) {
      // Powder 10 adds 3 to column 4 and powder 11 adds 1 to column 7; powder 12 picks one of
      // columns 4 to 9.
      if (GameData.gridData[this.matId][1] == 10)
        GameData.gridData[this.targetIndex][4] += 3;
      else if (GameData.gridData[this.matId][1] == 11) GameData.gridData[this.targetIndex][7] += 1; else if (GameData.gridData[this.matId][1] == 12) {
        // Columns 4 to 7 get 2, column 8 gets 5 and column 9 gets 3.
        int stat = 4 + DrawUtil.random(6);
        int bonus = 0;
        switch (stat) {
        case 4:
          bonus = 2;
          break;
        case 5:
          bonus = 2;
          break;
        case 6:
          bonus = 2;
          break;
        case 7:
          bonus = 2;
          break;
        case 8:
          bonus = 5;
          break;
        case 9:
          bonus = 3;
        }
        GameData.gridData[this.targetIndex][stat] += bonus;
      }

      // The count rises before the powder is removed, so the new count equals the powders used:
      // going from upgrade 2 to 3 consumes 3.
      GameData.gridData[this.targetIndex][3] += 1;
      shiftTarget = 0;
      // removing the used-up powder slot shifts later slots down by one
      if ((GameData.gridData[this.matId][0] - GameData.gridData[this.targetIndex][3] < 1) && (this.targetIndex > this.matId))
      {
        shiftTarget = 1;
      }
      // The slot check runs before removeItem changes the stack, because afterwards the count is
      // gone and the shift could not be detected; this keeps sourceIndex on the boost item that
      // tick removes next.
      if ((GameData.gridData[this.matId][0] - GameData.gridData[this.targetIndex][3] < 1) && (this.sourceIndex != 99) && (this.sourceIndex > this.matId)) this.sourceIndex -= 1;
      this.game.hudPanel.removeItem(this.matId, GameData.gridData[this.targetIndex][3], false);
      if (shiftTarget != 0) this.targetIndex -= 1;
      success = true;
    }
    else {
      // On failure the powders used are the old upgrade count + 1, computed the same way before
      // removal.
      shiftTarget = 0;
      if ((GameData.gridData[this.matId][0] - (GameData.gridData[this.targetIndex][3] + 1) < 1) && (this.targetIndex > this.matId))
      {
        shiftTarget = 1;
      }
      if ((GameData.gridData[this.matId][0] - (GameData.gridData[this.targetIndex][3] + 1) < 1) && (this.sourceIndex != 99) && (this.sourceIndex > this.matId)) this.sourceIndex -= 1;
      this.game.hudPanel.removeItem(this.matId, GameData.gridData[this.targetIndex][3] + 1, false);
      if (shiftTarget != 0) this.targetIndex -= 1;
      // The equipment is destroyed after targetIndex has been corrected for the powder slot.
      this.game.hudPanel.removeItem(this.targetIndex, 1, false);
      // Removing the equipment is treated as emptying its slot, so a boost item stored after it
      // moves down one.
      if ((this.sourceIndex != 99) && (this.sourceIndex > this.targetIndex)) this.sourceIndex -= 1;
    }

    return success;
  }

  /**
   * Rolls a dismantle and returns the outcome. On success it stores the powder id in matId and the
   * count in choice, deducts 50 coins, removes the equipment and grants the powders through
   * recruitUnits; on failure the equipment is still removed and no coins are taken.
   */
  boolean dismantleItem() {
    boolean success = false;
    // Higher levels (priceTable column 0) roll with better odds and yield more: under 10 needs a
    // DrawUtil.random(10) roll below 4 for 1 powder; under 20, below 5 for 2 + random(2); under
    // 30, below 6 for 3 + random(3); otherwise below 7 for 4 + random(4).
    if (GameData.priceTable[GameData.gridData[this.targetIndex][1]][0] < 10) {
      if (DrawUtil.random(10) < 4) {
        this.choice = 1;
        success = true;
      }
    } else if (GameData.priceTable[GameData.gridData[this.targetIndex][1]][0] < 20) {
      if (DrawUtil.random(10) < 5) {
        this.choice = (2 + DrawUtil.random(2));
        success = true;
      }
    } else if (GameData.priceTable[GameData.gridData[this.targetIndex][1]][0] < 30) {
      if (DrawUtil.random(10) < 6) {
        this.choice = (3 + DrawUtil.random(3));
        success = true;
      }
    } else if (DrawUtil.random(10) < 7) {
      this.choice = (4 + DrawUtil.random(4));
      success = true;
    }
    if (success) {
      // The powder type mirrors the crafting ranges: 13 to 34 gives id 10, 35 to 64 id 11 and 65
      // to 114 id 12.
      if ((GameData.gridData[this.targetIndex][1] >= 13) && (GameData.gridData[this.targetIndex][1] <= 34)) this.matId = 10; else
        if ((GameData.gridData[this.targetIndex][1] >= 35) && (GameData.gridData[this.targetIndex][1] <= 64)) this.matId = 11; else
          if ((GameData.gridData[this.targetIndex][1] >= 65) && (GameData.gridData[this.targetIndex][1] <= 114)) this.matId = 12;
      GameData.coins -= 50;
      this.game.hudPanel.removeItem(this.targetIndex, 1, false);
      this.game.recruitUnits(this.matId, this.choice, false, false, null);
    } else {
      // choice 0 keeps the result view from carrying over a powder count from an earlier
      // dismantle.
      this.choice = 0;
      this.game.hudPanel.removeItem(this.targetIndex, 1, false);
    }
    return success;
  }
}
