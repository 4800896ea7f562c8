// Stand-in for the OneSignal SDK, used so the app runs without the push service.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the tags the app sends for the life of the process. A notification arrives only when a run
 * or a test opens one with {@link #openNotification}.
 */
public class OneSignal {
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(String message, JSONObject additionalData, boolean isActive);
    }

    private static final JSONObject tags = new JSONObject();
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static boolean active;

    private OneSignal() {
    }

    public static void init(Context context, String googleProjectNumber, String appId, NotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static void enableNotificationsWhenActive(boolean enable) {
    }

    public static void onPaused() {
        active = false;
    }

    public static void onResumed() {
        active = true;
    }

    /**
     * Stands for the push service when the user opens a notification: hands it to the handler that
     * init received, telling whether the app was in front.
     */
    public static void openNotification(String message, JSONObject additionalData) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(message, additionalData, active);
        }
    }

    public static void sendTag(String key, String value) {
        try {
            tags.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hands a copy of the tags to the handler later on the main thread.
     */
    public static void getTags(final GetTagsHandler handler) {
        final JSONObject copy;
        try {
            copy = new JSONObject(tags.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> handler.tagsAvailable(copy));
    }
}
