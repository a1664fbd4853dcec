/*
 * Computes SM3 digests and HMAC-SM3 through Bouncy Castle. Each call builds a fresh digest, so
 * calls share no state, and out must have 32 bytes free from index 0.
 */
package cn.com.cydanex.ia.message.encrypt;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM3 杂凑 (GB/T 32905)，输出32字节
 */
public class Sm3 {

	public static void csum(byte[] in, int len, byte[] out) {
		csum_ex(in, len, null, 0, out);
	}

	/** 两段输入连续计算 */
	public static void csum_ex(byte[] a, int alen, byte[] b, int blen, byte[] out) {
		SM3Digest d = new SM3Digest();
		// Both parts go through one digest, so the result equals hashing a followed by b; b may be
		// null.
		d.update(a, 0, alen);
		if (b != null)
			d.update(b, 0, blen);
		d.doFinal(out, 0);
	}

	public static void hmac_sm3(byte[] key, int keylen, byte[] data, int datalen, byte[] out) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(key, 0, keylen));
		mac.update(data, 0, datalen);
		mac.doFinal(out, 0);
	}
}
