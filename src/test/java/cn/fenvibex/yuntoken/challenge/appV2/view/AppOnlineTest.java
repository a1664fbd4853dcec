/*
 * Exercises online activation and token sync, through the app screens and through
 * SecurityServiceImpl, against a TokenServer that each test starts on a free loopback port. Before
 * every test the port is written into ConfUtil's static properties under ss.port, so the app
 * connects to that server, and after every test the server is closed. The tests shift the server's
 * clock with clockOffset and then check that passwords move by the same number of minutes. Closing
 * the server partway through a test covers the failure paths.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Properties;

import cn.com.cydanex.ia.trans.TokenServer;
import cn.com.cydanex.ia.trans.TokenService;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;
import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.fenvibex.yuntoken.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.security.impl.SecurityServiceImplTest;

import static cn.fenvibex.yuntoken.challenge.appV2.AppTestSupport.*;
import static cn.fenvibex.yuntoken.challenge.appV2.view.AppOfflineTest.*;
import static org.junit.Assert.*;

/** The online jobs against the token server stand-in, started in-process on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AppOnlineTest {
    TokenServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port; getPort then reports the one actually bound.
        server = new TokenServer(0);
        // The result is discarded: the lookup runs before the static props field is read below,
        // and that read must give a non-null Properties for the cast and setProperty to work.
        ConfUtil.get("ss.port");
        // get(null) only works because props is a static field; the test overwrites ss.port in the
        // same Properties object the app reads.
        Field props = ConfUtil.class.getDeclaredField("props");
        props.setAccessible(true);
        ((Properties) props.get(null)).setProperty("ss.port", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Closing the socket ends the accept loop, and the join waits for the server thread to
        // finish, so no server outlives its test.
        server.close();
    }

    /**
     * The serial number goes into the same input that offline activation uses for a code. Success
     * is shown only by the next started activity being PinSetting.
     */
    void activateOnline(String sn) throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        enter(v, R.id.init_active, sn);
        click(v, R.id.init_ok);
        assertEquals(PinSetting.class.getName(), started(awaitStarted(init)));
    }

    @Test
    public void onlineActivationTakesTheSeedTheServerHoldsForTheSerialNumber() throws Exception {
        activateOnline(SN);
        assertEquals("online", prefs().getString("enabletype", null));
        assertEquals(SN, new String(new AndroidSysUtil().getSeed().getSn()));
        TokenService service = new AndroidSysUtil().getTokenService();
        // The server accepts a 6-digit password made from the first 32 bytes of its stored record,
        // within one minute either side of its clock. RET_OK therefore shows that the app's seed
        // matches the one the server made for SN.
        assertEquals(TokenService.RET_OK, service.mUserActive("1008", SN, "", "", new MobileCoreImpl().genTPass()).getRetCode());
    }

    @Test
    public void onlineActivationFailsWithTheServerDown() throws Exception {
        // With the listener closed, activation cannot reach the server, so no token data may be
        // stored.
        server.close();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        enter(v, R.id.init_active, SN);
        click(v, R.id.init_ok);
        awaitToast("激活失败");
        assertNull(prefs().getString("pdata", null));
    }

    @Test
    public void onlineSyncAppliesTheServersHostCodeAndFailsWithTheServerDown() throws Exception {
        activateOnline(SN);
        byte[] seed = new AndroidSysUtil().getSeed().getSeed();
        // 300 s is 5 minutes, which is why the expected password below uses a 5-minute shift.
        server.clockOffset = 300;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(settings(main, "令牌同步"));
        awaitToast("同步成功");
        assertEquals(expected(seed, 5, null, null), new MobileCoreImpl().genTPass());
        // The same sync item is used again after the server goes away, and it must now report
        // failure.
        server.close();
        assertNull(settings(main, "令牌同步"));
        awaitToast("同步失败");
    }

    @Test
    public void securityServiceActivatesOnlineAndSyncsAndAServerRefusalReturnsFalse() throws Exception {
        SecurityServiceImpl service = new SecurityServiceImpl();
        // A 600 s lead (10 minutes) is far outside the server's one-minute window for checking
        // passwords, so the server refuses and no seedkey is stored.
        server.clockOffset = 600;
        assertFalse(service.initToken("246813579024", "SN00000000000002"));
        assertNull(prefs().getString("seedkey", null));
        server.clockOffset = 0;
        assertTrue(service.initToken("123456789012", SN));
        assertEquals("online", prefs().getString("enabletype", null));
        // Recomputes the seed the server derives from the init code, SN and the activation code
        // the service saved.
        byte[] seed = TokenServer.seed("123456789012", SN, prefs().getString("activecode", null));
        server.clockOffset = 300;
        assertTrue(service.sync());
        // currentTimeMillis/60000 is the current minute; the +5 comes from the 300 s offset, and 0
        // is the extra digit.
        assertEquals(SecurityServiceImplTest.spaced(System.currentTimeMillis() / 60000 + 5, seed, 0), service.genDypassword(0));
        server.close();
        // A second activation with the server closed must return false rather than throw.
        assertFalse(service.initToken("123456789012", SN));
    }
}
