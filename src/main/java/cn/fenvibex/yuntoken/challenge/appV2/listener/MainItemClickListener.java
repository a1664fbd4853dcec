/*
 * Handles taps on MainActivity's menu list. It reads the tapped row's title text and maps it to an
 * index, then acts on that index: it opens the PIN or about screen, runs an online token sync as a
 * background task, starts an update check that does nothing, or asks for confirmation before
 * wiping stored settings and returning to InitActivity. Background work reports only by sending
 * empty messages to the activity's center handler, so the activity must supply that handler before
 * this listener is built.
 */
package cn.fenvibex.yuntoken.challenge.appV2.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.AboutActivity;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.fenvibex.yuntoken.challenge.appV2.view.InitActivity;
import cn.fenvibex.yuntoken.challenge.appV2.view.MainActivity;
import cn.fenvibex.yuntoken.challenge.appV2.view.SetPinDialog;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

import java.util.concurrent.Executors;

public class MainItemClickListener implements AdapterView.OnItemClickListener {
    // 主界面对象
    MainActivity act = null;

    /**
     * Center handler taken from the activity; the sync task posts its status codes to it.
     */
    Handler ch = null;

    /**
     * One MobileCoreImpl instance per listener, reached by SyncTokenTask through the enclosing
     * instance.
     */
    MobileCore mc = null;

    /**
     * 构造
     *
     * @param cls
     */
    public MainItemClickListener(MainActivity cls) {
        this.act = cls;
        this.ch = this.act.getCenterHandler();
        this.mc = new MobileCoreImpl();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TextView tv = (TextView) view.findViewById(R.id.listview_title);
        String label = tv.getText().toString();

        // Dispatch depends on the exact title text shown in the row. Any title not listed leaves
        // index at -1, and the tap does nothing.
        int index = -1;

        switch (label) {
            case "设置密码":
                index = 0;
                break;
            case "林果挑战令牌(swift)":
                index = 1;
                break;
            case "令牌同步":
                index = 2;
                break;
            case "检查更新":
                index = 3;
                break;
            case "重新激活":
                index = 4;
                break;
        }

        switch (index) {
            case 0:
                Intent it = new Intent(act, SetPinDialog.class);
                act.startActivity(it);
                break;

            case 1:
                Intent ic = new Intent(act, AboutActivity.class);
                act.startActivity(ic);
                break;

            case 2: // 令牌同步
                // The handler is fetched again, so a handler set on the activity after
                // construction is the one used.
                ch = act.getCenterHandler();
                SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences
                        (SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
                // The mode defaults to "offline" when nothing is stored, so the sync only runs
                // once another mode has been saved. In offline mode only message 10013 is sent.
                String enableMode = sp.getString("enabletype", "offline");
                if (enableMode.equals("offline")) {
                    ch.sendEmptyMessage(10013);
                    return;
                }

                if (ch == null) {
                    Log.e(SystemAttributes.APP_LOG_KEY, "center handler is null");
                }
                (new SyncTokenTask()).executeOnExecutor(Executors.newCachedThreadPool(), ch);
                break;

            case 3:
                (new CheckVersionTask()).executeOnExecutor(Executors.newCachedThreadPool(), ch);
                break;

            case 4:
                AlertDialog.Builder reactivateDialog = new AlertDialog.Builder(this.act);
                reactivateDialog.setTitle("确定重新激活？");
                reactivateDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // commit writes synchronously, so the cleared settings are stored before
                        // InitActivity starts and the main screen closes.
                        SharedPreferences.Editor editor = act.getSharedPreferences
                                (ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE).edit();
                        editor.clear();
                        editor.commit();

                        Intent it = new Intent(act, InitActivity.class);
                        act.startActivity(it);
                        act.finish();// 结束主窗口
                    }
                });

                reactivateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                reactivateDialog.show();
                break;
        }
    }

    /**
     * 令牌同步任务
     */
    class SyncTokenTask extends AsyncTask<Handler, Object, Object> {

        Handler handler = null;

        @Override
        protected Object doInBackground(Handler... params) {
            // 获取ch
            handler = params[0];

            // Status sequence: 10010 is sent before the call. When syncOnline returns 0, 10011 and
            // then 10020 follow. Any nonzero result sends 10012.
            handler.sendEmptyMessage(10010);

            int result = mc.syncOnline("10.8.1.126", 8010);

            if (result == 0) {
                handler.sendEmptyMessage(10011);
                handler.sendEmptyMessage(10020);
            } else {
                handler.sendEmptyMessage(10012);
            }

            return null;
        }
    }

    /**
     * 检查更新任务，当前不做任何处理
     */
    class CheckVersionTask extends AsyncTask<Handler, Object, Object> {

        @Override
        protected Object doInBackground(Handler... params) {
            return null;
        }
    }
}
