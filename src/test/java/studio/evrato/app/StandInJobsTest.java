package studio.evrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class StandInJobsTest extends AppTest {

    // Job 13
    @Test
    public void googleSignInHandsTokenForClientIdToPage() throws Exception {
        call("signInWithGoogle");
        String js = answer("__evratoGoogle");
        assertTrue(js, js.endsWith("\",null)"));
        String token = js.substring(js.indexOf("(\"") + 2, js.length() - "\",null)".length());
        JSONObject claims = new JSONObject(
            new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
        assertEquals(activity.getString(R.string.google_web_client_id), claims.getString("aud"));
    }

    // Job 18
    @Test
    public void consentFollowsStoredTcfPurposesAndReachesPage() throws Exception {
        assertEquals("denied", call("getConsentStatus"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_PurposeConsents", "1101111").commit();
        assertEquals("denied", call("getConsentStatus"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_PurposeConsents", "1011").commit();
        assertEquals("granted", call("getConsentStatus"));

        shadowOf(web).getWebViewClient().onPageFinished(web, origin + "/");
        idle();
        assertTrue(scripts().stream().anyMatch(js -> js.startsWith(
            "try{var st=\"granted\";localStorage.setItem('evrato-ad-consent',st);")));
    }

    // Job 17
    @Test
    public void bannerIsShownAndHidden() throws Exception {
        View banner = activity.findViewById(R.id.banner);
        call("setBannerVisible", true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        call("setBannerVisible", false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void rewardedAndInterstitialAnswersReachPage() throws Exception {
        call("showRewardedAdFor", "nonce-7");
        assertEquals("window.__evratoRewarded&&window.__evratoRewarded(\"nonce-7\",false)",
            answer("__evratoRewarded"));
        call("showInterstitial");
        assertEquals("window.__evratoInterstitial&&window.__evratoInterstitial(false)",
            answer("__evratoInterstitial"));
    }

    // Job 16
    @Test
    public void enableNotificationsAsksPermissionAndHandsSameToken() throws Exception {
        call("enableNotifications");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        call("enableNotifications");
        idle();
        List<String> tokens = scripts().stream()
            .filter(js -> js.startsWith("window.__evratoPushToken&&")).collect(Collectors.toList());
        assertEquals(2, tokens.size());
        assertEquals(tokens.get(0), tokens.get(1));
        assertFalse(tokens.get(0).endsWith("(\"\")"));
    }

    // Job 20
    @Test
    public void playPurchaseAnswersUnpaidUnderThePagesName() throws Exception {
        call("startPlayPurchase", "pro");
        assertTrue(answer("__evratoPlayPurchase").startsWith("window.__evratoPlayPurchase&&"
            + "window.__evratoPlayPurchase({\"ok\":false,\"productId\":\"pro\",\"purchaseToken\":\"\","));
    }
}
