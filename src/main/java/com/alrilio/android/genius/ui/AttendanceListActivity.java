/*
 * Shows the attendees of one trip as a list of names and opens the detail screen for the one
 * tapped. onCreate attaches a cursor adapter to the list, starts a cursor loader over the trip's
 * attendances, and sends an attendance fetch request for the same trip to GeniusService. Each
 * loader result reaches the adapter through onLoadFinished. The adapter reads columns by the fixed
 * indexes in AttendanceQuery, so those indexes must stay in step with the projection order.
 */
package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;

public class AttendanceListActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final String SERVICE_CLIENT_TAG = "attendance_list";

	private AttendanceAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView)findViewById(android.R.id.list);
		list.setOnItemClickListener(this);

		// The adapter starts with no cursor, so the list stays empty until the loader delivers its
		// first result.
		mAdapter = new AttendanceAdapter(this, null);
		list.setAdapter(mAdapter);

		// Only one loader is used, and onCreateLoader ignores the id, so the id 0 needs no
		// matching elsewhere.
		this.getSupportLoaderManager().initLoader(0, null, this);

        Intent fetchAttendances = new Intent(this, GeniusService.class);
        fetchAttendances.setAction(GeniusService.ACTION_FETCH_TRIP_ATTENDANCES);
        fetchAttendances.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
        startGeniusTask(fetchAttendances);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		// Up simply closes this screen and returns to whatever started it.
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View item, int position, long id) {
		Intent attendanceDetail = new Intent(this, AttendanceDetailActivity.class);
		// The id comes from AttendanceAdapter.getItemId, so it is the row's attendance_id rather
		// than its _id, narrowed to an int for the extra.
		attendanceDetail.putExtra(AttendanceDetailActivity.EXTRA_ATTENDANCE_ID, (int)id);
		startGeniusActivity(attendanceDetail);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection is applied; every attendance under the trip URI is listed in ascending
		// attendance_id order.
		return new CursorLoader(this, GeniusModel.Trip.buildTripAttendancesUri(mTripId),
				AttendanceQuery.PROJECTION, null, null, "attendance_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results whose first row has no first name are not shown. The list lets go of the cursor
		// it holds, which the loader closes once this one is delivered.
		if (data != null && data.moveToFirst() && data.getString(AttendanceQuery.FIRST_NAME) == null) {
			mAdapter.changeCursor(null);
			return;
		}
		mAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor here so the list holds no reference once the loader
		// releases its data.
		mAdapter.changeCursor(null);
	}

	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	public static class AttendanceAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public AttendanceAdapter(Context context, Cursor c) {
			// autoRequery is off because fresh results arrive through the loader and changeCursor
			// instead.
			super(context, c, false /* autoRequery */);
			mInflater = LayoutInflater.from(context);
		}

		class ViewHolder {
			TextView name;
		}

		@Override
		public long getItemId(int position) {
			long result = position;
			Cursor data = this.getCursor();
			if(data != null) {
				data.moveToPosition(position);
				result = data.getLong(AttendanceQuery.ATTENDANCE_ID);
			}
			return result;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder)view.getTag();

			final String first = cursor.getString(AttendanceQuery.FIRST_NAME);
			final String last = cursor.getString(AttendanceQuery.LAST_NAME);
			final String handle = cursor.getString(AttendanceQuery.HANDLE);

			// Without a first name the handle is shown. With both names, "Ann" and "Lee" give "Ann
			// Lee". A first name with no last name gives "Ann" followed by two spaces.
			String name = TextUtils.isEmpty(last) ? " " : last;
			name = TextUtils.isEmpty(first) ? handle : first + " " + name;

			holder.name.setText(name);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = mInflater.inflate(R.layout.item_attendance, null, false);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView)view.findViewById(R.id.attendance_name);
			// The holder is stored on the view so bindView can reach the TextView without looking
			// it up again.
			view.setTag(holder);

			return view;
		}

	}

	/**
	 * The constants are positions in PROJECTION. Index 0 is "_id", which CursorAdapter requires,
	 * and the other positions must be updated together with the array.
	 */
	interface AttendanceQuery {

        String[] PROJECTION = {
	        "_id",
	        "first_name",
	        "last_name",
	        "handle",
	        "attendance_id"
        };

		int FIRST_NAME = 1;
		int LAST_NAME = 2;
		int HANDLE = 3;
		int ATTENDANCE_ID = 4;
	}
}
