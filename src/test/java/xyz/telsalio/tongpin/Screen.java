package xyz.telsalio.tongpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import xyz.telsalio.tongpin.stubs.WebEngine;

/** What the tests read off the screen, and the launch as Android does it. */
final class Screen {
    private Screen() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Launches from the launcher and runs until the startup check has opened the page. */
    static MainActivity ready() {
        MainActivity activity = launch(launcher()).get();
        run(3_000);
        return activity;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper for a while of simulated time, letting worker threads report. */
    static void run(long millis) {
        for (long spent = 0; spent <= millis; spent += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock at half the pace of real time, until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) {
        for (int tries = 0; tries < 1_000; tries++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
        throw new AssertionError("condition not met within 10 s");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        return Start.find(root, type);
    }

    static WebView web(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    static WebEngine.Page page(Activity activity) {
        return WebEngine.page(web(activity));
    }

    /** The last script the current page was given to evaluate. */
    static String lastScript(Activity activity) {
        List<String> scripts = page(activity).scripts;
        return scripts.get(scripts.size() - 1);
    }

    static LoadingPanel panel(Activity activity) {
        return find(activity.getWindow().getDecorView(), LoadingPanel.class);
    }

    /** The panel's status line: its third text view, after the title of the icon column. */
    static String status(Activity activity) {
        ViewGroup column = (ViewGroup) panel(activity).getChildAt(0);
        return ((TextView) column.getChildAt(2)).getText().toString();
    }

    static Button retry(Activity activity) {
        return find(panel(activity), Button.class);
    }
}
