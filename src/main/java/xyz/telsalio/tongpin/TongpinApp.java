/*
 * Gives the ":netease" process its own WebView data directory at startup.
 */
package xyz.telsalio.tongpin;

import android.app.Application;
import android.webkit.WebView;

public final class TongpinApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (getProcessName().equals(getPackageName() + ":netease")) {
            // Must run before this process creates any WebView, since later calls throw.
            WebView.setDataDirectorySuffix("netease");
        }
    }
}
