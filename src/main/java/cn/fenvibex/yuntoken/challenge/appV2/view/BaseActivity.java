package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;

/**
 * 界面基类
 */
public class BaseActivity extends Activity {
}
