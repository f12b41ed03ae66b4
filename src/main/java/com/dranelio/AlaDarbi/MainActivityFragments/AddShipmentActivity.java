/*
 * Screen for creating a shipment: the user picks origin and destination from a city list loaded
 * from a bundled JSON asset, describes the shipment, and either names a receiver or marks
 * themselves as receiver. Pressing submit runs CheckEditTextIsEmptyOrNot, which copies every field
 * into the Holder strings and sets CheckEditText; only when that flag is true does AddShipment
 * post the form with Volley. When the activity was opened with trip extras, a successful add is
 * followed by RequestDriver, which posts the new shipment id against that trip. Both requests end
 * by returning to MainActivity and finishing this activity.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.Location;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddShipmentActivity extends AppCompatActivity {

    private AutoCompleteTextView ShipmentFrom;
    private AutoCompleteTextView ShipmentTo;
    private EditText ShipmentDesc;
    private EditText ShipmentReceiveLocation;
    private EditText ShipmentReceiverPhoneNo;
    private EditText ShipmentReceiverName;
    private TextView textViewRecever;
    private CheckBox Recever;
    private CheckBox FormalPaper;
    /**
     * Result of the most recent validation pass; read by the submit button right after
     * CheckEditTextIsEmptyOrNot sets it.
     */
    private Boolean CheckEditText;

    /**
     * Snapshot of the field texts taken by validation; AddShipment's getParams reads these, and
     * the receiver-as-self branch overwrites three of them with location and session values.
     */
    private String ShipmentFromHolder;
    private String ShipmentToHolder;
    private String ShipmentDescHolder;
    private String ShipmentReceiveLocationHolder;
    private String ShipmentReceiverPhoneNoHolder;
    private String ShipmentReceiverNameHolder;
    /**
     * True only when launched with intent extras; decides whether a successful add chains into
     * RequestDriver.
     */
    private Boolean RequestDriver = false;
    /**
     * Shipment id taken from the add response's message field and sent by RequestDriver.
     */
    private String ShipmentNewIdHolder;
    private LinearLayout linearLayoutRecever;
    private String TripCustomerIDHolder;
    private Button SubmitShipmentBtn;
    private int counter = 0;
    private String TripFromHolder;
    private String TripToHolder;

    private RequestQueue queue;
    private SessionManager session;
    private Location location;
    /**
     * Backing list for the shared autocomplete adapter and the set of accepted city names; filled
     * once in onCreate.
     */
    private List<String> City = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_shipment);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("إرسال شحنة");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        queue = Volley.newRequestQueue(this);
        location = new Location(this);
        session = new SessionManager(getApplicationContext());

        linearLayoutRecever = findViewById(R.id.LinearLayoutAddShipment4);

        ShipmentFrom = findViewById(R.id.editFrom);
        ShipmentTo = findViewById(R.id.editTo);
        ShipmentDesc = findViewById(R.id.editDescription);
        ShipmentReceiveLocation = findViewById(R.id.editReceiveLocation);
        ShipmentReceiverPhoneNo = findViewById(R.id.editReceiverPhoneNo);
        ShipmentReceiverName = findViewById(R.id.editReceiverName);
        textViewRecever = findViewById(R.id.editBoxRecever);
        Recever = findViewById(R.id.checkBoxRecever);
        FormalPaper = findViewById(R.id.checkFormalpaper);

        ShipmentFrom.requestFocus();

        // Descriptive fields reject emoji, symbols and commas; commas matter because
        // getShipmentDesc joins values with commas.
        ShipmentDesc.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        ShipmentReceiveLocation.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        ShipmentReceiverName.setFilters(new InputFilter[]{new EmojiExcludeFilter()});

        // Extras mean the screen was opened for a specific trip: both cities come from the trip
        // and the later add is chained into a driver request. Without extras, origin defaults to
        // the current city when location permission is held.
        if (getIntent().getExtras() != null) {
            ShipmentFrom.setText(getIntent().getStringExtra("TFrom"));
            ShipmentTo.setText(getIntent().getStringExtra("TTo"));
            TripCustomerIDHolder = getIntent().getStringExtra("customerID");
            RequestDriver = true;
            TripFromHolder = getIntent().getStringExtra("TFrom");
            TripToHolder = getIntent().getStringExtra("TTo");
        } else {
            if (location.isPermisionGranted() && location != null) {
                ShipmentFrom.setText(location.getCityName());
            }
        }

        ShipmentDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        ShipmentReceiveLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        ShipmentReceiverPhoneNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        ShipmentReceiverName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Checked means the sender is the receiver, so the manual receiver fields are hidden;
        // validation then fills those values itself.
        Recever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Recever.setError(null);
                if (isChecked) {
                    linearLayoutRecever.setVisibility(View.GONE);
                } else {
                    linearLayoutRecever.setVisibility(View.VISIBLE);
                }
            }
        });

        SubmitShipmentBtn = findViewById(R.id.buttonSubmitShipment);
        // The button is disabled before the request so a double tap cannot post twice;
        // AddShipment's failure paths re-enable it.
        SubmitShipmentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckEditTextIsEmptyOrNot();
                if (CheckEditText) {
                    SubmitShipmentBtn.setEnabled(false);
                    AddShipment();
                } else {
                    Toast.makeText(getApplicationContext(), "قم بإكمال البيانات", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The same adapter feeds both city fields, and it wraps the City list itself, so adding
        // names to the list and calling notifyDataSetChanged is enough to update the suggestions.
        adapter = new ArrayAdapter<>(
                getBaseContext(),
                android.R.layout.simple_list_item_1,
                City
        );

        ShipmentFrom.setAdapter(adapter);
        ShipmentTo.setAdapter(adapter);

        // Expects an object with a Cities array whose items carry a Name string; on a parse error
        // the list stays empty and every city entry will fail validation.
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset(this));
            JSONArray JSONCities = obj.getJSONArray("Cities");

            for (int i = 0; i < JSONCities.length(); i++) {
                JSONObject City = JSONCities.getJSONObject(i);
                String CityName = City.getString("Name");
                this.City.add(CityName);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Leaving a city field with text that is not an exact list entry clears it and shows an
        // error, so only picked or exactly typed names survive.
        ShipmentFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    String FromPlace = ShipmentFrom.getText().toString();
                    if (City.contains(FromPlace)) {
                        ShipmentFrom.setError(null);
                    } else {
                        ShipmentFrom.setText("");
                        ShipmentFrom.setError("يرجى الادخال بشكل صحيح");
                    }
                }
            }
        });

        ShipmentTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    String ToPlace = ShipmentTo.getText().toString();
                    if (City.contains(ToPlace)) {
                        ShipmentTo.setError(null);
                    } else {
                        ShipmentTo.setText("");
                        ShipmentTo.setError("يرجى الادخال بشكل صحيح");
                    }
                }
            }
        });
    }

    /**
     * Reads the whole asset in one read sized by available() and decodes it as UTF-8; returns null
     * when the file cannot be opened or read.
     */
    static String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("cityNames.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Second step of the trip flow, run only from AddShipment's success path after
     * ShipmentNewIdHolder is set. On a true status it returns to MainActivity; otherwise it shows
     * the server's message and leaves the button disabled.
     */
    private void RequestDriver() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/requestDriver",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                Toast.makeText(getApplicationContext(), "تم إرسال طلبك إلى صاحب الرحلة بنجاح", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", TripCustomerIDHolder);
                Params.put("shipmentID", ShipmentNewIdHolder);
                Params.put("tripID", getIntent().getStringExtra("ID"));
                Params.put("NMsg", "لديك طلب جديد على الرحلة من " + TripFromHolder + " إلى " + TripToHolder + ".");
                Params.put("clickAction", "TripActivity");
                return Params;
            }
        };
        queue.add(stringRequest);
        queue.start();
    }

    /**
     * Posts the validated Holder values. A true status either chains into RequestDriver or returns
     * to MainActivity as a new cleared task; a false status or network error re-enables the submit
     * button so the user can retry.
     */
    private void AddShipment() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/addShipment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                if (RequestDriver) {
                                    // In the trip flow the server's message field is treated as
                                    // the new shipment's id.
                                    ShipmentNewIdHolder = jsonObject.getString("message");
                                    RequestDriver();
                                } else {
                                    Toast.makeText(getApplicationContext(), "تمت الإضافة بنجاح", Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                                    finish();
                                }
                            } else {
                                SubmitShipmentBtn.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "لقد حدث خطأ بالإضافة الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SubmitShipmentBtn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                getShipmentDesc();
                Params.put("customerID", session.getUserId());
                Params.put("SFrom", ShipmentFromHolder);
                Params.put("STo", ShipmentToHolder);
                // Shipments always send zero passengers.
                Params.put("passengerNo", "0");
                Params.put("SDescription", ShipmentDescHolder);
                Params.put("receiveLocation", ShipmentReceiveLocationHolder);
                // The form takes the number without the leading digits that are prefixed here; the
                // receiver-as-self branch strips the first three characters of the session number
                // for the same reason.
                Params.put("receiverPhoneNo", "966" + ShipmentReceiverPhoneNoHolder);
                Params.put("receiverName", ShipmentReceiverNameHolder);
                return Params;
            }
        };
        queue.add(stringRequest);
        queue.start();
    }

    // Builds the description sent to the server as "<text or 0>,<formal paper 1/0>,0".
    private void getShipmentDesc() {
        String desc;
        if (ShipmentDesc.getText().toString().isEmpty()) {
            desc = "0";
        } else {
            desc = ShipmentDesc.getText().toString();
        }
        if (FormalPaper.isChecked()) {
            desc = desc + ",1";
        } else {
            desc = desc + ",0";
        }
        desc = desc + ",0";
        ShipmentDescHolder = desc;
    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field gets its own
     * error in one pass. CheckEditText starts true and any failed check sets it false.
     */
    private void CheckEditTextIsEmptyOrNot() {
        ShipmentFromHolder = ShipmentFrom.getText().toString();
        ShipmentToHolder = ShipmentTo.getText().toString();
        ShipmentDescHolder = ShipmentDesc.getText().toString();
        ShipmentReceiveLocationHolder = ShipmentReceiveLocation.getText().toString();
        ShipmentReceiverPhoneNoHolder = ShipmentReceiverPhoneNo.getText().toString();
        ShipmentReceiverNameHolder = ShipmentReceiverName.getText().toString();

        Log.e("i", "test : " + ShipmentDesc.getText().toString().trim().matches(""));

        CheckEditText = true;

        if (TextUtils.isEmpty(ShipmentFromHolder)) {
            CheckEditText = false;
            ShipmentFrom.setError("حدد مكان الانطلاق");
        }

        // Runs after the empty check, so for text not in the list its message replaces the earlier
        // one and the field is cleared.
        if (City.contains(ShipmentFromHolder)) {
            ShipmentFrom.setError(null);
        } else {
            CheckEditText = false;
            ShipmentFrom.setText("");
            ShipmentFrom.setError("يرجى الادخال بشكل صحيح");
        }

        if (TextUtils.isEmpty(ShipmentToHolder)) {
            CheckEditText = false;
            ShipmentTo.setError("حدد مكان الوصول");
        }

        if (City.contains(ShipmentToHolder)) {
            ShipmentTo.setError(null);
        } else {
            CheckEditText = false;
            ShipmentTo.setText("");
            ShipmentTo.setError("يرجى الادخال بشكل صحيح");
        }

        // Compares the snapshots taken before any clearing, so the same city in both fields is
        // rejected.
        if (ShipmentToHolder.equals(ShipmentFromHolder)) {
            CheckEditText = false;
            ShipmentTo.setError("يرجى إدخال وجهة صحيحة");
        }

        // A description is required unless formal papers is ticked. The second branch catches
        // whitespace-only text such as "   ", which is not empty but trims to nothing.
        if (ShipmentDesc.getText().toString().isEmpty() && !FormalPaper.isChecked()) {
            CheckEditText = false;
            Toast.makeText(getApplicationContext(), "قم بإدخال وصف الشحنة أو اختيار أوراق رسمية", Toast.LENGTH_LONG).show();
        } else if (ShipmentDesc.getText().toString().trim().matches("") && !FormalPaper.isChecked()) {
            CheckEditText = false;
            Toast.makeText(getApplicationContext(), "قم بإدخال وصف صحيح", Toast.LENGTH_LONG).show();
        }

        // Self-receive uses the current city as receive location and the session's phone and name.
        // Without permission the pass fails and a request with code 0 is raised; the user must
        // press submit again after granting.
        if (Recever.isChecked()) {
            if (location.isPermisionGranted() && location != null) {
                ShipmentReceiveLocationHolder = location.getCityName();
            } else {
                CheckEditText = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }
            ShipmentReceiverPhoneNoHolder = session.getUserPhoneNumber().substring(3);
            ShipmentReceiverNameHolder = session.getUserName();
        } else {
            // Manual receiver fields are checked only when self-receive is off; the phone format
            // check runs only for non-empty input.
            if (TextUtils.isEmpty(ShipmentReceiveLocationHolder)) {
                CheckEditText = false;
                ShipmentReceiveLocation.setError("أدخل موقع التسليم");
            }
            if (TextUtils.isEmpty(ShipmentReceiverPhoneNoHolder)) {
                CheckEditText = false;
                ShipmentReceiverPhoneNo.setError("أدخل رقم جوال المستلم");
            } else if (CheckPhoneNumber(ShipmentReceiverPhoneNoHolder) == false) {
                CheckEditText = false;
                ShipmentReceiverPhoneNo.setError("رقم الجوال غير صحيح ، الرجاء التأكيد ثم إعادة المحاولة");
            }
            if (TextUtils.isEmpty(ShipmentReceiverNameHolder)) {
                CheckEditText = false;
                ShipmentReceiverName.setError("أدخل اسم المستلم");
            }
        }
    }

    /**
     * Accepts exactly nine digits whose first two are 50 or 53 to 59, e.g. "551234567" passes and
     * "521234567" fails. Empty input returns true, so callers must check emptiness themselves.
     */
    private boolean CheckPhoneNumber(String phoneNumber) {
        if (!phoneNumber.isEmpty() && !phoneNumber.equals("")) {
            String regex = "^((50)|(53)|(54)|(55)|(56)|(57)|(58)|(59))[0-9]{7}";
            return phoneNumber.matches(regex);
        }
        return true;
    }

    /**
     * Hides the soft keyboard for the window holding the given view; called when a field loses
     * focus.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Rejects input containing surrogates (emoji), other symbols or commas.
    private class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL || source.charAt(i) == ',') {
                    return "";
                }
            }
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        location = new Location(this);
                    }
                } else {
                    CheckEditText = false;
                    Recever.setError("قم بالسماح لهذا التطبيق بالوصول إلى موقعك لتستطيع الإكمال");
                    Toast.makeText(getApplicationContext(), "قم بالسماح لهذا التطبيق بالوصول إلى موقعك لتستطيع الإكمال", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
