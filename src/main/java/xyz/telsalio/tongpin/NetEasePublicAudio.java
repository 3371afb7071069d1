/*
 * Checks whether a numeric track id leads to a playable MP3 and returns the final audio URL, or
 * null. resolve sends a one-byte Range request to the outer media link and follows up to three
 * redirects itself, each checked and rewritten to https by nextAudioRoute. It then accepts the
 * last response only if its type and length fit a one-byte or full audio reply. All hops share one
 * 3.5 s deadline and stop on thread interruption.
 */
package xyz.telsalio.tongpin;

import android.os.SystemClock;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class NetEasePublicAudio {
    private static final Pattern TRACK_ID = Pattern.compile("[0-9]{1,24}");
    /**
     * Matches a Content-Range for only the first byte with a positive total, e.g. "bytes
     * 0-0/4812345"; a total of 0 or "*" fails.
     */
    private static final Pattern FIRST_BYTE = Pattern.compile("bytes 0-0/[1-9][0-9]*", Pattern.CASE_INSENSITIVE);
    private static final int TIMEOUT_MS = 3_500;
    private static final int MAX_IO_WAIT_MS = 1_350;
    private static final int MAX_REDIRECTS = 3;
    private static final int MAX_LOCATION_LENGTH = 8192;

    private NetEasePublicAudio() {}

    static boolean validTrackId(String value) {
        return value != null && TRACK_ID.matcher(value).matches();
    }

    private static URI nextAudioRoute(URI current, String location) {
        if (location == null || location.length() > MAX_LOCATION_LENGTH) return null;
        URI next = current.resolve(location);
        String host = next.getHost();
        String scheme = next.getScheme();
        String path = next.getRawPath();
        boolean allowedHost = host != null && host.toLowerCase(Locale.ROOT).endsWith(".music.126.net");
        boolean allowedScheme = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        boolean allowedEndpoint = allowedHost && allowedScheme &&
                next.getRawUserInfo() == null && next.getRawFragment() == null &&
                (next.getPort() == -1 || next.getPort() == 443);
        if (!allowedEndpoint || path == null || !path.toLowerCase(Locale.ROOT).endsWith(".mp3")) return null;
        String exact = next.toASCIIString();
        return URI.create("https:" + exact.substring(exact.indexOf(':') + 1));
    }

    static String resolve(String id) {
        // Refuses to run while a default CookieHandler is installed, because the URL connection
        // would otherwise consult it for these requests.
        if (!validTrackId(id) || CookieHandler.getDefault() != null) return null;
        long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        URI request = URI.create("https://music.163.com/song/media/outer/url?id=" + id + ".mp3");
        for (int redirects = 0; redirects <= MAX_REDIRECTS; ++redirects) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0 || Thread.currentThread().isInterrupted()) return null;
            // With 3500 ms left the wait is 1350 ms; after 3000 ms have passed it drops to the
            // remaining 500 ms.
            int timeout = (int) Math.min(remaining, MAX_IO_WAIT_MS);
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) request.toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestProperty("Accept", "audio/mpeg");
                connection.setRequestProperty("Accept-Encoding", "identity");
                // A single-byte range request checks playability without downloading the song.
                connection.setRequestProperty("Range", "bytes=0-0");
                int status = connection.getResponseCode();
                // getResponseCode can block for up to both timeouts, so the deadline and
                // interruption are checked again before the response is used.
                if (SystemClock.elapsedRealtime() >= deadline ||
                        Thread.currentThread().isInterrupted()) return null;
                if (status == 301 || status == 302 || status == 303 ||
                        status == 307 || status == 308) {
                    // Three redirects are followed; a fourth redirect response ends the search.
                    if (redirects == MAX_REDIRECTS) return null;
                    request = nextAudioRoute(request, connection.getHeaderField("Location"));
                    if (request == null) return null;
                    continue;
                }
                String type = connection.getContentType();
                if (type == null) return null;
                String mime = type.split(";", 2)[0].trim();
                boolean contentTypeOk = "audio/mpeg".equalsIgnoreCase(mime) ||
                        "audio/mp3".equalsIgnoreCase(mime);
                if (!contentTypeOk) return null;
                long length = connection.getContentLengthLong();
                String range = connection.getHeaderField("Content-Range");
                // A 206 must cover only byte 0 and, if it states a length, a length of 1. A 200
                // means the Range was ignored, and it is accepted with any positive length.
                boolean partialOk = status == 206 && range != null && FIRST_BYTE.matcher(range).matches() &&
                        (length == -1 || length == 1);
                boolean fullOk = status == 200 && length > 0;
                return partialOk || fullOk ? request.toASCIIString() : null;
            } catch (IOException | IllegalArgumentException ignored) {
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }
}
