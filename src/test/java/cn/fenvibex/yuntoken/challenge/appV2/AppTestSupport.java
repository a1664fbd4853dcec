package cn.fenvibex.yuntoken.challenge.appV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Supplier;

import cn.com.cydanex.ia.trans.TokenServer;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the app's Robolectric tests. */
public class AppTestSupport {
    public static final String SN = "SN00000000000001";

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
    }

    /** Activates a token offline through MobileCoreImpl with a code made for initCode; returns its pdata. */
    public static byte[] activate(String initCode, int maxError) throws Exception {
        if (System.currentTimeMillis() % 60000 > 50000) // keep the test inside one minute
            Thread.sleep(60500 - System.currentTimeMillis() % 60000);
        byte[] pdata = TokenServer.mobilePdata(SN, new SecureRandom(), maxError);
        assertEquals(0, new MobileCoreImpl().activeOffline(initCode, TokenServer.mobileActivationCode(initCode, pdata)));
        return pdata;
    }

    /** The password the token should show for this minute offset, event and challenge. */
    public static String expected(byte[] pdata, long minuteOffset, Integer event, byte[] challenge) {
        long minute = System.currentTimeMillis() / 60000 + minuteOffset;
        return String.format("%06d", BUtil.sm3_DPasswd(Arrays.copyOf(pdata, 32), minute, event, challenge, 6));
    }

    /** Idles the main looper until the supplier gives a non-null value (at most 10 s). */
    public static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = what.get();
            if (v != null)
                return v;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    public static Intent awaitStarted(Activity a) throws InterruptedException {
        return await(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            return i == null || i.getComponent() != null ? i : shadowOf(a).getNextStartedActivity();
        });
    }

    public static String awaitToast(String text) throws InterruptedException {
        return await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    /** Reads (value == null) or writes a field the screens keep to themselves. */
    public static Object field(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (value != null)
            f.set(o, value);
        return f.get(o);
    }
}
