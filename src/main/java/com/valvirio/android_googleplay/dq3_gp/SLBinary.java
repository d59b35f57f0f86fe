/*
 * A fixed-capacity byte cursor over a caller-supplied array. Reads and writes of bytes, shorts and
 * ints share one position, and setPosition clamps it to [0, capacity]. Multi-byte values follow
 * _bigEndian, which is big-endian by default and switched by setLittleEndian. A read that would
 * run past capacity returns zero without moving, and a write that does not fit returns false and
 * leaves the array untouched. decode passes the whole array to native routines.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLBinary extends SLObject{
	
	public SLBinary(){
		resetFields();
	}
	
	/**
	 * Copies size bytes starting at offset in source into a new array, so later writes do not
	 * reach source. A size of zero or less leaves the object empty, and a range outside source's
	 * array makes System.arraycopy throw.
	 */
	public SLBinary(SLBinary source, int offset, int size) {
		resetFields();
		if (size > 0) {
			byte buffer[] = new byte[size];
			System.arraycopy(source.getBuffer(), offset, buffer, 0, size);
			
			setBuffer(buffer, size);
		}
	}
	

	/**
	 * Stores the given array reference rather than a copy, so writes show up in the caller's
	 * array. The capacity is size, which may be smaller than the array's length.
	 */
	public SLBinary(byte buffer[], int size) {
		resetFields();
		if (buffer != null && size > 0) {
			setBuffer(buffer, size);
		}
	}
	
	public static final byte byteAt(byte buffer[], int offset) {
		return buffer[offset];
	}
	
	/**
	 * Masking with 0xFF stops sign extension. For bytes 0x12 then 0x34, big-endian gives 0x1234
	 * and little-endian gives 0x3412.
	 */
	public static short shortAt(byte buffer[], int offset, boolean bigEndian) {
		if( bigEndian == true ){
			return (short)((((int)(buffer[offset] & 0xFF)) << 8) | ((int)(buffer[offset + 1] & 0xFF))); 
		}else{
			return (short)((((int)(buffer[offset + 1] & 0xFF)) << 8) | ((int)(buffer[offset] & 0xFF)));
		}
	}
	
	/**
	 * For bytes 01 02 03 04, big-endian gives 0x01020304 and little-endian gives 0x04030201.
	 */
	public static int intAt(byte buffer[], int offset, boolean bigEndian) {
 		if( bigEndian == true ){
			return  ((int)(buffer[offset] & 0xFF) << 24)
			      | ((int)(buffer[offset+1] & 0xFF) << 16)
			      | ((int)(buffer[offset+2] & 0xFF) << 8)
			      | (int)(buffer[offset+3] & 0xFF);
		}else{
			return ((int)(buffer[offset+3] & 0xFF) << 24) 
			      | ((int)(buffer[offset+2] & 0xFF) << 16)
			      | ((int)(buffer[offset+1] & 0xFF) << 8)
			      | (int)(buffer[offset] & 0xFF);
		}
	}
	
	public static SLBinary[] createArray(int count) {
		SLBinary[] array = new SLBinary[count];
		for (int i = 0; i < count; ++i) {
			array[i] = new SLBinary();
		}
		return array;
	}
	
	private void resetFields() {
		_capacity = 0;
		_buffer = null;
		_position = 0;
		_bigEndian = true;
		_decodeMode = false;
	}
	
	/**
	 * Clamps rather than rejecting. With capacity 10, setPosition(12) stores and returns 10, and
	 * setPosition(-3) gives 0.
	 */
	public int setPosition(int position) {
		_position = position;
		if (_position < 0) _position = 0;
		else if (_position > _capacity) _position = _capacity;
		return _position;
	}
	
	/**
	 * Also restores big-endian order and zero capacity, so reads after init return zero until
	 * setBuffer is called again.
	 */
	public void init() {
		if (_buffer != null) {
			_buffer = null;
		}
		resetFields();
	}
	
	private native void _decode(byte[] buffer1, byte[] buffer2, int size, int not_use);

	private native void _decode4(byte[] buffer, int key, int size, int offset);

	public void setDecodeMode(boolean decode) {
		_decodeMode = decode;
	}
	
	/**
	 * A 4-byte key is packed with key[0] as the lowest byte, so {1,2,3,4} becomes 0x04030201. Any
	 * other size passes the key array itself. Without a buffer nothing happens.
	 */
	public void decode(byte[] key, int size, int offset) {
		if (hasBuffer() == true ) {
			if ( size == 4 ){
				int key_buf;
				key_buf = ((int)(key[3] & 0xFF) << 24) |((int)(key[2] & 0xFF) << 16) |((int)(key[1] & 0xFF) << 8) |(int)(key[0] & 0xFF);
				_decode4(_buffer, key_buf, size, offset);
			}
			else{
				_decode(_buffer, key, size, offset);
			}
		}
	}
	
	public boolean writeByte(byte value) {
		if ((_position + 1) > _capacity) {
			return false;
		}
		_buffer[_position] = (byte)( value & 0xFF );
		skip( 1 );
		return true;
	}
	
	/**
	 * The bounds check comes before any byte is written, so a failed write changes neither the
	 * array nor the position. Big-endian writes 0x1234 as 0x12, 0x34.
	 */
	public boolean writeShort(short value) {
		if ((_position + 2) > _capacity) {
			return false;
		}
		byte buf[] = new byte[2];
		if( _bigEndian ){
			buf[0] = (byte)( (value >> 8) & 0xFF );
			buf[1] = (byte)( value & 0xFF );
		}else{
			buf[1] = (byte)( (value >> 8) & 0xFF );
			buf[0] = (byte)( value & 0xFF );
		}
		System.arraycopy(buf, 0, _buffer, _position, 2);
		skip( 2 );
		return true;
	}
	
	/**
	 * A negative n moves backwards. The result is clamped the same way as setPosition.
	 */
	public int skip(int n) {
		return setPosition(_position + n);
	}
	
	public void setLittleEndian() {
		_bigEndian = false;
	}
	
	/**
	 * A null array is ignored and the previous buffer, capacity and position stay. The size is not
	 * checked against the array's length.
	 */
	public void setBuffer(byte buffer[], int size) {
		if (buffer != null) {
			_buffer = buffer;
			_capacity = size;
			_position = 0;
		}
	}
	
	public int getCapacity() {
		return _capacity;
	}
	
	public boolean writeInt(int value) {
		if ((_position + 4) > _capacity) {
			return false;
		}
		byte buf[] = new byte[4];
		if( _bigEndian ){
			buf[0] = (byte)( (value >> 24) & 0xFF );
			buf[1] = (byte)( (value >> 16) & 0xFF );
			buf[2] = (byte)( (value >> 8) & 0xFF );
			buf[3] = (byte)( value & 0xFF );
		}else{
			buf[3] = (byte)( (value >> 24) & 0xFF );
			buf[2] = (byte)( (value >> 16) & 0xFF );
			buf[1] = (byte)( (value >> 8) & 0xFF );
			buf[0] = (byte)( value & 0xFF );
		}
		System.arraycopy(buf, 0, _buffer, _position, 4);
		skip( 4 );
		return true;
	}
	
	public byte[] getBuffer() {
		return _buffer;
	}
	
	/**
	 * A real zero byte and a read past the end both return 0. Only an unchanged getPosition tells
	 * them apart.
	 */
	public byte readByte() {
		if ((_capacity - _position) < 1) {
			return 0;
		}
		byte value = SLBinary.byteAt(_buffer, _position);
		skip(1);
		return value;
	}
	
	public short readShort() {
		if ((_capacity - _position) < 2) {
			return 0;
		}
		short value = shortAt(_buffer, _position, _bigEndian);
		skip(2);
		return value;
	}
	
	public int readInt() {
		if ((_capacity - _position) < 4) {
			return 0;
		}
		int  value = intAt(_buffer, _position, _bigEndian);
		skip( 4 );
		return value;
	}
		
	public float readFloat() {
		if ((_capacity - _position) < 4) {
			return 0.0f;
		}
		SLBinary.intAt(_buffer, _position, false);
		// Goes through readInt, so the float's bytes follow the current byte order and the
		// position advances by 4.
		float value = Float.intBitsToFloat( readInt() );
		return value;
	}

	/**
	 * Expects a 2-byte length, that many bytes, and then one more byte that is skipped. For a
	 * length of 3 the position advances 2 + 3 + 1 = 6.
	 */
	public String readString(){
		short len = readShort();
		String str = SLFunc.bytesToString( _buffer, _position, len );
		skip( len + 1 );
		return str;
	}
	
	public boolean writeBytes(byte buffer[], int size) {
		if ((_position + size) > _capacity) {
			return false;
		}
		System.arraycopy(buffer, 0, _buffer, _position, size);
		skip(size);
		return true;
	}
	
	public boolean hasBuffer() {
		return (_buffer != null);
	}
	
	/**
	 * Returns a new array holding the bytes from position up to capacity, and leaves the position
	 * where it is. At the end it returns null, not an empty array.
	 */
	public byte[] getRemainingBytes() {
		byte result[] = null;
		if (_position < _capacity) {
			result = new byte[_capacity - _position];
			System.arraycopy(_buffer, _position, result, 0, result.length);
		}
		return result;
	}
	
	public int getPosition() {
		return _position;
	}
	
	private byte _buffer[];
	/**
	 * Logical end of the data, used by every bounds check. It may be less than _buffer.length.
	 */
	private int _capacity;
	private int _position;
	
	private boolean _bigEndian;
	private boolean _decodeMode;
}
