/*
 * Handles a tapped push notification by reading the "url" field of its JSON payload and passing
 * it, with the Context given at construction, to URLHandler.handleURL; a null payload is only
 * logged.
 */
package com.torlerex.android.notifications;

import android.content.Context;
import android.util.Log;

import com.torlerex.android.URLHandler;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationHandler implements OneSignal.NotificationOpenedHandler {
  private static final String TAG = "NotificationHandler";
  private Context mContext;
  
  public NotificationHandler(Context context) {
    mContext = context;
  }
  
  @Override
  public void notificationOpened(String message, JSONObject jsonData, boolean isActive) {
    Log.d(TAG, "notificationOpened: " + jsonData);
    if (jsonData != null) {
      String url = jsonData.optString("url");
      URLHandler.handleURL(mContext, url);
    }
  }
}
