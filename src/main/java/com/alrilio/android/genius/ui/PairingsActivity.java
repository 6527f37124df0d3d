/*
 * Lets the user rearrange the players in one round's tee slots and send the result to the service.
 * Two cursor loaders feed it. One builds mPairings by grouping rows into Pairing objects and
 * collects the normal-role players now playing. The other builds the trip's attendance list, and
 * refreshMissingPlayers compares the two by actAttendanceId to find attendees who have no place.
 * Tapping a player button records the slot and position, then opens an options dialog and a
 * player-list dialog; the choice calls a replace or swap method that edits mPairings in place and,
 * when it changes something, writes through updateSelectedPlayer. The save menu item sends the
 * whole mPairings list to the service, and a success or failure result clears the saving flag.
 */
package com.alrilio.android.genius.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.Pairing;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PairingsActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key of the long extra that names the round; when it is absent the round id becomes 0.
     */
    public static final String EXTRA_ROUND_ID = "com.alrilio.android.genius.extra.round_id";

    private static final String SERVICE_CLIENT_TAG = "pairings";
    /**
     * Loader ids; onLoadFinished switches on them to tell the pairings cursor from the attendances
     * cursor.
     */
    private static final int QUERY_PAIRINGS = 1;
    private static final int QUERY_TRIP_ATTENDANCES = 2;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_PAIRING_OPTIONS = 1;
    private static final int DIALOG_PLAYER_LIST = 2;

    /**
     * Shown after any local edit; hidden again on load, on reload and on a successful save.
     */
    private TextView mModifiedWarning;

    private long mRoundId;
    /**
     * True from the moment a save task starts until a success or failure result arrives; while
     * set, further saves and player selections are ignored.
     */
    private boolean mIsSaving;

    private PairingAdapter mAdapter;

    /**
     * Every trip attendee as a normal-role player whose actAttendanceId equals its attendanceId,
     * so it can be matched against players in the pairings.
     */
    private ArrayList<Pairing.PairingPlayer> mTripPlayers;
    /**
     * Only normal-role players taken from mPairings; blinds and empty slots are never in this
     * list.
     */
    private ArrayList<Pairing.PairingPlayer> mPlayingPlayers;
    /**
     * Trip players who are not in mPlayingPlayers; edits also move displaced normal players in
     * here.
     */
    private ArrayList<Pairing.PairingPlayer> mMissingPlayers;
    /**
     * One Pairing per slot, in first-seen cursor order. The adapter holds this same list instance,
     * and the save request sends it.
     */
    private ArrayList<Pairing> mPairings;

    /**
     * Slot index and position of the player whose button was tapped; every replace and swap method
     * writes to this place.
     */
    private int mSelectedSlotPos;
    private int mSelectedPartPos;
    private Pairing.PairingPlayer mSelectedPlayer;
    /**
     * Mode flags for the player-list dialog: the missing list, or the playing list used for a swap
     * or a blind.
     */
    private boolean mShowMissingPlayerList;

    private boolean mMakeBlind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_pairings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTripPlayers = new ArrayList<>();
        mMissingPlayers = new ArrayList<>();
        mPlayingPlayers = new ArrayList<>();
        mPairings = new ArrayList<>();

        // Defaults to 0 when the extra is absent.
        mRoundId = getIntent().getLongExtra(EXTRA_ROUND_ID, 0);
        ListView list = (ListView) findViewById(android.R.id.list);
        mModifiedWarning = (TextView) findViewById(R.id.pairings_modified_warning);
        mAdapter = new PairingAdapter(this);
        list.setAdapter(mAdapter);

        // Both loaders call refreshMissingPlayers. That method does nothing until the adapter
        // holds pairings, so whichever load finishes second produces the missing list.
        getSupportLoaderManager().initLoader(QUERY_TRIP_ATTENDANCES, null, this);
        getSupportLoaderManager().initLoader(QUERY_PAIRINGS, null, this);

        // Asks the service to fetch the round detail for the trip and round; the outcome comes
        // back through onServiceResult.
        Intent fetchSlots = new Intent(this, GeniusService.class);
        fetchSlots.setAction(GeniusService.ACTION_FETCH_ROUND_DETAIL);
        fetchSlots.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
        fetchSlots.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);

        startGeniusTask(fetchSlots);
        showModifiedWarning(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_pairings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.pairings_menu_save:
                // Prevents a second save request while one is still pending.
                if (!mIsSaving) {
                    Intent savePairings = new Intent(this, GeniusService.class);
                    savePairings.setAction(GeniusService.ACTION_UPDATE_PAIRINGS);
                    savePairings.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
                    savePairings.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);
                    // Sends the in-memory pairings, including unsaved swaps and replacements.
                    savePairings.putParcelableArrayListExtra(GeniusService.EXTRA_PAIRINGS_LIST, mPairings);
                    startGeniusTask(savePairings);
                    mIsSaving = true;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return  handled;
    }

    @Override
    public void onServiceResult(ServiceTask task, int resultCode, Bundle extras) {
        super.onServiceResult(task, resultCode, extras);

        // Only results that arrive while a save is pending are handled. Any status other than
        // success or failure leaves mIsSaving set.
        if (mIsSaving) {
            switch (resultCode) {
                case ServiceManager.STATUS_SUCCESS:
                    Toast.makeText(this, R.string.pairings_save_success, Toast.LENGTH_SHORT).show();
                    mIsSaving = false;
                    mModifiedWarning.setVisibility(View.GONE);
                    break;
                case ServiceManager.STATUS_FAILURE:
                    Toast.makeText(this, R.string.pairings_save_failure, Toast.LENGTH_SHORT).show();
                    mIsSaving = false;
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case QUERY_PAIRINGS:
                // Rows are ordered by slot_id, which fixes the order in which slots first appear
                // in mPairings and so the order of the list rows.
                loader = new CursorLoader(
                        this,
                        GeniusModel.Round.buildRoundPairingsUri(mRoundId),
                        PairingsQuery.PROJECTION,
                        null,
                        null,
                        "slot_id"
                );
                break;
            case QUERY_TRIP_ATTENDANCES:
                loader = new CursorLoader(
                        this,
                        GeniusModel.Trip.buildTripAttendancesUri(mTripId),
                        AttendancesQuery.PROJECTION,
                        null,
                        null,
                        GeniusModel.Attendance.DEFAULT_SORT
                );
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case QUERY_PAIRINGS:
                // On an empty cursor the previous pairings are kept as they are, but the missing
                // list is still refreshed and the warning is still hidden.
                if (data != null && data.moveToFirst()) {
                    getSupportActionBar().setTitle(data.getString(PairingsQuery.ROUND_NAME));
                    // The list is rebuilt in place. Any unsaved local edits are replaced by the
                    // cursor contents, which is why the warning is hidden below.
                    mPairings.clear();

                    int attendanceId;
                    int actAttendanceId;
                    int participationId;
                    int role;
                    String handle;
                    int position;
                    int slotId;
                    Date teeAt;

                    do {
                        attendanceId = data.getInt(PairingsQuery.ATTENDANCE_ID);
                        actAttendanceId = data.getInt(PairingsQuery.ACT_ATTENDANCE_ID);

                        participationId = data.getInt(PairingsQuery.PARTICIPATION_ID);
                        role = data.getInt(PairingsQuery.ROLE);
                        handle = data.getString(PairingsQuery.HANDLE);

                        Pairing.PairingPlayer player = new Pairing.PairingPlayer(attendanceId, role, handle, null);
                        player.actAttendanceId = actAttendanceId;
                        player.participationId = participationId;
                        position = data.getInt(PairingsQuery.POSITION);

                        slotId = data.getInt(PairingsQuery.SLOT_ID);
                        // tee_at is read as epoch milliseconds; a value of 0 makes the adapter
                        // show a group number instead of a time.
                        teeAt = new Date(data.getLong(PairingsQuery.TEE_AT));
                        // ArrayList.contains and indexOf use Pairing.equals, so each row that
                        // compares equal to an earlier pairing is merged into it and fills the
                        // position given in its row.
                        Pairing pairing = new Pairing(slotId, teeAt);
                        if (mPairings.contains(pairing)) {
                            mPairings.get(mPairings.indexOf(pairing)).setPlayer(position, player);
                        } else {
                            pairing.setPlayer(position, player);
                            mPairings.add(pairing);
                        }

                    } while (data.moveToNext());

                    // Recomputed from scratch after every load so that it matches the rebuilt
                    // pairings.
                    mPlayingPlayers.clear();
                    for (Pairing p : mPairings) {
                        for (Pairing.PairingPlayer pp : p.players) {
                            if (pp.role == GeniusModel.Participation.ROLE_NORMAL) {
                                mPlayingPlayers.add(pp);
                            }
                        }
                    }

                    mAdapter.setPairings(mPairings);
                }

                refreshMissingPlayers();
                showModifiedWarning(false);
                break;

            case QUERY_TRIP_ATTENDANCES:
                if (data != null && data.moveToFirst()) {
                    // The trip list is cleared only when the new cursor has rows; an empty cursor
                    // leaves the old attendees in place.
                    mTripPlayers.clear();
                    do {
                        int attendanceId = data.getInt(AttendancesQuery.ATTENDANCE_ID);
                        String handle = data.getString(AttendancesQuery.HANDLE);
                        Pairing.PairingPlayer ap = new Pairing.PairingPlayer(attendanceId,
                                GeniusModel.Participation.ROLE_NORMAL, handle, null);
                        // Setting actAttendanceId to the attendanceId lets refreshMissingPlayers
                        // compare trip players and pairing players on the same field.
                        ap.actAttendanceId = attendanceId;
                        mTripPlayers.add(ap);
                    } while (data.moveToNext());
                }

                refreshMissingPlayers();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter gets a fresh empty list, so it no longer shares mPairings; mPairings itself
        // is left unchanged.
        mAdapter.setPairings(new ArrayList<Pairing>());
    }

    /**
     * Rebuilds mMissingPlayers as the trip players whose actAttendanceId matches no playing
     * player. For example, trip act ids 5, 6 and 7 against playing ids 5 and 7 give a missing list
     * holding only 6.
     */
    public void refreshMissingPlayers() {
        // With no pairings shown yet, the missing list keeps its previous contents.
        if (mAdapter.getCount() != 0) {
            mMissingPlayers.clear();
            for (Pairing.PairingPlayer trip : mTripPlayers) {
                boolean add = true;
                for (Pairing.PairingPlayer playing : mPlayingPlayers) {
                    if (playing.actAttendanceId == trip.actAttendanceId) {
                        add = false;
                        break;
                    }
                }

                if (add) {
                    mMissingPlayers.add(trip);
                }
            }
        }
    }

    public void showModifiedWarning(boolean show) {
        mModifiedWarning.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the tapped slot and position and the player found there, then opens the options
     * dialog for that player.
     */
    public void setSelectedPlayer(int slotPos, int partPos) {
        if (!mIsSaving) {
            mSelectedSlotPos = slotPos;
            mSelectedPartPos = partPos;
            mSelectedPlayer = mPairings.get(slotPos).players.get(partPos);
            // Managed dialogs are cached after their first creation. Removing the dialog first
            // forces onCreateDialog to rebuild the option list for the new selection.
            removeDialog(DIALOG_PAIRING_OPTIONS);
            showDialog(DIALOG_PAIRING_OPTIONS);
        }
    }

    /**
     * Puts a missing attendee in the selected place. The newcomer takes over the selected player's
     * participationId and leaves the missing list, and the selected player's place is overwritten.
     */
    public void replacePlayerWithMissing(Pairing.PairingPlayer missing) {
        missing.participationId = mSelectedPlayer.participationId;
        mMissingPlayers.remove(missing);

        // Only a normal player returns to the missing list. Any blind playing for that player is
        // repointed to the newcomer, taking the newcomer's handle and attendanceId.
        if (mSelectedPlayer.role == GeniusModel.Participation.ROLE_NORMAL) {
            mMissingPlayers.add(mSelectedPlayer);

            Pairing.PairingPlayer blind = getBlindChild(mSelectedPlayer);
            if (blind != null) {
                blind.handle = getString(R.string.pairings_blind, missing.handle);
                blind.actAttendanceId = missing.attendanceId;
            }
        }

        mPlayingPlayers.remove(mSelectedPlayer);
        mPlayingPlayers.add(missing);

        updateSelectedPlayer(missing);
    }

    /**
     * Clears the selected place. The new empty player has attendanceId 0 and keeps the old
     * participationId, so the slot position keeps its participation record.
     */
    public void replacePlayerWithEmptySlot() {
        if (mSelectedPlayer.role == GeniusModel.Participation.ROLE_NORMAL) {
            mMissingPlayers.add(mSelectedPlayer);

            Pairing.PairingPlayer blind = getBlindChild(mSelectedPlayer);
            if (blind != null) {
                // A blind that played for the removed player becomes an empty slot as well, with
                // actAttendanceId 0.
                blind.role = GeniusModel.Participation.ROLE_EMPTY;
                blind.handle = getString(R.string.pairings_empty_slot);
                blind.actAttendanceId = 0;
            }
        }

        mPlayingPlayers.remove(mSelectedPlayer);
        Pairing.PairingPlayer empty = new Pairing.PairingPlayer(0, GeniusModel.Participation.ROLE_EMPTY,
                getString(R.string.pairings_empty_slot), null);
        empty.participationId = mSelectedPlayer.participationId;
        updateSelectedPlayer(empty);
    }

    /**
     * Fills the selected place with a blind that plays for actPlayer. Both its attendanceId and
     * actAttendanceId are actPlayer's attendanceId, and it keeps the selected player's
     * participationId. actPlayer stays in mPlayingPlayers.
     */
    public void replacePlayerWithBlind(Pairing.PairingPlayer actPlayer) {
        Pairing.PairingPlayer blind = new Pairing.PairingPlayer(actPlayer.attendanceId,
                GeniusModel.Participation.ROLE_BLIND, null, null);
        blind.handle = getString(R.string.pairings_blind, actPlayer.handle);
        blind.actAttendanceId = actPlayer.attendanceId;
        blind.participationId = mSelectedPlayer.participationId;

        // A displaced blind or empty slot is simply dropped; only a normal player becomes missing.
        if (mSelectedPlayer.role == GeniusModel.Participation.ROLE_NORMAL) {
            mMissingPlayers.add(mSelectedPlayer);
        }

        mPlayingPlayers.remove(mSelectedPlayer);
        updateSelectedPlayer(blind);
    }

    // Returns the first blind (role 1) that plays on behalf of the given player, or null.
    public Pairing.PairingPlayer getBlindChild(Pairing.PairingPlayer player) {
        for (Pairing p : mPairings) {
            for (Pairing.PairingPlayer pp : p.players) {
                // A blind is linked to its player by comparing the blind's actAttendanceId with
                // the player's attendanceId. replacePlayerWithBlind sets this link and
                // replacePlayerWithMissing repoints it.
                if (pp.role == GeniusModel.Participation.ROLE_BLIND && pp.actAttendanceId == player.attendanceId) {
                    return pp;
                }
            }
        }

        return null;
    }

    /**
     * Exchanges the selected player with swapPlayer, found by participationId. Participation ids
     * stay with their positions while the players move. For example, if the selected player has id
     * 11 at slot 0 position 1 and the target has id 23 at slot 2 position 3, afterwards the
     * selected player holds id 23 at slot 2 position 3 and the target holds id 11 at slot 0
     * position 1.
     */
    public void swapPlayer(Pairing.PairingPlayer swapPlayer) {
        for (int slot = 0; slot < mPairings.size(); slot++) {
            Pairing p = mPairings.get(slot);
            for (int part = 0; part < p.players.size(); part++) {
                Pairing.PairingPlayer pp = p.players.get(part);
                // The search must compare ids before they are exchanged. If nothing matches, the
                // pairings stay unchanged and no warning is shown.
                if (pp.participationId == swapPlayer.participationId) {
                    int tempPartId = mSelectedPlayer.participationId;
                    mSelectedPlayer.participationId = swapPlayer.participationId;
                    swapPlayer.participationId = tempPartId;

                    // The selected player moves into the target's place here; updateSelectedPlayer
                    // then puts the target into the selected place.
                    p.setPlayer(part, mSelectedPlayer);
                    updateSelectedPlayer(swapPlayer);
                    return;
                }
            }
        }
    }

    /**
     * Writes newPlayer into the remembered slot and position, then notifies the adapter, which
     * shares this list, and shows the unsaved warning.
     */
    public void updateSelectedPlayer(Pairing.PairingPlayer newPlayer) {
        mPairings.get(mSelectedSlotPos).setPlayer(mSelectedPartPos, newPlayer);
        mAdapter.setPairings(mPairings);
        showModifiedWarning(true);
    }

    /**
     * Stores the mode flags that onCreateDialog and the list click handler read, then rebuilds the
     * player-list dialog.
     */
    public void showPlayerListDialog(boolean missingPlayers, boolean makeBlind) {
        mShowMissingPlayerList = missingPlayers;
        mMakeBlind = makeBlind;
        removeDialog(DIALOG_PLAYER_LIST);
        showDialog(DIALOG_PLAYER_LIST);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d = null;
        switch (dialogId) {
            case DIALOG_PAIRING_OPTIONS:
                ArrayList<String> optionList = new ArrayList<>();

                // Swap and blind need at least one other playing player, and a blind is not
                // offered when the selected player already has one.
                if (mPlayingPlayers.size() > 1) {
                    optionList.add(getString(R.string.pairings_option_swap));

                    if (getBlindChild(mSelectedPlayer) == null) {
                        optionList.add(getString(R.string.pairings_option_blind));
                    }
                }

                if (!mMissingPlayers.isEmpty()) {
                    optionList.add(getString(R.string.pairings_option_missing));
                }

                if (mSelectedPlayer.role != GeniusModel.Participation.ROLE_EMPTY) {
                    optionList.add(getString(R.string.pairings_option_empty));
                }

                // The options present vary with the selection, so the click handler maps the
                // chosen text back to an action by comparing it with the string resources instead
                // of using the index.
                final String[] adjustedOptions = optionList.toArray(new String[optionList.size()]);
                d = new AlertDialog.Builder(this)
                        .setTitle(mSelectedPlayer.handle)
                        .setItems(adjustedOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String selectedOption = adjustedOptions[which];
                                if (getString(R.string.pairings_option_empty).equals(selectedOption)) {
                                    replacePlayerWithEmptySlot();
                                } else if (getString(R.string.pairings_option_swap).equals(selectedOption)) {
                                    showPlayerListDialog(false, false);
                                } else if (getString(R.string.pairings_option_blind).equals(selectedOption)) {
                                    showPlayerListDialog(false, true);
                                } else if (getString(R.string.pairings_option_missing).equals(selectedOption)) {
                                    showPlayerListDialog(true, false);
                                }
                            }
                        }).create();
                break;

            case DIALOG_PLAYER_LIST:
                ArrayList<String> players = new ArrayList<>();
                // Parallel to players, so the index clicked in the dialog picks the matching
                // PairingPlayer.
                final ArrayList<Pairing.PairingPlayer> pairings = new ArrayList<>();
                int title;

                if (mShowMissingPlayerList) {
                    title = R.string.pairings_prompt_select_missing;
                    // Sorts the shared list in place by the natural order of PairingPlayer.
                    Collections.sort(mMissingPlayers);
                    for (Pairing.PairingPlayer p : mMissingPlayers) {
                        players.add(p.handle);
                        pairings.add(p);
                    }
                } else {
                    title = R.string.pairings_prompt_select_player;
                    Collections.sort(mPlayingPlayers);
                    for (Pairing.PairingPlayer p : mPlayingPlayers) {
                        // The selected player is left out of their own target list, matched by
                        // attendanceId, and a blind is offered only for players without one.
                        if (p.attendanceId != mSelectedPlayer.attendanceId
                                && !(mMakeBlind && getBlindChild(p) != null)) {
                            players.add(p.handle);
                            pairings.add(p);
                        }
                    }
                }

                final String[] playerArray = players.toArray(new String[players.size()]);
                d = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setItems(playerArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The mode flags are read when the item is clicked, not when the
                            // dialog was built.
                            Pairing.PairingPlayer newPlayer = pairings.get(which);

                            if (mShowMissingPlayerList) {
                                replacePlayerWithMissing(newPlayer);
                            } else if (mMakeBlind) {
                                replacePlayerWithBlind(newPlayer);
                            } else {
                                swapPlayer(newPlayer);
                            }
                        }
                    }).create();
                break;

            default:
                d = super.onCreateDialog(dialogId);
                break;
        }

        return d;
    }

    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

    /**
     * Column indices follow the PROJECTION order; index 0, slot._id, is not read.
     */
    interface PairingsQuery {
        String[] PROJECTION = {
            "slot._id",
            "slot_id",
            "participation_id",
            "attendance_id",
            "tee_at",
            "role",
            "golfer_handle",
            "position",
            "act_attendance_id",
            "round_title"
        };

        int SLOT_ID = 1;
        int PARTICIPATION_ID = 2;
        int ATTENDANCE_ID = 3;
        int TEE_AT = 4;
        int ROLE = 5;
        int HANDLE = 6;
        int POSITION = 7;
        int ACT_ATTENDANCE_ID = 8;
        int ROUND_NAME = 9;
    }

    /**
     * Column indices follow the PROJECTION order.
     */
    interface AttendancesQuery {
        String[] PROJECTION = {
            "attendance_id",
            "handle"
        };

        int ATTENDANCE_ID = 0;
        int HANDLE = 1;
    }

    public static class PairingAdapter extends BaseAdapter {

        /**
         * One formatter shared by all adapters. It shows 12-hour time with a marker, so 14:05
         * displays as 02:05 PM.
         */
        private static SimpleDateFormat sTeeTimeFormat = new SimpleDateFormat("hh:mm a");
        private LayoutInflater mInflater;
        private PairingsActivity mActivity;
        private ArrayList<Pairing> mPairings;

        public PairingAdapter(PairingsActivity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
            mPairings = new ArrayList<>();
        }

        /**
         * Keeps the given list itself rather than a copy, so later changes to it appear after the
         * next notify.
         */
        public void setPairings(ArrayList<Pairing> pairings) {
            mPairings = pairings;
            this.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mPairings.size();
        }

        @Override
        public Object getItem(int position) {
            return mPairings.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;

            if (convertView == null) {
                // Each recycled row keeps its views in a ViewHolder stored as the row's tag, so
                // findViewById runs only once per row.
                row = mInflater.inflate(R.layout.item_pairing, null, false);
                holder = new ViewHolder();

                holder.teeAt = (TextView) row.findViewById(R.id.pairing_item_tee_at);
                holder.parts[0] = (Button) row.findViewById(R.id.pairing_item_btn_part0);
                holder.parts[1] = (Button) row.findViewById(R.id.pairing_item_btn_part1);
                holder.parts[2] = (Button) row.findViewById(R.id.pairing_item_btn_part2);
                holder.parts[3] = (Button) row.findViewById(R.id.pairing_item_btn_part3);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            Pairing p = mPairings.get(position);
            // A zero tee time shows a one-based group label instead, so position 2 shows group 3.
            if (p.teeAt.getTime() == 0) {
                holder.teeAt.setText(mActivity.getString(R.string.pairings_group, position + 1));
            } else {
                holder.teeAt.setText(sTeeTimeFormat.format(p.teeAt));
            }

            // Each button shows the player at the same position, so each pairing must hold at
            // least N_PLAYERS_PER_SLOT players.
            for (int i = 0; i < Pairing.N_PLAYERS_PER_SLOT; i++) {
                Button btn = holder.parts[i];
                Pairing.PairingPlayer player = p.players.get(i);
                btn.setText(player.handle);

                // A new listener is set on every bind because recycled rows change their slot
                // position.
                PlayerClickListener clickListener = new PlayerClickListener(mActivity, position, i);
                btn.setOnClickListener(clickListener);
            }

            return row;
        }

        class ViewHolder {
            TextView teeAt;
            Button[] parts = new Button[Pairing.N_PLAYERS_PER_SLOT];
        }
    }

    /**
     * Passes the slot and position of a tapped button to setSelectedPlayer.
     */
    public static class PlayerClickListener implements View.OnClickListener {
        private PairingsActivity mActivity;
        private int mPlayerPosition;
        private int mSlotPosition;

        public PlayerClickListener(PairingsActivity activity, int slotPos, int playerPos) {
            mActivity = activity;
            mSlotPosition = slotPos;
            mPlayerPosition = playerPos;
        }

        @Override
        public void onClick(View v) {
            mActivity.setSelectedPlayer(mSlotPosition, mPlayerPosition);
        }
    }

}
