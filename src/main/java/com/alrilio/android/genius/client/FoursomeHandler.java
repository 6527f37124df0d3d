/*
 * Downloads the groups of one round and rebuilds the local foursome, player and tee rows from
 * them. onContentReady walks the response array. Each group yields a foursome row, an optional tee
 * row and one player row per participation, collected in three lists.
 * buildContentProviderOperations depends on a prior parse and emits one batch that deletes the
 * round's players, tees and foursomes, then inserts the new foursomes, players and tees.
 * intArrayToString flattens integer arrays such as pars and scores into comma-separated text.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursomeHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {

	private static final String URL_FOURSOMES = GeniusApi.URL_BASE + "rounds/%d/foursomes";

	private long mRoundId;

	/**
	 * The three lists are filled together and read together. Players link to foursomes through
	 * player_foursome_id, and foursomes link to tees through foursome_tee_id.
	 */
	private List<ContentValues> mFoursomesValues;
	private List<ContentValues> mPlayersValues;
	private List<ContentValues> mTeesValues;

	public FoursomeHandler(long roundId) {
		mRoundId = roundId;
		mFoursomesValues = new ArrayList<ContentValues>();
		mPlayersValues = new ArrayList<ContentValues>();
		mTeesValues = new ArrayList<ContentValues>();
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		// Locale.US makes %d render the id with ASCII digits whatever the device locale is.
		String url = String.format(Locale.US, URL_FOURSOMES, mRoundId);
		return new ContentRequest(url, this);
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		ArrayList<Uri> notificationUris = new ArrayList<Uri>();
		notificationUris.add(GeniusModel.Foursome.CONTENT_URI);
		notificationUris.add(GeniusModel.Round.CONTENT_URI);
		return notificationUris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// All three deletes run before any insert, so groups, players or tees dropped on the
		// server do not survive the batch.
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Round
				.buildRoundPlayersUri(mRoundId)).build());

		operations.add(ContentProviderOperation.newDelete(GeniusModel.Round
				.buildRoundTeesUri(mRoundId)).build());

		operations.add(ContentProviderOperation.newDelete(GeniusModel.Round
				.buildRoundFoursomesUri(mRoundId)).build());

		for (ContentValues values : mFoursomesValues) {
			operations.add(ContentProviderOperation.newInsert(
					GeniusModel.Foursome.CONTENT_URI).withValues(values)
					.build());
		}

		for (ContentValues values : mPlayersValues) {
			operations.add(ContentProviderOperation.newInsert(
					GeniusModel.Player.CONTENT_URI).withValues(values)
					.build());
		}

		// A tee used by several groups is inserted once per group, each time with the same tee_id.
		for (ContentValues values : mTeesValues) {
			operations.add(ContentProviderOperation.newInsert(
					GeniusModel.Tee.CONTENT_URI).withValues(values).build());
		}

		return operations;
	}

	@Override
	public void onContentReady(String content) {
		// Null or empty content leaves the previous lists in place.
		if (!TextUtils.isEmpty(content)) {
			try {
				final JSONArray foursomesArray;

				mFoursomesValues.clear();
				mPlayersValues.clear();
				mTeesValues.clear();

				foursomesArray = new JSONArray(content);

				for (int index = 0; index < foursomesArray.length(); index++) {
					final JSONObject foursomeObj;
					final JSONObject foursome;
					final ContentValues foursomeValues;
					final long foursomeId;

					foursomeObj = foursomesArray.getJSONObject(index);
					foursome = foursomeObj.getJSONObject("group");
					foursomeId = foursome.getLong("id");

					foursomeValues = new ContentValues();
					foursomeValues.put("foursome_round_id",
							mRoundId);
					foursomeValues.put("foursome_id", foursomeId);
					// Stores the group's index in the server array, so the third group gets 2 and
					// the server's order can be rebuilt.
					foursomeValues.put("foursome_position", index);
					foursomeValues.put("last_hole_mobile",
							foursome.getInt("last_hole_mobile"));

					// optJSONObject also returns null when "tee" is not an object. The group is
					// then stored without foursome_tee_id and no tee row is added.
					final JSONObject tee = foursome.optJSONObject("tee");

					// Tee data is optional; skip it when absent.
					if (tee != null) {
						long teeId = tee.getLong("id");
						foursomeValues.put("foursome_tee_id",
								teeId);

						ContentValues teeValues = new ContentValues();
						teeValues.put("tee_id", teeId);
						teeValues
								.put("tee_pars", intArrayToString(
										tee.getJSONArray("par"), ','));
						teeValues.put("tee_yardages",
								intArrayToString(tee.getJSONArray("yardage"),
										','));
						teeValues.put("tee_handicaps",
								intArrayToString(tee.getJSONArray("handicap"),
										','));
						mTeesValues.add(teeValues);
					}

					mFoursomesValues.add(foursomeValues);

					JSONArray participations = foursome
							.getJSONArray("participations");
					for (int pos = 0; pos < participations.length(); pos++) {
						JSONObject participation = participations
								.getJSONObject(pos);
						ContentValues playerValues = new ContentValues();

						playerValues.put("player_foursome_id",
								foursomeId);
						playerValues.put("player_id",
								participation.getLong("id"));
						// Seat within the group, counted from 0 in the server's order.
						playerValues.put("position", pos);
						playerValues.put("player_name",
								participation.getString("name"));
						playerValues.put("course_handicap",
								participation.getString("course_handicap"));
						playerValues.put("scores",
								intArrayToString(
										participation
												.getJSONArray("score_array_v2"),
										','));
						playerValues.put("usga_index",
								participation.getString("usga_index"));

						// optJSONArray is used here, so a missing par list becomes an empty
						// string. A missing score_array_v2 or strokes array aborts the whole parse
						// instead.
						playerValues.put("pars",
								intArrayToString(
										participation.optJSONArray("par"), ','));
						playerValues
								.put("strokes",
										intArrayToString(
												participation
														.getJSONArray("strokes"),
												','));

						mPlayersValues.add(playerValues);
					}
				}

			} catch (JSONException e) {
				Log.e("GTG", "Error parsing JSON", e);
				// Rows parsed before the failure stay in the lists.
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}
	}

	/**
	 * Converts a JSONArray containing integers to a string delimited by a
	 * specified character. e.g. [1,2,3] -> "1,2,3"
	 */
	private static String intArrayToString(JSONArray array, char delimiter)
			throws JSONException {

		// Each element is appended as its number or as -1, followed by the delimiter, and the last
		// delimiter is then removed. For [4,null,5] the builder goes "4,", "4,-1,", "4,-1,5," and
		// returns "4,-1,5".
		final StringBuilder parString = new StringBuilder();

		// A null or empty array yields an empty string.
		if (array != null) {
			for (int hole = 0; hole < array.length(); hole++) {
				try {
					Object obj = array.get(hole);

					if (JSONObject.NULL.equals(obj)) {
						parString.append(-1);
					} else {
						parString.append((Integer) obj);
					}
				} catch (JSONException e) {
					// A slot that get rejects is also written as -1, so each position still lines
					// up with its hole.
					parString.append(-1);
				}
				parString.append(delimiter);
			}
			if (parString.length() > 0) {
				parString.deleteCharAt(parString.length() - 1);
			}
		}

		return parString.toString();
	}
}
