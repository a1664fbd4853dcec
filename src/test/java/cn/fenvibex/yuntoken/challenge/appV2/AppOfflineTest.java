package cn.fenvibex.yuntoken.challenge.appV2;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.fenvibex.yuntoken.challenge.appV2.view.InitActivity;
import cn.fenvibex.yuntoken.challenge.appV2.view.PerloadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppOfflineTest {

    @Test
    public void freshInstallStartsAtTheInitScreenWithADigitCode() {
        PerloadActivity launcher = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        assertEquals(InitActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertTrue(((TextView) init.findViewById(R.id.init_initcode)).getText().toString().matches("[0-9]{12}"));
    }
}
