/*
 * Backs a list of pending shipment requests for one trip, drawing each row with the route, a short
 * description and accept/cancel buttons. Both buttons open a confirmation dialog, and a confirmed
 * choice first posts a "mark notification read" request through the shared Volley queue. Accepting
 * also posts the shipment to the server; on success it fades out and removes the row, hands the
 * shipment to the accepted-trips list and sets an alarm for the shipment's start time. Cancelling
 * only fades out and removes the row on this device. A Filter swaps the displayed list for a
 * subset whose raw description contains the typed text.
 */
package com.dranelio.AlaDarbi.TripActivityFragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AlarmManager.AlarmReceiver;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.Shipment;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TripRequestListAdapterClass extends BaseAdapter implements Filterable {

    /**
     * Context used for inflating rows, dialogs, toasts, the request queue and the alarm service;
     * it must outlive the adapter's pending requests.
     */
    private Context c;
    /**
     * List the adapter actually displays; the filter replaces this reference, and accepted or
     * cancelled rows are removed from it.
     */
    private List<Shipment> shipments;
    /**
     * Unfiltered source for the filter; it starts as the same list object as shipments, so
     * removals made before any filtering also shrink it.
     */
    private List<Shipment> filterList;
    private CustomFilter filter;
    /**
     * Holds the process id returned by the last successful accept; it is overwritten on every
     * success and shared across rows.
     */
    private String ProcessIdHolder;
    /**
     * Trip id sent with every accept request as the tripID parameter.
     */
    private String TripIdHolder;
    private SessionManager session;
    /**
     * One Volley queue per adapter; both network methods add their requests to it.
     */
    private RequestQueue queue;

    public TripRequestListAdapterClass(List<Shipment> shipments , Context ctx, String tripIdHolder) {
        this.c=ctx;
        this.shipments=shipments;
        this.filterList=shipments;
        this.TripIdHolder = tripIdHolder;
        // The queue is created in the constructor, so building an adapter starts Volley's worker
        // threads for that context.
        queue = Volley.newRequestQueue(c);
        session = new SessionManager(c);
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
        // Returns the index of the item, which equals pos unless the same Shipment object appears
        // earlier in the list.
        return shipments.indexOf(getItem(pos));
    }


    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        final View convertView;
        LayoutInflater inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is; every view and listener below is rebound on each call,
        // so stale state from the previous item is overwritten.
        if(view == null)
            convertView = inflator.inflate(R.layout.listview_trip_request_item, null);
        else {
            convertView = view;
        }

        //UI Elements
        TextView TextViewTripFrom = convertView.findViewById(R.id.textView_List_Trip_From);
        TextView TextViewTripTo = convertView.findViewById(R.id.textView_List_Trip_To);
        TextView TextViewTripDescription = convertView.findViewById(R.id.textView_List_Trip_Description);
        Button AcceptButton = convertView.findViewById(R.id.imageView_Trip_List_accept);
        Button CancelButton = convertView.findViewById(R.id.imageView_Trip_List_cancel);

        // Appending an empty string turns a null route value into the text "null" instead of
        // throwing.
        TextViewTripFrom.setText( shipments.get(pos).getFrom() + "");
        TextViewTripTo.setText(shipments.get(pos).getTo() + "");
        TextViewTripDescription.setText(ShipmentDescToString(shipments.get(pos).getDescription()) + "");

        AcceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The row view is passed along so a successful accept can fade out exactly this
                // row.
                AcceptShipmentRequest(shipments.get(pos), convertView);
            }});

        CancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shipment is captured when the button is clicked, so the dialog and delayed
                // removal act on that object even if positions shift meanwhile.
                final Shipment shipment = shipments.get(pos);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
                alertDialog.setTitle("إلغاء طلب");
                alertDialog.setMessage("هل أنت متأكد من أنك تريد إلغاء هذا الطلب ؟");
                alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only marks the notification read on the server; nothing else
                        // is sent, so the removal below affects only this list.
                        setNotificationRead(shipment.getNotificationId());
                        Animation animation = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
                        animation.setDuration(550);
                        convertView.startAnimation(animation);
                        // The removal is posted 450 ms after the 550 ms fade starts, so the row
                        // leaves the list slightly before the animation ends; the Handler uses the
                        // calling thread's looper, the UI thread here.
                        Handler handle = new Handler();
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Removing by object rather than by index keeps the right shipment
                                // gone even if the list changed since pos was captured.
                                shipments.remove(shipment);
                                notifyDataSetChanged();
                            }
                        }, 450);
                }
                });

                alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }});
        return convertView;
    }

    /**
     * Shows a confirmation dialog; on confirmation it marks the notification read and posts the
     * accept request, and all follow-up work happens in the response callback.
     */
    private void AcceptShipmentRequest(final Shipment shipment, final View finalConvertView){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
        alertDialog.setTitle("قبول طلب");
        alertDialog.setMessage("هل أنت متأكد من أنك تريد قبول هذا الطلب ؟");
        alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onClick(final DialogInterface dialog, int which) {
                // The notification is marked read before the server has accepted, so it is read
                // even if the accept request later fails.
                setNotificationRead(shipment.getNotificationId());
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/addProcess",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Try and catch are included to handle any errors due to JsonObject and getString
                                try {
                                    // Creating the JsonObject from the returned string
                                    final JSONObject JSONResponse = new JSONObject(response);

                                    //On Successful Response Catching
                                    if (JSONResponse.getString("status").equals("true")) {
                                        // Creating a Toast , warn the user it is successful
                                        Toast.makeText(c, "تم قبول الطلب بنجاح .. يمكنك الآن مشاهدته في قائمة (مقبولة)" ,Toast.LENGTH_LONG).show();
                                        //getting last retrieved process id
                                        ProcessIdHolder = JSONResponse.getString("message");
                                        // On success the server's "message" field carries the new
                                        // process id, which is stored on the shipment and later
                                        // used to key the alarm.
                                        shipment.setProcessId(ProcessIdHolder);
                                        //start Animation
                                        Animation animation = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
                                        animation.setDuration(550);
                                        finalConvertView.startAnimation(animation);
                                        //update list
                                        Handler handle = new Handler();
                                        handle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                shipments.remove(shipment);
                                                notifyDataSetChanged();
                                            }
                                        }, 450);
                                        // update the list of accepted by adding the shipment at hand into it
                                        if (TripAcceptedFragment.reference != null)
                                            TripAcceptedFragment.reference.updateList(shipment);
                                        //put alarm
                                        makeAlarm(shipment.getStartDate(),ProcessIdHolder);
                                    } else if (JSONResponse.getString("status").equals("false")) {
                                        Toast.makeText(c, "لقد حدث خطأ يرجى إعادة المحاولة لاحقاً" ,Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley error, including server errors and timeouts, shows
                                // the same connectivity message.
                                Toast.makeText(c, "لا يوجد اتصال بالإنترنت" ,Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        super.getParams();
                        Map<String, String> Params = new HashMap<String, String>();

                        //Send Variables via post method to web service
                        Params.put("tripID", TripIdHolder);
                        Params.put("shipmentID", shipment.getShipmentId());
                        Params.put("customerID", shipment.getCustomerID());
                        Params.put("clickAction","ShipmentActivityAccepted");
                        // The notification text names the user by at most the first two words of
                        // the session's user name, built through getFirstAndSecondName.
                        Params.put("NMsg","تمت الموافقة على طلب إرسال شحنتك من " +shipment.getFrom()+" إلى "+shipment.getTo() + " من قِبل "+ getFirstAndSecondName(session.getUserName()) +".");
                        return Params;
                    }
                };
                queue.add(stringRequest);
            }
        });
        alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Fire-and-forget request that marks one notification read; both success and "false" replies
     * are ignored, and only a network error is shown to the user.
     */
    private void setNotificationRead(final String notificationId){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/setNotificationRead",
                            new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                // Try and catch are included to handle any errors due to JsonObject and getString
                try {
                    // Creating the JsonObject from the returned string
                    final JSONObject JSONResponse = new JSONObject(response);

                    if (JSONResponse.getString("status").equals("true")) {
                    } else if (JSONResponse.getString("status").equals("false")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                            }
                        },
                            new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                Toast.makeText(c, "لا يوجد اتصال بالإنترنت" ,Toast.LENGTH_LONG).show();
                            }
                        }) {
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
    super.getParams();
    Map<String, String> Params = new HashMap<String, String>();
                                        //sending the id of the notification to mark as read

            Params.put("notificationID", notificationId);

            return Params;
            }
            };
            queue.add(stringRequest);
    }

    /**
     * Turns the stored description, a comma-separated pair of counts, into display text: "3,1"
     * gives "3" followed by the official-papers label, "3,0" gives "3", "0,2" gives only the
     * label, and "0,0" gives an empty string. Input with fewer than two comma-separated parts
     * makes the separated[1] access throw.
     */
    private String ShipmentDescToString(String DescriptionHolder){
        String description="";
        //splitting the description received from the Database
        String[] separated = DescriptionHolder.split(",");
        //getting stickers and Papers numbers
        if(!separated[0].equals("0") && !separated[1].equals("0")){
            description = separated[0] + " - أوراق رسمية";
        }else if(!separated[0].equals("0")){
            description = separated[0];
        }else if(!separated[1].equals("0")){
            description = "أوراق رسمية";
        }
        return description;
    }

    /**
     * Keeps the first two space-separated words: "A B C" gives "A B", a single word is returned as
     * is, and an empty name yields an empty string because split returns one empty element.
     */
    private String getFirstAndSecondName(String name){
        String[] bits = name.split(" ");
        if(bits.length>1) {
            return bits[0] + " " + bits[1];
        } else{
            return bits[0];
        }
    }

    /**
     * Sets a wake-up alarm that broadcasts to AlarmReceiver with the process id at the shipment's
     * start minute.
     */
    private void makeAlarm(String startDate, String processIdHolder){
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent ii = new Intent(c, AlarmReceiver.class);
        ii.putExtra("processId",processIdHolder);
        // Using the process id's hash as request code gives each process its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras if the same id is scheduled again.
        PendingIntent pi = PendingIntent.getBroadcast(c, processIdHolder.hashCode(), ii, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // start date is expected as "yyyy-MM-dd HH:mm..."
        int yearInt = Integer.valueOf(startDate.substring(0, 4));
        // One is subtracted because Calendar months start at zero, so "07" becomes 6.
        int monthInt = Integer.valueOf(startDate.substring(5, 7))-1;
        int dayInt = Integer.valueOf(startDate.substring(8,10));
        int hourInt = Integer.valueOf(startDate.substring(11, 13));
        int minInt = Integer.valueOf(startDate.substring(14, 16));

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Clearing discards the current time just set, so seconds and milliseconds are zero and
        // the alarm fires at the start of the given minute in the device's time zone.
        cal.clear();
        cal.set(yearInt, monthInt, dayInt, hourInt, minInt);
        // Exact delivery is chosen by API level: idle-exempt exact from M, plain exact from
        // KITKAT, and the inexact set below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("i", "setExactAndAllowWhileIdle");
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("i", "setExact");
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            Log.d("i", "set");
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily once and reused for every later call.
        if(filter == null){
            filter=new CustomFilter();
        }

        return filter;
    }

    //Inner Class

    class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if(constraint != null && constraint.length() > 0){
                constraint=constraint.toString().toUpperCase();
                ArrayList<Shipment> filters=new ArrayList<Shipment>();
                for(int i=0;i<filterList.size();i++){
                    if(filterList.get(i).getDescription().toUpperCase().contains(constraint)){
                        Shipment p=filterList.get(i);
                        filters.add(p);
                    }
                }
                results.count = filters.size();
                results.values = filters;
            }else{
                results.count = filterList.size();
                results.values = filterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps the displayed list reference to the filter result; after this, removals from
            // shipments no longer touch filterList, so a removed row returns when the filter is
            // cleared.
            shipments = (ArrayList<Shipment>) results.values;
            notifyDataSetChanged();
        }

    }

}
