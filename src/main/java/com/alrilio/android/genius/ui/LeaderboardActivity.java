/*
 * Shows a golf round's leaderboard: player names with position, holes played, score to par and
 * total, switchable between gross and net scores and between position and name order. On creation
 * the activity starts a CursorLoader on the round's leaderboard URI and asks GeniusService to
 * fetch the round's foursomes, and service status callbacks toggle the refresh spinner. When the
 * cursor arrives, each row's comma-separated per-hole scores, strokes and pars are totalled into a
 * LeaderboardEntry. Gross and net positions are computed by sorting, and the adapter re-sorts with
 * the selected comparator whenever the entries, score mode or sort option change.
 */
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

public class LeaderboardActivity extends GeniusActivity implements
		LoaderManager.LoaderCallbacks<Cursor> , ModeSelector.OnModeSelectedListener {
	
	private static final String SERVICE_CLIENT_TAG = "leaderboard";
	
	public static final String EXTRA_ROUND_ID = "com.alrilio.android.leaguegenius.extra.round_id";
	
	/**
	 * Passed to the adapter as the hole count and also checked directly in getView, so a player
	 * who has played 18 holes is shown as finished ("F").
	 */
	private static final int FINAL_HOLE = 18;

	/**
	 * Falls back to 0 when the launching intent carries no EXTRA_ROUND_ID; the same id feeds both
	 * the loader URI and the fetch request.
	 */
	private long mRoundId;
	
	private ModeSelector mSortSelector;
	private ModeSelector mScoreSelector;
	private TextView mScoreLabel;
	
	private LeaderboardAdapter mAdapter;

	/**
	 * Null until onCreateOptionsMenu runs, so showRefreshAction does nothing before the menu
	 * exists.
	 */
	private MenuItem mRefreshMenuItem;
	/**
	 * Inflated once with no parent and swapped in as the refresh item's action view while a fetch
	 * is in progress.
	 */
	private View mRefreshProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_leaderboard);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mRoundId = getIntent().getLongExtra(EXTRA_ROUND_ID, 0);
		
		mRefreshProgress = LayoutInflater.from(this).inflate(R.layout.action_refresh_progress, null);
		
		ListView listView = (ListView)findViewById(android.R.id.list);
		mAdapter = new LeaderboardAdapter(this);
		listView.setAdapter(mAdapter);
		
		// Both selectors start on the modes matching the adapter's defaults (position order, gross
		// scores), so the first render needs no onModeSelected call.
		mSortSelector = (ModeSelector)findViewById(R.id.leaderboard_selector_sort);
		mSortSelector.setDefaultAppearance(R.style.SelectorNormal, R.drawable.selector);
		mSortSelector.setSelectedAppearance(R.style.SelectorSelected, R.drawable.selector_down);
		mSortSelector.setSelectedMode(getString(R.string.leaderboard_sort_position));
		mSortSelector.setOnModeSelectedListener(this);
		
		mScoreSelector = (ModeSelector)findViewById(R.id.leaderboard_selector_score);
		mScoreSelector.setDefaultAppearance(R.style.SelectorNormal, R.drawable.selector);
		mScoreSelector.setSelectedAppearance(R.style.SelectorSelected, R.drawable.selector_down);
		mScoreSelector.setSelectedMode(getString(R.string.leaderboard_option_gross));
		mScoreSelector.setOnModeSelectedListener(this);
		
		mScoreLabel = (TextView)findViewById(R.id.leaderboard_header_score);
		
		// The loader id is not checked in onCreateLoader, so 0 is just the single loader this
		// activity uses.
		getSupportLoaderManager().initLoader(0, null, this);
		
		fetchLeaderboard();
		// If the menu has not been created yet this call is a no-op; the spinner is then driven by
		// later onServiceResult callbacks.
		showRefreshAction(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_leaderboard, menu);
		mRefreshMenuItem  = menu.findItem(R.id.leaderboard_menu_refresh);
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
	 * Passing true clears the action view so the plain refresh icon shows; passing false replaces
	 * it with the progress view.
	 */
	public void showRefreshAction(boolean animate) {
		if (mRefreshMenuItem != null) {
			if (animate) {
				mRefreshMenuItem.setActionView(null);
			} else {
				mRefreshMenuItem.setActionView(mRefreshProgress);
			}
		}
	}
	
	@Override
	public void onModeSelected(ModeSelector selector, int position,
			String mode) {
		// Modes are matched by comparing the selector's label with the string resources, so a sort
		// label that matches neither resource leaves the current order in place.
		if (selector == mSortSelector) {
			if (mode.equals(getString(R.string.leaderboard_sort_position))) {
				mAdapter.setSortOption(LeaderboardAdapter.SORT_BY_POSITION);
			} else if (mode.equals(getString(R.string.leaderboard_sort_name))) {
				mAdapter.setSortOption(LeaderboardAdapter.SORT_BY_NAME);
			}
		} else if (selector == mScoreSelector) {
			// Any score mode other than the gross label is treated as net, and the column header
			// is changed to match.
			boolean showGross = mode.equals(getString(R.string.leaderboard_option_gross));
			mAdapter.setShowGross(showGross);
			if (showGross) {
				mScoreLabel.setText(R.string.leaderboard_header_gross);
			} else {
				mScoreLabel.setText(R.string.leaderboard_header_net);
			}
		}
	}
	
	/**
	 * Only starts the fetch; the displayed data comes from the loader's cursor, not from the
	 * result bundle passed to onServiceResult.
	 */
	public void fetchLeaderboard() {
		Intent leaderboardService = new Intent(this, GeniusService.class);
		leaderboardService.setAction(GeniusService.ACTION_FETCH_ROUND_FOURSOMES);
		leaderboardService.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);
		startGeniusTask(leaderboardService);
	}
	
	@Override
	public void onServiceResult(ServiceTask task, int statusCode, Bundle results) {
		// Pending and running show the progress view; success and failure both restore the refresh
		// icon, and other status codes change nothing.
		switch (statusCode) {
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
				LeaderboardQuery.PROJECTION, 
				null, 
				null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor leaves the adapter's current entries untouched.
		if (cursor != null && cursor.moveToFirst()) {
			List<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
			do {
				LeaderboardEntry entry = new LeaderboardEntry();
				entry.playerName = cursor.getString(LeaderboardQuery.NAME);
				// Missing or empty columns unpack to empty arrays, which makes numberOfHoles 0 and
				// leaves the entry at thru 0 with all totals 0.
				int[] scores  = unpackIntegerHash(cursor.getString(LeaderboardQuery.SCORES), ",");
				int[] strokes = unpackIntegerHash(cursor.getString(LeaderboardQuery.STROKES), ",");
				int[] pars    = unpackIntegerHash(cursor.getString(LeaderboardQuery.PARS), ",");
				
				// Only holes present in all three lists are counted; extra values in a longer list
				// are ignored.
				int numberOfHoles = Math.min(scores.length, Math.min(strokes.length, pars.length));
				for (int i = 0; i < numberOfHoles; i++) {
					// For example scores "4,5,0", pars "4,4,3" and strokes "0,1,0" give thru 2,
					// gross toPar +1, net toPar 0, gross score 9 and net score 8; the zero third
					// score is skipped as unplayed.
					if (scores[i] > 0) {
						// only count played holes
						entry.thru += 1;
						entry.gross.toPar += scores[i] - pars[i];
						entry.net.toPar += scores[i] - pars[i] - strokes[i];
						entry.gross.score += scores[i];
						entry.net.score += scores[i] - strokes[i];
					}
				}
				
				entries.add(entry);
			} while (cursor.moveToNext());
			
			// Each call re-sorts the shared list in place and writes one set of positions (gross,
			// then net); the final order is set again by the adapter's own sort.
			calculatePositions(entries, true);
			calculatePositions(entries, false);
			
			mAdapter.setLeaderboardEntries(entries, FINAL_HOLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Do nothing
	}
	
	/**
	 * Positions follow sorted order, with equal toPar sharing the first index of the run: toPar
	 * values -2, -1, -1, 0 give 1, T2, T2, 4.
	 */
	public static void calculatePositions(List<LeaderboardEntry> entries, boolean showGross) {
		Collections.sort(entries, new LeaderboardEntry.ScoreComparator(showGross));
		// Starting value that no real toPar is expected to equal, so the first entry always opens
		// a new position.
		int curToPar = -9999;
		int lastPosition = 0;
		
		for (int i = 0; i < entries.size(); i++) {
			// Entries with thru 0 are sorted to the end by ScoreComparator, so giving each its own
			// position keeps them behind every player who has started.
			LeaderboardEntry.LeaderboardScore score = entries.get(i).getScore(showGross);
			// Players who have not started are sorted last and tie with no one.
			if (score.toPar != curToPar || entries.get(i).thru == 0) {
				// first player with this to par - position = current index + 1
				score.position = i + 1;
				curToPar = score.toPar;
				lastPosition = score.position;
			} else {
				// this entry is the same as the previous - tie with the last position
				score.tied = true;
				// The earlier entry of the run is marked as well, so both sides of a tie show the
				// "T" prefix.
				entries.get(i - 1).getScore(showGross).tied = true;
				score.position = lastPosition;
			}
		}
		
	}
	
	/**
	 * Tokens that fail to parse become 0, which the hole loop treats as unplayed; for example
	 * "4,x,5" gives [4, 0, 5]. String.split drops trailing empty tokens, so "4,5," gives two
	 * values.
	 */
	private static int[] unpackIntegerHash(String s, String delim) {
		int[] ints;
		
		if (TextUtils.isEmpty(s)) {
			ints = new int[0];
		} else {
			String[] tokens = s.split(delim);
			ints = new int[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				try {
					ints[i] = Integer.parseInt(tokens[i]);
				} catch (NumberFormatException e) {
					// assume that this was invalid
					ints[i] = 0;
				}
			}
		}
		return ints;
	}
	
	/**
	 * The index constants must match the order of PROJECTION, since onLoadFinished reads columns
	 * by position.
	 */
	interface LeaderboardQuery {
		int NAME = 0;
		int SCORES = 1;
		int STROKES = 2;
		int PARS = 3;
		
		String[] PROJECTION = {
				"player_name",
				"scores",
				"strokes",
				"pars"
			};

	}
	
	/**
	 * Holds one player's totals; gross and net each carry their own position and tie flag so
	 * switching modes needs no recomputation.
	 */
	public static class LeaderboardEntry {
		String playerName;
		boolean noCarded;
		/**
		 * Count of holes with a positive score; 0 means the player has not started.
		 */
		int thru;
		
		LeaderboardScore gross = new LeaderboardScore();
		LeaderboardScore net = new LeaderboardScore();
			
		public LeaderboardScore getScore(boolean gross) {
			if (gross) {
				return this.gross;
			} else {
				return this.net;
			}
		}
		
		public static class LeaderboardScore {
			int toPar;
			int score;
			
			int position;
			boolean tied;
		}
		
		/**
		 * Orders by the already computed position for the chosen mode, so calculatePositions must
		 * have run first; ties on position fall back to more holes played, then name.
		 */
		public static class PositionComparator implements Comparator<LeaderboardEntry> {
			private boolean mGross;
			
			public PositionComparator(boolean gross) {
				mGross = gross;
			}
			
			@Override
			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;

				if (mGross) {
					result = Integer.valueOf(lhs.gross.position).compareTo(rhs.gross.position);
				} else {
					result = Integer.valueOf(lhs.net.position).compareTo(rhs.net.position);
				}
				
				// if scores are the same, sort by *decreasing* thru
				if (result == 0) {
					result = Integer.valueOf(lhs.thru).compareTo(rhs.thru) * -1;
				}
				
				if (result == 0) {
					result = lhs.playerName.compareTo(rhs.playerName);
				}
				
				return result;
			}	
		}
		
		public static class ScoreComparator implements Comparator<LeaderboardEntry> {
			private boolean mGross;
			
			public ScoreComparator(boolean gross) {
				mGross = gross;
			}
			
			@Override
			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;

				// No-carded players come first in the checks, so they sort after everyone else,
				// followed by players who have not started.
				if (lhs.noCarded && !rhs.noCarded) {
					result = 1;
				} else if (rhs.noCarded && !lhs.noCarded) {
					result = -1;
				}
				
				if (result == 0) {
					if (lhs.thru == 0 && rhs.thru > 0) {
						result = 1;
					} else if (rhs.thru == 0 && lhs.thru > 0) {
						result = -1;
					}
				}
				
				if (result == 0) {
					if (mGross) {
						result = Integer.valueOf(lhs.gross.toPar).compareTo(rhs.gross.toPar);
					} else {
						result = Integer.valueOf(lhs.net.toPar).compareTo(rhs.net.toPar);
					}
				}
				
				// if scores are the same, sort by *decreasing* thru
				if (result == 0) {
					result = Integer.valueOf(lhs.thru).compareTo(rhs.thru) * -1;
				}
				
				if (result == 0) {
					result = lhs.playerName.compareTo(rhs.playerName);
				}
				
				return result;
			}	
		}
		
		/**
		 * Keeps no-carded and not-started players at the bottom even when sorting by name, and
		 * compares names only within each group.
		 */
		public static class NameComparator implements Comparator<LeaderboardEntry> {

			@Override
			public int compare(LeaderboardEntry lhs, LeaderboardEntry rhs) {
				int result = 0;

				if (lhs.noCarded && !rhs.noCarded) {
					result = 1;
				} else if (rhs.noCarded && !lhs.noCarded) {
					result = -1;
				}
				
				if (result == 0) {
					if (lhs.thru == 0 && rhs.thru > 0) {
						result = 1;
					} else if (rhs.thru == 0 && lhs.thru > 0) {
						result = -1;
					}
				}
				
				if (result == 0) {
					result = lhs.playerName.compareTo(rhs.playerName);
				}
				
				return result;
			}	
		}
	}
	
	/**
	 * Keeps the entry list, hole count and display options; each setter re-sorts and notifies the
	 * list so the rows redraw in the new order.
	 */
	public static class LeaderboardAdapter extends BaseAdapter {
		
		public static final int SORT_BY_POSITION = 1;
		public static final int SORT_BY_NAME = 2;
		
		private LayoutInflater mInflater;
	    private List<LeaderboardEntry> mEntries;
	    private int mNumberOfHoles;
	    
	    private int mSortOption;
	    private boolean mShowGross;
	    
	    private int mColorBlue;
	    
	    public LeaderboardAdapter(Context context) {
	    	super();
	    	mInflater = LayoutInflater.from(context);
	    	mColorBlue = context.getResources().getColor(R.color.scorecard_blue);
	    	mSortOption = SORT_BY_POSITION; // default sort by position
	    	mShowGross = true;
	    	// Starts with an empty list so getCount and getItem are usable before the loader
	    	// delivers data.
	    	setLeaderboardEntries(null, 0);
	    }
	    
	    public void setLeaderboardEntries(List<LeaderboardEntry> entries, int numberOfHoles) {
	    	mNumberOfHoles = numberOfHoles;
	    	// A null list is replaced with an empty one; a non-null list is kept and sorted in
	    	// place, so the caller's list is reordered too.
	    	mEntries = (entries != null) ? entries : new ArrayList<LeaderboardEntry>(0);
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
	     * Sort option values other than the two constants leave the current order unchanged.
	     */
	    private void sortEntries() {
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
			
			final View view;
			final ViewHolder views;
			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused row fetches them back.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.item_leaderboard, null, false);
				views = new ViewHolder();
				views.position = (TextView)view.findViewById(R.id.leaderboard_item_position);
				views.name = (TextView)view.findViewById(R.id.leaderboard_item_name);
				views.thru = (TextView)view.findViewById(R.id.leaderboard_item_thru);
				views.toPar = (TextView)view.findViewById(R.id.leaderboard_item_to_par);
				views.score = (TextView)view.findViewById(R.id.leaderboard_item_score);
				view.setTag(views);
			} else {
				view = convertView;
				views = (ViewHolder)view.getTag();
			}
			
			LeaderboardEntry entry = mEntries.get(position);
			LeaderboardEntry.LeaderboardScore score = entry.getScore(mShowGross);
			
			// No-carded players show "NC", not started players show blanks, and others show
			// position with a "T" prefix on ties and toPar as "E", "+n" or "-n".
			if (entry.noCarded) {
				views.position.setText("-");
				views.toPar.setText("NC");
			} else {
				if (entry.thru == 0) {
					views.position.setText("-");
					views.toPar.setText("");
				} else {
					String pos = Integer.toString(score.position);
					if (score.tied) {
						pos = "T" + pos;
					}
					views.position.setText(pos);
					
					String toPar;
					if (score.toPar == 0) {
						toPar = "E";
					} else {
						toPar = Integer.toString(score.toPar);
						if (score.toPar > 0) {
							toPar = "+" + toPar;
						}
					}
					views.toPar.setText(toPar);
				}
			}
			views.name.setText(entry.playerName);
			
			// Finished players show "F" and their total score; players in progress show holes
			// played with the score column cleared.
			if (entry.thru == mNumberOfHoles || entry.thru == FINAL_HOLE) {
				views.thru.setText("F");
				if (!entry.noCarded) {
					views.score.setText(Integer.toString(score.score));
				}
			} else if (entry.thru == 0) {
				views.thru.setText("-");
				views.score.setText("");
			} else {
				views.thru.setText(Integer.toString(entry.thru));
				views.score.setText("");
			}
			
			// Even rows are white and odd rows use the scorecard blue, so the stripes follow the
			// current sorted order.
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(mColorBlue);
			}
				
			// Clears any click listener so rows do nothing when tapped.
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

}
