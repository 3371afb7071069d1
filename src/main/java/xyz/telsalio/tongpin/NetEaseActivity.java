/*
 * Runs in the ":netease" process, whose WebView data TongpinApp keeps apart, and shows the NetEase
 * site so the user can sign in there. Only https pages of music.163.com open inside; other https
 * links the user taps go to a browser. The action button reports the sign-in as finished with
 * RESULT_OK; back leaves without it.
 */
package xyz.telsalio.tongpin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

public final class NetEaseActivity extends Activity {
    static final String HOST = "music.163.com";
    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ShellUi ui = new ShellUi(this, "登录网易云音乐", "完成");
        ui.action.setOnClickListener(ignored -> {
            // Writes the sign-in cookies to disk before the grant activity reads them.
            CookieManager.getInstance().flush();
            setResult(RESULT_OK);
            finish();
        });
        web = ShellUi.newBrowser(ui.browser);
        web.setWebViewClient(new TrustedWebClient() {
            @Override
            boolean trusted(Uri uri) {
                return httpsHost(uri, HOST);
            }

            @Override
            void externalLink(Uri uri) {
                if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException noBrowser) {
                    Toast.makeText(NetEaseActivity.this, "找不到可打开链接的浏览器。",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        web.loadUrl("https://" + HOST + "/");
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
