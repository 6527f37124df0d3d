/*
 * Tests the score entry screen. It covers saving a hole's scores to the stub server and moving on
 * to the next hole, undo, help and the leaderboard menu. It also covers how one player's score
 * steps up and down, a par list shorter than the course, and the hole buttons before any data
 * loads. Most tests reach the screen from the round 200 scorecard built by
 * ScorecardActivityTest.openRound200. A captain is signed in by setUp, which every test shares.
 */
package com.alrilio.android.genius.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alrilio.android.genius.Host;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.StubServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditScoreActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        // Even the tests that open the edit screen directly run with the captain signed in.
        Host.signIn("captain@golftrip.test", "birdie");
    }

    private static String text(EditScoreActivity edit, int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    /**
     * Uses whichever ListView the flipper is showing and builds a new row view each call. That is
     * why the tests fetch the row again after a click instead of reading an older view.
     */
    private static View playerRow(EditScoreActivity edit, int position) {
        ListView list = (ListView) ((ViewFlipper) edit.findViewById(R.id.edit_score_list_flipper)).getCurrentView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Taps the scorecard's edit menu item; Host.next returns the edit screen that the scorecard
     * started.
     */
    private static EditScoreActivity openFirstFoursome() {
        ScorecardActivity card = ScorecardActivityTest.openRound200();
        shadowOf(card).clickMenuItem(R.id.scorecard_menu_edit_score);
        return Host.next(card, EditScoreActivity.class);
    }

    @Test
    public void savedScoreReachesTheServerAndTheNextHoleOpens() throws Exception {
        EditScoreActivity edit = openFirstFoursome();
        assertEquals("387", text(edit, R.id.edit_score_yardage));

        View dana = playerRow(edit, 0);
        assertEquals("Dana Reyes", ((TextView) dana.findViewById(R.id.edit_score_item_player)).getText());
        // "x" means no score yet, and two plus taps take it to 5. Any change makes the undo button
        // visible.
        assertEquals("x", ((TextView) dana.findViewById(R.id.edit_score_player_score)).getText());
        dana.findViewById(R.id.edit_score_btn_plus).performClick();
        dana.findViewById(R.id.edit_score_btn_plus).performClick();
        assertEquals("5", ((TextView) playerRow(edit, 0).findViewById(R.id.edit_score_player_score)).getText());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_score_btn_undo).getVisibility());

        // The save goes through a service that Host.runServices runs. After that come the success
        // toast, the served foursome data and the next hole's yardage (573 instead of 387).
        edit.findViewById(R.id.edit_score_btn_save).performClick();
        Host.runServices();
        assertEquals(edit.getString(R.string.edit_score_save_success), ShadowToast.getTextOfLatestToast());
        // Only the start of the served score array is matched, so entries after the fourth do not
        // matter.
        assertTrue(Host.serverGet("rounds/200/foursomes").contains("\"score_array_v2\": [4, 5, 5, null"));
        assertEquals("573", text(edit, R.id.edit_score_yardage));

        // On the new hole, a minus then undo returns the first player to "x" and hides undo again.
        playerRow(edit, 0).findViewById(R.id.edit_score_btn_minus).performClick();
        edit.findViewById(R.id.edit_score_btn_undo).performClick();
        Host.settle();
        assertEquals(View.GONE, edit.findViewById(R.id.edit_score_btn_undo).getVisibility());
        assertEquals("x", ((TextView) playerRow(edit, 0).findViewById(R.id.edit_score_player_score)).getText());

        edit.findViewById(R.id.edit_score_btn_help).performClick();
        Host.settle();
        // The help button shows a fragment tagged "help".
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("help"));
        shadowOf(edit).clickMenuItem(R.id.edit_score_menu_leaderboard);
        Intent leaderboard = shadowOf(edit).getNextStartedActivity();
        // The leaderboard menu passes round 200 on to LeaderboardActivity.
        assertEquals(200L, leaderboard.getLongExtra(LeaderboardActivity.EXTRA_ROUND_ID, 0));
    }

    @Test
    public void scoreStepsFromNoScoreToParUpToNineteenAndDownToNoScore() {
        EditScoreActivity edit = Host.open(EditScoreActivity.class,
                DashboardActivityTest.tripIntent(EditScoreActivity.class, "captain"));
        // The adapter is used on its own with one blank entry and par 3, so the score rules can be
        // tested without a fetch.
        EditScoreActivity.EditScoreAdapter adapter = new EditScoreActivity.EditScoreAdapter(edit);
        EditScoreActivity.EditScoreEntry entry = new EditScoreActivity.EditScoreEntry();
        adapter.setEntries(Collections.singletonList(entry), 3);
        adapter.getView(0, null, null);
        // A newScore of 0 stands for no score.
        assertEquals(0, entry.newScore);

        // From no score, minus jumps straight to par, here 3.
        adapter.changeScore(0, false);
        assertEquals(3, entry.newScore);
        // Twenty plus taps from 3 stop at 19, the upper limit.
        for (int i = 0; i < 20; i++) {
            adapter.changeScore(0, true);
        }
        assertEquals(19, entry.newScore);
        // Starting from 2, two minus taps end at 0 (no score), never below it.
        entry.newScore = 2;
        adapter.changeScore(0, false);
        adapter.changeScore(0, false);
        assertEquals(0, entry.newScore);
    }

    @Test
    public void holesMissingFromAShortParListShowAsUnknown() throws Exception {
        // Cuts the par list from eighteen holes to nine. The screen opens on a hole that still has
        // par 4, and three taps back reach a hole with no par entry.
        StubServer.restartWith("\"par\": [4, 4, 4, 5, 3, 4, 4, 3, 5, 4, 5, 4, 4, 3, 4, 5, 3, 4]",
                "\"par\": [4, 4, 4, 5, 3, 4, 4, 3, 5]");
        EditScoreActivity edit = openFirstFoursome();
        assertEquals("4", text(edit, R.id.edit_score_par));
        for (int i = 0; i < 3; i++) {
            edit.findViewById(R.id.edit_score_btn_prev_hole).performClick();
        }
        // That hole's par shows "?", while its yardage still comes through as 444.
        assertEquals("?", text(edit, R.id.edit_score_par));
        assertEquals("444", text(edit, R.id.edit_score_yardage));
    }

    @Test
    public void holeButtonsWorkBeforeAnyScoresAreLoaded() {
        // Opened directly with no scorecard, so no scores are loaded. Going to the next hole must
        // still work and show "?" for par.
        EditScoreActivity edit = Host.open(EditScoreActivity.class,
                DashboardActivityTest.tripIntent(EditScoreActivity.class, "captain"));
        edit.findViewById(R.id.edit_score_btn_next_hole).performClick();
        assertEquals("?", text(edit, R.id.edit_score_par));
    }
}
