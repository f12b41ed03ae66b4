/*
 * Feeds a list of Trip objects to a ListView. Count and items are read from the caller's list, and
 * item IDs are the positions. Each row shows from, to, description, the price with a currency
 * suffix, and the start date formatted by ShipmentListAdapterClass.getTime.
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

public class TripListAdapterClass extends BaseAdapter {
    private Context c;
    private List<Trip> trips;

    /**
     * The list is kept by reference, so changes the caller makes show after notifyDataSetChanged.
     */
    public TripListAdapterClass(List<Trip> trips, Context ctx) {
        this.c = ctx;
        this.trips = trips;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int pos) {
        return trips.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused and only a missing one is inflated; its text views are still
        // looked up on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_trip_item, null);
        }
        TextView TextViewTripFrom = convertView.findViewById(R.id.textView_TripList_From);
        TextView TextViewTripTo = convertView.findViewById(R.id.textView_TripList_To);
        TextView TextViewTripDescription = convertView.findViewById(R.id.textView_TripList_Description);
        TextView TextViewTripDate = convertView.findViewById(R.id.textView_TripList_Date);
        TextView TextViewTripPrice = convertView.findViewById(R.id.textView_TripList_Price);

        TextViewTripFrom.setText("" + trips.get(pos).getFrom());
        TextViewTripTo.setText("" + trips.get(pos).getTo());
        TextViewTripDescription.setText("" + trips.get(pos).getDescription());
        TextViewTripPrice.setText(trips.get(pos).getPrice() + " ريال");

        // A date that getTime cannot parse prints a stack trace, while the row's other fields stay
        // set.
        try {
            TextViewTripDate.setText("" + ShipmentListAdapterClass.getTime(trips.get(pos).getStartDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
