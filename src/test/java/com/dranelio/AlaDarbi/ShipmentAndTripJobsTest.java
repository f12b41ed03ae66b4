/*
 * Walks the app's shipment, trip, driver and car screens under Robolectric. Each test builds an
 * activity, fills its fields and clicks, then checks the toast, any field errors, the next started
 * screen and the rows the backend recorded. `follow` chains the screens: it takes the newest
 * started intent, checks its class and builds that activity. `searchTrips` and `searchShipments`
 * log in, run a search and return the request chooser, so several tests start from the same point.
 * Backend rows are read back with `last` and `count`, and results that arrive later are awaited
 * with `waitFor` instead of being read at once.
 */
package com.dranelio.AlaDarbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranelio.AlaDarbi.MainActivityFragments.AddShipmentActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.AddTripActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.CreateNewShipmentActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.CreateNewTripActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.ShipmentInstructionsActicvity;
import com.dranelio.AlaDarbi.MainActivityFragments.TripInstructionsActicvity;
import com.dranelio.AlaDarbi.SearchActivity.ShowShipmentSearchResultActivity;
import com.dranelio.AlaDarbi.SearchActivity.ShowTripSearchResultActivity;
import com.dranelio.AlaDarbi.SearchActivity.TripSearchActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddCarActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddDriverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Jobs 7 to 12: send a shipment, search trips, add a trip, search shipments, become a driver, my cars. */
public class ShipmentAndTripJobsTest extends JobTestSupport {
    /**
     * City names typed into the forms; the same values are expected back in stored rows and in
     * notification texts.
     */
    private static final String RIYADH = "الرياض", JEDDAH = "جدة", DAMMAM = "الدمام";

    /**
     * Removes and returns the newest started intent, or null when nothing was started. Each call
     * consumes one intent, so a later check never sees an earlier screen.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * `setup()` drives the activity through create, start and resume and makes it visible, so its
     * views can be found at once. A null intent opens a screen directly.
     */
    private static <T extends Activity> T build(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Builds the screen the app started last (getNextStartedActivity gives the newest first), which must be c. */
    private static <T extends Activity> T follow(Class<T> c) {
        // If no screen was started, `i` is null and the next line fails the test with an
        // exception.
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return build(c, i);
    }

    /**
     * Runs the work queued on the main thread, so dialogs and field texts set from posted tasks
     * are in place before they are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Gives null when the field has no error, so `assertEquals` with null can check that a field
     * was accepted.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void waitForToast(String text) {
        // Polls through `waitFor` until the newest toast has this exact text. Submits answer
        // asynchronously, so reading the toast at once could see an older one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The newest row of a table. Size and get happen under the `backend` lock, so both calls see
     * the same table as long as writers take that lock too. An empty table gives index -1 and
     * throws.
     */
    private Map<String, String> last(String table) {
        synchronized (backend) {
            return backend.table(table).get(backend.table(table).size() - 1);
        }
    }

    private int count(String table) {
        return backend.table(table).size();
    }

    /**
     * Fills every shipment field except from and to, which each test sets or finds already filled.
     */
    private void fillShipment(Activity a) {
        set(a, R.id.editDescription, "أجهزة منزلية");
        set(a, R.id.editReceiveLocation, "حي النسيم");
        set(a, R.id.editReceiverPhoneNo, "501234567");
        set(a, R.id.editReceiverName, "فهد");
    }

    /**
     * Leaves from, to and date empty. Waits until the car spinner holds one car, because it is
     * filled after loading; the stored trip's carID 1 comes from that entry.
     */
    private void fillTrip(Activity a) {
        set(a, R.id.editTripDescription, "رحلة يومية");
        set(a, R.id.editTripPrice, "250");
        Spinner cars = a.findViewById(R.id.spinnerTripCar);
        waitFor(() -> cars.getCount() == 1);
    }

    /** A tap on the only result and its "request" button; answers the chooser of shipments/trips. */
    private static AlertDialog choose(Activity results, int listId, String infoField) {
        ListView list = results.findViewById(listId);
        // Besides the single row, waits for the results activity's private info array, read by
        // reflection, to be non-empty; the request step needs that array filled.
        waitFor(() -> list.getCount() == 1 && ((String[]) ReflectionHelpers.getField(results, infoField)).length > 0);
        list.performItemClick(null, 0, 0);
        Dialog detail = ShadowDialog.getLatestDialog();
        // The button with id `submitRateBtn` in the detail dialog is the request button. It opens
        // the chooser that is returned.
        detail.findViewById(R.id.submitRateBtn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog searchTrips() {
        // Customer 2 is the sender; shipments created in these tests are stored with customerID 2.
        loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        // The trip-search form is reached from the create-shipment screen, not built directly.
        click(build(CreateNewShipmentActivity.class, null), R.id.searchShipmentButton);
        TripSearchActivity search = follow(TripSearchActivity.class);
        set(search, R.id.fromEditText, RIYADH);
        set(search, R.id.toEditText, JEDDAH);
        click(search, R.id.searchButton);
        // A search from Riyadh to Jeddah must give exactly one trip, the one later requested as
        // tripID 1.
        return choose(follow(ShowTripSearchResultActivity.class), R.id.listviewTripSearch, "shipmentInfo");
    }

    private AlertDialog searchShipments() {
        loginAs("1", "966500000001", "خالد عبدالله الحربي", true, "2");
        // On the create-trip screen the search button leads straight to shipment results, with no
        // search form in between.
        click(build(CreateNewTripActivity.class, null), R.id.searchButton);
        return choose(follow(ShowShipmentSearchResultActivity.class), R.id.listviewShipmentSearch, "tripInfo");
    }

    @Test
    public void sendShipmentRefusingAMissingField() {
        loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        click(build(CreateNewShipmentActivity.class, null), R.id.createShipmentButton);
        // Intents come newest first, so this shows the instructions screen was started after
        // `AddShipmentActivity`. The click starts both, with the instructions on top.
        assertEquals(ShipmentInstructionsActicvity.class.getName(), next().getComponent().getClassName());
        AddShipmentActivity add = follow(AddShipmentActivity.class);
        set(add, R.id.editFrom, RIYADH);
        set(add, R.id.editTo, DAMMAM);
        fillShipment(add);
        set(add, R.id.editReceiverName, "");
        click(add, R.id.buttonSubmitShipment);
        // A blank receiver name sets an error on that field and also shows the "complete the data"
        // toast.
        assertEquals("أدخل اسم المستلم", error(add, R.id.editReceiverName));
        assertEquals("قم بإكمال البيانات", ShadowToast.getTextOfLatestToast());

        set(add, R.id.editReceiverName, "فهد");
        click(add, R.id.buttonSubmitShipment);
        waitForToast("تمت الإضافة بنجاح");
        Map<String, String> s = last("shipments");
        // The phone is typed as 501234567 and stored as 966501234567. The description is stored
        // with ",0,0" after it.
        assertEquals("2|" + RIYADH + "|" + DAMMAM + "|أجهزة منزلية,0,0|966501234567|فهد", s.get("customerID") + "|" + s.get("SFrom")
                + "|" + s.get("STo") + "|" + s.get("SDescription") + "|" + s.get("receiverPhoneNo") + "|" + s.get("receiverName"));
        // After a successful add, the app opens `MainActivity`.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void newShipmentFromTripSearchResultRequestsTheTrip() {
        // Entry 0 of the chooser starts a new shipment for the chosen trip.
        searchTrips().getListView().performItemClick(null, 0, 0);
        AddShipmentActivity add = follow(AddShipmentActivity.class);
        View screen = add.getWindow().getDecorView();
        // From and to come filled from the trip found, Riyadh to Jeddah.
        assertEquals(RIYADH + JEDDAH, text(screen, R.id.editFrom) + text(screen, R.id.editTo));
        fillShipment(add);
        click(add, R.id.buttonSubmitShipment);
        waitForToast("تم إرسال طلبك إلى صاحب الرحلة بنجاح");
        // Two rows: the shipment that was already there plus the one just added.
        assertEquals(2, count("shipments"));
        Map<String, String> r = last("requests");
        // The request links trip 1 to new shipment 2. Its customerID is 1, the trip's owner, not
        // sender 2; the notification below goes to that owner.
        assertEquals("1|2|1|TripActivity", r.get("tripID") + "|" + r.get("shipmentID") + "|" + r.get("customerID") + "|" + r.get("clickAction"));
        assertEquals("لديك طلب جديد على الرحلة من الرياض إلى جدة.", last("notifications").get("message"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void searchTripsAndRequestOneWithAnExistingShipment() {
        AlertDialog chooser = searchTrips();
        // Two entries: entry 0 (new shipment) and the existing shipment, which entry 1 picks. This
        // gives the 1|1|1 request below.
        assertEquals(2, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        waitForToast("تم إرسال طلبك إلى صاحب الرحلة بنجاح");
        Map<String, String> r = last("requests");
        assertEquals("1|1|1|TripActivity", r.get("tripID") + "|" + r.get("shipmentID") + "|" + r.get("customerID") + "|" + r.get("clickAction"));
    }

    @Test
    public void addTripWithDateAndTimePickers() {
        loginAs("1", "966500000001", "خالد عبدالله الحربي", true, "2");
        // As with shipments, the instructions screen is started after the add screen.
        click(build(CreateNewTripActivity.class, null), R.id.createButton);
        assertEquals(TripInstructionsActicvity.class.getName(), next().getComponent().getClassName());
        AddTripActivity add = follow(AddTripActivity.class);
        fillTrip(add);
        // First submit with from and date still empty: both fields must show errors.
        click(add, R.id.buttonSubmitTrip);
        assertEquals("حدد مكان الانطلاق", error(add, R.id.editTripFrom));
        assertEquals("حدد موعد الرحلة", error(add, R.id.editTripDate));

        set(add, R.id.editTripFrom, RIYADH);
        set(add, R.id.editTripTo, DAMMAM);
        click(add, R.id.editTripDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (2031, 1, 3) is 3 February 2031. It is shown as 2031-02-03.
        date.updateDate(2031, 1, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work from the date button before the newest dialog is read as the time
        // picker.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 9 and 5 are written zero-padded, giving "09:05" after the date.
        assertEquals("2031-02-03 09:05", text(add.getWindow().getDecorView(), R.id.editTripDate));
        click(add, R.id.buttonSubmitTrip);
        waitForToast("تمت الإضافة بنجاح");
        Map<String, String> t = last("trips");
        // The new trip gets ID 2 because one trip existed. Customer 1 is its owner, price 250 is
        // as typed, and car 1 is the spinner's only car.
        assertEquals("2|1|" + RIYADH + "|" + DAMMAM + "|رحلة يومية|2031-02-03 09:05|250|1", t.get("ID") + "|" + t.get("customerID") + "|"
                + t.get("TFrom") + "|" + t.get("TTo") + "|" + t.get("Description") + "|" + t.get("startDate") + "|" + t.get("Price") + "|" + t.get("carID"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void addTripGatesRefuseEachOnce() {
        // All rows reuse one session and one screen, and each row sets all three flags before its
        // click. `next()` consumes the screen each row starts, so the next row starts from none.
        SessionManager session = loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        CreateNewTripActivity screen = build(CreateNewTripActivity.class, null);
        String notDriver = "لا يمكنك إضافة رحلة قبل تسجيل معلوماتك كسائق";
        // enabled, car found, verified -> toast, screen opened (or none)
        Object[][] gates = {
                {"0", true, "2", "حسابك غير مفعل ، قم بمراجعة خدمة العملاء", null},
                {"1", false, "0", notDriver, AddDriverActivity.class},
                {"1", true, "0", notDriver, null},
                {"1", true, "1", "تتم الآن مراجعة بياناتك .. سيتم الرد عليك قريباً", null},
                {"1", true, "3", "عملية التحقق من بياناتك فاشلة ، قم بمراجعة خدمة العملاء لمزيد من المعلومات", AddDriverActivity.class}};
        // Example: {"1", false, "0"} gives the not-driver toast and opens `AddDriverActivity`.
        // {"1", true, "0"} gives the same toast and opens no screen. With "0" enabled, the other
        // two flags don't change the outcome.
        for (Object[] g : gates) {
            session.setUserEnable((String) g[0]);
            session.setCarFound((Boolean) g[1]);
            session.setIsVerified((String) g[2]);
            click(screen, R.id.createButton);
            assertEquals(g[3], ShadowToast.getTextOfLatestToast());
            Intent started = next();
            // Compares class names, or null on both sides when the row expects no screen and none
            // was started.
            assertEquals(g[4] == null ? null : ((Class<?>) g[4]).getName(), started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void newTripFromShipmentSearchResultRequestsTheShipment() {
        // Entry 0 starts a new trip for the found shipment, with from and to filled from it.
        searchShipments().getListView().performItemClick(null, 0, 0);
        AddTripActivity add = follow(AddTripActivity.class);
        View screen = add.getWindow().getDecorView();
        assertEquals(RIYADH + JEDDAH, text(screen, R.id.editTripFrom) + text(screen, R.id.editTripTo));
        fillTrip(add);
        set(add, R.id.editTripDate, "2031-02-03 09:05");
        click(add, R.id.buttonSubmitTrip);
        waitForToast("تم إرسال طلبك إلى صاحب الشحنة بنجاح");
        Map<String, String> r = last("requests");
        // New trip 2 requests shipment 1. customerID 2 is the shipment's owner, who gets the
        // notification.
        assertEquals("2|1|2|ShipmentActivity", r.get("tripID") + "|" + r.get("shipmentID") + "|" + r.get("customerID") + "|" + r.get("clickAction"));
        assertEquals("لديك طلب جديد على الشحنة من الرياض إلى جدة.", last("notifications").get("message"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void searchShipmentsAndRequestOneWithAnExistingTrip() {
        // the screen reads my city from the last known position, and keeps no location updates
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.71);
        here.setLongitude(46.67);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AlertDialog chooser = searchShipments();
        // No location listener may be left registered once the search screens are done.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(2, chooser.getListView().getCount());
        // Entry 1 is the existing trip 1, giving a request 1|1|2 to shipment owner 2.
        chooser.getListView().performItemClick(null, 1, 1);
        waitForToast("تم إرسال طلبك إلى صاحب الشحنة بنجاح");
        Map<String, String> r = last("requests");
        assertEquals("1|1|2|ShipmentActivity", r.get("tripID") + "|" + r.get("shipmentID") + "|" + r.get("customerID") + "|" + r.get("clickAction"));
    }

    @Test
    public void registerAsDriverRefusingATakenNationalId() {
        SessionManager session = loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        // For customer 2, the create-trip button opens the driver form.
        click(build(CreateNewTripActivity.class, null), R.id.createButton);
        AddDriverActivity add = follow(AddDriverActivity.class);
        // An empty submit must flag both the national ID and the plate.
        click(add, R.id.buttonSubmitDriver);
        assertEquals("أدخل رقم الهوية", error(add, R.id.editNationalID));
        assertEquals("أدخل رقم اللوحة", error(add, R.id.editPlateNumber));

        set(add, R.id.editNationalID, "1012345678");
        set(add, R.id.editCarName, "هايلكس");
        set(add, R.id.editCarModel, "2020");
        set(add, R.id.editPlateNumber, "د هـ و 5678");
        ((Spinner) add.findViewById(R.id.spinnerCarType)).setSelection(1);
        click(add, R.id.buttonSubmitDriver);
        // Waits until the submit button is enabled again, taken here as the server's reply to the
        // taken ID having been handled.
        waitFor(() -> add.findViewById(R.id.buttonSubmitDriver).isEnabled());
        assertEquals("رقم الهوية مسجل مسبقاً", error(add, R.id.editNationalID));
        // A refused ID adds no car; the table still holds only the one car it started with.
        assertEquals(1, count("cars"));

        set(add, R.id.editNationalID, "1098765432");
        click(add, R.id.buttonSubmitDriver);
        // A successful register finishes the screen. The session then says a car was found, with
        // verification "1" (under review).
        waitFor(add::isFinishing);
        assertEquals("تتم الآن مراجعة بياناتك .. سيتم الرد عليك قريباً", ShadowToast.getTextOfLatestToast());
        assertTrue(session.isCarFound());
        assertEquals("1", session.getIsVerified());
        // Row 1 of users is the second user, whose national ID and verification are checked.
        Map<String, String> user = backend.table("users").get(1), car = last("cars");
        assertEquals("1098765432|1", user.get("nationalID") + "|" + user.get("isVerified"));
        // Car type 1 comes from spinner position 1. A new car is stored unverified (0).
        assertEquals("2|هايلكس|2020|1|د هـ و 5678|0", car.get("customerID") + "|" + car.get("carName") + "|" + car.get("carModel") + "|"
                + car.get("carType") + "|" + car.get("plateNumber") + "|" + car.get("isVerified"));
    }

    @Test
    public void addCarRefusingATakenPlate() {
        loginAs("1", "966500000001", "خالد عبدالله الحربي", true, "2");
        AddCarActivity cars = build(AddCarActivity.class, null);
        ListView list = cars.findViewById(R.id.listViewMyCars);
        waitFor(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The car name is shown with its model after it, "إيسوزو 2018".
        assertEquals("إيسوزو 2018|دينا", text(row, R.id.textView_List_CarName) + "|" + text(row, R.id.textView_List_CarType));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView_List_Verified_Car).getVisibility());

        set(cars, R.id.editCarName, "فورد");
        set(cars, R.id.editCarModel, "2019");
        set(cars, R.id.editPlateNumber, "أ ب ج 1234");
        click(cars, R.id.buttonAddCar);
        waitFor(() -> cars.findViewById(R.id.buttonAddCar).isEnabled());
        // A taken plate gives an error on the plate field and adds no row.
        assertEquals("رقم اللوحة مسجل مسبقاً", error(cars, R.id.editPlateNumber));
        assertEquals(1, count("cars"));

        set(cars, R.id.editPlateNumber, "ر س ت 9876");
        click(cars, R.id.buttonAddCar);
        // The list grows to two once the second car is stored and reloaded.
        waitFor(() -> list.getCount() == 2);
        // the new car drawn into the verified car's recycled row
        row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("ر س ت 9876", text(row, R.id.textView_List_PlateNumber));
        // The recycled row must show the new-car label and hide the verified label that row 0 had
        // set visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView_List_New_Car).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textView_List_Verified_Car).getVisibility());
    }
}
