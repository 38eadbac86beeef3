package studio.evrato.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for the push service's registration, which can't run here: the
 * push token is a random one made once for this install.
 */
final class EvratoPush {

    private static final int REQ_NOTIFICATIONS = 45;

    interface Callback {
        void onToken(String token);
    }

    private EvratoPush() {}

    static void enable(Activity activity, Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
        SharedPreferences prefs = activity.getSharedPreferences("evrato", Context.MODE_PRIVATE);
        String token = prefs.getString("push_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("push_token", token).apply();
        }
        callback.onToken(token);
    }
}
