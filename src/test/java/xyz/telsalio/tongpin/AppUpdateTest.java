/*
 * Drives the app-update paths under Robolectric: StandInHosts publishes an APK or a web bundle,
 * MainActivity launches, and each test answers the offer dialogs and checks what the app starts or
 * shows. The @Before method gives the device what the update path reads from it: the installed
 * package carries the "update" certificate from target/test.p12, and a system installer activity
 * accepts VIEW intents for APK content URIs. Dialogs are read as ShadowAlertDialog's latest one,
 * so a test waits for the expected title before it clicks. @After clears what the hosts published,
 * so an update never reaches the next test.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.DialogInterface;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import xyz.telsalio.tongpin.stubs.StandInHosts;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * The install intent must resolve to this component; the first test asserts it as the intent's
     * component.
     */
    private static final ComponentName INSTALLER =
            new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    private StandInHosts hosts;
    private ShadowPackageManager device;

    /** The device's part: this app signed with the test key, and the system installer. */
    @Before
    public void device() throws Exception {
        hosts = StandInHosts.get();
        device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The keystore file and its "android" password must be ready before the tests run; loading
        // fails without them.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/test.p12")) {
            keys.load(input, "android".toCharArray());
        }
        Signature signer = new Signature(keys.getCertificate("update").getEncoded());
        SigningInfo installed = new SigningInfo();
        shadowOf(installed).setSignatures(new Signature[]{signer});
        // Replaces the signing info of the app's own package, so the installed signer is the
        // "update" certificate.
        device.getInternalMutablePackageInfo("xyz.telsalio.tongpin").signingInfo = installed;
        PackageInfo installer = new PackageInfo();
        installer.packageName = INSTALLER.getPackageName();
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.packageName = INSTALLER.getPackageName();
        // Marked as a system app, together with the filter below, so the installer is a system
        // activity that matches the app's install intent.
        installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        device.installPackage(installer);
        device.addActivityIfNotPresent(INSTALLER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_MIME);
        // VIEW plus DEFAULT, the content scheme and the APK MIME type match the intent checked at
        // the end of the first test.
        device.addIntentFilterForActivity(INSTALLER, filter);
    }

    @After
    public void unpublish() {
        hosts.clear();
    }

    /**
     * Polls until the latest dialog is showing, then fails if its title differs, for example when
     * an earlier dialog is still the latest.
     */
    private static AlertDialog offer(String title) {
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void newerApkIsDownloadedVerifiedAndHandedToTheSystemInstaller() throws Exception {
        // The dialog text shows the installed version 1.4.0 and the offer 1.5.0, so this APK
        // counts as newer.
        hosts.publishApk(Path.of("target/update.apk"), "修复了已知问题。");
        device.setCanRequestPackageInstalls(true);
        MainActivity activity = Screen.launch(Screen.launcher()).get();
        AlertDialog offer = offer("同频 1.5.0 可更新");
        // The message is "当前版本 " plus the current version, a blank line, then the release notes
        // passed to publishApk.
        assertEquals("当前版本 1.4.0\n\n修复了已知问题。", shadowOf(offer).getMessage().toString());
        assertEquals("下载并安装", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda keep the intent it polled.
        Intent[] install = new Intent[1];
        Screen.await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(APK_MIME, install[0].getType());
        assertEquals(INSTALLER, install[0].getComponent());
        assertEquals("xyz.telsalio.tongpin.updates", install[0].getData().getAuthority());
        // The content URI points into the app's provider, and its last segment names the file
        // under cacheDir/app-updates that was verified.
        assertTrue(install[0].getData().getPath().startsWith("/app-updates/update-"));
        Path verified = activity.getCacheDir().toPath().resolve("app-updates")
                .resolve(install[0].getData().getLastPathSegment());
        // The file handed to the installer must hold exactly the published APK's bytes.
        assertArrayEquals(Files.readAllBytes(Path.of("target/update.apk")), Files.readAllBytes(verified));
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenIsOfferedFirst() throws Exception {
        hosts.publishApk(Path.of("target/update.apk"), "");
        // Without install permission, confirming the offer shows a second dialog before any
        // install.
        device.setCanRequestPackageInstalls(false);
        MainActivity activity = Screen.launch(Screen.launcher()).get();
        offer("同频 1.5.0 可更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the first dialog close and the next one post before offer() looks for it.
        Screen.idle();
        offer("允许同频安装更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // Settings opens for a result, with a package: URI for this app.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:xyz.telsalio.tongpin", settings.getDataString());
    }

    @Test
    public void manualCheckWithNothingNewerSaysUpToDate() throws Exception {
        // Publishes a web bundle at version 1.4.0, the installed version, so a check finds nothing
        // newer.
        hosts.publishWeb(WebUpdateTest.bundle("<title>同频</title>"), 25, "1.4.0", "");
        MainActivity activity = Screen.ready();
        // A manual check arrives as a page message, not from startup, and its answer is a toast.
        Screen.page(activity).postMessage("{\"type\":\"TONGPIN_APP_UPDATE_CHECK\",\"version\":1}");
        Screen.await(() -> "当前已是最新版本。".equals(ShadowToast.getTextOfLatestToast()));
    }
}
