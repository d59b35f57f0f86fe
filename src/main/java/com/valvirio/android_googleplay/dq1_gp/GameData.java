/*
 * Holds the game's fixed tables and the per-map objects, keeps the flag arrays that record which
 * boxes, doors and one-time events are used, and parses the packed string.bin and event.bin
 * resources. Static arrays carry file names and numeric tables. The constructor builds link,
 * puppet, position-event, box and door lists for each of the 35 maps through setMapData, reads
 * event.bin at once, and leaves string.bin to ensureStrings, which runs on first text access. Both
 * parsers share one read cursor, readPos, so a file must be read from start to end with no other
 * read in between. Hit tests scale stored positions by 1.25 and compare them with the caller's
 * coordinates; interaction methods then play a sound, start a message or script, change party and
 * flags, set saveNeeded and refresh the windows, so setGame must run before any of them.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Extends SLObject and overrides release to discard the one image it loads. A single instance
 * holds all the mutable flag arrays, and the alias fields further down hold references to the same
 * arrays, not copies.
 */
public class GameData extends SLObject
{
	/**
	 * Forty story flags, also reachable as flags, switches and storyFlags. The constructor sets
	 * entry 23, and openChest reads entry 26 to decide whether box 17 may roll its rare item.
	 */
	public boolean[] eventFlags;
	/**
	 * Indexed by TreasureBox.id; set by openChest and read by getChestPriority and drawChest. It
	 * is sized to match treasureInfo's 40 rows, which openChest indexes by the same id. Also
	 * aliased as chestFlags and mapFlags.
	 */
	public boolean[] boxOpened;
	/**
	 * One entry per row of eventInfo (24 rows). runEvent marks an entry after the first visit of a
	 * reward event, so later visits report code 0. Aliased as itemFlags, hiddenItemFlags and
	 * eventItemFlags.
	 */
	public boolean[] eventDone;
	/**
	 * Indexed by Door.id and cleared in full by refresh, so an opened door stays open only until
	 * the next map change. Aliased as specialFlags and doorFlags.
	 */
	public boolean[] doorOpened;
	/**
	 * One table per map id from 0 to 34, matching mapNames and mapImages by index; the constructor
	 * fills each slot through setMapData.
	 */
	public GameData$MapDataTable[] mapData;
	/**
	 * Slot 0 holds an empty record, and readItems fills slots 1 to count from string.bin, so names
	 * stay null until ensureStrings has run. The 41 slots match itemTable's 41 rows.
	 */
	public GameData$ItemTable2[] itemData;
	/**
	 * Filled by readJumons during ensureStrings; ten slots, one per jumonTable row.
	 */
	public GameData$JumonTable2[] jumonData;
	/**
	 * Filled by readMonsters with names only; forty slots, one per monsterTable row and per
	 * monsterImages file.
	 */
	public GameData$MonsterTable2[] monsterData;
	public boolean needsRefresh;
	/**
	 * Guards ensureStrings so that string.bin is parsed once; it is set to true before parsing
	 * starts.
	 */
	private boolean dataLoaded;
	/**
	 * These tables are filled by ensureStrings in the order the file stores them: strings,
	 * stringGroups, menuStrings, dialogStrings, nameStrings, then titles and itemStrings.
	 */
	private String[] strings;
	/**
	 * Three levels: group, block and line, and each level ends in a null slot added by the
	 * readers. talkTo and runEvent hand it to startTalk together with the current map id and an
	 * entry number.
	 */
	private String[][][] stringGroups;
	/**
	 * The third item in string.bin. runEvent and openChest pass it to startMessage with a block
	 * number from 0 to 3 and a result code.
	 */
	private String[][] menuStrings;
	private String[][] dialogStrings;
	private String[][] nameStrings;
	private String[][] itemStrings;
	public String[][] titles;
	public String[] subtitles;
	public String[] labels;
	public String[][] labelGroups;
	public String[] tags;
	public String[][] tagGroups;
	/**
	 * Top-level entries from event.bin, each a chunk made of blocks of short arrays. script.run
	 * receives it with the current map id and a script number. After loadEvents it is aliased as
	 * eventTable, events and returnPoint.
	 */
	public short[][][][] eventData;
	/**
	 * The single chunk read first from event.bin, before eventData; aliased as systemEventTable
	 * and deathEvent.
	 */
	public short[][][] eventChunks;
	/**
	 * 24 values of 0 or 1, indexed by puppet image type. setFrameIndex copies the value into the
	 * message speaker type and uses -1 for types outside 0 to 23.
	 */
	private static final int[] frameIndexes;
	/**
	 * Set through setGame. Every drawing and interaction method dereferences it.
	 */
	public Dq1 game;
	/**
	 * The sheet used for both doors and opened chests, drawn in 20 by 20 pixel cells; release
	 * discards it.
	 */
	public SLImage doorImage;
	/**
	 * The byte cursor shared by every read method. ensureStrings and loadEvents reset it to 0, and
	 * each reader advances it past what it consumed, so the calls must follow the file layout
	 * exactly.
	 */
	int readPos;
	public int mapIndex;
	public int mapSubIndex;
	public int puppetCount;
	public int eventCount;
	/**
	 * Sound resources by index, aliased as soundNames. Several indexes name the same file, such as
	 * 2 to 6, and the last five entries are empty strings.
	 */
	public static final String[] soundFiles;
	/**
	 * Uses the same indexing as soundFiles. The nonzero values fall on music entries such as 0, 2
	 * to 6 and 14, and every entry after index 24 is 0.
	 */
	public static final float[] soundVolumes;
	public static final String[] effectImages;
	public static final String[] monsterImages;
	public static final String[] spriteImages;
	/**
	 * One sheet per map id, parallel to mapNames; many maps share a sheet, so ids 1 to 6 all use
	 * townmap1.png.
	 */
	static final String[] mapImages;
	static String[] mapNames;
	/**
	 * 22 sheet names, reachable as puppetImages and spriteTable.
	 */
	public static String[] sdImages;
	/**
	 * Forty rows of {gold, item}, keyed by box id. openChest pays the gold when the first value is
	 * nonzero; otherwise it gives the item in the second, unless that is -1. Row 1, {120, -1}, is
	 * plain gold, and row 2, {0, 19}, is item 19.
	 */
	public static final int[][] treasureInfo;
	/**
	 * The same {gold, item} layout, read by runEvent and keyed by event id. Row 13, {117, -1},
	 * holds the only amount that runEvent raises by a random bonus.
	 */
	public static final int[][] eventInfo;
	private final GameData$MapLink[] links0;
	private final GameData$PosEvent[] events0;
	private final GameData$MapLink[] links1;
	private final GameData$MapPuppet[] puppets1;
	private final GameData$PosEvent[] events1;
	private final GameData$TreasureBox[] boxes1;
	private final GameData$Door[] doors1;
	private final GameData$MapLink[] links2;
	private final GameData$MapPuppet[] puppets2;
	private final GameData$MapLink[] links3;
	private final GameData$MapPuppet[] puppets3;
	private final GameData$TreasureBox[] boxes3;
	private final GameData$Door[] doors3;
	private final GameData$MapLink[] links4;
	private final GameData$MapPuppet[] puppets4;
	private final GameData$PosEvent[] events4;
	private final GameData$TreasureBox[] boxes4;
	private final GameData$MapLink[] links5;
	private final GameData$MapPuppet[] puppets5;
	private final GameData$PosEvent[] events5;
	private final GameData$Door[] doors5;
	private final GameData$MapLink[] links6;
	private final GameData$MapPuppet[] puppets6;
	private final GameData$PosEvent[] events6;
	private final GameData$TreasureBox[] boxes6;
	private final GameData$Door[] doors6;
	private final GameData$MapLink[] links7;
	private final GameData$MapPuppet[] puppets7;
	private final GameData$PosEvent[] events7;
	private final GameData$TreasureBox[] boxes7;
	private final GameData$Door[] doors7;
	private final GameData$MapLink[] links8;
	private final GameData$MapPuppet[] puppets8;
	private final GameData$PosEvent[] events8;
	private final GameData$Door[] doors8;
	private final GameData$MapLink[] links9;
	private final GameData$MapPuppet[] puppets9;
	private final GameData$PosEvent[] events9;
	private final GameData$Door[] doors9;
	private final GameData$MapLink[] links10;
	private final GameData$MapPuppet[] puppets10;
	private final GameData$PosEvent[] events10;
	private final GameData$MapLink[] links11;
	private final GameData$MapPuppet[] puppets11;
	private final GameData$MapLink[] links12;
	private final GameData$MapPuppet[] puppets12;
	private final GameData$PosEvent[] events12;
	private final GameData$MapLink[] links13;
	private final GameData$MapLink[] links14;
	private final GameData$MapPuppet[] puppets14;
	private final GameData$TreasureBox[] boxes14;
	private final GameData$MapLink[] links15;
	private final GameData$MapLink[] links16;
	private final GameData$MapPuppet[] puppets16;
	private final GameData$TreasureBox[] boxes16;
	private final GameData$MapLink[] links17;
	private final GameData$MapLink[] links18;
	private final GameData$PosEvent[] events18;
	private final GameData$MapLink[] links19;
	private final GameData$TreasureBox[] boxes19;
	private final GameData$Door[] doors19;
	private final GameData$MapLink[] links20;
	private final GameData$TreasureBox[] boxes20;
	private final GameData$MapLink[] links21;
	private final GameData$MapPuppet[] puppets21;
	private final GameData$Door[] doors21;
	private final GameData$MapLink[] links22;
	private final GameData$TreasureBox[] boxes22;
	private final GameData$Door[] doors22;
	private final GameData$MapLink[] links23;
	private final GameData$MapLink[] links24;
	private final GameData$TreasureBox[] boxes24;
	private final GameData$MapLink[] links25;
	private final GameData$MapLink[] links26;
	private final GameData$PosEvent[] events26;
	private final GameData$Door[] doors26;
	private final GameData$MapLink[] links27;
	private final GameData$TreasureBox[] boxes27;
	private final GameData$Door[] doors27;
	private final GameData$MapLink[] links28;
	private final GameData$MapLink[] links29;
	private final GameData$TreasureBox[] boxes29;
	private final GameData$MapLink[] links30;
	private final GameData$MapLink[] links31;
	private final GameData$MapLink[] links32;
	private final GameData$MapLink[] links33;
	private final GameData$MapPuppet[] puppets33;
	private final GameData$TreasureBox[] boxes33;
	private final GameData$Door[] doors33;
	private final GameData$MapLink[] links34;
	private final GameData$MapPuppet[] puppets34;
	private final GameData$PosEvent[] events34;
	private final GameData$TreasureBox[] boxes34;
	private final GameData$Door[] doors34;
	/**
	 * One row per map id, 35 rows in all; the second constructor value counts up from 31 to 65 in
	 * row order. Also reachable as mapInfo, mapTable and mapAttributes.
	 */
	public static final GameData$MapTable[] mapTables;
	/**
	 * Thirteen {dx, dy} probe offsets. Each coordinate is -10, 0, 10 or 20, so entries 0 to 11
	 * ring the 10 by 10 square tested by the priority methods, and entry 12 is the zero offset.
	 */
	public static final int[][] dirOffsets;
	/**
	 * Four probe orders, selected by charIdx. Each starts with 12, the zero offset, and then lists
	 * eight ring offsets, never the corners 0, 3, 8 or 11. Earlier positions are tried first, so a
	 * lower priority result means an earlier probe.
	 */
	public static final int[][] dirOrder;
	/**
	 * 41 rows, one per itemData slot, aliased as items; row 0 is all zeros, like itemData's empty
	 * slot 0.
	 */
	public static final GameData$ItemTable[] itemTable;
	/**
	 * Forty rows, aliased as monsters. Each row ends with an eight-entry array and a three-entry
	 * array.
	 */
	public static final GameData$MonsterTable[] monsterTable;
	public static final int[][] statTable;
	/**
	 * 64 values from 0 to 13, aliased as fieldZones.
	 */
	public static final int[] levelTable;
	/**
	 * 35 entries, one per map id; it holds -1 for ids 0 to 11, 13 to 18 and 34. Aliased as
	 * dungeonZones.
	 */
	public static final int[] iconTable;
	/**
	 * Seven values, aliased as terrainRates.
	 */
	public static final int[] speedTable;
	/**
	 * Twenty rows of five values, each between 1 and 38, aliased as zoneMonsters.
	 */
	public static final int[][] shopTable;
	/**
	 * Twenty values, aliased as zoneLevels and regionLevels.
	 */
	public static final int[] sortOrder;
	/**
	 * Ten rows, one per jumonData slot, aliased as spellTable and spells.
	 */
	static final GameData$JumonTable[] jumonTable;
	/**
	 * 57 rows of four, each with exactly one non-negative value. Most rows hold their own row
	 * index, but rows 2 to 6 all hold 2. Aliased as soundChannelTable.
	 */
	public static final int[][] dirTable;
	
	static {
		// Runs once when the class loads. Each table is assigned here, before the alias fields
		// declared after the constructor are initialized.
		soundFiles = new String[] { "RDQ1_bgm07_battle.akb", "RDQ1_bgm06_battleI.akb", "RDQ1_bgm08_chika.akb", "RDQ1_bgm08_chika.akb", "RDQ1_bgm08_chika.akb", "RDQ1_bgm08_chika.akb", "RDQ1_bgm08_chika.akb", "RDQ_me01_church.akb", "RDQ_me02_cursed.akb", "RDQ_me03_death.akb", "RDQ_me07_fairy.akb", "RDQ2_bgm11_hokora.akb", "RDQ_me04_Inn1.akb", "RDQ_me11_item.akb", "RDQ1_bgm13_king.akb", "RDQ_me05_level.akb", "RDQ1_bgm04_machi.akb", "RDQ1_bgm02_name.akb", "RDQ1_bgm01_overture.akb", "RDQ_me08_princess.akb", "RDQ1_bgm03_radatomu.akb", "RDQ_me10_rainbow.akb", "RDQ2_bgm08_requiem.akb", "RDQ_me09_silver.akb", "RDQ1_bgm05_unknown.akb", "RDQ1_bgm14_finale.akb", "RDQ1_se_01.akb", "RDQ1_se_03.akb", "RDQ1_se_04.akb", "RDQ1_se_05.akb", "RDQ1_se_56.akb", "RDQ1_se_07.akb", "RDQ1_se_08.akb", "RDQ1_se_09.akb", "RDQ1_se_0a.akb", "RDQ1_se_0b.akb", "RDQ1_se_13.akb", "RDQ1_se_16.akb", "RDQ_me06_win.akb", "RDQ1_se_19.akb", "RDQ1_se_1b.akb", "RDQ1_se_1c.akb", "RDQ1_se_1d.akb", "RDQ1_se_1e.akb", "RDQ1_se_22.akb", "RDQ1_se_25.akb", "RDQ1_se_35.akb", "RDQ1_se_48.akb", "RDQ1_se_49.akb", "RDQ1_se_4a.akb", "RDQ1_se_4f.akb", "RDQ1_se_51.akb", "RDQ1_se_53.akb", "RDQ1_se_06.akb", "RDQ1_se_58.akb", "RDQ1_se_59.akb", "", "", "", "", "" };
		soundVolumes = new float[] { 45.183F, 0.0F, 22.984F, 22.984F, 22.984F, 22.984F, 22.984F, 0.0F, 0.0F, 0.0F, 0.0F, 6.873F, 0.0F, 0.0F, 24.001F, 0.0F, 7.097F, 1.908F, 0.0F, 0.0F, 6.56F, 0.0F, 0.0F, 0.0F, 2.457F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };
		effectImages = new String[] { "ef_00_01.png", "ef_00_02.png", "ef_00_03.png", "ef_00_04.png", "ef_00_05.png", "ef_01_01.png", "ef_01_02.png", "ef_01_03.png", "ef_01_04.png", "ef_01_05.png", "ef_02_01.png", "ef_02_02.png", "ef_02_03.png", "ef_02_04.png", "ef_02_05.png", "ef_03_01.png", "ef_03_02.png", "ef_03_03.png", "ef_03_04.png", "ef_03_05.png", "ef_04_01.png", "ef_04_02.png", "ef_04_03.png", "ef_04_04.png", "ef_04_05.png", "ef_05_01.png", "ef_05_02.png", "ef_05_03.png", "ef_05_04.png", "ef_05_05.png", "ef_06_01.png", "ef_06_02.png", "ef_06_03.png", "ef_06_04.png", "ef_06_05.png", "ef_07_01.png", "ef_07_02.png", "ef_07_03.png", "ef_07_04.png", "ef_07_05.png", "ef_09_01.png", "ef_09_02.png", "ef_09_03.png", "ef_09_04.png", "ef_09_05.png", "ef_10_01.png", "ef_10_02.png", "ef_10_03.png", "ef_10_04.png", "ef_10_05.png", "ef_11_01.png", "ef_11_02.png", "ef_11_03.png", "ef_11_04.png", "ef_11_05.png", "ef_12_01.png", "ef_12_02.png", "ef_12_03.png", "ef_12_04.png", "ef_12_05.png", "ef_13_01.png", "ef_13_02.png", "ef_13_03.png", "ef_13_04.png", "ef_13_05.png", "ef_14_01.png", "ef_14_02.png", "ef_14_03.png", "ef_14_04.png", "ef_14_05.png", "ef_14_06.png", "ef_15_01.png", "ef_15_02.png", "ef_15_03.png", "ef_15_04.png", "ef_15_05.png", "ef_15_06.png", "ef_16_01.png", "ef_16_02.png", "ef_16_03.png", "ef_16_04.png", "ef_16_05.png", "ef_16_06.png" };
		monsterImages = new String[] { "mon_00.png", "mon_01.png", "mon_02.png", "mon_03.png", "mon_04.png", "mon_05.png", "mon_06.png", "mon_07.png", "mon_08.png", "mon_09.png", "mon_0a.png", "mon_0b.png", "mon_0c.png", "mon_0d.png", "mon_0e.png", "mon_0f.png", "mon_10.png", "mon_11.png", "mon_12.png", "mon_13.png", "mon_14.png", "mon_15.png", "mon_16.png", "mon_17.png", "mon_18.png", "mon_19.png", "mon_1a.png", "mon_1b.png", "mon_1c.png", "mon_1d.png", "mon_1e.png", "mon_1f.png", "mon_20.png", "mon_21.png", "mon_22.png", "mon_23.png", "mon_24.png", "mon_25.png", "mon_26.png", "mon_27.png" };
		spriteImages = new String[] { "s01.png", "s02.png", "s03_00.png", "s04.png", "s05.png", "s06.png", "s07.png", "s08.png", "s09_pal.png", "s10.png", "s11.png", "s12.png", "s03.png", "s09.png" };
		mapImages = new String[] { "wm.png", "townmap1.png", "townmap1.png", "townmap1.png", "townmap1.png", "townmap1.png", "townmap1.png", "townmap2.png", "townmap2.png", "townmap2.png", "townmap2.png", "townmap2.png", "townmap2.png", "townmap2.png", "dun2.png", "townmap1.png", "dun2.png", "dun1.png", "dun1.png", "dun2.png", "dun2.png", "dun2a.png", "dun1.png", "dun1.png", "dun1.png", "dun1.png", "dun3.png", "dun2.png", "dun2.png", "dun2.png", "dun2.png", "dun2.png", "dun2.png", "dun3.png", "townmap1.png" };
		GameData.mapNames = new String[] { "wm", "m10", "m11", "m11OP", "m12", "m20", "m30", "m40", "m50", "m60", "m61", "m62", "m70", "H10", "H11", "H20", "H21", "D10", "D11", "D20", "D21", "D30", "D40", "D41", "D42", "D43", "D50", "D51", "D52", "D53", "D54", "D55", "D56", "D57", "M10ED" };
		GameData.sdImages = new String[] { "sd_00.png", "sd_01.png", "sd_02.png", "sd_03.png", "sd_04.png", "sd_05.png", "sd_06.png", "sd_07.png", "sd_08.png", "sd_09.png", "sd_0b.png", "sd_0c.png", "sd_0d.png", "sd_0e.png", "sd_0f.png", "sd_11.png", "sd_12.png", "sd_13.png", "sd_14.png", "sd_15.png", "sd_16.png", "sd_17.png" };
		treasureInfo = new int[][] { { 0, -1 }, { 120, -1 }, { 0, 19 }, { 0, 22 }, { 335, -1 }, { 0, 22 }, { 0, 37 }, { 0, 36 }, { 0, 29 }, { 630, -1 }, { 0, 19 }, { 0, 3 }, { 0, 28 }, { 0, 38 }, { 0, 32 }, { 335, -1 }, { 530, -1 }, { 0, 19 }, { 0, 35 }, { 0, 16 }, { 0, 39 }, { 0, 37 }, { 0, 22 }, { 530, -1 }, { 0, 38 }, { 335, -1 }, { 0, 27 }, { 0, 7 }, { 0, 18 }, { 500, -1 }, { 0, -1 }, { 500, -1 }, { 0, 21 }, { 0, 22 }, { 0, 33 }, { 0, -1 }, { 417, -1 }, { 0, 18 }, { 0, 37 }, { 0, -1 } };
		eventInfo = new int[][] { { 0, -1 }, { 0, 18 }, { 0, -1 }, { 0, -1 }, { 0, 18 }, { 0, 38 }, { 0, -1 }, { 0, -1 }, { 0, 21 }, { 0, -1 }, { 0, 39 }, { 0, -1 }, { 0, 8 }, { 117, -1 }, { 0, 40 }, { 0, 21 }, { 0, -1 }, { 0, 40 }, { 0, 22 }, { 0, 37 }, { 0, -1 }, { 0, 31 }, { 0, 26 }, { 0, 14 } };
		mapTables = new GameData$MapTable[] { new GameData$MapTable(22, 31, 24, 6), new GameData$MapTable(23, 32, 20, 4), new GameData$MapTable(23, 33, 20, 4), new GameData$MapTable(23, 34, 20, 4), new GameData$MapTable(23, 35, 20, 0), new GameData$MapTable(23, 36, 16, 4), new GameData$MapTable(23, 37, 16, 4), new GameData$MapTable(24, 38, 16, 4), new GameData$MapTable(24, 39, 16, 4), new GameData$MapTable(24, 40, 16, 4), new GameData$MapTable(24, 41, 16, 4), new GameData$MapTable(24, 42, 16, 4), new GameData$MapTable(24, 43, 22, 6), new GameData$MapTable(24, 44, 11, 4), new GameData$MapTable(26, 45, 11, 0), new GameData$MapTable(23, 46, 11, 4), new GameData$MapTable(26, 47, 11, 0), new GameData$MapTable(25, 48, 2, 9), new GameData$MapTable(25, 49, 3, 9), new GameData$MapTable(26, 50, 2, 11), new GameData$MapTable(26, 51, 3, 11), new GameData$MapTable(26, 52, 2, 11), new GameData$MapTable(25, 53, 2, 11), new GameData$MapTable(25, 54, 3, 11), new GameData$MapTable(25, 55, 4, 11), new GameData$MapTable(25, 56, 5, 11), new GameData$MapTable(27, 57, 2, 10), new GameData$MapTable(26, 58, 2, 11), new GameData$MapTable(26, 59, 3, 11), new GameData$MapTable(26, 60, 4, 11), new GameData$MapTable(26, 61, 5, 11), new GameData$MapTable(26, 62, 5, 11), new GameData$MapTable(26, 63, 5, 11), new GameData$MapTable(27, 64, 6, 10), new GameData$MapTable(23, 65, 20, 4) };
		dirOffsets = new int[][] { { -10, -10 }, { 0, -10 }, { 10, -10 }, { 20, -10 }, { -10, 0 }, { 20, 0 }, { -10, 10 }, { 20, 10 }, { -10, 20 }, { 0, 20 }, { 10, 20 }, { 20, 20 }, { 0, 0 } };
		dirOrder = new int[][] { { 12, 9, 10, 6, 7, 4, 5, 1, 2 }, { 12, 7, 5, 10, 2, 9, 1, 6, 4 }, { 12, 4, 6, 1, 9, 2, 10, 5, 7 }, { 12, 2, 1, 5, 4, 7, 6, 10, 9 } };
		frameIndexes = new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0 };
		itemTable = new GameData$ItemTable[] { new GameData$ItemTable(0, 0, 0), new GameData$ItemTable(1, 2, 5), new GameData$ItemTable(1, 4, 30), new GameData$ItemTable(1, 10, 90), new GameData$ItemTable(1, 15, 280), new GameData$ItemTable(1, 20, 750), new GameData$ItemTable(65, 28, 4900), new GameData$ItemTable(257, 40, 0), new GameData$ItemTable(4, 2, 10), new GameData$ItemTable(4, 4, 35), new GameData$ItemTable(4, 10, 150), new GameData$ItemTable(4, 16, 500), new GameData$ItemTable(4, 24, 1500), new GameData$ItemTable(4, 24, 3850), new GameData$ItemTable(260, 28, 0), new GameData$ItemTable(2, 4, 45), new GameData$ItemTable(2, 10, 400), new GameData$ItemTable(2, 20, 7400), new GameData$ItemTable(128, 0, 5), new GameData$ItemTable(192, 0, 4), new GameData$ItemTable(16, 5, 10), new GameData$ItemTable(128, 0, 12), new GameData$ItemTable(128, 0, 26), new GameData$ItemTable(192, 0, 19), new GameData$ItemTable(0, 0, 0), new GameData$ItemTable(0, 0, 0), new GameData$ItemTable(320, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(256, 0, 0), new GameData$ItemTable(48, 0, 180), new GameData$ItemTable(48, 0, 1200), new GameData$ItemTable(16, 0, 15), new GameData$ItemTable(128, 0, 100), new GameData$ItemTable(128, 0, 100), new GameData$ItemTable(128, 0, 150), new GameData$ItemTable(128, 0, 112), new GameData$ItemTable(128, 0, 100) };
		monsterTable = new GameData$MonsterTable[] { new GameData$MonsterTable(2, 5, 3, 3, 0, 1, 2, 0, 1, new int[] { 1, 1, 1, 1, 1, 3, 3, 3 }, 0, new int[] { 100, 100, 0 }), new GameData$MonsterTable(4, 7, 3, 4, 0, 2, 4, 0, 1, new int[] { 1, 1, 3, 1, 3, 1, 3, 1 }, 0, new int[] { 100, 100, 0 }), new GameData$MonsterTable(5, 9, 6, 6, 0, 3, 6, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 2, new int[] { 100, 100, 0 }), new GameData$MonsterTable(6, 11, 8, 7, 0, 4, 8, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 4, new int[] { 100, 100, 0 }), new GameData$MonsterTable(6, 8, 12, 12, 8, 8, 16, 1, 0, new int[] { 17, 1, 17, 1, 17, 1, 17, 3 }, 0, new int[] { 100, 100, 100 }), new GameData$MonsterTable(8, 13, 13, 15, 8, 12, 20, 0, 0, new int[] { 1, 17, 1, 17, 17, 1, 17, 1 }, 1, new int[] { 100, 100, 100 }), new GameData$MonsterTable(4, 18, 35, 15, 0, 16, 25, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 0, new int[] { 100, 100, 0 }), new GameData$MonsterTable(11, 20, 18, 22, 0, 14, 21, 1, 0, new int[] { 1, 1, 1, 1, 1, 1, 3, 3 }, 4, new int[] { 100, 100, 0 }), new GameData$MonsterTable(14, 18, 20, 23, 10, 15, 19, 1, 2, new int[] { 17, 1, 17, 1, 17, 1, 3, 3 }, 1, new int[] { 100, 100, 100 }), new GameData$MonsterTable(9, 24, 6, 35, 0, 18, 30, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 0, new int[] { 100, 100, 0 }), new GameData$MonsterTable(16, 22, 26, 20, 10, 20, 25, 1, 2, new int[] { 16, 17, 1, 17, 1, 16, 17, 3 }, 4, new int[] { 100, 100, 100 }), new GameData$MonsterTable(17, 28, 22, 30, 0, 25, 42, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 2, new int[] { 100, 100, 0 }), new GameData$MonsterTable(15, 26, 24, 28, 10, 28, 50, 1, 4, new int[] { 1, 17, 17, 18, 18, 1, 3, 3 }, 1, new int[] { 100, 100, 100 }), new GameData$MonsterTable(25, 36, 60, 22, 0, 31, 48, 0, 0, new int[] { 1, 2, 1, 1, 2, 1, 1, 1 }, 0, new int[] { 100, 100, 0 }), new GameData$MonsterTable(21, 40, 30, 34, 0, 40, 60, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 2, new int[] { 100, 100, 0 }), new GameData$MonsterTable(23, 44, 34, 36, 9, 42, 62, 1, 1, new int[] { 1, 1, 16, 1, 1, 16, 1, 16 }, 0, new int[] { 100, 100, 100 }), new GameData$MonsterTable(153, 18, 254, 4, 6, 775, 6, 0, 0, new int[] { 1, 3, 1, 3, 1, 3, 1, 17 }, 0, new int[] { 0, 0, 0 }), new GameData$MonsterTable(26, 40, 38, 33, 14, 47, 72, 1, 0, new int[] { 1, 18, 17, 1, 17, 1, 20, 3 }, 2, new int[] { 100, 36, 100 }), new GameData$MonsterTable(23, 50, 36, 38, 6, 52, 80, 2, 2, new int[] { 1, 1, 1, 20, 1, 20, 1, 1 }, 1, new int[] { 100, 100, 100 }), new GameData$MonsterTable(28, 41, 40, 35, 30, 56, 95, 0, 0, new int[] { 1, 16, 1, 16, 17, 17, 1, 16 }, 8, new int[] { 100, 0, 100 }), new GameData$MonsterTable(11, 44, 16, 55, 10, 58, 110, 2, 0, new int[] { 18, 1, 18, 1, 1, 18, 3, 1 }, 0, new int[] { 100, 85, 100 }), new GameData$MonsterTable(31, 56, 48, 42, 0, 64, 105, 1, 0, new int[] { 1, 1, 1, 3, 1, 3, 1, 1 }, 1, new int[] { 100, 100, 0 }), new GameData$MonsterTable(33, 55, 90, 35, 0, 70, 110, 1, 0, new int[] { 1, 1, 1, 3, 1, 1, 3, 1 }, 0, new int[] { 100, 48, 0 }), new GameData$MonsterTable(36, 62, 46, 46, 12, 72, 120, 2, 3, new int[] { 16, 1, 1, 1, 3, 1, 1, 1 }, 0, new int[] { 60, 12, 100 }), new GameData$MonsterTable(39, 120, 60, 155, 0, 2500, 10, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 0, new int[] { 48, 0, 0 }), new GameData$MonsterTable(26, 48, 30, 99, 0, 6, 650, 0, 0, new int[] { 1, 2, 1, 1, 3, 1, 1, 1 }, 1, new int[] { 100, 24, 0 }), new GameData$MonsterTable(45, 70, 71, 55, 6, 78, 150, 2, 6, new int[] { 1, 1, 20, 1, 1, 1, 20, 1 }, 1, new int[] { 100, 85, 60 }), new GameData$MonsterTable(44, 68, 62, 50, 12, 83, 135, 1, 1, new int[] { 18, 1, 1, 18, 1, 16, 1, 16 }, 4, new int[] { 100, 85, 85 }), new GameData$MonsterTable(40, 79, 51, 43, 0, 90, 148, 1, 0, new int[] { 1, 1, 1, 3, 1, 1, 3, 1 }, 15, new int[] { 38, 24, 0 }), new GameData$MonsterTable(45, 80, 65, 60, 0, 95, 155, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 2, new int[] { 100, 100, 0 }), new GameData$MonsterTable(47, 88, 72, 67, 0, 135, 160, 0, 0, new int[] { 32, 1, 32, 1, 32, 1, 1, 1 }, 0, new int[] { 60, 0, 0 }), new GameData$MonsterTable(52, 82, 65, 73, 15, 105, 169, 2, 1, new int[] { 24, 1, 32, 1, 32, 1, 24, 1 }, 2, new int[] { 0, 85, 100 }), new GameData$MonsterTable(49, 71, 60, 70, 16, 120, 185, 1, 1, new int[] { 1, 25, 1, 25, 1, 1, 20, 1 }, 1, new int[] { 48, 0, 60 }), new GameData$MonsterTable(53, 94, 92, 79, 4, 130, 165, 2, 0, new int[] { 1, 1, 18, 1, 1, 18, 1, 18 }, 1, new int[] { 85, 0, 100 }), new GameData$MonsterTable(52, 98, 80, 98, 0, 180, 150, 0, 0, new int[] { 1, 32, 1, 1, 32, 1, 32, 32 }, 2, new int[] { 24, 24, 0 }), new GameData$MonsterTable(40, 100, 40, 160, 0, 155, 148, 0, 0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 0, new int[] { 0, 85, 0 }), new GameData$MonsterTable(57, 105, 99, 95, 14, 172, 152, 2, 1, new int[] { 24, 1, 1, 24, 25, 1, 24, 25 }, 4, new int[] { 100, 0, 85 }), new GameData$MonsterTable(62, 115, 104, 105, 3, 350, 143, 2, 5, new int[] { 32, 20, 1, 32, 1, 1, 32, 1 }, 2, new int[] { 0, 12, 100 }), new GameData$MonsterTable(55, 107, 110, 240, 40, 0, 0, 2, 0, new int[] { 1, 18, 25, 1, 24, 25, 24, 1 }, 2, new int[] { 38, 0, 0 }), new GameData$MonsterTable(90, 130, 150, 300, 0, 0, 0, 1, 6, new int[] { 34, 34, 1, 1, 33, 32, 1, 32 }, 0, new int[] { 60, 0, 0 }) };
		statTable = new int[][] { { 32, 32, 32, 32, 32, 32, 32, 288 }, { 38, 38, 34, 34, 30, 30, 26, 282 }, { 46, 42, 38, 34, 30, 26, 22, 274 }, { 100, 50, 25, 20, 15, 10, 262 }, { 64, 64, 64, 13, 13, 13, 13, 268 } };
		levelTable = new int[] { 3, 3, 2, 2, 3, 5, 4, 5, 3, 2, 1, 2, 3, 3, 4, 5, 4, 1, 0, 0, 2, 3, 4, 5, 5, 1, 1, 12, 6, 6, 6, 6, 5, 5, 4, 12, 9, 7, 7, 7, 10, 9, 8, 12, 12, 12, 8, 7, 10, 10, 11, 12, 13, 13, 9, 8, 11, 11, 12, 13, 13, 12, 9, 9 };
		iconTable = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 13, -1, -1, -1, -1, -1, -1, 19, 14, 19, 14, 7, 15, 15, 16, 16, 17, 17, 17, 18, 18, 18, -1 };
		speedTable = new int[] { 7, 6, 8, 12, 8, 10, 8 };
		shopTable = new int[][] { { 1, 1, 1, 2, 2 }, { 1, 2, 2, 2, 3 }, { 1, 2, 3, 4, 4 }, { 2, 2, 3, 4, 3 }, { 4, 5, 6, 6, 7 }, { 4, 5, 6, 7, 12 }, { 6, 7, 12, 13, 5 }, { 12, 13, 14, 15, 15 }, { 14, 16, 14, 19, 26 }, { 16, 16, 19, 22, 26 }, { 22, 23, 24, 27, 29 }, { 24, 27, 28, 29, 17 }, { 27, 28, 29, 30, 32 }, { 30, 31, 32, 32, 33 }, { 9, 10, 11, 12, 13 }, { 18, 19, 20, 21, 24 }, { 30, 31, 32, 33, 34 }, { 33, 34, 35, 35, 36 }, { 33, 36, 37, 37, 38 }, { 4, 5, 7, 8, 8 } };
		sortOrder = new int[] { 0, 1, 2, 4, 5, 8, 9, 12, 14, 15, 20, 21, 22, 23, 11, 13, 24, 25, 26, 7 };
		jumonTable = new GameData$JumonTable[] { new GameData$JumonTable(3, 3, 3), new GameData$JumonTable(2, 4, 2), new GameData$JumonTable(2, 7, 2), new GameData$JumonTable(1, 9, 2), new GameData$JumonTable(2, 10, 2), new GameData$JumonTable(1, 12, 6), new GameData$JumonTable(1, 13, 1), new GameData$JumonTable(1, 15, 2), new GameData$JumonTable(3, 17, 8), new GameData$JumonTable(2, 19, 5) };
		dirTable = new int[][] { { -1, 0, -1, -1 }, { 1, -1, -1, -1 }, { 2, -1, -1, -1 }, { 2, -1, -1, -1 }, { 2, -1, -1, -1 }, { 2, -1, -1, -1 }, { 2, -1, -1, -1 }, { -1, -1, 7, -1 }, { -1, -1, 8, -1 }, { -1, 9, -1, -1 }, { -1, -1, 10, -1 }, { 11, -1, -1, -1 }, { 12, -1, -1, -1 }, { -1, -1, 13, -1 }, { -1, 14, -1, -1 }, { -1, 15, -1, -1 }, { 16, -1, -1, -1 }, { 17, -1, -1, -1 }, { 18, -1, -1, -1 }, { -1, -1, 19, -1 }, { 20, -1, -1, -1 }, { -1, -1, 21, -1 }, { 22, -1, -1, -1 }, { -1, -1, 23, -1 }, { 24, -1, -1, -1 }, { 25, -1, -1, -1 }, { -1, -1, -1, 26 }, { -1, -1, -1, 27 }, { -1, -1, -1, 28 }, { -1, -1, -1, 29 }, { -1, -1, -1, 30 }, { -1, -1, -1, 31 }, { -1, -1, -1, 32 }, { -1, -1, -1, 33 }, { -1, -1, -1, 34 }, { -1, -1, -1, 35 }, { -1, -1, -1, 36 }, { -1, -1, -1, 37 }, { -1, 38, -1, -1 }, { -1, -1, -1, 39 }, { -1, -1, -1, 40 }, { -1, -1, -1, 41 }, { -1, -1, -1, 42 }, { -1, -1, -1, 43 }, { -1, -1, -1, 44 }, { -1, -1, -1, 45 }, { -1, -1, -1, 46 }, { -1, -1, -1, 47 }, { -1, -1, -1, 48 }, { -1, -1, -1, 49 }, { -1, -1, -1, 50 }, { -1, -1, -1, 51 }, { -1, -1, -1, 52 }, { -1, -1, -1, 53 }, { -1, -1, -1, 54 }, { -1, -1, -1, 55 }, { 56, -1, -1, -1 } };
	}
	
	/**
	 * Allocates the flag and record arrays, points the alias fields at them, builds each map's
	 * object lists, reads event.bin, loads the door sheet and sets story flag 23. It does not
	 * touch string.bin; ensureStrings reads that file on first use.
	 */
	public GameData() {
		eventFlags = new boolean[40];
		boxOpened = new boolean[40];
		eventDone = new boolean[24];
		doorOpened = new boolean[8];
		mapData = new GameData$MapDataTable[35];
		itemData = new GameData$ItemTable2[41];
		jumonData = new GameData$JumonTable2[10];
		monsterData = new GameData$MonsterTable2[40];
		needsRefresh = false;
		// Each alias copies the array reference, so slots that setMapData fills later are visible
		// through maps and areas too.
		this.maps = this.areas = this.mapData;
		this.flags = this.switches = this.storyFlags = this.eventFlags;
		this.chestFlags = this.mapFlags = this.boxOpened;
		this.itemFlags = this.hiddenItemFlags = this.eventItemFlags = this.eventDone;
		this.specialFlags = this.doorFlags = this.doorOpened;
		// itemData has no records yet. They appear when ensureStrings runs, and these aliases see
		// them because they share the array.
		this.itemTexts = this.itemInfos = this.itemData;
		this.spellTexts = this.jumonData;
		this.monsterNames = this.monsterData;
		// The per-map arrays are built first and handed to setMapData afterwards. Map 0 has links
		// and one position event but no puppets, boxes or doors.
		links0 = new GameData$MapLink[] { new GameData$MapLink(752, 752, 1, 200, 480, 3), new GameData$MapLink(760, 752, 1, 200, 480, 3), new GameData$MapLink(768, 752, 1, 200, 480, 3), new GameData$MapLink(824, 720, 5, 48, 296, 1), new GameData$MapLink(832, 720, 5, 48, 296, 1), new GameData$MapLink(840, 720, 5, 48, 296, 1), new GameData$MapLink(1688, 1216, 6, 496, 256, 2), new GameData$MapLink(1696, 1216, 6, 496, 256, 2), new GameData$MapLink(1704, 1216, 6, 496, 256, 2), new GameData$MapLink(88, 96, 7, 416, 256, 2), new GameData$MapLink(96, 96, 7, 416, 256, 2), new GameData$MapLink(104, 96, 7, 416, 256, 2), new GameData$MapLink(1728, 224, 8, 448, 496, 3), new GameData$MapLink(1736, 224, 8, 448, 496, 3), new GameData$MapLink(1216, 1696, 9, 280, 32, 0), new GameData$MapLink(1224, 1696, 9, 280, 32, 0), new GameData$MapLink(1232, 1696, 9, 280, 32, 0), new GameData$MapLink(448, 1488, 12, 96, 208, 1), new GameData$MapLink(456, 1488, 12, 96, 208, 1), new GameData$MapLink(464, 1488, 12, 96, 208, 1), new GameData$MapLink(1360, 80, 13, 128, 96, 3), new GameData$MapLink(1792, 1808, 15, 128, 128, 3), new GameData$MapLink(512, 256, 17, 64, 64, 0), new GameData$MapLink(528, 976, 19, 320, 240, 0), new GameData$MapLink(1728, 768, 21, 32, 32, 0), new GameData$MapLink(1728, 848, 21, 32, 960, 0), new GameData$MapLink(848, 816, 26, 232, 456, 3), new GameData$MapLink(856, 816, 26, 232, 456, 3), new GameData$MapLink(864, 816, 26, 232, 456, 3) };
		events0 = new GameData$PosEvent[] { new GameData$PosEvent(1408, 1872, 143, 21, true) };
		links1 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 760, 768, 0), new GameData$MapLink(240, 128, 2, 208, 368, 0), new GameData$MapLink(496, 480, 4, 192, 304, 0) };
		puppets1 = new GameData$MapPuppet[] { new GameData$MapPuppet(5, 256, 112, 2, 0, 0), new GameData$MapPuppet(5, 256, 144, 2, 0, 1), new GameData$MapPuppet(13, 208, 208, 0, 33, 2), new GameData$MapPuppet(14, 160, 240, 0, 33, 3), new GameData$MapPuppet(5, 176, 448, 1, 0, 4), new GameData$MapPuppet(5, 224, 448, 2, 0, 4), new GameData$MapPuppet(5, 336, 320, 0, 1, 5), new GameData$MapPuppet(5, 272, 336, 4, 0, 6), new GameData$MapPuppet(6, 352, 432, 2, 0, 7), new GameData$MapPuppet(7, 96, 368, 1, 1, 8), new GameData$MapPuppet(11, 128, 416, 0, 0, 9), new GameData$MapPuppet(4, 48, 144, 1, 0, 10), new GameData$MapPuppet(13, 160, 48, 0, 0, 11), new GameData$MapPuppet(14, 144, 48, 0, 0, 12), new GameData$MapPuppet(5, 304, 48, 1, 2, 13), new GameData$MapPuppet(4, 416, 208, 0, 1, 14), new GameData$MapPuppet(12, 352, 224, 0, 0, 15), new GameData$MapPuppet(9, 344, 192, 0, 0, 16), new GameData$MapPuppet(5, 448, 256, 2, 0, 17), new GameData$MapPuppet(4, 416, 352, 3, 0, 18), new GameData$MapPuppet(14, 464, 96, 2, 0, 19), new GameData$MapPuppet(7, 416, 32, 0, 0, 20), new GameData$MapPuppet(5, 80, 256, 3, 0, 21) };
		events1 = new GameData$PosEvent[] { new GameData$PosEvent(320, 288, 42, 1, false), new GameData$PosEvent(336, 288, 40, 2, false), new GameData$PosEvent(352, 288, 40, 3, false), new GameData$PosEvent(336, 432, 66, 16, false), new GameData$PosEvent(64, 144, 68, 16, false), new GameData$PosEvent(416, 48, 72, 16, false) };
		boxes1 = new GameData$TreasureBox[] { new GameData$TreasureBox(32, 208, 4), new GameData$TreasureBox(48, 224, 5), new GameData$TreasureBox(32, 240, 6), new GameData$TreasureBox(48, 256, 7) };
		doors1 = new GameData$Door[] { new GameData$Door(0, 320, 112, 2), new GameData$Door(0, 96, 240, 3) };
		links2 = new GameData$MapLink[] { new GameData$MapLink(208, 368, 1, 240, 128, 0) };
		puppets2 = new GameData$MapPuppet[] { new GameData$MapPuppet(2, 176, 160, 0, 0, 65537), new GameData$MapPuppet(3, 240, 208, 3, 9, 1), new GameData$MapPuppet(5, 176, 304, 1, 0, 2), new GameData$MapPuppet(5, 240, 304, 2, 0, 3), new GameData$MapPuppet(3, 144, 208, 3, 16, 4), new GameData$MapPuppet(1, 240, 160, 0, 16, 65538) };
		links3 = new GameData$MapLink[] { new GameData$MapLink(208, 368, 1, 240, 128, 0) };
		puppets3 = new GameData$MapPuppet[] { new GameData$MapPuppet(2, 176, 160, 0, 0, 1), new GameData$MapPuppet(3, 240, 208, 3, 1, 65537), new GameData$MapPuppet(5, 176, 304, 1, 0, 2), new GameData$MapPuppet(5, 240, 304, 2, 0, 3) };
		boxes3 = new GameData$TreasureBox[] { new GameData$TreasureBox(192, 208, 1), new GameData$TreasureBox(208, 208, 2), new GameData$TreasureBox(224, 208, 3) };
		doors3 = new GameData$Door[] { new GameData$Door(265, 192, 320, 1), new GameData$Door(10, 208, 320, 1), new GameData$Door(267, 224, 320, 1), new GameData$Door(268, 192, 336, 1), new GameData$Door(13, 208, 336, 1), new GameData$Door(270, 224, 336, 1) };
		links4 = new GameData$MapLink[] { new GameData$MapLink(192, 304, 1, 496, 480, 0) };
		puppets4 = new GameData$MapPuppet[] { new GameData$MapPuppet(6, 192, 256, 0, 0, 65537), new GameData$MapPuppet(6, 344, 256, 4, 16, 1) };
		events4 = new GameData$PosEvent[] { new GameData$PosEvent(336, 224, 26, 4, false), new GameData$PosEvent(352, 224, 28, 5, false) };
		boxes4 = new GameData$TreasureBox[] { new GameData$TreasureBox(192, 192, 8) };
		links5 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 832, 728, 0) };
		puppets5 = new GameData$MapPuppet[] { new GameData$MapPuppet(13, 128, 304, 0, 1, 0), new GameData$MapPuppet(12, 112, 192, 0, 0, 1), new GameData$MapPuppet(4, 224, 256, 3, 0, 2), new GameData$MapPuppet(5, 224, 144, 0, 33, 3), new GameData$MapPuppet(7, 288, 192, 2, 33, 4), new GameData$MapPuppet(13, 368, 224, 0, 0, 5), new GameData$MapPuppet(6, 432, 224, 1, 0, 65538), new GameData$MapPuppet(5, 504, 80, 4, 0, 7), new GameData$MapPuppet(5, 464, 304, 0, 1, 8), new GameData$MapPuppet(4, 368, 352, 0, 0, 9), new GameData$MapPuppet(14, 288, 432, 1, 0, 10), new GameData$MapPuppet(7, 384, 448, 0, 0, 11), new GameData$MapPuppet(13, 384, 512, 0, 3, 65537), new GameData$MapPuppet(6, 232, 496, 4, 0, 13), new GameData$MapPuppet(4, 128, 480, 1, 1, 14), new GameData$MapPuppet(7, 128, 128, 0, 0, 15), new GameData$MapPuppet(8, 448, 128, 2, 0, 16), new GameData$MapPuppet(12, 224, 400, 2, 0, 17), new GameData$MapPuppet(7, 464, 464, 2, 0, 18), new GameData$MapPuppet(12, 176, 496, 3, 0, 19) };
		events5 = new GameData$PosEvent[] { new GameData$PosEvent(448, 224, 45, 6, false), new GameData$PosEvent(96, 400, 24, 7, false), new GameData$PosEvent(208, 464, 28, 8, false), new GameData$PosEvent(128, 144, 72, 16, false), new GameData$PosEvent(432, 128, 66, 16, false), new GameData$PosEvent(208, 400, 66, 16, false), new GameData$PosEvent(448, 464, 66, 16, false), new GameData$PosEvent(176, 480, 65, 16, false) };
		doors5 = new GameData$Door[] { new GameData$Door(0, 400, 160, 1), new GameData$Door(0, 144, 432, 2) };
		links6 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 1696, 1224, 0) };
		puppets6 = new GameData$MapPuppet[] { new GameData$MapPuppet(14, 416, 256, 2, 1, 0), new GameData$MapPuppet(11, 256, 224, 1, 1, 1), new GameData$MapPuppet(18, 432, 336, 3, 0, 2), new GameData$MapPuppet(5, 176, 288, 0, 1, 3), new GameData$MapPuppet(7, 144, 384, 0, 0, 4), new GameData$MapPuppet(14, 144, 400, 3, 0, 5), new GameData$MapPuppet(4, 128, 432, 3, 33, 6), new GameData$MapPuppet(17, 80, 400, 1, 0, 7), new GameData$MapPuppet(4, 288, 448, 2, 1, 8), new GameData$MapPuppet(6, 128, 240, 2, 0, 9), new GameData$MapPuppet(5, 416, 208, 3, 1, 10), new GameData$MapPuppet(14, 288, 144, 0, 0, 11), new GameData$MapPuppet(13, 208, 160, 3, 1, 12), new GameData$MapPuppet(14, 480, 48, 0, 1, 13), new GameData$MapPuppet(13, 32, 448, 1, 0, 14), new GameData$MapPuppet(12, 288, 320, 1, 0, 15), new GameData$MapPuppet(7, 416, 144, 0, 0, 16), new GameData$MapPuppet(6, 96, 144, 1, 6, 17), new GameData$MapPuppet(6, 360, 400, 4, 0, 18), new GameData$MapPuppet(7, 384, 96, 0, 0, 19) };
		events6 = new GameData$PosEvent[] { new GameData$PosEvent(112, 80, 40, 13, false), new GameData$PosEvent(128, 80, 40, 14, false), new GameData$PosEvent(288, 128, 26, 15, false), new GameData$PosEvent(400, 320, 28, 16, false), new GameData$PosEvent(96, 400, 68, 16, false), new GameData$PosEvent(304, 320, 68, 16, false), new GameData$PosEvent(416, 160, 72, 16, false), new GameData$PosEvent(96, 128, 65, 16, false), new GameData$PosEvent(112, 128, 65, 16, false) };
		boxes6 = new GameData$TreasureBox[] { new GameData$TreasureBox(432, 384, 13) };
		doors6 = new GameData$Door[] { new GameData$Door(0, 384, 368, 1), new GameData$Door(0, 400, 400, 2) };
		links7 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 96, 104, 0), new GameData$MapLink(400, 48, 22, 256, 432, 0) };
		puppets7 = new GameData$MapPuppet[] { new GameData$MapPuppet(15, 368, 272, 2, 0, 0), new GameData$MapPuppet(14, 304, 272, 0, 1, 1), new GameData$MapPuppet(4, 224, 304, 0, 1, 2), new GameData$MapPuppet(6, 144, 336, 3, 0, 3), new GameData$MapPuppet(13, 144, 224, 0, 0, 4), new GameData$MapPuppet(12, 384, 304, 2, 0, 5), new GameData$MapPuppet(7, 272, 336, 3, 0, 6), new GameData$MapPuppet(7, 192, 240, 2, 0, 7), new GameData$MapPuppet(13, 400, 176, 0, 33, 8), new GameData$MapPuppet(5, 368, 160, 3, 0, 9), new GameData$MapPuppet(5, 336, 160, 3, 0, 10), new GameData$MapPuppet(7, 288, 96, 0, 1, 11), new GameData$MapPuppet(17, 176, 128, 0, 0, 65538), new GameData$MapPuppet(6, 352, 48, 1, 0, 65537) };
		events7 = new GameData$PosEvent[] { new GameData$PosEvent(368, 304, 66, 16, false), new GameData$PosEvent(272, 320, 65, 16, false), new GameData$PosEvent(176, 240, 66, 16, false) };
		boxes7 = new GameData$TreasureBox[] { new GameData$TreasureBox(256, 96, 9), new GameData$TreasureBox(272, 96, 10), new GameData$TreasureBox(272, 112, 11) };
		doors7 = new GameData$Door[] { new GameData$Door(0, 384, 224, 1), new GameData$Door(0, 176, 160, 2) };
		links8 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 1728, 232, 0) };
		puppets8 = new GameData$MapPuppet[] { new GameData$MapPuppet(13, 464, 416, 3, 1, 0), new GameData$MapPuppet(12, 368, 336, 3, 0, 1), new GameData$MapPuppet(14, 384, 320, 2, 0, 2), new GameData$MapPuppet(5, 336, 288, 2, 1, 3), new GameData$MapPuppet(4, 480, 336, 1, 4, 4), new GameData$MapPuppet(17, 480, 256, 0, 1, 5), new GameData$MapPuppet(18, 504, 128, 4, 0, 6), new GameData$MapPuppet(14, 352, 144, 0, 0, 7), new GameData$MapPuppet(14, 272, 144, 0, 0, 65537), new GameData$MapPuppet(7, 272, 240, 1, 1, 9), new GameData$MapPuppet(6, 160, 144, 0, 0, 10), new GameData$MapPuppet(13, 256, 432, 0, 1, 11), new GameData$MapPuppet(5, 176, 496, 1, 5, 12), new GameData$MapPuppet(18, 512, 320, 2, 0, 13), new GameData$MapPuppet(7, 448, 192, 3, 0, 14), new GameData$MapPuppet(7, 368, 464, 3, 8, 15), new GameData$MapPuppet(6, 192, 336, 2, 0, 16) };
		events8 = new GameData$PosEvent[] { new GameData$PosEvent(272, 112, 24, 9, false), new GameData$PosEvent(288, 112, 24, 10, false), new GameData$PosEvent(304, 112, 24, 11, false), new GameData$PosEvent(320, 112, 24, 12, false), new GameData$PosEvent(160, 160, 72, 16, false), new GameData$PosEvent(496, 320, 66, 16, false), new GameData$PosEvent(448, 176, 65, 16, false), new GameData$PosEvent(352, 464, 66, 16, false), new GameData$PosEvent(304, 224, 143, 22, true) };
		doors8 = new GameData$Door[] { new GameData$Door(0, 256, 320, 1), new GameData$Door(0, 160, 352, 2) };
		links9 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 1224, 1680, 0), new GameData$MapLink(80, 80, 10, 112, 128, 0), new GameData$MapLink(496, 80, 11, 112, 112, 0) };
		puppets9 = new GameData$MapPuppet[] { new GameData$MapPuppet(5, 288, 144, 2, 1, 0), new GameData$MapPuppet(4, 224, 160, 3, 1, 2), new GameData$MapPuppet(5, 96, 144, 2, 0, 3), new GameData$MapPuppet(18, 80, 240, 1, 0, 4), new GameData$MapPuppet(12, 96, 320, 3, 7, 5), new GameData$MapPuppet(14, 176, 368, 3, 1, 6), new GameData$MapPuppet(7, 448, 304, 0, 1, 7), new GameData$MapPuppet(8, 448, 368, 3, 1, 8), new GameData$MapPuppet(7, 400, 112, 3, 1, 9), new GameData$MapPuppet(7, 176, 96, 0, 0, 10), new GameData$MapPuppet(7, 160, 240, 2, 0, 11), new GameData$MapPuppet(14, 400, 256, 2, 0, 12), new GameData$MapPuppet(6, 496, 160, 3, 0, 65538), new GameData$MapPuppet(18, 448, 240, 1, 0, 14), new GameData$MapPuppet(13, 400, 448, 0, 1, 15), new GameData$MapPuppet(8, 480, 512, 3, 1, 16), new GameData$MapPuppet(17, 272, 304, 0, 0, 17), new GameData$MapPuppet(6, 280, 560, 3, 0, 18), new GameData$MapPuppet(7, 96, 512, 0, 0, 65537) };
		events9 = new GameData$PosEvent[] { new GameData$PosEvent(208, 80, 28, 17, false), new GameData$PosEvent(112, 464, 26, 18, false), new GameData$PosEvent(448, 448, 28, 19, false), new GameData$PosEvent(96, 240, 68, 16, false), new GameData$PosEvent(384, 112, 66, 16, false), new GameData$PosEvent(384, 128, 66, 16, false), new GameData$PosEvent(176, 112, 72, 16, false), new GameData$PosEvent(144, 240, 66, 16, false), new GameData$PosEvent(384, 256, 66, 16, false), new GameData$PosEvent(496, 176, 72, 16, false), new GameData$PosEvent(464, 240, 68, 16, false), new GameData$PosEvent(400, 464, 72, 16, false), new GameData$PosEvent(416, 464, 72, 16, false), new GameData$PosEvent(464, 512, 66, 16, false), new GameData$PosEvent(464, 528, 66, 16, false), new GameData$PosEvent(464, 544, 66, 16, false), new GameData$PosEvent(272, 544, 65, 16, false), new GameData$PosEvent(288, 544, 65, 16, false) };
		doors9 = new GameData$Door[] { new GameData$Door(0, 464, 192, 1), new GameData$Door(0, 112, 400, 2), new GameData$Door(0, 176, 464, 3), new GameData$Door(0, 272, 448, 4), new GameData$Door(0, 288, 448, 5) };
		links10 = new GameData$MapLink[] { new GameData$MapLink(112, 128, 9, 80, 80, 0) };
		puppets10 = new GameData$MapPuppet[] { new GameData$MapPuppet(12, 112, 80, 0, 0, 0) };
		events10 = new GameData$PosEvent[] { new GameData$PosEvent(112, 96, 72, 16, false) };
		links11 = new GameData$MapLink[] { new GameData$MapLink(112, 112, 9, 496, 80, 0), new GameData$MapLink(160, 112, -2, 528, 80, 0) };
		puppets11 = new GameData$MapPuppet[] { new GameData$MapPuppet(5, 128, 96, 0, 0, 0) };
		links12 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 456, 1496, 0) };
		puppets12 = new GameData$MapPuppet[] { new GameData$MapPuppet(15, 176, 208, 2, 16, 65537) };
		events12 = new GameData$PosEvent[] { new GameData$PosEvent(384, 288, 143, 23, true) };
		links13 = new GameData$MapLink[] { new GameData$MapLink(128, 112, 0, 1360, 88, 0), new GameData$MapLink(128, 64, 14, 112, 176, 3) };
		links14 = new GameData$MapLink[] { new GameData$MapLink(112, 176, 13, 128, 64, 0) };
		puppets14 = new GameData$MapPuppet[] { new GameData$MapPuppet(6, 96, 112, 0, 0, 65537) };
		boxes14 = new GameData$TreasureBox[] { new GameData$TreasureBox(96, 80, 12) };
		links15 = new GameData$MapLink[] { new GameData$MapLink(128, 144, 0, 1792, 1816, 0), new GameData$MapLink(128, 64, 16, 176, 192, 3) };
		links16 = new GameData$MapLink[] { new GameData$MapLink(176, 192, 15, 128, 64, 0) };
		puppets16 = new GameData$MapPuppet[] { new GameData$MapPuppet(6, 112, 144, 0, 0, 65537) };
		boxes16 = new GameData$TreasureBox[] { new GameData$TreasureBox(112, 96, 14) };
		links17 = new GameData$MapLink[] { new GameData$MapLink(64, 64, 0, 512, 264, 0), new GameData$MapLink(368, 368, 18, 320, 352, 0) };
		links18 = new GameData$MapLink[] { new GameData$MapLink(320, 352, 17, 368, 368, 0) };
		events18 = new GameData$PosEvent[] { new GameData$PosEvent(336, 96, 8, 65536, false), new GameData$PosEvent(352, 96, 8, 65536, false) };
		links19 = new GameData$MapLink[] { new GameData$MapLink(320, 240, 0, 528, 976, 0), new GameData$MapLink(112, 80, 20, 64, 64, 0), new GameData$MapLink(112, 544, 20, 64, 512, 0), new GameData$MapLink(624, 640, 20, 576, 672, 0) };
		boxes19 = new GameData$TreasureBox[] { new GameData$TreasureBox(320, 512, 15) };
		doors19 = new GameData$Door[] { new GameData$Door(1, 64, 576, 1), new GameData$Door(2, 80, 576, 1), new GameData$Door(3, 64, 592, 1), new GameData$Door(4, 80, 592, 1) };
		links20 = new GameData$MapLink[] { new GameData$MapLink(64, 64, 19, 112, 80, 0), new GameData$MapLink(64, 512, 19, 112, 544, 0), new GameData$MapLink(576, 672, 19, 624, 640, 0) };
		boxes20 = new GameData$TreasureBox[] { new GameData$TreasureBox(384, 80, 16), new GameData$TreasureBox(528, 80, 17), new GameData$TreasureBox(368, 368, 18), new GameData$TreasureBox(592, 352, 19), new GameData$TreasureBox(352, 576, 20), new GameData$TreasureBox(352, 592, 21) };
		links21 = new GameData$MapLink[] { new GameData$MapLink(32, 32, 0, 1728, 768, 0), new GameData$MapLink(32, 960, 0, 1728, 856, 0) };
		puppets21 = new GameData$MapPuppet[] { new GameData$MapPuppet(1, 176, 624, 1, 0, 65537), new GameData$MapPuppet(22, 200, 688, 0, 0, 65538) };
		doors21 = new GameData$Door[] { new GameData$Door(1, 96, 672, 1), new GameData$Door(2, 112, 672, 1), new GameData$Door(3, 96, 688, 1), new GameData$Door(4, 112, 688, 1) };
		links22 = new GameData$MapLink[] { new GameData$MapLink(256, 432, 7, 400, 48, 0), new GameData$MapLink(112, 640, 23, 384, 128, 0) };
		boxes22 = new GameData$TreasureBox[] { new GameData$TreasureBox(432, 80, 22), new GameData$TreasureBox(448, 80, 23), new GameData$TreasureBox(464, 80, 24) };
		doors22 = new GameData$Door[] { new GameData$Door(1, 608, 608, 3), new GameData$Door(2, 624, 608, 3), new GameData$Door(3, 608, 624, 3), new GameData$Door(4, 624, 624, 3) };
		links23 = new GameData$MapLink[] { new GameData$MapLink(384, 128, 22, 112, 640, 0), new GameData$MapLink(64, 96, 24, 512, 112, 0), new GameData$MapLink(432, 96, 24, 656, 112, 0), new GameData$MapLink(64, 400, 24, 128, 608, 0), new GameData$MapLink(432, 400, 24, 640, 480, 0), new GameData$MapLink(192, 256, 24, 256, 416, 0) };
		links24 = new GameData$MapLink[] { new GameData$MapLink(512, 112, 23, 64, 96, 0), new GameData$MapLink(656, 112, 23, 432, 96, 0), new GameData$MapLink(128, 608, 23, 64, 400, 0), new GameData$MapLink(640, 480, 23, 432, 400, 0), new GameData$MapLink(256, 416, 23, 192, 256, 0), new GameData$MapLink(352, 224, 25, 64, 192, 0), new GameData$MapLink(400, 352, 25, 224, 192, 0) };
		boxes24 = new GameData$TreasureBox[] { new GameData$TreasureBox(80, 80, 25), new GameData$TreasureBox(496, 288, 26) };
		links25 = new GameData$MapLink[] { new GameData$MapLink(64, 192, 24, 352, 224, 0), new GameData$MapLink(224, 192, 24, 400, 352, 0) };
		links26 = new GameData$MapLink[] { new GameData$MapLink(240, 64, 27, 336, 48, 0), new GameData$MapLink(224, 464, 0, 856, 832, 0), new GameData$MapLink(232, 464, 0, 856, 832, 0), new GameData$MapLink(240, 464, 0, 856, 832, 0), new GameData$MapLink(128, 352, 27, 176, 544, 0), new GameData$MapLink(352, 352, 27, 496, 544, 0) };
		events26 = new GameData$PosEvent[] { new GameData$PosEvent(240, 112, 8, 65536, false), new GameData$PosEvent(240, 64, 271, 1, true) };
		doors26 = new GameData$Door[] { new GameData$Door(5, 112, 208, 1), new GameData$Door(6, 128, 208, 1), new GameData$Door(7, 112, 224, 1), new GameData$Door(8, 128, 224, 1), new GameData$Door(5, 336, 208, 2), new GameData$Door(6, 352, 208, 2), new GameData$Door(7, 336, 224, 2), new GameData$Door(8, 352, 224, 2) };
		links27 = new GameData$MapLink[] { new GameData$MapLink(176, 544, 26, 128, 352, 0), new GameData$MapLink(496, 544, 26, 352, 352, 0), new GameData$MapLink(336, 48, 26, 240, 64, 0), new GameData$MapLink(496, 640, 28, 256, 528, 0), new GameData$MapLink(336, 480, 28, 320, 304, 0) };
		boxes27 = new GameData$TreasureBox[] { new GameData$TreasureBox(336, 416, 27) };
		doors27 = new GameData$Door[] { new GameData$Door(1, 320, 96, 3), new GameData$Door(2, 336, 96, 3), new GameData$Door(3, 320, 112, 3), new GameData$Door(4, 336, 112, 3) };
		links28 = new GameData$MapLink[] { new GameData$MapLink(256, 528, 27, 496, 640, 0), new GameData$MapLink(320, 304, 27, 336, 480, 0), new GameData$MapLink(352, 528, 29, 256, 416, 0), new GameData$MapLink(304, 320, 29, 304, 320, 0) };
		links29 = new GameData$MapLink[] { new GameData$MapLink(256, 416, 28, 352, 528, 0), new GameData$MapLink(304, 320, 28, 304, 320, 0), new GameData$MapLink(96, 64, 30, 96, 112, 0), new GameData$MapLink(192, 176, 30, 144, 304, 0), new GameData$MapLink(368, 96, 30, 400, 32, 0) };
		boxes29 = new GameData$TreasureBox[] { new GameData$TreasureBox(80, 272, 28), new GameData$TreasureBox(96, 288, 29) };
		links30 = new GameData$MapLink[] { new GameData$MapLink(96, 112, 29, 96, 64, 0), new GameData$MapLink(144, 304, 29, 192, 176, 0), new GameData$MapLink(400, 32, 29, 368, 96, 0), new GameData$MapLink(256, 400, 31, 144, 368, 0), new GameData$MapLink(592, 144, 31, 656, 64, 0) };
		links31 = new GameData$MapLink[] { new GameData$MapLink(144, 368, 30, 256, 400, 0), new GameData$MapLink(656, 64, 30, 592, 144, 0), new GameData$MapLink(176, 64, 31, 144, 368, 0), new GameData$MapLink(384, 64, 32, 64, 192, 0) };
		links32 = new GameData$MapLink[] { new GameData$MapLink(64, 192, 31, 384, 64, 0), new GameData$MapLink(400, 192, 33, 192, 576, 0) };
		links33 = new GameData$MapLink[] { new GameData$MapLink(192, 576, 32, 400, 192, 3) };
		puppets33 = new GameData$MapPuppet[] { new GameData$MapPuppet(19, 288, 464, 0, 0, 65537), new GameData$MapPuppet(20, 288, 464, 0, 16, 65537) };
		boxes33 = new GameData$TreasureBox[] { new GameData$TreasureBox(208, 224, 30), new GameData$TreasureBox(224, 224, 31), new GameData$TreasureBox(240, 224, 32), new GameData$TreasureBox(208, 240, 33), new GameData$TreasureBox(256, 240, 34), new GameData$TreasureBox(208, 256, 35), new GameData$TreasureBox(224, 256, 36), new GameData$TreasureBox(240, 256, 37), new GameData$TreasureBox(256, 256, 38) };
		doors33 = new GameData$Door[] { new GameData$Door(15, 320, 224, 4), new GameData$Door(16, 320, 240, 4) };
		links34 = new GameData$MapLink[] { new GameData$MapLink(-1, -1, 0, 760, 760, 0) };
		puppets34 = new GameData$MapPuppet[] { new GameData$MapPuppet(2, 192, 128, 0, 0, 65537), new GameData$MapPuppet(1, 240, 160, 0, 16, 0), new GameData$MapPuppet(5, 176, 224, 1, 0, 2), new GameData$MapPuppet(5, 224, 224, 2, 0, 3), new GameData$MapPuppet(5, 176, 208, 1, 0, 4), new GameData$MapPuppet(5, 224, 208, 2, 0, 4), new GameData$MapPuppet(5, 176, 192, 1, 0, 5), new GameData$MapPuppet(5, 224, 192, 2, 0, 5), new GameData$MapPuppet(5, 176, 176, 1, 0, 4), new GameData$MapPuppet(5, 224, 176, 2, 0, 4), new GameData$MapPuppet(5, 176, 160, 1, 0, 6), new GameData$MapPuppet(5, 224, 160, 2, 0, 2), new GameData$MapPuppet(14, 112, 272, 0, 0, 7), new GameData$MapPuppet(5, 272, 336, 4, 0, 8), new GameData$MapPuppet(6, 352, 432, 2, 0, 9), new GameData$MapPuppet(7, 112, 384, 1, 33, 10), new GameData$MapPuppet(11, 80, 352, 0, 33, 11) };
		// Map 34 repeats much of map 1: events34 matches the first four entries of events1, and
		// boxes34 equals boxes1 entry for entry.
		events34 = new GameData$PosEvent[] { new GameData$PosEvent(320, 288, 42, 1, false), new GameData$PosEvent(336, 288, 40, 2, false), new GameData$PosEvent(352, 288, 40, 3, false), new GameData$PosEvent(336, 432, 66, 16, false) };
		boxes34 = new GameData$TreasureBox[] { new GameData$TreasureBox(32, 208, 4), new GameData$TreasureBox(48, 224, 5), new GameData$TreasureBox(32, 240, 6), new GameData$TreasureBox(48, 256, 7) };
		doors34 = new GameData$Door[] { new GameData$Door(0, 320, 112, 2), new GameData$Door(0, 96, 240, 3) };
		// Each call replaces slot mapId with a new table. Maps given null lists get counts of 0,
		// and callers use those counts as loop bounds.
		setMapData(0, links0, null, events0, null, null);
		setMapData(1, links1, puppets1, events1, boxes1, doors1);
		setMapData(2, links2, puppets2, null, null, null);
		setMapData(3, links3, puppets3, null, boxes3, doors3);
		setMapData(4, links4, puppets4, events4, boxes4, null);
		setMapData(5, links5, puppets5, events5, null, doors5);
		setMapData(6, links6, puppets6, events6, boxes6, doors6);
		setMapData(7, links7, puppets7, events7, boxes7, doors7);
		setMapData(8, links8, puppets8, events8, null, doors8);
		setMapData(9, links9, puppets9, events9, null, doors9);
		setMapData(10, links10, puppets10, events10, null, null);
		setMapData(11, links11, puppets11, null, null, null);
		setMapData(12, links12, puppets12, events12, null, null);
		setMapData(13, links13, null, null, null, null);
		setMapData(14, links14, puppets14, null, boxes14, null);
		setMapData(15, links15, null, null, null, null);
		setMapData(16, links16, puppets16, null, boxes16, null);
		setMapData(17, links17, null, null, null, null);
		setMapData(18, links18, null, events18, null, null);
		setMapData(19, links19, null, null, boxes19, doors19);
		setMapData(20, links20, null, null, boxes20, null);
		setMapData(21, links21, puppets21, null, null, doors21);
		setMapData(22, links22, null, null, boxes22, doors22);
		setMapData(23, links23, null, null, null, null);
		setMapData(24, links24, null, null, boxes24, null);
		setMapData(25, links25, null, null, null, null);
		setMapData(26, links26, null, events26, null, doors26);
		setMapData(27, links27, null, null, boxes27, doors27);
		setMapData(28, links28, null, null, null, null);
		setMapData(29, links29, null, null, boxes29, null);
		setMapData(30, links30, null, null, null, null);
		setMapData(31, links31, null, null, null, null);
		setMapData(32, links32, null, null, null, null);
		setMapData(33, links33, puppets33, null, boxes33, doors33);
		setMapData(34, links34, puppets34, events34, boxes34, doors1);
		dataLoaded = false;
		// Reads event.bin now. It resets readPos to 0 itself, so it does not depend on any earlier
		// parse.
		this.loadEvents();
		(this.doorImage = SLImage.loadWithFlags(APP.getResData().getFile("door&box.png"), 4)).setNearestMag(true);
		// The only flag set during construction; the other 39 keep Java's default of false.
		this.eventFlags[23] = true;
		// These aliases must follow loadEvents, because that call creates new arrays; set any
		// earlier, these fields would stay null.
		this.eventTable = this.events = this.returnPoint = this.eventData;
		this.systemEventTable = this.deathEvent = this.eventChunks;
	}

	/* The names the screens read the tables under. */
	public static final GameData$MapTable[] mapInfo = mapTables, mapTable = mapTables, mapAttributes = mapTables;
	/**
	 * Static initializers run in textual order, so these aliases take their values after the
	 * static block has filled the tables; placed above it, they would copy null. They share the
	 * arrays rather than copying them.
	 */
	public static final GameData$ItemTable[] items = itemTable;
	public static final GameData$JumonTable[] spellTable = jumonTable, spells = jumonTable;
	public static final GameData$MonsterTable[] monsters = monsterTable;
	public static final String[] soundNames = soundFiles, sheetNames = mapImages, backgroundFiles = spriteImages;
	public static final String[] effectFiles = effectImages, imageTable = effectImages, monsterFiles = monsterImages;
	public static final String[] puppetImages = sdImages, spriteTable = sdImages;
	public static final int[][] soundChannelTable = dirTable, directionChecks = dirOrder, hitPatterns = dirOrder;
	public static final int[][] checkOffsets = dirOffsets, hitOffsets = dirOffsets, zoneMonsters = shopTable, actionWeights = statTable;
	public static final int[] terrainRates = speedTable, zoneLevels = sortOrder, regionLevels = sortOrder;
	public static final int[] fieldZones = levelTable, dungeonZones = iconTable;
	public static final int[][] eventItems = eventInfo;
	/**
	 * Instance aliases assigned in the constructor; they refer to the same arrays as mapData,
	 * eventFlags and the other flag and record arrays.
	 */
	public GameData$MapDataTable[] maps, areas;
	public boolean[] flags, switches, storyFlags, chestFlags, mapFlags, itemFlags, hiddenItemFlags, eventItemFlags, specialFlags, doorFlags;
	public GameData$ItemTable2[] itemTexts, itemInfos;
	public GameData$JumonTable2[] spellTexts;
	public GameData$MonsterTable2[] monsterNames;
	/**
	 * Assigned eventData right after loadEvents in the constructor.
	 */
	public short[][][][] eventTable, events, returnPoint;
	public short[][][] systemEventTable, deathEvent;
	/* Settings kept with the save: message speed, pad layout and size, current slot, story. */
	public int messageSpeed, keyLayout, padSize, currentSlot, storyState, storyStage, progress, startType, startPhase;

	/* The string tables by their use, set once string.bin is read. */
	public String[][] messages, closingLines, castLines;
	/**
	 * These five stay null until ensureStrings points them at titles, subtitles, labels,
	 * labelGroups and tagGroups.
	 */
	public String[] itemMessages, spellMessages;

	/**
	 * Parses string.bin if needed and returns itemStrings, the seventh item in the file.
	 */
	public String[][] getCommonText() {
		this.ensureStrings();
		return this.itemStrings;
	}

	/**
	 * Parses string.bin if needed and returns nameStrings, the fifth item in the file.
	 */
	public String[][] getExpFormat() {
		this.ensureStrings();
		return this.nameStrings;
	}

	/** Doors close again when the map changes. */
	public void onMapChanged() {
		// Clears every door flag, because refresh resets the whole doorOpened array.
		this.refresh();
	}

	/** Map and Window test doors by this name. */
	public boolean hitTest(final GameData$Door door, final int xPos, final int yPos) {
		// Delegates to isDoorAt. The result is false for opened doors or flags above 256;
		// otherwise it is true within 20 pixels on both axes of the scaled door position.
		return this.isDoorAt(door, xPos, yPos);
	}

	public String[][][] getMapScripts() {
		// Gives the same result as getMapText: the three-level stringGroups, once ensureStrings
		// has run.
		return this.getMapText();
	}
	
	/**
	 * Creates a new MapDataTable for the slot and stores each list with its length, using 0 for a
	 * null list. Loops bounded by warpCount, puppetCount and the other counts then skip it. The
	 * lists themselves stay null, so callers must go by the counts.
	 */
	private void setMapData(final int mapId, final GameData$MapLink[] links, final GameData$MapPuppet[] puppets, final GameData$PosEvent[] events, final GameData$TreasureBox[] boxes, final GameData$Door[] doors) {
		(this.mapData[mapId] = new GameData$MapDataTable()).warps = links;
		this.mapData[mapId].warpCount = ((links != null) ? links.length : 0);
		this.mapData[mapId].puppets = puppets;
		this.mapData[mapId].puppetCount = ((puppets != null) ? puppets.length : 0);
		this.mapData[mapId].events = events;
		this.mapData[mapId].eventCount = ((events != null) ? events.length : 0);
		this.mapData[mapId].chests = boxes;
		this.mapData[mapId].chestCount = ((boxes != null) ? boxes.length : 0);
		this.mapData[mapId].doors = doors;
		this.mapData[mapId].doorCount = ((doors != null) ? doors.length : 0);
	}
	
	/**
	 * Builds the decimal digits of the absolute value from the least significant digit up, then
	 * left-pads with spaces to minLen, dropping the sign. The loop runs at least once, so 0 gives
	 * "0". For example, (-42, 5) gives "   42", and (1234, 2) gives "1234" because minLen only
	 * pads.
	 */
	public static String formatNumber(final int number, final int minLen) {
		final String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		int len = 0;
		String result = "";
		for (int num = SLMath.absInt(number); len == 0 || num != 0; num /= 10) {
			result = digits[num % 10] + result;
			++len;
		}
		while (len < minLen) {
			result = " " + result;
			++len;
		}
		return result;
	}
	
	/**
	 * Probes up to nine points around (xPos, yPos) in the order dirOrder[charIdx] gives. It
	 * returns the step index of the first point inside the 10 by 10 box that starts at the door's
	 * scaled position, or -1. For example, a door at (320, 112) scales to (400, 140). With charIdx
	 * 0 at (390, 140), offsets 12, 9, 10 and 6 miss, then offset 7, (20, 10), gives (10, 10),
	 * which is inside, so the result is 4.
	 */
	public int getDoorPriority(final GameData$Door door, final int xPos, final int yPos, final int charIdx) {
		final int result = -1;
		if (this.doorOpened[door.id] || door.flags > 256) {
			return result;
		}
		for (int j = 0; j < 9; ++j) {
			final int nx = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][j]][0] + xPos - door.x * 1.25f);
			final int ny = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][j]][1] + yPos - door.y * 1.25f);
			if (nx == 0 && ny == 0) {
				return j;
			}
			if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10) {
				return j;
			}
		}
		return result;
	}
	
	/**
	 * Works like getDoorPriority but starts at step 1, so the zero-offset probe never counts. An
	 * opened box still reports a hit, so results 1 to 8 mean a closed box and 14 to 21 an opened
	 * one.
	 */
	public int getChestPriority(final GameData$TreasureBox box, final int xPos, final int yPos, final int charIdx) {
		final int result = -1;
		for (int i = 1; i < 9; ++i) {
			final int nx = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][i]][0] + xPos - box.x * 1.25f);
			final int ny = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][i]][1] + yPos - box.y * 1.25f);
			if (nx < 0 || nx > 10 || ny < 0 || ny > 10) {
				continue;
			} else {
				int v = i;
				// opened boxes report their direction shifted by 13
				if (this.boxOpened[box.id]) {
					v += 13;
				}
				return v;
			}
		}
		return result;
	}
	
	/**
	 * Returns one line of dialogStrings, the fourth item in string.bin. The indexes are not
	 * checked; an index equal to a block's line count lands on the trailing null slot and returns
	 * null.
	 */
	public String getText(final int block, final int index) {
		this.ensureStrings();
		return this.dialogStrings[block][index];
	}
	
	@Override
	public void release() {
		if (this.doorImage != null) {
			SLFunc.discard(this.doorImage);
			this.doorImage = null;
		}
	}
	
	/**
	 * Writes game.message.speakerType: the frameIndexes value for types 0 to 23, or -1 otherwise.
	 * It needs game to be set.
	 */
	public void setFrameIndex(final int puppetType) {
		final int v = (puppetType >= 0 && puppetType < 24) ? frameIndexes[puppetType] : -1;
		this.game.message.speakerType = v;
	}
	
	/**
	 * Must run before any method that reaches game, such as drawDoor, talkTo, runEvent or
	 * openChest.
	 */
	public void setGame(final Dq1 game) {
		this.game = game;
	}
	
	/**
	 * Skips opened doors and picks a 20 by 20 cell from doorImage. The frame is the low byte of
	 * flags plus 2, the source x is (frame & 0xF) * 20, and the source y is frame & 0xF0. Flags 0
	 * give frame 2 at (40, 0); flags 265 give frame 11 at (220, 0); flags 15 give frame 17 at (20,
	 * 16). The cell is drawn at the door position times 1.25 plus the map camera offset.
	 */
	public void drawDoor(final GameData$Door door) {
		if (this.doorOpened[door.id]) {
			return;
		}
		final int frm = (door.flags & 0xFF) + 2;
		SLRender3D.drawBitmapRect(this.doorImage, door.x * 1.25f + this.game.map.camX, door.y * 1.25f + this.game.map.camY, (frm & 0xF) * 20.0f, frm & 0xF0, 20.0f, 20.0f);
	}
	
	/**
	 * Plays sound 32 and turns playerPuppet from player.direction (1 to 2, 2 to 1, 0 to 3, 3 to
	 * 0), unless it already holds 4. It then sets the speaker type from the puppet's image type.
	 * Bits 16 to 19 of puppet.type choose the action: 0 starts talk text and 1 runs a script, each
	 * numbered by the low 16 bits. For example, type 65537 is 0x10001, so script 1 runs on the
	 * current map; any other high value starts nothing.
	 */
	public void talkTo(final GameData$MapPuppet puppet, final Player player, final Puppet playerPuppet) {
		APP.getSound().play(32, 5);
		if (playerPuppet.direction != 4) {
			if (player.direction == 1) {
				playerPuppet.direction = 2;
			} else if (player.direction == 2) {
				playerPuppet.direction = 1;
			} else if (player.direction == 0) {
				playerPuppet.direction = 3;
			} else if (player.direction == 3) {
				playerPuppet.direction = 0;
			}
		}
		this.setFrameIndex(puppet.imageType);
		if ((puppet.type & 0xF0000) == 0x0) {
			this.game.message.talkMode = true;
			// stringGroups is read from the field rather than through getMapText, so
			// ensureStrings must already have run or this passes null.
			this.game.message.startTalk(this.game.gameData.stringGroups, this.game.map.mapId, puppet.type & 0xFFFF, 0, false);
		} else if ((puppet.type & 0xF0000) == 0x10000) {
			this.game.script.run(this.eventData, this.game.map.mapId, puppet.type & 0xFFFF, 0);
		}
	}
	
	/**
	 * Dispatches on the flag bits. Without 0x10 and 0x20, bit 0x80 gives a one-time item from
	 * eventInfo, and any other event runs script event.id, or talk text event.id & 0xFFFF once the
	 * id reaches 65536. With 0x10 or 0x20, the event pays gold or an item from eventInfo once.
	 * Every path ends by refreshing both windows, and the reward paths mark eventDone and set
	 * saveNeeded even when nothing was given.
	 */
	public void runEvent(final GameData$PosEvent event) {
		APP.getSound().play(32, 5);
		// The result code for the 0x80 path. It stays 2 when the party has no room, becomes 1 when
		// the item is added, and 0 on a repeat visit; startMessage receives it with block 0.
		int value = 2;
		if ((event.flags & 0x20) == 0x0 && (event.flags & 0x10) == 0x0) {
			if ((event.flags & 0x80) != 0x0) {
				if (!this.game.gameData.eventDone[event.id]) {
					this.game.message.setText(0, this.game.gameData.itemData[eventInfo[event.id][1]].name);
					if (this.game.party.hasItemSpace(eventInfo[event.id][1])) {
						this.game.party.addItem(eventInfo[event.id][1]);
						value = 1;
					} else {
						// When there is no room, the item is not added and the event id is
						// recorded in pickup.sourceId.
						this.game.pickup.sourceId = event.id;
					}
				} else {
					value = 0;
				}
				this.game.message.startMessage(this.game.gameData.menuStrings, 0, value, false);
				this.game.gameData.eventDone[event.id] = true;
				this.game.saveNeeded = true;
			} else {
				this.game.message.speakerType = -1;
				// Ids below 65536 are script numbers. From 65536 up, the low 16 bits pick talk
				// text, so 65536 selects entry 0.
				if (event.id < 65536) {
					this.game.script.run(this.eventData, this.game.map.mapId, event.id, 0);
				} else {
					this.game.message.talkMode = true;
					this.game.message.startTalk(this.game.gameData.stringGroups, this.game.map.mapId, event.id & 0xFFFF, 0, false);
				}
			}
		} else {
			// Codes on this path: 1 for gold, 2 for an item added, 3 for no room, and 0 for
			// nothing or already collected.
			if (!this.game.gameData.eventDone[event.id]) {
				if (eventInfo[event.id][0] != 0) {
					int xp = eventInfo[event.id][0];
					// Only the 117 amount gets a random bonus, SLFunc.nextRandom(8); it yields 117
					// to 124 if that call returns 0 to 7. eventInfo row 13 holds this amount.
					if (xp == 117) {
						xp += SLFunc.nextRandom(8);
					}
					this.game.message.setValue(0, xp);
					this.game.party.addGold(xp);
					value = 1;
				} else if (eventInfo[event.id][1] != -1) {
					this.game.message.setText(0, this.game.gameData.itemData[eventInfo[event.id][1]].name);
					if (this.game.party.hasItemSpace(eventInfo[event.id][1])) {
						this.game.party.addItem(eventInfo[event.id][1]);
						value = 2;
					} else {
						this.game.pickup.sourceId = event.id;
						value = 3;
					}
				} else {
					value = 0;
				}
			} else {
				value = 0;
			}
			// Uses message block 3 when only 0x10 is set and block 2 whenever 0x20 is set.
			this.game.message.startMessage(this.game.gameData.menuStrings, ((event.flags & 0x20) == 0x0) ? 3 : 2, value, false);
			this.game.gameData.eventDone[event.id] = true;
			this.game.saveNeeded = true;
		}
		// This refresh runs on every path, scripts and talk included.
		this.game.statusWindow.refresh();
		this.game.subWindow.refresh();
	}
	
	/**
	 * Draws only opened boxes, using the cell at (20, 0) of the door sheet at the box position
	 * times 1.25 plus the camera offset. A closed box draws nothing here.
	 */
	public void drawChest(final GameData$TreasureBox box) { final int i0 = (int) this.game.map.camX; final int j0 = (int) this.game.map.camY; if (this.boxOpened[box.id]) { SLRender3D.drawBitmapRect(this.doorImage, box.x * 1.25f + this.game.map.camX, box.y * 1.25f + this.game.map.camY, 20.0f, 0.0f, 20.0f, 20.0f); } }
	
	/**
	 * Reads a one-byte count, then one name string per monster into monsterData from index 0.
	 * Inside ensureStrings it runs after readJumons and moves the shared cursor.
	 */
	public void readMonsters(final byte[] data) {
		final int count = data[this.readPos++];
		for (int i = 0; i < count; ++i) {
			this.monsterData[i] = new GameData$MonsterTable2();
			this.monsterData[i].name = this.readString(data);
		}
	}
	
	/**
	 * True when both differences between (xPos, yPos) and the door position times 1.25 lie
	 * strictly between -20 and 20. For example, a door at (320, 112) scales to (400, 140), so x
	 * from 381 to 419 and y from 121 to 159 hit. Opened doors and flags above 256 never hit.
	 */
	public boolean isDoorAt(final GameData$Door door, final int xPos, final int yPos) {
		boolean result = false;
		if (this.doorOpened[door.id] || door.flags > 256) {
			return false;
		}
		final int posx = (int) (xPos - door.x * 1.25f);
		final int posy = (int) (yPos - door.y * 1.25f);
		if (posx > -20.0f && posx < 20.0f && posy > -20.0f && posy < 20.0f) {
			result = true;
		}
		return result;
	}
	
	/**
	 * First checks the facing: dir 0 to 3 must match bit 1, 2, 4 or 8 in the low nibble of flags,
	 * and any other dir falls outside alignFlags and throws. Events with 0x80 or 0x100 then need
	 * an exact match of the scaled position and parity 0; the rest use the same open 20-pixel
	 * window as isDoorAt. For example, flags 0x85 allow dir 0 and dir 2 only.
	 */
	public boolean isEventAt(final GameData$PosEvent event, final int dir, final int xPos, final int yPos, final int parity) {
		boolean result = false;
		final int alignment = event.flags & 0xF;
		final int[] alignFlags = { 1, 2, 4, 8 };
		if ((alignFlags[dir] & alignment) == 0x0) {
			return false;
		}
		if ((event.flags & 0x80) != 0x0 || (event.flags & 0x100) != 0x0) {
			if (parity == 0) {
				final int ex = (int) (event.x * 1.25f);
				final int ey = (int) (event.y * 1.25f);
				if (ex == xPos && ey == yPos) {
					result = true;
				}
			}
		} else {
			final int offsetX = (int) (xPos - event.x * 1.25f);
			final int offsetY = (int) (yPos - event.y * 1.25f);
			if (offsetX > -20 && offsetX < 20 && offsetY > -20 && offsetY < 20) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Uses the same open 20-pixel window as isDoorAt but has no opened check, so opened boxes
	 * still hit.
	 */
	public boolean isChestAt(final GameData$TreasureBox box, final int xPos, final int yPos) {
		final int posx = (int) (xPos - box.x * 1.25f);
		final int posy = (int) (yPos - box.y * 1.25f);
		return posx > -20.0f && posx < 20.0f && posy > -20.0f && posy < 20.0f;
	}
	
	/**
	 * Events with 0x80 or 0x100 return 0 only when the scaled position equals (xPos, yPos) and
	 * parity is 0, with no probing and no facing check, unlike isEventAt. Other events walk
	 * dirOrder[charIdx] as getDoorPriority does, except that step 0 needs an exact zero difference
	 * rather than the 10 by 10 box.
	 */
	public int getEventPriority(final GameData$PosEvent event, final int charIdx, final int xPos, final int yPos, final int parity) {
		int result = -1;
		if ((event.flags & 0x80) != 0x0 || (event.flags & 0x100) != 0x0) {
			if (parity == 0) {
				final int ex = (int) (event.x * 1.25f);
				final int ey = (int) (event.y * 1.25f);
				if (ex == xPos && ey == yPos) {
					result = 0;
				}
			}
			return result;
		}
		for (int i = 0; i < 9; ++i) {
			final int nx = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][i]][0] + xPos - event.x * 1.25f);
			final int ny = (int) (GameData.dirOffsets[GameData.dirOrder[charIdx][i]][1] + yPos - event.y * 1.25f);
			if ((i != 0) ? (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10) : (nx == 0 && ny == 0)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns a line of nameStrings, the fifth item in string.bin, with the same unchecked
	 * indexing as getText.
	 */
	public String getMessage(final int block, final int index) {
		this.ensureStrings();
		return this.nameStrings[block][index];
	}
	
	/**
	 * Plays sound 49 and marks the door only the first time; later calls do nothing until refresh
	 * clears the flags.
	 */
	public void openDoor(final GameData$Door door) {
		if (!this.doorOpened[door.id]) {
			this.game.sound.play(49, 5);
			this.doorOpened[door.id] = true;
		}
	}
	
	/**
	 * Result codes for startMessage block 1 are 0 for an empty box, 1 for already opened, 2 for
	 * gold, 3 for an item added and 4 for no room; items 7, 27, 28, 29 and 32 add 2, giving 5 or
	 * 6. On every path the box is marked opened and saveNeeded is set, including the no-room path,
	 * where pickup keeps sourceId and itemId.
	 */
	public void openChest(final GameData$TreasureBox box) {
		if (!this.boxOpened[box.id]) {
			this.game.sound.play(27, 4);
		}
		int value = GameData.treasureInfo[box.id][0];
		int result;
		if (this.boxOpened[box.id]) {
			result = 1;
		} else if (value != 0) {
			// Some gold amounts get a random bonus: 530 and 417 add nextRandom(8), 335 adds
			// nextRandom(16), and 500 adds nextRandom(4). Other amounts, such as 120 or 630, are
			// paid exactly.
			if (value == 530 || value == 417) {
				value += SLFunc.nextRandom(8);
			} else if (value == 335) {
				value += SLFunc.nextRandom(16);
			} else if (value == 500) {
				value += SLFunc.nextRandom(4);
			}
			this.game.message.setValue(0, value);
			this.game.party.addGold(value);
			result = 2;
		} else if (GameData.treasureInfo[box.id][1] != -1) {
			this.game.pickup.sourceId = box.id;
			this.game.pickup.itemId = GameData.treasureInfo[box.id][1];
			// Box 17 normally holds item 19. While eventFlags[26] is false, it switches to item 34
			// when nextRandom(65536) is below 4096, a 1-in-16 chance if that call is uniform over
			// 0 to 65535.
			if (box.id == 17 && !this.eventFlags[26] && SLFunc.nextRandom(65536) < 4096) {
				this.game.pickup.itemId = 34;
			}
			// Item names exist only after ensureStrings. This line reads itemData directly, and
			// the startMessage call below reads menuStrings directly.
			this.game.message.setText(0, this.game.gameData.itemData[this.game.pickup.itemId].name);
			if (this.game.party.hasItemSpace(this.game.pickup.itemId)) {
				this.game.party.addItem(this.game.pickup.itemId);
				result = 3;
			} else {
				result = 4;
			}
			if (this.game.pickup.itemId == 29 || this.game.pickup.itemId == 28 || this.game.pickup.itemId == 32 || this.game.pickup.itemId == 27 || this.game.pickup.itemId == 7) {
				result += 2;
			}
		} else {
			result = 0;
		}
		this.game.message.startMessage(this.game.gameData.menuStrings, 1, result, false);
		this.boxOpened[box.id] = true;
		this.game.saveNeeded = true;
		this.game.statusWindow.refresh();
		this.game.subWindow.refresh();
	}
	
	/**
	 * Reads a one-byte count. Each record starts with a byte that is skipped, followed by a name
	 * and three description strings. Slots start at 0, unlike readItems.
	 */
	public void readJumons(final byte[] data) {
		final int count = data[this.readPos++];
		for (int i = 0; i < count; ++i) {
			// skip the record's leading byte
			this.readPos++;
			this.jumonData[i] = new GameData$JumonTable2();
			this.jumonData[i].name = this.readString(data);
			this.jumonData[i].descriptions[0] = this.readString(data);
			this.jumonData[i].descriptions[1] = this.readString(data);
			this.jumonData[i].descriptions[2] = this.readString(data);
		}
	}
	
	/**
	 * Parses string.bin on the first call and returns the three-level map text table.
	 */
	public String[][][] getMapText() {
		this.ensureStrings();
		return this.stringGroups;
	}
	
	public String getItemString(final int block, final int index) {
		this.ensureStrings();
		return this.itemStrings[block][index];
	}
	
	/**
	 * Slot 0 gets an empty record with no strings, and records from the file go into slots 1 to
	 * count, so the item ids in treasureInfo and eventInfo index directly. Each record skips one
	 * leading byte, then reads a name, a caption and three descriptions. The file's count must be
	 * at most 40 to fit the 41 slots.
	 */
	public void readItems(final byte[] data) {
		final int count = data[this.readPos++];
		this.itemData[0] = new GameData$ItemTable2();
		for (int i = 1; i < count + 1; ++i) {
			// skip the record's leading byte
			this.readPos++;
			this.itemData[i] = new GameData$ItemTable2();
			this.itemData[i].name = this.readString(data);
			this.itemData[i].caption = this.readString(data);
			this.itemData[i].descriptions[0] = this.readString(data);
			this.itemData[i].descriptions[1] = this.readString(data);
			this.itemData[i].descriptions[2] = this.readString(data);
		}
	}
	
	/**
	 * Returns menuStrings, the third item in string.bin, which runEvent and openChest show by
	 * block and code.
	 */
	public String[][] getNothingScript() {
		this.ensureStrings();
		return this.menuStrings;
	}
	
	/**
	 * Clears every slot of doorOpened; onMapChanged calls it.
	 */
	public void refresh() {
		for (int i = 0; i < this.doorOpened.length; ++i) {
			this.doorOpened[i] = false;
		}
	}
	
	/**
	 * Reads a one-byte group count, then that many string tables, and appends a null slot for
	 * readers to stop at. Three groups give an array of length 4 with result[3] null.
	 */
	public String[][][] readStringGroups(final byte[] data) {
		final int count = data[this.readPos++];
		final String[][][] result = new String[count + 1][][];
		int i;
		for (i = 0; i < count; ++i) {
			result[i] = this.readStringTable(data);
		}
		result[i] = null;
		return result;
	}
	
	/**
	 * The reads must stay in this exact order, because each one starts where the last stopped on
	 * the shared cursor; moving or dropping one misreads every later table. readPos is reset
	 * because loadEvents left it at the end of event.bin. The flag is set before parsing, so later
	 * calls never parse again.
	 */
	public void ensureStrings() {
		if (!this.dataLoaded) {
			this.dataLoaded = true;
			this.readPos = 0;
			final byte[] bytes = APP.getResData().getFile("string.bin").getBytes();
			this.strings = this.readStringArray(bytes);
			this.stringGroups = this.readStringGroups(bytes);
			this.menuStrings = this.readStringTable(bytes);
			this.dialogStrings = this.readStringTable(bytes);
			this.nameStrings = this.readStringTable(bytes);
			this.titles = this.readStringTable(bytes);
			this.itemStrings = this.readStringTable(bytes);
			this.subtitles = this.readStringArray(bytes);
			this.labels = this.readStringArray(bytes);
			this.readItems(bytes);
			this.readJumons(bytes);
			this.readMonsters(bytes);
			this.labelGroups = this.readStringTable(bytes);
			this.tags = this.readStringArray(bytes);
			this.tagGroups = this.readStringTable(bytes);
			// The aliases named by use are set last, after the tables they point to exist.
			this.messages = this.titles;
			this.itemMessages = this.subtitles;
			this.spellMessages = this.labels;
			this.closingLines = this.labelGroups;
			this.castLines = this.tagGroups;
		}
	}
	
	/**
	 * Reads a one-byte count of string arrays and appends a trailing null. A count of 0 gives a
	 * one-slot array holding null.
	 */
	public String[][] readStringTable(final byte[] data) {
		final int groupCount = data[this.readPos++];
		final String[][] groups = new String[groupCount + 1][];
		int i;
		for (i = 0; i < groupCount; ++i) {
			groups[i] = this.readStringArray(data);
		}
		groups[i] = null;
		return groups;
	}
	
	/**
	 * Resets the cursor and reads event.bin as one chunk followed by the entry table; the two
	 * calls must stay in this order to match the file.
	 */
	public void loadEvents() {
		this.readPos = 0;
		final byte[] bytes = APP.getResData().getFile("event.bin").getBytes();
		this.eventChunks = this.readEventChunk(bytes);
		this.eventData = this.readEventData(bytes);
	}
	
	/**
	 * Reads a one-byte count, then that many strings, followed by a trailing null slot. Strings of
	 * length 0 are stored as null too, so a null before the last slot does not mark the end.
	 */
	public String[] readStringArray(final byte[] data) {
		final int groupCount = data[this.readPos++];
		final String[] arr = new String[groupCount + 1];
		int i;
		for (i = 0; i < groupCount; ++i) {
			arr[i] = this.readString(data);
		}
		arr[i] = null;
		return arr;
	}
	
	/**
	 * Reads a two-byte unsigned length, mapping negative Java bytes back to 0 to 255, then decodes
	 * len - 1 bytes as Shift-JIS and skips len bytes. For example, bytes 0x05, 0x00 give len 5:
	 * four text bytes and one skipped byte. Bytes 0xC8, 0x01 give 200 + 256 = 456. A length of 0
	 * returns null and advances only past the two length bytes.
	 */
	public String readString(final byte[] data) {
		final int b1 = data[this.readPos++];
		final int b2 = data[this.readPos++];
		// little-endian length that includes the terminating byte
		final int len = ((b1 < 0) ? (b1 + 256) : b1) + ((b2 < 0) ? (b2 + 256) : b2) * 256;
		String result = null;
		if (len > 0) {
			try {
				result = new String(data, this.readPos, len - 1, "Shift-JIS");
				this.readPos += len;
			} catch (UnsupportedEncodingException ex) {}
		}
		return result;
	}
	
	/**
	 * Reads a two-byte count of entries, each a chunk read by readEventChunk, and adds a trailing
	 * null.
	 */
	public short[][][][] readEventData(final byte[] data) {
		final int b1 = data[this.readPos++];
		final int b2 = data[this.readPos++];
		final int entryCount = ((b1 < 0) ? (b1 + 256) : b1) + ((b2 < 0) ? (b2 + 256) : b2) * 256;
		final short[][][][] arr = new short[entryCount + 1][][][];
		int i;
		for (i = 0; i < entryCount; ++i) {
			arr[i] = this.readEventChunk(data);
		}
		arr[i] = null;
		return arr;
	}
	
	/**
	 * Reads a two-byte count of blocks, each from readEventBlock, and adds a trailing null.
	 * loadEvents also calls it directly for the leading chunk of event.bin.
	 */
	public short[][][] readEventChunk(final byte[] data) {
		final int b1 = data[this.readPos++];
		final int b2 = data[this.readPos++];
		final int entryCount = ((b1 < 0) ? (b1 + 256) : b1) + ((b2 < 0) ? (b2 + 256) : b2) * 256;
		final short[][][] arr = new short[entryCount + 1][][];
		int i;
		for (i = 0; i < entryCount; ++i) {
			arr[i] = this.readEventBlock(data);
		}
		arr[i] = null;
		return arr;
	}
	
	/**
	 * Reads a two-byte count of short arrays, each from readShortArray, and adds a trailing null
	 * slot.
	 */
	public short[][] readEventBlock(final byte[] data) {
		final int b1 = data[this.readPos++];
		final int b2 = data[this.readPos++];
		final int entryCount = ((b1 < 0) ? (b1 + 256) : b1) + ((b2 < 0) ? (b2 + 256) : b2) * 256;
		final short[][] arr = new short[entryCount + 1][];
		int i;
		for (i = 0; i < entryCount; ++i) {
			arr[i] = this.readShortArray(data);
		}
		arr[i] = null;
		return arr;
	}
	
	/**
	 * Reads a two-byte element count, then len little-endian shorts. ByteBuffer.wrap with an
	 * offset starts the view at readPos, and the order must be set before asShortBuffer, because
	 * the short view takes the byte order in force when it is created. The wrapper leaves readPos
	 * alone, so it is advanced by 2 * len by hand. For example, len 2 with bytes 34 12 78 56 gives
	 * {0x1234, 0x5678}.
	 */
	public short[] readShortArray(final byte[] data) {
		final int b1 = data[this.readPos++];
		final int b2 = data[this.readPos++];
		final int len = ((b1 < 0) ? (b1 + 256) : b1) + ((b2 < 0) ? (b2 + 256) : b2) * 256;
		final short[] arr = new short[len];
		final ByteBuffer buf = ByteBuffer.wrap(data, this.readPos, 2 * len);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer sbuf = buf.asShortBuffer();
		sbuf.get(arr);
		this.readPos += 2 * len;
		return arr;
	}

	/** Moves the hero through a warp of the current map, as a door spell does. */
	public void jumpTo(final GameData$MapLink link) {
		final GameData$MapDataTable table = this.mapData[this.game.map.mapId];
		for (int i = 0; i < table.warpCount; ++i) {
			if (table.warps[i] == link) {
				this.game.map.warp(i, link.x, link.y);
			}
		}
	}
}
