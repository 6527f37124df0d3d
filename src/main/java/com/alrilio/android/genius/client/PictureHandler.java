/*
 * Refreshes the pictures of one album. The request fetches the album's picture list, and
 * onContentReady turns each entry into ContentValues. The resulting batch deletes the album's
 * stored pictures and then inserts the fetched ones, so the provider mirrors the server.
 * Afterwards both the general picture URI and the album's picture URI are notified.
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

public class PictureHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {

	private List<ContentValues> mPicturesValues;
	
	private long mAlbumId;
	
	private static final String URL_PICTURES = GeniusApi.URL_BASE + "albums/%d/pictures";
	
	public PictureHandler(long albumId) {
		mAlbumId = albumId;
		mPicturesValues = new ArrayList<ContentValues>();
	}
	
	@Override
	public List<Uri> getChangeNotificationUris() {
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(GeniusModel.Picture.CONTENT_URI);
		uris.add(GeniusModel.Album.buildAlbumPicturesUri(mAlbumId));
		return uris;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The delete comes first so the inserts replace the album's rows instead of adding to
		// them; with no parsed pictures the batch only deletes.
		operations.add(ContentProviderOperation.newDelete(
				GeniusModel.Album.buildAlbumPicturesUri(mAlbumId)).build());
		
		for (ContentValues values : mPicturesValues) {
			operations.add(ContentProviderOperation.newInsert(GeniusModel.Picture.CONTENT_URI)
					.withValues(values)
					.build());
		}
		
		return operations;
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		String url = String.format(URL_PICTURES, mAlbumId);
		return new ContentRequest(url, this);
	}
	
	private static final String KEY_PICTURE = "picture";

	private static final String KEY_ID = "id";
	private static final String KEY_DISPLAY_URL = "display_url";

	@Override
	public void onContentReady(String content) {
		// Expects a JSON array of objects, each wrapping a "picture" object with id and
		// display_url. Empty content skips parsing and leaves the list as it was.
		if (!TextUtils.isEmpty(content)) {
			try {
				// clear list for any previous jsons
				mPicturesValues.clear();

				JSONArray json = new JSONArray(content);
				
				for (int i = 0; i < json.length(); i++) {
					JSONObject object = json.getJSONObject(i);
					JSONObject picture = object.getJSONObject(KEY_PICTURE);
					
					ContentValues values = new ContentValues();
					
					values.put("picture_album_id", mAlbumId);
					values.put("picture_id", picture.getLong(KEY_ID));
					
					String url = picture.getString(KEY_DISPLAY_URL);
					// An empty display_url leaves the url column unset for that row; a missing one
					// throws JSONException.
					if (!TextUtils.isEmpty(url)) {
						values.put("url", url);
					}
					
					mPicturesValues.add(values);
				}

			} catch (JSONException e) {
				Log.e(GeniusApi.TAG, "Error parsing JSON: " + content, e);
				// Unlike LoginHandler, a parse error is rethrown as IllegalStateException, not
				// only logged.
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}
	}
}
