/*
 * Walks the trip list from sign-in: it checks the first row's title and date range, taps that row
 * to open the dashboard with the trip's id, role and manage flag, then logs out. Host.next
 * receives what signIn returns and yields the TripListActivity started from it.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripListActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void listsTripsOpensTheTappedOneAndLogsOut() {
        TripListActivity trips = Host.next(Host.signIn("captain@golftrip.test", "birdie"), TripListActivity.class);
        ListView list = (ListView) trips.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pinehurst Spring Classic", ((TextView) row.findViewById(R.id.trip_item_title)).getText());
        assertEquals("04.09 to 04.12 at Pinehurst Resort",
                ((TextView) row.findViewById(R.id.trip_item_subtitle)).getText().toString());

        // Tapping row 0 must pass trip 10 with the captain role and can-manage true; the boolean
        // extra is read with a default of false, so a missing extra fails the assertion.
        shadowOf(list).performItemClick(0);
        Intent dashboard = shadowOf(trips).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(10L, dashboard.getLongExtra(GeniusActivity.EXTRA_TRIP_ID, 0));
        assertEquals("captain", dashboard.getStringExtra(GeniusActivity.EXTRA_ROLE));
        assertTrue(dashboard.getBooleanExtra(GeniusActivity.EXTRA_CAN_MANAGE, false));

        // Logout must both start LoginActivity and finish the list, so the list does not stay on
        // the back stack.
        shadowOf(trips).clickMenuItem(R.id.trips_menu_logout);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(trips).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trips.isFinishing());
    }
}
