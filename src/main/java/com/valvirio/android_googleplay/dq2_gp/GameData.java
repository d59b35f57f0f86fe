package com.valvirio.android_googleplay.dq2_gp;

/**
 * The game's data: the static tables (maps, items, monsters, file names) and the per-game state
 * the save file holds (flags, options, chests and doors opened). One instance lives in GameMain;
 * APP hands it out under several names.
 */
public class GameData extends SLObject {

	/** A person placed on a map (16-unit grid). */
	public static class MapPuppet {
		public int x;
		public int y;
		public int kind;
		public int direction;
		public int sprite;
		public int flags;

		public MapPuppet(int x, int y, int kind, int direction, int sprite, int flags) {
			this.x = x;
			this.y = y;
			this.kind = kind;
			this.direction = direction;
			this.sprite = sprite;
			this.flags = flags;
		}
	}

	/** A chest, door, special spot, warp, event trigger or object on a map (16-unit grid). */
	public static class MapObject {
		public int id;
		public int x;
		public int y;
		public int type;
		public int keyType;
		public int flags;
		public int param;
		public int destination;
		public int destMap;
		public int destX;
		public int destY;
		public int destDir;
		public boolean visible = true;

		public MapObject(int id, int x, int y, int type, int param) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.type = type;
			this.param = param;
			this.keyType = param;
			this.destination = param;
		}
	}

	/** Everything placed on one map. */
	public static class MapData {
		public MapPuppet[] npcs = new MapPuppet[0];
		public MapObject[] chests = new MapObject[0];
		public MapObject[] doors = new MapObject[0];
		public MapObject[] specials = new MapObject[0];
		public MapObject[] warps = new MapObject[0];
		public MapObject[] events = new MapObject[0];
		public MapObject[] objects = new MapObject[0];
		public int npcCount;
		public int charaCount;
		public int chestCount;
		public int doorCount;
		public int specialCount;
		public int eventCount;
		public int objectCount;
		public int bgm;
		public int type;
		public int attributes;
	}

	/** Per-map settings: music, floor, default tile. */
	public static class MapInfo {
		public int type;
		public int defaultTile;
		public int floorType;
		public int music;
		public int bgm;
		public int tileset;
		public int attributes;
		public int region;

		public MapInfo(int type, int defaultTile, int floorType, int music, int tileset, int region) {
			this.type = type;
			this.defaultTile = defaultTile;
			this.floorType = floorType;
			this.music = music;
			this.bgm = music;
			this.tileset = tileset;
			this.region = region;
		}
	}

	/** An item's name, code, description lines and shop values. */
	public static class Item {
		public String name;
		public String code;
		public String[] lines;
		public int useFlags;
		public int flags;
		public int attributes;
		public int power;
		public int price;
		public int sellPrice;
		public int mpCost;
		public String subtitle = "";
		public String[] nameParts;
		public String[] descriptionLines;

		public Item(String name, String code, int flags, int power, int price, String... lines) {
			this.name = name;
			this.code = code;
			this.flags = flags;
			this.useFlags = flags;
			this.attributes = flags;
			this.power = power;
			this.price = price;
			this.sellPrice = price * 3 / 4;
			this.lines = lines;
			this.descriptionLines = lines;
			this.nameParts = new String[]{name, "", ""};
		}
	}

	/** A spell a member learns at a level. */
	public static class Learned {
		public int spellId;
		public int level;
		public int flags;

		public Learned(int spellId, int level) {
			this.spellId = spellId;
			this.level = level;
		}
	}

	/** A monster's battle values; battles copy one per enemy slot. */
	public static class MonsterTable {
		public int hp;
		public int mp;
		public int maxHp;
		public int maxMp;
		public int attack;
		public int defense;
		public int agility;
		public int exp;
		public int gold;
		public int aiType;
		public int[] actions;
		/** Percent chances that an attack of each kind lands. */
		public int[] resist;
		public int[] resistRates;
		public int dodgeRate;
		public String name = "";
		public int dropItem;
		public int dropRarity;

		public MonsterTable(String name, int hp, int mp, int attack, int defense, int agility, int exp, int gold, int aiType, int[] actions, int[] resist, int dodgeRate) {
			this.name = name;
			this.hp = this.maxHp = hp;
			this.mp = this.maxMp = mp;
			this.attack = attack;
			this.defense = defense;
			this.agility = agility;
			this.exp = exp;
			this.gold = gold;
			this.aiType = aiType;
			this.actions = actions;
			this.resist = this.resistRates = resist;
			this.dodgeRate = dodgeRate;
		}

		public MonsterTable(MonsterTable source) {
			this(source.name, source.maxHp, source.maxMp, source.attack, source.defense, source.agility, source.exp, source.gold, source.aiType, source.actions.clone(), source.resist.clone(), source.dodgeRate);
		}
	}

	// ------------------------------------------------------------------ static tables

	public static final String[] mapFileNames = {"wm_normal", "d2_room"};
	public static final String[] tileImageNames = {"wm_tile.png", "wm_tile.png"};
	public static final String[] overlayImageNames = {"wm_overlay.png", "wm_overlay.png"};
	public static final String[] wallImageNames = {"wm_wall.png", "wm_wall.png"};
	/** d2field2: maps 0 and 1 play music 5; up to 43, whose music a map load compares with, the others are blank. */
	public static final MapInfo[] mapInfo = java.util.stream.IntStream.range(0, 44).mapToObj(i -> new MapInfo(0, 0, 0, i < 2 ? 5 : 0, 0, 0)).toArray(MapInfo[]::new);
	public static final MapInfo[] mapInfos = mapInfo;
	public static final MapInfo[] areas = mapInfo;
	public static final MapData[] maps = {new MapData(), new MapData()};
	public static final MapData[] mapObjects = maps;

	/** Start town: map id, x, y, facing. */
	public static final int[][] startPositions = {{0, 1592, 1976, 0}};
	/** Return points (map id, x, y); index 0 is the world map start. d2battle: index 1 (map, x, y, facing, map option) is the first revive point, where a wiped-out party wakes. */
	public static final int[][] returnPoints = {{0, 1592, 1976}, {0, 1560, 2000, 2, 0}};
	public static final int[][] warpPoints = returnPoints;

	public static final String[] fileNames = {"hero_walk.png", "prince_walk.png", "princess_walk.png", "ship.png", "hero_dead.png", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "boat.png"};
	public static final String[] puppetImageFiles = {"npc_00.png"};
	public static final String[] soundNames = new String[80];

	public static final Item[] items = fieldItems();
	public static final Item[] itemDefs = items;
	public static final Item[] itemInfo = items;
	/** d2battle: the spells by id (the items' table stood for them): flags 2 usable in battle, 0x210 one group of monsters, 0x120 the party; spell 0 burns a group. d2field: spell 1 heals on the field (flag 1). */
	public static final Item[] spells = {spell("じゅもん1", 0x212, 2), new Item("じゅもん2", "heal", 1, 30, 0, "", "", "")};
	/** Per member, the 13 spells in the order they are learned. */
	public static final Learned[][] learnTable = new Learned[3][13];
	public static final Learned[][] SPELL_SLOTS = learnTable;
	public static final Item[] spellTable = spells;
	public static final Learned[][] spellLists = learnTable;
	public static final Item[] spellInfo = spells;
	public static final Item[] itemData = items;
	/** Battle background pieces (65) and effect images (17): one placeholder each in this build. */
	public static final String[] backgroundFiles = new String[65];
	public static final String[] monsterFiles = java.util.Collections.nCopies(Battle.enemyStatTable.length, "monster_00.png").toArray(new String[0]); // one placeholder picture for every kind
	public static final String[] effectImageFiles = new String[17];
	/** The story stage's monster level, per stage. */
	public static final int[] stageLevels = new int[8];
	/** Per AI type, the chance (of 256) of each of the eight actions. */
	public static final int[][] actionRates = {{256, 0, 0, 0, 0, 0, 0, 0}};

	// d2field: the items, 0 to 66 (ids the field, the shops and Window.useTile name). Flags: low
	// nibble the kind (1 weapon, 2 armour, 3 shield, 4 helmet), 0x10 << member who may equip it.
	// The others are plain things named by their id, at ten gold an id.
	private static Item[] fieldItems() {
		Item[] all = new Item[67];
		all[0] = new Item("なし", "none", 0, 0, 0, "", "", "");
		for (int i = 1; i < all.length; i++) {
			all[i] = new Item("どうぐ" + i, "item" + i, 0, 0, i * 10, "", "", "");
		}
		all[1] = new Item("どうぐ1", "cloth", 0x72, 4, 10, "", "", "");
		all[2] = new Item("どうぐ2", "shield", 0x73, 4, 90, "", "", "");
		all[3] = new Item("どうぐ3", "club", 0x71, 7, 60, "", "", "");
		all[17] = new Item("どうぐ17", "cap", 0x74, 2, 80, "", "", "");
		all[18] = new Item("どうぐ18", "sword", 0x11, 12, 100, "", "", "");
		all[36] = new Item("どうぐ36", "herb", 0, 0, 8, "", "", "");
		all[37] = new Item("どうぐ37", "antidote", 0, 0, 10, "", "", "");
		all[49] = new Item("どうぐ49", "silverkey", 0, 0, 0, "", "", "");
		all[50] = new Item("どうぐ50", "goldkey", 0, 0, 0, "", "", "");
		all[51] = new Item("どうぐ51", "jailkey", 0, 0, 0, "", "", "");
		return all;
	}

	static {
		java.util.Arrays.fill(backgroundFiles, "bg_field.png");
		java.util.Arrays.fill(effectImageFiles, "effect_00.png");
		for (int m = 0; m < 3; m++) {
			for (int i = 0; i < 13; i++) {
				learnTable[m][i] = new Learned(0, 99);
			}
		}
		learnTable[1][0] = new Learned(1, 1); // d2field: the second member's field heal, 3 MP
		spells[1].mpCost = 3;
		learnTable[1][1] = new Learned(0, 1); // d2battle: and spell 0 from level 1
	}

	private static Item spell(String name, int flags, int mpCost) {
		Item spell = new Item(name, "spell", flags, 0, 0, "", "", "");
		spell.mpCost = mpCost;
		return spell;
	}

	public static final MonsterTable[] monsterData = monsters(new MonsterTable("モンスター1", 5, 0, 5, 3, 3, 1, 2, 0, new int[]{1, 1, 1, 1, 1, 1, 1, 1}, new int[]{60, 60, 60, 60, 60, 60, 60, 60}, 0),
			new MonsterTable("モンスター2", 8, 0, 9, 6, 8, 2, 3, 0, new int[]{1, 1, 1, 1, 1, 1, 1, 1}, new int[]{60, 60, 60, 60, 60, 60, 60, 60}, 0));

	/** The two monsters above, then one placeholder for each other kind Battle's tables name (every area's encounters). */
	private static MonsterTable[] monsters(MonsterTable... first) {
		MonsterTable[] all = java.util.Arrays.copyOf(first, Battle.enemyStatTable.length);
		for (int i = first.length; i < all.length; i++) {
			all[i] = new MonsterTable("モンスター" + (i + 1), 8 + i, 0, 9 + i / 2, 6 + i / 2, 8, 2 + i, 3 + i, 0, new int[]{1, 1, 1, 1, 1, 1, 1, 1}, new int[]{60, 60, 60, 60, 60, 60, 60, 60}, 0);
		}
		return all;
	}
	public static final MonsterTable[] monsters = monsterData;

	/** Offsets (x, y) checked in front of the hero per facing. */
	public static final float[][] checkOffsets = {{0.0F, -20.0F}, {20.0F, 0.0F}, {0.0F, 20.0F}, {-20.0F, 0.0F}};
	public static final int[][] facingChecks = {{0}, {1}, {2}, {3}};
	public static final int[] tileAnimType = new int[512];
	/** The monsters' table of each map off the world map; -1 for none (the room below the stairs, map 1). */
	public static final int[] mapTileTypes = {0, -1};
	/** World map terrain per 16x16 block: 16 x 16 cells of one type each. */
	public static final int[][] worldTileTypes = {new int[256]};
	/** Encounter rate (of 256) per world-map terrain code 1..8 (byte 2 of a cell); entry 0 for every other map. */
	public static final int[] encounterRates = {8, 64, 8, 8, 8, 8, 8, 8, 8};
	/** The monsters' level per encounter group (tile type): the world's 0, the safe zone's 51, the sea's 65 and 66 (holy water reads it on each step). */
	public static final int[] monsterLevels = new int[67];
	/** Per map: -1 where no monsters roam (the room below the stairs, map 1); Map.loadMap reads the map left. */
	public static final int[] encounterTable = {0, -1};
	public static final int[][] eventItems = {{0}};
	public static final int[][] hitPartLists = {{0}};
	public static final int[][] hitPartOffsets = {{0, 0}};

	// ------------------------------------------------------------------ per-game state

	public boolean[] flags = new boolean[256];
	public boolean[] chestOpened = new boolean[64];
	public boolean[] doorOpened = new boolean[32];
	public boolean[] specialUsed = new boolean[32];
	/** The four the save file holds, under DataFile's names (GameMain hands them on as flags, chestFlags, specialFlags, doorFlags). */
	public boolean[] eventFlags = flags;
	public boolean[] itemFlags = chestOpened;
	public boolean[] bossFlags = specialUsed;
	public boolean[] mapFlags = doorOpened;
	public boolean[] chests = chestOpened;
	public boolean[] chestFlags = chestOpened;
	public boolean[] switches = flags;
	public boolean[] boxes = chestOpened;
	public boolean[] extraFlags = new boolean[32];

	public int messageSpeed;
	public int battleSpeed;
	public int volume;
	public int soundTone;
	public int lastSlot;
	public int selectedSlot;
	public int currentSlot;
	public int padLayout;
	public int padSize;
	public int seVolume;
	public int bgmVolume;
	public int progress;
	public int phase;
	public boolean eventFinished;
	public boolean directionalTouch;

	// texts
	public String[][] texts;
	public String[][] titleMessages;
	public String[][] systemMessages;
	public String[][] commonMessages;
	public String[][][] mapMessages;
	public String[][] messages;
	public String[][] shopMessages;
	public String[][] endingMessages;
	public String[][] closingMessages;
	public String[][][] scrollTexts;
	public short[][][][] mapEvents;
	public short[][][] damageEvents;
	public int vehicleMusic;

	// battle texts
	public MonsterTable[] monsterGroups = monsterData;
	public MonsterTable[] monsterTexts = monsterData;
	public Item[] itemTexts = items;
	public String[][] battleTexts;
	public String[][] battleLines;
	public String[][] systemTexts;
	public String[] effectLines;
	public String[] spellTexts;
	public String[] phrases;
	public boolean suspended;

	public Dq2 game;

	/** A flag set by a script: index, non-zero value sets it. */
	public void set(int index, int value) {
		flags[index] = value != 0;
	}

	public GameData() {
		for (int i = 0; i < soundNames.length; i++) {
			soundNames[i] = "se_" + i + ".wav";
		}
		// the adventure log: its messages, its commands, the names of its slots; the answers to a delete, a copy and a
		// move wait for a tap, as Open goes on to its menu once the message ends (steps 20 and 100)
		texts = new String[][] {
			{"冒険の書が　こわれていたので　消しました。", "", "", "[buf:0]を　消しますか？[yesno:0]", "冒険の書を　消しました。[key]", "冒険の書を　うつしました。[key]", "", "冒険の書を　移しました。[key]"},
			{"冒険をする", "冒険の書をうつす", "冒険の書をつくる", "メッセージのはやさ", "冒険の書を消す", "冒険の書を移す"},
			{"冒険の書１", "冒険の書２", "冒険の書３", "中断の書１", "中断の書２"}};
		titleMessages = new String[7][1];
		systemMessages = new String[][] {new String[6], new String[15]};
		for (String[] row : titleMessages) java.util.Arrays.fill(row, "");
		for (String[] row : systemMessages) java.util.Arrays.fill(row, "");
		commonMessages = new String[][] {{""}};
		mapMessages = new String[][][] {{{""}}};
		messages = new String[100][];
		java.util.Arrays.fill(messages, new String[] {""});
		// map 0's scripts: entry 6 opens a new game; it gives the controls and the music back
		// (clears flags 98, 137 and 139) and ends (opcode 9 clears a flag, 32767 ends the block);
		// d2battle: it also sets flag 1 (opcode 8), "outside the castle", which random encounters
		// wait for, as this build's game starts on the world map
		mapEvents = new short[maps.length][][][];
		mapEvents[0] = new short[7][][];
		mapEvents[0][6] = new short[][] {{9, 98, 9, 137, 9, 139, 8, 1, 32767}};
		// d2battle: map 0's entry 7, a boss's script: opcode 17 starts the event battle of
		// Battle.commandTable row 2 (two of monster 0 and one more), then the script ends
		mapEvents[0] = java.util.Arrays.copyOf(mapEvents[0], 8);
		mapEvents[0][7] = new short[][] {{17, 2, 32767}};
		damageEvents = new short[1][][];
		// the battle's lines (this build's plain wording): table 0 is read as battleTexts[0],
		// battleLines[0], systemTexts[0] and from line 37 on texts[0] and messages[0];
		// battleTexts[n] for n >= 1 is the one-line block of the party's action messages
		String[] lines = new String[85];
		for (int i = 0; i < lines.length; i++) lines[i] = i < texts[0].length ? texts[0][i] : "[buf:0]の　こうどう。";
		lines[1] = "[buf:1]に　[buf:3]ポイントの　ダメージを　あたえた！";
		lines[12] = "[buf:0]の　こうげき！";
		lines[13] = "ミス！　[buf:1]に　ダメージを　あたえられない！";
		lines[42] = "[buf:0]が　あらわれた！";
		lines[80] = "[buf:0]と　[buf:1]が　あらわれた！";
		lines[81] = "[buf:0]と　[buf:1]と　[buf:2]が　あらわれた！";
		for (int i = 43; i <= 45; i++) lines[i] = "まものたちは　まだ　こちらに　きづいていない！";
		for (int i = 46; i <= 48; i++) lines[i] = "まものたちは　いきなり　おそいかかってきた！";
		// s5g2battle: the lines that tell a battle's end read "[buf:0]の　こうどう。" too: the party's fall (37 with
		// others, 38 alone), the run (39 alone, 40 with others, 41 caught), the win (49-51), a monster's flight (52-54), the experience (57 one member, 58 each),
		// a new level and its gains (59-64: HP, MP, strength, agility, vitality), a spell learned (65), a drop (66), the gold (76)
		lines[37] = "パーティは　ぜんめつした……";
		lines[38] = "ちからつきてしまった……";
		lines[39] = "[buf:0]は　にげだした！";
		lines[40] = "[buf:0]たちは　にげだした！";
		lines[41] = "しかし　にげられなかった！";
		for (int i = 49; i <= 51; i++) lines[i] = "[buf:1]を　やっつけた！";
		for (int i = 52; i <= 54; i++) lines[i] = "[buf:1]は　にげていった。";
		lines[57] = "[buf:1]ポイントの　けいけんちを　えた！";
		lines[58] = "それぞれ　[buf:1]ポイントの　けいけんちを　えた！";
		lines[59] = "[buf:0]は　レベル[buf:1]に　あがった！";
		String[] gains = {"さいだいＨＰ", "さいだいＭＰ", "ちから", "すばやさ", "たいりょく"};
		for (int i = 0; i < gains.length; i++) lines[60 + i] = gains[i] + "が　[buf:1]ポイント　あがった！";
		lines[65] = "[buf:1]の　じゅもんを　おぼえた！";
		lines[66] = "[buf:0]は　[buf:1]を　おとしていった！";
		lines[76] = "[buf:1]ゴールドを　てにいれた！";
		texts[0] = lines;
		messages[0] = lines;
		battleLines = systemTexts = new String[][] {lines};
		battleTexts = new String[40][];
		battleTexts[0] = lines;
		effectLines = spellTexts = new String[40];
		for (int i = 1; i < battleTexts.length; i++) {
			battleTexts[i] = new String[] {"[buf:0]は　じゅもんを　となえた！"};
			effectLines[i] = battleTexts[i][0];
		}
		battleTexts[2][0] = lines[1];
		battleTexts[3][0] = "しかし　なにも　おこらなかった！";
		// d2battle: the battle reads table 0's first lines as its own (a member or a monster
		// falls), where texts[0] holds the log's; it gets its own copy of the table, which the
		// monsters' actions read (runEnemyAction: 12 the attack, 1 the member's wound, 13 a miss, 74 a dodge, 3 the
		// member's fall); the results pause ([key]) as the party's blow does, or the next actor's line clears them
		battleTexts[0] = lines.clone();
		battleTexts[0][1] = "[buf:1]は　[buf:3]ポイントの　ダメージを　うけた！[key]";
		battleTexts[0][3] = "[buf:1]は　しんでしまった！[key]";
		battleTexts[0][4] = "[buf:1]を　たおした！";
		battleTexts[0][13] = "ミス！　[buf:1]は　ダメージを　うけない！[key]";
		battleTexts[0][15] = "[buf:0]の　つうこんの　いちげき！";
		battleTexts[0][74] = "[buf:1]は　ひらりと　みをかわした！[key]";
		// battleLines is the party's actions' table (runMonsterAttack: 10 the attack, 0 the blow, 4 the
		// monster's fall, 11 and 69 no damage, 14 a critical hit, 70 a dodge; runDefend 16); the results
		// pause ([key], in a battle the message speed's pause) as Battle's own lines do ("[buf:15][key]")
		battleLines = new String[][] {lines.clone()};
		battleLines[0][0] = lines[1] + "[key]";
		battleLines[0][4] = battleTexts[0][4] + "[key]";
		battleLines[0][10] = lines[12];
		battleLines[0][11] = battleLines[0][69] = lines[13] + "[key]";
		battleLines[0][14] = "かいしんの　いちげき！";
		battleLines[0][16] = "[buf:0]は　みを　まもっている。";
		battleLines[0][70] = battleTexts[0][74];
		phrases = new String[256];
		java.util.Arrays.fill(phrases, "");
		addFieldData();
		// d2story: the story's script on map 0, run by a special there (entry 3, block 2, after the
		// field's two): op 8 sets flag 200 and op 10 jumps on it to block 4, which shows map 0's
		// text row 8 (op 2, 2048 = row 8, line 0), then plays music 1 (op 21) and sound 2 (op 59), shakes the screen
		// (op 56, 200 ms across, 100 down) and waits for it (op 58), clears flag 200 (op 9) and ends.
		// The text's codes set and test flag 201, open a fresh page (a script's text goes on in the window as the
		// last text left it, e.g. a won battle's lines), ask yes or no, go down a line (the choice leaves the
		// cursor after the question) and jump by the answer; yes takes
		// 10 gold (line 4 when it is short; it and no's line 3 wait for a tap, or the script went on as they
		// showed), plays music and a sound, gives item 5 and takes item 18,
		// fills the hero's HP and the second member's MP, shakes the screen and flashes. Block 5
		// shows line 5, which opens the epilogue (the shop's mode 0x8000); the ending follows it.
		short[][] scripts = specialScripts(6);
		scripts[2] = new short[] {8, 200, 10, 200, 4, 0, 32767};
		scripts[3] = new short[] {32767};
		scripts[4] = new short[] {2, 2048, 21, 1, 59, 2, 56, 200, 100, 58, 9, 200, 32767};
		scripts[5] = new short[] {2, 2053, 32767};
		String[][] rows = mapTexts(9);
		rows[8] = new String[] {
			"[flg_set:201][flg:201][jpnz:1]",
			"[page]ちからを　かそうか？[yesno:0][ret][jpz:2][jp:3]",
			"[subgold:10:4][bgm:7][se:2][item_add:5][item_del:18][hpmax:0][mpmax:1]ちからが　もどった！[mapyure:20:20][flash:5][flash_wait][flg_reset:201]",
			"そうか。[flg_reset:201][key]",
			"おかねが　たりない。[key]",
			"[shop:32768]"};
		// the ending's pages (four lines each for pages 0 and 1, two from page 2) and the
		// closing page (two centred lines, then left-aligned ones up to a null)
		endingMessages = new String[][] {{"0おわり", "0", "0", "0"}, {"0スタッフ", "0", "0", "0"}, {"0", "0"}, {"0", "0"}};
		closingMessages = new String[][] {{"0ありがとう", "0", null}};
		scrollTexts = new String[][][] {new String[9][]};
		scrollTexts[0][8] = new String[] {"そして　でんせつは　はじまった", "1", "2", "3"};
		addServiceData();
		addTravelData();
		addFieldUserData();
		addStoryWalkData();
		addServiceUserData();
		addThirdMemberData();
		addInnData();
	}

	// The inn's price: Shop.runInn (as the first commit has it) charges each living member a fee
	// that it takes from the map the inn stands on, 3 gold on maps 1 and 142, others on the towns'
	// maps, and 0 on any map it does not list, such as the world map (map 0), where the innkeeper
	// stood: its question said 0 gold and its refusal never showed. So the innkeeper (kind 1, who
	// says map 1's text row 1, [shop:20480]) stands in the room below the stairs (map 1), at (128,
	// 160), two cells south of the point the stairs lead to: a step south from there and a press
	// talk to him. A new game's hero, with no gold, is refused; 3 gold a member pays for the night.
	private void addInnData() {
		MapData room = maps[1];
		room.npcs = new MapPuppet[] {new MapPuppet(128, 160, 1, 0, 0, 0)};
		room.npcCount = room.npcs.length;
		mapMessages = java.util.Arrays.copyOf(mapMessages, Math.max(mapMessages.length, 2));
		mapMessages[1] = new String[][] {{""}, {"[shop:20480]"}};
	}

	// s5g2svc: what a user at a new game needs for the bank's gold and the order a press acts in, east of
	// d2user's spots on map 0, each one cell south of a spot the hero stands on: three chests (ids 3 to 5)
	// at (3760, 2416), (3840, 2416) and (3920, 2416), each with item 66, which the shop buys for 495 gold,
	// so that three sales pass the bank's thousand; at (4000, 2416) a person of kind 1 (text row 1) on the
	// cell of a chest (id 6, a herb): the press talks to the person, whom GameMain.tryActivateAt asks first.
	private void addServiceUserData() {
		for (int k = 0; k < 4; k++) addChest(3760 + 80 * k, 2416, k < 3 ? 66 : 36);
		MapData field = maps[0];
		field.npcs = java.util.Arrays.copyOf(field.npcs, field.npcs.length + 1);
		field.npcs[field.npcs.length - 1] = new MapPuppet(4000, 2416, 1, 0, 0, 0);
		field.npcCount = field.npcs.length;
		// the bank's and the church's goodbyes (rows 1 and 15, after Back) wait for a tap, as the shop's do (they
		// closed within their frame: the user's next tap talked to the person again, and the goodbye stayed in the window)
		shopMessages[2][1] += "[key]";
		shopMessages[3][15] += "[key]";
		// so do the lines that answer a pick, which the shop clears as they end (state 900, or the step that shows its
		// next line): they showed for a frame, and a pick (the church's cure for a healthy member) seemed to answer
		// with nothing
		for (int i : new int[] {15, 17, 27, 30, 33, 35}) shopMessages[2][i] += "[key]";
		for (int i : new int[] {4, 5, 6, 7, 8, 9, 10, 12, 13}) shopMessages[3][i] += "[key]";
		// the bank's that it shows in the frame it reads the pick's release (its menu, the dials' けってい, a stored
		// item, Back) pause first, as GameMain's locked-door line does ([wait:500][key]): the message runs four steps
		// that frame and took the same release as the tap that reads it on (the dials at 0 showed no line 29)
		for (int i : new int[] {4, 8, 9, 13, 20, 21, 22, 23, 24, 29}) shopMessages[2][i] += "[wait:500][key]";
	}

	// d2user: what a user at a new game needs to reach the field's jobs, east of the services on
	// map 0, each one cell south of a spot the hero stands on: a chest with the key of kind 2
	// (item 50) at (3520, 2416); a spot whose script (mapEvents[0][3][6]) says text row 16 and
	// has the second member join (opcode 62), for the field spells, at (3600, 2416); a spot whose
	// script (block 7) says row 17 and sets flag 6, the ship's. The room below the stairs (map 1)
	// is left by its east column, an edge event of type 100 (Map.updateEvent: the party rises,
	// which needs the map's attribute 4, and lands on the world map at Map.spawnPoints[8], where
	// applyWarp moors the ship at Map.warpSettings[8] once flag 6 is set: the pond by cell 221, 159).
	// A script's text (Event opcode 2) goes on in the window as the last text left it: rows 16 and 17, and
	// row 19 (addThirdMemberData), open a fresh page (they stood under the last talk's or find's lines).
	private void addFieldUserData() {
		addChest(3520, 2416, 50);
		addSpecial(3600, 2416, 6);
		addSpecial(3680, 2416, 7);
		short[][] scripts = specialScripts(8);
		scripts[6] = new short[] {2, 16 * 256, 62, 1, 32767};
		scripts[7] = new short[] {2, 17 * 256, 8, 6, 32767};
		String[][] rows = mapTexts(18);
		rows[16] = new String[] {"[page]なかまが　くわわった！[key]"};
		rows[17] = new String[] {"[page]ふねを　あずかった！[key]"};
		messages[77] = new String[] {"[buf:1]を　てにいれた！[key]"};
		MapObject exit = new MapObject(0, 15 * 16, -1, 100, 8);
		exit.destMap = 8;
		maps[1].warps = maps[1].events = new MapObject[] {exit};
		maps[1].eventCount = 1;
		mapInfo[1].attributes |= 4;
		// the lottery's last lines (the reels stopped, a prize, a ticket back, nothing, goodbye) wait for a tap, as does
		// the refusal without a ticket (line 1), which the shop clears as it ends (state 900)
		for (int i = 5; i < 14; i++) shopMessages[4][i] += "[key]";
		shopMessages[4][1] += "[key]";
	}

	// d2story2: the story's spots a user walks to, in a column south of the revive point (1560, 2000); the hero
	// walks down x 1560 and, facing down, acts on the spot below him. At (1560, 2048) the second member joins
	// (script block 8: op 62, then map 0's text row 18, which gives a medicinal herb and holy water, items 36
	// and 38); at (1560, 2096) block 9 starts the event battle of Battle.commandTable row 2 (op 17); at
	// (1560, 2144) the story's script (block 2); at (1560, 2192) block 5, the epilogue and the ending. The
	// shared tables only grow, so the other blocks' entries stay whichever block runs last.
	private void addStoryWalkData() {
		for (int[] spot : new int[][] {{2048, 8}, {2096, 9}, {2144, 2}, {2192, 5}}) addSpecial(1560, spot[0], spot[1]);
		short[][] scripts = specialScripts(10);
		scripts[8] = new short[] {62, 1, 2, 18 * 256, 32767};
		scripts[9] = new short[] {17, 2, 32767};
		mapTexts(19)[18] = new String[] {"[page]なかまが　くわわった！　やくそうと　せいすいを　てにいれた！[item_add:36][item_add:38][key]"};
		// s5g2battle: the holy water's end, told as its count of steps reaches 0 (GameMain reads messages[74]; it was empty)
		messages[74] = new String[] {"[page]せいすいの　ききめが　きれた。[key]"};
	}

	// s5g2third: the third member's join, which no spot ran (both join spots take member 1). At (1560, 1984),
	// acted on facing up from the revive point (1560, 2000), script block 10 has member 2 join (op 62) and
	// says map 0's text row 19, whose [nameinput:2] names the member (the new game leaves the name empty;
	// a cancel jumps to line 3).
	private void addThirdMemberData() {
		addSpecial(1560, 1984, 10);
		specialScripts(11)[10] = new short[] {62, 2, 2, 19 * 256, 32767};
		mapTexts(20)[19] = new String[] {"[page]なかまが　くわわった！[key]なまえを　つけよう。[nameinput:2]", "", "", "やめた。[key]"};
	}

	/** A spot on map 0 acted on from the cell above it, running its script block param; its id is its place in the list. */
	private void addSpecial(int x, int y, int param) {
		MapData field = maps[0];
		field.specials = java.util.Arrays.copyOf(field.specials, field.specials.length + 1);
		field.specials[field.specials.length - 1] = new MapObject(field.specials.length - 1, x, y, 0, param);
		field.specialCount = field.specials.length;
	}

	/** A chest on map 0 holding item, opened from the cell above it; its id is its place in the list. */
	private void addChest(int x, int y, int item) {
		MapData field = maps[0];
		field.chests = java.util.Arrays.copyOf(field.chests, field.chests.length + 1);
		field.chests[field.chests.length - 1] = new MapObject(field.chests.length - 1, x, y, 0, item);
		field.chestCount = field.chests.length;
	}

	/** The script blocks of map 0's specials (event entry 3), grown to at least n for a block to write its own. */
	private short[][] specialScripts(int n) {
		return mapEvents[0][3] = java.util.Arrays.copyOf(mapEvents[0][3], Math.max(mapEvents[0][3].length, n));
	}

	/** Map 0's text rows, grown to at least n (a row no block writes says nothing), for a block to write its own. */
	private String[][] mapTexts(int n) {
		String[][] rows = java.util.Arrays.copyOf(mapMessages[0], Math.max(mapMessages[0].length, n));
		for (int i = 0; i < rows.length; i++) if (rows[i] == null) rows[i] = new String[] {""};
		return mapMessages[0] = rows;
	}

	// d2field2: the sell shop's lines (Shop.runShopMode: 13 asks the price, 14 pays it); map 1, a
	// small room (d2_room.map), and on the world map at (2400, 2560) the stairs down to its point
	// (128, 128). Map stepping reads the warp table as events and the warp bookkeeping as warps:
	// one table under both names.
	private void addTravelData() {
		MapObject stairs = new MapObject(0, 2400, 2560, 0, 1);
		stairs.destMap = 1;
		stairs.destX = stairs.destY = 128;
		maps[0].warps = maps[0].events = new MapObject[] {stairs};
		maps[0].eventCount = 1;
		for (String[] shop : shopMessages) {
			if (shop.length > 14 && shop[13].isEmpty()) {
				shop[13] = "[buf:1]を　[buf:2]ゴールドで　かいとりましょう。[yesno:0]";
				shop[14] = "まいど　ありがとうございます。[key]";
			}
		}
	}

	// d2shop: the services a person's text opens. Map 0's text rows 10 to 15 are what such a
	// person says: the bank (shop mode 0x2000), the church (0x3000), the lottery reels (0x4000),
	// the swap of a found item (0x6000, low byte the item: 41, a lottery ticket), the fortune
	// teller ([uranai:1]: line 1 plus the first or second of the fortunes 0-5 not yet told, each
	// setting flag 220 + its number) and the renaming of the second member ([nameinput:1]; a
	// cancel jumps to line 2, which sets flag 226). They stand in that order east of the field's people, 80 apart
	// from (3040, 2416), each one cell south of the spot a talker stands on. shopMessages rows 2, 3, 4 and 6
	// are those services' lines, a [yesno:0] where the shop reads the answer.
	private void addServiceData() {
		MapPuppet[] others = java.util.Arrays.stream(maps[0].npcs).filter(p -> p.kind < 10).toArray(MapPuppet[]::new);
		MapPuppet[] people = java.util.Arrays.copyOf(others, others.length + 6);
		for (int k = 0; k < 6; k++) people[people.length - 6 + k] = new MapPuppet(3040 + 80 * k, 2416, 10 + k, 0, 0, 0);
		maps[0].npcs = people;
		maps[0].npcCount = people.length;
		String[][] rows = mapTexts(16);
		rows[10] = new String[] {"ぎんこうです。[shop:8192]"};
		rows[11] = new String[] {"きょうかいです。[shop:12288]"};
		rows[12] = new String[] {"ふくびきです。[shop:16384]"};
		rows[13] = new String[] {"[shop:24617]"};
		rows[14] = new String[7];
		rows[14][0] = "うらなって　しんぜよう。[uranai:1]";
		for (int i = 0; i < 6; i++) rows[14][i + 1] = "うらない" + i + "[flg_set:" + (220 + i) + "][key]";
		rows[15] = new String[] {"なまえを　かえよう。[nameinput:1]", "", "やめた。[flg_set:226][key]"};
		shopMessages = java.util.Arrays.copyOf(shopMessages == null ? new String[0][] : shopMessages, 7);
		shopMessages[2] = new String[37];
		for (int i = 0; i < 37; i++) shopMessages[2][i] = "ぎんこう" + i;
		shopMessages[2][8] = "[buf:1]ゴールド　あずかります。";
		for (int i : new int[] {18, 28, 31, 32, 34, 36}) shopMessages[2][i] += "[yesno:0]";
		shopMessages[3] = new String[16];
		for (int i = 0; i < 16; i++) shopMessages[3][i] = "きょうかい" + i;
		shopMessages[3][11] = "[buf:1]ゴールド　いただきますが　よろしいか？[yesno:0]";
		shopMessages[4] = new String[14];
		for (int i = 0; i < 14; i++) shopMessages[4][i] = "ふくびき" + i;
		shopMessages[4][0] = "ふくびきけんで　まわしますか？[yesno:0]";
		shopMessages[4][2] = "では　どうぞ。[yesno:0]";
		shopMessages[6] = new String[9];
		for (int i = 0; i < 9; i++) shopMessages[6][i] = "どうぐ" + i;
		shopMessages[6][0] = "[buf:0]を　みつけた。";
		shopMessages[6][1] = "もちものが　いっぱいです。かわりに　すてますか？[yesno:0]";
		shopMessages[6][3] = "[buf:1]を　すてますか？[yesno:0]";
	}

	// d2field: the field's things on the world map, far east of the start (16-unit grid), each
	// one cell south of a spot the hero is stood on: a person (kind 1 says mapMessages[0][1]) at
	// (2400, 2416), the buy shop's keeper at (2800, 2416), the save counter's at (2960, 2416) (the
	// innkeeper stands in the room below the stairs, addInnData; text row 3 was his); a chest with a
	// medicinal herb (item 36) at (2480, 2416); a door that needs the key of kind 2 (item 50) at
	// (2560, 2416); a spot whose script (mapEvents[0][3][0]) sets flag 200 at (2640, 2416); and at
	// (2720, 2416) a chest (item 37), a door of kind 2 and a spot (script 1 sets flag 201) on one
	// cell, for the order they are acted on. Messages 75 and 76 are the locked door's; GameMain adds
	// them to the window as the last text left it, so they open a fresh page ([page]), as a script's texts do.
	private void addFieldData() {
		MapData field = maps[0];
		field.npcs = new MapPuppet[] {new MapPuppet(2400, 2416, 1, 0, 0, 0), new MapPuppet(2800, 2416, 2, 0, 0, 0),
				new MapPuppet(2960, 2416, 4, 0, 0, 0)};
		field.npcCount = field.npcs.length;
		field.chests = new MapObject[] {new MapObject(0, 2480, 2416, 0, 36), new MapObject(1, 2720, 2416, 0, 37)};
		field.chestCount = field.chests.length;
		field.doors = new MapObject[] {new MapObject(0, 2560, 2416, 0, 2), new MapObject(1, 2720, 2416, 0, 2)};
		field.doorCount = field.doors.length;
		field.specials = new MapObject[] {new MapObject(0, 2640, 2416, 0, 0), new MapObject(1, 2720, 2416, 0, 1)};
		field.specialCount = field.specials.length;
		mapMessages[0] = new String[][] {{""}, {"ここは　はての　ちだ。[key]"}, {"[shop:0]"}, {""},
				// the save counter: pick a book (lastResult 0 free or this log's, 1 none, 2 another
				// log's, asked first), then save into it
				{"ぼうけんのしょに　きろくします。[shop:28672][shop_wait][save_mes:1:2:3]", "[shop:28673][shop_wait]きろくしました。[key]",
						"またどうぞ。[key]", "うわがき　しますか？[yesno:0][jpz:1]"}};
		// the buy and sell shop's lines (Shop.runShopMode reads them by number; [buf:1] the
		// item, [buf:2] its price); the ones that ask end in [yesno:0]
		shopMessages = new String[6][31];
		for (String[] shop : shopMessages) {
			java.util.Arrays.fill(shop, "");
			shop[0] = "いらっしゃいませ。[key]";
			shop[1] = "またどうぞ。[key]";
			shop[2] = "ほかに　ごようは？";
			shop[3] = "なにを　おかいに　なりますか？";
			shop[5] = "おかねが　たりないようですね。[key]";
			shop[6] = "もちものが　いっぱいです。[key]";
			shop[7] = "[buf:1]を　いま　そうびしますか？[yesno:0]";
			shop[8] = "";
			shop[9] = "まいどありがとうございます。[key]";
			shop[10] = "なにを　うって　くださるのですか？";
			shop[22] = "[buf:1]を　そうびしました。[key]";
			shop[27] = shop[30] = "[buf:1]は　[buf:2]ゴールドです。よろしいですか？[yesno:0]";
		}
		// the inn's (Shop.runInn: ask, short of gold, rest, declined, morning)
		shopMessages[5] = new String[] {"ひとばん　[buf:1]ゴールドですが　おとまりに　なりますか？[yesno:0]", "おかねが　たりないようですね。[key]",
				"ごゆっくり　おやすみください。[key]", "またどうぞ。[key]", "おはようございます。[key]", "", "", ""};
		mapEvents[0][3] = new short[][] {{8, 200, 32767}, {8, 201, 32767}};
		messages[75] = new String[] {"[page]とびらには　かぎが　かかっている。"};
		messages[76] = new String[] {"[page]この　かぎでは　あかないようだ。"};
		// the field menu's and the items' messages (Window.resolveTileUse, Command)
		messages[33] = new String[] {"しかし　なにも　おこらなかった。[key]"};
		messages[36] = new String[] {"ＨＰが　[buf:3]に　なった！[key]"};
		messages[37] = new String[] {"どくが　きえた！[key]"};
		messages[78] = new String[] {"ＨＰが　ぜんかいした！[key]"};
		messages[Command.MESSAGE_NO_MP] = new String[] {"ＭＰが　たりない！[key]"};
	}

	public void setGame(Dq2 game) {
		this.game = game;
	}

	/** Touch areas of the field spells' targets, in 20-px map units. */
	public static final SLRect[] touchAreas = SLRect.createArray(8);

	// ------------------------------------------------------------------ the field's objects

	/** Objects are placed on the 16-px grid; the field works in 20-px units. */
	private static boolean at(MapObject o, int x, int y) {
		return Math.abs(o.x * 1.25F - x) <= 10.0F && Math.abs(o.y * 1.25F - y) <= 10.0F;
	}

	/** The facing from (x, y) toward an object one tile away, or -1 when it is not next to it. */
	private static int facingTo(MapObject o, int x, int y) {
		int dx = (int) (o.x * 1.25F) - x;
		int dy = (int) (o.y * 1.25F) - y;
		if (Math.abs(dx) + Math.abs(dy) != 20) {
			return -1;
		}
		return dy > 0 ? 0 : dx > 0 ? 1 : dx < 0 ? 2 : 3;
	}

	public boolean isChestAt(MapObject chest, int x, int y) {
		return !chestOpened[chest.id] && at(chest, x, y);
	}

	public boolean isDoorAt(MapObject door, int x, int y) {
		return !doorOpened[door.id] && at(door, x, y);
	}

	public boolean isObjectAt(MapObject object, int x, int y) {
		return object.visible && at(object, x, y);
	}

	public boolean hitTest(MapObject object, int x, int y) {
		return at(object, x, y);
	}

	public boolean isSpecialAt(MapObject special, int facing, int x, int y, int mode) {
		return !specialUsed[special.param] && at(special, x, y);
	}

	/** The index of an object in front of (x, y) for facing, or -1. */
	public int findTouchedIndex(MapObject object, int x, int y, int facing) {
		return facingTo(object, x, y) == facing ? object.id : -1;
	}

	public int chestPriority(MapObject chest, int x, int y, int facing) {
		return chestOpened[chest.id] ? -1 : facingTo(chest, x, y);
	}

	public int doorPriority(MapObject door, int x, int y, int facing) {
		return doorOpened[door.id] ? -1 : facingTo(door, x, y);
	}

	public int specialPriority(MapObject special, int facing, int x, int y, int mode) {
		return specialUsed[special.param] ? -1 : facingTo(special, x, y);
	}

	/** The chest is opened, its item (param) goes to the first member with room and a notice names it. */
	public void openChest(MapObject chest) {
		int member = game.playerData.findFreeMember();
		if (member < 0 && chest.param > 0) {
			game.message.showText(new String[] {shopMessages[0][6]});
			return;
		}
		chestOpened[chest.id] = true;
		if (member >= 0 && chest.param > 0) {
			game.playerData.addItem(member, chest.param);
		}
		game.sound.playSe(38, 5);
		updateChest(chest);
		game.message.setBufferText(1, items[chest.param].name);
		game.message.showText(messages[77]);
	}

	public void openDoor(MapObject door) {
		doorOpened[door.id] = true;
		game.sound.playSe(40, 5);
		updateDoor(door);
	}

	public void activateSpecial(MapObject special) {
		specialUsed[special.param] = true;
		game.event.start(mapEvents, game.map.mapId, 3, special.param);
	}

	public void apply(MapObject event) {
		game.event.start(mapEvents, game.map.mapId, event.type, event.param);
	}

	public void updateChest(MapObject chest) {
		chest.visible = !chestOpened[chest.id];
	}

	public void updateDoor(MapObject door) {
		door.visible = !doorOpened[door.id];
	}

	public void clearChest(int id) {
		chestOpened[id] = false;
	}

	/** Someone is talked to: they turn to the hero and say their line. */
	public void talkTo(MapPuppet npc, Player player, Puppet puppet) {
		puppet.direction = 3 - player.facing;
		String[][][] lines = mapMessages;
		if (lines != null && game.map.mapId < lines.length && npc.kind < lines[game.map.mapId].length) {
			game.message.showGroupText(lines, game.map.mapId, npc.kind, 0, false);
		}
	}

	public void updateMusic() {
		game.refreshMusic();
	}

	/** The shop's position event (id) is recorded once; true when it was new. */
	public boolean writePositionEvent(int id) {
		boolean fresh = !eventFlags[id];
		eventFlags[id] = true;
		return fresh;
	}

	public boolean hasEvent(int id) {
		return eventFlags[id];
	}

	/** A map event waits to run (the ending hands control back to the field events). */
	public boolean isPending() {
		return game.event.running;
	}

	/** Back from the special area: the party as it was before. */
	public void restore() {
		game.playerData.leaveSpecialArea();
	}
}
