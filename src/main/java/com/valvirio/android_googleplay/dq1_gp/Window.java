/*
 * Groups static helpers: the display and input setters have empty bodies, so calling them changes
 * nothing, while checkMapTouch and applyItem carry the item logic. applyItem reads the item type
 * from the low byte of an inventory entry, applies its effect through APP.getPlayerData(), and
 * reports the outcome as three codes in a result array. For type 22 it calls checkMapTouch, which
 * looks for a door just ahead of the player on the current map and consumes the item only when one
 * is found.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class Window {
    public static void setFilterEnabled(boolean enabled) {
    }

    public static void setDebugMode(boolean enabled) {
    }

    public static void setLoopEnabled(boolean enabled) {
    }

    public static void setInputLocked(boolean locked) {
    }

    public static void setClipRectWithFlag(int left, int top, int right, int bottom, boolean enabled) {
    }

    public static void setClipRect(int left, int top, int right, int bottom) {
    }

    public static void setBackgroundColor(int r, int g, int b) {
    }

    /**
     * Returns the index of the first door of the current map hit by a point one step ahead of the
     * player, removing the item in spellSlot on a hit, otherwise -1 with nothing removed; it
     * returns -1 at once unless player flag 22 is set. Positions are scaled by 1.25 first: a
     * player at (100, 200) facing direction 1 tests (133, 250).
     */
    public static int checkMapTouch(int spellSlot, Dq1 game) {
        game.refresh();
        if (!APP.getPlayerData().hasFlag(22)) {
            return -1;
        }
        int x = (int) (APP.getPlayer().posX * 1.25f);
        int y = (int) (APP.getPlayer().posY * 1.25f);
        // step one tile towards the facing direction
        if (APP.getPlayer().direction == 0) {
            y += 8;
        } else if (APP.getPlayer().direction == 1) {
            x += 8;
        } else if (APP.getPlayer().direction == 2) {
            x -= 8;
        } else {
            y -= 8;
        }
        // Doors are tested in array order, so where doors overlap the lowest index is returned.
        for (int i = 0; i < APP.getGameData().maps[APP.getMap().mapId].doorCount; i++) {
            if (APP.getGameData().hitTest(APP.getGameData().maps[APP.getMap().mapId].doors[i], x, y)) {
                APP.getPlayerData().removeItem(spellSlot, true);
                return i;
            }
        }
        return -1;
    }

    /**
     * result needs at least three slots; it starts as 0, 4, -1, so unmatched types such as 24, 25,
     * 30 or above 40 change nothing and report those defaults. result[2] is set only for types 21,
     * 22 and 32: the type itself for 21 and 32, the door index or -1 for 22.
     */
    public static void applyItem(int i, Message message, int[] result, Dq1 game) {
        // i is an inventory index; the low byte is the item type and bit 8 is tested separately
        // below.
        int itemType = APP.getPlayerData().items[i] & 255;
        result[0] = 0;
        result[1] = 4;
        result[2] = -1;
        // Type 18 heals by randomRange(20, 35) and is consumed; message buffer 3 gets the new hp,
        // and result[1] becomes 45 instead of 13 when hp then equals maxHp.
        if (itemType == 18) {
            result[0] = 1;
            result[1] = 13;
            APP.getPlayerData().heal(SLFunc.randomRange(20, 35));
            APP.getPlayerData().removeItem(i, true);
            message.setBuffer(3, APP.getPlayerData().hp);
            if (APP.getPlayerData().hp == APP.getPlayerData().maxHp) {
                result[1] = 45;
                return;
            }
            return;
        }
        if (itemType == 19) {
            // Type 19 works only where the map's attribute flags have bit 0 set, setting
            // lightTimer to 1024 and being consumed; elsewhere it reports 1, 6 and stays.
            if ((GameData.mapAttributes[APP.getMap().mapId].flags & 1) != 0) {
                result[0] = 14;
                result[1] = -1;
                APP.getPlayerData().lightTimer = 1024;
                APP.getPlayerData().removeItem(i, true);
                return;
            }
            result[0] = 1;
            result[1] = 6;
        } else if (itemType == 20 || itemType == 35) {
            result[1] = -1;
            // bit 8 marks an equipped item
            if ((APP.getPlayerData().items[i] & 256) != 0) {
                result[0] = 3;
                APP.getPlayerData().unequip(itemType);
            } else if (APP.getPlayerData().isEquipped(itemType)) {
                result[0] = 43;
            } else {
                result[0] = 2;
                APP.getPlayerData().equip(i);
            }
            game.menu.pendingPick = -1;
        } else if (itemType != 21) {
            if (itemType == 22) {
                // checkMapTouch removes the item only on a hit, so a miss (17) keeps it.
                result[1] = -1;
                result[2] = checkMapTouch(i, game);
                if (result[2] >= 0) {
                    result[0] = 1;
                } else {
                    result[0] = 17;
                }
            } else if (itemType == 23) {
                result[0] = 18;
                result[1] = -1;
                // The item is consumed on every map, but wardSteps is set only on map 0.
                if (APP.getMap().mapId == 0) {
                    APP.getPlayerData().wardSteps = 128;
                }
                APP.getPlayerData().removeItem(i, true);
            } else if (itemType == 26) {
                // Types 26, 27, 28, 29 and 31 only set fixed codes and are never consumed here.
                result[0] = 20;
                result[1] = 5;
            } else if (itemType == 27) {
                result[0] = 21;
                result[1] = -1;
            } else if (itemType == 28) {
                result[0] = 22;
                result[1] = 4;
            } else if (itemType == 29) {
                result[0] = 23;
                result[1] = 4;
            } else if (itemType == 31) {
                result[0] = 24;
                result[1] = 25;
            } else if (itemType == 32) {
                result[0] = 26;
                // Type 32 reports 26 everywhere, but only on map 0 at (1104, 848) does it clear
                // result[1] and return its type in result[2].
                if (APP.getMap().mapId == 0 && APP.getPlayer().posX == 1104 && APP.getPlayer().posY == 848) {
                    result[1] = -1;
                    result[2] = itemType;
                } else {
                    result[1] = 6;
                }
            } else if (itemType != 33 && itemType != 34) {
                // Types 36 to 39 raise strength, agility, maxHp and resilience by a randomRange
                // amount written to message buffer 3; type 40 adds a fixed 4 to maxMp without the
                // buffer. Each is consumed.
                if (itemType == 36) {
                    result[0] = 1;
                    result[1] = 29;
                    int amount = SLFunc.randomRange(1, 3);
                    message.setBuffer(3, amount);
                    APP.getPlayerData().strength = APP.getPlayerData().strength + amount;
                    APP.getPlayerData().removeItem(i, true);
                } else if (itemType == 37) {
                    result[0] = 1;
                    result[1] = 30;
                    int amount = SLFunc.randomRange(3, 5);
                    message.setBuffer(3, amount);
                    APP.getPlayerData().agility = APP.getPlayerData().agility + amount;
                    APP.getPlayerData().removeItem(i, true);
                } else if (itemType == 38) {
                    result[0] = 1;
                    result[1] = 31;
                    int amount = SLFunc.randomRange(4, 6);
                    message.setBuffer(3, amount);
                    APP.getPlayerData().maxHp = APP.getPlayerData().maxHp + amount;
                    APP.getPlayerData().removeItem(i, true);
                } else if (itemType == 39) {
                    result[0] = 1;
                    result[1] = 32;
                    int amount = SLFunc.randomRange(1, 3);
                    message.setBuffer(3, amount);
                    APP.getPlayerData().resilience = APP.getPlayerData().resilience + amount;
                    APP.getPlayerData().removeItem(i, true);
                } else if (itemType == 40) {
                    result[0] = 1;
                    result[1] = 33;
                    APP.getPlayerData().maxMp += 4;
                    APP.getPlayerData().removeItem(i, true);
                }
            } else if ((APP.getPlayerData().items[i] & 256) != 0) {
                // Types 33 and 34 use the equip checks of 20 and 35, but an equipped one reports
                // 12 and is not unequipped, and equipping one sets cursed; pendingPick is left
                // alone in the 12 case.
                result[0] = 12;
                result[1] = -1;
            } else if (APP.getPlayerData().isEquipped(itemType)) {
                result[0] = 43;
                result[1] = -1;
                game.menu.pendingPick = -1;
            } else {
                result[0] = 28;
                result[1] = 27;
                APP.getPlayerData().equip(i);
                APP.getPlayerData().cursed = true;
                game.menu.pendingPick = -1;
            }
        } else {
            // Type 21 is consumed only where the map's attribute flags have bit 2 (value 4) set,
            // returning its type in result[2]; elsewhere it reports 15, 16 and stays.
            result[0] = 15;
            if ((GameData.mapAttributes[APP.getMap().mapId].flags & 4) != 0) {
                result[1] = -1;
                result[2] = itemType;
                APP.getPlayerData().removeItem(i, true);
                return;
            }
            result[1] = 16;
        }
    }
}
