/*
 * Frame layout for the tour screen. It exposes its buttons and an agreement web view, and it shows
 * a background image decoded at about the screen size. Links in the web view are not followed;
 * each click is passed to a listener instead. The bitmap is decoded when inflation finishes and
 * recycled when the view leaves the window.
 */
package com.torlerex.android.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torlerex.android.R;
import com.torlerex.android.util.ImageUtils;

/**
 * Tour view class for the main tour section of the BlackFriday app
 */

public class TourView extends FrameLayout {
  public Button signInButton;
  public Button signUpButton;
  public Button facebookButton;
  public WebView agreeWebView;
  Bitmap backgroundBitmap;

  public TourView(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    signInButton = (Button) findViewById(R.id.sign_in);
    signUpButton = (Button) findViewById(R.id.sign_up);
    facebookButton = (Button) findViewById(R.id.facebook);
    agreeWebView = (WebView) findViewById(R.id.agree_links);
    // A transparent background lets the image behind show through the agreement text.
    agreeWebView.setBackgroundColor(Color.TRANSPARENT);

    // The screen size in pixels is the target size for the sampled decode.
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    // Generate scaled bitmap for the background image, so that we don't hold too much in memory
    backgroundBitmap = ImageUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_blurred, width, height);
    ImageView bgImageView = (ImageView) findViewById(R.id.background_image);
    bgImageView.setImageBitmap(backgroundBitmap);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Frees the bitmap's pixel memory before the view is detached.
    backgroundBitmap.recycle();
    super.onDetachedFromWindow();
  }

  public void setAgreeWebViewHTML(String html) {
    // The HTML is loaded from a string with no base URL, as UTF-8 text.
    agreeWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  public void setAgreeWebViewListener(final TourViewController.LinkListener listener) {
    agreeWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        listener.linkClicked(url);
        return true;
      }
    });
  }
}
