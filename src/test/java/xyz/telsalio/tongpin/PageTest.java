/*
 * Robolectric tests that drive MainActivity through the Screen helpers and read what it hands the
 * page through WebEngine.Page. They cover invite links reaching the ready page as script calls
 * with a rising sequence number that survive recreation until the page acknowledges that sequence,
 * and JSON page messages for system bars, exit and page readiness. They also cover back handling,
 * file-chooser type filtering, outside links and blocked documents, and safe-area insets becoming
 * CSS variables. WebEngine.slowDocuments is static shared state, so reset restores it after every
 * test.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Prefix of the script that calls the page's optional invite handler with the invite text and
     * its sequence number.
     */
    private static final String INVITE = "window.TongpinOpenRoomInvite?.(";

    @After
    public void reset() {
        // The flag is static and would otherwise leave later tests with pages that never finish
        // loading.
        WebEngine.slowDocuments = false;
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void invitesReachTheReadyPageSurviveRecreationAndClearWhenHandled() {
        // This link has both a query code and a fragment code, and the call made is with the
        // fragment text "code=AB12" as invite 1.
        ActivityController<MainActivity> controller =
                Screen.launch(view("https://tongpin.example/music/join.html?code=Q#code=AB12"));
        // Three seconds of simulated time let the startup check open the page before the invite is
        // read.
        Screen.run(3_000);
        assertEquals(INVITE + "\"code=AB12\",1)", Screen.lastScript(controller.get()));

        // A new intent while running delivers at once, with the sequence raised to 2.
        controller.newIntent(view("https://music.tongpin.example/music/join.html?code=CD34"));
        assertEquals(INVITE + "\"code=CD34\",2)", Screen.lastScript(controller.get()));
        // The custom scheme link is taken too and becomes invite 3.
        controller.newIntent(view("tongpin://room?code=EF56"));
        assertEquals(INVITE + "\"code=EF56\",3)", Screen.lastScript(controller.get()));
        // A link on an unrelated host is ignored, so the last script is still invite 3.
        controller.newIntent(view("https://other.example/music/join.html?code=GH78"));
        assertEquals(INVITE + "\"code=EF56\",3)", Screen.lastScript(controller.get()));

        // After recreation and focus, the pending invite is replayed with its unchanged sequence
        // 3.
        controller.recreate().windowFocusChanged(true);
        Screen.run(3_000);
        assertEquals(INVITE + "\"code=EF56\",3)", Screen.lastScript(controller.get()));

        WebEngine.Page page = Screen.page(controller.get());
        // Acknowledging an older sequence (2) does not clear the pending invite 3, so it is
        // replayed again.
        page.postMessage("{\"type\":\"TONGPIN_INVITE_HANDLED\",\"sequence\":2}");
        controller.recreate().windowFocusChanged(true);
        Screen.run(3_000);
        assertEquals(INVITE + "\"code=EF56\",3)", Screen.lastScript(controller.get()));

        // Acknowledging the current sequence clears it, and the recreated page gets no invite call
        // at all.
        Screen.page(controller.get())
                .postMessage("{\"type\":\"TONGPIN_INVITE_HANDLED\",\"sequence\":3}");
        controller.recreate().windowFocusChanged(true);
        Screen.run(3_000);
        assertFalse(Screen.page(controller.get()).scripts.stream().anyMatch(s -> s.startsWith(INVITE)));
    }

    @Test
    public void connectorScriptAndPageMessages() {
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        String start = page.startScripts.get(0);
        // The start script is a function expression called with the document-start flag and the
        // site origin as a JSON string, its slashes escaped as JSON allows.
        assertTrue(start.contains("(function (documentStart, origin)"));
        assertTrue(start.contains("(true,\"https:\\/\\/music.tongpin.example\");"));
        assertTrue(start.contains("Object.defineProperty(window, 'TongpinAndroidShell'"));

        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Immersive true clears the light status bar appearance bit, and immersive false sets it.
        page.postMessage("{\"type\":\"TONGPIN_SYSTEM_BARS\",\"version\":1,\"immersive\":true}");
        assertEquals(0, bars.getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        page.postMessage("{\"type\":\"TONGPIN_SYSTEM_BARS\",\"version\":1,\"immersive\":false}");
        assertTrue((bars.getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);

        // Each of these breaks the message shape in one way (an extra key, version as a string, a
        // 640-character pad, or no JSON), and none of them finishes the activity.
        page.postMessage("{\"type\":\"TONGPIN_EXIT\",\"version\":1,\"extra\":true}");
        page.postMessage("{\"type\":\"TONGPIN_EXIT\",\"version\":\"1\"}");
        page.postMessage("{\"type\":\"TONGPIN_EXIT\",\"version\":1,\"pad\":\"" + "x".repeat(640) + "\"}");
        page.postMessage("not json");
        assertFalse(activity.isFinishing());
        // Only the exact exit message with version 1 and no other keys finishes it.
        page.postMessage("{\"type\":\"TONGPIN_EXIT\",\"version\":1}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slowPageIsProbedAtOnceOnPageReadyAndTimesOutToWaiting() {
        // With slow documents the page does not finish loading by itself, so the web view stays
        // invisible until the test finishes the document and the page posts its ready message.
        WebEngine.slowDocuments = true;
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        assertEquals(View.INVISIBLE, Screen.web(activity).getVisibility());
        page.finishDocument();
        page.postMessage("{\"type\":\"TONGPIN_PAGE_READY\",\"version\":1}");
        Screen.idle();
        assertEquals(View.VISIBLE, Screen.web(activity).getVisibility());

        // A second launch whose page never finishes shows the waiting status and the retry button
        // after twelve simulated seconds.
        MainActivity waiting = Screen.ready();
        Screen.run(12_000);
        assertEquals("连接用时较长，可以继续等待或重试。", Screen.status(waiting));
        assertEquals(View.VISIBLE, Screen.retry(waiting).getVisibility());
    }

    @Test
    public void backIsOfferedToTheReadyPageFirst() {
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        // backAnswer is what the page returns for the cancelable back event script: "false" keeps
        // the activity open, and "true" lets it finish.
        page.backAnswer = "false";
        activity.onBackPressed();
        Screen.idle();
        assertTrue(Screen.lastScript(activity).contains("new Event('tongpin:back', { cancelable: true })"));
        assertFalse(activity.isFinishing());
        page.backAnswer = "true";
        activity.onBackPressed();
        Screen.idle();
        assertTrue(activity.isFinishing());
    }

    /** A document provider whose files have the type their path names, e.g. /image/png/1. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            return uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileChooserAnswersContentOfTheRightTypeOnly() {
        // Registers Documents under the authority "documents" so the content URIs below resolve
        // and their types can be read.
        Robolectric.setupContentProvider(Documents.class, "documents");
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        List<Uri[]> answers = new ArrayList<>();
        Uri png = Uri.parse("content://documents/image/png/1");
        Uri mp3 = Uri.parse("content://documents/audio/mpeg/2");
        Uri flac = Uri.parse("content://documents/audio/flac/3");

        // A single image request opens the photo picker with the requested type, and the one
        // returned URI is passed back.
        assertTrue(page.chooseFiles("image/*", FileChooserParams.MODE_OPEN, answers::add));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png));
        assertArrayEquals(new Uri[]{png}, answers.get(0));

        // Multiple images are refused outright (false), while multiple audio opens
        // ACTION_OPEN_DOCUMENT allowing multiple, and both clip items come back in order.
        assertFalse(page.chooseFiles("image/*", FileChooserParams.MODE_OPEN_MULTIPLE, answers::add));
        assertTrue(page.chooseFiles("audio/*", FileChooserParams.MODE_OPEN_MULTIPLE, answers::add));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("audio", mp3);
        clip.addItem(new ClipData.Item(flac));
        Intent selection = new Intent();
        selection.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, selection);
        assertArrayEquals(new Uri[]{mp3, flac}, answers.get(1));

        // An audio request answered with a PNG gets null because the content type does not match.
        assertTrue(page.chooseFiles("audio/*", FileChooserParams.MODE_OPEN_MULTIPLE, answers::add));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png));
        assertNull(answers.get(2));

        assertTrue(page.chooseFiles("image/*", FileChooserParams.MODE_OPEN, answers::add));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick also answers null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }

    @Test
    public void userLinksOpenInABrowserAndUntrustedDocumentsAreBlocked() {
        MainActivity activity = Screen.ready();
        WebEngine.Page page = Screen.page(activity);
        // With false as the second argument nothing is started; with true the URL opens in a
        // browsable ACTION_VIEW intent.
        page.navigate("https://example.org/song", false);
        Screen.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.navigate("https://example.org/song", true);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/song", browser.getDataString());

        // A path on the site host outside the page's own path is answered 403, and the panel shows
        // the address error status.
        Screen.web(activity).loadUrl("https://music.tongpin.example/elsewhere/");
        Screen.idle();
        assertEquals(403, page.status());
        assertEquals("网页地址异常，请重试。", Screen.status(activity));
    }

    @Test
    public void safeAreaInsetsReachThePage() {
        MainActivity activity = Screen.ready();
        // Insets are dispatched to the content view's first child: status bars 96 px on top and
        // navigation bars 48 px at the bottom. They reach the page as CSS variables divided by the
        // page scale.
        View surface = Screen.web(activity).getRootView().findViewById(android.R.id.content);
        ((android.view.ViewGroup) surface).getChildAt(0).dispatchApplyWindowInsets(
                new WindowInsets.Builder()
                        .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(),
                                Insets.of(0, 96, 0, 0))
                        .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(),
                                Insets.of(0, 0, 0, 48))
                        .build());
        String script = Screen.lastScript(activity);
        assertTrue(script.contains("root.style.setProperty('--tp-safe-top',96/scale+'px');"));
        assertTrue(script.contains("root.style.setProperty('--tp-safe-bottom',48/scale+'px');"));
    }
}
