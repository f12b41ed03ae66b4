/*
 * Loads the signed-in user's profile from a server into editable fields and posts the edited
 * values back. onCreate binds the views and wires listeners, then calls getUser. getUser and
 * updateUser share one lazily created Volley queue, and both send the session's customer id. A
 * successful load fills the fields and the counters, reveals the content layouts and, when an
 * image name came back, starts a background task that fetches the avatar. Submitting goes through
 * an optional email check, then a confirmation dialog, then updateUser, which keeps the submit
 * button disabled until a response or error arrives.
 */
package com.dranelio.AlaDarbi.SlideMenu;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references plus a little state shared between callbacks: the image name from the
 * load, the gender flags, the picker's start date and the request queue.
 */
public class EditUserProfileActivity extends AppCompatActivity {

    private EditText txtEmail, txtCOUNTRY, txtREGION,txtBirthDate;
    private TextView txtUSERNAME;
    private TextView textViewTripCount , textViewShipmentCount , textViewBalance;
    private Button buttonSubmit;
    private ProgressBar progressBar;
    private LinearLayout linearLayout2,linearLayout3;
    private CircleImageView UserImage;
    /**
     * Filled from the load response's "userImage" value and read later by the background image
     * task to build its query, so it must be set before HttpWebCallImage runs.
     */
    private String UserImageHolder;
    private RadioButton MAN,WOMAN;
    /**
     * Set only by radchange; updateUser ORs each flag with the matching radio's checked state to
     * decide which gender to send.
     */
    private boolean isMan,isWoman;
    /**
     * Refreshed to today's date every time the picker opens and used only as its initial
     * selection.
     */
    private int mYear, mMonth, mDay;
    private SessionManager session;
    /**
     * Created by whichever of getUser or updateUser runs first, then reused by both.
     */
    private RequestQueue queue;

    String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile);

        //<-------[ Toolbar ]-------->
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // get the reference of Title textview
        TextView textviewTitle = myToolbar.findViewById(R.id.toolbar_title);
        // set the title here
        textviewTitle.setText(" ");
        // show the back button
        ActionBar ab = getSupportActionBar();
        // setSupportActionBar above must run first so this bar is the toolbar. The built-in title
        // is hidden so only the custom title view shows.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        //change the color of back button
        Drawable icon = myToolbar.getNavigationIcon();
        // The navigation icon exists only after home-as-up was enabled above, so this tint must
        // come after that call. SRC_ATOP recolours the arrow's opaque pixels white.
        icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Session class instance
        session = new SessionManager(getApplicationContext());

        //<-------[ Progress Circle ]-------->
        progressBar = findViewById(R.id.progressBarEditUserProfile);

        //<-------[ Linear layout ]-------->
        linearLayout2 = findViewById(R.id.linearLayoutEditUserProfile1);
        // Both layouts stay as inflated until getUser's success branch makes them visible and
        // hides the progress bar.
        linearLayout3 = findViewById(R.id.linearLayoutEditUserProfile3);

        UserImage = findViewById(R.id.imageViewUserImageShow);

        //<-------[ EditText ]-------->
        txtEmail = findViewById(R.id.id_edit_email);
        txtBirthDate = findViewById(R.id.id_edit_birth_date);

        //<-------[ textView ]-------->
        textViewTripCount =findViewById(R.id.textViewUserProfileTripCount);
        textViewShipmentCount =findViewById(R.id.textViewUserProfileShipmentCount);
        textViewBalance =findViewById(R.id.textViewUserProfileBalance);

        //<-------[ Profile ]-------->
        txtUSERNAME = findViewById(R.id.textViewEditUserProfileUserName);

        buttonSubmit = findViewById(R.id.buttonSubmitEditProfile);


        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty email skips validation and goes straight to confirmation. A non-empty
                // one is trimmed only for the pattern test, and updateUser later reads the field
                // text as it is.
                if(txtEmail.getText().toString().length() > 0 ){
                    if (txtEmail.getText().toString().trim().matches(emailPattern)){
                        showAlertDailog();
                    }else {
                        // A failed check shows a toast and a field error, and no dialog or request
                        // follows.
                        Toast.makeText(getApplicationContext(),"البريد الإلكتروني غير صحيح",Toast.LENGTH_SHORT).show();
                        txtEmail.setError("البريد الإلكتروني غير صحيح");
                    }
                }
                else {
                    showAlertDailog();
                }
            }
        });

        MAN = findViewById(R.id.id_edit_radio_man);
        WOMAN = findViewById(R.id.id_edit_radio_woman);
        // Both flags start false each time the screen is created. Radio states loaded from the
        // server are set directly on the buttons, and updateUser also reads those.
        isMan=false;
        isWoman=false;

        txtREGION = findViewById(R.id.id_edit_region);
        txtCOUNTRY = findViewById(R.id.id_edit_country);


        /**
         * Disable Emoji in these views
         */
        txtUSERNAME.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        txtREGION.setFilters(new InputFilter[]{new EmojiExcludeFilter()});
        txtCOUNTRY.setFilters(new InputFilter[]{new EmojiExcludeFilter()});

        /**
         * Hide keyboard when focus changed
         */
        txtUSERNAME.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard(v);
            }
        });
        txtREGION.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard(v);
            }
        });
        txtCOUNTRY.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard(v);
            }
        });
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard(v);
            }
        });

        txtBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard(v);
            }
        });

        // Not focusable, so a tap fires the click listener and opens the date picker instead of
        // the keyboard. The text is then set only by the picker or the load.
        txtBirthDate.setFocusable(false);
        txtBirthDate.setClickable(true);

        txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ShowDatePickerDialog ();
            }
        });
        // Runs after every view is bound, because the response handler writes into all of them.
        getUser(txtREGION, txtCOUNTRY,MAN,WOMAN,isMan,isWoman,txtBirthDate,txtEmail,EditUserProfileActivity.this);

    }

    private void getUser(final EditText txtREGION ,
                                        final EditText txtCOUNTRY ,
                                        final RadioButton MAN ,
                                        final RadioButton WOMAN,
                                        final boolean isMan,
                                        final boolean isWoman,
                                        final EditText txtBirthDate,
                                        final EditText txtEmail,
                                        final Context context){
        if (queue == null) queue = Volley.newRequestQueue(this);  // this = context
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/getUserProfile",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        try {
                            JSONObject jsonObject = new JSONObject( response);

                            // Status is compared as the string "true". "message" is itself a JSON
                            // array encoded as a string, so it is parsed a second time and only
                            // its first element is used; an empty array throws and falls into the
                            // catch below.
                            if (jsonObject.getString("status").equals("true")) {
                                String message= jsonObject.getString("message") ;
                                JSONArray jsonArray = new JSONArray(message);
                                JSONObject jsonObject1 = jsonArray.getJSONObject(0);

                               String username = jsonObject1.getString("fullName");
                               // The server can send the literal text "null". This and each field
                               // below turn it, or an empty value, into an empty field.
                               if(username.isEmpty() || username.equalsIgnoreCase("null")){
                                   username = "";
                               }
                               txtUSERNAME.setText(username);


                               // A gender other than "male" or "female" leaves both radios
                               // unchecked.
                               if(jsonObject1.getString("Gender").equals("male")){
                                   MAN.setChecked(true);
                               }
                               else if(jsonObject1.getString("Gender").equals("female")){
                                   WOMAN.setChecked(true);
                               }

                               String country = jsonObject1.getString("Country");
                               if(country.isEmpty() || country.equalsIgnoreCase("null")){
                                   country = "";
                               }
                               txtCOUNTRY.setText(country);

                               String region = jsonObject1.getString("Region");
                               if(region.isEmpty() || region.equalsIgnoreCase("null")){
                                   region = "";
                               }
                               txtREGION.setText(region);

                                String email = jsonObject1.getString("email");
                                if(email.isEmpty() || email.equalsIgnoreCase("null")){
                                    email = "";
                                }
                                txtEmail.setText(email);

                                String birthdate = jsonObject1.getString("birthDate");
                                if(birthdate.isEmpty() || birthdate.equalsIgnoreCase("null")){
                                    birthdate = "";
                                }
                                txtBirthDate.setText(birthdate);

                                // Kept as sent and later used as the image name in the avatar
                                // query.
                                UserImageHolder = jsonObject1.getString("userImage");

                               // A separate "information" object carries the three counters, shown
                               // as plain text.
                               JSONObject jsonObjectInfo = jsonObject.getJSONObject("information");
                               String shipmentCount = jsonObjectInfo.getString("shipmentCount");
                               String tripCount = jsonObjectInfo.getString("tripCount");
                               String total = jsonObjectInfo.getString("total");
                               textViewShipmentCount.setText(""+shipmentCount );
                               textViewTripCount.setText(""+tripCount );
                               textViewBalance.setText(""+total );
                               // These visibility changes happen only here. The JSONException path
                               // hides the progress bar but leaves the layouts hidden.
                               progressBar.setVisibility(View.GONE);
                               linearLayout2.setVisibility(View.VISIBLE);
                               linearLayout3.setVisibility(View.VISIBLE);

                               //get profile Image
                                if(UserImageHolder != null && !UserImageHolder.isEmpty()){
                                    HttpWebCallImage();
                                }

                            }
                            else{
                                Toast.makeText(context ,"لقد حدث خطأ ، الرجاء المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Reached on malformed JSON or any missing key, including one missing
                            // partway through, after some fields were already filled.
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context ,"لقد حدث خطأ ، الرجاء المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only show a toast.
                Toast.makeText(getApplicationContext(),"لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                // The load request's only parameter is the session's customer id.
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };

        queue.add(stringRequest);
        queue.start();
    }

    /**
     * Public with a View parameter, so it can serve as a click handler. It acts only when the
     * clicked radio is now checked, and sets the flag for that radio true and the other false.
     */
    public void radchange(View v) {
        boolean Checked = ((RadioButton) v).isChecked();

        if (Checked) {
            if (v.getId() == R.id.id_edit_radio_man) {
                isMan = true;
                isWoman = false;
            }

            if (v.getId() == R.id.id_edit_radio_woman) {
                isMan = false;
                isWoman = true;
            }
        }
    }
    /**
     * Confirmation step before saving. The positive button disables submit first, so repeated taps
     * cannot queue more saves until a callback in updateUser re-enables it.
     */
    public void showAlertDailog(){
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        alertDialog.setTitle("تأكيد تعديل الملف الشخصي");
        alertDialog.setMessage("هل أنت متأكد من أنك تريد تغيير بياناتك الشخصية ؟");
        alertDialog.setPositiveButton("متأكد",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buttonSubmit.setEnabled(false);
                updateUser();
            }
        });
        alertDialog.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling sends nothing and leaves the submit button enabled.
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the application context both for the queue, if it does not exist yet, and for the
     * toasts.
     */
    private void updateUser(){
        Context context = getApplicationContext();
        if (queue == null) queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/editProfile",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        try {
                            JSONObject jsonObject = new JSONObject( response);

                            // Re-enabled before the status check so every parsed outcome allows
                            // another attempt.
                            buttonSubmit.setEnabled(true);
                            if (jsonObject.getString("status").equals("true")) {
                                    Toast.makeText(getApplicationContext(),"تم حفظ التغييرات بنجاح", Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(getApplicationContext(),"لقد حدث خطأ ، الرجاء إعادة المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            buttonSubmit.setEnabled(true);
                            Toast.makeText(getApplicationContext(),"لقد حدث خطأ ، الرجاء إعادة المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                buttonSubmit.setEnabled(true);
                Toast.makeText(getApplicationContext(),"لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                // Both checks write the same "Gender" key and the female check runs second, so
                // "female" wins if both are true. If neither is true, no gender is sent. For
                // example, a user who tapped the man radio sends "male".
                if(MAN.isChecked() || isMan == true){
                    Params.put("Gender" , "male");
                }
                if(WOMAN.isChecked() || isWoman == true){
                    Params.put("Gender" , "female");
                }
                // These fields are sent as raw text, empty strings included. A picked birth date
                // arrives in year-month-day form with two-digit month and day.
                Params.put("Country" , txtCOUNTRY.getText().toString());
                Params.put("Region", txtREGION.getText().toString());
                Params.put("email", txtEmail.getText().toString());
                Params.put("birthDate", txtBirthDate.getText().toString());
                return Params;
            }
        };

        queue.add(stringRequest);
        queue.start();
    }

    /**
     * Fetches the avatar off the main thread and shows it on the main thread. It needs
     * UserImageHolder to be non-empty, which getUser checks before calling.
     */
    private void HttpWebCallImage() {

        class SendHttpRequestTask extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap bitmap = null;

                try {

                    // The image name is URL-encoded as UTF-8 and the customer id is appended as it
                    // is.
                    URL url = new URL( "http://api.example:5003/getUserProfileImage" + "?imageName=" + URLEncoder.encode(UserImageHolder, "UTF-8") + "&customerID=" + session.getUserId());

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream yields null for data it cannot decode, and any exception above
                    // leaves bitmap null, so onPostExecute can receive null.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (Exception e) {

                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null bitmap clears the image, yet the view is still made visible.
                UserImage.setImageBitmap(result);
                UserImage.setVisibility(View.VISIBLE);
            }
        }
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask();
        sendHttpRequestTask.execute();

    }

    /**
     * Pad a number to two digits
     */
    private String checkDigit(int number)
    {
        // Pads only by prefixing "0" for values up to 9: 3 becomes "03", 12 stays "12".
        return (number<=9) ? ("0"+number) : String.valueOf(number);
    }
    /**
     * Opens a date picker that starts at today and allows only dates at least 15 years in the
     * past.
     */
    private void ShowDatePickerDialog (){
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // The picker's month is zero-based, hence the +1. Month index 0 and day 5
                        // become "-01-05" after the year.
                        final String date = year+"-"+checkDigit(monthOfYear + 1)+"-"+checkDigit(dayOfMonth);
                        txtBirthDate.setText(date);
                        // Clears any error left on the field.
                        txtBirthDate.setError(null);
                    }
                }, mYear, mMonth, mDay);

        // limit date
        c.add(Calendar.YEAR, -15);
        // The calendar is shifted only after its fields seeded the initial selection, so the
        // dialog starts at today while its maximum becomes the same day 15 years earlier.
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());

        // show dialog
        datePickerDialog.show();
    }
    /**
     * Hide the soft keyboard for the given view
     */
    private void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests hiding with no special options. The token comes from the view that just
        // lost focus.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item is the up arrow enabled in onCreate. Finishing leaves without saving any
        // edits.
        if (item.getItemId() == android.R.id.home)
        {
            // back button closes this activity
            finish();

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rejects a whole insertion if any character in it is a surrogate or an OTHER_SYMBOL.
     * Returning "" drops the entire inserted chunk, while null accepts it unchanged. Pasting "hi"
     * followed by an emoji inserts nothing, because the emoji's surrogates reject the whole paste,
     * including "hi". Symbols such as "©" are OTHER_SYMBOL and are blocked as well.
     */
    private class EmojiExcludeFilter implements InputFilter {

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

}
