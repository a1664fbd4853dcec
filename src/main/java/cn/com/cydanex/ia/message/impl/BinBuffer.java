/*
 * Serializes a sparse, index-addressed list of typed values to a compact binary record stream and
 * reads it back, using one BinStream as the byte store. Each set call appends one record: a 2-byte
 * index, a 1-byte type code from TypeTraits.type_id, then the value's payload. get walks the
 * records until the stream reports an overrun, places each value at its index and fills gaps with
 * null. Message and Message[] values are encoded recursively into nested byte blocks, and encode
 * and decode are static shortcuts for a whole Object[].
 */
package cn.com.cydanex.ia.message.impl;

import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.TypeTraits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BinBuffer {

	/**
	 * Shared by writing, which appends at the stream's end, and get, which reads from the stream's
	 * cursor.
	 */
	BinStream buff = null;

	public BinBuffer() {
		this.buff = new BinStream();
	}

	public BinBuffer(final int sz) {
		this.buff = new BinStream(sz);
	}

	public BinBuffer(final byte[] buff) {
		this.buff = new BinStream(buff);
	}

	/**
	 * sz is only the starting capacity. Elements are written at their array positions and nulls
	 * are skipped; a null array gives null.
	 */
	public final static byte[] encode(final Object[] vals, final int sz) {
		if (vals == null) {
			return null;
		}
		final BinBuffer b = new BinBuffer(sz);
		for (int i = 0; i < vals.length; ++i) {
			b.set(i, vals[i]);
		}
		return b.to_bytes();
	}

	/**
	 * Nulls are not written, so trailing nulls of an encoded array are lost: encoding {1, null}
	 * decodes to {1}.
	 */
	public final static Object[] decode(final byte[] buff) {
		return new BinBuffer(buff).get();
	}

	public final byte[] to_bytes() {
		return this.buff.to_bytes();
	}

	/**
	 * The type byte is read unsigned, and these codes have to match what TypeTraits.type_id gives
	 * the set overloads. A missing type byte makes load_byte return -1, which masks to 255 and
	 * reaches the exception.
	 */
	private final Object load_val() {
		// check type.
		switch (0xFF & this.buff.load_byte()) {
		case 1:
			return this.buff.load_byte();
		case 2:
			return this.buff.load_short();
		case 3:
			return this.buff.load_int();
		case 4:
			return this.buff.load_long();
		case 5:
			return this.buff.load_float();
		case 6:
			return this.buff.load_double();
		case 7:
			return this.buff.load_string();
		// A nested message is a length-prefixed byte block holding a full record stream, decoded
		// by its own BinBuffer; case 24 repeats this after a count.
		case 8:
			return new Message(Arrays.asList((new BinBuffer(buff.load_byte_array())).get()));
		case 17:
			return this.buff.load_byte_array();
		case 18:
			return this.buff.load_short_array();
		case 19:
			return this.buff.load_int_array();
		case 20:
			return this.buff.load_long_array();
		case 21:
			return this.buff.load_float_array();
		case 22:
			return this.buff.load_double_array();
		case 23:
			return this.buff.load_string_array();
		case 24:
			int sz = this.buff.len_load();
			List<Message> list = new ArrayList<Message>(sz);
			for (int i = 0; i < sz; ++i) {
				list.add(new Message(Arrays.asList((new BinBuffer(buff.load_byte_array())).get())));
			}
			return list.toArray(new Message[] {});
		default:
			break;
		}
		throw (new RuntimeException("Unsupported message item type."));
	}

	public final Object[] get() {
		final List<Object> ret = new ArrayList<Object>(16);
		while (this.buff.good()) {
			final int key = this.buff.load_short();
			// This is the usual exit: reading a key after the last record overruns and sets the
			// error flag, and the -1 it returns is not a real key.
			if (!this.buff.good()) {
				break;
			}
			// Pads with nulls so that the key becomes the next free slot, or overwrites when the
			// key is already inside the list. For keys 1, 16, 4: key 1 pads one null and appends
			// (size 2); key 16 pads 14 nulls and appends (size 17); key 4 replaces the null at 4.
			for (int i = key - ret.size(); i > 0; --i) {
				ret.add(null);
			}
			if (key < ret.size()) {
				ret.set(key, this.load_val());
			} else {
				ret.add(key, this.load_val());
			}
		}
		return ret.toArray();
	}

	/**
	 * Only the low 16 bits of idx are written, and get reads them signed, so indices must stay
	 * within 0 to 32767 to decode to the same slot.
	 */
	public final void set(final int idx, final byte val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final short val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final int val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final long val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final float val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final double val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final String val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final byte[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final short[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final int[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final long[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final float[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final double[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	public final void set(final int idx, final String[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(val);
	}

	/**
	 * The params are encoded into a separate byte block (starting capacity 256) stored
	 * length-prefixed; the Message[] overload writes a len_save count and then one such block per
	 * element.
	 */
	public final void set(final int idx, final Message val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val)).save(
				BinBuffer.encode(val.get_params().toArray(), 256));
	}

	public final void set(final int idx, final Message[] val) {
		this.buff.save((short) idx).save((byte) TypeTraits.type_id(val));
		this.buff.len_save(val.length);
		for (final Message m : val) {
			this.buff.save(BinBuffer.encode(m.get_params().toArray(), 256));
		}
	}

	/**
	 * Dispatches on the runtime type. A null writes no record and leaves a gap that get fills with
	 * null; a type without a branch here, such as Boolean or a List, throws.
	 */
	public final void set(final int idx, final Object val) {
		if (val == null) {
			return;
		} else if (val instanceof String) {
			this.set(idx, (String) val);
		} else if (val instanceof Integer) {
			this.set(idx, (int) val);
		} else if (val instanceof Message) {
			this.set(idx, (Message) val);
		} else if (val instanceof String[]) {
			this.set(idx, (String[]) val);
		} else if (val instanceof Message[]) {
			this.set(idx, (Message[]) val);
		} else if (val instanceof byte[]) {
			this.set(idx, (byte[]) val);
		} else if (val instanceof Byte) {
			this.set(idx, (byte) val);
		} else if (val instanceof Short) {
			this.set(idx, (short) val);
		} else if (val instanceof Long) {
			this.set(idx, (long) val);
		} else if (val instanceof Float) {
			this.set(idx, (float) val);
		} else if (val instanceof Double) {
			this.set(idx, (double) val);
		} else if (val instanceof short[]) {
			this.set(idx, (short[]) val);
		} else if (val instanceof int[]) {
			this.set(idx, (int[]) val);
		} else if (val instanceof long[]) {
			this.set(idx, (long[]) val);
		} else if (val instanceof float[]) {
			this.set(idx, (float[]) val);
		} else if (val instanceof double[]) {
			this.set(idx, (double[]) val);
		} else {
			throw (new RuntimeException("Unsupported message item type."));
		}
	}
	
	/**
	 * Writes one value of each kind (index 16 before 4, index 0 never), decodes the bytes and
	 * prints each slot, so slot 0 prints null; the first two println calls print array identity
	 * strings rather than contents.
	 */
	public static void main(String[] args) {
		double[] dd = new double[]{10, 10, 10, 10, 10, 10, 10};
		System.out.println(dd);
		
		int[] dd2 = new int[]{10, 10, 10, 10, 10, 10, 10};
		System.out.println(dd2);
		
		BinBuffer b = new BinBuffer();
		b.set(1, (byte) 1);
		b.set(2, (short) 2);
		b.set(3, 3);
		b.set(16, new Message(Arrays.<Object>asList(0, "1", null, null, "22222" )));
		b.set(4, 4L);
		b.set(5, (float)5.5555555);
		b.set(6, 6.6666666666666);
		b.set(7, "777777777777");
		b.set(8, "88888888888".getBytes());
		b.set(9, new short[]{9,9,9,9,9});
		b.set(10, new short[]{10,10,10,10,10,10,10});
		b.set(11, new int[]{11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11});
		b.set(12, new long[]{12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12});
		b.set(13, new float[]{(float)13.1313,(float)13.1313,(float)13.1313});
		b.set(14, new double[]{(double)14.1414f,(double)14.1414f,(double)14.1414f});
		b.set(15, new String[]{"string","string","string","string","string","string","string","string","string","string","string","string","string",});
		
		byte[] by = b.to_bytes();
		
		BinBuffer bb = new BinBuffer(by);
		Object[] oo = bb.get();
		
		for(int i = 0; i < oo.length; i++) {
			System.out.println(oo[i]);
		}
		
	}

}
