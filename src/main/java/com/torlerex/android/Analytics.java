package com.torlerex.android;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Sends events to the application's default tracker.
 */
public class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    /**
     * @param value sent with the event when not null
     */
    public static void trackEvent(String category, String action, String label, Integer value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        if (value != null) {
            builder.setValue(value);
        }
        BlackFridayApplication.getDefaultTracker().send(builder.build());
    }
}
