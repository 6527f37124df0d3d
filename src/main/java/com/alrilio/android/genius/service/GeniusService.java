/*
 * Turns each incoming Intent's action into one or more GeniusApi calls and maps the outcome onto
 * the success or failure state that CallbackService reports through the result receiver. onCreate
 * builds one pooled HTTP client and one GeniusApi, and every Intent handled until onDestroy shares
 * them. processRequest reads IDs from the extras, with 0 when one is missing, and calls the API.
 * For login, score updates and pairing updates it fetches fresh data only when the first call
 * succeeds. onHandleCallbackIntent then picks setSuccessful or setFailure with an error code from
 * the returned GeniusResult.
 */
package com.alrilio.android.genius.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alrilio.android.genius.client.GeniusApi;
import com.alrilio.android.genius.client.Pairing;

import java.util.ArrayList;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Callback service that runs the Genius API requests selected by the Intent action.
 */
public class GeniusService extends CallbackService {

    private static final String TAG = "GeniusService";

    private static final String USER_AGENT_STRING = "android/gtg";

    private GeniusApi mGenius;

    private DefaultHttpClient mHttpClient;

    public static final int ERROR_CODE_INVALID_CREDENTIALS = 5;

    public static final int ERROR_CODE_NEED_UPGRADE = 16;

    public static final String ACTION_LOGIN = "com.alrilio.android.genius.action.LOGIN";

    public static final String EXTRA_USERNAME = "com.alrilio.android.genius.extra.USERNAME";

    public static final String EXTRA_PASSWORD = "com.alrilio.android.genius.extra.PASSWORD";

    /**
     * processRequest fetches the single trip in EXTRA_TRIP_ID when that ID is greater than 0, and
     * otherwise fetches all trips.
     */
    public static final String ACTION_FETCH_TRIPS = "com.alrilio.android.genius.action.FETCH_TRIP_DETAIL";

    public static final String EXTRA_TRIP_ID = "com.alrilio.android.genius.extra.TRIP_ID";

    public static final String ACTION_FETCH_ROUND_FOURSOMES = "com.alrilio.android.genius.action.FETCH_ROUND_FOURSOMES";

    public static final String EXTRA_ROUND_ID = "com.alrilio.android.genius.extra.ROUND_ID";

    public static final String ACTION_FETCH_TRIP_ROUNDS = "com.alrilio.android.genius.action.FETCH_TRIP_ROUNDS";

    public static final String ACTION_FETCH_TRIP_ATTENDANCES = "com.alrilio.android.genius.action.FETCH_TRIP_ATTENDANCES";

    public static final String ACTION_FETCH_ROUND_DETAIL = "com.alrilio.android.genius.action.FETCH_ROUND_DETAIL";

    public static final String ACTION_UPDATE_SCORES = "com.alrilio.android.genius.action.UPDATE_SCORES";

    public static final String EXTRA_FOURSOME_ID = "com.alrilio.android.genius.extra.FOURSOME_ID";

    public static final String EXTRA_HOLE = "com.alrilio.android.genius.extra.HOLE";

    /**
     * Read as a long array and passed to updateScores together with EXTRA_PLAYER_SCORES. The two
     * arrays are passed on as given, with no length check in this class.
     */
    public static final String EXTRA_PARTICIPATION_IDS = "com.alrilio.android.genius.extra.PARTICIPATION_IDS";

    public static final String EXTRA_PLAYER_SCORES = "com.alrilio.android.genius.extra.PLAYER_SCORES";

    public static final String ACTION_UPDATE_PAIRINGS = "com.alrilio.android.genius.action.UPDATE_PAIRINGS";

    public static final String EXTRA_PAIRINGS_LIST = "com.alrilio.android.genius.extra.PAIRINGS_LIST";

    public static final String ACTION_FETCH_TRIP_ALBUMS = "com.alrilio.android.genius.action.FETCH_TRIP_ALBUMS";

    public static final String ACTION_FETCH_ALBUM_PICTURES = "com.alrilio.android.genius.action.FETCH_ALBUM_PICTURES";

    public static final String ACTION_UPLOAD_PHOTO = "com.alrilio.android.genius.action.UPLOAD_PHOTO";

    // Intent extra for album ID, used for fetching and uploading pictures
    public static final String EXTRA_ALBUM_ID = "com.alrilio.android.genius.extra.ALBUM_ID";

    // Intent extra for photo filename
    public static final String EXTRA_PHOTO_FILENAME = "com.alrilio.android.genius.extra.PHOTO_FILENAME";

    /**
     * Read only when EXTRA_PHOTO_FILENAME is null or empty. The upload is then sent with its
     * camera flag set to false.
     */
    public static final String EXTRA_PHOTO_GALLERY_URI = "com.alrilio.android.genius.extra.PHOTO_GALLERY_URI";

    public GeniusService() {
        super("GeniusService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One GeniusApi and one HTTP client per service instance, shared by every Intent until
        // onDestroy shuts the client's connections down.
        mHttpClient = getHttpClient(this);
        // The HTTP client has to exist before this line, because the same instance is handed to
        // GeniusApi.
        mGenius = new GeniusApi(this, mHttpClient, getContentResolver());

        Log.v(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service destroyed");
        // Closes every connection pooled by the ThreadSafeClientConnManager that getHttpClient
        // built. The client cannot be used after this.
        mHttpClient.getConnectionManager().shutdown();
        super.onDestroy();
    }

    @Override
    public void onHandleCallbackIntent(Intent intent) {
        // processRequest returns a GeniusResult for every action, and an unrecognised action gets
        // a freshly constructed one. Any exception thrown from here on is caught in
        // CallbackService.onHandleIntent and reported as ERROR_CODE_UNKNOWN_ERROR.
        GeniusApi.GeniusResult result = processRequest(intent);
        // return the result to the callback
        if (result.success) {
            // success
            setSuccessful();
        } else {
            // failure; choose the actual failure based on the result
            if (!result.networkSuccess) {
                // no connection
                setFailure(ServiceManager.ERROR_CODE_NO_CONNECTION, new GeniusApi.GeniusException(
                        "Unable to connect to network"));
            } else {
                // unknown error
                if (result.errorCode == 0)
                    result.errorCode = ServiceManager.ERROR_CODE_UNKNOWN_ERROR;
                // The message goes into the same Bundle that setFailure fills. The final
                // STATUS_FAILURE callback therefore carries EXTRA_MESSAGE, EXTRA_ERROR_CODE and
                // EXTRA_EXCEPTION together. For example, a failure with errorCode 0 arrives as
                // code 256 plus the server's message.
                Bundle extras = getCallbackBundle();
                extras.putString(ServiceManager.EXTRA_MESSAGE, result.errorMessage);
                setFailure(result.errorCode, new GeniusApi.GeniusException("Service failure: "
                        + result.errorMessage));
            }
        }
    }

    /**
     * Dispatches on the Intent action, with at most two sequential API calls per action. Whenever
     * the second call runs, its result replaces the first, so the caller sees the outcome of the
     * last call made.
     */
    private GeniusApi.GeniusResult processRequest(Intent intent) {
        String action = intent.getAction();
        GeniusApi.GeniusResult result;
        // Putting the constant first makes a null action fail every comparison and fall through to
        // the final else branch.
        if (ACTION_LOGIN.equals(action)) {
            // --- log in, then fetch my trips ---
            String username = intent.getStringExtra(EXTRA_USERNAME);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            Log.v(TAG, "log in user " + username);
            result = mGenius.loginUser(this, username, password);

            // refresh the trips data on login
            if (result.success) {
                // Login is reported as successful only if this trip fetch also succeeds, because
                // its result overwrites the login result.
                result = mGenius.fetchTrips();
            }
        } else if (ACTION_FETCH_TRIPS.equals(action)) {
            // --- fetch one trip, or all trips when no trip ID is given ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            // A missing extra reads as 0, so it also takes the fetch-all branch.
            if (tripId > 0) {
                Log.v(TAG, "fetch trip " + tripId);
                result = mGenius.fetchTrips(tripId);
            } else {
                Log.v(TAG, "fetch trips");
                result = mGenius.fetchTrips();
            }
        } else if (ACTION_FETCH_TRIP_ATTENDANCES.equals(action)) {
            // --- fetch the attendance for a given trip ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            Log.v(TAG, "fetch trip attendance " + tripId);
            // A missing EXTRA_TRIP_ID reaches the API as 0. Unlike ACTION_FETCH_TRIPS, there is no
            // fetch-all fallback here.
            result = mGenius.fetchTripAttendances(tripId);
        } else if (ACTION_FETCH_TRIP_ROUNDS.equals(action)) {
            // --- given a trip ID, fetch its rounds ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            Log.v(TAG, "fetch trip rounds " + tripId);
            result = mGenius.fetchTripRounds(tripId);
        } else if (ACTION_FETCH_ROUND_FOURSOMES.equals(action)) {
            // --- given a round ID, fetch its foursomes ---
            long roundId = intent.getLongExtra(EXTRA_ROUND_ID, 0);
            Log.v(TAG, "fetch round foursomes " + roundId);
            result = mGenius.fetchRoundFoursomes(roundId);
        } else if (ACTION_FETCH_ROUND_DETAIL.equals(action)) {
            // --- given a round ID, fetch its details ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            long roundId = intent.getLongExtra(EXTRA_ROUND_ID, 0);
            Log.v(TAG, "Request: Fetch round detail " + roundId);
            result = mGenius.fetchRoundDetail(tripId, roundId);
        } else if (ACTION_UPDATE_SCORES.equals(action)) {
            // --- given a foursome, update the scores ---
            long roundId = intent.getLongExtra(EXTRA_ROUND_ID, 0);
            long foursomeId = intent.getLongExtra(EXTRA_FOURSOME_ID, 0);
            // The hole defaults to 1 when EXTRA_HOLE is absent.
            int hole = intent.getIntExtra(EXTRA_HOLE, 1);
            long[] pids = intent.getLongArrayExtra(EXTRA_PARTICIPATION_IDS);
            int[] scores = intent.getIntArrayExtra(EXTRA_PLAYER_SCORES);
            Log.v(TAG, "Request: Update scores " + foursomeId + " : " + hole);
            // The scores array comes before the participation IDs here, which is the reverse of
            // the order in which they are read above.
            result = mGenius.updateScores(foursomeId, hole, scores, pids);
            // after updating, refresh from server
            if (result.success) {
                // The refresh uses EXTRA_ROUND_ID, not the foursome ID. If the refresh fails, the
                // whole request is reported as failed even though the scores were updated.
                result = mGenius.fetchRoundFoursomes(roundId);
            }
        } else if (ACTION_UPDATE_PAIRINGS.equals(action)) {
            // --- given a round, update the player pairings ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            long roundId = intent.getLongExtra(EXTRA_ROUND_ID, 0);
            ArrayList<Pairing> pairings = intent
                    .getParcelableArrayListExtra(EXTRA_PAIRINGS_LIST);
            Log.v(TAG, "Request: Update pairings " + roundId);
            // pairings is null when EXTRA_PAIRINGS_LIST is absent, and it is passed to the API
            // unchanged.
            result = mGenius.updatePairings(roundId, pairings);
            // after updating, refresh from server
            if (result.success) {
                // A round-detail refresh needs both IDs, which is why EXTRA_TRIP_ID is read for
                // this action.
                result = mGenius.fetchRoundDetail(tripId, roundId);
            }
        } else if (ACTION_FETCH_TRIP_ALBUMS.equals(action)) {
            // --- given a trip ID, fetch its photo albums ---
            long tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0);
            Log.v(TAG, "Request: Fetch trip albums " + tripId);
            result = mGenius.fetchTripAlbums(tripId);
        } else if (ACTION_FETCH_ALBUM_PICTURES.equals(action)) {
            // --- given an album ID, fetch its pictures ---
            long albumId = intent.getLongExtra(EXTRA_ALBUM_ID, 0);
            Log.v(TAG, "Request: Fetch album pics " + albumId);
            result = mGenius.fetchAlbumPictures(albumId);
        } else if (ACTION_UPLOAD_PHOTO.equals(action)) {
            // --- upload a photo to a given album ---
            long albumId = intent.getLongExtra(EXTRA_ALBUM_ID, 0);
            String fileUri = intent.getStringExtra(EXTRA_PHOTO_FILENAME);
            String galleryUri = intent.getStringExtra(EXTRA_PHOTO_GALLERY_URI);
            // TextUtils.isEmpty is true for both null and "", so either value sends the request
            // down the gallery branch.
            if (!TextUtils.isEmpty(fileUri)) {
                // camera-based photo
                Log.v(TAG, "Request: Upload camera photo " + fileUri);
                // The final true marks the URI as a camera photo rather than a gallery item.
                result = mGenius.uploadPicture(this, albumId, Uri.parse(fileUri), true);
            } else {
                // gallery-based photo
                Log.v(TAG, "Request: Upload gallery photo " + galleryUri);
                // If EXTRA_PHOTO_GALLERY_URI is also absent, any exception raised here is caught
                // by CallbackService and reported as an unknown error.
                result = mGenius.uploadPicture(this, albumId, Uri.parse(galleryUri), false);
            }
        } else {
            // No API call is made for an unrecognised action. Whether this reports success or
            // failure depends on GeniusResult's defaults.
            result = new GeniusApi.GeniusResult();
        }
        return result;
    }

    /**
     * Builds a client whose timeouts, buffer size and user agent come from a single HttpParams.
     * That same params object configures both the connection manager and the client.
     */
    public static DefaultHttpClient getHttpClient(Context context) {
        HttpParams params = new BasicHttpParams();

        // Default connection and socket timeout of 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        // The socket timeout bounds each wait for data once a connection is open, at 20 × 1000 =
        // 20000 ms, in addition to the connect timeout above.
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);

        // Sets an 8192-byte buffer for each socket.
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setUserAgent(params, USER_AGENT_STRING);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only these two schemes are registered, so requests to any other scheme cannot be routed.
        // Plain HTTP uses port 80 by default.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // HTTPS uses port 443 by default and the library's default SSL socket factory.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A pooled, thread-safe manager lets the single client be used on the service's worker
        // thread and shut down from onDestroy.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(manager, params);
    }

}
