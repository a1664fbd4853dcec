/*
 * Supplies the OTP arithmetic used by SecurityServiceImpl: activation-code checking, seed
 * derivation by HMAC over SM3, time-stepped passwords and sync check codes. Numeric codes come
 * from BUtil.sm3_DPasswd, are left-padded with zeros by fixLen and are copied into byte arrays
 * owned by the caller.
 */
package cn.fenvibex.yuntoken.security.impl;

import android.util.Log;

import cn.com.cydanex.token.lg.impl.BUtil;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;

/**
 * 动态口令核心算法支撑类
 */
public class SecurityUtil {
    /**
     * Computes a code from a fixed seed and initcode with no time counter, pads it to prnlen and
     * compares its first 6 characters with acode characters 4–9.
     */
    public static boolean checkActiveCode(String acode, String initcode, int prnlen) {
        byte[] initSeed = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
        String mdata = acode.substring(4, 4 + 6);
        byte[] chkCode = fixLen(BUtil.sm3_DPasswd(initSeed, null, null, initcode.getBytes(), prnlen), prnlen).getBytes();
        byte[] chkCode1 = new byte[6];

        // 只取前6位参与比对
        System.arraycopy(chkCode, 0, chkCode1, 0, Math.min(chkCode.length, chkCode1.length));
        String kcode = new String(chkCode1);
        Log.d(SystemAttributes.APP_LOG_KEY, "check activeCode");
        if (mdata.equals(kcode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The 32-byte input is the first 16 bytes of sn followed by the first 16 of acode, so each
     * must be at least 16 bytes long or arraycopy throws. The result is a 32-byte HMAC-SM3 keyed
     * by initcode.
     */
    public static byte[] genSeed(String acode, String sn, String initcode) {
        byte[] seedHead = new byte[4 * 4 * 2];
        System.arraycopy(sn.getBytes(), 0, seedHead, 0, 4 * 4);
        System.arraycopy(acode.getBytes(), 0, seedHead, 4 * 4, 4 * 4);
        return hmac_sm3(initcode.getBytes(), seedHead);
    }

    /**
     * The counter is ptime / period using integer division. With an extra digit the code becomes
     * otp*10+extra, one digit longer: otp 4821, prnlen 6, extra 7 → 48217 → "048217". dst.length
     * bytes are copied.
     */
    public static void genOtp(long ptime, int period, byte[] seed, int prnlen, byte[] dst, Integer extra) {
        long t = (ptime - 0L) / period;
        boolean haveExtra = (extra != null)?true:false;
        int otp = genotp(seed, t, extra, null, prnlen);
        String pwd = fixLen((haveExtra) ? otp * 10 + extra : otp, (haveExtra) ? prnlen + 1 : prnlen);
        System.arraycopy(pwd.getBytes(), 0, dst, 0, dst.length);
    }

    /**
     * Uses the decimal text of ptime as question data and -1 as the extra value, with counter
     * ptime / period.
     */
    public static void genSyncCheckCode(long ptime, int period, byte[] seed, int prnl, byte[] dst) {
        byte[] qdata = Long.toString(ptime).getBytes();
        long t = ptime / period;
        String pwd = fixLen(genotp(seed, t, -1, qdata, prnl), prnl);
        System.arraycopy(pwd.getBytes(), 0, dst, 0, dst.length);
        Log.d(SystemAttributes.APP_LOG_KEY, "ptime=" + ptime);
        Log.d(SystemAttributes.APP_LOG_KEY, "pwd length=" + dst.length);

    }

    private static int genotp(byte[] seed, long t, Integer extra, byte[] qdata, int prnlen) {
        if (qdata != null) {
            Log.d(SystemAttributes.APP_LOG_KEY, "q=" + new String(qdata));
        }
        return BUtil.sm3_DPasswd(seed, t, extra, qdata, prnlen);
    }

    /**
     * Only pads and never truncates, e.g. fixLen(42, 6) → "000042", while a longer value stays
     * longer.
     */
    static String fixLen(int otp, int prnlen) {
        String otpStr = String.valueOf(otp);
        int len = otpStr.length();
        while (len < prnlen) {
            otpStr = "0" + otpStr;
            len++;
        }
        return otpStr;
    }

    /**
     * HMAC with a 64-byte block: the key is XORed with 0x36 and 0x5c and zero-padded, the inner
     * hash covers ipad‖data and the outer hash covers opad‖inner digest. cbuf limits data to 192
     * bytes and the key to 64.
     */
    static byte[]
    hmac_sm3(final byte[] key, byte[] data) {

        int i;
        byte[] k_ipad = new byte[64];
        byte[] k_opad = new byte[64];
        byte[] cbuf = new byte[256];
        byte[] hashBuf = new byte[32];

        for (i = 0; i < key.length; i++) {
            k_ipad[i] = (byte) (key[i] ^ 0x36);
            k_opad[i] = (byte) (key[i] ^ 0x5c);
        }
        for (; i < 64; i++) {
            k_ipad[i] = (byte) (0 ^ 0x36);
            k_opad[i] = (byte) (0 ^ 0x5c);
        }

        System.arraycopy(k_ipad, 0, cbuf, 0, 64);
        System.arraycopy(data, 0, cbuf, 64, data.length);
        Sm3.csum(cbuf, 64 + data.length, hashBuf);

        System.arraycopy(k_opad, 0, cbuf, 0, 64);
        System.arraycopy(hashBuf, 0, cbuf, 64, 32);
        Sm3.csum(cbuf, 64 + 32, hashBuf);

        return hashBuf;
    }

    public static void main(String[] args) {
    }

}
