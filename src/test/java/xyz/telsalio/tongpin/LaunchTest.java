/*
 * Checks launch: the packaged page opens at its music.tongpin.example URL and the loading panel
 * goes away, while an HTTP error on the main frame keeps the WebView invisible and shows a status
 * and a retry button.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void reset() {
        // The status is static in WebEngine, so it goes back to 0 here, or the 503 would fail
        // every later load.
        WebEngine.nextMainFrameStatus = 0;
    }

    @Test
    public void launchOpensThePackagedPageAndDismissesThePanel() {
        MainActivity activity = Screen.launch(Screen.launcher()).get();
        Screen.run(3_000);
        WebView web = Screen.web(activity);
        assertEquals("https://music.tongpin.example/music/", web.getUrl());
        assertTrue(Screen.page(activity).document().contains("<title>同频</title>"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, Screen.panel(activity).getVisibility());
    }

    @Test
    public void httpErrorShowsTheMessageAndRetryLoadsAgain() {
        WebEngine.nextMainFrameStatus = 503;
        MainActivity activity = Screen.launch(Screen.launcher()).get();
        Screen.run(3_000);
        WebView failed = Screen.web(activity);
        // Invisible rather than gone: the failed WebView stays in the layout while the panel shows
        // the error.
        assertEquals(View.INVISIBLE, failed.getVisibility());
        assertEquals("同频服务器暂时无法响应，请重试。", Screen.status(activity));
        assertEquals(View.VISIBLE, Screen.retry(activity).getVisibility());

        Screen.retry(activity).performClick();
        Screen.run(1_000);
        // Retry builds a new WebView instead of reloading the failed one.
        assertNotSame(failed, Screen.web(activity));
        assertEquals(View.VISIBLE, Screen.web(activity).getVisibility());
        assertEquals(View.GONE, Screen.panel(activity).getVisibility());
    }
}
