/*
 * Stand-in for the WebView engine (Chromium), which is not here; it is no renderer and runs no
 * script. Robolectric shadows of WebView and androidx.webkit: the two connector features are
 * supported, each WebView keeps the message listener and document-start scripts installed on it,
 * and a page message can be posted to that listener from the committed document's origin. A
 * main-frame load does the engine's part for the clients that the app set: shouldInterceptRequest
 * for the response (with no network here, a request that nothing answers fails as a host lookup),
 * onPageStarted, onReceivedHttpError for an error status, onPageCommitVisible and onPageFinished.
 * evaluateJavascript answers the readiness probe (the page-readiness call with false and the
 * document's origin) with 1 once the document has finished loading and 0 before, the tongpin:back
 * event with backAnswer, and anything else with null. postVisualStateCallback completes on the
 * next turn of the main looper, as after the next frame.
 */
package xyz.telsalio.tongpin.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class WebEngine {
    private static final Set<String> FEATURES = Set.of(
            WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT);
    /** When not 0, the next main-frame response has this HTTP status, as from a failing server. */
    public static int nextMainFrameStatus;
    /** When true, documents stay loading after their first paint until finishDocument. */
    public static boolean slowDocuments;

    private WebEngine() {}

    public static Page page(WebView view) {
        return Shadow.extract(view);
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return FEATURES.contains(feature);
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            page(view).listener = listener;
            page(view).listenerOrigins = origins;
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
                Set<String> origins) {
            page(view).startScripts.add(script);
            return () -> page(view).startScripts.remove(script);
        }
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @RealObject private WebView view;
        private final Handler main = new Handler(Looper.getMainLooper());
        public final List<String> startScripts = new ArrayList<>();
        public final List<String> scripts = new ArrayList<>();
        /** Messages that native code posted back to the page through a reply proxy. */
        public final List<String> replies = new ArrayList<>();
        public String backAnswer = "true";
        private WebViewCompat.WebMessageListener listener;
        private Set<String> listenerOrigins = Collections.emptySet();
        private String committed;
        private String document;
        private int status;
        private boolean finished;
        /** Bumped by every navigation, stopLoading and destroy, so a stopped load goes no further. */
        private int navigation;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            int current = ++navigation;
            main.post(() -> load(url, current));
        }

        /** A navigation that the page starts, tapped by the user when gesture is true. */
        public void navigate(String url, boolean gesture) {
            if (getWebViewClient().shouldOverrideUrlLoading(view, new Request(url, gesture))) return;
            int current = ++navigation;
            main.post(() -> load(url, current));
        }

        private void load(String url, int current) {
            WebViewClient client = getWebViewClient();
            if (current != navigation || wasDestroyCalled() || client == null) return;
            Request request = new Request(url, false);
            WebResourceResponse response = client.shouldInterceptRequest(view, request);
            if (response != null && nextMainFrameStatus != 0) {
                read(response);
                response = new WebResourceResponse("text/plain", "UTF-8", nextMainFrameStatus,
                        "Server error", Map.of(), new ByteArrayInputStream(new byte[0]));
                nextMainFrameStatus = 0;
            }
            committed = url;
            finished = false;
            status = response == null ? 0 : response.getStatusCode();
            document = read(response);
            client.onPageStarted(view, url, null);
            if (current != navigation) return;
            if (response == null) {
                client.onReceivedError(view, request, new Failure());
            } else if (response.getStatusCode() >= 400) {
                client.onReceivedHttpError(view, request, response);
            }
            if (current != navigation) return;
            client.onPageCommitVisible(view, url);
            if (!slowDocuments) finishDocument();
        }

        /** The committed document finishes loading. */
        public void finishDocument() {
            finished = true;
            getWebViewClient().onPageFinished(view, committed);
        }

        private static String read(WebResourceResponse response) {
            if (response == null || response.getData() == null) return null;
            try (InputStream input = response.getData()) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                return null;
            }
        }

        /** The text of the committed document, or null. */
        public String document() {
            return document;
        }

        /** The HTTP status of the committed document, 0 when it had no response. */
        public int status() {
            return status;
        }

        @Override
        @Implementation
        protected String getUrl() {
            return committed;
        }

        @Implementation
        protected void stopLoading() {
            navigation++;
        }

        @Override
        @Implementation
        protected void destroy() {
            super.destroy();
            navigation++;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            if (callback == null) return;
            main.post(() -> {
                if (wasDestroyCalled()) return;
                String answer = "null";
                if (script.contains("'tongpin:back'")) answer = backAnswer;
                else if (committed != null && script.endsWith(
                        "(false," + JSONObject.quote(origin(Uri.parse(committed))) + ")")) {
                    answer = finished ? "1" : "0";
                }
                callback.onReceiveValue(answer);
            });
        }

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            main.post(() -> {
                if (!wasDestroyCalled()) callback.onComplete(requestId);
            });
        }

        /** The committed page posts data to the listener, which gets a proxy for its replies. */
        public void postMessage(String data) {
            String origin = origin(Uri.parse(committed));
            if (listener == null || !listenerOrigins.contains(origin)) return;
            listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), true,
                    new JavaScriptReplyProxy() {
                        @Override
                        public void postMessage(String message) {
                            replies.add(message);
                        }

                        @Override
                        public void postMessage(byte[] message) {
                            replies.add(new String(message, StandardCharsets.UTF_8));
                        }
                    });
        }

        /** An input element of the page asks for files of one accepted type. */
        public boolean chooseFiles(String accept, int mode, ValueCallback<Uri[]> callback) {
            return getWebChromeClient().onShowFileChooser(view, callback,
                    new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return mode; }
                        @Override public String[] getAcceptTypes() { return new String[]{accept}; }
                        @Override public boolean isCaptureEnabled() { return false; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public android.content.Intent createIntent() { return null; }
                    });
        }

        private static String origin(Uri uri) {
            return uri.getScheme() + "://" + uri.getEncodedAuthority();
        }
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean gesture;

        Request(String url, boolean gesture) {
            this.url = Uri.parse(url);
            this.gesture = gesture;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return gesture; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    private static final class Failure extends WebResourceError {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }
}
