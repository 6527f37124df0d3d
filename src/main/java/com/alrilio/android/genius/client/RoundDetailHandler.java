/*
 * Fetches one round's pairing detail from the server and turns it into local slot and
 * participation rows. getNetworkRequest asks for the round's pairings URL with this object as
 * listener. onContentReady parses the reply into two lists of ContentValues kept on the instance.
 * buildContentProviderOperations turns those lists into a batch that removes the round's stored
 * rows and inserts the new ones. The batch reads the lists as they stand, so if no reply has been
 * parsed yet it holds only the two deletes.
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

public class RoundDetailHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {
	/**
	 * %d takes the round id; for round 42 the path ends in pairings/42.
	 */
	private static final String URL_ROUND_DETAIL = GeniusApi.URL_BASE + "pairings/%d";
	
	private long mTripId;
	private long mRoundId;
	/**
	 * One entry per slot in the last parsed reply, each carrying slot_id and slot_round_id.
	 */
	private List<ContentValues> mSlotsValues;
	/**
	 * One entry per participation across all slots, each tied to its slot by
	 * participation_slot_id.
	 */
	private List<ContentValues> mParticipationValues;

	public RoundDetailHandler(long tripId, long roundId) {
		mTripId = tripId;
		mRoundId = roundId;
		mSlotsValues = new ArrayList<ContentValues>();
		mParticipationValues = new ArrayList<ContentValues>();
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		// Both whole tables are listed along with the round's pairings URI and the trip's
		// attendances URI, matching every view the batch below rewrites.
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(GeniusModel.Slot.CONTENT_URI);
		uris.add(GeniusModel.Participation.CONTENT_URI);
		uris.add(GeniusModel.Round.buildRoundPairingsUri(mRoundId));
		uris.add(GeniusModel.Trip.buildTripAttendancesUri(mTripId));
		return uris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Only this round's rows are replaced, before the inserts: its participations, found
		// through its slots while they are still stored, then its slots. Other rounds keep theirs.
		String[] roundArgs = new String[] { Long.toString(mRoundId) };
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Participation.CONTENT_URI)
				.withSelection("participation_slot_id IN (SELECT slot_id FROM slot WHERE slot_round_id=?)",
						roundArgs).build());
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Slot.CONTENT_URI)
				.withSelection("slot_round_id=?", roundArgs).build());
		// Inserts follow the deletes, so rows whose server ids repeat from an earlier fetch are
		// written fresh rather than beside stale copies; slots go in first, then participations.
		for (ContentValues values : mSlotsValues) {
			operations.add(ContentProviderOperation.newInsert(GeniusModel.Slot.CONTENT_URI).withValues(values)
					.build());
		}
		for (ContentValues values : mParticipationValues) {
			operations.add(ContentProviderOperation.newInsert(GeniusModel.Participation.CONTENT_URI)
					.withValues(values).build());
		}
		return operations;
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		return new ContentRequest(String.format(URL_ROUND_DETAIL, mRoundId), this);
	}

	@Override
	public void onContentReady(String content) {
		// A null or empty reply leaves both lists untouched, so rows from any earlier parse are
		// still used by the next batch.
		if (!TextUtils.isEmpty(content)) {
			try {
				// Rows from an earlier response are dropped first. If parsing fails partway, the
				// error is rethrown: the request is retried, and if it keeps failing nothing is
				// written.
				mSlotsValues.clear();
				mParticipationValues.clear();
				// The reply must nest the round under pairing, as in
				// {"pairing":{"round":{"slots":[...]}}}; a missing level throws JSONException.
				JSONObject roundJSON = new JSONObject(content).getJSONObject("pairing")
						.getJSONObject("round");
				JSONArray slotsJSON = roundJSON.getJSONArray("slots");
				for (int i = 0; i < slotsJSON.length(); ++i) {
					JSONObject slotObject = slotsJSON.getJSONObject(i);
					ContentValues slotValues = new ContentValues();
					// The round id comes from the constructor, not the reply, so every slot is
					// tied to the requested round.
					slotValues.put("slot_round_id", mRoundId);
					long slotId = slotObject.getLong("id");
					slotValues.put("slot_id", slotId);
					mSlotsValues.add(slotValues);

					JSONArray participationsJSON = slotObject.getJSONArray("participations");
					for (int j = 0; j < participationsJSON.length(); ++j) {
						JSONObject participationObject = participationsJSON.getJSONObject(j);
						ContentValues participationValues = new ContentValues();
						// The slot's server id links each participation to its slot.
						participationValues.put("participation_slot_id", slotId);
						participationValues.put("participation_id",
								participationObject.getLong("id"));
						participationValues.put("role",
								participationObject.getInt("role"));
						// position is the index in this slot's participations array, so the first
						// listed player gets 0 and the next gets 1.
						participationValues.put("position", j);
						// optLong yields 0 when act_attendance_id is absent, while id, role and
						// name are required and throw if missing.
						participationValues.put("act_attendance_id",
								participationObject.optLong("act_attendance_id"));
						// the attendance column is filled from act_attendance_id as well
						participationValues.put("participation_attendance_id",
								participationObject.optLong("act_attendance_id"));
						participationValues.put("golfer_handle",
								participationObject.getString("name"));
						// The per-hole scores are flattened into one comma-separated string by
						// intArrayToString.
						participationValues.put("score",
								intArrayToString(participationObject.getJSONArray("score_array"),
										','));
						mParticipationValues.add(participationValues);
					}
				}
			} catch (JSONException e) {
				Log.e("GTG", "Error parsing JSON", e);
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}
	}

	/**
	 * Joins the array's values with the delimiter and writes -1 for each JSON null or unreadable
	 * entry; for example, [4, null, 5] with ',' gives "4,-1,5". A null or empty array gives an
	 * empty string.
	 */
	private static String intArrayToString(JSONArray array, char delimiter) throws JSONException {
		StringBuilder parString = new StringBuilder();
		if (array != null) {
			for (int hole = 0; hole < array.length(); ++hole) {
				try {
					// We're trying to get an integer, but the server signals
					// for us to not use anything (ie, null) by returning
					// a general object ('NULL') rather than an integer
					Object obj = array.get(hole);
					if (JSONObject.NULL.equals(obj)) {
						parString.append(-1);
					} else {
						parString.append((Integer) obj);
					}
				} catch (JSONException e) {
					parString.append(-1);
				}
				parString.append(delimiter);
			}
			// Every value is followed by the delimiter, so the trailing one is cut here; the
			// length check keeps an empty array from failing.
			if (parString.length() > 0) {
				parString.deleteCharAt(parString.length() - 1);
			}
		}
		return parString.toString();
	}
}
