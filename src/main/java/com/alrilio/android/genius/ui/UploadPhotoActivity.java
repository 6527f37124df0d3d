/*
 * Lets the user take a photo with the camera or pick one from the gallery and uploads it to an
 * album through GeniusService. onCreate shows the source dialog at once; its choice launches the
 * camera or picker for a result, and onActivityResult hands that to uploadPhoto, which decodes a
 * preview off the UI thread and then starts the upload task. onServiceResult reacts to the task
 * status with a progress dialog, a toast and either the "another" button or the source dialog
 * again. mPhotoFileName links launchCamera, the camera result and the upload intent, and is saved
 * across recreation; cancelling the source or progress dialog finishes the activity.
 */
package com.alrilio.android.genius.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows the user to upload a photo. The user is given a dialog to choose to take a new photo
 * using the camera or choose an existing photo from the photo library on the device.
 */
public class UploadPhotoActivity extends GeniusActivity {

    private static final String SERVICE_CLIENT_TAG = "upload_photo";

    /**
     * Long extra holding the id of the album the photo is being uploaded to.
     */
    public static final String EXTRA_ALBUM_ID = "album_id";

    private static final int DIALOG_SELECT_SOURCE = 1;

    /**
     * Request codes tell onActivityResult which of the two launches has returned.
     */
    private static final int REQUEST_PHOTO_PICK = 1;
    private static final int REQUEST_PHOTO_CAMERA = 2;

    private static final String STATE_PHOTO_FILE_NAME = "photo_file_name";

    private String mPhotoFileName;
    private long mAlbumId;
    private ProgressDialog mProgress;

    private ImageView mUploadImage;
    private Button mAnotherBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_upload_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives album id 0, which is still sent in the upload intent.
        mAlbumId = getIntent().getLongExtra(EXTRA_ALBUM_ID, 0);
        // The camera app may run while this activity is recreated; its photo file is kept.
        if (savedInstanceState != null) {
            mPhotoFileName = savedInstanceState.getString(STATE_PHOTO_FILE_NAME);
        }

        mUploadImage = (ImageView) findViewById(R.id.upload_photo_image);
        mAnotherBtn = (Button) findViewById(R.id.upload_photo_btn_another);
        mAnotherBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the previous preview and hides this button before asking for the next
                // photo source.
                mUploadImage.setImageBitmap(null);
                mAnotherBtn.setVisibility(View.GONE);
                showDialog(DIALOG_SELECT_SOURCE);
            }

        });

        // showDialog keeps a managed dialog, so onCreateDialog builds it once and later calls
        // reuse it.
        showDialog(DIALOG_SELECT_SOURCE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a camera result that arrives after the activity was recreated still finds its
        // file.
        outState.putString(STATE_PHOTO_FILE_NAME, mPhotoFileName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    /**
     * Launches an ACTION_PICK intent to select an existing photo from the photo library on mobile device.
     */
    public void launchGallery() {
        // Picks from external MediaStore images; the returned data is a content Uri, handled by
        // the non-file branch of uploadPhoto.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_PHOTO_PICK);
    }

    /**
     * Launches an ACTION_IMAGE_CAPTURE to take a new photo with the camera.
     */
    public void launchCamera() {
        // The name depends only on the trip and album ids, so a later camera photo for the same
        // album reuses the same file.
        String photoName = "bitmap_" + mTripId + "_ " + mAlbumId + ".tmp";
        String mediaState = Environment.getExternalStorageState();
        String path;
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            // With external storage mounted the photo goes under Android/data/<package>/img on
            // that storage; otherwise the internal files dir gets an img folder.
            path = Environment.getExternalStorageDirectory() + File.separator + "Android/data" + File.separator
                    + getPackageName() + File.separator + "img";
        } else {
            // External storage not mounted, fall back to the internal files directory.
            path = getFilesDir() + File.separator + "img";
        }

        File output = new File(path + File.separator + photoName);
        try {
            // An existing file is kept as is; mkdirs runs first so createNewFile has a parent
            // folder to write into.
            if (!output.exists()) {
                output.getParentFile().mkdirs();
                output.createNewFile();
            }
        } catch (IOException e) {
            // On failure no camera is started and mPhotoFileName keeps its previous value.
            Log.e("GTG", "Could not create photo file", e);
            return;
        }

        mPhotoFileName = output.getAbsolutePath();
        Uri fileUri = Uri.fromFile(output);

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full photo into this file rather than
        // return a small image in the result intent.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(imageCaptureIntent, REQUEST_PHOTO_CAMERA);
    }

    public void showProgressDialog() {
        // The null check makes repeated pending and running statuses reuse one dialog;
        // dismissProgressDialog clears the field so the next upload builds a new one.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setMessage(getString(R.string.upload_photo_progress));
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog, e.g. with Back, leaves the page.
                    UploadPhotoActivity.this.finish();
                }

            });

            mProgress.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alrilio.android.genius.ui.GeniusActivity#onServiceResult(com.alrilio.android.genius.service.ServiceTask, int, android.os.Bundle)
     */
    @Override
    public void onServiceResult(ServiceTask task, int result, Bundle resultData) {
        switch (result) {
            // Pending and running share the same handling: the modal dialog plus the base class
            // progress indicator.
            case ServiceManager.STATUS_PENDING:
            case ServiceManager.STATUS_RUNNING:
                showProgressDialog();
                showProgress(true);
                break;

            case ServiceManager.STATUS_SUCCESS:
                dismissProgressDialog();
                showProgress(false);
                Toast.makeText(this, R.string.upload_photo_success, Toast.LENGTH_SHORT).show();
                mAnotherBtn.setVisibility(View.VISIBLE);
                break;

            // On failure the preview is cleared and the source dialog reopens so the user can
            // choose another photo at once.
            case ServiceManager.STATUS_FAILURE:
                dismissProgressDialog();
                showProgress(false);
                Toast.makeText(this, R.string.upload_photo_failure, Toast.LENGTH_SHORT).show();
                mUploadImage.setImageBitmap(null);
                mAnotherBtn.setVisibility(View.GONE);
                showDialog(DIALOG_SELECT_SOURCE);
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled picker or camera, reopens the source
        // dialog instead of closing the page.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO_PICK: {
                    Uri photo = data.getData();
                    uploadPhoto(photo, false);
                    break;
                }

                case REQUEST_PHOTO_CAMERA: {
                    // mPhotoFileName is an absolute path, so the parsed Uri turns back into that
                    // same path in uploadPhoto, whose file branch decodes it with decodeFile.
                    Uri fileUri = Uri.parse(mPhotoFileName);
                    uploadPhoto(fileUri, true);
                    break;
                }
            }
        } else {
            // User cancelled the ACTION_PICK or ACTION_IMAGE_CAPTURE intent reshow the select source dialog.
            showDialog(DIALOG_SELECT_SOURCE);
        }
    }

    /**
     * Starts the service to upload the photo and loads the photo into the image view.
     *
     * @param imageUri
     *            the uri to the image on disk to upload.
     * @param isFile
     *            is the provided imageUri a file or content scheme uri.
     */
    public void uploadPhoto(final Uri imageUri, final boolean isFile) {
        // Decoding runs in doInBackground so a large image does not block the UI thread;
        // onPostExecute runs back on it to update the views.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap image = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 4 keeps every fourth pixel in each direction, so a
                    // 3264x2448 photo previews at 816x612, a sixteenth of the memory.
                    options.inSampleSize = 4;
                    if (isFile) {
                        image = BitmapFactory.decodeFile(imageUri.toString(), options);
                    } else {
                        InputStream is = getContentResolver().openInputStream(imageUri);
                        try {
                            image = BitmapFactory.decodeStream(is, null, options);
                        } finally {
                            // The stream is closed even when decoding throws; an OutOfMemoryError
                            // still reaches the outer catch.
                            is.close();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("GTG", "OutOfMemory while decoding upload img to display", e);
                    System.gc();
                } catch (FileNotFoundException e) {
                    Log.e("GTG", "Upload image file not found for display", e);
                } catch (IOException e) {
                    Log.e("GTG", "Upload image file could not be read for display", e);
                }

                // Any decode error only loses the preview: image stays null and onPostExecute
                // still starts the upload.
                return image;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null bitmap skips the preview and its 300 ms fade-in, but the upload intent is
                // built either way.
                if (result != null) {
                    mUploadImage.setImageBitmap(result);
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(300);
                    mUploadImage.startAnimation(animation);
                }

                final Intent uploadPhoto = new Intent(UploadPhotoActivity.this, GeniusService.class);
                uploadPhoto.setAction(GeniusService.ACTION_UPLOAD_PHOTO);
                uploadPhoto.putExtra(GeniusService.EXTRA_ALBUM_ID, mAlbumId);
                // A camera photo is sent by file path and a gallery photo by its content Uri
                // string, as chosen by isFile.
                if (isFile) {
                    uploadPhoto.putExtra(GeniusService.EXTRA_PHOTO_FILENAME, mPhotoFileName);
                } else {
                    uploadPhoto.putExtra(GeniusService.EXTRA_PHOTO_GALLERY_URI, imageUri.toString());
                }

                // Start the upload task after a short delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler was created in onPostExecute on the UI thread, so this runs
                        // there 400 ms later, after the 300 ms fade-in has ended.
                        startGeniusTask(uploadPhoto);
                    }
                }, 400);

            }

        }.execute();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The item order fixes the indexes the click listener switches on: 0 is the camera, 1
            // the library.
            case DIALOG_SELECT_SOURCE: {
                String[] sources = new String[] { getString(R.string.dialog_upload_photo_item_camera),
                        getString(R.string.dialog_upload_photo_item_library) };
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_upload_photo_title))
                        .setItems(sources, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Take a photo using the Camera.
                                    case 0:
                                        launchCamera();
                                        break;

                                    // Provide a library photo.
                                    case 1:
                                        launchGallery();
                                        break;

                                    default:
                                        break;
                                }
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the source choice leaves the page, since there is
                                // nothing to upload.
                                UploadPhotoActivity.this.finish();
                            }

                        }).create();
                break;
            }

            default:
                // Any other id gets the default handling of the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

}
