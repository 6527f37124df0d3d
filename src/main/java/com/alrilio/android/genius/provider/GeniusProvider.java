/*
 * Exposes the app's SQLite tables through an Android content provider, mapping each content URI to
 * a table or joined view and to a MIME type. The static sUriMatcher turns a URI into an integer
 * code, and getType, insert and buildSelection each switch on that code. Query, update and delete
 * all go through buildSelection, which picks the table and adds filters taken from the URI path
 * before the caller's own selection is added. Insert accepts only top-level collection URIs.
 * applyBatch runs a list of operations inside one database transaction. onCreate must run before
 * any other method, because it is what sets up the matcher, the database helper and the resolver.
 */
package com.alrilio.android.genius.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alrilio.android.genius.utils.SelectionBuilder;

import java.util.ArrayList;

public final class GeniusProvider extends ContentProvider
{
    protected static final String TAG = "GeniusProvider";

    /**
     * Every URI is registered under this authority, so a URI with any other authority gets
     * NO_MATCH and falls to the default branch of each switch.
     */
    public static final String CONTENT_AUTHORITY = "com.alrilio.android.genius.provider.GeniusProvider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * First path segment for each entity; each one also serves as the collection URI for that
     * entity.
     */
    public static final String PATH_TRIP = "trip";
    public static final String PATH_ATTENDANCE = "attendance";
    public static final String PATH_ROUND = "round";
    public static final String PATH_FOURSOME = "foursome";
    public static final String PATH_SLOT = "slot";
    public static final String PATH_PARTICIPATION = "participation";
    public static final String PATH_TEE = "tee";
    public static final String PATH_PLAYER = "player";
    public static final String PATH_ALBUM = "album";
    public static final String PATH_PICTURE = "picture";

    /**
     * These segments are used only after "round/#", to pick a view of one round rather than a
     * table of its own.
     */
    public static final String PATH_EDIT = "edit";
    public static final String PATH_SCORECARD = "scorecard";
    public static final String PATH_LEADERBOARD = "leaderboard";
    public static final String PATH_PAIRINGS = "pairings";

    /**
     * Match codes returned by sUriMatcher. The hundreds digit groups the codes by entity, and the
     * low digits pick the item or a nested collection. Every value must be distinct, since all
     * three switches branch on them.
     */
    private static final int TRIP = 100;
    private static final int TRIP_ID = 101;
    private static final int TRIP_ID_ATTENDANCE = 102;
    private static final int TRIP_ID_ROUNDS = 103;
    private static final int TRIP_ID_ALBUMS = 104;

    private static final int ATTENDANCE = 200;
    private static final int ATTENDANCE_ID = 201;

    private static final int ROUND = 300;
    private static final int ROUND_ID = 301;
    private static final int ROUND_ID_FOURSOMES = 302;
    private static final int ROUND_ID_PLAYERS = 303;
    private static final int ROUND_ID_TEES = 304;
    private static final int ROUND_ID_SCORECARDS = 305;
    private static final int ROUND_ID_EDIT_SCORECARD = 306;
    private static final int ROUND_ID_LEADERBOARD = 307;
    private static final int ROUND_ID_SLOT = 308;
    private static final int ROUND_ID_PAIRINGS = 309;

    private static final int FOURSOME = 400;
    private static final int FOURSOME_ID = 401;
    private static final int FOURSOME_ID_PLAYERS = 402;

    private static final int SLOT = 500;
    private static final int SLOT_ID = 501;
    private static final int SLOT_ID_PARTICIPATION = 502;

    private static final int PARTICIPATION = 600;
    private static final int PARTICIPATION_ID = 601;

    private static final int TEE = 700;
    private static final int TEE_ID = 701;

    private static final int PLAYER = 800;
    private static final int PLAYER_ID = 801;

    private static final int ALBUM = 900;
    private static final int ALBUM_ID = 901;
    private static final int ALBUM_ID_PICTURE = 902;

    private static final int PICTURE = 1000;
    private static final int PICTURE_ID = 1001;

    /**
     * Static and null until the first onCreate, so getType, insert and buildSelection would fail
     * if they were called before it.
     */
    private static UriMatcher sUriMatcher = null;

    private GeniusDatabase mDatabaseHelper;
    private ContentResolver mResolver;

    /**
     * In each pattern "#" matches only a numeric segment, so "trip/abc" gets NO_MATCH. For
     * example, "round/7/edit/3" matches ROUND_ID_EDIT_SCORECARD, and its path segments are [round,
     * 7, edit, 3].
     */
    private static UriMatcher buildUriMatcher(Context context)
    {
        String authority = CONTENT_AUTHORITY;
        // NO_MATCH is the code returned for the bare authority and for any unregistered path.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, PATH_TRIP, TRIP);
        matcher.addURI(authority, PATH_TRIP + "/#", TRIP_ID);
        matcher.addURI(authority, PATH_TRIP + "/#/" + PATH_ATTENDANCE, TRIP_ID_ATTENDANCE);
        matcher.addURI(authority, PATH_TRIP + "/#/" + PATH_ROUND, TRIP_ID_ROUNDS);
        matcher.addURI(authority, PATH_TRIP + "/#/" + PATH_ALBUM, TRIP_ID_ALBUMS);
        matcher.addURI(authority, PATH_ATTENDANCE, ATTENDANCE);
        matcher.addURI(authority, PATH_ATTENDANCE + "/#", ATTENDANCE_ID);
        matcher.addURI(authority, PATH_ROUND, ROUND);
        matcher.addURI(authority, PATH_ROUND + "/#", ROUND_ID);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_FOURSOME, ROUND_ID_FOURSOMES);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_PLAYER, ROUND_ID_PLAYERS);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_TEE, ROUND_ID_TEES);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_SCORECARD, ROUND_ID_SCORECARDS);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_EDIT + "/#", ROUND_ID_EDIT_SCORECARD);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_LEADERBOARD, ROUND_ID_LEADERBOARD);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_SLOT, ROUND_ID_SLOT);
        matcher.addURI(authority, PATH_ROUND + "/#/" + PATH_PAIRINGS, ROUND_ID_PAIRINGS);
        matcher.addURI(authority, PATH_FOURSOME, FOURSOME);
        matcher.addURI(authority, PATH_FOURSOME + "/#", FOURSOME_ID);
        matcher.addURI(authority, PATH_FOURSOME + "/#/" + PATH_PLAYER, FOURSOME_ID_PLAYERS);
        matcher.addURI(authority, PATH_SLOT, SLOT);
        matcher.addURI(authority, PATH_SLOT + "/#", SLOT_ID);
        matcher.addURI(authority, PATH_SLOT + "/#/" + PATH_PARTICIPATION, SLOT_ID_PARTICIPATION);
        matcher.addURI(authority, PATH_PARTICIPATION, PARTICIPATION);
        matcher.addURI(authority, PATH_PARTICIPATION + "/#", PARTICIPATION_ID);
        matcher.addURI(authority, PATH_TEE, TEE);
        matcher.addURI(authority, PATH_TEE + "/#", TEE_ID);
        matcher.addURI(authority, PATH_PLAYER, PLAYER);
        matcher.addURI(authority, PATH_PLAYER + "/#", PLAYER_ID);
        matcher.addURI(authority, PATH_ALBUM, ALBUM);
        matcher.addURI(authority, PATH_ALBUM + "/#", ALBUM_ID);
        matcher.addURI(authority, PATH_ALBUM + "/#/" + PATH_PICTURE, ALBUM_ID_PICTURE);
        matcher.addURI(authority, PATH_PICTURE, PICTURE);
        matcher.addURI(authority, PATH_PICTURE + "/#", PICTURE_ID);
        return matcher;
    }

    @Override
    public boolean onCreate()
    {
        // Each field is built only when it is still null, so a repeated onCreate reuses the
        // objects that already exist instead of replacing them.
        synchronized (this)
        {
            if (mDatabaseHelper == null)
                mDatabaseHelper = new GeniusDatabase(getContext());
            if (mResolver == null)
                mResolver = getContext().getContentResolver();
            if (sUriMatcher == null)
                sUriMatcher = buildUriMatcher(getContext());
        }
        // Returning true tells the platform the provider loaded.
        return true;
    }

    /**
     * Collection codes map to CONTENT_TYPE and "/#" item codes map to CONTENT_ITEM_TYPE. A nested
     * path such as "trip/#/round" reports the type of the child entity it lists, not the parent's.
     */
    @Override
    public String getType(Uri uri)
    {
        String type = null;
        switch (sUriMatcher.match(uri))
        {
            case TRIP:
                type = GeniusModel.Trip.CONTENT_TYPE;
                break;
            case TRIP_ID:
                type = GeniusModel.Trip.CONTENT_ITEM_TYPE;
                break;
            case TRIP_ID_ATTENDANCE:
                type = GeniusModel.Attendance.CONTENT_TYPE;
                break;
            case TRIP_ID_ROUNDS:
                type = GeniusModel.Round.CONTENT_TYPE;
                break;
            case TRIP_ID_ALBUMS:
                type = GeniusModel.Album.CONTENT_TYPE;
                break;
            case ATTENDANCE:
                type = GeniusModel.Attendance.CONTENT_TYPE;
                break;
            case ATTENDANCE_ID:
                type = GeniusModel.Attendance.CONTENT_ITEM_TYPE;
                break;
            case ROUND:
                type = GeniusModel.Round.CONTENT_TYPE;
                break;
            case ROUND_ID:
                type = GeniusModel.Round.CONTENT_ITEM_TYPE;
                break;
            case ROUND_ID_FOURSOMES:
                type = GeniusModel.Foursome.CONTENT_TYPE;
                break;
            case ROUND_ID_PLAYERS:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case ROUND_ID_TEES:
                type = GeniusModel.Tee.CONTENT_TYPE;
                break;
            // The leaderboard and both scorecard views read joined tables but report the player
            // list type.
            case ROUND_ID_LEADERBOARD:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case ROUND_ID_SCORECARDS:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case ROUND_ID_EDIT_SCORECARD:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case ROUND_ID_SLOT:
                type = GeniusModel.Slot.CONTENT_TYPE;
                break;
            // The pairings join returns one row per participation.
            case ROUND_ID_PAIRINGS:
                type = GeniusModel.Participation.CONTENT_TYPE;
                break;
            case FOURSOME:
                type = GeniusModel.Foursome.CONTENT_TYPE;
                break;
            case FOURSOME_ID:
                type = GeniusModel.Foursome.CONTENT_ITEM_TYPE;
                break;
            case FOURSOME_ID_PLAYERS:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case SLOT:
                type = GeniusModel.Slot.CONTENT_TYPE;
                break;
            case SLOT_ID:
                type = GeniusModel.Slot.CONTENT_ITEM_TYPE;
                break;
            case SLOT_ID_PARTICIPATION:
                type = GeniusModel.Participation.CONTENT_TYPE;
                break;
            case PARTICIPATION:
                type = GeniusModel.Participation.CONTENT_TYPE;
                break;
            case PARTICIPATION_ID:
                type = GeniusModel.Participation.CONTENT_ITEM_TYPE;
                break;
            case TEE:
                type = GeniusModel.Tee.CONTENT_TYPE;
                break;
            case TEE_ID:
                type = GeniusModel.Tee.CONTENT_ITEM_TYPE;
                break;
            case PLAYER:
                type = GeniusModel.Player.CONTENT_TYPE;
                break;
            case PLAYER_ID:
                type = GeniusModel.Player.CONTENT_ITEM_TYPE;
                break;
            case ALBUM:
                type = GeniusModel.Album.CONTENT_TYPE;
                break;
            case ALBUM_ID:
                type = GeniusModel.Album.CONTENT_ITEM_TYPE;
                break;
            case ALBUM_ID_PICTURE:
                type = GeniusModel.Picture.CONTENT_TYPE;
                break;
            case PICTURE:
                type = GeniusModel.Picture.CONTENT_TYPE;
                break;
            case PICTURE_ID:
                type = GeniusModel.Picture.CONTENT_ITEM_TYPE;
                break;
            // An unregistered URI throws here instead of returning null. This differs from insert
            // and buildSelection, which throw UnsupportedOperationException.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /**
     * Every operation is applied against this provider, so it goes through the insert, update and
     * delete below. The shared results array lets a later operation use back-references to the ids
     * or counts produced by earlier ones.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++)
            {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // This line is reached only if every operation returned normally. If any operation
            // throws, endTransaction in the finally block ends the transaction without marking it
            // successful, so the batch is rolled back and the exception reaches the caller.
            db.setTransactionSuccessful();
            return results;
        } finally
        {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The URI fixes the table and any parent filter, and the caller's selection is added on
        // top. For example, deleting "round/7/player" removes only the players in foursomes of
        // round 7 that also match the selection.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSelection(uri);
        // The result is the row count reported by SelectionBuilder.delete.
        final int affectedRows = builder.where(selection, selectionArgs).delete(db);
        return affectedRows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri newUri;
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Only the ten bare collection codes are handled. Item URIs and nested ones such as
        // "trip/5/round" fall to the default branch and throw.
        switch (match)
        {
            case TRIP:
                // insertOrThrow throws SQLException when the insert fails, rather than returning
                // -1. The values must carry "trip_id", because the returned URI is built from that
                // supplied value and not from the row id SQLite returns. Each case below follows
                // the same pattern with its own id column.
                db.insertOrThrow("trip", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Trip.CONTENT_URI, values.getAsLong("trip_id"));
                break;
            case ATTENDANCE:
                db.insertOrThrow("attendance", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Attendance.CONTENT_URI, values.getAsLong("attendance_id"));
                break;
            case ROUND:
                db.insertOrThrow("round", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Round.CONTENT_URI, values.getAsLong("round_id"));
                break;
            case FOURSOME:
                db.insertOrThrow("foursome", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Foursome.CONTENT_URI, values.getAsLong("foursome_id"));
                break;
            case SLOT:
                db.insertOrThrow("slot", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Slot.CONTENT_URI, values.getAsLong("slot_id"));
                break;
            case PLAYER:
                db.insertOrThrow("player", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Player.CONTENT_URI, values.getAsLong("player_id"));
                break;
            case PARTICIPATION:
                db.insertOrThrow("participation", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Participation.CONTENT_URI, values.getAsLong("participation_id"));
                break;
            case TEE:
                db.insertOrThrow("tee", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Tee.CONTENT_URI, values.getAsLong("tee_id"));
                break;
            case ALBUM:
                db.insertOrThrow("album", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Album.CONTENT_URI, values.getAsLong("album_id"));
                break;
            case PICTURE:
                db.insertOrThrow("picture", null, values);
                newUri = ContentUris.withAppendedId(GeniusModel.Picture.CONTENT_URI, values.getAsLong("picture_id"));
                break;
            default:
                throw new UnsupportedOperationException("Insert not supported for uri: " + uri);
        }
        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Reads use the readable database, while update, delete and insert ask for the writable
        // one.
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final SelectionBuilder builder = buildSelection(uri);
        final Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // The cursor watches the exact URI it was queried with, so it is told to refresh only when
        // a change is signalled on that URI.
        if (c != null)
            c.setNotificationUri(mResolver, uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Uses the same URI-to-selection mapping as delete, so a nested URI limits the update to
        // the children of the given parent.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSelection(uri);
        final int affectedRows = builder.where(selection, selectionArgs).update(db, values);
        return affectedRows;
    }

    /**
     * Shared by query, update and delete. The returned builder already holds the table and any
     * filter that comes from the URI path. For example, "trip/12/round" has segments [trip, 12,
     * round]; get(1) is "12", so the builder targets table "round" where round_trip_id=12.
     */
    private SelectionBuilder buildSelection(Uri uri)
    {
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        // These hold the ids read from the path. Only the round and foursome cases set them.
        String roundId = null;
        String foursomeId = null;

        switch (match)
        {
            case TRIP:
                builder.table("trip");
                break;
            case TRIP_ID: {
                // For "/#" item URIs, parseId reads the last segment as a long. The matcher has
                // already checked that this segment is numeric.
                long tripId = ContentUris.parseId(uri);
                builder.table("trip").where("trip_id=?", Long.toString(tripId));
                break;
            }
            case TRIP_ID_ATTENDANCE: {
                // In nested URIs the parent id is always segment 1, and it is bound as a string
                // argument without being parsed.
                String tripId = uri.getPathSegments().get(1);
                builder.table("attendance").where("attendance_trip_id=?", tripId);
                break;
            }
            case TRIP_ID_ROUNDS: {
                String tripId = uri.getPathSegments().get(1);
                builder.table("round").where("round_trip_id=?", tripId);
                break;
            }
            case TRIP_ID_ALBUMS: {
                String tripId = uri.getPathSegments().get(1);
                builder.table("album").where("album_trip_id=?", tripId);
                break;
            }
            case ATTENDANCE:
                builder.table("attendance");
                break;
            case ATTENDANCE_ID: {
                long attendanceId = ContentUris.parseId(uri);
                builder.table("attendance").where("attendance_id=?", Long.toString(attendanceId));
                break;
            }
            case ROUND:
                builder.table("round");
                break;
            case ROUND_ID: {
                long id = ContentUris.parseId(uri);
                builder.table("round").where("round_id=?", Long.toString(id));
                break;
            }
            case ROUND_ID_FOURSOMES: {
                roundId = uri.getPathSegments().get(1);
                builder.table("foursome").where("foursome_round_id=?", roundId);
                break;
            }
            case ROUND_ID_PLAYERS: {
                roundId = uri.getPathSegments().get(1);
                // Players do not point at a round directly, so the filter goes through foursome:
                // it keeps players whose foursome has the given round id.
                builder.table("player").where("player_foursome_id IN (SELECT foursome_id FROM foursome WHERE foursome_round_id=?)", roundId);
                break;
            }
            case ROUND_ID_TEES: {
                roundId = uri.getPathSegments().get(1);
                // Tees are found through the round's foursomes. Because this uses IN rather than a
                // join, a tee shared by several foursomes still appears only once.
                builder.table("tee").where("tee_id IN (SELECT foursome_tee_id FROM foursome WHERE foursome_round_id=?)", roundId);
                break;
            }
            case ROUND_ID_LEADERBOARD: {
                roundId = uri.getPathSegments().get(1);
                // Reads the joined table named by GeniusDatabase.Tables.LEADERBOARD. "_id" is
                // given to mapToTable once for each of trip, round, foursome and player, and rows
                // are kept by round_id.
                builder.table(GeniusDatabase.Tables.LEADERBOARD).mapToTable("_id", "trip").
                        mapToTable("_id", "round").
                        mapToTable("_id", "foursome").
                        mapToTable("_id", "player").where("round_id=?", roundId);
                break;
            }
            case ROUND_ID_SCORECARDS:
            case ROUND_ID_EDIT_SCORECARD: {
                roundId = uri.getPathSegments().get(1);
                // For "round/7/edit/3" the segments are [round, 7, edit, 3], so get(3) gives
                // foursome "3". Plain scorecard URIs leave this null.
                foursomeId = match == ROUND_ID_EDIT_SCORECARD ? uri.getPathSegments().get(3) : null;
                builder.table(GeniusDatabase.Tables.SCORECARDS).mapToTable("_id", "round").
                        mapToTable("_id", "foursome").
                        mapToTable("_id", "player").
                        mapToTable("_id", "tee").
                        where("round_id=?", roundId);
                // The foursome filter is added only on the edit path. For example, round 7 with
                // foursome 3 gives round_id=7 and also foursome_id=3, while "round/7/scorecard"
                // returns every foursome's card for that round.
                if (foursomeId != null)
                    builder.where("foursome_id=?", foursomeId);
                break;
            }
            case ROUND_ID_SLOT: {
                roundId = uri.getPathSegments().get(1);
                // Slots carry their round id directly, so no subquery is needed here.
                builder.table("slot").where("slot_round_id=?", roundId);
                break;
            }
            case ROUND_ID_PAIRINGS: {
                roundId = uri.getPathSegments().get(1);
                // The pairings join is limited to one round through the slot's round id,
                // slot_round_id, rather than through round_id.
                builder.table(GeniusDatabase.Tables.PAIRINGS).
                        mapToTable("_id", "participation").
                        mapToTable("_id", "slot").
                        mapToTable("_id", "attendance").
                        mapToTable("_id", "tee").
                        mapToTable("_id", "round").
                        where("slot_round_id=?", roundId);
                break;
            }
            case FOURSOME:
                builder.table("foursome");
                break;
            case FOURSOME_ID: {
                long id = ContentUris.parseId(uri);
                builder.table("foursome").where("foursome_id=?", Long.toString(id));
                break;
            }
            case FOURSOME_ID_PLAYERS: {
                // This case also sets foursomeId, but the value is only used here as the bind
                // argument.
                foursomeId = uri.getPathSegments().get(1);
                builder.table("player").where("player_foursome_id=?", foursomeId);
                break;
            }
            case SLOT:
                builder.table("slot");
                break;
            case SLOT_ID: {
                long slotId = ContentUris.parseId(uri);
                builder.table("slot").where("slot_id=?", Long.toString(slotId));
                break;
            }
            case SLOT_ID_PARTICIPATION: {
                String slotId = uri.getPathSegments().get(1);
                // Participations are listed for one slot through their slot id column.
                builder.table("participation").where("participation_slot_id=?", slotId);
                break;
            }
            case PARTICIPATION:
                builder.table("participation");
                break;
            case PARTICIPATION_ID: {
                long participationId = ContentUris.parseId(uri);
                builder.table("participation").where("participation_id=?", Long.toString(participationId));
                break;
            }
            case TEE:
                builder.table("tee");
                break;
            case TEE_ID: {
                long teeId = ContentUris.parseId(uri);
                builder.table("tee").where("tee_id=?", Long.toString(teeId));
                break;
            }
            case PLAYER:
                builder.table("player");
                break;
            case PLAYER_ID: {
                long playerId = ContentUris.parseId(uri);
                builder.table("player").where("player_id=?", Long.toString(playerId));
                break;
            }
            case ALBUM:
                builder.table("album");
                break;
            case ALBUM_ID: {
                long albumId = ContentUris.parseId(uri);
                builder.table("album").where("album_id=?", Long.toString(albumId));
                break;
            }
            case ALBUM_ID_PICTURE: {
                String albumId = uri.getPathSegments().get(1);
                // Pictures are listed for one album through picture_album_id.
                builder.table("picture").where("picture_album_id=?", albumId);
                break;
            }
            case PICTURE:
                builder.table("picture");
                break;
            case PICTURE_ID: {
                long pictureId = ContentUris.parseId(uri);
                builder.table("picture").where("picture_id=?", Long.toString(pictureId));
                break;
            }
            // An unmatched URI, including the bare authority, throws here. This makes query,
            // update and delete throw UnsupportedOperationException for it before any database
            // work is done.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return builder;
    }
}
