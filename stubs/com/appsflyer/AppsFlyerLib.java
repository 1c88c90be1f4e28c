/*
 * Stand-in for the AppsFlyer SDK, an ad-attribution service that is not served here: logEvent
 * records and logs each event, and nothing is sent anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /** The name of each logged event, in order. */
    public final List<String> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName);
        Log.i("AppsFlyerLib", "event " + eventName + " " + eventValues);
    }
}
