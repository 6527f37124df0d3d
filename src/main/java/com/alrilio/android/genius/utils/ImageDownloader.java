/*
 * Loads bitmaps into image views. A URL already in the in-memory map is set on the view at once. A
 * miss starts a new thread that runs an ImageRequest with the shared HTTP client, stores the
 * bitmap under its URL and posts the set to the main looper. The map is the only state the threads
 * share with callers, and clearCache empties it so later calls fetch again.
 */
package com.alrilio.android.genius.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.alrilio.android.genius.network.ImageRequest;
import com.alrilio.android.genius.network.NetworkRequest;
import com.alrilio.android.genius.service.GeniusService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches images off the UI thread, keeps them in memory by URL and sets them on their views on the
 * UI thread.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /**
     * Keyed by URL alone, so a later call for the same URL with another sample size gets the
     * bitmap cached first. It is a ConcurrentHashMap because download threads write it while
     * callers read it.
     */
    private final Map<String, Bitmap> mCache = new ConcurrentHashMap<String, Bitmap>();
    /**
     * Bound to the main looper, so setImageBitmap runs on the UI thread whichever thread delivers
     * the image.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetched from GeniusService on the first download that misses the cache, then reused by every
     * later call.
     */
    private DefaultHttpClient mHttpClient;

    public ImageDownloader() {
    }

    /**
     * A cached bitmap is set at once; otherwise the image is fetched with the given sample size and
     * set when it arrives.
     */
    public void download(final String url, final ImageView view, final int sampleSize) {
        Bitmap cached = mCache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (mHttpClient == null) {
            mHttpClient = GeniusService.getHttpClient(view.getContext());
        }
        final DefaultHttpClient client = mHttpClient;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ImageRequest(url, sampleSize, new ImageRequest.OnImageReadyListener() {
                        @Override
                        public void onImageReady(final Bitmap img) {
                            // A null image is neither cached nor set, so the view keeps what it
                            // showed and a later call for the URL fetches again.
                            if (img == null) {
                                return;
                            }
                            mCache.put(url, img);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(img);
                                }
                            });
                        }
                    }).execute(client);
                } catch (NetworkRequest.NetworkException e) {
                    // A failed request is only logged; nothing is cached and the view is left as
                    // it was.
                    Log.e(TAG, "Unable to download image " + url, e);
                }
            }
        }).start();
    }

    public void clearCache() {
        mCache.clear();
    }
}
