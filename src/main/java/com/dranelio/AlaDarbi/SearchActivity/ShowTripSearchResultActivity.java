/*
 * Shows trip search results fetched from a remote service, and lets the user attach one of their
 * own shipments to a chosen trip or go on to create a new one. onCreate sends the search with the
 * criteria passed in the launching Intent, and also fetches the user's open shipments. Trips are
 * parsed into TripList, which the list adapter renders. Tapping a trip opens a detail dialog and
 * asks the server for the trip owner's rating. Its button opens a chooser built from shipmentInfo,
 * and picking an existing shipment posts a driver request for that trip.
 */
package com.dranelio.AlaDarbi.SearchActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.MainActivityFragments.AddShipmentActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.ShipmentInstructionsActicvity;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.Shipment;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network reply is handled on the main thread through the shared queue, so the fields below
 * are read and written by listeners and dialogs without locking.
 */
public class ShowTripSearchResultActivity extends AppCompatActivity {
    private ListView TripListView;
    /**
     * Owned by this activity but rendered by the adapter, which holds this same list, so rows only
     * change by mutating it and then notifying the adapter.
     */
    private List<Trip> TripList;
    /**
     * Holds only shipments whose statusNo is "0", in the order the server sent them; entry i
     * matches shipmentInfo entry i + 1.
     */
    private List<Shipment> shipmentList;
    private TripListAdapterClass adapter;
    private ProgressBar progressBar;
    private RequestQueue queue;
    private TextView tripListEmpty;
    private SessionManager session;
    /**
     * Search criteria copied from the launching Intent's extras; any missing extra stays null and
     * is put into the search parameters as null.
     */
    private String TripFromHolder, TripToHolder, TripCarTypeHolder, TripAllCarHolder;
    private LinearLayout linearLayoutShowDetail;
    private TextView showDetailDriverInfo, showDetailHeader2;
    private RatingBar dialogRatingBar;
    /**
     * Set by each rating reply before it is pushed to dialogRatingBar; an integer, so the bar only
     * shows whole stars.
     */
    private int userRate;
    private Button dialogSubmitBtn;
    private Dialog dialog;
    /**
     * Kept as a field so the choice listener, which is created before the dialog is built, can
     * dismiss it.
     */
    private AlertDialog alertDialogChooseShipment;
    /**
     * Labels for the shipment chooser, where index 0 is the fixed new-shipment entry and the rest
     * follow shipmentList. It stays empty until the shipment reply arrives.
     */
    private String shipmentInfo[] = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_trip_search_result);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("نتائج البحث عن رحلة");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        // One queue serves the search, rating, shipment and driver-request calls.
        queue = Volley.newRequestQueue(ShowTripSearchResultActivity.this);
        session = new SessionManager(ShowTripSearchResultActivity.this);
        // The request is only queued here. Its reply is delivered on the main thread after
        // onCreate returns, so shipmentList, which is created a few lines below, exists by the
        // time the listener uses it.
        getUserShipment();
        tripListEmpty = findViewById(R.id.textViewTripSearch);
        TripListView = findViewById(R.id.listviewTripSearch);
        TripList = new ArrayList<>();
        shipmentList = new ArrayList<>();
        // The adapter is given TripList itself, so entries added later by the search reply show up
        // after notifyDataSetChanged.
        adapter = new TripListAdapterClass(TripList, ShowTripSearchResultActivity.this);
        TripListView.setAdapter(adapter);
        progressBar = findViewById(R.id.progressBarTripSearch);
        TripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A new dialog is built on every tap, and the dialog-related fields are replaced.
                // Later callbacks, such as the rating reply and the chooser, act on the most
                // recent dialog.
                dialog = new Dialog(ShowTripSearchResultActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.show_detail);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                linearLayoutShowDetail = dialog.findViewById(R.id.linearLayoutShowDetail);
                linearLayoutShowDetail.setVisibility(View.VISIBLE);
                dialogRatingBar = dialog.findViewById(R.id.ratingsBar);
                // Asynchronous. The rating arrives after the dialog is shown and is written to
                // dialogRatingBar as it stands at that moment.
                getUserRate(TripList.get(position).getCustomerID());
                showDetailDriverInfo = dialog.findViewById(R.id.showDetailDriverInfo);
                showDetailHeader2 = dialog.findViewById(R.id.showDetailHeader2);
                // Builds a route line, then the description, then the price followed by a currency
                // label, one per line.
                showDetailHeader2.setText(TripList.get(position).getFrom() + " ⟵ " +
                        TripList.get(position).getTo() + "\n" +
                        "وصف الرحلة : " + TripList.get(position).getDescription() + "\n" +
                        "سعر الشحنة : " + TripList.get(position).getPrice() + " ريال");
                // The car line joins the car name and model with no separator. The car type id is
                // turned into a label by getCarType, so an unknown id shows an empty type.
                showDetailDriverInfo.setText(getFirstAndSecondName(TripList.get(position).getDriverName()) +
                        "\n" + getCarType(TripList.get(position).getCarType()) +
                        " - " + TripList.get(position).getCarName() + TripList.get(position).getCarModel() +
                        "\n" + TripList.get(position).getPlateNumber());
                dialogSubmitBtn = dialog.findViewById(R.id.submitRateBtn);
                dialogSubmitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured as final so the chooser can look up the same trip
                        // after the user picks a shipment.
                        CreateAlertDialogWithRadioButtonGroup(position);
                    }
                });
                dialog.show();
            }
        });
        // The extra keys here are the same names used as POST parameters in TripSearch.
        TripFromHolder = getIntent().getStringExtra("TFrom");
        TripToHolder = getIntent().getStringExtra("TTo");
        TripCarTypeHolder = getIntent().getStringExtra("carType");
        TripAllCarHolder = getIntent().getStringExtra("allCar");
        // Called after the click listener and the criteria are set, because getParams reads the
        // criteria fields when the queue sends the request.
        TripSearch();
    }

    /**
     * Posts the search criteria plus the logged-in user's id, and fills TripList from the reply.
     * Each trip object in the "message" array maps one-to-one onto a Trip.
     */
    private void TripSearch() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/tripSearch",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Only the exact strings "true" and "false" are acted on; any other
                            // status leaves the progress bar spinning.
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    // "message" is read as a string and parsed again, so the
                                    // server may send the array either as a JSON array or as text
                                    // that contains one.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Trip trip = new Trip();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        trip.setTripId(jsonObject.getString("TripID"));
                                        trip.setDescription(jsonObject.getString("Description"));
                                        trip.setFrom(jsonObject.getString("TFrom"));
                                        trip.setTo(jsonObject.getString("TTo"));
                                        trip.setCreationDate(jsonObject.getString("creationDate"));
                                        trip.setStartDate(jsonObject.getString("startDate"));
                                        trip.setPrice(jsonObject.getString("Price"));
                                        trip.setCustomerID(jsonObject.getString("TripCustomerId"));
                                        trip.setDriverImageUrl(jsonObject.getString("userImage"));
                                        trip.setPlateNumber(jsonObject.getString("plateNumber"));
                                        trip.setCarName(jsonObject.getString("carName"));
                                        trip.setCarModel(jsonObject.getString("carModel"));
                                        trip.setCarType(jsonObject.getString("carType"));
                                        trip.setDriverName(jsonObject.getString("fullName"));
                                        // If one record lacks a field, getString throws and the
                                        // loop stops. Trips added before it stay in the list, but
                                        // the progress bar is not hidden and the adapter is not
                                        // notified.
                                        TripList.add(trip);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    tripListEmpty.setVisibility(View.GONE);
                                    // Runs once after the whole batch, not after each added trip.
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (JSONResponse.getString("status").equals("false")) {
                                progressBar.setVisibility(View.GONE);
                                tripListEmpty.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ShowTripSearchResultActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                tripListEmpty.setText("لا يوجد اتصال بالإنترنت");
                tripListEmpty.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                Params.put("TFrom", TripFromHolder);
                Params.put("TTo", TripToHolder);
                Params.put("carType", TripCarTypeHolder);
                Params.put("allCar", TripAllCarHolder);
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Keeps at most the first two space-separated words. "first second third" gives "first
     * second", "single" gives "single", and an empty string gives "".
     */
    private String getFirstAndSecondName(String name) {
        String[] bits = name.split(" ");
        // split(" ") drops trailing empty strings, so a name such as "first " yields one element
        // and goes to the else branch.
        if (bits.length > 1)
            return bits[0] + " " + bits[1];
        else
            return bits[0];
    }

    /**
     * Maps the server's numeric car type code, sent as a string, to a display label. Codes "0" to
     * "11" are covered, and any other value, including "12" or "", returns an empty string.
     */
    private String getCarType(String CarTypeId) {
        String CarType = "";
        switch (CarTypeId) {
            case "0":
                CarType = "خصوصي";
                break;
            case "1":
                CarType = "نقل";
                break;
            case "2":
                CarType = "سطحة";
                break;
            case "3":
                CarType = "دينا";
                break;
            case "4":
                CarType = "دينا ثلاجة";
                break;
            case "5":
                CarType = "دينا هيدروليك";
                break;
            case "6":
                CarType = "تريلة ثلاجة";
                break;
            case "7":
                CarType = "تريلة سطحة";
                break;
            case "8":
                CarType = "تريلة جوانب";
                break;
            case "9":
                CarType = "لوبد";
                break;
            case "10":
                CarType = "لوري";
                break;
            case "11":
                CarType = "عربة خيل";
                break;
        }
        return CarType;
    }

    /**
     * Fetches the average rating for the given user id and shows it on the current detail dialog's
     * rating bar.
     */
    private void getUserRate(final String UserId) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/getUserRate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                // getInt cuts a fractional average toward zero, so 3.7 shows as 3
                                // stars.
                                userRate = JSONResponse.getInt("average");
                            } else if (JSONResponse.getString("status").equals("false")) {
                                userRate = 0;
                            }
                            // Reached after either status, so any status other than "true" or
                            // "false" pushes the previous userRate value to the new dialog.
                            dialogRatingBar.setRating(userRate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                // UserId is the trip's customer id, that is, the rating of the trip owner, not of
                // the logged-in user.
                Params.put("customerID", UserId);
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * The up arrow just finishes the activity. Returning true marks the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Launches both screens in order, so the instructions screen sits on top of the
            // add-shipment screen.
            case R.id.action_add:
                startActivity(new Intent(ShowTripSearchResultActivity.this, AddShipmentActivity.class));
                startActivity(new Intent(ShowTripSearchResultActivity.this, ShipmentInstructionsActicvity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Loads the user's shipments and builds the chooser labels. Only shipments with statusNo "0"
     * are kept in both shipmentList and shipmentInfo.
     */
    private void getUserShipment() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/getMyAvailableShipment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    // Sized for the worst case, where every shipment is kept, plus
                                    // the leading new-shipment entry. It is trimmed once the loop
                                    // ends.
                                    shipmentInfo = new String[jsonArray.length() + 1];
                                    shipmentInfo[0] = "شحنة جديدة";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Shipment shipment = new Shipment();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        shipment.setShipmentId(jsonObject.getString("ID"));
                                        shipment.setDescription(jsonObject.getString("SDescription"));
                                        shipment.setFrom(jsonObject.getString("SFrom"));
                                        shipment.setTo(jsonObject.getString("STo"));
                                        shipment.setCreationDate(jsonObject.getString("creationDate"));
                                        shipment.setStatusNo(jsonObject.getString("statusNo"));
                                        shipment.setReceiveLocation(jsonObject.getString("receiveLocation"));
                                        shipment.setReceiverPhoneNo(jsonObject.getString("receiverPhoneNo"));
                                        shipment.setReceiverName(jsonObject.getString("receiverName"));
                                        // Only status "0" shipments can be offered. Others are
                                        // parsed but dropped.
                                        if (jsonObject.getString("statusNo").equals("0")) {
                                            // shipmentList.size() + 1 is the next free label slot.
                                            // For example, with 3 shipments of which the 1st and
                                            // 3rd have status "0", the labels fill slots 1 and 2,
                                            // and the array goes from 4 to 3 entries.
                                            shipmentInfo[shipmentList.size() + 1] = jsonObject.getString("ID") +
                                                    "- الشحنة من " + jsonObject.getString("SFrom") + " إلى " +
                                                    jsonObject.getString("STo");
                                            shipmentList.add(shipment);
                                        }
                                    }
                                    // Removes the unused null slots, so the chooser shows only the
                                    // new-shipment entry plus one label per kept shipment.
                                    shipmentInfo = Arrays.copyOf(shipmentInfo, shipmentList.size() + 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (JSONResponse.getString("status").equals("false")) {
                                // With no shipments, or on error, the chooser still offers the
                                // new-shipment entry alone.
                                shipmentInfo = new String[1];
                                shipmentInfo[0] = "شحنة جديدة";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the user can still choose to create a new shipment.
                shipmentInfo = new String[1];
                shipmentInfo[0] = "شحنة جديدة";
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Shows a single-choice list of shipmentInfo for the trip at tripPosition. Index 0 opens the
     * add-shipment screen prefilled with the trip's data, and any other index sends a driver
     * request with the matching shipment.
     */
    private void CreateAlertDialogWithRadioButtonGroup(final int tripPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShowTripSearchResultActivity.this);
        builder.setTitle("اختر من شحناتك المتوفرة أو أضف شحنة جديدة :");
        builder.setIcon(R.drawable.ic_work_black_24dp);
        // -1 means no item is preselected. A tap acts at once, with no confirm button.
        builder.setSingleChoiceItems(shipmentInfo, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogWithRadioButtonGroup, int shipmentPosition) {
                // Closes the trip detail dialog before acting on the choice, so only the chooser
                // is left, and it is closed at the end of this handler.
                dialog.dismiss();
                // the first entry stands for adding a new shipment
                if (shipmentPosition == 0) {
                    Intent intent = new Intent(ShowTripSearchResultActivity.this, AddShipmentActivity.class);
                    // These extras carry the trip's route, id and owner to the new-shipment
                    // screen.
                    intent.putExtra("TFrom", TripList.get(tripPosition).getFrom());
                    intent.putExtra("TTo", TripList.get(tripPosition).getTo());
                    intent.putExtra("ID", TripList.get(tripPosition).getTripId());
                    intent.putExtra("customerID", TripList.get(tripPosition).getCustomerID());
                    startActivity(intent);
                    // This results screen is finished, so going back from the new shipment does
                    // not return to these results.
                    ShowTripSearchResultActivity.this.finish();
                } else {
                    TripListView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Chooser index n maps to shipmentList entry n - 1, because index 0 is the
                    // new-shipment label.
                    RequestDriver(TripList.get(tripPosition), shipmentList.get(shipmentPosition - 1).getShipmentId());
                }
                // Runs after both branches, including the one that finished the activity.
                alertDialogChooseShipment.dismiss();
            }
        });
        alertDialogChooseShipment = builder.create();
        // The current window attributes are copied so that only width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialogChooseShipment.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialogChooseShipment.show();
        // Applied after show(), when the dialog's window is set up, so the full-width layout takes
        // effect.
        alertDialogChooseShipment.getWindow().setAttributes(lp);
    }

    /**
     * Sends a request linking the chosen shipment to the trip. The list was hidden behind the
     * progress bar by the caller, and every outcome below shows the list again and hides the bar.
     */
    private void RequestDriver(final Trip trip, final String ShipmentIdHolder) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/requestDriver",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                TripListView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "تم إرسال طلبك إلى صاحب الرحلة بنجاح", Toast.LENGTH_LONG).show();

                            } else {
                                // On any status other than "true", the server's message text is
                                // shown to the user as it is.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                TripListView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                            TripListView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error is reported as a connection problem.
                Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                TripListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                // customerID is the trip owner's id, which puts this request under the trip
                // owner's account rather than the sender's.
                Params.put("customerID", trip.getCustomerID());
                Params.put("shipmentID", ShipmentIdHolder);
                Params.put("tripID", trip.getTripId());
                // NMsg is a notification text built from the trip route, and clickAction names the
                // screen it opens. Both are passed to the server as they are.
                Params.put("NMsg", "لديك طلب جديد على الرحلة من " + trip.getFrom() + " إلى " + trip.getTo() + ".");
                Params.put("clickAction", "TripActivity");
                return Params;
            }

        };
        queue.add(stringRequest);
        queue.start();
    }
}
