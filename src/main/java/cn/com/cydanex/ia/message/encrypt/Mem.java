/*
 * C-style helpers over byte and int arrays: filling, copying, unsigned comparison, slicing,
 * null-skipping concatenation, and converting ints and longs to and from bytes. In the int
 * converters, big means the most significant byte comes first, and ba2ia and ia2ba apply that rule
 * to whole arrays.
 */
package cn.com.cydanex.ia.message.encrypt;

/**
 * 字节与整数的内存操作
 */
public class Mem {

	public static void memset(byte[] b, int v) {
		memset(b, v, b.length);
	}

	public static void memset(byte[] b, int v, int len) {
		java.util.Arrays.fill(b, 0, len, (byte) v);
	}

	public static void memset(int[] b, int v, int len) {
		java.util.Arrays.fill(b, 0, len, v);
	}

	public static void memcpy(byte[] dest, byte[] src, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}

	public static void memcpy(byte[] dest, int destpos, byte[] src, int srcpos, int len) {
		System.arraycopy(src, srcpos, dest, destpos, len);
	}

	public static int memcmp(byte[] a, int apos, byte[] b, int bpos, int len) {
		for (int i = 0; i < len; i++) {
			// Bytes compare as unsigned, so 0xFF sorts above 0x01. The result is the difference at
			// the first mismatch, or 0 if the first len bytes match.
			int d = (a[apos + i] & 0xFF) - (b[bpos + i] & 0xFF);
			if (d != 0)
				return d;
		}
		return 0;
	}

	public static byte[] sub_array(byte[] b, int pos, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, pos, r, 0, len);
		return r;
	}

	public static byte[] int2byte(byte[] b, int pos, int v, boolean big) {
		for (int i = 0; i < 4; i++) {
			// With big true, 0x01020304 is written at pos as 01 02 03 04; with big false it is
			// written as 04 03 02 01.
			b[pos + (big ? i : 3 - i)] = (byte) (v >>> (24 - 8 * i));
		}
		return b;
	}

	public static int byte2int(byte[] b, int pos, boolean big) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (b[pos + (big ? i : 3 - i)] & 0xFF);
		}
		return v;
	}

	public static int byte2int(byte b) {
		return b & 0xFF;
	}

	/** len 字节转成 (len + 3) / 4 个整数，不足补0 */
	public static int[] ba2ia(byte[] b, int len, boolean big) {
		int[] r = new int[(len + 3) / 4];
		// The first copy cuts b to len bytes and the second pads with zeros to a whole number of
		// ints: len 5 gives 2 ints, with bytes 5 to 7 set to zero.
		byte[] buf = java.util.Arrays.copyOf(java.util.Arrays.copyOf(b, len), r.length * 4);
		for (int i = 0; i < r.length; i++) {
			r[i] = byte2int(buf, i * 4, big);
		}
		return r;
	}

	/** len 个整数写入 out */
	public static byte[] ia2ba(byte[] out, int[] ia, int len, boolean big) {
		byte[] buf = new byte[4];
		// Writing stops at the end of out, so a last int that does not fit is cut: with a 6-byte
		// out, the second int writes only its first two bytes.
		for (int i = 0; i < len && i * 4 < out.length; i++) {
			int2byte(buf, 0, ia[i], big);
			System.arraycopy(buf, 0, out, i * 4, Math.min(4, out.length - i * 4));
		}
		return out;
	}

	public static byte[] long2byte(byte[] b, int pos, long v) {
		for (int i = 0; i < 8; i++) {
			b[pos + i] = (byte) (v >>> (56 - 8 * i));
		}
		return b;
	}

	public static long byte2long(byte[] b, int pos) {
		// Big-endian only; the mask keeps the low int from sign-extending into the high 32 bits.
		return ((long) byte2int(b, pos, true) << 32) | (byte2int(b, pos + 4, true) & 0xFFFFFFFFL);
	}

	/** 顺序拼接，跳过null；全为null时返回null */
	public static byte[] append(byte[]... parts) {
		// len starts at -1 so that all-null input returns null, while a single empty array still
		// gives an empty result.
		int len = -1;
		for (byte[] p : parts) {
			if (p != null)
				len = Math.max(len, 0) + p.length;
		}
		if (len < 0)
			return null;
		byte[] r = new byte[len];
		int pos = 0;
		for (byte[] p : parts) {
			if (p != null) {
				System.arraycopy(p, 0, r, pos, p.length);
				pos += p.length;
			}
		}
		return r;
	}
}
