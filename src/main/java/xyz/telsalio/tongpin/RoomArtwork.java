/*
 * Downloads a cover image over https and decodes it into a small Bitmap, or returns null on any
 * failure. load follows up to three redirects itself and rechecks scheme, port and host on every
 * hop. readBitmap then buffers the body up to 2 MiB, and decode downsamples it to about 320 px on
 * the longer side. One shared deadline and thread interruption, both checked by expired, bound the
 * redirect loop and the read loop.
 */
package xyz.telsalio.tongpin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

final class RoomArtwork {
    private static final int TIMEOUT_MS = 3_000;
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final int MAX_SIDE = 320;
    private RoomArtwork() {}

    static Bitmap load(String rawUrl) {
        // 3000 * 5 / 3 gives a 5000 ms budget for all hops and the body together, on top of the
        // per-call 3000 ms timeouts.
        long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS * 5L / 3L;
        try {
            URI url = URI.create(rawUrl);
            for (int redirect = 0; redirect < 3 && !expired(deadline); ++redirect) {
                String host = url.getHost();
                if (!"https".equals(url.getScheme()) || url.getUserInfo() != null ||
                        url.getPort() != -1 ||
                        host == null || !("y.gtimg.cn".equals(host) ||
                        "music.126.net".equals(host) || host.endsWith(".music.126.net"))) return null;
                HttpsURLConnection connection =
                        (HttpsURLConnection) url.toURL().openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Each artwork host gets its own music site as Referer.
                    connection.setRequestProperty("Referer",
                            "y.gtimg.cn".equals(host) ? "https://y.qq.com/" : "https://music.163.com/");
                    int status = connection.getResponseCode();
                    // Any 3xx without a Location ends the load. A relative Location is resolved
                    // against the current URL and validated at the top of the next pass.
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) return null;
                        url = url.resolve(location);
                        continue;
                    }
                    String type = connection.getContentType();
                    // An unknown length (-1) passes here, so the size cap is enforced again while
                    // reading.
                    if (status != 200 || type == null || !type.startsWith("image/") ||
                            connection.getContentLengthLong() > MAX_BYTES) return null;
                    try (var stream = connection.getInputStream()) {
                        return readBitmap(stream, deadline);
                    }
                } finally {
                    connection.disconnect();
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
        return null;
    }

    private static boolean expired(long deadline) {
        return Thread.currentThread().isInterrupted() ||
                SystemClock.elapsedRealtime() >= deadline;
    }

    private static Bitmap readBitmap(InputStream stream, long deadline) throws IOException {
        var bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!expired(deadline)) {
            int read = stream.read(buffer);
            if (read == -1) return decode(bytes.toByteArray());
            // With 2,097,000 bytes held, a further 8192-byte read would pass the cap and rejects
            // the whole image.
            if (bytes.size() + read > MAX_BYTES) return null;
            bytes.write(buffer, 0, read);
        }
        return null;
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int side = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (side > (long) options.inSampleSize * MAX_SIDE) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
