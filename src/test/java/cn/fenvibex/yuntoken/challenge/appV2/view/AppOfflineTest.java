/*
 * Drives the token app under Robolectric with no server. AppTestSupport.activate puts a generated
 * pdata into the app, and the tests then walk the launcher, init, PIN, main tab, settings, about,
 * reactivation, sync and background-timeout flows. Shown passwords are compared with ones
 * expected() computes from the same pdata. The interaction helpers set text or click and then idle
 * the main looper, so work the listeners post has run before each assertion; answers that come
 * later are polled with await. State is read back through the app's shared preferences.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.com.cydanex.ia.trans.TokenServer;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;
import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.fenvibex.yuntoken.security.impl.SecurityServiceImpl;

import static cn.fenvibex.yuntoken.challenge.appV2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application, so the preferences read by prefs() start empty
 * and the launcher sees a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOfflineTest {
    /**
     * A 12-digit init code, the length the init screen shows, for activations that go through
     * MobileCoreImpl rather than the screen.
     */
    static final String INIT_CODE = "123456789012";

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text and idles the main looper, so work a text watcher posts, such as enabling a
     * button, has run.
     */
    static void enter(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The password is shown as one TextView per digit inside the dyps layout, so this joins them
     * in child order; the event tab adds a child for the event number.
     */
    static String digits(Fragment f) {
        LinearLayout dyps = f.getView().findViewById(R.id.dyps);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dyps.getChildCount(); i++)
            sb.append(((TextView) dyps.getChildAt(i)).getText());
        return sb.toString();
    }

    /**
     * switchButton selects the page, and the fragment is then looked up by the tag
     * FragmentPagerAdapter gives it. The result is null if the pager has not built that page.
     */
    static Fragment page(MainActivity main, int i) {
        main.switchButton(i, true);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Clicks the settings item with this title and returns the screen it opens, if any. */
    static Intent settings(MainActivity main, String title) throws Exception {
        // Page 3 is the settings list, whose adapter items are maps with the shown text under the
        // title key.
        ListView list = page(main, 3).getView().findViewById(R.id.tabbed_main_listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Map<?, ?>) adapter.getItem(i)).get("title"))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // Gives null when the item opens a dialog instead of an activity; the reactivation
                // and sync tests rely on that.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void freshInstallStartsAtTheInitScreenWithADigitCode() {
        PerloadActivity launcher = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        // With no pdata saved, the launcher goes straight to InitActivity.
        assertEquals(InitActivity.class.getName(), started(shadowOf(launcher).getNextStartedActivity()));
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The init code the user reads off to get an activation code is exactly 12 digits.
        assertTrue(text(init.getWindow().getDecorView(), R.id.init_initcode).matches("[0-9]{12}"));
    }

    @Test
    public void offlineActivationWithACodeForTheInitCodeOpensPinSetting() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        // The server side makes a pdata with a PIN error limit of 9 and an activation code bound
        // to the init code on screen.
        byte[] pdata = TokenServer.mobilePdata(SN, new SecureRandom(), 9);
        enter(v, R.id.init_active, TokenServer.mobileActivationCode(text(v, R.id.init_initcode), pdata));
        click(v, R.id.init_ok);
        // Activation completes after the click returns, so the started activity is polled for.
        assertEquals(PinSetting.class.getName(), started(awaitStarted(init)));
        // The app keeps the first 32 bytes of pdata as its seed and stores the error limit in
        // preferences as the string 9.
        assertArrayEquals(Arrays.copyOf(pdata, 32), new AndroidSysUtil().getSeed().getSeed());
        assertEquals("9", prefs().getString("max_err_count", null));
    }

    @Test
    public void activationRefusesACodeForAnotherInitCodeAndInputOfAnotherLength() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        // A code made for the init code 000000000000 is refused on a screen showing another code;
        // the toast comes later, so it is awaited.
        enter(v, R.id.init_active, TokenServer.mobileActivationCode("000000000000", TokenServer.mobilePdata(SN, new SecureRandom(), 9)));
        click(v, R.id.init_ok);
        awaitToast("激活失败");
        // Input of the wrong length is refused during the click itself, so the toast can be read
        // without waiting.
        enter(v, R.id.init_active, "12345");
        click(v, R.id.init_ok);
        assertEquals("输入信息错误", ShadowToast.getTextOfLatestToast());
        // Non-digit input to activeOffline gives -2, and none of the refused attempts stored a
        // pdata.
        assertEquals(-2, new MobileCoreImpl().activeOffline(INIT_CODE, "QUJD"));
        assertNull(prefs().getString("pdata", null));
    }

    @Test
    public void pinSettingSavesAPinEnteredTwiceThenOpensMain() throws Exception {
        activate(INIT_CODE, 9);
        // pin_type 0 with back_addr_main is the first-time setup path that ends in MainActivity.
        PinSetting ps = Robolectric.buildActivity(PinSetting.class,
                new Intent().putExtra("pin_type", 0).putExtra("back_addr", "back_addr_main")).setup().get();
        View v = ps.getWindow().getDecorView();
        enter(v, R.id.input_pin_edit, "135790");
        // Six characters enable the confirm button; the first confirm takes the entry and the
        // second must repeat it.
        assertTrue(v.findViewById(R.id.btn_confirm).isEnabled());
        click(v, R.id.btn_confirm);
        enter(v, R.id.input_pin_edit, "135790");
        click(v, R.id.btn_confirm);
        assertEquals(MainActivity.class.getName(), started(shadowOf(ps).getNextStartedActivity()));
        // The saved PIN matches only the exact string entered.
        assertTrue(new SecurityServiceImpl().checkPin("135790"));
        assertFalse(new SecurityServiceImpl().checkPin("135791"));
    }

    @Test
    public void pinSettingRefusesAnotherConfirmationAndCancelReturnsToInit() throws Exception {
        activate(INIT_CODE, 9);
        PinSetting ps = Robolectric.buildActivity(PinSetting.class,
                new Intent().putExtra("pin_type", 0).putExtra("back_addr", "back_addr_main")).setup().get();
        View v = ps.getWindow().getDecorView();
        enter(v, R.id.input_pin_edit, "135790");
        click(v, R.id.btn_confirm);
        enter(v, R.id.input_pin_edit, "135791");
        click(v, R.id.btn_confirm);
        // A differing confirmation shows the error label and stores no PIN.
        assertEquals(ps.getString(R.string.input_pin_error), text(v, R.id.input_pin_label));
        assertNull(prefs().getString("pin", null));
        // Cancel during first-time setup leads back to InitActivity.
        click(v, R.id.btn_cancel);
        assertEquals(InitActivity.class.getName(), started(shadowOf(ps).getNextStartedActivity()));
    }

    @Test
    public void startAfterActivationOpensMainWhenNoPinIsSet() throws Exception {
        activate(INIT_CODE, 9);
        PerloadActivity p = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        // With a token but no PIN, the launcher skips the PIN prompt.
        assertEquals(MainActivity.class.getName(), started(shadowOf(p).getNextStartedActivity()));
    }

    @Test
    public void startWithAPinChecksItCountsTheTriesLeftAndLocks() throws Exception {
        // With an error limit of 2, two wrong PINs use up the tries.
        activate(INIT_CODE, 2);
        new SecurityServiceImpl().setPin("abc123");
        PerloadActivity p = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        View v = p.getWindow().getDecorView();
        // With a PIN set, the launcher waits for it instead of starting anything.
        assertNull(shadowOf(p).getNextStartedActivity());
        enter(v, R.id.per_pin, "abc123");
        click(v, R.id.per_ok);
        assertEquals(MainActivity.class.getName(), started(shadowOf(p).getNextStartedActivity()));

        p = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        v = p.getWindow().getDecorView();
        enter(v, R.id.per_pin, "wrong1");
        // The toast counts down: 1 try left after the first wrong PIN, 0 after the second.
        for (int left = 1; left >= 0; left--) {
            click(v, R.id.per_ok);
            assertEquals("本地密码错误！还剩余" + left + "次", ShadowToast.getTextOfLatestToast());
        }
        // The third wrong click locks the PIN; after that even the right PIN gets the locked
        // message and nothing starts.
        click(v, R.id.per_ok);
        enter(v, R.id.per_pin, "abc123");
        click(v, R.id.per_ok);
        assertEquals("本地密码已被锁定，请9分钟后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());
        // the lock has run out: the tries start again
        prefs().edit().putString("lock_until", "" + (System.currentTimeMillis() - 1)).commit();
        enter(v, R.id.per_pin, "wrong1");
        click(v, R.id.per_ok);
        // The count restarted from the limit of 2, so one wrong PIN again leaves 1.
        assertEquals("本地密码错误！还剩余1次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeTabShowsThePasswordOfThisMinuteCountsDownAndRenewsWhenThePeriodTurns() throws Exception {
        byte[] pdata = activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = page(main, 0);
        // The time tab shows the password for the current minute with no offset.
        assertEquals(expected(pdata, 0, null, null), digits(f));
        String clock = text(f.getView(), R.id.clock);
        int progress = ((ProgressBar) f.getView().findViewById(R.id.timecount)).getProgress();
        // The countdown text carries two digits of seconds inside fixed Chinese text.
        assertTrue(clock, clock.matches("动态口令\ufe63[0-9]{2}秒后改变"));
        // After more than a second, both the countdown and the progress bar must have moved.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(clock, text(f.getView(), R.id.clock));
        assertNotEquals(progress, ((ProgressBar) f.getView().findViewById(R.id.timecount)).getProgress());

        // expected() reads an offset of 5 as 5 minutes. Setting lastper above 100 on the
        // fragment's handler makes the period turn, so a new password is drawn.
        new AndroidSysUtil().setOffset(5);
        field(field(f, "centHandler", null), "lastper", 101f);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected(pdata, 5, null, null), digits(f));
    }

    @Test
    public void timeTabCountsDownTheTokensStep() throws Exception {
        byte[] pdata = TokenServer.mobilePdata(SN, new SecureRandom(), 9);
        // Byte 56 of pdata is set to 30 before activation; with the default pdata the about screen
        // shows a step of 60.
        pdata[56] = 30;
        assertEquals(0, new MobileCoreImpl().activeOffline(INIT_CODE, TokenServer.mobileActivationCode(INIT_CODE, pdata)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String clock = text(page(main, 0).getView(), R.id.clock);
        // Keeps only the digits of the countdown. At most 31 shows it counts down the 30-second
        // step from byte 56, not 60.
        assertTrue(clock, Integer.parseInt(clock.replaceAll("[^0-9]", "")) <= 31);
    }

    @Test
    public void eventTabShowsSevenDigitsAndStepsUpToEventNine() throws Exception {
        byte[] pdata = activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = page(main, 1);
        // The event tab shows the six-digit password for event 0 followed by the event number
        // itself, seven digits in all.
        assertEquals(expected(pdata, 0, 0, null) + "0", digits(f));
        // Each click on the digits steps the event by one. No idle follows, because the asserted
        // digits are already drawn when the clicks return.
        for (int i = 1; i <= 9; i++)
            f.getView().findViewById(R.id.dyps).performClick();
        assertEquals(expected(pdata, 0, 9, null) + "9", digits(f));
        // At event 9 the next button refuses to go on and leaves the shown password as it was.
        f.getView().findViewById(R.id.main_next).performClick();
        assertEquals("已达到最后一个密码，请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals(expected(pdata, 0, 9, null) + "9", digits(f));
    }

    @Test
    public void challengeTabAnswersEachChallengeFromTheSeed() throws Exception {
        byte[] pdata = activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = page(main, 2);
        enter(f.getView(), R.id.cpwd_chall, "1234");
        click(f.getView(), R.id.cpwd_genpwd);
        String first = digits(f);
        // The answer uses the typed challenge's bytes with the current minute, so two challenges
        // give two different answers.
        assertEquals(expected(pdata, 0, null, "1234".getBytes()), first);
        enter(f.getView(), R.id.cpwd_chall, "5678");
        click(f.getView(), R.id.cpwd_genpwd);
        assertEquals(expected(pdata, 0, null, "5678".getBytes()), digits(f));
        assertNotEquals(first, digits(f));
    }

    @Test
    public void tabButtonsAndSwipingSwitchPagesAndHighlightTheButton() throws Exception {
        activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The highlight is the black_overlay colour as a ColorDrawable background, and the other
        // buttons must not carry it.
        int selected = main.getResources().getColor(R.color.black_overlay);
        main.findViewById(R.id.switch_epwd).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(selected, ((ColorDrawable) main.findViewById(R.id.switch_epwd).getBackground()).getColor());
        assertNotEquals(selected, ((ColorDrawable) main.findViewById(R.id.switch_pwd).getBackground()).getColor());
        // Moving the pager directly, as a swipe would, moves the highlight too, so the buttons
        // follow page changes and not only their own clicks.
        pager.setCurrentItem(2);
        assertEquals(selected, ((ColorDrawable) main.findViewById(R.id.switch_cpwd).getBackground()).getColor());
        assertNotEquals(selected, ((ColorDrawable) main.findViewById(R.id.switch_epwd).getBackground()).getColor());
    }

    @Test
    public void setPinDialogChecksTheRulesAndTheOldPin() throws Exception {
        activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetPinDialog.class.getName(), started(settings(main, "设置密码")));
        SetPinDialog dialog = Robolectric.buildActivity(SetPinDialog.class).setup().get();
        View v = dialog.getWindow().getDecorView();
        // With no PIN set yet, the old PIN field is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.setPin_oldpin).getVisibility());
        // Each row holds new PIN, confirmation and expected toast. Letters only and five
        // characters both break the rule, and a mismatch fails on its own; the dialog stays open
        // each time.
        String[][] refused = { { "abcdef", "abcdef", "PIN码必须由字母与数字组成且长度必须大于6" },
                { "abc12", "abc12", "PIN码必须由字母与数字组成且长度必须大于6" }, { "abc123", "abc124", "确认PIN码不相同！" } };
        for (String[] r : refused) {
            enter(v, R.id.setPin_newPin, r[0]);
            enter(v, R.id.setPin_checkPin, r[1]);
            click(v, R.id.setPin_ok);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isFinishing());
        }
        // None of the refused attempts saved a PIN.
        assertNull(prefs().getString("pin", null));
        // The new PIN field still holds abc123 from the last row, so correcting the confirmation
        // alone is enough.
        enter(v, R.id.setPin_checkPin, "abc123");
        click(v, R.id.setPin_ok);
        assertEquals("PIN码设置成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
        assertTrue(new MobileCoreImpl().verifyPin("abc123"));

        // A second dialog, now with a PIN set, shows the old PIN field and checks it before any
        // change.
        v = Robolectric.buildActivity(SetPinDialog.class).setup().get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.setPin_oldpin).getVisibility());
        enter(v, R.id.setPin_oldpin, "abc999");
        enter(v, R.id.setPin_newPin, "xyz789");
        enter(v, R.id.setPin_checkPin, "xyz789");
        click(v, R.id.setPin_ok);
        assertEquals("原PIN码输入错误！", ShadowToast.getTextOfLatestToast());
        enter(v, R.id.setPin_oldpin, "abc123");
        click(v, R.id.setPin_ok);
        assertEquals("PIN码设置成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(new MobileCoreImpl().verifyPin("xyz789"));
    }

    @Test
    public void aboutShowsTheTokensSerialNumberStepLengthAndMaxErrors() throws Exception {
        activate(INIT_CODE, 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The about item is listed under the app's name in the settings list.
        assertEquals(AboutActivity.class.getName(), started(settings(main, "林果挑战令牌(swift)")));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListAdapter a = ((ListView) about.findViewById(R.id.about_list)).getAdapter();
        StringBuilder rows = new StringBuilder();
        // Joins the rows as title=content; so each expected row must match whole, including the
        // trailing space the screen puts after the two-digit numbers.
        for (int i = 0; i < a.getCount(); i++)
            rows.append(((Map<?, ?>) a.getItem(i)).get("title")).append('=').append(((Map<?, ?>) a.getItem(i)).get("content")).append(';');
        // The error limit of 7 from activate shows as 07, and the step as 60.
        for (String row : new String[] { "令牌序列号=" + SN, "令牌步长=60", "口令长度=06 ", "PIN码错误次数=07 " })
            assertTrue(rows.toString(), rows.indexOf(row + ";") >= 0);
    }

    @Test
    public void reactivationAsksThenClearsTheTokenAndOpensInitAndTheClocksEnd() throws Exception {
        activate(INIT_CODE, 9);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // The two clock tabs. Their handler and task fields are read after every move, because a
        // rebuilt view can hold new ones.
        Fragment[] clocks = { page(main, 0), page(main, 1) };
        ViewPager pager = main.findViewById(R.id.pager);
        Set<Object> handlers = new HashSet<>(), tasks = new HashSet<>();
        for (int tab : new int[] { 3, 0, 1, 3 }) { // to the settings, back to each clock, whose view is made again
            page(main, tab);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll(); // as the frames drawn would: the pager reaches the page,
            pager.computeScroll(); // then settles and drops the views two pages away
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : clocks) {
                handlers.add(field(f, "centHandler", null));
                tasks.add(field(f, "ct", null));
            }
        }
        // Four distinct tasks across the two clocks show that their rebuilt views started new
        // ones.
        assertEquals(4, tasks.size());
        // Reactivation first asks in a dialog, so no activity starts until its positive button is
        // pressed.
        assertNull(settings(main, "重新激活"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the stored pdata, starts InitActivity and finishes main.
        assertNull(prefs().getString("pdata", null));
        assertEquals(InitActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        assertTrue(main.isFinishing());
        // Main is destroyed and a new init screen runs before the old clocks are pushed to the end
        // of their period.
        c.pause().stop().destroy();
        Robolectric.buildActivity(InitActivity.class).setup();
        for (Object h : handlers) // the period turns
            field(h, "lastper", 101f);
        // The application-wide password task is among those the clocks started.
        assertTrue(tasks.contains(ApplicationContext.passwordTask));
        // Every task must reach FINISHED within await's limit with the token gone; the sleep and
        // idle then run anything they posted afterwards.
        for (Object t : tasks)
            await(() -> ((AsyncTask<?, ?, ?>) t).getStatus() == AsyncTask.Status.FINISHED ? t : null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineSyncAppliesAServerCodeAndRefusesAWrongOne() throws Exception {
        byte[] pdata = activate(INIT_CODE, 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long serverTime = System.currentTimeMillis() / 1000 + 300;
        // A wrong code of six zeros followed by the server time, and the real host code made from
        // pdata bytes 48 to 55 with that time, 300 s ahead.
        String[] codes = { "000000" + serverTime, TokenServer.mobileHostCode(Arrays.copyOfRange(pdata, 48, 56), serverTime) };
        // If the real code happens to begin with six zeros, the wrong one switches to ones so the
        // two never match.
        if (codes[1].startsWith("000000"))
            codes[0] = "111111" + serverTime;
        for (String code : codes) {
            // The sync item opens a dialog, so no activity starts; the code goes into that
            // dialog's text field.
            assertNull(settings(main, "令牌同步"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.dialog_synccode)).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The reference comparison holds because code is taken from the array itself; the
            // result is toasted after the check completes, so it is awaited.
            awaitToast(code == codes[0] ? "同步失败" : "同步成功");
        }
        // After syncing with a server clock 300 s ahead, the time password is the one for five
        // minutes on.
        assertEquals(expected(pdata, 5, null, null), new MobileCoreImpl().genTPass());
    }

    @Test
    public void mainReturnsToTheLauncherAfterThreeMinutesInTheBackground() throws Exception {
        activate(INIT_CODE, 9);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A pause and quick resume leave main in place.
        c.pause();
        c.resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause();
        // Moves the recorded pause time back three minutes and one second, so the next resume sees
        // more than three minutes away.
        c.get().onpause -= 3 * 60 * 1000 + 1000;
        c.resume();
        // That resume sends the user back to the launcher.
        assertEquals(PerloadActivity.class.getName(), started(shadowOf(c.get()).getNextStartedActivity()));
    }
}
