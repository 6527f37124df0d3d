/*
 * Shows one round's scorecard, one foursome at a time, chosen from an action-bar drop-down.
 * onCreate asks GeniusService to fetch the round's foursomes, and onResume starts a cursor loader
 * over the round's scorecard rows, sorted by foursome and player position. ScorecardAdapter groups
 * those rows into Foursome objects with parsed tee and score lists. onLoadFinished rebuilds the
 * drop-down labels, and loadFoursome puts the selected foursome's table into the frame.
 * mCurrentFoursomeId remembers the selection across reloads and is passed to the edit-score
 * screen.
 */
package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.provider.GeniusModel;
import com.alrilio.android.genius.provider.GeniusModel.Foursome;
import com.alrilio.android.genius.provider.GeniusModel.Player;
import com.alrilio.android.genius.service.GeniusService;

import java.util.ArrayList;
import java.util.List;

public class ScorecardActivity extends GeniusActivity implements LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {
	private static final String SERVICE_CLIENT_TAG = "scorecard";

	public static final String EXTRA_ROUND_ID = "com.alrilio.android.genius.extra.round_id";
	
	/**
	 * Defaults to 0 when the intent carries no round id.
	 */
	private long mRoundId;
	private ScorecardAdapter mAdapter;
	private ArrayAdapter<String> mFoursomeAdapter;
	private View mEmpty;
	private FrameLayout mScorecardFrame;
	/**
	 * Stays 0 until a foursome is loaded. onLoadFinished uses it to keep the same foursome
	 * selected after a reload.
	 */
	private long mCurrentFoursomeId;
	
	/**
	 * Each index is the position of its column in PROJECTION, so change the two together.
	 */
	interface ScoreQuery {
		String[] PROJECTION = {
				"foursome_id",
				"can_edit",
				"position",
				"scores",
				"player_name",
				"course_handicap",
				"tee_name",
				"tee_yardages",
				"tee_pars",
				"tee_handicaps",
		};
		
		int FOURSOME_ID = 0;
		int CAN_EDIT = 1;
		int PLAYER_POSITION = 2;
		int PLAYER_SCORES = 3;
		int PLAYER_NAME = 4;
		int PLAYER_COURSE_HANDICAP = 5;
		int TEE_NAME = 6;
		int YARDAGES = 7;
		int PARS = 8;
		int HANDICAPS = 9;
	}
	
	/**
	 * The activity uses this adapter without a list view. It calls getView itself for the one
	 * foursome on screen and reads mFoursomes directly.
	 */
	public static class ScorecardAdapter extends BaseAdapter {
		public static final int ROW_PADDING_VERTICAL_DIP = 3;
		public static final int ROW_PADDING_HORIZONTAL_DIP = 10;

		private LayoutInflater mInflater;
		private Context mContext;
		private List<Foursome> mFoursomes;
		private int mScorecardBlue;
		private int mRowPaddingVert;
		private int mRowPaddingHoriz;
		
		public ScorecardAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mFoursomes = new ArrayList<Foursome>();
			mScorecardBlue = mContext.getResources().getColor(R.color.scorecard_blue);
			
			float screenDensity = context.getResources().getDisplayMetrics().density;
			// Converts dip to pixels by truncating. At density 1.5, 3 dip becomes 4 px and 10 dip
			// becomes 15 px.
			mRowPaddingVert = (int) (ROW_PADDING_VERTICAL_DIP * screenDensity);
			mRowPaddingHoriz = (int) (ROW_PADDING_HORIZONTAL_DIP * screenDensity);
		}
		
		/**
		 * Each row is one player and also carries its foursome's tee columns. Tee lists come from
		 * the first row seen for each foursome_id; later rows with that id only add players.
		 */
		public void changeCursor(Cursor c) {
			mFoursomes.clear();
			
			if (c != null && c.moveToFirst()) {
				// Foursomes
				Foursome foursome;
				Player player;
				while(true) {
					long foursomeId = c.getLong(ScoreQuery.FOURSOME_ID);
					foursome = null;
					// The linear search keeps foursomes in first-seen order, so the drop-down
					// follows the cursor's order.
					for(Foursome f : mFoursomes) {
						if (f.foursomeId == foursomeId) {
							foursome = f;
							break;
						}
					}
					if (foursome == null) {
						foursome = new Foursome();
						foursome.foursomeId = foursomeId;
						foursome.tee.handicaps = unpackIntegerHash(c.getString(ScoreQuery.HANDICAPS), ",");
						foursome.tee.pars = unpackIntegerHash(c.getString(ScoreQuery.PARS), ",");
						foursome.tee.yardages = unpackIntegerHash(c.getString(ScoreQuery.YARDAGES), ",");
						
						mFoursomes.add(foursome);
					}
					
					// Player
					player = new Player();
					player.position = c.getInt(ScoreQuery.PLAYER_POSITION);
					player.name = c.getString(ScoreQuery.PLAYER_NAME);
					player.courseHandicap = c.getString(ScoreQuery.PLAYER_COURSE_HANDICAP);
					player.scores = unpackIntegerHash(c.getString(ScoreQuery.PLAYER_SCORES), ",");
					
					foursome.players.add(player);
					
					// moveToFirst succeeded above, so each pass reads a valid row until moveToNext
					// runs past the end.
					if (!c.moveToNext()) break;
				}
			}
			// This is called even for a null or empty cursor, which leaves the adapter with no
			// foursomes.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mFoursomes.size();
		}

		@Override
		public Object getItem(int position) {
			return mFoursomes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mFoursomes.get(position).foursomeId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each call builds
			// the whole table again.
			View row = mInflater.inflate(R.layout.item_scorecard, null, false);
			Foursome foursome = mFoursomes.get(position);
			
			TableLayout table = (TableLayout) row.findViewById(R.id.scorecard_item_table);
			
			// Header
			TableRow yardages = buildRow(mContext.getString(R.string.scorecard_label_yardage), foursome.tee.yardages, true, true);
			yardages.setBackgroundColor(mScorecardBlue);
			table.addView(yardages);
			
			TableRow pars = buildRow(mContext.getString(R.string.scorecard_label_par), foursome.tee.pars, true, true);
			table.addView(pars);
			
			// includeTotals is false here, so the out, in and total cells of the handicap row stay
			// blank.
			TableRow handicap = buildRow(mContext.getString(R.string.scorecard_label_handicap), foursome.tee.handicaps, true, false);
			handicap.setBackgroundColor(mScorecardBlue);
			table.addView(handicap);
			
			// Spacer
			TableRow spacer = new TableRow(mContext);
			TextView spacerText = new TextView(mContext);
			spacerText.setText(" ");
			spacer.addView(spacerText);
			spacer.setPadding(mRowPaddingHoriz, mRowPaddingVert, mRowPaddingHoriz, mRowPaddingVert);
			table.addView(spacer);
			
			// Players
			TableRow score;
			// Blue goes on the first, third and later odd-numbered player rows, in the same way as
			// the blue yardage and handicap header rows.
			boolean alternate = false;
			for(Player player : foursome.players) {
				String label = player.name;
				if (!TextUtils.isEmpty(player.courseHandicap)) {
					// Example: a name followed by course handicap "12" becomes the name plus "
					// 12". An empty handicap leaves the name alone.
					label += " " + player.courseHandicap;
				}
				score = buildRow(label, player.scores, true, true);
				if (!alternate) score.setBackgroundColor(mScorecardBlue);
				
				if (alternate) {
					alternate = false;
				} else {
					alternate = true;
				}
				
				table.addView(score);
			}
			
			return row;
		}
		
		/**
		 * Adds a bold label. When the label is non-empty and showScore is true, it also adds 21
		 * cells: holes 1-9, out total, holes 10-18, in total, grand total. Entries of 0 or below
		 * show blank and are not summed, and holes past the end of data get a cell with no text.
		 * Example: data {4,3,0,5} gives the cells 4, 3, blank, 5, out 12, in 0, total 12. With
		 * null data every hole cell is a space and the totals are empty.
		 */
		private TableRow buildRow(String label, int[] data, boolean showScore, boolean includeTotals) {
			boolean isDataEmpty = data == null;
			TableRow row = new TableRow(mContext);
			row.setPadding(mRowPaddingHoriz, mRowPaddingVert, mRowPaddingHoriz, mRowPaddingVert);
			TextView labelView = createTextView(label);
			labelView.setTypeface(null, Typeface.BOLD);
			row.addView(labelView);
			
			if (!TextUtils.isEmpty(label) && showScore) {
				// Out
				TextView tv;
				int out = 0;
				int in = 0;
				int dataPoint;
				// i counts holes from 1, so data.length >= i checks that hole i exists at
				// data[i-1].
				for(int i = 1; i <= 9; i++) {
					tv = createTextView(null);
					if (isDataEmpty) {
						tv.setText(" ");
					} else if (data.length >= i) {
						dataPoint = data[i-1];
						if (dataPoint > 0) {
							out += dataPoint;
							tv.setText(Integer.toString(dataPoint));
						} else {
							tv.setText(" ");
						}
					}
					row.addView(tv);
				}
				row.addView(createTextView(includeTotals && !isDataEmpty ? Integer.toString(out) : null));
				
				// In
				for(int i = 10; i <= 18; i++) {
					tv = createTextView(null);
					if (isDataEmpty) {
						tv.setText(" ");
					} else if (data.length >= i) {
						dataPoint = data[i-1];
						if (dataPoint > 0) {
							in += dataPoint;
							tv.setText(Integer.toString(dataPoint));
						} else {
							tv.setText(" ");
						}
					}
					row.addView(tv);
				}
				row.addView(createTextView(includeTotals && !isDataEmpty ? Integer.toString(in) : null));
				
				// Total
				row.addView(createTextView(includeTotals && !isDataEmpty ? Integer.toString(out + in) : null));
			}
			
			return row;
		}
		
		private TextView createTextView(String text) {
			TextView tv = new TextView(mContext);
			// Every cell, the label included, takes the Scorecard style; buildRow then makes the
			// label bold.
			tv.setTextAppearance(mContext, R.style.Scorecard);
			tv.setText(text);
			return tv;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_scorecard);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Starts empty; onLoadFinished fills it with one label per foursome.
		mFoursomeAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<String>());
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Choosing an entry calls onNavigationItemSelected, which shows that foursome.
		actionBar.setListNavigationCallbacks(mFoursomeAdapter, this);

		mRoundId = getIntent().getLongExtra(EXTRA_ROUND_ID, 0);
		
		mScorecardFrame = (FrameLayout) findViewById(R.id.scorecard_frame);
		mEmpty = findViewById(android.R.id.empty);
		mAdapter = new ScorecardAdapter(this);
		
		Intent fetchFoursomes = new Intent(this, GeniusService.class);
		fetchFoursomes.setAction(GeniusService.ACTION_FETCH_ROUND_FOURSOMES);
		fetchFoursomes.putExtra(GeniusService.EXTRA_ROUND_ID, mRoundId);
		startGeniusTask(fetchFoursomes);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// initLoader reuses an existing loader with id 0, so calling it on each resume does not
		// start a second query.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_scorecard, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.scorecard_menu_edit_score:
			Intent editScore = new Intent(ScorecardActivity.this, EditScoreActivity.class);
			editScore.putExtra(EditScoreActivity.EXTRA_ROUND_ID, mRoundId);
			// This is the foursome that loadFoursome last showed, or 0 if none has been loaded.
			editScore.putExtra(EditScoreActivity.EXTRA_FOURSOME_ID, mCurrentFoursomeId);
			
			startGeniusActivity(editScore);
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		loadFoursome(itemPosition);
		return true;
	}

	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The sort groups rows by foursome and orders the players within each group. changeCursor
		// relies on this for both foursome order and player order.
		Loader<Cursor> loader = new CursorLoader(ScorecardActivity.this, GeniusModel.Round.buildRoundScorecardsUri(mRoundId), ScoreQuery.PROJECTION, null, null, "foursome_position, position");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.changeCursor(data);
		// The empty view shows only after the first fetch has finished with no foursomes.
		mEmpty.setVisibility((mFinishedFirstTask && mAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
		
		int selectedFoursomePos = 0;
		mFoursomeAdapter.clear();
		for(int i = 0; i < mAdapter.getCount(); i++) {
			// Labels are numbered from 1 in adapter order; for example, the third foursome is
			// formatted with the argument 3.
			mFoursomeAdapter.add(getString(R.string.scorecard_foursome, i + 1));
			// Keeps the previously shown foursome selected if it is still present; otherwise the
			// first entry is chosen.
			if (mAdapter.mFoursomes.get(i).foursomeId == mCurrentFoursomeId) {
				selectedFoursomePos = i;
			}
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setSelectedNavigationItem(selectedFoursomePos);
		// Loads the table directly, so the frame shows the new data for the selected position.
		loadFoursome(selectedFoursomePos);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
		// Also clears the table on screen, since it was built from the released data.
		mScorecardFrame.removeAllViews();
	}
	
	public void loadFoursome(int position) {
		// Guards against a position beyond the current foursomes, for example position 0 when none
		// are loaded; the frame then keeps what it had.
		if (mAdapter.getCount() > position) {
			mCurrentFoursomeId = mAdapter.getItemId(position);
			mScorecardFrame.removeAllViews();
			// A null parent works here because getView inflates without using one.
			mScorecardFrame.addView(mAdapter.getView(position, null, null));
		}
	}
	
	// Splits a delimited list of integers; entries that fail to parse stay 0.
	private static int[] unpackIntegerHash(String hash, String delim) {
		// Returns null for null or empty input, which buildRow shows as blank cells. Example:
		// "4,x,5" gives {4,0,5}. Because String.split drops trailing empty entries, "4,5," gives
		// {4,5}.
		int[] data = null;
		if (!TextUtils.isEmpty(hash)) {
			String[] split = hash.split(delim);
			data = new int[split.length];
			for(int i = 0; i < split.length; i++) {
				try {
					data[i] = Integer.parseInt(split[i]);
				} catch (NumberFormatException e) { }
			}
		}
		return data;
	}
}
