/*
 * Performs the login call. The request URL carries the client's API version, and the user object
 * in the JSON reply is parsed into fields that loginUser reads once the request has run. It stores
 * nothing in the provider, so its operation list and URI list are both null.
 */
package com.alrilio.android.genius.client;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alrilio.android.genius.network.ContentRequest;
import com.alrilio.android.genius.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {

	private static final String URL_LOGIN = 
		GeniusApi.URL_BASE + "user?source=android&version=%d";

	private int mLocalApiVersion;
	
	private long mUserId;
	private String mUserEmail;
	private boolean mNeedUpgrade;
	private boolean mIsAdmin;
	
	public LoginHandler(int localApiVersion) {
		mLocalApiVersion = localApiVersion;
	}
	
	@Override
	public NetworkRequest getNetworkRequest() {
		// With version 1 the path becomes user?source=android&version=1 under the API base.
		String url = String.format(URL_LOGIN, mLocalApiVersion);
		return new ContentRequest(url, this);
	}

	@Override
	public void onContentReady(String content) {
		// Empty content leaves every field at its default, so the user id stays 0, which loginUser
		// treats as invalid credentials. A missing key throws JSONException partway through:
		// fields parsed before it keep their values and the rest stay at their defaults.
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject json = new JSONObject(content);
				JSONObject user = json.getJSONObject("user");
				mUserId = user.getLong("id");
				mUserEmail = user.getString("email");
				mNeedUpgrade = user.getBoolean("need_upgrade");
				// Admin is true only when the field is exactly the string "admin".
				mIsAdmin = "admin".equals(user.getString("admin"));
			} catch (JSONException e) {
				Log.e(GeniusApi.TAG, "Error parsing JSON", e);
			}
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		return null;
	}

	public String getUserEmail() {
		return mUserEmail;
	}

	public long getUserId() {
		return mUserId;
	}

	public boolean needUpgrade() {
		return mNeedUpgrade;
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		return null;
	}

	public boolean isAdmin() {
		return mIsAdmin;
	}
}
