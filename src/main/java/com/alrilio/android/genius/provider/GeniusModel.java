/*
 * Defines the names shared by GeniusDatabase and the code that queries it. For each table, a
 * package-private interface names its columns, and a public class combines it with BaseColumns and
 * adds the content URI, MIME types, sort order and builders for nested URIs. Every CONTENT_URI is
 * GeniusProvider.BASE_CONTENT_URI plus the table name from GeniusDatabase.Tables, so the path
 * segments match the SQL table names. Foursome, Tee and Player also carry instance fields, letting
 * them serve as an in-memory scorecard in which a foursome holds a tee and a list of players.
 */
package com.alrilio.android.genius.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class GeniusModel {

	/**
	 * Never instantiated; only the nested types are used.
	 */
	private GeniusModel() { }

	/**
	 * Most names carry a table prefix so they stay unique when tables are joined; role is
	 * unprefixed and is also the name of a participation column.
	 */
	interface TripColumns {
		String TRIP_ID = "trip_id";
		String NAME = "trip_name";
		String IS_ACTIVE = "is_active";
		String ARRIVAL_ON = "arrival_on";
		String DEPARTURE_ON = "departure_on";
		String RESORT_NAME = "resort_name";
		String ROLE = "role";
		String PACKAGE = "package";
	}
	
	/**
	 * Implementing both interfaces puts the column names and _ID in scope as Trip.NAME, Trip._ID
	 * and so on.
	 */
	public static class Trip implements TripColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.TRIP).build();
		
		/**
		 * The dir type describes a cursor of many rows and the item type a single row, per the
		 * Android content provider convention.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.trip";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.trip";
		
		/**
		 * For tripId 42 the result is the trip content URI followed by /42/attendance. The other
		 * builders here follow the same id-then-table pattern.
		 */
		public static Uri buildTripAttendancesUri(long tripId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(tripId))
				.appendPath(GeniusDatabase.Tables.ATTENDANCE)
				.build();
		}

		public static Uri buildTripRoundsUri(long tripId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(tripId))
				.appendPath(GeniusDatabase.Tables.ROUND)
				.build();
		}

		public static Uri buildTripAlbumsUri(long tripId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(tripId))
				.appendPath(GeniusDatabase.Tables.ALBUM)
				.build();
		}

		/**
		 * Values held in the TEXT role column of the trip table.
		 */
		public static final String ROLE_ADMIN = "admin";
		public static final String ROLE_COORDINATOR = "coordinator";
		public static final String ROLE_CAPTAIN = "captain";
		public static final String ROLE_ATTENDING = "attending";
	}
	
	interface RoundColumns {
		String ROUND_ID = "round_id";
		String TRIP_ID = "round_trip_id";
		String TITLE = "round_title";
		String SUBTITLE = "round_subtitle";
	}
	
	public static class Round implements RoundColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.ROUND).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.round";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.round";
		
		/**
		 * Used as an ORDER BY clause, so rounds sort by round_title.
		 */
		public static final String DEFAULT_SORT = TITLE;
		
		public static Uri buildRoundFoursomesUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath(GeniusDatabase.Tables.FOURSOME)
				.build();
		}
		
		public static Uri buildRoundPlayersUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath(GeniusDatabase.Tables.PLAYER)
				.build();
		}
		
		public static Uri buildRoundTeesUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath(GeniusDatabase.Tables.TEE)
				.build();
		}
		
		/**
		 * Appends a fixed word instead of a table name. For roundId 7 the result is the round URI
		 * followed by /7/scorecard.
		 */
		public static Uri buildRoundScorecardsUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath("scorecard")
				.build();
		}

		/**
		 * Carries two ids. For roundId 7 and foursomeId 3 the result is the round URI followed by
		 * /7/edit/3.
		 */
		public static Uri buildRoundEditScorecardUri(long roundId, long foursomeId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath("edit")
				.appendPath(Long.toString(foursomeId))
				.build();
		}
		
		public static Uri buildRoundLeaderboardUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath("leaderboard")
				.build();
		}
		
		public static Uri buildRoundPairingsUri(long roundId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(roundId))
				.appendPath("pairings")
				.build();
		}

	}
	
	interface SlotColumns {
		String SLOT_ID = "slot_id";
		String ROUND_ID = "slot_round_id";
		
		String TEE_AT = "tee_at";
		String LAST_HOLE = "last_hole";
	}
	
	public static class Slot implements SlotColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.SLOT).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.slot";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.slot";
		
		/**
		 * Slots sort by tee_at, a LONG column, so the order is numeric.
		 */
		public static final String DEFAULT_SORT = TEE_AT;
		
		public static Uri buildSlotParticipationsUri(long slotId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(slotId))
				.appendPath(GeniusDatabase.Tables.PARTICIPATION)
				.build();
		}
		
	}
	
	interface ParticipationColumns {
		String PARTICIPATION_ID = "participation_id";
		String SLOT_ID = "participation_slot_id";
		String ATTENDANCE_ID = "participation_attendance_id";
		String POSITION = "position";
		String SCORE = "score";
		String ROLE = "role";
		String GOLFER_HANDLE = "golfer_handle";
		String ACT_ATTENDANCE_ID = "act_attendance_id";
		String BLIND_ID = "blind_id";
	}
	
	public static class Participation implements ParticipationColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.PARTICIPATION).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.participation";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.participation";

		/**
		 * Integers stored in the INTEGER role column of participation.
		 */
		public static final int ROLE_EMPTY = -1;
		public static final int ROLE_NORMAL = 0;
		public static final int ROLE_BLIND = 1;
	}
	
	interface FoursomeColumns {
		String FOURSOME_ID = "foursome_id";
		String ROUND_ID = "foursome_round_id";
		String TEE_ID = "foursome_tee_id";
		String CAN_EDIT = "can_edit";
		String LAST_HOLE_MOBILE = "last_hole_mobile";
		String FOURSOME_POSITION = "foursome_position";
	}
	
	public static class Foursome implements FoursomeColumns, BaseColumns {
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.FOURSOME).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.foursome";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.foursome";
		
		/**
		 * Sorting by _ID follows local insertion order. Because a conflicting insert replaces the
		 * row with a new _id, a foursome written again moves to the end.
		 */
		public static final String DEFAULT_SORT = _ID;

		/**
		 * tee and players start non-null, so callers can fill them without null checks; foursomeId
		 * defaults to 0 until assigned.
		 */
		public long foursomeId;
		public Tee tee = new Tee();
		public List<Player> players = new ArrayList<Player>();
		
		public static Uri buildFoursomeTeesUri(long foursomeId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(foursomeId))
				.appendPath(GeniusDatabase.Tables.TEE)
				.build();
		}
		
	}
	
	interface TeeColumns {
		String TEE_ID = "tee_id";
		/**
		 * The Java name FULL_NAME maps to the column tee_name.
		 */
		String FULL_NAME = "tee_name";
		String PARS = "tee_pars";
		String HANDICAPS = "tee_handicaps";
		String YARDAGES = "tee_yardages";
	}
	
	public static class Tee implements TeeColumns, BaseColumns {
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.TEE).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.tee";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.tee";
		
		public static final String DEFAULT_SORT = _ID;

		/**
		 * These per-hole values are held in TEXT columns of the tee table, and each field is null
		 * until assigned.
		 */
		public String name;
		public int[] pars;
		public int[] handicaps;
		public int[] yardages;
		
		public static Uri buildTeePlayersUri(long teeId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(teeId))
				.appendPath(GeniusDatabase.Tables.PLAYER)
				.build();
		}

	}

	interface PlayerColumns {
		String PLAYER_ID = "player_id";
		String FOURSOME_ID = "player_foursome_id";

		String NAME = "player_name";
		String COURSE_HANDICAP = "course_handicap";
		String POSITION = "position";
		String USGA_INDEX = "usga_index";
		String SCORES = "scores";
		/**
		 * This is the player's own pars column. The tee's column is tee_pars, so the two stay
		 * distinct in the scorecard joins, which include both tables.
		 */
		String PARS = "pars";
		String STROKES = "strokes";
	}
	
	public static class Player implements PlayerColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.PLAYER).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.player";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.player";

		public static final String DEFAULT_SORT = NAME;

		/**
		 * Named score values -1 and 0, both at most zero.
		 */
		public static final int SCORE_UNSET = -1;
		public static final int SCORE_SKIP = 0;
		
		/**
		 * In-memory fields; scores is not initialized, so it stays null until assigned.
		 */
		public long playerId;
		public String name;
		public String courseHandicap;
		public int[] scores;
		public int position;
		
	}

	interface AttendanceColumns {
		String ATTENDANCE_ID = "attendance_id";
		String TRIP_ID = "attendance_trip_id";
		String FIRST_NAME = "first_name";
		String LAST_NAME = "last_name";
		String HANDLE = "handle";
		String COMPANION_NAME = "companion_name";
		String EMERGENCY_PHONE = "emergency_phone";
		String ARRIVAL_AT = "arrival_at";
		String DEPARTURE_AT = "departure_at";
		String ARRIVAL_DETAILS = "arrival_details";
		String DEPARTURE_DETAILS = "departure_details";
		String RENTING_CAR = "renting_car";
		String SHUTTLE_TO = "shuttle_to";
		String SHUTTLE_FROM = "shuttle_from";
	}
	
	public static class Attendance implements AttendanceColumns, BaseColumns {
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.ATTENDANCE).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.attendance";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.attendance";

		/**
		 * Raw ORDER BY text: last_name, then first_name, which are the values of LAST_NAME and
		 * FIRST_NAME.
		 */
		public static final String DEFAULT_SORT = "last_name, first_name";
	}
	
	interface AlbumColumns {
		String ALBUM_ID = "album_id";
		String TRIP_ID = "album_trip_id";
		String NAME = "album_name";
	}
	
	public static class Album implements AlbumColumns, BaseColumns {
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.ALBUM).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.album";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.album";
		
		/**
		 * For albumId 5 the result is the album URI followed by /5/picture.
		 */
		public static Uri buildAlbumPicturesUri(long albumId) {
			return CONTENT_URI.buildUpon()
				.appendPath(Long.toString(albumId))
				.appendPath(GeniusDatabase.Tables.PICTURE)
				.build();
		}
		
	}
	
	interface PictureColumns {
		String PICTURE_ID = "picture_id";
		String ALBUM_ID = "picture_album_id";
		String CAPTION = "caption";
		/**
		 * The Java name DISPLAY_URL maps to the column url.
		 */
		String DISPLAY_URL = "url";
		String URL_SMALL = "url_small";
	}
	
	public static class Picture implements PictureColumns, BaseColumns {
		public static final Uri CONTENT_URI = GeniusProvider.BASE_CONTENT_URI.buildUpon().appendPath(GeniusDatabase.Tables.PICTURE).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alrilio.picture";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.alrilio.picture";

	}

}
