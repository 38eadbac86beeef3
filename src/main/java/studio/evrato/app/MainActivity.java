/*
 * Runs a single-activity shell that shows the web app in a WebView. It loads the live site first
 * and switches to the assets bundled in the APK when a main-frame load fails with a connection
 * error. Every navigation passes through route(), which keeps the site's own hosts and the bundled
 * origin in the WebView and sends everything else to other apps, Custom Tabs or DownloadManager.
 * The page reaches native code through the Bridge object and the injected HOOK script. Native
 * results come back as calls to optional window.__evrato* callbacks, always evaluated on the UI
 * thread. Custom-scheme deep links return sign-in, OAuth connect and payment results. One
 * background executor does error reporting and image work.
 */
package studio.evrato.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Evrato web app in a WebView and handles what the page cannot:
 * deep links, external apps, file pickers, sharing, downloads, media
 * permissions and the offline fallback to the bundled app.
 *
 * Only the site's own hosts stay in the WebView. Other HTTPS destinations
 * open in Chrome Custom Tabs; app intents are launched externally.
 */
public class MainActivity extends Activity {

    /**
     * Appended once to the WebView user agent so the page can tell it runs inside this shell.
     */
    private static final String APP_MARKER = " EvratoAndroid/1.21";
    /**
     * Default domain of WebViewAssetLoader. Requests to this origin are answered from the APK
     * assets by EvratoClient.shouldInterceptRequest and never reach the network.
     */
    private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The __Host- prefix makes the cookie valid only with Secure, Path=/ and no Domain attribute,
     * which is exactly what sessionCookie writes.
     */
    private static final String SESSION_COOKIE = "__Host-grok-auth.session_token";
    private static final String PREF_TOKEN = "session_token";
    /**
     * Set by openCustomTab when a native hand-off page opens, and read and removed by handleIntent
     * when the session deep link comes back. A session token is only adopted while this flag is
     * set.
     */
    private static final String PREF_SIGN_IN = "sign_in_pending";
    /**
     * Two back presses at the root within this many milliseconds close the activity; see
     * handleBack.
     */
    private static final long EXIT_WINDOW_MS = 2000L;

    /**
     * Request codes that onActivityResult uses to tell results apart: REQ_FILE for the page's file
     * chooser and REQ_CONTACT for the contact picker.
     */
    private static final int REQ_FILE = 42;
    private static final int REQ_CAMERA = 43;
    private static final int REQ_CONTACT = 44;

    /**
     * Runs on every app page. The __evratoHook flag makes the second run (onPageStarted and then
     * onPageFinished) a no-op, and without the bridge it installs nothing. It replaces
     * navigator.share so that only file shares are accepted. The first file is read as a data URL,
     * and the platform is picked from the lowercased title, for example "TikTok" gives tiktok,
     * exactly "x" gives x, and anything unmatched gives instagram. The promise resolves as soon as
     * sharePost is called. A capture-phase click listener sends a[download] links with data: hrefs
     * to saveImage instead of the default action.
     */
    private static final String HOOK =
        "(function(){if(window.__evratoHook)return;window.__evratoHook=1;"
      + "var n=window.EvratoNative;if(!n||typeof n.sharePost!=='function')return;"
      + "navigator.canShare=function(d){return !!(d&&d.files&&d.files.length);};"
      + "navigator.share=function(d){return new Promise(function(resolve,reject){"
      + "var file=d&&d.files&&d.files[0];var text=(d&&d.text)||'';if(!file){reject(new DOMException('cancelled','AbortError'));return;}"
      + "var reader=new FileReader();reader.onload=function(){var title=((d&&d.title)||'').toLowerCase();"
      + "var platform='instagram';if(title.indexOf('tiktok')>=0)platform='tiktok';else if(title==='x'||title.indexOf('twitter')>=0)platform='x';"
      + "else if(title.indexOf('youtube')>=0)platform='youtube';else if(title.indexOf('linkedin')>=0)platform='linkedin';"
      + "n.sharePost(platform,String(reader.result),text,file.name||'vitrin.jpg');resolve();};"
      + "reader.onerror=function(){reject(reader.error||new Error('read'));};reader.readAsDataURL(file);});};"
      + "document.addEventListener('click',function(e){var el=e.target&&e.target.closest?e.target.closest('a[download]'):null;"
      + "if(!el||typeof n.saveImage!=='function')return;var href=el.getAttribute('href')||'';if(href.indexOf('data:')!==0)return;"
      + "e.preventDefault();n.saveImage(href,el.getAttribute('download')||'vitrin.jpg');},true);})();";

    /**
     * Read from a string resource. It is the base for the live home page, the session cookie,
     * error reports and the extra host that isLive accepts.
     */
    private String apiOrigin;
    private WebView webView;
    private ProgressBar progress;
    private View splash;
    private View offline;
    private WebViewAssetLoader assetLoader;

    /**
     * The WebView's pending file-chooser callback. Every path answers it exactly once, with null
     * when nothing was picked, and then clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    private Uri cameraUri;
    /**
     * Set by openFileChooser. launchChooser reads it to choose the picker type, and rememberPicked
     * reads it to decide whether the pick counts as a video.
     */
    private boolean chooserVideo;
    /**
     * The last picked video, kept for Bridge.uploadVideo. rememberPicked clears it whenever a
     * non-video is picked.
     */
    private Uri lastVideoUri;
    /**
     * Limits the switch to the bundle to one per loadHome call, so repeated connection errors do
     * not queue repeated bundle loads.
     */
    private boolean fallbackStarted;
    /**
     * Makes hideSplash run its fade only once. reload sets it back to false.
     */
    private boolean splashGone;
    /**
     * Guards loadBundled against reloading the bundle while it is already shown.
     */
    private boolean showingBundle;
    /**
     * A single thread, so tasks run in the order they are submitted. The crash handler depends on
     * this to wait for a report queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Counts error reports sent by this activity instance. reportShellFailure stops after three.
     */
    private int shellReports;

    @Override
    protected void onCreate(Bundle saved) {
        // The SplashScreen library needs this call before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(saved);
        // Draws edge to edge. The insets listener below gives the content back its padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // apiOrigin must be set before the crash reporter and the WebView use it.
        apiOrigin = getString(R.string.api_origin);

        registerBackHandler();
        installCrashReporter();
        // Serves the APK's assets folder under the local origin. The path "/" maps to the root of
        // assets, so "/index.html" reads assets/index.html.
        assetLoader = new WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);
        // Pads the root view by the system bar insets and consumes them, so child views do not
        // apply the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);

        splash = findViewById(R.id.splash);
        offline = findViewById(R.id.offline);
        progress = findViewById(R.id.progress);
        // The offline screen's retry button runs the same path as a first launch: splash shown,
        // live home loaded.
        findViewById(R.id.retry).setOnClickListener(v -> reload());

        webView = findViewById(R.id.web);
        // Clients, the bridge and settings must be in place before any URL loads below.
        configureWebView();

        // After recreation, the WebView's saved history is restored instead of loading home again.
        // The fallback flags keep their defaults.
        if (saved != null) {
            webView.restoreState(saved);
        } else {
            loadHome();
        }
        // Also handles the intent that launched the activity, after the home load has started, so
        // a deep link or url extra can replace it.
        handleIntent(getIntent());
    }

    private void installCrashReporter() {
        // The previous handler is captured so the process still ends the usual way after
        // reporting.
        Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Uses the exception's simple class name as the message and the full stack trace as
            // the stack. reportShellFailure masks and trims the stack.
            reportShellFailure(error.getClass().getSimpleName(),
                Log.getStackTraceString(error));
            // Let the queued report go out before the previous handler ends the process.
            try {
                // Submits an empty task and waits up to 4 seconds for it. Because the executor is
                // single-threaded, the empty task finishes only after the report queued just
                // before it. A timeout or interruption is ignored.
                io.submit(() -> { }).get(4, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
            // Without a previous handler this lambda simply returns.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private void reportShellFailure(String message, String stack) {
        // No report is sent when there is no origin, when the message is null, or after three
        // reports. The counter rises before the request runs, so failed posts count too.
        if (apiOrigin == null || apiOrigin.isEmpty()
            || message == null || shellReports >= 3) return;
        shellReports += 1;
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String safeMessage = message.replaceAll(
                    "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+", "[email]");
                String safeStack = (stack == null ? "" : stack).replaceAll(
                    "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+", "[email]");
                // The stack is masked first and then cut. A 4000-character stack sends only its
                // first 1500 characters.
                if (safeStack.length() > 1500) {
                    safeStack = safeStack.substring(0, 1500);
                }
                JSONObject body = new JSONObject();
                body.put("message", safeMessage);
                body.put("stack", safeStack);
                body.put("platform", "apk");
                body.put("release", "1.21");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(
                    apiOrigin + "/api/errors").openConnection();
                // The short timeouts keep a post well within the 4-second wait in the crash
                // handler.
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
                // Sends a Content-Length header for the known payload size instead of buffering or
                // chunking the body.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                // Reading the response code makes the request actually complete. The code itself
                // is not used.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // Crash reporting must never create a second crash.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Media on the page plays only after a user gesture.
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        // With multiple windows on, window.open and target=_blank reach
        // EvratoChrome.onCreateWindow instead of loading in place.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keep WebView from darkening the page on its own.
            s.setAlgorithmicDarkeningAllowed(false);
        }
        // The contains checks keep the markers from being appended twice. When the play_billing
        // resource is "1", a second EvratoPlayBilling/1 marker is added after EvratoAndroid.
        String ua = s.getUserAgentString();
        if (!ua.contains("EvratoAndroid/")) ua = ua + APP_MARKER;
        s.setUserAgentString("1".equals(getString(R.string.play_billing))
            && !ua.contains("EvratoPlayBilling/")
            ? ua + " EvratoPlayBilling/1" : ua);
        webView.setBackgroundColor(getColor(R.color.evrato_bg));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted in this WebView, as needed by embedded content from
        // other origins.
        cookies.setAcceptThirdPartyCookies(webView, true);

        // "EvratoNative" is the name that HOOK and the page look up as window.EvratoNative.
        webView.addJavascriptInterface(new Bridge(), "EvratoNative");
        webView.setWebViewClient(new EvratoClient());
        webView.setWebChromeClient(new EvratoChrome());
        // data: downloads are decoded and saved as images with a default name. APK-like downloads
        // go to DownloadManager, and every other download is ignored.
        webView.setDownloadListener((url, userAgent, disposition, mime, size) -> {
            if (url == null) return;
            if (url.startsWith("data:")) {
                saveDataUrl(url, "evrato.jpg");
                return;
            }
            if (isReleaseDownload(url, mime, disposition)) {
                enqueueRelease(Uri.parse(url));
            }
        });
    }

    private void loadHome() {
        // Resets both fallback flags, so a new connection failure can switch to the bundle again.
        fallbackStarted = false;
        showingBundle = false;
        // Always fetch the live home page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(apiOrigin + "/");
    }

    private void loadBundled() {
        // Also sets fallbackStarted, so a direct call blocks a second fallback from
        // onReceivedError.
        if (showingBundle) return;
        showingBundle = true;
        fallbackStarted = true;
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(APP_ORIGIN + "/");
    }

    private void reload() {
        // Puts the splash back at full opacity and sets splashGone to false, so the next app page
        // to finish fades it out again.
        offline.setVisibility(View.GONE);
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        splashGone = false;
        loadHome();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent and later recreation see the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A "url" extra is opened only when it points at the site's own hosts.
        if (intent != null && intent.getStringExtra("url") != null) {
            String target = intent.getStringExtra("url");
            // Removed so that handling the same intent again does not reload the page.
            intent.removeExtra("url");
            Uri pushUri = Uri.parse(target);
            // The ".appsite.example" suffix with its leading dot accepts subdomains but not a
            // different host that only ends in the same letters.
            String pushHost = pushUri.getHost() == null ? "" : pushUri.getHost();
            boolean sameWebApp = "https".equals(pushUri.getScheme())
                && (pushHost.equals("appsite.example")
                    || pushHost.endsWith(".appsite.example"));
            if (sameWebApp && webView != null) {
                webView.loadUrl(target);
                return;
            }
        }
        if (intent == null) return;
        Uri data = intent.getData();
        // Only the evrato scheme is handled here. Other data on the launch intent is ignored.
        if (data == null || !"evrato".equals(data.getScheme())) return;
        String host = data.getHost() == null ? "" : data.getHost();
        // Clear the custom-scheme data so the same link is not handled twice.
        intent.setData(null);
        // Stores the intent with its data cleared, so recreation does not deliver the deep link
        // again.
        setIntent(intent);
        if ("connect".equals(host)) {
            adoptConnect(data);
            return;
        }
        if ("pay".equals(host)) {
            adoptPay(data);
            return;
        }
        if (!"session".equals(host)) return;
        String token = data.getQueryParameter("token");
        // Only a sign-in that this app started through the native hand-off is adopted.
        boolean started = prefs().getBoolean(PREF_SIGN_IN, false);
        prefs().edit().remove(PREF_SIGN_IN).apply();
        if (!started || !acceptable(token)) {
            toast(getString(R.string.sign_in_failed));
            return;
        }
        adoptSession(token);
    }

    private void adoptConnect(Uri callback) {
        String platform = callback.getQueryParameter("platform");
        // Both values must be 1 to 20 lowercase letters, or they become empty. For example,
        // platform=abc with no error gives "/connect?connected=abc", and error=denied gives
        // "/connect?oauth=abc&error=denied".
        if (platform == null || !platform.matches("[a-z]{1,20}")) platform = "";
        String error = callback.getQueryParameter("error");
        if (error == null || !error.matches("[a-z]{1,20}")) error = "";
        final String path = error.isEmpty()
            ? "/connect?connected=" + platform
            : "/connect?oauth=" + platform + "&error=" + error;
        if (webView == null) return;
        // Posted so the script runs on the UI thread after the current work. It is skipped if the
        // activity was destroyed in the meantime.
        webView.post(() -> {
            if (isDestroyed() || webView == null) return;
            // JSONObject.quote turns the path into a JS string literal. location.replace resolves
            // it against the current page and leaves no history entry for the old page.
            webView.evaluateJavascript("location.replace(" + JSONObject.quote(path) + ");", null);
        });
    }

    private void adoptPay(Uri callback) {
        String status = callback.getQueryParameter("status");
        // Any status other than ok, review or fail becomes fail. A payment id must be 8 to 80
        // letters, digits or hyphens, or it is dropped. For example, status=ok&payment=abc-12345
        // gives "/checkout?pay=ok&payment=abc-12345".
        if (status == null || !status.matches("ok|review|fail")) status = "fail";
        String payment = callback.getQueryParameter("payment");
        if (payment == null || !payment.matches("[A-Za-z0-9-]{8,80}")) {
            payment = "";
        }
        String path = payment.isEmpty()
            ? "/checkout?pay=" + status
            : "/checkout?pay=" + status + "&payment=" + payment;
        if (webView == null) return;
        webView.post(() -> {
            if (isDestroyed() || webView == null) return;
            webView.evaluateJavascript("location.replace(" + JSONObject.quote(path) + ");", null);
        });
    }

    private void adoptSession(String token) {
        // Stores the token so the bundled page and DownloadManager can use it later.
        prefs().edit().putString(PREF_TOKEN, token).apply();
        CookieManager manager = CookieManager.getInstance();
        // Only after the cookie store confirms the new cookie is the token put into sessionStorage
        // and the page reloaded at "/", so that load is sent with the session cookie.
        manager.setCookie(apiOrigin, sessionCookie(token), ignored ->
            webView.post(() -> {
                if (isDestroyed() || webView == null) return;
                String js = "try{sessionStorage.setItem('grok-auth.bearer-token',"
                    + JSONObject.quote(token) + ");}catch(e){}location.replace('/');";
                webView.evaluateJavascript(js, null);
                hideSplash();
            }));
        // Writes the cookie store to disk so the session survives a restart.
        manager.flush();
    }

    private SharedPreferences prefs() {
        // All native state lives in one private preferences file named "evrato".
        return getSharedPreferences("evrato", MODE_PRIVATE);
    }

    /**
     * Accepts 10 to 8000 characters with no space, no control character, and no ';', '"' or '\'.
     * Those characters would break the cookie built by sessionCookie or the Bearer header. For
     * example, "abc" fails on length and "abcdefghij;x" fails on ';'.
     */
    private static boolean acceptable(String token) {
        if (token == null || token.length() < 10 || token.length() > 8000) return false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c <= 0x20 || c == ';' || c == '"' || c == '\\') return false;
        }
        return true;
    }

    private static String sessionCookie(String token) {
        // The attributes satisfy the __Host- prefix rules: Secure, Path=/, and no Domain.
        return SESSION_COOKIE + "=" + token + "; Path=/; Secure; SameSite=Lax";
    }

    private boolean isLocal(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        // Compares only the host, so any scheme on the asset-loader domain counts as local.
        return host != null && "appassets.androidplatform.net".equalsIgnoreCase(host);
    }

    private boolean isLive(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        // Hosts are lowercased, and the listed site hosts must match exactly. Any other host
        // passes only if it equals the host of apiOrigin. The scheme is not compared.
        host = host.toLowerCase(Locale.US);
        if (host.equals("appsite.example") || host.equals("www.appsite.example")
            || host.equals("evrato.appsite.example")
            || host.equals("reklam.appsite.example")
            || host.equals("admin.appsite.example")) return true;
        if (apiOrigin == null || apiOrigin.isEmpty()) return false;
        Uri configured = Uri.parse(apiOrigin);
        return configured.getHost() != null
            && host.equalsIgnoreCase(configured.getHost());
    }

    private boolean isAppPage(String url) {
        if (url == null) return false;
        // Unlike isLive, this compares the start of the whole URL string, including its scheme.
        if (url.startsWith(APP_ORIGIN)) return true;
        if (url.startsWith("https://appsite.example")
            || url.startsWith("https://www.appsite.example")
            || url.startsWith("https://evrato.appsite.example")
            || url.startsWith("https://reklam.appsite.example")) return true;
        return apiOrigin != null && !apiOrigin.isEmpty() && url.startsWith(apiOrigin);
    }

    private static boolean isNativeHandoff(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        // These two site paths start and finish a sign-in outside the WebView. route sends them to
        // a Custom Tab, and openCustomTab raises the sign-in flag for them.
        return "/api/native/app-start".equals(path)
            || "/api/native/app-return".equals(path);
    }

    private static boolean isReleaseDownload(String url, String mime, String disposition) {
        // Any one signal is enough: the release API path in the URL, an APK MIME type, or ".apk"
        // in the content disposition.
        if (url.contains("/api/release")) return true;
        if (mime != null && mime.contains("android.package-archive")) return true;
        return disposition != null && disposition.toLowerCase(Locale.US).contains(".apk");
    }

    private void enqueueRelease(Uri uri) {
        if (uri == null) return;
        try {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // With no DownloadManager, or on any failure below, the URL opens in a Custom Tab
            // instead.
            if (manager == null) {
                openCustomTab(uri);
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle(getString(R.string.release_downloading));
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Always saves under the same fixed name in the public Downloads folder.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "AppSite-13.0.0-release.apk");
            // DownloadManager runs outside the WebView, so the session is
            // passed along, but only to the site's own hosts.
            if (isLive(uri)) {
                // The download runs outside the WebView, so the cookies for apiOrigin and the
                // stored token are copied into the request headers.
                String cookie = CookieManager.getInstance().getCookie(apiOrigin);
                if (cookie != null && !cookie.isEmpty()) {
                    request.addRequestHeader("Cookie", cookie);
                }
                String token = prefs().getString(PREF_TOKEN, null);
                if (acceptable(token)) {
                    request.addRequestHeader("Authorization", "Bearer " + token);
                }
            }
            manager.enqueue(request);
            toast(getString(R.string.release_downloading));
        } catch (Exception ignored) {
            openCustomTab(uri);
        }
    }

    /** Returns true when the app consumed the navigation. */
    private boolean route(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if ("evrato".equals(scheme)) {
            handleAppLink(uri);
            return true;
        }
        if ("intent".equals(scheme) || isAppScheme(scheme)
            || "mailto".equals(scheme) || "tel".equals(scheme)) {
            launchExternal(uri);
            return true;
        }
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            launchExternal(uri);
            return true;
        }
        // Bundled pages load in the WebView.
        if (isLocal(uri)) return false;
        // Release downloads go through DownloadManager.
        if (isLive(uri) && "/api/release".equals(uri.getPath())) {
            enqueueRelease(uri);
            return true;
        }
        // The site's own pages stay in the WebView; native handoff routes and
        // all other sites open in a Custom Tab.
        if (isLive(uri) && !isNativeHandoff(uri)) return false;
        // Reached by https links to other sites and by the site's native hand-off paths.
        openCustomTab(uri);
        return true;
    }

    private void handleAppLink(Uri uri) {
        // A fresh intent carries no "url" extra, so handleIntent only runs its evrato-scheme
        // branch for it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(uri);
        handleIntent(intent);
    }

    private static boolean isAppScheme(String scheme) {
        // These schemes belong to the social apps the share flow targets. Like mailto and tel,
        // they are handed to other apps.
        return "instagram".equals(scheme) || "tiktok".equals(scheme)
            || "twitter".equals(scheme) || "youtube".equals(scheme)
            || "vnd.youtube".equals(scheme) || "linkedin".equals(scheme)
            || "fb".equals(scheme) || "snssdk1233".equals(scheme);
    }

    private void launchExternal(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        try {
            // For intent: URIs, the parsed intent is forced into the browsable category. Its
            // explicit component and selector are dropped and its URI grant flags are stripped, so
            // it resolves like an ordinary browsable link.
            if ("intent".equals(scheme)) {
                Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                parsed.addCategory(Intent.CATEGORY_BROWSABLE);
                parsed.setComponent(null);
                parsed.setSelector(null);
                parsed.setFlags(parsed.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                startActivity(parsed);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception ignored) {
            // When no app takes the link, a fallback comes first from a browser_fallback_url query
            // parameter. For intent: URIs it can also come from the extra of the same name. Only
            // an http or https fallback is opened.
            String fallback = uri.isHierarchical()
                ? uri.getQueryParameter("browser_fallback_url") : null;
            if (fallback == null && "intent".equals(scheme)) {
                try {
                    fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        .getStringExtra("browser_fallback_url");
                } catch (Exception malformed) {
                    fallback = null;
                }
            }
            if (fallback != null && (fallback.startsWith("https://")
                    || fallback.startsWith("http://"))) {
                // No app took the link; open the web fallback it carries.
                openCustomTab(Uri.parse(fallback));
            } else {
                toast(getString(R.string.app_missing));
            }
        }
    }

    private void openCustomTab(Uri uri) {
        // Opening a hand-off page on the site arms the one-time sign-in flag that handleIntent
        // checks for the returning session link.
        if (isLive(uri) && isNativeHandoff(uri)) {
            prefs().edit().putBoolean(PREF_SIGN_IN, true).apply();
        }
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(false);
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
            builder.setToolbarColor(getColor(R.color.evrato_bg));
            CustomTabsIntent tab = builder.build();
            // NO_HISTORY takes the tab off the back stack once the user leaves it, for example
            // when the deep link brings this activity back.
            tab.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            tab.launchUrl(this, uri);
        } catch (ActivityNotFoundException ignored) {
            // Without a Custom Tabs capable browser, it tries a plain VIEW intent and then shows a
            // toast.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException empty) {
                toast(getString(R.string.browser_missing));
            }
        }
    }

    private void hideSplash() {
        if (splashGone) return;
        splashGone = true;
        // Fades out over 280 ms and then removes the view from layout. The progress bar is hidden
        // at once.
        splash.animate().alpha(0f).setDuration(280).withEndAction(
            () -> splash.setVisibility(View.GONE));
        progress.setVisibility(View.GONE);
    }

    private void showOffline() {
        // Hides the splash without animation, so the offline screen shows at once.
        splash.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        offline.setVisibility(View.VISIBLE);
    }

    private void injectHooks(String url) {
        // Pages outside the app never get the hooks, the consent script or the token.
        if (!isAppPage(url)) return;
        // The bundled origin has its own sessionStorage. The stored token is copied into it on
        // each load so the bundled app can send it as a bearer token.
        if (url != null && url.startsWith(APP_ORIGIN)) {
            String token = prefs().getString(PREF_TOKEN, null);
            if (acceptable(token)) {
                webView.evaluateJavascript("try{sessionStorage.setItem('grok-auth.bearer-token',"
                    + JSONObject.quote(token) + ");}catch(e){}", null);
            }
        }
        syncConsentToWeb();
        webView.evaluateJavascript(HOOK, null);
    }

    /** Passes the native ad consent answer to the page's local storage and gtag. */
    private void syncConsentToWeb() {
        if (webView == null) return;
        String st = EvratoAds.isPersonalizedAllowed(this)
            ? "granted" : "denied";
        // Writes "granted" or "denied" to the evrato-ad-consent localStorage key. The page's gtag
        // consent state is updated only if gtag already exists, and errors are swallowed inside
        // the page.
        String js = "try{var st=" + JSONObject.quote(st)
            + ";localStorage.setItem('evrato-ad-consent',st);"
            + "if(typeof window.gtag==='function'){"
            + "window.gtag('consent','update',{"
            + "'ad_storage':st,'ad_user_data':st,"
            + "'ad_personalization':st,"
            + "'analytics_storage':st});}}catch(e){}";
        // Posted, and skipped once the WebView is gone or the activity destroyed.
        webView.post(() -> {
            if (webView != null && !isDestroyed()) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private void toast(String text) {
        // Safe to call from the io thread or a bridge thread because it always shows on the UI
        // thread.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    private void copy(String text) {
        if (text == null) return;
        ClipboardManager clipboard =
            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // A null clipboard service is ignored. Null text returns earlier.
            clipboard.setPrimaryClip(ClipData.newPlainText("Evrato", text));
        }
    }

    /**
     * The raw image bytes decoded from a data URL, with the MIME type that decode guessed from its
     * header.
     */
    private static final class Decoded {
        final byte[] bytes;
        final String mime;
        Decoded(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    private void shareDataUrl(String platform, String dataUrl, String text, String name) {
        // On the io thread: decode, write into cache/shares under a sanitized name (a file with
        // the same name is overwritten), get a FileProvider URI, then copy the caption and send on
        // the UI thread. A bad data URL returns silently, and any other failure shows the
        // app_missing toast.
        io.execute(() -> {
            try {
                Decoded image = decode(dataUrl);
                if (image == null) return;
                File dir = new File(getCacheDir(), "shares");
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                String file = safeName(name, image.mime);
                File output = new File(dir, file);
                try (FileOutputStream out = new FileOutputStream(output)) {
                    out.write(image.bytes);
                }
                // The authority must match the package name plus ".fileprovider", as declared for
                // the FileProvider.
                Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", output);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    copy(text);
                    sendImage(platform, uri, image.mime, text);
                });
            } catch (Exception ignored) {
                toast(getString(R.string.app_missing));
            }
        });
    }

    private void sendImage(String platform, Uri uri, String mime, String text) {
        Intent base = new Intent(Intent.ACTION_SEND);
        base.setType(mime);
        base.putExtra(Intent.EXTRA_STREAM, uri);
        // The caption goes along as text next to the image.
        base.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        // The ClipData and the read-grant flag let the receiving app open the content URI.
        base.setClipData(ClipData.newUri(getContentResolver(), "evrato", uri));
        base.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A known and installed platform app is targeted directly. Otherwise, or if it cannot be
        // started, the system chooser opens. For example, an unknown platform key goes straight to
        // the chooser.
        String pkg = packageFor(platform);
        if (pkg != null && installed(pkg)) {
            base.setPackage(pkg);
            try {
                startActivity(base);
                return;
            } catch (ActivityNotFoundException ignored) {
                base.setPackage(null);
            }
        }
        Intent chooser = Intent.createChooser(base, getString(R.string.share_chooser));
        // The grant flag and ClipData are also set on the chooser so the permission reaches the
        // app that is picked.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.setClipData(base.getClipData());
        startActivity(chooser);
    }

    private void saveDataUrl(String dataUrl, String requestedName) {
        // Decodes on the io thread. A bad data URL returns without any toast, and only a complete
        // write shows saved_image.
        io.execute(() -> {
            try {
                Decoded image = decode(dataUrl);
                if (image == null) return;
                String name = safeName(requestedName, image.mime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, image.mime);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Evrato");
                    // IS_PENDING keeps the entry hidden from other apps until the bytes are
                    // written. It is cleared afterwards.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) return;
                    try (OutputStream rawOut = getContentResolver().openOutputStream(uri)) {
                        if (rawOut == null) return;
                        rawOut.write(image.bytes);
                    }
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);
                } else {
                    // Before Android 10 the image goes to the app-specific external Pictures
                    // folder, which needs no storage permission.
                    File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (directory == null) return;
                    if (!directory.isDirectory()) directory.mkdirs();
                    try (FileOutputStream out =
                             new FileOutputStream(new File(directory, name))) {
                        out.write(image.bytes);
                    }
                }
                toast(getString(R.string.saved_image));
            } catch (Exception ignored) {
                toast(getString(R.string.app_missing));
            }
        });
    }

    private static String packageFor(String platform) {
        // Maps the platform keys produced by HOOK to app package names. Any other key gives null,
        // which makes sendImage use the chooser.
        if (platform == null) return null;
        switch (platform) {
            case "instagram": return "com.instagram.android";
            case "tiktok": return "com.zhiliaoapp.musically";
            case "x": return "com.twitter.android";
            case "youtube": return "com.google.android.youtube";
            case "linkedin": return "com.linkedin.android";
            default: return null;
        }
    }

    private boolean installed(String pkg) {
        // A missing package throws NameNotFoundException, which means not installed.
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private static String safeName(String requested, String mime) {
        // A blank name becomes "evrato.jpg", and every character outside letters, digits, '.', '_'
        // and '-' becomes '-'. A missing image extension is added from the MIME type. For example,
        // "my photo!.png" gives "my-photo-.png", and "post" with image/webp gives "post.webp".
        String name = requested == null || requested.trim().isEmpty()
            ? "evrato.jpg" : requested;
        name = name.replaceAll("[^A-Za-z0-9._-]", "-");
        String lower = name.toLowerCase(Locale.US);
        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")
            && !lower.endsWith(".png") && !lower.endsWith(".webp")) {
            if ("image/png".equals(mime)) name += ".png";
            else if ("image/webp".equals(mime)) name += ".webp";
            else name += ".jpg";
        }
        return name;
    }

    private static Decoded decode(String dataUrl) {
        if (dataUrl == null) return null;
        int comma = dataUrl.indexOf(',');
        if (comma < 0) return null;
        String header = dataUrl.substring(0, comma);
        // Only PNG and WebP are told apart by the header. Every other header, for example
        // "data:image/gif;base64", is labelled image/jpeg.
        String mime = header.contains("image/png") ? "image/png"
            : header.contains("image/webp") ? "image/webp" : "image/jpeg";
        try {
            // Malformed Base64 throws IllegalArgumentException and an empty result is rejected.
            // Both give null, so callers do nothing.
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            if (bytes.length == 0) return null;
            return new Decoded(bytes, mime);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void openFileChooser(
        ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A chooser still pending is answered with null before the new one takes over. The WebView
        // needs each callback answered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        // A video picker only when the page asks for video and not for images.
        chooserVideo = wantsVideo(params) && !wantsImage(params);
        launchChooser();
    }

    private void launchChooser() {
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(chooserVideo ? "video/*" : "image/*");
        if (!chooserVideo) {
            // Without a video request, the picker offers all images and lists common formats,
            // including HEIC, AVIF and DNG, as extra types.
            content.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "image/*", "image/jpeg", "image/png", "image/webp",
                "image/heic", "image/heif", "image/tiff", "image/avif",
                "image/gif", "image/bmp", "image/x-adobe-dng"});
        }
        Intent chooser = Intent.createChooser(
            content, getString(chooserVideo ? R.string.video_chooser : R.string.share_chooser));
        try {
            startActivityForResult(chooser, REQ_FILE);
        } catch (ActivityNotFoundException ignored) {
            // With no picker app, the page's callback is answered with null right away.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    private static List<String> acceptTypes(WebChromeClient.FileChooserParams params) {
        // Splits each accept entry on commas, trims the parts, lowercases them and drops empty
        // ones. For example, ["image/png, .JPG"] gives ["image/png", ".jpg"].
        ArrayList<String> out = new ArrayList<>();
        if (params == null || params.getAcceptTypes() == null) return out;
        for (String accept : params.getAcceptTypes()) {
            if (accept == null) continue;
            for (String token : accept.split(",")) {
                token = token.trim().toLowerCase(Locale.US);
                if (!token.isEmpty()) out.add(token);
            }
        }
        return out;
    }

    private static boolean wantsImage(WebChromeClient.FileChooserParams params) {
        List<String> types = acceptTypes(params);
        // An empty accept list means any file, which counts as wanting images.
        if (types.isEmpty()) return true;
        for (String t : types) {
            if ("*/*".equals(t) || t.startsWith("image/") || t.endsWith(".png")
                || t.endsWith(".jpg") || t.endsWith(".jpeg") || t.endsWith(".webp")
                || t.endsWith(".heic") || t.endsWith(".heif") || t.endsWith(".tif")
                || t.endsWith(".tiff") || t.endsWith(".avif") || t.endsWith(".dng")) {
                return true;
            }
        }
        return false;
    }

    private static boolean wantsVideo(WebChromeClient.FileChooserParams params) {
        // Matches video MIME types and the listed video extensions, case-insensitively because
        // acceptTypes lowercases.
        for (String t : acceptTypes(params)) {
            if (t.startsWith("video/") || t.endsWith(".mp4") || t.endsWith(".mov")
                || t.endsWith(".webm") || t.endsWith(".m4v")) return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The contact result is handled first. Cancelling or empty data sends null to the page.
        if (requestCode == REQ_CONTACT) {
            deliverContact(resultCode == RESULT_OK && data != null ? data.getData() : null);
            return;
        }
        if (requestCode != REQ_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri[] uris = null;
        if (resultCode == RESULT_OK && data != null) {
            // Only one file is passed back. When a picker returns several through ClipData, only
            // the first item is used.
            if (data.getData() != null) {
                uris = new Uri[] {data.getData()};
            } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                uris = new Uri[] {data.getClipData().getItemAt(0).getUri()};
            }
        }
        // The picked item is recorded before the callback, so a following uploadVideo call sees
        // it.
        if (uris != null && uris.length > 0) rememberPicked(uris[0]);
        if (fileCallback != null) fileCallback.onReceiveValue(uris);
        fileCallback = null;
        // The callback is always cleared after it is answered, even when nothing was picked.
        cameraUri = null;
    }

    private void rememberPicked(Uri uri) {
        String mime = "";
        // A failed type lookup leaves the MIME empty, and the item then counts as a video only if
        // the video picker was used.
        try { mime = getContentResolver().getType(uri); } catch (Exception ignored) { }
        lastVideoUri = chooserVideo || (mime != null && mime.startsWith("video/")) ? uri : null;
    }

    /** Reads name and phone of the picked contact and hands them to the page. */
    private void deliverContact(Uri uri) {
        String payload = "null";
        if (uri != null) {
            // In the phone data URI, "data1" holds the phone number and "display_name" the contact
            // name.
            String[] projection = {"display_name", "data1"};
            try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    JSONObject contact = new JSONObject();
                    String name = cursor.getString(0);
                    contact.put("name", name == null ? "" : name);
                    String phone = cursor.getString(1);
                    contact.put("phone", phone == null ? "" : phone);
                    // The page receives the contact as a JSON string to parse, for example
                    // "{\"name\":\"…\",\"phone\":\"…\"}", or null when nothing was read.
                    payload = JSONObject.quote(contact.toString());
                }
            } catch (Exception ignored) {
                payload = "null";
            }
        }
        // The page callback is optional. Without window.__evratoContact the script does nothing.
        String js = "window.__evratoContact&&window.__evratoContact(" + payload + ")";
        if (webView == null) return;
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(js, null);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is resumed and paused together with the activity.
        EvratoAds.resumeBanner(this);
    }

    @Override
    protected void onPause() {
        EvratoAds.pauseBanner(this);
        super.onPause();
    }

    private OnBackInvokedCallback backCallback;
    private long lastRootBackAt = 0L;

    /** Routes Android 13+ back events through handleBack. */
    private void registerBackHandler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || backCallback != null) return;
        // Registers only once and only on Android 13 and later. Older versions route back through
        // onKeyDown.
        backCallback = this::handleBack;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }

    private void handleBack() {
        // WebView history comes first, and going back there also resets the exit window.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            lastRootBackAt = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // For example, a press at 0 ms shows a toast, and one at 1500 ms finishes. A press at 2500
        // ms would only show the toast again and start a new window.
        if (now - lastRootBackAt <= EXIT_WINDOW_MS) {
            lastRootBackAt = 0L;
            finish();
            return;
        }
        lastRootBackAt = now;
        Toast.makeText(this, "Çıkmak için tekrar geri bas", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Any onBackPressed call that still arrives goes through the same handler.
        handleBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Android 13 the back key is handled and consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView's history so onCreate can restore it after recreation.
        if (webView != null) webView.saveState(out);
    }

    @Override
    protected void onDestroy() {
        // Stops the io thread and drops queued tasks. Later work that checks isDestroyed or a null
        // webView then does nothing.
        io.shutdownNow();
        // An open file chooser is answered with null before the WebView is destroyed.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = null;
        if (webView != null) {
            webView.destroy();
            // Set to null so posted callbacks that check webView skip their work after
            // destruction.
            webView = null;
        }
        super.onDestroy();
    }


    /**
     * Serves the bundled app, routes main-frame navigations, injects hooks, and switches to the
     * bundle on connection failures.
     */
    private final class EvratoClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only local-origin requests are answered here. Returning null lets the WebView load
            // everything else itself.
            if (!isLocal(uri)) return null;
            String path = uri.getPath() == null ? "/" : uri.getPath();
            WebResourceResponse asset = openBundled(path);
            if (asset != null) return asset;
            // SPA fallback only for extensionless navigations.  A missing
            // script/source map must stay missing instead of becoming a
            // misleading HTML 200 response.
            if (path.indexOf('.') < 0) return openBundled("/index.html");
            return null;
        }

        private WebResourceResponse openBundled(String requested) {
            String path = requested.startsWith("/") ? requested : "/" + requested;
            WebResourceResponse response = assetLoader.shouldInterceptRequest(
                Uri.parse(APP_ORIGIN + path));
            // A response without data counts as missing, so the fallback logic above can run.
            return response != null && response.getData() != null ? response : null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sub-frame navigations are never routed. They load inside the WebView.
            if (!request.isForMainFrame()) return false;
            return route(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
            // Injecting at start lets the hooks exist early. onPageFinished injects again, and the
            // guard in HOOK keeps this harmless.
            injectHooks(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            // Only app pages clear the offline screen and the splash, so a foreign page left in
            // the WebView does not do it.
            if (isAppPage(url)) {
                offline.setVisibility(View.GONE);
                hideSplash();
            }
            injectHooks(url);
        }

        @Override
        public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame connection failures matter here. Sub-resource and HTTP errors are
            // ignored.
            if (request == null || !request.isForMainFrame() || error == null
                || !isConnectionFailure(error.getErrorCode())) return;
            // A failing bundled page shows the offline screen rather than loading again.
            if (isLocal(request.getUrl())) {
                // If both the production page and bundle are unavailable, show
                // an offline state instead of looping through another page load.
                showOffline();
                return;
            }
            reportShellFailure("WebView connection failure",
                "code=" + error.getErrorCode());
            // The bundle is loaded once per loadHome call. It is posted so it does not load from
            // inside the error callback.
            if (!fallbackStarted) {
                fallbackStarted = true;
                view.post(() -> loadBundled());
            }
        }
    }

    private static boolean isConnectionFailure(int code) {
        // These are the WebView error codes treated as no connection.
        return code == WebViewClient.ERROR_CONNECT
            || code == WebViewClient.ERROR_HOST_LOOKUP
            || code == WebViewClient.ERROR_TIMEOUT
            || code == WebViewClient.ERROR_IO;
    }

    /**
     * Handles progress, file choosers, new windows and media permissions for the main WebView.
     */
    private final class EvratoChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            progress.setProgress(value);
            // The bar hides once progress reaches 100.
            progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(
            WebView view,
            ValueCallback<Uri[]> callback,
            FileChooserParams params) {
            MainActivity.this.openFileChooser(callback, params);
            // Returning true means the activity owns the callback. openFileChooser answers it.
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                      Message resultMsg) {
            // No long-lived untrusted WebView window.  The opened URL is
            // immediately classified exactly like a same-window navigation.
            WebView popup = new WebView(MainActivity.this);
            // The popup is never added to the layout. Its first navigation is routed like a click
            // in the main WebView, site pages load in the main WebView, and the popup is destroyed
            // at once. For example, window.open to another site opens a Custom Tab.
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView child, WebResourceRequest req) {
                    Uri url = req.getUrl();
                    if (!route(url) && url != null && webView != null) {
                        webView.loadUrl(url.toString());
                    }
                    child.destroy();
                    return true;
                }
            });
            WebView.WebViewTransport transport =
                (WebView.WebViewTransport) resultMsg.obj;
            // Hands the new WebView back to the requesting page, as the WebView API requires when
            // onCreateWindow returns true.
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only camera and microphone are granted, and only the part of the request that asks
            // for them. For example, a request for video and MIDI grants only video. A request
            // with neither is denied.
            String[] resources = request.getResources();
            List<String> allowed = new ArrayList<>();
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    allowed.add(resource);
                }
            }
            if (allowed.isEmpty()) request.deny();
            else request.grant(allowed.toArray(new String[0]));
        }
    }

    /**
     * Methods exposed to the page as window.EvratoNative. They run on a WebView background thread,
     * so UI work is posted with runOnUiThread or webView.post.
     */
    private final class Bridge {
        @JavascriptInterface
        public void sharePost(String platform, String dataUrl, String text, String name) {
            // The platform key chooses a target app in sendImage. The name only shapes the cache
            // file name.
            shareDataUrl(platform, dataUrl, text, name);
        }

        @JavascriptInterface
        public void shareToInstagram(String dataUrl, String text) {
            // The same path with the instagram key and a fixed file name.
            shareDataUrl("instagram", dataUrl, text, "evrato-gonderi.jpg");
        }

        @JavascriptInterface
        public void copyText(String text) {
            runOnUiThread(() -> copy(text));
        }

        @JavascriptInterface
        public void saveImage(String dataUrl, String name) {
            saveDataUrl(dataUrl, name);
        }

        @JavascriptInterface
        public void signInWithGoogle() {
            // Starts native sign-in with the web client id resource. The ID token or the error
            // message goes to the page through deliverGoogle.
            runOnUiThread(() -> GoogleSignIn.start(MainActivity.this,
                getString(R.string.google_web_client_id),
                new GoogleSignIn.Callback() {
                    @Override public void onToken(String idToken) { deliverGoogle(idToken, null); }
                    @Override public void onError(String message) { deliverGoogle(null, message); }
                }));
        }

        @JavascriptInterface
        public void openExternal(String raw) {
            // Web URLs always open in a Custom Tab here, even site pages. Other schemes go through
            // route.
            if (raw == null || raw.trim().isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Uri uri = Uri.parse(raw);
                    String scheme = uri.getScheme() == null
                        ? "" : uri.getScheme().toLowerCase(Locale.US);
                    if ("https".equals(scheme) || "http".equals(scheme)) {
                        openCustomTab(uri);
                    } else {
                        route(uri);
                    }
                } catch (Exception ignored) {
                    toast(getString(R.string.app_missing));
                }
            });
        }

        @JavascriptInterface
        public void openInBrowser(String raw) {
            if (raw == null || raw.trim().isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Uri uri = Uri.parse(raw.trim());
                    String scheme = uri.getScheme() == null
                        ? "" : uri.getScheme().toLowerCase(Locale.US);
                    // Non-web schemes are ignored silently. Web URLs go to the default handler
                    // through a VIEW intent, not to a Custom Tab.
                    if (!"https".equals(scheme) && !"http".equals(scheme)) return;
                    // Hands the page to an outside browser app.
                    launchExternal(uri);
                } catch (Exception ignored) {
                    toast(getString(R.string.app_missing));
                }
            });
        }

        /** Keeps the session token for the native side and sets the session
         *  cookie in the WebView cookie jar. */
        @JavascriptInterface
        public void rememberSession(String token) {
            // Invalid tokens are dropped without telling the page. Valid ones go both to
            // preferences and to the cookie jar for apiOrigin.
            if (!acceptable(token)) return;
            prefs().edit().putString(PREF_TOKEN, token).apply();
            CookieManager.getInstance().setCookie(apiOrigin, sessionCookie(token));
            CookieManager.getInstance().flush();
        }

        @JavascriptInterface
        public void uploadVideo(String kindJson) {
            // Uploads the video recorded by rememberPicked from the latest pick. A missing kind
            // becomes "{}".
            VideoUpload.start(MainActivity.this, lastVideoUri,
                kindJson == null ? "{}" : kindJson, new VideoUpload.Callback() {
                    @Override public void onProgress(int progress) {
                        if (webView == null) return;
                        // Progress values are passed to window.__evratoUploadProgress as a number.
                        webView.post(() -> { if (webView != null) webView.evaluateJavascript(
                            "window.__evratoUploadProgress&&window.__evratoUploadProgress(" +
                            progress + ")", null); });
                    }
                    @Override public void onDone(boolean ok, int status,
                                                 String body, String message) {
                        if (webView == null) return;
                        JSONObject result = new JSONObject();
                        // The result becomes a JSON object, which is also a valid JS object
                        // literal, so it is put into the call as is.
                        try { result.put("ok", ok); result.put("status", status);
                              result.put("body", body == null ? "" : body);
                              result.put("message", message == null ? "" : message); }
                        catch (JSONException ignored) { return; }
                        String js = "window.__evratoUploadDone&&window.__evratoUploadDone(" +
                                    result + ")";
                        webView.post(() -> { if (webView != null)
                            webView.evaluateJavascript(js, null); });
                    }
                });
        }

        @JavascriptInterface
        public void enableNotifications() {
            runOnUiThread(() -> {
                // On Android 13 and later without the notification permission, a long toast is
                // shown first. EvratoPush.enable is called either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, R.string.permission_notifications,
                        Toast.LENGTH_LONG).show();
                }
                EvratoPush.enable(MainActivity.this, token -> {
                    if (webView == null) return;
                    // A null token reaches the page as an empty string.
                    String quoted = JSONObject.quote(token == null ? "" : token);
                    webView.post(() -> {
                        if (webView == null) return;
                        webView.evaluateJavascript(
                            "window.__evratoPushToken&&" +
                            "window.__evratoPushToken(" + quoted + ")", null);
                    });
                });
            });
        }

        @JavascriptInterface
        public void showRewardedAd() {
            // The same as showRewardedAdFor with an empty nonce.
            showRewardedAdFor("");
        }

        @JavascriptInterface
        public void showRewardedAdFor(String nonce) {
            // A null nonce becomes empty before it is passed to EvratoAds.
            runOnUiThread(() -> EvratoAds.showRewarded(
                MainActivity.this, webView, nonce == null ? "" : nonce));
        }

        @JavascriptInterface
        public void requestReview() {
            runOnUiThread(() -> {
                try {
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                    // A failed or empty review request reports false. Otherwise true is reported
                    // once the launched flow completes, whatever the user did in it.
                    manager.requestReviewFlow().addOnCompleteListener(req -> {
                        if (!req.isSuccessful() || req.getResult() == null) {
                            deliverReview(false);
                            return;
                        }
                        manager.launchReviewFlow(MainActivity.this, req.getResult())
                            .addOnCompleteListener(done -> deliverReview(true));
                    });
                } catch (Throwable ignored) {
                    // A missing or failing review flow is only reported to the page.
                    deliverReview(false);
                }
            });
        }

        @JavascriptInterface
        public void showInterstitial() {
            // Runs on the UI thread with the main WebView passed to EvratoAds.
            runOnUiThread(() -> EvratoAds.showInterstitial(MainActivity.this, webView));
        }

        /** Starts a Play purchase through PlayBillingGate, looked up by name,
         *  when Play billing is switched on for this build. */
        @JavascriptInterface
        public void startPlayPurchase(String productId) {
            runOnUiThread(() -> {
                // With billing off in this build, the page gets a failure result with a message
                // instead.
                if (!"1".equals(getString(R.string.play_billing))) {
                    deliverPlayPurchase(false, productId, "",
                        "Play satın alma bu sürümde kapalı.");
                    return;
                }
                try {
                    // Looks up a static start(Activity, WebView, String) on the named class. A
                    // missing class or method, or a failure inside it, reports a failed purchase
                    // to the page.
                    Class<?> gateClass = Class.forName(
                        "studio.evrato.app.PlayBillingGate");
                    Method start = gateClass.getMethod("start", Activity.class,
                        WebView.class, String.class);
                    start.invoke(null, MainActivity.this, webView,
                        productId == null ? "" : productId);
                } catch (Throwable ignored) {
                    deliverPlayPurchase(false, productId, "",
                        "Play satın alma açılamadı.");
                }
            });
        }

        @JavascriptInterface
        public void setBannerVisible(boolean visible) {
            // Shows or hides the banner view in the layout through EvratoAds.
            runOnUiThread(() -> EvratoAds.setBanner(
                MainActivity.this, findViewById(R.id.banner), visible));
        }

        /** Opens the system phone contact picker; the result arrives in onActivityResult. */
        @JavascriptInterface
        public void pickContact() {
            runOnUiThread(() -> {
                try {
                    // Picks from phone data rows, so the chosen row carries both a name and a
                    // number.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(intent, REQ_CONTACT);
                } catch (ActivityNotFoundException ignored) {
                    deliverContact(null);
                }
            });
        }

        @JavascriptInterface
        public void clearSession() {
            // Removes the stored token and every cookie in the WebView's cookie store, not only
            // the session cookie.
            prefs().edit().remove(PREF_TOKEN).apply();
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        /** Returns the native ad consent answer. */
        @JavascriptInterface
        public String getConsentStatus() {
            // Returned straight to the page's synchronous call as "granted" or "denied".
            return EvratoAds.isPersonalizedAllowed(MainActivity.this)
                ? "granted" : "denied";
        }
    }

    private void deliverGoogle(String idToken, String error) {
        if (webView == null) return;
        webView.post(() -> {
            if (webView == null) return;
            // Each missing value becomes JS null, so the page gets (token, null) on success or
            // (null, message) on error.
            String js = "window.__evratoGoogle&&window.__evratoGoogle(" +
                (idToken == null ? "null" : JSONObject.quote(idToken)) + "," +
                (error == null ? "null" : JSONObject.quote(error)) + ")";
            webView.evaluateJavascript(js, null);
        });
    }

    private void deliverPlayPurchase(boolean ok, String productId,
                                     String purchaseToken, String message) {
        if (webView == null) return;
        // Builds the result object by hand. The boolean goes in as true or false, and each string
        // is quoted, with null turned into an empty string.
        String js = "window.__evratoPlayPurchase&&window." +
            "__evratoPlayPurchase({\"ok\":" + ok + ",\"productId\":" +
            JSONObject.quote(productId == null ? "" : productId) +
            ",\"purchaseToken\":" + JSONObject.quote(
                purchaseToken == null ? "" : purchaseToken) +
            ",\"message\":" + JSONObject.quote(message == null ? "" : message) + "})";
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(js, null);
        });
    }

    private void deliverReview(boolean opened) {
        if (webView == null) return;
        webView.post(() -> {
            if (webView == null) return;
            // opened is true only when the review flow was launched and completed.
            webView.evaluateJavascript(
                "window.__evratoReview&&window.__evratoReview(" + opened + ")", null);
        });
    }
}
