/*
 * Shows one delivery process, which pairs a shipment with a trip, fetched by the process id passed
 * in the launching intent, and lets the user act on it. onCreate binds the views and wires the
 * cancel, confirm-delivery, dial and rating-dialog handlers, then calls getProcessDetail. The
 * detail response fills the holder fields that every later request and handler reads. Which panels
 * and buttons appear depends on whether the signed-in user owns the trip or the shipment, and on
 * the numeric process status, which UpdateProgressBar maps onto a four-step state bar. Each Volley
 * call is a POST with form parameters whose JSON reply carries a string "status" of "true" or
 * "false", while the profile image is fetched separately on a background task.
 */
package com.dranelio.AlaDarbi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.kofigyan.stateprogressbar.StateProgressBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holder fields below stay null until the detail response arrives, so every handler that reads
 * them depends on getProcessDetail having succeeded first.
 */
public class ShowSingleProcessActivity extends AppCompatActivity {


    /**
     * Supplies the signed-in user's id and name, which are compared with the trip and shipment
     * owner ids to choose what the page shows.
     */
    private SessionManager session;

    private LinearLayout BasicLinearLayoutSingleProcess;
    private LinearLayout TripUserInformation;
    private LinearLayout ShipmentInfo;
    private LinearLayout TripInfo;
    private LinearLayout ReceiverInformation;
    /**
     * Made visible by UpdateProgressBar, and only for statuses 4 and 5.
     */
    private LinearLayout ProcessCancel;

    /**
     * One queue carries the detail, cancel, delivery and rating requests; it is created in
     * onCreate and stopped in onDestroy.
     */
    private RequestQueue queue;

    private TextView textViewProcessId1;
    private TextView textViewProcessId2;
    private TextView textViewShipmentFrom;
    private TextView textViewShipmentTo;
    private TextView textViewShipmentDescription;
    private TextView textViewTripFrom;
    private TextView textViewTripTo;
    private TextView textViewTripDescription;
    private TextView textViewTripStartDate;
    private TextView textViewTripStartTime;
    private TextView textViewTripPrice;
    private TextView textViewCarName;
    private TextView textViewPlateNumber;
    private TextView textViewReceiveLocation;
    private TextView textViewReceiverName;
    private TextView textViewTripUsername;
    private TextView textViewShipmentUsername;
    /**
     * getProcessDetail sets its wording by the user's role, and UpdateProgressBar replaces it
     * again for status 4.
     */
    private TextView textViewProcessCancelTitle;



    private Button imageButtonShipmentPhone;
    private Button imageButtonTripPhone;
    private Button imageButtonReceiverPhoneNo;
    /**
     * CancelProcessBtn and ConfirmDeliveryBtn are made visible only when the user owns the trip
     * and the status is 0 or 1, and a confirmed delivery hides both again.
     */
    private Button CancelProcessBtn;
    private Button ConfirmDeliveryBtn;

    private ProgressBar progressBar;
    /**
     * Created in confirmDelivery and dismissed by whichever response branch runs.
     */
    private ProgressDialog progressDialog;

    private CircleImageView UserImage;

    private String plateNumberHolder;
    private String carTypeHolder;
    private String carNameHolder;
    private String TripPriceHolder;
    /**
     * Copied from the trip price in getProcessDetail; CalculatePrice multiplies it by the
     * passenger count.
     */
    private String TripPricePerPassengerHolder;

    private String TripIdHolder;
    private String TripFromHolder;
    private String TripToHolder;
    private String TripDescriptionHolder;
    private String TripStartDateHolder;
    /**
     * Owner of the trip; it decides the user's role, it is the rated party in insertRate, and it
     * is part of the profile image URL.
     */
    private String TripCustomerId;
    private String TripCustomerImageHolder;

    private String ShipmentIdHolder;
    private String ShipmentFromHolder;
    private String ShipmentToHolder;
    private String ShipmentDescriptionHolder;
    private String ShipmentCrationDateHolder;
    /**
     * Owner of the shipment; it decides whether the rating dialog opens, and it is sent to the
     * cancel and delivery endpoints.
     */
    private String ShipmentCustomerId;

    /**
     * Seeded from the intent extra so the first request can name the process, then replaced by the
     * id the server returns.
     */
    private String ProcessIdHolder;
    /**
     * Numeric status as text: 0 and 1 allow cancel and confirm for the trip owner, 2 opens the
     * rating dialog for the shipment owner, 3 is the last step, and 4 and 5 get the greyed-out
     * display.
     */
    private String ProcessStatusHolder;
    private String ReceiveLocationHolder;

    private String ReceiverPhoneNoHolder;
    private String ReceiverNameHolder;

    private String UserNameHolder;
    /**
     * UserNameHolder and UserPhoneHolder hold the other party, read from the "message1" entry
     * paired with the process row; both phone buttons dial this number.
     */
    private String UserPhoneHolder;

    private StateProgressBar stateProgressBar;
    /**
     * One label per state-bar step in order, so state ONE through FOUR show the first through
     * fourth entry.
     */
    private String[] descriptionData = {"تم الإنشاء", "تم الانطلاق", "تم التسليم", "مغلقة"};

    private RatingBar dialogRatingBar;
    private Dialog dialog;
    private Button dialogSubmitBtn;
    private Button dialogCancelBtn;
    /**
     * Holds the rounded rating as text and stays "0" until the bar changes; getColumnName turns it
     * into the column that insertRate sends.
     */
    private String rate = "0";


    private final int CALL_REQUEST = 100;


    /**
     * totalPrice and fees hold the values from the last CalculatePrice call; the delivery
     * request's parameters and its success toast both read them after the call.
     */
    private float totalPrice;
    private float fees;

    /**
     * Binds every view and wires the handlers before calling getProcessDetail, because the
     * response handler writes into these views and may show the rating dialog built here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_single_process);


        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textViewToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        textViewToolbarTitle.setText("تفاصيل العملية");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Tints the up arrow white; the toolbar gets this navigation icon only once home-as-up is
        // enabled, so this line has to stay after that call.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        session = new SessionManager(this);
        queue = Volley.newRequestQueue(this);

        ProcessCancel = findViewById(R.id.linearLayoutSingleProcessCancel);
        BasicLinearLayoutSingleProcess = findViewById(R.id.linearLayoutSingleProcess);
        TripUserInformation = findViewById(R.id.linearLayoutSingleProcessTripUserInformation);
        ShipmentInfo = findViewById(R.id.linearLayoutSingleProcessShipmentInfo);
        TripInfo = findViewById(R.id.linearLayoutSingleProcessTripInformation);
        ReceiverInformation = findViewById(R.id.linearLayoutSingleProcessReceiverInformation);

        UserImage = findViewById(R.id.imageViewUserImageShow);

        textViewProcessCancelTitle = findViewById(R.id.linearLayoutSingleProcessCancelTitle);
        textViewProcessId1 = findViewById(R.id.TextViewProcessIdSingleProcessShipment);
        textViewProcessId2 = findViewById(R.id.TextViewProcessIdSingleProcessTrip);
        textViewShipmentFrom = findViewById(R.id.textViewSingleProcessShipmentFrom);
        textViewShipmentTo = findViewById(R.id.textViewSingleProcessShipmentTo);
        textViewShipmentDescription = findViewById(R.id.textViewSingleProcessShipmentDescription);
        textViewTripFrom = findViewById(R.id.textViewSingleProcessTripFrom);
        textViewTripTo = findViewById(R.id.textViewSingleProcessTripTo);
        textViewTripDescription = findViewById(R.id.textViewSingleProcessTripDescription);
        textViewTripStartDate = findViewById(R.id.textViewSingleProcessTripStartDate);
        textViewTripStartTime = findViewById(R.id.textViewSingleProcessTripStartTime);
        textViewTripPrice = findViewById(R.id.textViewSingleProcessTripPrice);
        textViewCarName = findViewById(R.id.textViewSingleProcessCarName);
        textViewPlateNumber = findViewById(R.id.textViewSingleProcessPlateNumber);
        textViewReceiveLocation = findViewById(R.id.textViewSingleProcessReceiveLocation);
        imageButtonReceiverPhoneNo = findViewById(R.id.imageButtonSingleProcessReceiverPhoneNo);
        textViewReceiverName = findViewById(R.id.textViewSingleProcessReceiverName);
        textViewTripUsername = findViewById(R.id.textViewSingleProcessTripUserName);
        imageButtonTripPhone = findViewById(R.id.imageButtonSingleProcessTripPhoneNumber);
        textViewShipmentUsername = findViewById(R.id.textViewSingleProcessShipmentUserName);
        imageButtonShipmentPhone = findViewById(R.id.imageButtonSingleProcessShipmentPhoneNumber);

        progressBar = findViewById(R.id.progressBarSingleProcess);


        CancelProcessBtn = findViewById(R.id.buttonCancelProcess);
        // The cancel request goes out only on the positive answer of the confirmation; the
        // negative answer just closes the prompt.
        CancelProcessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog =  new AlertDialog.Builder(ShowSingleProcessActivity.this);
                alertDialog.setTitle("تأكيد إلغاء العملية");
                alertDialog.setMessage("هل أنت متأكد من أنك تريد إلغاء هذه العملية ؟");
                alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCancel();
                    }
                });

                alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        });

        ConfirmDeliveryBtn = findViewById(R.id.buttonConfirmDelivery);
        // Same confirmation pattern as cancel: only the positive answer sends confirmDelivery.
        ConfirmDeliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog =  new AlertDialog.Builder(ShowSingleProcessActivity.this);
                alertDialog.setTitle("تأكيد استلام الشحنة");
                alertDialog.setMessage("هل تريد تأكيد تسليم الشحنة ؟");
                alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDelivery();
                    }
                });

                alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        });


        Intent intent = getIntent();
        // getProcessDetail sends this id, so it must be read before that request is queued at the
        // end of onCreate.
        ProcessIdHolder = intent.getStringExtra("ProcessId");

        // listener for this button.
        imageButtonReceiverPhoneNo.setClickable(true);
        imageButtonReceiverPhoneNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // "00" is put in front of the stored receiver number before it goes to the dialer.
                callPhoneNumber("00"+ReceiverPhoneNoHolder);
            }
        });

        // listener for this button.
        imageButtonShipmentPhone.setClickable(true);
        imageButtonShipmentPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the shipment and trip phone buttons dial UserPhoneHolder, the other party
                // read from "message1".
                callPhoneNumber("00"+UserPhoneHolder);
            }
        });

        // listener for this button.
        imageButtonTripPhone.setClickable(true);
        imageButtonTripPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPhoneNumber("00"+UserPhoneHolder);
            }
        });


        // Dialog Rating Bar
        dialog = new Dialog(this);
        // A window feature has to be requested before setContentView, so this order cannot be
        // swapped.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rating);

        dialogSubmitBtn = dialog.findViewById(R.id.submitRateBtn);
        dialogCancelBtn = dialog.findViewById(R.id.cancelRateBtn);
        dialogRatingBar = dialog.findViewById(R.id.ratingsBar);



        // The listener runs on user and programmatic changes alike, and each change re-rounds the
        // value into rate.
        dialogRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
            boolean firstTime = true;   // enables the submit button on the first rating change
            public void onRatingChanged(RatingBar ratingBar,
                                        float rating,
                                        boolean fromUser) {
                if (firstTime) {
                    firstTime = false;
                    dialogSubmitBtn.setEnabled(true);
                }

                // For example, 3.7 gives "4" and 3.5 gives "3", as traced in roundRating.
                rate = ShowSingleProcessActivity.roundRating(rating);
            }
        });


        // Submitting only queues insertRate; the dialog stays open until a successful reply
        // dismisses it.
        dialogSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertRate();
            }
        });

        dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // State progress bar
        stateProgressBar = findViewById(R.id.progressBarStatus);
        // The labels are set once here; later code only moves the current state.
        stateProgressBar.setStateDescriptionData(descriptionData);



        // Runs last so that every view, handler and the rating dialog exist before the response
        // handler touches them.
        getProcessDetail();

    }

    /**
     * With exactly three comma parts, the first part is free text and a second part other than "0"
     * adds the papers label; the third part is never shown. "box,1,0" gives box plus the label,
     * "0,1,0" gives the label alone, "box,0,3" gives "box", and "0,0,2" gives an empty string. Any
     * other part count, such as "box" or "a,b", is shown whole.
     */
    private String ShipmentDescToString(){
        String description = "";
        String[] separated = ShipmentDescriptionHolder.split(",");
        if (separated.length == 3){
            if (!separated[0].equals("0") && !separated[1].equals("0")){
                description = separated[0] + " - أوراق رسمية";
            }else if (!separated[0].equals("0")){
                description = separated[0];
            }else if (!separated[1].equals("0")){
                description = "أوراق رسمية";
            }
        }else{
            description = ShipmentDescriptionHolder;
        }

        return description;
    }

    /**
     * Builds the shipment total from the same description form and returns the app fee, leaving
     * both in fields. A first part other than "0" adds the trip price, a second part other than
     * "0" adds 50, and the third part multiplies the per-passenger price. For "box,1,2" at price
     * "100": 100 + 50 + 2 * 100 = 350, which is under 500, so the fee is 350 * 15 / 100 = 52.5.
     * Prices are parsed as integers.
     */
    private float CalculatePrice(){

        // Resetting both makes every call start from zero instead of adding to the previous total.
        totalPrice =  0 ;

        fees =  0 ;

        String[] separated = ShipmentDescriptionHolder.split(",");

        // With no commas, separated[0] is the whole text, so any such description other than "0"
        // is charged the trip price.
        if (!separated[0].equals("0"))
            totalPrice = Integer.valueOf(TripPriceHolder);
        // a description that is not "text,papers,passengers" is all text, as ShipmentDescToString shows it
        if (separated.length == 3 && !separated[1].equals("0"))
            totalPrice += 50;
        if (separated.length == 3 && !separated[2].equals("0"))
            totalPrice += Integer.valueOf(TripPricePerPassengerHolder) * Integer.valueOf(separated[2]);

        // Fee bands: a total of 499 gives 74.85, any total from 500 to 1000 gives a flat 50, and
        // 1001 or more gives a flat 100.
        if (totalPrice < 500){
            fees = (totalPrice * 15) / 100;
        } else if (totalPrice >= 500 && totalPrice <= 1000){
            fees = 50;
        } else if (totalPrice > 1000){
            fees = 100;
        }

        return fees;

    }


    // confirmation about process cancellation.
    private void processCancel(){

        // Cancels the process on the server; on "true" it toasts and closes the activity, and on
        // "false" or a network error it only toasts. The parameters are read from the detail
        // fields when Volley builds the request body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://server.example:5003/cancelProcess",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);

                            // If the "status" key is missing, getString throws and the catch below
                            // only prints the trace; any value other than the two strings does
                            // nothing.
                            if(JSONResponse.getString("status").equals("true")){

                                Toast.makeText(ShowSingleProcessActivity.this, "تم إلغاء العملية بنجاح", Toast.LENGTH_LONG).show();
                                ShowSingleProcessActivity.this.finish();

                            }else if(JSONResponse.getString("status").equals("false")){

                                Toast.makeText(ShowSingleProcessActivity.this, "لقد حدث خطأ يرجى المحاولة مرة أخرى", Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(ShowSingleProcessActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String,String> Params = new HashMap<String, String>();
                Params.put("ProcessId",ProcessIdHolder);
                Params.put("customerID",ShipmentCustomerId);
                // Only the first two words of the signed-in user's name are sent.
                Params.put("fullName",getFirstAndSecondName(session.getUserName()));
                Params.put("shipmentID",ShipmentIdHolder);
                Params.put("tripID",TripIdHolder);

                return Params;
            }

        };

        queue.add(stringRequest);
    }


    // send confirmation about delivery.
    private void confirmDelivery() {

        // The spinner is indeterminate and the user can cancel it; each listener branch below
        // dismisses it.
        progressDialog = ProgressDialog.show(ShowSingleProcessActivity.this, "جاري التحميل...", null, true, true);

        // Computed before the request is queued, so the parameters sent and the success toast use
        // this call's values.
        CalculatePrice();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://server.example:5003/UpdateProcessAfterArrived",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Dismissing before the status check closes it for both the true and
                            // false branches; the catch dismisses it for parse errors thrown
                            // before this line.
                            progressDialog.dismiss();

                            if (JSONResponse.getString("status").equals("true")) {

                                Toast.makeText(ShowSingleProcessActivity.this, "تم تأكيد تسليم الشحنة بمبلغ: " +
                                        totalPrice + " ,عمولة التطبيق: " + fees   + ", شكراً لك", Toast.LENGTH_LONG).show();

                                // Hiding both buttons and moving the bar to step THREE mirrors
                                // status 2 locally without fetching the process again.
                                CancelProcessBtn.setVisibility(View.GONE);
                                ConfirmDeliveryBtn.setVisibility(View.GONE);

                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);



                            } else if (JSONResponse.getString("status").equals("false")) {

                                // The "false" branch shows the server's own message text.
                                Toast.makeText(ShowSingleProcessActivity.this.getApplicationContext(), "" + JSONResponse.getString("message"), Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        Toast.makeText(ShowSingleProcessActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String,String> Params = new HashMap<String, String>();
                // Here customerID is the signed-in user, while processCancel sends the shipment
                // owner under the same key.
                Params.put("customerID",session.getUserId());
                Params.put("ProcessId",ProcessIdHolder);
                Params.put("shipmentID",ShipmentIdHolder);
                // The float fields are sent as String.valueOf text, for example "52.5" or "50.0".
                Params.put("fees",String.valueOf(fees));
                Params.put("total",String.valueOf(totalPrice));
                Params.put("shipmentCustomerID",ShipmentCustomerId);
                Params.put("fullName",getFirstAndSecondName(session.getUserName()));

                return Params;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Fetches the process for ProcessIdHolder and the signed-in user, fills every holder field,
     * then chooses panels by role and sets the state bar. The page layout is revealed only when
     * the whole pass finishes without a JSON or time-parse error.
     */
    private void getProcessDetail(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://server.example:5003/ShowSingleProcess",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);

                            if (JSONResponse.getString("status").equals("true")) {

                                try {

                                    // "message" and "message1" arrive as strings holding JSON
                                    // arrays, so each is parsed in a second step. The same index
                                    // pairs a process row with its other-party row, so "message1"
                                    // needs at least as many entries as "message"; otherwise
                                    // getJSONObject throws and the catch leaves the layout hidden.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    JSONArray jsonArray1 = new JSONArray(JSONResponse.getString("message1"));

                                    // Each pass overwrites the holders and views, so the last row
                                    // wins; with an empty array nothing is filled, but the layout
                                    // still becomes visible.
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                        UserPhoneHolder = jsonObject1.getString("phoneNumber");
                                        UserNameHolder = jsonObject1.getString("fullName");


                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        // Shipment
                                        ShipmentIdHolder = jsonObject.getString("ID");
                                        ShipmentFromHolder = jsonObject.getString("SFrom");
                                        ShipmentToHolder = jsonObject.getString("STo");
                                        ShipmentDescriptionHolder = jsonObject.getString("SDescription");
                                        ShipmentCrationDateHolder = jsonObject.getString("creationDate");
                                        ShipmentCustomerId = jsonObject.getString("customerID");

                                        // Basic
                                        ProcessIdHolder = jsonObject.getString("ProcessId");
                                        ProcessStatusHolder = jsonObject.getString("ProcessStatus");

                                        // Trip
                                        TripIdHolder = jsonObject.getString("TripId");
                                        TripFromHolder = jsonObject.getString("TFrom");
                                        TripToHolder = jsonObject.getString("TTo");
                                        TripDescriptionHolder = jsonObject.getString("Description");
                                        TripStartDateHolder = jsonObject.getString("startDate");
                                        TripCustomerId = jsonObject.getString("TripCustId");
                                        TripPriceHolder = jsonObject.getString("Price");
                                        // a trip has one price, which each passenger pays
                                        TripPricePerPassengerHolder = TripPriceHolder;

                                        // Receiver info
                                        ReceiveLocationHolder = jsonObject.getString("receiveLocation");
                                        ReceiverPhoneNoHolder = jsonObject.getString("receiverPhoneNo");
                                        ReceiverNameHolder = jsonObject.getString("receiverName");

                                        progressBar.setVisibility(View.GONE);
                                        textViewProcessId1.setText(ProcessIdHolder + "#");
                                        textViewProcessId2.setText(ProcessIdHolder + "#");
                                        textViewShipmentFrom.setText("" + ShipmentFromHolder);
                                        textViewShipmentTo.setText("" + ShipmentToHolder);
                                        textViewShipmentDescription.setText("" + ShipmentDescToString());
                                        textViewTripFrom.setText("" + TripFromHolder);
                                        textViewTripTo.setText("" + TripToHolder);
                                        textViewTripDescription.setText("" + TripDescriptionHolder);
                                        // The start date needs at least 16 characters: characters
                                        // 0–9 are shown as the date and 11–15, an HH:mm value, go
                                        // to getTime12Hours. A shorter value throws
                                        // StringIndexOutOfBoundsException, which neither catch
                                        // here handles.
                                        textViewTripStartDate.setText("" + TripStartDateHolder.substring(0, 10));
                                        textViewTripStartTime.setText("" + getTime12Hours(TripStartDateHolder.substring(11, 16)));
                                        textViewTripPrice.setText(TripPriceHolder + " \u0631\u064a\u0627\u0644");
                                        textViewReceiveLocation.setText("سيتم التسليم في : " + ReceiveLocationHolder);
                                        textViewReceiverName.setText(getFirstAndSecondName(ReceiverNameHolder));

                                        // إذا كانت الرحلة من المستخدم وحالتها أنشئت أو تم الانطلاق فهذا يعني إمكانية إلغاء الطلب
                                        if (TripCustomerId.equals(session.getUserId()) && (ProcessStatusHolder.equals("0") || ProcessStatusHolder.equals("1"))) {

                                            CancelProcessBtn.setVisibility(View.VISIBLE);
                                            ConfirmDeliveryBtn.setVisibility(View.VISIBLE);

                                        }

                                        // إذا كانت العملية من المستخدم و حالتها مكتملة فيتم إظهار صفحة التقييم
                                        if (ShipmentCustomerId.equals(session.getUserId()) && ProcessStatusHolder.equals("2") && dialog != null) {

                                            dialog.show();

                                        }


                                        // The trip owner sees the shipment and receiver panels
                                        // with the shipment owner's name; every other user sees
                                        // the trip, car and driver panels, and the profile image
                                        // is fetched.
                                        if (TripCustomerId.equals(session.getUserId())) {

                                            ShipmentInfo.setVisibility(View.VISIBLE);
                                            ReceiverInformation.setVisibility(View.VISIBLE);

                                            textViewShipmentUsername.setText(getFirstAndSecondName(UserNameHolder));

                                            textViewProcessCancelTitle.setText("لقد قمت بإلغاء هذه العملية.");


                                        } else {

                                            textViewProcessCancelTitle.setText("لقد قام السائق بإلغاء هذه العملية.");

                                            // These keys are read only in this branch, so
                                            // "message1" must carry userImage, carName, carType
                                            // and plateNumber only for users who do not own the
                                            // trip.
                                            TripCustomerImageHolder = jsonObject1.getString("userImage");

                                            // Car Info & Driver
                                            carNameHolder = jsonObject1.getString("carName");
                                            carTypeHolder = jsonObject1.getString("carType");
                                            plateNumberHolder = jsonObject1.getString("plateNumber");

                                            TripInfo.setVisibility(View.VISIBLE);
                                            TripUserInformation.setVisibility(View.VISIBLE);

                                            textViewTripUsername.setText(getFirstAndSecondName(UserNameHolder));
                                            textViewCarName.setText(carNameHolder + " " + getCarType(carTypeHolder));
                                            textViewPlateNumber.setText(plateNumberHolder);

                                            // Started after TripCustomerImageHolder and
                                            // TripCustomerId are set, because the background task
                                            // builds its URL from them.
                                            HttpWebCallImage();

                                        }

                                        // Update progress bar الحالة العليا
                                        UpdateProgressBar();


                                    }

                                    // Reached only when the loop finishes without an exception.
                                    progressBar.setVisibility(View.GONE);
                                    BasicLinearLayoutSingleProcess.setVisibility(View.VISIBLE);


                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }

                            } else if (JSONResponse.getString("status").equals("false")) {

                                // The server's message is shown and the spinner is hidden, but the
                                // page layout stays hidden.
                                Toast.makeText(ShowSingleProcessActivity.this, "" + JSONResponse.getString("message"), Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only a toast is shown here; the spinner is not hidden in this branch.
                        Toast.makeText(ShowSingleProcessActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String,String> Params = new HashMap<String, String>();
                // On this first request the id is still the intent extra read in onCreate.
                Params.put("ProcessId",ProcessIdHolder);
                Params.put("customerID",session.getUserId());
                return Params;
            }
        };

        queue.add(stringRequest);


    }

    /**
     * Sends the rating as a column name from star1 to star5 against the trip owner. On "true" it
     * moves the bar to step FOUR and closes the dialog; on "false" or a network error the dialog
     * stays open so the user can submit again.
     */
    private void insertRate(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://server.example:5003/insertRate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);


                            if(JSONResponse.getString("status").equals("true")){

                                Toast.makeText(ShowSingleProcessActivity.this, "تم إرسال تقييمك بنجاح ، شكراً لك", Toast.LENGTH_LONG).show();
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.FOUR);
                                dialog.dismiss();

                            }else if(JSONResponse.getString("status").equals("false")){

                                Toast.makeText(ShowSingleProcessActivity.this, "لقد حدثت مشكلة بالاتصال ، فضلاً حاول مرة أخرى", Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(ShowSingleProcessActivity.this.getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String,String> Params = new HashMap<String, String>();
                // The rated party is the trip owner, not the signed-in user.
                Params.put("customerID",TripCustomerId);
                Params.put("columnName",getColumnName());
                Params.put("ProcessId",ProcessIdHolder);
                Params.put("tripID",TripIdHolder);

                return Params;
            }

        };

        queue.add(stringRequest);

    }

    /**
     * Downloads the trip owner's profile image on a background thread and decodes it to a bitmap;
     * onPostExecute then shows it on the UI thread. Any exception leaves the bitmap null, and the
     * image view is still made visible with no image.
     */
    private void HttpWebCallImage(){
        class SendHttpRequestTask extends AsyncTask<String, Void, Bitmap> {


            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap bitmap = null;

                try {

                    // The query string is built by plain concatenation of the holder values as
                    // they are.
                    URL url = new URL("http://server.example:5003/getUserProfileImage?imageName="+TripCustomerImageHolder+"&customerID="+TripCustomerId);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    // convert input stream into bitmap
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();

                } catch (Exception e) {
                    // bitmap stays null on failure
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Also hides the page spinner, which the detail response may already have hidden.
                progressBar.setVisibility(View.GONE);
                UserImage.setImageBitmap(result);
                UserImage.setVisibility(View.VISIBLE);

            }
        }

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask();
        sendHttpRequestTask.execute();
    }


    /**
     * Rounds to the nearest whole number, except that exact halves go down. For 2.5: c = 3 and n =
     * 3.0, so n − c is 0 and the result is (int) 2.5 = 2. For 2.3: c = 2 and n = 2.8, so n − c is
     * 0.8 and the result is c = 2. For 2.7: c = 3 and n = 3.2, so the result is 3.
     */
    private static String roundRating(float f)
    {
        int c = (int) (f + 0.5f);
        float n = f + 0.5f;
        return String
                .valueOf((n - c) % 2 == 0 ? (int) f : c);
    }

    /**
     * Maps car type ids "0" through "11" to display labels; any other id gives an empty string, so
     * the car name is then followed by a lone space.
     */
    private  String getCarType(String CarTypeId){

        String CarType = "";

        switch (CarTypeId){
            case "0" :
                CarType = "خصوصي";
                break;
            case "1" :
                CarType = "نقل";
                break;
            case "2" :
                CarType = "سطحة";
                break;
            case "3" :
                CarType = "دينا";
                break;
            case "4" :
                CarType = "دينا ثلاجة";
                break;
            case "5" :
                CarType = "دينا هيدروليك";
                break;
            case "6" :
                CarType = "تريلة ثلاجة";
                break;
            case "7" :
                CarType = "تريلة سطحة";
                break;
            case "8" :
                CarType = "تريلة جوانب";
                break;
            case "9" :
                CarType = "لوبد";
                break;
            case "10" :
                CarType = "لوري";
                break;
            case "11" :
                CarType = "عربة خيل";
                break;
        }

        return CarType;
    }

    /**
     * Converts an HH:mm string to 12-hour form, so "14:30" becomes "02:30 PM" when the language is
     * English; other languages format the AM/PM marker with the default locale. A value that does
     * not start with HH:mm throws ParseException, which getProcessDetail catches.
     */
    private String getTime12Hours(String dateTime) throws ParseException {

        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
        SimpleDateFormat _12HourSDF;
        // getDisplayLanguage names the language in the default locale's own language, so this test
        // matches only when that language is English.
        if (Locale.getDefault().getDisplayLanguage().equals("English")) {
            _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        } else {
            _12HourSDF = new SimpleDateFormat("hh:mm a",Locale.getDefault());
        }

        Date _24HourDt = _24HourSDF.parse(dateTime);

        return _12HourSDF.format(_24HourDt);
    }

    /**
     * Keeps at most the first two space-separated words: "first second third" gives "first
     * second", and a single word or an empty string comes back unchanged. Two spaces in a row
     * produce an empty word, so "first  second" gives "first ".
     */
    private String getFirstAndSecondName(String name){

        String[] bits = name.split(" ");

        if(bits.length > 1){
            return bits[0] + " " + bits[1];
        }
        return bits[0];

    }

    /**
     * "0" and "1" both map to star1, so a rating that rounds to zero is sent as one star; "4"
     * gives "star4".
     */
    private String getColumnName(){

        String ColumnName;

        switch (rate){
            case "0" :
                ColumnName = "star1";
                break;
            case "1" :
                ColumnName = "star1";
                break;
            case "2" :
                ColumnName = "star2";
                break;
            case "3" :
                ColumnName = "star3";
                break;
            case "4" :
                ColumnName = "star4";
                break;
            case "5" :
                ColumnName = "star5";
                break;
            default :
                ColumnName = " star1";
                break;
        }

        return ColumnName;
    }


    // تحديث مراحل القنصرة العليا
    private void UpdateProgressBar(){

        int status = Integer.valueOf(ProcessStatusHolder);

        if (status == 0){  // تمت الإضافة
            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
        } else if (status == 1){   // تم الانطلاق
            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
        } else if (status == 2){  // يجب تقييم
            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
        } else if (status == 3){   // مكتملة
            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.FOUR);
        } else if(status == 4 || status == 5){
            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
            stateProgressBar.setCurrentStateDescriptionColor(ContextCompat.getColor(this,
                    android.R.color.darker_gray));
            stateProgressBar.setStateDescriptionColor(ContextCompat.getColor(this,
                    android.R.color.darker_gray));
            stateProgressBar.setForegroundColor(ContextCompat.getColor(this,
                    R.color.lightGray));
            stateProgressBar.setStateNumberBackgroundColor(ContextCompat.getColor(this,
                    R.color.white));

            if (status == 4)
                textViewProcessCancelTitle.setText("هذه العملية معلقة ، لمزيد من التفاصيل الرجاء التواصل مع خدمة العملاء.");

            // Replaces the price text written in getProcessDetail, keeping the same suffix, so
            // this must run after it.
            textViewTripPrice.setText("0 \u0631\u064a\u0627\u0644");

            ProcessCancel.setVisibility(View.VISIBLE);

        }


    }

    // open the dialer with the given number
    private void callPhoneNumber(String phoneNumber)
    {
        try
        {

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads, so requests still waiting are not
        // processed after the activity is gone.
        queue.stop();
    }

}
