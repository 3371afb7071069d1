/*
 * Restricts a WebView's main-frame documents to URIs that the subclass accepts in trusted(). An
 * untrusted navigation is cancelled in shouldOverrideUrlLoading. If it still reaches the network,
 * shouldInterceptRequest answers it locally. onPageStarted stops it as a last check. The hook
 * methods tell subclasses what happened and do nothing by default. TLS errors always cancel the
 * load.
 */
package xyz.telsalio.tongpin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

abstract class TrustedWebClient extends WebViewClient {
    abstract boolean trusted(Uri uri);

    void externalLink(Uri uri) {
    }

    void documentStarting(WebView view) {
    }

    void blockedDocument(WebView view) {
    }

    // True only for an https URI whose authority is exactly the host, optionally with the default port.
    static boolean httpsHost(Uri uri, String host) {
        if (uri == null || !"https".equals(uri.getScheme())) return false;
        String authority = uri.getEncodedAuthority();
        return host.equals(authority) || (host + ":443").equals(authority);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets WebView load subframes and trusted pages itself; true cancels the
        // navigation.
        if (!request.isForMainFrame() || trusted(request.getUrl())) return false;
        // Only user-initiated navigations are handed off; script redirects are dropped silently.
        if (request.hasGesture()) externalLink(request.getUrl());
        return true;
    }

    // Untrusted main-frame documents get an empty 403 response instead of being fetched.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (!request.isForMainFrame() || trusted(request.getUrl())) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        documentStarting(view);
        // documentStarting runs for every page, trusted or not, before this check.
        if (!trusted(Uri.parse(url))) {
            view.stopLoading();
            blockedDocument(view);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
