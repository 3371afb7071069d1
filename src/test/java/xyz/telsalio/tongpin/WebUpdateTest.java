/*
 * Tests web bundle updates against the local HTTPS server from StandInHosts, which serves a
 * published archive and its signed manifest. One path launches MainActivity, accepts the update
 * dialog, and checks that the new page is shown and, once committed by the ready page, kept for a
 * later launch with nothing served. Another makes the new page's main frame fail and expects a
 * rollback to the packaged page. The last calls WebAssetUpdates check and download directly to see
 * each broken manifest or archive refused with an IOException. The server and
 * WebEngine.nextMainFrameStatus are shared, so both are reset after each test.
 */
package xyz.telsalio.tongpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.telsalio.tongpin.stubs.StandInHosts;
import xyz.telsalio.tongpin.stubs.WebEngine;

@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest {
    /**
     * The same server serves the whole JVM; each test starts from what it publishes itself.
     */
    private StandInHosts hosts;

    /** A web bundle archive holding the given entries, names and texts alternating. */
    static Path archive(String... entries) throws IOException {
        // Entries come in name and text pairs, so an odd count would run past the array.
        Path zip = Files.createTempFile("bundle-", ".zip");
        try (OutputStream file = Files.newOutputStream(zip);
             ZipOutputStream output = new ZipOutputStream(file)) {
            for (int index = 0; index < entries.length; index += 2) {
                output.putNextEntry(new ZipEntry(entries[index]));
                output.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static Path bundle(String page) throws IOException {
        // A bundle holding only music.html, the entry a complete bundle needs.
        return archive("music.html", "<!doctype html>" + page);
    }

    @Before
    public void hosts() throws Exception {
        hosts = StandInHosts.get();
    }

    @After
    public void reset() {
        hosts.clear();
        // Zero restores normal main-frame loading for later tests.
        WebEngine.nextMainFrameStatus = 0;
    }

    private static void acceptOffer() {
        // The offer appears only after a background check, so the looper is polled until the
        // dialog shows.
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the version name given to publishWeb.
        assertEquals("同频网页 1.5.0 可更新", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean shown(MainActivity activity) {
        return Screen.web(activity) != null
                && Screen.web(activity).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void newerBundleIsTriedAtStartupAndCommittedByTheReadyPage() throws Exception {
        hosts.publishWeb(bundle("<title>同频 30</title>"), 30, "1.5.0", "");
        MainActivity first = Screen.launch(Screen.launcher()).get();
        acceptOffer();
        Screen.await(() -> shown(first));
        assertTrue(Screen.page(first).document().contains("<title>同频 30</title>"));

        // With nothing served, a bundle can only come from local storage; the test waits until
        // inspect reports an active one before launching again.
        hosts.clear();
        WebAssetUpdates updates = new WebAssetUpdates(RuntimeEnvironment.getApplication());
        Screen.await(() -> {
            try {
                return updates.inspect().active() != null;
            } catch (Exception unreadable) {
                throw new AssertionError(unreadable);
            }
        });
        MainActivity next = Screen.launch(Screen.launcher()).get();
        Screen.await(() -> shown(next));
        assertTrue(Screen.page(next).document().contains("<title>同频 30</title>"));
    }

    @Test
    public void bundleWhosePageFailsIsRolledBackToThePackagedPage() throws Exception {
        hosts.publishWeb(bundle("<title>同频 31</title>"), 31, "1.5.0", "");
        // Status 500 makes the new bundle's page fail, which should switch back with a toast and
        // show the packaged title.
        WebEngine.nextMainFrameStatus = 500;
        MainActivity activity = Screen.launch(Screen.launcher()).get();
        acceptOffer();
        Screen.await(() -> shown(activity));
        assertEquals("新版网页未能启动，已切换到可用版本。", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.page(activity).document().contains("<title>同频</title>"));
    }

    @Test
    public void manifestsAndArchivesThatBreakARuleAreRefused() throws Exception {
        WebAssetUpdates updates = new WebAssetUpdates(RuntimeEnvironment.getApplication());
        JSONObject valid = hosts.publishWeb(bundle("<title>同频 40</title>"), 40, "1.6.0", "");
        assertEquals(40, updates.check().revision());

        // Each pair changes one field of an otherwise valid payload; digit strings are put as
        // numbers, so size becomes 16777217, one byte over 16 MiB.
        String[][] broken = {{"siteHost", "other.example"}, {"archive", "Tongpin-Web-40-x.zip"},
                {"size", "16777217"}, {"minAppVersionCode", "60"}, {"maxAppVersionCode", "58"}};
        for (String[] change : broken) {
            JSONObject payload = new JSONObject(valid.toString());
            payload.put(change[0], change[1].matches("[0-9]+") ? Integer.parseInt(change[1]) : change[1]);
            hosts.publishWebManifest(payload);
            assertThrows(change[0], IOException.class, updates::check);
        }
        hosts.publishWebManifest(valid);
        // Reuses the valid envelope's signature over a changed payload, so the signature no longer
        // matches.
        JSONObject forged = new JSONObject(updates.check().envelope()).put("payload", java.util.Base64.getUrlEncoder()
                .withoutPadding().encodeToString(valid.put("notes", "forged").toString()
                        .getBytes(StandardCharsets.UTF_8)));
        hosts.put("https://web.example/music/android-web-updates/manifest.json",
                forged.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        assertThrows("signature", IOException.class, updates::check);

        // The manifest itself is valid here, so check passes; the entry escaping with ../ is
        // refused only at download.
        hosts.publishWeb(archive("music.html", "a", "../escape.js", "b"), 41, "1.6.0", "");
        WebAssetUpdates.Release escaping = updates.check();
        assertEquals("Invalid web archive entry",
                assertThrows(IOException.class, () -> updates.download(escaping)).getMessage());
        // Without music.html the download is refused as incomplete.
        hosts.publishWeb(archive("vendor/qrcode.js", "c"), 42, "1.6.0", "");
        WebAssetUpdates.Release incomplete = updates.check();
        assertEquals("Incomplete web bundle",
                assertThrows(IOException.class, () -> updates.download(incomplete)).getMessage());
        Path zip = bundle("<title>同频 43</title>");
        JSONObject payload = hosts.publishWeb(zip, 43, "1.6.0", "");
        byte[] tampered = Files.readAllBytes(zip);
        // Flipping one bit keeps the size but breaks the sha256 the manifest names.
        tampered[tampered.length / 2] ^= 1;
        hosts.put("https://web.example/music/android-web-updates/" + payload.getString("archive"),
                tampered, "application/zip");
        WebAssetUpdates.Release release = updates.check();
        IOException hash = assertThrows(IOException.class, () -> updates.download(release));
        assertEquals("Invalid web archive hash", hash.getMessage());
    }
}
