package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;
import com.alrilio.android.genius.ui.view.ModeSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Leaderboard page which reads the round data from the persistent data layer.
 * 
 * TODO: Should a particular foursome's scorecard stats be highlighted?
 */
public class OldLeaderboardActivity extends GeniusActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, ModeSelector.OnModeSelectedListener {

	/**
	 * The parent round ID for which we are requesting team scores. This value
	 * must be provided, or else no scores will be displayed.
	 */
	public static final String EXTRA_ROUND_ID =
			"com.alrilio.android.genius.extra.round_id";
	
	/**
	 * Unique tag for the Genius Service client
	 */
	private static final String SERVICE_CLIENT_TAG = "leaderboard";
	
	/** TODO: Actual course may be 9 or 18 holes; don't hardcode this value */
	private static final int FINAL_HOLE = 18;

	/**
	 * Stays 0 when EXTRA_ROUND_ID is missing; that id is still used for both the fetch and the
	 * loader URI.
	 */
	private long mRoundId;
	
	/** Let's just implement the very basic refresh functionality at this time */
	private MenuItem mRefreshMenuItem;
	
	/** Actionbar progress spinner icon which shows while the service task is running */
	private View mRefreshProgress;
	
	private LeaderboardAdapter mAdapter;
	
	/** Selector for 'Position' or 'Last Name' sorting */
	private ModeSelector mSortSelector;
	
	/** Selector for 'Gross' or 'Net' score option */
	private ModeSelector mScoreSelector;
	
	/** Header label of the score column; shows Gross or Net */
	private TextView mScoreLabel;
	
	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		setContentView(R.layout.page_leaderboard);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRoundId = getIntent().getLongExtra(EXTRA_ROUND_ID, 0);
		
		// Inflated with no parent because it only becomes the refresh item's action view.
		mRefreshProgress = LayoutInflater.from(this).inflate(
				R.layout.action_refresh_progress, null);
		
		ListView list = (ListView) findViewById(android.R.id.list);
		mAdapter = new LeaderboardAdapter(this);
		list.setAdapter(mAdapter);
		
		mSortSelector = (ModeSelector) findViewById(R.id.leaderboard_selector_sort);
		mSortSelector.setDefaultAppearance(R.style.SelectorNormal, R.drawable.selector);
		mSortSelector.setSelectedAppearance(R.style.SelectorSelected, R.drawable.selector_down);
		mSortSelector.setSelectedMode(getString(R.string.leaderboard_sort_position));
		mSortSelector.setOnModeSelectedListener(this);
		
		mScoreSelector = (ModeSelector) findViewById(R.id.leaderboard_selector_score);
		mScoreSelector.setDefaultAppearance(R.style.SelectorNormal, R.drawable.selector);
		mScoreSelector.setSelectedAppearance(R.style.SelectorSelected, R.drawable.selector_down);
		mScoreSelector.setSelectedMode(getString(R.string.leaderboard_option_gross));
		mScoreSelector.setOnModeSelectedListener(this);
		
		mScoreLabel = (TextView) findViewById(R.id.leaderboard_header_score);
		
		getSupportLoaderManager().initLoader(0, null, this);
		
		// Immediately start posting requests to generate the leaderboard
		fetchLeaderboard();
		
		// No effect here, because the options menu does not exist yet and mRefreshMenuItem is
		// still null.
		showRefreshAction(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_leaderboard, menu);
		
		mRefreshMenuItem = menu.findItem(R.id.leaderboard_menu_refresh);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.leaderboard_menu_refresh:
			fetchLeaderboard();
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	/**
	 * Refresh the icon in the actionbar to either be a spinner or task complete
	 */
	public void showRefreshAction(boolean show) {
		// "show" means show the refresh button. false swaps in the spinner. The null check covers
		// calls made before onCreateOptionsMenu has run.
		if (mRefreshMenuItem != null) {
			if (show) {
				mRefreshMenuItem.setActionView(null);
			} else {
				mRefreshMenuItem.setActionView(mRefreshProgress);
			}
		}
	}

	/**
	 * Changing the sort or score option only re-sorts the adapter; it does not
	 * restart the loader or fetch the leaderboard again.
	 */
	public void onModeSelected(ModeSelector selector, int position, String mode) {
		if (selector == mSortSelector) {
			// An unrecognised sort mode leaves the current order unchanged.
			if (mode.equals(getString(R.string.leaderboard_sort_position))) {
				mAdapter.setSortOption(LeaderboardAdapter.SORT_BY_POSITION);
			} else if (mode.equals(getString(R.string.leaderboard_sort_name))) {
				mAdapter.setSortOption(LeaderboardAdapter.SORT_BY_NAME);
			}
		} else if (selector == mScoreSelector) {
			// Any mode other than the Gross string is treated as Net.
			boolean showGross = mode.equals(getString(R.string.leaderboard_option_gross));
			
			mAdapter.setShowGross(showGross);
			
			if (showGross) {
				mScoreLabel.setText(R.string.leaderboard_header_gross);
			} else {
				mScoreLabel.setText(R.string.leaderboard_header_net);
			}
		}
	}

	public void fetchLeaderboard() {
		Intent i = new Intent(this, GeniusService.class);
		i.setAction(GeniusService.ACTION_FETCH_ROUND_FOURSOMES);
		i.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);
		// Started without a token; onServiceResult here only looks at the status.
		startGeniusTask(i);
	}
	
	@Override
	public void onServiceResult(ServiceTask task, int status, Bundle resultData) {
		switch (status) {
		// Scheduled and running show the spinner; finished and error both restore the button.
		case ServiceManager.STATUS_PENDING:
		case ServiceManager.STATUS_RUNNING:
			showRefreshAction(false);
			break;
		case ServiceManager.STATUS_SUCCESS:
			showRefreshAction(true);
			break;
		case ServiceManager.STATUS_FAILURE:
			showRefreshAction(true);
			break;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this,
				GeniusModel.Round.buildRoundLeaderboardUri(mRoundId),
				LeaderboardQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty or null cursor returns early, so the adapter keeps whatever entries it showed
		// before.
		if (data == null || !data.moveToFirst()) {
			// No data has been imported yet
			return;
		}
		
		List<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
		do {
			LeaderboardEntry entry = new LeaderboardEntry();
			entry.playerName = data.getString(LeaderboardQuery.NAME);
			
			// Each column is a comma list with one value per hole, aligned by index. strokes and
			// pars must have at least as many values as scores, because the loop indexes them by
			// the scores length.
			int[] scores = unpackIntegerHash(data.getString(LeaderboardQuery.SCORES), ",");
			int[] strokes = unpackIntegerHash(data.getString(LeaderboardQuery.STROKES), ",");
			int[] pars = unpackIntegerHash(data.getString(LeaderboardQuery.PARS), ",");
			
			// Fill up score totals; a score of 0 means that the hole has not been
			// reported yet, so it is left out of the totals.
			for (int i = 0; i < scores.length; i++) {
				// Example: scores 4,5,0, pars 4,4,3, strokes 0,1,1. The third hole is skipped.
				// That gives thru 2, gross toPar 1, net toPar 0, gross score 9, net score 8.
				if (scores[i] > 0) {
					entry.thru++;
					entry.gross.toPar += (scores[i] - pars[i]);
					entry.net.toPar += (scores[i] - pars[i] - strokes[i]);
					entry.gross.score += scores[i];
					entry.net.score += (scores[i] - strokes[i]);
				}
			}
			
			entries.add(entry);
		} while (data.moveToNext());
		
		// It may be more efficient to build these sets (and all formatting related
		// to this table) in a Loader in the background.
		
		calculatePositions(entries, true);
		// Each pass sorts the shared list in place and only sets its own position and tied fields.
		// Running both lets the adapter switch between gross and net without recomputing. The
		// adapter re-sorts afterwards, so the net-ordered result of this pass is not what is
		// displayed.
		calculatePositions(entries, false);
		
		// TODO: Don't hardcode hole length
		mAdapter.setLeaderboardEntries(entries, FINAL_HOLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	/**
	 * Holds separate gross and net results so each view keeps its own position and tie flag.
	 */
	public static class LeaderboardEntry {
		String playerName;
		int thru;
		LeaderboardScore gross = new LeaderboardScore();
		LeaderboardScore net = new LeaderboardScore();

		public static class LeaderboardScore {
			int position;
			int score;
			int toPar;
			boolean tied;
		}
		
		public LeaderboardScore getScore(boolean useGross) {
			return (useGross ? gross : net);
		}
		
		/**
		 * Compare and order players on the Leaderboard screen, with the below rules:
		 * 1) If one player has not started the round, place them after the players
		 *    who have
		 * 2) Compare the toPar values of the other scores
		 * 3) Barring that, compare the hole progress.  Players further along in
		 *    the round should be higher up in the Leaderboard
		 * 4) Barring that, compare the player names in alphabetical order.
		 */
		public static class ScoreComparator implements Comparator<LeaderboardEntry> {
			private boolean mGross;
			
			public ScoreComparator(boolean gross) {
				mGross = gross;
			}
			
			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;
				
				// 1) Players that have not started the round should always be at the bottom
				if (lhs.thru == 0 && rhs.thru > 0) {
					result = 1;
				} else if (rhs.thru == 0 && lhs.thru > 0) {
					result = -1;
				}
				
				// 2) Order by 'to Par' score
				if (result == 0) {
					if (mGross) {
						result = ((Integer) lhs.gross.toPar).compareTo(rhs.gross.toPar);
					} else {
						result = ((Integer) lhs.net.toPar).compareTo(rhs.net.toPar);
					}
				}
				
				// 3) Order by thru progress
				if (result == 0) {
					// Negated so the player who has played more holes ranks first.
					result = ((Integer) lhs.thru).compareTo(rhs.thru) * -1;
				}
				
				// 4) Order by name
				if (result == 0) {
					// Plain String.compareTo, which is case-sensitive. A null playerName would
					// throw here.
					result = lhs.playerName.compareTo(rhs.playerName);
				}

				return result;
			}
		}
		
		/**
		 * Orders entries by their calculated position. Tied entries share a position,
		 * so they are further ordered by hole progress and then by name.
		 */
		public static class PositionComparator implements Comparator<LeaderboardEntry> {
			private boolean mGross;

			public PositionComparator(boolean gross) {
				mGross = gross;
			}

			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;

				if (mGross) {
					// The positions must already be set by calculatePositions, or every entry
					// compares as 0.
					result = ((Integer) lhs.gross.position).compareTo(rhs.gross.position);
				} else {
					result = ((Integer) lhs.net.position).compareTo(rhs.net.position);
				}
				
				// Order by thru progress
				if (result == 0) {
					result = ((Integer) lhs.thru).compareTo(rhs.thru) * -1;
				}

				// Order by name
				if (result == 0) {
					result = lhs.playerName.compareTo(rhs.playerName);
				}

				return result;
			}
		}
		
		public static class NameComparator implements Comparator<LeaderboardEntry> {
			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;

				// Players that have not started the round go to the bottom
				if (lhs.thru == 0 && rhs.thru > 0) {
					result = 1;
				} else if (rhs.thru == 0 && lhs.thru > 0) {
					result = -1;
				}
				
				// Order by name
				if (result == 0) {
					result = lhs.playerName.compareTo(rhs.playerName);
				}

				return result;
			}
		}
	}

	/**
	 * Only sort by the primary field, and any tied entries should have their tied flags set.
	 * The adapter can print out a 'T' or whatever they want.
	 */
	public static void calculatePositions(List<LeaderboardEntry> entries, boolean gross) {
		// Order by 'to par' scores
		Collections.sort(entries, new LeaderboardEntry.ScoreComparator(gross));
		
		// Sentinel that no real toPar is expected to equal, so the first entry always gets
		// position 1.
		int lastToPar = -9999;
		int lastPos = 0;
		
		// Example: toPar -2, -1, -1, +3 gives positions 1, T2, T2, 4. The position after a tie
		// skips ahead to its index + 1. Players who have not started are sorted last and tie with
		// no one.
		for (int i = 0; i < entries.size(); i++) {
			LeaderboardEntry.LeaderboardScore score = entries.get(i).getScore(gross);
			
			if (score.toPar != lastToPar || entries.get(i).thru == 0) {
				score.position = i + 1;
				lastToPar = score.toPar;
				lastPos = score.position;
			} else {
				// If their score is the same as the last guy, they are tied
				score.tied = true;
				
				// Set the previous entry to tied as well
				entries.get(i - 1).getScore(gross).tied = true;
				
				// Set this score to the same position as the last one
				score.position = lastPos;
			}
		}
	}

	/**
	 * Null or empty input gives an empty array. delim is a regex for String.split, and trailing
	 * empty pieces are dropped. A piece that does not parse stays 0, which the totals loop treats
	 * as an unreported hole; for example, "4,,5" gives 4,0,5.
	 */
	private static int[] unpackIntegerHash(String hash, String delim) {
		int[] result;
		
		if (TextUtils.isEmpty(hash)) {
			result = new int[0];
		} else {
			String[] split = hash.split(delim);
			result = new int[split.length];
			
			for (int i = 0; i < split.length; i++) {
				try {
					result[i] = Integer.parseInt(split[i]);
				} catch (NumberFormatException e) {
					// TODO: Should we throw the exception or just default the value to 0?
				}
			}
		}

		return result;
	}

	public static class LeaderboardAdapter extends BaseAdapter {
		
		/** Sort by player position */
		public static final int SORT_BY_POSITION = 1;
		
		/** Sort by last name */
		public static final int SORT_BY_NAME = 2;
		
		/** The baseline number of holes to compare with the 'thru' value */
		private int mNumberOfHoles;
		
		/** Display the scores as Gross if true, or Net if false */
		private boolean mShowGross;
		
		private int mSortOption;
		private List<LeaderboardEntry> mEntries;
		private LayoutInflater mInflater;
		
		private int mColorBlue;
		
		public LeaderboardAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			mColorBlue = context.getResources().getColor(R.color.scorecard_blue);
			
			// Initial preference is 'sort by position' and 'score is Gross'
			mSortOption = SORT_BY_POSITION;
			mShowGross = true;
			
			// Start with a blank array
			setLeaderboardEntries(null, 0);
		}
		
		/**
		 * Keeps a reference to the caller's list and sorts it in place rather than copying it.
		 */
		public void setLeaderboardEntries(List<LeaderboardEntry> entries, int numberOfHoles) {
			mNumberOfHoles = numberOfHoles;
			// A null list becomes an empty one so getCount and getItem always have a list to read.
			mEntries = (entries == null ? new ArrayList<LeaderboardEntry>(0) : entries);
			sortEntries();
			notifyDataSetChanged();
		}
		
		public void setShowGross(boolean showGross) {
			mShowGross = showGross;
			sortEntries();
			notifyDataSetChanged();
		}
		
		public void setSortOption(int sortOption) {
			mSortOption = sortOption;
			sortEntries();
			notifyDataSetChanged();
		}
		
		/**
		 * Order the entries array as dictated by {@link #mSortOption}
		 */
		private void sortEntries() {
			// Values other than the two constants leave the list in its current order.
			switch (mSortOption) {
			case SORT_BY_POSITION:
				Collections.sort(mEntries, new LeaderboardEntry.PositionComparator(mShowGross));
				break;
			case SORT_BY_NAME:
				Collections.sort(mEntries, new LeaderboardEntry.NameComparator());
				break;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
	
			if (view == null) {
				view = mInflater.inflate(R.layout.item_leaderboard, null, false);
				
				holder = new ViewHolder();
				holder.position = (TextView) view.findViewById(R.id.leaderboard_item_position);
				holder.name = (TextView) view.findViewById(R.id.leaderboard_item_name);
				holder.thru = (TextView) view.findViewById(R.id.leaderboard_item_thru);
				holder.toPar = (TextView) view.findViewById(R.id.leaderboard_item_to_par);
				holder.score = (TextView) view.findViewById(R.id.leaderboard_item_score);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			LeaderboardEntry entry = mEntries.get(position);
			LeaderboardEntry.LeaderboardScore score = entry.getScore(mShowGross);
			
			// An unstarted player shows "-" instead of a position. This is because their position
			// comes only from the default toPar of 0.
			if (entry.thru == 0) {
				// They haven't started the round yet
				holder.position.setText("-");
				holder.toPar.setText("");
			} else {
				String posStr = Integer.toString(score.position);
				if (score.tied) {
					posStr = "T" + posStr;
				}
				holder.position.setText(posStr);
				
				String toParStr;
				// Example outputs: 0 becomes "E", 3 becomes "+3", and -2 becomes "-2", where the
				// minus sign comes from the int itself.
				if (score.toPar == 0) {
					toParStr = "E";
				} else {
					if (score.toPar > 0) {
						toParStr = "+";
					} else {
						toParStr = "";
					}
					toParStr += score.toPar;
				}
				holder.toPar.setText(toParStr);
			}
			
			holder.name.setText(entry.playerName);

			// The total is shown only once the round is complete; in-progress rows show the hole
			// count and no score.
			if ((entry.thru == mNumberOfHoles) || (entry.thru == FINAL_HOLE)) {
				holder.thru.setText("F");
				holder.score.setText(Integer.toString(score.score));
			} else if (entry.thru == 0) {
				holder.thru.setText("-");
				holder.score.setText("");
			} else {
				holder.thru.setText(Integer.toString(entry.thru));
				holder.score.setText("");
			}

			// Colours alternate on every bind because convertView may carry the colour of another
			// row.
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(mColorBlue);
			}
			
			// Rows don't handle clicks themselves
			view.setOnClickListener(null);
			
			return view;
		}
	
		public static class ViewHolder {
			TextView position;
			TextView name;
			TextView thru;
			TextView toPar;
			TextView score;
		}
	}
	
	/**
	 * Indexes are positions in PROJECTION and must change together with it.
	 */
	interface LeaderboardQuery {
		String[] PROJECTION = {
			"player_name",
			"scores",
			"strokes",
			"pars" };
		
		int NAME = 0;
		int SCORES = 1;
		int STROKES = 2;
		int PARS = 3;
	}
	
}
