/*
 * Lets the user enter one foursome's scores for a round one hole at a time. onCreate builds an
 * 18-page ViewFlipper, where each page is a ListView with its own EditScoreAdapter, and then
 * starts a cursor loader. onLoadFinished unpacks the per-hole pars, yardages and handicaps and
 * each player's comma-separated scores into the adapters; on the first load it jumps to the hole
 * after last_hole_mobile. Plus and minus taps change an entry's newScore, and the adapter calls
 * back onScoresChanged, which locks hole navigation until undo or a hole change. Save submits the
 * current hole's player ids and scores as a service task, and a success result moves on one hole
 * after a short delay.
 */
package com.alrilio.android.genius.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;
import com.alrilio.android.genius.utils.SpinnerManager;

import java.util.ArrayList;
import java.util.List;

public class EditScoreActivity extends GeniusActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        SpinnerManager.OnSpinnerChangedListener {

    /**
     * Read in onCreate with a default of 0 when the extra is absent; together with the foursome id
     * it selects the scorecard rows.
     */
    public final static String EXTRA_ROUND_ID = "com.alrilio.android.genius.extra.round_id";
    public final static String EXTRA_FOURSOME_ID = "com.alrilio.android.genius.extra.foursome_id";

    /**
     * Tasks from this screen are submitted and their results delivered under this tag, which
     * getServiceClientTag returns.
     */
    private final static String SERVICE_CLIENT_TAG = "edit_scores";

    /**
     * Sizes the spinner labels, flipper pages, adapters and per-hole arrays. Hole numbers run from
     * 1 to 18 and index hole - 1 everywhere.
     */
    private final static int FINAL_HOLE = 18;

    /**
     * Passed to an adapter in place of an unknown par of 0, so the first tap on an "x" score for
     * that hole gives 4.
     */
    private final static int DEFAULT_PAR = 4;
    private final static String DIALOG_HELP = "help";

    private long mRoundId;
    private long mFoursomeId;

    private ViewFlipper mFlipper;
    private Spinner mHoleSpinner;
    private SpinnerManager mHoleManager;
    /**
     * 1-based once setCurrentHole has run, and 0 before that.
     */
    private int mCurrentHole;
    private TextView mPar;
    private TextView mYardage;
    private TextView mHandicap;
    private Button mBtnHelp;
    private Button mBtnUndo;
    /**
     * True from saveScores until a success or failure result arrives. It blocks a second save and
     * gates onServiceResult.
     */
    private boolean mIsSaving;
    /**
     * While true, setCurrentHole does nothing, so the edited hole cannot be left until undo or a
     * successful save clears it.
     */
    private boolean mHasUnsavedChanges;
    /**
     * Only the first load chooses the starting hole. A successful save also clears it, so a later
     * load does not jump.
     */
    private boolean mFirstLoad = true;

    // Unknown (0) for every hole until a load fills them.
    private int[] mPars = new int[FINAL_HOLE];
    private int[] mYardages = new int[FINAL_HOLE];
    private int[] mHandicaps = new int[FINAL_HOLE];

    /**
     * Element i backs flipper child i, which is hole i + 1.
     */
    private ArrayList<EditScoreAdapter> mAdapters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_edit_score);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRoundId = getIntent().getLongExtra(EXTRA_ROUND_ID, 0);
        mFoursomeId = getIntent().getLongExtra(EXTRA_FOURSOME_ID, 0);

        mPar = (TextView) findViewById(R.id.edit_score_par);
        mYardage = (TextView) findViewById(R.id.edit_score_yardage);
        mHandicap = (TextView) findViewById(R.id.edit_score_handicap);
        findViewById(R.id.edit_score_btn_prev_hole).setOnClickListener(this);
        findViewById(R.id.edit_score_btn_next_hole).setOnClickListener(this);
        mBtnHelp = ((Button) findViewById(R.id.edit_score_btn_help));
        mBtnHelp.setOnClickListener(this);
        mBtnUndo = ((Button) findViewById(R.id.edit_score_btn_undo));
        mBtnUndo.setOnClickListener(this);
        findViewById(R.id.edit_score_btn_save).setOnClickListener(this);

        // Labels are the visible spinner text and values are the hole numbers as strings;
        // setCurrentHole selects by value.
        String[] labels = new String[FINAL_HOLE];
        String[] values = new String[FINAL_HOLE];
        for (int i = 0; i < FINAL_HOLE; i++) {
            labels[i] = getString(R.string.edit_score_label_hole, i + 1);
            values[i] = Integer.toString(i + 1);
        }

        mHoleSpinner = (Spinner) findViewById(R.id.edit_score_spinner_hole);
        mHoleManager = new SpinnerManager(mHoleSpinner,
                R.layout.spinner_hole, labels, values, null);
        mHoleManager.setOnSpinnerChangedListener(this);

        mAdapters = new ArrayList<EditScoreAdapter>(FINAL_HOLE);
        mFlipper = (ViewFlipper) findViewById(R.id.edit_score_list_flipper);
        // The flipper children are added in hole order, so setDisplayedChild(hole - 1) shows the
        // matching list.
        for (int i = 0; i < FINAL_HOLE; i++) {
            EditScoreAdapter adapter = new EditScoreAdapter(this);
            ListView list = new ListView(this);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setDividerHeight(0);
            list.setAdapter(adapter);
            mFlipper.addView(list);
            mAdapters.add(adapter);
        }

        // Loader id 0 is the only loader; undo restarts this same id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_edit_score, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // startGeniusActivity also adds the trip extras this screen was given.
        case R.id.edit_score_menu_leaderboard:
            Intent intent = new Intent(this, LeaderboardActivity.class);
            intent.putExtra(LeaderboardActivity.EXTRA_ROUND_ID, mRoundId);
            startGeniusActivity(intent);
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    @Override
    public void onSpinnerChanged(Spinner spinner, int position, String value) {
        // Spinner positions are 0-based, so position 0 is hole 1.
        setCurrentHole(position + 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_score_btn_prev_hole:
            // No bounds check here: from hole 1 this passes 0, which setCurrentHole wraps to 18;
            // next from 18 wraps to 1.
            setCurrentHole(mCurrentHole - 1);
            break;
        case R.id.edit_score_btn_next_hole:
            setCurrentHole(mCurrentHole + 1);
            break;
        case R.id.edit_score_btn_help:
            new HelpDialogFragment().show(getSupportFragmentManager(),
                    DIALOG_HELP);
            break;
        case R.id.edit_score_btn_undo:
            // Reloading rebuilds every adapter's entries from the stored scores, which discards
            // the edits. Navigation is unlocked at once, without waiting for the load.
            getSupportLoaderManager().restartLoader(0, null, this);
            onScoresReset();
            break;
        case R.id.edit_score_btn_save:
            // Ignored while an earlier save is still pending.
            if (!mIsSaving)
                saveScores();
            break;
        default:
            break;
        }
    }

    @Override
    public void onServiceResult(ServiceTask task, int status,
            Bundle resultData) {
        super.onServiceResult(task, status, resultData);
        // Results are replayed on resume and shared by tag, so they are acted on only while a save
        // from this screen is pending.
        if (mIsSaving) {
            switch (status) {
            case ServiceManager.STATUS_SUCCESS:
                Toast.makeText(this, R.string.edit_score_save_success,
                        Toast.LENGTH_SHORT).show();
                mIsSaving = false;
                mHasUnsavedChanges = false;
                mFirstLoad = false;
                // The unsaved flag was cleared just above, so the delayed call is not ignored;
                // from hole 18 it wraps to 1.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setCurrentHole(mCurrentHole + 1);
                    }
                }, 300);
                break;
            case ServiceManager.STATUS_FAILURE:
                Toast.makeText(this, R.string.edit_score_save_failure,
                        Toast.LENGTH_SHORT).show();
                mIsSaving = false;
                break;
            default:
                break;
            }
        }
    }

    /**
     * The animation direction is chosen before wrapping. Going from 18 to 19 plays the forward
     * animation and then lands on 1, and going from 1 to 0 plays the reverse one and lands on 18.
     */
    private void setCurrentHole(int hole) {
        if (!mHasUnsavedChanges) {
            if (hole < mCurrentHole) {
                mFlipper.setInAnimation(this, R.anim.reverse_activity_enter);
                mFlipper.setOutAnimation(this, R.anim.reverse_activity_exit);
            } else {
                mFlipper.setInAnimation(this, R.anim.activity_enter);
                mFlipper.setOutAnimation(this, R.anim.activity_exit);
            }
            if (hole < 1)
                hole = FINAL_HOLE;
            if (hole > FINAL_HOLE)
                hole = 1;
            mFlipper.setDisplayedChild(hole - 1);
            mCurrentHole = hole;

            // Without detaching the listener, the programmatic selection would call
            // onSpinnerChanged and re-enter this method.
            mHoleManager.setOnSpinnerChangedListener(null);
            mHoleManager.setSelectionFromValue(Integer.toString(mCurrentHole));
            mHoleManager.setOnSpinnerChangedListener(this);

            // This reads index hole - 1 of the arrays filled in onLoadFinished; before a load every
            // hole is 0. A stored 0 means unknown and is shown as "?".
            String par = mPars[hole - 1] == 0 ? "?" : Integer
                    .toString(mPars[hole - 1]);
            String yardage = mYardages[hole - 1] == 0 ? "?" : Integer
                    .toString(mYardages[hole - 1]);
            String handicap = mHandicaps[hole - 1] == 0 ? "?" : Integer
                    .toString(mHandicaps[hole - 1]);

            mPar.setText(par);
            mYardage.setText(yardage);
            mHandicap.setText(handicap);

            // A shown hole always starts with no unsaved changes, with help visible and the
            // spinner enabled.
            onScoresReset();
        }
    }

    /**
     * Called by an adapter after each plus or minus tap. Prev and next stay clickable, but
     * setCurrentHole ignores them while the flag is set.
     */
    private void onScoresChanged() {
        mHasUnsavedChanges = true;
        mBtnUndo.setVisibility(View.VISIBLE);
        mBtnHelp.setVisibility(View.GONE);
        mHoleSpinner.setEnabled(false);
    }

    private void onScoresReset() {
        mHasUnsavedChanges = false;
        mBtnUndo.setVisibility(View.GONE);
        mBtnHelp.setVisibility(View.VISIBLE);
        mHoleSpinner.setEnabled(true);
    }

    /**
     * Sends the 1-based current hole and two parallel arrays in adapter order, which is the
     * position sort of the query. The scores may include SCORE_SKIP for "x".
     */
    private void saveScores() {
        Intent intent = new Intent(this, GeniusService.class);
        intent.setAction(GeniusService.ACTION_UPDATE_SCORES);
        intent.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);
        intent.putExtra(GeniusService.EXTRA_FOURSOME_ID, mFoursomeId);
        intent.putExtra(GeniusService.EXTRA_HOLE, mCurrentHole);

        EditScoreAdapter adapter = mAdapters.get(mCurrentHole - 1);
        intent.putExtra(GeniusService.EXTRA_PARTICIPATION_IDS,
                adapter.getPlayerIds());
        intent.putExtra(GeniusService.EXTRA_PLAYER_SCORES,
                adapter.getPlayerScores());
        startGeniusTask(intent);
        mIsSaving = true;
    }

    // CURSOR LOADER

    interface EditScoreQuery {
        /**
         * The order here must match the index constants below. Column 0, player._id, has no
         * constant and is not read.
         */
        public final static String[] PROJECTION = { "player._id",
                "foursome_id", "last_hole_mobile", "player_id",
                "position", "scores",
                "player_name", "tee_pars", "tee_yardages",
                "tee_handicaps" };
        public final static int FOURSOME_ID = 1;
        public final static int LAST_HOLE_MOBILE = 2;
        public final static int PLAYER_ID = 3;
        public final static int POSITION = 4;
        public final static int SCORES = 5;
        public final static int PLAYER_NAME = 6;
        public final static int PARS = 7;
        public final static int YARDAGES = 8;
        public final static int HANDICAPS = 9;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come sorted by the position column, which fixes the row order in every adapter and
        // in the saved arrays.
        return new CursorLoader(this, GeniusModel.Round.buildRoundEditScorecardUri(
                mRoundId, mFoursomeId), EditScoreQuery.PROJECTION, null, null,
                "position");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty or null cursor leaves the adapters and hole data unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            // Read from the first row only and used for the starting hole.
            int lastHoleMobile = cursor.getInt(EditScoreQuery.LAST_HOLE_MOBILE);
            // A missing value becomes 18 zeros, which setCurrentHole shows as "?".
            mPars = unpackIntegerHash(cursor.getString(EditScoreQuery.PARS),
                    ",");
            if (mPars == null)
                mPars = new int[FINAL_HOLE];
            mYardages = unpackIntegerHash(
                    cursor.getString(EditScoreQuery.YARDAGES), ",");
            if (mYardages == null)
                mYardages = new int[FINAL_HOLE];
            mHandicaps = unpackIntegerHash(
                    cursor.getString(EditScoreQuery.HANDICAPS), ",");
            if (mHandicaps == null)
                mHandicaps = new int[FINAL_HOLE];

            // Sized by row count and filled by cursor position, so players keep the query order.
            GeniusModel.Player[] players = new GeniusModel.Player[cursor.getCount()];
            do {
                GeniusModel.Player player = new GeniusModel.Player();
                // SCORE_UNSET marks a hole with no stored score. Blank or unparsable fields keep it,
                // so "5,,4" gives 5, SCORE_UNSET, 4 for holes 1 to 3.
                player.scores = new int[FINAL_HOLE];
                for (int i = 0; i < player.scores.length; i++)
                    player.scores[i] = GeniusModel.Player.SCORE_UNSET;
                String scoreStr = cursor.getString(EditScoreQuery.SCORES);
                if (!TextUtils.isEmpty(scoreStr)) {
                    String[] scoreValues = scoreStr.split(",");
                    for (int i = 0; i < scoreValues.length; i++) {
                        try {
                            player.scores[i] = Integer
                                    .parseInt(scoreValues[i]);
                        } catch (NumberFormatException e) {
                            // Do nothing
                        }
                    }
                }
                player.playerId = cursor.getLong(EditScoreQuery.PLAYER_ID);
                player.name = cursor.getString(EditScoreQuery.PLAYER_NAME);
                players[cursor.getPosition()] = player;
            } while (cursor.moveToNext());

            // Each hole gets fresh entries whose oldScore is that player's stored score for the
            // hole. Because newScore stays unset, getView fills it in.
            for (int i = 0; i < mAdapters.size(); i++) {
                List<EditScoreEntry> entries = new ArrayList<EditScoreEntry>();
                for (GeniusModel.Player p : players) {
                    EditScoreEntry entry = new EditScoreEntry();
                    entry.name = p.name;
                    entry.playerId = p.playerId;
                    if (p.scores.length > i)
                        entry.oldScore = p.scores[i];
                    entries.add(entry);
                }
                EditScoreAdapter adapter = mAdapters.get(i);
                adapter.setEntries(entries, mPars[i] == 0 ? DEFAULT_PAR
                        : mPars[i]);
            }

            // The first load opens the hole after the last one entered: 7 gives 8, none (0) gives
            // 1, and 18 gives 0, which wraps to 18.
            if (mFirstLoad) {
                mFirstLoad = false;
                int nextHole = lastHoleMobile + 1;
                if (nextHole > FINAL_HOLE)
                    nextHole = 0;
                // setCurrentHole wraps out-of-range holes and sets mCurrentHole
                setCurrentHole(nextHole);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties every list and resets its par to 0 while the cursor is unavailable.
        for (EditScoreAdapter adapter : mAdapters) {
            adapter.setEntries(null, 0);
        }
    }

    /**
     * Returns null for a null or empty string so callers can substitute 18 zeros. Unparsable
     * fields stay 0, String.split drops trailing empty fields, and a shorter list is padded to 18
     * holes with 0: "4,,5," yields 4, 0, 5 and fifteen more 0s.
     */
    private static int[] unpackIntegerHash(String strValue, String delim) {
        int[] result = null;
        if (!TextUtils.isEmpty(strValue)) {
            String[] split = strValue.split(delim);
            // Math.max keeps every value of a list longer than 18.
            result = new int[Math.max(split.length, FINAL_HOLE)];
            for (int i = 0; i < split.length; i++) {
                try {
                    result[i] = Integer.parseInt(split[i]);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    /**
     * A static nested class so the framework can recreate the dialog; the OK button has no
     * listener and only dismisses it.
     */
    public static class HelpDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.edit_score_dialog_help_title)
                    .setMessage(R.string.edit_score_dialog_help_msg)
                    .setPositiveButton(
                            R.string.edit_score_dialog_help_btn_ok, null)
                    .create();
        }
    }

    /**
     * oldScore is the stored score and newScore the edit. SCORE_UNSET means not yet set, and a
     * newScore of SCORE_SKIP means no score, shown as "x".
     */
    public static class EditScoreEntry {
        long playerId;
        String name;
        int oldScore = GeniusModel.Player.SCORE_UNSET;
        int newScore = GeniusModel.Player.SCORE_UNSET;
    }

    /**
     * Holds one hole's rows and that hole's par, which is the value an "x" score steps to. It
     * reports every edit to the owning activity.
     */
    public static class EditScoreAdapter extends BaseAdapter {

        /**
         * The plus button stops at this score.
         */
        private final static int MAX_SCORE = 19;
        private List<EditScoreEntry> mEntries;
        private LayoutInflater mInflater;
        private int mColorChange;
        private EditScoreActivity mActivity;
        private int mPar;

        public EditScoreAdapter(EditScoreActivity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
            mColorChange = Color.BLUE;
            setEntries(null, 0);
        }

        /**
         * A null list becomes an empty one, so getCount and the getters always work.
         */
        public void setEntries(List<EditScoreEntry> entries, int par) {
            mPar = par;
            mEntries = entries;
            if (mEntries == null)
                mEntries = new ArrayList<EditScoreEntry>();
            notifyDataSetChanged();
        }

        /**
         * Index i here pairs with index i of getPlayerScores, which is how the service matches ids
         * to scores.
         */
        public long[] getPlayerIds() {
            long[] playerIds = new long[mEntries.size()];
            for (int i = 0; i < playerIds.length; i++) {
                playerIds[i] = mEntries.get(i).playerId;
            }
            return playerIds;
        }

        public int[] getPlayerScores() {
            int[] scores = new int[mEntries.size()];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = mEntries.get(i).newScore;
            }
            return scores;
        }

        /**
         * True when any entry has a stored score above 0.
         */
        public boolean hasScores() {
            boolean hasScores = false;
            for (EditScoreEntry entry : mEntries) {
                if (entry.oldScore > 0) {
                    hasScores = true;
                    break;
                }
            }

            return hasScores;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the player id, not the list position.
            return mEntries.get(position).playerId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = mInflater
                        .inflate(R.layout.item_edit_score, null, false);
                holder = new ViewHolder();
                holder.player = (TextView) view
                        .findViewById(R.id.edit_score_item_player);
                holder.plus = (Button) view.findViewById(R.id.edit_score_btn_plus);
                holder.minus = (Button) view
                        .findViewById(R.id.edit_score_btn_minus);
                holder.score = (TextView) view
                        .findViewById(R.id.edit_score_player_score);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            EditScoreEntry entry = mEntries.get(position);
            holder.player.setText(entry.name);
            // newScore is filled lazily on first display: it takes the stored score, or SCORE_SKIP
            // when none is stored, so the row shows "x".
            if (entry.newScore == GeniusModel.Player.SCORE_UNSET)
                entry.newScore = entry.oldScore != GeniusModel.Player.SCORE_UNSET ? entry.oldScore
                        : GeniusModel.Player.SCORE_SKIP;
            if (entry.newScore == GeniusModel.Player.SCORE_SKIP)
                holder.score.setText("x");
            else
                holder.score.setText(Integer.toString(entry.newScore));
            // Blue marks a value that differs from the stored score.
            if (entry.newScore != entry.oldScore)
                holder.score.setTextColor(mColorChange);
            else
                holder.score.setTextColor(Color.BLACK);
            holder.plus.setVisibility(View.VISIBLE);
            // Listeners are rebound on every call because a recycled view may now show another
            // position.
            holder.plus.setOnClickListener(new EditButtonClickListener(this,
                    position, true));
            holder.minus.setVisibility(View.VISIBLE);
            holder.minus.setOnClickListener(new EditButtonClickListener(this,
                    position, false));

            return view;
        }

        /**
         * From "x", either button sets the score to par, e.g. 4. Plus stops at 19. Minus goes down
         * to 1 and then to "x". The list is redrawn and the activity then locks navigation.
         */
        public void changeScore(int position, boolean increment) {
            EditScoreEntry entry = mEntries.get(position);
            if (entry.newScore == GeniusModel.Player.SCORE_SKIP) {
                entry.newScore = mPar;
            } else {
                if (increment) {
                    if (entry.newScore < MAX_SCORE)
                        entry.newScore++;
                } else {
                    if (entry.newScore > 1)
                        entry.newScore--;
                    else if (entry.newScore == 1)
                        entry.newScore = GeniusModel.Player.SCORE_SKIP;
                }
            }
            notifyDataSetChanged();
            mActivity.onScoresChanged();
        }

        /**
         * Captures the row position and direction at bind time and forwards the tap to
         * changeScore.
         */
        public static class EditButtonClickListener implements
                View.OnClickListener {
            private EditScoreAdapter mAdapter;
            private int mPosition;
            private boolean mIncrement;

            public EditButtonClickListener(EditScoreAdapter adapter,
                    int position, boolean increment) {
                mAdapter = adapter;
                mPosition = position;
                mIncrement = increment;
            }

            @Override
            public void onClick(View v) {
                mAdapter.changeScore(mPosition, mIncrement);
            }
        }

        /**
         * Stored as the row view's tag so that recycled rows skip the findViewById lookups.
         */
        public static class ViewHolder {
            TextView player;
            Button plus;
            Button minus;
            TextView score;
        }

    }

}
