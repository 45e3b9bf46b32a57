package bong.android.sosgame;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

/**
 * Hands in-app events to the AppsFlyer SDK.
 */
public class AppsFlyerUtil {
    public static void trackEvent(Context context, String eventName) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
    }
}
