/*
 * Shows one attendance record as a list of labelled values. onCreate reads the record id from the
 * launching Intent, attaches an empty adapter and starts loader 0. onCreateLoader queries that
 * single record, and onLoadFinished passes the cursor to the adapter and builds the action bar
 * title from the name columns. The adapter flattens the first cursor row into value/label pairs,
 * leaving out empty values. getView lets a row be tapped to open the dialer when its value parses
 * as a ten-digit phone number.
 */
package com.alrilio.android.genius.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single attendance detail screen and contains
 * logistic information such as First + Last Name, Handle,
 * Emergency Phone, Arrival and Departure date,
 * renting car and shuttle details.
 */
public class AttendanceDetailActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /** Service Client Tag */
    private static final String SERVICE_CLIENT_TAG = "attendance_detail";

    /** Extra denoting the ID of the attendance detail to display */
    public static final String EXTRA_ATTENDANCE_ID = "com.alrilio.android.genius.extra.attendance_id";

    /** the id of the attendance detail to display */
    private int mAttendanceId;

    /** the adapter for the list of attendance details */
    private AttendanceDetailAdapter mAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra falls back to 0, so the loader then queries the record whose id is 0.
        mAttendanceId = getIntent().getIntExtra(EXTRA_ATTENDANCE_ID, 0);

        ListView list = (ListView) findViewById(android.R.id.list);
        mAdapter = new AttendanceDetailAdapter(this, null);

        list.setAdapter(mAdapter);

        // This must come after mAdapter is assigned, because onLoadFinished calls
        // mAdapter.changeCursor and the loader may deliver cached data as soon as it is started.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            // unexpected
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // withAppendedId adds the id as the last path segment, so the provider returns at most the
        // one matching record.
        Uri uri = ContentUris.withAppendedId(GeniusModel.Attendance.CONTENT_URI, mAttendanceId);
        return new CursorLoader(this, uri, DetailQuery.PROJECTION, null, null,
                GeniusModel.Attendance.DEFAULT_SORT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter copies the strings it needs out of the cursor straight away, so moving the
        // cursor afterwards does not affect the list.
        mAdapter.changeCursor(data);
        if (data != null && data.moveToFirst()) {
            String first = data.getString(DetailQuery.FIRST_NAME);
            String last = data.getString(DetailQuery.LAST_NAME);
            String handle = data.getString(DetailQuery.HANDLE);
            // A first name alone gives "Ana", and first plus last gives "Ana Ruiz". An empty first
            // name falls back to the handle even when a last name is present.
            String title = TextUtils.isEmpty(first) ? handle
                    : TextUtils.isEmpty(last) ? first : first + " " + last;
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * <p>Query for the Attendance Details.</p>
     */
    interface DetailQuery {
        String[] PROJECTION = {
            "first_name",
            "last_name",
            "handle",
            "emergency_phone",
            "arrival_at",
            "arrival_details",
            "departure_at",
            "departure_details",
            "renting_car",
            "shuttle_to",
            "shuttle_from"
        };

        /**
         * These indexes must follow the order of PROJECTION. Both the title and the adapter read
         * columns by these positions, so reordering the array without updating them shows the
         * wrong fields.
         */
        int FIRST_NAME = 0;
        int LAST_NAME = 1;
        int HANDLE = 2;
        int EMERGENCY_PHONE = 3;
        int ARRIVAL_AT = 4;
        int ARRIVAL_DETAILS = 5;
        int DEPARTURE_AT = 6;
        int DEPARTURE_DETAILS = 7;
        int RENTING_CAR = 8;
        int SHUTTLE_TO = 9;
        int SHUTTLE_FROM = 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    /**
     * <p>Adapter for the Attendance Detail</p>
     */
    public static class AttendanceDetailAdapter extends BaseAdapter {

        /** Context used for labels and to start the dial Intent */
        Context mContext;

        /** used to inflate views - initializes and recycles */
        private LayoutInflater mInflater;
        /** list of pairs used for display */
        private List<Pair<String, String>> mValueLabelPairs;

        /**
         * <p>Create a new AttendanceDetailAdapter given a valid context and cursor</p>
         * @param context valid and accessible context
         * @param c valid cursor (or null)
         */
        public AttendanceDetailAdapter(Context context, Cursor c) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mValueLabelPairs = new ArrayList<Pair<String, String>>();
            changeCursor(c);
        }

        /**
         * Changes the cursor
         */
        public void changeCursor(Cursor c) {
            // Clearing first keeps rows from a previous cursor from lingering. A null or empty
            // cursor, as sent by onLoaderReset, leaves the list with no rows.
            mValueLabelPairs.clear();
            if (c != null && c.moveToFirst()) {
                addPair(c.getString(DetailQuery.FIRST_NAME), mContext.getString(R.string.logistics_label_first));
                addPair(c.getString(DetailQuery.LAST_NAME), mContext.getString(R.string.logistics_label_last));
                addPair(c.getString(DetailQuery.HANDLE), mContext.getString(R.string.logistics_label_handle));
                
                // The order of these calls is the display order, which is why the emergency phone
                // comes last even though its column index is 3.
                addPair(c.getString(DetailQuery.ARRIVAL_AT), mContext.getString(R.string.logistics_label_arrival_at));
                addPair(c.getString(DetailQuery.ARRIVAL_DETAILS), mContext.getString(R.string.logistics_label_arrival_info));
                addPair(c.getString(DetailQuery.DEPARTURE_AT), mContext.getString(R.string.logistics_label_departure_at));
                addPair(c.getString(DetailQuery.DEPARTURE_DETAILS), mContext.getString(R.string.logistics_label_departure_info));
                addPair(c.getString(DetailQuery.RENTING_CAR), mContext.getString(R.string.logistics_label_rent_car));
                addPair(c.getString(DetailQuery.SHUTTLE_TO), mContext.getString(R.string.logistics_label_arrival_shuttle));
                addPair(c.getString(DetailQuery.SHUTTLE_FROM), mContext.getString(R.string.logistics_label_departure_shuttle));

                addPair(c.getString(DetailQuery.EMERGENCY_PHONE), mContext.getString(R.string.logistics_label_emergency));
            }
            // Tells the ListView that the old rows no longer apply, so it rebuilds from the new
            // pairs.
            notifyDataSetInvalidated();
        }

        private void addPair(String value, String label) {
            // Null or empty values are dropped, so the count varies from 0 to 11 and a position
            // does not map to a fixed field.
            if (!TextUtils.isEmpty(value)) {
                mValueLabelPairs.add(new Pair<String, String>(value, label));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // The pairs carry no stable ids, so the position serves as the id.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return mValueLabelPairs.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            return mValueLabelPairs.get(position);
        }

        /**
         * <p>Holder to help speed up lookups for Views.</p>
         */
        class ViewHolder {
            /** the views to hold by the ViewHolder */
            TextView value;
            TextView label;
            ImageView phone;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // Recycled rows reuse the holder stored in the tag, which saves repeated findViewById
            // calls.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_attendance_detail, null, false);
                holder = new ViewHolder();
                holder.value = (TextView) view.findViewById(R.id.attendance_detail_value);
                holder.label = (TextView) view.findViewById(R.id.attendance_detail_label);
                holder.phone = (ImageView) view.findViewById(R.id.attendance_detail_phone);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            
            Pair<String, String> item = mValueLabelPairs.get(position);
            holder.value.setText(item.first);
            holder.label.setText(item.second);

            // The check runs on every row, not only the emergency phone. Any value that passes
            // extractPhoneNumber, such as arrival details holding a number, becomes dialable.
            final String phone = extractPhoneNumber(holder.value.getText().toString());
            if (!TextUtils.isEmpty(phone)) {
                holder.phone.setVisibility(View.VISIBLE);

                // A new listener is set on each bind because a recycled view may still carry one
                // for a different number.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Only the collected digits go into the tel: URI. ACTION_DIAL opens the
                        // dialer with the number filled in rather than placing the call.
                        Uri intentUri = Uri.parse("tel:" + phone);
                        intent.setData(intentUri);
                        // mContext is the Context passed to the constructor, which onCreate
                        // supplies as this activity.
                        mContext.startActivity(intent);
                    }
                });
                view.setBackgroundResource(android.R.drawable.list_selector_background);
            } else {
                // Both the listener and the selector background are cleared, so a recycled row
                // that once held a phone number stops being clickable.
                holder.phone.setVisibility(View.GONE);
                // make sure no listener or background is set
                view.setOnClickListener(null);
                view.setBackgroundResource(0); 
            }

            return view;
        }

        /**
         * <p>Returns the 10 digit phone number at the start of the text, or null if there is none.</p>
         */
        public static String extractPhoneNumber(String value) {
            String phone = null;

            StringBuilder number = new StringBuilder();
            // The value must not be null; getView passes TextView text, which is never null.
            for (char c : value.toCharArray()) {
                if (Character.isDigit(c)) {
                    number.append(c);
                } else if (number.length() > 0) {
                    // After the first digit, only spaces, hyphens and a closing parenthesis are
                    // allowed between digit groups. "(555) 123-4567" becomes "5551234567", because
                    // the leading "(" comes before any digit.
                    switch (c) {
                    case ' ':
                    case '-':
                    case ')':
                        // still valid
                        break;
                    default:
                        // phone is still null here, so any other character after a digit rejects
                        // the whole value, even after ten digits. "5551234567 cell" and
                        // "555.123.4567" both return null.
                        return phone;
                    }
                }
            }

            // Exactly ten digits are required, so "+1 555 123 4567", which gathers eleven digits,
            // returns null.
            if (number.length() == 10) {
                phone = number.toString();
            }

            return phone;
        }
    }

}
