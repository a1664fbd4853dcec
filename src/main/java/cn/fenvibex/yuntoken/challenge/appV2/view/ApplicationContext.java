/*
 * Application subclass that stores the application Context in a static field during onCreate, so
 * getContext returns null until that has run. passwordTask is a static slot for an AsyncTask.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 应用入口，提供全局Context
 */
public class ApplicationContext extends Application {
    private static Context context;

    /**
     * 动态口令刷新任务
     */
    public static AsyncTask passwordTask;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
