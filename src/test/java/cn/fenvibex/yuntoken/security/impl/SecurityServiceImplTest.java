/*
 * Tests SecurityServiceImpl on its own: offline activation, the PIN, and clock sync. Expected
 * values come from TokenServer's static code builders and from BUtil.sm3_DPasswd, computed
 * independently of the service. Each test gets a new service, and the stored preferences are read
 * to check what was and was not kept.
 */
package cn.fenvibex.yuntoken.security.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.SecureRandom;
import java.util.Map;

import cn.com.cydanex.ia.trans.TokenServer;
import cn.com.cydanex.token.lg.impl.BUtil;

import static cn.fenvibex.yuntoken.challenge.appV2.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SecurityServiceImplTest {
    static final String INIT_CODE = "123456789012";
    final SecurityServiceImpl service = new SecurityServiceImpl();

    /** Activates offline with a code made for INIT_CODE; returns the token seed. */
    byte[] init() {
        // The code carries a 6-digit check of INIT_CODE followed by 6 random digits, so only
        // initToken with INIT_CODE should accept it.
        String acode = TokenServer.activeCode(INIT_CODE, new SecureRandom());
        assertTrue(service.initToken(INIT_CODE, SN, acode));
        return TokenServer.seed(INIT_CODE, SN, acode);
    }

    /**
     * Builds the displayed password: the 6-digit value, then the extra digit appended, padded to 7
     * and spaced. For example otp 12345 with extra 3 gives 123453, then "0123453", then "0 1 2 3 4
     * 5 3".
     */
    public static String spaced(long minute, byte[] seed, int extra) {
        int otp = BUtil.sm3_DPasswd(seed, minute, extra, null, 6);
        // The regex puts a space after every character except the last.
        return String.format("%07d", otp * 10 + extra).replaceAll("(.)(?!$)", "$1 ");
    }

    @Test
    public void initTokenStoresATokenForACodeOfItsInitCodeOnly() {
        // A code checked against INIT_CODE is refused for another init code, and nothing is
        // stored.
        assertFalse(service.initToken("210987654321", SN, TokenServer.activeCode(INIT_CODE, new SecureRandom())));
        assertNull(prefs().getString("seedkey", null));
        byte[] seed = init();
        // Step is 60 s, so the password minute is currentTimeMillis/60000.
        assertEquals(spaced(System.currentTimeMillis() / 60000, seed, 3), service.genDypassword(3));
        Map<String, String> settings = service.getSettings();
        assertEquals(SN, settings.get("sn"));
        assertEquals("60", settings.get("step"));
        assertEquals("6", settings.get("prnlen"));
        assertEquals("9", settings.get("max_err_count"));
        assertEquals("offline", settings.get("enabletype"));
        // The seed itself must not be exposed through the settings map.
        assertFalse(settings.containsKey("seedkey"));
    }

    @Test
    public void setPinAndCheckPinAndAnEmptyPinRemovesIt() {
        // With no PIN stored, any PIN passes.
        assertTrue(service.checkPin("anything"));
        service.setPin("abc123");
        assertTrue(service.checkPin("abc123"));
        assertFalse(service.checkPin("abc124"));
        // An empty PIN removes the entry, which brings back the accept-all case.
        service.setPin("");
        assertNull(prefs().getString("pin", null));
        assertTrue(service.checkPin("abc124"));
    }

    @Test
    public void syncShiftsThePasswordClockAndRefusesWrongOrShortCodes() {
        byte[] seed = init();
        // 300 s ahead, in seconds, is the time the host code carries.
        long t = System.currentTimeMillis() / 1000 + 300;
        String code = TokenServer.hostCode(seed, t);
        // Swaps the 6-digit check for a different one (000000, or 111111 if the real one starts
        // with 000000), keeping the time part, so only the check is wrong.
        assertFalse(service.sync((code.startsWith("000000") ? "111111" : "000000") + t));
        // Six digits and no time part.
        assertFalse(service.sync("123456"));
        assertTrue(service.sync(code));
        // After sync the service runs 5 minutes (300 s) ahead.
        assertEquals(spaced(System.currentTimeMillis() / 60000 + 5, seed, 1), service.genDypassword(1));
        // an 8-digit token: the check is still 6 digits
        byte[] initSeed = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        // Prefix 0199 in place of activeCode's 0099. The 8-digit check of INIT_CODE is cut to its
        // first 6 digits, then 6 fixed digits follow.
        String acode = "0199" + String.format("%08d", BUtil.sm3_DPasswd(initSeed, null, null, INIT_CODE.getBytes(), 8)).substring(0, 6) + "123456";
        assertTrue(service.initToken(INIT_CODE, SN, acode));
        // Reuses t, so the host code is again 300 s ahead, now for the seed of the second
        // activation.
        assertTrue(service.sync(TokenServer.hostCode(TokenServer.seed(INIT_CODE, SN, acode), t)));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) // neither the expected activation code nor a sync code is logged
            assertFalse(log.msg, log.msg.contains(acode.substring(4, 10)) || log.msg.contains(code.substring(0, 6)));
    }
}
