package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("captain@golftrip.test", "birdie");
    }

    private static Intent tapAlbum(Intent intent, int position) {
        AlbumListActivity albums = Host.open(AlbumListActivity.class, intent);
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(position);
        return shadowOf(albums).getNextStartedActivity();
    }

    @Test
    public void albumsAreFetchedAndOpenTheGalleryOrTheUpload() {
        Intent albums = DashboardActivityTest.tripIntent(AlbumListActivity.class, "captain");
        AlbumListActivity list = Host.open(AlbumListActivity.class, albums);
        ListView view = (ListView) list.findViewById(android.R.id.list);
        assertEquals("Awards Dinner", ((TextView) view.getAdapter().getView(0, null, view)
                .findViewById(R.id.album_item_name)).getText());

        Intent gallery = tapAlbum(albums, 1);
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(700L, gallery.getLongExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 0));
        Intent upload = tapAlbum(new Intent(albums).putExtra(AlbumListActivity.EXTRA_FORWARD_TO_UPLOAD, true), 1);
        assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(700L, upload.getLongExtra(UploadPhotoActivity.EXTRA_ALBUM_ID, 0));
    }

    @Test
    public void aSingleAlbumOpensDirectly() {
        AlbumListActivity albums = Host.open(AlbumListActivity.class,
                DashboardActivityTest.tripIntent(AlbumListActivity.class, "attending").putExtra(GeniusActivity.EXTRA_TRIP_ID, 11L));
        Intent gallery = shadowOf(albums).getNextStartedActivity();
        assertEquals(702L, gallery.getLongExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 0));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void galleryPagesShowTheAlbumsImages() {
        PhotoGalleryActivity gallery = Host.open(PhotoGalleryActivity.class,
                DashboardActivityTest.tripIntent(PhotoGalleryActivity.class, "captain")
                        .putExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 700L));
        Host.settle();
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        ImageView photo = (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aLibraryPhotoIsUploadedToTheAlbum() throws Exception {
        UploadPhotoActivity upload = Host.open(UploadPhotoActivity.class,
                DashboardActivityTest.tripIntent(UploadPhotoActivity.class, "captain")
                        .putExtra(UploadPhotoActivity.EXTRA_ALBUM_ID, 700L));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(upload.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                return new FileInputStream("stubs/pictures/first-tee.png");
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Host.runServices();
        assertEquals(upload.getString(R.string.upload_photo_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.serverGet("albums/700/pictures").contains("/pictures/602\""));
    }
}
