/*
 * Downloads an image and decodes it into a Bitmap for a listener, optionally downscaled. The
 * sample size goes straight into BitmapFactory.Options, so 1 keeps full size and 4 yields a
 * quarter of the width and height. The handler runs inside NetworkRequest.execute, so other
 * failures become IOException and are retried. An out-of-memory decode is not retried.
 */
package com.alrilio.android.genius.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class ImageRequest extends NetworkRequest {

    public ImageRequest(String url, OnImageReadyListener listener)
    {
        this(url, 1, listener);
    }

    public ImageRequest(String url, int inSampleSize, OnImageReadyListener listener)
    {
        super (url, new BitmapResponse(inSampleSize, listener));
    }

    public static interface OnImageReadyListener
    {
        public void onImageReady(Bitmap img);
    }

    public static class BitmapResponse implements ResponseHandler<Void>
    {
        private int mInSampleSize;
        private OnImageReadyListener mListener;

        public BitmapResponse (int inSampleSize, OnImageReadyListener listener)
        {
            mInSampleSize = inSampleSize;
            mListener = listener;
        }

        public Void handleResponse (HttpResponse response) throws ClientProtocolException,
                SocketException, IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = mInSampleSize;

            InputStream input = null;
            try {
                try {
                    input = new BufferedInputStream(response.getEntity().getContent(), 8192);
                    // decodeStream returns null when the bytes are not a decodable image, and the
                    // listener then receives null.
                    Bitmap img = BitmapFactory.decodeStream(input, null, opts);

                    if (mListener != null)
                        mListener.onImageReady(img);
                } catch (OutOfMemoryError e) {
                    // This error is only logged followed by a GC hint, and the handler then
                    // returns normally. NetworkRequest counts that as success, so there is no
                    // retry and the listener is never called.
                    Log.e("NetReq", "Bitmap OutOfMemory caught: " + e.getMessage());
                    System.gc();
                } catch (Exception e) {
                    Log.e("NetReq","Unable to connect to network",e);
                    // Also catches exceptions thrown by the listener, and any of them turns this
                    // attempt into a retried failure.
                    throw new IOException("Unable to connect to network");
                }
            } finally {
                if (input != null)
                    input.close();

                // Drains and releases the entity so the connection can be reused, whether decoding
                // succeeded or not.
                response.getEntity().consumeContent();
            }

            return null;
        }
    }
}
