/*
 * Base class for the app's Robolectric tests. Before each test, MainActivity is fully set up, and
 * the WebView and API origin string are kept in fields. RecordingWebView replaces the WebView
 * shadow so every evaluated script is kept in order. Helpers call the page bridge by reflection,
 * find the last script aimed at a page callback, drain the main looper and poll for background
 * work. Other helpers build fake requests, chooser parameters and load errors to feed the WebView
 * clients directly.
 */
package studio.evrato.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the host does and drives the page side through the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /** Keeps every script the app runs in the page, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are held in call order, and answer depends on that order to pick the most recent
         * match.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Handing on to the superclass keeps ShadowWebView's own record of the last script and
            // its callback handling.
            super.evaluateJavascript(script, callback);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    String origin;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void launch() {
        // Saved so restoreHandler can put it back, keeping a default handler installed during one
        // test from reaching the next.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // setup drives the activity through create, start and resume, so the WebView is configured
        // before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        origin = activity.getString(R.string.api_origin);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Calls the EvratoNative bridge as the page does. */
    Object call(String name, Object... args) throws Exception {
        // Matching is by name and argument count only. Arguments must therefore already have the
        // runtime types the bridge method takes, or invoke throws.
        Object bridge = shadowOf(web).getJavascriptInterface("EvratoNative");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Lets the reflective call go through even when the bridge object's class is not
                // public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    /** The last script that called the page's callback {@code name}. */
    String answer(String name) {
        // Drains the main looper first, so scripts the app posted from other threads have already
        // been evaluated.
        idle();
        String found = null;
        for (String script : scripts()) {
            // Page callbacks are called as "window.name&&window.name(...)", so the prefix picks
            // them out; later matches overwrite earlier ones.
            if (script.startsWith("window." + name + "&&")) found = script;
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about ten seconds. It drains the main looper
        // each round so work that worker threads posted there can finish.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        // One last check after the loop turns a condition that never became true into a "timed
        // out" failure.
        assertTrue("timed out", done.getAsBoolean());
    }

    Intent started() {
        // Removes the intent it returns, so each started activity is seen once; gives null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static WebResourceRequest request(String url) {
        // Looks like a user-initiated main-frame GET with no headers, which is the shape the app's
        // URL routing sees for a tapped link.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Returns null, so the app has to build its picker intent itself from the accept
            // types.
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Opens the page's file chooser and returns the picker intent the app started. */
    Intent openChooser(ValueCallback<Uri[]> callback, String... types) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting(types));
        // Reads the for-result record, because the chooser is started with startActivityForResult
        // rather than startActivity.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            // Only the code matters to the app's error handling; the description is filler.
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }
}
