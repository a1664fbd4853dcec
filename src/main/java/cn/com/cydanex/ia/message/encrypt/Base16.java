/*
 * Converts bytes to uppercase hex, two digits per byte, and converts hex text back to bytes.
 */
package cn.com.cydanex.ia.message.encrypt;

/**
 * 十六进制编码
 */
public class Base16 {

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] decode(String s) {
		// Decoding accepts either case and ignores a trailing odd character, so "00ff7f" gives {0,
		// -1, 127}.
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return r;
	}
}
