package studio.evrato.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google sign-in, which can't run here: it answers with an
 * unsigned ID token made from its input instead of one signed by Google.
 */
final class GoogleSignIn {

    interface Callback {
        void onToken(String idToken);
        void onError(String message);
    }

    private GoogleSignIn() {}

    static void start(Activity activity, String webClientId, Callback callback) {
        if (webClientId == null || webClientId.isEmpty()) {
            callback.onError("Google istemci kimliği tanımlı değil.");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("evrato", Context.MODE_PRIVATE);
        String subject = prefs.getString("google_subject", null);
        if (subject == null) {
            subject = UUID.randomUUID().toString();
            prefs.edit().putString("google_subject", subject).apply();
        }
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                .put("aud", webClientId)
                .put("sub", subject)
                .put("iat", System.currentTimeMillis() / 1000L);
            callback.onToken(part(header) + "." + part(claims) + ".");
        } catch (JSONException e) {
            callback.onError(e.getMessage());
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
