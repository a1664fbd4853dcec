/*
 * A growable byte buffer that writes big-endian primitives, length-prefixed arrays and UTF-8
 * strings at its end (_len), then reads them back in the same order from a separate cursor (_pos).
 * Capacity grows by half as needed, and newly allocated buffers start at no less than 128 bytes. A
 * sequential byte, short or int read that would pass the array's end yields -1 (a byte-array read
 * yields null) and sets an error flag that nothing resets, so callers check good() after reading,
 * as BinBuffer.get does. Array and string lengths use the variable-width len_save/len_load
 * encoding.
 */
package cn.com.cydanex.ia.message.impl;

import cn.com.cydanex.ia.message.TypeTraits;

import java.io.UnsupportedEncodingException;

public final class BinStream {
	/**
	 * This array's length, not _len, is the bound that read checks compare against.
	 */
	private byte[] _buff = null;
	/**
	 * Write end and count of valid bytes: sequential saves append here, and to_bytes copies up to
	 * this point.
	 */
	private int _len = 0;
	/**
	 * Read cursor for the sequential loads; the offset-taking loads neither use nor move it.
	 */
	private int _pos = 0;

	static private final int min_buf_size = 128;

	public BinStream() {
		// send buffer default size is 128 bytes.
		this.grow(BinStream.min_buf_size);
	}

	public BinStream(final int sz) {
		this.grow(sz);
	}

	/**
	 * Uses the array itself, not a copy, with all of it readable; a null array throws
	 * NullPointerException.
	 */
	public BinStream(final byte[] buff) {
		this._buff = buff;
		this._len = buff.length;
	}

	public BinStream(final byte buff[], final int sz) {
		this._buff = buff;
		this._len = sz;
	}

	public byte[] to_bytes() {
		return this.to_bytes(0);
	}

	/**
	 * Copies the bytes from offset up to _len. A negative offset, or one past _len, gives null,
	 * while an offset equal to _len gives an empty array.
	 */
	public byte[] to_bytes(final int offset) {
		if (offset < 0) {
			return null;
		}
		final int s = this.size() - offset;
		if (s < 0) {
			return null;
		}
		final byte[] b = new byte[s];
		System.arraycopy(this._buff, offset, b, 0, s);
		return b;
	}

	// Error flags .
	private int _buff_error = 0;

	public boolean good() {
		return this._buff_error == 0;
	}

	public boolean can_read(final int sz) {
		return this.good() && this.can_read(sz, this._pos);
	}

	public boolean can_read(final int sz, final int offset) {
		return offset + sz <= this._buff.length;
	}

	boolean check_buff_size(final int sz) {
		return this.check_buff_size(sz, this._pos);
	}

	/**
	 * The only place the error flag is set; the offset-taking loads use can_read instead and so
	 * never set it.
	 */
	boolean check_buff_size(final int sz, final int offset) {
		if (offset + sz > this._buff.length) {
			this._buff_error = 1;
			return false;
		}
		return true;
	}

	public int size() {
		return this._len;
	}

	/**
	 * Moves the write end, not the read cursor, so to_bytes stops there and later saves overwrite
	 * from there.
	 */
	public void ppos(final int pos) {
		this._len = pos;
	}

	public int gpos() {
		return this._pos;
	}

	public void gpos(final int offset) {
		this._pos = offset;
	}

	public void reserve(final int sz) {
		final byte[] old = this._buff;
		if (sz <= old.length) {
			return;
		}
		this._buff = new byte[sz];
		System.arraycopy(old, 0, this._buff, 0, this._len);
	}

	/**
	 * Grows by half until sz fits: with a 128-byte array and sz 200, demand goes 128, 192, 288,
	 * and the array is replaced by one of 288 bytes that keeps the first _len bytes.
	 */
	void grow(final int sz) {
		if (this._buff == null) {
			this._buff = new byte[Math.max(sz, BinStream.min_buf_size)];
			return;
		}
		if (sz < this._buff.length) {
			return;
		}
		int demand = Math.max(this._buff.length, BinStream.min_buf_size);
		while (demand < sz) {
			demand += (demand >> 1);
		}
		this.reserve(demand);
	}

	public BinStream save(final byte i) {
		this.grow(this._len + 1);
		this._buff[this._len++] = i;
		return this;
	}

	public BinStream save(final short i) {
		this.grow(this._len + 2);
		this._buff[this._len++] = (byte) (0xFF & (i >>> 8));
		this._buff[this._len++] = (byte) (0xFF & i);
		return this;
	}

	/**
	 * Overwrites two bytes at pos and moves the write end only when they reach past it.
	 */
	public BinStream save(final short i, final int pos) {
		int p = pos;
		this.grow(p + 2);
		this._buff[p++] = (byte) (0xFF & (i >>> 8));
		this._buff[p++] = (byte) (0xFF & i);
		if (this._len < p) {
			this._len = p;
		}
		return this;
	}

	public BinStream save(int i) {
		this.grow(this._len + 4);
		this._buff[this._len++] = (byte) (0xFF & (i >>> 24));
		this._buff[this._len++] = (byte) (0xFF & (i >>> 16));
		this._buff[this._len++] = (byte) (0xFF & (i >>> 8));
		this._buff[this._len++] = (byte) (0xFF & i);
		return this;
	}
	
	public BinStream save(int i, final int pos) {
		int p = pos;
		this.grow(p + 4);
		this._buff[p++] = (byte) (0xFF & (i >>> 24));
		this._buff[p++] = (byte) (0xFF & (i >>> 16));
		this._buff[p++] = (byte) (0xFF & (i >>> 8));
		this._buff[p++] = (byte) (0xFF & i);
		if (this._len < p) {
			this._len = p;
		}
		return this;
	}

	public BinStream save(final long i) {
		this.save((int) (i >>> 32));
		return this.save((int) (i & 0xFFFFFFFF));
	}

	public BinStream save(final float i) {
		return this.save(Float.floatToIntBits(i));
	}

	public BinStream save(final double i) {
		return this.save(Double.doubleToLongBits(i));
	}

	/**
	 * Values below 255 take one byte. A 0xFF marker introduces a 2-byte form for values below
	 * 65535, and 0xFF followed by 0xFFFF introduces a 4-byte form, so 200 → C8, 300 → FF 01 2C and
	 * 70000 → FF FF FF 00 01 11 70. Because of the markers, 255 and 65535 themselves use the
	 * longer form.
	 */
	public BinStream len_save(final int i) {
		if (i < 0xFF) {
			this.save((byte) i);
		} else if (i < 0xFFFF) {
			this.save((byte) 0xFF);
			this.save((short) i);
		} else {
			this.save((byte) 0xFF);
			this.save((short) 0xFFFF);
			this.save((int) i);
		}
		return this;
	}

	/**
	 * The prefix counts UTF-8 bytes, not characters: "é" is saved as 02 C3 A9.
	 */
	public BinStream save(final String i) {
		try {
			this.save(i.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * This grow only pre-sizes the buffer; each save inside len_save grows again, so a 7-byte
	 * prefix is still covered.
	 */
	public BinStream save(final byte[] i) {
		// check len_save size.
		this.grow(this._len + i.length + 4);
		this.len_save(i.length);
		System.arraycopy(i, 0, this._buff, this._len, i.length);
		this._len += i.length;
		return this;
	}

	public BinStream save(final short[] i) {
		this.grow(this._len + TypeTraits.sizeof(i) + 4);
		this.len_save(i.length);
		for (final short v : i) {
			this.save(v);
		}
		return this;
	}

	public BinStream save(final int[] i) {
		this.grow(this._len + TypeTraits.sizeof(i) + 4);
		this.len_save(i.length);
		for (final int v : i) {
			this.save(v);
		}
		return this;
	}

	public BinStream save(final long[] i) {
		this.grow(this._len + TypeTraits.sizeof(i) + 4);
		this.len_save(i.length);
		for (final long v : i) {
			this.save(v);
		}
		return this;
	}

	public BinStream save(final float[] i) {
		this.grow(this._len + TypeTraits.sizeof(i) + 4);
		this.len_save(i.length);
		for (final float v : i) {
			this.save(v);
		}
		return this;
	}

	public BinStream save(final double[] i) {
		this.grow(this._len + TypeTraits.sizeof(i) + 4);
		this.len_save(i.length);
		for (final double v : i) {
			this.save(v);
		}
		return this;
	}

	public BinStream save(final String[] i) {
		this.len_save(i.length);
		for (final String s : i) {
			this.save(s);
		}
		return this;
	}

	public byte load_byte() {
		if (!this.check_buff_size(1)) {
			return -1;
		}
		return this._buff[this._pos++];
	}

	public byte load_byte(final int offset) {
		if (!this.can_read(1, offset)) {
			return -1;
		}
		return this._buff[offset];
	}

	/**
	 * On overrun this returns -1 and sets the flag, but -1 is also the valid value 0xFFFF, so only
	 * good() tells the two apart.
	 */
	public short load_short() {
		if (!this.check_buff_size(2)) {
			return -1;
		}
		return (short) ((c_int(this._buff[this._pos++]) << 8) | c_int(this._buff[this._pos++]));
	}

	public short load_short(final int offset) {
		if (!this.can_read(2, offset)) {
			return -1;
		}
		return (short) ((c_int(this._buff[offset + 0]) << 8) | c_int(this._buff[offset + 1]));
	}

	public int load_int() {
		return (c_int(this.load_short()) << 16) | c_int(this.load_short());
	}

	public int load_int(final int offset) {
		if (!this.can_read(4, offset)) {
			return -1;
		}
		return (c_int(this.load_short(offset + 0)) << 16) | c_int(this.load_short(offset + 2));
	}

	/**
	 * c_long keeps the low half from sign-extending; without it, a low int of -1 would set all 64
	 * bits.
	 */
	public long load_long() {
		return (c_long(this.load_int()) << 32) | c_long(this.load_int());
	}

	public float load_float() {
		return Float.intBitsToFloat(this.load_int());
	}

	public double load_double() {
		return Double.longBitsToDouble(this.load_long());
	}

	/**
	 * Reverses len_save: a first byte other than 0xFF is the length; otherwise a following 16-bit
	 * value other than 0xFFFF is the length; otherwise a 32-bit value follows. A result of -1
	 * means too few bytes.
	 */
	public int len_load() {
		if (!this.can_read(1)) {
			return -1;
		}
		final byte len_8 = this.load_byte();
		if (len_8 != -1) {
			return c_int(len_8);
		}
		if (!this.can_read(2)) {
			return -1;
		}
		final short len_16 = this.load_short();
		if (len_16 != -1) {
			return c_int(len_16);
		}
		if (!this.can_read(4)) {
			return -1;
		}
		final int len_32 = this.load_int();
		return len_32;
	}

	/**
	 * The array is allocated before the bounds check, so a -1 from len_load raises
	 * NegativeArraySizeException rather than returning null.
	 */
	public byte[] load_byte_array() {
		final int sz = this.len_load();
		final byte[] buf = new byte[sz];
		if (!this.check_buff_size(sz)) {
			return null;
		}
		System.arraycopy(this._buff, this._pos, buf, 0, sz);
		this._pos += sz;
		return buf;
	}

	/**
	 * Elements are not checked one by one: past the end, each further element reads -1 and the
	 * error flag is set.
	 */
	public short[] load_short_array() {
		final int sz = this.len_load();
		final short[] buf = new short[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_short();
		}
		return buf;
	}

	public int[] load_int_array() {
		final int sz = this.len_load();
		final int[] buf = new int[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_int();
		}
		return buf;
	}

	public long[] load_long_array() {
		final int sz = this.len_load();
		final long[] buf = new long[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_long();
		}
		return buf;
	}

	public float[] load_float_array() {
		final int sz = this.len_load();
		final float[] buf = new float[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_float();
		}
		return buf;
	}

	public double[] load_double_array() {
		final int sz = this.len_load();
		final double[] buf = new double[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_double();
		}
		return buf;
	}

	public String[] load_string_array() {
		final int sz = this.len_load();
		final String[] buf = new String[sz];
		for (int i = 0; i < sz; ++i) {
			buf[i] = this.load_string();
		}
		return buf;
	}

	public String load_string() {
		final byte[] b = this.load_byte_array();
		try {
			return new String(b, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unsigned widening: (byte) -1 becomes 255 and (short) -1 becomes 65535.
	 */
	public final int c_int(final byte i) {
		return 0xFF & i;
	}

	public final int c_int(final short i) {
		return 0xFFFF & i;
	}

	public final long c_long(final int i) {
		return 0xFFFFFFFFL & i;
	}
}
