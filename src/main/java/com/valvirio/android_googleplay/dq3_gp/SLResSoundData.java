/*
 * Handles sounds stored as separate files, each with its own four-byte key. loadSoundIndex reads
 * the index into entry names, file names and keys. readEntry then reads the whole mapped file and
 * decodes it from position 0.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLResSoundData extends SLResData {
	private SLNameList soundNames = null;
	private byte[][] keys = (byte[][])null;
	private void clearState() {
		this.soundNames = null;
		this.keys = new byte[1][];
	}
	private void initState() {
		clearState();
	}
	public boolean loadSoundIndex(SLBinary binary) {
		// Each record is an entry name, a file name and a key int, which is turned into
		// little-endian bytes the same way as the base class key.
		short count = binary.readShort();
		this.nameList = new SLNameList(count);
		this.soundNames = new SLNameList(count);
		this.keys = new byte[count][];

		for (int j = 0; j < count; j++) {
			String name = binary.readString();
			this.nameList.set(j, name);

			// an empty file name means the entry name is used as file name
			String fileName = binary.readString();
			if (!fileName.equals(""))
				name = fileName;
			this.soundNames.set(j, name);

			int keyValue = binary.readInt();
			byte[] keyBytes = new byte[4];
			for (int m = 0; m < 4; m++) {
				keyBytes[m] = (byte)(0xFF & keyValue);
				keyValue >>= 8;
			}
			this.keys[j] = keyBytes;
		}
		binary.init();
		return true;
	}
	public SLResSoundData(SLBinary binary) {
		initState();
		loadSoundIndex(binary);
	}
	@Override
	public SLBinary readEntry(int index) {
		// No range check is made here, so index must lie within the count that was loaded.
		SLBinary binary = readFile(this.soundNames.get(index));
		binary.decode(this.keys[index], 4, 0);
		return binary;
	}
}
