/*
 * Hosts one https page in a WebView, keeps a LoadingPanel over it until the page proves it is
 * ready, and connects page messages to native features. Startup runs from onCreate to
 * StartupUpdates, which was given openWebBundle as its way to open the page; startWebLoad then
 * rebuilds the WebView, installs the connector script and message listener, and tracks each
 * main-frame navigation as a PageLoad. Timeouts, probe retries and grant expiry all go through one
 * main-thread Handler, keyed by the owning PageLoad or PendingGrant object. A load ends either in
 * the readiness path of probePage, which shows the WebView and delivers any pending invite, or in
 * failPage, which may roll back an unproven web bundle. Because the WebView can be replaced or
 * navigate away at any moment, every async callback rechecks currentLoad and connectorPage.
 */
package xyz.telsalio.tongpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Tongpin web app in a WebView and bridges it to native features such as
 * file picking, room media controls, invites and the NetEase login grant.
 */
public final class MainActivity extends Activity {
  private static final String SITE_HOST = "music.tongpin.example";
  private static final String SITE_PATH = "/music/";
  /**
   * SITE_ORIGIN is the only origin the message listener and document-start script are registered
   * for; sitePage accepts exactly this host together with SITE_PATH.
   */
  private static final String SITE_ORIGIN = "https://" + SITE_HOST;
  private static final String SITE_URL = SITE_ORIGIN + SITE_PATH;
  private static final String LOAD_TAG = "TongpinLoad";
  /**
   * After this delay an unfinished load either rolls back an unproven bundle or shows the waiting
   * state and probes once more.
   */
  private static final long LOAD_TIMEOUT_MS = 12_000;
  /**
   * Delay between readiness probes while the page script keeps answering not-ready.
   */
  private static final long PROBE_INTERVAL_MS = 1_000;
  /**
   * Request codes for startActivityForResult; onActivityResult first offers every code to
   * AppUpdates and only then dispatches these three.
   */
  private static final int GRANT_RESULT = 1;
  private static final int LOGIN_RESULT = 2;
  private static final int FILE_PICKER_RESULT = 3;
  /**
   * The only accept types the file chooser handles: images must use single-select mode and audio
   * multi-select mode.
   */
  private static final String IMAGE_MIME = "image/*";
  private static final String AUDIO_MIME = "audio/*";

  /**
   * Every delayed post uses a PageLoad or PendingGrant as its token, so
   * removeCallbacksAndMessages(token) cancels everything that belongs to one load or one grant.
   */
  private final Handler mainThread = new Handler(Looper.getMainLooper());
  // Resolves public audio URLs off the main thread.
  private final ExecutorService publicAudioWorker =
      new ThreadPoolExecutor(
          0,
          2,
          15,
          TimeUnit.SECONDS,
          new SynchronousQueue<>());
  private FrameLayout surface;
  private WebView web;
  private LoadingPanel loading;
  /**
   * The navigation being tracked right now. beginPage replaces it, destroyBrowser clears it, and
   * callbacks compare against it so they can ignore stale loads.
   */
  private PageLoad pageLoad;
  /**
   * Grows by one for each PageLoad, and also serves as the request id for postVisualStateCallback.
   */
  private long nextPageId;
  /**
   * Text of page-readiness.js, read once and cached. The document-start script calls it with true,
   * and each probe calls it with false.
   */
  private String pageReadiness;
  private AppUpdates updates;
  private StartupUpdates startupUpdates;
  private BundledWebAssets bundledAssets;
  /**
   * The bundle chosen by StartupUpdates and handed to BundledWebAssets; null when none was chosen.
   */
  private WebAssetUpdates.Bundle selectedWeb;
  /**
   * True while the selected bundle has not yet produced a ready page. While it holds, the first
   * failure, timeout or renderer loss rolls the bundle back instead of showing an error.
   */
  private boolean checkingWebReadiness;
  /**
   * True between onResume and onPause; probing, the file chooser and back handling all require it.
   */
  private boolean resumed;
  /**
   * Latest insets from ShellUi in device pixels; webInsetScript divides them by devicePixelRatio.
   */
  private int safeTop;
  private int safeBottom;
  /**
   * The number of log lines diagnostic may still write; once it reaches zero, every later phase is
   * silently dropped.
   */
  private int diagnosticsLeft = 48;

  /**
   * The grant waiting on its consent dialog or its grant activity; there is never more than one at
   * a time.
   */
  private PendingGrant pending;
  /**
   * Set only while NetEaseGrantActivity runs for a grant, so onStop can tell a confirmed grant
   * apart from an unanswered prompt.
   */
  private PendingGrant grantInFlight;
  private AlertDialog consent;
  private boolean loginInFlight;
  /**
   * A WebView callback that must be answered exactly once; completeFilePicker clears it before
   * invoking it.
   */
  private ValueCallback<Uri[]> filePickerCallback;
  private String filePickerMime;
  /**
   * Tracks the picker activity separately from the callback, because a page change can answer the
   * callback while the picker is still open.
   */
  private boolean filePickerInFlight;
  private RoomMediaService roomMedia;
  private boolean mediaBound;
  /**
   * Last media state the page sent; it is replayed to the service when the service connects.
   */
  private JSONObject mediaState;
  /**
   * Raw invite query or fragment. It is kept until the page acknowledges it with
   * TONGPIN_INVITE_HANDLED and the matching sequence.
   */
  private String pendingInvite;
  /**
   * Grows with every accepted invite, so an acknowledgement for an older invite cannot clear a
   * newer one.
   */
  private long inviteSequence;
  private final ServiceConnection mediaConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, android.os.IBinder service) {
          // The binder is local to this process, so the service object is used directly.
          roomMedia = ((RoomMediaService.LocalBinder) service).service();
          // Commands the service raises are forwarded to the page through runMediaCommand.
          roomMedia.setCommandHandler(MainActivity.this::runMediaCommand);
          // Binding completes asynchronously, so state that arrived before the connection is
          // replayed here.
          if (mediaState != null) roomMedia.update(mediaState);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          roomMedia = null;
        }
      };

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Only a fresh start reads the launch intent. After recreation, the saved invite and sequence
    // are restored instead, so the same invite is not counted a second time.
    if (state == null) receiveInvite(getIntent());
    else {
      pendingInvite = state.getString("pendingRoomInvite");
      inviteSequence = state.getLong("roomInviteSequence");
    }
    updates = new AppUpdates(this, this::focusedForeground);
    // ShellUi reports inset changes to updateWebInsets.
    surface = ShellUi.mainSurface(this, this::updateWebInsets);
    // The panel's retry action restarts the whole web load, including a new WebView.
    loading = new LoadingPanel(this, this::startWebLoad);
    startupUpdates =
        new StartupUpdates(
            this,
            loading,
            mainThread,
            this::canPresentUpdates,
            this::openWebBundle,
            updates);
    // The panel fills the surface; startWebLoad later brings it in front of each new WebView.
    surface.addView(
        loading,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // On API 33 and later, back gestures reach onBackPressed through the dispatcher, at the
    // default priority.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }
    // Two nested animation posts let the first frames draw before StartupUpdates starts.
    surface.postOnAnimation(
        () -> surface.postOnAnimation(startupUpdates::start));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the latest launch.
    setIntent(intent);
    receiveInvite(intent);
    // If the page is already ready, the invite is pushed now; otherwise the ready path in
    // probePage delivers it.
    if (pageLoad != null && pageLoad.done) deliverInvite();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("pendingRoomInvite", pendingInvite);
    state.putLong("roomInviteSequence", inviteSequence);
  }

  private void receiveInvite(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    if (uri == null || !uri.isHierarchical()) return;
    boolean https =
        (TrustedWebClient.httpsHost(uri, "tongpin.example")
                || TrustedWebClient.httpsHost(uri, SITE_HOST))
            && "/music/join.html".equals(uri.getEncodedPath());
    boolean app =
        "tongpin".equals(uri.getScheme())
            && "room".equals(uri.getEncodedAuthority())
            && (uri.getPath() == null || uri.getPath().isEmpty());
    if (!https && !app) return;
    // For https links the fragment wins over the query; app links always use the query. For
    // example, ".../music/join.html#code=AB" yields "code=AB".
    String payload =
        https && uri.getEncodedFragment() != null
            ? uri.getEncodedFragment()
            : uri.getEncodedQuery();
    // A missing payload, or one longer than 2048 characters, still counts as an invite, but it is
    // replaced by the literal "code=" rather than being dropped.
    pendingInvite =
        payload != null && payload.length() <= 2048 ? payload : "code=";
    inviteSequence++;
  }

  private void deliverInvite() {
    // Needs the WebView to be on the site page. quote makes the payload a JS string literal, and
    // optional chaining turns the call into a no-op when the page has not defined the function.
    // The invite stays pending until the page acknowledges it.
    if (pendingInvite == null || !connectorPage()) return;
    web.evaluateJavascript(
        "window.TongpinOpenRoomInvite?.("
            + JSONObject.quote(pendingInvite)
            + ","
            + inviteSequence
            + ")",
        null);
  }

  private void openWebBundle(WebAssetUpdates.Bundle bundle) {
    selectedWeb = bundle;
    // A non-null bundle arms readiness checking, so this first load decides whether the bundle is
    // kept or rolled back.
    checkingWebReadiness = bundle != null;
    Log.i(
        WebAssetUpdates.TAG,
        "opening: " + (bundle == null ? WebAssetUpdates.BASELINE : bundle.release().revision()));
    startWebLoad();
  }

  /**
   * Returns true when it takes over error handling. It disarms the check first so it can run only
   * once, tears down the WebView, and hands the bundle back to StartupUpdates.
   */
  private boolean rollbackUnreadyWebBundle() {
    if (!checkingWebReadiness) return false;
    checkingWebReadiness = false;
    destroyBrowser();
    startupUpdates.rollback(selectedWeb);
    return true;
  }

  private void startWebLoad() {
    // The retry button and update callbacks can reach this after the activity has ended.
    if (isFinishing() || isDestroyed()) return;
    // Tears down any earlier WebView and answers or clears its pending grant, picker and media
    // binding.
    destroyBrowser();
    loading.connecting();
    BundledWebAssets assets;
    try {
      // Reading the script inside the try lets a missing asset take the same failure path as a
      // WebView that cannot be created.
      if (pageReadiness == null) pageReadiness = readAsset("page-readiness.js");
      // Held in a local variable so the client below captures exactly this instance.
      assets =
          new BundledWebAssets(getAssets(), SITE_HOST, SITE_PATH, selectedWeb);
      bundledAssets = assets;
      web = ShellUi.newBrowser(surface);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        web.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
      }
    } catch (IOException | RuntimeException error) {
      diagnostic(null, "webview-unavailable", 0);
      if (!rollbackUnreadyWebBundle()) {
        loading.failed("网页组件暂时无法启动，请重试。");
      }
      return;
    }
    // newBrowser adds the WebView to surface, so the panel is raised above it again.
    loading.bringToFront();
    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onShowFileChooser(
              WebView source,
              ValueCallback<Uri[]> callback,
              FileChooserParams params) {
            // Handles only a single exact accept type and no capture. Returning false for anything
            // else leaves the request to WebView's default behaviour.
            String[] accepted = params.getAcceptTypes();
            if (source != web
                || !resumed
                || !connectorPage()
                || filePickerInFlight
                || params.isCaptureEnabled()
                || accepted.length != 1) return false;
            boolean image =
                IMAGE_MIME.equalsIgnoreCase(accepted[0])
                    && params.getMode() == FileChooserParams.MODE_OPEN;
            boolean audio =
                AUDIO_MIME.equalsIgnoreCase(accepted[0])
                    && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            if (!image && !audio) return false;
            // The callback and mime are stored before launching, because launchFilePicker reads
            // filePickerMime.
            filePickerCallback = callback;
            filePickerMime = audio ? AUDIO_MIME : IMAGE_MIME;
            filePickerInFlight = true;
            // On API 33 and later, images first try the system photo picker; if that cannot
            // launch, the document picker is tried next.
            if (image
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && launchFilePicker(new Intent(MediaStore.ACTION_PICK_IMAGES))) {
              return true;
            }
            if (launchFilePicker(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, audio))) {
              return true;
            }
            // When no picker launches, the callback is answered with null at once, because
            // returning true makes this code responsible for it.
            filePickerInFlight = false;
            completeFilePicker(null);
            Toast.makeText(
                    MainActivity.this, "无法打开系统文件选择器。", Toast.LENGTH_SHORT)
                .show();
            return true;
          }
        });
    web.setWebViewClient(
        new TrustedWebClient() {
          @Override
          boolean trusted(Uri uri) {
            return sitePage(uri);
          }

          @Override
          public android.webkit.WebResourceResponse shouldInterceptRequest(
              WebView source, android.webkit.WebResourceRequest request) {
            // Responses served from the bundled assets skip the network; null falls through to
            // TrustedWebClient.
            var response = assets.intercept(request);
            return response != null ? response : super.shouldInterceptRequest(source, request);
          }

          @Override
          void externalLink(Uri uri) {
            // Only https links with a host are handed to a browser; all other links are ignored.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return;
            try {
              Intent browser = new Intent(Intent.ACTION_VIEW, uri);
              browser.addCategory(Intent.CATEGORY_BROWSABLE);
              startActivity(browser);
            } catch (ActivityNotFoundException noBrowser) {
              Toast.makeText(MainActivity.this, "找不到可打开链接的浏览器。", Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onPageStarted(WebView source, String url, android.graphics.Bitmap icon){
            if (source != web) return;
            // A new navigation ends the previous page's consent prompt, chooser callback and media
            // session.
            clearPending();
            completeFilePicker(null);
            clearMedia();
            // The PageLoad made by startWebLoad is reused for its first start; any later start
            // begins a fresh one. For example, page 1 is created with started false, the first
            // onPageStarted marks it started, and a second onPageStarted creates page 2.
            if (pageLoad == null || pageLoad.started) beginPage(source);
            pageLoad.started = true;
            // matchingLoad compares the URLs of later callbacks against this location.
            pageLoad.location = Uri.parse(url);
            diagnostic(pageLoad, "started", 0);
            super.onPageStarted(source, url, icon);
          }

          @Override
          void blockedDocument(WebView source) {
            if (source != web) return;
            failPage(
                pageLoad,
                "blocked",
                0,
                "网页地址异常，请重试。");
          }

          @Override
          public void onPageCommitVisible(WebView source, String url) {
            // Only a commit of the tracked URL on the site path starts probing.
            PageLoad current = matchingLoad(source, Uri.parse(url));
            if (current == null || current.done || !sitePage(current.location)) return;
            current.committed = true;
            diagnostic(current, "committed", 0);
            probePage(current);
          }

          @Override
          public void onPageFinished(WebView source, String url) {
            PageLoad current = matchingLoad(source, Uri.parse(url));
            if (current != null) diagnostic(current, "finished", 0);
          }

          @Override
          public void onReceivedError(
              WebView source,
              android.webkit.WebResourceRequest request,
              android.webkit.WebResourceError error) {
            // Errors in subresources do not fail the page.
            if (!request.isForMainFrame()) return;
            PageLoad current = matchingLoad(source, request.getUrl());
            if (current != null) {
              failPage(
                  current,
                  "network-error",
                  error.getErrorCode(),
                  "暂时无法连接同频，请检查网络后重试。");
            }
          }

          @Override
          public void onReceivedHttpError(
              WebView source,
              android.webkit.WebResourceRequest request,
              android.webkit.WebResourceResponse error) {
            if (!request.isForMainFrame()) return;
            PageLoad current = matchingLoad(source, request.getUrl());
            if (current != null) {
              failPage(
                  current,
                  "http-error",
                  error.getStatusCode(),
                  "同频服务器暂时无法响应，请重试。");
            }
          }

          @Override
          public void onReceivedSslError(
              WebView source,
              android.webkit.SslErrorHandler handler,
              android.net.http.SslError error) {
            // The superclass decides what happens to the handler; this override only fails the
            // tracked load.
            super.onReceivedSslError(source, handler, error);
            PageLoad current = matchingLoad(source, Uri.parse(error.getUrl()));
            if (current != null) {
              failPage(
                  current,
                  "tls-error",
                  error.getPrimaryError(),
                  "无法建立安全连接，请检查网络后重试。");
            }
          }

          @Override
          public boolean onRenderProcessGone(
              WebView source, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive; the WebView whose renderer died is not
            // used again, so it is destroyed.
            if (source == web) {
              diagnostic(
                  pageLoad,
                  "renderer-gone",
                  detail.didCrash() ? 1 : 0);
              if (!rollbackUnreadyWebBundle()) {
                destroyBrowser();
                loading.failed("网页组件已停止，请重试。");
              }
            }
            return true;
          }
        });
    try {
      // If installing the connector fails, that is logged and the page still loads.
      installConnector();
    } catch (RuntimeException error) {
      diagnostic(null, "connector-unavailable", 0);
    }
    // beginPage runs before loadUrl so a PageLoad already exists when the first client callbacks
    // arrive.
    beginPage(web);
    web.loadUrl(SITE_URL);
  }

  private boolean launchFilePicker(Intent intent) {
    try {
      // setType applies the stored family, either image or audio, to both picker intents.
      startActivityForResult(intent.setType(filePickerMime), FILE_PICKER_RESULT);
      return true;
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      return false;
    }
  }

  private Uri[] filePickerSelection(int resultCode, Intent data) {
    // A result that arrives after the page has navigated away is thrown away.
    if (resultCode != RESULT_OK || data == null || filePickerMime == null || !connectorPage()) {
      return null;
    }
    boolean audio = AUDIO_MIME.equals(filePickerMime);
    var clip = data.getClipData();
    // A single pick can arrive through getData with no clip data; in that case the count is 1.
    int count = clip == null ? 1 : clip.getItemCount();
    // Audio allows 1 to 32 items and images exactly one. For example, 33 audio items return null
    // for the whole selection.
    if (count < 1 || count > (audio ? 32 : 1)) return null;
    Uri[] selected = new Uri[count];
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
    for (int index = 0; index < count; index++) {
      try {
        Uri uri = clip == null ? data.getData() : clip.getItemAt(index).getUri();
        // Every item must be a content URI that this process may read and whose type is in the
        // expected family. One bad item rejects the whole selection.
        if (uri == null
            || !"content".equals(uri.getScheme())
            || checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), flags)
                != PackageManager.PERMISSION_GRANTED) {
          return null;
        }
        String mime = getContentResolver().getType(uri);
        if (mime == null || !mime.startsWith(audio ? "audio/" : "image/")) return null;
        selected[index] = uri;
      } catch (SecurityException | IllegalArgumentException rejected) {
        return null;
      }
    }
    return selected;
  }

  /**
   * State is cleared before the callback runs, so it fires at most once. A null argument tells the
   * WebView the chooser was cancelled.
   */
  private void completeFilePicker(Uri[] files) {
    ValueCallback<Uri[]> callback = filePickerCallback;
    filePickerCallback = null;
    filePickerMime = null;
    if (callback != null) callback.onReceiveValue(files);
  }

  private void installConnector() {
    // Without the listener feature, or without document-start scripts, nothing at all is
    // installed.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // If the bridge asset is missing, this stays empty and the listener, readiness call and
      // markers are still installed.
      String bridge = "";
      try {
        bridge = readAsset("netease-bridge.js");
      } catch (IOException missingAsset) {
        diagnostic(null, "connector-asset-unavailable", 0);
      }
      // Only frames from SITE_ORIGIN can post messages; onBridgeMessage still rechecks for the
      // main frame and the page.
      WebViewCompat.addWebMessageListener(
          web, "TongpinNative", Collections.singleton(SITE_ORIGIN), this::onBridgeMessage);
      // Marks the top-level site page as running inside the Android shell.
      String origin = JSONObject.quote(SITE_ORIGIN);
      // The properties are defined only on the top window at exactly /music/. defineProperty with
      // just a value makes them read-only and non-enumerable.
      String shellMarker =
          "if (window.top === window && location.origin === "
              + origin
              + " && location.pathname === '/music/') { Object.defineProperty(window, "
              + "'TongpinAndroidShell', { value: "
              + origin
              + " }); Object.defineProperty(window, 'TongpinAndroidUpdates', { value: true }); "
              + "Object.defineProperty(window, 'TongpinAndroidOfflineAudio', { value: true }); "
              + "Object.defineProperty(window, 'TongpinAndroidVersion', { value: "
              + JSONObject.quote(BuildConfig.VERSION_NAME)
              + " }); }\n";
      // The readiness call runs first with true, then the markers, then the bridge script.
      String document =
          pageReadiness
              + "(true,"
              + origin
              + ");\n"
              + shellMarker
              + bridge;
      WebViewCompat.addDocumentStartJavaScript(
          web, document, Collections.singleton(SITE_ORIGIN));
    }
  }

  /**
   * Reads the whole asset in 4 KB chunks and decodes it as UTF-8.
   */
  private String readAsset(String name) throws IOException {
    try (var input = getAssets().open(name);
        var output = new java.io.ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  /**
   * The encoded path must match exactly, so /music/join.html is not counted as the site page.
   */
  private static boolean sitePage(Uri uri) {
    return TrustedWebClient.httpsHost(uri, SITE_HOST) && SITE_PATH.equals(uri.getEncodedPath());
  }

  /**
   * Checks where the current WebView actually is, not where a load was aimed.
   */
  private boolean connectorPage() {
    return sitePage(web == null || web.getUrl() == null ? null : Uri.parse(web.getUrl()));
  }

  private void beginPage(WebView source) {
    // Cancels the previous load's timeout and probe retries.
    if (pageLoad != null) mainThread.removeCallbacksAndMessages(pageLoad);
    PageLoad current = new PageLoad(source, ++nextPageId);
    pageLoad = current;
    // Resets any immersive bar style the previous page had asked for.
    ShellUi.setPlayerBarAppearance(getWindow(), false);
    loading.connecting();
    // The WebView stays invisible and hidden from accessibility until readiness is confirmed.
    source.setVisibility(View.INVISIBLE);
    source.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    diagnostic(current, "loading", 0);
    // Fires 12 s later unless the load is done; it is tokened by the PageLoad, so a new load or a
    // finished one cancels it.
    mainThread.postAtTime(
        () -> {
          if (!currentLoad(current) || current.done) return;
          diagnostic(current, "timeout", 0);
          if (rollbackUnreadyWebBundle()) return;
          loading.waiting();
          probePage(current);
        },
        current,
        SystemClock.uptimeMillis() + LOAD_TIMEOUT_MS);
  }

  /**
   * A load is current only if it is still the tracked one and its WebView has not been replaced.
   */
  private boolean currentLoad(PageLoad current) {
    return current != null && pageLoad == current && current.view == web;
  }

  /**
   * Callbacks for a different view or URL, such as a redirect target, get null and are ignored.
   */
  private PageLoad matchingLoad(WebView source, Uri location) {
    return currentLoad(pageLoad)
            && pageLoad.view == source
            && pageLoad.location.equals(location)
        ? pageLoad
        : null;
  }

  /**
   * The values are always stored, so later probes include them; they are pushed at once only after
   * commit on the site page.
   */
  private void updateWebInsets(int top, int bottom) {
    if (top == safeTop && bottom == safeBottom) return;
    safeTop = top;
    safeBottom = bottom;
    if (pageLoad == null || !pageLoad.committed || !connectorPage()) return;
    pageLoad.view.evaluateJavascript(webInsetScript(), null);
  }

  /**
   * For example, safeTop 96 at devicePixelRatio 3 sets --tp-safe-top to 32px.
   */
  private String webInsetScript() {
    return "{const root=document.documentElement;const scale=window.devicePixelRatio||1;"
        + "root.style.setProperty('--tp-safe-top'," + safeTop + "/scale+'px');"
        + "root.style.setProperty('--tp-safe-bottom'," + safeBottom + "/scale+'px');}\n";
  }

  private void probePage(PageLoad current) {
    // Prevents overlapping probes and probing before commit, while paused or off the site page.
    if (!currentLoad(current) || current.done || !current.committed || current.probing
        || !resumed || !connectorPage()) return;
    // Drops a queued retry so that a probe triggered by a message or onResume does not run twice.
    mainThread.removeCallbacks(current.probeAgain);
    current.probing = true;
    // The inset script is prepended, so every probe also refreshes the insets.
    current.view.evaluateJavascript(
        webInsetScript() + pageReadiness + "(false," + JSONObject.quote(SITE_ORIGIN) + ")",
        state -> {
          if (!currentLoad(current) || current.done || !connectorPage()) return;
          // The result arrives JSON-encoded, so this matches a script value of the number 1.
          if ("1".equals(state)) {
            diagnostic(current, "dom-ready", 0);
            // Waits until a frame showing the current DOM is drawn before revealing the WebView.
            current.view.postVisualStateCallback(
                current.id,
                new WebView.VisualStateCallback() {
                  @Override
                  public void onComplete(long requestId) {
                    if (!currentLoad(current) || current.done || !connectorPage()) return;
                    current.done = true;
                    // Cancels the timeout and any retry for this load.
                    mainThread.removeCallbacksAndMessages(current);
                    current.view.setVisibility(View.VISIBLE);
                    current.view.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    // The first ready page confirms the selected bundle.
                    if (checkingWebReadiness) {
                      checkingWebReadiness = false;
                      startupUpdates.pageReady(selectedWeb);
                    }
                    loading.dismiss();
                    deliverInvite();
                    diagnostic(current, "ready", 0);
                  }
                });
          } else {
            // Not ready: it retries after PROBE_INTERVAL_MS, but only while resumed; otherwise
            // onResume starts probing again.
            current.probing = false;
            if (resumed) {
              mainThread.postAtTime(
                  current.probeAgain, current, SystemClock.uptimeMillis() + PROBE_INTERVAL_MS);
            }
          }
        });
  }

  /**
   * Marks the load done so later callbacks ignore it, then either rolls back the bundle or shows
   * the message with a retry.
   */
  private void failPage(PageLoad current, String phase, int code, String message) {
    if (!currentLoad(current) || current.done) return;
    current.done = true;
    mainThread.removeCallbacksAndMessages(current);
    diagnostic(current, phase, code);
    if (!rollbackUnreadyWebBundle()) loading.failed(message);
  }

  private void diagnostic(PageLoad current, String phase, int code) {
    if (diagnosticsLeft <= 0) return;
    diagnosticsLeft--;
    // Elapsed time is measured from when the PageLoad was built; loads that are not tracked log 0.
    long elapsed = current == null ? 0 : SystemClock.elapsedRealtime() - current.startedAt;
    Log.i(
        LOAD_TAG,
        "phase="
            + phase
            + " page="
            + (current == null ? 0 : current.id)
            + " elapsedMs="
            + elapsed
            + " code="
            + code);
  }

  private void onBridgeMessage(
      WebView source,
      WebMessageCompat message,
      Uri sourceOrigin,
      boolean main,
      JavaScriptReplyProxy reply) {
    // Accepts only string messages from the main frame of the current WebView while it is on the
    // site page.
    if (source != web
        || !main
        || !TrustedWebClient.httpsHost(sourceOrigin, SITE_HOST)
        || !connectorPage()
        || message.getType() != WebMessageCompat.TYPE_STRING) {
      return;
    }
    String raw = message.getData();
    // Media state and invite acknowledgements may use the full 2048 characters; every other type
    // is limited to 640 below.
    if (raw == null || raw.length() > 2048) return;
    try {
      JSONObject request = new JSONObject(raw);
      if ("TONGPIN_MEDIA_STATE".equals(request.opt("type"))) {
        // opt must return exactly Integer 1, so a version of 1.0 or "1" is rejected.
        if (Integer.valueOf(1).equals(request.opt("version"))) updateMedia(request);
        return;
      }
      if ("TONGPIN_INVITE_HANDLED".equals(request.opt("type"))) {
        // A missing or stale sequence leaves the invite pending.
        if (request.optLong("sequence", -1) != inviteSequence) return;
        pendingInvite = null;
        // Drop the handled invite from the activity's intent.
        setIntent(new Intent(this, MainActivity.class));
        return;
      }
      if (raw.length() > 640) return;
      if ("TONGPIN_EXIT".equals(request.opt("type"))) {
        // A length of 2 means only the type and version keys; any extra field rejects the message.
        if (request.length() == 2 && Integer.valueOf(1).equals(request.opt("version"))) finish();
        return;
      }
      if ("TONGPIN_APP_UPDATE_CHECK".equals(request.opt("type"))) {
        if (request.length() == 2 && Integer.valueOf(1).equals(request.opt("version"))) {
          startupUpdates.check(true);
        }
        return;
      }
      if ("TONGPIN_PAGE_READY".equals(request.opt("type"))) {
        if (request.length() == 2 && Integer.valueOf(1).equals(request.opt("version"))) {
          // Lets the page report readiness right away instead of waiting for the next retry.
          probePage(pageLoad);
        }
        return;
      }
      if ("TONGPIN_ROOM_READY".equals(request.opt("type"))) {
        if (request.length() == 2 && Integer.valueOf(1).equals(request.opt("version"))) {
          diagnostic(pageLoad, "room-ready", 0);
        }
        return;
      }
      if ("TONGPIN_SYSTEM_BARS".equals(request.opt("type"))) {
        // Three keys: type, version and immersive, where immersive must be a real Boolean.
        if (request.length() == 3 && Integer.valueOf(1).equals(request.opt("version"))) {
          Object immersive = request.opt("immersive");
          if (immersive instanceof Boolean fullscreen) {
            ShellUi.setPlayerBarAppearance(getWindow(), fullscreen);
          }
        }
        return;
      }
      if ("TONGPIN_NETEASE_OPEN_LOGIN".equals(request.opt("type"))) {
        if (request.length() == 2 && Integer.valueOf(1).equals(request.opt("version"))) {
          openProviderLogin();
        }
        return;
      }
      if ("TONGPIN_RESOLVE_NETEASE_PUBLIC_AUDIO".equals(request.opt("type"))) {
        resolveNetEasePublicAudio(request, reply);
        return;
      }
      // Every other type is treated as a grant request. Without a well-formed requestId no reply
      // is sent, because nothing could address one.
      String requestId = request.optString("requestId", null);
      if (!NetEaseGrant.isFlowId(requestId)) return;
      String flowId = request.optString("flowId", null);
      String nonce = request.optString("nonce", null);
      Object expiresObject = request.opt("expiresAt");
      long now = System.currentTimeMillis();
      // org.json returns Integer for values in int range, so only Long values count; anything else
      // becomes 0 and fails the check.
      long expiresAt =
          expiresObject instanceof Long exact ? exact : 0;
      // Exactly seven keys are needed, and expiry must fall within the next two minutes. For
      // example, now plus 150000 ms is rejected as INVALID_REQUEST.
      boolean valid =
          request.length() == 7
              && "TONGPIN_NETEASE_CONNECT".equals(request.opt("type"))
              && Integer.valueOf(1).equals(request.opt("version"))
              && NetEaseGrantActivity.KEY_ID.equals(request.opt("keyId"))
              && NetEaseGrant.isFlowId(flowId)
              && NetEaseGrant.isNonce(nonce)
              && expiresAt > now
              && expiresAt - now <= 120_000;
      if (!valid) {
        respond(reply, requestId, null, "INVALID_REQUEST");
        return;
      }
      // Only one grant at a time, counting both the prompt and the running grant activity.
      if (pending != null || grantInFlight != null) {
        respond(reply, requestId, null, "BUSY");
        return;
      }
      if (!focusedForeground()) {
        respond(reply, requestId, null, "UNAVAILABLE");
        return;
      }
      PendingGrant grant =
          new PendingGrant(requestId, flowId, nonce, expiresAt, reply);
      pending = grant;
      // Negative, confirm and cancel each route through complete or requestGrant, which ignore a
      // grant that is no longer pending.
      consent =
          new AlertDialog.Builder(this)
              .setTitle("连接网易云登录状态")
              .setMessage(
                  "确认后，同频只读取 App 内网易云官网的 MUSIC_U 登录凭据，"
                      + "并加密提交到 "
                      + SITE_HOST
                      + "，连接当前同频会话。请只连接你自己的网易云账号。")
              .setNegativeButton("取消", (dialog, button) -> complete(grant, null, "PERMISSION_DENIED"))
              .setPositiveButton("确认连接", (dialog, button) -> requestGrant(grant))
              .setOnCancelListener(dialog -> complete(grant, null, "CANCELLED"))
              .show();
      // The expiry timer uses the grant as its token, so clearPending cancels it. Example:
      // expiresAt 90 s ahead schedules EXPIRED at uptime plus 90000.
      mainThread.postAtTime(
          () -> complete(grant, null, "EXPIRED"),
          grant,
          SystemClock.uptimeMillis() + (expiresAt - now));
    } catch (JSONException ignored) {
    }
  }

  private void resolveNetEasePublicAudio(JSONObject request, JavaScriptReplyProxy reply) {
    // Without a valid requestId the request is dropped without a reply.
    if (!(request.opt("requestId") instanceof String requestId)
        || !NetEaseGrant.isFlowId(requestId)) return;
    // Captured now, so a reply that comes back after the page has changed is dropped.
    PageLoad current = pageLoad;
    if (request.length() != 4
        || !Integer.valueOf(1).equals(request.opt("version"))
        || !(request.opt("trackId") instanceof String trackId)
        || !NetEasePublicAudio.validTrackId(trackId)) {
      // A malformed request still receives an answer, with a null url.
      replyWithPublicAudio(current, reply, requestId, null);
      return;
    }
    try {
      // The pool has no queue and at most two threads, so a third concurrent request is rejected
      // and answered with null at once.
      publicAudioWorker.execute(
          () -> {
            String url = NetEasePublicAudio.resolve(trackId);
            // The resolved URL is posted back to the main thread, where the load and page checks
            // run.
            mainThread.post(() -> replyWithPublicAudio(current, reply, requestId, url));
          });
    } catch (java.util.concurrent.RejectedExecutionException busy) {
      replyWithPublicAudio(current, reply, requestId, null);
    }
  }

  private void replyWithPublicAudio(
      PageLoad current, JavaScriptReplyProxy reply, String requestId, String url) {
    // A load replaced since the request, including after onDestroy, gets no reply.
    if (!currentLoad(current) || !connectorPage()) return;
    try {
      reply.postMessage(
          new JSONObject()
              .put("type", "TONGPIN_NETEASE_PUBLIC_AUDIO_RESULT")
              .put("requestId", requestId)
              .put("url", url == null ? JSONObject.NULL : url)
              .toString());
    } catch (JSONException | IllegalStateException ignored) {
    }
  }

  private void updateMedia(JSONObject request) {
    // Status "none" forgets the state and unbinds the service.
    if ("none".equals(request.opt("status"))) {
      clearMedia();
      return;
    }
    mediaState = request;
    if (!mediaBound) {
      // bindService reports whether binding started, and only then is unbinding needed later.
      mediaBound =
          bindService(
              new Intent(this, RoomMediaService.class), mediaConnection, BIND_AUTO_CREATE);
    }
    if (roomMedia != null) roomMedia.update(request);
  }

  private void runMediaCommand(String command, long positionMs) {
    // Commands are ignored once the media state has been cleared or the page has left the site.
    if (mediaState == null || !connectorPage()) return;
    web.evaluateJavascript(
        "window.TongpinMediaCommand?.(" + JSONObject.quote(command) + "," + positionMs + ");",
        null);
  }

  /**
   * The handler is detached before the reference is dropped, so no further commands reach this
   * activity.
   */
  private void clearMedia() {
    mediaState = null;
    if (roomMedia != null) {
      roomMedia.clear();
      roomMedia.setCommandHandler(null);
      roomMedia = null;
    }
    if (mediaBound) {
      unbindService(mediaConnection);
      mediaBound = false;
    }
  }

  // Resumed, focused and not being torn down.
  private boolean focusedForeground() {
    return resumed && hasWindowFocus() && !isFinishing() && !isDestroyed();
  }

  /**
   * Update prompts wait while a login, picker, consent prompt or grant activity owns the screen.
   */
  private boolean canPresentUpdates() {
    return focusedForeground() && !loginInFlight && !filePickerInFlight && pending == null
        && grantInFlight == null;
  }

  private void openProviderLogin() {
    // Refused while another login or grant flow is running, or when the activity is not in focus.
    if (!focusedForeground() || loginInFlight || pending != null || grantInFlight != null) return;
    loginInFlight = true;
    try {
      startActivityForResult(new Intent(this, NetEaseActivity.class), LOGIN_RESULT);
    } catch (ActivityNotFoundException unavailable) {
      loginInFlight = false;
      Toast.makeText(this, "暂时无法打开网易云官网。", Toast.LENGTH_SHORT).show();
    }
  }

  private void requestGrant(PendingGrant grant) {
    // A stale confirm click is ignored; the page and the expiry are rechecked because time passes
    // while the dialog is open.
    if (pending != grant) return;
    if (!connectorPage()) {
      clearPending();
      return;
    }
    if (System.currentTimeMillis() >= grant.expiresAt()) {
      complete(grant, null, "EXPIRED");
      return;
    }
    // Set before launching, so onStop will not cancel a grant the user has already confirmed.
    grantInFlight = grant;
    Intent request =
        new Intent(this, NetEaseGrantActivity.class)
            .putExtra("flowId", grant.flowId())
            .putExtra("nonce", grant.nonce())
            .putExtra("expiresAt", grant.expiresAt());
    try {
      startActivityForResult(request, GRANT_RESULT);
    } catch (ActivityNotFoundException missing) {
      grantInFlight = null;
      complete(grant, null, "UNAVAILABLE");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (updates.onActivityResult(requestCode)) return;
    if (requestCode == FILE_PICKER_RESULT) {
      // The flag is cleared even when the callback was already answered by a page change.
      filePickerInFlight = false;
      if (filePickerCallback != null) {
        completeFilePicker(filePickerSelection(resultCode, data));
      }
      return;
    }
    if (requestCode == LOGIN_RESULT) {
      loginInFlight = false;
      if (resultCode == RESULT_OK) {
        Toast.makeText(this, "请在音乐账号中点「连接官网登录」。", Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (requestCode != GRANT_RESULT) return;
    PendingGrant grant = grantInFlight;
    grantInFlight = null;
    // A grant that has already finished, through expiry or a page change, discards this result.
    if (grant == null || pending != grant) return;
    // An envelope is read only on RESULT_OK; respond prefers it over any error code.
    String envelope = resultCode == RESULT_OK && data != null ? data.getStringExtra("envelope") : null;
    String code = data == null ? null : data.getStringExtra("code");
    // Without a code, UNAVAILABLE is reported.
    complete(grant, envelope, Objects.toString(code, "UNAVAILABLE"));
  }

  /**
   * Always clears the pending state, but replies only while the page is still there. A grant past
   * its expiry is reported as EXPIRED whatever result it was given.
   */
  private void complete(PendingGrant grant, String envelope, String errorCode) {
    if (pending != grant) return;
    clearPending();
    if (!connectorPage()) return;
    if (System.currentTimeMillis() >= grant.expiresAt()) {
      respond(grant.reply(), grant.requestId(), null, "EXPIRED");
      return;
    }
    respond(grant.reply(), grant.requestId(), envelope, errorCode);
  }

  private static void respond(
      JavaScriptReplyProxy reply, String requestId, String envelope, String errorCode) {
    // Without the listener feature no reply proxy could have been issued.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    try {
      JSONObject response = new JSONObject().put("requestId", requestId);
      // The envelope string is parsed and embedded as a JSON object rather than as a string.
      if (envelope != null) response.put("envelope", new JSONObject(envelope));
      else response.put("error", new JSONObject().put("code", errorCode));
      reply.postMessage(response.toString());
    } catch (JSONException | IllegalStateException ignored) {
    }
  }

  /**
   * Cancels the expiry timer and dismisses the prompt; grantInFlight is left untouched.
   */
  private void clearPending() {
    if (pending != null) mainThread.removeCallbacksAndMessages(pending);
    pending = null;
    if (consent != null) {
      consent.dismiss();
      consent = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set before probing, because probePage requires it.
    resumed = true;
    startupUpdates.check(false);
    if (roomMedia != null) roomMedia.refreshForeground();
    // Restarts probing that stopped while the activity was paused.
    probePage(pageLoad);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (!focused) return;
    ShellUi.hideMainNavigation(getWindow());
    if (updates != null) updates.present();
    if (startupUpdates != null) startupUpdates.present();
  }

  @Override
  protected void onPause() {
    // Cleared before super so callbacks see the paused state at once.
    resumed = false;
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A consent prompt still awaiting an answer is cancelled once the activity stops.
    if (pending != null && pending != grantInFlight) complete(pending, null, "CANCELLED");
  }

  @Override
  public void onBackPressed() {
    // Before the page is ready, or when it is off the site, back goes straight to the system.
    final PageLoad current = pageLoad;
    if (!currentLoad(current) || !current.done || !connectorPage()) {
      super.onBackPressed();
      return;
    }
    // Extra presses are ignored while one event is still being answered.
    if (current.backPending) return;
    current.backPending = true;
    // dispatchEvent returns false when the page calls preventDefault; the result arrives
    // JSON-encoded as "true" or "false".
    current.view.evaluateJavascript(
        "window.dispatchEvent(new Event('tongpin:back', { cancelable: true }))",
        unhandled -> {
          current.backPending = false;
          // "true" means the page did not cancel the back event.
          if (currentLoad(current) && resumed && connectorPage() && "true".equals(unhandled)) {
            // super here is Activity's handler, so this does not dispatch the event again.
            super.onBackPressed();
          }
        });
  }

  /**
   * Page-bound flows are answered while the WebView still exists; then timers are cancelled, the
   * view is detached and destroyed, and the asset source is closed.
   */
  private void destroyBrowser() {
    clearPending();
    completeFilePicker(null);
    clearMedia();
    if (pageLoad != null) mainThread.removeCallbacksAndMessages(pageLoad);
    pageLoad = null;
    if (web != null) {
      var parent = (android.view.ViewGroup) web.getParent();
      parent.removeView(web);
      web.destroy();
      web = null;
    }
    if (bundledAssets != null) {
      bundledAssets.close();
      bundledAssets = null;
    }
  }

  @Override
  protected void onDestroy() {
    // Interrupts resolver threads; any reply they still post is dropped, because pageLoad is null
    // by then.
    publicAudioWorker.shutdownNow();
    startupUpdates.close();
    updates.close();
    destroyBrowser();
    // A result that arrives for an old grant later is then ignored.
    grantInFlight = null;
    super.onDestroy();
  }

  /**
   * Compared by reference, both as the pending value and as a Handler token, so two grants with
   * equal fields stay distinct.
   */
  private record PendingGrant(
      String requestId,
      String flowId,
      String nonce,
      long expiresAt,
      JavaScriptReplyProxy reply) {}

  /**
   * One tracked navigation; the object itself is the Handler token for its timeout and probe
   * retries.
   */
  private final class PageLoad {
    final WebView view;
    final long id;
    final long startedAt = SystemClock.elapsedRealtime();
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel it.
     */
    final Runnable probeAgain = () -> probePage(this);

    /**
     * Starts at SITE_URL so matchingLoad can match the first load's callbacks before onPageStarted
     * sets the location.
     */
    Uri location = Uri.parse(SITE_URL);
    /**
     * Set by the first onPageStarted; a second start creates a new PageLoad.
     */
    boolean started;
    boolean committed;
    /**
     * True while a probe's evaluateJavascript result is still outstanding.
     */
    boolean probing;
    /**
     * Set once, on ready or failure; later events for this load are ignored.
     */
    boolean done;
    boolean backPending;

    PageLoad(WebView view, long id) {
      this.view = view;
      this.id = id;
    }
  }
}
