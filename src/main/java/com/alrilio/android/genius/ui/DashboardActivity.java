/*
 * Builds the trip's main menu as a fixed list of rows, each with a title, subtitle, icon and the
 * Intent to start when tapped. onCreate creates the rows in display order and hands the list to
 * DashboardAdapter, which draws each row from resource ids. onItemClick looks up the tapped row by
 * position and starts its stored Intent. The pairings row is added only for admin and captain
 * roles. Several rows open the same activity and are told apart only by boolean extras.
 */
package com.alrilio.android.genius.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.client.GeniusApi;
import com.alrilio.android.genius.provider.GeniusModel;

import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends GeniusActivity implements AdapterView.OnItemClickListener {

	/**
	 * onCreate reads this extra with a default of false, so the Up arrow shows only when the
	 * caller asks for it.
	 */
	public static final String EXTRA_DISPLAY_HOME_AS_UP = "display_home_as_up";

	private static final String SERVICE_CLIENT_TAG = "dashboard";

	private DashboardAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_list);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle(mTripName);
		if(this.getIntent().getBooleanExtra(EXTRA_DISPLAY_HOME_AS_UP, false)) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The order rows are added here is the order they appear, and onItemClick relies on it
		// because it finds a row by its position.
		List<DashboardItem> items = new ArrayList<DashboardActivity.DashboardItem>();

		DashboardItem logistics = new DashboardItem();
		logistics.titleResId = R.string.dashboard_logistics_title;
		logistics.subtitleResId = R.string.dashboard_logistics_subtitle;
		logistics.iconResId = R.drawable.logistics;
		logistics.targetIntent = new Intent(this, AttendanceListActivity.class);
		items.add(logistics);

		// equals is called on the constant, so a null role is simply treated as a non-admin and
		// the pairings row is left out.
		if(GeniusModel.Trip.ROLE_ADMIN.equals(mRole) || GeniusModel.Trip.ROLE_CAPTAIN.equals(mRole)) {
			DashboardItem pairings = new DashboardItem();
			pairings.titleResId = R.string.dashboard_pairings_title;
			pairings.subtitleResId = R.string.dashboard_pairings_subtitle;
			pairings.iconResId = R.drawable.pairings;
			pairings.targetIntent = new Intent(this, RoundListActivity.class);
			// Scorecards below opens the same activity without any extra, so this flag alone makes
			// the pairings row different.
			pairings.targetIntent.putExtra(RoundListActivity.EXTRA_FORWARD_TO_PAIRINGS, true);
			items.add(pairings);
		}

		DashboardItem scorecards = new DashboardItem();
		scorecards.titleResId = R.string.dashboard_scores_title;
		scorecards.subtitleResId = R.string.dashboard_scores_subtitle;
		scorecards.iconResId = R.drawable.scorecards;
		scorecards.targetIntent = new Intent(this, RoundListActivity.class);
		items.add(scorecards);

		DashboardItem leaderboard = new DashboardItem();
		leaderboard.titleResId = R.string.dashboard_leaderboard_title;
		leaderboard.subtitleResId = R.string.dashboard_leaderboard_subtitle;
		leaderboard.iconResId = R.drawable.leaderboard;
		leaderboard.targetIntent = new Intent(this, RoundListActivity.class);
		leaderboard.targetIntent.putExtra(RoundListActivity.EXTRA_FORWARD_TO_LEADERBOARD, true);
		items.add(leaderboard);

		DashboardItem tournResults = new DashboardItem();
		tournResults.titleResId = R.string.dashboard_tournament_results_title;
		tournResults.subtitleResId = R.string.dashboard_tournament_results_subtitle;
		tournResults.iconResId = R.drawable.trophy;
		tournResults.targetIntent = new Intent(this, WebActivity.class);
		// The title is resolved to text now because the extra carries a string, not a resource id.
		tournResults.targetIntent.putExtra(WebActivity.EXTRA_TITLE,
				this.getString(tournResults.titleResId));
		tournResults.targetIntent.putExtra(WebActivity.EXTRA_REQUEST_LANDSCAPE, true);
		// The trip id is formatted into the results URL template and passed as the Intent's data
		// URI.
		tournResults.targetIntent.setData(Uri.parse(
				String.format(GeniusApi.URL_TOURNAMENT_RESULTS, mTripId)));
		items.add(tournResults);

		DashboardItem viewPhotos = new DashboardItem();
		viewPhotos.titleResId = R.string.dashboard_view_photos_title;
		viewPhotos.subtitleResId = R.string.dashboard_view_photos_subtitle;
		viewPhotos.iconResId = R.drawable.view_photos;
		viewPhotos.targetIntent = new Intent(this, AlbumListActivity.class);
		items.add(viewPhotos);

		DashboardItem uploadPhoto = new DashboardItem();
		uploadPhoto.titleResId = R.string.dashboard_upload_photo_title;
		uploadPhoto.subtitleResId = R.string.dashboard_upload_photo_subtitle;
		uploadPhoto.iconResId = R.drawable.camera;
		uploadPhoto.targetIntent = new Intent(this, AlbumListActivity.class);
		// Like viewPhotos, this opens AlbumListActivity, with the extra as the only difference.
		uploadPhoto.targetIntent.putExtra(AlbumListActivity.EXTRA_FORWARD_TO_UPLOAD, true);
		items.add(uploadPhoto);

		DashboardItem support = new DashboardItem();
		support.titleResId = R.string.dashboard_support_title;
		support.subtitleResId = R.string.dashboard_support_subtitle;
		support.iconResId = R.drawable.support;
		support.targetIntent = new Intent(this, SupportActivity.class);
		items.add(support);

		mAdapter = new DashboardAdapter(this, items);

		ListView list = (ListView)this.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		DashboardItem item = (DashboardItem)mAdapter.getItem(position);
		// The same Intent object is reused on every tap of this row.
		this.startGeniusActivity(item.targetIntent);
	}

	@Override
	protected String getServiceClientTag() {
		return SERVICE_CLIENT_TAG;
	}

	/**
	 * Plain holder whose fields are package-private and filled directly in onCreate; nothing
	 * changes them after the adapter is built.
	 */
	public static class DashboardItem {
		int titleResId;
		int subtitleResId;
		int iconResId;
		Intent targetIntent;
	}

	public static class DashboardAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<DashboardItem> mItems;

		public DashboardAdapter(Context context, List<DashboardItem> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
			// A null list becomes an empty one, so getCount returns 0 and getItem never runs on a
			// null list.
			if(mItems == null) {
				mItems = new ArrayList<DashboardActivity.DashboardItem>();
			}
		}

		public static class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView icon;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, because the rows have no ids of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewHolder holder;

			// A recycled row already carries its holder in the tag. Only a new row is inflated and
			// has its three views looked up.
			if(row == null) {
				row = mInflater.inflate(R.layout.item_dashboard, null, false);

				holder = new ViewHolder();
				holder.title = (TextView)row.findViewById(R.id.dashboard_item_title);
				holder.subtitle = (TextView)row.findViewById(R.id.dashboard_item_subtitle);
				holder.icon = (ImageView)row.findViewById(R.id.dashboard_item_icon);

				row.setTag(holder);

			} else {

				holder = (ViewHolder)row.getTag();
			}

			DashboardItem item = mItems.get(position);
			// The int overloads take resource ids, so the text and image are resolved from
			// resources each time a row is bound.
			holder.title.setText(item.titleResId);
			holder.subtitle.setText(item.subtitleResId);
			holder.icon.setImageResource(item.iconResId);

			return row;
		}

	}
}
