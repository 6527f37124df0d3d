/*
 * Checks the scorecard table for round 200: the tee row's yardages and sums, a player's per-hole
 * scores and totals, switching foursomes, and the edit-score intent. openRound200 visits the round
 * list first. openScorecard200 opens the scorecard alone, and the refetch test uses it after
 * restarting the stub server.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScorecardActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("captain@golftrip.test", "birdie");
    }

    /** Opens round 200's scorecard the way the app reaches it: the round list has fetched the rounds. */
    static ScorecardActivity openRound200() {
        Host.open(RoundListActivity.class, DashboardActivityTest.tripIntent(RoundListActivity.class, "captain"));
        return openScorecard200();
    }

    private static ScorecardActivity openScorecard200() {
        return Host.open(ScorecardActivity.class, DashboardActivityTest.tripIntent(ScorecardActivity.class, "captain")
                .putExtra(ScorecardActivity.EXTRA_ROUND_ID, 200L));
    }

    /**
     * Reads the text of the TextView at the given row and column of the scorecard table; it throws
     * if the cell is missing or is not a TextView.
     */
    private static String cell(ScorecardActivity card, int row, int column) {
        TableLayout table = (TableLayout) card.findViewById(R.id.scorecard_item_table);
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void foursomeTableHasTeeRowsAndPlayersWithOutInAndTotal() {
        ScorecardActivity card = openRound200();
        // Columns 10 and 20 hold the nine-hole sums and 21 their total: 3609 + 3621 = 7230, and in
        // Dana Reyes's row 9 + 0 = 9. A hole with no score shows a single space, while row 2
        // column 10 is empty.
        assertEquals("Yards", cell(card, 0, 0));
        assertEquals("3609", cell(card, 0, 10));
        assertEquals("3621", cell(card, 0, 20));
        assertEquals("7230", cell(card, 0, 21));
        assertEquals("", cell(card, 2, 10));
        assertEquals("Dana Reyes 10", cell(card, 4, 0));
        assertEquals("5", cell(card, 4, 2));
        assertEquals(" ", cell(card, 4, 3));
        assertEquals("9", cell(card, 4, 10));
        assertEquals("0", cell(card, 4, 20));
        assertEquals("9", cell(card, 4, 21));

        // Selecting navigation item 1 switches the table to the second foursome, whose first
        // player row reads Pat Moore 12; the edit menu then sends that foursome's id 401 with
        // round 200.
        card.onNavigationItemSelected(1, 1);
        assertEquals("Pat Moore 12", cell(card, 4, 0));
        shadowOf(card).clickMenuItem(R.id.scorecard_menu_edit_score);
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(EditScoreActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(401L, edit.getLongExtra(EditScoreActivity.EXTRA_FOURSOME_ID, 0));
        assertEquals(200L, edit.getLongExtra(EditScoreActivity.EXTRA_ROUND_ID, 0));
    }

    @Test
    public void aMalformedRefetchKeepsBothFoursomes() throws Exception {
        openRound200();
        // Restarts the stub server with two JSON fragments, the second holding null where the
        // first holds 0; the reopened scorecard must still offer the second foursome.
        StubServer.restartWith("\"last_hole_mobile\": 0,", "\"last_hole_mobile\": null,");
        ScorecardActivity card = openScorecard200();
        card.onNavigationItemSelected(1, 1);
        assertEquals("Pat Moore 12", cell(card, 4, 0));
    }
}
