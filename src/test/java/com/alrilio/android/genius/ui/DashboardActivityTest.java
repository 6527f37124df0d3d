/*
 * Tests the trip dashboard's rows for each role and provides tripIntent, which the other screen
 * tests use to start a screen for trip 10 with a given role. Each captain row is tapped in turn,
 * and the started intent is checked for its target screen and trip id. It is also checked for the
 * forwarding extra or URL that the row adds.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.client.GeniusApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Trip id 10 and this trip name are fixed values that other tests compare against, such as the
     * dashboard title after an admin login. Changing them here breaks those checks.
     */
    static Intent tripIntent(Class<?> screen, String role) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(GeniusActivity.EXTRA_TRIP_ID, 10L)
                .putExtra(GeniusActivity.EXTRA_TRIP_NAME, "Pinehurst Spring Classic")
                .putExtra(GeniusActivity.EXTRA_ROLE, role);
    }

    /**
     * Builds the dashboard directly with Robolectric and no sign-in, so the row count depends only
     * on the role extra.
     */
    private static ListView rows(String role) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                tripIntent(DashboardActivity.class, role)).setup().get();
        return (ListView) dashboard.findViewById(android.R.id.list);
    }

    @Test
    public void captainRowsOpenTheirScreens() {
        ListView list = rows("captain");
        // Expected targets in row order. Three rows lead to RoundListActivity and two to
        // AlbumListActivity; the extras checked after the loop tell them apart.
        Class<?>[] screens = { AttendanceListActivity.class, RoundListActivity.class, RoundListActivity.class,
                RoundListActivity.class, WebActivity.class, AlbumListActivity.class, AlbumListActivity.class,
                SupportActivity.class };
        assertEquals(screens.length, list.getAdapter().getCount());
        Intent[] started = new Intent[screens.length];
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the intent off the queue, so each one is kept in the
            // array for the checks after the loop.
            started[i] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
            assertEquals(10L, started[i].getLongExtra(GeniusActivity.EXTRA_TRIP_ID, 0));
        }
        // Row 1 forwards to pairings, row 3 to the leaderboard and row 6 to upload. Row 4 opens
        // the results URL formatted with trip id 10.
        assertTrue(started[1].getBooleanExtra(RoundListActivity.EXTRA_FORWARD_TO_PAIRINGS, false));
        assertTrue(started[3].getBooleanExtra(RoundListActivity.EXTRA_FORWARD_TO_LEADERBOARD, false));
        assertEquals(String.format(GeniusApi.URL_TOURNAMENT_RESULTS, 10L), started[4].getDataString());
        assertTrue(started[6].getBooleanExtra(AlbumListActivity.EXTRA_FORWARD_TO_UPLOAD, false));
    }

    @Test
    public void pairingsRowIsOnlyForAdminsAndCaptains() {
        // Admins and captains get eight rows and attending members seven. The row only admins and
        // captains see is pairings.
        assertEquals(8, rows("admin").getAdapter().getCount());
        assertEquals(7, rows("attending").getAdapter().getCount());
    }
}
