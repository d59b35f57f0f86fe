package com.valvirio.android_googleplay.dq1_gp;

/**
 * The hero's stats, inventory, gold, level and growth. items holds ten slots: the low byte is an
 * item id and 0x100 marks it equipped. Keys (item 22) and herbs (item 18) take one slot each, with
 * their number in keyCount and herbCount. storage is the bank, a count per item id.
 */
public class PlayerData extends SLObject {
    public static final int MAX_LEVEL = 30;
    public static final int KEY = 22;
    public static final int HERB = 18;
    /** The item that adds 5 to defence while equipped. */
    public static final int GUARD_ITEM = 20;

    /** EXP needed to reach level n + 1, indexed by the level n: a placeholder curve whose first levels (5, 19 EXP) come within a few battles of the first zone's monsters, 1 to 3 EXP each. */
    public static final int[] expTable = new int[MAX_LEVEL + 1];
    public static final int[] nextLevelExp = expTable;
    /** Gains at each level, indexed [growth type][level]; the type comes from the name code. */
    public static final int[][] strengthUp = new int[4][MAX_LEVEL + 1];
    public static final int[][] agilityUp = new int[4][MAX_LEVEL + 1];
    public static final int[][] maxHpUp = new int[4][MAX_LEVEL + 1];
    public static final int[][] maxMpUp = new int[4][MAX_LEVEL + 1];
    public static final int[][] luckUp = new int[4][MAX_LEVEL + 1];

    static {
        int need = 0;
        for (int level = 1; level <= MAX_LEVEL; level++) {
            need += 2 * level * level + 3 * level;
            expTable[level] = need;
            for (int type = 0; type < 4; type++) {
                // Type 0 grows strength fastest, type 1 agility, type 2 hit points, type 3 magic.
                strengthUp[type][level] = 1 + (level + type) % 3 + (type == 0 ? 1 : 0);
                agilityUp[type][level] = 1 + (level + type + 1) % 3 + (type == 1 ? 1 : 0);
                maxHpUp[type][level] = 3 + (level + type) % 5 + (type == 2 ? 2 : 0);
                maxMpUp[type][level] = level < 2 ? 0 : 1 + (level + type) % 4 + (type == 3 ? 2 : 0);
                luckUp[type][level] = (level + type) % 2;
            }
        }
    }

    public Dq1 game;
    public String name = "";
    public int nameCode;
    public int level;
    public int status;
    public int hp;
    public int mp;
    public int gold;
    public int maxHp;
    public int maxMp;
    public int strength;
    public int agility;
    public int luck;
    public int attack;
    public int defense;
    public int weaponId;
    public int armorId;
    public int shieldId;
    public boolean cursed;
    public boolean sealed;
    public boolean specialFlag;
    public int[] items = new int[10];
    public int[] storage = new int[41];
    public int[] bagItems = new int[10];
    public int keyCount;
    public int herbCount;
    public int lightRadius;
    public int lightSteps;
    /** Steps of torch or spell light left; 1024 means the light never runs out. */
    public int lightTimer;
    public int repelSteps;
    public int wardSteps;
    public int stepCount;
    public int experience;
    public int playTime;
    public int bankGold;
    public int battleCount;
    public int victoryCount;
    public int deathCount;
    public int resilience;
    /** Number of map rewrites done by events; 0 until the first. */
    public int count;
    public float returnX;
    public float returnY;
    public float savedX;
    public float savedY;
    public float posX;
    public float posY;
    public int strengthType;
    public int agilityType;
    public int maxHpType;
    public int maxMpType;
    public int luckType;
    public boolean needsRefresh;
    public int playMode;
    public int returnFlag;

    public void setGame(Dq1 game) {
        this.game = game;
    }

    /** A new hero at level 1 with nothing in hand. */
    public void reset() {
        name = "";
        nameCode = 0;
        level = 1;
        status = 0;
        maxHp = hp = 15;
        maxMp = mp = 0;
        strength = 4;
        agility = 4;
        luck = 2;
        gold = 120;
        weaponId = armorId = shieldId = 0;
        cursed = sealed = specialFlag = false;
        java.util.Arrays.fill(items, 0);
        java.util.Arrays.fill(storage, 0);
        java.util.Arrays.fill(bagItems, 0);
        keyCount = herbCount = 0;
        lightRadius = lightSteps = lightTimer = 0;
        repelSteps = wardSteps = stepCount = 0;
        experience = playTime = bankGold = 0;
        battleCount = victoryCount = deathCount = 0;
        resilience = count = 0;
        returnX = returnY = savedX = savedY = posX = posY = 0.0f;
        needsRefresh = false;
        setGrowth(0);
        recalcStatus();
    }

    /** The name code (0 to 15) picks the growth type of each stat. */
    public void setGrowth(int code) {
        nameCode = code & 15;
        strengthType = nameCode & 3;
        agilityType = (nameCode >> 2) & 3;
        maxHpType = (nameCode + 1) & 3;
        maxMpType = (nameCode + 2) & 3;
        luckType = (nameCode + 3) & 3;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    /* ==== Inventory ==== */

    public boolean hasItem(int id) {
        for (int item : items) {
            if ((item & 0xff) == id && id != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFlag(int id) { return hasItem(id); }

    public boolean canUse(int id) { return hasItem(id); }

    public boolean contains(int id) { return hasItem(id); }

    public boolean hasStoredItem(int id) {
        return id > 0 && id < storage.length && storage[id] > 0;
    }

    public int storedCount() {
        int n = 0;
        for (int stored : storage) {
            n += stored;
        }
        return n;
    }

    /** Room for one more: a free slot, or a key or herb already held with fewer than 6. */
    public boolean hasItemSpace(int id) {
        if ((id == KEY && hasItem(KEY)) || (id == HERB && hasItem(HERB))) {
            return (id == KEY ? keyCount : herbCount) < 6;
        }
        for (int item : items) {
            if (item == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean canAdd(int id) { return hasItemSpace(id); }

    /** Adds one of the item; returns false when there is no room. */
    public boolean addItem(int id) {
        if (!hasItemSpace(id)) {
            return false;
        }
        if (id == KEY || id == HERB) {
            if (id == KEY) {
                keyCount++;
            } else {
                herbCount++;
            }
            if (hasItem(id)) {
                return true;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == 0) {
                items[i] = id;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one of the item in the slot; a key or herb slot empties when its count runs out.
     * Later slots always move up to close the gap, as the menus and shops take an empty first slot
     * for an empty bag; the flag is the callers' and changes nothing here.
     */
    public void removeItem(int slot, boolean pack) {
        if (slot < 0 || slot >= items.length || items[slot] == 0) {
            return;
        }
        int id = items[slot] & 0xff;
        if (id == KEY && --keyCount > 0 || id == HERB && --herbCount > 0) {
            return;
        }
        for (int i = slot; i < items.length - 1; i++) {
            items[i] = items[i + 1];
        }
        items[items.length - 1] = 0;
        recalcStatus();
    }

    public void removeItem(int slot) { removeItem(slot, true); }

    public void useItem(int slot, boolean pack) { removeItem(slot, pack); }

    /** Drops the equipped item with that id, wherever it is; with none equipped, the first one. */
    public void removeEquipped(int id) {
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & 0xff) == id && (items[i] & 0x100) != 0) {
                removeItem(i, true);
                return;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & 0xff) == id) {
                removeItem(i, true);
                return;
            }
        }
    }

    /** Moves the slot holding the item to the top of the list. */
    public void moveToFront(int id) {
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & 0xff) == id) {
                int item = items[i];
                System.arraycopy(items, 0, items, 1, i);
                items[0] = item;
                return;
            }
        }
    }

    /* ==== Equipment ==== */

    /** The item-table flag of each equipment kind: 0 weapon, 1 armour, 2 shield. */
    private static final int[] KIND_FLAGS = { 1, 4, 2 };

    public boolean isEquipped(int id) {
        for (int item : items) {
            if ((item & 0x100) != 0 && (item & 0xff) == id) {
                return true;
            }
        }
        return false;
    }

    /** The id of the equipped item of the kind, or 0. */
    public int getEquipment(int kind) {
        for (int item : items) {
            if ((item & 0x100) != 0 && (GameData.itemTable[item & 0xff].flags & KIND_FLAGS[kind]) != 0) {
                return item & 0xff;
            }
        }
        return 0;
    }

    public int getEquipped(int kind) { return getEquipment(kind); }

    public int getEquip(int kind) { return getEquipment(kind); }

    /** Equips the item in the slot, taking off any other item of the same kind. */
    public void equip(int slot) {
        if (slot < 0 || slot >= items.length || items[slot] == 0) {
            return;
        }
        int flags = GameData.itemTable[items[slot] & 0xff].flags & 0x17;
        for (int i = 0; i < items.length; i++) {
            if (i != slot && (GameData.itemTable[items[i] & 0xff].flags & flags) != 0) {
                items[i] &= 0xff;
            }
        }
        items[slot] |= 0x100;
        recalcStatus();
    }

    public void unequip(int id) {
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & 0xff) == id) {
                items[i] &= 0xff;
            }
        }
        recalcStatus();
    }

    public void unequipSlot(int kind) { unequip(getEquipment(kind)); }

    /** Attack is strength plus the weapon; defence is agility plus armour, shield and item 20. */
    public void recalcStatus() {
        setGrowth(nameCode);
        weaponId = getEquipment(0);
        armorId = getEquipment(1);
        shieldId = getEquipment(2);
        attack = strength + GameData.itemTable[weaponId].power;
        defense = agility + GameData.itemTable[armorId].power + GameData.itemTable[shieldId].power + (isEquipped(GUARD_ITEM) ? 5 : 0);
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public void updateStats() { recalcStatus(); }

    public void refresh() { recalcStatus(); }

    /* ==== Hit points, magic, gold, experience ==== */

    public void heal(int amount) {
        hp = Math.min(maxHp, hp + amount);
    }

    public void takeDamage(int amount) {
        hp = Math.max(0, hp - amount);
    }

    public void useMp(int amount) {
        mp = Math.max(0, mp - amount);
    }

    public void addGold(int amount) {
        gold = Math.min(65535, gold + amount);
    }

    public void spendGold(int amount) {
        gold = Math.max(0, gold - amount);
    }

    public void payGold(int amount) { spendGold(amount); }

    public void addExp(int amount) {
        experience = Math.min(65535, experience + amount);
    }

    public boolean canLevelUp() {
        return level < MAX_LEVEL && experience >= expTable[level];
    }

    /** Raises the level by one with the gains of the growth tables at the old level. */
    public void levelUp() {
        strength += strengthUp[strengthType][level];
        agility += agilityUp[agilityType][level];
        maxHp += maxHpUp[maxHpType][level];
        maxMp += maxMpUp[maxMpType][level];
        luck += luckUp[luckType][level];
        level++;
        recalcStatus();
    }
}
