/*
 * Downloads the album list of one trip and replaces that trip's local album rows with it. The
 * response comes back to onContentReady, which fills mAlbumsValues. buildContentProviderOperations
 * reads those rows, so it must run after a parse. It builds one batch that deletes the trip's
 * albums and then inserts the new ones. getChangeNotificationUris names the album and trip-albums
 * URIs the batch touches.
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

public class AlbumHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {

	private static final String URL_ALBUMS = GeniusApi.URL_BASE + "trips/%d/albums";
	private long mTripId;

	/**
	 * Filled by onContentReady and read by buildContentProviderOperations; stays empty until a
	 * non-empty response arrives.
	 */
	private List<ContentValues> mAlbumsValues;

	public AlbumHandler(long tripId) {
		mTripId = tripId;
		mAlbumsValues = new ArrayList<ContentValues>();
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		String url = String.format(URL_ALBUMS, mTripId);
		return new ContentRequest(url, this);
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		ArrayList<Uri> notificationUris = new ArrayList<Uri>();
		notificationUris.add(GeniusModel.Album.CONTENT_URI);
		notificationUris.add(GeniusModel.Trip.buildTripAlbumsUri(mTripId));
		return notificationUris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// The delete runs before the inserts so that albums removed on the server disappear and
		// re-sent albums are not duplicated.
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Trip
				.buildTripAlbumsUri(mTripId)).build());

		for (ContentValues values : mAlbumsValues) {
			operations.add(ContentProviderOperation.newInsert(
					GeniusModel.Album.CONTENT_URI).withValues(values).build());
		}

		return operations;
	}

	@Override
	public void onContentReady(String content) {
		// Null or empty content keeps the earlier rows, and a later batch would insert them again.
		if (!TextUtils.isEmpty(content)) {
			try {
				final JSONArray albumArray;

				mAlbumsValues.clear();

				albumArray = new JSONArray(content);

				for (int i = 0; i < albumArray.length(); i++) {
					final JSONObject albumObj;
					final JSONObject album;
					final ContentValues values;

					albumObj = albumArray.getJSONObject(i);
					// Each element wraps its fields under "album", so
					// {"album":{"id":3,"album_name":"Day 1"}} becomes album_id 3 and album_name
					// "Day 1".
					album = albumObj.getJSONObject("album");
					values = new ContentValues();

					values.put("album_trip_id", mTripId);
					values.put("album_id", album.getLong("id"));
					values.put("album_name",
							album.getString("album_name"));

					mAlbumsValues.add(values);
				}

			} catch (JSONException e) {
				Log.e("GTG", "Error parsing JSON", e);
				// Rows parsed before the failure stay in the list.
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}

	}

}
