package studio.evrato.app;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Stand-in for Play billing, which can't run here: no purchase can be made,
 * so every purchase answers unpaid.
 */
public final class PlayBillingGate {

    private PlayBillingGate() {}

    public static void start(Activity activity, WebView webView, String productId) {
        String js = "window.__evratoPlayPurchase&&window.__evratoPlayPurchase({\"ok\":false,"
            + "\"productId\":" + JSONObject.quote(productId == null ? "" : productId)
            + ",\"purchaseToken\":\"\",\"message\":"
            + JSONObject.quote("Play satın alma bu cihazda yapılamıyor.") + "})";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
