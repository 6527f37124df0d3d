/*
 * Tests the pairings editor for round 200, opened as captain after the round list. It reads each
 * slot as its tee label plus four player buttons. Edits are made by tapping a player button and
 * picking labels in the dialogs that follow. The tests then save through the menu and check the
 * JSON the stub server now serves. They cover filling an open spot with a missing player, swapping
 * players between slots, blind and empty spots, and stored pairings of one round surviving a fetch
 * of another.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.Pairing;
import com.alrilio.android.genius.provider.GeniusModel;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingsActivityTest {

    /**
     * Button ids of a slot's four player spots, in spot order. Index i here is the part number
     * passed to edit and the position used in slot.
     */
    private static final int[] PARTS = { R.id.pairing_item_btn_part0, R.id.pairing_item_btn_part1,
            R.id.pairing_item_btn_part2, R.id.pairing_item_btn_part3 };

    /**
     * Set up fresh for each test, so an edit never carries into another test.
     */
    private PairingsActivity mPairings;
    private ListView mList;

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("captain@golftrip.test", "birdie");
        Host.open(RoundListActivity.class, DashboardActivityTest.tripIntent(RoundListActivity.class, "captain"));
        mPairings = Host.open(PairingsActivity.class, DashboardActivityTest.tripIntent(PairingsActivity.class, "captain")
                .putExtra(PairingsActivity.EXTRA_ROUND_ID, 200L));
        mList = (ListView) mPairings.findViewById(android.R.id.list);
    }

    /** The tee label and the four players of a slot, e.g. "Group 1: Dana Reyes, Sam Cole, Lefty, Open". */
    private String slot(int position) {
        View row = mList.getAdapter().getView(position, null, mList);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            // An empty spot's button reads "Open", and a blind spot reads "Blind (" plus the
            // player's name.
            names[i] = ((Button) row.findViewById(PARTS[i])).getText().toString();
        }
        return ((TextView) row.findViewById(R.id.pairing_item_tee_at)).getText() + ": " + String.join(", ", names);
    }

    /** Taps a player, then picks each label in turn from the dialogs that open. */
    private void edit(int slot, int part, String... choices) {
        // Taps the spot's button on a newly built row. The first choice picks the action, and any
        // later choice picks a player from the next dialog.
        mList.getAdapter().getView(slot, null, mList).findViewById(PARTS[part]).performClick();
        for (String choice : choices) {
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            List<CharSequence> items = Arrays.asList(dialog.getItems());
            // Fails with the list of offered labels if a choice is missing, which makes a changed
            // label or name easy to spot.
            assertTrue(choice + " not in " + items, items.contains(choice));
            dialog.clickOnItem(items.indexOf(choice));
        }
    }

    /**
     * Saving runs through a service, so Host.runServices must come before checking the success
     * toast.
     */
    private void save() {
        shadowOf(mPairings).clickMenuItem(R.id.pairings_menu_save);
        Host.runServices();
        assertEquals(mPairings.getString(R.string.pairings_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotsAreFetchedAndAMissingPlayerFillsTheOpenSpot() throws Exception {
        assertEquals("Round 1", mPairings.getSupportActionBar().getTitle());
        assertEquals("Group 1: Dana Reyes, Sam Cole, Lefty, Open", slot(0));
        assertEquals("Group 2: Pat Moore, Chris Lee, Jo Park, Blind (Pat Moore)", slot(1));

        // Fills spot 3 of the first slot, which is open, with a missing player listed as "Max D".
        // The modified warning then shows until the save.
        edit(0, 3, mPairings.getString(R.string.pairings_option_missing), "Max D");
        assertEquals("Group 1: Dana Reyes, Sam Cole, Lefty, Max D", slot(0));
        assertEquals(View.VISIBLE, mPairings.findViewById(R.id.pairings_modified_warning).getVisibility());

        save();
        assertEquals(View.GONE, mPairings.findViewById(R.id.pairings_modified_warning).getVisibility());
        // After saving, the server holds participation 503 for attendance 106 with the full name,
        // and the slot now shows that full name.
        assertTrue(Host.serverGet("pairings/200").contains(
                "{\"id\": 503, \"role\": 0, \"act_attendance_id\": 106, \"name\": \"Max Diaz\""));
        assertEquals("Group 1: Dana Reyes, Sam Cole, Lefty, Max Diaz", slot(0));
    }

    @Test
    public void swapBlindAndEmptyEditsAreSaved() throws Exception {
        // Swapping spot 0 with a player from the second slot trades the two players between slots.
        edit(0, 0, mPairings.getString(R.string.pairings_option_swap), "Pat Moore");
        assertEquals("Group 1: Pat Moore, Sam Cole, Lefty, Open", slot(0));
        assertEquals("Group 2: Dana Reyes, Chris Lee, Jo Park, Blind (Pat Moore)", slot(1));
        Pairing first = (Pairing) mList.getAdapter().getItem(0);
        // The first slot's first spot keeps participation id 500 after the swap, so ids stay with
        // spots while players move.
        assertEquals(500, first.players.get(0).participationId);

        // A blind takes the chosen player's name. Making a spot empty needs no further choice.
        edit(0, 1, mPairings.getString(R.string.pairings_option_blind), "Jo Park");
        assertEquals("Group 1: Pat Moore, Blind (Jo Park), Lefty, Open", slot(0));
        edit(0, 2, mPairings.getString(R.string.pairings_option_empty));
        assertEquals("Group 1: Pat Moore, Blind (Jo Park), Open, Open", slot(0));
        edit(1, 3, mPairings.getString(R.string.pairings_option_missing), "Lefty");
        assertEquals("Group 2: Dana Reyes, Chris Lee, Jo Park, Lefty", slot(1));

        save();
        String served = Host.serverGet("pairings/200");
        // In the saved data a player has role 0, a blind role 1, and an empty spot role -1 with
        // attendance 0. Spot 500 now points to the swapped-in player's attendance.
        assertTrue(served, served.contains("{\"id\": 500, \"role\": 0, \"act_attendance_id\": 103,"));
        assertTrue(served, served.contains("{\"id\": 504, \"role\": 0, \"act_attendance_id\": 100,"));
        assertTrue(served, served.contains("{\"id\": 501, \"role\": 1, \"act_attendance_id\": 105,"));
        assertTrue(served, served.contains("{\"id\": 502, \"role\": -1, \"act_attendance_id\": 0,"));
        assertTrue(served, served.contains("{\"id\": 507, \"role\": 0, \"act_attendance_id\": 102,"));
    }

    @Test
    public void anotherRoundsPairingsLeaveThisRoundsStored() {
        // Opening round 201's pairings must not remove round 200's stored rows. Its eight rows are
        // its two slots of four spots.
        Host.open(PairingsActivity.class, DashboardActivityTest.tripIntent(PairingsActivity.class, "captain")
                .putExtra(PairingsActivity.EXTRA_ROUND_ID, 201L));
        Cursor round200 = mPairings.getContentResolver().query(GeniusModel.Round.buildRoundPairingsUri(200L),
                new String[] { "participation_id" }, null, null, null);
        assertEquals(8, round200.getCount());
        // The cursor comes straight from the ContentResolver with no owner, so the test closes it.
        round200.close();
    }
}
