/*
 * Shows a swipeable gallery of images from a list of URLs, opened at a chosen index. newInstance
 * packs the URLs and starting index into the fragment arguments. onCreate reads them and builds
 * the PhotoPagerAdapter, onCreateView wraps it in a ViewPager, and onViewCreated moves the pager
 * to mCurrentIndex. onPageSelected keeps mCurrentIndex in step with the pager so it can be saved
 * and restored, and the instance is retained when the activity is recreated. The adapter builds
 * each page on demand and starts its image download, and its downloader cache is cleared when the
 * fragment is finally destroyed.
 */
package com.alrilio.android.genius.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alrilio.android.genius.utils.ImageDownloader;

public class PhotoGalleryFragment extends Fragment implements
		ViewPager.OnPageChangeListener {
	/**
	 * The saved-state key has the same string as ARG_STARTING_INDEX, but it lives in the
	 * saved-state Bundle, not the arguments Bundle, so the two never collide.
	 */
	private static final String STATE_STARTING_INDEX = "starting_index";

	public static final String ARG_STARTING_INDEX = "starting_index";
	public static final String ARG_IMAGE_URLS = "image_urls";

	private PhotoPagerAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Page index currently shown: it starts as the argument value, follows onPageSelected, and is
	 * written out by onSaveInstanceState.
	 */
	private int mCurrentIndex;
	private String[] mImageUrls;

	/**
	 * Pages are not recycled: instantiateItem builds a fresh layout for a position, and
	 * destroyItem removes that same layout from the pager.
	 */
	public static class PhotoPagerAdapter extends PagerAdapter {
		private Context mContext;
		private String[] mImageUrls;
		/**
		 * One downloader belongs to each adapter, so its cache lasts as long as the adapter and is
		 * emptied only through clearImageCache.
		 */
		private ImageDownloader mDownloader;

		public PhotoPagerAdapter(Context context, String[] imageUrls) {
			mContext = context;
			mImageUrls = imageUrls;
			mDownloader = new ImageDownloader();
		}
		
		public void clearImageCache() {
			mDownloader.clearCache();
		}

		@Override
		public int getCount() {
			return mImageUrls.length;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Each page is a RelativeLayout holding a centred spinner. The ImageView is added
			// after the spinner, so it draws above it.
			RelativeLayout layout = new RelativeLayout(mContext);

			ProgressBar progress = new ProgressBar(mContext);
			RelativeLayout.LayoutParams progParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			progParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progress.setLayoutParams(progParams);
			layout.addView(progress);

			ImageView photo = new ImageView(mContext);
			RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			photo.setLayoutParams(photoParams);
			// Starts loading the URL for this position into the view. The pager only asks for
			// positions from 0 to getCount()-1, so the array index is in range.
			mDownloader.download(mImageUrls[position], photo, 1);
			layout.addView(photo);

			((ViewPager) collection).addView(layout);
			// The layout itself is the key object for this page, which is why isViewFromObject
			// compares by identity.
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state of its own; the fragment restores
			// the page through mCurrentIndex instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Arguments survive recreation, so onCreate reads the URLs and the index from them rather than
	 * from constructor fields.
	 */
	public static PhotoGalleryFragment newInstance(String[] imageUrls,
			int startingIndex) {
		PhotoGalleryFragment fragment = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putStringArray(ARG_IMAGE_URLS, imageUrls);
		args.putInt(ARG_STARTING_INDEX, startingIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pager is built in code with no layout file. A new pager is made each time the view
		// is created, and it reuses the retained adapter.
		mPager = new ViewPager(getActivity());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		return mPager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Saved state, when present, overrides the index that onViewCreated applied earlier.
			mCurrentIndex = savedInstanceState.getInt(STATE_STARTING_INDEX);
			// onViewCreated has already shown the starting page.
			mPager.setCurrentItem(mCurrentIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_STARTING_INDEX, mCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Because the instance is retained, onCreate and onDestroy do not run again when the
		// activity is recreated, so mAdapter and mCurrentIndex carry over.
		setRetainInstance(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPager.setCurrentItem(mCurrentIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mImageUrls = args.getStringArray(ARG_IMAGE_URLS);
		mCurrentIndex = args.getInt(ARG_STARTING_INDEX);

		// Must exist before onCreateView, which hands it to the pager. The adapter outlives the
		// activity of a retained instance, so it builds its pages with the application context.
		mAdapter = new PhotoPagerAdapter(getActivity().getApplicationContext(), mImageUrls);
	}
	
	@Override
	public void onDestroy() {
		Log.v("GTG", "Clearing gallery cache");
		// With a retained instance this runs only when the fragment is really being removed, not
		// on every rotation.
		mAdapter.clearImageCache();
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Tracking the selection here lets onSaveInstanceState store the page the user last swiped
		// to.
		mCurrentIndex = position;
	}
}
