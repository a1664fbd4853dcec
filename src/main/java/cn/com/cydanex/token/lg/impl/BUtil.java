/*
 * Static helpers for tokens that convert between bytes, integers and hex text, and build key
 * derivation and one-time password codes on top of SHA-1, SM3, AES and MD5. Key derivation runs
 * iterated HMAC chains: derive_key_sha1 and derive_key_sm3 split the output into digest-sized
 * blocks, and each block comes from its derive_u_* helper. The password routines hash or HMAC
 * their inputs, then reduce the result to a decimal code by taking it modulo a power of ten from
 * DIGITS_POWER. The only shared mutable state is the cached MD5 digest, which checkmd5 uses while
 * holding the class lock.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.token.lg.LgTokenException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BUtil {

	private final static int SHA1_DIGESTSIZE = 20;
	private final static int SM3_DIGESTSIZE = 32;

	/**
	 * Uppercase digits that bytes2hex indexes by nibble value.
	 */
	private static final char[] HEX = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Indexed by the number of code digits, so digits must be 0 to 8; for example, digits 6
	 * selects 1000000.
	 */
	private static final int[] DIGITS_POWER = {
			1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
	};

	/**
	 * Decodes hex right-aligned into exactly len bytes, filling from the last byte backwards. '.'
	 * reads as nibble A, and any other non-hex character reads as 0. Extra leading characters are
	 * dropped, and missing ones become zero bytes. Example: "ABC" with len 2 gives ret[1]=0xBC,
	 * then 'A' alone gives ret[0]=0x0A.
	 */
	static byte[] hex2bytes_ex(String in, int len){
		byte[] ret = new byte[len];	
		
		int bloop,  sloop;
		String sn = in.toUpperCase();
				
		bloop = ret.length - 1;
		sloop = sn.length() - 1;
		while (bloop >= 0) {
			// 当字符串完成，则余下填'0'
			if (sloop < 0) {
				ret[bloop] = 0x00;
				bloop--;
				continue;
			}

			int ch = sn.charAt(sloop);
			if (ch >= 48 && ch <= 57) // '0' --- '9'
				ret[bloop] = (byte) (ch - 48);
			else if (ch >= 65 && ch <= 70) // 'A' --- 'F'
				ret[bloop] = (byte) (10 + (ch - 65));
			else if (ch == 0x2e) // '.'
				ret[bloop] = (byte) 0x0a;
			else
				ret[bloop] = 0;
			sloop--;

			if (sloop >= 0) {//填入高半字节
				ch = sn.charAt(sloop);
				if (ch >= 48 && ch <= 57) // '0' --- '9'
					ret[bloop] |= (byte) ((ch - 48) << 4);
				else if (ch >= 65 && ch <= 70) // 'A' --- 'F'
					ret[bloop] |= (byte) ((10 + (ch - 65)) << 4);
				else if (ch == 0x2e) // '.'
					ret[bloop] |= (byte) (0xa0);
				sloop--;
			}else//如果另外半字节已经超出则填'0'
				ret[bloop] = (byte)( ret[bloop] & 0x0f);
			bloop--;

		}
		return ret;
	}	
	
	/**
	 * Rotates the slice data[offdata, offdata+len) right by offset in place, working from a copy
	 * of the slice. Example: [1,2,3,4] rotated by 1 becomes [4,1,2,3]. A len of 0 throws
	 * ArithmeticException at the modulo.
	 */
	static void loopRightMove(byte[] data, int offdata, int len, int offset) {
		byte[] tmp = Arrays.copyOfRange(data, offdata, offdata + len);
	    // Calculate the effective number of rotates
	    offset %= len;
	    int begin = offset;
	    int end = 0;
	    while (end < len) {
	    	// Wraps the write position back to the slice start once it passes the end.
	    	if (begin >= len)
	        	begin -= len;
	        data[begin + offdata] = tmp[end];
	        end++;
	        begin++;
	    }
	  }
	
	/**
	 * Reads four bytes as a little-endian int, with bInt[off] as the lowest byte.
	 */
	static int  bytes2int1(byte[] bInt, int off) {
		return ( ( (( (int) bInt[off+3]) << 24 ) | ( ((int) bInt[off+2] & 0xff) << 16 ) ) | ( ((int) bInt[off+1] & 0xff) << 8 ) ) | ((int) bInt[off+0] & 0xff);
	}
	
	/**
	 * Reads four bytes as a big-endian int; the top byte is left unmasked so its sign carries into
	 * the result.
	 */
	static int bytes2int(byte[] bInt, int off) {
		return ( ( (( (int) bInt[off]) << 24 ) | ( ((int) bInt[off+1] & 0xff) << 16 ) ) | ( ((int) bInt[off+2] & 0xff) << 8 ) ) | ((int) bInt[off+3] & 0xff);
	}

	/**
	 * Reads four big-endian bytes as an unsigned value from 0 to 2^32-1; the 0xffffffff mask
	 * removes sign extension from the top byte.
	 */
	static long u4bytes2long(byte[] bInt, int off) {
		return ( ( ( (long) (( (int) bInt[off]) << 24) ) & 0xffFFffFFl) | ( ((int) bInt[off+1] & 0xff) << 16 ) ) | ( ((int) bInt[off+2] & 0xff) << 8 ) | ((int) bInt[off+3] & 0xff);
	}
		
	public static byte[] sm3(byte[] input) {
		byte[] md = new byte[SM3_DIGESTSIZE];
		Sm3.csum(input, input.length, md);
		return md;
	}
	
	/**
	 * Writes the low 32 bits of aInt big-endian at off.
	 */
	static void long2u4bytes(long aInt, byte[] bInt, int off) {
		bInt[off] = (byte) (aInt >> 24);
		bInt[off+1] = (byte) (aInt >> 16); 
		bInt[off+2] = (byte) (aInt >> 8);   
		bInt[off+3] = (byte) (aInt);   
	}
	
	/**
	 * Writes the high 32 bits of aInt big-endian at off.
	 */
	static void long2u4bytesHigh(long aInt, byte[] bInt, int off) {
		bInt[off] = (byte) (aInt >> 56);  
		bInt[off+1] = (byte) (aInt >> 48);
		bInt[off+2] = (byte) (aInt >> 40);
		bInt[off+3] = (byte) (aInt >> 32);  
	}
	
	static byte[] long2u4bytes(long value) {
		byte[] src = new byte[4];
		long2u4bytes(value, src, 0);
		return src;
	}
	
	static byte[] long2u4bytesHigh(long value) {
		byte[] src = new byte[4];
		long2u4bytesHigh(value, src, 0);
		return src;
	}
	
	/**
	 * Big-endian 8-byte form of value, which sm3_DPasswd uses for the time field T.
	 */
	public static byte[] long2bytes(long value) {
		byte[] src = new byte[8];
		for (int i = 7; i >= 0; i--) {
			src[i] = (byte) value;
			value >>= 8;
		}
		return src;
	}
		
	static long bytes2long(byte[] src, int off) {
		return ( (( (long) src[off] & 0xffL) << 56 ) | ( ((long) src[off+1] & 0xffL) << 48 ) | ( ((long) src[off +2] & 0xffL) << 40 ) | ( ((long) src[off+3] & 0xffL) << 32 ) | ( ((long) src[off+4] & 0xffL) << 24 ) | ( ((long) src[off+5] & 0xffL) << 16 ) | ( ((long) src[off+6] & 0xffL) << 8 ) | ((long) src[off+7] & 0xffL));
	}
		  
	// 将bytes数字转成无符号定点数，最多取前8字节
	static long bytes2long(byte[] src, int off, int sx) {
		long val = 0;
		int ix = Math.min(sx, 8);
		for(int i = 0; i < ix; i++){
			val |= ((long)src[off + i] & 0xffL ) << ((ix - 1 - i) * 8);
		}
		return val;
	}
	
	/**
	 * Each group of four bytes becomes one little-endian int, so the input length must be a
	 * multiple of 4.
	 */
	static int[] bytes2ints(byte[] bytes) {
		int len = bytes.length;
		int[] ret = new int[len / 4];
		for (int i = 0, j = 0; i < len; i += 4, j++) {
			ret[j] = bytes2int1(bytes, i);
		}
		return ret;
	}
	  
	/**
	 * Writes each int big-endian, top byte first.
	 */
	static byte[] ints2bytes(int[] array) {
		int len = array.length;
		byte[] ret = new byte[len * 4];
		int off= 0;
		for(int i=0; i < len; i++){
			ret[off+3] = (byte) (array[i] & 0xff);  
			ret[off+2] = (byte) ((array[i] >> 8) & 0xff);  
			ret[off+1] = (byte) ((array[i] >> 16) & 0xff);
			ret[off+0] = (byte) (array[i] >>> 24);  
			off += 4;
		}
		return ret;
	}
	
	/**
	 * Renders each byte as two uppercase hex digits followed by a space, so {0xAB, 0x01} gives "AB
	 * 01 ".
	 */
	static StringBuffer bytes2hex(byte[] bs, int off, int len) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < len; i++){
			sb.append(HEX[(bs[off + i] & 0xf0) >> 4]);
			sb.append(HEX[bs[off + i] & 0x0f]);
			sb.append(" ");
		}
		return sb;
	}

	public static String bytes2hex(byte[] bs) {
		return bytes2hex(bs, 0, bs.length).toString();
	}

	/**
	 * Parses consecutive two-character hex pairs with no prefix; a trailing odd character is
	 * ignored.
	 */
	static byte[] hex2bytes(String s) {
		byte[] dst = new byte[s.length() / 2];
		for(int i = 0, off = 0; i < dst.length; i++, off += 2){
			dst[i] = (byte)Integer.parseInt(s.substring(off, off + 2), 16);
		}
		return dst;
	}
	
	static void int2bytes(int dwValue, byte[] pbBuf, int off) {
		pbBuf[off] = (byte) (dwValue >> 24);
		pbBuf[off + 1] = (byte) (dwValue >> 16);
		pbBuf[off + 2] = (byte) (dwValue >> 8);
		pbBuf[off + 3] = (byte) (dwValue);
	}
	  	
	public static byte[] int2bytes(int value) {
		byte[] src = new byte[4];
		int2bytes(value,src,0);
		return src;
	}

	/**
	 * Keeps only the low 16 bits, big-endian.
	 */
	static byte[] int2bytes1(int dwValue) {
		byte[] res = new byte[2];
		res[0] = (byte) (dwValue >> 8);
		res[1] = (byte) (dwValue);
		return res;
	}
		
	/**
	 * Computes one derivation block: U_1 is the HMAC-SHA1 of S followed by the 4-byte big-endian
	 * block number b, each later U is the HMAC of the one before, and the 20-byte XOR of all c
	 * values goes into DK.
	 */
	private static void derive_u_sha1(byte[] P, byte[] S, int c, byte[] DK,
			int b) {
		byte[] U_j = new byte[SHA1_DIGESTSIZE];
		byte[] TK = new byte[SHA1_DIGESTSIZE];

		int j, k;
		byte[] INT_block = int2bytes(b);

		k = S.length + INT_block.length; // length(S||INT(i))
		byte[] Uj = new byte[k];
		System.arraycopy(S, 0, Uj, 0, S.length);
		System.arraycopy(INT_block, 0, Uj, S.length, INT_block.length);

		// U_1 = PRF(P, S || INT (i)) ;
		U_j = hmac_sha1(P, Uj); // U_j
		// TK starts as U_1, so a count of c=1 returns U_1 unchanged.
		System.arraycopy(U_j, 0, TK, 0, SHA1_DIGESTSIZE);

		for (j = 1; j < c; j++) {
			// U j -1
			byte[] U_j_1 = U_j;

			// U_j = PRF(P, U_j – 1)
			U_j = hmac_sha1(P, U_j_1);

			// U_1 \xor U_2 \xor ⋯ \xor U_c
			for (k = 0; k < SHA1_DIGESTSIZE; k++) {
				TK[k] ^= U_j[k];
			}
		}
		System.arraycopy(TK, 0, DK, 0, SHA1_DIGESTSIZE);
	}


	/**
	 * Chains HMAC-SHA1 dlen+1 times, starting from 20-byte zeroed buffers that receive at most 20
	 * bytes of key and iv. Each round computes HMAC(key1, iv1), then shifts: iv1 takes the old key
	 * and key1 takes the new output. Only the first out.length bytes of the final output are kept,
	 * so out must be at most 20 bytes.
	 */
	static void GenKeyByPass(byte[] key, byte[] iv, int dlen, byte[] out) {
		byte[] key1 = new byte[20];
		byte[] iv1 = new byte[20];
		byte[] out1;
		Mem.memset(key1, (byte)0);
		if (key.length < 20)
			Mem.memcpy(key1, key, key.length);
		else
			Mem.memcpy(key1, key, 20);
		if (iv.length < 20)
			Mem.memcpy(iv1, iv, iv.length);
		else
			Mem.memcpy(iv1, iv, 20);
		out1 = new byte[20];
		// Starting at -1 makes the loop run dlen+1 times, so dlen 0 still yields one HMAC.
		for (int i = -1; i < dlen; i++) {
			out1 = hmac_sha1(key1, iv1);
			iv1 = key1;
			key1 = out1;
		}
		Mem.memcpy(out, out1, out.length);
	}

	/**
	 * Fills DK with ceil(DK.length/20) blocks from derive_u_sha1, numbered from 1, and the last
	 * block may be cut short. Example: DK.length 50 gives dk=3, so blocks 1 and 2 are copied whole
	 * and block 3 supplies its first r=10 bytes.
	 */
	static void derive_key_sha1(byte[] P, byte[] S, int c, byte[] DK) {
		// dklen/mlen = l - 1 + r/mlen, where l = M/dklen, 
		// and M is the number of mlen-byte blocks.

		int r;
		int i;
		int dk;
		byte[] TK = DK; // TK = T_1 || T_2 ||…|| T_(l – 1) ||
												// MSB_d(r) (T_l)
		byte[] T = new byte[SHA1_DIGESTSIZE]; // T_l = U_1 \xor U_2 \xor ⋯ \xor U_c

		r = DK.length % SHA1_DIGESTSIZE; // r = dklen – (l - 1)mlen
		// m = dklen/mlen = l - 1 + r/mlen, where l = M/dklen
		
		if (r != 0) {
			dk = DK.length / SHA1_DIGESTSIZE + 1;// m
		} else {
			dk = DK.length / SHA1_DIGESTSIZE;
		}
		// Recomputes r as the byte count of the final block; for an exact multiple such as 40 it
		// becomes 20, not 0.
		r = DK.length - (dk - 1) * SHA1_DIGESTSIZE;
		int dk_off = 0;

		// 从1到l 产生T_1到T_l 并按格式进行链接
		for (i = 1; i < dk; i++) {
			derive_u_sha1(P, S, c, T, i);
			System.arraycopy(T, 0, TK, dk_off, SHA1_DIGESTSIZE);
			dk_off += SHA1_DIGESTSIZE;
		}

		// After the loop, i equals dk, so this call produces the last block.
		derive_u_sha1(P, S, c, T, i);
		// 从T_l [0] 开始， 根据r[0] 的大小取变化n = r[0]
		System.arraycopy(T, 0, TK, dk_off, r);
		return;
	}
	
	/**
	 * Encrypts or decrypts with AES-CBC, where mode is a Cipher mode constant. With NoPadding,
	 * data must be a multiple of 16 bytes and iv must be 16 bytes. Any provider or size error is
	 * rethrown wrapped in a RuntimeException.
	 */
	static byte[] aes_cbc(byte[] key, byte[] iv, byte[] data, int mode) {
		SecretKeySpec key0 = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		    cipher.init(mode, key0, new IvParameterSpec(iv));
		    return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * HMAC with SHA-1 over 64-byte blocks. A key longer than 64 bytes is first replaced by its
	 * SHA-1 digest, and a shorter key is padded by the 0x36 and 0x5c fill in the second loop.
	 */
	static byte[] hmac_sha1(byte[] key, byte[] msg) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			byte[] ipad = new byte[64];
			byte[] opad = new byte[64];
			int i;
			if (key.length > 64) {
				key = md.digest(key);
				md.reset();
			}
			for (i = 0; i < key.length; i++) {
				ipad[i] = (byte) (key[i] ^ 0x36);
				opad[i] = (byte) (key[i] ^ 0x5c);
			}
			for (; i < 64; i++) {
				ipad[i] = (byte) 0x36;
				opad[i] = (byte) 0x5c;
			}
			
			md.update(ipad);
			// Inner hash of ipad followed by msg; its result is then hashed after opad.
			ipad = md.digest(msg);
			md.reset();
			
			md.update(opad);
			return md.digest(ipad);
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}

	/**
	 * HMAC with SM3. The key is not hashed first, so it must be at most 64 bytes. msg must fit in
	 * tmp after the 64-byte pad, which allows up to 192 bytes.
	 */
	static byte[] hmac_sm3(byte[] key, byte[] msg) {
		int i;
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		byte[] tmp = new byte[256];
		byte[] out = new byte[SM3_DIGESTSIZE];

		for (i = 0; i < key.length; i++) {
			ipad[i] = (byte) (key[i] ^ 0x36);
			opad[i] = (byte) (key[i] ^ 0x5c);
		}

		// The bytes past the key are still zero, so the XOR just sets them to the pad constants.
		for (; i < 64; i++) {
			ipad[i] ^= 0x36;
			opad[i] ^= 0x5c;
		}
		System.arraycopy(ipad, 0, tmp, 0, 64);
		System.arraycopy(msg, 0, tmp, 64, msg.length);
		Sm3.csum(tmp, msg.length + 64, out);

		System.arraycopy(opad, 0, tmp, 0, 64);
		System.arraycopy(out, 0, tmp, 64, SM3_DIGESTSIZE);

		Sm3.csum(tmp, 64 + SM3_DIGESTSIZE, out);
		return out;
	}
	
	/**
	 * Dynamic truncation: the low nibble of the last digest byte picks an offset from 0 to 15. The
	 * four bytes there, with the sign bit cleared, form a 31-bit number that is reduced to digits
	 * decimal places. Example: temp[19]=0x5A gives offset 10.
	 */
	static int hotp_sha1(byte[] ID, byte[] C, int digits) {
		byte[] temp = hmac_sha1(ID, C);
		int offset = temp[19] & 0xf;
		int hotp = ((temp[offset] & 0x7f) << 24 | (temp[offset + 1] & 0xff) << 16 | (temp[offset + 2] & 0xff) << 8 | (temp[offset + 3] & 0xff));
		return hotp % DIGITS_POWER[digits];
	}
	
	/**
	 * Converts t to 8 big-endian bytes and a non-null C to 4 bytes, then delegates to the
	 * byte-array form.
	 */
	public static int sm3_DPasswd(byte[] KEY, long t, Integer C, byte[] Q, int digits) {
		if (C == null) {
			return sm3_DPasswd(KEY, long2bytes(t), null, Q, digits);
		} else {
			return sm3_DPasswd(KEY, long2bytes(t), int2bytes(C), Q, digits);
		}
	}
	
	/**
	 * KEY must be at least 16 bytes, T must be 8 bytes and C must be 4 bytes, and at least one of
	 * T, C and Q must be given. The code is computed from the SM3 digest of KEY followed by the
	 * ID.
	 */
	public static int sm3_DPasswd(byte[] KEY, byte[] T, byte[] C, byte[] Q, int digits) {
		/*
			Step1: X = MAC(KEY,ID)	//K是长密钥实例的KEY，（ASCII码），ID=T|C|Q，格式如上
			Step2: 将Step1中计算结果转换为8个无符号整数(x1,x2,x3,x4,x5,x6,x7,x8)，其中x1代表X中0-3字节，x2代表X中4-7字节，以此类推；
			Step3：P = (x1+x2+x3+x4+x5+x6+x7+x8) % (2^32) % (10^DigLen) //其中DigLen代表动态口令有效数字的位数
		*/
		if (KEY == null || KEY.length < 16) {
			throw new IllegalArgumentException("Parameters [KEY] length is not correct.");
		}

		if (T == null && C == null && Q == null) {
			throw new IllegalArgumentException("Parameters [KEY|T|C|Q] can't all is empty.");
		}

		if (T != null && T.length != 8) {
			throw new IllegalArgumentException("Parameters [T] length is not correct.");
		}

		if (C != null && C.length != 4) {
			throw new IllegalArgumentException("Parameters [C] length is not correct.");
		}

		byte[] ID = Mem.append(T, C, Q);

		if (ID == null) {
			throw new IllegalArgumentException("Parameters [ID(T|C|Q)] length is not correct.");
		}

		// Zero-pads a short ID to 16 bytes; for example, a lone 8-byte T gets 8 zero bytes
		// appended.
		if (ID.length < 16) {
			ID = Mem.append(ID, new byte[16 - ID.length]);
		}
		
		byte[] X = Mem.append(KEY, ID);
		byte[] out = new byte[SM3_DIGESTSIZE];
		Sm3.csum(X, X.length, out);

		// Adds the eight unsigned 32-bit big-endian words of the digest. The sum stays below 2^35,
		// so a double holds it exactly, and the first modulo keeps only its low 32 bits. Example:
		// a sum of 2^32+5 gives 5.
		double P = bytes2long(out, 0, 4) + bytes2long(out, 4, 4) + bytes2long(out, 8, 4) + bytes2long(out, 12, 4) + bytes2long(out, 16, 4) + bytes2long(out, 20, 4) + bytes2long(out, 24, 4) + bytes2long(out, 28, 4);
		P  %= Math.pow(2, 32);
		P  %= DIGITS_POWER[digits];
		return (int)P;
	}

	/**
	 * Same truncation as hotp_sha1 over HMAC-SM3, except the offset mask 0x1b limits the offset to
	 * at most 27, so offset+3 stays inside the 32-byte digest.
	 */
	static int hotp_sm3(byte[] ID, byte[] C, int digits) {
		byte[] temp = hmac_sm3(ID, C);
		int offset = temp[31] & 0x1b;
		int hotp =((temp[offset] & 0x7f) << 24 | (temp[offset + 1] & 0xff) << 16 | (temp[offset + 2] & 0xff) << 8 | (temp[offset + 3] & 0xff));
		return hotp % DIGITS_POWER[digits];
	}

	static byte[] sha1(byte[] src){
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			return sha.digest(src);
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}
	
	static byte[] sha1(byte[] src, int pos, int len){
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(src, pos, len);
			return sha.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}
	
	/**
	 * Same computation as hotp_sm3.
	 */
	static int gethotpvalue_sm3(byte[] hotpkey, byte[] data, int digits){
		byte[] temp = hmac_sm3(hotpkey, data);
		int offset = temp[31] & 0x1b;
		int hotp =((temp[offset] & 0x7f) << 24 | (temp[offset + 1] & 0xff) << 16 | (temp[offset + 2] & 0xff) << 8 | (temp[offset + 3] & 0xff));
		return hotp % DIGITS_POWER[digits];
	}

	/**
	 * SM3 version of derive_key_sha1 with 32-byte blocks. Example: DK.length 40 gives dk=2, a full
	 * first block and an 8-byte tail.
	 */
	static void derive_key_sm3(byte[] P, byte[] S, int c, byte[] DK) {
		// dklen/mlen = l - 1 + r/mlen, where l = M/dklen, 
		// and M is the number of mlen-byte blocks.

		int dklen = DK.length;
		int dk;
		int r = dklen % SM3_DIGESTSIZE; // r = dklen – (l - 1)mlen
		if (r != 0) {
			dk = dklen / SM3_DIGESTSIZE + 1; // M = m - 1 + r/mlen, where l =
					// M/dklen
		} else {
			dk = dklen / SM3_DIGESTSIZE;
		}

		r = dklen - (dk - 1) * SM3_DIGESTSIZE;

		byte[] MK = new byte[SM3_DIGESTSIZE];
		int nMk_Offset = 0;
		int i;
		for (i = 1; i < dk; i++) {
			derive_u_sm3(P, S, c, MK, i);
			System.arraycopy(MK, 0, DK, nMk_Offset, SM3_DIGESTSIZE);
			nMk_Offset += SM3_DIGESTSIZE;
		}

		derive_u_sm3(P, S, c, MK, i);
		System.arraycopy(MK, 0, DK, nMk_Offset, r);
	}

	/**
	 * One SM3 derivation block: the XOR of c chained HMAC-SM3 values, where U tracks the previous
	 * value and XOR collects the running result.
	 */
	private static void derive_u_sm3(byte[] P, byte[] S, int c, byte[] DK,	int b) {
		int i, j;

		int len = S.length + 4;
		byte[] p = new byte[len];
		byte[] XOR = new byte[SM3_DIGESTSIZE];
		byte[] U = new byte[SM3_DIGESTSIZE];

		System.arraycopy(S, 0, p, 0, S.length);
		// 块序号只写入最低字节，其余三字节为0
		p[S.length + 3] = (byte) b;
		// p = S || INT(b)
		byte[] M_Macd = hmac_sm3(P, p);

		System.arraycopy(M_Macd, 0, XOR, 0, SM3_DIGESTSIZE);
		System.arraycopy(M_Macd, 0, U, 0, SM3_DIGESTSIZE);
		for (i = 1; i < c; i++) {
			M_Macd = hmac_sm3(P, U);
			for (j = 0; j < SM3_DIGESTSIZE; j++) {
				XOR[j] ^= M_Macd[j];
				U[j] = M_Macd[j];
			}
		}
		System.arraycopy(XOR, 0, DK, 0, SM3_DIGESTSIZE);
		return;
	}
	

	/**
	 * check is "0x" plus hex. Its first byte is a salt, and the rest must equal MD5 over salt, the
	 * bytes of tk in the platform default charset, and userID decoded as hex. The class lock stops
	 * concurrent calls from interleaving on the shared digest.
	 */
	static synchronized boolean checkmd5(String userID, String check, String tk) {
		byte[] check2 = hexStringToByte(check);
		byte[] data = new byte[17];
		data[0] = check2[0];
		MessageDigest alg = getMd5Digest();
		alg.reset();
		alg.update(check2[0]);
		alg.update(tk.getBytes());
		byte[] b2 = alg.digest(hexStringToByte(userID));
		System.arraycopy(b2, 0, data, 1, 16);
		// Both sides must be exactly 17 bytes for the arrays to compare equal.
		return Arrays.equals(hexStringToByte(check), data);
	}
	
	/**
	 * Created lazily and reused by every checkmd5 call.
	 */
	private static MessageDigest md5Digest = null;
	protected static MessageDigest getMd5Digest() {
		if (md5Digest == null) {
			try {
				md5Digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("md5 digest not available", e);
			}
		}
		return md5Digest;
	}
	
	
	/**
	 * Prefixes "0x" and writes each byte as two lowercase hex digits; null gives just "0x".
	 */
	public static String getHexString(byte[] b) {
		StringBuffer temp = new StringBuffer("0x");
		if (b != null) {
			for (int i = 0; i < b.length; i++) {
				String s = Integer.toString(b[i] & 0xff, 16);
				if (s.length() < 2)
					temp.append('0');
				temp.append(s);
			}
		}
		return temp.toString();
	}

	/**
	 * Drops the first two characters, such as the "0x" that getHexString writes, then decodes the
	 * pairs that follow, upper or lower case.
	 */
	public static byte[] hexStringToByte(String s) {
		s = s.substring(2);
		byte[] baKeyword = new byte[s.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			int val = (byte) ((toByte(s.charAt(i * 2)) * 16 + toByte(s.charAt(i * 2 + 1))));
			if (val > 127) {
				val = val - 256;
			}
			baKeyword[i] = (byte) val;
		}
		return baKeyword;
	}

	/**
	 * Returns -1 for a character that is not a hex digit.
	 */
	private static int toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(("" + c).toUpperCase().charAt(0));
	}



	/**
	 * Decodes unprefixed hex in either case; null or empty input returns null, and a trailing odd
	 * character is ignored.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Convert char to byte
	 *
	 * @param c char
	 * @return byte
	 */
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/** 是否由字母与数字组成(两者都有) */
	public static boolean isLetterDigit(String str) {
		// True only for a non-empty string of ASCII letters and digits that contains at least one
		// of each; "abc" and "123" both fail.
		return str.matches("^(?=.*[0-9])(?=.*[a-zA-Z])[a-zA-Z0-9]+$");
	}

}
