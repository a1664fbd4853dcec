package cn.fenvibex.yuntoken.challenge.appV2;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.fenvibex.yuntoken.challenge.appV2.view.PerloadActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the launcher PerloadActivity under Robolectric (the Android host here).
 * Not in the default test set; run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(PerloadActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TextView initCode = screen.findViewById(R.id.init_initcode);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("init code: " + (initCode == null ? "-" : initCode.getText()));
    }
}
