package com.valvirio.android_googleplay.dq1_gp;

/**
 * The game's resource archive, a raw resource read by name. Layout (all numbers big-endian): a
 * u16 name count, each name as u16 length plus UTF-8 bytes, a u16 entry count, one u32 size per
 * entry, then the entries back to back; the i-th name is the i-th entry. Every byte at file
 * offset p is XORed with key[p % 4], the key stored little-endian.
 */
public class SLResData extends SLObject {
  protected int					resId;
  protected int[]				offsets;
  protected byte[]				key = null;
  protected SLNameList			nameList;

  public SLResData(int key) {
    // A key of 0 leaves key null, and nothing is decoded.
    if (key != 0) {
      this.key = new byte[4];
      for (int i = 0; i < 4; i++) {
        this.key[i] = (byte) (key & 0xff);
        key >>= 8;
      }
    }
  }

  /**
   * Opens the raw resource named by name (the part before the first dot) with the given key, or
   * returns null when its index cannot be read.
   */
  public static SLResData load(String name, int key) {
    SLResData data = new SLResData(key);
    if (!data.open(SLFunc.getRawResourceId(name))) {
      data.release();
      data = null;
    }
    return data;
  }

  /**
   * Returns the entry stored under name, decoded. An unknown name gives an empty SLBinary.
   */
  public SLBinary loadBitmap(String name) {
    int index = nameList.indexOf(name);
    if (index == -1) {
      return new SLBinary();
    }
    return readEntry(index);
  }

  public SLBinary getBinary(String name) { return loadBitmap(name); }

  public SLBinary load(String name) { return loadBitmap(name); }

  public SLBinary getFile(String name) { return loadBitmap(name); }

  public SLBinary loadFile(String name) { return loadBitmap(name); }

  public SLBinary open(String name) { return loadBitmap(name); }

  protected SLBinary readEntry(int index) {
    if (index < 0 || index + 1 >= offsets.length || offsets[index + 1] - offsets[index] <= 0) {
      return new SLBinary();
    }
    return readRaw(offsets[index], offsets[index + 1] - offsets[index]);
  }

  /** Reads size bytes at file offset off and decodes them for that offset. */
  protected SLBinary readRaw(int off, int size) {
    SLBinary bin = SLFile.readResource(resId, off, size);
    if (key != null) {
      bin.applyXorKey(key, 4, off);
    }
    return bin;
  }

  protected boolean open(int resId) {
    this.resId = resId;
    try {
      SLBinary head = readRaw(0, 2);
      int names = head.readShort() & 0xffff;
      nameList = new SLNameList(names);
      SLBinary index = readRaw(2, SLMath.minInt(SLFile.availableBytesById(resId) - 2, names * 128));
      int tableOffset = 2;
      for (int i = 0; i < names; i++) {
        int len = index.readShort() & 0xffff;
        nameList.setName(i, SLFunc.decodeUtf8(index.getBuffer(), index.getPosition(), len));
        index.skip(len);
        tableOffset += len + 2;
      }
      int entries = readRaw(tableOffset, 2).readShort() & 0xffff;
      SLBinary sizes = readRaw(tableOffset + 2, entries * 4);
      // offsets has entries + 1 items: entry i spans offsets[i] to offsets[i + 1].
      offsets = new int[entries + 1];
      offsets[0] = tableOffset + 2 + entries * 4;
      for (int i = 0; i < entries; i++) {
        offsets[i + 1] = offsets[i] + sizes.readInt();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
