/*
 * Encodes bytes to base64 text and decodes base64 text back to bytes, using the standard alphabet
 * with '+', '/' and '=' padding. encode packs each three input bytes into a 24-bit value and emits
 * four characters from base64digits, and encode1 wraps that output as a String. decode first drops
 * every byte that the reverse table BASE64DECODE marks as -1. It then sizes the output from the
 * remaining length and the trailing '=' count, and rebuilds the bytes six bits at a time. Every
 * method is static, and the two tables are the only shared state, filled once during class
 * initialization.
 */
package cn.com.cydanex.ia.message.encrypt;

import java.io.UnsupportedEncodingException;

public class Base64 {

	/**
	 * 将原始数据编码为base64编码
	 */
	public static byte[] encode(final byte[] data) throws RuntimeException {
		// A null array fails at data.length. An empty array yields an empty result, because
		// neither tail branch matches when len is 0. The buffer size is only an initial capacity:
		// the output is 4 characters for each started group of 3 bytes.
		int start = 0;
		int len = data.length;
		StringBuffer buf = new StringBuffer(data.length * 3 / 2);

		// end is the last index at which a full three-byte group still starts; for len 5, end is
		// 2, so one group is encoded and i stops at 3 with two bytes left.
		int end = len - 3;
		int i = start;

		while (i <= end) {
			// Masking with 0x0ff keeps only the low 8 bits of a negative byte, and the three bytes
			// form 24 bits cut into four 6-bit indexes. For "Man" (77, 97, 110), d is 0x4D616E,
			// giving indexes 19, 22, 5 and 46, that is "TWFu".
			int d = ((((int) data[i]) & 0x0ff) << 16)
					| ((((int) data[i + 1]) & 0x0ff) << 8)
					| (((int) data[i + 2]) & 0x0ff);

			buf.append(base64digits.charAt((d >> 18) & 0x3f));
			buf.append(base64digits.charAt((d >> 12) & 0x3f));
			buf.append(base64digits.charAt((d >> 6) & 0x3f));
			buf.append(base64digits.charAt(d & 0x3f));

			i += 3;
		}

		// Two bytes left: the missing third byte counts as zero, three characters are emitted and
		// one '=' pads the group. "Ma" gives indexes 19, 22 and 4, so the result is "TWE=".
		if (i == start + len - 2) {
			int d = ((((int) data[i]) & 0x0ff) << 16)
					| ((((int) data[i + 1]) & 255) << 8);

			buf.append(base64digits.charAt((d >> 18) & 0x3f));
			buf.append(base64digits.charAt((d >> 12) & 0x3f));
			buf.append(base64digits.charAt((d >> 6) & 0x3f));
			buf.append("=");
		} else if (i == start + len - 1) {
			// One byte left: only the first 12 bits are used, two characters are emitted, and "=="
			// pads the group to four.
			int d = (((int) data[i]) & 0x0ff) << 16;

			buf.append(base64digits.charAt((d >> 18) & 0x3f));
			buf.append(base64digits.charAt((d >> 12) & 0x3f));
			buf.append("==");
		}
		try {
			return buf.toString().getBytes("ASCII");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("ASCII is not supported!", ex);
		}

	}

	public static String encode1(final byte[] data) throws RuntimeException {
		// Encodes to ASCII bytes first and turns them back into text, so the String holds exactly
		// encode's characters.
		byte[] d = encode(data);
		try {
			return new String(d, "ASCII");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("ASCII is not supported!", ex);
		}
	}

	/**
	 * 将base64编码转原始为数据。
	 */
	public static byte[] decode(byte[] data) throws RuntimeException {
		// 跳过不在字母表中的字符(如换行、空格)
		java.io.ByteArrayOutputStream valid = new java.io.ByteArrayOutputStream(data.length);
		// Filtering comes before any length or position is computed, so characters such as line
		// breaks do not shift the four-character groups. Every entry from 128 to 255 is -1, so
		// each kept byte is below 128 and can later index BASE64DECODE without masking.
		for (byte b : data)
			if (BASE64DECODE[b & 0xFF] >= 0)
				valid.write(b);
		data = valid.toByteArray();
		/*
		 * Calculate the size of the output array. Subtract 1 for each padding
		 * char (max 2) at the end.
		 */
		int limit = data.length;
		/*
		 * Test the last two bytes of the array. If they are equal to the pad
		 * character we need to reduce the limit.
		 */
		int decOutputLenght = (limit * 3) / 4;
		if (limit >= 4) {
			// 61 is the code of '='. Two trailing '=' remove two output bytes and one removes one;
			// for "TWE=", limit is 4, 4*3/4 is 3, and one pad leaves 2 bytes.
			int pad = ((data[limit - 2] == data[limit - 1]) && (data[limit - 1] == 61)) ? 2
					: ((data[limit - 1] == 61) ? 1 : 0);
			decOutputLenght -= pad;
		} else {
			// Inputs shorter than 4 characters check only the last character for '='; an empty
			// input gives a zero-length result.
			int pad = (limit > 0 && data[limit - 1] == 61) ? 1 : 0;
			decOutputLenght -= pad;
		}
		byte[] decodedData = new byte[decOutputLenght];
		for (int index = 0, outIndex = 0; index < data.length; index++) {
			byte decode = BASE64DECODE[data[index]];
			// decoding stops at the padding character, which maps to 64.
			if (decode < 64) {
				// index % 4 is the position inside a group of the filtered input. Four 6-bit
				// values fill three bytes, split as 6+2, 4+4 and 2+6 bits across cases 0 to 3.
				switch (index % 4) {
				case 0:
					decodedData[outIndex] = (byte) (decode << 2); // this will
																	// shift
																	// the
																	// first
																	// char by 2
																	// bits, but
																	// its just
																	// the first
																	// index,
																	// since the
																	// last bits
																	// will
																	// always be
																	// 0 we don't
																	// care.
					break;
				case 1:
					// With "TWE=", T (19) put 76 in byte 0, and W (22) adds 22 >> 4 = 1 to make
					// 77. W's low four bits then start byte 1 as (byte)(22 << 4) = 96.
					decodedData[outIndex] |= (decode >> 4); // this will move
															// the second
															// char by 4 right
															// and then mask in.
					outIndex++;
					// Cases 1 and 2 check the length before starting the next byte, because the
					// character just before padding begins a byte that the computed length already
					// excludes.
					if (outIndex < decodedData.length)
						decodedData[outIndex] = (byte) (decode << 4); // move the
																		// last
																		// bits
																		// to
																		// the
																		// start
																		// of
																		// the
																		// byte.
					break;
				case 2:
					// In the example, E (4) finishes byte 1 as 96 | 1 = 97. outIndex becomes 2,
					// which equals the length, so nothing more is written and the result is "Ma".
					decodedData[outIndex] |= (decode >> 2); // this will move
															// the third char
															// by 2 right and
															// then mask in.
					outIndex++;
					if (outIndex < decodedData.length)
						decodedData[outIndex] = (byte) (decode << 6); // move
																		// the
																		// last
																		// bits
																		// to
																		// the
																		// start
																		// of
																		// the
																		// byte.
					break;
				case 3:
					// decode is at most 63 here, so OR-ing it fills exactly the six low bits that
					// case 2 left free.
					decodedData[outIndex] |= (decode); // Last index does not
														// need to shift since
														// its already in
														// place
					outIndex++;
					break;
				}
			} else {
				// The first '=' ends decoding even if other characters follow it, and any output
				// bytes not reached keep the value 0.
				break;
			}
		}
		return decodedData;
	}

	public static byte[] decode(final String data) throws RuntimeException {
		try {
			// Characters outside ASCII become the charset's replacement byte '?', which the table
			// maps to -1, so the byte decoder drops it.
			return decode(data.getBytes("ASCII"));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("ASCII is not supported!", ex);
		}
	}

	public static void main(String[] args) {
		// Table entries set with (byte) 255 print as -1 because Java bytes are signed. The last
		// line prints the default-charset byte for "A".
		for (int i = 0; i < BASE64DECODE.length; i++) {
			System.out.println(i + ":" + BASE64DECODE[i]);
		}
		System.out.println("A".getBytes()[0]);

	}

	/* Returns the byte as an unsigned value in 0..255. */
	public static int getUC(byte theByte) {
		int theInt = (int) theByte;
		// Adding 256 reverses two's complement for negative bytes, so -1 becomes 255 and -128
		// becomes 128, while 0 to 127 are returned unchanged.
		if (theInt < 0) {
			theInt = 256 + theInt;
		}
		return theInt;
	}

	/**
	 * Each character's position in this string is the 6-bit value it stands for, so encode can
	 * index it with any value from 0 to 63.
	 */
	private static final String base64digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	 * Indexed by the unsigned value of an input byte. This initializer runs before the static
	 * block that fills the array, because static initializers run in textual order.
	 */
	private static final byte[] BASE64DECODE = new byte[256];

	/*
	 * Reverse look up of base64digits: each base64 character maps to its
	 * index from 0 to 63, '=' maps to 64 and every other byte to -1.
	 */
	static {
		// (byte) 255 stores -1, the marker that decode's >= 0 filter removes.
		BASE64DECODE[0] = (byte) 255;
		BASE64DECODE[1] = (byte) 255;
		BASE64DECODE[2] = (byte) 255;
		BASE64DECODE[3] = (byte) 255;
		BASE64DECODE[4] = (byte) 255;
		BASE64DECODE[5] = (byte) 255;
		BASE64DECODE[6] = (byte) 255;
		BASE64DECODE[7] = (byte) 255;
		BASE64DECODE[8] = (byte) 255;
		BASE64DECODE[9] = (byte) 255;
		BASE64DECODE[10] = (byte) 255;
		BASE64DECODE[11] = (byte) 255;
		BASE64DECODE[12] = (byte) 255;
		BASE64DECODE[13] = (byte) 255;
		BASE64DECODE[14] = (byte) 255;
		BASE64DECODE[15] = (byte) 255;
		BASE64DECODE[16] = (byte) 255;
		BASE64DECODE[17] = (byte) 255;
		BASE64DECODE[18] = (byte) 255;
		BASE64DECODE[19] = (byte) 255;
		BASE64DECODE[20] = (byte) 255;
		BASE64DECODE[21] = (byte) 255;
		BASE64DECODE[22] = (byte) 255;
		BASE64DECODE[23] = (byte) 255;
		BASE64DECODE[24] = (byte) 255;
		BASE64DECODE[25] = (byte) 255;
		BASE64DECODE[26] = (byte) 255;
		BASE64DECODE[27] = (byte) 255;
		BASE64DECODE[28] = (byte) 255;
		BASE64DECODE[29] = (byte) 255;
		BASE64DECODE[30] = (byte) 255;
		BASE64DECODE[31] = (byte) 255;
		BASE64DECODE[32] = (byte) 255;
		BASE64DECODE[33] = (byte) 255;
		BASE64DECODE[34] = (byte) 255;
		BASE64DECODE[35] = (byte) 255;
		BASE64DECODE[36] = (byte) 255;
		BASE64DECODE[37] = (byte) 255;
		BASE64DECODE[38] = (byte) 255;
		BASE64DECODE[39] = (byte) 255;
		BASE64DECODE[40] = (byte) 255;
		BASE64DECODE[41] = (byte) 255;
		BASE64DECODE[42] = (byte) 255;
		// '+' (code 43) and '/' (code 47) map to the last two values, 62 and 63.
		BASE64DECODE[43] = 62;
		BASE64DECODE[44] = (byte) 255;
		BASE64DECODE[45] = (byte) 255;
		BASE64DECODE[46] = (byte) 255;
		BASE64DECODE[47] = 63;
		// The digits '0' to '9', codes 48 to 57, map to 52 to 61, following their order in
		// base64digits.
		BASE64DECODE[48] = 52;
		BASE64DECODE[49] = 53;
		BASE64DECODE[50] = 54;
		BASE64DECODE[51] = 55;
		BASE64DECODE[52] = 56;
		BASE64DECODE[53] = 57;
		BASE64DECODE[54] = 58;
		BASE64DECODE[55] = 59;
		BASE64DECODE[56] = 60;
		BASE64DECODE[57] = 61;
		BASE64DECODE[58] = (byte) 255;
		BASE64DECODE[59] = (byte) 255;
		BASE64DECODE[60] = (byte) 255;
		// '=' maps to 64, outside the 0 to 63 data range, which is the value the decode loop stops
		// on.
		BASE64DECODE[61] = 64;
		BASE64DECODE[62] = (byte) 255;
		BASE64DECODE[63] = (byte) 255;
		BASE64DECODE[64] = (byte) 255;
		// Upper-case letters from code 65 map to 0 to 25, and lower-case letters from code 97 map
		// to 26 to 51.
		BASE64DECODE[65] = 0;
		BASE64DECODE[66] = 1;
		BASE64DECODE[67] = 2;
		BASE64DECODE[68] = 3;
		BASE64DECODE[69] = 4;
		BASE64DECODE[70] = 5;
		BASE64DECODE[71] = 6;
		BASE64DECODE[72] = 7;
		BASE64DECODE[73] = 8;
		BASE64DECODE[74] = 9;
		BASE64DECODE[75] = 10;
		BASE64DECODE[76] = 11;
		BASE64DECODE[77] = 12;
		BASE64DECODE[78] = 13;
		BASE64DECODE[79] = 14;
		BASE64DECODE[80] = 15;
		BASE64DECODE[81] = 16;
		BASE64DECODE[82] = 17;
		BASE64DECODE[83] = 18;
		BASE64DECODE[84] = 19;
		BASE64DECODE[85] = 20;
		BASE64DECODE[86] = 21;
		BASE64DECODE[87] = 22;
		BASE64DECODE[88] = 23;
		BASE64DECODE[89] = 24;
		BASE64DECODE[90] = 25;
		BASE64DECODE[91] = (byte) 255;
		BASE64DECODE[92] = (byte) 255;
		BASE64DECODE[93] = (byte) 255;
		BASE64DECODE[94] = (byte) 255;
		BASE64DECODE[95] = (byte) 255;
		BASE64DECODE[96] = (byte) 255;
		BASE64DECODE[97] = 26;
		BASE64DECODE[98] = 27;
		BASE64DECODE[99] = 28;
		BASE64DECODE[100] = 29;
		BASE64DECODE[101] = 30;
		BASE64DECODE[102] = 31;
		BASE64DECODE[103] = 32;
		BASE64DECODE[104] = 33;
		BASE64DECODE[105] = 34;
		BASE64DECODE[106] = 35;
		BASE64DECODE[107] = 36;
		BASE64DECODE[108] = 37;
		BASE64DECODE[109] = 38;
		BASE64DECODE[110] = 39;
		BASE64DECODE[111] = 40;
		BASE64DECODE[112] = 41;
		BASE64DECODE[113] = 42;
		BASE64DECODE[114] = 43;
		BASE64DECODE[115] = 44;
		BASE64DECODE[116] = 45;
		BASE64DECODE[117] = 46;
		BASE64DECODE[118] = 47;
		BASE64DECODE[119] = 48;
		BASE64DECODE[120] = 49;
		BASE64DECODE[121] = 50;
		BASE64DECODE[122] = 51;
		BASE64DECODE[123] = (byte) 255;
		BASE64DECODE[124] = (byte) 255;
		BASE64DECODE[125] = (byte) 255;
		BASE64DECODE[126] = (byte) 255;
		BASE64DECODE[127] = (byte) 255;
		BASE64DECODE[128] = (byte) 255;
		BASE64DECODE[129] = (byte) 255;
		BASE64DECODE[130] = (byte) 255;
		BASE64DECODE[131] = (byte) 255;
		BASE64DECODE[132] = (byte) 255;
		BASE64DECODE[133] = (byte) 255;
		BASE64DECODE[134] = (byte) 255;
		BASE64DECODE[135] = (byte) 255;
		BASE64DECODE[136] = (byte) 255;
		BASE64DECODE[137] = (byte) 255;
		BASE64DECODE[138] = (byte) 255;
		BASE64DECODE[139] = (byte) 255;
		BASE64DECODE[140] = (byte) 255;
		BASE64DECODE[141] = (byte) 255;
		BASE64DECODE[142] = (byte) 255;
		BASE64DECODE[143] = (byte) 255;
		BASE64DECODE[144] = (byte) 255;
		BASE64DECODE[145] = (byte) 255;
		BASE64DECODE[146] = (byte) 255;
		BASE64DECODE[147] = (byte) 255;
		BASE64DECODE[148] = (byte) 255;
		BASE64DECODE[149] = (byte) 255;
		BASE64DECODE[150] = (byte) 255;
		BASE64DECODE[151] = (byte) 255;
		BASE64DECODE[152] = (byte) 255;
		BASE64DECODE[153] = (byte) 255;
		BASE64DECODE[154] = (byte) 255;
		BASE64DECODE[155] = (byte) 255;
		BASE64DECODE[156] = (byte) 255;
		BASE64DECODE[157] = (byte) 255;
		BASE64DECODE[158] = (byte) 255;
		BASE64DECODE[159] = (byte) 255;
		BASE64DECODE[160] = (byte) 255;
		BASE64DECODE[161] = (byte) 255;
		BASE64DECODE[162] = (byte) 255;
		BASE64DECODE[163] = (byte) 255;
		BASE64DECODE[164] = (byte) 255;
		BASE64DECODE[165] = (byte) 255;
		BASE64DECODE[166] = (byte) 255;
		BASE64DECODE[167] = (byte) 255;
		BASE64DECODE[168] = (byte) 255;
		BASE64DECODE[169] = (byte) 255;
		BASE64DECODE[170] = (byte) 255;
		BASE64DECODE[171] = (byte) 255;
		BASE64DECODE[172] = (byte) 255;
		BASE64DECODE[173] = (byte) 255;
		BASE64DECODE[174] = (byte) 255;
		BASE64DECODE[175] = (byte) 255;
		BASE64DECODE[176] = (byte) 255;
		BASE64DECODE[177] = (byte) 255;
		BASE64DECODE[178] = (byte) 255;
		BASE64DECODE[179] = (byte) 255;
		BASE64DECODE[180] = (byte) 255;
		BASE64DECODE[181] = (byte) 255;
		BASE64DECODE[182] = (byte) 255;
		BASE64DECODE[183] = (byte) 255;
		BASE64DECODE[184] = (byte) 255;
		BASE64DECODE[185] = (byte) 255;
		BASE64DECODE[186] = (byte) 255;
		BASE64DECODE[187] = (byte) 255;
		BASE64DECODE[188] = (byte) 255;
		BASE64DECODE[189] = (byte) 255;
		BASE64DECODE[190] = (byte) 255;
		BASE64DECODE[191] = (byte) 255;
		BASE64DECODE[192] = (byte) 255;
		BASE64DECODE[193] = (byte) 255;
		BASE64DECODE[194] = (byte) 255;
		BASE64DECODE[195] = (byte) 255;
		BASE64DECODE[196] = (byte) 255;
		BASE64DECODE[197] = (byte) 255;
		BASE64DECODE[198] = (byte) 255;
		BASE64DECODE[199] = (byte) 255;
		BASE64DECODE[200] = (byte) 255;
		BASE64DECODE[201] = (byte) 255;
		BASE64DECODE[202] = (byte) 255;
		BASE64DECODE[203] = (byte) 255;
		BASE64DECODE[204] = (byte) 255;
		BASE64DECODE[205] = (byte) 255;
		BASE64DECODE[206] = (byte) 255;
		BASE64DECODE[207] = (byte) 255;
		BASE64DECODE[208] = (byte) 255;
		BASE64DECODE[209] = (byte) 255;
		BASE64DECODE[210] = (byte) 255;
		BASE64DECODE[211] = (byte) 255;
		BASE64DECODE[212] = (byte) 255;
		BASE64DECODE[213] = (byte) 255;
		BASE64DECODE[214] = (byte) 255;
		BASE64DECODE[215] = (byte) 255;
		BASE64DECODE[216] = (byte) 255;
		BASE64DECODE[217] = (byte) 255;
		BASE64DECODE[218] = (byte) 255;
		BASE64DECODE[219] = (byte) 255;
		BASE64DECODE[220] = (byte) 255;
		BASE64DECODE[221] = (byte) 255;
		BASE64DECODE[222] = (byte) 255;
		BASE64DECODE[223] = (byte) 255;
		BASE64DECODE[224] = (byte) 255;
		BASE64DECODE[225] = (byte) 255;
		BASE64DECODE[226] = (byte) 255;
		BASE64DECODE[227] = (byte) 255;
		BASE64DECODE[228] = (byte) 255;
		BASE64DECODE[229] = (byte) 255;
		BASE64DECODE[230] = (byte) 255;
		BASE64DECODE[231] = (byte) 255;
		BASE64DECODE[232] = (byte) 255;
		BASE64DECODE[233] = (byte) 255;
		BASE64DECODE[234] = (byte) 255;
		BASE64DECODE[235] = (byte) 255;
		BASE64DECODE[236] = (byte) 255;
		BASE64DECODE[237] = (byte) 255;
		BASE64DECODE[238] = (byte) 255;
		BASE64DECODE[239] = (byte) 255;
		BASE64DECODE[240] = (byte) 255;
		BASE64DECODE[241] = (byte) 255;
		BASE64DECODE[242] = (byte) 255;
		BASE64DECODE[243] = (byte) 255;
		BASE64DECODE[244] = (byte) 255;
		BASE64DECODE[245] = (byte) 255;
		BASE64DECODE[246] = (byte) 255;
		BASE64DECODE[247] = (byte) 255;
		BASE64DECODE[248] = (byte) 255;
		BASE64DECODE[249] = (byte) 255;
		BASE64DECODE[250] = (byte) 255;
		BASE64DECODE[251] = (byte) 255;
		BASE64DECODE[252] = (byte) 255;
		BASE64DECODE[253] = (byte) 255;
		BASE64DECODE[254] = (byte) 255;
		BASE64DECODE[255] = (byte) 255;
	}
}
