/*
 * Checks that the support screen shows the app version and the trip id from its intent, and that
 * tapping the second phone number opens the dialer with that number. No sign-in is done, so the
 * screen is opened without a session.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void showsVersionAndTripAndDialsSupport() {
        SupportActivity support = Host.open(SupportActivity.class,
                DashboardActivityTest.tripIntent(SupportActivity.class, "captain"));
        assertEquals("1.0 (1)", ((TextView) support.findViewById(R.id.support_version)).getText().toString());
        assertEquals("10", ((TextView) support.findViewById(R.id.support_trip_id)).getText().toString());

        // ACTION_DIAL only fills in the dialer and places no call; the expected data is tel:
        // followed by the support_phone_2 string resource.
        support.findViewById(R.id.support_phone_2).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + support.getString(R.string.support_phone_2), dial.getDataString());
    }
}
