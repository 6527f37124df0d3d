/*
 * Downloads either the full trip list or one trip and stores the result as trip rows. A positive
 * trip id selects the single-trip URL and expects a JSON object reply. Zero, as set by the
 * no-argument constructor, selects the list URL and expects a JSON array. onContentReady fills a
 * list of ContentValues through valuesForTripObject, and buildContentProviderOperations turns it
 * into a delete on the trip table followed by one insert per trip.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {
	private static final String URL_TRIPS = GeniusApi.URL_BASE + "trips";
	private static final String URL_TRIP_ID = GeniusApi.URL_BASE + "trips/%d";
	/**
	 * Dates arrive as year-month-day strings and are parsed as midnight in the device's default
	 * time zone.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 0 means the whole list; any positive value names a single trip.
	 */
	private long mTripId;
	private List<ContentValues> mTripsValues;

	/**
	 * Update list of trips
	 */
	public TripHandler() {
		this(0);
	}

	/**
	 * Update trip
	 * 
	 * @param tripId
	 *            id of trip to update
	 */
	public TripHandler(long tripId) {
		mTripId = tripId;
		mTripsValues = new ArrayList<ContentValues>();
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(GeniusModel.Trip.CONTENT_URI);
		return uris;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The delete has no selection and runs before the inserts in both modes.
		operations.add(ContentProviderOperation.newDelete(GeniusModel.Trip.CONTENT_URI).build());
		for (ContentValues values : mTripsValues) {
			operations.add(ContentProviderOperation.newInsert(GeniusModel.Trip.CONTENT_URI)
					.withValues(values).build());
		}
		return operations;
	}

	@Override
	public NetworkRequest getNetworkRequest() {
		String url;
		// For example, id 7 gives trips/7, while 0 or a negative id gives the list URL.
		if (mTripId > 0) {
			url = String.format(URL_TRIP_ID, mTripId);
		} else {
			url = URL_TRIPS;
		}
		return new ContentRequest(url, this);
	}

	@Override
	public void onContentReady(String content) {
		// A null or empty reply returns early and keeps the trips from any earlier parse.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		try {
			mTripsValues.clear();
			if (mTripId > 0) {
				// we requested data on a single trip
				JSONObject json = new JSONObject(content);
				JSONObject tripObject = json.getJSONObject("trip");
				mTripsValues.add(valuesForTripObject(tripObject));
			} else {
				// we requested data on all trips
				JSONArray json = new JSONArray(content);
				for (int i = 0; i < json.length(); ++i) {
					JSONObject innerObject = json.getJSONObject(i);
					JSONObject tripObject = innerObject.getJSONObject("trip");
					mTripsValues.add(valuesForTripObject(tripObject));
				}
			}
		} catch (JSONException e) {
			Log.e("GTG", "Error parsing JSON", e);
			throw new IllegalStateException("Error parsing JSON", e);
		}
	}

	private ContentValues valuesForTripObject(JSONObject tripObject) throws JSONException {
		ContentValues tripValues = new ContentValues();
		tripValues.put("trip_id", tripObject.getLong("id"));
		tripValues.put("trip_name", tripObject.getString("name"));
		Date arrivalDate;
		try {
			// A missing or malformed date does not fail the trip: the broad catch also covers the
			// JSONException from getString, and the value falls back to the current time.
			arrivalDate = sDateFormat.parse(tripObject.getString("arrival_on"));
		} catch (Exception e) {
			Log.w("GTG", "Unable to parse arrival date", e);
			arrivalDate = new Date();
		}
		Date departureDate;
		try {
			departureDate = sDateFormat.parse(tripObject.getString("departure_on"));
		} catch (Exception e) {
			Log.w("GTG", "Unable to parse departure date", e);
			departureDate = new Date();
		}
		// Both dates are stored as epoch milliseconds.
		tripValues.put("arrival_on", arrivalDate.getTime());
		tripValues.put("departure_on", departureDate.getTime());
		// The boolean is stored as 1 or 0; it and the remaining string fields are required and
		// throw JSONException when missing.
		tripValues.put("is_active", tripObject.getBoolean("is_active") ? 1 : 0);
		tripValues.put("resort_name", tripObject.getString("resort_name"));
		tripValues.put("role", tripObject.getString("role"));
		tripValues.put("package", tripObject.getString("package"));
		return tripValues;
	}

}
