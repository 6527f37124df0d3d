/*
 * Tests the round leaderboard. It checks positions and ties for gross and net scores, the switches
 * between those scores and between sorting by position or by name, and the refresh menu starting a
 * fetch for the round. The second test runs calculatePositions for both LeaderboardActivity and
 * OldLeaderboardActivity on the same entries, including players who have not started. Rows are
 * read as one string by joining their position, name, thru and to-par texts.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.service.GeniusService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("captain@golftrip.test", "birdie");
    }

    /** Position, name, thru and to-par of a row, e.g. "T1 Dana Reyes 2 +1". */
    private static String row(ListView list, int position) {
        // Joins the four texts with spaces and trims the end, so an empty last field leaves no
        // trailing space. An empty middle field would leave a double space.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.leaderboard_item_position, R.id.leaderboard_item_name,
                R.id.leaderboard_item_thru, R.id.leaderboard_item_to_par }) {
            text.append(((TextView) row.findViewById(id)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void positionsAndTiesForGrossAndNetSortedByPositionOrName() {
        // Opens the round list first and then the leaderboard for round 200 as captain; the same
        // order is used in PairingsActivityTest.
        Host.open(RoundListActivity.class, DashboardActivityTest.tripIntent(RoundListActivity.class, "captain"));
        LeaderboardActivity board = Host.open(LeaderboardActivity.class,
                DashboardActivityTest.tripIntent(LeaderboardActivity.class, "captain")
                        .putExtra(LeaderboardActivity.EXTRA_ROUND_ID, 200L));
        ListView list = (ListView) board.findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        // In gross, three players are tied at +1 through 2, so each gets "T1" and they are ordered
        // by name. A blind row gets "-" for position and to-par.
        assertEquals("T1 Dana Reyes 2 +1", row(list, 0));
        assertEquals("T1 Lefty 2 +1", row(list, 1));
        assertEquals("T1 Sam Cole 2 +1", row(list, 2));
        assertEquals("- Blind (Pat Moore) -", row(list, 3));

        ((ViewGroup) board.findViewById(R.id.leaderboard_selector_score)).getChildAt(1).performClick();
        assertEquals(board.getString(R.string.leaderboard_header_net),
                ((TextView) board.findViewById(R.id.leaderboard_header_score)).getText().toString());
        assertEquals("1 Sam Cole 2 -1", row(list, 0));
        assertEquals("T2 Dana Reyes 2 E", row(list, 1));
        assertEquals("T2 Lefty 2 E", row(list, 2));

        ((ViewGroup) board.findViewById(R.id.leaderboard_selector_sort)).getChildAt(1).performClick();
        assertEquals("T2 Dana Reyes 2 E", row(list, 0));
        assertEquals("1 Sam Cole 2 -1", row(list, 2));
        assertEquals("- Chris Lee -", row(list, 4));

        shadowOf(board).clickMenuItem(R.id.leaderboard_menu_refresh);
        // Refresh starts a service, not an activity, so the intent is read from the application's
        // started-service queue.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeniusService.ACTION_FETCH_ROUND_FOURSOMES, refresh.getAction());
        assertEquals(200L, refresh.getLongExtra(GeniusService.EXTRA_ROUND_ID, 0));
    }

    @Test
    public void theLastStartedPlayerAtEvenParTiesWithNoOneWhoHasNotStarted() {
        List<LeaderboardActivity.LeaderboardEntry> entries = new ArrayList<>();
        List<OldLeaderboardActivity.LeaderboardEntry> oldEntries = new ArrayList<>();
        // Matching entries are built for both classes with thru 0, 3 and 0 and no scores, so all
        // three stand at even par.
        for (int thru : new int[] { 0, 3, 0 }) {
            LeaderboardActivity.LeaderboardEntry entry = new LeaderboardActivity.LeaderboardEntry();
            entry.playerName = "Player " + entries.size();
            entry.thru = thru;
            entries.add(entry);
            OldLeaderboardActivity.LeaderboardEntry oldEntry = new OldLeaderboardActivity.LeaderboardEntry();
            oldEntry.playerName = entry.playerName;
            oldEntry.thru = thru;
            oldEntries.add(oldEntry);
        }
        LeaderboardActivity.calculatePositions(entries, true);
        OldLeaderboardActivity.calculatePositions(oldEntries, true);
        // With the flag true, both versions move the only started player to the front and do not
        // tie them with the two who have not started.
        assertEquals(3, entries.get(0).thru);
        assertFalse(entries.get(0).gross.tied);
        assertEquals(3, oldEntries.get(0).thru);
        assertFalse(oldEntries.get(0).gross.tied);
    }
}
