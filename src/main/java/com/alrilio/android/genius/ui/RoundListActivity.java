/*
 * Lists the rounds of the current trip and opens one when it is tapped. onCreate sets up the list,
 * starts a cursor loader on the trip's rounds and asks GeniusService to fetch them. The list
 * therefore shows the stored rows and changes when the loader delivers a new cursor. Intent extras
 * decide whether a chosen round opens its leaderboard, its pairings or, by default, its scorecard.
 * Once the first service task has finished, a trip with exactly one round skips the list and opens
 * that round directly.
 */
package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;

public class RoundListActivity extends GeniusActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final String SERVICE_CLIENT_TAG = "round_list";

	public static final String EXTRA_FORWARD_TO_LEADERBOARD = "com.alrilio.android.genius.extra.forward_to_leaderboard";
	public static final String EXTRA_FORWARD_TO_PAIRINGS = "com.alrilio.android.genius.extra.forward_to_pairings";

	private RoundAdapter mAdapter;
	private TextView mEmpty;
	/**
	 * If both forward flags are set, the leaderboard wins, because launchRound checks it first.
	 */
	private boolean mForwardToLeaderboard;
	private boolean mForwardToPairings;

	/**
	 * Each index is a position in PROJECTION. Index 0 is _ID, which the adapter never reads.
	 */
	interface RoundQuery {
		String[] PROJECTION = { BaseColumns._ID, "round_id", "round_title",
				"round_subtitle" };

		int ROUND_ID = 1;
		int NAME = 2;
		int PRETTY_DATE = 3;
	}

	public static class RoundAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public static class ViewHolder {
			TextView title;
			TextView subtitle;
		}

		public RoundAdapter(Context context, Cursor c) {
			super(context, c, false);

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			// Reports the round_id column instead of the row's _ID, so onItemClick receives the
			// round id directly. With no cursor it falls back to the position.
			long roundId = position;
			Cursor cursor = getCursor();
			if (cursor != null) {
				// This moves the adapter's shared cursor, so code that reads the cursor afterwards
				// cannot assume its earlier position.
				cursor.moveToPosition(position);
				roundId = cursor.getLong(RoundQuery.ROUND_ID);
			}
			return roundId;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newView attaches the holder, so every view that reaches this method already has one.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.title.setText(cursor.getString(RoundQuery.NAME));
			holder.subtitle.setText(cursor.getString(RoundQuery.PRETTY_DATE));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The view is inflated with no parent, so the root layout params from item_round are
			// not applied.
			View view = mInflater.inflate(R.layout.item_round, null, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view
					.findViewById(R.id.round_item_title);
			viewHolder.subtitle = (TextView) view
					.findViewById(R.id.round_item_subtitle);
			view.setTag(viewHolder);
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mForwardToLeaderboard = getIntent()
				.getBooleanExtra(EXTRA_FORWARD_TO_LEADERBOARD, false);
		mForwardToPairings = getIntent().getBooleanExtra(
				EXTRA_FORWARD_TO_PAIRINGS, false);

		mEmpty = (TextView) findViewById(android.R.id.empty);
		mEmpty.setText(R.string.rounds_empty);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);

		// The adapter starts with no cursor; onLoadFinished hands it one.
		mAdapter = new RoundAdapter(this, null);
		list.setAdapter(mAdapter);

		// This is the only loader here, and onCreateLoader ignores the id.
		getSupportLoaderManager().initLoader(0, null, this);

		Intent fetchRounds = new Intent(this, GeniusService.class);
		fetchRounds.setAction(GeniusService.ACTION_FETCH_TRIP_ROUNDS);
		// mTripId is inherited. It names the trip whose rounds are both fetched here and loaded by
		// onCreateLoader.
		fetchRounds.putExtra(GeniusService.EXTRA_TRIP_ID, mTripId);
		startGeniusTask(fetchRounds);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns by finishing this activity rather than starting a parent activity.
		boolean success = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id is the round_id supplied by RoundAdapter.getItemId, not the row's _ID.
		launchRound(id);
	}

	public void launchRound(long roundId) {
		if (mForwardToLeaderboard) {
			Intent leaderboard = new Intent(RoundListActivity.this,
					LeaderboardActivity.class);
			leaderboard.putExtra(LeaderboardActivity.EXTRA_ROUND_ID, roundId);
			startGeniusActivity(leaderboard);
		} else if (mForwardToPairings) {
			Intent pairings = new Intent(RoundListActivity.this, PairingsActivity.class);
			pairings.putExtra(PairingsActivity.EXTRA_ROUND_ID, roundId);
			startGeniusActivity(pairings);
		} else {
			Intent scorecard = new Intent(RoundListActivity.this,
					ScorecardActivity.class);
			scorecard.putExtra(ScorecardActivity.EXTRA_ROUND_ID, roundId);
			startGeniusActivity(scorecard);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are sorted by _ID. The projection's column order must stay in step with the
		// RoundQuery indexes.
		Loader<Cursor> loader = new CursorLoader(RoundListActivity.this,
				GeniusModel.Trip.buildTripRoundsUri(mTripId),
				RoundQuery.PROJECTION, null, null, BaseColumns._ID);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Auto-forward waits for mFinishedFirstTask, so a single stored round seen before the
		// fetch has finished does not trigger it. Example: a count of 1 opens that round and
		// finishes, so Back skips this list; a count of 0 or 3 shows the list.
		if (mFinishedFirstTask && data != null && data.getCount() == 1
				&& data.moveToFirst()) {
			long roundId = data.getLong(RoundQuery.ROUND_ID);
			launchRound(roundId);
			finish();
		} else {
			mAdapter.changeCursor(data);
			// The empty text appears only when the first task has finished and no row exists.
			// Until then it stays hidden, even with no rows.
			if (mFinishedFirstTask && (data == null || !data.moveToFirst())) {
				mEmpty.setVisibility(View.VISIBLE);
			} else {
				mEmpty.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor, since that cursor is no longer valid.
		mAdapter.changeCursor(null);
	}
}
