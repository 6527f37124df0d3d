/*
 * Tests GeniusProvider through the application's ContentResolver. Rows for trips, rounds,
 * foursomes, players and tees are inserted, then counted through item, nested and join URIs,
 * updated and deleted. A second test checks which URIs and operations the provider refuses and the
 * MIME type it reports for a trip item.
 */
package com.alrilio.android.genius.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alrilio.android.genius.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeniusProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Host.reset();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Takes alternating column names and values; every value is put through toString, so numbers
     * are stored from their string form.
     */
    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // An odd number of arguments throws ArrayIndexOutOfBoundsException when reading the
            // value for the last name.
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        mResolver.insert(uri, values);
    }

    /**
     * Closes the cursor after counting, so no test leaves a cursor open.
     */
    private int count(Uri uri, String[] projection, String selection, String... args) {
        Cursor cursor = mResolver.query(uri, projection, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void insertQueryUpdateAndDeleteThroughTheUris() {
        // Trip 10 owns round 200 with foursome 400, player 500 and tee 300; trip 11 owns only
        // round 210, which lets the per-trip and per-round queries show that they filter.
        insert(GeniusModel.Trip.CONTENT_URI, "trip_id", 10, "trip_name", "Spring", "role", "captain");
        insert(GeniusModel.Trip.CONTENT_URI, "trip_id", 11, "trip_name", "Fall", "role", "attending");
        insert(GeniusModel.Round.CONTENT_URI, "round_id", 200, "round_trip_id", 10, "round_title", "Round 1");
        insert(GeniusModel.Round.CONTENT_URI, "round_id", 210, "round_trip_id", 11, "round_title", "Round 1");
        insert(GeniusModel.Foursome.CONTENT_URI, "foursome_id", 400, "foursome_round_id", 200, "foursome_tee_id", 300);
        insert(GeniusModel.Player.CONTENT_URI, "player_id", 500, "player_foursome_id", 400, "player_name", "Dana");
        insert(GeniusModel.Tee.CONTENT_URI, "tee_id", 300, "tee_pars", "4,4");

        Uri trip10 = Uri.withAppendedPath(GeniusModel.Trip.CONTENT_URI, "10");
        // The item URI and the selection both apply: trip 10 is the captain's, so asking for the
        // attending role finds nothing.
        assertEquals(1, count(trip10, null, "role=?", "captain"));
        assertEquals(0, count(trip10, null, "role=?", "attending"));
        // Only round 200 belongs to trip 10, so round 210 must not be counted.
        assertEquals(1, count(GeniusModel.Trip.buildTripRoundsUri(10), null, null));
        // An empty selection string is accepted like null. tee_pars lives on tee 300, which is
        // reached only through foursome 400's tee id, so one row means the scorecard query found
        // it.
        assertEquals(1, count(GeniusModel.Round.buildRoundScorecardsUri(200), new String[] { "_id", "tee_pars" }, ""));
        // The edit URI names both the round and the foursome.
        assertEquals(1, count(GeniusModel.Round.buildRoundEditScorecardUri(200, 400), new String[] { "_id" }, null));

        ContentValues role = new ContentValues();
        role.put("role", "admin");
        assertEquals(1, mResolver.update(trip10, role, null, null));
        assertEquals(1, count(GeniusModel.Trip.CONTENT_URI, null, "role=?", "admin"));
        // Deleting round 200's players removes the one player placed in foursome 400.
        assertEquals(1, mResolver.delete(GeniusModel.Round.buildRoundPlayersUri(200), null, null));
        // After this only trip 10 remains, as the final count checks.
        assertEquals(1, mResolver.delete(GeniusModel.Trip.CONTENT_URI, "trip_id=?", new String[] { "11" }));
        assertEquals(1, count(GeniusModel.Trip.CONTENT_URI, null, null));
    }

    @Test
    public void unknownUrisAreRefused() {
        // course is a path under the provider's authority that matches no route.
        Uri unknown = Uri.withAppendedPath(GeniusProvider.BASE_CONTENT_URI, "course");
        assertThrows(UnsupportedOperationException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.delete(unknown, null, null));
        // Insert is refused on an item URI even for a known table, so rows go in only through
        // collection URIs.
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.insert(Uri.withAppendedPath(GeniusModel.Trip.CONTENT_URI, "10"), new ContentValues()));
        // getType reports an unknown URI with IllegalArgumentException, unlike the refused query,
        // delete and insert above.
        assertThrows(IllegalArgumentException.class, () -> mResolver.getType(unknown));
        assertEquals(GeniusModel.Trip.CONTENT_ITEM_TYPE,
                mResolver.getType(Uri.withAppendedPath(GeniusModel.Trip.CONTENT_URI, "10")));
    }
}
