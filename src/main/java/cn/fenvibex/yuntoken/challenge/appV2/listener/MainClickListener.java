/*
 * Routes clicks on MainActivity's four switch buttons to its switchButton method, passing indexes
 * 0 to 3 in the order pwd, epwd, cpwd, func, always with true; other view ids are ignored.
 */
package cn.fenvibex.yuntoken.challenge.appV2.listener;

import android.view.View;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.view.MainActivity;

public class MainClickListener implements View.OnClickListener {
    MainActivity activity = null;

    public MainClickListener(MainActivity cls) {
        this.activity = cls;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.switch_pwd) {
            activity.switchButton(0, true);

        } else if (i == R.id.switch_epwd) {
            activity.switchButton(1, true);

        } else if (i == R.id.switch_cpwd) {
            activity.switchButton(2, true);

        } else if (i == R.id.switch_func) {
            activity.switchButton(3, true);
        }
    }
}
