package studio.evrato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the jobs that reach the site's API against stubs/ApiServer.java on api_origin. */
public class UploadAndReportTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Process server;

    private void startServer() throws Exception {
        int port = Uri.parse(origin).getPort();
        assertTrue("build with -Dapi.origin=http://127.0.0.1:<port>", port > 0);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/ApiServer.java", String.valueOf(port), folder.getRoot().getPath())
            .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("ApiServer listening"));
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    /** Picks a video through the page's file chooser, as a user does. */
    private byte[] pickVideo() throws Exception {
        File video = new File(activity.getCacheDir(), "shares/klip.mp4");
        video.getParentFile().mkdirs();
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        Intent chooser = openChooser(value -> { }, "video/*");
        shadowOf(activity).receiveResult(
            chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return bytes;
    }

    private List<String> uploadAnswers() {
        idle();
        return scripts().stream().filter(js -> js.startsWith("window.__evratoUploadDone&&"))
            .collect(Collectors.toList());
    }

    private List<String> errorsLog() {
        try {
            return Files.readAllLines(new File(folder.getRoot(), "errors.log").toPath());
        } catch (Exception missing) {
            return List.of();
        }
    }

    // Job 12
    @Test
    public void uploadSendsPickedVideoWithProgressAndServerAnswer() throws Exception {
        startServer();
        byte[] bytes = pickVideo();
        call("uploadVideo", "{\"kind\":\"reel\"}");
        await(() -> !uploadAnswers().isEmpty());

        String js = uploadAnswers().get(0);
        JSONObject done = new JSONObject(js.substring(js.indexOf("(") + 1, js.length() - 1));
        assertTrue(js, done.getBoolean("ok"));
        assertEquals(201, done.getInt("status"));
        JSONObject stored = new JSONObject(done.getString("body"));
        assertEquals(bytes.length, stored.getInt("size"));
        assertEquals("{\"kind\":\"reel\"}", stored.getString("kind"));
        assertArrayEquals(bytes,
            Files.readAllBytes(new File(folder.getRoot(), stored.getString("name")).toPath()));
        assertTrue(scripts().contains(
            "window.__evratoUploadProgress&&window.__evratoUploadProgress(100)"));
    }

    @Test
    public void uploadWithoutVideoOrServerTellsPageItFailed() throws Exception {
        call("uploadVideo", "{}");
        JSONObject none = new JSONObject(uploadAnswers().get(0).replaceAll("^[^(]*\\(|\\)$", ""));
        assertFalse(none.getBoolean("ok"));
        assertEquals("Önce bir video seç.", none.getString("message"));

        pickVideo();
        call("uploadVideo", "{}");
        await(() -> uploadAnswers().size() == 2);
        JSONObject refused = new JSONObject(uploadAnswers().get(1).replaceAll("^[^(]*\\(|\\)$", ""));
        assertFalse(refused.getBoolean("ok"));
        assertEquals(0, refused.getInt("status"));
        assertFalse(refused.getString("message").isEmpty());
    }

    // Job 3, and the report of job 2
    @Test
    public void connectionFailureAndCrashesAreReportedMaskedCutAndCapped() throws Exception {
        startServer();
        shadowOf(web).getWebViewClient().onReceivedError(
            web, request(origin + "/"), error(WebViewClient.ERROR_CONNECT));
        await(() -> errorsLog().size() == 1);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        for (int i = 0; i < 3; i++) {
            handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("kayıt ayse.kaya@example.com için bozuldu"));
        }
        await(() -> errorsLog().size() == 3);
        Thread.sleep(300);
        assertEquals(3, errorsLog().size());

        JSONObject failure = new JSONObject(errorsLog().get(0));
        assertEquals("WebView connection failure", failure.getString("message"));
        assertEquals("code=" + WebViewClient.ERROR_CONNECT, failure.getString("stack"));
        JSONObject crash = new JSONObject(errorsLog().get(1));
        assertEquals("IllegalStateException", crash.getString("message"));
        assertTrue(crash.getString("stack").contains("kayıt [email] için bozuldu"));
        assertFalse(crash.getString("stack").contains("@example.com"));
        assertEquals(1500, crash.getString("stack").length());
        assertEquals("apk", crash.getString("platform"));
        assertEquals("1.21", crash.getString("release"));
    }
}
