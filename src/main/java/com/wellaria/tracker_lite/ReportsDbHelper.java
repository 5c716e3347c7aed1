/*
 * Keeps a SQLite queue of report payloads for each integer destination. queueReport stores a
 * payload. getQueuedReport takes the newest payload for a destination and turns it into sendable
 * bytes by inserting its id and appending a checksum. removeQueuedReport deletes it once it has
 * been handled. Reading leaves the row in place, so the same report comes back until it is
 * removed.
 */
package com.wellaria.tracker_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsDbHelper extends SQLiteOpenHelper {
    private final static Logger log = LoggerFactory.getLogger(ReportsDbHelper.class);

    /**
     * onUpgrade and onDowngrade are empty, so changing this version leaves an existing table as it
     * is. The empty onDowngrade also keeps SQLiteOpenHelper from throwing on a downgrade.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Reports-2.db";

    public ReportsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static abstract class ReportsEntry implements BaseColumns {
        public static final String TABLE_NAME = "report_queue";
        public static final String COLUMN_NAME_REPORT_ID = "report_id";
        public static final String COLUMN_NAME_REPORT_DEST = "report_dest";
        public static final String COLUMN_NAME_REPORT_DATA = "report_data";
        public static final String COLUMN_NAME_REPORT_STATUS = "report_status";
    }

    /**
     * report_id is INTEGER PRIMARY KEY, an alias for the SQLite row id, so queueReport's insert
     * returns it.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ReportsEntry.TABLE_NAME + " (" +
                "  " + ReportsEntry.COLUMN_NAME_REPORT_ID + " INTEGER PRIMARY KEY," +
                "  " + ReportsEntry.COLUMN_NAME_REPORT_DEST + " INTEGER," +
                "  " + ReportsEntry.COLUMN_NAME_REPORT_DATA + " BLOB," +
                "  " + ReportsEntry.COLUMN_NAME_REPORT_STATUS + " INTEGER" +
                " )"
            ;

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ReportsEntry.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new report_id, or -1 if the insert fails. data must be UTF-8 text that works as
     * a format string, because getQueuedReport formats it.
     */
    public synchronized long queueReport(int dest, byte[] data) {
        ContentValues values = new ContentValues();
        values.put(ReportsEntry.COLUMN_NAME_REPORT_DEST, dest);
        values.put(ReportsEntry.COLUMN_NAME_REPORT_DATA, data);

        return getWritableDatabase().insert(ReportsEntry.TABLE_NAME, null, values);
    }

    public synchronized QueuedReport getQueuedReport(int dest) {
        SQLiteDatabase db = getReadableDatabase();

        int COL_REPORT_ID = 0;
        int COL_REPORT_DATA = 1;

        // Sorting by id descending with a limit of 1 picks the most recently queued report for
        // dest, so newer reports go out before older ones.
        Cursor cursor = db.query(
                ReportsEntry.TABLE_NAME,
                new String[] {
                        ReportsEntry.COLUMN_NAME_REPORT_ID,
                        ReportsEntry.COLUMN_NAME_REPORT_DATA,
                },
                ReportsEntry.COLUMN_NAME_REPORT_DEST + " = " + dest,
                null, // selection args
                null, // group by
                null, // having
                ReportsEntry.COLUMN_NAME_REPORT_ID + " desc",
                "1" // limit
        );

        QueuedReport r = null;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id = cursor.getLong(COL_REPORT_ID);
            byte[] data = cursor.getBlob(COL_REPORT_DATA);

            // The id in decimal, so 42 becomes "42". It fills the format and is also returned as
            // formattedId.
            String formattedId = Long.toString(id);

            // the stored report is a format string that takes the report id
            String rs = String.format(Locale.US, new String(data, TrackerUtils.UTF_8), formattedId);
            // Locale.US keeps the formatting the same on every device, and a literal percent sign
            // in the stored text must be written as %% or format throws. The checksum covers only
            // the formatted text, and the result is text*checksum!, so "A42B" becomes "A42B*" plus
            // the checksum plus "!".
            rs = rs + "*" + TrackerUtils.reportChecksum(rs) + "!";
            log.debug("getQueuedReport(): " + rs);

            r = new QueuedReport(id,
                    dest,
                    rs.getBytes(TrackerUtils.UTF_8),
                    formattedId.getBytes(TrackerUtils.UTF_8));
        }
        if (cursor != null) cursor.close();

        return r;
    }

    public synchronized int getQueuedReportCount(int dest) {
        SQLiteDatabase db = getReadableDatabase();

        // count(*) always returns exactly one row, which holds 0 when dest has no reports.
        Cursor cursor = db.rawQuery("select count(*) from " +
                ReportsEntry.TABLE_NAME +
                " where " + ReportsEntry.COLUMN_NAME_REPORT_DEST + " = " + dest
                , null);

        int n = 0;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            n = cursor.getInt(0);
            cursor.close();
        }

        return n;
    }
    /**
     * Matching both id and dest means a call with the wrong dest deletes nothing and returns
     * false. Any result other than exactly one deleted row is logged as a failure.
     */
    public synchronized boolean removeQueuedReport(int dest, long id) {
        int rc = getWritableDatabase().delete(ReportsEntry.TABLE_NAME,
                ReportsEntry.COLUMN_NAME_REPORT_ID + " = " + id +
                " and " + ReportsEntry.COLUMN_NAME_REPORT_DEST + " = " + dest,
                null);
        if (rc != 1) {
            log.error("removeQueuedReport(" + dest + ", " + id + "): removal failed");
            return false;
        }
        return true;
    }
}
