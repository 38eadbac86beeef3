/*
 * Tests MainActivity's behaviour as a WebView shell by calling its WebViewClient, WebChromeClient,
 * download listener and bridge methods directly. Deep links and notification intents are delivered
 * through the activity controller. Each test then checks observable results: the last URL loaded,
 * scripts sent to the page, shared preferences, cookies, DownloadManager requests, MediaStore
 * inserts, started intents, the clipboard and toasts. Background saving and sharing are waited for
 * with await, while main-thread work is drained with idle.
 */
package studio.evrato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Address the WebView switches to when the live origin fails; pages under it are served by
     * shouldInterceptRequest.
     */
    private static final String BUNDLE = "https://appassets.androidplatform.net/";
    /**
     * Fourteen characters of allowed symbols, so it passes the token checks;
     * sessionTokensAreChecked shows nine characters refused and ten accepted.
     */
    private static final String TOKEN = "tok_1234567890";
    /**
     * A four-byte payload, so the decoded bytes can be compared exactly against what reached the
     * resolver or the cache file.
     */
    private static final String PNG = "data:image/png;base64,"
        + Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP);

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("evrato", Context.MODE_PRIVATE);
    }

    /**
     * newIntent goes through onNewIntent as a running app would receive the link; idle then runs
     * whatever the handler posted.
     */
    private void deepLink(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle();
    }

    /**
     * JSONObject.quote wraps the path in double quotes, which matches how the app writes the
     * location.replace script.
     */
    private boolean replaced(String path) {
        return ran("location.replace(" + JSONObject.quote(path) + ");");
    }

    /**
     * Compares whole scripts, so a script with extra text around it does not count.
     */
    private boolean ran(String script) {
        idle();
        return scripts().contains(script);
    }

    /**
     * The Custom Tabs session extra is what separates a Custom Tab launch from a plain browser
     * VIEW intent.
     */
    private boolean isCustomTab(Intent intent, String url) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
            && url.equals(intent.getDataString())
            && intent.hasExtra("android.support.customtabs.extra.SESSION");
    }

    private List<DownloadManager.Request> downloads() {
        ShadowDownloadManager manager =
            shadowOf(activity.getSystemService(DownloadManager.class));
        List<DownloadManager.Request> out = new ArrayList<>();
        // Request ids are scanned upward from 0 until as many requests as the manager counts have
        // been collected, skipping ids with no request.
        for (long id = 0; out.size() < manager.getRequestCount(); id++) {
            if (manager.getRequest(id) != null) out.add(manager.getRequest(id));
        }
        return out;
    }

    /** Stands in for MediaStore: each inserted picture's bytes, by insert order. */
    private List<ByteArrayOutputStream> acceptPictures() {
        List<ByteArrayOutputStream> pictures = new ArrayList<>();
        for (int id = 1; id <= 8; id++) {
            pictures.add(new ByteArrayOutputStream());
            shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), pictures.get(id - 1));
        }
        return pictures;
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert
            : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            // Only names of inserts that reached the resolver appear, so rejected inputs show up
            // as missing entries.
            names.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return names;
    }

    private void installBrowser() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        // Turning on checkActivities makes unresolvable intents fail; registering an https VIEW
        // handler lets a web fallback URL still open.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    // Job 1
    @Test
    public void startShowsSplashLoadsLiveHomeWithMarkerAndBridge() {
        View splash = activity.findViewById(R.id.splash);
        // The splash is up before any page has finished loading.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(origin + "/", shadowOf(web).getLastLoadedUrl());
        // The suffix tells the site it runs inside this app and which native features it offers.
        assertTrue(web.getSettings().getUserAgentString()
            .endsWith(" EvratoAndroid/1.21 EvratoPlayBilling/1"));
        assertNotNull(shadowOf(web).getJavascriptInterface("EvratoNative"));

        View root = activity.findViewById(R.id.root);
        // System bar insets of 24 at the top and 48 at the bottom must become the root view's
        // padding, so content stays clear of the bars.
        root.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .build().toWindowInsets());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());

        client().onPageFinished(web, origin + "/");
        // The splash is hidden after a delay following onPageFinished; one second of simulated
        // time is enough for it to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    // Job 2
    @Test
    public void connectionFailureFallsBackToBundleThenOfflineViewAndRetry() throws Exception {
        // A host lookup failure on the main frame switches the WebView to the bundled copy of the
        // site.
        client().onReceivedError(web, request(origin + "/"), error(WebViewClient.ERROR_HOST_LOOKUP));
        idle();
        assertEquals(BUNDLE, shadowOf(web).getLastLoadedUrl());

        WebResourceResponse page = client().shouldInterceptRequest(web, request(BUNDLE + "feed"));
        // A route such as /feed gets the bundled HTML page, so client-side routing works offline.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<h1>Evrato</h1>"));
        // Asset paths are not intercepted; null lets the WebView fetch them itself.
        assertNull(client().shouldInterceptRequest(web, request(BUNDLE + "assets/app.js")));

        // A second failure while already on the bundle gives up and shows the offline view.
        client().onReceivedError(web, request(BUNDLE), error(WebViewClient.ERROR_CONNECT));
        View offline = activity.findViewById(R.id.offline);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Retry hides the offline view and loads the live home again.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(origin + "/", shadowOf(web).getLastLoadedUrl());
    }

    // Job 4
    @Test
    public void deepLinksAdoptSessionAndSendPageToConnectAndCheckout() {
        // The page starts sign-in through the native hand-off; its link comes back.
        client().shouldOverrideUrlLoading(web, request(origin + "/api/native/app-start"));
        deepLink("evrato://session?token=" + TOKEN);
        assertEquals(TOKEN, prefs().getString("session_token", null));
        // Once adopted, the token is stored in preferences and written into the page's
        // sessionStorage before the page reloads at '/'.
        assertTrue(ran("try{sessionStorage.setItem('grok-auth.bearer-token',\"" + TOKEN
            + "\");}catch(e){}location.replace('/');"));

        client().shouldOverrideUrlLoading(web, request(origin + "/api/native/app-start"));
        // A token that fails the checks is refused with the sign-in failed toast instead of being
        // stored.
        deepLink("evrato://session?token=short");
        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        // A session link that no sign-in of this app started is not adopted.
        deepLink("evrato://session?token=foreign-token-1234");
        assertEquals(TOKEN, prefs().getString("session_token", null));

        deepLink("evrato://connect?platform=tiktok");
        // Connect links become /connect with connected=<platform>, and pay links become /checkout
        // with the status and payment id.
        assertTrue(replaced("/connect?connected=tiktok"));
        deepLink("evrato://pay?status=ok&payment=pay-12345678");
        assertTrue(replaced("/checkout?pay=ok&payment=pay-12345678"));
    }

    @Test
    public void deepLinkValuesAreSanitised() {
        deepLink("evrato://connect?platform=x&error=cancelled");
        // A cancelled error keeps the platform under oauth= and passes the error through.
        assertTrue(replaced("/connect?oauth=x&error=cancelled"));
        deepLink("evrato://connect?platform=x&error=access_denied");
        // An access_denied error is not passed on; the link maps to the plain connected= form.
        assertTrue(replaced("/connect?connected=x"));
        deepLink("evrato://connect?platform=X%22);alert(1&error=denied");
        // A platform containing quotes and brackets is emptied rather than copied into the script.
        assertTrue(replaced("/connect?oauth=&error=denied"));
        deepLink("evrato://pay?status=paid&payment=abc");
        // An unknown status becomes fail and the payment id is dropped.
        assertTrue(replaced("/checkout?pay=fail"));
        deepLink("evrato://pay?status=review&payment=a%26b=c-12345678");
        // A payment id containing an ampersand is dropped while the known status review is kept.
        assertTrue(replaced("/checkout?pay=review"));
    }

    // Job 5
    @Test
    public void notificationUrlOpensOnlyForTheSitesHttpsHosts() {
        String post = "https://evrato.appsite.example/post/7";
        controller.newIntent(new Intent().putExtra("url", post));
        // An https URL on one of the site's hosts is loaded straight into the WebView.
        assertEquals(post, shadowOf(web).getLastLoadedUrl());
        // A host that merely contains the site's domain, and a plain http URL, are both ignored,
        // so the loaded URL stays unchanged.
        controller.newIntent(new Intent().putExtra("url", "https://appsite.example.evil.test/x"));
        controller.newIntent(new Intent().putExtra("url", "http://appsite.example/x"));
        assertEquals(post, shadowOf(web).getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void sitePagesStayAndOtherSitesOpenInCustomTabIncludingPopups() {
        // Returning false keeps same-origin pages in the WebView, while other https sites are
        // taken over and opened in a Custom Tab.
        assertFalse(client().shouldOverrideUrlLoading(web, request(origin + "/feed")));
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://news.example/a")));
        assertTrue(isCustomTab(started(), "https://news.example/a"));

        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Window requests get a helper WebView handed back through the transport message.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(origin + "/post/1"));
        // A site link navigated in the popup is loaded in the main WebView instead of a separate
        // window.
        assertEquals(origin + "/post/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void routingRules() {
        // Bundled pages stay in the WebView like live ones.
        assertFalse(client().shouldOverrideUrlLoading(web, request(BUNDLE + "feed")));
        // The sign-in start goes to a Custom Tab, and /api/release becomes a DownloadManager
        // request instead of a page load.
        assertTrue(client().shouldOverrideUrlLoading(web, request(origin + "/api/native/app-start")));
        assertTrue(isCustomTab(started(), origin + "/api/native/app-start"));
        assertTrue(client().shouldOverrideUrlLoading(web, request(origin + "/api/release")));
        assertEquals(1, downloads().size());

        // Non-web schemes are handed to the system as ACTION_VIEW intents carrying the link
        // unchanged.
        for (String link : new String[] {"mailto:destek@appsite.example", "tel:+905551112233",
                "instagram://user?username=evrato", "market://details?id=x"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(link)));
            Intent outside = started();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(link, outside.getDataString());
        }

        // No app takes the link: the intent's web fallback opens, else a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        installBrowser();
        // If no app takes an intent: link, its browser_fallback_url is decoded and opened in a
        // Custom Tab.
        client().shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;"
            + "package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertTrue(isCustomTab(started(), "https://fallback.example/"));
        for (String link : new String[] {"weird://thing", "mailto:destek@appsite.example"}) {
            ShadowToast.reset();
            client().shouldOverrideUrlLoading(web, request(link));
            idle();
            assertNull(started());
            // When nothing can handle the link, the app starts nothing and shows the app-missing
            // toast.
            assertEquals(activity.getString(R.string.app_missing), ShadowToast.getTextOfLatestToast());
        }
    }

    // Job 7
    @Test
    public void releaseDownloadCarriesSessionOnlyToTheSite() throws Exception {
        // The stored token and the site cookie are the two credentials the release download should
        // forward.
        call("rememberSession", TOKEN);
        CookieManager.getInstance().setCookie(origin, "sid=abc");
        client().shouldOverrideUrlLoading(web, request(origin + "/api/release"));
        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/app.apk", "",
            "", "application/vnd.android.package-archive", 10);
        List<DownloadManager.Request> requests = downloads();
        // One request comes from routing the site's /api/release link, and one from the download
        // listener for the other host.
        assertEquals(2, requests.size());

        List<String> site = new ArrayList<>();
        for (Pair<String, String> header : shadowOf(requests.get(0)).getRequestHeaders()) {
            site.add(header.first + ": " + header.second);
        }
        // The site's request carries both the bearer token and the WebView cookie.
        assertTrue(site.contains("Authorization: Bearer " + TOKEN));
        assertTrue(site.stream().anyMatch(h -> h.startsWith("Cookie: ") && h.contains("sid=abc")));
        assertEquals(Uri.parse(origin + "/api/release"), shadowOf(requests.get(0)).getUri());
        // The download from a foreign host gets no headers, so credentials stay with the site.
        assertTrue(shadowOf(requests.get(1)).getRequestHeaders().isEmpty());
    }

    @Test
    public void releaseIsDetectedByPathTypeOrFileName() {
        shadowOf(web).getDownloadListener().onDownloadStart(
            "https://cdn.example/file.zip", "", "attachment", "application/zip", 1);
        // A zip attachment is not taken as the app release, so nothing is queued.
        assertEquals(0, downloads().size());
        shadowOf(web).getDownloadListener().onDownloadStart(
            "https://mirror.example/api/release?v=2", "", "", "application/octet-stream", 1);
        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/get", "",
            "attachment; filename=\"Evrato.APK\"", "application/octet-stream", 1);
        // An /api/release path on any host, or an attachment filename ending in .apk in any case,
        // is queued as a release download.
        assertEquals(2, downloads().size());
    }

    // Job 8
    @Test
    public void imagesSaveToPicturesEvratoFromBridgeAndDataDownloads() throws Exception {
        List<ByteArrayOutputStream> pictures = acceptPictures();
        call("saveImage", PNG, "kapak.png");
        shadowOf(web).getDownloadListener().onDownloadStart(
            "data:image/jpeg;base64,/9j/", "", "", "image/jpeg", 3);
        // Saving runs off the main thread, so the test waits for both inserts.
        await(() -> savedNames().size() == 2);
        // A bridge save keeps its given name, while a data-URL download with no name becomes
        // evrato.jpg.
        assertEquals(List.of("kapak.png", "evrato.jpg"), savedNames());
        ShadowContentResolver.InsertStatement insert =
            shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // Pictures go to MediaStore images under Pictures/Evrato, with the MIME type taken from
        // the data URL.
        assertEquals("Pictures/Evrato",
            insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png",
            insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, pictures.get(0).toByteArray());
        assertEquals(activity.getString(R.string.saved_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUrlsAreDecodedAndNamedSafely() throws Exception {
        acceptPictures();
        // Three inputs write nothing: a string that is not a data URL, an empty payload and
        // invalid base64.
        call("saveImage", "not-a-data-url", "a.png");
        call("saveImage", "data:image/png;base64,", "b.png");
        call("saveImage", "data:image/png;base64,@@@", "c.png");
        call("saveImage", PNG, "my photo?.gif");
        call("saveImage", "data:image/webp;base64,UklG", "Shot.JPG");
        call("saveImage", "data:image/webp;base64,UklG", " ");
        await(() -> savedNames().size() == 3);
        // Spaces and question marks become dashes, and the PNG payload's extension is appended to
        // the gif name. "Shot.JPG" is kept as given, and a blank name falls back to evrato.jpg.
        assertEquals(List.of("my-photo-.gif.png", "Shot.JPG", "evrato.jpg"), savedNames());
    }

    // Job 9
    @Test
    public void sharePostWritesImageCopiesCaptionAndSendsToAppOrChooser() throws Exception {
        // The image is written to cache/shares and handed out through the FileProvider. The
        // caption goes both into EXTRA_TEXT and onto the clipboard.
        call("sharePost", "tiktok", PNG, "Yeni gönderi", "post.png");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = started();
        // The target app is not installed, so the send intent is wrapped in a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Yeni gönderi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://studio.evrato.app.fileprovider/shares/post.png"),
            send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'},
            Files.readAllBytes(new File(activity.getCacheDir(), "shares/post.png").toPath()));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Yeni gönderi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // With the target package installed, the direct-share call addresses the send intent to
        // that package instead of using a chooser.
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        call("shareToInstagram", PNG, "Yeni gönderi");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent direct = started();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.instagram.android", direct.getPackage());
    }

    // Job 10
    @Test
    public void copyTextPutsTextOnClipboard() throws Exception {
        call("copyText", "davet kodu 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copied text reaches the clipboard unchanged.
        assertEquals("davet kodu 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Job 11
    @Test
    public void fileChooserHandsPickedFileBackToPage() {
        Uri[][] got = new Uri[1][];
        Intent chooser = openChooser(value -> got[0] = value, "image/*");
        // The chooser wraps an ACTION_GET_CONTENT intent whose type follows the page's accept
        // list.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri from the result data is returned to the page as a one-element array.
        assertArrayEquals(new Uri[] {picked}, got[0]);
    }

    @Test
    public void acceptTypesChooseImageOrVideoPicker() {
        // A lone video type, or a video extension such as .MOV after trimming and case folding,
        // gets the video picker; mixed, empty and wildcard-first lists get the image picker.
        String[][] cases = {{"video/*"}, {" .MOV "}, {"image/*,video/*"}, {}, {"*/*", "video/mp4"}};
        String[] expected = {"video/*", "video/*", "image/*", "image/*", "image/*"};
        for (int i = 0; i < cases.length; i++) {
            Intent content = openChooser(value -> { }, cases[i])
                .getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(expected[i], content.getType());
        }
        // A second chooser cancels the one still open.
        boolean[] cancelled = {false};
        // A chooser still waiting is answered with null when a new one opens, so the page's
        // earlier callback is released.
        openChooser(value -> cancelled[0] = value == null, "image/*");
        openChooser(value -> { }, "image/*");
        assertTrue(cancelled[0]);
    }

    // Job 14
    @Test
    public void sessionIsRememberedPutIntoBundledPageAndCleared() throws Exception {
        call("rememberSession", TOKEN);
        assertEquals(TOKEN, prefs().getString("session_token", null));
        // The session cookie is Secure: read it back as an https page of the origin's host.
        String page = origin.replaceFirst("^http:", "https:");
        assertTrue(CookieManager.getInstance().getCookie(page).contains(TOKEN));
        // When a bundled page starts, the stored token is written into its sessionStorage with no
        // reload.
        client().onPageStarted(web, BUNDLE, null);
        assertTrue(ran("try{sessionStorage.setItem('grok-auth.bearer-token',\""
            + TOKEN + "\");}catch(e){}"));

        // Clearing removes both the preference and the cookie.
        call("clearSession");
        assertNull(prefs().getString("session_token", null));
        assertNull(CookieManager.getInstance().getCookie(page));
    }

    @Test
    public void sessionTokensAreChecked() throws Exception {
        // Refused: nine characters, a space, a semicolon, a double quote, a backslash, and 8001
        // characters; none of these reach preferences.
        for (String bad : new String[] {"123456789", "tok 1234567890", "tok;1234567890",
                "tok\"1234567890", "tok\\1234567890", "x".repeat(8001)}) {
            call("rememberSession", bad);
            assertNull(bad, prefs().getString("session_token", null));
        }
        call("rememberSession", "1234567890");
        assertEquals("1234567890", prefs().getString("session_token", null));
    }

    // Job 15
    @Test
    public void openExternalAndOpenInBrowserHandOff() throws Exception {
        call("openExternal", "https://news.example/a");
        assertTrue(isCustomTab(started(), "https://news.example/a"));
        // An https link opens in a Custom Tab, while other schemes get a plain VIEW intent.
        call("openExternal", "tel:+905551112233");
        assertEquals("tel:+905551112233", started().getDataString());

        // openInBrowser trims the URL and starts a plain browser with no Custom Tabs session;
        // non-web links start nothing.
        call("openInBrowser", " https://news.example/b ");
        Intent browser = started();
        assertEquals("https://news.example/b", browser.getDataString());
        assertFalse(browser.hasExtra("android.support.customtabs.extra.SESSION"));
        call("openInBrowser", "tel:+905551112233");
        assertNull(started());
    }

    // Job 19
    @Test
    public void reviewOutcomeReachesPage() throws Exception {
        call("requestReview");
        // The review flow finishes asynchronously; in this environment it reports false to the
        // page's callback.
        await(() -> answer("__evratoReview") != null);
        assertEquals("window.__evratoReview&&window.__evratoReview(false)", answer("__evratoReview"));
    }

    // Job 21
    @Test
    public void pickedContactNameAndPhoneReachPage() throws Exception {
        call("pickContact");
        // Contact picking uses ACTION_PICK for a result; the returned data Uri is then queried for
        // the name and phone.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/5");
        shadowOf(activity.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) {
                // Column 0 supplies the name and any other column the phone number.
                return column == 0 ? "Ayşe Yılmaz" : "+905551112233";
            }
            @Override public void close() { }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // The contact is serialised as a JSON object, which is then quoted again as a string
        // argument, hence the escaped quotes.
        assertEquals("window.__evratoContact&&window.__evratoContact(\"{\\\"name\\\":"
            + "\\\"Ayşe Yılmaz\\\",\\\"phone\\\":\\\"+905551112233\\\"}\")", answer("__evratoContact"));
    }

    // Job 22
    @Test
    public void onlyCameraAndMicrophoneAreGranted() {
        List<String> granted = new ArrayList<>();
        boolean[] denied = {false};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        for (String[] resources : new String[][] {
                {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID},
                {PermissionRequest.RESOURCE_MIDI_SYSEX}}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return resources; }
                @Override public void grant(String[] allowed) { granted.addAll(List.of(allowed)); }
                @Override public void deny() { denied[0] = true; }
            });
        }
        // Camera and microphone are granted even when requested alongside other resources, which
        // are left out.
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);
        // A request naming neither camera nor microphone is denied outright.
        assertTrue(denied[0]);
    }

    // Job 23
    @Test
    public void backGoesThroughHistoryThenNeedsSecondPressToExit() {
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // With history available, back navigates the WebView instead of leaving.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Without history, the first press only warns.
        assertEquals("Çıkmak için tekrar geri bas", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // A second press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    // Job 24
    @Test
    public void webViewStateSurvivesRecreation() {
        shadowOf(web).pushEntryToHistory(origin + "/post/3");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web);
        // After recreation, the saved WebView state is restored rather than the home page being
        // loaded again.
        assertNotEquals(origin + "/", shadowOf(restored).getLastLoadedUrl());
        assertEquals(origin + "/post/3", restored.copyBackForwardList().getCurrentItem().getUrl());
    }
}
