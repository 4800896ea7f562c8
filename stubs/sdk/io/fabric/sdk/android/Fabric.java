// Stand-in for the Fabric SDK, used so the app runs without the crash report service.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    /**
     * Nothing to start: the kits work on their own.
     */
    public static void with(Context context, Kit... kits) {
    }
}
