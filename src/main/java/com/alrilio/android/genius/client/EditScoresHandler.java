/*
 * Sends one hole's scores for a foursome to the server as a form POST. getNetworkRequest returns a
 * ContentRequest whose HTTP request is overridden to post the hole number, the foursome id, and
 * paired participation ids and scores. onContentReady only logs the reply. No local rows are
 * written: both the change URIs and the operation batch are null.
 */
package com.alrilio.android.genius.client;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.util.Log;

import com.alrilio.android.genius.network.ContentRequest;
import com.alrilio.android.genius.network.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class EditScoresHandler extends GeniusApi.RemoteHandler implements ContentRequest.OnContentReadyListener {
	private static final String URL_POST_SCORES = GeniusApi.URL_BASE + "holes";
	
	private int mHoleNumber;
	private long mFoursomeId;
	/**
	 * Runs parallel to mScores, so entry i of each belongs to the same player. mScores must be at
	 * least as long as this array, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private long[] mParticipationIds;
	private int[] mScores;
	
	public EditScoresHandler(long foursomeId, int holeNumber, long[] participationIds, int[] scores) {
		mHoleNumber = holeNumber;
		mFoursomeId = foursomeId;
		mParticipationIds = participationIds;
		mScores = scores;
	}
	
	@Override
	public NetworkRequest getNetworkRequest() {
		
		return new ContentRequest(URL_POST_SCORES, this) {
			@Override
			public HttpUriRequest getHttpUriRequest() {
				HttpPost post = new HttpPost(URL_POST_SCORES);
				
				try {
					final List<NameValuePair> nameValuePairs;

					nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("hole_number", Integer.toString(mHoleNumber)));
					nameValuePairs.add(new BasicNameValuePair("foursome_id", Long.toString(mFoursomeId)));
					
					// Pairs are added alternately after hole_number and foursome_id. For example,
					// ids [7,8] with scores [4,5] give participation_ids[]=7, scores[]=4,
					// participation_ids[]=8, scores[]=5, all URL-encoded.
					for (int i = 0; i < mParticipationIds.length; i++) {
						nameValuePairs.add(new BasicNameValuePair("participation_ids[]", Long.toString(mParticipationIds[i])));
						nameValuePairs.add(new BasicNameValuePair("scores[]", Integer.toString(mScores[i])));
					}
					
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				} catch (UnsupportedEncodingException e) {
					Log.e("GTG", "Error encoding score POST body", e);
				}
				
				return post;
			}
		};
	}

	@Override
	public void onContentReady(String content) {
		Log.v("GTG", "updated scores "+ content);
	}

	@Override
	public List<Uri> getChangeNotificationUris() {
		return null;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildContentProviderOperations() {
		return null;
	}

}
