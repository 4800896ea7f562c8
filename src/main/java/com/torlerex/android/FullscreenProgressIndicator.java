package com.torlerex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a progress indicator screen (that is, a spinner, progress bar, etc) that is
 * dressed-up in the style of our main activity (has the title bar, logo, etc).
 * Can be used in place of the main fragment view while data is being loaded.
 */
public class FullscreenProgressIndicator {
    /** Target activity. */
    private Activity activity;

    /** The main view (the view which we consider to be "the thing"). */
    private View mainView;

    /** The progress view. */
    private View progressView;

    public FullscreenProgressIndicator(Activity forActivity, View mainView) {
        this.activity = forActivity;
        this.mainView = mainView;
        // Reuses a progress view already in the activity, so a second indicator does not add a
        // second view.
        this.progressView = forActivity.findViewById(R.id.fullscreen_progress);
        if (this.progressView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup parentView = (ViewGroup) activity.findViewById(getContentViewCompat());
            // Inflated without a parent, then added to the content view; if the content view is
            // absent it stays detached but is still used.
            progressView = inflater.inflate(R.layout.fullscreen_progress, null);
            if (progressView != null && parentView != null) {
                parentView.addView(progressView);
            }
        }
    }

    public static int getContentViewCompat() {
        int contentResource = android.R.id.content;
        // Below API 14 the AppCompat content id is used instead of android.R.id.content.
        if (Build.VERSION.SDK_INT < 14) {
            contentResource = R.id.action_bar_activity_content;
        }
        return contentResource;
    }

    public void showProgress(int msgResource) {
        setProgressVisibility(msgResource, true);
    }

    public void showProgress() {
        setProgressVisibility(R.string.default_progress_message, true);
    }

    public void hideProgress() {
        // The 0 message is never used, because text is only set when showing.
        setProgressVisibility(0, false);
    }

    /** Shows or hides the progress view. */
    @TargetApi(13)
    private void setProgressVisibility(int messageResource, boolean visible) {
        TextView progressMessage = (TextView) progressView.findViewById(R.id.progress_message);
        if (progressMessage != null && visible) {
            progressMessage.setText(messageResource);
        }

        if (Build.VERSION.SDK_INT >= 13) {
            // cross-fade the progress view and the main view
            int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Both views are made visible before the fade so the one fading in can be seen; the
            // end listeners set the final GONE state.
            progressView.setVisibility(View.VISIBLE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(visible ? 1 : 0)
                    .setListener(new ProgressViewAnimatorListenerAdapter(progressView, visible));

            mainView.setVisibility(View.VISIBLE);
            mainView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(visible ? 0 : 1)
                    .setListener(new MainViewAnimatorListenerAdapter(mainView, visible));
        } else {
            // for older platforms, use a very simple show/hide
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            mainView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Sets the progress view's final visibility once its fade ends, so a faded-out view is GONE
     * rather than just transparent.
     */
    @TargetApi(13)
    private class ProgressViewAnimatorListenerAdapter extends AnimatorListenerAdapter {
        private View progressView;
        private boolean visible;

        public ProgressViewAnimatorListenerAdapter(View progressView, boolean visible) {
            this.progressView = progressView;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mirror of the progress listener: the main view ends GONE while progress is shown.
     */
    @TargetApi(13)
    private class MainViewAnimatorListenerAdapter extends AnimatorListenerAdapter {
        private View mainView;
        private boolean visible;
        public MainViewAnimatorListenerAdapter(View mainView, boolean visible) {
            this.mainView = mainView;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mainView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }
}
