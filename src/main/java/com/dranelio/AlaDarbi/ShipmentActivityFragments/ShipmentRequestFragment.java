/*
 * Lists the trips offered for one shipment and lets the user accept one. The shipment id comes
 * from the host activity's intent extra "ID". getList posts that id and fills the list that
 * TripListAdapterClass displays. A tap opens a confirmation dialog, and a yes calls AcceptTrip,
 * which posts the trip, the shipment, the trip owner and a notification text. On success the trip
 * leaves this list and, when the accepted tab's static reference is set, is passed to its
 * updateList.
 */
package com.dranelio.AlaDarbi.ShipmentActivityFragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.Trip;
import com.dranelio.AlaDarbi.TripListAdapterClass;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// requests tab of ShipmentActivity: the trips offered for this shipment; a tap accepts one
public class ShipmentRequestFragment extends Fragment {

    /**
     * Shared with the adapter by reference, so it is changed in place and each change is followed
     * by notifyDataSetChanged.
     */
    private List<Trip> ShipmentRequestList;
    private TripListAdapterClass adapter;
    private TextView ShipmentRequestListEmpty;
    private ProgressBar progressBar;
    private RequestQueue queue;
    private SessionManager session;
    /**
     * Null when the hosting intent carries no "ID" extra; it is sent as the shipmentID of both
     * requests.
     */
    private String ShipmentIdHolder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests, container, false);
        ShipmentRequestListEmpty = view.findViewById(R.id.textViewRequest);
        progressBar = view.findViewById(R.id.progressBarRequest);
        // The queue is built on the application context rather than on the activity itself.
        queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        session = new SessionManager(getActivity());
        ShipmentIdHolder = getActivity().getIntent().getStringExtra("ID");
        ShipmentRequestList = new ArrayList<>();
        adapter = new TripListAdapterClass(ShipmentRequestList, getActivity());
        ListView ShipmentRequestListView = view.findViewById(R.id.listviewRequest);
        ShipmentRequestListView.setAdapter(adapter);
        ShipmentRequestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("قبول طلب");
                alertDialog.setMessage("هل أنت متأكد من أنك تريد قبول هذه الرحلة ؟");
                alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // position is final so the dialog callback can use it; the list is read
                        // when yes is pressed, not when the dialog opened.
                        AcceptTrip(ShipmentRequestList.get(position));
                    }
                });
                alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });
        getList();
        return view;
    }

    private void getList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_MY_SHIPMENT_REQUEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element of the message array, which itself arrives as a
                                    // JSON string, becomes one Trip. TripCustomerId is kept as the
                                    // trip owner so AcceptTrip can send it.
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Trip trip = new Trip();
                                    trip.setTripId(jsonObject.getString("TripID"));
                                    trip.setDescription(jsonObject.getString("Description"));
                                    trip.setFrom(jsonObject.getString("TFrom"));
                                    trip.setTo(jsonObject.getString("TTo"));
                                    trip.setCreationDate(jsonObject.getString("creationDate"));
                                    trip.setStartDate(jsonObject.getString("startDate"));
                                    trip.setPrice(jsonObject.getString("Price"));
                                    trip.setCustomerID(jsonObject.getString("TripCustomerId"));
                                    ShipmentRequestList.add(trip);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Runs for any status that parses, so a "false" reply also ends the
                            // spinner and shows the empty text, just as a list with no offers
                            // does. A JSONException skips both lines.
                            progressBar.setVisibility(View.GONE);
                            ShipmentRequestListEmpty.setVisibility(ShipmentRequestList.isEmpty() ? View.VISIBLE : View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a request error the empty-list view takes the same text as the toast
                        // and is shown, even if rows were loaded earlier.
                        Toast.makeText(getActivity(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        ShipmentRequestListEmpty.setText("لا يوجد اتصال بالإنترنت");
                        ShipmentRequestListEmpty.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The result of super.getParams is discarded; the request body holds only the map
                // built here.
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                Params.put("shipmentID", ShipmentIdHolder);
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    private void AcceptTrip(final Trip trip) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_ADD_PROCESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                Toast.makeText(getActivity(), "تم قبول الطلب بنجاح .. يمكنك الآن مشاهدته في قائمة (مقبولة)", Toast.LENGTH_LONG).show();
                                // On success the server's message is the new process id, stored on
                                // the trip before the trip is handed to the accepted tab.
                                trip.setProcessId(JSONResponse.getString("message"));
                                ShipmentRequestList.remove(trip);
                                adapter.notifyDataSetChanged();
                                // When the static reference is null, the trip only leaves this
                                // list.
                                if (ShipmentAcceptedFragment.reference != null)
                                    ShipmentAcceptedFragment.reference.updateList(trip);
                            } else if (JSONResponse.getString("status").equals("false")) {
                                // Only an explicit "false" status shows the error toast; any other
                                // value passes silently.
                                Toast.makeText(getActivity(), "لقد حدث خطأ يرجى إعادة المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                Params.put("tripID", trip.getTripId());
                Params.put("shipmentID", ShipmentIdHolder);
                // customerID here is the trip owner's id read in getList, not the session user's.
                // NMsg combines the trip's from and to with the session user's name.
                Params.put("customerID", trip.getCustomerID());
                Params.put("clickAction", "TripActivityAccepted");
                Params.put("NMsg", "تمت الموافقة على رحلتك من " + trip.getFrom() + " إلى " + trip.getTo() + " من قِبل " + session.getUserName() + ".");
                return Params;
            }
        };
        queue.add(stringRequest);
    }
}
