/*
 * Encrypts and decrypts data in 16-byte blocks of four ints with a 128-bit key, following the SM4
 * round structure. The constructor calls SetKey, which pads or trims the key to four words and has
 * SMS4CalcRK expand it into 32 round keys in ENRK and, on request, their reverse in DERK. Every
 * Encrypt and Decrypt overload ends in Encrypt(int[], int[], int[]), which runs 32 rounds of SMS4F
 * over each block. Decrypting is the same run with the reversed keys. The byte overloads go
 * through the inherited ba2ia/ia2ba helpers, and Decrypt_cbc adds CBC chaining on top of the block
 * decryption.
 */
package cn.com.cydanex.ia.message.encrypt;

public class Sm4 extends Mem {

	final static int SMS4MASK0 = 0x000000FF;
	final static int SMS4MASK1 = 0x0000FF00;
	final static int SMS4MASK2 = 0x00FF0000;
	final static int SMS4MASK3 = 0xFF000000;

	/**
	 * 256-entry substitution table shared by all instances, filled once in the static block and
	 * read only through SMS4Sbox.
	 */
	static byte SboxTable[] = new byte[256];
	/**
	 * One constant per round of key expansion; SMS4CalcRK mixes CK[i] into round i.
	 */
	static int CK[] = new int[32];
	/**
	 * XORed word by word into the four key words before expansion starts.
	 */
	static final int FK[] = { 0xA3B1BAC6, 0x56AA3350, 0x677D9197, 0xB27022DC };

	/**
	 * Encryption round keys, 32 words per instance, written by SMS4CalcRK and overwritten in place
	 * if SetKey is called again.
	 */
	public int[] ENRK = null;
	/**
	 * Decryption round keys, filled only when SetKey gets a nonzero genderk.
	 */
	public int[] DERK = null;

	static {
		SboxTable[0] = (byte) 0xd6;
		SboxTable[1] = (byte) 0x90;
		SboxTable[2] = (byte) 0xe9;
		SboxTable[3] = (byte) 0xfe;
		SboxTable[4] = (byte) 0xcc;
		SboxTable[5] = (byte) 0xe1;
		SboxTable[6] = (byte) 0x3d;
		SboxTable[7] = (byte) 0xb7;
		SboxTable[8] = (byte) 0x16;
		SboxTable[9] = (byte) 0xb6;
		SboxTable[10] = (byte) 0x14;
		SboxTable[11] = (byte) 0xc2;
		SboxTable[12] = (byte) 0x28;
		SboxTable[13] = (byte) 0xfb;
		SboxTable[14] = (byte) 0x2c;
		SboxTable[15] = (byte) 0x05;
		SboxTable[16] = (byte) 0x2b;
		SboxTable[17] = (byte) 0x67;
		SboxTable[18] = (byte) 0x9a;
		SboxTable[19] = (byte) 0x76;
		SboxTable[20] = (byte) 0x2a;
		SboxTable[21] = (byte) 0xbe;
		SboxTable[22] = (byte) 0x04;
		SboxTable[23] = (byte) 0xc3;
		SboxTable[24] = (byte) 0xaa;
		SboxTable[25] = (byte) 0x44;
		SboxTable[26] = (byte) 0x13;
		SboxTable[27] = (byte) 0x26;
		SboxTable[28] = (byte) 0x49;
		SboxTable[29] = (byte) 0x86;
		SboxTable[30] = (byte) 0x06;
		SboxTable[31] = (byte) 0x99;

		SboxTable[32] = (byte) 0x9c;
		SboxTable[33] = (byte) 0x42;
		SboxTable[34] = (byte) 0x50;
		SboxTable[35] = (byte) 0xf4;
		SboxTable[36] = (byte) 0x91;
		SboxTable[37] = (byte) 0xef;
		SboxTable[38] = (byte) 0x98;
		SboxTable[39] = (byte) 0x7a;
		SboxTable[40] = (byte) 0x33;
		SboxTable[41] = (byte) 0x54;
		SboxTable[42] = (byte) 0x0b;
		SboxTable[43] = (byte) 0x43;
		SboxTable[44] = (byte) 0xed;
		SboxTable[45] = (byte) 0xcf;
		SboxTable[46] = (byte) 0xac;
		SboxTable[47] = (byte) 0x62;
		SboxTable[48] = (byte) 0xe4;
		SboxTable[49] = (byte) 0xb3;
		SboxTable[50] = (byte) 0x1c;
		SboxTable[51] = (byte) 0xa9;
		SboxTable[52] = (byte) 0xc9;
		SboxTable[53] = (byte) 0x08;
		SboxTable[54] = (byte) 0xe8;
		SboxTable[55] = (byte) 0x95;
		SboxTable[56] = (byte) 0x80;
		SboxTable[57] = (byte) 0xdf;
		SboxTable[58] = (byte) 0x94;
		SboxTable[59] = (byte) 0xfa;
		SboxTable[60] = (byte) 0x75;
		SboxTable[61] = (byte) 0x8f;
		SboxTable[62] = (byte) 0x3f;
		SboxTable[63] = (byte) 0xa6;

		SboxTable[64] = (byte) 0x47;
		SboxTable[65] = (byte) 0x07;
		SboxTable[66] = (byte) 0xa7;
		SboxTable[67] = (byte) 0xfc;
		SboxTable[68] = (byte) 0xf3;
		SboxTable[69] = (byte) 0x73;
		SboxTable[70] = (byte) 0x17;
		SboxTable[71] = (byte) 0xba;
		SboxTable[72] = (byte) 0x83;
		SboxTable[73] = (byte) 0x59;
		SboxTable[74] = (byte) 0x3c;
		SboxTable[75] = (byte) 0x19;
		SboxTable[76] = (byte) 0xe6;
		SboxTable[77] = (byte) 0x85;
		SboxTable[78] = (byte) 0x4f;
		SboxTable[79] = (byte) 0xa8;
		SboxTable[80] = (byte) 0x68;
		SboxTable[81] = (byte) 0x6b;
		SboxTable[82] = (byte) 0x81;
		SboxTable[83] = (byte) 0xb2;
		SboxTable[84] = (byte) 0x71;
		SboxTable[85] = (byte) 0x64;
		SboxTable[86] = (byte) 0xda;
		SboxTable[87] = (byte) 0x8b;
		SboxTable[88] = (byte) 0xf8;
		SboxTable[89] = (byte) 0xeb;
		SboxTable[90] = (byte) 0x0f;
		SboxTable[91] = (byte) 0x4b;
		SboxTable[92] = (byte) 0x70;
		SboxTable[93] = (byte) 0x56;
		SboxTable[94] = (byte) 0x9d;
		SboxTable[95] = (byte) 0x35;

		SboxTable[96] = (byte) 0x1e;
		SboxTable[97] = (byte) 0x24;
		SboxTable[98] = (byte) 0x0e;
		SboxTable[99] = (byte) 0x5e;
		SboxTable[100] = (byte) 0x63;
		SboxTable[101] = (byte) 0x58;
		SboxTable[102] = (byte) 0xd1;
		SboxTable[103] = (byte) 0xa2;
		SboxTable[104] = (byte) 0x25;
		SboxTable[105] = (byte) 0x22;
		SboxTable[106] = (byte) 0x7c;
		SboxTable[107] = (byte) 0x3b;
		SboxTable[108] = (byte) 0x01;
		SboxTable[109] = (byte) 0x21;
		SboxTable[110] = (byte) 0x78;
		SboxTable[111] = (byte) 0x87;
		SboxTable[112] = (byte) 0xd4;
		SboxTable[113] = (byte) 0x00;
		SboxTable[114] = (byte) 0x46;
		SboxTable[115] = (byte) 0x57;
		SboxTable[116] = (byte) 0x9f;
		SboxTable[117] = (byte) 0xd3;
		SboxTable[118] = (byte) 0x27;
		SboxTable[119] = (byte) 0x52;
		SboxTable[120] = (byte) 0x4c;
		SboxTable[121] = (byte) 0x36;
		SboxTable[122] = (byte) 0x02;
		SboxTable[123] = (byte) 0xe7;
		SboxTable[124] = (byte) 0xa0;
		SboxTable[125] = (byte) 0xc4;
		SboxTable[126] = (byte) 0xc8;
		SboxTable[127] = (byte) 0x9e;

		SboxTable[128] = (byte) 0xea;
		SboxTable[129] = (byte) 0xbf;
		SboxTable[130] = (byte) 0x8a;
		SboxTable[131] = (byte) 0xd2;
		SboxTable[132] = (byte) 0x40;
		SboxTable[133] = (byte) 0xc7;
		SboxTable[134] = (byte) 0x38;
		SboxTable[135] = (byte) 0xb5;
		SboxTable[136] = (byte) 0xa3;
		SboxTable[137] = (byte) 0xf7;
		SboxTable[138] = (byte) 0xf2;
		SboxTable[139] = (byte) 0xce;
		SboxTable[140] = (byte) 0xf9;
		SboxTable[141] = (byte) 0x61;
		SboxTable[142] = (byte) 0x15;
		SboxTable[143] = (byte) 0xa1;
		SboxTable[144] = (byte) 0xe0;
		SboxTable[145] = (byte) 0xae;
		SboxTable[146] = (byte) 0x5d;
		SboxTable[147] = (byte) 0xa4;
		SboxTable[148] = (byte) 0x9b;
		SboxTable[149] = (byte) 0x34;
		SboxTable[150] = (byte) 0x1a;
		SboxTable[151] = (byte) 0x55;
		SboxTable[152] = (byte) 0xad;
		SboxTable[153] = (byte) 0x93;
		SboxTable[154] = (byte) 0x32;
		SboxTable[155] = (byte) 0x30;
		SboxTable[156] = (byte) 0xf5;
		SboxTable[157] = (byte) 0x8c;
		SboxTable[158] = (byte) 0xb1;
		SboxTable[159] = (byte) 0xe3;

		SboxTable[160] = (byte) 0x1d;
		SboxTable[161] = (byte) 0xf6;
		SboxTable[162] = (byte) 0xe2;
		SboxTable[163] = (byte) 0x2e;
		SboxTable[164] = (byte) 0x82;
		SboxTable[165] = (byte) 0x66;
		SboxTable[166] = (byte) 0xca;
		SboxTable[167] = (byte) 0x60;
		SboxTable[168] = (byte) 0xc0;
		SboxTable[169] = (byte) 0x29;
		SboxTable[170] = (byte) 0x23;
		SboxTable[171] = (byte) 0xab;
		SboxTable[172] = (byte) 0x0d;
		SboxTable[173] = (byte) 0x53;
		SboxTable[174] = (byte) 0x4e;
		SboxTable[175] = (byte) 0x6f;

		SboxTable[176] = (byte) 0xd5;
		SboxTable[177] = (byte) 0xdb;
		SboxTable[178] = (byte) 0x37;
		SboxTable[179] = (byte) 0x45;
		SboxTable[180] = (byte) 0xde;
		SboxTable[181] = (byte) 0xfd;
		SboxTable[182] = (byte) 0x8e;
		SboxTable[183] = (byte) 0x2f;
		SboxTable[184] = (byte) 0x03;
		SboxTable[185] = (byte) 0xff;
		SboxTable[186] = (byte) 0x6a;
		SboxTable[187] = (byte) 0x72;
		SboxTable[188] = (byte) 0x6d;
		SboxTable[189] = (byte) 0x6c;
		SboxTable[190] = (byte) 0x5b;
		SboxTable[191] = (byte) 0x51;

		SboxTable[192] = (byte) 0x8d;
		SboxTable[193] = (byte) 0x1b;
		SboxTable[194] = (byte) 0xaf;
		SboxTable[195] = (byte) 0x92;
		SboxTable[196] = (byte) 0xbb;
		SboxTable[197] = (byte) 0xdd;
		SboxTable[198] = (byte) 0xbc;
		SboxTable[199] = (byte) 0x7f;
		SboxTable[200] = (byte) 0x11;
		SboxTable[201] = (byte) 0xd9;
		SboxTable[202] = (byte) 0x5c;
		SboxTable[203] = (byte) 0x41;
		SboxTable[204] = (byte) 0x1f;
		SboxTable[205] = (byte) 0x10;
		SboxTable[206] = (byte) 0x5a;
		SboxTable[207] = (byte) 0xd8;

		SboxTable[208] = (byte) 0x0a;
		SboxTable[209] = (byte) 0xc1;
		SboxTable[210] = (byte) 0x31;
		SboxTable[211] = (byte) 0x88;
		SboxTable[212] = (byte) 0xa5;
		SboxTable[213] = (byte) 0xcd;
		SboxTable[214] = (byte) 0x7b;
		SboxTable[215] = (byte) 0xbd;
		SboxTable[216] = (byte) 0x2d;
		SboxTable[217] = (byte) 0x74;
		SboxTable[218] = (byte) 0xd0;
		SboxTable[219] = (byte) 0x12;
		SboxTable[220] = (byte) 0xb8;
		SboxTable[221] = (byte) 0xe5;
		SboxTable[222] = (byte) 0xb4;
		SboxTable[223] = (byte) 0xb0;

		SboxTable[224] = (byte) 0x89;
		SboxTable[225] = (byte) 0x69;
		SboxTable[226] = (byte) 0x97;
		SboxTable[227] = (byte) 0x4a;
		SboxTable[228] = (byte) 0x0c;
		SboxTable[229] = (byte) 0x96;
		SboxTable[230] = (byte) 0x77;
		SboxTable[231] = (byte) 0x7e;
		SboxTable[232] = (byte) 0x65;
		SboxTable[233] = (byte) 0xb9;
		SboxTable[234] = (byte) 0xf1;
		SboxTable[235] = (byte) 0x09;
		SboxTable[236] = (byte) 0xc5;
		SboxTable[237] = (byte) 0x6e;
		SboxTable[238] = (byte) 0xc6;
		SboxTable[239] = (byte) 0x84;

		SboxTable[240] = (byte) 0x18;
		SboxTable[241] = (byte) 0xf0;
		SboxTable[242] = (byte) 0x7d;
		SboxTable[243] = (byte) 0xec;
		SboxTable[244] = (byte) 0x3a;
		SboxTable[245] = (byte) 0xdc;
		SboxTable[246] = (byte) 0x4d;
		SboxTable[247] = (byte) 0x20;
		SboxTable[248] = (byte) 0x79;
		SboxTable[249] = (byte) 0xee;
		SboxTable[250] = (byte) 0x5f;
		SboxTable[251] = (byte) 0x3e;
		SboxTable[252] = (byte) 0xd7;
		SboxTable[253] = (byte) 0xcb;
		SboxTable[254] = (byte) 0x39;
		SboxTable[255] = (byte) 0x48;

		CK[0] = 0x00070e15;
		CK[1] = 0x1c232a31;
		CK[2] = 0x383f464d;
		CK[3] = 0x545b6269;
		CK[4] = 0x70777e85;
		CK[5] = 0x8c939aa1;
		CK[6] = 0xa8afb6bd;
		CK[7] = 0xc4cbd2d9;
		CK[8] = 0xe0e7eef5;
		CK[9] = 0xfc030a11;
		CK[10] = 0x181f262d;
		CK[11] = 0x343b4249;
		CK[12] = 0x50575e65;
		CK[13] = 0x6c737a81;
		CK[14] = 0x888f969d;
		CK[15] = 0xa4abb2b9;
		CK[16] = 0xc0c7ced5;
		CK[17] = 0xdce3eaf1;
		CK[18] = 0xf8ff060d;
		CK[19] = 0x141b2229;
		CK[20] = 0x30373e45;
		CK[21] = 0x4c535a61;
		CK[22] = 0x686f767d;
		CK[23] = 0x848b9299;
		CK[24] = 0xa0a7aeb5;
		CK[25] = 0xbcc3cad1;
		CK[26] = 0xd8dfe6ed;
		CK[27] = 0xf4fb0209;
		CK[28] = 0x10171e25;
		CK[29] = 0x2c333a41;
		CK[30] = 0x484f565d;
		CK[31] = 0x646b7279;
	}

	/**
	 * genderk chooses whether DERK is built along with ENRK; the key is expanded before the
	 * constructor returns.
	 */
	public Sm4(int[] key, int genderk) {
		SetKey(key, genderk);
	}

	/**
	 * Passes 1, so both key schedules are built.
	 */
	public Sm4(int[] key) {
		this(key, 1);
	}

	/**
	 * Packs the key bytes into ints with ba2ia before the schedule is built; only the first four
	 * resulting words reach SMS4CalcRK.
	 */
	public Sm4(byte[] key, int genderk) {
		this(ba2ia(key, key.length, true), genderk);
	}

	/**
	 * Masks the int to its low 8 bits so a sign-extended byte still indexes the table; for
	 * example, byte 0xF0 (-16) looks up entry 240.
	 */
	final byte SMS4Sbox(int inch) {
		int retVal;
		int tmpint = inch;
		tmpint = tmpint & 0x000000FF;
		retVal = (SboxTable[tmpint] & 0x000000FF);
		return (byte) retVal;
	}

	/**
	 * Nonlinear-plus-linear transform used in each cipher round: substitutes each byte of the word
	 * through the S-box, then XORs the result with its left rotations by 2, 10, 18 and 24 bits.
	 */
	final int SMS4Lt(int ka) {
		int bb = 0;
		int c = 0;
		byte[] a = new byte[4];
		byte[] b = new byte[4];
		// a[0] is the lowest byte and a[3] the highest; the reassembly below puts each substituted
		// byte back in the same position.
		a[0] = (byte) (ka & 0xFF);
		a[1] = (byte) ((ka & 0xFF00) >>> 8);
		a[2] = (byte) ((ka & 0xFF0000) >>> 16);
		a[3] = (byte) ((ka & 0xFF000000) >>> 24);
		b[0] = SMS4Sbox(a[0]);
		b[1] = SMS4Sbox(a[1]);
		b[2] = SMS4Sbox(a[2]);
		b[3] = SMS4Sbox(a[3]);
		bb = byte2int(b[0]) | byte2int(b[1]) << 8 | byte2int(b[2]) << 16;
		bb |= byte2int(b[3]) << 24;
		// Only the rotation amounts set this apart from SMS4CalciRK, which uses 13 and 23 on the
		// same substituted word.
		c = bb ^ SMS4CROL(bb, 2) ^ SMS4CROL(bb, 10) ^ SMS4CROL(bb, 18);
		c ^= SMS4CROL(bb, 24);
		return c;
	}

	/**
	 * Key-schedule variant of SMS4Lt: same byte substitution, but the result is XORed only with
	 * its left rotations by 13 and 23 bits.
	 */
	final int SMS4CalciRK(int ka) {
		int bb = 0;
		int rk = 0;
		byte[] a = new byte[4];
		byte[] b = new byte[4];
		a[0] = (byte) (ka & 0xFF);
		a[1] = (byte) ((ka & 0xFF00) >>> 8);
		a[2] = (byte) ((ka & 0xFF0000) >>> 16);
		a[3] = (byte) ((ka & 0xFF000000) >>> 24);
		b[0] = SMS4Sbox(a[0]);
		b[1] = SMS4Sbox(a[1]);
		b[2] = SMS4Sbox(a[2]);
		b[3] = SMS4Sbox(a[3]);
		bb = byte2int(b[0]) | byte2int(b[1]) << 8 | byte2int(b[2]) << 16;
		bb |= byte2int(b[3]) << 24;
		rk = bb ^ (SMS4CROL(bb, 13)) ^ (SMS4CROL(bb, 23));
		return rk;
	}

	/**
	 * Expands the four key words into 32 round keys. k is a sliding window in which k[i+4] is
	 * derived from k[i..i+3], so the round keys are k[4..35].
	 */
	final void SMS4CalcRK(int[] SK, int genderk) {
		int i = 0;
		int mk[] = new int[4];
		int k[] = new int[36];
		mk[0] = SK[0];
		mk[1] = SK[1];
		mk[2] = SK[2];
		mk[3] = SK[3];
		// Whitening with FK must come before the loop, since every later word depends on these
		// four.
		k[0] = mk[0] ^ (FK[0]);
		k[1] = mk[1] ^ (FK[1]);
		k[2] = mk[2] ^ (FK[2]);
		k[3] = mk[3] ^ (FK[3]);
		// Allocated only once, so a second SetKey on the same instance reuses and overwrites the
		// array.
		if (ENRK == null)
			ENRK = new int[32];
		for (i = 0; i < 32; i++) {
			// For example, round 0 computes k[4] = k[0] ^ SMS4CalciRK(k[1] ^ k[2] ^ k[3] ^ CK[0]).
			k[i + 4] = k[i] ^ SMS4CalciRK(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ CK[i]);
			ENRK[i] = k[i + 4];
		}
		// decryption round keys are the encryption keys in reverse order
		if (genderk != 0) {
			if (DERK == null)
				DERK = new int[32];
			for (i = 0; i < 32; i++) {
				DERK[i] = ENRK[31 - i];
			}
		}
		return;
	}

	final int SMS4T(int a) {
		return SMS4Lt(a);
	}

	/**
	 * One cipher round: the new word is the oldest word XORed with the transform of the other
	 * three words and the round key.
	 */
	final int SMS4F(int a, int b, int c, int d, int rk) {
		return a ^ SMS4Lt(b ^ c ^ d ^ rk);
	}

	/**
	 * The argument order is C-style, with the destination first, while System.arraycopy takes the
	 * source first.
	 */
	static final void memcpy(int[] dest, int[] src, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}

	static final void memcpy(int[] dest, int destpos, int[] src, int len) {
		System.arraycopy(src, 0, dest, destpos, len);
	}

	static final void memcpy(int[] dest, int destpos, int[] src, int srcpos, int len) {
		System.arraycopy(src, srcpos, dest, destpos, len);
	}

	/**
	 * Returns a new array holding the first newLength words of original, zero-padded when original
	 * is shorter. A 2-int key gives {k0, k1, 0, 0}; a 6-int key gives a 6-int array with only the
	 * first four copied and the last two zero.
	 */
	private static int[] copyOf(int[] original, final int newLength) {
		final int[] copy = new int[original == null || newLength >= original.length ? newLength
				: original.length];
		System.arraycopy(original, 0, copy, 0,
				(original != null && newLength > original.length) ? original.length
						: newLength);
		return copy;
	}

	/**
	 * Only the first four words of the padded copy are used. The key array itself is left
	 * untouched and returned as given.
	 */
	public final int[] SetKey(int[] key, int genderk) {
		// 将密钥拷贝
		int mk[] = copyOf(key, 4);
		SMS4CalcRK(mk, genderk);
		return key;
	}

	/**
	 * Processes in.length / 4 whole blocks. Extra trailing ints are left as they are in out, and a
	 * null out returns null without doing anything. out may be the same array as in, since each
	 * block is copied into x before its output is written.
	 */
	public final int[] Encrypt(int[] in, int[] out, int[] rk) {
		int inLen = in.length << 2;
		int i, j, n;
		int[] output = null;
		int[] x = new int[36];
		// Number of whole 16-byte blocks; for the 9-int array in main, inLen = 36 and n = 2, so
		// the ninth int is not processed.
		n = inLen >>> 4;
		j = 0;
		if (out != null) {
			for (i = 0; i < n; i++) {
				// Copy input plaintext to array x
				memset(x, 0, x.length);
				// x[0..3] take the block; the zero fill clears the words left by the previous
				// block before the 32 rounds refill x[4..35].
				memcpy(x, 0, in, j, 4);
				// Encrypt

				for (int k = 0; k < 32; k++) {
					// After round k the newest word is x[k+4], so x[32..35] hold the last four.
					// The output writes them in reverse, as the final step of the cipher requires.
					x[k + 4] = SMS4F(x[k], x[k + 1], x[k + 2], x[k + 3],
							rk[k]);
				}
				// Copy encrypted data to output
				out[j + 0] = x[35];
				out[j + 1] = x[34];
				out[j + 2] = x[33];
				out[j + 3] = x[32];
				j += 4;
			}
			output = out;
		}
		return output;
	}

	/**
	 * Uses this instance's encryption schedule.
	 */
	public final int[] Encrypt(int[] in, int[] out) {
		return Encrypt(in, out, ENRK);
	}

	public final int[] Encrypt(int[] in) {
		return Encrypt(in, in);
	}

	/**
	 * Converts the bytes to ints, encrypts that int array in place, and hands out to ia2ba for the
	 * result.
	 */
	public final byte[] Encrypt(byte[] in, byte[] out) {
		int[] _in = ba2ia(in, in.length, true);
		_in = Encrypt(_in, _in);
		return ia2ba(out, _in, _in.length, true);
	}

	/**
	 * Passes in as the out argument.
	 */
	public final byte[] Encrypt(byte[] in) {
		return Encrypt(in, in);
	}

	/**
	 * Same rounds as encryption; only the order of the given round keys decides the direction.
	 */
	public final int[] Decrypt(int[] in, int[] out, int[] rk) {
		return Encrypt(in, out, rk);
	}

	/**
	 * Relies on DERK, which SetKey fills only for a nonzero genderk.
	 */
	public final int[] Decrypt(int[] in, int[] out) {
		return Encrypt(in, out, DERK);
	}

	public final int[] Decrypt(int[] in) {
		return Decrypt(in, in);
	}

	/**
	 * Mirrors the byte Encrypt, but uses the reversed key schedule.
	 */
	public final byte[] Decrypt(byte[] in, byte[] out) {
		int[] _in = ba2ia(in, in.length, true);
		_in = Decrypt(_in, _in, DERK);
		return ia2ba(out, _in, _in.length, true);
	}

	public final byte[] Decrypt(byte[] in) {
		return Decrypt(in, in);
	}

	/**
	 * CBC decryption: each block is first block-decrypted, then XORed with the previous ciphertext
	 * block, or with iv for the first block. in should be a multiple of 16 bytes and iv at least
	 * 16 bytes long.
	 */
	public final byte[] Decrypt_cbc(byte[] in, byte[] iv) {
		byte[] out = Decrypt(in, new byte[in.length]);
		for (int i = 0; i < out.length; i++) {
			// Byte i is XORed with the ciphertext byte one block earlier; for example, byte 20
			// uses in[4], and bytes 0..15 use iv[0..15].
			out[i] ^= i < 16 ? iv[i] : in[i - 16];
		}
		return out;
	}

	/**
	 * Rotates the 32-bit word left by n bits; for example, SMS4CROL(0x80000001, 1) gives
	 * 0x00000003.
	 */
	final static int SMS4CROL(int a, int n) {
		return ((a << n) | (a >>> (32 - n)));
	}

	/**
	 * Prints each word as eight uppercase hex digits, one per line.
	 */
	static void print(int ks[]) {
		for (int i = 0; i < ks.length; i++)
			System.out.println(String.format("%08X", ks[i]));
	}

	/**
	 * Demo: encrypts and then decrypts each array in place with the same instance, so the printed
	 * words can be compared with the starting values.
	 */
	public static void main(String args[]) {
		int key[] = { 0x1234567, 0x89abcdef, 0xfedcba98, 0x76543210 };
		int data[] = { 0x1234567, 0x89abcdef, 0xfedcba98, 0x76543210 };
		// Nine ints make two whole blocks, so the last word passes through unchanged.
		int pt[] = { 0x1234567, 0x89abcdef, 0xfedcba98, 0x76543210, 0x12121212,
				0x34343434, 0x56565656, 0x78787878, 0x12341234 };
		Sm4 sm4 = new Sm4(key, 1);
		// 加密
		sm4.Encrypt(data);
		// 解密
		sm4.Decrypt(data);
		print(data);
		sm4.Encrypt(pt);
		sm4.Decrypt(pt);
		print(pt);
	}

}
