/*
 * Robolectric tests that drive the account screens as a user would, then check what changed in the
 * session, the backend's tables, the toasts and the activities or services started. The backend,
 * loginAs and waitFor come from JobTestSupport. Server replies arrive asynchronously, so each test
 * clicks, waits on a condition such as the screen finishing or a toast appearing, and only then
 * asserts. Helpers chain the screens: follow pops the next started intent and launches it, logIn
 * fills the login form, fromSlideMenu starts from a saved session, and toVerification walks
 * registration up to the SMS code.
 */
package com.dranelio.AlaDarbi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranelio.AlaDarbi.LoginAndRegister.ForgetPasswordActivity;
import com.dranelio.AlaDarbi.LoginAndRegister.LoginActivity;
import com.dranelio.AlaDarbi.LoginAndRegister.RegisterActivity;
import com.dranelio.AlaDarbi.LoginAndRegister.RegisterVerificationActivity;
import com.dranelio.AlaDarbi.LoginAndRegister.StandardsAndConditionsActicvity;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.NotificationManeger.FCMRegistrationService;
import com.dranelio.AlaDarbi.SlideMenu.EditUserProfileActivity;
import com.dranelio.AlaDarbi.SlideMenu.UpdateUserPasswordActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 1-4 and 18-20: log in, register, terms, forgotten password, profile, password, device registration. */
public class AccountJobsTest extends JobTestSupport {

    /**
     * getNextStartedActivity removes the intent, so each call moves on to the next started screen.
     * The same intent is passed to the built activity so its extras arrive.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static EditText field(Activity a, int id) { return (EditText) a.findViewById(id); }

    /** Types key by key, so the screens' phone formatting runs as on a device. */
    private static void type(EditText e, String s) {
        for (char c : s.toCharArray()) e.append(String.valueOf(c));
    }

    /**
     * Null when no user row has that ID.
     */
    private Map<String, String> user(String id) {
        for (Map<String, String> u : backend.table("users")) if (u.get("ID").equals(id)) return u;
        return null;
    }

    /**
     * Returns right after the click without waiting, since the reply comes later; callers wait for
     * the outcome they expect.
     */
    private static LoginActivity logIn(String phone, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(field(a, R.id.id_phone1), phone);
        field(a, R.id.id_password1).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /** A saved session: the launcher goes straight to MainActivity; then the slide menu's item. */
    private static <T extends Activity> T fromSlideMenu(int item, Class<T> cls) {
        // A stored session for user 2 makes the launcher skip the form and start MainActivity,
        // which follow then opens.
        loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        MainActivity main = follow(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        ((ListView) main.findViewById(R.id.listViewSlideMenu)).performItemClick(null, item, item);
        return follow(main, cls);
    }

    @Test
    public void logInOpensMainAndStartsDeviceRegistration() {
        LoginActivity a = logIn("500000002", "customer123");
        // The login reply is asynchronous, and the screen finishing marks that it has been
        // handled.
        waitFor(a::isFinishing);
        // Only local digits were typed, yet the session holds the full number with the country
        // code, so the field's formatting added it.
        assertEquals("966500000002", new SessionManager(a).getUserPhoneNumber());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Login also starts the device registration service.
        assertEquals(FCMRegistrationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity a = logIn("", "");
        // With both fields empty, both get errors; only the phone error's presence is checked.
        assertNotNull(field(a, R.id.id_phone1).getError());
        assertEquals("ادخل كلمة المرور", field(a, R.id.id_password1).getError().toString());
        a = logIn("500000002", "wrong123");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رقم الجوال أو كلمة المرور غير صحيحة", ShadowToast.getTextOfLatestToast());
        // The wrong password leaves no session and starts no screen.
        assertFalse(new SessionManager(a).isLoggedIn());
        assertNull(shadowOf(a).getNextStartedActivity());
        // a reply without a field the screen reads: an error, and the button works again
        synchronized (backend) { user("2").remove("isVerified"); }
        LoginActivity b = logIn("500000002", "customer123");
        waitFor(() -> "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed reply, the button is usable again and no session exists.
        assertTrue(b.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(new SessionManager(b).isLoggedIn());
    }

    /** Register screen filled, the number checked as free, the verification screen asks for SEND_SMS and sends. */
    private RegisterVerificationActivity toVerification() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.goToSignupScreen(null);
        RegisterActivity r = follow(login, RegisterActivity.class);
        field(r, R.id.id_signup_name).setText("محمد الغامدي");
        type(field(r, R.id.id_signup_phone), "551234567");
        field(r, R.id.id_signup_password).setText("secret1");
        r.findViewById(R.id.id_signup_accept).performClick();
        r.findViewById(R.id.buttonSubmitRegister).performClick();
        // peek leaves the intent in place for follow to consume.
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        RegisterVerificationActivity v = follow(r, RegisterVerificationActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(v).getLastRequestedPermission().requestedPermissions);
        // The permission request itself shows up as a started activity; popping it here keeps it
        // out of later checks.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(v).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Nothing answers the system dialog, so the grant and the callback are both supplied by
        // hand, which triggers the send.
        v.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        return v;
    }

    @Test
    public void registerThroughSmsCode() {
        RegisterVerificationActivity v = toVerification();
        // The expected code travels in the screen's own intent extra.
        String code = v.getIntent().getStringExtra("CODE");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+966551234567", sms.getDestinationAddress());
        assertTrue(sms.getText().contains(code));
        type(field(v, R.id.id_verification_code), code);
        v.findViewById(R.id.btnVerify).performClick();
        waitFor(v::isFinishing);
        // Two users exist beforehand, so the new one gets ID 3.
        Map<String, String> u = user("3");
        assertEquals("966551234567", u.get("phoneNumber"));
        assertEquals("secret1", u.get("password"));
        SessionManager session = new SessionManager(v);
        assertEquals("3", session.getUserId());
        assertEquals("محمد الغامدي", session.getUserName());
        assertEquals(MainActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        // As after login, registration starts the device registration service.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void registerRefusesWrongCode() {
        RegisterVerificationActivity v = toVerification();
        // Picks a code certain to differ from the real one: 4321 if the real code is 1234,
        // otherwise 1234.
        type(field(v, R.id.id_verification_code), v.getIntent().getStringExtra("CODE").equals("1234") ? "4321" : "1234");
        v.findViewById(R.id.btnVerify).performClick();
        // The error is set without waiting for any reply, so the code is compared on the screen
        // itself.
        assertEquals("رمز التحقق غير صحيح", field(v, R.id.id_verification_code).getError().toString());
        // No user row was added.
        assertEquals(2, backend.table("users").size());
        assertNull(shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void termsFromRegisterScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.goToSignupScreen(null);
        RegisterActivity r = follow(login, RegisterActivity.class);
        r.findViewById(R.id.id_signup_term).performClick();
        StandardsAndConditionsActicvity t = follow(r, StandardsAndConditionsActicvity.class);
        assertEquals("الشروط والأحكام", ((TextView) t.findViewById(R.id.toolbar_title)).getText().toString());
        // Only checks that a substantial text is shown.
        assertTrue(((TextView) t.findViewById(R.id.textViewStandardsAndConditions)).getText().length() > 100);
    }

    @Test
    public void forgottenPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The screen's click handler, called directly with no view.
        login.remember(null);
        ForgetPasswordActivity f = follow(login, ForgetPasswordActivity.class);
        f.findViewById(R.id.btnForgetPassword).performClick();
        // Submitting an empty number marks the field before any request is made.
        assertEquals("ادخل رقم الجوال", field(f, R.id.id_forget_phone).getError().toString());
        type(field(f, R.id.id_forget_phone), "500000002");
        // The field's formatting rewrites the typed local digits into the grouped international
        // form.
        assertEquals("+966 50 000 0002", field(f, R.id.id_forget_phone).getText().toString());
        f.findViewById(R.id.btnForgetPassword).performClick();
        waitFor(f::isFinishing);
        assertEquals("تم إرسال كلمة مرور جديدة إلى جوالك برسالة نصية", ShadowToast.getTextOfLatestToast());
        // The new password is unknown here, so only the fact that it changed is checked.
        assertNotEquals("customer123", user("2").get("password"));
    }

    /**
     * Sets all three fields and submits; a confirmation dialog follows only if the screen accepts
     * the values.
     */
    private static void fillPasswords(Activity a, String old, String pw, String confirm) {
        field(a, R.id.updatePasswordOldPassword).setText(old);
        field(a, R.id.updatePasswordNewPassword).setText(pw);
        field(a, R.id.updatePasswordConfirmNewPassword).setText(confirm);
        a.findViewById(R.id.btnSubmitUpdateUserPassword).performClick();
    }

    @Test
    public void changePassword() {
        UpdateUserPasswordActivity u = fromSlideMenu(1, UpdateUserPasswordActivity.class);
        fillPasswords(u, "customer123", "newpass1", "newpass1");
        // The change reaches the backend only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(u::isFinishing);
        assertEquals("تم تحديث كلمة المرور بنجاح", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", user("2").get("password"));
    }

    @Test
    public void changePasswordRefusesMismatchAndShortPassword() {
        UpdateUserPasswordActivity u = fromSlideMenu(1, UpdateUserPasswordActivity.class);
        fillPasswords(u, "customer123", "newpass1", "newpass2");
        assertNotNull(field(u, R.id.updatePasswordConfirmNewPassword).getError());
        fillPasswords(u, "customer123", "abc", "abc");
        // The error text for a too-short password is kept to compare against the resubmission.
        String shortError = field(u, R.id.updatePasswordNewPassword).getError().toString();
        assertTrue(shortError.contains("ست خانات"));
        // Submitting the same short password again gives the identical error, so the message is
        // replaced rather than built up.
        fillPasswords(u, "customer123", "abc", "abc");
        assertEquals(shortError, field(u, R.id.updatePasswordNewPassword).getError().toString());
        // No dialog ever appeared, and the stored password is untouched.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("customer123", user("2").get("password"));
    }

    /** The profile screen from the slide menu, once its data has loaded. */
    private static EditUserProfileActivity openProfile() {
        EditUserProfileActivity e = fromSlideMenu(0, EditUserProfileActivity.class);
        TextView shipments = (TextView) e.findViewById(R.id.textViewUserProfileShipmentCount);
        // The shipment count is filled from the profile reply, so non-empty text means the data
        // has arrived.
        waitFor(() -> shipments.getText().length() > 0);
        return e;
    }

    @Test
    public void editProfile() {
        EditUserProfileActivity e = openProfile();
        // The seeded data gives user 2 one shipment.
        assertEquals("1", ((TextView) e.findViewById(R.id.textViewUserProfileShipmentCount)).getText().toString());
        assertEquals("سارة محمد العتيبي", ((TextView) e.findViewById(R.id.textViewEditUserProfileUserName)).getText().toString());
        e.findViewById(R.id.id_edit_radio_woman).performClick();
        field(e, R.id.id_edit_country).setText("السعودية");
        field(e, R.id.id_edit_region).setText("الرياض");
        field(e, R.id.id_edit_email).setText("sara@mail.com");
        e.findViewById(R.id.id_edit_birth_date).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the picker: month 3 is April, stored as 1995-04-01.
        d.updateDate(1995, 3, 1);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        e.findViewById(R.id.buttonSubmitEditProfile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "تم حفظ التغييرات بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> u = user("2");
        // Five columns are joined with | so one assertion covers them all; the woman radio button
        // is stored as female.
        assertEquals("female|السعودية|الرياض|sara@mail.com|1995-04-01",
                String.join("|", u.get("Gender"), u.get("Country"), u.get("Region"), u.get("email"), u.get("birthDate")));
    }

    @Test
    public void editProfileRefusesBadEmail() {
        EditUserProfileActivity e = openProfile();
        // An address with no dot after the @ is rejected on the screen, before any confirmation
        // dialog.
        field(e, R.id.id_edit_email).setText("sara@mail");
        e.findViewById(R.id.buttonSubmitEditProfile).performClick();
        assertEquals("البريد الإلكتروني غير صحيح", field(e, R.id.id_edit_email).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deviceRegistration() {
        // Logs in as user 1.
        LoginActivity a = logIn("500000001", "driver123");
        waitFor(a::isFinishing);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started intent is handed to a built service, and one start command runs it.
        FCMRegistrationService s = Robolectric.buildService(FCMRegistrationService.class, i).create().startCommand(0, 1).get();
        // The service stops itself once registration has finished.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, new SessionManager(s).getDeviceToken());
        Map<String, String> d = backend.table("devices").get(0);
        // The device row pairs the logged-in customer's ID with the token the service stored in
        // the session.
        assertEquals("1|" + token, d.get("customerID") + "|" + d.get("token"));
    }
}
