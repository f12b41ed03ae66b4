/*
 * Shows shipments found by a search filtered by the device's current city, and lets a driver offer
 * one of their own trips for a chosen shipment. onCreate sets up the toolbar and list, starts a
 * request for the user's trips, then a search request whose results fill shipmentList, which the
 * adapter displays. Tapping a row opens a detail dialog whose button checks the session's account
 * and driver state and, when allowed, opens a trip chooser built from tripInfo. Choosing entry 0
 * opens trip creation for that shipment; choosing entry n sends a request linking the shipment to
 * tripList entry n-1. Both lists are filled by Volley responses on the one shared queue, so the
 * chooser shows whatever tripInfo holds when it is opened.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.Location;
import com.dranelio.AlaDarbi.MainActivityFragments.AddTripActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.TripInstructionsActicvity;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.Shipment;
import com.dranelio.AlaDarbi.ShipmentListAdapterClass;
import com.dranelio.AlaDarbi.SlideMenu.AddCarActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddDriverActivity;
import com.dranelio.AlaDarbi.Trip;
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

public class ShowShipmentSearchResultActivity extends AppCompatActivity {


    private ProgressBar progressBar;
    private ListView ShipmentListView;
    private RequestQueue queue;
    /**
     * Detail dialog of the most recently tapped row; kept as a field so the trip chooser's click
     * handler can dismiss it.
     */
    private Dialog dialog;
    private TextView showDetailHeader2, shipmentListEmpty;
    private Button dialogSubmitBtn;
    /**
     * Same list instance the adapter reads, so rows are indexed by their position here and
     * additions show after notifyDataSetChanged.
     */
    private List<Shipment> shipmentList;
    private ShipmentListAdapterClass adapter;
    private SessionManager session;
    /**
     * Holds the fetched trips in server order; tripList[i] matches tripInfo[i + 1] because
     * tripInfo[0] is the new-trip entry.
     */
    private List<Trip> tripList;
    /**
     * Starts empty, so a chooser opened before the trip request answers lists no entries at all.
     */
    private String[] tripInfo = new String[]{};
    /**
     * City sent as the search's SFrom value; it is set in onCreate before ShipmentSearch queues
     * the request that reads it.
     */
    private String ShipmentFromHolder;
    private Location location;
    /**
     * Kept as a field because the chooser's item listener must dismiss the dialog that is only
     * created after the listener is built.
     */
    private AlertDialog alertDialogChooseTrip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_shipment_search_result);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("نتائج البحث عن شحنة");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        location = new Location(this);

        queue = Volley.newRequestQueue(this);
        session = new SessionManager(this);
        // The callback that fills tripList cannot run before onCreate returns, because Volley
        // delivers responses on the main thread, so tripList is assigned below before it is used.
        getUserTrip();

        shipmentListEmpty = findViewById(R.id.textViewShipmentSearch);
        ShipmentListView = findViewById(R.id.listviewShipmentSearch);

        shipmentList = new ArrayList<>();

        tripList = new ArrayList<>();


        // The adapter holds shipmentList itself, not a copy, which is why the response handler
        // only adds to the list and then notifies.
        adapter = new ShipmentListAdapterClass(shipmentList, ShowShipmentSearchResultActivity.this);
        ShipmentListView.setAdapter(adapter);

        progressBar = findViewById(R.id.progressBarShipmentSearch);

        ShipmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog = new Dialog(ShowShipmentSearchResultActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.show_detail);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                showDetailHeader2 = dialog.findViewById(R.id.showDetailHeader2);
                // Header reads from, an arrow, to, then a new line with the description passed
                // through ShipmentDescToString.
                showDetailHeader2.setText(shipmentList.get(position).getFrom() + " ⟵ " + shipmentList.get(position).getTo() + "\n" + "وصف الشحنة : " + ShipmentDescToString(shipmentList.get(position).getDescription()));

                dialogSubmitBtn = dialog.findViewById(R.id.submitRateBtn);
                dialogSubmitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order: an enabled account is required, then a car record,
                        // then the verification code. With "0", "1" or "3" only a message (and for
                        // "3" the driver screen) appears; only "2" opens the trip chooser. The
                        // isCarFound test in the last branch always holds there, since its absence
                        // is handled first, and any other code does nothing.
                        if (session.getUserEnable().equals("1")) {
                            if (!session.isCarFound()) {
                                startActivity(new Intent(ShowShipmentSearchResultActivity.this, AddDriverActivity.class));
                                Toast.makeText(getApplicationContext(), "قم بإضافة معلوماتك كسائق أولاً", Toast.LENGTH_LONG).show();
                            } else if (session.getIsVerified().equals("0")) {
                                Toast.makeText(getApplicationContext(), "لا يمكنك إضافة رحلة قبل تسجيل معلوماتك كسائق", Toast.LENGTH_LONG).show();
                            } else if (session.getIsVerified().equals("1")) {
                                Toast.makeText(getApplicationContext(), "تتم الآن مراجعة بياناتك .. سيتم الرد عليك قريباً", Toast.LENGTH_LONG).show();
                            } else if (session.getIsVerified().equals("3")) {
                                Toast.makeText(getApplicationContext(), "عملية التحقق من بياناتك فاشلة ، قم بمراجعة خدمة العملاء لمزيد من المعلومات", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(ShowShipmentSearchResultActivity.this, AddDriverActivity.class));
                            } else if (session.isCarFound() && session.getIsVerified().equals("2")) {
                                CreateAlertDialogWithRadioButtonGroup(position);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "حسابك غير مفعل ، قم بمراجعة خدمة العملاء", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Without location permission the search is sent with an empty SFrom.
        if (location.isPermisionGranted() && location != null)
            ShipmentFromHolder = location.getCityName();
        else
            ShipmentFromHolder = "";

        // Runs once per activity creation, so results are only ever appended to the fresh list.
        ShipmentSearch();
    }

    private void ShipmentSearch() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/shipmentsearch",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // A status other than "true" or "false" changes nothing, leaving the
                            // progress bar showing.
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    // getString also returns a JSON array value as its text, so
                                    // message may be either an array or a string holding one.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Shipment shipment = new Shipment();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        shipment.setShipmentId(jsonObject.getString("ID"));
                                        shipment.setDescription(jsonObject.getString("SDescription"));
                                        shipment.setFrom(jsonObject.getString("SFrom"));
                                        shipment.setTo(jsonObject.getString("STo"));
                                        shipment.setCreationDate(jsonObject.getString("creationDate"));
                                        shipment.setReceiverName(jsonObject.getString("receiverName"));
                                        shipment.setReceiverPhoneNo(jsonObject.getString("receiverPhoneNo"));
                                        shipment.setReceiveLocation(jsonObject.getString("receiveLocation"));
                                        shipment.setCustomerID(jsonObject.getString("customerID"));
                                        // Every key is read with getString, so one missing key
                                        // throws and stops the loop; shipments added before it
                                        // stay in the list, which is why the catch below still
                                        // notifies the adapter.
                                        shipmentList.add(shipment);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    // A "true" status with an empty array hides the empty label
                                    // too, leaving a blank list.
                                    shipmentListEmpty.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(ShowShipmentSearchResultActivity.this, "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }
                            } else if (JSONResponse.getString("status").equals("false")) {
                                progressBar.setVisibility(View.GONE);
                                shipmentListEmpty.setVisibility(View.VISIBLE);

                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks status lands here with no UI
                            // change, so the progress bar keeps showing.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ShowShipmentSearchResultActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                // The empty label's text is replaced with the no-connection message before it is
                // shown.
                shipmentListEmpty.setText("لا يوجد اتصال بالإنترنت");
                shipmentListEmpty.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the values are read at
                // send time, not when the request is created.
                Params.put("SFrom", ShipmentFromHolder);
                Params.put("customerID", session.getUserId());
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Starts up to three activities in a row; each goes on top of the previous one, so the
            // instructions screen appears first, and Back leads through the car screen (when no
            // car is recorded) to trip creation.
            case R.id.action_add:
                startActivity(new Intent(this, AddTripActivity.class));
                if (!session.isCarFound()) {
                    startActivity(new Intent(this, AddCarActivity.class));
                }
                startActivity(new Intent(this, TripInstructionsActicvity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // A description with three comma-separated parts holds the text and an official-papers flag
    private String ShipmentDescToString(String DescriptionHolder) {
        String description = "";
        // Example: "box,1,x" gives ["box","1","x"], so the result is "box" plus the
        // official-papers label; "0,1,x" gives only the label, "box,0,x" gives "box", and "0,0,x"
        // gives an empty string. split drops trailing empty parts, so "box,1," has two parts and
        // is returned unchanged.
        String[] separated = DescriptionHolder.split(",");
        // Only the text part has new lines and tabs turned into spaces, and only on the three-part
        // path; other descriptions are returned with them intact.
        separated[0] = separated[0].replaceAll("\n", " ");
        separated[0] = separated[0].replaceAll("\t", " ");
        if (separated.length == 3) {
            if (!separated[0].equals("0") && !separated[1].equals("0")) {
                description = separated[0] + " - أوراق رسمية";
            } else if (!separated[0].equals("0")) {
                description = separated[0];
            } else if (!separated[1].equals("0")) {
                description = "أوراق رسمية";
            }
        } else
            description = DescriptionHolder;
        return description;
    }

    private void getUserTrip() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/getMyTrip",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    // First entry is reserved for creating a new trip
                                    tripInfo = new String[jsonArray.length() + 1];
                                    // Index 0 is the fixed label; each fetched trip's label is
                                    // written at i + 1 in the loop.
                                    tripInfo[0] = "رحلة جديدة";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Trip trip = new Trip();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        trip.setTripId(jsonObject.getString("ID"));
                                        trip.setDescription(jsonObject.getString("Description"));
                                        trip.setFrom(jsonObject.getString("TFrom"));
                                        trip.setTo(jsonObject.getString("TTo"));
                                        trip.setStartDate(jsonObject.getString("startDate"));
                                        trip.setPrice(jsonObject.getString("Price"));
                                        trip.setCreationDate(jsonObject.getString("creationDate"));
                                        trip.setStatusNo(jsonObject.getString("statusNo"));
                                        // Label shows the trip ID followed by its from and to
                                        // cities.
                                        tripInfo[i + 1] = jsonObject.getString("ID") + "- الرحلة من " + jsonObject.getString("TFrom") + " إلى " + jsonObject.getString("TTo");
                                        tripList.add(trip);
                                    }
                                } catch (JSONException e) {
                                    // A parse failure part way through leaves the later tripInfo
                                    // slots null while tripList keeps the trips already added.
                                    e.printStackTrace();
                                }

                            } else if (JSONResponse.getString("status").equals("false")) {
                                // With no trips the chooser offers only the new-trip entry.
                                tripInfo = new String[1];
                                tripInfo[0] = "رحلة جديدة";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error tripInfo is still reset to the single new-trip entry, so the
                // chooser can always offer trip creation.
                tripInfo = new String[1];
                tripInfo[0] = "رحلة جديدة";
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    private void CreateAlertDialogWithRadioButtonGroup(final int shipmentPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("اختر من رحلاتك المتوفرة أو أضف رحلة جديدة :");
        builder.setIcon(R.drawable.ic_local_shipping_black_24dp);
        // -1 preselects nothing; tapping any entry fires the listener at once, with no confirm
        // button.
        builder.setSingleChoiceItems(tripInfo, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogWithRadioButtonGroup, final int tripPosition) {

                // Closes the detail dialog behind the chooser before acting on the choice.
                dialog.dismiss();
                if (tripPosition == 0) {
                    Intent intent = new Intent(ShowShipmentSearchResultActivity.this, AddTripActivity.class);
                    intent.putExtra("SFrom", shipmentList.get(shipmentPosition).getFrom());
                    intent.putExtra("STo", shipmentList.get(shipmentPosition).getTo());
                    // The shipment's ID and owner are handed to trip creation, and this screen is
                    // then finished.
                    intent.putExtra("ID", shipmentList.get(shipmentPosition).getShipmentId());
                    intent.putExtra("customerID", shipmentList.get(shipmentPosition).getCustomerID());
                    startActivity(intent);
                    finish();
                } else {
                    // The list is hidden while the request runs; every response path below shows
                    // it again and hides the progress bar.
                    ShipmentListView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Subtracting one skips the new-trip entry, so chooser entry 2 maps to
                    // tripList index 1.
                    RequestShipment(shipmentList.get(shipmentPosition), tripList.get(tripPosition - 1).getTripId());
                }
                alertDialogChooseTrip.dismiss();
            }
        });

        alertDialogChooseTrip = builder.create();
        // The window attributes are copied before show() and applied after it, making the chooser
        // fill the screen width and fit its content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialogChooseTrip.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialogChooseTrip.show();
        alertDialogChooseTrip.getWindow().setAttributes(lp);
    }

    /**
     * Sends a request that links the given shipment to the chosen trip, addressed to the
     * shipment's owner by customerID, with the notification text and target screen passed in NMsg
     * and clickAction.
     */
    private void RequestShipment(final Shipment shipment, final String TripIdHolder) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/requestDriver",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                ShipmentListView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "تم إرسال طلبك إلى صاحب الشحنة بنجاح", Toast.LENGTH_LONG).show();
                            } else {
                                // When the status is not "true", the server's message text is
                                // shown as the toast.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                ShipmentListView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without valid JSON or status gets a generic error toast, and
                            // the list comes back as on the other paths.
                            Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                            ShipmentListView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                ShipmentListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                Params.put("customerID", shipment.getCustomerID());
                Params.put("shipmentID", shipment.getShipmentId());
                Params.put("tripID", TripIdHolder);
                Params.put("NMsg", "لديك طلب جديد على الشحنة من " + shipment.getFrom() + " إلى " + shipment.getTo() + ".");
                Params.put("clickAction", "ShipmentActivity");
                return Params;
            }
        };
        queue.add(stringRequest);
        queue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue's dispatchers when the activity is destroyed.
        queue.stop();
    }

}
