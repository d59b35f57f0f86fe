/*
 * Reads and writes the save file dq2.dat, a 5121-byte file. openSlot loads the whole file into
 * buffer and closeSlot writes it back from offset 0. Each of the five slots is a 1024-byte block
 * starting one byte past its BLOCK_OFFSETS entry. saveGame and loadGame walk the same field order,
 * so a change to one must be mirrored in the other. Slots 3 and above also carry NPC positions
 * and, in areas of type 38, a second set of member stats, which loadParty reads from the position
 * loadGame leaves in fieldOffset. slot and fieldOffset are shared state that several readers
 * change, and the slot-menu methods near the end are thin wrappers over these.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.util.Log;

public class DataFile {
	/**
	 * Start of each slot's block. Every access adds 1 to skip the file's first byte, so slot 4
	 * spans bytes 4097 to 5120, the last byte of the 5121-byte file.
	 */
	private static final int[] BLOCK_OFFSETS = {0,1024,2048,3072,4096};
	/** One member record as saveGame writes it: name 20, level 1, hp to vitality 18, flags 1, items 2 each. */
	private static final int MEMBER_SIZE = 40 + 2 * PlayerData.SLOTS;
	
	/**
	 * Same size as the file. createSaveFile zeroes it and sets byte 0 to 56, and openSlot zeroes
	 * it when the file cannot be loaded.
	 */
	public byte[] cache = new byte[5121];
	public SLBinary buffer;
	/**
	 * Set by copy so that save writes the already edited buffer instead of serializing the running
	 * game.
	 */
	public boolean modified;
	public boolean ready;
	
	/**
	 * Slot that saveGame, loadGame and loadParty act on. Values 3 and 4 select blocks that also
	 * hold NPC and saved-stat data, and saveGame records only values below 3 as lastSlot.
	 */
	public int slot;
	/**
	 * Offset of the field being accessed, relative to the slot's block. loadGame overwrites it
	 * with an absolute buffer position for loadParty, so its meaning depends on the last method
	 * that set it.
	 */
	public int fieldOffset;
	
	public Dq2 game;
	public PlayerData player;
	public boolean[] eventFlags;
	public boolean[] itemFlags;
	public boolean[] bossFlags;
	public boolean[] mapFlags;
	/**
	 * Position as saved or loaded. saveGame refreshes these from the field and hero before writing
	 * them.
	 */
	public int areaId;
	public int posX;
	public int posY;
	public int facing;

	/**
	 * Any nonzero byte counts as true, matching writeBool's 1 and 0.
	 */
	private boolean readFlag(SLBinary binary) {
		return binary.readByte() != 0;
	}

	private boolean writeByte(SLBinary binary, int val) {
		return binary.writeByte((byte)val);
	}

	private boolean writeBool(SLBinary binary, boolean val) {
		return binary.writeByte(val ? (byte)1 : (byte)0);
	}

	private boolean writeShort(SLBinary binary, int val) {
		return binary.writeShort((short)val);
	}

	private boolean writeInt(SLBinary binary, int val) {
		return binary.writeInt(val);
	}

	public DataFile(Dq2 newGame) {
		game = newGame;
		
		player = null;
		eventFlags = null;
		itemFlags = null;
		bossFlags = null;
		mapFlags = null;
	}
	
	/**
	 * Reads the block's first byte, which saveGame sets to 56 and clearSlot zeroes, so a fresh
	 * all-zero block reports 0. It calls buffer.init afterward.
	 */
	public int isSlotUsed(int targetSlot) {
		openSlot();
		
		buffer.seek(BLOCK_OFFSETS[targetSlot] + 1 + 0);
		int marker = buffer.readByte() & 0xFF;
		buffer.init();
		
		// 56 marks a slot that holds a save
		return (marker == 56) ? 1 : 0;
	}
	
	/**
	 * Returns a member's name from any slot and puts the caller's slot back afterward. recordIndex
	 * is a party position from 0 to 2. The name is read as a 2-byte length followed by its bytes,
	 * the layout loadGame also reads.
	 */
	public String readSlotString(int targetSlot, int recordIndex) {
		openSlot();

		int previousSlot = slot;
		slot = targetSlot;

		// Record 0 starts at 15, right after the facing byte that saveGame writes; record 1 starts
		// at 75. fieldOffset stays changed after return, and loadParty seeks to it, so this must
		// not run between loadGame and loadParty.
		fieldOffset = 15 + recordIndex * MEMBER_SIZE;
		buffer.setLittleEndian();
		buffer.seek(BLOCK_OFFSETS[targetSlot] + 1 + fieldOffset);
		short length = buffer.readShort();
		String result = SLFunc.bytesToString(buffer.getBuffer(), buffer.getPosition(), length);

		slot = previousSlot;

		return result;
	}

	/**
	 * Points player and the flag arrays at game.playerData2 and game.gameData2, so later writes
	 * through them change the game's own state. It then restores default options, the start
	 * position and all-false flags. The file is not touched here.
	 */
	public void resetSaveData() {
		modified = false;
		ready = false;
		
		player = game.playerData2;
		party = player;
		playerNames = menuNames = inputNames = player.names;
		eventFlags = game.gameData2.eventFlags;
		itemFlags = game.gameData2.itemFlags;
		bossFlags = game.gameData2.bossFlags;
		mapFlags = game.gameData2.mapFlags;

		game.gameData2.messageSpeed = 4;
		game.gameData2.battleSpeed = 2;
		game.gameData2.volume = 2;
		game.gameData2.lastSlot = 0;
		
		areaId = 0;
		// Both start values are 8 past a multiple of 16 (3448 = 215 * 16 + 8), which loadGame's
		// snapToGrid step would move to 3440 and 1152.
		posX = 3448;
		posY = 1160;
		facing = 0;

		for (int i = 0; i < game.gameData2.eventFlags.length; i++) {
			eventFlags[i] = false;
		}
		for (int i = 0; i < game.gameData2.itemFlags.length; i++) {
			itemFlags[i] = false;
		}
		for (int i = 0; i < game.gameData2.bossFlags.length; i++) {
			bossFlags[i] = false;
		}
		for (int i = 0; i < game.gameData2.mapFlags.length; i++) {
			mapFlags[i] = false;
		}
		
		player.reset();
	}
	
	/**
	 * Adds one of itemId only when eventFlag is set, the item is not in storage and none of the
	 * three members holds it. The count goes straight into game.playerData2.itemCounts and the
	 * method returns true. Every other case only logs and returns false.
	 */
	public boolean tryAddItem(int itemId, boolean eventFlag) {
		if (eventFlag) {
			if (!APP.getPlayerData().isInStorage(itemId)) {
				boolean equipped = false;
				for (int slot = 0; slot < 3; slot++) {
					if (!APP.getPlayerData().hasItem(slot, itemId)) continue;
					Log.d("", "入手済み:" + APP.getGameData().items[itemId].name);
					equipped = true;
					break;
				}
				if (!equipped) {
					Log.d("", "*** アイテムを追加 :" + APP.getGameData().items[itemId].code);
					++game.playerData2.itemCounts[itemId];
					return true;
				}
			} else {
				Log.d("", "預かり所に発見 :" + APP.getGameData().items[itemId].name);
			}
		} else {
			Log.d("", "未入手 :" + APP.getGameData().items[itemId].name);
		}
		return false;
	}
	
	/**
	 * Same checks as tryAddItem, but the item is considered only when both eventFlag and
	 * extraCondition are true.
	 */
	public boolean tryAddItemConditional(int itemId, boolean eventFlag, boolean extraCondition) {
		if (eventFlag && extraCondition) {
			if (!APP.getPlayerData().isInStorage(itemId)) {
				boolean equipped = false;
				for (int slot = 0; slot < 3; slot++) {
					if (!APP.getPlayerData().hasItem(slot, itemId)) continue;
					Log.d("", "入手済み :" + APP.getGameData().items[itemId].name);
					equipped = true;
					break;
				}
				if (!equipped) {
					Log.d("", "*** アイテムを追加 :" + APP.getGameData().items[itemId].name);
					++game.playerData2.itemCounts[itemId];
					return true;
				}
			} else {
				Log.d("", "預かり所に発見 :" + APP.getGameData().items[itemId].name);
			}
		} else {
			Log.d("", "未入手、またはイベントにより使用済み :" + APP.getGameData().items[itemId].name);
		}
		return false;
	}
	
	/**
	 * Called from loadGame. Each listed item is added if its flag (and extra condition) holds and
	 * it is neither stored nor held. eventFlags[7] chooses between items 53 and 54, so at most one
	 * of that pair is added. Items 56 and 57 are both withheld once eventFlags[12] is set.
	 */
	public void applyUnlocks() {
		tryAddItem(49, APP.getGameData().bossFlags[10]);
		tryAddItem(50, APP.getGameData().eventFlags[26]);
		tryAddItem(52, APP.getGameData().eventFlags[10]);
		tryAddItem(48, APP.getGameData().bossFlags[11]);
		tryAddItemConditional(53, APP.getGameData().eventFlags[27], !APP.getGameData().eventFlags[7]);
		tryAddItemConditional(54, APP.getGameData().eventFlags[27], APP.getGameData().eventFlags[7]);
		tryAddItem(47, APP.getGameData().itemFlags[22]);
		tryAddItemConditional(56, APP.getGameData().bossFlags[19], !APP.getGameData().eventFlags[12]);
		tryAddItemConditional(57, APP.getGameData().itemFlags[12], !APP.getGameData().eventFlags[12]);
		tryAddItem(58, APP.getGameData().itemFlags[5]);
		tryAddItem(12, APP.getGameData().itemFlags[39]);
		tryAddItem(26, APP.getGameData().itemFlags[57]);
		tryAddItem(31, APP.getGameData().itemFlags[7]);
		tryAddItem(34, APP.getGameData().eventFlags[9]);
		tryAddItem(46, APP.getGameData().eventFlags[45]);
	}

	/**
	 * Creates dq2.dat only when it does not exist yet, so an existing save is never overwritten
	 * here. When free storage is below the file size, it shows a message and returns without
	 * creating the file. Otherwise createFile is tried up to 100 times.
	 */
	public void createSaveFile() {
		int itemIdx;
		for (itemIdx = 0; itemIdx < 5121; ++itemIdx) {
			cache[itemIdx] = 0;
		}
		if (!SLFile.fileExists(SLFile.asPath("dq2.dat"))) {
			int fileSize = 5121;
			switch (0) {
				case 1: {
					fileSize *= 1000;
				}
			}
			if (SLFile.availableStorage() < fileSize) {
				APP.setDialog(new SLDialog());
				APP.getDialog().show("確認", "端末の容量に十分な空きがないため\nセーブデータを作成することができません。\n\n十分な空き容量を確保の後、アプリの再起動をお願いします。", null, null, null);
				return;
			}
			cache[0] = 56;
			// retries until the file has been created
			for (int i = 0; i < 100 && !SLFile.createFile("dq2.dat", 5121); ++i) {
			}
		}
	}

	/**
	 * Zeroes the slot's 1024-byte block inside the buffer openSlot loaded. This also clears its 56
	 * marker, so isSlotUsed then reports the slot empty. Requires openSlot first, and closeSlot
	 * then writes the buffer to the file.
	 */
	public void clearSlot(int targetSlot) {
		byte[] data = buffer.getBuffer();
		for (int i = 0; i < 1024; i++) {
			data[BLOCK_OFFSETS[targetSlot] + 1 + i] = 0;
		}
		buffer.writeBytes(data, 5121);
	}

	public void onSlotEventA(int targetSlot, int value) {
		
	}

	/**
	 * Reloads the whole file into a fresh buffer, discarding the previous one. Edits made in the
	 * old buffer are lost unless closeSlot ran first. Loading is tried up to 100 times; if every
	 * attempt fails, cache is zeroed and buffer has no data.
	 */
	public void openSlot() {
		if (buffer != null) {
			buffer.init();
			buffer = null;
		}
		for (int attempt = 0; attempt < 100; attempt++) {
			buffer = SLFile.loadFile("dq2.dat", 0, 5121);
			buffer.setLittleEndian();
			if (buffer.hasBuffer()) {
				break;
			}
		}
		if (!buffer.hasBuffer()) {
			for (int i = 0; i < 5121; i++) {
				cache[i] = 0;
			}
		} else {
			buffer.setLittleEndian();
		}
	}

	/**
	 * Empties one slot on disk: reload the file, zero the block, write it back.
	 */
	public void clearAndSave(int args) {
		openSlot();
		clearSlot(args);
		closeSlot();
	}

	public void onSlotEventB(int targetSlot, int value) {
		
	}

	public String emptyText(int targetSlot) {
		return "";
	}

	/**
	 * Writes the full buffer over the file from offset 0 and then calls init on it. Later readers
	 * must call openSlot again.
	 */
	public void closeSlot() {
		buffer.seek(0);
		SLFile.writeBinaryAt("dq2.dat", 0, buffer);
		buffer.init();
	}

	/**
	 * Block offset 35 is the first member's level: the record starts at 15 and the 20-byte name
	 * comes first. Like readSlotString, this leaves fieldOffset changed.
	 */
	public int readSlotStatus(int targetSlot) {
		openSlot();

		int previousSlot = slot;
		slot = targetSlot;

		fieldOffset = 35;
		buffer.seek(BLOCK_OFFSETS[targetSlot] + 1 + fieldOffset);
		int status = buffer.readByte();
		
		slot = previousSlot;

		buffer.init();

		return status;
	}

	/**
	 * Clears the block first, so any field not written stays zero. It then writes in the order
	 * loadGame reads, and closeSlot stores the file. From block offset 3 the layout is: speed
	 * byte, volume, pad byte, last slot, zero byte, area, X, Y, facing, three member records,
	 * gold, bank gold, item counts, 24 packed item flags, story and point bytes, ship data, a
	 * flags byte, then one byte per event, item, boss and map flag.
	 */
	public void saveGame() {
		boolean[] flagBuffer = new boolean[24];

		int flagIndex = 0;
		player = APP.getPlayerData();

		openSlot();
		clearSlot(slot);
		if (game != null) {
			areaId = APP.getField().mapId;
			posX = APP.getHero().tileX;
			posY = APP.getHero().tileY;
			facing = APP.getHero().facing;
		}
		// Suspend slots (3 and up) are not remembered as the last slot used.
		if (slot < 3) {
			game.gameData2.lastSlot = slot;
		}

		fieldOffset = 3;
		buffer.seek(BLOCK_OFFSETS[slot] + 1 + fieldOffset);

		// two values packed into one byte as high and low nibble
		int progressBlock = game.gameData2.messageSpeed * 16 + game.gameData2.battleSpeed;
		// loadGame undoes the packing with a division by 16 and a mask of 15, so each value must
		// fit in 4 bits.
		writeByte(buffer, progressBlock);
		writeByte(buffer, game.gameData2.volume);

		int settingsBlock = APP.getOptions().padLayout * 16 + APP.getOptions().padSize;
		writeByte(buffer, settingsBlock);
		writeByte(buffer, game.gameData2.lastSlot);
		// Padding byte that loadGame reads and discards.
		writeByte(buffer, 0);
		
		writeShort(buffer, areaId);
		writeShort(buffer, posX);
		writeShort(buffer, posY);
		writeByte(buffer, facing);

		// Each record is MEMBER_SIZE bytes. readSlotString and readSlotStatus rely on that fixed
		// size and on the name coming first.
		for (int partyIndex = 0; partyIndex < 3; ++partyIndex) {
			buffer.writeString(APP.getPlayerData().names[partyIndex], 20);
			writeByte(buffer, player.levels[partyIndex]);
			writeShort(buffer, player.hp[partyIndex]);
			writeShort(buffer, player.mp[partyIndex]);
			writeInt(buffer, player.experience[partyIndex]);
			writeShort(buffer, player.maxHp[partyIndex]);
			writeShort(buffer, player.maxMp[partyIndex]);
			writeShort(buffer, player.strength[partyIndex]);
			writeShort(buffer, player.agility[partyIndex]);
			writeShort(buffer, player.vitality[partyIndex]);
			// Bits 1, 2 and 4 hold party membership, curse and poison; loadGame tests the same
			// masks.
			int eventFlags = 0
				| (player.inParty[partyIndex] ? 1 : 0)
				| (player.cursed[partyIndex] ? 2 : 0)
				| (player.poisoned[partyIndex] ? 4 : 0);
			writeByte(buffer, eventFlags);
			// The number of shorts written is this inventory length, which must equal
			// PlayerData.SLOTS for MEMBER_SIZE to match the records readSlotString steps over.
			for (int spellSlot = 0; spellSlot < game.playerData2.inventory[partyIndex].length; ++spellSlot) {
				int spellVal = player.inventory[partyIndex][spellSlot];
				writeShort(buffer, spellVal);
			}
		}
		
		writeInt(buffer, player.gold);
		writeShort(buffer, player.bankGold);

		// items with attribute 0x100 and items 24 and 25 are stored as packed flags after the counts
		flagIndex = 0;
		// Count 0 is not stored; loadGame forces it to 0. A count above 127 is written as a
		// negative byte (200 becomes -56) and loads back as 127.
		for (int itemIdx = 1; itemIdx < game.playerData2.itemCounts.length; ++itemIdx) {
			// At most 24 items may qualify, the size of flagBuffer. All 24 bytes are written even
			// when fewer items qualify.
			if ((GameData.itemInfo[itemIdx].attributes & 256) != 0 || itemIdx == 24 || itemIdx == 25) {
				flagBuffer[flagIndex] = player.itemCounts[itemIdx] != 0;
				++flagIndex;
				continue;
			}
			int itemCount = player.itemCounts[itemIdx];
			writeByte(buffer, itemCount);
		}
		flagIndex = 0;
		while (flagIndex < flagBuffer.length) {
			writeBool(buffer, flagBuffer[flagIndex]);
			++flagIndex;
		}

		writeByte(buffer, player.storyStage);
		// Stored minus one and restored plus one by loadGame, so a point of 1 is saved as 0.
		writeByte(buffer, player.returnPoint - 1);
		writeByte(buffer, player.revivePoint - 1);

		// Ship direction and state share a byte like the speeds above; each must fit in 4 bits.
		int mapBlock = player.shipDirection * 16 + player.shipState;
		writeByte(buffer, mapBlock);
		writeShort(buffer, player.shipX);
		writeShort(buffer, player.shipY);

		// loadGame keeps only the low 4 bits as moveMode, while bits 32, 64 and 128 carry the
		// special state and the on-ship flag, so moveMode must stay below 16.
		int gameFlags = player.moveMode
			| (player.onShip ? 128 : 0);
		// Only special states 17 and 18 survive a save; any other value loads back as 0.
		if (player.specialState == 17) {
			gameFlags |= 64;
		} else if (player.specialState == 18) {
			gameFlags |= 32;
		}
		writeByte(buffer, gameFlags);
		
		// One byte per flag, in array order. The array lengths fix the layout, so changing one
		// shifts every later field of an existing save.
		for (int flagIdx = 0; flagIdx < APP.getGameData().eventFlags.length; ++flagIdx) {
			writeBool(buffer, APP.getGameData().eventFlags[flagIdx]);
		}
		for (int flagIdx = 0; flagIdx < APP.getGameData().itemFlags.length; ++flagIdx) {
			writeBool(buffer, APP.getGameData().itemFlags[flagIdx]);
		}
		for (int flagIdx = 0; flagIdx < APP.getGameData().bossFlags.length; ++flagIdx) {
			writeBool(buffer, APP.getGameData().bossFlags[flagIdx]);
		}
		for (flagIndex = 0; flagIndex < APP.getGameData().mapFlags.length; ++flagIndex) {
			writeBool(buffer, APP.getGameData().mapFlags[flagIndex]);
		}
		
		// Extra data for suspend slots: 6 bytes for each NPC of the current map, then the
		// saved-stat section in areas of type 38 only. loadParty reads these back under the same
		// tests, using the current map id and areaId at the time it runs.
		if (slot >= 3) {
			if (game != null) {
				int mapIdx = APP.getField().mapId;
				for (int positionIdx = 0; positionIdx < game.gameData2.maps[mapIdx].npcCount; ++positionIdx) {
					writeShort(buffer, APP.getNpcs()[positionIdx].posX);
					writeShort(buffer, APP.getNpcs()[positionIdx].posY);
					writeByte(buffer, APP.getNpcs()[positionIdx].moveType);
					writeByte(buffer, APP.getNpcs()[positionIdx].direction);
				}
			}
			if (GameData.areas[areaId].type == 38) {
				for (int partyIndex = 0; partyIndex < 3; ++partyIndex) {
					writeShort(buffer, player.savedHp[partyIndex]);
					writeShort(buffer, player.savedMp[partyIndex]);
					writeShort(buffer, player.savedMaxHp[partyIndex]);
					writeShort(buffer, player.savedMaxMp[partyIndex]);
					writeShort(buffer, player.savedStrength[partyIndex]);
					writeShort(buffer, player.savedAgility[partyIndex]);
					writeShort(buffer, player.savedVitality[partyIndex]);
					int battleFlags = 0
						| (player.savedInParty[partyIndex] ? 1 : 0)
						| (player.savedCursed[partyIndex] ? 2 : 0)
						| (player.savedPoisoned[partyIndex] ? 4 : 0);
					writeByte(buffer, battleFlags);
					for (int spellSlot = 0; spellSlot < 10; ++spellSlot) {
						int spellVal = player.savedInventory[partyIndex][spellSlot];
						// values above 127 keep their low 7 bits and get marker bit 0x80
						if (spellVal > 127) {
							// For example 300 becomes 300 & 127 = 44, plus 128 = 172; loadParty
							// turns 172 into 44 | 256 = 300.
							spellVal = spellVal & 127 | 128;
						}
						writeShort(buffer, spellVal);
					}
				}
				writeInt(buffer, player.savedGold);
				writeByte(buffer, player.savedStoryStage);
			}
		}

		// The header is written last, at block offset 0: the marker 56 that isSlotUsed checks,
		// then two zero bytes.
		fieldOffset = 0;
		buffer.seek(BLOCK_OFFSETS[slot] + 1 + fieldOffset);
		
		writeByte(buffer, 56);
		writeShort(buffer, 0);
		
		closeSlot();
	}

	/**
	 * Reads slot back in saveGame's order, restoring options, position, members, items, ship state
	 * and all four flag arrays. Names go into three name arrays. It leaves the buffer open and
	 * fieldOffset at the end of the flag section, where loadParty continues.
	 */
	public void loadGame() {
		boolean[] packedFlags = new boolean[24];

		player = APP.getPlayerData();
		
		openSlot();

		fieldOffset = 3;
		buffer.seek(BLOCK_OFFSETS[slot] + 1 + fieldOffset);

		// A stored 66 gives messageSpeed 4 and battleSpeed 2. readByte is signed, so a high nibble
		// of 8 or more would read back negative.
		byte progressBlock = buffer.readByte();
		game.gameData2.messageSpeed = progressBlock / 16;
		game.gameData2.battleSpeed = progressBlock & 15;
		game.gameData2.volume = buffer.readByte();

		byte settingsBlock = buffer.readByte();
		// The pad values go into gameData2, while saveGame took them from APP.getOptions().
		game.gameData2.padLayout = settingsBlock / 16;
		game.gameData2.padSize = settingsBlock & 15;
		game.gameData2.lastSlot = buffer.readByte();

		buffer.readByte();

		areaId = buffer.readShort();
		posX = buffer.readShort();
		posY = buffer.readShort();
		facing = buffer.readByte();

		// A position 8 off the 16-pixel grid moves back by 8: 3448 % 16 is 8, giving 3440.
		if (APP.getScreen().snapToGrid) {
			if (posX % 16 != 0) {
				posX -= 8;
			}
			if (posY % 16 != 0) {
				posY -= 8;
			}
		}

		for (int partyIndex = 0; partyIndex < 3; ++partyIndex) {
			// The name field is the 2-byte length plus 18 bytes. bytesToString reads the name in
			// place without moving the position, so the full 18 bytes are skipped.
			short nameLength = buffer.readShort();
			String playerName = SLFunc.bytesToString(buffer.getBuffer(), buffer.getPosition(), nameLength);
			APP.getPlayerData().names[partyIndex] = playerName;
			APP.getPlayerData().displayNames[partyIndex] = playerName;
			APP.getPlayerData().editNames[partyIndex] = playerName;
			// rest of the fixed-size name field
			buffer.skip(18);
			player.levels[partyIndex] = buffer.readByte();
			player.hp[partyIndex] = buffer.readShort();
			player.mp[partyIndex] = buffer.readShort();
			player.experience[partyIndex] = buffer.readInt();
			player.maxHp[partyIndex] = buffer.readShort();
			player.maxMp[partyIndex] = buffer.readShort();
			player.strength[partyIndex] = buffer.readShort();
			player.agility[partyIndex] = buffer.readShort();
			player.vitality[partyIndex] = buffer.readShort();
			
			byte eventFlags = buffer.readByte();
			player.inParty[partyIndex] = (eventFlags & 1) != 0;
			player.cursed[partyIndex] = (eventFlags & 2) != 0;
			player.poisoned[partyIndex] = (eventFlags & 4) != 0;
			
			for (int spellSlot = 0; spellSlot < player.inventory[partyIndex].length; ++spellSlot) {
				short spellVal = buffer.readShort();
				player.inventory[partyIndex][spellSlot] = spellVal;
			}
		}

		player.gold = buffer.readInt();
		player.bankGold = buffer.readShort();

		// Item 0 is not stored in the file and is forced to 0.
		player.itemCounts[0] = 0;
		
		for (int itemIdx = 1; itemIdx < game.playerData2.itemCounts.length; ++itemIdx) {
			if ((GameData.itemInfo[itemIdx].attributes & 256) != 0 || itemIdx == 24 || itemIdx == 25) {
				continue;
			}
			// A count saved above 127 reads back negative and is clamped to 127.
			player.itemCounts[itemIdx] = buffer.readByte();
			if (player.itemCounts[itemIdx] < 0) {
				player.itemCounts[itemIdx] = 127;
			}
		}

		// All 24 packed bytes are read even when fewer items qualify, which keeps the stream
		// aligned with saveGame.
		for (int flagIdx = 0; flagIdx < packedFlags.length; ++flagIdx) {
			packedFlags[flagIdx] = readFlag(buffer);
		}
		
		int flagIndex = 0;
		// Hands out the packed flags in the same item order saveGame used. The qualifying test
		// must match the one in saveGame and the skip above.
		for (int itemIdx = 1; itemIdx < game.playerData2.itemCounts.length; ++itemIdx) {
			if ((GameData.itemInfo[itemIdx].attributes & 256) != 0 || itemIdx == 24 || itemIdx == 25) {
				player.itemCounts[itemIdx] = packedFlags[flagIndex] ? 1 : 0;
				++flagIndex;
			}
		}

		player.storyStage = buffer.readByte();
		player.returnPoint = buffer.readByte() + 1;
		player.revivePoint = buffer.readByte() + 1;

		byte mapBlock = buffer.readByte();
		player.shipDirection = mapBlock / 16;
		player.shipState = mapBlock & 15;
		
		player.shipX = buffer.readShort();
		player.shipY = buffer.readShort();

		byte gameFlags = buffer.readByte();
		// Bit 64 takes precedence over bit 32 when choosing the special state.
		player.moveMode = gameFlags & 15;
		player.onShip = (gameFlags & 128) != 0;
		if ((gameFlags & 64) != 0) {
			player.specialState = 17;
		} else if ((gameFlags & 32) != 0) {
			player.specialState = 18;
		} else {
			player.specialState = 0;
		}

		for (int flagIdx = 0; flagIdx < APP.getGameData().eventFlags.length; ++flagIdx) {
			APP.getGameData().eventFlags[flagIdx] = readFlag(buffer);
		}
		for (int flagIdx = 0; flagIdx < APP.getGameData().itemFlags.length; ++flagIdx) {
			APP.getGameData().itemFlags[flagIdx] = readFlag(buffer);
		}
		for (int flagIdx = 0; flagIdx < APP.getGameData().bossFlags.length; ++flagIdx) {
			APP.getGameData().bossFlags[flagIdx] = readFlag(buffer);
		}
		for (flagIndex = 0; flagIndex < APP.getGameData().mapFlags.length; ++flagIndex) {
			APP.getGameData().mapFlags[flagIndex] = readFlag(buffer);
		}

		// remembered so that loadParty can continue reading from here
		fieldOffset = buffer.getPosition();

		for (int partyIndex = 0; partyIndex < 3; ++partyIndex) {
			player.refreshStatus(partyIndex);
		}

		// eventFlags here is the field array, because the byte of that name is local to the member
		// loop. When event flag 3 or 16 is set but member 0 or 2 is out of the party, both are put
		// back and applyUnlocks adds missing items. Member 0's curse is cleared unless item 16,
		// 27, 32 or 59 is equipped.
		if ((eventFlags[3] || eventFlags[16]) && (!player.inParty[0] || !player.inParty[2])) {
			player.inParty[0] = true;
			player.inParty[2] = true;
			applyUnlocks();
			if (APP.getField().mapId >= 142 && APP.getField().mapId <= 144) {
				// Clears poison when the saved and current poison states are equal, since the
				// negated saved flag then differs from the current one.
				if (!APP.getPlayerData().savedPoisoned[0] != APP.getPlayerData().poisoned[0]) {
					APP.getPlayerData().poisoned[0] = false;
				}
				player.savedInParty[0] = true;
				player.savedInParty[2] = true;
			} else {
				APP.getPlayerData().poisoned[0] = false;
			}
			if (APP.getPlayerData().isEquipped(0, 16) || APP.getPlayerData().isEquipped(0, 27) || APP.getPlayerData().isEquipped(0, 32) || APP.getPlayerData().isEquipped(0, 59)) {
			} 
			else {
				APP.getPlayerData().cursed[0] = false;
			}
		}
	}
	
	/**
	 * Second half of a suspend load: seeks to the absolute position loadGame stored and reads the
	 * NPC and saved-stat sections; for slots below 3 it does nothing. No call that reloads the
	 * buffer or changes fieldOffset, such as readSlotString, may come between loadGame and this.
	 */
	public void loadParty() {
		if (slot >= 3) {
			buffer.seek(fieldOffset);
			if (game != null) {
				for (int positionIdx = 0; positionIdx < game.gameData2.maps[APP.getField().mapId].npcCount; ++positionIdx) {
					APP.getNpcs()[positionIdx].posX = buffer.readShort();
					APP.getNpcs()[positionIdx].posY = buffer.readShort();
					APP.getNpcs()[positionIdx].moveType = buffer.readByte();
					// Move types other than 4 and 5 keep their saved spot rounded down to the
					// 20-pixel grid (47 becomes 40). Types 4 and 5 are reset to the map's position
					// scaled by 1.25 (32 becomes 40). The direction byte is read in both cases,
					// keeping the stream aligned.
					if (APP.getNpcs()[positionIdx].moveType != 4 && APP.getNpcs()[positionIdx].moveType != 5) {
						if (APP.getNpcs()[positionIdx].posX % 20 != 0) {
							APP.getNpcs()[positionIdx].posX = APP.getNpcs()[positionIdx].posX - APP.getNpcs()[positionIdx].posX % 20;
						}
						if (APP.getNpcs()[positionIdx].posY % 20 != 0) {
							APP.getNpcs()[positionIdx].posY = APP.getNpcs()[positionIdx].posY - APP.getNpcs()[positionIdx].posY % 20;
						}
					} else {
						APP.getNpcs()[positionIdx].posX = (int)(game.gameData2.maps[APP.getField().mapId].npcs[positionIdx].x * 1.25f);
						APP.getNpcs()[positionIdx].posY = (int)(game.gameData2.maps[APP.getField().mapId].npcs[positionIdx].y * 1.25f);
					}
					APP.getNpcs()[positionIdx].direction = buffer.readByte();
					// Target equals the final position, and the tile is position / 20, so 40 gives
					// tile 2.
					APP.getNpcs()[positionIdx].targetX = APP.getNpcs()[positionIdx].posX;
					APP.getNpcs()[positionIdx].targetY = APP.getNpcs()[positionIdx].posY;
					APP.getNpcs()[positionIdx].tileX = (int)(APP.getNpcs()[positionIdx].posX / 20.0f);
					APP.getNpcs()[positionIdx].tileY = (int)(APP.getNpcs()[positionIdx].posY / 20.0f);
				}
			}
			if (GameData.areas[areaId].type == 38) {
				int partyIndex = 0;
				while (partyIndex < 3) {
					player.savedHp[partyIndex] = buffer.readShort();
					player.savedMp[partyIndex] = buffer.readShort();
					player.savedMaxHp[partyIndex] = buffer.readShort();
					player.savedMaxMp[partyIndex] = buffer.readShort();
					player.savedStrength[partyIndex] = buffer.readShort();
					player.savedAgility[partyIndex] = buffer.readShort();
					player.savedVitality[partyIndex] = buffer.readShort();
					byte battleFlags = buffer.readByte();
					player.savedInParty[partyIndex] = (battleFlags & 1) != 0;
					player.savedCursed[partyIndex] = (battleFlags & 2) != 0;
					player.savedPoisoned[partyIndex] = (battleFlags & 4) != 0;
					for (int spellSlot = 0; spellSlot < 10; ++spellSlot) {
						int spellVal = buffer.readShort();
						// undoes the marker bit written by saveGame
						if (spellVal > 127) {
							spellVal = spellVal & 127 | 256;
						}
						player.savedInventory[partyIndex][spellSlot] = spellVal;
					}
					++partyIndex;
				}
				
				player.savedGold = buffer.readInt();
				player.savedStoryStage = buffer.readByte();
			}
			// On maps 142 to 144, members 0 and 2 are marked in the saved party whatever the file
			// held.
			if (APP.getField().mapId >= 142 && APP.getField().mapId <= 144) {
				player.savedInParty[0] = true;
				player.savedInParty[2] = true;
			}
		}
	}

	// ---- the adventure log's and the field's view of the save file

	public PlayerData party;
	public PlayerData playerData;
	public String[] playerNames;
	public String[] menuNames;
	public String[] inputNames;
	public boolean[] flags;
	public boolean[] chestFlags;
	public boolean[] specialFlags;
	public boolean[] doorFlags;
	/** Set by the adventure log: enterMap loads slot instead of starting a new game. */
	public boolean loaded;
	/**
	 * True when applyLoad loaded slot 3 or above.
	 */
	public boolean resumed;
	public boolean isNew;
	/**
	 * Slot last loaded by applyLoad, which finishLoad clears.
	 */
	public int loadType;
	/** Where enterMap puts the party. */
	public int mapId;
	public int x;
	public int y;

	/** 0 empty, 1 holds a save. */
	public int getStatus(int targetSlot) {
		return isSlotUsed(targetSlot);
	}

	public int slotState(int targetSlot) {
		return isSlotUsed(targetSlot);
	}

	public String getName(int targetSlot, int member) {
		return readSlotString(targetSlot, member);
	}

	/** The first member's level in a slot. */
	public int getLevel(int targetSlot) {
		return readSlotStatus(targetSlot);
	}

	public int slotLevel(int targetSlot) {
		return readSlotStatus(targetSlot);
	}

	/** The map a slot was saved on. */
	public int slotPlace(int targetSlot) {
		openSlot();
		// Block offset 8 is areaId, right after the header and the five option bytes.
		buffer.seek(BLOCK_OFFSETS[targetSlot] + 1 + 8);
		int place = buffer.readShort();
		buffer.init();
		return place;
	}

	/** Makes sure the save file exists before the adventure log reads it. */
	public void check() {
		createSaveFile();
	}

	public void reset() {
		resetSaveData();
	}

	public void delete(int targetSlot) {
		clearAndSave(targetSlot);
	}

	/** Copies one slot's block over another; save() then writes the file. */
	public void copy(int from, int to) {
		openSlot();
		byte[] data = buffer.getBuffer();
		// Copies inside the buffer only; the file changes when save sees modified and calls
		// closeSlot. Equal slots still set modified.
		System.arraycopy(data, BLOCK_OFFSETS[from] + 1, data, BLOCK_OFFSETS[to] + 1, 1024);
		modified = true;
	}

	/**
	 * Copies, then zeroes the source block so its marker reads empty. The zeroing is skipped when
	 * both slots are the same, so the copy is not erased.
	 */
	public void move(int from, int to) {
		copy(from, to);
		if (from != to) {
			byte[] data = buffer.getBuffer();
			java.util.Arrays.fill(data, BLOCK_OFFSETS[from] + 1, BLOCK_OFFSETS[from] + 1 + 1024, (byte) 0);
		}
	}

	/** Writes a copied or moved block, or else the running game into slot. */
	public void save() {
		if (modified) {
			closeSlot();
			modified = false;
		} else {
			saveGame();
		}
	}

	/** Reads slot and makes its position the place enterMap starts from. */
	public void applyLoad() {
		loadType = slot;
		resumed = slot >= 3;
		// mapId, x and y are copied only after loadGame has filled areaId and the position.
		loadGame();
		mapId = areaId;
		x = posX;
		y = posY;
	}

	/**
	 * Must follow applyLoad and come before finishLoad, whose clearAndSave reloads and
	 * reinitialises the buffer that loadParty reads.
	 */
	public void applyResume() {
		loadParty();
	}

	/** A suspend save is used once: it is cleared after the game resumed from it. */
	public void finishLoad() {
		// loadType, not slot, picks the block, so a later change to slot does not redirect the
		// clear.
		clearAndSave(loadType);
	}
}
