/*
 * Checks GeniusApi end to end against the stub server. After logging in with the test account and
 * fetching trips, the trips table read through the content resolver must hold the server's two
 * trips. Ordering by trip_id makes the first row the lowest id, which must carry the expected name
 * and the captain role.
 */
package com.alrilio.android.genius.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeniusApiTest {

    private Context mContext;

    @Before
    public void setUp() {
        Host.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginThenFetchTripsStoresTheServersTrips() {
        // Built directly with the service's HTTP client instead of going through GeniusService;
        // each call returns its result to the test thread, whose success flag is asserted.
        GeniusApi api = new GeniusApi(mContext, GeniusService.getHttpClient(mContext), mContext.getContentResolver());
        assertTrue(api.loginUser(mContext, "captain@golftrip.test", "birdie").success);
        assertTrue(api.fetchTrips().success);

        Cursor trips = mContext.getContentResolver().query(GeniusModel.Trip.CONTENT_URI,
                new String[] { "trip_name", "role" }, null, null, "trip_id");
        assertEquals(2, trips.getCount());
        trips.moveToFirst();
        assertEquals("Pinehurst Spring Classic", trips.getString(0));
        assertEquals("captain", trips.getString(1));
        trips.close();
    }
}
