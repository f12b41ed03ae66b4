/*
 * Lets a logged-in user apply as a driver by entering a national ID, car name, model, plate number
 * and car type. A click validates all four text fields. It then disables the button and shows a
 * progress dialog before two chained POSTs run. CheckNationalIdExist asks whether the ID is
 * already registered, and only on a non-"true" status calls AddDriver, which sends the form
 * together with the session's user ID. Failed is the shared exit for refusals and network errors,
 * undoing the dialog and the disabled button. Success instead marks the session as having a car
 * and pending verification, then closes the screen.
 */
package com.dranelio.AlaDarbi.SlideMenu;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDriverActivity extends AppCompatActivity {

    /**
     * Form fields are read twice: once for validation on click, and again, trimmed, when the
     * request parameters are built.
     */
    private EditText NationalID, CarName, CarModel, PlateNumber;
    private Spinner spinnerCarType;
    private Button SubmitDriverBtn;
    /**
     * Shown in the click handler before any request is queued, so Failed and the success branch
     * have a dialog to dismiss.
     */
    private ProgressDialog progressDialog;
    /**
     * One queue per activity, shared by both chained requests.
     */
    private RequestQueue queue;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_driver);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("التسجيل كسائق");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Created before any click can queue a request.
        queue = Volley.newRequestQueue(this);
        session = new SessionManager(getApplicationContext());

        NationalID = findViewById(R.id.editNationalID);
        CarName = findViewById(R.id.editCarName);
        CarModel = findViewById(R.id.editCarModel);
        PlateNumber = findViewById(R.id.editPlateNumber);
        spinnerCarType = findViewById(R.id.spinnerCarType);

        setCarTypes(spinnerCarType);

        SubmitDriverBtn = findViewById(R.id.buttonSubmitDriver);
        SubmitDriverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single & instead of && makes every check run, so each empty field gets its own
                // error mark and not just the first. For example, an empty car name and an empty
                // plate number both show errors. The spinner is not checked here.
                if (CheckEditTextIsEmptyOrNot(NationalID, "أدخل رقم الهوية") & CheckEditTextIsEmptyOrNot(CarName, "أدخل اسم السيارة")
                        & CheckEditTextIsEmptyOrNot(CarModel, "أدخل موديل السيارة") & CheckEditTextIsEmptyOrNot(PlateNumber, "أدخل رقم اللوحة")) {
                    // Disabling the button first keeps a second tap from starting another chain
                    // while requests are in flight; Failed turns it back on.
                    SubmitDriverBtn.setEnabled(false);
                    // The last argument makes the dialog cancelable, so the user can dismiss it
                    // while the requests carry on.
                    progressDialog = ProgressDialog.show(AddDriverActivity.this, "جاري التحميل...", null, true, true);
                    CheckNationalIdExist();
                } else {
                    Toast.makeText(getApplicationContext(), "قم بإكمال البيانات", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Package-wide, AddCarActivity fills its car form the same way.
    static void setCarTypes(Spinner spinner) {
        // Entries come from the carTypes array resource, and their order fixes the index that
        // AddDriver sends as carType.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(spinner.getContext(), R.array.carTypes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    static boolean CheckEditTextIsEmptyOrNot(EditText editText, String error) {
        // Trimming makes a field holding only spaces count as empty, which matches the trimmed
        // values sent to the server.
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            editText.setError(error);
            return false;
        }
        return true;
    }

    /**
     * Shared failure exit for both requests. It assumes the click handler has already shown
     * progressDialog.
     */
    private void Failed(String message) {
        progressDialog.dismiss();
        SubmitDriverBtn.setEnabled(true);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void CheckNationalIdExist() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_CHECK_NATIONAL_ID_EXIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A "true" status means the ID is already on file, so the form is
                            // refused with an error on the ID field. Any other status, not only
                            // "false", goes on to AddDriver.
                            if (jsonObject.getString("status").equals("true")) {
                                NationalID.setError("رقم الهوية مسجل مسبقاً");
                                Failed("رقم الهوية مسجل مسبقاً");
                            } else {
                                // The second request is queued from this callback, so the insert
                                // never starts before the check has answered.
                                AddDriver();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, a timeout included, is reported as a lost connection.
                        Failed("لا يوجد اتصال بالإنترنت");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                // Trimmed the same way as in the empty check, so the value checked is the value
                // sent.
                Params.put("nationalID", NationalID.getText().toString().trim());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    private void AddDriver() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_ADD_DRIVER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The session flags are written before finish, so whatever reads
                            // SessionManager next sees a car on file and a verification value of
                            // 1.
                            if (jsonObject.getString("status").equals("true")) {
                                progressDialog.dismiss();
                                session.setCarFound(true);
                                session.setIsVerified("1");
                                Toast.makeText(getApplicationContext(), "تتم الآن مراجعة بياناتك .. سيتم الرد عليك قريباً", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // On refusal the user sees the server's own message.
                                Failed(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Failed("لا يوجد اتصال بالإنترنت");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                // customerID comes from the session rather than the form, so this request relies
                // on a stored user ID.
                Params.put("customerID", session.getUserId());
                Params.put("nationalID", NationalID.getText().toString().trim());
                Params.put("carName", CarName.getText().toString().trim());
                Params.put("carModel", CarModel.getText().toString().trim());
                // carType is the spinner position, not its label: picking the third entry sends
                // "2".
                Params.put("carType", String.valueOf(spinnerCarType.getSelectedItemPosition()));
                Params.put("plateNumber", PlateNumber.getText().toString().trim());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
