/*
 * Runs each counter screen as a small state machine, and all of them share this object's fields.
 * The flow bits of mode (mode & 0xf000) pick the flow, and the low byte carries a shop number, an
 * item id or a save-menu option; for example mode 0x1003 runs updateShop(1) over SHOP_ITEMS[1][3],
 * which lists items 18, 19, 20 and 21. Each flow keeps its stage in step[0] and a sub-stage in
 * step[1], builds its windows through createWindows and fills the shared views pool. Each flow
 * also raises changedFlags, doneFlags and redraw, which updateDisplay consumes and clears. A flow
 * finishes by discarding its windows and clearing active, mostly at its stage 999.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

/**
 * Drives every counter screen from one object: buying, selling, the bank, the single-item
 * counters, the inn, the item swap and the save menu. The caller sets mode through reset(), and
 * update() then advances one step of the matching flow on each call. Most stages wait for
 * !game.message.busy, so a message is fully shown before the flow moves on.
 */
public class Shop extends SLObject
{
    /**
     * Looked up by position only. The buttons use entries 1 to 6, the detail panels 5 and 11 to
     * 14, the bank balance label 10 and the amount confirm button 21. Inserting or reordering an
     * entry therefore shifts the text of every caller below it.
     */
    private static final String[] LABELS =
    {
        "もどる",
        "かいにきた",
        "うりにきた",
        "あずける",
        "ひきだす",
        "どうぐ",
        "おかね",
        "G",
        "000",
        " 0 0 0 G",
        "あずかりG",
        "もっている",
        "もっていない",
        "こうげき力",
        "しゅび力",
        "つかうと　なくなる",
        "なんかいでも　つかえる",
        "やめる",
        "使用してません",
        "+",
        "-",
        "けってい"
    };

    // item ids per shop: [buy / inn-side shop kind][shop number][slot], -1 ends the list
    private static final int[][][] SHOP_ITEMS =
    {
        {
            {
                1, 2, 3, 8, 9, 15
            },
            {
                3, 4, 5, 11, 12, 13
            },
            {
                2, 3, 4, 9, 10, 16
            },
            {
                3, 4, 11, 12, 15, -1
            },
            {
                1, 2, 3, 9, 10, 16
            },
            {
                4, 5, 12, 13, -1, -1
            },
            {
                6, 17, -1, -1, -1, -1
            },
        },
        {
            {
                18, 19, 20, -1, -1, -1
            },
            {
                18, 19, 21, -1, -1, -1
            },
            {
                18, 19, 20, -1, -1, -1
            },
            {
                18, 19, 20, 21, -1, -1
            },
            {
                20, 21, -1, -1, -1, -1
            },
            {
                20, 21, -1, -1, -1, -1
            },
        },
    };

    /**
     * Balance panel built by createAmountInput inside the amount panel. Its children are
     * countViews[0] with the label and countViews[1] with the bank balance formatted as a number
     * followed by G.
     */
    public CCtrlView priceView;
    /**
     * Assigned only in reset. The bits 0xf000 choose the flow in update and updateDisplay, and the
     * bits 0xf00 choose where updateItemSwap takes its offered item from. The bits 0xff give the
     * shop number, the item id or the save-menu option; for example 0x6205 runs the swap with its
     * item taken from GameData.eventItems[slot][1].
     */
    public int mode;
    /**
     * Number of entries written into itemIds by the last list rebuild. While the rebuild runs, it
     * also serves as the write cursor, so it must be zeroed before each refill.
     */
    public int listCount;
    public boolean busy;
    /**
     * Row index into game.data.hiddenItemFlags, game.data.eventItemFlags and GameData.eventItems
     * for the item swap. Nothing in this class assigns it, so the caller must set it before
     * starting a swap that depends on it.
     */
    public int slot;
    /**
     * Item id offered by the swap when mode & 0xf00 is 256. Like slot, it is not assigned anywhere
     * in this class.
     */
    public int selectedId;
    /**
     * Entry index that updateSelection skips when it looks for a touch. After a focus move it
     * holds the entry that was current before that move.
     */
    public int prevIndex;
    /**
     * Selects the list that the detail panel describes: 0 for buying, 1 for selling or swapping, 2
     * for a bank deposit and 3 for a bank withdrawal. With 3, currentIndex is itself an item id
     * instead of an index into itemIds.
     */
    public int shopType;
    /**
     * True while the buy and sell buttons exist. showBuySellButtons keeps it in step with the
     * buttons, and while it is true updateShop brings the message view to the front on every call.
     */
    public boolean buttonsShown;
    public Dq1 game;
    public SLImageView background;
    public CCtrlView goldText;
    public String goldStr;
    /**
     * Completion flags. In the buy and sell modes, updateDisplay hides the clip menu while
     * doneFlags[1] is true. reset clears all five flags, and the flows set and clear them as
     * stages change.
     */
    public boolean[] doneFlags;
    /**
     * Dirty bits that updateDisplay reads once and then clears. [0] re-applies the menu
     * visibility, or the bank menu in bank mode. [2] forces a gold window rebuild in bank mode,
     * and [1] is simply cleared.
     */
    public boolean[] changedFlags;
    /**
     * choice[0] is the first button picked, 0 for the left and 1 for the right. choice[1] is the
     * item id or gold amount being handled. choice[2] is the second bank button, 0 for gold and 1
     * for items.
     */
    public int[] choice;
    /**
     * Entries of the current list, where -1 marks an empty slot. The sell, swap and deposit lists
     * copy raw inventory entries, so an entry can carry the 0x100 bit above its item id, and every
     * reader masks the entry with 0xff to get the id.
     */
    public int[] itemIds;
    /**
     * digits[0] and digits[1] are the ten-thousands and thousands digits of a bank amount, so an
     * amount is a whole multiple of 1000 from 0 to 99000. digits[2] starts at 1 and indexes the
     * digit touched at the withdrawal input, and digits[3] is only ever reset to 0.
     */
    public int[] digits;
    /**
     * step[0] is the flow's stage and step[1] its sub-stage, using values such as 0, 10, 100, 900
     * and 999. Most stages run only once game.message.busy is false, so a message always finishes
     * before the flow moves on; reset clears entries 0 to 2.
     */
    public int[] step;
    /**
     * The two buttons shown under the message view. They serve as buy and sell in the shop, and as
     * deposit and withdraw or as gold and items in the bank.
     */
    public CCtrlView[] choiceButtons;
    public CCtrlView[] detailViews;
    /**
     * Pool of 61 control slots that every screen reuses. List rows use 0 to 9 (or the item ids 1
     * to 40 in the storage list), price labels use row + 10, the detail panel uses 50 to 52, the
     * amount input uses 0 to 5, and the save slots use 0 to 4 and 10 to 12. reset and
     * rebuildWindows only drop the references, while releaseViews discards each view first.
     */
    public CCtrlView[] views;
    /**
     * Count labels hung under list rows at the row's index. In the amount input, entries 0 and 1
     * hold the balance label and its value instead.
     */
    public CCtrlView[] countViews;
    public CUIImageView[] iconImages;
    /**
     * Only highlights[0] is ever filled, by showItemDetail, as the divider line of the upper
     * detail panel; setListDisabled recolors it.
     */
    public SLRectView[] highlights;
    /**
     * Sprites cut from fontImage. Entries 0 and 1 show the two editable amount digits, and entries
     * 3 to 6 form the fixed row inside views[2].
     */
    public CUIImageView[] digitImages;
    public float cellWidth;
    public boolean active;
    /**
     * Request consumed by updateDisplay. In bank, single-item and inn modes it rebuilds the gold
     * window, and in buy and sell modes it re-enables the window loop.
     */
    public boolean redraw;
    /**
     * View index tapped in updateSelection, or -1 when no tap is waiting. Each flow reads it once
     * and sets it back to -1 before it waits for the next tap.
     */
    public int pendingIndex;
    /**
     * Index of the focused view, which showItemDetail describes. In the storage list the view
     * index is the item id, so currentIndex is an item id there.
     */
    public int currentIndex;
    /**
     * Lower detail panel that showItemDetail rebuilds for each focused entry. It holds the
     * detailViews labels and is freed whenever a list is rebuilt.
     */
    public CCtrlView listView;
    /**
     * Windows made by createWindows: topWindow is the back button, listWindow holds the rows and
     * bottomWindow shows the gold. In every flow, a tap on topWindow counts the same as the back
     * key.
     */
    public CUIView topWindow;
    public CUIView listWindow;
    public CUIView bottomWindow;
    /**
     * Loaded once in the constructor and freed by release. createWindows shows its left half on
     * the back button, and the amount input cuts digit cells from it.
     */
    public SLImage fontImage;

    /**
     * Sizes the fixed pools and loads the shared image. game is still null at this point, so
     * setGame must run before reset and update are called.
     */
    public Shop()
    {
        doneFlags = new boolean[5];
        changedFlags = new boolean[5];
        choice = new int[5];
        itemIds = new int[41];
        digits = new int[4];
        step = new int[5];
        choiceButtons = new CCtrlView[2];
        detailViews = new CCtrlView[3];
        views = new CCtrlView[61];
        countViews = new CCtrlView[41];
        iconImages = new CUIImageView[4];
        highlights = new SLRectView[10];
        digitImages = new CUIImageView[7];
        // Read once at construction, so a later change to APP's itemWidth does not reach the list
        // rows.
        cellWidth = APP.getVariable().itemWidth;
        active = false;
        redraw = false;
        pendingIndex = -1;
        currentIndex = -1;
        listView = null;
        topWindow = null;
        listWindow = null;
        bottomWindow = null;
        for(int i = 0; i < 61; i++)
            views[i] = null;

        for(int i = 0; i < 41; i++)
            countViews[i] = null;

        for(int i = 0; i < 3; i++)
            detailViews[i] = null;

        for(int i = 0; i < 10; i++)
            highlights[i] = null;

        fontImage = SLImage.loadWithFlags(APP.getResData().getFile("font_k00.png"), 4);
    }

    /**
     * Creates one control and places it according to index. 1 adds it to listWindow, 2 passes it
     * to listWindow.detachItem, 3 adds it to the message view, and any other value leaves it
     * unattached so the caller can add it. Indexes 1 and 2 need listWindow to exist. With
     * bVertical true the control is set highlighted, which is how list rows and buttons are made.
     */
    public CCtrlView addCtrlView(int type, int infoType, float x, float y, float width, float height, String message, int index, boolean bVertical)
    {
        CCtrlView cctrlview = new CCtrlView();
        cctrlview.showMessage(type, x, y, width, height, message, infoType);
        if(index == 1)
            listWindow.addChild(cctrlview);
        else
        if(index == 2)
            listWindow.detachItem(cctrlview);
        else
        if(index == 3)
            game.message.view.addChild(cctrlview);
        if(bVertical)
            cctrlview.setHighlighted(true);
        return cctrlview;
    }

    /**
     * Builds a window with a position, a size, a title and image style index. With bChild true it
     * also nests the window in listWindow, which must then exist; otherwise the caller attaches or
     * discards the window.
     */
    public CUIView createWindow(float x, float y, float width, float height, String title, boolean bChild, int index)
    {
        CUIView cuiview = new CUIView();
        cuiview.setImageStyle(index);
        cuiview.setPosition(x, y);
        cuiview.setSize(width, height);
        cuiview.setTitle(title);
        if(bChild)
            listWindow.addView(cuiview);
        return cuiview;
    }

    /**
     * Frees only fontImage, because windows and views are freed by each flow's teardown stage. The
     * field is set to null afterwards, so a second call does nothing.
     */
    @Override
    public void release()
    {
        if(fontImage != null)
        {
            SLFunc.discard(fontImage);
            fontImage = null;
        }
    }

    /**
     * Starts a new flow. It stores mode, marks the object active, and clears all flags and step[0]
     * to step[2], so the next update begins at stage 0. View references are dropped without being
     * discarded.
     */
    public void reset(int index)
    {
        mode = index;
        active = true;
        for(int i = 0; i < doneFlags.length; i++)
        {
            doneFlags[i] = false;
            changedFlags[i] = false;
        }

        step[0] = 0;
        step[1] = 0;
        step[2] = 0;
        for(int i = 0; i < 61; i++)
            views[i] = null;

        for(int i = 0; i < 41; i++)
            countViews[i] = null;

        for(int i = 0; i < 3; i++)
            detailViews[i] = null;

        for(int i = 0; i < 10; i++)
            highlights[i] = null;

    }

    /**
     * Discard that accepts null. It does not clear the caller's field, so callers that reuse a
     * slot set it to null themselves.
     */
    public void releaseCtrl(CCtrlView cctrlview)
    {
        if(cctrlview != null)
            SLFunc.discard(cctrlview);
    }

    public void releaseView(CUIView cuiview)
    {
        if(cuiview != null)
            SLFunc.discard(cuiview);
    }

    public void setGame(Dq1 game)
    {
        this.game = game;
    }

    /**
     * Turns the clip region of 92 by 66 at the origin on or off through
     * Window.setClipRectWithFlag. updateDisplay calls it with !doneFlags[1].
     */
    public void setMenuVisible(boolean bVisible)
    {
        Window.setClipRectWithFlag(0, 0, 92, 66, bVisible);
    }

    /**
     * Places the list cursor for entry index. x starts at 48 plus cursorSize minus cursorGap and
     * then adds index + 2 steps of cursorWidth + cursorGap, where cursorWidth is panelHeight - 7
     * cut to an int. For example, panelHeight 40, cursorSize 10 and cursorGap 4 give 54 + 2 * 37 =
     * 128 for index 0. The last two layout arguments flag the first entry and entry last, which is
     * 1 when bHorizontal is true and 0 otherwise.
     */
    public void scrollToIndex(boolean bHorizontal, int index)
    {
        int last = bHorizontal ? 1 : 0;
        int cursorWidth = (int)(APP.getVariable().panelHeight - 7F);
        float x = 48F + (APP.getVariable().cursorSize - APP.getVariable().cursorGap);
        float width = cursorWidth;
        float y = APP.getVariable().cursorY - 6F;
        for(int i = 0; i < index + 2; i++)
            x += cursorWidth + APP.getVariable().cursorGap;

        listWindow.layoutCursor(x, y, width, APP.getVariable().cursorSize, index == 0, index == last);
    }

    /**
     * Rebuilds both detail panels for the focused entry. The upper panel, views[50] to 52, shows
     * the item's description and a line saying whether the item is used up. The lower panel,
     * listView, shows a label or a before-and-after stat pair, and the first flag bit that
     * matches, in the order 0x80, 1, 4, 2, 0x10, decides which. The buying branch shows what the
     * item would add, and the selling, bank and swap branch shows the effect of giving the item
     * up.
     */
    public void showItemDetail(boolean bShowInventory, int index, int focusId)
    {
        boolean showCompare = false;
        // Labels sit 15 above the panel's middle and values another 15 below the labels; for
        // example panelHeight 60 gives labelY 15 and valueY 30.
        float labelY = APP.getVariable().panelHeight / 2.0F - 15F;
        float valueY = labelY + 15F;
        int id;
        // With withdrawal the focused view index is the item id itself; every other list stores
        // the entry in itemIds, and masking with 0xff drops the 0x100 bit.
        if(shopType == 3)
            id = currentIndex;
        else
            id = itemIds[currentIndex] & 0xff;
        // The three stored description lines are joined with no separator between them.
        String description = game.data.itemInfos[id].description[0] + game.data.itemInfos[id].description[1] + game.data.itemInfos[id].description[2];
        // Old detail controls are discarded before the new ones are made, so moving the focus many
        // times does not stack up panels.
        if(views[51] != null)
        {
            SLFunc.discard(views[51]);
            views[51] = null;
        }
        if(views[52] != null)
        {
            SLFunc.discard(views[52]);
            views[52] = null;
        }
        if(views[50] != null)
        {
            SLFunc.discard(views[50]);
            views[50] = null;
        }
        // The upper panel is 50 high and 320 wide, and sits directly above listWindow: its y is 3
        // plus listWindow's y minus 50. It is attached to control layer 0.
        views[50] = addCtrlView(14, 0, 0.0F, 3F + (listWindow.getPosition().y - 50F), 320F, 50F, "", 0, false);
        game.attachCtrl(0, views[50]);
        views[51] = addCtrlView(1, 0, 5F, 7F, 0.0F, 0.0F, description, 0, false);
        // Flag 0x80 chooses the line for items that are used up; every other item gets the line
        // for items that can be used again.
        if((GameData.items[id].flags & 0x80) != 0)
        {
            views[52] = addCtrlView(1, 0, 5F, 30F, 0.0F, 0.0F, "つかうとなくなる", 0, false);
        } else
        {
            views[52] = addCtrlView(1, 0, 5F, 30F, 0.0F, 0.0F, "なんかいでもつかえる", 0, false);
        }
        views[50].addChild(views[51]);
        views[50].addChild(views[52]);
        highlights[0] = new SLRectView(0.0F, views[50].getMainView().getSize().y / 2.0F - 1.0F, views[50].getMainView().getSize().x - 2.0F, 2.0F, SLColor.packRgb(255, 255, 255));
        views[50].addRect(highlights[0]);
        if(detailViews[0] != null)
        {
            SLFunc.discard(detailViews[0]);
            detailViews[0] = null;
        }
        if(detailViews[1] != null)
        {
            SLFunc.discard(detailViews[1]);
            detailViews[1] = null;
        }
        if(detailViews[2] != null)
        {
            SLFunc.discard(detailViews[2]);
            detailViews[2] = null;
        }
        if(listView != null)
        {
            SLFunc.discard(listView);
            listView = null;
        }
        // The lower panel spans panelHeight directly above the button row at the bottom of the
        // screen. Its own text is LABELS[12], and the detail labels are added to it as children.
        listView = addCtrlView(14, 0, 0.0F, APP.getVariable().screenHeight - APP.getVariable().buttonHeight - APP.getVariable().panelHeight, 3F + APP.getVariable().panelWidth, APP.getVariable().panelHeight, LABELS[12], 0, false);
        // Buying branch, used only when shopType is 0 and the flow is neither the bank nor the
        // swap. It compares what the player has now with what the item would give.
        if(shopType == 0 && (mode & 0xf000) != 8192 && (mode & 0xf000) != 24576)
        {
            // Flag 0x80 items only report whether one is already carried.
            if((GameData.items[id].flags & 0x80) != 0)
            {
                if(game.player.hasItem(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[11], 0, false);
                    listView.addChild(detailViews[0]);
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[12], 0, false);
                    listView.addChild(detailViews[0]);
                }
            } else
            if((GameData.items[id].flags & 1) != 0)
            {
                // Flag 1 items compare attack. When this item is worn, the panel shows E and the
                // current attack. Otherwise it shows the current attack against strength plus the
                // item's power, so strength 20 and power 10 show 30 as the new value.
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[13], 0, false);
                    String value = "E " + GameData.formatNumber(game.player.attack, 3);
                    detailViews[1] = addCtrlView(1, 2, 34F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, value, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[13], 0, false);
                    String current = GameData.formatNumber(game.player.attack, 3);
                    String next = GameData.formatNumber(game.player.strength + GameData.items[id].power, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 4) != 0)
            {
                // Defense base for flag 4 items: agility plus the power of the item in equipment
                // slot 2, plus 5 when item 20 is worn. The current value adds slot 1's power and
                // the new value adds this item's power. For example agility 8, slot 2 power 6 and
                // item 20 worn give base 19, so an item of power 12 shows 31.
                int base = game.player.agility + GameData.items[game.player.getEquipped(2)].power;
                if(game.player.isEquipped(20))
                    base += 5;
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String value = "E " + GameData.formatNumber(game.player.defense, 3);
                    detailViews[1] = addCtrlView(1, 2, 34F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, value, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(1)].power + base, 3);
                    String next = GameData.formatNumber(GameData.items[id].power + base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 2) != 0)
            {
                // Flag 2 items mirror the flag 4 case with the slots swapped: the base takes slot
                // 1's power, and the current value adds slot 2's power.
                int base = game.player.agility + GameData.items[game.player.getEquipped(1)].power;
                if(game.player.isEquipped(20))
                    base += 5;
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String value = "E " + GameData.formatNumber(game.player.defense, 3);
                    detailViews[1] = addCtrlView(1, 2, 34F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, value, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(2)].power + base, 3);
                    String next = GameData.formatNumber(GameData.items[id].power + base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 0x10) != 0)
            {
                // Flag 0x10 items show one of three labels: carried, carried and worn (with an E
                // prefix), or not carried.
                if(game.player.hasItem(id))
                {
                    if(game.player.isEquipped(id))
                    {
                        String value = "E " + LABELS[11];
                        detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, value, 0, false);
                        listView.addChild(detailViews[0]);
                    } else
                    {
                        detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[11], 0, false);
                        listView.addChild(detailViews[0]);
                    }
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[12], 0, false);
                    listView.addChild(detailViews[0]);
                }
            }
            game.attachCtrl(0, listView);
        } else
        if(shopType == 1 || (mode & 0xf000) == 8192 || (mode & 0xf000) == 24576)
        {
            // Selling, bank and swap branch, which shows the effect of giving the item up. Flag
            // 0x80 items get the plain LABELS[5] line. A worn flag 1 item compares the current
            // attack with bare strength.
            if((GameData.items[id].flags & 0x80) != 0)
            {
                detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[5], 0, false);
                listView.addChild(detailViews[0]);
                game.attachCtrl(0, listView);
            } else
            if((GameData.items[id].flags & 1) != 0)
            {
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[13], 0, false);
                    String current = GameData.formatNumber(game.player.attack, 3);
                    String next = GameData.formatNumber(game.player.strength, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[13], 0, false);
                    String current = GameData.formatNumber(game.player.attack, 3);
                    String next = GameData.formatNumber(game.player.strength + GameData.items[id].power, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 4) != 0)
            {
                int base = game.player.agility + GameData.items[game.player.getEquipped(2)].power;
                if(game.player.isEquipped(20))
                    base += 5;
                // A worn flag 4 item drops this item's power from the new value, leaving the base
                // alone. An item that is not worn shows the same comparison as when buying.
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(1)].power + base, 3);
                    String next = GameData.formatNumber(base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(1)].power + base, 3);
                    String next = GameData.formatNumber(GameData.items[id].power + base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 2) != 0)
            {
                int base = game.player.agility + GameData.items[game.player.getEquipped(1)].power;
                if(game.player.isEquipped(20))
                    base += 5;
                // A worn flag 2 item likewise keeps only the base as the new value, for example 19
                // when the base is 19.
                if(game.player.isEquipped(id))
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(2)].power + base, 3);
                    String next = GameData.formatNumber(base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                } else
                {
                    detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, labelY, 0.0F, 0.0F, LABELS[14], 0, false);
                    String current = GameData.formatNumber(GameData.items[game.player.getEquipped(2)].power + base, 3);
                    String next = GameData.formatNumber(GameData.items[id].power + base, 3);
                    detailViews[1] = addCtrlView(1, 2, -10F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, current, 0, false);
                    detailViews[2] = addCtrlView(1, 2, 35F + APP.getVariable().panelWidth / 2.0F, valueY, 0.0F, 0.0F, next, 0, false);
                    listView.addChild(detailViews[0]);
                    listView.addChild(detailViews[1]);
                    listView.addChild(detailViews[2]);
                    showCompare = true;
                }
            } else
            if((GameData.items[id].flags & 0x10) != 0 || (GameData.items[id].flags & 0x100) != 0)
            {
                // Flags 0x10 and 0x100 both get the plain LABELS[5] line in this branch.
                detailViews[0] = addCtrlView(1, 1, APP.getVariable().panelWidth / 2.0F, APP.getVariable().panelHeight / 2.0F - 7F, 0.0F, 0.0F, LABELS[5], 0, false);
                listView.addChild(detailViews[0]);
            }
            // Touch is turned off for the first two detail labels only; detailViews[2] keeps its
            // setting.
            if(detailViews[0] != null)
                detailViews[0].setTouchEnabled(false);
            if(detailViews[1] != null)
                detailViews[1].setTouchEnabled(false);
            game.attachCtrl(0, listView);
        }
        // The arrow between the two values is added only when a before-and-after pair was built.
        if(showCompare)
        {
            CCtrlView arrowView = addCtrlView(1, 33, 7F + APP.getVariable().panelWidth / 2.0F, labelY + 15F, 0.0F, 0.0F, "", 0, false);
            listView.addChild(arrowView);
        }
        // After the panels change, the list is laid out again, checked through APP.checkView and
        // its cursors placed. The horizontal cursor is also set, but only when shopType is neither
        // 0 nor 3.
        listWindow.updateLayout();
        APP.checkView(0, listWindow);
        layoutCursors();
        if(shopType != 0 && shopType != 3)
            scrollToIndex(true, 0);
    }

    /**
     * Dispatches on the flow bits of mode, so each call advances the chosen flow by at most one
     * stage. For example 0x5000 runs the inn, 0x2000 the bank and 0x7000 the save menu, while any
     * other value does nothing. The display work that goes with it runs separately in
     * updateDisplay.
     */
    public void update()
    {
        switch(mode & 0xf000)
        {
        case 0:
            updateShop(0);
            break;

        case 4096:
            updateShop(1);
            break;

        case 8192:
            updateBank();
            break;

        case 12288:
            updateSingleItemShop(0);
            break;

        case 16384:
            updateSingleItemShop(1);
            break;

        case 20480:
            updateInn();
            break;

        case 24576:
            updateItemSwap();
            break;

        case 28672:
            updateSaveMenu();
            break;

        default:
            break;
        }
    }

    /**
     * Buy and sell counter. index picks the message table row and the SHOP_ITEMS kind. Stage 0
     * greets and builds the windows, 10 shows the two buttons and 100 waits for a choice. Stage
     * 200 runs buying, 300 runs selling, 900 and 910 come back to the choice, and 999 tears down.
     * A cancel at stage 100, by a tap on topWindow or the back key, says goodbye and ends the
     * flow.
     */
    public void updateShop(int index)
    {
        // While the buttons are up, the message view is brought to the front on every call.
        if(buttonsShown)
            game.message.view.bringToFront();
        if(step[0] == 0)
        {
            // Stage 10 waits for the greeting to close before the buttons appear.
            step[0] = 10;
            game.message.open(game.data.messages[index][0]);
            redraw = true;
            createWindows();
        } else
        if(step[0] == 10 && !game.message.busy)
        {
            doneFlags[0] = true;
            changedFlags[0] = true;
            step[0] = 100;
            step[1] = 0;
            step[2] = 0;
            openBuySellButtons();
            topWindow.bringToFront();
        } else
        if(step[0] == 100 && !game.message.busy)
        {
            // updatePaging runs on every call in this stage, whatever the sub-stage.
            updatePaging();
            if(step[1] == 0)
            {
                // The sound plays when either button is pressed; the choice itself waits for a
                // tap.
                if(choiceButtons[0].getMainView().isPressed() || choiceButtons[1].getMainView().isPressed())
                    game.sound.play(32, 5);
                // A tap on topWindow or the back key takes the else branch to sub-stage 999, which
                // closes the shop.
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(choiceButtons[0].getMainView().isTapped() || choiceButtons[1].getMainView().isTapped())
                    {
                        setMenuVisible(false);
                        listCount = 0;
                        // itemIds is emptied before either list is built, so entries from a
                        // previous list cannot leak in.
                        for(int i = 0; i < itemIds.length; i++)
                            itemIds[i] = -1;

                        if(choiceButtons[0].getMainView().isTapped())
                        {
                            choice[0] = 0;
                            shopType = 0;
                        } else
                        if(choiceButtons[1].getMainView().isTapped())
                        {
                            choice[0] = 1;
                            shopType = 1;
                        }
                        showBuySellButtons(false);
                        if(choice[0] == 0)
                        {
                            game.message.show(game.data.messages[index][3], true);
                            buttonsShown = false;
                            step[1] = 10;
                        } else
                        if(choice[0] == 1)
                        {
                            // Selling needs a non-zero first inventory slot. When that slot is
                            // empty, the refusal message shows and the flow goes straight to stage
                            // 900.
                            if(game.player.items[0] != 0)
                            {
                                game.message.show(game.data.messages[index][10], true);
                                buttonsShown = false;
                                step[1] = 10;
                            } else
                            {
                                game.message.show(game.data.messages[index][11], true);
                                changedFlags[0] = true;
                                doneFlags[1] = true;
                                buttonsShown = false;
                                step[0] = 900;
                            }
                        } else
                        {
                            step[1] = 999;
                        }
                    }
                } else
                {
                    step[1] = 999;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // Sub-stage 10 runs once the buy or sell prompt has closed.
                sendMessageToBack();
                pendingIndex = -1;
                if(choice[0] == 0)
                {
                    changedFlags[0] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    // The low byte of mode numbers the shop. For example mode 0x0005 reads
                    // SHOP_ITEMS[0][5] and stops at the first -1, listing 4, 5, 12 and 13 with
                    // listCount 4. The loop bound is the row length of 6.
                    int shopNumber = mode & 0xff;
                    for(int i = 0; i < SHOP_ITEMS[0][0].length && SHOP_ITEMS[index][shopNumber][i] >= 0; i++)
                    {
                        itemIds[i] = SHOP_ITEMS[index][shopNumber][i];
                        listCount++;
                    }
                    showItemList(true);
                    step[0] = 200;
                    step[1] = 0;
                    step[2] = 0;
                } else
                if(choice[0] == 1)
                {
                    changedFlags[0] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    listCount = 0;
                    // The sell list copies every positive entry of the ten inventory slots, flag
                    // bits included, and packs them from itemIds[0] upwards.
                    for(int i = 0; i < 10; i++)
                        if(game.player.items[i] > 0)
                            itemIds[listCount++] = game.player.items[i];

                    showSellList(true);
                    step[0] = 300;
                    step[1] = 0;
                    step[2] = 0;
                }
            } else
            if(step[1] == 999 && !game.message.busy)
            {
                // Goodbye path: message 1 shows, and stage 999 tears down after it closes.
                game.needsRedraw = true;
                redraw = true;
                game.message.show(game.data.messages[index][1], true);
                doneFlags[0] = false;
                showBuySellButtons(false);
                step[0] = 999;
            }
        } else
        if(step[0] == 200 && !game.message.busy)
        {
            updatePaging();
            if(step[1] == 0)
            {
                // Buying sub-stage 0: the selection is updated first, and then a pending tap is
                // taken.
                updateSelection();
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(pendingIndex != -1)
                    {
                        // The price shown is twice GameData's price, and item 6 uses prompt 18
                        // instead of 4. The list stays disabled until the answer is handled.
                        choice[1] = itemIds[pendingIndex];
                        pendingIndex = -1;
                        game.message.setText(1, game.data.itemInfos[choice[1]].name);
                        game.message.setNumber(2, GameData.items[choice[1]].price * 2);
                        game.message.show(game.data.messages[index][choice[1] == 6 ? 18 : 4], true);
                        step[1] = 5;
                        setListDisabled(true);
                    }
                } else
                {
                    step[0] = 900;
                    topWindow.setState(0);
                }
            } else
            if(step[1] == 5 && !game.message.busy)
            {
                // answers[0] of 0 goes on to the purchase checks. 1 shows message 17 and returns
                // to the list through sub-stage 6.
                game.needsRedraw = true;
                game.message.keepOpen = true;
                redraw = true;
                changedFlags[1] = true;
                doneFlags[2] = true;
                if(game.message.answers[0] == 0)
                {
                    step[1] = 10;
                } else
                if(game.message.answers[0] == 1)
                {
                    game.message.show(game.data.messages[index][17], true);
                    step[1] = 6;
                }
            } else
            if(step[1] == 6 && !game.message.busy)
            {
                changedFlags[1] = true;
                doneFlags[2] = false;
                step[1] = 0;
                showItemList(true);
                sendMessageToBack();
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // The checks run in this order: gold against price * 2, then item 18 when
                // herbCount is already 6 or more, then canAdd. For example, price 25 needs 50
                // gold; with 49 gold, message 5 shows and the flow returns through stage 900.
                if(game.player.gold < GameData.items[choice[1]].price * 2)
                {
                    game.message.show(game.data.messages[index][5], true);
                    step[0] = 900;
                } else
                if(choice[1] == 18 && game.player.herbCount >= 6)
                {
                    game.message.show(game.data.messages[index][7], true);
                    step[0] = 900;
                } else
                if(!game.player.canAdd(choice[1]))
                {
                    game.message.show(game.data.messages[index][6], true);
                    step[0] = 900;
                } else
                {
                    // Gold is taken here, but the item is added only in sub-stage 100 or 200,
                    // after the next message closes. index 0 first asks a follow-up question with
                    // message 7, while index 1 goes straight to adding the item.
                    game.player.spendGold(GameData.items[choice[1]].price * 2);
                    redraw = true;
                    if(index == 0)
                    {
                        game.message.show(game.data.messages[index][7], true);
                        step[1] = 20;
                    } else
                    {
                        game.message.show(game.data.messages[index][9], true);
                        step[1] = 200;
                    }
                }
            } else
            if(step[1] == 20 && !game.message.busy)
            {
                // Answer 0 to the follow-up adds the item and equips it; any other answer only
                // adds it.
                game.needsRedraw = true;
                game.message.keepOpen = true;
                redraw = true;
                changedFlags[1] = true;
                doneFlags[2] = true;
                if(game.message.answers[0] == 0)
                {
                    game.message.show(game.data.messages[index][8], true);
                    step[1] = 100;
                } else
                {
                    game.message.show(game.data.messages[index][9], true);
                    step[1] = 200;
                }
            } else
            if(step[1] == 100 && !game.message.busy)
            {
                game.player.addItem(choice[1]);
                int itemSlot;
                // Scans from slot 9 down to 0, so the highest-numbered slot holding the id is the
                // one equipped.
                for(itemSlot = 9; itemSlot >= 0 && game.player.items[itemSlot] != choice[1]; itemSlot--) {}
                game.player.equip(itemSlot);
                step[0] = 900;
            } else
            if(step[1] == 200 && !game.message.busy)
            {
                game.player.addItem(choice[1]);
                step[0] = 900;
            }
        } else
        if(step[0] == 300 && !game.message.busy)
        {
            updatePaging();
            if(step[1] == 0)
            {
                updateSelection();
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(pendingIndex != -1)
                    {
                        // The 0x100 bit is masked off to get the id. Items whose GameData flags
                        // contain 0x100 are refused at once with message 12.
                        choice[1] = itemIds[pendingIndex] & 0xff;
                        game.message.setText(1, game.data.itemInfos[choice[1]].name);
                        if((GameData.items[choice[1]].flags & 0x100) != 0)
                        {
                            game.message.show(game.data.messages[index][12], true);
                            step[0] = 900;
                        } else
                        {
                            // Selling pays GameData's price itself, half of what buying costs.
                            game.message.setNumber(2, GameData.items[choice[1]].price);
                            game.message.show(game.data.messages[index][13], true);
                            step[1] = 10;
                        }
                        setListDisabled(true);
                    }
                } else
                {
                    step[0] = 900;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                game.needsRedraw = true;
                game.message.keepOpen = true;
                redraw = true;
                changedFlags[0] = true;
                changedFlags[1] = true;
                doneFlags[2] = true;
                if(game.message.answers[0] == 0)
                {
                    // An entry that carries the 0x100 bit and whose item has flag 0x20 is refused
                    // with message 16, even after a yes.
                    if((itemIds[pendingIndex] & 0x100) != 0 && (GameData.items[choice[1]].flags & 0x20) != 0)
                    {
                        game.message.show(game.data.messages[index][16], true);
                        step[0] = 900;
                    } else
                    if(game.message.answers[0] == 0)
                    {
                        // Gold is paid before the item leaves; the removal waits until message 14
                        // closes.
                        game.player.addGold(GameData.items[choice[1]].price);
                        game.message.show(game.data.messages[index][14], true);
                        step[1] = 100;
                    }
                } else
                if(game.message.answers[0] == 1 || topWindow.isTapped() || game.input.isBackPressed())
                {
                    // A no, a tap on topWindow and the back key all end the sale with message 15.
                    game.message.show(game.data.messages[index][15], true);
                    step[0] = 900;
                }
            } else
            if(step[1] == 100 && !game.message.busy)
            {
                // removeItem is given the list index. The list is then rebuilt from the inventory,
                // so itemIds matches what is left.
                game.player.removeItem(pendingIndex, false);
                pendingIndex = -1;
                for(int i = 0; i < itemIds.length; i++)
                    itemIds[i] = -1;

                listCount = 0;
                for(int i = 0; i < 10; i++)
                    if(game.player.items[i] > 0)
                        itemIds[listCount++] = game.player.items[i];

                step[0] = 900;
            }
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            // Common end of every buy or sell attempt: message 2 shows and fresh windows are
            // built, and stage 910 then reopens the two buttons. The shop therefore loops until
            // the player cancels at stage 100.
            game.needsRedraw = true;
            redraw = true;
            game.message.show(game.data.messages[index][2], true);
            step[0] = 910;
            rebuildWindows();
            pendingIndex = -1;
        } else
        if(step[0] == 910 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            doneFlags[0] = true;
            changedFlags[0] = true;
            doneFlags[1] = false;
            doneFlags[2] = false;
            step[0] = 100;
            step[1] = 0;
            step[2] = 0;
            pendingIndex = -1;
            openBuySellButtons();
            // The detail controls of the finished list are freed and set to null before the next
            // choice.
            if(detailViews[0] != null)
            {
                SLFunc.discard(detailViews[0]);
                detailViews[0] = null;
            }
            if(detailViews[1] != null)
            {
                SLFunc.discard(detailViews[1]);
                detailViews[1] = null;
            }
            if(detailViews[2] != null)
            {
                SLFunc.discard(detailViews[2]);
                detailViews[2] = null;
            }
            if(listView != null)
            {
                SLFunc.discard(listView);
                listView = null;
            }
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            // Teardown: frees the three windows and any buttons still shown, and clears active.
            active = false;
            SLFunc.discard(listWindow);
            SLFunc.discard(topWindow);
            SLFunc.discard(bottomWindow);
            listWindow = null;
            topWindow = null;
            bottomWindow = null;
            showBuySellButtons(false);
        }
    }

    /**
     * Fills the buy list from the first six itemIds. Rows 0 to 4 stack in the first column, and
     * row 5 starts a second page offset by listWidth. y is row * (rowHeight + 5) + 15, so with
     * rowHeight 30, row 3 sits at 120 and row 5 at 15 on page two. Each row gets a price label 54
     * past its right edge. Six rows set two pages; the first row is then selected and described.
     */
    public void showItemList(boolean bRefresh)
    {
        float width = cellWidth;
        float height = APP.getVariable().rowHeight;
        int[] ids = new int[6];
        SLVec2[] positions = new SLVec2[6];
        String[] names = new String[6];
        String[] prices = new String[6];
        int[] priceFlags = new int[6];
        int count = 0;
        for(int i = 0; i < 6; i++)
        {
            ids[i] = itemIds[i];
            names[i] = "";
            positions[i] = new SLVec2();
            positions[i].set(0.0F, 0.0F);
            // Entries of 0 or -1 leave the slot empty, and count counts only the rows actually
            // shown.
            if(ids[i] <= 0)
                continue;
            if(views[i] != null)
            {
                SLFunc.discard(views[i]);
                views[i] = null;
            }
            ids[i] &= 0xff;
            positions[i].set(20F + (i <= 4 ? 0.0F : APP.getVariable().listWidth), (i >= 5 ? i - 5 : i) * (height + 5F) + 15F);
            names[i] = game.data.itemInfos[ids[i]].name;
            views[i] = addCtrlView(8, 0, positions[i].x, positions[i].y, width, height, names[i], 2, true);
            switch(shopType)
            {
            case 0:
                // shopType 0 shows twice GameData's price; a zero price shows the fixed label with
                // flag 0 instead of the amount.
                if(GameData.items[ids[i]].price * 2 > 0)
                {
                    prices[i] = String.format("%dG", Integer.valueOf(GameData.items[ids[i]].price * 2));
                    priceFlags[i] = 0x1000000;
                    break;
                }
                prices[i] = "売れない";
                priceFlags[i] = 0;
                break;

            case 1:
                if(GameData.items[ids[i]].price > 0)
                {
                    prices[i] = String.format("%dG", Integer.valueOf(GameData.items[ids[i]].price));
                    priceFlags[i] = 0x1000000;
                    break;
                }
                prices[i] = "売れない";
                priceFlags[i] = 0;
                break;

            default:
                break;
            }
            if(views[i + 10] != null)
            {
                SLFunc.discard(views[i + 10]);
                views[i + 10] = null;
            }
            // Price labels live at views[i + 10], so with at most ten rows a row and a price label
            // never share a slot.
            views[i + 10] = addCtrlView(1, priceFlags[i] | 2, positions[i].x + width + 54F, positions[i].y + 8F, 0.0F, 0.0F, prices[i], 2, false);
            count++;
        }

        // Only a full six-row list sets two pages; otherwise listWindow keeps whatever page
        // setting it already had.
        if(count >= 6)
        {
            listWindow.setPageAndScroll(2, 0.0F, 0);
            listWindow.setPageLabelPosition(APP.getVariable().pageLabelX, APP.getVariable().pageLabelY);
        }
        listWindow.bringToFront();
        listWindow.setDisabled(false);
        listWindow.setChildrenTouchable(true);
        currentIndex = 0;
        views[currentIndex].select();
        showItemDetail(false, 0, 0);
    }

    /**
     * Bank counter, stepped like updateShop. Stage 100 picks deposit (shopType 2) or withdraw
     * (shopType 3), and 200 or 500 then picks gold or items. Stages 300 and 600 run the two-digit
     * amount input, and 400 and 700 run item deposit and withdrawal. Stage 800 shows a closing
     * line, 900 and 910 return to stage 100, and 999 tears down.
     */
    public void updateBank()
    {
        if(step[0] == 0)
        {
            step[0] = 10;
            game.message.open(game.data.messages[2][0]);
            redraw = true;
            createWindows();
        } else
        if(step[0] == 10 && !game.message.busy)
        {
            doneFlags[0] = true;
            changedFlags[0] = true;
            step[0] = 100;
            step[1] = 0;
            step[2] = 0;
            showBankButtons();
            topWindow.bringToFront();
        } else
        if(step[0] == 100 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                if(choiceButtons[0].getMainView().isPressed() || choiceButtons[1].getMainView().isPressed())
                    game.sound.play(32, 5);
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(choiceButtons[0].getMainView().isTapped() || choiceButtons[1].getMainView().isTapped())
                    {
                        if(choiceButtons[0].getMainView().isTapped())
                        {
                            shopType = 2;
                            choice[0] = 0;
                        } else
                        if(choiceButtons[1].getMainView().isTapped())
                        {
                            shopType = 3;
                            choice[0] = 1;
                        }
                        releaseCtrl(choiceButtons[0]);
                        releaseCtrl(choiceButtons[1]);
                        // The amount digits start at 0 and digits[2] at 1 for every new action.
                        digits[0] = 0;
                        digits[1] = 0;
                        digits[2] = 1;
                        digits[3] = 0;
                        if(choice[0] == 0)
                        {
                            game.needsRedraw = true;
                            redraw = true;
                            game.message.show(game.data.messages[2][3], true);
                            step[1] = 10;
                        } else
                        if(choice[0] == 1)
                        {
                            // A withdrawal is refused at once when the bank holds no gold and no
                            // stored items.
                            if(game.player.bankGold == 0 && game.player.storedCount() == 0)
                            {
                                game.message.show(game.data.messages[2][4], true);
                                drawBankMenu(false);
                                step[0] = 900;
                            } else
                            {
                                game.needsRedraw = true;
                                redraw = true;
                                game.message.show(game.data.messages[2][5], true);
                                step[1] = 10;
                            }
                        } else
                        {
                            step[1] = 999;
                        }
                    }
                } else
                {
                    step[1] = 999;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // Both sub-choices reuse choiceButtons for gold or items. Stage 200 follows a
                // deposit and stage 500 a withdrawal.
                doneFlags[2] = true;
                changedFlags[2] = true;
                step[1] = 0;
                step[2] = 0;
                if(choice[0] == 0)
                {
                    step[0] = 200;
                    showBankTypeButtons();
                } else
                if(choice[0] == 1)
                {
                    step[0] = 500;
                    showBankTypeButtons();
                }
            } else
            if(step[1] == 999 && !game.message.busy)
            {
                game.needsRedraw = true;
                redraw = true;
                game.message.show(game.data.messages[2][1], true);
                doneFlags[0] = false;
                if(choiceButtons[0] != null)
                {
                    SLFunc.discard(choiceButtons[0]);
                    choiceButtons[0] = null;
                }
                if(choiceButtons[1] != null)
                {
                    SLFunc.discard(choiceButtons[1]);
                    choiceButtons[1] = null;
                }
                step[0] = 999;
            }
        } else
        if(step[0] == 200 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                if(choiceButtons[0].getMainView().isPressed() || choiceButtons[1].getMainView().isPressed())
                    game.sound.play(32, 5);
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(choiceButtons[0].getMainView().isTapped() || choiceButtons[1].getMainView().isTapped())
                    {
                        if(choiceButtons[0].getMainView().isTapped())
                            choice[2] = 0;
                        else
                        if(choiceButtons[1].getMainView().isTapped())
                            choice[2] = 1;
                        releaseCtrl(choiceButtons[0]);
                        releaseCtrl(choiceButtons[1]);
                        drawDepositMenu(false);
                        listCount = 0;
                        for(int i = 0; i < itemIds.length; i++)
                            itemIds[i] = -1;

                        if(choice[2] == 0)
                        {
                            // A balance of 99000 or more leaves no room for a deposit, since stage
                            // 300 refuses any total above 99000.
                            if(game.player.bankGold >= 99000)
                            {
                                game.message.show(game.data.messages[2][7], true);
                                changedFlags[2] = true;
                                doneFlags[1] = true;
                                step[0] = 900;
                            } else
                            {
                                game.message.show(game.data.messages[2][6], true);
                                step[1] = 10;
                            }
                        } else
                        if(choice[2] == 1)
                        {
                            // Depositing items needs a non-zero first inventory slot.
                            if(game.player.items[0] != 0)
                            {
                                game.message.show(game.data.messages[2][12], true);
                                step[1] = 10;
                            } else
                            {
                                game.message.show(game.data.messages[2][10], true);
                                changedFlags[2] = true;
                                doneFlags[1] = true;
                                step[0] = 900;
                            }
                        } else
                        {
                            step[0] = 900;
                        }
                    }
                } else
                {
                    step[0] = 900;
                    releaseCtrl(choiceButtons[0]);
                    releaseCtrl(choiceButtons[1]);
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                if(choice[2] == 0)
                {
                    changedFlags[2] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    step[0] = 300;
                    step[1] = 0;
                    step[2] = 0;
                    // createAmountInput fills views[0] to 5, which stage 300 reads on every call.
                    createAmountInput();
                } else
                if(choice[2] == 1)
                {
                    changedFlags[2] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    listCount = 0;
                    // The deposit list starts from the ten inventory slots, flag bits included.
                    for(int i = 0; i < 10; i++)
                        if(game.player.items[i] > 0)
                            itemIds[listCount++] = game.player.items[i];

                    step[0] = 400;
                    step[1] = 0;
                    step[2] = 0;
                    showOwnedItems(true);
                }
            }
        } else
        if(step[0] == 300 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                // The amount is read only when the confirm button views[3] is tapped; digits 3 and
                // 5 give 3 * 10000 + 5 * 1000 = 35000. An amount of zero ends quietly at stage
                // 900.
                updateAmountInput();
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(views[3].getMainView().isTapped())
                    {
                        releaseCtrl(views[5]);
                        views[5] = null;
                        choice[1] = digits[0] * 10000 + digits[1] * 1000;
                        if(choice[1] == 0)
                        {
                            step[0] = 900;
                        } else
                        {
                            drawAmountPanel(false);
                            drawAmountCursor(false);
                            // The amount is checked first against the carried gold and then
                            // against the 99000 cap on the balance. For example bankGold 80000
                            // plus a deposit of 20000 is refused with message 7.
                            if(choice[1] > game.player.gold)
                            {
                                game.message.show(game.data.messages[2][9], true);
                                step[0] = 900;
                            } else
                            if(game.player.bankGold + choice[1] > 99000)
                            {
                                game.message.show(game.data.messages[2][7], true);
                                step[0] = 900;
                            } else
                            {
                                game.message.setNumber(1, choice[1]);
                                game.message.show(game.data.messages[2][8], true);
                                step[1] = 10;
                            }
                        }
                    }
                } else
                {
                    step[0] = 900;
                    releaseCtrl(views[5]);
                    views[5] = null;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // Gold moves only after the confirmation message has closed.
                game.player.spendGold(choice[1]);
                game.player.bankGold += choice[1];
                step[0] = 900;
            }
        } else
        if(step[0] == 400 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                // In sub-stage 0 of the item deposit, the message stays behind the list while the
                // player picks.
                sendMessageToBack();
                updateSelection();
                updatePaging();
                busy = false;
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(pendingIndex != -1)
                    {
                        choice[1] = itemIds[pendingIndex] & 0xff;
                        game.message.setText(1, game.data.itemInfos[choice[1]].name);
                        // When 99 or more of that id are already stored, the deposit is refused.
                        if(game.player.storage[choice[1]] >= 99)
                        {
                            game.message.show(game.data.messages[2][13], true);
                            step[0] = 900;
                        } else
                        {
                            game.message.show(game.data.messages[2][14], true);
                            step[1] = 10;
                        }
                        setListDisabled(true);
                    }
                } else
                {
                    step[0] = 900;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // An entry that carries the 0x100 bit and whose item has flag 0x20 is refused with
                // messages 16 and 17. Otherwise storage gains one, and the inventory slot is
                // removed while message 15 is showing.
                if((itemIds[pendingIndex] & 0x100) != 0 && (GameData.items[choice[1]].flags & 0x20) != 0)
                {
                    game.message.show(game.data.messages[2][16], true);
                    step[1] = 100;
                } else
                {
                    game.message.show(game.data.messages[2][15], true);
                    step[1] = 200;
                    game.player.storage[choice[1]]++;
                    game.player.removeItem(pendingIndex, false);
                    pendingIndex = -1;
                }
            } else
            if(step[1] == 100 && !game.message.busy)
            {
                game.message.show(game.data.messages[2][17], true);
                step[1] = 200;
            } else
            if(step[1] == 200 && !game.message.busy)
            {
                // After each deposit, an empty first inventory slot ends the visit; otherwise
                // message 18 asks whether to continue.
                if(game.player.items[0] == 0)
                {
                    step[0] = 900;
                } else
                {
                    game.message.show(game.data.messages[2][18], true);
                    step[1] = 210;
                }
            } else
            if(step[1] == 210 && !game.message.busy)
            {
                // A yes rebuilds the windows and then the owned list in sub-stages 215 and 220,
                // each waiting for the message to close, before returning to sub-stage 0 of stage
                // 400. Any other answer ends at stage 900.
                if(game.message.answers[0] == 0)
                {
                    game.needsRedraw = true;
                    game.message.keepOpen = true;
                    redraw = true;
                    changedFlags[2] = true;
                    changedFlags[1] = true;
                    doneFlags[2] = true;
                    doneFlags[3] = true;
                    game.message.show(game.data.messages[2][12], true);
                    step[1] = 215;
                    game.message.updateVisibility();
                } else
                {
                    step[0] = 900;
                }
            } else
            if(step[1] == 215 && !game.message.busy)
            {
                step[1] = 220;
                rebuildWindows();
                showOwnedItems(true);
            } else
            if(step[1] == 220 && !game.message.busy)
            {
                changedFlags[1] = true;
                doneFlags[3] = false;
                for(int i = 0; i < itemIds.length; i++)
                    itemIds[i] = -1;

                listCount = 0;
                for(int i = 0; i < 10; i++)
                    if(game.player.items[i] > 0)
                        itemIds[listCount++] = game.player.items[i];

                step[0] = 400;
                step[1] = 0;
                step[2] = 0;
            }
        } else
        if(step[0] == 500 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                if(choiceButtons[0].getMainView().isPressed() || choiceButtons[1].getMainView().isPressed())
                    game.sound.play(32, 5);
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(choiceButtons[0].getMainView().isTapped() || choiceButtons[1].getMainView().isTapped())
                    {
                        if(choiceButtons[0].getMainView().isTapped())
                            choice[2] = 0;
                        else
                        if(choiceButtons[1].getMainView().isTapped())
                            choice[2] = 1;
                        releaseCtrl(choiceButtons[0]);
                        releaseCtrl(choiceButtons[1]);
                        drawWithdrawMenu(false);
                        listCount = 0;
                        for(int i = 0; i < itemIds.length; i++)
                            itemIds[i] = -1;

                        if(choice[2] == 0)
                        {
                            if(game.player.bankGold == 0)
                            {
                                game.message.show(game.data.messages[2][20], true);
                                changedFlags[2] = true;
                                doneFlags[1] = true;
                                step[0] = 900;
                            } else
                            {
                                game.message.setNumber(1, game.player.bankGold);
                                game.message.show(game.data.messages[2][19], true);
                                step[1] = 10;
                            }
                        } else
                        if(choice[2] == 1)
                        {
                            if(game.player.storedCount() == 0)
                            {
                                game.message.show(game.data.messages[2][24], true);
                                changedFlags[2] = true;
                                doneFlags[1] = true;
                                step[0] = 900;
                            } else
                            {
                                game.message.show(game.data.messages[2][25], true);
                                step[1] = 10;
                            }
                        } else
                        {
                            step[0] = 900;
                        }
                    }
                } else
                {
                    step[0] = 900;
                    releaseCtrl(choiceButtons[0]);
                    releaseCtrl(choiceButtons[1]);
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                if(choice[2] == 0)
                {
                    changedFlags[2] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    step[0] = 600;
                    step[1] = 0;
                    step[2] = 0;
                    createAmountInput();
                } else
                if(choice[2] == 1)
                {
                    changedFlags[2] = true;
                    doneFlags[1] = true;
                    changedFlags[1] = true;
                    listCount = 0;
                    // Every storage index is listed here, but showStorageList then rewrites
                    // itemIds with the ids 1 to 40 and shows only ids with something stored.
                    for(int i = 0; i < game.player.storage.length; i++)
                        itemIds[listCount++] = i;

                    drawDepositMenu(true);
                    showStorageList();
                    step[0] = 700;
                    step[1] = 0;
                    step[2] = 0;
                }
            }
        } else
        if(step[0] == 600 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                updateAmountInput();
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(views[3].getMainView().isTapped())
                    {
                        releaseCtrl(views[5]);
                        views[5] = null;
                        choice[1] = digits[0] * 10000 + digits[1] * 1000;
                        drawAmountPanel(false);
                        drawAmountCursor(false);
                        // Withdrawal checks: zero goes to the closing line at stage 800, more than
                        // the balance shows message 21, and a carried total above 99999 shows
                        // message 22. For example gold 90000 plus a withdrawal of 10000 makes
                        // 100000, which is refused.
                        if(choice[1] == 0)
                        {
                            step[0] = 800;
                        } else
                        if(choice[1] > game.player.bankGold)
                        {
                            game.message.show(game.data.messages[2][21], true);
                            step[0] = 900;
                        } else
                        if(game.player.gold + choice[1] > 99999)
                        {
                            game.message.show(game.data.messages[2][22], true);
                            step[0] = 900;
                        } else
                        {
                            game.message.setNumber(1, choice[1]);
                            game.message.show(game.data.messages[2][23], true);
                            step[1] = 10;
                        }
                    } else
                    {
                        digits[digits[2]] = (digits[digits[2]] + 10) % 10;
                        drawDigits(true);
                    }
                } else
                {
                    drawAmountPanel(false);
                    drawAmountCursor(false);
                    releaseCtrl(views[5]);
                    views[5] = null;
                    step[0] = 800;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                // Gold moves only after the confirmation message has closed.
                game.player.addGold(choice[1]);
                game.player.bankGold -= choice[1];
                step[0] = 900;
            }
        } else
        if(step[0] == 700 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                updateSelection();
                updatePaging();
                busy = false;
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(pendingIndex != -1)
                    {
                        // In the storage list each row's view index is the item id, so
                        // pendingIndex is used as the id directly.
                        choice[1] = pendingIndex;
                        game.message.setText(1, game.data.itemInfos[choice[1]].name);
                        if(!game.player.canAdd(choice[1]))
                        {
                            game.message.show(game.data.messages[2][26], true);
                            step[0] = 900;
                        } else
                        {
                            game.message.show(game.data.messages[2][14], true);
                            step[1] = 10;
                        }
                        setListDisabled(true);
                    }
                } else
                {
                    rebuildWindows();
                    step[0] = 800;
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                game.message.show(game.data.messages[2][27], true);
                step[1] = 100;
            } else
            if(step[1] == 100 && !game.message.busy)
            {
                // When storedCount() is 1, the last item is taken without asking for more;
                // otherwise message 28 asks whether to continue. In both cases the stored count
                // drops and the item is added only after the messages close.
                if(game.player.storedCount() == 1)
                {
                    game.player.storage[choice[1]]--;
                    game.player.addItem(choice[1]);
                    step[0] = 900;
                } else
                {
                    game.message.show(game.data.messages[2][28], true);
                    step[1] = 110;
                    rebuildWindows();
                }
            } else
            if(step[1] == 110 && !game.message.busy)
            {
                if(game.message.answers[0] == 0)
                {
                    game.needsRedraw = true;
                    game.message.keepOpen = true;
                    redraw = true;
                    changedFlags[2] = true;
                    changedFlags[1] = true;
                    doneFlags[2] = true;
                    doneFlags[3] = true;
                    game.message.show(game.data.messages[2][25], true);
                    step[1] = 120;
                } else
                {
                    // A no to continuing still takes the chosen item before the visit ends.
                    game.player.storage[choice[1]]--;
                    game.player.addItem(choice[1]);
                    step[0] = 900;
                }
            } else
            if(step[1] == 120 && !game.message.busy)
            {
                // A yes takes the item, then refills itemIds with the ids whose stored count is
                // above zero and shows the list again at stage 700.
                game.player.storage[choice[1]]--;
                game.player.addItem(choice[1]);
                changedFlags[1] = true;
                doneFlags[3] = false;
                for(int i = 0; i < itemIds.length; i++)
                    itemIds[i] = -1;

                listCount = 0;
                for(int i = 0; i < game.player.storage.length; i++)
                    if(game.player.storage[i] > 0)
                        itemIds[listCount++] = i;

                showStorageList();
                pendingIndex = -1;
                step[0] = 700;
                step[1] = 0;
                step[2] = 0;
            }
        } else
        if(step[0] == 800 && !game.message.busy)
        {
            // Closing line, shown after a zero or cancelled withdrawal amount or a cancel from the
            // storage list.
            game.message.show(game.data.messages[2][29], true);
            step[0] = 900;
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            // Common end of every bank action: message 2 shows and fresh windows are built, and
            // stage 910 then shows the deposit and withdraw buttons again.
            game.needsRedraw = true;
            redraw = true;
            game.message.show(game.data.messages[2][2], true);
            step[0] = 910;
            rebuildWindows();
            game.message.updateVisibility();
        } else
        if(step[0] == 910 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            doneFlags[0] = true;
            changedFlags[0] = true;
            doneFlags[1] = false;
            doneFlags[2] = false;
            step[0] = 100;
            step[1] = 0;
            step[2] = 0;
            showBankButtons();
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            // Teardown: frees the windows and both buttons, and clears active.
            active = false;
            releaseView(listWindow);
            releaseView(topWindow);
            releaseView(bottomWindow);
            releaseCtrl(choiceButtons[0]);
            releaseCtrl(choiceButtons[1]);
            listWindow = null;
            topWindow = null;
            bottomWindow = null;
            choiceButtons[0] = null;
            choiceButtons[1] = null;
        }
    }

    /**
     * One-item counter answered with a single yes or no. index 0 sells item 22 at a price set by
     * the map: 24 on map 1, 16 on map 6 and 32 elsewhere. index 1 sells item 23 for 12. Messages
     * come from table row index + 3.
     */
    public void updateSingleItemShop(int index)
    {
        int itemId;
        int price;
        if(index == 0)
        {
            itemId = 22;
            if(game.map.mapId == 1)
                price = 24;
            else
            if(game.map.mapId == 6)
                price = 16;
            else
                price = 32;
        } else
        {
            itemId = 23;
            price = 12;
        }
        if(step[0] == 0)
        {
            redraw = true;
            // The price goes into the message before the question opens.
            game.message.setNumber(1, price);
            game.message.open(game.data.messages[index + 3][0]);
            step[0] = 10;
            createWindows();
        } else
        if(step[0] == 10 && !game.message.busy)
        {
            game.needsRedraw = true;
            redraw = true;
            if(game.message.answers[0] == 0)
            {
                game.refreshItems();
                // The checks run in order: gold below the price, then for index 0 a keyCount of 6
                // or more, then canAdd. On success, gold is spent and the item added in this same
                // call.
                if(game.player.gold < price)
                {
                    game.message.show(game.data.messages[index + 3][2], true);
                    step[0] = 900;
                } else
                if(index == 0 && game.player.keyCount >= 6)
                {
                    game.message.show(game.data.messages[index + 3][5], true);
                    step[0] = 999;
                } else
                if(!game.player.canAdd(itemId))
                {
                    game.message.show(game.data.messages[index + 3][3], true);
                    step[0] = 999;
                } else
                {
                    game.player.spendGold(price);
                    redraw = true;
                    game.player.addItem(itemId);
                    game.message.show(game.data.messages[index + 3][4], true);
                }
            } else
            {
                // Any answer other than 0 declines, and the flow ends at stage 999.
                game.message.show(game.data.messages[index + 3][1], true);
                step[0] = 999;
            }
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            game.message.show(game.data.messages[index + 3][1], true);
            step[0] = 999;
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            active = false;
            SLFunc.discard(listWindow);
            SLFunc.discard(bottomWindow);
            SLFunc.discard(topWindow);
            listWindow = null;
            bottomWindow = null;
            topWindow = null;
        }
        if(game.message.busy && game.message.skipping) {}
    }

    /**
     * Builds up to ten sell rows from itemIds. Entries carrying the 0x100 bit are drawn with style
     * 16, and items 22 and 18 get a count label from keyCount or herbCount at the row's lower
     * right. Each row also gets a price label at views[i + 10] showing GameData's price, or the
     * fixed label when that price is zero. Six or more rows make two pages of five and fewer make
     * one; the first row is then selected and described.
     */
    public void showSellList(boolean bRefresh)
    {
        boolean[] created = new boolean[10];
        int[] types = new int[10];
        int[] styles = new int[10];
        SLVec2[] positions = new SLVec2[10];
        String[] names = new String[10];
        String[] prices = new String[10];
        int[] priceFlags = new int[10];
        boolean[] hasCount = new boolean[10];
        String[] counts = new String[10];
        int count = 0;
        float width = cellWidth;
        float height = APP.getVariable().rowHeight;
        for(int i = 0; i < 10; i++)
        {
            created[i] = false;
            types[i] = 8;
            positions[i] = new SLVec2();
            // Same grid as the buy list: rows 5 to 9 go on the second page, so i = 7 sits on page
            // two in row 2.
            positions[i].set(20F + (i <= 4 ? 0.0F : APP.getVariable().listWidth), (i >= 5 ? i - 5 : i) * (height + 5F) + 15F);
            styles[i] = 0;
            names[i] = "";
            hasCount[i] = false;
            int entry = itemIds[i];
            if(entry <= 0)
                continue;
            if((entry & 0x100) != 0)
                styles[i] = 16;
            int id = entry & 0xff;
            if(id == 22)
            {
                // game.refreshItems runs before keyCount is read for the count label.
                game.refreshItems();
                names[i] = game.data.itemInfos[id].name;
                counts[i] = String.format("%d", Integer.valueOf(game.player.keyCount));
                hasCount[i] = true;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                countViews[i] = addCtrlView(1, 0x1000002, width - 2F, height - 12F, 0.0F, 0.0F, counts[i], 0, false);
                views[i].getMainView().addChild(countViews[i]);
                count++;
            } else
            if(id == 18)
            {
                names[i] = game.data.itemInfos[id].name;
                counts[i] = String.format("%d", Integer.valueOf(game.player.herbCount));
                hasCount[i] = true;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                countViews[i] = addCtrlView(1, 0x1000002, width - 2F, height - 12F, 0.0F, 0.0F, counts[i], 0, false);
                views[i].getMainView().addChild(countViews[i]);
                count++;
            } else
            {
                names[i] = game.data.itemInfos[id].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                count++;
            }
            if(GameData.items[id].price > 0)
            {
                prices[i] = String.format("%dG", Integer.valueOf(GameData.items[id].price));
                priceFlags[i] = 0x1000000;
            } else
            {
                prices[i] = "売れない";
                priceFlags[i] = 0;
            }
            views[i + 10] = addCtrlView(1, priceFlags[i] | 2, positions[i].x + width + 54F, positions[i].y + 8F, 0.0F, 0.0F, prices[i], 2, false);
        }

        if(count >= 6)
        {
            listWindow.setPageAndScroll(2, 0.0F, 0);
            listWindow.setPageLabelPosition(APP.getVariable().pageLabelX, APP.getVariable().pageLabelY);
        } else
        {
            listWindow.setPageAndScroll(1, 0.0F, 0);
        }
        listWindow.bringToFront();
        listWindow.setDisabled(false);
        currentIndex = 0;
        views[currentIndex].select();
        showItemDetail(false, 0, 0);
    }

    /**
     * Inn flow: take payment, fade out, play a jingle, fade back in and greet. The price is set by
     * map id: 3, 24, 6 and 12 on maps 5 to 8, and 50 elsewhere. Stages 110 to 200 wait on the
     * mask, the sound and the event, not on the message, so their timing comes from repeated
     * calls.
     */
    public void updateInn()
    {
        int price;
        if(game.map.mapId == 5)
            price = 3;
        else
        if(game.map.mapId == 6)
            price = 24;
        else
        if(game.map.mapId == 7)
            price = 6;
        else
        if(game.map.mapId == 8)
            price = 12;
        else
            price = 50;
        if(step[0] == 0)
        {
            redraw = true;
            game.message.setNumber(1, price);
            game.message.open(game.data.messages[5][0]);
            step[0] = 10;
            createWindows();
        } else
        if(step[0] == 10 && !game.message.busy)
        {
            game.needsRedraw = true;
            redraw = true;
            if(game.message.answers[0] == 0)
            {
                // When gold is short, message 2 and then stage 900 close the inn without charging.
                if(game.player.gold < price)
                {
                    game.message.show(game.data.messages[5][2], true);
                    step[0] = 900;
                } else
                {
                    game.player.spendGold(price);
                    redraw = true;
                    game.message.show(game.data.messages[5][1], true);
                    step[0] = 100;
                }
            } else
            {
                game.message.show(game.data.messages[5][5], true);
                step[0] = 999;
            }
        } else
        if(step[0] == 100 && !game.message.busy)
        {
            // The player is moved back to the saved position before the fade out starts.
            game.player.posX = game.player.savedX;
            game.player.posY = game.player.savedY;
            game.fade.start(300, 0, true);
            APP.getMessage().view.getCursor().setMode(0);
            APP.getMessage().view.close();
            step[0] = 110;
        } else
        if(step[0] == 110)
        {
            // Until the mask finishes, the message is kept open and a redraw is requested on every
            // call.
            if(!APP.getMask().finished)
            {
                game.message.keepOpen = true;
                game.needsRedraw = true;
                redraw = true;
            } else
            {
                game.sound.playJingle(12);
                step[0] = 120;
                // step[1] is set to 6 as the countdown for stage 120.
                step[1] = 6;
                APP.getMessage().view.sendToBack();
                APP.getMessage().locked = true;
            }
        } else
        if(step[0] == 120)
        {
            // Counts down on every call and goes on only once jingle 12 has stopped and the count
            // is below zero. At least seven calls therefore pass here, since 6 reaches -1 after
            // seven decrements.
            step[1]--;
            if(game.sound.getPlaying(12) == -1 && step[1] < 0)
            {
                game.message.keepOpen = false;
                if(step[1] <= 0)
                {
                    game.needsRedraw = true;
                    game.fade.start(-300, 0, false);
                    step[0] = 130;
                    step[1] = 1000;
                    // The fade-in and the scene restore start together.
                    game.restoreScene(true, false);
                }
            }
        } else
        if(step[0] == 130)
        {
            if(APP.getMask().finished)
            {
                // After the fade-in finishes, 1000 taken down in steps of 50 waits 20 more calls
                // before stage 200.
                step[1] -= 50;
                if(step[1] <= 0)
                    step[0] = 200;
            }
        } else
        if(step[0] == 200)
        {
            // Waits while an event is running. It then picks greeting 4 when story flag 0 is set
            // and flags 4 and 13 are not, otherwise greeting 3, and unlocks the message.
            if(game.event.running)
            {
                game.needsRedraw = true;
            } else
            {
                game.needsRedraw = true;
                if(game.data.storyFlags[0] && !game.data.storyFlags[4] && !game.data.storyFlags[13])
                    game.message.open(game.data.messages[5][4]);
                else
                    game.message.open(game.data.messages[5][3]);
                APP.getMessage().view.getCursor().setMode(2);
                APP.getMessage().locked = false;
                step[0] = 999;
            }
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            game.message.show(game.data.messages[5][5], true);
            step[0] = 999;
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            active = false;
            SLFunc.discard(listWindow);
            SLFunc.discard(bottomWindow);
            SLFunc.discard(topWindow);
            listWindow = null;
            bottomWindow = null;
            topWindow = null;
        }
    }

    public void drawBankMenu(boolean flag)
    {
    }

    /**
     * Offers an item in exchange for one carried. The offered id comes from selectedId when mode &
     * 0xf00 is 256, from GameData.eventItems[slot][1] when it is 512, and from the low byte of
     * mode otherwise. Stage 0 refuses at once for item 22 or 18 when 6 are already held, 100 and
     * 110 ask, 120 builds the inventory list and 200 lets the player pick an item to give up.
     * Declines and refusals pass through stage 900, which clears the source's flag for slot.
     */
    public void updateItemSwap()
    {
        int itemId;
        if((mode & 0xf00) == 256)
            itemId = selectedId;
        else
        if((mode & 0xf00) == 512)
            itemId = GameData.eventItems[slot][1];
        else
            itemId = mode & 0xff;
        if(step[0] == 0)
        {
            createWindows();
            // This flow does not show the gold window.
            SLFunc.discard(bottomWindow);
            bottomWindow = null;
            game.message.setText(0, game.data.itemInfos[itemId].name);
            if(itemId == 22 && game.player.keyCount >= 6 || itemId == 18 && game.player.herbCount >= 6)
            {
                game.message.show(game.data.messages[6][7], true);
                step[0] = 900;
            } else
            {
                game.message.show(game.data.messages[6][0], true);
                step[0] = 100;
            }
        } else
        if(step[0] == 100 && !game.message.busy)
        {
            game.message.show(game.data.messages[6][1], true);
            step[0] = 110;
        } else
        if(step[0] == 110 && !game.message.busy)
        {
            game.needsRedraw = true;
            if(game.message.answers[0] == 0)
            {
                // A yes shows message 2 and then the list; any other answer declines through stage
                // 900.
                game.message.show(game.data.messages[6][2], true);
                step[0] = 120;
            } else
            {
                game.message.show(game.data.messages[6][6], true);
                step[0] = 900;
                setListDisabled(true);
            }
        } else
        if(step[0] == 120 && !game.message.busy)
        {
            doneFlags[1] = true;
            changedFlags[1] = true;
            for(int i = 0; i < itemIds.length; i++)
                itemIds[i] = -1;

            listCount = 0;
            for(int i = 0; i < 10; i++)
                if(game.player.items[i] > 0)
                    itemIds[listCount++] = game.player.items[i];

            releaseViews();
            showSwapList();
            listWindow.setChildrenTouchable(true);
            setViewsTouchEnabled(false);
            topWindow.bringToFront();
            sendMessageToBack();
            step[0] = 200;
            step[1] = 0;
            step[2] = 0;
            pendingIndex = -1;
        } else
        if(step[0] == 200 && !game.message.busy)
        {
            if(step[1] == 0)
            {
                updatePaging();
                updateSelection();
                if(!topWindow.isTapped() && !game.input.isBackPressed())
                {
                    if(pendingIndex != -1)
                    {
                        choice[1] = itemIds[pendingIndex] & 0xff;
                        game.message.setText(1, game.data.itemInfos[choice[1]].name);
                        // Refused when the chosen item has flag 0x100, or is item 22 or 18 while
                        // its count is anything but 1. Sub-stage 900 then shows message 2 and
                        // rebuilds the list at stage 120.
                        if((GameData.items[choice[1]].flags & 0x100) != 0 || choice[1] == 22 && game.player.keyCount != 1 || choice[1] == 18 && game.player.herbCount != 1)
                        {
                            game.message.show(game.data.messages[6][4], true);
                            setListDisabled(true);
                            step[1] = 900;
                        } else
                        if((itemIds[pendingIndex] & 0x100) != 0 && (GameData.items[choice[1]].flags & 0x20) != 0)
                        {
                            // An entry carrying the 0x100 bit whose item has flag 0x20 gets
                            // message 8 and the same return to the list.
                            game.message.clear();
                            game.message.show(game.data.messages[6][8], true);
                            step[1] = 900;
                            pendingIndex = -1;
                            setListDisabled(true);
                        } else
                        {
                            game.message.show(game.data.messages[6][3], true);
                            step[1] = 10;
                            setListDisabled(true);
                        }
                    }
                } else
                {
                    // A cancel from the list goes back to the offer question at stage 100.
                    game.needsRedraw = true;
                    game.message.keepOpen = true;
                    doneFlags[1] = false;
                    step[0] = 100;
                    setListDisabled(true);
                }
            } else
            if(step[1] == 10 && !game.message.busy)
            {
                game.needsRedraw = true;
                game.message.keepOpen = true;
                doneFlags[1] = false;
                if(game.message.answers[0] == 0)
                {
                    game.message.show(game.data.messages[6][5], true);
                    step[1] = 100;
                } else
                {
                    game.message.show(game.data.messages[6][6], true);
                    step[0] = 900;
                }
            } else
            if(step[1] == 100 && !game.message.busy)
            {
                // The chosen slot is removed before the offered item is added. The flow then ends
                // without stage 900, so the source flag is left as it was.
                game.player.removeItem(pendingIndex, false);
                game.player.addItem(itemId);
                pendingIndex = -1;
                step[0] = 999;
            } else
            if(step[1] == 800 && !game.message.busy)
            {
                game.message.show(game.data.messages[6][8], true);
                step[0] = 900;
            } else
            if(step[1] == 900 && !game.message.busy)
            {
                game.message.show(game.data.messages[6][2], true);
                step[0] = 120;
                pendingIndex = -1;
            }
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            // Mode bits 256 clear the hidden-item flag for slot and 512 clear the event-item flag;
            // any other source clears neither.
            if((mode & 0xf00) == 256)
                game.data.hiddenItemFlags[slot] = false;
            else
            if((mode & 0xf00) == 512)
                game.data.eventItemFlags[slot] = false;
            setListDisabled(true);
            step[0] = 999;
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            // Teardown: frees the pooled views, the windows and the detail panel, and clears
            // active.
            active = false;
            releaseViews();
            releaseView(listWindow);
            releaseView(bottomWindow);
            releaseView(topWindow);
            releaseCtrl(listView);
            listWindow = null;
            bottomWindow = null;
            topWindow = null;
            listView = null;
        }
    }

    public void drawDepositMenu(boolean flag)
    {
    }

    /**
     * Report and save flow. Stage 0 reports the experience still needed for the next level, or
     * message 1 at level 30 and above. mode & 0xff equal to 2 goes to a short ending at stage 400,
     * and any other value to the save question at stage 10. Saving picks one of three slots,
     * confirms overwriting a different occupied slot, saves, then asks whether to go on. The 800
     * branch sets GameSys state 300, fades out and raises game.pendingReset, while the 900 branch
     * simply closes.
     */
    public void updateSaveMenu()
    {
        // On every call the gold window is sent back and the message style is reset to 0.
        if(bottomWindow != null)
            bottomWindow.sendToBack();
        game.message.style = 0;
        if(step[0] == 0)
        {
            pendingIndex = -1;
            if(game.player.level >= 30)
            {
                game.message.show(game.data.messages[7][1], true);
            } else
            {
                // For example level 5 with nextLevelExp[5] at 200 and experience 150 reports 50.
                int expNeeded = PlayerData.nextLevelExp[game.player.level] - game.player.experience;
                game.message.setNumber(0, expNeeded);
                game.message.show(game.data.messages[7][0], true);
            }
            if((mode & 0xff) == 1)
                step[0] = 10;
            else
            if((mode & 0xff) == 2)
                step[0] = 400;
            else
                step[0] = 10;
        } else
        if(step[0] == 10 && !game.message.busy)
        {
            game.message.show(game.data.messages[7][2], true);
            step[0] = 20;
            createWindows();
            bottomWindow.sendToBack();
            APP.getMessage().closeFlag = true;
        } else
        if(step[0] == 20 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            // A yes to saving goes to the slot prompt, and any other answer to the stage-300
            // questions.
            if(game.message.answers[0] == 0)
            {
                step[0] = 100;
            } else
            {
                game.message.show(game.data.messages[7][5], true);
                game.message.closeFlag = true;
                step[0] = 300;
            }
        } else
        if(step[0] == 100 && !game.message.busy)
        {
            game.message.show(game.data.messages[7][3], true);
            step[0] = 110;
        } else
        if(step[0] == 110 && !game.message.busy)
        {
            doneFlags[0] = true;
            changedFlags[0] = true;
            step[0] = 120;
            showSaveSlots(false);
        } else
        if(step[0] == 120 && !game.message.busy)
        {
            updateSelection();
            if(!topWindow.isTapped() && !game.input.isBackPressed())
            {
                if(pendingIndex != -1)
                {
                    changedFlags[0] = true;
                    doneFlags[1] = true;
                    setListDisabled(true);
                    // The slot rows are views[1] to 3, so a tap on view 1 means save slot 0.
                    int saveSlot = pendingIndex - 1;
                    // The save slot is read before the overwrite check. The name and level shown
                    // are the slot's.
                    if(game.saveData.getStatus(saveSlot) == 1 && saveSlot != game.data.currentSlot)
                    {
                        setListDisabled(true);
                        game.message.setText(0, game.saveData.getName(saveSlot));
                        game.message.setNumber(1, game.saveData.getLevel(saveSlot));
                        game.message.show(game.data.messages[7][4], true);
                        step[0] = 130;
                    } else
                    {
                        step[0] = 200;
                    }
                }
            } else
            {
                game.needsRedraw = true;
                doneFlags[0] = false;
                game.message.show(game.data.messages[7][5], true);
                step[0] = 300;
            }
        } else
        if(step[0] == 130 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            changedFlags[0] = true;
            if(game.message.answers[0] == 0)
            {
                step[0] = 200;
            } else
            {
                // A no to overwriting shows the prompt again and returns to the slot list.
                game.message.show(game.data.messages[7][3], true);
                game.needsRedraw = true;
                game.message.keepOpen = true;
                doneFlags[1] = false;
                step[0] = 120;
            }
        } else
        if(step[0] == 200 && !game.message.busy)
        {
            game.message.show(game.data.messages[7][10], true);
            // The slot is taken from pendingIndex again, since the check above used only a local
            // copy.
            game.saveData.slot = pendingIndex - 1;
            pendingIndex = -1;
            game.saveData.save();
            step[0] = 210;
        } else
        if(step[0] == 210 && !game.message.busy)
        {
            releaseViews();
            game.needsRedraw = true;
            game.message.keepOpen = true;
            doneFlags[0] = false;
            game.message.show(game.data.messages[7][6], true);
            step[0] = 220;
        } else
        if(step[0] == 220 && !game.message.busy)
        {
            releaseViews();
            game.needsRedraw = true;
            game.message.keepOpen = true;
            // Answer 0 closes normally through stage 900; any other answer goes to stage 800.
            if(game.message.answers[0] == 0)
                step[0] = 900;
            else
                step[0] = 800;
        } else
        if(step[0] == 300 && !game.message.busy)
        {
            releaseViews();
            game.message.show(game.data.messages[7][6], true);
            step[0] = 310;
        } else
        if(step[0] == 310 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            // After declining to save, answer 0 closes. Otherwise message 7 asks again, and stage
            // 320 goes either to stage 800 or back to the save prompt at stage 100.
            if(game.message.answers[0] == 0)
            {
                step[0] = 900;
            } else
            {
                game.message.show(game.data.messages[7][7], true);
                step[0] = 320;
            }
        } else
        if(step[0] == 320 && !game.message.busy)
        {
            game.needsRedraw = true;
            game.message.keepOpen = true;
            if(game.message.answers[0] == 0)
                step[0] = 800;
            else
                step[0] = 100;
        } else
        if(step[0] == 400 && !game.message.busy)
        {
            // Option 2 adds message 11 below level 30 and nothing at level 30 or above, then
            // closes.
            if(game.player.level >= 30)
            {
                step[0] = 900;
            } else
            {
                game.message.show(game.data.messages[7][11], true);
                step[0] = 900;
            }
        } else
        if(step[0] == 800 && !game.message.busy)
        {
            game.message.show(game.data.messages[7][9], true);
            step[0] = 810;
        } else
        if(step[0] == 810 && !game.message.busy)
        {
            // State 300 is set and a fade out started; the stages that follow wait for the fade
            // and then the mask.
            GameSys.setState(300);
            game.fade.start(300, 0, true);
            step[0] = 820;
        } else
        if(step[0] == 820 && !game.message.busy && game.fade.finished)
        {
            step[0] = 825;
        } else
        if(step[0] == 825 && !game.message.busy)
        {
            game.message.keepOpen = true;
            step[0] = 826;
        } else
        if(step[0] == 826 && !game.message.busy && APP.getMask().finished)
        {
            game.message.keepOpen = false;
            // Clears to black within a 240 by 240 clip, drops every window, sets game.state to 1
            // and asks the game for a reset. active is cleared here, since this path never reaches
            // stage 999.
            Window.setBackgroundColor(0, 0, 0);
            Window.setClipRect(0, 0, 240, 240);
            active = false;
            game.state = 1;
            SLFunc.discard(topWindow);
            topWindow = null;
            releaseView(listWindow);
            releaseView(bottomWindow);
            listWindow = null;
            bottomWindow = null;
            game.pendingReset = true;
        } else
        if(step[0] == 900 && !game.message.busy)
        {
            // Closing line, then teardown at stage 999.
            game.message.show(game.data.messages[7][8], true);
            step[0] = 999;
        } else
        if(step[0] == 999 && !game.message.busy)
        {
            active = false;
            releaseView(topWindow);
            topWindow = null;
            releaseView(listWindow);
            releaseView(bottomWindow);
            listWindow = null;
            bottomWindow = null;
        }
    }

    public void drawWithdrawMenu(boolean flag)
    {
    }

    /**
     * Applies the flags the flows set and clears each one it handles, so each change is acted on
     * once. The buy and sell modes set the menu clip from doneFlags[1] and re-enable Window's loop
     * on redraw. The bank redraws its menu and rebuilds the gold window, and the single-item and
     * inn modes only rebuild the gold window. The swap and save modes do nothing here.
     */
    public void updateDisplay()
    {
        switch(mode & 0xf000)
        {
        case 0:
        case 4096:
            if((mode & 0xf000) == 4096) {}
            if(changedFlags[0])
            {
                changedFlags[0] = false;
                setMenuVisible(!doneFlags[1]);
                redraw = true;
            }
            if(redraw)
            {
                redraw = false;
                Window.setLoopEnabled(true);
            }
            if(changedFlags[1])
                changedFlags[1] = false;
            break;

        case 8192:
            if(changedFlags[0])
            {
                changedFlags[0] = false;
                drawBankMenu(true);
                redraw = true;
            }
            if(changedFlags[2])
            {
                changedFlags[2] = false;
                redraw = true;
            }
            if(redraw)
            {
                redraw = false;
                // Rebuilding the gold window is how a spent or gained amount shows up on screen.
                createGoldWindow();
            }
            if(changedFlags[1])
                changedFlags[1] = false;
            break;

        case 12288:
        case 16384:
        case 20480:
            if(redraw)
            {
                redraw = false;
                createGoldWindow();
            }
            break;

        default:
            break;
        }
    }

    public void drawAmountPanel(boolean flag)
    {
    }

    /**
     * Same rows as showSellList but without prices, centered in listWindow: left is half its width
     * minus half a row. It forces shopType 1 so that showItemDetail takes the selling branch for
     * the chosen item.
     */
    public void showSwapList()
    {
        boolean[] created = new boolean[10];
        int[] types = new int[10];
        int[] styles = new int[10];
        SLVec2[] positions = new SLVec2[10];
        String[] names = new String[10];
        boolean[] hasCount = new boolean[10];
        String[] counts = new String[10];
        int count = 0;
        float width = cellWidth;
        float left = listWindow.getSize().x / 2.0F - width / 2.0F;
        float height = APP.getVariable().rowHeight;
        shopType = 1;
        for(int i = 0; i < 10; i++)
        {
            created[i] = false;
            types[i] = 8;
            positions[i] = new SLVec2();
            positions[i].set(left + (i <= 4 ? 0.0F : APP.getVariable().listWidth), (i >= 5 ? i - 5 : i) * (height + 5F) + 15F);
            styles[i] = 0;
            names[i] = "";
            hasCount[i] = false;
            int entry = itemIds[i];
            if(entry <= 0)
                continue;
            if((entry & 0x100) != 0)
                styles[i] = 16;
            int id = entry & 0xff;
            if(id == 22)
            {
                names[i] = game.data.itemInfos[id].name;
                counts[i] = String.format("%d", Integer.valueOf(game.player.keyCount));
                hasCount[i] = true;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                countViews[i] = addCtrlView(1, 0x1000002, width - 2F, height - 12F, 0.0F, 0.0F, counts[i], 0, false);
                views[i].getMainView().addChild(countViews[i]);
                count++;
            } else
            if(id == 18)
            {
                names[i] = game.data.itemInfos[id].name;
                counts[i] = String.format("%d", Integer.valueOf(game.player.herbCount));
                hasCount[i] = true;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                countViews[i] = addCtrlView(1, 0x1000002, width - 2F, height - 12F, 0.0F, 0.0F, counts[i], 0, false);
                views[i].getMainView().addChild(countViews[i]);
                count++;
            } else
            {
                names[i] = game.data.itemInfos[id].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                count++;
            }
        }

        if(count >= 6)
        {
            listWindow.setPageAndScroll(2, 0.0F, 0);
            listWindow.setPageLabelPosition(APP.getVariable().pageLabelX, APP.getVariable().pageLabelY);
        } else
        {
            listWindow.setPageAndScroll(1, 0.0F, 0);
        }
        listWindow.bringToFront();
        listWindow.setDisabled(false);
        currentIndex = 0;
        views[currentIndex].select();
        showItemDetail(false, 0, 0);
    }

    public void drawAmountCursor(boolean flag)
    {
    }

    /**
     * Lists stored items from the storage ids 1 to 40, skipping id 25 and any id with nothing
     * stored. Rows are placed by the running count of shown rows, on page count / 5 and in row
     * count % 5, so the eighth item shown (count 7) lands on page 1, row 2. View slots are indexed
     * by item id, and the first item shown becomes current and is described. Six or more rows set
     * (count + 4) / 5 pages, so 12 rows give 3.
     */
    public void showStorageList()
    {
        boolean[] created = new boolean[41];
        int[] types = new int[41];
        int[] styles = new int[41];
        SLVec2[] positions = new SLVec2[41];
        String[] names = new String[41];
        int count = 0;
        float centerX = APP.getVariable().listWidth / 2.0F;
        float width = cellWidth;
        float height = APP.getVariable().rowHeight;
        listWindow.bringToFront();
        sendMessageToBack();
        pendingIndex = -1;
        listCount = 0;
        // itemIds is rewritten with the ids 1 to 40 in order, whatever the caller stored in it.
        for(int i = 1; i < 41; i++)
            itemIds[listCount++] = i;

        for(int i = 1; i < 41; i++)
        {
            types[i] = 8;
            styles[i] = 0;
            positions[i] = new SLVec2();
            positions[i].set(0.0F, 0.0F);
            positions[i].set(centerX - width / 2.0F + (int)(APP.getVariable().listWidth * (count / 5)), 15F + (5F + height) * (count % 5));
            if(i == 25)
                continue;
            int stored = game.player.storage[i];
            if(stored > 0)
            {
                names[i] = game.data.itemInfos[i].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                String text = String.format("%d", Integer.valueOf(stored));
                // The stored count is drawn as a child label at the row's lower right.
                CCtrlView cctrlview = new CCtrlView();
                cctrlview.showMessage(1, width - 1.0F, height - 12F, 0.0F, 0.0F, text, 2);
                cctrlview.setAlpha(10F);
                views[i].addChild(cctrlview);
                if(count == 0)
                {
                    views[i].select();
                    currentIndex = i;
                    prevIndex = currentIndex;
                    showItemDetail(false, mode, 0);
                }
                count++;
            }
        }

        if(count >= 6)
        {
            listWindow.setPageAndScroll((count + 4) / 5, 0.0F, 0);
            listWindow.setPageLabelPosition(APP.getVariable().pageLabelX, APP.getVariable().pageLabelY);
        }
        // The list is laid out and its scroller reset, so each rebuild starts on the first page.
        layoutList();
    }

    public void drawDigits(boolean flag)
    {
    }

    /**
     * Creates the back button window at the bottom right and the list window above it, both
     * attached to layer 0 and sent to the back, then the gold window through createGoldWindow. The
     * list stays untouchable until a list is shown. The window fields are overwritten without
     * being discarded.
     */
    public void createWindows()
    {
        topWindow = createWindow(320F - APP.getVariable().buttonWidth, APP.getVariable().screenHeight - APP.getVariable().buttonHeight, APP.getVariable().buttonWidth, APP.getVariable().buttonHeight, "", false, 1);
        background = new SLImageView();
        // The background shows the left half of fontImage, centered on the button window.
        background.setImage(fontImage, 0.0F, 0.0F, fontImage.getWidth() / 2, fontImage.getHeight());
        background.setAnchor(0);
        background.setPosition(topWindow.getSize().x / 2.0F, topWindow.getSize().y / 2.0F);
        topWindow.addImage(background);
        listWindow = createWindow(320F - APP.getVariable().listWidth, APP.getVariable().screenHeight - APP.getVariable().buttonHeight - APP.getVariable().listHeight, APP.getVariable().listWidth, APP.getVariable().listHeight, "", false, 0);
        // Setting two pages and then one leaves the list at one page with scroll 0.
        listWindow.setPageAndScroll(2, 0.0F, 0);
        listWindow.setPageAndScroll(1, 0.0F, 0);
        game.attachView(0, topWindow);
        game.attachView(0, listWindow);
        topWindow.sendToBack();
        listWindow.sendToBack();
        listWindow.setTouchable(false);
        createGoldWindow();
    }

    /**
     * Builds the deposit list straight from the ten inventory slots instead of itemIds, adding
     * count text for items 22 and 18 when at least one is held. When any row exists, row 0 is
     * selected and itemIds[0] is set from the first slot so that showItemDetail can describe it.
     * Six or more rows set two pages.
     */
    public void showOwnedItems(boolean bRefresh)
    {
        boolean[] created = new boolean[10];
        int[] types = new int[10];
        int[] styles = new int[10];
        SLVec2[] positions = new SLVec2[10];
        String[] names = new String[10];
        int count = 0;
        float centerX = APP.getVariable().listWidth / 2.0F;
        float width = cellWidth;
        float height = APP.getVariable().rowHeight;
        listWindow.bringToFront();
        for(int i = 0; i < 10; i++)
        {
            created[i] = false;
            types[i] = 8;
            positions[i] = new SLVec2();
            positions[i].set(centerX - width / 2.0F + (i <= 4 ? 0.0F : APP.getVariable().listWidth), (i >= 5 ? i - 5 : i) * (height + 5F) + 15F);
            styles[i] = 0;
            names[i] = "";
            int entry = game.player.items[i];
            if(entry <= 0)
                continue;
            if((entry & 0x100) != 0)
                styles[i] = 16;
            int id = entry & 0xff;
            if(id == 22)
            {
                names[i] = game.data.itemInfos[id].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                count++;
                if(game.player.keyCount >= 1)
                    views[i].addText(String.format("%d", Integer.valueOf(APP.getPlayerData().keyCount)), width, height - 20F, 0, 0x20000001);
            } else
            if(id == 18)
            {
                names[i] = game.data.itemInfos[id].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                count++;
                if(game.player.herbCount >= 1)
                    views[i].addText(String.format("%d", Integer.valueOf(APP.getPlayerData().herbCount)), width, height - 20F, 0, 0x20000001);
            } else
            {
                names[i] = game.data.itemInfos[id].name;
                views[i] = addCtrlView(types[i], styles[i], positions[i].x, positions[i].y, width, height, names[i], 2, true);
                created[i] = true;
                count++;
            }
        }

        if(count > 0)
        {
            views[0].select();
            currentIndex = 0;
            itemIds[0] = APP.getPlayerData().items[0];
            showItemDetail(false, mode, 0);
        }
        if(count >= 6)
        {
            listWindow.setPageAndScroll(2, 0.0F, 0);
            listWindow.setPageLabelPosition(APP.getVariable().pageLabelX, APP.getVariable().pageLabelY);
        }
        sendMessageToBack();
        pendingIndex = -1;
    }

    /**
     * Replaces the gold window with a new one, 80 by 30 at x 240 and APP's goldY. It shows the
     * carried gold passed through Command.padLeft with width 5, followed by G. The window is
     * rebuilt rather than updated, which is why the flows set redraw after gold changes.
     */
    public void createGoldWindow()
    {
        if(bottomWindow != null)
        {
            SLFunc.discard(bottomWindow);
            bottomWindow = null;
        }
        goldStr = Command.padLeft("", game.player.gold, 5);
        goldStr = goldStr + "G";
        bottomWindow = createWindow(240F, APP.getVariable().goldY + 0.0F, 80F, 30F, "", false, 0);
        bottomWindow.setTouchable(false);
        goldText = addCtrlView(1, 0x1000002, 65F, 10F, 0.0F, 0.0F, goldStr, 0, false);
        bottomWindow.addChild(goldText);
        game.attachView(0, bottomWindow);
    }

    /**
     * Builds the three save slot rows on a panel above the message view. An occupied slot shows
     * its number, name and level, and an empty slot shows a fixed name and is highlighted. Row i
     * sits at (12 + rowHeight) * i + 33, so rowHeight 30 puts row 2 at 117. The rows are views[1]
     * to 3, which updateSaveMenu maps back to slots 0 to 2.
     */
    public void showSaveSlots(boolean bRefresh)
    {
        float height = APP.getVariable().rowHeight;
        String[] emptyNames =
        {
            "冒険の書1", "冒険の書2", "冒険の書3"
        };
        String[] prefixes =
        {
            "１：", "２：", "３："
        };
        releaseViews();
        views[0] = addCtrlView(14, 0, 0.0F, APP.getMessage().view.getPosition().y - (APP.getVariable().listHeight - 65F), 320F, APP.getVariable().listHeight - 65F, "", 0, false);
        views[0].setHighlighted(true);
        views[0].getMainView().setTouchable(false);
        views[0].setTouchEnabled(false);
        APP.checkView(1, views[0]);
        for(int i = 0; i < 3; i++)
        {
            if(game.saveData.getStatus(i) != 0)
            {
                String name = prefixes[i] + game.saveData.getName(i);
                String level = String.format("Lv%d", Integer.valueOf(game.saveData.getLevel(i)));
                views[i + 1] = addCtrlView(2, 1, views[0].getMainView().getSize().x / 2.0F - 130F, (12F + height) * i + (18F + 15F), 260F, height, "", 0, true);
                views[i + 1].setTouchEnabled(false);
                views[i + 10] = addCtrlView(1, 0, 40F, 10F, 0.0F, 0.0F, name, 0, false);
                views[i + 10].setTouchEnabled(false);
                views[i + 10].addText(level, 150F, 0.0F, 17, 0);
                views[i + 1].addChild(views[i + 10]);
                views[0].addChild(views[i + 1]);
            } else
            {
                views[i + 1] = addCtrlView(2, 1, views[0].getMainView().getSize().x / 2.0F - 130F, (12F + height) * i + (18F + 15F), 260F, height, emptyNames[i], 0, false);
                views[i + 1].setTouchEnabled(false);
                views[i + 1].setHighlighted(true);
                views[0].addChild(views[i + 1]);
            }
        }

        views[4] = addCtrlView(1, 1, views[0].getMainView().getSize().x / 2.0F, 12F, 0.0F, 0.0F, "冒険の書", 0, false);
        views[4].setTouchEnabled(false);
        views[0].addChild(views[4]);
        topWindow.bringToFront();
    }

    /**
     * Frees both detail panels and all three windows and drops every view reference, then builds
     * fresh windows unless mode equals exactly 28672. The flows call it between stages so that
     * each new list starts on empty windows.
     */
    public void rebuildWindows()
    {
        if(views[51] != null)
        {
            SLFunc.discard(views[51]);
            views[51] = null;
        }
        if(views[52] != null)
        {
            SLFunc.discard(views[52]);
            views[52] = null;
        }
        if(views[50] != null)
        {
            SLFunc.discard(views[50]);
            views[50] = null;
        }
        if(listWindow != null)
        {
            SLFunc.discard(listWindow);
            listWindow = null;
        }
        if(topWindow != null)
        {
            SLFunc.discard(topWindow);
            topWindow = null;
        }
        if(bottomWindow != null)
        {
            SLFunc.discard(bottomWindow);
            bottomWindow = null;
        }
        for(int i = 0; i < 61; i++)
            views[i] = null;

        if(detailViews[0] != null)
        {
            SLFunc.discard(detailViews[0]);
            detailViews[0] = null;
        }
        if(detailViews[1] != null)
        {
            SLFunc.discard(detailViews[1]);
            detailViews[1] = null;
        }
        if(detailViews[2] != null)
        {
            SLFunc.discard(detailViews[2]);
            detailViews[2] = null;
        }
        if(listView != null)
        {
            SLFunc.discard(listView);
            listView = null;
        }
        if(mode != 28672)
        {
            createWindows();
            topWindow.bringToFront();
        }
    }

    /**
     * true adds the two buttons 140 apart, 110 below the top of the message view, and attaches
     * them to layer 2; false frees them. buttonsShown follows either way.
     */
    public void showBuySellButtons(boolean flag)
    {
        if(flag)
        {
            float top = game.message.view.getPosition().y;
            choiceButtons[0] = addCtrlView(13, 0, 110F - 70F, top + 110F, 100F, 30F, LABELS[1], 0, true);
            choiceButtons[1] = addCtrlView(13, 0, 110F + 70F, top + 110F, 100F, 30F, LABELS[2], 0, true);
            choiceButtons[0].bringToFront();
            choiceButtons[1].bringToFront();
            game.attachCtrl(2, choiceButtons[0]);
            game.attachCtrl(2, choiceButtons[1]);
            buttonsShown = true;
        } else
        {
            if(choiceButtons[0] != null)
            {
                SLFunc.discard(choiceButtons[0]);
                choiceButtons[0] = null;
            }
            if(choiceButtons[1] != null)
            {
                SLFunc.discard(choiceButtons[1]);
                choiceButtons[1] = null;
            }
            buttonsShown = false;
        }
    }

    /**
     * Discards all 61 pooled views and sets each slot to null, unlike reset, which only drops the
     * references.
     */
    public void releaseViews()
    {
        for(int i = 0; i < 61; i++)
        {
            releaseCtrl(views[i]);
            views[i] = null;
        }

    }

    /**
     * Disables or enables the list window, every pooled view and both detail panels in one call,
     * and switches the divider between two packed colors. The flows call it while a message asks a
     * question, so taps cannot land on the list.
     */
    public void setListDisabled(boolean flag)
    {
        if(listWindow != null)
        {
            listWindow.setDisabled(flag);
            if(flag)
                listWindow.setChildrenTouchable(false);
            else
                listWindow.setChildrenTouchable(true);
        }
        for(int i = 0; i < 61; i++)
            if(views[i] != null)
                views[i].setDisabled(flag);

        if(listView != null)
            listView.setDisabled(flag);
        for(int i = 0; i < 3; i++)
            if(detailViews[i] != null)
                detailViews[i].setDisabled(flag);

        if(highlights[0] != null)
        {
            if(flag)
                highlights[0].setColor(-1734831873);
            else
                highlights[0].setColor(-252647169);
        }
    }

    /**
     * Scans the pool from index 0 and acts on the first unlocked view that was tapped or newly
     * touched. A tap records pendingIndex. A touch on any entry other than prevIndex moves the
     * focus, and in buy, sell, bank and swap modes also selects the entry and redraws the detail.
     * The press sound plays for each pressed view scanned, and the scan stops at the first tap or
     * move.
     */
    public void updateSelection()
    {
        boolean moved = true;
        int index = 0;
        boolean tapped;
        while(true)
        {
            // Reaching 61 means nothing was tapped or moved on this call, so no states are reset.
            if(index >= 61)
            {
                moved = false;
                tapped = false;
                index = 0;
                break;
            }
            if(views[index] != null && !views[index].isLocked())
            {
                if(views[index].getMainView().isPressed())
                    game.sound.play(32, 5);
                if(views[index].getMainView().isTapped())
                {
                    pendingIndex = index;
                    tapped = true;
                    moved = false;
                    break;
                }
                if(prevIndex != index && views[index].getMainView().isTouched())
                {
                    prevIndex = currentIndex;
                    currentIndex = index;
                    // In the other modes, which include the save menu, only the indices move; the
                    // row is not selected.
                    if((mode & 0xf000) != 4096 && (mode & 0xf000) != 0)
                    {
                        if((mode & 0xf000) == 8192)
                        {
                            views[index].select();
                            showItemDetail(false, mode, 0);
                            tapped = false;
                            break;
                        }
                        if((mode & 0xf000) == 24576)
                        {
                            views[index].select();
                            showItemDetail(false, mode, 0);
                            setViewsTouchEnabled(false);
                            tapped = false;
                            break;
                        }
                        tapped = false;
                        break;
                    }
                    views[index].select();
                    showItemDetail(false, mode, 0);
                    tapped = false;
                    break;
                }
            }
            index++;
        }
        // clear the state of every other entry once one was selected or tapped
        if(tapped || moved)
        {
            for(int i = 0; i < 61; i++)
                if(views[i] != null && index != i)
                    views[i].setState(0);

        }
    }

    /**
     * Sets the touch flag on every pooled view that exists.
     */
    public void setViewsTouchEnabled(boolean flag)
    {
        for(int i = 0; i < 61; i++)
            if(views[i] != null)
                views[i].setTouchEnabled(flag);

    }

    public void openBuySellButtons()
    {
        showBuySellButtons(true);
    }

    /**
     * Deposit and withdraw buttons, LABELS[3] on the left and LABELS[4] on the right, placed like
     * the shop buttons.
     */
    public void showBankButtons()
    {
        float top = game.message.view.getPosition().y;
        choiceButtons[0] = addCtrlView(13, 0, 110F - 70F, top + 110F, 100F, 30F, LABELS[3], 0, true);
        choiceButtons[1] = addCtrlView(13, 0, 110F + 70F, top + 110F, 100F, 30F, LABELS[4], 0, true);
        choiceButtons[0].bringToFront();
        choiceButtons[1].bringToFront();
        game.attachCtrl(2, choiceButtons[0]);
        game.attachCtrl(2, choiceButtons[1]);
    }

    /**
     * LABELS[6] on the left sets choice[2] to 0 for a gold amount, and LABELS[5] on the right sets
     * 1 for items.
     */
    public void showBankTypeButtons()
    {
        float top = game.message.view.getPosition().y;
        choiceButtons[0] = addCtrlView(13, 0, 110F - 70F, top + 110F, 100F, 30F, LABELS[6], 0, true);
        choiceButtons[1] = addCtrlView(13, 0, 110F + 70F, top + 110F, 100F, 30F, LABELS[5], 0, true);
        choiceButtons[0].bringToFront();
        choiceButtons[1].bringToFront();
        game.attachCtrl(2, choiceButtons[0]);
        game.attachCtrl(2, choiceButtons[1]);
    }

    /**
     * Builds the amount entry: two flickable digit boxes at views[0] and 1, a fixed row of four
     * images in views[2], a confirm button at views[3] and a max button at views[4]. All of them
     * sit inside views[5], a panel 170 high above the message view, along with the balance panel
     * priceView. bottomWindow must exist here, because priceView is placed using its height.
     */
    public void createAmountInput()
    {
        views[0] = addCtrlView(12, 0, 30F, 50F, 40F, 40F, "", 0, false);
        views[0].getMainView().setTouchable(false);
        digitImages[0] = new CUIImageView(new SLImageView());
        // Each digit cell is a fifth of fontImage's width and a third of its height, so the sheet
        // holds 5 by 3 cells; the first cell, digit 0, is shown at the start.
        digitImages[0].getImageView().setImage(fontImage, 0.0F, 0.0F, fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        digitImages[0].setPosition(views[0].getMainView().getSize().x / 2.0F - fontImage.getWidth() / 5 / 2, views[0].getMainView().getSize().x / 2.0F - fontImage.getHeight() / 3 / 2 - 1.0F);
        views[0].addImage(digitImages[0]);
        views[1] = addCtrlView(12, 0, 70F, 50F, 40F, 40F, "", 0, false);
        views[1].getMainView().setTouchable(false);
        digitImages[1] = new CUIImageView(new SLImageView());
        digitImages[1].getImageView().setImage(fontImage, 0.0F, 0.0F, fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        digitImages[1].setPosition(views[1].getMainView().getSize().x / 2.0F - fontImage.getWidth() / 5 / 2, views[1].getMainView().getSize().y / 2.0F - fontImage.getHeight() / 3 / 2 - 1.0F);
        views[1].addImage(digitImages[1]);
        views[2] = addCtrlView(1, 0, 100F, 54F, 40F, 40F, "", 0, false);
        views[2].setAlpha(30F);
        for(int i = 3; i < 7; i++)
        {
            digitImages[i] = new CUIImageView(new SLImageView());
            if(i != 6)
                digitImages[i].getImageView().setImage(fontImage, 0.0F, 0.0F, fontImage.getWidth() / 5, fontImage.getHeight() / 3);
            else
                digitImages[i].getImageView().setImage(fontImage, 0.0F, fontImage.getHeight() / 3 * 2, fontImage.getWidth() / 5, fontImage.getHeight() / 3);
            // The four fixed images sit 30 apart, starting at x 15.
            digitImages[i].setPosition((i - 3) * 30 + 15, 2.0F);
            views[2].addImage(digitImages[i]);
        }

        views[5] = addCtrlView(14, 0, 0.0F, APP.getMessage().view.getPosition().y - 170F, 320F, 170F, "", 0, false);
        views[5].setHighlighted(true);
        views[5].getMainView().setTouchable(false);
        APP.checkView(1, views[5]);
        float buttonWidth = APP.getVariable().buttonWidth;
        views[3] = addCtrlView(2, 0, 320F - buttonWidth - 10F, views[5].getMainView().getSize().y - APP.getVariable().buttonHeight - 10F, buttonWidth, APP.getVariable().buttonHeight, LABELS[21], 0, true);
        views[3].setHighlighted(true);
        views[4] = addCtrlView(2, 0, views[3].getPosition().x - 10F - 50F, views[3].getPosition().y, 50F, views[3].getMainView().getSize().y, "さいだい", 0, true);
        views[4].setHighlighted(true);
        for(int i = 0; i < 5; i++)
            views[5].addChild(views[i]);

        // The balance panel sits above its parent by the gold window's height and shows bankGold
        // at creation time.
        priceView = addCtrlView(14, 0, 160F, 3F + -bottomWindow.getSize().y, 160F, bottomWindow.getSize().y, "", 0, false);
        countViews[0] = addCtrlView(1, 0, 10F, 8F, 0.0F, 0.0F, LABELS[10], 0, false);
        countViews[1] = addCtrlView(1, 2, priceView.getMainView().getSize().x - 10F, 8F, 0.0F, 0.0F, String.format("%dG", Integer.valueOf(APP.getPlayerData().bankGold)), 0, false);
        priceView.addChild(countViews[0]);
        priceView.addChild(countViews[1]);
        views[5].addChild(priceView);
    }

    /**
     * Handles one call of amount input. A flick up on a digit box adds one, wrapping 9 to 0, and a
     * flick down subtracts one, wrapping 0 to 9. The sprite then moves to cell (digit % 5, digit /
     * 5), so 7 shows column 2, row 1. The max button fills both digits with the largest
     * whole-thousands amount allowed.
     */
    public void updateAmountInput()
    {
        if(views[4].getMainView().isPressed() || views[3].getMainView().isPressed())
            game.sound.play(32, 5);
        if(views[0].getMainView().isFlickUp())
        {
            game.sound.play(32, 5);
            digits[0]++;
            if(digits[0] == 10)
                digits[0] = 0;
            digitImages[0].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[0] % 5), fontImage.getHeight() / 3 * (digits[0] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        }
        if(views[1].getMainView().isFlickUp())
        {
            game.sound.play(32, 5);
            digits[1]++;
            if(digits[1] == 10)
                digits[1] = 0;
            digitImages[1].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[1] % 5), fontImage.getHeight() / 3 * (digits[1] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        }
        if(views[0].getMainView().isFlickDown())
        {
            game.sound.play(32, 5);
            digits[0]--;
            if(digits[0] == -1)
                digits[0] = 9;
            digitImages[0].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[0] % 5), fontImage.getHeight() / 3 * (digits[0] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        }
        if(views[1].getMainView().isFlickDown())
        {
            game.sound.play(32, 5);
            digits[1]--;
            if(digits[1] == -1)
                digits[1] = 9;
            digitImages[1].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[1] % 5), fontImage.getHeight() / 3 * (digits[1] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
        }
        int gold = APP.getPlayerData().gold;
        int bankGold = APP.getPlayerData().bankGold;
        int bankSpace = 99000 - bankGold;
        int total = APP.getPlayerData().gold + bankGold;
        // When depositing (stage 300), the max is the smaller of the carried gold and the room
        // left in the bank, in thousands. For example gold 12345 and bankGold 90000 give
        // min(12345, 9000) / 1000 = 9, so the digits are 0 and 9. With less than 1000 gold, both
        // digits become 0.
        if(views[4].getMainView().isTapped())
        {
            if(step[0] == 300)
            {
                if(gold >= 1000)
                {
                    int thousands = SLMath.minInt(gold, bankSpace) / 1000;
                    digits[0] = thousands / 10;
                    digits[1] = thousands % 10;
                    digitImages[0].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[0] % 5), fontImage.getHeight() / 3 * (digits[0] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
                    digitImages[1].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[1] % 5), fontImage.getHeight() / 3 * (digits[1] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
                } else
                {
                    digits[0] = 0;
                    digits[1] = 0;
                }
                // Both sprites are redrawn after either deposit branch, so a zeroed pair shows 0
                // and 0.
                digitImages[0].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[0] % 5), fontImage.getHeight() / 3 * (digits[0] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
                digitImages[1].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[1] % 5), fontImage.getHeight() / 3 * (digits[1] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
            } else
            {
                // When withdrawing, the max is the smaller of gold + bankGold and bankGold, which
                // is bankGold whenever gold is not negative; 45000 gives digits 4 and 5.
                int thousands = SLMath.minInt(total, bankGold) / 1000;
                digits[0] = thousands / 10;
                digits[1] = thousands % 10;
                digitImages[0].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[0] % 5), fontImage.getHeight() / 3 * (digits[0] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
                digitImages[1].getImageView().setSourceRect(fontImage.getWidth() / 5 * (digits[1] % 5), fontImage.getHeight() / 3 * (digits[1] / 5), fontImage.getWidth() / 5, fontImage.getHeight() / 3);
            }
        }
    }

    public void sendMessageToBack()
    {
        game.message.view.sendToBack();
    }

    /**
     * A flick down moves back one page and a flick up forward one, each with the sound.
     * listWindow.updatePage runs on every call, even without a flick.
     */
    public void updatePaging()
    {
        if(listWindow != null)
        {
            if(listWindow.isFlickDown())
            {
                game.sound.play(32, 5);
                listWindow.setPage(listWindow.getPage() - 1);
            } else
            if(listWindow.isFlickUp())
            {
                game.sound.play(32, 5);
                listWindow.setPage(listWindow.getPage() + 1);
            }
            listWindow.updatePage();
        }
    }

    /**
     * Wraps the cursor layout of the lower panel, and of the upper panel when it exists, relative
     * to listWindow, between beginLayout and endLayout calls on all three views. listView must not
     * be null; showItemDetail, its caller, creates listView before calling.
     */
    public void layoutCursors()
    {
        CUIView panel = null;
        if(views[50] != null)
            panel = views[50].getMainView();
        CUIView[] targets = {
            listView.getMainView(), listWindow, panel
        };
        for(int i = 0; i < targets.length; i++)
            if(targets[i] != null)
                targets[i].beginLayout();

        listView.getMainView().layoutCursor(true, listWindow);
        if(panel != null)
            panel.layoutCursor(true, listWindow);
        for(int i = 0; i < targets.length; i++)
            if(targets[i] != null)
                targets[i].endLayout();

    }

    /**
     * Lays out the list window and resets its scroller to the start.
     */
    public void layoutList()
    {
        listWindow.layout();
        listWindow.getScroller().reset();
    }

    /* The names the game calls these under. */
    public void redraw()
    {
        updateDisplay();
    }

    /**
     * The same as reset, as is open below.
     */
    public void start(int index)
    {
        reset(index);
    }

    public void open(int index)
    {
        reset(index);
    }
}
