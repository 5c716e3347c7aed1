/*
 * Stores logged messages in SQLite and tracks which of them still wait to be sent. saveMessage
 * writes a message row and adds its id to the unsent_messages table; markMessageAsSent removes
 * that id and leaves the message itself in place. The cursors for all messages, unsent messages
 * and one calendar day select the same columns, so any of them can be read with parseMessage or
 * shown by the list adapter. Returned cursors stay open and the caller must close them; getMessage
 * closes its own.
 */
package com.wellaria.tracker_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesDbHelper extends SQLiteOpenHelper {
    private final static Logger log = LoggerFactory.getLogger(MessagesDbHelper.class);

    /**
     * Raising this makes onUpgrade run on existing files. onUpgrade adds the elapsed realtime
     * column when coming from version 2 or below, and the tz offset column when coming from
     * version 3 or below.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "Messages.db";

    public MessagesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column names shared by the schema, the queries, parseMessage and the list adapter; _ID comes
     * from BaseColumns and is the row id.
     */
    public static abstract class MessagesEntry implements BaseColumns {
        public static final String TABLE_NAME = "messages";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_TZ_OFFSET_MILLIS = "tz_offset_ms";
        public static final String COLUMN_NAME_TEXT = "text";

        public static final String COLUMN_NAME_LOCATION_STATUS = "location_status";
        public static final String COLUMN_NAME_LOCATION_PROVIDER = "location_provider";
        public static final String COLUMN_NAME_LOCATION_LATITUDE = "location_latitude";
        public static final String COLUMN_NAME_LOCATION_LONGITUDE = "location_longitude";
        public static final String COLUMN_NAME_LOCATION_ALTITUDE = "location_altitude";
        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_NAME_LOCATION_BEARING = "location_bearing";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_NAME_LOCATION_TIMESTAMP = "location_timestamp";
        public static final String COLUMN_NAME_LOCATION_ELAPSED_REALTIME = "location_elapsed_realtime";
    }

    /**
     * Holds only the ids of messages rows not yet sent; a message counts as unsent exactly while
     * its id is in this table.
     */
    public static abstract class UnsentMessagesEntry implements BaseColumns {
        public static final String TABLE_NAME = "unsent_messages";
    }

    /**
     * A fresh install gets every column here and never runs onUpgrade, so a new column must be
     * added both here and in onUpgrade. _ID as INTEGER PRIMARY KEY aliases the SQLite row id, so
     * insert returns it.
     */
    private static final String SQL_CREATE_MESSAGES_ENTRIES =
            "CREATE TABLE " + MessagesEntry.TABLE_NAME + " (" +
                "  " + MessagesEntry._ID + " INTEGER PRIMARY KEY," +
                "  " + MessagesEntry.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                "  " + MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS + " INTEGER," +
                "  " + MessagesEntry.COLUMN_NAME_TEXT + " TEXT," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_STATUS + " TEXT," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER + " TEXT," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_SPEED + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_BEARING + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY + " REAL," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP + " INTEGER," +
                "  " + MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME + " INTEGER" +
                " )"
            ;

    /**
     * Its _ID values are copies of messages row ids, not keys of their own.
     */
    private static final String SQL_CREATE_UNSENT_MESSAGES_ENTRIES =
            "CREATE TABLE " + UnsentMessagesEntry.TABLE_NAME + " (" +
                "  " + UnsentMessagesEntry._ID + " INTEGER PRIMARY KEY" +
                " )"
            ;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MESSAGES_ENTRIES);
        db.execSQL(SQL_CREATE_UNSENT_MESSAGES_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // This uses IF NOT EXISTS on every upgrade, so files from versions without this table
            // gain it and files that already have it do not fail.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UnsentMessagesEntry.TABLE_NAME + " (" +
                    "  " + UnsentMessagesEntry._ID + " INTEGER PRIMARY KEY" +
                    " ) ");

            // The steps add up by old version: upgrading from 2 to 4 runs both ALTERs, and
            // upgrading from 3 to 4 runs only the second.
            if (oldVersion <= 2 && newVersion >= 3) {
                db.execSQL("ALTER TABLE " + MessagesEntry.TABLE_NAME + " ADD COLUMN " +
                        MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME + " INTEGER");
            }
            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE " + MessagesEntry.TABLE_NAME + " ADD COLUMN " +
                        MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS + " INTEGER");
            }

        } catch (Exception e) {
            // A failure is only logged. Statements after the failing one are skipped, and
            // onUpgrade still returns normally.
            log.error("onUpgrade()", e);
        }
    }

    /**
     * An empty override keeps SQLiteOpenHelper from throwing on a downgrade, so a newer file opens
     * with its schema unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns every message, sent or not, in ascending row id order.
     */
    public Cursor getAllMessagesCursor() {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT" +
                " " + MessagesEntry._ID +
                ", " + MessagesEntry.COLUMN_NAME_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS +
                ", " + MessagesEntry.COLUMN_NAME_TEXT +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_STATUS +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_SPEED +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_BEARING +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME +
                " FROM " + MessagesEntry.TABLE_NAME + " ORDER BY " + MessagesEntry._ID
                , null);

        return cursor;
    }

    /**
     * Returns only messages whose id is in unsent_messages, lowest row id first. An id in
     * unsent_messages with no matching message row is simply not returned.
     */
    public Cursor getUnsentMessagesCursor() {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT" +
                " " + MessagesEntry._ID +
                ", " + MessagesEntry.COLUMN_NAME_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS +
                ", " + MessagesEntry.COLUMN_NAME_TEXT +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_STATUS +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_SPEED +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_BEARING +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME +
                " FROM " + MessagesEntry.TABLE_NAME +
                " WHERE " + MessagesEntry._ID + " IN" +
                " (SELECT " + UnsentMessagesEntry._ID +
                " from " + UnsentMessagesEntry.TABLE_NAME +
                ")" +
                " ORDER BY " + MessagesEntry._ID
                , null);

        return cursor;
    }

    /**
     * The id is a long concatenated into the SQL, so it needs no quoting. Returns null when no row
     * has this id, and closes the cursor before returning.
     */
    public Message getMessage(long id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT" +
                " " + MessagesEntry._ID +
                ", " + MessagesEntry.COLUMN_NAME_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS +
                ", " + MessagesEntry.COLUMN_NAME_TEXT +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_STATUS +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_SPEED +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_BEARING +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME +
                " FROM " + MessagesEntry.TABLE_NAME +
                " WHERE " + MessagesEntry._ID + " = " + id
                , null);

        log.debug("getMessage(" + id + "): cursor count: " + cursor.getCount());

        Message m = null;

        // moveToNext from the starting position lands on the first row. At most one row can match,
        // because _ID is the primary key.
        if (cursor.moveToNext()) {
            m = parseMessage(cursor);
        }
        cursor.close();

        return m;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned and must include
     * every column read below, or getColumnIndexOrThrow throws. Columns are found by name, so the
     * SELECT order does not matter.
     */
    public static Message parseMessage(Cursor cursor) {
        Location location;

        // A non-null provider marks a row that was saved with a location. Optional fields are set
        // only when they are non-null, so hasAltitude, hasSpeed and the like stay false for values
        // that were absent when saved.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER))) {
            location = new Location(cursor.getString(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER)));
            location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE)));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE)));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE))) {
                location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE)));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_SPEED))) {
                location.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_SPEED)));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_BEARING))) {
                location.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_BEARING)));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY))) {
                location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY)));
            }

            // saveMessage always writes the time together with the provider, so it is read here
            // without a null check.
            location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP)));

            // Elapsed realtime exists only from API 17 on; on older devices the stored value is
            // not applied.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    !cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME))) {
                location.setElapsedRealtimeNanos(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME)));
            }

        } else {
            // Rows saved without a location still get a Location with an empty provider, so
            // parseMessage never returns a message with a null location.
            location = new Location(""); // for convenience
        }

        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TIMESTAMP));
        // Logs the same offset that is passed to the constructor below.
        log.debug("cursor.getLong(cursor.getColumnIndexOrThrow(\"tz_offset_ms\")): " +
                (cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS))
                    ? TimeZone.getDefault().getOffset(timestamp)
                    : cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS))
                )
        );

        // Rows written before the offset column existed hold NULL there. For them the offset is
        // worked out from the device's current default zone at that instant, for example 7200000
        // in a zone two hours ahead of UTC, and this can differ from the zone in use when the row
        // was recorded.
        return new Message(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry._ID)),
                timestamp,
                cursor.isNull(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS))
                        ? TimeZone.getDefault().getOffset(timestamp)
                        : cursor.getLong(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS)),
                cursor.getString(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_TEXT)),
                LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessagesEntry.COLUMN_NAME_LOCATION_STATUS))),
                location);
    }

    /**
     * Returns an open cursor of the messages whose timestamp falls on the calendar day that
     * contains date, in the default time zone.
     */
    public Cursor getMessagesCursor(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // dateMillis equals date's own time and is used only in the log line.
        long dateMillis = c.getTime().getTime();

        // Clearing the time fields gives local midnight at the start of that day. For example, a
        // date at 14:30 gives that day's 00:00 as dateFrom and the next day's 00:00 as dateTo.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dateFrom = c.getTime().getTime();
        // Adding one calendar day, rather than 86400000 ms, keeps the bound at midnight across
        // daylight-saving changes, when a day lasts 23 or 25 hours.
        c.add(Calendar.DATE, 1);
        long dateTo = c.getTime().getTime();

        log.debug("getMessagesCursor(" + TrackerUtils.formatDateTime(date.getTime()) + " / " + TrackerUtils.formatDateTime(dateMillis) + "):" +
                " from " + TrackerUtils.formatDateTime(dateFrom) +
                " to " + TrackerUtils.formatDateTime(dateTo));
                
        // Both bounds are epoch milliseconds, like the stored timestamp column, and are
        // concatenated as plain numbers.
        SQLiteDatabase db = getReadableDatabase();

        // The next midnight is excluded, so a message stamped exactly then belongs to the next day
        // only.
        Cursor cursor = db.rawQuery("SELECT" +
                " " + MessagesEntry._ID +
                ", " + MessagesEntry.COLUMN_NAME_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS +
                ", " + MessagesEntry.COLUMN_NAME_TEXT +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_STATUS +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_SPEED +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_BEARING +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP +
                ", " + MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME +
                " FROM " + MessagesEntry.TABLE_NAME +
                " WHERE " + MessagesEntry.COLUMN_NAME_TIMESTAMP + " >= " + dateFrom +
                " AND " + MessagesEntry.COLUMN_NAME_TIMESTAMP + " < " + dateTo +
                " " + " ORDER BY " + MessagesEntry._ID
                , null);

        return cursor;
    }

    // saves the message and marks it as unsent; returns its row id
    public synchronized long saveMessage(Message m) {
        // The status is stored by its enum name, which parseMessage and the adapter read back with
        // valueOf. Renaming a constant makes existing rows with the old name fail to load.
        ContentValues values = new ContentValues();
        values.put(MessagesEntry.COLUMN_NAME_TIMESTAMP, m.timestamp);
        values.put(MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS, m.tzOffsetMillis);
        values.put(MessagesEntry.COLUMN_NAME_TEXT, m.text);
        values.put(MessagesEntry.COLUMN_NAME_LOCATION_STATUS, m.locationStatus.name());

        // With no location, every location column stays NULL, and parseMessage reads that as a row
        // without a location.
        if (m.location != null) {
            values.put(MessagesEntry.COLUMN_NAME_LOCATION_PROVIDER, m.location.getProvider());
            values.put(MessagesEntry.COLUMN_NAME_LOCATION_LATITUDE, m.location.getLatitude());
            values.put(MessagesEntry.COLUMN_NAME_LOCATION_LONGITUDE, m.location.getLongitude());

            // Optional values are written only when the Location has them, so absent ones stay
            // NULL rather than 0.
            if (m.location.hasAltitude()) {
                values.put(MessagesEntry.COLUMN_NAME_LOCATION_ALTITUDE, m.location.getAltitude());
            }

            if (m.location.hasSpeed()) {
                values.put(MessagesEntry.COLUMN_NAME_LOCATION_SPEED, m.location.getSpeed());
            }

            if (m.location.hasBearing()) {
                values.put(MessagesEntry.COLUMN_NAME_LOCATION_BEARING, m.location.getBearing());
            }

            if (m.location.hasAccuracy()) {
                values.put(MessagesEntry.COLUMN_NAME_LOCATION_ACCURACY, m.location.getAccuracy());
            }

            values.put(MessagesEntry.COLUMN_NAME_LOCATION_TIMESTAMP, m.location.getTime());

            // Before API 17 the elapsed realtime column stays NULL.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                values.put(MessagesEntry.COLUMN_NAME_LOCATION_ELAPSED_REALTIME, m.location.getElapsedRealtimeNanos());
            }
        }

        // Because _ID is INTEGER PRIMARY KEY, the returned value is the new row id; insert returns
        // -1 if the row could not be written.
        long id = getWritableDatabase().insert(MessagesEntry.TABLE_NAME, null, values);

        // The same ContentValues is reused for the second insert. Clearing it keeps the message
        // columns out of the unsent_messages row, which has only _ID.
        values.clear(); // discard old values
        values.put(UnsentMessagesEntry._ID, id);

        // The unsent marker carries the same id as the message row; getUnsentMessagesCursor
        // matches on it and markMessageAsSent deletes it.
        getWritableDatabase().insert(UnsentMessagesEntry.TABLE_NAME, null, values);

        return id;
    }

    /**
     * Deletes only the unsent marker, so the message row stays and still appears in
     * getAllMessagesCursor. m.id must be the row id from saveMessage or parseMessage; deleting an
     * id that is not marked does nothing.
     */
    public void markMessageAsSent(Message m) {
        getWritableDatabase().delete(UnsentMessagesEntry.TABLE_NAME,
                UnsentMessagesEntry._ID + " = " + m.id,
                null);
    }
}
