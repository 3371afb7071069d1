/*
 * Checks a JSON manifest on the site for a newer build, downloads that APK on one background
 * thread, verifies it and opens the system package installer. readRelease turns the manifest into
 * a Release. requestDownload either starts the download or first sends the user to the
 * install-permission settings screen, whose result returns through onActivityResult. The worker
 * runs download and posts finishDownload back to the UI thread, so the state fields are only
 * changed there. present is the one place that resumes deferred steps, and it acts only when the
 * activity is focused and nothing else is in flight; close ends the whole flow.
 */
package xyz.telsalio.tongpin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    static final boolean ENABLED = BuildConfig.SITE_HOST.equals(BuildConfig.SITE_HOST);

    /**
     * Both the manifest name and the manifest's apk value are appended to this base in connect, so
     * both are fetched from the same directory.
     */
    private static final String DOWNLOADS = BuildConfig.SITE_ORIGIN + "/music/downloads/";
    static final Pattern VERSION_NAME = Pattern.compile(
            "[0-9]{1,5}(?:\\.[0-9]{1,5}){2,3}");
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String TAG = "TongpinUpdate";
    private static final String CACHE_DIRECTORY = "app-updates";
    /**
     * 64 MiB is 67,108,864 bytes. This is the upper bound for the manifest's size, so it also caps
     * how much download can copy.
     */
    private static final int MAX_APK_BYTES = 64 * 1024 * 1024;
    /**
     * This is a wall-clock budget for the whole APK body, checked between reads in transfer. It is
     * separate from the per-read socket timeout.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 120_000L;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int INSTALL_PERMISSION_RESULT = 4;

    private final MainActivity activity;
    /**
     * A single thread means at most one download runs at a time. close interrupts it through
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BooleanSupplier focusedForeground;

    /**
     * The dialog shown last by show. Its dismiss listener clears this field again.
     */
    private AlertDialog dialog;
    private Future<?> work;
    /**
     * Incremented when a download starts and again when one is cancelled. finishDownload drops any
     * result whose attempt number no longer matches and deletes that result's file.
     */
    private int downloadAttempt;
    private boolean closed;
    /**
     * Holds the release while the settings screen is open, so onActivityResult can pick it back
     * up.
     */
    private Release awaitingPermission;
    /**
     * Holds a release that has permission and waits for present to start its download.
     */
    private Release pendingDownload;
    /**
     * Holds a verified file that waits for present to open the installer.
     */
    private File readyApk;

    AppUpdates(MainActivity activity, BooleanSupplier focusedForeground) {
        this.activity = activity; this.focusedForeground = focusedForeground;
    }

    /**
     * Returns true while any step is running or deferred, including while a dialog is on screen.
     */
    boolean busy() {
        return work != null || dialog != null || awaitingPermission != null
                || pendingDownload != null || readyApk != null;
    }

    /**
     * Dialogs, the installer and the permission handoff all need a focused foreground activity,
     * which is why the checks below come first.
     */
    void present() {
        // Dialog, installer and permission handoffs all require a focused activity in the foreground.
        if (closed || !focusedForeground.getAsBoolean() || work != null || dialog != null
                || awaitingPermission != null) return;
        // A ready APK takes priority and returns early. A pending download then waits for a later
        // call. Each slot is cleared before acting on it, so the same step is not repeated.
        if (readyApk != null) {
            File ready = readyApk;
            readyApk = null;
            openInstaller(ready);
            return;
        }
        if (pendingDownload != null) {
            Release release = pendingDownload;
            pendingDownload = null;
            startDownload(release);
        }
    }

    /**
     * Any open dialog is dismissed first. If install permission is already granted, the download
     * starts at once; otherwise a prompt is shown whose positive button opens the settings screen.
     */
    void requestDownload(Release release) {
        dismissDialog();
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            startDownload(release);
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle("允许同频安装更新")
                .setMessage("首次更新需要在系统设置中允许同频安装应用。开启后返回同频，继续下载。")
                .setNegativeButton("取消", null)
                .setPositiveButton("前往设置", (prompt, choice) -> {
                    // Stored before the settings screen is launched. The catch clears it again so
                    // that busy() does not stay true when that screen can't be opened.
                    awaitingPermission = release;
                    // The package URI points the settings screen at this app's own entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    try { activity.startActivityForResult(intent, INSTALL_PERMISSION_RESULT); }
                    catch (ActivityNotFoundException | SecurityException ignored) {
                        awaitingPermission = null; toast("无法打开安装权限设置。可从同频网页下载安装包。");
                    }
                }));
    }

    /**
     * Returns true only for this class's request code, so the caller can stop handling it.
     * Permission is checked again because the user may return without enabling it. present then
     * decides when the download actually starts.
     */
    boolean onActivityResult(int requestCode) {
        if (requestCode != INSTALL_PERMISSION_RESULT) return false;
        Release release = awaitingPermission;
        awaitingPermission = null;
        if (release != null && activity.getPackageManager().canRequestPackageInstalls())
            pendingDownload = release;
        present();
        return true;
    }

    private void startDownload(Release release) {
        // The attempt number is captured here, so the result can later be matched against
        // downloadAttempt.
        int attempt = ++downloadAttempt;
        show(new AlertDialog.Builder(activity)
                .setTitle("正在下载同频 " + release.version())
                .setMessage("校验通过后会打开系统安装界面。")
                .setCancelable(false)
                .setNegativeButton("取消", (prompt, choice) -> { ++downloadAttempt;
                    if (work != null) work.cancel(true); work = null; }));
        work = worker.submit(() -> {
            File apk = null;
            // Any failure leaves apk null. Interrupt-caused failures, which come from cancel or
            // close, are not logged.
            try { apk = download(release); }
            catch (Exception error) { if (!Thread.currentThread().isInterrupted()) Log.i(TAG, "download-failed: " + error.getClass().getSimpleName()); }
            File ready = apk;
            // A result is always posted back, even a failed one, so the UI-side state is always
            // settled.
            activity.runOnUiThread(() -> finishDownload(attempt, ready));
        });
    }

    private void finishDownload(int attempt, File apk) {
        // A result that is stale or arrives after close is thrown away, and its file is deleted.
        if (closed || attempt != downloadAttempt) { if (apk != null) apk.delete(); return; }
        work = null; readyApk = apk; dismissDialog();
        if (apk == null) toast("更新下载或校验失败，请重新检查更新。");
        else present();
    }

    private void openInstaller(File apk) {
        PackageManager packages = activity.getPackageManager();
        // Permission is checked again because it may have been revoked since the download started.
        if (!packages.canRequestPackageInstalls()) {
            toast("请允许同频安装应用后重新检查更新。");
            return;
        }
        // Builds a content URI through the FileProvider under the authority made from the package
        // name plus ".updates", and grants the installer read access to it.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".updates", apk);
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only system activities that handle the APK type are considered. The first one is set as
        // an explicit component, and any launch failure falls through to the toast.
        List<ResolveInfo> installers = packages.queryIntentActivities(install,
                PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY);
        if (!installers.isEmpty()) {
            ActivityInfo packageInstaller = installers.get(0).activityInfo;
            install.setComponent(new ComponentName(
                    packageInstaller.packageName, packageInstaller.name));
            try {
                activity.startActivity(install);
                Log.i(TAG, "installer-opened");
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Log.i(TAG, "installer-unavailable");
            }
        }
        toast("系统安装器无法打开。可从同频网页下载安装包。");
    }

    /**
     * Fetches and validates the manifest, throwing on any deviation. The body is capped at 16 KiB
     * and at 5 seconds overall, on top of 2.3-second connect and read timeouts. schema must be the
     * Integer 1, and packageName and siteHost must match this app and build.
     */
    Release readRelease() throws Exception {
        HttpsURLConnection connection = connect("android-update.json", 2300, 2300);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            transfer(input, output, 16 * 1024, null,
                    SystemClock.elapsedRealtime() + 5_000L);
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            if (!Integer.valueOf(1).equals(json.get("schema"))
                    || !activity.getPackageName().equals(json.get("packageName"))
                    || !BuildConfig.SITE_HOST.equals(json.get("siteHost")))
                throw new IOException("Invalid update manifest");
            // Each field is read only after the previous one passed its check.
            Object versionCode = json.get("versionCode");
            // The cast is made only after the instanceof check, so a non-integer value throws
            // IOException rather than ClassCastException.
            if (!(versionCode instanceof Integer) || (Integer) versionCode < 1)
                throw new IOException("Invalid update manifest");
            Object minimumSdk = json.get("minSdk");
            // minSdk must be between 1 and 1000. verifyArchive later compares it with the
            // archive's own value.
            if (!(minimumSdk instanceof Integer) || (Integer) minimumSdk < 1
                    || (Integer) minimumSdk > 1000)
                throw new IOException("Invalid update manifest");
            Object byteCount = json.get("size");
            if (!(byteCount instanceof Integer) || (Integer) byteCount < 1
                    || (Integer) byteCount > MAX_APK_BYTES)
                throw new IOException("Invalid update manifest");
            Object name = json.get("versionName");
            if (!(name instanceof String) || !VERSION_NAME.matcher((String) name).matches())
                throw new IOException("Invalid update manifest");
            Object digest = json.get("sha256");
            if (!(digest instanceof String) || !((String) digest).matches("[0-9a-f]{64}"))
                throw new IOException("Invalid update manifest");
            // The file name must be derived from the other fields. For example, versionCode 60
            // with a digest starting "0123456789abcdef" must give
            // "Tongpin-Android-60-0123456789abcdef.apk", so the manifest cannot name any other
            // path.
            Object fileName = json.get("apk");
            if (!(fileName instanceof String) || !((String) fileName).equals(
                        "Tongpin-Android-" + versionCode + "-"
                                + ((String) digest).substring(0, 16) + ".apk"))
                throw new IOException("Invalid update manifest");
            Object summary = json.get("notes");
            // notes may be empty but must not exceed 600 characters.
            if (!(summary instanceof String) || ((String) summary).length() > 600)
                throw new IOException("Invalid update manifest");
            return new Release((Integer) versionCode, (String) name, (Integer) minimumSdk,
                    (String) fileName, (Integer) byteCount, (String) digest, (String) summary);
        } finally { connection.disconnect(); }
    }

    private File download(Release release) throws Exception {
        File directory = new File(activity.getCacheDir(), CACHE_DIRECTORY);
        // mkdirs returns false when the directory already exists, so isDirectory is checked before
        // failing.
        if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("Missing update cache");
        // Files named "update-" that are more than a day old (86,400,000 ms) are pruned, which
        // clears leftovers from earlier runs.
        File[] stale = directory.listFiles(file -> file.getName().startsWith("update-")
                && file.lastModified() < System.currentTimeMillis() - 86_400_000L);
        if (stale != null) for (File file : stale) file.delete();
        File apk = File.createTempFile("update-", ".apk", directory);
        // The finally block deletes the temporary file unless every check below passed.
        boolean ready = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpsURLConnection connection = connect(release.apk(), 8000, 10000);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                long declared = connection.getContentLengthLong();
                // A Content-Length of -1 means the length is unknown and is accepted. Any other
                // value must equal the manifest size.
                if (declared != -1L && declared != release.bytes())
                    throw new IOException("Invalid download size");
                // Passing the manifest size as the maximum makes an oversized body abort, and the
                // equality check catches a short one.
                int copied = transfer(input, output, release.bytes(), digest,
                        SystemClock.elapsedRealtime() + DOWNLOAD_TIMEOUT_MS);
                if (copied != release.bytes()) throw new IOException("Incomplete APK");
            } finally { connection.disconnect(); }
            byte[] expected = new byte[32];
            // Two hex characters give one byte, so 64 characters give 32 bytes. For example, "a7"
            // parses to 167, which becomes the byte -89.
            for (int index = 0; index < expected.length; index++) expected[index] =
                    (byte) Integer.parseInt(release.sha256().substring(index * 2, index * 2 + 2), 16);
            if (!MessageDigest.isEqual(digest.digest(), expected)) throw new IOException("APK checksum mismatch");
            verifyArchive(apk, release);
            ready = true;
            Log.i(TAG, "apk-verified: " + release.code());
            return apk;
        } finally { if (!ready) apk.delete(); }
    }

    /**
     * The archive must be the same package and strictly newer than the installed version. Its
     * version code, version name and minSdk must match the manifest. Its signer array must equal
     * the installed one, element by element and in the same order.
     */
    private void verifyArchive(File apk, Release release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] installedSigners = installed.signingInfo == null ? null :
                installed.signingInfo.getApkContentsSigners();
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || archive.getLongVersionCode() != release.code()
                || !release.version().equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != release.minSdk()
                || installedSigners == null || installedSigners.length == 0
                    || archive.signingInfo == null
                    || !Arrays.equals(installedSigners,
                        archive.signingInfo.getApkContentsSigners()))
            throw new IOException("Incompatible or unsigned APK");
    }

    /**
     * Redirects are disabled, so a 3xx response fails the 200 check instead of being followed.
     * Identity encoding keeps Content-Length equal to the raw byte count. The connection is
     * returned only on 200 and must then be disconnected by the caller.
     */
    private static HttpsURLConnection connect(String file, int connectTimeout, int readTimeout)
            throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(DOWNLOADS + file).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        try { if (connection.getResponseCode() != 200) throw new IOException("Update download unavailable"); }
        catch (IOException failure) { connection.disconnect(); throw failure; }
        return connection;
    }

    /**
     * total is checked before the chunk is written, so data past the maximum is never written. For
     * example, with a maximum of 16384, reads of 16384 and then 1 byte throw on the second read.
     * The deadline is checked only between reads, so a blocked read waits up to the socket
     * timeout. digest may be null.
     */
    private static int transfer(InputStream input, OutputStream output, int maximum,
            MessageDigest digest, long deadline) throws IOException {
        byte[] buffer = new byte[16 * 1024]; int read, total = 0;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximum || Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() > deadline) throw new IOException("Update transfer stopped");
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
        return total;
    }

    private void show(AlertDialog.Builder builder) {
        AlertDialog shown = builder.create();
        dialog = shown;
        // The field is cleared only if it still refers to this dialog. Otherwise, dismissing an
        // older dialog after a newer one appears would lose the reference to the newer one.
        shown.setOnDismissListener(ignored -> { if (dialog == shown) dialog = null; });
        if (shown.getWindow() != null)
            shown.getWindow().setWindowAnimations(R.style.UpdateDialogAnimation);
        shown.show();
    }

    private void dismissDialog() { if (dialog != null) dialog.dismiss(); dialog = null; }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    void close() {
        // The closed flag makes any later finishDownload delete its file. shutdownNow interrupts
        // the running download.
        closed = true; worker.shutdownNow(); dismissDialog();
        if (readyApk != null) readyApk.delete();
    }

    /**
     * Immutable manifest values. equals and hashCode cover all seven fields.
     */
    static final class Release {
        private final int code;
        private final String version;
        private final int minSdk;
        private final String apk;
        private final int bytes;
        private final String sha256;
        private final String notes;

        Release(int code, String version, int minSdk, String apk, int bytes,
                String sha256, String notes) {
            this.code = code; this.version = version; this.minSdk = minSdk;
            this.apk = apk; this.bytes = bytes; this.sha256 = sha256; this.notes = notes;
        }

        public int code() { return code; }
        public String version() { return version; }
        public int minSdk() { return minSdk; }
        public String apk() { return apk; }
        public int bytes() { return bytes; }
        public String sha256() { return sha256; }
        public String notes() { return notes; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Release)) return false;
            Release other = (Release) o;
            return code == other.code && minSdk == other.minSdk && bytes == other.bytes
                    && Objects.equals(version, other.version) && Objects.equals(apk, other.apk)
                    && Objects.equals(sha256, other.sha256) && Objects.equals(notes, other.notes);
        }

        @Override
        public int hashCode() {
            return ReleaseHash.combine(code, minSdk, bytes, version, apk, sha256, notes);
        }

        @Override
        public String toString() {
            return ReleaseToString.format(new Object[]{code, version, minSdk, apk, bytes, sha256, notes},
                    Release.class, "code;version;minSdk;apk;bytes;sha256;notes");
        }
    }
}
