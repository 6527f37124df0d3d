/*
 * Tests the trip attendee list and its detail screen, opened as captain: the row count and names,
 * the detail's field rows, and the emergency phone row that starts a dialer. Other tests restart
 * StubServer with a fragment of the served data swapped for another, then reopen the list to check
 * what stays stored. The last test checks the phone-number extraction rules directly. Screens are
 * started through Host with the shared DashboardActivityTest.tripIntent helper, so all tests use
 * trip 10.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest {

    @Before
    public void setUp() {
        // Every test begins from Host.reset(), so no test relies on another having run before it.
        Host.reset();
    }

    /**
     * Builds a fresh row view for the position, with a null convertView, and reads the TextView
     * with the given id. It fails with an exception if the id is missing or the view is not a
     * TextView.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void attendeesAreListedAndTheDetailShowsFilledFieldsAndDials() {
        Host.signIn("captain@golftrip.test", "birdie");
        AttendanceListActivity attendees = Host.open(AttendanceListActivity.class,
                DashboardActivityTest.tripIntent(AttendanceListActivity.class, "captain"));
        ListView list = (ListView) attendees.findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Dana Reyes", text(list, 0, R.id.attendance_name));
        assertEquals("Lefty", text(list, 2, R.id.attendance_name));

        // Tapping row 0 opens the detail screen for that attendee. Host.next returns the activity
        // the list started.
        shadowOf(list).performItemClick(0);
        AttendanceDetailActivity detail = Host.next(attendees, AttendanceDetailActivity.class);
        assertEquals("Dana Reyes", detail.getSupportActionBar().getTitle());
        ListView fields = (ListView) detail.findViewById(android.R.id.list);
        ListAdapter adapter = fields.getAdapter();
        // The detail screen is expected to show eleven field rows, and the emergency phone is
        // taken as the last one. Adding or reordering fields would move it from index 10.
        assertEquals(11, adapter.getCount());
        int phone = adapter.getCount() - 1;
        assertEquals("(555) 201-3344", text(fields, phone, R.id.attendance_detail_value));
        assertEquals(detail.getString(R.string.logistics_label_emergency),
                text(fields, phone, R.id.attendance_detail_label));

        // The click goes to the row view itself. The value "(555) 201-3344" reaches the dialer as
        // tel:5552013344, with only the digits kept.
        adapter.getView(phone, null, fields).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5552013344", dial.getDataString());
    }

    /**
     * Starts a new list activity each time it is called, so a second call reads the stored
     * attendees again rather than reusing the first screen.
     */
    private static ListView openAttendees() {
        AttendanceListActivity attendees = Host.open(AttendanceListActivity.class,
                DashboardActivityTest.tripIntent(AttendanceListActivity.class, "captain"));
        return (ListView) attendees.findViewById(android.R.id.list);
    }

    @Test
    public void aMalformedRefetchKeepsTheStoredAttendees() throws Exception {
        Host.signIn("captain@golftrip.test", "birdie");
        openAttendees();
        // Deletes the handle field from the served data so that the refetch is malformed. Still
        // finding 7 rows afterwards shows the stored attendees were not replaced or cleared.
        StubServer.restartWith("\"handle\": \"Sammy\",", "");
        assertEquals(7, openAttendees().getAdapter().getCount());
    }

    @Test
    public void aReloadThatIsNotShownLeavesNoClosedCursorInTheList() throws Exception {
        Host.signIn("captain@golftrip.test", "birdie");
        ListView shown = openAttendees();
        // Setting a first name to null changes the served data, so the second open reloads it
        // while the first list is still held.
        StubServer.restartWith("\"first_name\": \"Dana\"", "\"first_name\": null");
        openAttendees();
        Host.settle();
        Cursor held = ((CursorAdapter) shown.getAdapter()).getCursor();
        // The first list's adapter may have no cursor, but it must never hold one that has been
        // closed.
        assertTrue(held == null || !held.isClosed());
    }

    @Test
    public void phoneNumbersNeedTenDigitsWithOnlySpacesDashesAndParentheses() {
        // Ten digits may be split only by spaces, dashes and parentheses, and surrounding words
        // are allowed. Dots, a leading +1 (eleven digits) or a four-digit flight number all give
        // null.
        assertEquals("5551234567", AttendanceDetailActivity.AttendanceDetailAdapter.extractPhoneNumber("Call 5551234567"));
        assertEquals("5552013344", AttendanceDetailActivity.AttendanceDetailAdapter.extractPhoneNumber("(555) 201-3344"));
        assertNull(AttendanceDetailActivity.AttendanceDetailAdapter.extractPhoneNumber("555.123.4567"));
        assertNull(AttendanceDetailActivity.AttendanceDetailAdapter.extractPhoneNumber("+1 555 123 4567"));
        assertNull(AttendanceDetailActivity.AttendanceDetailAdapter.extractPhoneNumber("AA 1422 into RDU"));
    }
}
