package com.torlerex.android.flyers;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torlerex.android.R;
import com.torlerex.android.views.BaseViewFactory;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

/**
 * Binds an Audience Network NativeAd into item_flyer_ad.
 */
class NativeAdsViewFactory extends BaseViewFactory {
    private final static String TAG = "NativeAdsViewFactory";

    public NativeAdsViewFactory(final Context context) {
        super(context, R.layout.item_flyer_ad);
    }

    @Override
    public void populateView(final View view, final int position, final Object model) {
        // The model must be a NativeAd. The marshaller sends only NativeAd items here.
        final NativeAd ad = (NativeAd) model;

        // Register the ad view to listen for clicks.
        ad.registerViewForInteraction(view);

        // Create native UI using the ad metadata.
        // Set the Media View.
        MediaView coverImage = new MediaView(getContext());
        // The MediaView draws the ad's cover image or video inside top_container, in place of the
        // one a recycled row holds.
        coverImage.setNativeAd(ad);
        FrameLayout imageContainerView = (FrameLayout)view.findViewById(R.id.top_container);
        imageContainerView.removeAllViews();
        imageContainerView.addView(coverImage);

        // Set the AdChoices icon.
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), ad);
        FrameLayout adChoicesContainerView = (FrameLayout)view.findViewById(R.id.ad_choices_container);
        adChoicesContainerView.removeAllViews();
        adChoicesContainerView.addView(adChoicesView);

        // Set the label.
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setText(ad.getAdTitle());

        // Set the text.
        TextView subtitleTextView = (TextView)view.findViewById(R.id.subtitle);
        subtitleTextView.setText(ad.getAdSubtitle());

        // Set the Action Button text.
        TextView callToActionTextView = (TextView)view.findViewById(R.id.call_to_action);
        callToActionTextView.setText(ad.getAdCallToAction());
    }
}
