/*
 * Holds one logged message: its row id, epoch-millisecond timestamp, the zone offset in effect
 * when it was recorded, text, location status and location. formatDateTime shows the wall-clock
 * time at recording by shifting the timestamp by the stored offset and then formatting in UTC.
 * Equality and hashing use only the timestamp and the text.
 */
package com.wellaria.tracker_lite;

import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

class Message {
    public long id;
    public long timestamp;
    public long tzOffsetMillis; // time zone offset at time of record
    public String text;
    public LocationStatus locationStatus;
    public Location location;

    public Message(long id, long timestamp, long tzOffsetMillis, String text, LocationStatus locationStatus, Location location) {
        this.id = id;
        this.timestamp = timestamp;
        this.tzOffsetMillis = tzOffsetMillis;
        this.text = text;
        this.locationStatus = locationStatus;
        this.location = location;
    }

    /**
     * Adding the offset and then formatting in UTC shows the recorded zone's time whatever the
     * device's current zone is. For example, timestamp 0 with offset 3600000 gives 01:00:00 on 1
     * January 1970, with the date in the locale's short form.
     */
    public static String formatDateTime(long timestamp, long tzOffsetMillis) {
        TimeZone tz = TimeZone.getTimeZone("UTC");

        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        df.setTimeZone(tz);

        DateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        tf.setTimeZone(tz);

        return tf.format(timestamp + tzOffsetMillis) +
                "  |  " +
                df.format(timestamp + tzOffsetMillis);
    }

    public String formatDateTime() {
        return formatDateTime(timestamp, tzOffsetMillis);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other != null && other instanceof Message) {
            Message m = (Message) other;
            // The id and location are ignored, so two rows saved separately with the same
            // timestamp and text compare equal.
            result = timestamp == m.timestamp && text.equals(m.text);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, text);
    }
}
