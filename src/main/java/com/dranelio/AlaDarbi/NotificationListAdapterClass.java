/*
 * Binds a list of Notification objects to list rows, one row per element. Each row shows the
 * message and a time string that ShipmentListAdapterClass.getTime builds from the creation date.
 */
package com.dranelio.AlaDarbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

public class NotificationListAdapterClass extends BaseAdapter {
    private Context c;
    /**
     * Held by reference rather than copied, so later changes in the caller's list appear after
     * notifyDataSetChanged.
     */
    private List<Notification> notifications;

    public NotificationListAdapterClass(List<Notification> notifications, Context ctx) {
        this.c = ctx;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int pos) {
        return notifications.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The row id is simply the position.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is, and a new one is inflated only when none is passed
        // in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_notification_item, null);
        }
        TextView TextViewMessage = convertView.findViewById(R.id.textView_Notification_Message);
        TextView TextViewTime = convertView.findViewById(R.id.textView_Notification_Time);

        // The empty-string prefix turns a null message into the text "null" instead of throwing.
        TextViewMessage.setText("" + notifications.get(pos).getMessage());
        try {
            TextViewTime.setText("" + ShipmentListAdapterClass.getTime(notifications.get(pos).getCreationDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
