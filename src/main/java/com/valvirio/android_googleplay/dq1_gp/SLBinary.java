/*
 * Wraps a byte array for sequential reading and writing of bytes, 16- and 32-bit integers and
 * length-prefixed strings. Every read and write checks against size, which may be smaller than the
 * array. The cursor moves only through seek, which clamps it to 0..size. The static helpers decode
 * at a given index without touching any cursor, and applyXorKey transforms the whole buffer in
 * place.
 */
package com.valvirio.android_googleplay.dq1_gp;

/**
 * A byte buffer with a cursor, big-endian unless setLittleEndian is called. Reads that do not fit return
 * 0 without moving. Fixed-size writes that do not fit return false and write nothing.
 */
class SLBinary extends SLObject {
    /**
     * The usable length, checked by every read and write. setBuffer takes it from the caller.
     */
    private int size;
    private byte[] data;
    private boolean bigEndian;
    private int position;
    private boolean locked;

    /**
     * Drops the buffer and restores the defaults, including big-endian order.
     */
    public void initialize() {
        if (this.data != null) {
            this.data = null;
        }
        reset();
    }

    /**
     * Copies the first size bytes of the given array at the cursor. Nothing is written if they
     * would pass the end.
     */
    public boolean writeBytes(byte[] data, int size) {
        boolean ok = false;
        if (this.position + size <= this.size) {
            System.arraycopy(data, 0, this.data, this.position, size);
            skip(size);
            ok = true;
        }
        return ok;
    }

    /**
     * A null array is ignored and the old buffer kept; otherwise the cursor restarts at 0. The
     * array itself is kept, not copied.
     */
    public void setBuffer(byte[] data, int size) {
        if (data != null) {
            this.data = data;
            this.size = size;
            this.position = 0;
        }
    }

    /**
     * Returns the backing array itself, which may be longer than capacity.
     */
    public byte[] getBuffer() {
        return this.data;
    }

    public byte[] getBytes() {
        return getBuffer();
    }

    public boolean writeShort(short value) {
        boolean ok = false;
        if (this.position + 2 <= this.size) {
            byte[] bytes = new byte[2];
            if (this.bigEndian) {
                bytes[0] = (byte) ((value >> 8) & 255);
                bytes[1] = (byte) (value & 255);
            } else {
                bytes[1] = (byte) ((value >> 8) & 255);
                bytes[0] = (byte) (value & 255);
            }
            System.arraycopy(bytes, 0, this.data, this.position, bytes.length);
            skip(2);
            ok = true;
        }
        return ok;
    }

    private void reset() {
        this.size = 0;
        this.data = null;
        this.position = 0;
        this.bigEndian = true;
        this.locked = false;
    }

    public boolean hasBuffer() {
        return this.data != null;
    }

    /**
     * Example: with size 10, seek(-5) gives 0 and seek(13) gives 10.
     */
    public int seek(int offset) {
        this.position = offset;
        if (this.position < 0) {
            this.position = 0;
        } else if (this.position > this.size) {
            this.position = this.size;
        }
        return this.position;
    }

    public int capacity() {
        return this.size;
    }

    public int getPosition() {
        return this.position;
    }

    // switches to little-endian byte order
    public void setLittleEndian() {
        this.bigEndian = false;
    }

    /**
     * Reads a signed byte. A short buffer returns 0, which cannot be told apart from a stored 0.
     */
    public byte readByte() {
        if (this.size - this.position < 1) {
            return (byte) 0;
        }
        byte value = byteAt(this.data, this.position);
        skip(1);
        return value;
    }

    public int skip(int offset) {
        return seek(this.position + offset);
    }

    public short readShort() {
        if (this.size - this.position < 2) {
            return (short) 0;
        }
        short value = shortAt(this.data, this.position, this.bigEndian);
        skip(2);
        return value;
    }

    /**
     * Writes a fixed-size field: a 2-byte length, then the UTF-8 bytes, then a skip to the field's
     * end that leaves the rest untouched. Example: abc in a field of 8 takes 2 + 3 bytes and
     * advances the cursor 8. Fields under 3 bytes, strings over size - 2 bytes, or fields past the
     * end write nothing.
     */
    public boolean writeString(String s, int size) {
        boolean ok = false;
        if (size >= 3) {
            byte[] bytes = SLFunc.encodeUtf8(s);
            if (bytes.length <= size - 2 && this.position + size <= this.size) {
                ok = writeShort((short) bytes.length);
                System.arraycopy(bytes, 0, this.data, this.position, bytes.length);
                skip(size - 2);
            }
        }
        return ok;
    }

    public boolean writeInt(int value) {
        boolean ok = false;
        if (this.position + 4 <= this.size) {
            byte[] bytes = new byte[4];
            if (this.bigEndian) {
                bytes[0] = (byte) ((value >> 24) & 255);
                bytes[1] = (byte) ((value >> 16) & 255);
                bytes[2] = (byte) ((value >> 8) & 255);
                bytes[3] = (byte) (value & 255);
            } else {
                bytes[3] = (byte) ((value >> 24) & 255);
                bytes[2] = (byte) ((value >> 16) & 255);
                bytes[1] = (byte) ((value >> 8) & 255);
                bytes[0] = (byte) (value & 255);
            }
            System.arraycopy(bytes, 0, this.data, this.position, bytes.length);
            skip(4);
            ok = true;
        }
        return ok;
    }

    public int readInt() {
        if (this.size - this.position < 4) {
            return 0;
        }
        int value = intAt(this.data, this.position, this.bigEndian);
        skip(4);
        return value;
    }

    public boolean writeByte(byte value) {
        boolean ok = true;
        if (this.position + 1 > this.size) {
            ok = false;
        } else {
            this.data[this.position] = (byte) (value & 255);
            skip(1);
        }
        return ok;
    }

    /**
     * XORs every byte from index 0 up to size, ignoring the cursor, with the key byte at (offset +
     * i) mod keyLength. Example: keyLength 4 and offset 2 use key bytes 2, 3, 0, 1, 2 for data
     * bytes 0..4. Running it again with the same key and offset restores the data.
     */
    public void applyXorKey(byte[] key, int keyLength, int offset) {
        if (hasBuffer()) {
            int i = 0;
            int j = offset;
            while (i < this.size) {
                this.data[i] = (byte) (this.data[i] ^ (key[j % keyLength] & 255));
                i++;
                j++;
            }
        }
    }

    /**
     * A null buffer or non-positive size leaves the object empty.
     */
    public SLBinary(byte[] buffer, int size) {
        reset();
        if (buffer != null && size > 0) {
            setBuffer(buffer, size);
        }
    }

    /**
     * Allocates a new zero-filled array of exactly size bytes.
     */
    public SLBinary(int size) {
        reset();
        setBuffer(new byte[size], size);
    }

    public SLBinary() {
        reset();
    }

    public static byte byteAt(byte[] buffer, int index) {
        return buffer[index];
    }

    /**
     * Example: bytes 0x12, 0x34 decode to 0x1234 big-endian and 0x3412 little-endian.
     */
    public static short shortAt(byte[] buffer, int index, boolean bigEndian) {
        if (bigEndian) {
            return (short) ((buffer[index + 1] & 255) | ((buffer[index] & 255) << 8));
        }
        return (short) ((buffer[index] & 255) | ((buffer[index + 1] & 255) << 8));
    }

    /**
     * Big-endian takes the first byte as the highest; little-endian reverses the four.
     */
    public static int intAt(byte[] buffer, int index, boolean bigEndian) {
        if (bigEndian) {
            return (((((buffer[index] & 255) << 24) | ((buffer[index + 1] & 255) << 16)) | ((buffer[index + 2] & 255) << 8)) | (buffer[index + 3] & 255)) | 0;
        }
        return (0x0 | (((((buffer[index + 3] & 255) << 24) | ((buffer[index + 2] & 255) << 16)) | ((buffer[index + 1] & 255) << 8)) | (buffer[index] & 255))) & -1;
    }
}
