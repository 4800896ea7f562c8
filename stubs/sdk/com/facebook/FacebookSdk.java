// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
