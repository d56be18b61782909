package com.jalridor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/**
 * In-memory thumbnail cache keyed by media path. Images are decoded on a background thread and
 * delivered on the UI thread.
 */
public class CacheUtil {

    /**
     * A larger image is sampled down by powers of two while both sides stay at or above this, in
     * pixels.
     */
    private static final int THUMB_SIZE = 320;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CacheUtil(Context context) {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * @return the cached bitmap, or null on a miss.
     */
    public Bitmap getBitmapFromCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    /**
     * Decodes a thumbnail of imagePath off the UI thread, caches it under key and hands it to the
     * listener on the UI thread. The listener gets null if the file cannot be decoded.
     */
    public void addBitmapToCache(final String key, final String imagePath, final BitmapLoadingListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(imagePath);
                addBitmapToCache(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBitmapLoadingCompleted(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null key or bitmap is not cached.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public void closeCache() {
        mMemoryCache.evictAll();
    }

    private static Bitmap decodeThumbnail(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE
                && options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public interface BitmapLoadingListener {

        void onBitmapLoadingCompleted(Bitmap bitmap);
    }
}
