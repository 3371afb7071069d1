/*
 * Coordinates update checks for the installed app and for the downloaded web bundle, at launch and
 * afterwards. A check starts up to three worker tasks: local bundle inspection (startup only), the
 * web manifest and the APK manifest. Their results are posted onto the UI thread into one Check,
 * which finishes when all tasks have reported or when a timeout fires, whichever comes first.
 * finishCheck filters the releases and either opens the page or queues an Offer for present.
 * Accepting a web offer downloads it, then either stages it or starts it as a trial before the
 * page opens. The owner later calls pageReady to commit the trial or rollback to restore an older
 * bundle. All fields are touched only on the UI thread, and close must be the last call.
 */
package xyz.telsalio.tongpin;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class StartupUpdates {
    private static final long STARTUP_TIMEOUT_MS = 2_500;
    private static final long MANUAL_TIMEOUT_MS = 5_000;
    private static final long CHECK_INTERVAL_MS = 6L * 60 * 60 * 1_000;
    private static final long RETRY_INTERVAL_MS = 5L * 60 * 1_000;

    private final MainActivity activity;
    private final LoadingPanel loading;
    private final Handler main;
    private final BooleanSupplier canPresent;
    private final Consumer<WebAssetUpdates.Bundle> openPage;
    private final AppUpdates apkUpdates;
    private final WebAssetUpdates webUpdates;
    /**
     * Three threads let the three check tasks run at the same time. Downloads, trials and commits
     * share the same pool.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);

    private boolean started;
    /**
     * Stays true until finishLaunch opens the first page. Until then, check() refuses to begin
     * another check.
     */
    private boolean launching = true;
    private boolean closed;
    /**
     * Compared by identity, so results or a timeout belonging to a replaced Check are ignored.
     */
    private Check check;
    /**
     * Time on the elapsedRealtime clock before which automatic checks are skipped.
     */
    private long nextCheckAt;
    private WebAssetUpdates.Bundle active;
    /**
     * A bundle that has been downloaded but not yet opened. The next launch applies it through
     * openStagedOrActive.
     */
    private WebAssetUpdates.Bundle staged;
    /**
     * A bundle opened as a trial and not yet committed. close abandons it if it is still set.
     */
    private WebAssetUpdates.Bundle trial;
    private Offer offer;
    private AlertDialog dialog;
    private boolean working;
    /**
     * The last APK code and web revision that were offered. Automatic checks drop releases at or
     * below these, so one that was declined is not offered again until a manual check.
     */
    private int offeredApk;
    private int offeredWeb;

    StartupUpdates(
            MainActivity activity,
            LoadingPanel loading,
            Handler main,
            BooleanSupplier canPresent,
            Consumer<WebAssetUpdates.Bundle> openPage,
            AppUpdates apkUpdates) {
        this.activity = activity;
        this.loading = loading;
        this.main = main;
        this.canPresent = canPresent;
        this.openPage = openPage;
        this.apkUpdates = apkUpdates;
        this.webUpdates = new WebAssetUpdates(activity);
    }

    void start() {
        // The started flag makes start run only once. Later checks go through check().
        if (closed || started) return;
        started = true;
        loading.updating("正在检查更新…");
        beginCheck(true, false);
    }

    void check(boolean manual) {
        // Manual checks need canPresent, because their only outcome is a toast or dialog.
        if (closed || !started || (manual && !canPresent.getAsBoolean())) return;
        if (launching || check != null || offer != null || dialog != null
                || working || apkUpdates.busy()) {
            if (manual) toast("正在处理更新，请稍候。");
            return;
        }
        if (!manual && SystemClock.elapsedRealtime() < nextCheckAt) return;
        if (manual) toast("正在检查更新…");
        beginCheck(false, manual);
    }

    private void beginCheck(boolean startup, boolean manual) {
        Check current = new Check(startup, manual);
        check = current;
        // The Check is the message token, so removeCallbacksAndMessages(current) cancels only this
        // timeout. The timeout is 2.5s at startup and 5s otherwise; it finishes the check with
        // whatever has arrived, and missing results count as null.
        main.postAtTime(() -> finishCheck(current), current,
                SystemClock.uptimeMillis()
                        + (startup ? STARTUP_TIMEOUT_MS : MANUAL_TIMEOUT_MS));

        if (startup) {
            worker.execute(() -> {
                WebAssetUpdates.Boot result = null;
                try {
                    result = webUpdates.inspect();
                } catch (Exception error) {
                    logFailure("local", error);
                }
                WebAssetUpdates.Boot local = result;
                activity.runOnUiThread(() -> {
                    current.local = local;
                    current.localDone = true;
                    finishIfComplete(current);
                });
            });
        } else {
            // Only the startup check inspects local bundles, so later checks mark that part done
            // at once.
            current.localDone = true;
        }

        worker.execute(() -> {
            WebAssetUpdates.Release result = null;
            // If floor() throws, the default BASELINE is kept and the release stays null. On the
            // startup path this value goes unused, because finishCheck takes the floor from the
            // local inspection instead.
            int floor = WebAssetUpdates.BASELINE;
            try {
                if (!startup) floor = webUpdates.floor();
                result = webUpdates.check();
            } catch (Exception error) {
                logFailure("manifest", error);
            }
            WebAssetUpdates.Release release = result;
            int webFloor = floor;
            activity.runOnUiThread(() -> {
                current.webFloor = webFloor;
                current.web = release;
                current.webDone = true;
                finishIfComplete(current);
            });
        });

        if (AppUpdates.ENABLED) {
            worker.execute(() -> {
                AppUpdates.Release result = null;
                try {
                    result = apkUpdates.readRelease();
                } catch (Exception error) {
                    logFailure("apk-manifest", error);
                }
                AppUpdates.Release release = result;
                activity.runOnUiThread(() -> {
                    current.apk = release;
                    current.apkDone = true;
                    finishIfComplete(current);
                });
            });
        }
    }

    private void finishIfComplete(Check current) {
        if (current.localDone && current.webDone && current.apkDone) finishCheck(current);
    }

    private void finishCheck(Check current) {
        // Drops a second finish, such as the timeout firing after all three results have arrived,
        // or results from a Check that has been replaced.
        if (closed || check != current) return;
        main.removeCallbacksAndMessages(current);
        check = null;

        // If either manifest answered, the next automatic check waits 6 hours. If neither did, it
        // retries after 5 minutes.
        boolean remoteDecisionComplete = current.apk != null || current.web != null;
        nextCheckAt = SystemClock.elapsedRealtime()
                + (remoteDecisionComplete ? CHECK_INTERVAL_MS : RETRY_INTERVAL_MS);
        if (current.startup && current.local != null) {
            active = current.local.active();
            staged = current.local.pending();
        }

        AppUpdates.Release apk = current.apk;
        WebAssetUpdates.Release web = current.web;
        if (apk != null && apk.code() <= BuildConfig.VERSION_CODE) {
            Log.i("TongpinUpdate", "up-to-date: " + BuildConfig.VERSION_CODE);
        }
        if (web != null) {
            Log.i(WebAssetUpdates.TAG, "manifest-verified: " + web.revision());
        }
        int floor;
        if (current.startup) {
            // If the local inspection failed at startup, the floor is MAX_VALUE, so no web release
            // can pass the filter below.
            floor = current.local == null
                    ? Integer.MAX_VALUE
                    : current.local.floor();
        } else {
            floor = current.webFloor;
        }
        if (apk != null && (apk.code() <= BuildConfig.VERSION_CODE
                || apk.minSdk() > Build.VERSION.SDK_INT
                || (!current.manual && apk.code() <= offeredApk))) {
            apk = null;
        }
        if (web != null && (web.revision() <= floor
                || (!current.manual && web.revision() <= offeredWeb))) {
            web = null;
        }

        // With nothing to offer, startup opens the page straight away. A manual check reports a
        // staged bundle, being up to date, or a failed check.
        if (apk == null && web == null) {
            if (current.startup) openStagedOrActive();
            else if (current.manual) {
                if (staged != null) toast("网页更新将于下次打开同频时生效。");
                else toast(remoteDecisionComplete
                        ? "当前已是最新版本。" : "暂时无法检查更新，请稍后重试。");
            }
            return;
        }

        // The offer is kept until present can show it. The owner may call present again later,
        // once canPresent becomes true or the APK download is no longer busy.
        offer = new Offer(apk, web, current.startup);
        present();
    }

    void present() {
        if (closed || offer == null || dialog != null
                || !canPresent.getAsBoolean() || apkUpdates.busy()) return;
        Offer current = offer;
        offer = null;
        // When both releases qualify, the web release is shown and the APK release is dropped from
        // this offer. offeredApk is not updated, so a later check can still offer the APK.
        boolean apkOffer = current.apk() != null && current.web() == null;
        String notes = apkOffer ? current.apk().notes() : current.web().notes();
        String version = apkOffer
                ? current.apk().version() : current.web().version();
        if (apkOffer) offeredApk = current.apk().code();
        else offeredWeb = current.web().revision();

        String message = apkOffer
                ? "当前版本 " + BuildConfig.VERSION_NAME
                : (current.startup() ? "下载完成后将打开新版网页。" : "下载完成后，下次打开同频时生效。");
        if (!notes.isBlank()) message += "\n\n" + notes;
        AlertDialog prompt = new AlertDialog.Builder(activity)
                .setTitle((apkOffer ? "同频 " : "同频网页 ") + version + " 可更新")
                .setMessage(message)
                .setNegativeButton("稍后", null)
                .setPositiveButton(apkOffer ? "下载并安装" : "更新网页", (ignored, button) -> {
                    dismissDialog();
                    if (apkOffer) {
                        // At startup the page opens before the APK download is requested, so the
                        // launch does not wait on the installer.
                        if (current.startup()) finishLaunch(active);
                        apkUpdates.requestDownload(current.apk());
                    } else {
                        download(current.web(), current.startup());
                    }
                })
                .create();
        show(prompt);
        // Clicking the positive button calls dismissDialog, which clears dialog first, so this
        // listener skips openStagedOrActive and the download or finishLaunch takes over. Clicking
        // "稍后" or cancelling reaches openStagedOrActive for a startup offer.
        prompt.setOnDismissListener(ignored -> {
            if (dialog != prompt) return;
            dialog = null;
            if (current.startup()) openStagedOrActive();
        });
    }

    private void openStagedOrActive() {
        if (staged == null) finishLaunch(active);
        else applyBeforeOpen(staged);
    }

    /**
     * working blocks new checks until the result arrives. Outside startup, the progress dialog
     * cannot be cancelled and is stored in dialog so it is dismissed when the download finishes.
     */
    private void download(WebAssetUpdates.Release release, boolean startup) {
        working = true;
        if (startup) loading.updating("正在下载并校验网页更新…");
        else show(new AlertDialog.Builder(activity)
                .setTitle("正在更新同频网页")
                .setMessage("下载并校验后会在下次打开同频时生效。")
                .setCancelable(false)
                .create());
        worker.execute(() -> {
            WebAssetUpdates.Bundle result = null;
            try {
                result = webUpdates.download(release);
            } catch (Exception error) {
                logFailure("download", error);
            }
            WebAssetUpdates.Bundle downloaded = result;
            activity.runOnUiThread(() -> {
                if (closed) return;
                working = false;
                dismissDialog();
                if (downloaded == null) toast("网页更新失败，已保留当前版本。");
                else if (!startup) {
                    staged = downloaded;
                    toast("网页已更新，下次打开同频时生效。");
                }
                if (startup) {
                    if (downloaded == null) finishLaunch(active);
                    else applyBeforeOpen(downloaded);
                }
            });
        });
    }

    /**
     * beginTrial runs off the UI thread. If it fails, the active bundle is opened instead, and
     * staged is kept for the next launch.
     */
    private void applyBeforeOpen(WebAssetUpdates.Bundle bundle) {
        loading.updating("正在打开新版网页…");
        worker.execute(() -> {
            WebAssetUpdates.Bundle result = null;
            try {
                result = webUpdates.beginTrial(bundle);
            } catch (Exception error) {
                logFailure("trial", error);
            }
            WebAssetUpdates.Bundle verified = result;
            activity.runOnUiThread(() -> {
                if (closed) {
                    // After close the trial is abandoned instead of opened. verified may be null
                    // here.
                    webUpdates.abandon(verified);
                    return;
                }
                trial = verified;
                if (verified != null) staged = null;
                finishLaunch(verified == null ? active : verified);
            });
        });
    }

    private void finishLaunch(WebAssetUpdates.Bundle bundle) {
        // The launching flag makes the first page open exactly once, even if several paths reach
        // this method.
        if (closed || !launching) return;
        launching = false;
        openPage.accept(bundle);
    }

    void pageReady(WebAssetUpdates.Bundle opened) {
        // Only bundles whose trial() is not null are committed. Clearing trial first means close
        // will no longer abandon this bundle.
        if (closed || opened == null || opened.trial() == null) return;
        trial = null;
        worker.execute(() -> {
            try {
                webUpdates.ready(opened);
            } catch (Exception error) {
                webUpdates.abandon(opened);
                logFailure("commit", error);
            }
        });
    }

    /**
     * Restores through WebAssetUpdates off the UI thread, then opens whatever it returns. On
     * failure that result is null and is passed to openPage as it is.
     */
    void rollback(WebAssetUpdates.Bundle failed) {
        if (closed) return;
        loading.updating("正在恢复上一个可用网页…");
        working = true;
        worker.execute(() -> {
            WebAssetUpdates.Bundle result = null;
            try {
                result = webUpdates.rollback(failed);
            } catch (Exception error) {
                webUpdates.abandon(failed);
                logFailure("rollback", error);
            }
            WebAssetUpdates.Bundle restored = result;
            activity.runOnUiThread(() -> {
                if (closed) return;
                trial = null;
                working = false;
                toast("新版网页未能启动，已切换到可用版本。");
                openPage.accept(restored);
            });
        });
    }

    private void show(AlertDialog next) {
        // The field is set before show, so the dismiss listener's identity check in present sees
        // this dialog as current.
        dialog = next;
        if (next.getWindow() != null) {
            next.getWindow().setWindowAnimations(R.style.UpdateDialogAnimation);
        }
        next.show();
    }

    private void dismissDialog() {
        AlertDialog previous = dialog;
        // The field is cleared before dismiss, so any dismiss listener finds dialog different from
        // its own prompt and does nothing.
        dialog = null;
        if (previous != null) previous.dismiss();
    }

    private static void logFailure(String stage, Exception error) {
        // Only the exception's class name is logged, not its message.
        Log.i(WebAssetUpdates.TAG, stage + "-failed: "
                + error.getClass().getSimpleName());
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    void close() {
        // Set first, so UI-thread callbacks still pending see closed and return.
        closed = true;
        if (check != null) main.removeCallbacksAndMessages(check);
        dismissDialog();
        WebAssetUpdates.Bundle unfinished = trial;
        // The abandon task is queued before shutdown, and an ExecutorService still runs tasks that
        // were already queued when it shuts down.
        if (unfinished != null) worker.execute(() -> webUpdates.abandon(unfinished));
        worker.shutdown();
    }

    /**
     * One pending offer. At most one of the releases is shown, and startup decides what happens
     * after the dialog.
     */
    private record Offer(
            AppUpdates.Release apk,
            WebAssetUpdates.Release web,
            boolean startup) {
    }

    private static final class Check {
        final boolean startup;
        final boolean manual;
        boolean localDone;
        boolean webDone;
        /**
         * When APK updates are disabled no APK task starts, so this part counts as already done.
         */
        boolean apkDone = !AppUpdates.ENABLED;
        int webFloor = WebAssetUpdates.BASELINE;
        WebAssetUpdates.Boot local;
        WebAssetUpdates.Release web;
        AppUpdates.Release apk;

        Check(boolean startup, boolean manual) {
            this.startup = startup;
            this.manual = manual;
        }
    }
}
