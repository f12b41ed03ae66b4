/*
 * Collects a trip search from two city fields and a car-type spinner. It checks both cities
 * against a list read from a bundled JSON asset, then opens the results screen with the choices
 * passed as intent extras. onCreate wires the toolbar, spinner, button and focus listeners, and
 * fills the City list that backs both autocomplete fields. The spinner listener and
 * CheckEditTextIsEmptyOrNot write the holder fields that the search button's click handler then
 * reads. The options menu either opens two shipment screens or closes this one.
 */
package com.dranelio.AlaDarbi.SearchActivity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranelio.AlaDarbi.MainActivityFragments.AddShipmentActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.ShipmentInstructionsActicvity;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSearchActivity extends AppCompatActivity {

    private AutoCompleteTextView fromEditText, toEditText;
    private Spinner spinnerCarType;
    private Button searchButton;

    private RequestQueue queue;

    /**
     * TripFromHolder and TripToHolder are written only by CheckEditTextIsEmptyOrNot;
     * TripCarTypeHolder and TripAllCarHolder only by the spinner listener.
     */
    private String TripFromHolder, TripToHolder, TripCarTypeHolder, TripAllCarHolder;
    /**
     * Result of the last CheckEditTextIsEmptyOrNot call, read immediately afterwards by the search
     * click handler.
     */
    private Boolean CheckEditText;

    private SessionManager session;

    // Initiate Cities list
    private List<String> City = new ArrayList<String>();
    /**
     * Wraps the City list itself, so names added to City later show up once the adapter is
     * notified.
     */
    private ArrayAdapter<String> autoCompleteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_search);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("البحث عن رحلة");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Tints the up arrow white; it comes after setDisplayHomeAsUpEnabled, which is what gives
        // the toolbar a navigation icon to tint.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        queue = Volley.newRequestQueue(this);

        session = new SessionManager(this);

        fromEditText = findViewById(R.id.fromEditText);
        toEditText = findViewById(R.id.toEditText);
        searchButton = findViewById(R.id.searchButton);
        spinnerCarType = findViewById(R.id.spinnerCarType);

        fromEditText.requestFocus();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.carTypeSearch, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCarType.setAdapter(adapter);


        spinnerCarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the all-cars entry and sends the marker "9999" with allCar "true".
                // Other positions are shifted down by one, so position 3 sends carType "2" with
                // allCar "false".
                if (pos == 0) {
                    TripCarTypeHolder = "9999";
                    TripAllCarHolder="true";
                }
                else {
                    TripCarTypeHolder = String.valueOf(pos - 1);
                    TripAllCarHolder="false";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Sets only the car type to "0" and leaves TripAllCarHolder at whatever it held
                // before.
                TripCarTypeHolder=String.valueOf(0);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the from/to holders and CheckEditText, so it must run before either is
                // read below.
                CheckEditTextIsEmptyOrNot();
                if (CheckEditText) {
                    Intent intent = new Intent(TripSearchActivity.this, ShowTripSearchResultActivity.class);
                    intent.putExtra("TFrom", TripFromHolder);
                    intent.putExtra("TTo", TripToHolder);
                    intent.putExtra("carType",TripCarTypeHolder);
                    intent.putExtra("allCar",TripAllCarHolder);
                    startActivity(intent);
                }
            }
        });

        //Cities AutoComplete
        autoCompleteAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, City);

        // Both fields share one adapter, so they suggest from the same City list.
        fromEditText.setAdapter(autoCompleteAdapter);
        toEditText.setAdapter(autoCompleteAdapter);

        // The asset must be an object with a "Cities" array whose entries each carry a "Name". A
        // JSON error is printed, and City keeps any names added before it.
        try {
            //parse the JSON string returned by the loadJSONFromAsset method
            JSONObject obj = new JSONObject(loadJSONFromAsset());

            //get the JSONArray "Cities" from the jsonObject
            JSONArray JSONCities = obj.getJSONArray("Cities");

            //Iterate all objects from the cityNames.json file
            for (int i = 0; i < JSONCities.length(); i++) {
                //Get the CityName from the JSONCities array
                String CityName = JSONCities.getJSONObject(i).getString("Name");
                City.add(CityName);
            }
            // City was changed behind the adapter's back, so the adapter must be told to rebuild
            // its suggestions.
            autoCompleteAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        fromEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On losing focus, the text must match a City entry exactly (List.contains,
                // case-sensitive). Otherwise the field is cleared and marked with an error.
                if (!b) {
                    // on focus off
                    /****************Hide Keyboard *************************/
                    hideKeyboard(view);
                    /**************** check if user enter correct cityName *************************/
                    String str = fromEditText.getText().toString();
                    if (City.contains(str)) {
                        fromEditText.setError(null);
                    } else {
                        fromEditText.setText("");
                        fromEditText.setError("يرجى الادخال بشكل صحيح");
                    }
                }
            }
        });

        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // on focus off
                    /****************Hide Keyboard *************************/
                    hideKeyboard(view);
                    /**************** check if user enter correct cityName *************************/
                    String str = toEditText.getText().toString();
                    if (City.contains(str)) {
                        toEditText.setError(null);
                    } else {
                        toEditText.setText("");
                        toEditText.setError("يرجى الادخال بشكل صحيح");
                    }
                }
            }
        });
    }

    /**
     * Reads the whole asset with one read into a buffer sized by available(), and decodes it as
     * UTF-8. Returns null when an IOException occurs.
     */
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("cityNames.json");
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




    // Check EditText is empty or Not definition.
    private void CheckEditTextIsEmptyOrNot() {
        TripFromHolder = fromEditText.getText().toString();
        TripToHolder = toEditText.getText().toString();

        // Starts as true, and every failing check sets it false and flags its field, so several
        // fields can show errors at once. A later setError on the same field replaces an earlier
        // message, so the last failing check decides what the user sees.
        CheckEditText = true;

        // Checking whether EditText is Empty or Not.
        if (TextUtils.isEmpty(TripFromHolder)) {
            CheckEditText = false;
            fromEditText.setError("حدد مكان الانطلاق");
        }
        if (TextUtils.isEmpty(TripToHolder)) {
            CheckEditText = false;
            toEditText.setError("حدد مكان الوصول");
        }
        // Rejects identical ends, for example both fields holding the same city name.
        if (TripToHolder.equals(TripFromHolder)) {
            CheckEditText = false;
            toEditText.setError("يرجى إدخال وجهة صحيحة");
        }

        /**************** check if user enter correct cityName *************************/
        if (City.contains(TripFromHolder)) {
            fromEditText.setError(null);
        } else {
            CheckEditText = false;
            fromEditText.setText("");
            fromEditText.setError("يرجى الادخال بشكل صحيح");
        }

        if (City.contains(TripToHolder)) {
            toEditText.setError(null);
        } else {
            CheckEditText = false;
            toEditText.setText("");
            toEditText.setError("يرجى الادخال بشكل صحيح");
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_add starts AddShipmentActivity and then ShipmentInstructionsActicvity; the second
        // is launched last, over the first. Home closes this screen.
        switch (item.getItemId()) {
            case R.id.action_add:
                startActivity(new Intent(TripSearchActivity.this, AddShipmentActivity.class));
                startActivity(new Intent(TripSearchActivity.this, ShipmentInstructionsActicvity.class));
                return true;
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
