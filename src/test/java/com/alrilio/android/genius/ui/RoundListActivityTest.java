/*
 * Checks that the round list fetches a trip's rounds and shows them. It also checks that a tapped
 * round goes to the scorecard, leaderboard or pairings screen, chosen by the launching intent's
 * extras, and that opening the list for trip 11 skips it. Each test starts from Host.reset and a
 * captain sign-in. Taps are simulated on the ListView, and the resulting intent is read back from
 * the activity shadow's started-activity queue.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundListActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("captain@golftrip.test", "birdie");
    }

    /**
     * Opens the list for the given intent, taps position 1 (the second of the two rounds) and
     * returns the intent it started; the forwarding cases compare only the target class and the
     * round id extra, 201 each time.
     */
    private static Intent tapSecondRound(Intent intent) {
        RoundListActivity rounds = Host.open(RoundListActivity.class, intent);
        ListView list = (ListView) rounds.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);
        return shadowOf(rounds).getNextStartedActivity();
    }

    @Test
    public void roundsAreFetchedAndForwardedPerExtras() {
        RoundListActivity rounds = Host.open(RoundListActivity.class,
                DashboardActivityTest.tripIntent(RoundListActivity.class, "captain"));
        ListView list = (ListView) rounds.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Inflates row 0 straight from the adapter with no recycled view, so the subtitle can be
        // read without laying out the list.
        TextView subtitle = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.round_item_subtitle);
        assertEquals("Thursday, No. 2 Course", subtitle.getText().toString());
        shadowOf(list).performItemClick(1);
        Intent scorecard = shadowOf(rounds).getNextStartedActivity();
        assertEquals(ScorecardActivity.class.getName(), scorecard.getComponent().getClassName());
        assertEquals(201L, scorecard.getLongExtra(ScorecardActivity.EXTRA_ROUND_ID, 0));

        // Each forwarding case opens a new activity, whose started-activity queue holds only the
        // intent from its own tap.
        Intent leaderboard = tapSecondRound(DashboardActivityTest.tripIntent(RoundListActivity.class, "captain")
                .putExtra(RoundListActivity.EXTRA_FORWARD_TO_LEADERBOARD, true));
        assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
        assertEquals(201L, leaderboard.getLongExtra(LeaderboardActivity.EXTRA_ROUND_ID, 0));

        Intent pairings = tapSecondRound(DashboardActivityTest.tripIntent(RoundListActivity.class, "captain")
                .putExtra(RoundListActivity.EXTRA_FORWARD_TO_PAIRINGS, true));
        assertEquals(PairingsActivity.class.getName(), pairings.getComponent().getClassName());
        assertEquals(201L, pairings.getLongExtra(PairingsActivity.EXTRA_ROUND_ID, 0));
    }

    @Test
    public void aSingleRoundOpensDirectly() {
        // No tap happens here: for trip 11 with the attending role, opening the list alone must
        // start the scorecard for round 210 and finish the list.
        RoundListActivity rounds = Host.open(RoundListActivity.class,
                DashboardActivityTest.tripIntent(RoundListActivity.class, "attending")
                        .putExtra(GeniusActivity.EXTRA_TRIP_ID, 11L));
        Intent scorecard = shadowOf(rounds).getNextStartedActivity();
        assertEquals(ScorecardActivity.class.getName(), scorecard.getComponent().getClassName());
        assertEquals(210L, scorecard.getLongExtra(ScorecardActivity.EXTRA_ROUND_ID, 0));
        assertTrue(rounds.isFinishing());
    }
}
