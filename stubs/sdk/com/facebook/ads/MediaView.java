// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stands where the ad's cover image would be: a grey area with the ad's title.
 */
public class MediaView extends TextView {
    public MediaView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setNativeAd(NativeAd ad) {
        setText(ad.getAdTitle());
    }
}
