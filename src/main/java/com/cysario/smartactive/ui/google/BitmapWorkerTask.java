/*
 * loadBitmap ties each ImageView to its newest task through a placeholder AsyncDrawable that holds
 * a weak reference to that task. In the background the task decodes the resource twice. The first
 * pass reads only the bounds to pick a power-of-two sample size, and the second decodes the
 * pixels. On completion the bitmap is set only if the view still exists and its drawable still
 * points back to this task. A repeat request for the same resource on the same view is dropped,
 * and a request for a different resource cancels the older task.
 */
package com.cysario.smartactive.ui.google;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource, subsampled to about the requested size, off the UI thread and puts
 * it in an ImageView. A recycled ImageView gets only the bitmap of its latest request.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * The reference is weak, so a pending task does not keep a discarded view alive; onPostExecute
     * checks it for null.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Resources resources;
    private final int reqWidth;
    private final int reqHeight;
    /**
     * Compared in loadBitmap to detect a repeat request; 0 until loadBitmap sets it.
     */
    private int resId = 0;

    public BitmapWorkerTask(ImageView imageView, int reqWidth, int reqHeight) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        resources = imageView.getResources();
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    public static void loadBitmap(int resId, ImageView imageView, int reqWidth, int reqHeight) {
        BitmapWorkerTask previous = getBitmapWorkerTask(imageView);
        if (previous != null) {
            if (previous.resId == resId) {
                // Same image already on its way
                return;
            }
            previous.cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(imageView, reqWidth, reqHeight);
        task.resId = resId;
        // The placeholder is installed before execute, which makes this the task that
        // getBitmapWorkerTask returns. An older task's onPostExecute then fails its identity
        // check.
        imageView.setImageDrawable(new AsyncDrawable(imageView.getResources(), task));
        task.execute(resId);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, params[0], options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, params[0], options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            return;
        }
        ImageView imageView = imageViewReference.get();
        // A view reused for another resource points to a newer task, so a stale result is dropped
        // here.
        if (imageView != null && bitmap != null && getBitmapWorkerTask(imageView) == this) {
            imageView.setImageBitmap(bitmap);
        }
    }

    // Largest power of two that keeps both sides at least the requested size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Example: a 2000x1500 source with 400x300 requested gives halves of 1000x750. At 1,
            // 1000>=400 and 750>=300, so the size becomes 2. At 2, 500 and 375 still qualify, so
            // it becomes 4. At 4, 187<300 stops the loop, giving 4 and a 500x375 bitmap.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            return ((AsyncDrawable) drawable).taskReference.get();
        }
        return null;
    }

    // Placeholder drawable that remembers the task loading its ImageView
    static class AsyncDrawable extends BitmapDrawable {
        final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(Resources res, BitmapWorkerTask task) {
            // With a null bitmap the placeholder draws nothing while the decode runs.
            super(res, (Bitmap) null);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
        }
    }
}
