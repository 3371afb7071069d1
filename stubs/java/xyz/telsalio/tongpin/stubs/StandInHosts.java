/*
 * Stand-in for the servers that are not here: the update hosts music-direct.example and
 * web.example, NetEase's music.163.com and its media host m701.music.126.net, and the artwork
 * hosts p1.music.126.net and y.gtimg.cn. One HTTPS server on 127.0.0.1:443 with the key that the build makes for their names
 * (target/server.p12); the JVM reaches it through the hosts file and trust store that the build
 * passes to the tests and the start (pom.xml). It serves only what it is given: a published APK
 * under music-direct.example/music/downloads/ with the android-update.json that it builds from the
 * APK (read with aapt), and a published web bundle under web.example/music/android-web-updates/
 * with the manifest.json that it builds from the archive and signs with the development key
 * (stubs/keys/web-update-private-key.txt). A published track is served as MP3 on the media host,
 * and NetEase's outer media link for its id redirects there. A Range request for a served file is
 * answered 206 with that part. Anything else is answered 404.
 */
package xyz.telsalio.tongpin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInHosts {
    private static final String DOWNLOADS = "https://music-direct.example/music/downloads/";
    private static final String WEB_UPDATES = "https://web.example/music/android-web-updates/";
    private static StandInHosts running;

    private record Served(byte[] body, String type, String location) {}

    /** Served files and redirects by URL, e.g. "https://web.example/music/x.zip". */
    private final Map<String, Served> served = new ConcurrentHashMap<>();

    private StandInHosts() {}

    /** The one server of this JVM, started on first use; it holds what was published since. */
    public static synchronized StandInHosts get() throws Exception {
        if (running != null) return running;
        StandInHosts hosts = new StandInHosts();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/server.p12")) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-hosts");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", hosts::answer);
        server.start();
        running = hosts;
        return hosts;
    }

    /** Forgets everything published. */
    public void clear() {
        served.clear();
    }

    /** Serves body at url (no query) with the given content type. */
    public void put(String url, byte[] body, String type) {
        served.put(url, new Served(body, type, null));
    }

    /** Answers url (with its query, if any) with a 302 redirect to location. */
    public void redirect(String url, String location) {
        served.put(url, new Served(new byte[0], null, location));
    }

    /** Serves the MP3 on the media host and redirects NetEase's outer link for the id to it. */
    public String publishTrack(String id, byte[] mp3) throws Exception {
        String media = "https://m701.music.126.net/" + sha256(mp3).substring(0, 16) + "/" + id + ".mp3";
        put(media, mp3, "audio/mpeg");
        redirect("https://music.163.com/song/media/outer/url?id=" + id + ".mp3", media);
        return media;
    }

    /** Publishes each *.apk and each web-REVISION-VERSION.zip of the folder, with no notes. */
    public void publish(Path folder) throws Exception {
        Pattern web = Pattern.compile("web-([0-9]+)-([0-9.]+)\\.zip");
        try (var files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                Matcher bundle = web.matcher(name);
                if (name.endsWith(".apk")) publishApk(file, "");
                else if (bundle.matches()) {
                    publishWeb(file, Integer.parseInt(bundle.group(1)), bundle.group(2), "");
                }
            }
        }
    }

    /** Publishes the APK with the android-update.json that describes it. */
    public void publishApk(Path apk, String notes) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString())
                .redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt cannot read " + apk + ": " + badging);
        byte[] body = Files.readAllBytes(apk);
        String sha256 = sha256(body);
        int code = Integer.parseInt(field(badging, "versionCode='([0-9]+)'"));
        String name = "Tongpin-Android-" + code + "-" + sha256.substring(0, 16) + ".apk";
        JSONObject manifest = new JSONObject()
                .put("schema", 1)
                .put("packageName", field(badging, "package: name='([^']+)'"))
                .put("siteHost", "music-direct.example")
                .put("versionCode", code)
                .put("versionName", field(badging, "versionName='([^']+)'"))
                .put("minSdk", Integer.parseInt(field(badging, "sdkVersion:'([0-9]+)'")))
                .put("size", body.length)
                .put("sha256", sha256)
                .put("apk", name)
                .put("notes", notes);
        put(DOWNLOADS + name, body, "application/vnd.android.package-archive");
        put(DOWNLOADS + "android-update.json", manifest.toString().getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    private static String field(String badging, String pattern) throws IOException {
        Matcher matcher = Pattern.compile(pattern).matcher(badging);
        if (!matcher.find()) throw new IOException("APK without " + pattern);
        return matcher.group(1);
    }

    /** Publishes the archive with its signed manifest, for app version codes 1 to 1000. */
    public JSONObject publishWeb(Path zip, int revision, String version, String notes)
            throws Exception {
        byte[] body = Files.readAllBytes(zip);
        String sha256 = sha256(body);
        String name = "Tongpin-Web-" + revision + "-" + sha256.substring(0, 16) + ".zip";
        JSONObject payload = new JSONObject()
                .put("schema", 1)
                .put("siteHost", "web.example")
                .put("webRevision", revision)
                .put("minAppVersionCode", 1)
                .put("maxAppVersionCode", 1000)
                .put("size", body.length)
                .put("versionName", version)
                .put("sha256", sha256)
                .put("archive", name)
                .put("notes", notes);
        put(WEB_UPDATES + name, body, "application/zip");
        publishWebManifest(payload);
        return payload;
    }

    /** Signs the payload with the development key and serves it as manifest.json. */
    public void publishWebManifest(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(
                        Path.of("stubs/keys/web-update-private-key.txt")).trim()))));
        signer.update(bytes);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        JSONObject envelope = new JSONObject()
                .put("payload", base64.encodeToString(bytes))
                .put("signature", base64.encodeToString(signer.sign()));
        put(WEB_UPDATES + "manifest.json", envelope.toString().getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    private static String sha256(byte[] body) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":443$", "");
            String query = exchange.getRequestURI().getRawQuery();
            Served file = served.get("https://" + host + exchange.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + query));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (file.location() != null) {
                exchange.getResponseHeaders().set("Location", file.location());
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            byte[] body = file.body();
            int status = 200;
            Matcher range = Pattern.compile("bytes=([0-9]+)-([0-9]+)").matcher(
                    String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (range.matches() && Integer.parseInt(range.group(1)) < body.length) {
                int first = Integer.parseInt(range.group(1));
                int last = Math.min(Integer.parseInt(range.group(2)), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + first + "-" + last + "/" + body.length);
                body = Arrays.copyOfRange(body, first, last + 1);
                status = 206;
            }
            exchange.getResponseHeaders().set("Content-Type", file.type());
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
