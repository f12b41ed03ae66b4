/*
 * Feeds a ListView with shipments, showing origin, destination, a short description and a relative
 * creation time on each row, and filters rows by description text. Two list references are held:
 * filterList stays the full source and shipments is what the view shows. Both start as the same
 * list passed to the constructor, and CustomFilter replaces only shipments. getView formats each
 * row through ShipmentDescToString and getTime, which falls back to getTime12Hours for times six
 * or more days away.
 */
package com.dranelio.AlaDarbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShipmentListAdapterClass extends BaseAdapter implements Filterable {
    /**
     * Durations are int milliseconds; a day is 86,400,000, well within int range.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    private Context c;
    /**
     * Rows currently shown; count, item lookup and getView all read this list, so after filtering,
     * positions index the filtered subset.
     */
    private List<Shipment> shipments;
    /**
     * Full unfiltered list; the filter always searches this one, so a new query can bring back
     * rows an earlier query hid.
     */
    private List<Shipment> filterList;
    private CustomFilter filter;
    public ShipmentListAdapterClass(List<Shipment> shipments, Context ctx) {
        this.c = ctx;
        this.shipments= shipments;
        this.filterList= shipments;
    }

    @Override
    public int getCount() {
        return shipments.size();
    }

    @Override
    public Object getItem(int pos) {
        return shipments.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Because Shipment compares by identity, indexOf finds this same object and normally
        // returns pos itself.
        return shipments.indexOf(getItem(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is and only its texts are reset; a new row is inflated
        // without a parent.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shipment_item, null);
        }
        TextView TextViewShipmentFrom = convertView.findViewById(R.id.textView_List_From);
        TextView TextViewShipmentTo = convertView.findViewById(R.id.textView_List_To);
        TextView TextViewShipmentDescription = convertView.findViewById(R.id.textView_List_Description);
        TextView TextViewShipmentDate = convertView.findViewById(R.id.textView_List_Date);

        // Concatenating with "" renders a null field as the text null.
        TextViewShipmentFrom.setText("" + shipments.get(pos).getFrom());
        TextViewShipmentTo.setText("" + shipments.get(pos).getTo());
        TextViewShipmentDescription.setText("" + ShipmentDescToString(shipments.get(pos).getDescription()));

        // A ParseException here can come only from getTime12Hours; it is printed, and the date
        // view keeps whatever text the recycled row had.
        try {
            TextViewShipmentDate.setText("" + getTime(shipments.get(pos).getCreationDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }


    // Description is "text,papers,passengers"; a "0" part means the part is absent
    private String ShipmentDescToString(String DescriptionHolder) {
        String description = "";
        String[] separated = DescriptionHolder.split(",");
        // Only the free-text part has newlines and tabs flattened and is cut to 20 characters plus
        // "..."; for example, a 30-character text becomes its first 20 characters followed by the
        // dots.
        separated[0] = separated[0].replaceAll("\n", " ");
        separated[0] = separated[0].replaceAll("\t", " ");

        if (!(separated[0].equals("0"))) {
            if (separated[0].length() > 20) separated[0] = separated[0].substring(0, 20) + "...";
        }

        // Exactly three parts are needed for combining; any other count returns the raw
        // description unchanged, without the flattening or truncation above.
        if (separated.length == 3) {
            // Branches run from most to fewest present parts. For example, "Box,1,2" gives Box,
            // the fixed papers label and 2 with the passenger word, while "0,0,0" matches none and
            // leaves the empty string. Only whether the papers part differs from "0" matters; its
            // value is never shown.
            if (!(separated[0].equals("0")) && !(separated[1].equals("0")) && !(separated[2].equals("0")))
                description = separated[0] + " - " + "أوراق رسمية" + " - " + separated[2] + "راكب";
            else if (!(separated[0].equals("0")) && !(separated[1].equals("0")))
                description = separated[0] + " - " + "أوراق رسمية";
            else if (!(separated[0].equals("0")) && !(separated[2].equals("0")))
                description = separated[0] + " - " + separated[2] + "راكب";
            else if (!(separated[1].equals("0")) && !(separated[2].equals("0")))
                description = "أوراق رسمية" + " - " + separated[2] + " راكب";
            else if (!(separated[0].equals("0")))
                description = separated[0];
            else if (!(separated[1].equals("0")))
                description = "أوراق رسمية";
            else if (!(separated[2].equals("0")))
                description = separated[2] + "راكب";
        } else description = DescriptionHolder;

        return description;
    }

    /**
     * Turns a stored yyyy-MM-dd HH:mm time into a relative phrase for the past or future, and into
     * an absolute date beyond six days.
     */
    static String getTime(String datetime) throws ParseException {
        final Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // If parsing fails, the calendar keeps the current time, so the difference is under a
        // minute and the result is the now phrase.
        try {
            cal.setTime(sdf.parse(datetime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long time = cal.getTimeInMillis();
        // Values below 10^12 are treated as seconds and scaled to milliseconds.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        final Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Equal times go to the future branch, where a zero difference also gives the now phrase.
        if (time < now) {
            final long diff = now - time;
            if (diff < MINUTE_MILLIS) {
                return "الآن";
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "قبل دقيقة";
            } else if (diff < 3 * MINUTE_MILLIS) {
                return "قبل دقيقتين";
            } else if (diff < 60 * MINUTE_MILLIS) {
                // Counts under 11 take one noun form and counts of 11 or more another; for
                // example, a 7-minute gap uses the first form and a 25-minute gap the second.
                if ((diff / MINUTE_MILLIS) < 11)
                    return "قبل " + (diff / MINUTE_MILLIS) + " دقائق";
                else return "قبل " + (diff / MINUTE_MILLIS) + " دقيقة";
            } else if (diff < 120 * MINUTE_MILLIS) {
                return "قبل ساعة";
            } else if (diff < 180 * MINUTE_MILLIS) {
                return "قبل ساعتين";
            } else if (diff < 24 * HOUR_MILLIS) {
                return "قبل " + (diff / HOUR_MILLIS) + ((diff / HOUR_MILLIS) < 11 ? " ساعات" : " ساعة");
            } else if (diff < 48 * HOUR_MILLIS) {
                return "بالأمس";
            } else if (diff < 3 * DAY_MILLIS) {
                return "قبل يومين";
            } else if (diff < 6 * DAY_MILLIS) {
                return "قبل " + (diff / DAY_MILLIS) + " أيام";
            } else {
                // For six days or more, the first 16 characters (exactly the length of the
                // yyyy-MM-dd HH:mm pattern) are reformatted as an absolute date.
                return getTime12Hours(datetime.substring(0, 16));
            }
        } else {
            final long diff = time - now;
            // minutes past the whole hour
            final long minutes = diff % HOUR_MILLIS / MINUTE_MILLIS;
            // Both values truncate toward zero; a 95-minute gap gives hours 1 and minutes 35.
            final long hours = diff / HOUR_MILLIS;
            if (diff < MINUTE_MILLIS) {
                return "الآن";
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "بعد دقيقة";
            } else if (diff < 3 * MINUTE_MILLIS) {
                return "بعد دقيقتين";
            } else if (diff < 60 * MINUTE_MILLIS) {
                if ((diff / MINUTE_MILLIS) < 11)
                    return "بعد " + (diff / MINUTE_MILLIS) + " دقائق";
                else return "بعد " + (diff / MINUTE_MILLIS) + " دقيقة";
            } else if (diff < 120 * MINUTE_MILLIS) {
                // Minutes are appended only when more than one full minute remains past the hour.
                // For example, 95 minutes gives the one-hour phrase plus 35 in the larger-count
                // form, while 60 minutes 30 seconds gives the bare one-hour phrase.
                if (diff % HOUR_MILLIS > MINUTE_MILLIS) {
                    if (minutes < 11)
                        return "بعد ساعة و " + minutes + " دقائق";
                    else return "بعد ساعة و " + minutes + " دقيقة";
                } else return "بعد ساعة";
            } else if (diff < 180 * MINUTE_MILLIS) {
                if (diff % HOUR_MILLIS > MINUTE_MILLIS)
                    return "بعد ساعتين و " + minutes + (minutes < 11 ? " دقائق" : " دقيقة");
                else return "بعد ساعتين";
            } else if (diff < 24 * HOUR_MILLIS) {
                if (diff % HOUR_MILLIS > MINUTE_MILLIS) {
                    // Hours and minutes each pick their noun form by the same under-11 rule,
                    // giving four combinations; for example, 5 h 30 min pairs the small-count hour
                    // form with the large-count minute form.
                    if (minutes < 11 && hours < 11)
                        return "بعد " + hours + " ساعات و " + minutes + " دقائق";
                    else if (minutes < 11 && hours >= 11)
                        return "بعد " + hours + " ساعة و " + minutes + " دقائق";
                    else if (minutes >= 11 && hours >= 11)
                        return "بعد " + hours + " ساعة و " + minutes + " دقيقة";
                    else return "بعد " + hours + " ساعات و " + minutes + " دقيقة";
                } else if (hours < 11)
                    return "بعد " + hours + " ساعات";
                else return "بعد " + hours + " ساعة";
            } else if (diff < 48 * HOUR_MILLIS) {
                return "غداً";
            } else if (diff < 3 * DAY_MILLIS) {
                return "بعد غد";
            } else if (diff < 6 * DAY_MILLIS) {
                return "بعد " + (diff / DAY_MILLIS) + " أيام";
            } else {
                return getTime12Hours(datetime.substring(0, 16));
            }
        }
    }

    private static String getTime12Hours(String dateTime) throws ParseException {
        SimpleDateFormat 	_24HourSDF 	= new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat 	_12HourSDF ;
        // Only a default locale whose display language is English is pinned to Locale.ENGLISH; any
        // other locale formats month names and the AM/PM marker in its own language.
        if(Locale.getDefault().getDisplayLanguage().equals("English"))
             _12HourSDF = new SimpleDateFormat("dd MMM , hh:mm a", Locale.ENGLISH);
        else
             _12HourSDF = new SimpleDateFormat("dd MMM , hh:mm a", Locale.getDefault());

        // Throws ParseException on malformed input, which propagates out of getTime to getView.
        Date _24HourDt = _24HourSDF.parse(dateTime);

        return _12HourSDF.format(_24HourDt);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so repeated getFilter calls share one filter.
        if(filter==null)
        {
            filter=new CustomFilter();
        }

        return filter;
    }

    class CustomFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();
            // A null or empty query restores the full list.
            if(constraint != null && constraint.length()>0)
            {
                // Upper-casing both the query and each description makes the substring match
                // case-insensitive.
                constraint=constraint.toString().toUpperCase();

                ArrayList<Shipment> filters=new ArrayList<Shipment>();

                //get specific items
                for(int i=0;i<filterList.size();i++)
                {
                    // Matches anywhere in the raw comma-encoded description, so a query can also
                    // hit the papers or passenger parts, such as "0".
                    if(filterList.get(i).getDescription().toUpperCase().contains(constraint))
                    {
                        Shipment p=filterList.get(i);
                        filters.add(p);
                    }
                }
                results.count=filters.size();
                results.values=filters;
            }else
            {
                results.count=filterList.size();
                results.values=filterList;
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter runs publishResults on the UI thread, so the shown list is swapped
            // and the view refreshed there.
            shipments=(ArrayList<Shipment>) results.values;
            notifyDataSetChanged();
        }
    }
}
