/*
 * Creates and versions the local SQLite store of ten tables (trips, attendances, rounds, slots,
 * participations, foursomes, tees, players, albums, pictures) and keeps four join expressions for
 * combined queries. The framework calls onCreate the first time the file is opened and onUpgrade
 * when the stored version is below DATABASE_VERSION. onUpgrade drops everything and reruns
 * onCreate, so the schema is rebuilt rather than migrated. Every column name comes from the column
 * interfaces in GeniusModel, so the two files must agree on each name.
 */
package com.alrilio.android.genius.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.alrilio.android.genius.provider.GeniusModel.AlbumColumns;
import com.alrilio.android.genius.provider.GeniusModel.AttendanceColumns;
import com.alrilio.android.genius.provider.GeniusModel.FoursomeColumns;
import com.alrilio.android.genius.provider.GeniusModel.ParticipationColumns;
import com.alrilio.android.genius.provider.GeniusModel.PictureColumns;
import com.alrilio.android.genius.provider.GeniusModel.PlayerColumns;
import com.alrilio.android.genius.provider.GeniusModel.RoundColumns;
import com.alrilio.android.genius.provider.GeniusModel.SlotColumns;
import com.alrilio.android.genius.provider.GeniusModel.TeeColumns;
import com.alrilio.android.genius.provider.GeniusModel.TripColumns;

/**
 * The local sqlite database
 */
public final class GeniusDatabase extends SQLiteOpenHelper {

	private static final String TAG = "GTG DB";

	public static final String DATABASE_NAME = "genius.sqlite";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which wipes
	 * every locally stored row.
	 */
	public static final int DATABASE_VERSION = 8;
	
	/**
	 * Table names double as path segments of the content URIs built in GeniusModel. The join
	 * conditions below name columns without a table prefix, which works because each table's key
	 * columns carry their own prefix, e.g. foursome_round_id versus round_id.
	 */
	public interface Tables {
		static final String TRIP = "trip";
		static final String ATTENDANCE = "attendance";
		
		static final String ROUND = "round";
		static final String SLOT = "slot";
		static final String PARTICIPATION = "participation";
		
		static final String FOURSOME = "foursome";
		static final String TEE = "tee";
		static final String PLAYER = "player";
		
		static final String ALBUM = "album";
		static final String PICTURE = "picture";

		/**
		 * Round to foursome to player to trip, all inner joins. A round yields rows only once it
		 * has a foursome with at least one player and a trip row with a matching trip_id. Each
		 * result row is one player with its round and trip columns alongside.
		 */
		static final String LEADERBOARD = ROUND + " INNER JOIN " + FOURSOME
			+ " ON " + FoursomeColumns.ROUND_ID + "=" + RoundColumns.ROUND_ID
			+ " INNER JOIN " + PLAYER
			+ " ON " + PlayerColumns.FOURSOME_ID + "=" + FoursomeColumns.FOURSOME_ID
			+ " INNER JOIN " + TRIP
			+ " ON " + RoundColumns.TRIP_ID + "=" + TripColumns.TRIP_ID;
	
		/**
		 * Same chain as LEADERBOARD without the trip, but the tee is a left outer join. A foursome
		 * whose foursome_tee_id matches no tee row still returns its players, with the tee columns
		 * null.
		 */
		static final String EDIT_SCORECARD = ROUND + " INNER JOIN " + FOURSOME
			+ " ON " + FoursomeColumns.ROUND_ID + "=" + RoundColumns.ROUND_ID
			+ " INNER JOIN " + PLAYER
			+ " ON " + PlayerColumns.FOURSOME_ID + "=" + FoursomeColumns.FOURSOME_ID
			+ " LEFT OUTER JOIN " + TEE
			+ " ON " + FoursomeColumns.TEE_ID + "=" + TeeColumns.TEE_ID;
		
		/**
		 * Round, slot and participation are joined as inner joins, since a bare JOIN is an inner
		 * join in SQLite. Attendance is a left outer join, so a participation whose
		 * participation_attendance_id matches no attendance row, for example a null one, still
		 * appears with null attendance columns.
		 */
		static final String PAIRINGS = ROUND + " INNER JOIN " + SLOT
			+ " ON " + SlotColumns.ROUND_ID + "=" + RoundColumns.ROUND_ID
			+ " JOIN " + PARTICIPATION
			+ " ON " + ParticipationColumns.SLOT_ID + "=" + SlotColumns.SLOT_ID
			+ " LEFT OUTER JOIN " + ATTENDANCE
			+ " ON " + ParticipationColumns.ATTENDANCE_ID + "=" + AttendanceColumns.ATTENDANCE_ID;

		/**
		 * Character for character the same expression as EDIT_SCORECARD; editing one does not
		 * change the other.
		 */
		static final String SCORECARDS = ROUND + " INNER JOIN " + FOURSOME
			+ " ON " + FoursomeColumns.ROUND_ID + "=" + RoundColumns.ROUND_ID
			+ " INNER JOIN " + PLAYER
			+ " ON " + PlayerColumns.FOURSOME_ID + "=" + FoursomeColumns.FOURSOME_ID
			+ " LEFT OUTER JOIN " + TEE
			+ " ON " + FoursomeColumns.TEE_ID + "=" + TeeColumns.TEE_ID;

	}
	
	/**
	 * A null cursor factory selects the default cursors. The file is not opened or created until a
	 * readable or writable database is first requested.
	 */
	public GeniusDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table gets an autoincrement _id, the column Android cursor adapters require, plus a
		// UNIQUE key on its own id columns with ON CONFLICT REPLACE. An insert that matches an
		// existing key deletes the old row and inserts the new one, so writing the same record
		// twice acts as an upsert but assigns a fresh _id. Columns typed LONG get NUMERIC affinity
		// in SQLite, because the name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or
		// DOUB.
		db.execSQL("CREATE TABLE " + Tables.TRIP + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TripColumns.TRIP_ID + " LONG, "
			+ TripColumns.NAME + " TEXT, "
			+ TripColumns.IS_ACTIVE + " INTEGER, "
			+ TripColumns.ARRIVAL_ON + " LONG, "
			+ TripColumns.DEPARTURE_ON + " LONG, "
			+ TripColumns.RESORT_NAME + " TEXT, "
			+ TripColumns.ROLE + " TEXT, "
			+ TripColumns.PACKAGE + " TEXT,"
			+ " UNIQUE (" + TripColumns.TRIP_ID + ") ON CONFLICT REPLACE);");

		// Keyed on the pair (attendance_id, attendance_trip_id), so one attendance id may occur
		// once per trip; a second insert for the same pair replaces the first.
		db.execSQL("CREATE TABLE " + Tables.ATTENDANCE + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AttendanceColumns.ATTENDANCE_ID + " LONG, "
			+ AttendanceColumns.TRIP_ID + " LONG, "
			+ AttendanceColumns.FIRST_NAME + " TEXT, "
			+ AttendanceColumns.LAST_NAME + " TEXT, "
			+ AttendanceColumns.HANDLE + " TEXT, "
			+ AttendanceColumns.COMPANION_NAME + " TEXT, "
			+ AttendanceColumns.EMERGENCY_PHONE + " TEXT, "
			+ AttendanceColumns.ARRIVAL_AT + " TEXT, "
			+ AttendanceColumns.DEPARTURE_AT + " TEXT, "
			+ AttendanceColumns.ARRIVAL_DETAILS + " TEXT, "
			+ AttendanceColumns.DEPARTURE_DETAILS + " TEXT, "
			+ AttendanceColumns.RENTING_CAR + " TEXT, "
			+ AttendanceColumns.SHUTTLE_TO + " TEXT, "
			+ AttendanceColumns.SHUTTLE_FROM + " TEXT,"
			+ " UNIQUE (" + AttendanceColumns.ATTENDANCE_ID + "," + AttendanceColumns.TRIP_ID + ") ON CONFLICT REPLACE);");
		
		// round_trip_id is the column that Tables.LEADERBOARD matches against trip_id.
		db.execSQL("CREATE TABLE " + Tables.ROUND + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RoundColumns.ROUND_ID + " LONG, "
			+ RoundColumns.TRIP_ID + " LONG, "
			+ RoundColumns.TITLE + " TEXT, "
			+ RoundColumns.SUBTITLE + " TEXT,"
			+ " UNIQUE (" + RoundColumns.ROUND_ID + "," + RoundColumns.TRIP_ID + ") ON CONFLICT REPLACE);");

		db.execSQL("CREATE TABLE " + Tables.SLOT + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SlotColumns.SLOT_ID + " LONG, "
			+ SlotColumns.ROUND_ID + " LONG, "
			+ SlotColumns.TEE_AT + " LONG, "
			+ SlotColumns.LAST_HOLE + " INTEGER,"
			+ " UNIQUE (" + SlotColumns.SLOT_ID + "," + SlotColumns.ROUND_ID + ") ON CONFLICT REPLACE);");

		// The role column holds the Participation.ROLE_* integers. The order of columns inside a
		// UNIQUE constraint does not change which rows conflict.
		db.execSQL("CREATE TABLE " + Tables.PARTICIPATION + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ParticipationColumns.PARTICIPATION_ID + " LONG, "
			+ ParticipationColumns.SLOT_ID + " LONG, "
			+ ParticipationColumns.ATTENDANCE_ID + " LONG, "
			+ ParticipationColumns.POSITION + " INTEGER, "
			+ ParticipationColumns.SCORE + " TEXT, "
			+ ParticipationColumns.ROLE + " INTEGER, "
			+ ParticipationColumns.GOLFER_HANDLE + " TEXT, "
			+ ParticipationColumns.ACT_ATTENDANCE_ID + " LONG, "
			+ ParticipationColumns.BLIND_ID + " LONG,"
			+ " UNIQUE (" + ParticipationColumns.SLOT_ID + "," + ParticipationColumns.PARTICIPATION_ID + ") ON CONFLICT REPLACE);");

		// No table declares a foreign key, so a foursome_tee_id with no tee row is accepted; the
		// scorecard joins cope with this through their left outer join.
		db.execSQL("CREATE TABLE " + Tables.FOURSOME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FoursomeColumns.FOURSOME_ID + " LONG, "
			+ FoursomeColumns.ROUND_ID + " LONG, "
			+ FoursomeColumns.TEE_ID + " LONG, "
			+ FoursomeColumns.CAN_EDIT + " INTEGER, "
			+ FoursomeColumns.LAST_HOLE_MOBILE + " INTEGER, "
			+ FoursomeColumns.FOURSOME_POSITION + " LONG,"
			+ " UNIQUE (" + FoursomeColumns.FOURSOME_ID + "," + FoursomeColumns.ROUND_ID + ") ON CONFLICT REPLACE);");

		// Unique on tee_id alone, so one tee row can serve every foursome that points at it. Pars,
		// handicaps and yardages are TEXT columns, although Tee exposes them as int arrays.
		db.execSQL("CREATE TABLE " + Tables.TEE + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TeeColumns.TEE_ID + " LONG, "
			+ TeeColumns.FULL_NAME + " TEXT, "
			+ TeeColumns.PARS + " TEXT, "
			+ TeeColumns.HANDICAPS + " TEXT, "
			+ TeeColumns.YARDAGES + " TEXT,"
			+ " UNIQUE (" + TeeColumns.TEE_ID + ") ON CONFLICT REPLACE);");

		// Unique per (player_id, player_foursome_id), so the same player id may appear once in
		// each of several foursomes.
		db.execSQL("CREATE TABLE " + Tables.PLAYER + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PlayerColumns.PLAYER_ID + " LONG, "
			+ PlayerColumns.FOURSOME_ID + " LONG, "
			+ PlayerColumns.NAME + " TEXT, "
			+ PlayerColumns.COURSE_HANDICAP + " TEXT, "
			+ PlayerColumns.POSITION + " INTEGER, "
			+ PlayerColumns.USGA_INDEX + " TEXT, "
			+ PlayerColumns.SCORES + " TEXT, "
			+ PlayerColumns.PARS + " TEXT, "
			+ PlayerColumns.STROKES + " TEXT,"
			+ " UNIQUE (" + PlayerColumns.PLAYER_ID + "," + PlayerColumns.FOURSOME_ID + ") ON CONFLICT REPLACE);");
		
		db.execSQL("CREATE TABLE " + Tables.ALBUM + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AlbumColumns.ALBUM_ID + " LONG, "
			+ AlbumColumns.TRIP_ID + " LONG, "
			+ AlbumColumns.NAME + " TEXT,"
			+ " UNIQUE (" + AlbumColumns.ALBUM_ID + "," + AlbumColumns.TRIP_ID + ") ON CONFLICT REPLACE);");

		// picture_album_id refers to album_id, and the pair is the unique key, so one picture id
		// may appear in more than one album.
		db.execSQL("CREATE TABLE " + Tables.PICTURE + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PictureColumns.PICTURE_ID + " LONG, "
			+ PictureColumns.ALBUM_ID + " LONG, "
			+ PictureColumns.CAPTION + " TEXT, "
			+ PictureColumns.DISPLAY_URL + " TEXT, "
			+ PictureColumns.URL_SMALL + " TEXT,"
			+ " UNIQUE (" + PictureColumns.PICTURE_ID + ", " + PictureColumns.ALBUM_ID + ") ON CONFLICT REPLACE);");

		Log.i(TAG, "Database created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TRIP);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.ATTENDANCE);

		db.execSQL("DROP TABLE IF EXISTS " + Tables.ROUND);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.SLOT);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PARTICIPATION);

		db.execSQL("DROP TABLE IF EXISTS " + Tables.FOURSOME);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TEE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PLAYER);

		db.execSQL("DROP TABLE IF EXISTS " + Tables.ALBUM);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PICTURE);
		
		Log.i(TAG, "Database destroyed");
		// This must run after all the drops. None of the CREATE TABLE statements use IF NOT
		// EXISTS, so a table left in place would make onCreate fail.
		onCreate(db);
	}
}
