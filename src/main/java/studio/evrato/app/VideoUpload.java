/*
 * Uploads a picked content Uri to the site's /api/videos endpoint as a single multipart/form-data
 * POST, on a background thread. The POST has a "kind" text field and a "file" part. start rejects
 * a null Uri and spawns the thread. send wraps the raw file bytes in a multipart head and tail,
 * then attaches the WebView cookie for the origin and the stored bearer token. It streams the file
 * while reporting whole percents, then reads the reply into a string for onDone. Apart from the
 * missing-Uri case, every callback runs on the upload thread, so receivers must move to the UI
 * thread themselves.
 */
package studio.evrato.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sends the picked video to the site's API as multipart/form-data, with the
 * session, and reports progress in percent as the bytes go out.
 */
final class VideoUpload {

    /**
     * onProgress gets values from 0 to 100, and each value differs from the one before it.
     * onDone's status is 0 when no HTTP reply was read, and message is empty on a completed
     * exchange.
     */
    interface Callback {
        void onProgress(int progress);
        void onDone(boolean ok, int status, String body, String message);
    }

    private VideoUpload() {}

    static void start(Context context, Uri uri, String kindJson, Callback callback) {
        if (uri == null) {
            // Runs synchronously on the caller's thread, because no upload thread exists yet.
            callback.onDone(false, 0, "", "Önce bir video seç.");
            return;
        }
        // The application context is kept instead of the caller's context, so the upload thread
        // does not hold on to an Activity.
        Context app = context.getApplicationContext();
        new Thread(() -> send(app, uri, kindJson, callback), "evrato-upload").start();
    }

    private static void send(Context app, Uri uri, String kindJson, Callback callback) {
        HttpURLConnection connection = null;
        try {
            ContentResolver resolver = app.getContentResolver();
            String mime = resolver.getType(uri);
            // Double quotes are stripped so the name cannot close the quoted filename parameter in
            // the part header.
            String name = displayName(resolver, uri).replace("\"", "");
            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
            if (fd == null) throw new FileNotFoundException(uri.toString());
            // getStatSize gives -1 when the provider cannot tell the size, and that case selects
            // chunked streaming below.
            long size = fd.getStatSize();
            // A random boundary keeps the delimiter from matching bytes that happen to sit in the
            // video.
            String boundary = "evrato-" + UUID.randomUUID();
            byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"kind\"\r\n\r\n" + kindJson + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: " + (mime == null ? "video/mp4" : mime) + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

            String origin = app.getString(R.string.api_origin);
            connection = (HttpURLConnection) new URL(origin + "/api/videos").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
            String cookie = CookieManager.getInstance().getCookie(origin);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            String token = app.getSharedPreferences("evrato", Context.MODE_PRIVATE)
                .getString("session_token", null);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (size >= 0) {
                // The declared length must equal every byte written. For example, a 180-byte head,
                // a 1 000 000-byte file and a 60-byte tail give 1 000 240.
                connection.setFixedLengthStreamingMode(head.length + size + tail.length);
            } else {
                connection.setChunkedStreamingMode(0);
            }

            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                 OutputStream out = connection.getOutputStream()) {
                out.write(head);
                long sent = 0;
                int last = -1;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // Worked example: with size 200 000, the first 65 536-byte read gives 65 536 ×
                    // 100 / 200 000 = 32. min caps the value at 100 if the file grew while being
                    // read. A size of 0 or -1 keeps the value at 0.
                    int percent = size > 0 ? (int) Math.min(100, sent * 100 / size) : 0;
                    // Reports only changes, so several reads that land on the same percent produce
                    // one call.
                    if (percent != last) callback.onProgress(last = percent);
                }
                out.write(tail);
                // Guarantees a final 100 even when the size was unknown or zero and the loop
                // stayed at 0.
                if (last < 100) callback.onProgress(100);
            }

            int status = connection.getResponseCode();
            // Replies of 400 and above only offer the error stream, which may be null; in that
            // case the body stays empty.
            InputStream response = status >= 400
                ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (response != null) {
                try (InputStream stream = response) {
                    int read;
                    while ((read = stream.read(buffer)) > 0) body.write(buffer, 0, read);
                }
            }
            // Success means a 2xx status. For example, 201 / 100 = 2 counts as ok, while 302 / 100
            // = 3 does not, though its body is still passed on.
            callback.onDone(status / 100 == 2, status, body.toString("UTF-8"), "");
        } catch (Exception e) {
            // Any failure is reported with status 0 and an empty body. The exception's class name
            // stands in when it carries no message.
            callback.onDone(false, 0, "",
                e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally {
            // Runs on success and on failure alike, releasing the connection whether or not a
            // reply was read.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Asks the provider for the display name. If that fails, it falls back to the Uri's last path
     * segment, and then to "video.mp4".
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            // Not every provider answers queries; the path names the file then.
        }
        // Reached when the query returns no row, a null name, or throws.
        String last = uri.getLastPathSegment();
        return last == null ? "video.mp4" : last;
    }
}
