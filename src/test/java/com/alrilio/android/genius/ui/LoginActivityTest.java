/*
 * Tests sign-in. It checks that the launcher opens the login screen and that an empty username
 * starts no service. It also covers a captain reaching the trip list, an admin choosing a trip id
 * to reach that trip's dashboard, and a wrong password. The last tests cover an update dialog when
 * the server asks for a newer app and a timeout dialog whose retry signs in once the server is
 * back. Results are read from started services, the latest toast or dialog, and the activity that
 * Host.next returns.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void launcherIsLoginAndEmptyUsernameSendsNothing() {
        // Resolves the launcher intent inside this package only, so that the main entry point is
        // checked to be LoginActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        // Built directly with every field empty. Tapping login must start no service, so an empty
        // username is stopped before any request.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_login).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void goodLoginFetchesTripsAndOpensTripList() {
        // Host.signIn returns the login activity. After a good sign-in it finishes, and the trip
        // list it opens shows the two trips served for the captain.
        LoginActivity login = Host.signIn("captain@golftrip.test", "birdie");
        assertTrue(login.isFinishing());
        TripListActivity trips = Host.next(login, TripListActivity.class);
        assertEquals(2, ((ListView) trips.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void adminTypesTripIdAndLandsOnThatTripsDashboard() {
        LoginActivity login = Host.signIn("admin@golftrip.test", "eagle");
        // An admin gets a dialog asking for a trip id instead of going to the trip list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText tripId = (EditText) dialog.findViewById(R.id.dialog_admin_trip_selection_edit_trip);

        // A non-numeric id is rejected: the dialog stays open and no service starts.
        tripId.setText("ten");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The id 10 is accepted. Once services run, the dialog closes and the dashboard opens
        // titled with trip 10's name.
        tripId.setText("10");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runServices();
        assertFalse(dialog.isShowing());
        DashboardActivity dashboard = Host.next(login, DashboardActivity.class);
        assertEquals("Pinehurst Spring Classic", dashboard.getSupportActionBar().getTitle());
    }

    @Test
    public void badPasswordShowsLoginError() {
        // A wrong password shows the login error toast and opens no other screen.
        LoginActivity login = Host.signIn("captain@golftrip.test", "bogey");
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void oldAppVersionShowsUpdateDialog() throws Exception {
        // Raising the served min_version from 1 to 2 makes this build too old, so sign-in shows
        // the update dialog.
        StubServer.restartWith("\"min_version\": 1", "\"min_version\": 2");

        LoginActivity login = Host.signIn("captain@golftrip.test", "birdie");
        assertEquals(login.getString(R.string.dialog_update_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void serverDownShowsTimeoutDialogWhoseRetrySignsIn() {
        // With the stub server stopped, sign-in ends in the timeout dialog. After
        // StubServer.reset, its positive button is expected to sign in and reach the trip list.
        StubServer.stop();
        LoginActivity login = Host.signIn("captain@golftrip.test", "birdie");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.dialog_timeout_title), shadowOf(dialog).getTitle().toString());

        StubServer.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runServices();
        Host.next(login, TripListActivity.class);
    }
}
