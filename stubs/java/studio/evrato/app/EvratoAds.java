package studio.evrato.app;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Stand-in for the ad network and its consent platform, which can't run
 * here: it shows no real ads. Consent is read from the IAB TCF keys that a
 * consent platform stores in the default SharedPreferences.
 */
final class EvratoAds {

    private EvratoAds() {}

    /** Personalised ads need TCF purposes 1, 3 and 4. */
    static boolean isPersonalizedAllowed(Context context) {
        String consents = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABTCF_PurposeConsents", "");
        return consents.length() >= 4 && consents.charAt(0) == '1'
            && consents.charAt(2) == '1' && consents.charAt(3) == '1';
    }

    static void setBanner(Activity activity, View banner, boolean visible) {
        if (banner != null) banner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void showRewarded(Activity activity, WebView webView, String nonce) {
        answer(webView, "window.__evratoRewarded&&window.__evratoRewarded("
            + JSONObject.quote(nonce) + ",false)");
    }

    static void showInterstitial(Activity activity, WebView webView) {
        answer(webView, "window.__evratoInterstitial&&window.__evratoInterstitial(false)");
    }

    static void pauseBanner(Activity activity) {}

    static void resumeBanner(Activity activity) {}

    private static void answer(WebView webView, String js) {
        if (webView != null) webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
