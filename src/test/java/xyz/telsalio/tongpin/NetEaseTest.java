/*
 * Tests the NetEase sign-in and grant flow through page messages. TONGPIN_NETEASE_OPEN_LOGIN
 * starts NetEaseActivity for a result; TONGPIN_NETEASE_CONNECT shows a consent dialog, and once it
 * is confirmed MainActivity starts NetEaseGrantActivity. Robolectric does not carry results
 * between activities, so the tests build the started activity and hand its result back to
 * MainActivity themselves. Each reply reaches the page with either an envelope, which
 * GrantServer.open decrypts as the server would, or an error code.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.telsalio.tongpin.stubs.GrantServer;
import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public class NetEaseTest {
    /**
     * 21 base64url characters, inside the flow id range of 16 to 64.
     */
    private static final String FLOW = "flow_0123456789abcdef";
    /**
     * 26 base64url characters, inside the nonce range of 22 to 128.
     */
    private static final String NONCE = "nonce-0123456789ABCDEFGHIJ";

    /**
     * Builds a connect message; only requestId, keyId and expiresAt vary between tests.
     */
    private static String connect(String requestId, String keyId, long expiresAt) {
        return "{\"type\":\"TONGPIN_NETEASE_CONNECT\",\"version\":1,\"requestId\":\"" + requestId
                + "\",\"flowId\":\"" + FLOW + "\",\"nonce\":\"" + NONCE + "\",\"keyId\":\""
                + keyId + "\",\"expiresAt\":" + expiresAt + "}";
    }

    private static JSONObject lastReply(WebEngine.Page page) throws Exception {
        return new JSONObject(page.replies.get(page.replies.size() - 1));
    }

    /** Confirms the consent dialog and runs the grant activity that MainActivity starts. */
    private static Activity grant(MainActivity main) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Screen.idle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NetEaseGrantActivity.class.getName(), started.getComponent().getClassName());
        // Runs the grant activity with the exact intent MainActivity started, so it reads the same
        // flowId, nonce and expiresAt extras.
        Activity grant = Robolectric.buildActivity(NetEaseGrantActivity.class, started).setup().get();
        shadowOf(main).receiveResult(started, shadowOf(grant).getResultCode(),
                shadowOf(grant).getResultIntent());
        return grant;
    }

    @Test
    public void openLoginStartsTheSiteAndItsActionReturnsWithAToast() {
        MainActivity main = Screen.ready();
        Screen.page(main).postMessage("{\"type\":\"TONGPIN_NETEASE_OPEN_LOGIN\",\"version\":1}");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NetEaseActivity.class.getName(), started.getComponent().getClassName());

        NetEaseActivity login = Robolectric.buildActivity(NetEaseActivity.class, started).setup().get();
        assertEquals("https://music.163.com/", Screen.web(login).getUrl());
        // An https link off music.163.com, opened with a user gesture, leaves the WebView for a
        // browser intent.
        Screen.page(login).navigate("https://example.org/help", true);
        assertEquals("https://example.org/help",
                shadowOf(login).getNextStartedActivity().getDataString());
        // The first Button in the view tree is the "完成" action, which flushes cookies and finishes
        // with RESULT_OK.
        Screen.find(login.getWindow().getDecorView(), android.widget.Button.class).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // A successful sign-in only prompts the user to connect from the music account; it starts
        // no grant.
        assertEquals("请在音乐账号中点「连接官网登录」。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmedGrantRepliesWithAnEnvelopeOnlyTheServerOpens() throws Exception {
        // The cookie must be set before the grant activity runs, since that activity reads MUSIC_U
        // when it is created.
        CookieManager.getInstance().setCookie("https://music.163.com/", "MUSIC_U=u-secret-42");
        MainActivity main = Screen.ready();
        long expiresAt = System.currentTimeMillis() + 60_000;
        // This keyId equals NetEaseGrantActivity.KEY_ID; another id is refused as an invalid
        // request.
        Screen.page(main).postMessage(connect("request_000000001", "579d5e134f0352aa", expiresAt));
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        grant(main);

        JSONObject reply = lastReply(Screen.page(main));
        assertEquals("request_000000001", reply.getString("requestId"));
        JSONObject envelope = reply.getJSONObject("envelope");
        // The cookie value must not appear in the envelope in plain text.
        assertFalse(envelope.toString().contains("u-secret-42"));
        assertEquals("u-secret-42", GrantServer.open(envelope, FLOW, NONCE, expiresAt));
        try {
            // The nonce is part of the authenticated data, so opening with another nonce fails the
            // GCM tag check.
            GrantServer.open(envelope, FLOW, "nonce-of-another-flow-000", expiresAt);
            throw new AssertionError("opened for another nonce");
        } catch (javax.crypto.AEADBadTagException expected) {
        }
    }

    @Test
    public void grantRequestsAnswerWithTheirErrorCodes() throws Exception {
        MainActivity main = Screen.ready();
        WebEngine.Page page = Screen.page(main);
        long expiresAt = System.currentTimeMillis() + 60_000;

        // An all-zero keyId does not match KEY_ID and is answered with INVALID_REQUEST.
        page.postMessage(connect("request_invalid_01", "0000000000000000", expiresAt));
        assertEquals("INVALID_REQUEST", lastReply(page).getJSONObject("error").getString("code"));
        // "short" is not a valid request id, so it gets no reply at all and the count stays at 1.
        page.postMessage(connect("short", "579d5e134f0352aa", expiresAt));
        assertEquals(1, page.replies.size());

        page.postMessage(connect("request_denied_001", "579d5e134f0352aa", expiresAt));
        // The first request's dialog is still open, so a second request is answered BUSY at once.
        page.postMessage(connect("request_busy_00001", "579d5e134f0352aa", expiresAt));
        assertEquals("BUSY", lastReply(page).getJSONObject("error").getString("code"));
        // Declining answers the first, still pending request with PERMISSION_DENIED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        Screen.idle();
        assertEquals("PERMISSION_DENIED", lastReply(page).getJSONObject("error").getString("code"));

        page.postMessage(connect("request_cancel_001", "579d5e134f0352aa", expiresAt));
        // Dismissing the dialog without a button gives CANCELLED, not PERMISSION_DENIED.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Screen.idle();
        assertEquals("CANCELLED", lastReply(page).getJSONObject("error").getString("code"));

        page.postMessage(connect("request_expiry_001", "579d5e134f0352aa", expiresAt));
        // Running 61 seconds passes the 60-second expiry, which closes the dialog and answers
        // EXPIRED.
        Screen.run(61_000);
        assertEquals("EXPIRED", lastReply(page).getJSONObject("error").getString("code"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        CookieManager.getInstance().removeAllCookies(null);
        // A fresh expiry is needed because the clock has moved past the earlier one.
        page.postMessage(connect("request_nocookie01", "579d5e134f0352aa",
                System.currentTimeMillis() + 60_000));
        grant(main);
        JSONObject reply = lastReply(page);
        assertNull(reply.optJSONObject("envelope"));
        // Without MUSIC_U the grant activity returns UNAVAILABLE, and the reply has an error and
        // no envelope.
        assertEquals("UNAVAILABLE", reply.getJSONObject("error").getString("code"));
    }
}
