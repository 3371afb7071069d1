/*
 * Serves a fixed set of allowed web files to a WebView, either from the packaged "tongpin-web"
 * asset folder or from an update archive opened as a ZipFile. The constructor picks the source
 * once. With no update it lists the packaged assets; otherwise it takes the update's file set and
 * opens its archive, which close must later release. intercept turns a GET request under the mount
 * path into a relative name and checks it against the same name rules used to build the file set.
 * It then streams the entry with the shared no-store headers.
 */
package xyz.telsalio.tongpin;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

final class BundledWebAssets implements AutoCloseable {
    private static final String MAIN = "music.html";
    private static final String FOLIA_ENTRY = "folia/index.html";
    /**
     * Shared by every response: no-store stops the WebView caching served files, and nosniff asks
     * it to keep the declared MIME type.
     */
    private static final Map<String, String> HEADERS;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("Cache-Control", "no-store");
        map.put("X-Content-Type-Options", "nosniff");
        HEADERS = Collections.unmodifiableMap(map);
    }

    private final AssetManager assets;
    private final String host;
    private final String mount;
    private final ZipFile zip;
    /**
     * Relative paths that may be served; a well-formed name missing from this set is never read
     * from assets or archive.
     */
    private final Set<String> files;

    BundledWebAssets(AssetManager assets, String host, String mount,
            WebAssetUpdates.Bundle update) throws IOException {
        this.assets = assets;
        this.host = host;
        this.mount = mount;
        // zip stays null exactly when update is null, and intercept relies on that to choose the
        // stream source and how a missing file is answered.
        files = update == null ? packagedFiles(assets) : update.files();
        zip = update == null ? null : new ZipFile(update.archive());
    }

    /**
     * Lists each known directory under tongpin-web one level deep and keeps only names mimeType
     * accepts; nested folders such as folia/assets/ need their own entry because add does not
     * recurse. MAIN is added even if no such asset exists.
     */
    static Set<String> packagedFiles(AssetManager assets) throws IOException {
        Set<String> output = new HashSet<>();
        output.add(MAIN);
        add(output, assets, "");
        add(output, assets, "assets/");
        add(output, assets, "playback-previews/");
        add(output, assets, "vendor/");
        add(output, assets, "folia/");
        add(output, assets, "folia/assets/");
        return output;
    }

    /**
     * An update archive must hold every packaged file except those under folia/assets/.
     */
    static Set<String> requiredUpdateFiles(AssetManager assets) throws IOException {
        Set<String> output = packagedFiles(assets);
        output.removeIf(path -> path.startsWith("folia/assets/"));
        return output;
    }

    private static final String ROOT = "tongpin-web";
    /**
     * One or more dot-separated segments of letters, digits, underscore or hyphen, starting
     * alphanumeric, with no slash; so "app.min" matches but "../x" or ".hidden" cannot.
     */
    private static final String NAME =
            "[A-Za-z0-9][A-Za-z0-9_-]*(?:\\.[A-Za-z0-9_-]+)*";
    private static final Pattern ROOT_FILE =
            Pattern.compile(NAME + "\\.(?:js|css)");
    private static final Pattern ICON = Pattern.compile(
            "assets/" + NAME + "\\.svg");
    private static final Pattern PLAYBACK_PREVIEW = Pattern.compile(
            "playback-previews/" + NAME + "\\.webp");
    private static final Pattern FOLIA_FILE = Pattern.compile(
            "folia/" + NAME + "\\.(?:js|css|json|txt)");
    private static final Pattern FOLIA_ASSET = Pattern.compile(
            "folia/assets/" + NAME
                    + "\\.(?:js|css|json|txt|svg|png|jpe?g|webp|woff2?|wasm)");

    private static void add(Set<String> output, AssetManager assets, String directory)
            throws IOException {
        // "folia/assets/" becomes "tongpin-web/folia/assets" for AssetManager.list, and the empty
        // directory lists the root itself.
        String path = directory.isEmpty() ? ROOT
                : ROOT + "/" + directory.substring(0, directory.length() - 1);
        for (String name : assets.list(path)) {
            // The directory prefix is kept so the patterns see the full path, e.g.
            // "vendor/qrcode.js"; listed subfolder names like "folia" fail mimeType and are
            // dropped.
            String relative = directory + name;
            if (validArchivePath(relative)) {
                output.add(relative);
            }
        }
    }

    static boolean validArchivePath(String path) {
        return mimeType(path) != null;
    }

    private static String mimeType(String path) {
        // Over-long paths are refused before any pattern runs.
        if (path.length() > 128) {
            return null;
        }
        if (MAIN.equals(path) || "open-source.html".equals(path)
                || FOLIA_ENTRY.equals(path)) {
            return "text/html";
        }
        if ("AGPL-3.0.txt".equals(path)
                || "vendor/qrcode.LICENSE.txt".equals(path)) {
            return "text/plain";
        }
        if ("vendor/qrcode.js".equals(path)) {
            return "text/javascript";
        }
        // ROOT_FILE has no slash, so only top-level .js and .css files match here; other vendor
        // scripts are not served.
        if (ROOT_FILE.matcher(path).matches()) {
            return path.endsWith(".js") ? "text/javascript" : "text/css";
        }
        if (PLAYBACK_PREVIEW.matcher(path).matches()) {
            return "image/webp";
        }
        if (FOLIA_FILE.matcher(path).matches()
                || FOLIA_ASSET.matcher(path).matches()) {
            // Takes the text after the last dot, e.g. "folia/assets/font.woff2" gives "woff2" and
            // so font/woff2.
            int dot = path.lastIndexOf('.');
            return switch (path.substring(dot + 1)) {
                case "js" -> "text/javascript";
                case "css" -> "text/css";
                case "json" -> "application/json";
                case "txt" -> "text/plain";
                case "svg" -> "image/svg+xml";
                case "png" -> "image/png";
                case "jpg", "jpeg" -> "image/jpeg";
                case "webp" -> "image/webp";
                case "woff" -> "font/woff";
                case "woff2" -> "font/woff2";
                case "wasm" -> "application/wasm";
                default -> null;
            };
        }
        return ICON.matcher(path).matches() ? "image/svg+xml" : null;
    }

    /**
     * Returns null to let the WebView load the request itself, a 200 response with the file, or an
     * empty error response.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"GET".equals(request.getMethod())
                || !TrustedWebClient.httpsHost(url, host)) {
            return null;
        }
        String path = url.getEncodedPath();
        // A main-frame request must equal the mount exactly and a subresource must extend it. With
        // mount "/app/", main frame "/app/" serves MAIN and "/app/vendor/qrcode.js" serves
        // "vendor/qrcode.js". The encoded path is used, so percent escapes stay in the name and
        // fail the patterns.
        if (path == null || !path.startsWith(mount)
                || request.isForMainFrame() != mount.equals(path)) {
            return null;
        }
        // The main page is only served for main-frame navigations.
        String relative = request.isForMainFrame()
                ? MAIN : path.substring(mount.length());
        String mime = mimeType(relative);
        // A subresource asking for the main page by its own name is refused.
        if (mime == null || !request.isForMainFrame() && MAIN.equals(relative)) {
            return null;
        }
        if (!files.contains(relative)) {
            // Packaged mode returns null so the request goes to the network; update mode answers
            // 404 instead.
            return zip != null ? error(404, "Asset absent from bundle") : null;
        }
        try {
            InputStream stream = zip == null
                    ? assets.open(ROOT + "/" + relative, AssetManager.ACCESS_STREAMING)
                    : zip.getInputStream(zip.getEntry(relative));
            if (stream != null) {
                return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                        HEADERS, stream);
            }
        } catch (IOException | IllegalStateException ignored) {
        }
        return error(500, "Bundled asset unavailable");
    }

    /**
     * Empty body, so only the status code and reason reach the page.
     */
    private static WebResourceResponse error(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                HEADERS, new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void close() {
        // Does nothing in packaged mode, and a failure while closing the archive is swallowed.
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (IOException ignored) {
        }
    }
}
