/*
 * Shows a network-loaded image in a zoomable PhotoView. The caller stores the Volley request's
 * container on the view, and detaching the view cancels that request and clears the image. Every
 * non-null bitmap is scaled down to fit within the device's maximum OpenGL texture size before it
 * is displayed.
 */
package com.torlerex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;

import uk.co.senab.photoview.IPhotoView;
import uk.co.senab.photoview.PhotoView;

public class NetworkPhotoView extends PhotoView implements IPhotoView {

    private ImageLoader.ImageContainer mImageContainer;

    public NetworkPhotoView(Context context){
        this(context, null);
    }

    public NetworkPhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public NetworkPhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public ImageLoader.ImageContainer getImageContainer() {
        return mImageContainer;
    }

    public void setImageContainer(ImageLoader.ImageContainer imageContainer) {
        mImageContainer = imageContainer;
    }

    @Override
    protected void onDetachedFromWindow() {

        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            // Passing null takes the unscaled branch of the overriding setImageBitmap below.
            setImageBitmap(null);
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            super.setImageBitmap(bm);
        } else {
            // Scale the bitmap down so that it fits within the maximum texture size
            int max = getMaxBitmapSize();
            int width = bm.getWidth();
            int height = bm.getHeight();
            float wratio = (float) max / width;
            float hratio = (float) max / height;
            // The smaller ratio makes both sides fit. For example, a max of 4096 and an 8000x3000
            // bitmap give 0.512 and 1.365, so a ratio of 0.512 yields about 4096x1536. Bitmaps
            // already within the limit (ratio >= 1) are kept as they are.
            float ratio = Math.min(wratio, hratio);
            if (ratio < 1) {
                float bw = width * ratio;
                float bh = height * ratio;
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, (int)bw, (int)bh), Matrix.ScaleToFit.CENTER);
                // createBitmap applies the matrix to build the resized copy, with filtering on for
                // smoother scaling.
                bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            }

            super.setImageBitmap(bm);
        }
    }

    private int getMaxBitmapSize() {
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // If the query leaves the value at zero, 1024 is used as the limit.
        if (maxSize[0] == 0)
            maxSize[0] = 1024;

        return maxSize[0];
    }
}
