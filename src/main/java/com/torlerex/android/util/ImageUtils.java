package com.torlerex.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Picks a picture from a map of pixel sizes to URLs.
     *
     * @return the URL of the smallest picture at least size pixels, else of the largest one; null
     * when there are no pictures
     */
    public static String getPictureURLForSize(Map<Integer, String> urls, int size) {
        if (urls == null || urls.isEmpty()) {
            return null;
        }

        Integer best = null;
        Integer largest = null;
        for (Integer pictureSize : urls.keySet()) {
            if (largest == null || pictureSize > largest) {
                largest = pictureSize;
            }
            if (pictureSize >= size && (best == null || pictureSize < best)) {
                best = pictureSize;
            }
        }

        return urls.get(best != null ? best : largest);
    }

    /**
     * @return the URL, or null when the string is not one
     */
    public static URL parseURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Decodes a bitmap resource scaled down by a power of two, as far as it stays at least
     * reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // First read the dimensions only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
