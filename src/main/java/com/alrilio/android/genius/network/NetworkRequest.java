/*
 * Serves as the base for all requests: it holds a URL, an optional POST body and the
 * ResponseHandler that consumes the response. Subclasses only supply that handler. execute builds
 * the HTTP request and runs it on a caller-supplied client. Any exception from sending or handling
 * counts as a failed attempt, retried with exponential back-off until MAX_RETRY_ATTEMPTS, after
 * which it becomes a NetworkException. The attempt counter lives on the instance and is shared by
 * the recursive retry calls.
 */
package com.alrilio.android.genius.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class NetworkRequest {

	protected static final String TAG = "NetReq";

	protected static final int MAX_RETRY_ATTEMPTS = 6; // try up to this many times

	/**
	 * Base delay before a retry: attempt n sleeps 400 * 2^(n-1) ms. After the first five failures
	 * the waits are 400, 800, 1600, 3200 and 6400 ms, 12.4 s in total, and the sixth failure
	 * throws.
	 */
	protected static final long RETRY_INTERVAL_MS = 400;

	/**
	 * Counts attempts across the recursive retries; reset when a run succeeds or gives up.
	 */
	protected int mAttempts;
	protected String mUrl;
	protected ResponseHandler<?> mResponder;
	protected boolean mUsePost;
	protected String mPostEntity;

	public static class NetworkException extends Exception
	{
		/**
		 * serial id
		 */
        private static final long serialVersionUID = -8353721548857366370L;

        public NetworkException() {
			super();
		}

		public NetworkException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public NetworkException(String detailMessage) {
			super(detailMessage);
		}

		public NetworkException(Throwable throwable) {
			super(throwable);
		}
	}

	public NetworkRequest(String url, ResponseHandler<?> responder) {
		this (url, null, responder);
	}

	public NetworkRequest(String url, String postEntity, ResponseHandler<?> responder) {
		mPostEntity = postEntity;
		// Any non-null body, even an empty string, selects POST.
		mUsePost = (postEntity != null);
		mUrl = url;
		mResponder = responder;
		mAttempts = 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public ResponseHandler<?> getResponseHandler() {
		return mResponder;
	}

	public void execute(HttpClient client) throws NetworkException {
		// perhaps just consume quietly? Not handling the result of client.execute(..)...
		try {
			mAttempts++;
			Log.v(TAG, "Request: " + mUrl);
			// The handler does all the work. The return value is ignored and no context is passed.
			client.execute(getHttpUriRequest(), mResponder, null);
			// Reset on success so a later execute on the same object starts counting from zero.
			mAttempts = 0;
		} catch (Exception e) {
			if (mAttempts >= MAX_RETRY_ATTEMPTS) {
				mAttempts = 0;
				Log.e(TAG, "Giving up!");
				throw new NetworkException("Unable to connect to network", e);
			} else {
				try {
					// 2^n trend
					Thread.sleep(
							Math.round(
									RETRY_INTERVAL_MS * Math.pow(2, mAttempts-1)));
				} catch (InterruptedException e1) {
					mAttempts = 0;
					// Wraps the network error that caused the retry, not the interruption. The
					// thread's interrupt flag is already cleared by sleep.
					throw new NetworkException("Interrupted during retry sleep", e);
				}

				Log.w(TAG, "Network error, retrying...", e);
				// Recursion depth is bounded by MAX_RETRY_ATTEMPTS.
				execute(client);
			}
		}
	}

	public HttpUriRequest getHttpUriRequest() {
		HttpRequestBase request = null;
		// A null or empty URL yields a null request.
		if (!TextUtils.isEmpty(mUrl)) {
			if (mUsePost) {
				try {
					request = new HttpPost(mUrl);					
					((HttpPost)request).setEntity(new StringEntity(mPostEntity, "UTF-8"));
				} catch (UnsupportedCharsetException e) {
					Log.e(TAG, "Error creating POST request", e);
				}
			} else {
				try {
					// Percent-encodes every character except letters, digits and the listed ones.
					// A space becomes %20, and % is kept, so existing escapes are not encoded
					// twice. POST URLs are not encoded.
					request = new HttpGet(Uri.encode(mUrl, "=-/:.?&_%"));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error creating GET request", e);
				}
			}
		}

		return request;
	}
}
