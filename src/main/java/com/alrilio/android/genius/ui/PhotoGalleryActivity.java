/*
 * Shows one album's pictures in a gallery fragment. It asks the service to fetch the album
 * pictures and, at the same time, loads the stored picture URLs from the provider with the highest
 * picture_id first. On each load that has rows, it copies the URLs into an array and replaces the
 * content view with a new gallery fragment that opens at the first image. An empty cursor leaves
 * the screen as it was.
 */
package com.alrilio.android.genius.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;

public class PhotoGalleryActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_ALBUM_ID = "com.alrilio.android.genius.extra.album_id";

    private static final String SERVICE_CLIENT_TAG = "photo_gallery";
    private long mAlbumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives album id 0.
        mAlbumId = getIntent().getLongExtra(EXTRA_ALBUM_ID, 0);
        getSupportLoaderManager().initLoader(0, null, this);

        Intent fetchPhotos = new Intent(this, GeniusService.class);
        fetchPhotos.setAction(GeniusService.ACTION_FETCH_ALBUM_PICTURES);
        fetchPhotos.putExtra(GeniusService.EXTRA_ALBUM_ID, mAlbumId);
        startGeniusTask(fetchPhotos);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
            this,
            GeniusModel.Album.buildAlbumPicturesUri(mAlbumId),
            PictureQuery.PROJECTION,
            null,
            null,
            "picture_id DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToFirst()) {
            // The array is sized to the row count and filled at each row's cursor position, so it
            // follows the query's descending order.
            final String[] imageUrls = new String[data.getCount()];
            do {
                imageUrls[data.getPosition()] = data.getString(PictureQuery.URL);
            } while (data.moveToNext());

            // A fragment transaction cannot be committed from within onLoadFinished, so the
            // replacement is posted to run after this callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    PhotoGalleryFragment gallery = PhotoGalleryFragment.newInstance(imageUrls, 0);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, gallery)
                            .commit();
                }
            });
        }
    }

    /**
     * Nothing to release, because the URLs were already copied out of the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    interface PictureQuery {
        String[] PROJECTION = {
            "url"
        };

        int URL = 0;
    }
}
