/*
 * A cursor over a caller-supplied byte array that reads and writes bytes, shorts, ints and
 * length-prefixed strings, big-endian unless setLittleEndian() has been called. setBuffer()
 * installs the array and its usable capacity and rewinds the cursor. Every read and write checks
 * the remaining room against capacity first, then advances through skip(), which goes through
 * seek() and so stays clamped to 0..capacity. A read with too little room returns 0 and a write
 * returns false, and both leave the cursor where it was. decode() hands the installed buffer and a
 * key to native code.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLBinary extends SLObject
{
    private byte[] buffer;
    /**
     * Usable length set by setBuffer(). All bounds checks use this rather than buffer.length, so a
     * value larger than the array lets a check pass and the array access then throws.
     */
    private int capacity;
    private boolean finished;
    private int position;
    /**
     * Picks the byte order for shortAt/intAt and for the write methods; true means most
     * significant byte first.
     */
    private boolean bigEndian;

    public SLBinary()
    {
        resetFields();
    }

    /**
     * A null array or a size of 0 or less leaves the object with no buffer, so reads return 0 and
     * writes return false.
     */
    public SLBinary(byte[] bytes, int size)
    {
        this.resetFields();
        if (bytes != null && size > 0)
        {
            this.setBuffer(bytes, size);
        }
    }


    private native void _decode(byte[] bytes1, byte[] bytes2, int size, int flag);
    private native void _decode4(byte[] bytes, int value, int size, int flag);

    public static final byte byteAt(byte[] bytes, int position)
    {
        return bytes[position];
    }

    /**
     * With endian true the bytes are read big-endian: 0x12, 0x34 give 0x1234, while false gives
     * 0x3412. Masking with 0xFF stops a byte such as 0x80 from sign-extending into the upper bits
     * before the OR.
     */
    public static short shortAt(byte[] bytes, int position, boolean endian)
    {
        short result;
        if (endian)
        {
            result = (short)((bytes[position] & 0xFF) << 8 | bytes[position + 1] & 0xFF);
        }
        else
        {
            result = (short)((bytes[position + 1] & 0xFF) << 8 | bytes[position] & 0xFF);
        }
        return result;
    }

    /**
     * The same rule over four bytes: 0x01 0x02 0x03 0x04 give 0x01020304 big-endian and 0x04030201
     * little-endian. There is no bounds check, so the caller keeps offset + 4 within the array.
     */
    public static int intAt(byte[] bytes, int offset, boolean endian)
    {
        if (endian)
        {
            return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
        }
        return (bytes[offset + 3] & 0xFF) << 24 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 1] & 0xFF) << 8 | bytes[offset] & 0xFF;
    }

    /**
     * Resets all fields to their defaults
     */
    private void resetFields() {
        // Byte order returns to big-endian here, undoing setLittleEndian().
        capacity = 0;
        buffer = null;
        position = 0;
        bigEndian = true;
        finished = false;
    }

    /**
     * Seek to position, clamped to the buffer bounds
     */
    public int seek(int position) {
        this.position = position;

        // Clamping keeps the cursor in 0..capacity. With capacity 10, seek(12) lands on 10 and
        // seek(-3) on 0. skip() relies on this, so an overlong skip stops at the end instead of
        // passing it.
        if (this.position < 0) {
            this.position = 0;
        } else if (this.position > capacity) {
            this.position = capacity;
        }

        return this.position;
    }

    /**
     * Without a buffer nothing reaches native code. A 4-byte key reads data[0..3], so data must
     * hold at least four bytes in that case; bytes 0x01 0x02 0x03 0x04 pack to 0x04030201.
     */
    public void decode(byte[] data, int size, int mode) {
        if (!hasBuffer())
            return;

        // a 4-byte key is packed into a little-endian int for the native call
        if (size == 4) {
            int hak = (0xff & data[3]) << 24 | (0xff & data[2]) << 16 | (0xff & data[1]) << 8 | (0xff & data[0]);
            _decode4(buffer, hak, size, mode);
        } else {
            _decode(buffer, data, size, mode);
        }
    }

    /**
     * Writes a byte to the buffer and automatically advances pointer by 1 byte
     * 
     * @param value
     *            is the written byte
     */
    public boolean writeByte(byte value) {
        boolean result = true;

        // With no room the method returns false and leaves the cursor unchanged; at position ==
        // capacity - 1 one byte still fits.
        if ((position + 1) > capacity) {
            result = false;
        } else {
            buffer[position] = (byte) (value & 0xFF);
            skip(1);
        }
        return result;
    }

    /**
     * Fixed-width field of size bytes: a 2-byte length prefix, then the string bytes, and the
     * cursor advances by size in total. Example: size 16 advances 2 + 14 bytes for any string of at
     * most 14 bytes; a longer string, or a field past the capacity, is refused and nothing written.
     */
    public boolean writeString(String text, int size) {
        if (size < 3)
            return false;

        byte[] bytes = SLFunc.stringToBytes(text);
        if (bytes.length > size - 2 || (position + size) > capacity)
            return false;

        // This cannot fail here, because the check above already proved at least 3 bytes of room.
        // writeShort moves the cursor past the prefix, so the string bytes land right after it.
        boolean result = writeShort((short) bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        // Skipping size - 2 rather than bytes.length keeps the field a fixed width; the padding
        // bytes keep whatever the buffer already held.
        skip(size - 2);

        return result;

    }

    /**
     * Writes a short to the data and automatically advances pointer by 2 bytes
     * 
     * @param value
     *            short to be written
     */
    public boolean writeShort(short value) {
        boolean result = false;

        // The bytes are staged in a two-byte array in the chosen order, then copied at the cursor.
        if ((position + 2) <= capacity) {

            byte[] bytes = new byte[2];

            if (bigEndian) {
                bytes[0] = (byte) ((value >> 8) & 0xFF);
                bytes[1] = (byte) (value & 0xFF);
            } else {
                bytes[1] = (byte) ((value >> 8) & 0xFF);
                bytes[0] = (byte) (value & 0xFF);
            }

            System.arraycopy(bytes, 0, buffer, position, bytes.length);
            skip(bytes.length);

            result = true;
        }
        return result;
    }

    public int skip(int amount) {
        return seek(position + amount);
    }

    /**
     * Drops the buffer reference and resets capacity, cursor and byte order, leaving the object as
     * the no-argument constructor does.
     */
    public void init() {
        if (buffer != null) {
            buffer = null;
        }

        resetFields();
    }

    /**
     * A null array is ignored, so the previous buffer, capacity and cursor stay. size is taken as
     * given and is not compared with buffer.length.
     */
    public void setBuffer(byte[] buffer, int size) {
        if (buffer != null) {
            this.buffer = buffer;
            this.capacity = size;
            this.position = 0;
        }
    }

    /**
     * Switches reads and writes to little-endian until resetFields() runs.
     */
    public void setLittleEndian() {
        this.bigEndian = false;
    }

    public boolean writeInt(int value) {
        boolean result = false;

        if ((position + 4) <= capacity) {
            byte[] bytes = new byte[4];

            if (bigEndian) {
                bytes[0] = (byte) ((value >> 24) & 0xFF);
                bytes[1] = (byte) ((value >> 16) & 0xFF);
                bytes[2] = (byte) ((value >> 8) & 0xFF);
                bytes[3] = (byte) (value & 0xFF);
            } else {
                bytes[3] = (byte) ((value >> 24) & 0xFF);
                bytes[2] = (byte) ((value >> 16) & 0xFF);
                bytes[1] = (byte) ((value >> 8) & 0xFF);
                bytes[0] = (byte) (value & 0xFF);
            }

            System.arraycopy(bytes, 0, buffer, position, bytes.length);
            skip(bytes.length);
            result = true;
        }

        return result;
    }

    /**
     * Copies length bytes from the start of value, so value must hold at least that many. With no
     * room it returns false and writes nothing.
     */
    public boolean writeBytes(byte[] value, int length) {
        boolean result = false;

        if ((position + length) <= capacity) {
            System.arraycopy(value, 0, buffer, position, length);
            skip(length);
            result = true;
        }

        return result;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Get the underlying byte array
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public byte readByte() {
        byte result;
        // With too few bytes left the method returns 0 without moving the cursor, so a 0 result
        // alone does not show a failed read; comparing getPosition() before and after does.
        if ((capacity - position) < 1) {
            result = 0;
        } else {
            result = byteAt(buffer, position);
            skip(1);
        }
        return result;
    }

    public short readShort() {
        short result;
        if ((capacity - position) < 2) {
            result = 0;
        } else {
            result = shortAt(buffer, position, bigEndian);
            skip(2);
        }
        return result;
    }

    public int readInt() {
        int result;
        if ((capacity - position) < 4) {
            result = 0;
        } else {
            result = intAt(buffer, position, bigEndian);
            skip(4);
        }
        return result;
    }

    public boolean hasBuffer() {
        return buffer != null;
    }

    public int getPosition() {
        return position;
    }

    public byte[] getBytes() {
        return getBuffer();
    }
}
