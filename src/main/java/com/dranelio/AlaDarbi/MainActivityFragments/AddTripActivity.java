/*
 * Collects a new trip: start and destination cities, a description, a start date and time, a price
 * and one of the user's verified cars. It posts the trip to AppConfig.URL_ADD_TRIP. When started
 * with extras it works for a shipment: the cities come from the shipment, and once the server
 * returns the new trip's id, RequestShipment() posts a driver request that links that trip to the
 * shipment. Without extras the start city comes from the device location.
 * CheckEditTextIsEmptyOrNot() copies the fields into the Holder strings and sets CheckEditText for
 * the submit click, and getParams() later sends those copies.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.Car;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTripActivity extends AppCompatActivity {

    private AutoCompleteTextView TripFrom;
    private AutoCompleteTextView TripTo;
    private EditText TripDesc, TripDate, TripPrice;
    private Spinner spinnerCar;
    private Button SubmitTripBtn;
    /**
     * Holds the result of the last validation run; only CheckEditTextIsEmptyOrNot() and
     * CheckCity() set it, and the submit click reads it.
     */
    private Boolean CheckEditText;

    /**
     * These hold the field text captured at validation time; AddTrip()'s getParams() sends these
     * and not the live fields.
     */
    private String TripFromHolder, TripToHolder, TripDescHolder, TripDateHolder, TripPriceHolder;
    /**
     * True when the screen was opened with extras, so that a successful AddTrip() goes on to
     * RequestShipment().
     */
    private Boolean RequestShipment = false;
    /**
     * Takes the new trip's id from the AddTrip reply's "message"; it must be set before
     * RequestShipment() builds its params.
     */
    private String TripNewIdHolder;
    private String ShipmentFromHolder, ShipmentToHolder;

    private RequestQueue queue;
    private SessionManager session;
    /**
     * Holds the city names from the asset file. It backs the autocomplete and is the list that
     * both city checks test against.
     */
    private List<String> City = new ArrayList<>();
    /**
     * CarList and CarInfo are filled together, so spinner position i, a CarInfo label, names
     * CarList.get(i).
     */
    private List<Car> CarList = new ArrayList<>();
    private List<String> CarInfo = new ArrayList<>();
    private ArrayAdapter<String> carAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trip);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("إضافة رحلة");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        queue = Volley.newRequestQueue(this);
        session = new SessionManager(getApplicationContext());
        Location location = new Location(this);

        TripFrom = findViewById(R.id.editTripFrom);
        TripTo = findViewById(R.id.editTripTo);
        TripDesc = findViewById(R.id.editTripDescription);
        TripDate = findViewById(R.id.editTripDate);
        TripPrice = findViewById(R.id.editTripPrice);
        spinnerCar = findViewById(R.id.spinnerTripCar);

        // Any extras at all select shipment mode; if SFrom or STo is absent, that field is left
        // empty.
        if (getIntent().getExtras() != null) {
            ShipmentFromHolder = getIntent().getStringExtra("SFrom");
            ShipmentToHolder = getIntent().getStringExtra("STo");
            TripFrom.setText(ShipmentFromHolder);
            TripTo.setText(ShipmentToHolder);
            RequestShipment = true;
        } else if (location.isPermisionGranted()) {
            TripFrom.setText(location.getCityName());
        }

        // Cities AutoComplete, from cityNames.json as AddShipmentActivity has them
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, City);
        // The adapter wraps City while it is still empty; notifyDataSetChanged() after loading
        // makes the names appear.
        TripFrom.setAdapter(adapter);
        TripTo.setAdapter(adapter);
        try {
            // The asset is an object with a "Cities" array of objects, each with its city in
            // "Name". If parsing fails part-way, City keeps only the names read so far, and the
            // checks reject every other city.
            JSONArray JSONCities = new JSONObject(AddShipmentActivity.loadJSONFromAsset(this)).getJSONArray("Cities");
            for (int i = 0; i < JSONCities.length(); i++) {
                City.add(JSONCities.getJSONObject(i).getString("Name"));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View.OnFocusChangeListener cityCheck = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                AutoCompleteTextView place = (AutoCompleteTextView) view;
                // When a city field loses focus, any text that is not exactly a listed name, empty
                // text included, is cleared and marked with an error, so free text cannot stay in
                // the field.
                if (!b && !City.contains(place.getText().toString())) {
                    place.setText("");
                    place.setError("يرجى الادخال بشكل صحيح");
                }
            }
        };
        TripFrom.setOnFocusChangeListener(cityCheck);
        TripTo.setOnFocusChangeListener(cityCheck);

        TripDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDateTimePickerDialog();
            }
        });

        // The spinner starts empty and fills when getMyVerifiedCars() answers.
        carAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CarInfo);
        carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCar.setAdapter(carAdapter);
        getMyVerifiedCars();

        SubmitTripBtn = findViewById(R.id.buttonSubmitTrip);
        SubmitTripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckEditTextIsEmptyOrNot();
                if (CheckEditText) {
                    SubmitTripBtn.setEnabled(false);
                    AddTrip();
                } else {
                    Toast.makeText(getApplicationContext(), "قم بإكمال البيانات", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Pads a number to two digits for the date-time text: 7 gives "07" and 12 stays "12".
     */
    private String checkDigit(int number) {
        return (number <= 9) ? ("0" + number) : String.valueOf(number);
    }

    // The date, then the time: "yyyy-MM-dd HH:mm"
    private void ShowDateTimePickerDialog() {
        // The calendar is read once, when the dialog opens, and it seeds both pickers and the
        // minimum date.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months count from 0, hence the +1; month index 0 with day 5 gives
                // "01" and "05".
                final String date = year + "-" + checkDigit(monthOfYear + 1) + "-" + checkDigit(dayOfMonth);
                new TimePickerDialog(AddTripActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The time picker opens only after a date is chosen, and cancelling it
                        // leaves the field unchanged. A choice of 9:05 ends the text with "09:05",
                        // and any earlier validation error is cleared.
                        TripDate.setText(date + " " + checkDigit(hourOfDay) + ":" + checkDigit(minute));
                        TripDate.setError(null);
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // One second before now keeps today selectable while it blocks earlier days.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis() - 1000);
        datePickerDialog.show();
    }

    private void getMyVerifiedCars() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_USER_VERIFIED_CARS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Only a "true" status fills the lists. Otherwise they stay empty, and
                            // validation refuses the trip with the no-verified-car toast.
                            if (JSONResponse.getString("status").equals("true")) {
                                JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Car car = new Car(jsonObject.getString("ID"), jsonObject.getString("carName"), jsonObject.getString("carModel"),
                                            jsonObject.getString("carType"), jsonObject.getString("plateNumber"), jsonObject.getString("isVerified"));
                                    CarList.add(car);
                                    // Sets the spinner label: name and model, then the plate after
                                    // a dash.
                                    CarInfo.add(car.getCarName() + " " + car.getCarModel() + " - " + car.getPlateNumber());
                                }
                                carAdapter.notifyDataSetChanged();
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
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Runs only after AddTrip() succeeds in shipment mode. The customer and shipment ids come from
     * this activity's launch extras and the trip id from the new trip. NMsg carries a message that
     * names the shipment's two cities, and clickAction names ShipmentActivity.
     */
    private void RequestShipment() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_REQUEST_DRIVER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                Toast.makeText(getApplicationContext(), "تم إرسال طلبك إلى صاحب الشحنة بنجاح", Toast.LENGTH_LONG).show();
                                // CLEAR_TOP returns to an existing MainActivity by closing the
                                // activities above it.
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
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", getIntent().getStringExtra("customerID"));
                Params.put("shipmentID", getIntent().getStringExtra("ID"));
                Params.put("tripID", TripNewIdHolder);
                Params.put("NMsg", "لديك طلب جديد على الشحنة من " + ShipmentFromHolder + " إلى " + ShipmentToHolder + ".");
                Params.put("clickAction", "ShipmentActivity");
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    private void AddTrip() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_ADD_TRIP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The status is compared as the string "true"; on success the new
                            // trip's id arrives in "message".
                            if (jsonObject.getString("status").equals("true")) {
                                if (RequestShipment) {
                                    TripNewIdHolder = jsonObject.getString("message");
                                    RequestShipment();
                                } else {
                                    Toast.makeText(getApplicationContext(), "تمت الإضافة بنجاح", Toast.LENGTH_LONG).show();
                                    // Goes back to MainActivity with the activities above it
                                    // closed, and this screen finishes as well.
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                                    finish();
                                }
                            } else {
                                // A refused trip enables the button again so the user can retry.
                                SubmitTripBtn.setEnabled(true);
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
                        // A network failure also enables the button again.
                        SubmitTripBtn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                Params.put("from", TripFromHolder);
                Params.put("to", TripToHolder);
                Params.put("description", TripDescHolder);
                Params.put("startDate", TripDateHolder);
                Params.put("price", TripPriceHolder);
                // The spinner position indexes CarList, and validation has just made sure CarList
                // is not empty.
                Params.put("carID", CarList.get(spinnerCar.getSelectedItemPosition()).getCarId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    // Empty or not a listed city refuses the field, as AddShipmentActivity does
    private void CheckCity(AutoCompleteTextView place, String holder, String emptyError) {
        // Only ever clears CheckEditText, so the caller must set it to true first.
        if (TextUtils.isEmpty(holder)) {
            CheckEditText = false;
            place.setError(emptyError);
        } else if (!City.contains(holder)) {
            // Non-empty text that is not in the list is cleared, so the user has to pick a city
            // again.
            CheckEditText = false;
            place.setText("");
            place.setError("يرجى الادخال بشكل صحيح");
        }
    }

    /**
     * Every check runs even after one fails, so each bad field shows its own error at the same
     * time; CheckEditText ends true only if no check fails.
     */
    private void CheckEditTextIsEmptyOrNot() {
        TripFromHolder = TripFrom.getText().toString();
        TripToHolder = TripTo.getText().toString();
        TripDescHolder = TripDesc.getText().toString();
        TripDateHolder = TripDate.getText().toString();
        TripPriceHolder = TripPrice.getText().toString();

        CheckEditText = true;

        CheckCity(TripFrom, TripFromHolder, "حدد مكان الانطلاق");
        CheckCity(TripTo, TripToHolder, "حدد مكان الوصول");
        // Uses the copies taken above, so the test still sees the original text even if
        // CheckCity() has just cleared a field; two empty fields also match here, and TripTo's
        // error is then replaced.
        if (TripToHolder.equals(TripFromHolder)) {
            CheckEditText = false;
            TripTo.setError("يرجى إدخال وجهة صحيحة");
        }

        // Only the description is trimmed, so a description of spaces alone fails here; the date
        // and price are only tested for being empty.
        if (TripDescHolder.trim().isEmpty()) {
            CheckEditText = false;
            TripDesc.setError("قم بإدخال وصف الرحلة");
        }
        if (TextUtils.isEmpty(TripDateHolder)) {
            CheckEditText = false;
            TripDate.setError("حدد موعد الرحلة");
        }
        if (TextUtils.isEmpty(TripPriceHolder)) {
            CheckEditText = false;
            TripPrice.setError("أدخل سعر الرحلة");
        }
        // CarList is empty when the user has no verified car, or when the car request has failed
        // or not yet returned.
        if (CarList.isEmpty()) {
            CheckEditText = false;
            Toast.makeText(getApplicationContext(), "لا توجد لديك سيارة موثقة", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
