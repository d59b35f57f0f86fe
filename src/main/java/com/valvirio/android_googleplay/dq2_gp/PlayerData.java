package com.valvirio.android_googleplay.dq2_gp;

/**
 * The party: three members' names, levels, stats and ten item slots each, plus gold, the bag of
 * counted items, the ship and the story state. An item slot holds the item id in its low 8 bits
 * and bit 0x100 when it is equipped; 0 is empty.
 */
public class PlayerData extends SLObject {
	public static final int SLOTS = 10;
	public static final int EQUIPPED = 0x100;

	/** Gains per member and level: max HP, max MP, strength, agility, vitality. */
	public static final int[][][] levelUpGains = new int[3][100][5];
	/** Experience needed per member to reach each level. */
	public static final int[][] expTable = new int[3][100];

	static {
		for (int m = 0; m < 3; m++) {
			for (int lv = 0; lv < 100; lv++) {
				expTable[m][lv] = lv * lv * (10 + m * 2);
				levelUpGains[m][lv] = new int[]{6 - m, m * 2, 3 - m, 2 + m % 2, 2};
			}
		}
	}

	public String[] names = {"", "", ""};
	public String[] shortNames = names;
	public String[] fullNames = names;
	public String[] displayNames = names;
	public String[] editNames = names;
	public String[] messageNames = names;
	public String[] listNames = names;

	public int[] levels = new int[3];
	public int[] level = levels;
	public int[] experience = new int[3];
	public int[] exp = experience;
	public int[] hp = new int[3];
	public int[] mp = new int[3];
	public int[] maxHp = new int[3];
	public int[] maxMp = new int[3];
	public int[] strength = new int[3];
	public int[] agility = new int[3];
	public int[] vitality = new int[3];
	public int[] resilience = vitality;
	public int[] baseAttack = strength;
	public int[] baseDefense = vitality;
	public int[] baseAgility = agility;
	public int[] attack = new int[3];
	public int[] defense = new int[3];
	public boolean[] inParty = new boolean[3];
	public boolean[] joined = inParty;
	public boolean[] flags = new boolean[3];
	public boolean[] cursed = new boolean[3];
	public boolean[] poisoned = new boolean[3];
	public boolean[] dead = new boolean[3];
	public boolean[] paralyzed = new boolean[3];
	public boolean[] afflicted = new boolean[3];
	public boolean[] ailment = this.poisoned;
	public boolean[] minorAilment = this.poisoned;
	public boolean[] lingeringAilment = this.cursed;
	public boolean[] statusFlags = this.cursed;
	public boolean[] disabled = this.dead;
	public boolean[] present = this.inParty;
	public int[] currentMp = this.mp;
	public int[] baseStats = this.strength;
	public int[] nameIds = {0, 1, 2};
	public int[] memberIds = {0, 1, 2};
	public int[][] inventory = new int[3][SLOTS];
	public int[][] items = inventory;
	public int[][] itemSlots = inventory;

	public int[] itemCounts = new int[GameData.items.length];
	public int[] storedItems = new int[GameData.items.length];
	public int gold;
	public int bankGold;
	public int bankDeposit;
	public int storyStage;
	public int returnPoint;
	public int revivePoint;
	public int lastPort;
	public int startTown;
	public int repelSteps;
	public int holyWaterSteps;
	public int barrierGuard;
	public int moveMode;
	public int specialState;
	public boolean specialMode;
	public boolean transformed;
	public boolean warpFlag;
	public int warpStep;

	// ship
	public boolean onShip;
	public boolean sailing;
	public int shipMap;
	public int shipX;
	public int shipY;
	public int shipDir;
	public int shipDirection;
	public int shipState;

	// where the party stood before a special area or a warp
	public int savedMapId;
	public int savedX;
	public int savedY;
	public int savedDir;
	public int savedDirection;
	public int worldMap;
	public int worldX;
	public int worldY;
	public int worldDir;
	/** Where the party stood when the battle began, for its background. */
	public float posX;
	public float posY;

	// party snapshot kept while in a special area (slots 3 and 4 save it)
	public int[] savedHp = new int[3];
	public int[] savedMp = new int[3];
	public int[] savedMaxHp = new int[3];
	public int[] savedMaxMp = new int[3];
	public int[] savedStrength = new int[3];
	public int[] savedAgility = new int[3];
	public int[] savedVitality = new int[3];
	public boolean[] savedInParty = new boolean[3];
	public boolean[] savedCursed = new boolean[3];
	public boolean[] savedPoisoned = new boolean[3];
	public int[][] savedInventory = new int[3][SLOTS];
	public int savedGold;
	public int savedStoryStage;

	public Dq2 game;

	public void setGame(Dq2 game) {
		this.game = game;
	}

	public void init() {
		reset();
	}

	/** A new party: only the hero travels, at level 1. */
	public void reset() {
		for (int m = 0; m < 3; m++) {
			levels[m] = 1;
			experience[m] = 0;
			maxHp[m] = hp[m] = 20 - m * 3;
			maxMp[m] = mp[m] = m * 6;
			strength[m] = 6 - m;
			agility[m] = 4 + m;
			vitality[m] = 5 - m;
			inParty[m] = m == 0;
			cursed[m] = poisoned[m] = dead[m] = false;
			java.util.Arrays.fill(inventory[m], 0);
			refreshStatus(m);
		}
		java.util.Arrays.fill(itemCounts, 0);
		java.util.Arrays.fill(storedItems, 0);
		gold = 0;
		bankGold = 0;
		bankDeposit = 0;
		storyStage = 0;
		returnPoint = 1;
		revivePoint = 1;
		onShip = sailing = false;
		shipX = shipY = shipDir = shipDirection = shipState = 0;
		moveMode = 0;
		specialState = 0;
		repelSteps = holyWaterSteps = barrierGuard = 0;
	}

	public int partySize() {
		int n = 0;
		for (boolean in : inParty) {
			if (in) n++;
		}
		return n;
	}

	public int memberCount() {
		return partySize();
	}

	/** The member travelling at position slot, or -1. */
	public int memberAt(int slot) {
		for (int m = 0; m < 3; m++) {
			if (inParty[m] && slot-- == 0) return m;
		}
		return -1;
	}

	public int findFreeMember() {
		for (int m = 0; m < 3; m++) {
			if (inParty[m] && findEmptySlot(m) >= 0) return m;
		}
		return -1;
	}

	public int findEmptySlot() {
		return findFreeMember();
	}

	private int findEmptySlot(int member) {
		for (int s = 0; s < SLOTS; s++) {
			if (inventory[member][s] == 0) return s;
		}
		return -1;
	}

	/** The member in the party who carries item (in any slot), or -1. */
	public int findItem(int item) {
		for (int m = 0; m < 3; m++) {
			if (inParty[m] && hasItem(m, item)) return m;
		}
		return -1;
	}

	public int findItemOwner(int item) {
		return findItem(item);
	}

	public boolean hasItem(int member, int item) {
		for (int s = 0; s < SLOTS; s++) {
			if ((inventory[member][s] & 0xff) == (item & 0xff) && inventory[member][s] != 0) return true;
		}
		return false;
	}

	public boolean isEquipped(int member, int item) {
		for (int s = 0; s < SLOTS; s++) {
			if (inventory[member][s] == ((item & 0xff) | EQUIPPED)) return true;
		}
		return false;
	}

	public boolean hasEquipped(int member, int item) {
		return isEquipped(member, item);
	}

	public boolean hasEquipment(int member, int item) {
		return isEquipped(member, item);
	}

	public boolean isInStorage(int item) {
		for (int stored : storedItems) {
			if (stored == item) return true;
		}
		return false;
	}

	public int storedCount() {
		int n = 0;
		for (int stored : storedItems) {
			if (stored != 0) n++;
		}
		return n;
	}

	public boolean canCarry(int member) {
		return findEmptySlot(member) >= 0;
	}

	/** Puts the item word into the member's first empty slot; nothing when all are full. */
	public void addItem(int member, int item) {
		int s = findEmptySlot(member);
		if (s >= 0) inventory[member][s] = item;
	}

	public void setItem(int member, int item) {
		addItem(member, item);
	}

	/** Takes the item (its id) from the member, as a script's item_del does. */
	public void removeItem(int member, int item) {
		for (int s = 0; s < SLOTS; s++) {
			if (inventory[member][s] != 0 && (inventory[member][s] & 0xff) == (item & 0xff)) {
				removeItem(member, s, false);
				return;
			}
		}
	}

	/** Empties a slot and closes the gap, so the slots stay packed; an equipped item's power goes with it. */
	public void removeItem(int member, int slot, boolean refresh) {
		refresh |= (inventory[member][slot] & EQUIPPED) != 0;
		for (int s = slot; s < SLOTS - 1; s++) {
			inventory[member][s] = inventory[member][s + 1];
		}
		inventory[member][SLOTS - 1] = 0;
		if (refresh) refreshStatus(member);
	}

	private static int kind(int item) {
		return GameData.items[(item & 0xff) % GameData.items.length].flags & 0x0f;
	}

	/** Only weapons and armour (kinds 1 to 4) that name this member may be equipped. */
	public boolean canEquip(int member, int item) {
		int flags = GameData.items[(item & 0xff) % GameData.items.length].flags;
		return (flags & 0x0f) != 0 && (flags & (0x10 << member)) != 0;
	}

	/** 0 when the member may equip the item (the shop then equips it), else -1. */
	public int checkEquip(int member, int item) {
		return canEquip(member, item) ? 0 : -1;
	}

	/** The slot holding the member's equipped item of the given kind, or -1. */
	public int equipmentAt(int member, int kind) {
		for (int s = 0; s < SLOTS; s++) {
			int item = inventory[member][s];
			if ((item & EQUIPPED) != 0 && kind(item) == kind) return s;
		}
		return -1;
	}

	public int equippedItem(int member, int kind) {
		int s = equipmentAt(member, kind);
		return s < 0 ? 0 : inventory[member][s] & 0xff;
	}

	public void equipItem(int member, int slot) {
		int old = equipmentAt(member, kind(inventory[member][slot]));
		if (old >= 0) inventory[member][old] &= 0xff;
		inventory[member][slot] |= EQUIPPED;
		refreshStatus(member);
	}

	public void equipSlot(int member, int slot) {
		equipItem(member, slot);
	}

	public void unequipItem(int member, int slot) {
		inventory[member][slot] &= 0xff;
		refreshStatus(member);
	}

	public void unequip(int member, int slot) {
		unequipItem(member, slot);
	}

	/** Attack and defence from the base stats plus the equipped items' power. */
	public void refreshStatus(int member) {
		attack[member] = strength[member];
		defense[member] = agility[member] / 2;
		for (int s = 0; s < SLOTS; s++) {
			int item = inventory[member][s];
			if ((item & EQUIPPED) == 0) continue;
			int power = GameData.items[(item & 0xff) % GameData.items.length].power;
			if (kind(item) == 1) attack[member] += power; else defense[member] += power;
		}
	}

	public void refresh(int member) {
		refreshStatus(member);
	}

	public void recalcStatus(int member) {
		refreshStatus(member);
	}

	public void updateStats(int member) {
		refreshStatus(member);
	}

	public boolean hasCondition(int member, int condition) {
		return condition == 0 ? poisoned[member] : condition == 1 ? cursed[member] : dead[member];
	}

	public boolean hasDiscount() {
		return false;
	}

	public void healHp(int member, int amount) {
		hp[member] = Math.min(maxHp[member], hp[member] + amount);
	}

	public void healMp(int member, int amount) {
		mp[member] = Math.min(maxMp[member], mp[member] + amount);
	}

	public void damage(int member, int amount) {
		hp[member] = Math.max(0, hp[member] - amount);
		dead[member] = hp[member] == 0;
	}

	public void spendGold(int amount) {
		gold = Math.max(0, gold - amount);
	}

	public void earnGold(int amount) {
		gold = Math.min(99999, gold + amount);
	}

	/** Keeps the party as it is while it enters an area that uses its own party. */
	public void enterSpecialArea() {
		for (int m = 0; m < 3; m++) {
			savedHp[m] = hp[m];
			savedMp[m] = mp[m];
			savedMaxHp[m] = maxHp[m];
			savedMaxMp[m] = maxMp[m];
			savedStrength[m] = strength[m];
			savedAgility[m] = agility[m];
			savedVitality[m] = vitality[m];
			savedInParty[m] = inParty[m];
			savedCursed[m] = cursed[m];
			savedPoisoned[m] = poisoned[m];
			savedInventory[m] = inventory[m].clone();
		}
		savedGold = gold;
		savedStoryStage = storyStage;
	}

	public void leaveSpecialArea() {
		for (int m = 0; m < 3; m++) {
			hp[m] = savedHp[m];
			mp[m] = savedMp[m];
			maxHp[m] = savedMaxHp[m];
			maxMp[m] = savedMaxMp[m];
			strength[m] = savedStrength[m];
			agility[m] = savedAgility[m];
			vitality[m] = savedVitality[m];
			inParty[m] = savedInParty[m];
			cursed[m] = savedCursed[m];
			poisoned[m] = savedPoisoned[m];
			dead[m] = hp[m] == 0;
			System.arraycopy(savedInventory[m], 0, inventory[m], 0, SLOTS);
			refreshStatus(m);
		}
		gold = savedGold;
		storyStage = savedStoryStage;
	}

	public void prepareSave() {
		for (int m = 0; m < 3; m++) {
			refreshStatus(m);
		}
	}

	// ---- the battle's calls

	public int memberByOrder(int order) {
		return memberAt(order);
	}

	public int countAlive() {
		int n = 0;
		for (int m = 0; m < 3; m++) {
			if (inParty[m] && hp[m] > 0) n++;
		}
		return n;
	}

	public int aliveCount() {
		return countAlive();
	}

	public int equipment(int member, int kind) {
		return equippedItem(member, kind);
	}

	public int equipBlocked(int member, int item) {
		return checkEquip(member, item);
	}

	public void equip(int member, int slot) {
		equipItem(member, slot);
	}

	public void giveItem(int member, int item) {
		addItem(member, item);
	}

	public void addGold(int amount) {
		earnGold(amount);
	}

	public void heal(int member, int amount) {
		healHp(member, amount);
	}

	public void applyDamage(int member, int amount) {
		damage(member, amount);
	}

	/** Uses up the item in a slot. */
	public void useItem(int member, int slot, boolean refresh) {
		removeItem(member, slot, refresh);
	}

	/** A spell's MP cost (0 for an unknown spell). */
	public int spellCost(int member, int spell) {
		return GameData.spells[spell % GameData.spells.length].mpCost;
	}

	public int getSpellCost(int member, int spell) {
		return spellCost(member, spell);
	}

	public int getMpCost(int member, int spell) {
		return spellCost(member, spell);
	}

	public void consumeMp(int member, int amount) {
		mp[member] = Math.max(0, mp[member] - amount);
	}

	public void useMp(int member, int amount) {
		consumeMp(member, amount);
	}

	/** The member's fighting command (0 attack) for a command slot. */
	public int getCommand(int member, int slot) {
		return inventory[member][slot] & 0xff;
	}

	public void addExp(int member, int amount) {
		experience[member] += amount;
	}

	public boolean canLevelUp(int member) {
		return levels[member] < 99 && experience[member] >= expTable[member][levels[member]];
	}

	/** One level up with this member's gains for it. */
	public void levelUp(int member) {
		int[] gains = levelUpGains[member][levels[member]];
		maxHp[member] += gains[0];
		maxMp[member] += gains[1];
		strength[member] += gains[2];
		agility[member] += gains[3];
		vitality[member] += gains[4];
		levels[member]++;
		refreshStatus(member);
	}
}
