/*
 * The start: launches the app as Android would, under Robolectric (the Android host), with the
 * stand-ins of stubs/ in place of what is not here. TongpinApp comes first, then MainActivity from
 * the launcher intent, or from a VIEW intent for the URL in -Dstart.url. With -Dstart.publish=DIR
 * the stand-in update hosts first publish DIR's files (each *.apk, and each web bundle named
 * web-REVISION-VERSION.zip). The startup update check runs against the stand-in hosts and the page
 * loads through the stand-in engine; every change of what the screen shows is printed, a dialog is
 * answered with its positive button as a user accepting it, until the page is shown.
 */
package xyz.telsalio.tongpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import xyz.telsalio.tongpin.stubs.StandInHosts;
import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    private static final long LIMIT_MS = 60_000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String publish = System.getProperty("start.publish", "").trim();
        if (!publish.isEmpty()) {
            StandInHosts.get().publish(Path.of(publish));
            System.out.println("published: " + publish);
        }
        String url = System.getProperty("start.url", "").trim();
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        System.out.println("launch: " + intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        String shown = null;
        Set<AlertDialog> answered = new HashSet<>();
        for (long spent = 0; spent < LIMIT_MS; spent += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            String screen = describe(activity.getWindow().getDecorView());
            if (!screen.equals(shown)) System.out.println("screen: " + screen);
            shown = screen;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && answered.add(dialog)) {
                Button accept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
                        + shadowOf(dialog).getMessage() + (accept == null ? ""
                        : " -> tap " + accept.getText()));
                if (accept != null) accept.performClick();
            }
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            if (web != null && web.getVisibility() == View.VISIBLE) {
                String document = WebEngine.page(web).document();
                Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(
                        document == null ? "" : document);
                System.out.println("page shown: " + web.getUrl()
                        + (title.find() ? " (title " + title.group(1) + ")" : ""));
                return;
            }
        }
        throw new AssertionError("the page was not shown within " + LIMIT_MS + " ms");
    }

    /** The loading panel's status and buttons, if it shows, and whether the WebView shows. */
    private static String describe(View root) {
        StringBuilder text = new StringBuilder();
        LoadingPanel panel = find(root, LoadingPanel.class);
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            text.append("loading panel");
            collect(panel, text);
        }
        WebView web = find(root, WebView.class);
        text.append(text.length() == 0 ? "" : "; ").append("WebView ")
                .append(web == null ? "not created" : web.getVisibility() == View.VISIBLE
                        ? "shown" : "hidden");
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label) text.append(" [").append(label.getText()).append("]");
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), text);
            }
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
