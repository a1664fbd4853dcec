/*
 * Exercises the token driver end to end. driver() builds one from key/value properties, pwd() asks
 * a token for a password, and enabled() activates a fresh token and reloads it from its encrypted
 * pdata, so most tests start from a pair of tokens that must agree. The tests check property
 * validation, activation codes and pdata tamper detection. They also cover time, real-time and
 * challenge verification with replays and error limits, the padding forms of StringUtil, and
 * checkmd5 under parallel calls.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenDriver;
import cn.com.cydanex.token.lg.LgTokenException;
import cn.com.cydanex.token.lg.util.StringUtil;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Properties;
import java.util.stream.IntStream;

import static org.junit.Assert.*;

public class TokenDriverTest {
    static final String DEVICE_ID = "DEV0000000000001";
    static final String IC = "1234567890";

    /**
     * Builds a driver of the LgTokenDriverMImpl type from alternating key and value arguments. An
     * odd count throws ArrayIndexOutOfBoundsException, and a later pair with the same key, type
     * included, replaces the earlier value.
     */
    static LgTokenDriver driver(String... kv) {
        Properties p = new Properties();
        p.setProperty("type", LgTokenDriverMImpl.class.getName());
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return LgTokenDriver.getInstance(p);
    }

    /**
     * Fills a buffer of exactly len bytes with the password and fails the test unless genPwd
     * returns 0, then decodes it with the platform charset. The tests pick the kind of password
     * with tags such as {otp}, {otpt}n, {otpchal} or {act} in additional.
     */
    static String pwd(LgToken token, long t, String additional, int len) {
        byte[] o = new byte[len];
        assertEquals(0, token.genPwd(t, additional, o));
        return new String(o);
    }

    /** A token enabled with the first password of the seed its activation code gives; tokens[1] is it read back from its pdata. */
    static LgToken[] enabled(LgTokenDriver driver, long now) {
        // The length the enable password must have; without a pwdlen property the tests take it as
        // 6.
        int len = Integer.parseInt(driver.getProperties().getProperty("pwdlen", "6"));
        LgToken token = driver.getToken(null, null);
        String ac = pwd(token, now, "{act}" + IC, 16);
        // The seed input is 32 bytes: the 16-byte device id followed by the 16-character
        // activation code, so both must be exactly 16 bytes or the copies throw.
        byte[] buf = new byte[32];
        System.arraycopy(DEVICE_ID.getBytes(), 0, buf, 0, 16);
        System.arraycopy(ac.getBytes(), 0, buf, 16, 16);
        byte[] counter = new byte[8];
        // The minute number goes in at offset 4 of an 8-byte counter, leaving the upper four bytes
        // zero; e.g. now = 1,700,000,000 s gives minute 28,333,333.
        BUtil.int2bytes((int) (now / 60), counter, 4);
        // The first password is HOTP-SM3 over that counter, keyed by the HMAC-SM3 of the IC over
        // the 32-byte input, zero-padded to len digits.
        String first = String.format("%0" + len + "d", BUtil.hotp_sm3(BUtil.hmac_sm3(IC.getBytes(), buf), counter, len));
        String zeros = first.replaceAll(".", "0");
        // A wrong password of the right length goes first and must give 12: all zeros, or all ones
        // when the real password happens to be all zeros. The third argument joins IC, activation
        // code and device id with '|'.
        assertEquals(12, token.enable(now, zeros.equals(first) ? zeros.replace('0', '1') : zeros, IC + "|" + ac + "|" + DEVICE_ID));
        assertEquals(0, token.enable(now, first, IC + "|" + ac + "|" + DEVICE_ID));
        // Saving and reloading through pdata lets callers check that the enabled state survives
        // encryption.
        byte[] pdata = new byte[driver.getPdataLength()];
        token.encPdata(pdata);
        return new LgToken[] { token, driver.getToken(DEVICE_ID, pdata) };
    }

    @Test
    public void getInstanceGivesTheConfiguredDriverAndRejectsBadValues() {
        LgTokenDriver d = driver("stepsize", "30", "pwdlen", "8");
        assertEquals("LgTokenDriverMP", d.getDriverName());
        assertEquals("30", d.getProperties().getProperty("stepsize"));
        assertEquals("8", d.getProperties().getProperty("pwdlen"));
        // Each row holds a key, a bad value and the exact exception message. The type rows
        // override the type driver() sets, and an empty type gives the null message.
        String[][] bad = { { "stepsize", "45", "stepsize'value is invalid! Must be in a [30, 60]" },
                { "win1", "x", "win1 must be a int value" }, { "win2", "16", "win2'value is invalid! Must be between 3 and 15" },
                { "type", "no.such.Driver", "Not support token driver.type=no.such.Driver" }, { "type", "", "Property [type] is null." } };
        for (String[] b : bad) {
            try {
                driver(b[0], b[1]);
                fail(b[0]);
            } catch (LgTokenException e) {
                assertEquals(b[2], e.getMessage());
            }
        }
    }

    @Test
    public void anActivationCodeEnablesANewTokenWithItsFirstPassword() {
        LgTokenDriver d = driver("elimit", "5");
        long now = System.currentTimeMillis() / 1000;
        // The activation code is 16 digits whose first four differ between this driver and the
        // 8-digit one below.
        String ac = pwd(d.getToken(null, null), now, "{act}" + IC, 16);
        assertTrue(ac, ac.matches("0059[0-9]{12}"));
        LgToken[] tokens = enabled(d, now);
        assertEquals(0, tokens[1].isAvailable());
        assertEquals(pwd(tokens[0], now, "{otp}", 6), pwd(tokens[1], now, "{otp}", 6));
        // an 8-digit driver: the activation code's two parts stay 6 digits
        d = driver("pwdlen", "8");
        assertTrue(pwd(d.getToken(null, null), now, "{act}" + IC, 16).matches("0199[0-9]{12}"));
        tokens = enabled(d, now);
        assertEquals(pwd(tokens[0], now, "{otp}", 8), pwd(tokens[1], now, "{otp}", 8));
    }

    @Test
    public void getTokenRejectsAChangedPdata() {
        LgTokenDriver d = driver();
        LgToken token = enabled(d, System.currentTimeMillis() / 1000)[0];
        byte[] pdata = new byte[d.getPdataLength()];
        token.encPdata(pdata);
        // Swaps byte 10 between 'A' and 'B', so it differs from what encPdata wrote whatever that
        // byte held.
        pdata[10] = (byte) (pdata[10] == 'A' ? 'B' : 'A');
        try {
            d.getToken(DEVICE_ID, pdata);
            fail();
        } catch (LgTokenException e) {
            assertEquals("Secret data checksum failed.", e.getMessage());
        }
    }

    @Test
    public void verifyAcceptsTimeRealTimeAndChallengePasswordsAndRejectsReplays() {
        long now = System.currentTimeMillis() / 1000;
        LgToken[] t = enabled(driver(), now);
        long next = now + 60;
        String otp = pwd(t[0], next, "{otp}", 6);
        assertEquals(0, t[1].verify(next, otp, null, null));
        // The same time password, accepted once, gives 14 on the second try.
        assertEquals(14, t[1].verify(next, otp, null, null));
        // a real-time password is read as a number: one that starts with 0 counts as a time password
        int n = 1;
        while (pwd(t[0], next, "{otpt}" + n, 7).startsWith("0"))
            n++;
        String rt = pwd(t[0], next, "{otpt}" + n, 7);
        assertEquals(0, t[1].verify(next, rt, null, null));
        assertEquals(14, t[1].verify(next, rt, null, null));
        // Advances n to the next real-time password that does not start with 0, so a second,
        // different real-time password in the same minute must also be accepted.
        while (pwd(t[0], next, "{otpt}" + ++n, 7).startsWith("0"))
            ;
        assertEquals(0, t[1].verify(next, pwd(t[0], next, "{otpt}" + n, 7), null, null));
        assertEquals(0, t[1].verify(next + 60, pwd(t[0], next + 60, "{otpchal}ABC123", 6), null, "ABC123"));
        // A challenge password verifies only with its own challenge passed in; a wrong one gives
        // 12.
        assertEquals(12, t[1].verify(next + 60, "000000", null, "XYZ"));
        // Five digits against a six-digit token give 13, a different code from a wrong password.
        assertEquals(13, t[1].verify(next + 60, "12345", null, null));
    }

    @Test
    public void errorsDisableTheTokenAtTheLimitAndDisableStopsIt() {
        long now = System.currentTimeMillis() / 1000;
        LgToken token = enabled(driver("elimit", "3"), now)[1];
        String good = pwd(token, now + 120, "{otp}", 6);
        // Adding one modulo a million keeps six digits and always differs from the good password;
        // e.g. 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(good) + 1) % 1000000);
        assertEquals(12, token.verify(now + 120, wrong, null, null));
        assertEquals(12, token.verify(now + 120, wrong, null, null));
        // With elimit 3 the third error returns 3 instead of 12, and from then on even the good
        // password gives 3.
        assertEquals(3, token.verify(now + 120, wrong, null, null));
        assertEquals(3, token.isAvailable());
        assertEquals(3, token.verify(now + 120, good, null, null));

        LgToken other = enabled(driver(), now)[1];
        assertEquals(0, other.isAvailable());
        // disable() moves an available token (0) to the same state, 3, that the error limit
        // reaches.
        other.disable();
        assertEquals(3, other.isAvailable());
    }

    @Test
    public void stringUtilFormatPadsEachWay() {
        assertEquals("000012", StringUtil.format(StringUtil.PREFIX, "0", 6, "12"));
        assertEquals("12****", StringUtil.format(StringUtil.POSTFIX, "*", 6, "12"));
        // A value already longer than the width comes back whole rather than cut.
        assertEquals("1234567", StringUtil.format(StringUtil.PREFIX, "0", 6, "1234567"));
        // The %d forms accept the number as a String as well as an int, and text after the field
        // stays in place.
        assertEquals("000012", StringUtil.format("%06d", "12"));
        assertEquals("    12", StringUtil.format("%6d", 12));
        assertEquals("0012元", StringUtil.format("%04d元", 12));
        assertEquals("1234号", StringUtil.format("%03d号", 1234));
        assertEquals("1234号", StringUtil.format("%03d号", "1234"));
    }

    @Test
    public void checkmd5HoldsWhenThreadsCheckAtOnce() throws Exception {
        String user = "0x0102030405060708";
        byte[] data = new byte[17];
        data[0] = 9;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data[0]);
        md5.update("tk".getBytes());
        // Builds the 17-byte check value: byte 0 holds 9, and bytes 1 to 16 hold the MD5 of that
        // byte, "tk" and the user's bytes. checkmd5 must accept its hex form.
        System.arraycopy(md5.digest(BUtil.hexStringToByte(user)), 0, data, 1, 16);
        String check = BUtil.getHexString(data);
        // 50,000 parallel calls with the same inputs must all return true, so no state checkmd5
        // keeps between calls may let one thread spoil another's digest.
        assertTrue(IntStream.range(0, 50000).parallel().allMatch(i -> BUtil.checkmd5(user, check, "tk")));
    }
}
