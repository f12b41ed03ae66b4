/*
 * Lets a signed-in user change their password. The submit button runs update, which checks that
 * all three fields are filled and that the new password matches its confirmation.
 * validationPassword then requires at least six characters and asks for confirmation in a dialog.
 * Confirming posts the old password, the new password and the session's customer ID through a
 * Volley queue that is created on first use; a "true" status opens MainActivity and closes this
 * screen, and any other outcome re-enables the button and shows a toast. The toolbar's up arrow
 * closes the screen, and each field hides the soft keyboard when it loses focus.
 */
package com.dranelio.AlaDarbi.SlideMenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.LoginAndRegister.ForgetPasswordActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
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

public class UpdateUserPasswordActivity extends AppCompatActivity {
    private  EditText OldPassword, NewPassword, ConfirmNewPassword;
    private String ErrorMsg;

    /**
     * validationPassword sets this to whether the last new password it checked had six or more
     * characters; it starts true, before any check.
     */
    private boolean isHaveSixDigitNow = true;
    private SessionManager session;

    private  Button btnSubmit;
     /**
      * Holds the result of the last CheckEditTextIsEmptyOrNot run. It is null until update first
      * calls that method, so it is only read after that call.
      */
     private Boolean CheckEditText ;
    /**
     * Created on the first confirmed submit and reused for later attempts from this screen.
     */
    private RequestQueue queue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_password);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("تعديل كلمة المرور");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Runs after setDisplayHomeAsUpEnabled(true), which is what gives the toolbar a navigation
        // icon to tint white.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        OldPassword = findViewById(R.id.updatePasswordOldPassword);
        NewPassword = findViewById(R.id.updatePasswordNewPassword);
        ConfirmNewPassword = findViewById(R.id.updatePasswordConfirmNewPassword);
        btnSubmit = findViewById(R.id.btnSubmitUpdateUserPassword);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                update();
            }
        });


        // Focus starts on the current-password field. The three listeners below hide the keyboard
        // using the window token of whichever field has just lost focus.
        OldPassword.requestFocus();
        OldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });
        NewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });
        ConfirmNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        // Used later by the request's getParams to fetch the customer ID.
        session = new SessionManager(getApplicationContext());

    }




    /**
     * Entry point for the submit button. The empty check runs first and sets CheckEditText. Only
     * when all three fields are filled are the new and confirmation texts compared, exactly as
     * typed and without trimming, so "abc123" and "abc123 " count as a mismatch and put an error
     * on the confirmation field.
     */
    public void update() {
        String stringNewPass = NewPassword.getText().toString();
        String stringComfirmNewPass = ConfirmNewPassword.getText().toString();

        CheckEditTextIsEmptyOrNot();

        if(CheckEditText){
        if (stringNewPass.equals(stringComfirmNewPass))
            validationPassword();
        else {
            ConfirmNewPassword.setError("الرجاء تطابق كلمة المرور الجديدة مع إعادة كلمة المرور الجديدة");
        }
    }
    }

        /**
         * Measures the trimmed new password: "12345" fails, "123456" passes, and " 12345 " trims
         * to 5 and fails even though it has 7 characters. On failure only the field error is
         * shown. On success the error is cleared and a confirmation dialog is built, so no request
         * goes out until the positive button is pressed.
         */
        private void validationPassword() {

            String stringNewPass = NewPassword.getText().toString().trim();
            boolean isHaveSixDigit = false;
            if (stringNewPass.length() >= 6) {
                isHaveSixDigit = true;
            }
            String errorMsg = "";
            if (!isHaveSixDigit) {
                errorMsg = " يجب أن يكون طول كلمة المرور ست خانات أو أكثر";
                isHaveSixDigitNow = false;
            } else isHaveSixDigitNow = true;

            NewPassword.setError(errorMsg);
            if(isHaveSixDigit){
                NewPassword.setError(null);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("تأكيد تعديل كلمة المرور");
                alertDialog.setMessage("هل أنت متأكد من أنك تريد تغيير كلمة المرور الخاصة بك ؟");
                alertDialog.setPositiveButton("متأكد",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Disabling the button before queuing stops repeated taps from
                                // sending more requests; every failure path below turns it back
                                // on.
                                btnSubmit.setEnabled(false);
                                if (queue == null) queue = Volley.newRequestQueue(UpdateUserPasswordActivity.this);
                                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example:5003/updatePassword",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {

                                                // The reply is parsed as JSON and its status field
                                                // is compared as the string "true". Any other value
                                                // is treated as a rejected change and reported as a
                                                // problem with the current password.
                                                try {
                                                    JSONObject JSONResponse = new JSONObject(response);
                                                    if (JSONResponse.getString("status").equals("true")) {

                                                        Toast.makeText(getApplicationContext(), "تم تحديث كلمة المرور بنجاح", Toast.LENGTH_LONG).show();
                                                        // After success the user moves to MainActivity, and
                                                        // finish removes this screen from the back stack.
                                                        Intent i =new Intent(getApplicationContext(),MainActivity.class);
                                                        startActivity(i);
                                                        finish();

                                                    }else{
                                                        btnSubmit.setEnabled(true);
                                                        Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء التأكد من كلمة المرور الحالية", Toast.LENGTH_LONG).show();

                                                    }
                                                } catch (JSONException e) {
                                                    // Reached when the reply is not valid JSON or has no
                                                    // status field.
                                                    btnSubmit.setEnabled(true);
                                                    Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Every VolleyError, whether a timeout or an HTTP failure,
                                        // shows the same no-connection toast.
                                        btnSubmit.setEnabled(true);
                                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {

                                            // Volley calls this when it builds the POST body, so
                                            // the fields are read at send time, untrimmed, and the
                                            // user ID comes from the stored session.
                                            String stringUserId = session.getUserId();
                                            String stringOldPass = OldPassword.getText().toString();
                                            String stringNewPass = NewPassword.getText().toString();

                                            Map<String, String> Params = new HashMap<>();
                                            Params.put("newPassword", stringNewPass);
                                            Params.put("oldPassword", stringOldPass);
                                            Params.put("customerID", stringUserId);
                                            return Params;
                                    }
                                };
                                queue.add(stringRequest);

                            }
                        });
                alertDialog.setNegativeButton("إلغاء",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only dismisses the dialog; nothing is sent and the
                                // button stays enabled.
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        }


    /**
     * Checks all three fields without stopping at the first empty one, so each empty field gets
     * its own error at the same time. CheckEditText ends true only when none is empty. The method
     * only sets errors; it does not clear an error left on a field that is now filled.
     */
    private void CheckEditTextIsEmptyOrNot(){

        String oldPasswordHolder = OldPassword.getText().toString() ;
        String newPasswordHolder = NewPassword.getText().toString() ;
        String confirmNewPasswordHolder = ConfirmNewPassword.getText().toString() ;

        CheckEditText = true;

        if(TextUtils.isEmpty(oldPasswordHolder)){
            CheckEditText = false ;
            OldPassword.setError("أدخل كلمة المرور الحالية");
        }

        if(TextUtils.isEmpty(newPasswordHolder)){
            CheckEditText = false;
            NewPassword.setError("أدخل كلمة المرور الجديدة");
        }
        if(TextUtils.isEmpty(confirmNewPasswordHolder)){
            CheckEditText = false;
            ConfirmNewPassword.setError("أدخل تأكيد كلمة المرور الجديدة");
        }



    }

    /**
     * Has the public (View) signature that Android uses for click handlers declared in layout XML;
     * it opens ForgetPasswordActivity on top of this screen.
     */
    public void remember(View view) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }


    /**
     * Hides the soft keyboard attached to the given view's window; update and the focus listeners
     * rely on this.
     */
    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Handles the up arrow enabled in onCreate by finishing the screen; every other item goes to
     * the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }

    }




}
