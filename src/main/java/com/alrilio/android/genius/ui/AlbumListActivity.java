package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

/**
 * Displays the Albums for someone's Trip.
 */
public class AlbumListActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /** client tag for service calls */
    private static final String SERVICE_CLIENT_TAG = "album_list";

    /** extra identifying that we want to launch into the UploadPhotoActivity */
    public static final String EXTRA_FORWARD_TO_UPLOAD = "forward_to_upload";

    /** the adapter for the list of albums */
    private AlbumAdapter mAdapter;
    /** the view which is shown when no data exists */
    private TextView mEmpty;

    /**
     * boolean to make sure we determine which activity
     * should be launched based on the EXTRA in the Intent
     */
    private boolean mForwardToUpload;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read once, this flag decides between upload and gallery, both for list clicks and for
        // the single-album shortcut.
        mForwardToUpload = getIntent().getBooleanExtra(EXTRA_FORWARD_TO_UPLOAD, false);

        // setup the views
        mEmpty = (TextView) findViewById(android.R.id.empty);
        mEmpty.setText(R.string.albums_empty);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
        mAdapter = new AlbumAdapter(this, null);
        list.setAdapter(mAdapter);

        // load the albums
        getSupportLoaderManager().initLoader(0, null, this);

        // Asks the service to refresh this trip's albums from the server while the loader shows
        // the albums already stored.
        Intent albumRefresh = new Intent(this, GeniusService.class);
        albumRefresh.setAction(GeniusService.ACTION_FETCH_TRIP_ALBUMS);
        albumRefresh.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
        startGeniusTask(albumRefresh);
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
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    /**
     * <p>Handles clicking on one of the album items.</p>
     * 
     * <p>If the Extra is set then launch the UploadPhotoActivity with that album, otherwise
     * launch the PhotoGalleryActivity</p>
     */
    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
        if (mForwardToUpload) {
            // The id here comes from AlbumAdapter.getItemId, so it is the album_id column, not the
            // row _id.
            launchUpload(id);
        } else {
            launchPhotoGallery(id);
        }
    }

    /** <p>Display the Photo Gallery Activity for the selected album</p> */
    public void launchPhotoGallery(long id) {
        Intent intent = new Intent(this, PhotoGalleryActivity.class);
        intent.putExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, id);
        startGeniusActivity(intent);
    }

    /** <p>Display the Photo Upload Activity for the selected album</p> */
    public void launchUpload(long id) {
        Intent intent = new Intent(this, UploadPhotoActivity.class);
        intent.putExtra(UploadPhotoActivity.EXTRA_ALBUM_ID, id);
        startGeniusActivity(intent);
    }

    // albums loader

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come back in descending album_id order.
        return new CursorLoader(this, GeniusModel.Trip.buildTripAlbumsUri(mTripId), AlbumQuery.PROJECTION, null, null, "album_id DESC");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Once mFinishedFirstTask is set and exactly one album exists, the list is skipped. That
        // album opens directly, and this screen finishes so Back does not return to a one-item
        // list.
        if (mFinishedFirstTask && data != null && data.getCount() == 1 && data.moveToFirst()) {
            long albumId = data.getLong(AlbumQuery.ALBUM_ID);
            if (mForwardToUpload) {
                launchUpload(albumId);
            } else {
                launchPhotoGallery(albumId);
            }
            finish();
        } else {
            mAdapter.changeCursor(data);
            // The empty text stays hidden until mFinishedFirstTask is set, so an empty cursor
            // before that shows a blank list instead.
            if (mFinishedFirstTask && (data == null || !data.moveToFirst())) {
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                mEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to a cursor the loader is about to release.
        mAdapter.changeCursor(null);
    }

    /**
     * <p>Adapter for the List of Albums</p>
     */
    public static class AlbumAdapter extends CursorAdapter {
        /** used to inflate views */
        private LayoutInflater mInflater;

        /**
         * <p>Create a new AlbumAdapter with valid cursor and accessible context.</p>
         * @param context accessible context
         * @param c valid cursor
         */
        public AlbumAdapter(Context context, Cursor c) {
            // Auto-requery is off; fresh cursors arrive only through the loader.
            super(context, c, false);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Override so the album id is used as the item id, falling back to the position without a cursor
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // Without a cursor, the position is used as the id; with one, the album_id column is
            // used, and clicks rely on that value.
            long id = position;
            Cursor cursor = getCursor();
            if (cursor != null) {
                // This moves the shared cursor. CursorAdapter repositions it before each bindView,
                // so binding is unaffected.
                cursor.moveToPosition(position);
                id = cursor.getLong(AlbumQuery.ALBUM_ID);
            }
            return id;
        }

        /**
         * <p>Holder to help speed up lookups for Views.</p>
         */
        class ViewHolder {
            /** the views to hold by the ViewHolder */
            TextView name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The holder is always present because newView sets it on every view it creates.
            holder.name.setText(cursor.getString(AlbumQuery.NAME));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_album, null, false);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.album_item_name);
            view.setTag(holder);
            return view;
        }
    }

    /** query for albums */
    interface AlbumQuery {
        /** the projection for the albums query */
        String[] PROJECTION = {"_id", "album_name", "album_id"};
        /** the index of the column for the albums' name */
        int NAME = 1;
        /** the index of the column for the albums' album id */
        int ALBUM_ID = 2;
    }
}
