/*
 * Shows one flyer page as a zoomable image loaded from a network URL, with a marker over the image
 * for each placement of that page at the placement's relative position. onCreateView builds the
 * photo view and the markers, then starts the image load. Marker positions are recomputed from the
 * photo view's display rectangle whenever its matrix changes, a layout pass finishes or a new
 * bitmap arrives. A tap is converted to image coordinates and, if it lands within the hit radius
 * of a placement, opens FlyerPageProductsActivity for that placement. Image size limits are
 * static, shared by every instance, and shrink after an out-of-memory decode failure.
 */
package com.torlerex.android.flyers;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.FlyerPage;
import com.torlerex.android.model.FlyerPlacement;
import com.torlerex.android.views.NetworkPhotoView;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FlyerPageFragment extends Fragment {

	private static final String TAG = "FlyerPageFragment";

    /**
     * Factor applied to the screen size to get the decode limit; it starts at 2 and drops to 1 for
     * the rest of the process once a load fails with OutOfMemoryError.
     */
    private static int maxImageSizeMultiplier = 2;
    /**
     * -1 means not measured yet; the first onCreateView measures the display and every later
     * instance reuses the values.
     */
    private static int screenSizeWidth = -1, screenSizeHeight = -1;
    /**
     * Fallback limits, used only until calculateMaxImageSize has run.
     */
    private static int maxImageSizeWidth = 480;
    private static int maxImageSizeHeight = 480;

	private FlyerPage flyerPage;

	/**
	 * Volley request for the current image, pending or finished. It is kept so a repeat call for
	 * the same URL can be skipped and so the request can be cancelled.
	 */
	private ImageLoader.ImageContainer imageContainer;
	private NetworkPhotoView imageView;
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;

	/**
	 * Marker view made for each placement of the page, keyed by placement so updateMarkers and
	 * handleTap can find it; emptied when the view is destroyed.
	 */
	private HashMap<FlyerPlacement, ImageView> placements = new HashMap<FlyerPlacement, ImageView>();

	public FlyerPageFragment() {
		// Keeps this fragment object across configuration changes, so the page given through
		// setFlyerPage, which is not held in arguments or saved state, is kept.
		setRetainInstance(true);
	}

	/**
	 * addMarkers runs only in onCreateView, so a page set after the view exists gets no markers
	 * until the view is created again.
	 */
	void setFlyerPage(FlyerPage page) {
		flyerPage = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (screenSizeWidth == -1) {
            calculateMaxImageSize();
        }

		// Inflated without attaching; the root then serves as the container for both the photo
		// view and the markers.
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_flyer_page, container, false);
		if (view == null) return null;

        loadingTextView = (TextView) view.findViewById(R.id.text_loading);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.progress_loading);

		// Created in code and starts invisible, so the loading text and spinner from the layout
		// show until a bitmap arrives.
		imageView = new NetworkPhotoView(view.getContext());
        imageView.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams photoViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(photoViewLayoutParams);

		imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				handleTap(x, y);
			}
		});
		// Zooming or panning moves the image, so the markers follow every matrix change.
		imageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
			@Override
			public void onMatrixChanged(RectF rect) {
				updateMarkers();
			}
		});

        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        if (viewTreeObserver != null) {
            // The display rectangle only has meaning once the view has a size, so markers are also
            // repositioned after each layout pass.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.v(TAG, "Global layout");
                    updateMarkers();
                }
            });
        }

		// Added before the markers, so they come later in child order and draw on top of the
		// image.
		view.addView(imageView);

		addMarkers(view);
		loadImageIfNecessary();

		return view;
	}

    /**
     * Example: a 1080x1920 display with multiplier 2 gives a 2160x3840 decode limit.
     */
    private void calculateMaxImageSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenSizeWidth = metrics.widthPixels;
        screenSizeHeight = metrics.heightPixels;
        maxImageSizeWidth = screenSizeWidth * maxImageSizeMultiplier;
        maxImageSizeHeight = screenSizeHeight * maxImageSizeMultiplier;
        Crashlytics.log(Log.INFO, TAG, "Max flyer image size is " + maxImageSizeWidth + "x" + maxImageSizeHeight);
    }

    @Override
	public void onDestroyView() {
		// Cancelling keeps the listener from touching views of the destroyed hierarchy. Clearing
		// imageView makes later callbacks and loadImageIfNecessary return early, which matters
		// because the retained fragment outlives its views.
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
		imageView = null;
		// The marker views belong to the discarded layout; onCreateView creates fresh ones.
		placements.clear();
		super.onDestroyView();
	}

	public NetworkPhotoView getFlyerImageView() { return imageView; }

	public void loadImageIfNecessary() {
		if (imageView == null) return;
        // With no page or an empty URL, any pending load is cancelled and an empty image is shown
        // with no loading indicator.
        if (flyerPage == null || flyerPage.getOriginalPictureURL() == null || TextUtils.isEmpty(flyerPage.getOriginalPictureURL().toString())) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageContainer(null);
            loadingTextView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            return;
        }
		String url = flyerPage.getOriginalPictureURL().toString();
		// A request for the same URL is either pending or done, so nothing is restarted. A
		// different URL cancels the old request and clears the stale bitmap first.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			if (imageContainer.getRequestUrl().equals(url)) {
				return;
			}
			imageContainer.cancelRequest();
            imageView.setImageBitmap(null);
		}

        imageView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingTextView.setVisibility(View.VISIBLE);
        loadingTextView.setText("Loading...");

		// The limits are read when the request is made, so Volley scales the decoded bitmap to fit
		// them, and a drop after an OOM applies only to later loads.
		ImageLoader imageLoader = BlackFridayApplication.getInstance().getImageLoader();
		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Error loading flyer page", error);
                if (imageView != null) {
                    imageView.setImageContainer(null);
                    loadingTextView.setVisibility(View.VISIBLE);
                    loadingTextView.setText(getString(R.string.error_failed_to_load));
                    loadingProgressBar.setVisibility(View.GONE);
                }
                imageContainer = null;

                // Example: on a 1080x1920 screen the limit falls from 2160x3840 to 1080x1920 for
                // every later load in any instance.
                if (error.getCause() instanceof OutOfMemoryError) {
                    // Probably the image is too large, request a lower size for later loads
                    maxImageSizeMultiplier = 1;
                    maxImageSizeWidth = screenSizeWidth * maxImageSizeMultiplier;
                    maxImageSizeHeight = screenSizeHeight * maxImageSizeMultiplier;
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (imageView == null) return;
                // Volley calls this right away with a null bitmap when the image is not cached.
                // That call leaves the loading state in place; only a call carrying a bitmap shows
                // the image.
                if (response.getBitmap() != null) {
                    loadingTextView.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);

                    imageView.setImageBitmap(response.getBitmap());
                    imageView.setVisibility(View.VISIBLE);

                    // Reposition the markers once the new image has been laid out
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateMarkers();
                        }
                    });
                }
            }
        }, maxImageSizeWidth, maxImageSizeHeight);

        imageView.setImageContainer(imageContainer);
	}

	/**
	 * Creates one hidden, non-clickable marker per placement and adds it to the root after the
	 * photo view; updateMarker sets the positions later.
	 */
	private void addMarkers(ViewGroup root) {
		if (flyerPage == null || flyerPage.getPlacements() == null) return;
		for (FlyerPlacement placement : flyerPage.getPlacements()) {
			ImageView view = new ImageView(getActivity());
			view.setClickable(false);
			view.setBackgroundResource(R.drawable.placement);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// TOP gravity with the default left alignment makes leftMargin and topMargin offsets
			// from the container's top-left corner, which updateMarker relies on.
			params.gravity = Gravity.TOP;
			view.setLayoutParams(params);
			view.setVisibility(View.GONE);
			root.addView(view);
			placements.put(placement, view);
		}
	}

	/**
	 * Shows a marker for each placement that has a position and moves it over the displayed image.
	 * All markers are hidden while there is no activity, no photo view or no sized image yet.
	 */
	private void updateMarkers() {
		if (flyerPage == null || flyerPage.getPlacements() == null) return;
		if (getActivity() == null || imageView == null) {
			hideMarkers();
			return;
		}
		RectF rect = imageView.getDisplayRect();
		if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
			hideMarkers();
			return;
		}
		Crashlytics.log(Log.VERBOSE, TAG, "Update markers for " + flyerPage + ". Flyer size is " + rect.width() + "x" + rect.height() + ".");
		for (FlyerPlacement placement : flyerPage.getPlacements()) {
			// Looks up the marker made by addMarkers; placements without a position stay hidden.
			placements.get(placement).setVisibility(placement.getPosition() == null ? View.GONE : View.VISIBLE);
			updateMarker(placement, placements.get(placement), rect);
		}
	}

	private void hideMarkers() {
		Crashlytics.log(Log.VERBOSE, TAG, "Hide markers for " + flyerPage);
		// Reached only from updateMarkers, after its checks on flyerPage and the placement list.
		for (FlyerPlacement placement : flyerPage.getPlacements()) {
			ImageView view = placements.get(placement);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Centres the marker on the placement's relative position inside the display rectangle.
	 * Example: rect left 10, top 20, size 500x800, position (0.5, 0.25), marker measured 40x40,
	 * border 2: marginX is 22, so leftMargin = 10 - 22 + 250 = 238 and topMargin = 20 - 22 + 200 =
	 * 198.
	 */
	private void updateMarker(@NonNull FlyerPlacement placement,
	                         @NonNull ImageView view,
	                         @NonNull RectF rect) {
		FlyerPlacement.Position position = placement.getPosition();
		if (position == null) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
		if (params == null) {
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP;
		}
		int borderWidth = getResources().getDimensionPixelSize(R.dimen.placement_border_width);
		// Half the measured size plus the border pulls the marker back so that its centre, not its
		// corner, lands on the point. Before the first measure the size is 0, and only the border
		// is subtracted.
		int marginX = Math.round(view.getMeasuredWidth() / 2) + borderWidth;
		int marginY = Math.round(view.getMeasuredHeight() / 2) + borderWidth;

        int leftMargin = Math.round(rect.left) - marginX + Math.round(position.getX() * rect.width());
        int topMargin = Math.round(rect.top) - marginY + Math.round(position.getY() * rect.height());

        // Params are reassigned only when a margin changed. setLayoutParams requests a new layout,
        // which fires the global layout listener and calls updateMarkers again.
        if (params.leftMargin != leftMargin || params.topMargin != topMargin) {
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            view.setLayoutParams(params);
        }
    }

    /**
     * Example: rect left 10, top 20, size 500x800; a tap at (270, 220) becomes (260, 200). A
     * placement at (0.5, 0.25) sits at (250, 200), so the distance is 10, and the tap is a hit if
     * the radius is larger.
     */
    private void handleTap(float x, float y) {
		RectF rect = imageView.getDisplayRect();
		if (rect == null || rect.width() <= 0 || rect.height() <= 0) return;
		// The tap comes in view coordinates, so it is shifted into image coordinates and compared
		// with positions scaled by the displayed size, which follows the zoom.
		x -= Math.round(rect.left);
		y -= Math.round(rect.top);
		int placementHitRadius = getResources().getDimensionPixelSize(R.dimen.placement_hit_radius);
		// HashMap order is unspecified, so where hit areas overlap, whichever matching placement
		// comes first opens; the break stops after one.
		for (Map.Entry<FlyerPlacement, ImageView> entry : placements.entrySet()) {
			FlyerPlacement placement = entry.getKey();
			FlyerPlacement.Position position = placement.getPosition();
			if (position == null) continue;
			float relX = x - Math.round(position.getX() * rect.width());
			float relY = y - Math.round(position.getY() * rect.height());
			float distance = (float) Math.sqrt(relX * relX + relY * relY);
			if (distance < placementHitRadius) {
				// The host must be a FlyerActivity, which supplies the flyer sent along with this
				// page and the tapped placement.
				FlyerActivity activity = (FlyerActivity) getActivity();
				Intent intent = new Intent(activity, FlyerPageProductsActivity.class);
				intent.putExtra(FlyerPageProductsActivity.FLYER_EXTRA, activity.getFlyer());
				intent.putExtra(FlyerPageProductsActivity.FLYER_PAGE_EXTRA, flyerPage);
				intent.putExtra(FlyerPageProductsActivity.PLACEMENT_EXTRA, placement);
				startActivityForResult(intent, 0);
				break;
			}
		}
	}
}
