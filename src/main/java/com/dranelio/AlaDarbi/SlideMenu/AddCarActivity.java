/*
 * Shows the user's registered cars and a form to add another. Adding runs as a chain. The button
 * validates the three text fields, disables itself and shows a progress dialog. CarExist then
 * checks the plate number, and AddCar posts the car only when the server does not report that
 * plate as existing. A success clears the form and reloads the list through getMyCars. Each
 * outcome passed to EndRequest dismisses the dialog and re-enables the button. The car type is
 * sent as the spinner position and comes back as an index into R.array.carTypes.
 */
package com.dranelio.AlaDarbi.SlideMenu;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.Car;
import com.dranelio.AlaDarbi.CarListAdapterClass;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends AppCompatActivity {

    private ListView CarListView;
    /**
     * Created at declaration and handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<Car> CarList = new ArrayList<>();
    private CarListAdapterClass adapter;
    private ProgressBar progressBar;
    private TextView carListEmpty;
    private EditText CarName, CarModel, PlateNumber;
    private Spinner spinnerCarType;
    private Button AddCarBtn;
    /**
     * Set only when the add button passes validation; EndRequest dismisses it, so EndRequest may
     * only run after that point.
     */
    private ProgressDialog progressDialog;
    private RequestQueue queue;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("سياراتي");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // The navigation icon read here is the up arrow enabled just above; it is tinted white
        // with SRC_ATOP.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        queue = Volley.newRequestQueue(this);
        session = new SessionManager(getApplicationContext());

        CarListView = findViewById(R.id.listViewMyCars);
        carListEmpty = findViewById(R.id.textViewMyCarsEmpty);
        progressBar = findViewById(R.id.progressBarMyCars);
        adapter = new CarListAdapterClass(CarList, this);
        CarListView.setAdapter(adapter);

        CarName = findViewById(R.id.editCarName);
        CarModel = findViewById(R.id.editCarModel);
        PlateNumber = findViewById(R.id.editPlateNumber);
        spinnerCarType = findViewById(R.id.spinnerCarType);
        // The spinner's car types are filled by AddDriverActivity's static helper.
        AddDriverActivity.setCarTypes(spinnerCarType);

        AddCarBtn = findViewById(R.id.buttonAddCar);
        AddCarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The non-short-circuit & runs all three checks even after one fails, so every
                // field is checked in one tap.
                if (AddDriverActivity.CheckEditTextIsEmptyOrNot(CarName, "أدخل اسم السيارة") & AddDriverActivity.CheckEditTextIsEmptyOrNot(CarModel, "أدخل موديل السيارة")
                        & AddDriverActivity.CheckEditTextIsEmptyOrNot(PlateNumber, "أدخل رقم اللوحة")) {
                    // Disabling the button keeps a second tap from starting another check-and-add
                    // chain while one is running. The dialog is created cancelable, but the button
                    // stays disabled until EndRequest.
                    AddCarBtn.setEnabled(false);
                    progressDialog = ProgressDialog.show(AddCarActivity.this, "جاري التحميل...", null, true, true);
                    CarExist();
                } else {
                    Toast.makeText(getApplicationContext(), "قم بإكمال البيانات", Toast.LENGTH_LONG).show();
                }
            }
        });

        getMyCars();
    }

    private void getMyCars() {
        progressBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_USER_CARS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Clearing inside the response, before the status check, makes a
                            // reload replace the list rather than add to it; a non-"true" status
                            // leaves the list empty.
                            CarList.clear();
                            if (JSONResponse.getString("status").equals("true")) {
                                String[] carTypes = getResources().getStringArray(R.array.carTypes);
                                JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // carType comes back as a string index into R.array.carTypes;
                                    // for example, "2" shows carTypes[2].
                                    CarList.add(new Car(jsonObject.getString("ID"), jsonObject.getString("carName"), jsonObject.getString("carModel"),
                                            carTypes[Integer.parseInt(jsonObject.getString("carType"))], jsonObject.getString("plateNumber"), jsonObject.getString("isVerified")));
                                }
                            }
                            // The empty text shows whenever no car was added, including after a
                            // non-"true" status.
                            carListEmpty.setVisibility(CarList.isEmpty() ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request the empty-text view takes the no-connection text, and the
                // list already shown stays as it is.
                progressBar.setVisibility(View.GONE);
                carListEmpty.setText("لا يوجد اتصال بالإنترنت");
                carListEmpty.setVisibility(View.VISIBLE);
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
     * Ends an add attempt: it closes the dialog, re-enables the button and shows the message as a
     * long toast.
     */
    private void EndRequest(String message) {
        progressDialog.dismiss();
        AddCarBtn.setEnabled(true);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void CarExist() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_CAR_EXIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A "true" status here means the plate is already registered, so the
                            // chain stops with an error on the plate field; any other status moves
                            // on to AddCar.
                            if (jsonObject.getString("status").equals("true")) {
                                PlateNumber.setError("رقم اللوحة مسجل مسبقاً");
                                EndRequest("رقم اللوحة مسجل مسبقاً");
                            } else {
                                AddCar();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EndRequest("لا يوجد اتصال بالإنترنت");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                // The plate is trimmed the same way AddCar trims it, so the check and the insert
                // send the same value.
                Params.put("plateNumber", PlateNumber.getText().toString().trim());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    private void AddCar() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_ADD_CAR,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equals("true")) {
                                // After a success the text fields are cleared and the list is
                                // reloaded from the server; the spinner keeps its selection.
                                EndRequest("تمت إضافة السيارة بنجاح .. ستتم مراجعتها قريباً");
                                CarName.setText("");
                                CarModel.setText("");
                                PlateNumber.setText("");
                                getMyCars();
                            } else {
                                // On failure the server's message is shown as it is.
                                EndRequest(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EndRequest("لا يوجد اتصال بالإنترنت");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                Params.put("carName", CarName.getText().toString().trim());
                Params.put("carModel", CarModel.getText().toString().trim());
                // The spinner position is sent as the car type, the same index getMyCars later
                // uses to look up the name.
                Params.put("carType", String.valueOf(spinnerCarType.getSelectedItemPosition()));
                Params.put("plateNumber", PlateNumber.getText().toString().trim());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this screen and returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
