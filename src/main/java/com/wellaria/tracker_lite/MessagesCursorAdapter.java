/*
 * Fills message list rows from a message cursor. newView inflates the row layout, getView lets
 * CursorAdapter bind the row and then stripes its background, and bindView sets the text,
 * date-time and status icon from the current row. The cursor must contain the text, timestamp, tz
 * offset and location status columns, because each is looked up with getColumnIndexOrThrow.
 */
package com.wellaria.tracker_lite;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesCursorAdapter extends CursorAdapter {
    private final static Logger log = LoggerFactory.getLogger(MessagesCursorAdapter.class);

    public MessagesCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.messages_list_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The colour is set on every call because recycled views would otherwise keep the previous
        // row's colour. Position 0 gets the even colour and position 1 the odd one.
        view.setBackgroundResource(position % 2 == 1 ? R.color.messagesListItemBgOdd :
                                                       R.color.messagesListItemBgEven);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvText = (TextView) view.findViewById(R.id.messagesListItemText);

        tvText.setText(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_TEXT)));

        TextView tvDateTime = (TextView) view.findViewById(R.id.messagesListItemDateTime);

        // Rows without a stored offset are formatted by TrackerUtils.formatDateTime. Rows with an
        // offset show the wall-clock time of the zone they were recorded in.
        if (cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS))) {
            // old timestamp format

            tvDateTime.setText(TrackerUtils.formatDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_TIMESTAMP))));

        } else {
            tvDateTime.setText(Message.formatDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_TIMESTAMP)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_TZ_OFFSET_MILLIS))));
        }

        // valueOf throws if the stored status is null or is not one of the enum's names.
        LocationStatus locationStatus = LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessagesEntry.COLUMN_NAME_LOCATION_STATUS)));
        ImageView ivLocation = (ImageView) view.findViewById(R.id.messagesListItemLocation);

        ivLocation.setImageResource(LocationStatus.getImageResource(locationStatus));
    }
}
