/*
 * Fetches a URL, by GET or by POST when post data is given, and hands the whole response body to a
 * listener as one String. Every constructor funnels into the four-argument form, which wraps the
 * listener in a ContentResponder that NetworkRequest.execute passes to HttpClient.execute. When
 * the compressed flag is set, the body is read as a zip archive and only its first entry becomes
 * text. Failures while reading, or thrown by the listener, surface as IOException, which
 * NetworkRequest.execute treats as a failed attempt and retries.
 */
package com.alrilio.android.genius.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.ByteArrayBuffer;

public class ContentRequest extends NetworkRequest {

    public ContentRequest(String url, OnContentReadyListener listener)
    {
        this(url, null, listener, false);
    }

    public ContentRequest(String url, OnContentReadyListener listener, boolean isCompressed)
    {
        this(url, null, listener, isCompressed);
    }

    public ContentRequest(String url, String postData, OnContentReadyListener listener)
    {
        this(url, postData, listener, false);
    }

    public ContentRequest(String url, String postData, OnContentReadyListener listener, boolean isCompressed)
    {
        super (url, postData, new ContentResponder(listener, isCompressed));
    }

    public static interface OnContentReadyListener
    {
        public void onContentReady(String content);
    }

    public static class ContentResponder implements ResponseHandler<Void>
    {
        private OnContentReadyListener mListener;
        private boolean mIsCompressed;

        public ContentResponder (OnContentReadyListener listener, boolean isCompressed)
        {
            mListener = listener;
            mIsCompressed = isCompressed;
        }

        /**
         * Copies the stream in 8 KB chunks into a growable buffer and closes the stream. A read
         * returning 0 ends the loop just as end of stream does. The bytes are decoded with the
         * platform default charset, not with a charset taken from the response.
         */
        public static String streamToString (InputStream in) throws IOException
        {
            final byte[] buffer = new byte[8192];
            int actual = 0;
            ByteArrayBuffer baf = new ByteArrayBuffer(8192);
            
            while ((actual = in.read(buffer, 0, buffer.length)) > 0) {
                baf.append(buffer, 0, actual);
            }

            in.close();
            
            return new String(baf.toByteArray());
        }

        public Void handleResponse (HttpResponse response) throws IOException
        {
            InputStream input = null;
            ZipInputStream zipInput = null;
            try {
                try {
                    input = new BufferedInputStream(response.getEntity().getContent(), 8192);
                    if (mIsCompressed) {
                        zipInput = new ZipInputStream(input);
                        // Positions the stream at the first entry, and later entries are never
                        // read. If the archive has no entry, reads return end of stream and the
                        // listener gets an empty string.
                        zipInput.getNextEntry();
                        
                        input = zipInput;
                    }

                    if (mListener != null)
                        mListener.onContentReady(streamToString(input));
                } catch (Exception e) {
                    Log.e("NetReq","Unable to connect to network",e);
                    // The original exception survives only in the log, because the new IOException
                    // carries no cause.
                    throw new IOException("Unable to connect to network");
                }
            } finally {
                // When compressed, input and zipInput refer to the same stream.
                if (input != null)
                    input.close();

                if (zipInput != null)
                    zipInput.close();
                
                // Releases the rest of the entity so the client's connection can be reused, even
                // when reading stopped early.
                response.getEntity().consumeContent();
            }

            return null;
        }
    }
}
