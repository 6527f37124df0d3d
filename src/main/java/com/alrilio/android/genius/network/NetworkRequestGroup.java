/*
 * Runs a list of requests in insertion order on one client, each with its own retry loop, and
 * stops at the first failure. A member's NetworkException is rethrown after the loop, while any
 * other exception is logged and ends the run without an error reaching the caller. Null entries
 * are skipped. The group's own URL and handler are never used by its execute.
 */
package com.alrilio.android.genius.network;

import android.text.TextUtils;
import android.util.Log;

import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;

public class NetworkRequestGroup extends NetworkRequest {

    private static final String TAG = "NetGroup";

    private Vector<NetworkRequest> mRequests;
    private String mLabel;

    public NetworkRequestGroup() {
        this(null);
    }

    public NetworkRequestGroup(String label) {
        // Leaves the inherited URL and handler null, so only the member requests do any work.
        this(null, null);
        mLabel = label;
    }

    public NetworkRequestGroup(String url, ResponseHandler<?> responder) {
        super(url, responder);
        mRequests = new Vector<NetworkRequest>();
    }

    public void addRequest(NetworkRequest request) {
        mRequests.add(request);
    }

    public void execute(HttpClient client) throws NetworkException {
        if (!TextUtils.isEmpty(mLabel))
            Log.v(TAG, "Request: " + mLabel);
        
        NetworkException toThrow = null;

        for (NetworkRequest req : mRequests)
        {
            if (req == null)
                continue;

            try {
                req.execute(client);
            } catch (NetworkException e) {
                toThrow = e;
                // Remaining requests are not run once one has given up.
                break;
            } catch (Exception e) {
                Log.e(TAG, "Error executing request group", e);
                break;
            }
        }

        if (toThrow != null)
        {
            throw toThrow;
        }
    }
}
