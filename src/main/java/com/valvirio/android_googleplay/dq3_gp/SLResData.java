/*
 * Reads a packed set of named entries, either from an app resource by id or from a file, asset or
 * archive path, and decodes the bytes with a four-byte key when one is given. init parses the
 * header into nameList and the offsets table. readEntry and readByName then fetch one entry's
 * bytes through openRange, which picks the source by loadMode. getBufferId registers an entry's
 * bytes with SLFile and caches the id until releaseBuffers. Entries can only be read after
 * loadById or loadFile has built the offsets table.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLResData extends SLObject {
	protected String fileName;
	protected String pathPrefix;
	/**
	 * Absolute file positions: offsets[i] is where entry i starts and offsets[i+1] is where it
	 * ends, so the array holds one more element than there are entries.
	 */
	protected int[] offsets;
	protected int[] sizes;
	protected int entryMode;
	protected SLNameList nameList = null;
	protected short[] bufferIds = null;
	protected boolean directPath = true;
	protected byte[] key = null;
	protected boolean archived = false;
	protected String archiveName = null;
	protected int resourceId = 0;

	/**
	 * 0 reads the app resource by resourceId and 1 reads fileName through openFile; -1 means
	 * nothing is loaded yet, and openRange and getSize treat it like 0.
	 */
	protected int loadMode = -1;
	
	/**
	 * Returns null, after a reset, when loadById returns false.
	 */
	public static SLResData openWithKey(int resourceId, int key) {
		SLResData resData = new SLResData(key);
		if (!resData.loadById(resourceId)) {
			resData.reset();
			resData = null;
		}
		return resData;
	}
	
	public static SLResData openPath(String path, int key) {
		return openWithKey(SLFunc.toResourceId(path), key);
	}
	
	public static SLResData openFromPaths(String pathPrefix, String fileName, int key, boolean directPath) {
		SLResData resData = new SLResData(key);
		resData.setPathPrefix(pathPrefix);
		if (!resData.loadFile(fileName, directPath)) {
			resData.reset();
			resData = null;
		}
		return resData;
	}
	
	private void clearState() {
		resourceId = 0;
		loadMode = -1;
		fileName = null;
		pathPrefix = null;
		bufferIds = null;
		entryMode = 0;
		offsets = null;
		directPath = true;
		archived = false;
		archiveName = null;
	}

	private void initState() {
		clearState();
	}

	public SLResData() {
		initState();
	}
	
	public SLResData(int keyValue) {
		initState();
		// Zero means no key, so the key stays null and every decode step is skipped.
		if (keyValue != 0) {
			// the key is kept as four little-endian bytes
			this.key = new byte[4];
			for (int i=0; i < 4; i++) {
				this.key[i] = (byte)(0xFF & keyValue);
				keyValue >>= 8;
			}
		}
	}
	
	@Override
	public void reset() {
		// Buffers are released before clearState drops bufferIds, because the registered ids would
		// otherwise be lost.
		releaseBuffers();
		super.reset();
		clearState();
	}

	public SLBinary readByName(String name) {
		SLBinary binary = new SLBinary();
		// An unknown name yields an empty SLBinary rather than null.
		int index = this.nameList.indexOf(name);
		if (index != -1)
			binary = readEntry(index);
		return binary;
	}
	
	protected SLBinary openFile(String name, int offset, int length) {
		SLBinary binary = null;
		String path = buildPath(name);
		// directPath takes priority over archived, and assets are the fallback when neither is
		// set.
		if (this.directPath) {
			binary = SLFile.readFileRange(path, offset, length);
		} else if (this.archived) {
			binary = SLFile.readArchiveRange(this.archiveName, path, offset, length);
		} else {
			binary = SLFile.readAssetRange(path, offset, length);
		}
		return binary;
	}

	// Reads the header: the entry names, then the table of entry lengths.
	protected boolean init() {
		boolean success = false;
		int dataPos = 0;
		// The first two bytes hold the name count; each decode call is given the absolute file
		// position of the bytes it decodes.
		SLBinary binary = openRange(0, 2);
		if (this.key != null)
			binary.decode(this.key, 4, 0);
		short nameCount = binary.readShort();
		binary.init();

		this.nameList = new SLNameList(nameCount);
		// The name block read is capped at 128 bytes per name or at the whole size, whichever is
		// smaller; dataPos tracks the file position past each length-prefixed name.
		binary = openRange(2, SLMath.minInt(getSize(), nameCount * 128));
		if (this.key != null)
			binary.decode(this.key, 4, 2);
		dataPos = 2;
		for (int i=0; i<nameCount; i++) {
			short nameLen = binary.readShort();
			String name = SLFunc.decodeString(binary.getBuffer(), binary.getPosition(), nameLen);
			nameList.set(i, name);
			binary.skip(nameLen);
			dataPos += 2 + nameLen;
		}
		binary.init();

		// The entry count is read on its own first, so the second read can cover the count plus
		// four bytes for each entry length.
		binary = openRange(dataPos, 2);
		if (this.key != null)
			binary.decode(this.key, 4, dataPos);
		short offsetCount = binary.readShort();
		binary.init();
		binary = openRange(dataPos, offsetCount * 4 + 2);
		if (this.key != null)
			binary.decode(this.key, 4, dataPos);

		success = readOffsets(binary, dataPos);
		binary.init();
		return success;
	}

	public boolean loadById(int resourceId) {
		this.resourceId = resourceId;
		this.fileName = SLFunc.toResourceName(resourceId);
		this.loadMode = 0;
		return init();
	}

	public boolean readOffsets(SLBinary binary, int tablePos) {
		boolean success = false;
		if (binary.hasBuffer()) {
			// Previously registered buffer ids belong to the old table, so they are released
			// first.
			releaseBuffers();
			try {
				short offsetCount = binary.readShort();
				// Entry data starts right after the table: with the table at 20 and 3 entries of
				// lengths 10, 5 and 0, the offsets become 34, 44, 49, 49.
				this.offsets = new int[offsetCount + 1];
				this.offsets[0] = (tablePos + offsetCount * 4 + 2);

				for (int i=0; i<offsetCount; i++) {
					int len = binary.readInt();
					this.offsets[(i + 1)] = (len + this.offsets[i]);
				}
				success = true;
			} catch (Exception e) {
				releaseBuffers();
			}
		}
		return success;
	}

	public boolean loadFile(String name, boolean direct) {
		this.fileName = name;
		this.loadMode = 1;
		setDirectPath(direct);
		return init();
	}
	
	public boolean setDirectPath(boolean direct) {
		boolean success = true;
		// Only file loading (loadMode 1) honours the flag; loadFile sets loadMode before calling
		// this, so the flag takes effect there.
		switch (loadMode) {
		case 1:
			directPath = direct;
			break;
		default:
			success = false;
		}
		return success;
	}

	public SLBinary readEntry(int index) {
		SLBinary binary = new SLBinary();
		// The valid range excludes the last offsets slot, which only marks the end of the final
		// entry.
		if (index >= 0 && index < offsets.length - 1) {
			// With entryMode above zero the length comes from sizes; otherwise it is the gap
			// between neighbouring offsets, and a zero-length entry returns an empty binary.
			if (this.entryMode > 0) {
				if (this.sizes[index] <= 0)
					return binary;
				binary = openRange(offsets[index], this.sizes[index]);
			} else {
				if (this.offsets[(index + 1)] - this.offsets[index] <= 0)
					return binary;
				binary = openRange(this.offsets[index], this.offsets[(index + 1)] - this.offsets[index]);
			}
			if (this.key != null) {
				// Decoding starts at the entry's absolute file position, the same way the header
				// is decoded.
				binary.decode(this.key, 4, this.offsets[index]);
			}
		}
		return binary;
	}
	
	protected SLBinary openRange(int offset, int length) {
		SLBinary binary = null;
		switch (this.loadMode) {
		case 1:
			binary = openFile(this.fileName, offset, length);
			break;
		default:
			binary = SLFile.readResourceRange(this.resourceId, offset, length);
		}
		return binary;
	}
	
	public void releaseBuffers() {
		if (bufferIds == null)
			return;
		for (int i=0; i < bufferIds.length; i++) {
			if (this.bufferIds[i] != -1) {
				SLFile.ReleaseBuffer(this.bufferIds[i]);
			}
		}
		this.bufferIds = null;
	}
	
	public void setPathPrefix(String prefix) {
		pathPrefix = prefix;
	}

	public int getSize() {
		int size = 0;
		switch (this.loadMode) {
		case 1:
			size = getFileSize(this.fileName);
			break;
		default:
			size = SLFile.getResourceSize(this.resourceId);
		}
		return size;
	}

	public int getBufferId(int index) {
		int bufferId = -1;

		// Unlike readEntry, this accepts an index equal to the entry count, but readEntry then
		// returns no buffer, so -1 comes back.
		if (index < 0 || index >= this.offsets.length) {
			return bufferId;
		}
		// The id cache is built on first use, with -1 marking entries not yet registered.
		if (this.bufferIds == null) {
			short[] ids = new short[this.offsets.length];
			for (short i = 0; i < ids.length; i = (short)(i + 1)) {
				ids[i] = -1;
			}
			this.bufferIds = ids;
		}
		if (this.bufferIds[index] != -1) {
			return this.bufferIds[index];
		}
		SLBinary binary = readEntry(index);
		if (!binary.hasBuffer()) {
			return bufferId;
		}
		// The id is cached so later calls return it without reading the entry again.
		this.bufferIds[index] = ((short)SLFile.RegistBuffer(binary.getBuffer(), 0, binary.getCapacity()));
		binary.init();
		return this.bufferIds[index];
	}

	public String buildPath(String name) {
		// A null prefix or a null name is simply left out.
		String res = "";
		if (this.pathPrefix != null)
			res = res + this.pathPrefix;
		if (name != null)
			res = res + name;
		return res;
	}
	
	protected SLBinary readFile(String name) {
		String path = buildPath(name);
		if (this.directPath) {
			return SLFile.readFile(path);
		} else if (this.archived) {
			return SLFile.readArchive(this.archiveName, path);
		} else {
			return SLFile.readAsset(path);
		}
	}
	
	protected int getFileSize(String name) {
		int res = 0;
		String path = buildPath(name);

		if (this.directPath) {
			res = SLFile.getFileSize(path);
		} else if (this.archived) {
			res = SLFile.getArchiveSize(this.archiveName, path);
		} else {
			res = SLFile.getAssetSize(path);
		}
		
		return res;
	}
}
