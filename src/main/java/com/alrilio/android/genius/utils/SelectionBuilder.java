/*
 * Collects a table name, where clauses joined with AND together with their bound arguments, and
 * column aliases, then hands them to SQLiteDatabase query, update or delete. Calls to table, where
 * and mapToTable may come in any order before one of those three. The three read the collected
 * state without clearing it, so a builder used for a second statement still carries every earlier
 * clause and argument.
 */
package com.alrilio.android.genius.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, selection and arguments of one SQL statement step by step. Every where call is
 * joined to the earlier ones with AND, and its values stay bound as arguments.
 */
public class SelectionBuilder {

    private String mTable;
    /**
     * Maps a bare column name to its table-qualified form; filled by mapToTable and read only by
     * query.
     */
    private Map<String, String> mProjectionMap = new HashMap<String, String>();
    private StringBuilder mSelection = new StringBuilder();
    private List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * A null or empty selection adds nothing, and its arguments are ignored.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Each clause is wrapped in parentheses so an OR inside it cannot bind across the AND:
        // where("a=? OR b=?") then where("c=?") yields (a=? OR b=?) AND (c=?).
        mSelection.append('(').append(selection).append(')');
        // Arguments are appended in call order, the same order in which the clauses and their ?
        // placeholders are appended, so positions stay matched.
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * A projection entry equal to column is queried as table.column, for columns that several
     * joined tables share.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        // A null projection stays null, so the database returns every column.
        String[] columns = null;
        if (projection != null) {
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String mapped = mProjectionMap.get(projection[i]);
                // A column with no mapping passes through unchanged, so only shared column names
                // need an entry.
                columns[i] = mapped != null ? mapped : projection[i];
            }
        }
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    /**
     * With no where call this is an empty string, which SQLiteDatabase treats as no WHERE clause,
     * so update and delete then touch every row of the table.
     */
    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        // With no arguments this is a zero-length array, not null.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
