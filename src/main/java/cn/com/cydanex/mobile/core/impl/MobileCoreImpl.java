/*
 * Implements a mobile one-time-password token on top of a SysUtil. Activation Base64-decodes an
 * activation code and decrypts it with Sm4.Decrypt_cbc, using a key and IV cut from the BUtil.sm3
 * hash of the user code. It checks the plaintext against a 4-byte hash prefix, then saves it as
 * the seed. Synchronisation verifies a server time code and stores a minute offset. The password
 * methods pass the saved seed, the current minute plus that offset and an optional event or
 * challenge to BUtil.sm3_DPasswd, then pad the result to 6 digits; they and sync read the seed
 * saved by activation.
 */
package cn.com.cydanex.mobile.core.impl;

import cn.com.cydanex.ia.trans.TokenService;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.SysUtil;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MobileCoreImpl implements MobileCore {

    /**
     * Attribute index read from the activation response in activeOnline.
     */
    private static final int        MOBILE_SEED  = 31;

    SysUtil sysUtil = new AndroidSysUtil();

    public static void main(String[] args) {
        new MobileCoreImpl().test();
    }

    public void test() {
        activeOnline("10.8.1.126", 8010, "3220781927505460");
        System.out.println(genTEPass(3));
        System.out.println(genTEPass(2));
        System.out.println(genTPass());
    }

    @Override
    public String getInitCode() {
        // Pads or truncates the digit string to 16 bytes, filling with zeros; each call draws a
        // new random string.
        byte[] initCode = Arrays.copyOf(getOnlineInitCode().getBytes(), 16);
        long tim = System.currentTimeMillis() / 1000;
        byte[] code = new byte[12];
        // Two 6-digit values from the same code and second, with 1 and 2 as the event argument,
        // form the 12-character result.
        System.arraycopy(fixLen(BUtil.sm3_DPasswd(initCode, tim, 1, null, 6), 6).getBytes(), 0, code, 0, 6);
        System.arraycopy(fixLen(BUtil.sm3_DPasswd(initCode, tim, 2, null, 6), 6).getBytes(), 0, code, 6, 6);
        return new String(code);
    }

    private String getOnlineInitCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            int j = sysUtil.getRandomNum(10);
            // Draws not above zero are skipped, so the string can be shorter than 12 digits.
            if (j > 0)
                sb.append(j % 10);
        }

        return sb.toString();
    }

    @Override
    public int activeOnline(String ip, int port, String sn) {
        TokenService service = sysUtil.getTokenService();
        try {
            String initCode = getOnlineInitCode();
            // Returns the result of activeOffline, or -1 if the request or any later step throws.
            return activeOffline(initCode, service.getMActivateCode("1008", initCode, sn).getAttribute(MOBILE_SEED).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int activeOffline(String user_code,String mobile_code) {
        // decoded activation code: 64 bytes ciphertext followed by a 4 byte check value
        byte[] decode = Base64.decode(mobile_code);
        // Returns -2 for fewer than 68 decoded bytes; any bytes past 68 are ignored.
        if (decode.length < 64 + 4) {
            return -2;
        }
        byte[] cipher = new byte[64];
        System.arraycopy(decode, 0, cipher, 0, 64);
        byte[] ver = new byte[4];
        System.arraycopy(decode, 64, ver, 0, 4);
        try {
            byte[] sm3Res = BUtil.sm3(user_code.getBytes("UTF-8"));

            byte[] sm4Key = new byte[16];
            byte[] iv = new byte[16];
            // The first 16 hash bytes become the SM4 key and the next 16 the IV.
            System.arraycopy(sm3Res, 0, sm4Key, 0, 16);
            System.arraycopy(sm3Res, 16, iv, 0, 16);
            byte[] plain = new Sm4(sm4Key, 1).Decrypt_cbc(cipher,iv);
            sm3Res =BUtil.sm3(plain);
            byte[] sm3_check = new byte[4];
            System.arraycopy(sm3Res, 0, sm3_check, 0, 4);
            // The first 4 bytes of the plaintext's hash must equal bytes 64 to 67; otherwise the
            // method returns -2 and saves nothing.
            if (!Arrays.equals(sm3_check, ver)) {
                return -2;
            }
            
            sysUtil.saveSeed(plain);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int syncOnline(String user_code,int type) {
        try {
            TokenService service = sysUtil.getTokenService();
            return syncOffline(service.gethostcode("1008", new String(sysUtil.getSeed().getSn())).getAttribute(29).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int syncOffline(String user_code) {
        // Expects 6 checksum digits followed by a time in seconds that is at least 10 bytes long.
        // Shorter input throws from substring or arraycopy, and non-digits throw
        // NumberFormatException, which syncOnline turns into -1.
        String xsum = user_code.substring(0, 6);
        String tim = user_code.substring(6);

        byte[] data = new byte[18];

        System.arraycopy(sysUtil.getSeed().getSyncSeed(), 0, data, 0, 8);
        System.arraycopy(tim.getBytes(), 0, data, 8, 10);

        int xxsum = BUtil.sm3_DPasswd(data, Long.parseLong(tim), -1, null, 6);

        if (Integer.parseInt(xsum) == xxsum) {
            long curr_tim = System.currentTimeMillis() / 1000;
            long host_min = Long.parseLong(tim) / 60;
            // Server minutes minus local minutes: server 1000000020 s gives 16666667, local
            // 1000000000 s gives 16666666, so the offset is 1.
            long offset = host_min - (curr_tim / 60);
            sysUtil.setOffset((int) offset);
            return 0;
        }
        return -1;
    }

    @Override
    public int setPin(String pin) {
        sysUtil.setPin(pin);
        return 0;
    }

    @Override
    public boolean verifyPin(String pin) {

        return sysUtil.checkPin(pin);
    }

    @Override
    public String genTPass() {
        return genSm3Pwd(null, null);
    }

    @Override
    public String genTEPass(int event) {
        // The event number follows the 6 digits, so event 3 gives a 7-character string ending in
        // 3.
        return new StringBuilder().append(genSm3Pwd(event, null)).append(event).toString();
    }

    @Override
    public String genTCPass(String tvc) {
        return genSm3Pwd(null, tvc.getBytes());
    }

    private String genSm3Pwd(Integer event, byte[] tvc) {
        // Whole minutes since the epoch; the overload below adds the saved offset.
        long tim = System.currentTimeMillis() / 1000 / 60;
        return genSm3Pwd(tim, event, tvc);
    }

    private String genSm3Pwd(long tim, Integer event, byte[] tvc) {
        // Only the first 32 bytes of the saved seed are used.
        int derive = BUtil.sm3_DPasswd(Arrays.copyOfRange(sysUtil.getSeed().getSeed(), 0, 32), tim + sysUtil.getOffset(), event, tvc, 6);
        return fixLen(derive, 6);
    }

    private String fixLen(int xsum, int i) {
        // Left-pads with zeros, so 42 becomes "000042"; strings of i or more characters come back
        // unchanged.
        String s = String.valueOf(xsum);
        for (int j = s.length(); j < i; j++)
            s = "0" + s;
        return s;
    }
}
