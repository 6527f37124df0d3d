/*
 * UI tests for albums, the photo gallery and photo upload, run against the stub server after
 * signing in as the captain. They cover the album list and where its rows lead, keeping stored
 * albums when a refetch returns bad data, skipping the list when a trip has one album, paging the
 * gallery's images, storing picture URLs, and uploading from the camera or the library. Each
 * upload is judged both by the toast shown and by what the server then lists for album 700.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.StubServer;
import com.alrilio.android.genius.client.PictureHandler;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.provider.GeniusProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        // Every test starts signed in, so screens opened later fetch as the captain.
        Host.signIn("captain@golftrip.test", "birdie");
    }

    /**
     * Opens the list, checks it shows two albums, taps the given row and returns the intent the
     * tap started, or null if none.
     */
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

        // Row 1 is album 700 of the captain's trip; without the forward extra it opens the
        // gallery.
        Intent gallery = tapAlbum(albums, 1);
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(700L, gallery.getLongExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 0));
        // The same row with EXTRA_FORWARD_TO_UPLOAD opens the upload screen instead, still for
        // album 700.
        Intent upload = tapAlbum(new Intent(albums).putExtra(AlbumListActivity.EXTRA_FORWARD_TO_UPLOAD, true), 1);
        assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(700L, upload.getLongExtra(UploadPhotoActivity.EXTRA_ALBUM_ID, 0));
    }

    @Test
    public void aMalformedRefetchKeepsTheStoredAlbums() throws Exception {
        Intent albums = DashboardActivityTest.tripIntent(AlbumListActivity.class, "captain");
        // The first open stores the two albums from the normal data.
        Host.open(AlbumListActivity.class, albums);
        // Replacing one album id with null makes the next album response malformed; the restart
        // keeps the port, so the app reaches the changed server.
        StubServer.restartWith("\"id\": 701,", "\"id\": null,");
        ListView list = (ListView) Host.open(AlbumListActivity.class, albums).findViewById(android.R.id.list);
        // The count stays at two, so the bad response did not replace the stored rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aSingleAlbumOpensDirectly() {
        AlbumListActivity albums = Host.open(AlbumListActivity.class,
                DashboardActivityTest.tripIntent(AlbumListActivity.class, "attending").putExtra(GeniusActivity.EXTRA_TRIP_ID, 11L));
        // Trip 11, where the user is attending, has one album, so the list starts the gallery for
        // album 702 at once and finishes itself.
        Intent gallery = shadowOf(albums).getNextStartedActivity();
        assertEquals(702L, gallery.getLongExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 0));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void galleryPagesShowTheAlbumsImages() {
        PhotoGalleryActivity gallery = Host.open(PhotoGalleryActivity.class,
                DashboardActivityTest.tripIntent(PhotoGalleryActivity.class, "captain")
                        .putExtra(PhotoGalleryActivity.EXTRA_ALBUM_ID, 700L));
        // The extra settle gives loads on other threads time to post before the pages are
        // inspected.
        Host.settle();
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // The image is the second child of page 0; a drawable on it means a bitmap was set.
        ImageView photo = (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aSecurePictureUrlIsStoredAsGiven() throws Exception {
        PictureHandler handler = new PictureHandler(700L);
        // Feeds an entry with an https URL straight to the handler, so no server is involved.
        handler.onContentReady("[{\"picture\": {\"id\": 9, \"display_url\": \"https://photos.example/9.jpg\"}}]");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.applyBatch(GeniusProvider.CONTENT_AUTHORITY, handler.buildContentProviderOperations());
        Cursor pictures = resolver.query(GeniusModel.Album.buildAlbumPicturesUri(700L), new String[] { "url" },
                null, null, null);
        pictures.moveToFirst();
        // The URL is read back exactly as given, scheme included.
        assertEquals("https://photos.example/9.jpg", pictures.getString(0));
        pictures.close();
    }

    /**
     * After setup the source dialog is the latest alert dialog; the tests click item 0 for the
     * camera and item 1 for the library.
     */
    private static UploadPhotoActivity openUpload(ActivityController<UploadPhotoActivity> controller, int source) {
        UploadPhotoActivity upload = controller.setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return upload;
    }

    private static ActivityController<UploadPhotoActivity> uploadTo700() {
        return Robolectric.buildActivity(UploadPhotoActivity.class,
                DashboardActivityTest.tripIntent(UploadPhotoActivity.class, "captain")
                        .putExtra(UploadPhotoActivity.EXTRA_ALBUM_ID, 700L));
    }

    @Test
    public void aCameraPhotoTakenWhileTheScreenWasRecreatedIsUploaded() throws Exception {
        ActivityController<UploadPhotoActivity> controller = uploadTo700();
        UploadPhotoActivity upload = openUpload(controller, 0);
        Intent capture = shadowOf(upload).getNextStartedActivity();
        // The camera intent carries the file the photo is to be written to; copying a PNG there
        // plays the camera's part.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/pictures/first-tee.png"), Paths.get(output.getPath()),
                StandardCopyOption.REPLACE_EXISTING);

        // The activity is recreated before the result arrives, so the upload must work from the
        // new instance.
        upload = controller.recreate().get();
        // The result carries no data intent, so only the output path the app chose before
        // recreation can locate the photo.
        shadowOf(upload).receiveResult(capture, Activity.RESULT_OK, null);
        Host.runServices();
        assertEquals(upload.getString(R.string.upload_photo_success), ShadowToast.getTextOfLatestToast());
        // Success is checked on the server as well: album 700's picture list now includes picture
        // 602.
        assertTrue(Host.serverGet("albums/700/pictures").contains("/pictures/602\""));
    }

    @Test
    public void aLibraryFileThatIsNoImageFailsTheUpload() throws Exception {
        // BitmapFactory now returns null for bytes that are no image, so the text stream below
        // cannot be decoded.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: no bitmap from such bytes
        UploadPhotoActivity upload = openUpload(uploadTo700(), 1);
        Intent pick = shadowOf(upload).getNextStartedActivity();
        // A content URI whose stream holds plain text plays a library file that is no picture.
        Uri notes = Uri.parse("content://media/external/file/2");
        shadowOf(upload.getContentResolver()).registerInputStreamSupplier(notes,
                () -> new ByteArrayInputStream("tee times".getBytes(StandardCharsets.UTF_8)));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notes));
        Host.runServices();
        assertEquals(upload.getString(R.string.upload_photo_failure), ShadowToast.getTextOfLatestToast());
        // Picture 602 is absent, so nothing reached the album.
        assertFalse(Host.serverGet("albums/700/pictures").contains("/pictures/602\""));
    }

    @Test
    public void aLibraryPhotoIsUploadedToTheAlbum() throws Exception {
        UploadPhotoActivity upload = openUpload(uploadTo700(), 1);
        Intent pick = shadowOf(upload).getNextStartedActivity();
        // The library source must start an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Each call opens a new stream; FileNotFoundException is wrapped because the supplier
        // cannot throw checked exceptions.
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
