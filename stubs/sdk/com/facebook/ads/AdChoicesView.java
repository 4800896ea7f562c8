// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * The small "Ad" mark shown on a native ad.
 */
public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd ad) {
        super(context);
        setText("Ad");
    }
}
