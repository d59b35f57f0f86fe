/*
 * Keeps the save file dq1.dat and its copy dq1_2.dat as one in-memory byte image (store) of five
 * fixed-size slots, and moves game state between that image and the player, sound and game data.
 * prepare makes sure both files exist at full size and that the device has free space. loadSlots
 * or selectSlot then read the files, taking the main file when any slot in it passes its checksum
 * and the copy otherwise. save rereads the files, clears the target slot and writes each field at
 * a fixed offset, then writes the marker and checksum last and sends the whole image to both
 * files. load and loadPuppets read the same fields back in the same order, and the short methods
 * in the middle forward to these under other names.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataFile {
    // ── Layout del archivo de datos ───────────────────────────────────────
    // El binario tiene DATA_SIZE bytes: un byte inicial y 5 slots (0-4)
    // de SLOT_SIZE bytes cada uno. Formato de cada slot:
    //   - byte 0: marca de slot guardado (BYTE_SLOT_VALID = 0x38)
    //   - bytes 1-2: checksum
    //   - bytes 4+ : datos del juego
    private static final int BYTE_SLOT_VALID = 0x38;
    /**
     * Slot n begins at file byte n * 512 + 1, so slot 0 spans bytes 1 to 512 and slot 4 spans 2049
     * to 2560, the last byte of the file; byte 0 sits outside every slot.
     */
    private static final int DATA_SIZE = 2561;
    private static final int SLOT_SIZE = 512;

    public boolean needsMigration;
    // Offset actual de escritura/lectura dentro del slot.
    public int offset;
    /** A log is to be loaded: a new one, or one picked to continue or resume. */
    public boolean isNewGame;
    // Juego de referencia (para acceso al mapa y jugador).
    public com.valvirio.android_googleplay.dq1_gp.Dq1 game;
    /**
     * reset clears flagsA to flagsD up to the lengths of the game data's event, map, item and
     * special flag arrays, in that order; save and load use the game data arrays themselves, not
     * these.
     */
    public boolean[] flagsA;

    public boolean[] flagsB;

    public boolean[] flagsC;

    public boolean[] flagsD;

    /**
     * Image of a whole save file, DATA_SIZE bytes, that every read and write here goes through;
     * selectSlot replaces this object, while loadSlots copies a file's bytes into the existing
     * one.
     */
    private SLBinary store;

    // Variables de estado de juego cargadas desde el último save

    public int mapId;

    /**
     * Saved as a 16-bit short after a cast to int, so any fractional part is dropped; load may
     * shift it by 8 to put it on the 16-pixel grid.
     */
    public float mapX;

    public float mapY;

    /**
     * Stored in the slot as a single byte.
     */
    public int direction;

    // Slot actual (0-4); en los slots 3 y 4 se guardan también la posición y los personajes del mapa

    public int slot;

    // Datos de avance del jugador

    public PlayerData playerData;

    /**
     * Starts on slot 0 with no player data; playerData must be set before reset or save, as
     * Dq1.setup does before it calls reset and loadSlots.
     */
    public DataFile(Dq1 game) {
        store = new SLBinary(DATA_SIZE);
        this.game = game;
        slot = 0;
        playerData = null;
    }

    private SLBinary readSlot(String name) {
        SLBinary slot = null;
        // Reads the whole file up to three times and stops at the first non-null result; a file
        // that still cannot be read yields null.
        for (int i = 0; i < 3 && ((slot = SLFile.readFileRange(name, 0, DATA_SIZE)) == null || slot == null); i++);
        if (slot != null) {
            // Later short and int reads from this buffer expect little-endian order.
            slot.setLittleEndian();
            int state0 = slotState(slot, 0);
            int state1 = slotState(slot, 1);
            int state2 = slotState(slot, 2);
            int state3 = slotState(slot, 3);
            int state4 = slotState(slot, 4);
            // A file is accepted only when at least one slot has its marker and a matching
            // checksum; if every slot is empty (state 0) or fails its check (state 2), loadSlots
            // and selectSlot fall back to the other file.
            if (state0 != 1 && state1 != 1 && state2 != 1 && state3 != 1 && state4 != 1) {
                slot = null;
            }
        }
        return slot;
    }



    /**
     * Returns true only when both files hold exactly DATA_SIZE bytes and the data partition has at
     * least 10485760 bytes (10 MiB) free; the files are checked or created before the space test,
     * so a false result from that test still leaves them in place.
     */
    static boolean prepare(Context context) {
        boolean found = ensureFile(context, "dq1.dat");
        boolean foundBackup = ensureFile(context, "dq1_2.dat");
        if (found && foundBackup) {
            // Free space is block size times available blocks, multiplied as a long so the product
            // cannot overflow an int.
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            if ((long) stat.getBlockSize() * stat.getAvailableBlocks() < 10485760L) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean ensureFile(Context context, String filename) {
        // A file of any other length, including a missing one whose length reads as 0, is
        // overwritten with DATA_SIZE zero bytes, which leaves every slot in state 0.
        if (new File(context.getFilesDir(), filename).length() == ((long) DATA_SIZE)) {
            return true;
        }
        try {
            FileOutputStream out = context.openFileOutput(filename, 0);
            try {
                out.write(new byte[DATA_SIZE]);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any nonzero byte reads as true, while writeBool writes only 0 or 1.
     */
    private boolean readBool(SLBinary r) {
        return r.readByte() != 0;
    }

    private boolean writeByte(SLBinary w, int v) {
        return w.writeByte((byte) v);
    }

    private boolean writeBool(SLBinary w, boolean v) {
        return w.writeByte((byte) (v ? 1 : 0));
    }

    private boolean writeShort(SLBinary w, int v) {
        return w.writeShort((short) v);
    }

    private boolean writeInt(SLBinary w, int v) {
        return w.writeInt(v);
    }

    /**
     * Returns 0 when the slot's first byte is not the 0x38 marker, 1 when the marker is present
     * and the stored checksum matches, and 2 when the marker is present but the checksum differs.
     */
    private int slotState(SLBinary file, int slotIdx) {
        if (file.getBuffer()[(slotIdx * SLOT_SIZE) + 1] != BYTE_SLOT_VALID) {
            return 0;
        }
        return checkSlot(file, slotIdx) ? 1 : 2;
    }

    // Comprueba el checksum (bytes 1-2, little-endian) que save() escribe para el slot.
    private boolean checkSlot(SLBinary file, int slotIdx) {
        byte[] buf = file.getBuffer();
        // at is the slot's base, where the marker sits; the checksum's low byte is at at + 1 and
        // its high byte at at + 2, and each is masked with 255 to stop sign extension.
        int at = (slotIdx * SLOT_SIZE) + 1;
        return checksum(file, slotIdx) == ((buf[at + 1] & 255) | ((buf[at + 2] & 255) << 8));
    }

    // ── Interfaz pública ──────────────────────────────────────────────────
    public int getSlotState(int slotIdx) {
        // Rereads the files first, so the state comes from disk whenever a file passes readSlot.
        selectSlot();
        return slotState(store, slotIdx);
    }

    // Reinicia todos los datos de juego al estado inicial (nueva partida).
    public void reset() {
        needsMigration = false;
        isNewGame = false;
        // Volumes start at 50, which save stores as 50 / 25 = 2 and load restores as 2 * 25 = 50.
        game.gameData.messageSpeed = 4;
        game.sound.setMasterVolume(50);
        game.sound.setEffectVolume(50);
        game.gameData.currentSlot = 0;
        game.gameData.storyState = 0;
        game.gameData.storyStage = 1;
        mapId = 2;
        mapX = 208.0f;
        mapY = 240.0f;
        direction = 3;
        for (int i = 0; i < APP.getGameData().eventFlags.length; i++) {
            this.flagsA[i] = false;
        }
        for (int i = 0; i < APP.getGameData().mapFlags.length; i++) {
            this.flagsB[i] = false;
        }
        for (int i = 0; i < APP.getGameData().itemFlags.length; i++) {
            this.flagsC[i] = false;
        }
        for (int i = 0; i < APP.getGameData().specialFlags.length; i++) {
            this.flagsD[i] = false;
        }
        // Resets the same PlayerData object that save writes from and load fills.
        playerData.reset();
    }

    public void notify(int typ, int val) {
    }

    // Checksum de 16 bits: suma de los bytes del slot a partir del offset 4.
    public int checksum(int slot) {
        return checksum(store, slot);
    }

    /** The same sum over a file read from disk, which checkSlot compares with the one save() wrote. */
    private int checksum(SLBinary file, int slot) {
        // Starts at 8365 and adds each byte from slot offset 4 to 511 as an unsigned value,
        // wrapping at 65536. The marker, the checksum bytes and offset 3 are outside the sum, so
        // storing the checksum does not change it. Example: an all-zero data area sums to 8365.
        int checksum = 8365;
        for (int i = 4; i < SLOT_SIZE; i++) {
            // (b + 256) % 256 turns a signed byte into the range 0 to 255; for example, -1 becomes
            // 255.
            checksum = ((checksum + ((file.getBuffer()[(slot * SLOT_SIZE) + 1 + i] + 256) % 256)) + 65536) % 65536;
        }
        return checksum;
    }

    /**
     * Prefers dq1.dat and falls back to dq1_2.dat; when neither has a valid slot, store keeps its
     * current bytes.
     */
    public void loadSlots() {
        SLBinary retValue1 = readSlot("dq1.dat");
        SLBinary retValue2 = readSlot("dq1_2.dat");
        if (retValue1 != null) {
            store.setBuffer(retValue1.getBuffer(), DATA_SIZE);
        } else if (retValue2 != null) {
            store.setBuffer(retValue2.getBuffer(), DATA_SIZE);
        }
    }

    public void notifyAlt(int typ, int val) {
    }

    // Carga el archivo de guardado, con fallback al archivo de respaldo (dq1_2.dat).
    public void selectSlot() {
        // When neither file passes readSlot, store is left as it was, including any changes not
        // yet saved.
        SLBinary retValue1 = readSlot("dq1.dat");
        SLBinary retValue2 = readSlot("dq1_2.dat");
        if (retValue1 != null) {
            store = retValue1;
        } else if (retValue2 != null) {
            store = retValue2;
        }
    }

    public boolean isSlotValid(int slot) {
        // Compares only the stored checksum; getSlotState also requires the marker.
        return checkSlot(store, slot);
    }

    // Escribe el binario completo en el archivo principal y en el de respaldo.
    public void saveSlots() {
        // Both files receive the same image, each write starting from position 0.
        store.setLittleEndian();
        store.seek(0); //posicionamos la variable store en la posición 0
        SLFile.writeBinaryAt("dq1.dat", 0, store);
        store.setLittleEndian();
        store.seek(0);
        SLFile.writeBinaryAt("dq1_2.dat", 0, store);
    }

    /**
     * Zeroes the slot in store only; save and saveToSlot write the files afterwards with
     * saveSlots.
     */
    public void clearSlot(int slot) {
        byte[] buf = store.getBuffer();
        for (int i = 0; i < SLOT_SIZE; i++) {
            buf[(slot * SLOT_SIZE) + 1 + i] = (byte) 0; // pone a cero los bytes del slot
        }
        store.writeBytes(buf, DATA_SIZE);
    }

    // Guarda los datos actuales del juego en el slot indicado.
    public void save() {
        // Rereading first makes save start from the bytes on disk rather than from whatever store
        // held.
        selectSlot();
        clearSlot(this.slot);

        // Saving to any of slots 0 to 3 also wipes slot 4; for example, saving to 3 clears both 3
        // and 4, while saving to 4 touches no other slot.
        if (this.slot <= 3) {
            clearSlot(4);   // limpia el slot 4 si guardamos en los slots 0-3
        }
        // Slots 3 and 4 take the live map and player position, while slots 0 to 2 keep the stored
        // mapId, position and direction and record the slot as the current one.
        if (this.slot >= 3) {
            if (game != null) {
                mapId = APP.getMap().mapId;
                mapX = APP.getPlayer().tileX;
                mapY = APP.getPlayer().tileY;
                direction = APP.getPlayer().direction;
            }
        } else {
            APP.getGameData().currentSlot = this.slot;
        }

        store.setLittleEndian();
        offset = 4;
        // Data starts at slot offset 4 (file byte 1029 for slot 2); this block fills offsets 4 to
        // 13.
        store.seek((this.slot * SLOT_SIZE) + 1 + offset);
        writeByte(store, 1); // marca que se comprueba al cargar
        writeByte(store, APP.getGameData().messageSpeed);
        // Volumes are stored in steps of 25: 50 stores 2, and 60 also stores 2 and loads back as
        // 50.
        writeByte(store, APP.getSound().getMasterVolume() / 25);
        writeByte(store, APP.getSound().getEffectVolume() / 25);
        writeByte(store, mapId);
        writeShort(store, (int) mapX);
        writeShort(store, (int) mapY);
        writeByte(store, direction);

        offset = 16;
        // Offset 16 begins a 20-byte name field that load reads as a 2-byte length followed by 18
        // bytes, so level lands at offset 36, where readLevel looks.
        store.seek((this.slot * SLOT_SIZE) + 1 + offset);
        store.writeString(playerData.name, 20);
        writeByte(store, playerData.level);
        writeByte(store, playerData.status);
        writeShort(store, playerData.hp);
        writeShort(store, playerData.mp);
        writeInt(store, playerData.gold);
        writeShort(store, playerData.maxHp);
        writeShort(store, playerData.maxMp);
        writeShort(store, playerData.strength);
        writeShort(store, playerData.agility);
        writeShort(store, playerData.attack);
        writeShort(store, playerData.defense);
        writeShort(store, playerData.weaponId);
        writeShort(store, playerData.armorId);
        writeBool(store, playerData.cursed);
        writeBool(store, playerData.sealed);
        // The item and storage lists take one short per array element, so every later offset
        // depends on those array lengths, and load must use arrays of the same lengths.
        for (int i = 0; i < playerData.items.length; i++) {
            writeShort(store, playerData.items[i]);
        }
        writeByte(store, playerData.shieldId);
        writeByte(store, playerData.keyCount);
        writeByte(store, playerData.herbCount);
        writeByte(store, playerData.lightRadius);
        writeByte(store, playerData.lightSteps);
        writeByte(store, playerData.repelSteps);
        writeByte(store, playerData.stepCount);
        writeInt(store, playerData.experience);
        writeInt(store, playerData.playTime);
        for (int i = 0; i < playerData.storage.length; i++) {
            writeShort(store, playerData.storage[i]);
        }
        writeShort(store, (int) playerData.returnX);
        writeShort(store, (int) playerData.returnY);
        writeShort(store, playerData.battleCount);
        writeShort(store, playerData.victoryCount);
        writeShort(store, playerData.deathCount);
        // The flag counts 40, 40, 24 and 8 are fixed here and in load, whatever the arrays'
        // lengths.
        for (int i = 0; i < 40; i++) {
            writeBool(store, APP.getGameData().eventFlags[i]);
        }
        // load makes the same random-number call at the same point, between the event flags and
        // the map flags.
        SLFunc.nextRandomInt();
        for (int i = 0; i < 40; i++) {
            writeBool(store, APP.getGameData().mapFlags[i]);
        }
        for (int i = 0; i < 24; i++) {
            writeBool(store, APP.getGameData().itemFlags[i]);
        }
        for (int i = 0; i < 8; i++) {
            writeBool(store, APP.getGameData().specialFlags[i]);
        }
        writeByte(store, APP.getGameData().storyState);
        writeByte(store, APP.getGameData().storyStage);
        // Each puppet takes 5 bytes (x and y as shorts, then direction), one entry per puppet of
        // the current map's area; loadPuppets reads them straight after load.
        if (this.slot >= 3 && game != null) {
            for (int i = 0; i < game.gameData.areas[game.map.mapId].puppetCount; i++) {
                writeShort(store, game.puppets[i].posX);
                writeShort(store, game.puppets[i].posY);
                writeByte(store, game.puppets[i].direction);
            }
        }
        // The marker and checksum are written after every data byte so the checksum covers the
        // final contents; they sit at offsets 0 to 2, outside the summed range.
        offset = 0;
        store.seek((this.slot * SLOT_SIZE) + 1 + offset);
        writeByte(store, BYTE_SLOT_VALID);
        writeShort(store, checksum(this.slot));
        saveSlots();
    }

    /**
     * Clears one slot and writes both files; the other slots keep the bytes just reread from disk.
     */
    public void saveToSlot(int slot) {
        selectSlot();
        clearSlot(slot);
        saveSlots();
    }

    /* The names the screens call these under. */
    public String getSlotName(int slot) { return readName(slot); }

    public String getName(int slot) { return readName(slot); }

    public String getTitle(int slot) { return readName(slot); }

    public int getSlotDetail(int slot) { return readLevel(slot); }

    public int getLevel(int slot) { return readLevel(slot); }

    public int getStatus(int slot) { return getSlotState(slot); }

    public int getState(int slot) { return getSlotState(slot); }

    public void deleteSlot(int slot) { saveToSlot(slot); }

    public void clear(int slot) { saveToSlot(slot); }

    public void createSave() { save(); }

    public void write() { save(); }

    public void reload() { selectSlot(); }

    public void loadClearData() { load(); }

    public void applyClearData() { loadPuppets(); }

    /** Writes the loaded slot back in the current layout. */
    public void migrate() { save(); }

    /** The play time stored in the slot, read straight from the buffer. */
    public int getTime(int slot) {
        return SLBinary.intAt(store.getBuffer(), (slot * SLOT_SIZE) + 1 + 95, false);
    }

    /** Copies slot from over slot to and writes both files. */
    public void copySlot(int from, int to) {
        selectSlot();
        byte[] buf = store.getBuffer();
        // All 512 bytes move, marker and checksum included; because the checksum's start value and
        // range do not depend on the slot index, the copy passes checkSlot at its new place.
        System.arraycopy(buf, (from * SLOT_SIZE) + 1, buf, (to * SLOT_SIZE) + 1, SLOT_SIZE);
        saveSlots();
    }

    /** Moves slot from to slot to, leaving from empty. */
    public void moveSlot(int from, int to) {
        // Writes the files twice: first with both slots equal, then again with from cleared.
        copySlot(from, to);
        saveToSlot(from);
    }

    /**
     * The name bytes are decoded from the buffer in place, so store's position stays just after
     * the 2-byte length.
     */
    public String readName(int slot) {
        offset = 16;
        store.seek((slot * SLOT_SIZE) + 1 + offset);
        store.setLittleEndian();
        short len = store.readShort();
        return SLFunc.decodeUtf8(store.getBuffer(), store.getPosition(), len);
    }

    // Carga los datos del slot seleccionado y los restaura en las estructuras de estado del juego.
    public void load() {
        selectSlot();
        // A slot that fails its checksum leaves all game state untouched; the byte 1 that save
        // writes first is checked next.
        if (isSlotValid(this.slot)) {
            store.setLittleEndian();
            offset = 4;
            store.seek((this.slot * SLOT_SIZE) + 1 + offset);
            if (store.readByte() == 1) {
                APP.getGameData().messageSpeed = store.readByte();
                // Each volume comes back as the stored step times 25; for example, 2 gives 50.
                APP.getSound().setMasterVolume(store.readByte() * 25);
                APP.getSound().setEffectVolume(store.readByte() * 25);
                APP.getGameData().currentSlot = this.slot;
                mapId = store.readByte();
                mapX = store.readShort();
                mapY = store.readShort();
                direction = store.readByte();
                // With adjustPositions set, the exact spot 296, 336 on map 1 or 34 moves right to
                // 304; anywhere else a coordinate off the 16-pixel grid is pulled back by 8, so
                // 296 becomes 288.
                if (APP.getVariable().adjustPositions) {
                    if ((mapId == 1 || mapId == 34) && mapX == 296.0f && mapY == 336.0f) {
                        mapX += 8.0f;
                    } else {
                        if (((int) mapX) % 16 != 0) {
                            mapX -= 8.0f;
                        }
                        if (((int) mapY) % 16 != 0) {
                            mapY -= 8.0f;
                        }
                    }
                }
                offset = 16;
                store.seek((slot * SLOT_SIZE) + 1 + offset);

                short strLen = store.readShort();
                playerData.name = SLFunc.decodeUtf8(store.getBuffer(), store.getPosition(), strLen);

                // Skips the 18 bytes after the length to reach level at offset 36.
                store.skip(18);

                playerData.level = store.readByte();
                playerData.status = store.readByte();
                playerData.hp = store.readShort();
                playerData.mp = store.readShort();
                playerData.gold = store.readInt();
                playerData.maxHp = store.readShort();
                playerData.maxMp = store.readShort();
                playerData.strength = store.readShort();
                playerData.agility = store.readShort();
                playerData.attack = store.readShort();
                playerData.defense = store.readShort();
                playerData.weaponId = store.readShort();
                playerData.armorId = store.readShort();
                playerData.cursed = readBool(store);
                playerData.sealed = readBool(store);
                for (int i2 = 0; i2 < playerData.items.length; i2++) {
                    playerData.items[i2] = store.readShort();
                }
                playerData.shieldId = store.readByte();
                playerData.keyCount = store.readByte();
                playerData.herbCount = store.readByte();
                playerData.lightRadius = store.readByte();
                playerData.lightSteps = store.readByte();
                playerData.repelSteps = store.readByte();
                playerData.stepCount = store.readByte();
                playerData.experience = store.readInt();
                playerData.playTime = store.readInt();
                for (int i3 = 0; i3 < game.playerData.storage.length; i3++) {
                    playerData.storage[i3] = store.readShort();
                }
                playerData.returnX = store.readShort();
                playerData.returnY = store.readShort();
                // Return points are put on the 16-pixel grid whether or not adjustPositions is
                // set; for example, 120 becomes 112.
                if (((int) playerData.returnX) % 16 != 0) {
                    playerData.returnX -= 8.0f;
                }
                if (((int) playerData.returnY) % 16 != 0) {
                    playerData.returnY -= 8.0f;
                }
                playerData.battleCount = store.readShort();
                playerData.victoryCount = store.readShort();
                playerData.deathCount = store.readShort();
                for (int i4 = 0; i4 < 40; i4++) {
                    APP.getGameData().eventFlags[i4] = readBool(store);
                }
                SLFunc.nextRandomInt();
                for (int i5 = 0; i5 < 40; i5++) {
                    APP.getGameData().mapFlags[i5] = readBool(store);
                }
                for (int i6 = 0; i6 < 24; i6++) {
                    APP.getGameData().itemFlags[i6] = readBool(store);
                }
                for (int i7 = 0; i7 < 8; i7++) {
                    APP.getGameData().specialFlags[i7] = readBool(store);
                }

                APP.getGameData().storyState = store.readByte();
                APP.getGameData().storyStage = store.readByte();
            }
        }
    }

    /**
     * Sets this.slot to the given index for the read and restores it afterwards; the level is the
     * byte at slot offset 36, returned sign-extended, so levels up to 127 come back unchanged.
     */
    public int readLevel(int slotIdx) {
        int backup = this.slot;
        this.slot = slotIdx;
        offset = 36;
        byte lvl = store.getBuffer()[(slotIdx * SLOT_SIZE) + 1 + offset];
        this.slot = backup;
        return lvl;
    }

    /**
     * Does not seek: it reads from store's current position, which is just past storyStage, where
     * save wrote the puppets, only when load has just run on this slot.
     */
    public void loadPuppets() {
        if (this.slot >= 3) {
            offset = SLOT_SIZE + 10;
            if (game != null) {
                for (int i = 0; i < game.gameData.areas[game.map.mapId].puppetCount; i++) {
                    game.puppets[i].posX = store.readShort();
                    game.puppets[i].posY = store.readShort();
                    game.puppets[i].direction = store.readByte();
                    if (APP.getVariable().adjustPositions) {
                        // With adjustPositions set on map 2 or 3, a puppet at 240, 360 moves to
                        // 220, 380 facing direction 1, and one at 280, 360 moves to 300, 380
                        // facing direction 2.
                        if ((mapId == 2 || mapId == 3) && game.puppets[i].posX == 240.0f && game.puppets[i].posY == 360.0f) {
                            game.puppets[i].posX = (int) (game.puppets[i].posX - 20.0f);
                            game.puppets[i].posY = (int) (game.puppets[i].posY + 20.0f);
                            game.puppets[i].direction = 1;
                        } else if ((mapId == 2 || mapId == 3) && game.puppets[i].posX == 280.0f && game.puppets[i].posY == 360.0f) {
                            game.puppets[i].posX = (int) (game.puppets[i].posX + 20.0f);
                            game.puppets[i].posY = (int) (game.puppets[i].posY + 20.0f);
                            game.puppets[i].direction = 2;
                        }
                    }
                    // The previous position is set to the loaded one, and tile coordinates use
                    // 20-pixel tiles; for example, 220, 380 gives tile 11, 19.
                    game.puppets[i].prevX = game.puppets[i].posX;
                    game.puppets[i].prevY = game.puppets[i].posY;
                    game.puppets[i].tileX = game.puppets[i].posX / 20;
                    game.puppets[i].tileY = game.puppets[i].posY / 20;
                }
            }
        }
    }
}
