/*
 * Keeps downloaded web asset bundles on disk and decides which one to use. A signed manifest is
 * fetched and verified into a Release. Its archive is then downloaded, checked by hash and zip
 * contents, and staged as pending. A State record holds the active, previous and pending releases,
 * a trial token and a revision floor. It is persisted as JSON and read or rewritten only while
 * holding STATE_LOCK. Callers run inspect at startup, then check, download and beginTrial, and
 * finish with ready to promote the bundle, or with rollback or abandon on failure; every state
 * write is atomic and followed by prune.
 */
package xyz.telsalio.tongpin;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WebAssetUpdates {
    /**
     * Lowest revision a manifest may carry, and the floor used when no state exists. revision()
     * also maps an empty slot to this value, so an empty slot never raises the floor.
     */
    static final int BASELINE = BuildConfig.WEB_BASELINE_REVISION;
    static final String TAG = "TongpinWebUpdate";
    private static final String URL_ROOT =
            "https://web.example/music/android-web-updates/";
    /**
     * Static, so every instance serializes access to the single state file and to liveTrial.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Caps in bytes, except MAX_ENTRIES, which is an entry count. They cover manifest text, the
     * downloaded archive, unzipped bytes summed over all entries, and one unzipped entry.
     */
    private static final int MAX_MANIFEST = 16 * 1024;
    private static final int MAX_ARCHIVE = 16 * 1024 * 1024;
    private static final int MAX_EXPANDED = 32 * 1024 * 1024;
    private static final int MAX_ENTRIES = 256;
    private static final int MAX_ENTRY = 8 * 1024 * 1024;
    /**
     * Token of the trial begun by this process. Because it is static, it is lost when the process
     * ends, which is how inspect tells an interrupted trial from a running one.
     */
    private static String liveTrial;
    private final Context context;
    private final File directory;
    private final File stateFile;
    /**
     * Filled lazily by key() and guarded by this instance's monitor, not by STATE_LOCK.
     */
    private PublicKey key;

    /**
     * Holds the application context rather than the caller's. Archives, temporary files and
     * state.json all share one directory, which keeps the atomic renames within one filesystem.
     */
    WebAssetUpdates(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(context.getNoBackupFilesDir(),
                "web-updates/web.example-" + BuildConfig.VERSION_CODE);
        stateFile = new File(directory, "state.json");
    }

    /**
     * Reconciles the stored state with the files on disk and returns what can be booted. Example:
     * if the active archive fails its hash but previous opens, previous becomes active and the
     * previous slot is cleared. A pending release that cannot be opened is dropped. The state is
     * written only when it changed.
     */
    Boot inspect() throws Exception {
        synchronized (STATE_LOCK) {
            State state = state();
            Release pending = state.pending();
            String trial = state.trial();
            // A trial not started by this process was interrupted before it became ready.
            if (trial != null && !trial.equals(liveTrial)) {
                Log.i(TAG, "rollback-interrupted: " + pending.revision());
                pending = null;
                trial = null;
            }
            // tryOpen re-checks length, SHA-256 and every zip entry, so a file damaged on disk
            // yields null here.
            Bundle active = tryOpen(state.active());
            Release previous = state.previous();
            if (active == null) {
                active = tryOpen(previous);
                previous = null;
            }
            // While a trial is live, pending is kept but not reopened, so Boot.pending is null
            // during a running trial.
            Bundle pendingBundle = trial == null ? tryOpen(pending) : null;
            if (trial == null && pendingBundle == null) {
                pending = null;
            }
            // Checked before any write, so a cancelled inspection leaves the state file untouched.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Web update inspection stopped");
            }
            // The floor is carried over unchanged, so falling back to an older archive never lets
            // an older manifest be downloaded again.
            State next = new State(release(active), previous, pending, trial, state.floor());
            if (!next.equals(state)) {
                writeState(next);
            }
            prune(next);
            return new Boot(active, pendingBundle, next.floor());
        }
    }

    int floor() {
        synchronized (STATE_LOCK) {
            return state().floor();
        }
    }

    /**
     * Fetches the manifest with 2.3 s connect and read timeouts and a 2.5 s overall deadline,
     * capped at MAX_MANIFEST bytes. Returns a verified Release or throws, and never touches state.
     */
    Release check() throws Exception {
        HttpsURLConnection connection = connect("manifest.json", 2300, 2300);
        try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
            transfer(input, buffered, MAX_MANIFEST, null,
                    SystemClock.elapsedRealtime() + 2500);
            return verify(new String(buffered.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stages a release as pending. The floor and trial are checked under the lock, the network
     * transfer runs without it, and then the check is repeated under the lock because another
     * caller may have staged or begun a trial meanwhile. On success the floor rises to the release
     * revision, so a second download of the same revision is rejected as superseded.
     */
    Bundle download(Release release) throws Exception {
        synchronized (STATE_LOCK) {
            State state = state();
            if (release.revision() <= state.floor() || state.trial() != null) {
                throw new IOException("Superseded web update");
            }
            ensureDirectory();
        }
        long deadline = SystemClock.elapsedRealtime() + 45000;
        // The finally block deletes this file; after a successful move it no longer exists here,
        // so that delete does nothing.
        File partial = File.createTempFile("download-", ".part", directory);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpsURLConnection connection =
                    connect(release.archive(), 6000, 6000);
            try {
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(partial)) {
                    // -1 means the server sent no length. Otherwise it must equal the manifest
                    // size. transfer throws on a longer body, and the equality test catches a
                    // shorter one.
                    long declared = connection.getContentLengthLong();
                    if ((declared != -1 && declared != release.bytes())
                            || transfer(input, output, release.bytes(), digest,
                            deadline) != release.bytes()) {
                        throw new IOException("Incomplete web archive");
                    }
                    // Synced before the rename and the state write, so the state never points at
                    // an archive whose data is still unwritten.
                    output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
            verifyHash(release, digest.digest());
            // The zip is only read after the hash matched the signed manifest.
            Set<String> files = checkZip(partial, deadline);
            synchronized (STATE_LOCK) {
                State state = state();
                if (release.revision() <= state.floor() || state.trial() != null
                        || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Superseded web update");
                }
                File archive = new File(directory, release.archive());
                Files.move(partial.toPath(), archive.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                // Replaces any earlier pending release and clears the trial. The prune that
                // follows deletes the replaced archive.
                State next = new State(state.active(), state.previous(), release,
                        null, release.revision());
                writeState(next);
                prune(next);
                Log.i(TAG, "staged: " + release.revision());
                return new Bundle(release, archive, files, null);
            }
        } finally {
            partial.delete();
        }
    }

    /**
     * Only the bundle matching the stored pending release may start, and only one trial at a time.
     * The random token goes to both the state file and liveTrial. The returned bundle carries it
     * for ready, rollback and abandon.
     */
    Bundle beginTrial(Bundle staged) throws Exception {
        synchronized (STATE_LOCK) {
            State state = state();
            if (!staged.release().equals(state.pending()) || state.trial() != null) {
                throw new IOException("Superseded staged update");
            }
            String trial = UUID.randomUUID().toString();
            writeState(new State(state.active(), state.previous(), state.pending(),
                    trial, state.floor()));
            // Set only after writeState succeeded, so a failed write leaves no live token.
            liveTrial = trial;
            Log.i(TAG, "trial: " + staged.release().revision());
            return staged.trial(trial);
        }
    }

    /**
     * Clears only the in-memory token; the state file keeps the trial. A later inspect then sees a
     * trial that does not match liveTrial and drops the pending release as interrupted.
     */
    void abandon(Bundle trial) {
        if (trial == null || trial.trial() == null) {
            return;
        }
        synchronized (STATE_LOCK) {
            if (trial.trial().equals(liveTrial)) {
                liveTrial = null;
            }
        }
    }

    /**
     * Promotes the trial. Pending becomes active, the old active becomes previous, and pending and
     * trial are cleared. A token that no longer matches the stored trial, whether stale or already
     * rolled back, is ignored. The prune then deletes the archive that was previous before.
     */
    void ready(Bundle trial) throws Exception {
        if (trial.trial() == null) {
            return;
        }
        synchronized (STATE_LOCK) {
            State state = state();
            if (!trial.trial().equals(state.trial())) {
                return;
            }
            State next = new State(state.pending(), state.active(), null, null,
                    state.floor());
            writeState(next);
            liveTrial = null;
            prune(next);
            Log.i(TAG, "active: " + trial.release().revision());
        }
    }

    /**
     * If failed is the running trial, pending and trial are dropped and the active release stays.
     * If failed is the active release, previous moves up and the previous slot empties. Example:
     * active 30 and previous 28, with 30 failing, become active 28 and previous null. Otherwise
     * the state is kept. The result may be null when no downloaded bundle opens.
     */
    Bundle rollback(Bundle failed) throws Exception {
        synchronized (STATE_LOCK) {
            State state = state();
            State next = state;
            if (failed.trial() != null && failed.trial().equals(state.trial())) {
                next = new State(state.active(), state.previous(), null, null,
                        state.floor());
                liveTrial = null;
            } else if (failed.release().equals(state.active())) {
                next = new State(state.previous(), null, state.pending(),
                        state.trial(), state.floor());
            }
            Bundle active = tryOpen(next.active());
            if (active == null) {
                active = tryOpen(next.previous());
                // If previous also fails to open, release(null) leaves the active slot empty.
                next = new State(release(active), null, next.pending(),
                        next.trial(), next.floor());
            }
            if (!next.equals(state)) {
                writeState(next);
            }
            prune(next);
            Log.i(TAG, "rollback: " + failed.release().revision() + " -> "
                    + revision(active));
            return active;
        }
    }

    /**
     * Returns null instead of throwing on any failure and logs only the exception class. The whole
     * file is rehashed on every call, and one 2 s deadline covers both the hash and the zip check.
     */
    private Bundle tryOpen(Release release) {
        if (release == null) {
            return null;
        }
        try {
            File archive = new File(directory, release.archive());
            // length() is 0 for a missing file, and verify never accepts a size below 1, so a
            // missing archive always fails here.
            if (archive.length() != release.bytes()) {
                throw new IOException("Missing or incomplete web archive");
            }
            long deadline = SystemClock.elapsedRealtime() + 2000;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(archive.toPath())) {
                if (transfer(input, null, release.bytes(), digest,
                        deadline) != release.bytes()) {
                    throw new IOException("Truncated web archive");
                }
            }
            verifyHash(release, digest.digest());
            return new Bundle(release, archive, checkZip(archive, deadline), null);
        } catch (Exception wrong) {
            Log.i(TAG, "invalid-local: " + release.revision() + " "
                    + wrong.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Fully inflates every entry and compares its byte count and CRC32 with the zip header.
     * Returns the set of file names, which must include every required update file.
     */
    private Set<String> checkZip(File archive, long deadline) throws IOException {
        Set<String> names = new HashSet<>();
        Set<String> files = new HashSet<>();
        byte[] buffer = new byte[16 * 1024];
        int expanded = 0;
        try (ZipFile zip = new ZipFile(archive)) {
            if (zip.size() == 0 || zip.size() > MAX_ENTRIES) {
                throw new IOException("Invalid web archive entry count");
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Duplicate names are rejected, so each path resolves to exactly one entry.
                if (!names.add(name)) {
                    throw new IOException("Duplicate web archive entry");
                }
                // Only these two directory entries are allowed, and only with size 0. They are
                // skipped and not added to files.
                if (("assets/".equals(name) || "vendor/".equals(name))
                        && entry.getSize() == 0) {
                    continue;
                }
                // An entry whose size is unknown reports -1 and fails the lower bound here.
                if (!BundledWebAssets.validArchivePath(name) || entry.getSize() < 1
                        || entry.getSize() > MAX_ENTRY) {
                    throw new IOException("Invalid web archive entry");
                }
                int size = 0;
                CRC32 crc = new CRC32();
                try (InputStream input = zip.getInputStream(entry)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        size += read;
                        expanded += read;
                        // Checked per chunk, so an entry that inflates past its declared size
                        // stops before reading the rest.
                        if (size > entry.getSize() || expanded > MAX_EXPANDED) {
                            throw new IOException("Expanded web archive exceeds limit");
                        }
                        checkDeadline(deadline);
                        crc.update(buffer, 0, read);
                    }
                }
                // Catches entries that inflate to fewer bytes than declared, or with a CRC
                // mismatch.
                if (size != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new IOException("Corrupt web archive entry");
                }
                files.add(name);
            }
        }
        if (!files.containsAll(BundledWebAssets.requiredUpdateFiles(
                context.getAssets()))) {
            throw new IOException("Incomplete web bundle");
        }
        return Collections.unmodifiableSet(files);
    }

    /**
     * The envelope must hold exactly two keys, payload and signature, both unpadded base64url. The
     * RSA SHA-256 signature is checked over the raw payload bytes before they are parsed. The
     * payload must hold exactly 10 keys, each type- and range-checked. state() also calls this on
     * every stored envelope, so stored releases are re-verified on each read.
     */
    private Release verify(String signed) throws Exception {
        if (signed.length() > MAX_MANIFEST) {
            throw new IOException("Oversized web manifest");
        }
        JSONObject envelope = new JSONObject(signed);
        if (envelope.length() != 2) {
            throw new IOException("Invalid signature envelope");
        }
        byte[] payloadBytes = base64Url(envelope.getString("payload"));
        byte[] signature = base64Url(envelope.getString("signature"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key());
        verifier.update(payloadBytes);
        if (!verifier.verify(signature)) {
            throw new IOException("Invalid web signature");
        }
        // A freshly made decoder reports malformed UTF-8 as an exception instead of substituting
        // characters.
        JSONObject payload = new JSONObject(StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(payloadBytes)).toString());
        // The schema value must be an Integer equal to 1, so the string "1" fails.
        if (payload.length() != 10 || !Integer.valueOf(1).equals(payload.get("schema"))
                || !"web.example".equals(payload.get("siteHost"))) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        Object revisionValue = payload.get("webRevision");
        if (!(revisionValue instanceof Integer)
                || (Integer) revisionValue < BASELINE) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        int revision = (Integer) revisionValue;
        // The manifest's app version range must include this build's version code.
        Object minCode = payload.get("minAppVersionCode");
        if (!(minCode instanceof Integer) || (Integer) minCode < 1
                || (Integer) minCode > BuildConfig.VERSION_CODE) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        Object maxCode = payload.get("maxAppVersionCode");
        if (!(maxCode instanceof Integer) || (Integer) maxCode < BuildConfig.VERSION_CODE) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        Object sizeValue = payload.get("size");
        if (!(sizeValue instanceof Integer) || (Integer) sizeValue < 1
                || (Integer) sizeValue > MAX_ARCHIVE) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        int bytes = (Integer) sizeValue;
        Object versionValue = payload.get("versionName");
        if (!(versionValue instanceof String)
                || !AppUpdates.VERSION_NAME.matcher((String) versionValue).matches()) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        String version = (String) versionValue;
        Object digestValue = payload.get("sha256");
        if (!(digestValue instanceof String) || !((String) digestValue).matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        String sha = (String) digestValue;
        Object archiveValue = payload.get("archive");
        // The name is bound to the revision and hash. Example: revision 30 gives Tongpin-Web-30-
        // followed by the first 16 hex digits of sha256 and .zip. prune relies on the Tongpin-Web-
        // prefix.
        if (!(archiveValue instanceof String)
                || !((String) archiveValue).equals("Tongpin-Web-" + revision + "-"
                        + sha.substring(0, 16) + ".zip")) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        String archive = (String) archiveValue;
        Object notesValue = payload.get("notes");
        if (!(notesValue instanceof String) || ((String) notesValue).length() > 600) {
            throw new IOException("Invalid or incompatible web manifest");
        }
        String notes = (String) notesValue;
        // The full signed text is kept as the envelope so writeState can store it and state() can
        // verify it again.
        return new Release(revision, version, archive, bytes, sha, notes, signed);
    }

    /**
     * Reads a base64 DER SubjectPublicKeyInfo from a bundled asset, limited to 4096 bytes and 2 s.
     * The key is cached after the first success.
     */
    private synchronized PublicKey key() throws Exception {
        if (key != null) {
            return key;
        }
        try (InputStream input = context.getAssets().open(
                "web-update-public-key.txt");
                ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
            transfer(input, buffered, 4096, null,
                    SystemClock.elapsedRealtime() + 2000);
            byte[] spki = Base64.getDecoder().decode(
                    new String(buffered.toByteArray(), StandardCharsets.US_ASCII)
                            .trim());
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(spki));
            return key;
        }
    }

    /**
     * The character check rejects padding, the standard-alphabet characters + and /, and an empty
     * string.
     */
    private static byte[] base64Url(String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("Invalid signature encoding");
        }
        return Base64.getUrlDecoder().decode(value);
    }

    /**
     * Turns the 64 lowercase hex digits that verify guarantees into 32 bytes, two digits per byte.
     * MessageDigest.isEqual then compares them with the computed digest.
     */
    private static void verifyHash(Release release, byte[] actual) throws IOException {
        byte[] expected = new byte[32];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) Integer.parseInt(
                    release.sha256().substring(i * 2, i * 2 + 2), 16);
        }
        if (!MessageDigest.isEqual(actual, expected)) {
            throw new IOException("Invalid web archive hash");
        }
    }

    /**
     * A missing file, or any parse or verification failure, yields an empty state with floor
     * BASELINE, so a corrupt file drops every slot. The trial is read only when pending exists.
     * The floor is the maximum of the stored floor and every slot revision. Example: stored floor
     * 27 with pending 30 gives 30.
     */
    private State state() {
        if (!stateFile.isFile()) {
            return new State(null, null, null, null, BASELINE);
        }
        try {
            if (stateFile.length() > 64 * 1024) {
                throw new IOException("Oversized web update state");
            }
            JSONObject value = new JSONObject(new String(
                    Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            Release active = value.has("active")
                    ? verify(value.getString("active")) : null;
            Release previous = value.has("previous")
                    ? verify(value.getString("previous")) : null;
            Release pending = value.has("pending")
                    ? verify(value.getString("pending")) : null;
            String trial = pending == null ? null : value.optString("trial", null);
            int floor = Math.max(Math.max(revision(active), revision(previous)),
                    Math.max(revision(pending), value.getInt("floor")));
            return new State(active, previous, pending, trial, floor);
        } catch (Exception wrong) {
            Log.i(TAG, "invalid-state: " + wrong.getClass().getSimpleName());
            return new State(null, null, null, null, BASELINE);
        }
    }

    private void writeState(State state) throws Exception {
        ensureDirectory();
        // org.json removes the key when the value is null, so a missing trial is written as an
        // absent key. optString then reads it back as null.
        JSONObject value = new JSONObject()
                .put("floor", state.floor()).put("trial", state.trial());
        if (state.active() != null) {
            value.put("active", state.active().envelope());
        }
        if (state.previous() != null) {
            value.put("previous", state.previous().envelope());
        }
        if (state.pending() != null) {
            value.put("pending", state.pending().envelope());
        }
        // Written to a temporary file, synced, then renamed atomically over the old file, so a
        // reader sees either the old state or the new one, never a partial write.
        File temporary = File.createTempFile("state-", ".part", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), stateFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
    }

    private void ensureDirectory() throws IOException {
        // mkdirs returns false when the directory already exists, hence the isDirectory test.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Missing web update directory");
        }
    }

    /**
     * Deletes every Tongpin-Web- file not named by a slot in the given state. It also deletes
     * .part files older than an hour, so temporary files still in use by a download or state write
     * are left alone.
     */
    private void prune(State state) {
        Set<String> keep = new HashSet<>();
        if (state.active() != null) {
            keep.add(state.active().archive());
        }
        if (state.previous() != null) {
            keep.add(state.previous().archive());
        }
        if (state.pending() != null) {
            keep.add(state.pending().archive());
        }
        File[] archives = directory.listFiles(file -> file.getName()
                .startsWith("Tongpin-Web-") && !keep.contains(file.getName()));
        if (archives != null) {
            for (File archive : archives) {
                archive.delete();
            }
        }
        long cutoff = System.currentTimeMillis() - 3600000L;
        File[] partials = directory.listFiles(file -> file.getName()
                .endsWith(".part") && file.lastModified() < cutoff);
        if (partials != null) {
            for (File partial : partials) {
                partial.delete();
            }
        }
    }

    private static Release release(Bundle value) {
        return value == null ? null : value.release();
    }

    private static int revision(Bundle value) {
        return revision(release(value));
    }

    private static int revision(Release value) {
        return value == null ? BASELINE : value.revision();
    }

    /**
     * Redirects are not followed, so a 3xx response fails the 200 check. The identity encoding
     * keeps the content length equal to the archive bytes. On failure the connection is closed
     * here; on success the caller must disconnect it.
     */
    private static HttpsURLConnection connect(String name, int connectTimeout,
            int readTimeout) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                URL_ROOT + name).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Web update unavailable");
            }
            return connection;
        } catch (IOException failure) {
            connection.disconnect();
            throw failure;
        }
    }

    /**
     * Returns the number of bytes read. It throws as soon as the total passes limit, before that
     * chunk is written or hashed. output and digest may be null. The deadline is checked once more
     * after end of stream.
     */
    private static int transfer(InputStream input, OutputStream output,
            int limit, MessageDigest digest, long deadline) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException("Web update exceeds limit");
            }
            checkDeadline(deadline);
            if (output != null) {
                output.write(buffer, 0, read);
            }
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
        }
        checkDeadline(deadline);
        return total;
    }

    private static void checkDeadline(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("Web update stopped");
        }
    }

    /**
     * envelope is the complete signed manifest text from which the other fields were read.
     */
    record Release(int revision, String version, String archive, int bytes,
            String sha256, String notes, String envelope) {
    }

    /**
     * trial is null unless beginTrial attached its token.
     */
    record Bundle(Release release, File archive, Set<String> files, String trial) {
        Bundle trial(String value) {
            return new Bundle(release, archive, files, value);
        }
    }

    record Boot(Bundle active, Bundle pending, int floor) {
    }

    /**
     * trial is only meaningful while pending is set, because state() ignores it otherwise.
     */
    private record State(Release active, Release previous, Release pending,
            String trial, int floor) {
    }
}
