/*
 * Runs the client side of the trip server API. Each fetch or write wraps a RemoteHandler, and
 * applyHandler does three things in order: it executes the handler's network request on the shared
 * DefaultHttpClient, applies the handler's ContentProviderOperations as one batch under
 * GeniusProvider's authority, then notifies the handler's URIs. Credentials are kept in two
 * places: in fields read by the process interceptor, which attaches Basic auth to every request,
 * and in the private "user" preferences, which the constructor reads back on start. loginUser also
 * records the admin flag and copies the client's cookies into the "session_cookie" preferences.
 * Photo upload skips handlers and posts multipart JPEG data directly.
 */
package com.alrilio.android.genius.client;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alrilio.android.genius.network.NetworkRequest;
import com.alrilio.android.genius.provider.GeniusProvider;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.utils.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Api access to the trip planning server.
 */
public final class GeniusApi implements HttpRequestInterceptor {
	
	public static final String TAG = "GTG";
	
	// version of endpoint that this API client knows how to use
	public static final int API_VERSION = 1;
	
	/**
	 * Checked exception with the four standard Throwable constructors; the methods shown here
	 * report failure through GeniusResult instead of throwing it.
	 */
	public static class GeniusException extends Exception {
		private static final long serialVersionUID = -8216759711552327580L;
		public GeniusException() {
			super();
		}
		public GeniusException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		public GeniusException(String detailMessage) {
			super(detailMessage);
		}	
		public GeniusException(Throwable throwable) {
			super(throwable);
		}
	}
	
	// The server root; the system property genius.server points the app at another server.
	public static final String URL_ROOT = System.getProperty("genius.server", "https://app.example");

	public static final String URL_BASE = URL_ROOT + "/api/";
	
	/**
	 * These format strings take a long id through %d, so tripId 42 gives
	 * ".../api/trips/42/weather.html"; the tournament URL sits under the root, not under /api/.
	 */
	public static final String URL_WEATHER = URL_BASE + "trips/%d/weather.html";
	public static final String URL_TOURNAMENT_RESULTS = URL_ROOT + "/trips/%d/scoreboard/tournaments?mobile=3";

	/**
	 * Formatted with the album id; uploadPicture posts to the same path that PictureHandler reads
	 * the album's pictures from.
	 */
	public static final String URL_UPLOAD_PHOTO = URL_BASE + "albums/%d/pictures";

	/**
	 * Read by process on every request and changed only through setCredentials, so both are null
	 * when nothing was stored.
	 */
	private String mUsername;
	private String mPassword;
	
	private ContentResolver mResolver;
	private DefaultHttpClient mHttpClient;
	
	/**
	 * The client passed in is shared state: setCredentials registers this object on it as a
	 * request interceptor, so every request through that client, including handler requests,
	 * carries auth from these fields. The stored credentials, null if never saved, are loaded and
	 * written back unchanged.
	 */
	public GeniusApi(Context context, DefaultHttpClient httpClient, 
			ContentResolver resolver) {
		mHttpClient = httpClient;
		mResolver = resolver;
		setCredentials(context, getStoredUsername(context), 
				getStoredPassword(context));
	}

	private static final String USER_STORE_PREFS_NAME = "user";
	private static final String USER_STORE_KEY_USERNAME = "username";
	private static final String USER_STORE_KEY_PASSWORD = "password";
	private static final String USER_STORE_KEY_IS_ADMIN = "is_admin";
	
	/**
	 * Update the current credentials used in api requests.
	 * @param username
	 * @param password
	 */
	public void setCredentials(Context context, String username, String password) {
		mUsername = username;
		mPassword = password;
		
		// Removing by class first keeps exactly one instance of this interceptor on the client
		// however often credentials change; index 0 puts it ahead of the other interceptors.
		mHttpClient.removeRequestInterceptorByClass(this.getClass());
		mHttpClient.addRequestInterceptor(this, 0);
		
		// commit writes synchronously, so the new credentials are on disk before this method
		// returns.
		SharedPreferences credsStore = 
			context.getSharedPreferences(USER_STORE_PREFS_NAME, Context.MODE_PRIVATE);
		credsStore.edit()
			.putString(USER_STORE_KEY_USERNAME, mUsername)
			.putString(USER_STORE_KEY_PASSWORD, mPassword)
			.commit();
	}
	
	/**
	 * networkSuccess says whether the request itself completed; success says whether the whole
	 * flow, provider batch included, completed. A RemoteException in applyHandler therefore gives
	 * networkSuccess true with success false. errorCode is filled only by loginUser.
	 */
	public static class GeniusResult {
		public boolean networkSuccess;
		public boolean success;
		public String errorMessage;
		public int errorCode;
	}

	/******************************************************************
	 * 
	 * USER / LOGIN 
	 * 
	 ******************************************************************/

	public GeniusResult loginUser(Context context, final String userEmail, String password) {
		// The credentials are installed before the request because the login call is authenticated
		// by the interceptor with exactly these values.
		setCredentials(context, userEmail, password);
		
		LoginHandler handler = new LoginHandler(API_VERSION);
		GeniusResult result = applyHandler(handler);
		// The checks run in order: an upgrade demand wins over a zero user id, and a zero id,
		// which is what remains when no user id was parsed, marks the credentials invalid. Only a
		// nonzero id with no upgrade demand stores the admin flag.
		if (handler.needUpgrade()) {
			result.success = false;
			result.errorCode = GeniusService.ERROR_CODE_NEED_UPGRADE;
		}
		else if (handler.getUserId() == 0) {
			result.success = false;
			result.errorCode = GeniusService.ERROR_CODE_INVALID_CREDENTIALS;
		}
		else {
			SharedPreferences credsStore = 
				context.getSharedPreferences(USER_STORE_PREFS_NAME, Context.MODE_PRIVATE);
			credsStore.edit()
			.putBoolean(USER_STORE_KEY_IS_ADMIN, handler.isAdmin())
			.commit();
		}
		// save the session cookie
		saveSessionCookie(context);
		return result;
	}

	
	/******************************************************************
	 * 
	 * TRIPS 
	 * 
	 ******************************************************************/
	
	public GeniusResult fetchTrips() {
		return applyHandler(new TripHandler());
	}	
	
	public GeniusResult fetchTrips(long tripId) {
		return applyHandler(new TripHandler(tripId));
	}	
	
	public GeniusResult fetchTripAttendances(long tripId) {
		return applyHandler(new AttendanceHandler(tripId));
	}	
	
	public GeniusResult fetchTripRounds(long tripId) {
		return applyHandler(new RoundHandler(tripId));
	}	
	
	public GeniusResult fetchRoundDetail(long tripId, long roundId) {
		// Round detail is requested only after the trip attendances were refreshed successfully;
		// if they were not, the attendance result is returned as is.
		GeniusResult result = fetchTripAttendances(tripId);
		if (result.success) {
			result = applyHandler(new RoundDetailHandler(tripId, roundId));
		}
		return result;
	}	
	
	public GeniusResult fetchRoundFoursomes(long roundId) {
		return applyHandler(new FoursomeHandler(roundId));
	}
	
	public GeniusResult fetchTripAlbums(long tripId) {
		return applyHandler(new AlbumHandler(tripId));
	}
	
	public GeniusResult fetchAlbumPictures(long albumId) {
		return applyHandler(new PictureHandler(albumId));
	}
	
	/* write operations */
	
	public GeniusResult updateScores(long foursomeId, int hole, int[] scores, long[] participationIds) {
		// The argument order changes here: the handler takes participationIds before scores.
		return applyHandler(new EditScoresHandler(foursomeId, hole, participationIds, scores));
	}
	
	public GeniusResult updatePairings(long roundId, List<Pairing> pairings) {
		return applyHandler(new UpdatePairingsHandler(roundId, pairings));
	}

	/**
	 * isFilename chooses between a file path, taken from the Uri's string form, and a content Uri
	 * opened through the resolver. The image is decoded at reduced size, re-encoded in memory as
	 * JPEG at quality 90, wrapped as a multipart "photo" part and posted. A decode or encode
	 * failure returns early with both flags false.
	 */
	public GeniusResult uploadPicture(Context context, long albumId, Uri pictureUri, boolean isFilename) {		
		GeniusResult result = new GeniusResult();
		ByteArrayOutputStream baos = null;		
		try {
			baos = new ByteArrayOutputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 2 halves each dimension during decoding, so a 2000x1500 photo decodes
			// as 1000x750, a quarter of the pixels, which cuts memory use before compression.
			options.inSampleSize = 2;
			Bitmap picture;
			if (isFilename) {
				picture = BitmapFactory.decodeFile(pictureUri.toString(), options);
			}
			else {
				InputStream pictureStream = context.getContentResolver().openInputStream(pictureUri);
				try {
					picture = BitmapFactory.decodeStream(pictureStream, null, options);
				} finally {
					// Closed in finally so the stream is released even when decoding throws.
					pictureStream.close();
				}
			}
			picture.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		}
		catch (OutOfMemoryError oom) {
			// Catching the Error lets an image too large to decode fail only this upload with
			// success false; System.gc only requests a collection.
			Log.e(TAG, "OutOfMemory while decoding image to upload", oom);
			System.gc();
			result.success = false;
			return result;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Image file not found for upload photo", e);
			result.success = false;
			return result;
		} catch (IOException e) {
			Log.e(TAG, "Image file could not be read for upload photo", e);
			result.success = false;
			return result;
		}
		
		MultipartEntity multipartEntity;
		try {
			multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// toByteArray copies the whole JPEG into a new array, which is why this step catches
			// OutOfMemoryError as well.
			multipartEntity.addPart("photo", new ByteArrayBody(baos.toByteArray(), "image/jpeg", "photo.jpg"));
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "OutOfMemory while converting image to bytes", oom);
			System.gc();
			result.success = false;
			return result;
		} catch (Exception e) {
			Log.e(TAG, "Could not encode multipart form data for image upload", e);
			result.success = false;
			return result;
		}

		// The interceptor adds Basic auth to this POST like any other request made through the
		// client.
		HttpPost request = new HttpPost(String.format(URL_UPLOAD_PHOTO, albumId));
		request.setEntity(multipartEntity);
		
		try {
			HttpResponse response = mHttpClient.execute(request);
			InputStream stream = response.getEntity().getContent();
			String responseStr = DataUtils.toString(stream);
			// The body is read fully before consumeContent so the connection can be released back
			// to the client.
			response.getEntity().consumeContent();
			Log.v(TAG, "Server response for image upload: " + responseStr);
			result.success = true;
			result.networkSuccess = true;
		} catch (ClientProtocolException e) {
			Log.e(TAG, "CPE on image upload", e);
			result.success = false;
			result.networkSuccess = false;
		} catch (SocketException e) {
			Log.e(TAG, "Socket failure on image upload", e);
			result.success = false;
			result.networkSuccess = false;
		} catch (IOException e) {
			Log.e(TAG, "IOE on image upload", e);
			result.success = false;
			result.networkSuccess = false;
		} catch (Exception e) {
			Log.e(TAG, "Exception on image upload", e);
			result.success = false;
			result.networkSuccess = false;
		}
		
		return result;
	}

	/**
	 * Assemble and carry out the contents of a RemoteHandler.
	 * 
	 * @param handler the handler class that will be used to assemble the request
	 */
	private GeniusResult applyHandler(RemoteHandler handler) {
		GeniusResult result = new GeniusResult();

		try {
			// Handlers pass themselves to their request as the content listener and build their
			// operations from fields filled there, so the request must run before
			// buildContentProviderOperations.
			handler.getNetworkRequest().execute(mHttpClient);
			result.networkSuccess = true;
			
			ArrayList<ContentProviderOperation> operations =
				handler.buildContentProviderOperations();
			// A null list means the handler has nothing to store, as with LoginHandler. The batch
			// goes out in a single applyBatch call, so its operations run in list order.
			if (operations != null) {
				mResolver.applyBatch(GeniusProvider.CONTENT_AUTHORITY, operations);
			}
			List<Uri> changeNotificationUris = handler.getChangeNotificationUris();
			if (changeNotificationUris != null) {
				for (Uri uri : changeNotificationUris) {
					mResolver.notifyChange(uri, null);
				}
			}
			result.success = true;
		}
		catch (NetworkRequest.NetworkException e) {
			// Only a network failure clears networkSuccess; the provider failures below leave it
			// true. Exceptions of other types are not caught by this method.
			Log.e(TAG, "Network error", e);
			result.networkSuccess = false; 
			result.success = false;
		}
		catch (RemoteException e) {
			Log.e(TAG, "Remote error while applying operations to content provider", e);
			result.success = false;
		}
		catch (OperationApplicationException e) {
			Log.e(TAG, "Error while applying operations to content provider", e);
			result.success = false;
		}
		
		return result;
	}
	
	/**
	 * This class is used to process server responses and convert them into a
	 * series of ContentProviderOperations for later batch processing.
	 */
	public static abstract class RemoteHandler {
		/**
		 * Contract followed by applyHandler: run the request, then build operations, then notify
		 * URIs; returning null from either of the last two skips that step.
		 */
		public abstract NetworkRequest getNetworkRequest();
		public abstract ArrayList<ContentProviderOperation> buildContentProviderOperations();
		public abstract List<Uri> getChangeNotificationUris();
	}

	@Override
	public void process(HttpRequest request, HttpContext context)
			throws HttpException, IOException {
		// This attribute name is the HttpClient 4 key for the target host's AuthState. The
		// credentials are taken from the fields at request time, so new values from setCredentials
		// apply to the next request whose state has no scheme yet.
		AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");

		if (authState.getAuthScheme() == null) {
			// If no auth scheme available yet, try to initialize it
			// preemptively
		    authState.setAuthScheme(new BasicScheme());
		    authState.setCredentials(new UsernamePasswordCredentials(mUsername, mPassword));
		}
	}
	
	////////////////////////////////////////////////////////////
	
	private static final String SESSION_COOKIE_PREFS_NAME = "session_cookie";
	private static final String SESSION_COOKIE_KEY_COOKIE = "cookie";

	public void saveSessionCookie(Context context) {
		/*
		 * Grab a session cookie from a GET request during the login process and save it to storage.
		 */
		CookieStore store = mHttpClient.getCookieStore();
		// Each cookie is formatted as name=value; domain=... and written under the same key, so
		// after the loop the stored string is the last cookie in the store's list. An empty list
		// leaves any earlier value in place.
		List<Cookie> cookies = store.getCookies();
		if(cookies != null) {
			for (Cookie cookie : cookies) {
				String cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				SharedPreferences cookieStore = 
					context.getSharedPreferences(SESSION_COOKIE_PREFS_NAME, Context.MODE_PRIVATE);
				cookieStore.edit()
					.putString(SESSION_COOKIE_KEY_COOKIE, cookieStr)
					.commit();
			} 
		}	
	}
	
	/**
	 * Get the most recently saved session cookie.
	 */
	public static String getRecentSessionCookie(Context context) {
		SharedPreferences cookieStore = 
			context.getSharedPreferences(SESSION_COOKIE_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null until saveSessionCookie has stored at least one cookie.
		return cookieStore.getString(SESSION_COOKIE_KEY_COOKIE, null);
	}

	public static String getStoredUsername(Context context) {
		SharedPreferences credsStore = 
			context.getSharedPreferences(USER_STORE_PREFS_NAME, Context.MODE_PRIVATE);
		// Null when no username has been stored yet; the constructor then installs null as the
		// current username.
		return credsStore.getString(USER_STORE_KEY_USERNAME, null);
	}

	public static String getStoredPassword(Context context) {
		SharedPreferences credsStore = 
			context.getSharedPreferences(USER_STORE_PREFS_NAME, Context.MODE_PRIVATE);
		return credsStore.getString(USER_STORE_KEY_PASSWORD, null);
	}

	public static boolean userIsAdmin(Context context) {
		SharedPreferences credsStore = 
			context.getSharedPreferences(USER_STORE_PREFS_NAME, Context.MODE_PRIVATE);
		// False by default, until loginUser has recorded a successful login.
		return credsStore.getBoolean(USER_STORE_KEY_IS_ADMIN, false);
	}
}
