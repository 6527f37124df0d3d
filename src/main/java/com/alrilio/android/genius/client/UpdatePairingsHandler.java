/*
 * Sends a round's edited pairings to the server as a form POST and writes nothing locally.
 * getNetworkRequest returns a ContentRequest whose HTTP request is overridden to build the POST
 * body from the round id and the players of every pairing. The server's reply is only logged, and
 * both the operation batch and the notification URIs are null.
 */
package com.alrilio.android.genius.client;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.util.Log;

import com.alrilio.android.genius.network.ContentRequest;
import com.alrilio.android.genius.network.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePairingsHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {
	private static final String URL_UPDATE_PAIRINGS = GeniusApi.URL_BASE + "pairings";

	private String mUrl;
	private long mRoundId;
	private List<Pairing> mPairings;

	public UpdatePairingsHandler(long roundId, List<Pairing> pairings) {
		mRoundId = roundId;
		// The list is held by reference, so changes made to it before the request is built end up
		// in the body.
		mPairings = pairings;
		mUrl = URL_UPDATE_PAIRINGS;
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		return new ContentRequest(mUrl, this) {
			@Override
			public HttpUriRequest getHttpUriRequest() {
				JSONObject jsonArgument = new JSONObject();
				try {
					JSONObject roundObject = new JSONObject();
					jsonArgument.put("round", roundObject);
					roundObject.put("id", mRoundId);
					// Every player of every pairing becomes one entry under participations,
					// carrying the participation id, role and attendance id.
					for (Pairing p : mPairings) {
						for (Pairing.PairingPlayer pp : p.players) {
							JSONObject playerObject = new JSONObject();
							playerObject.put("id", pp.participationId);
							playerObject.put("role", pp.role);
							playerObject.put("act_attendance_id", pp.actAttendanceId);
							// accumulate stores a lone object on the first call and turns the key
							// into an array on the second. So one player gives an object, two or
							// more give an array, and with no players the key is absent.
							roundObject.accumulate("participations", playerObject);
						}
					}
				} catch (JSONException e) {
					// A JSON error is logged, and the body is still built from whatever was added
					// up to that point.
					Log.w("GTG", "Error compiling JSON argument for pairings update", e);
				}
				String jsonStr = jsonArgument.toString();
				Log.v("NetReq", "Pairing update: " + jsonStr);
				HttpPost httpPost = new HttpPost(mUrl);
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					// The JSON text travels as the single form field pairing_list rather than as a
					// JSON request body.
					nameValuePairs.add(new BasicNameValuePair("pairing_list", jsonStr));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					Log.e("GTG", "Error encoding score POST body", e);
				}
				return httpPost;
			}
		};
	}

	@Override
	public void onContentReady(String content) {
		Log.v("GTG", "Update pairings server response: " + content);
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		return null;
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		return null;
	}

}
