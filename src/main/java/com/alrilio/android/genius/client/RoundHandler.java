/*
 * Downloads the rounds of one trip and replaces the trip's stored rounds with them.
 * getNetworkRequest asks for the trip's rounds URL. onContentReady parses the reply into a list of
 * ContentValues held on the instance. buildContentProviderOperations turns that list into one
 * delete followed by an insert per round, so before any reply is parsed the batch holds only the
 * delete.
 */
package com.alrilio.android.genius.client;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alrilio.android.genius.network.ContentRequest;
import com.alrilio.android.genius.network.NetworkRequest;
import com.alrilio.android.genius.provider.GeniusModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoundHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {
	/**
	 * %d takes the trip id; for example, trip 3 gives trips/3/rounds.
	 */
	private static final String URL_ROUNDS = GeniusApi.URL_BASE + "trips/%d/rounds";
	private long mTripId;
	private List<ContentValues> mRoundsValues;

	public RoundHandler(long tripId) {
		mTripId = tripId;
		mRoundsValues = new ArrayList<ContentValues>();
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(GeniusModel.Round.CONTENT_URI);
		uris.add(GeniusModel.Trip.buildTripRoundsUri(mTripId));
		return uris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The delete carries no selection, so the rows it removes are set by the trip-rounds URI
		// alone. It comes before the inserts so that reloaded rounds replace the old ones.
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Trip.buildTripRoundsUri(mTripId))
				.build());
		for (ContentValues values : mRoundsValues) {
			operations.add(ContentProviderOperation.newInsert(GeniusModel.Round.CONTENT_URI).withValues(values)
					.build());
		}
		return operations;
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		String url = String.format(URL_ROUNDS, mTripId);
		return new ContentRequest(url, this);
	}

	@Override
	public void onContentReady(String content) {
		// A null or empty reply keeps the rounds from any earlier parse.
		if (!TextUtils.isEmpty(content)) {
			try {
				mRoundsValues.clear();
				JSONArray roundsJSON = new JSONArray(content);
				for (int i = 0; i < roundsJSON.length(); ++i) {
					JSONObject innerObject = roundsJSON.getJSONObject(i);
					// Each array element wraps its data under round, as in
					// [{"round":{"id":1,"title":...,"subtitle":...}}]; all four fields are
					// required and throw JSONException when missing.
					JSONObject roundObject = innerObject.getJSONObject("round");
					ContentValues roundValues = new ContentValues();
					roundValues.put("round_trip_id", mTripId);
					roundValues.put("round_id", roundObject.getLong("id"));
					roundValues.put("round_title", roundObject.getString("title"));
					roundValues.put("round_subtitle", roundObject.getString("subtitle"));
					mRoundsValues.add(roundValues);
				}
			} catch (JSONException e) {
				// A parse error is rethrown, so no partial list replaces the stored rounds.
				Log.e("GTG", "Error parsing JSON", e);
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}
	}

}
