/*
 * Lists the user's trips from the GeniusModel.Trip content provider and opens the dashboard for
 * the one tapped. onCreate attaches an adapter with no cursor and starts loader 0; onCreateLoader
 * queries the trip URI, onLoadFinished swaps the cursor into TripAdapter and toggles the empty
 * text, and onLoaderReset drops the cursor. A tap goes through launchTrip, which reads id, name,
 * manage flag and role for that row through adapter helpers and passes them as extras. TripQuery
 * holds both the projection and the column indexes every cursor read relies on, so the two must
 * change together.
 */
package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List of Trips the user can select from to enter TripMode.
 */
public class TripListActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    
    private static final String SERVICE_CLIENT_TAG = "trip_list";
    
    private TripAdapter mAdapter;
    private TextView mEmpty;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        
        mEmpty = (TextView) findViewById(android.R.id.empty);
        // The empty text is set once here; onLoadFinished only decides whether it is visible.
        mEmpty.setText(R.string.trips_empty);
        
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        
        // Starts without a cursor; data arrives later through changeCursor in the loader
        // callbacks.
        mAdapter = new TripAdapter(this, null);
        list.setAdapter(mAdapter);
        
        // Loader id 0 is the only loader here; initLoader reconnects to an existing loader after a
        // configuration change rather than querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_trip_list, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
            case R.id.trips_menu_logout: {
                Intent intent = new Intent(this, LoginActivity.class);
                // If LoginActivity is already in the task, CLEAR_TOP removes the activities above
                // it, and finish removes this list as well, so Back from the login page does not
                // return to the trips; the reverse animation pair is then used for this switch.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startGeniusActivity(intent);
                overridePendingTransition(R.anim.reverse_activity_enter, R.anim.reverse_activity_exit);
                finish();
                result = true;
                break;
            }
            
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    /*
     * (non-Javadoc)
     * @see com.alrilio.android.genius.ui.GeniusActivity#getServiceClientTag()
     */
    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        launchTrip(position);
    }
    
    public void launchTrip(int position) {
        // Each helper moves the shared cursor to the position before reading, so these four values
        // come from the same row; with no cursor loaded they fall back to the position itself,
        // null, false and null.
        long tripId = mAdapter.getItemId(position);
        String tripName = mAdapter.getTripName(position);
        boolean canManage = mAdapter.canManage(position);
        String role = mAdapter.getRole(position);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TRIP_ID, tripId);
        intent.putExtra(EXTRA_TRIP_NAME, tripName);
        intent.putExtra(EXTRA_CAN_MANAGE, canManage);
        intent.putExtra(EXTRA_ROLE, role);
        // The dashboard is told to offer Up only when there are other trips to return to: a
        // getCount() of 1 gives false, 3 gives true.
        intent.putExtra(DashboardActivity.EXTRA_DISPLAY_HOME_AS_UP, mAdapter.getCount() > 1);
        startActivity(intent);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null selection and arguments return every trip; rows are ordered by _id, so list
        // positions follow that order.
        return new CursorLoader(this, GeniusModel.Trip.CONTENT_URI, TripQuery.PROJECTION, null, null, "_id");
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor as well as replacing it.
        mAdapter.changeCursor(data);
        
        // moveToFirst returns false on an empty result, so zero trips or a null cursor both show
        // the empty text.
        if (data != null && data.moveToFirst()) {
            mEmpty.setVisibility(View.GONE);
        } else {
            mEmpty.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }
    
    public static class TripAdapter extends CursorAdapter {
        /**
         * Formats dates as month and day with two digits each, e.g. 3 July shows as "07.03".
         */
        private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM.dd", Locale.US);
        
        private LayoutInflater mInflater;
        
        public TripAdapter(FragmentActivity context, Cursor c) {
            // The false flag turns off automatic requery; new data only comes from the loader.
            super(context, c, false);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public long getItemId(int position) {
            long result;
            Cursor cursor = getCursor();
            
            if (cursor != null) {
                cursor.moveToPosition(position);
                // Reads the trip_id column at index 1, not the row _id at index 0, so this is the
                // id passed to the dashboard and to AdapterView listeners.
                result = cursor.getLong(TripQuery.TRIP_ID);
            } else {
                // No cursor data available return the position as the id.
                result = position;
            }
            
            return result;
        }
        
        public String getTripName(int position) {
            String result;
            Cursor cursor = getCursor();
            
            if (cursor != null) {
                cursor.moveToPosition(position);
                result = cursor.getString(TripQuery.NAME);
            } else {
                result = null;
            }
            
            return result;
        }
        
        public String getRole(int position) {
            String result;
            Cursor cursor = getCursor();
            
            if (cursor != null) {
                cursor.moveToPosition(position);
                result = cursor.getString(TripQuery.ROLE);
            } else {
                result = null;
            }
            
            return result;
        }
        
        public boolean canManage(int position) {
            boolean result;
            Cursor cursor = getCursor();
            
            if (cursor != null) {
                cursor.moveToPosition(position);
                // The manage flag is taken from the is_active column: a value of 1 gives true, any
                // other value, such as 0, gives false.
                int manage = cursor.getInt(TripQuery.IS_ACTIVE);
                result = manage == 1;
            } else {
                result = false;
            }
            
            return result;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so recycled rows skip repeated findViewById
            // calls.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(cursor.getString(TripQuery.NAME));
            StringBuilder builder = new StringBuilder();
            // arrival_on and departure_on are used as epoch milliseconds; a stay from 1 July to 8
            // July becomes "07.01 to 07.08".
            Date arrivalDate = new Date(cursor.getLong(TripQuery.ARRIVAL_ON));
            Date departureDate = new Date(cursor.getLong(TripQuery.DEPARTURE_ON));
            builder.append(sDateFormat.format(arrivalDate)).append(" to ").append(sDateFormat.format(departureDate));
            String resortName = cursor.getString(TripQuery.RESORT_NAME);
            // A null or empty resort name leaves only the date range; otherwise the name is
            // appended, e.g. "07.01 to 07.08 at Lakeside".
            if (!TextUtils.isEmpty(resortName)) {
                builder.append(" at ").append(resortName);
            }
            holder.subtitle.setText(builder.toString());
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent means the row root gets no layout params from the list.
            View result = mInflater.inflate(R.layout.item_trip, null, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) result.findViewById(R.id.trip_item_title);
            holder.subtitle = (TextView) result.findViewById(R.id.trip_item_subtitle);
            result.setTag(holder);
            
            return result;
        }
        
        public static class ViewHolder {
            TextView title;
            TextView subtitle;
        }
    }
    
    /**
     * {@link com.alrilio.android.genius.provider.GeniusModel.Trip}
     * query parameters.
     */
    interface TripQuery {
        String[] PROJECTION = {
                "_id", "trip_id", "trip_name", "resort_name", "arrival_on", "departure_on",
                "is_active", "role",
        };
        
        /**
         * Indexes point into PROJECTION; _id at index 0 is there because CursorAdapter needs it
         * and none of these constants read it.
         */
        int TRIP_ID = 1;
        int NAME = 2;
        int RESORT_NAME = 3;
        int ARRIVAL_ON = 4;
        int DEPARTURE_ON = 5;
        int IS_ACTIVE = 6;
        int ROLE = 7;
    }
}
