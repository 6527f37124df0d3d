/*
 * Fetches the attendance records of one trip and replaces the trip's local attendance rows with
 * them. onContentReady parses the response into mAttendancesValues, one ContentValues per
 * attendee. buildContentProviderOperations later turns those into a delete-then-insert batch, so
 * it has to follow a parse. getChangeNotificationUris lists the attendance table and the trip's
 * attendance URI that the batch changes.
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

public class AttendanceHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {

	private static final String URL_ATTENDANCES = GeniusApi.URL_BASE + "trips/%d/attendances";
	private long mTripId;

	/**
	 * Filled by onContentReady and read by buildContentProviderOperations; it is cleared at the
	 * start of each non-empty response.
	 */
	private List<ContentValues> mAttendancesValues;

	public AttendanceHandler(long tripId) {
		mTripId = tripId;
		mAttendancesValues = new ArrayList<ContentValues>();
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		String url = String.format(URL_ATTENDANCES, mTripId);
		return new ContentRequest(url, this);
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		ArrayList<Uri> notificationUris = new ArrayList<Uri>();
		notificationUris.add(GeniusModel.Attendance.CONTENT_URI);
		notificationUris.add(GeniusModel.Trip.buildTripAttendancesUri(mTripId));
		return notificationUris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Clearing the trip's attendances first stops records dropped on the server from lingering
		// and avoids doubles when the data is synced again.
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Trip
				.buildTripAttendancesUri(mTripId)).build());

		for (ContentValues values : mAttendancesValues) {
			operations.add(ContentProviderOperation.newInsert(
					GeniusModel.Attendance.CONTENT_URI).withValues(values)
					.build());
		}

		return operations;
	}

	@Override
	public void onContentReady(String content) {
		// Null or empty content keeps the previous rows.
		if (!TextUtils.isEmpty(content)) {
			try {
				final JSONArray attendancesArray;

				mAttendancesValues.clear();

				attendancesArray = new JSONArray(content);

				for (int i = 0; i < attendancesArray.length(); i++) {
					final JSONObject attendanceObj;
					final JSONObject attendance;
					final ContentValues values;
					final String firstName, lastName, handle;

					attendanceObj = attendancesArray.getJSONObject(i);
					attendance = attendanceObj.getJSONObject("attendance");
					values = new ContentValues();

					values.put("attendance_trip_id", mTripId);
					values.put("attendance_id", attendance.getLong("id"));
					// getString throws if a key is absent, which aborts the whole parse. A JSON
					// null comes back here as the text "null" and is stored as that text.
					values.put("arrival_at", attendance.getString("arrival_at"));
					values.put("arrival_details", attendance.getString("arrival_details"));
					values.put("departure_at", attendance.getString("departure_at"));
					values.put("departure_details", attendance.getString("departure_details"));
					values.put("renting_car", attendance.getString("renting_car"));
					values.put("shuttle_to", attendance.getString("shuttle_to"));
					values.put("shuttle_from", attendance.getString("shuttle_from"));
					values.put("companion_name", attendance.getString("companion_name"));
					// The server field print_emergency_phone is stored under the column
					// emergency_phone.
					values.put("emergency_phone", attendance.getString("print_emergency_phone"));
					firstName = attendance.getString("first_name");
					lastName = attendance.getString("last_name");
					handle = attendance.getString("handle");

					// Only the three name fields turn the text "null", which is what getString
					// yields for a JSON null, into a real database null. For example,
					// "first_name": null stores NULL rather than "null".
					values.put("first_name", "null".equals(firstName) ? null : firstName);
					values.put("last_name", "null".equals(lastName) ? null : lastName);
					values.put("handle", "null".equals(handle) ? null : handle);

					mAttendancesValues.add(values);
				}

			} catch (JSONException e) {
				Log.e("GTG", "Error parsing JSON", e);
				// Rows parsed before the failure remain in the list.
				throw new IllegalStateException("Error parsing JSON", e);
			}
		}

	}

}
