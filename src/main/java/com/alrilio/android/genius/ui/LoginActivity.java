package com.alrilio.android.genius.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.GeniusApi;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;

/**
 * Displays a login page to the user. If successful, shows either the
 * dashboard of the single imported trip or the list of trips.
 */
public class LoginActivity extends GeniusActivity implements View.OnClickListener {

	/** Unique tag for the Genius Service client */
	private static final String SERVICE_CLIENT_TAG = "login";
	
	/**
	 * Token read back through task.getToken() in onServiceResult to tell the login request from
	 * the admin trip-detail request.
	 */
	private static final int SERVICE_REQUEST_LOGIN = 1;
	private static final int SERVICE_REQUEST_TRIP_ID = 2;

	private static final String STATE_KEY_USERNAME = "username";
	private static final String STATE_KEY_PASSWORD = "password";
	/**
	 * Preferences file that keeps only the last entered username between visits.
	 */
	private static final String STATE_PREFS_NAME = "state_login";
	
	private static final int DIALOG_NETWORK_ERROR = 1;
	private static final int DIALOG_MARKET_UPDATE = 2;
	private static final int DIALOG_ADMIN = 3;
	
	/** Progress dialog shown while a service request is running */
	private ProgressDialog mProgressDialog;
	
	/** The text fields for entering the username and password */
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	
	private SharedPreferences mState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);

		getSupportActionBar().setTitle(R.string.login_title);

		findViewById(R.id.login_btn_login).setOnClickListener(this);

		mUsernameEdit = (EditText) findViewById(R.id.login_edit_username);
		mPasswordEdit = (EditText) findViewById(R.id.login_edit_password);
		mState = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);

		// A null default leaves the field empty on first launch.
		mUsernameEdit.setText(mState.getString(STATE_KEY_USERNAME, null));
	}
	
	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	@Override
	protected void onPause() {
		// The username is saved and any stored password key is removed, so a password is never
		// kept here. commit() writes synchronously, before super.onPause().
		mState.edit()
				.putString(STATE_KEY_USERNAME, mUsernameEdit.getText().toString())
				.remove(STATE_KEY_PASSWORD)
				.commit();
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.login_btn_login:
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hide the keyboard first so the progress dialog or error toast is not covered.
			imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);

			// TODO: We should really be validating their submission better
			if (isFormValid()) {
				submitLoginForm();
			}

			break;

		}
	}
	
	@Override
	public void onServiceResult(ServiceTask task, int status, Bundle resultData) {
		super.onServiceResult(task, status, resultData);

		// All the service actions from this activity will have default integer tokens
		int request = (Integer) task.getToken();

		switch (status) {

		case ServiceManager.STATUS_RUNNING:
			switch (request) {
			case SERVICE_REQUEST_LOGIN:
				// Indeterminate and not cancelable, so the user cannot leave the screen
				// mid-request with back.
				mProgressDialog = ProgressDialog.show(
						this, null, getString(R.string.login_progress), true, false);
				break;
			case SERVICE_REQUEST_TRIP_ID:
				mProgressDialog = ProgressDialog.show(
						this, null, getString(R.string.login_trip_progress), true, false);
				break;
			}
			break;
			
		case ServiceManager.STATUS_SUCCESS:
			// Assumes the "running" status arrived first and created mProgressDialog; a finish
			// without it would throw here.
			mProgressDialog.dismiss();
			
			switch (request) {
			case SERVICE_REQUEST_LOGIN:
				// Admins must pick a trip before continuing, which starts a second request
				// (SERVICE_REQUEST_TRIP_ID) whose finish ends in onLoginFinished.
				if (GeniusApi.userIsAdmin(this)) {
					showDialog(DIALOG_ADMIN);
				} else {
					onLoginFinished();
				}
				break;
			case SERVICE_REQUEST_TRIP_ID:
				onLoginFinished();
				break;
			}
			break;
			
		case ServiceManager.STATUS_FAILURE:
			// Regardless of the error, hide the progress dialog
			mProgressDialog.dismiss();
			
			// Invalid credentials and a needed upgrade get their own handling; every other code
			// falls to the retry dialog.
			switch (task.getMostRecentResult().getErrorCode()) {
			case GeniusService.ERROR_CODE_INVALID_CREDENTIALS:
				Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
				break;
				
			case GeniusService.ERROR_CODE_NEED_UPGRADE:
				showDialog(DIALOG_MARKET_UPDATE);
				break;
				
			default:
				// Networking error or something else bizarre happened, so
				// fallback to the network error dialog
				showDialog(DIALOG_NETWORK_ERROR);
			}
			break;
		}
	}
	
	/**
	 * Starts the service task that validates the entered username and password.
	 */
	private void submitLoginForm() {
		Intent i = new Intent(this, GeniusService.class);
		i.setAction(GeniusService.ACTION_LOGIN);
		i.putExtra(GeniusService.EXTRA_USERNAME, mUsernameEdit.getText().toString());
		i.putExtra(GeniusService.EXTRA_PASSWORD, mPasswordEdit.getText().toString());
		startGeniusTask(SERVICE_REQUEST_LOGIN, i);
	}
	
	/**
	 * Both fields must be non-empty. TextUtils.isEmpty only checks for null or zero length, so a
	 * username of spaces passes.
	 */
	private boolean isFormValid() {
		return (!TextUtils.isEmpty(mUsernameEdit.getText().toString()))
				&& (!TextUtils.isEmpty(mPasswordEdit.getText().toString()));
	}
	
	/**
	 * If exactly one trip has been imported, head straight to the DashboardActivity
	 * for it. Otherwise show the TripListActivity.
	 */
	private void onLoginFinished() {
		// Exactly one stored trip opens its dashboard directly. Zero trips, several trips or a
		// null cursor open the trip list instead. Login is finished in every case, so back does
		// not return here.
		boolean singleTripHandled = false;
		
		// Pre-check of the number of trips we have imported
		ContentResolver cr = getContentResolver();
		Cursor singleTrip = cr.query(GeniusModel.Trip.CONTENT_URI, TripCheckQuery.PROJECTION,
				null, null, null);
		
		if (singleTrip != null) {
			// getCount() == 1 is checked before moveToFirst() so a single row is the only case
			// that skips the list.
			if (singleTrip.getCount() == 1 && singleTrip.moveToFirst()) {
				singleTripHandled = true;
				
				long tripId = singleTrip.getLong(TripCheckQuery.TRIP_ID);
				String tripName = singleTrip.getString(TripCheckQuery.NAME);
				String role = singleTrip.getString(TripCheckQuery.ROLE);
				
				Intent i = new Intent(this, DashboardActivity.class);
				// CLEAR_TOP drops any activities above an existing DashboardActivity instead of
				// stacking a second one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra(EXTRA_TRIP_ID, tripId);
				i.putExtra(EXTRA_TRIP_NAME, tripName);
				i.putExtra(EXTRA_ROLE, role);
				startActivity(i);
			}
			// The cursor is closed on both paths before leaving the activity.
			singleTrip.close();
		}
		
		if (!singleTripHandled) {
			startGeniusActivity(new Intent(this, TripListActivity.class));
		}
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs built here are created once per id by showDialog and reused on later calls.
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_timeout_title))
				.setMessage(getString(R.string.dialog_timeout_msg))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cleanly finish this activity if the user presses back
						finish();
					}
				})
				.setPositiveButton(getString(R.string.dialog_timeout_btn_retry),
						new DialogInterface.OnClickListener() {
							// Re-reads the current field contents, so edits made since the failure
							// are what get sent.
							public void onClick(DialogInterface dialog, int id) {
								// "Retry" pressed so submit the login form again
								submitLoginForm();
							}
				})
				.setNegativeButton(getString(R.string.dialog_timeout_btn_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// "Quit" pressed so close activity
								finish();
							}
				}).create();
			break;
			
		case DIALOG_MARKET_UPDATE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_update_title))
				.setMessage(getString(R.string.dialog_update_msg))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cleanly finish this activity if the user presses back
						finish();
					}
				})
				.setPositiveButton(getString(R.string.dialog_update_btn_update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// "Update" pressed so open Google Play
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getPackageName()));
								startActivity(i);
								finish();
							}
				})
				.setNegativeButton(getString(R.string.dialog_update_btn_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// "Quit" pressed so close activity
								finish();
							}
				}).create();
			break;
			
		case DIALOG_ADMIN:
			dialog = new AdminTripSelectionDialog(this, new AdminTripSelectionDialog.OnTripEnteredListener() {
				public void onTripEntered(int tripId) {
					// Records the entered trip id, then fetches that trip's details. The result
					// comes back through onServiceResult as SERVICE_REQUEST_TRIP_ID.
					mTripId = tripId;
					Intent i = new Intent(LoginActivity.this, GeniusService.class);
					i.setAction(GeniusService.ACTION_FETCH_TRIPS);
					i.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
					startGeniusTask(SERVICE_REQUEST_TRIP_ID, i);
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	
	/**
	 * Column indexes below are positions in PROJECTION; reordering one requires reordering the
	 * other.
	 */
	interface TripCheckQuery {
		String[] PROJECTION = {
				"trip_id",
				"trip_name",
				"role" };
		
		int TRIP_ID = 0;
		int NAME = 1;
		int ROLE = 2;
	}
}
