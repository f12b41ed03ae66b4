/*
 * Plays out a deal between a trip and a shipment end to end: the other user's requests go straight
 * to the backend over HTTP with post, while the signed-in user's side is driven through
 * Robolectric activities and dialogs. The tests walk a process through the statuses the server
 * stores: 0 on acceptance, 1 when the start alarm fires, 2 on confirmed delivery, 3 once rated and
 * 5 when the driver cancels. Screens are reached either from a list tap, whose started intent
 * follow turns into a set-up activity, or built directly with the extras a notification would
 * carry. Server tables are read and changed under the backend's monitor, which also lets one test
 * hold the server's answers until the screens are gone.
 */
package com.dranelio.AlaDarbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranelio.AlaDarbi.AlarmManager.AlarmReceiver;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.ShipmentActivityFragments.ShipmentActivity;
import com.dranelio.AlaDarbi.TripActivityFragments.TripActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** Jobs 13, 14, 16, 17: a trip's and a shipment's screens, a process, the trip start alarm (seed: driver 1, trip 1, customer 2, shipment 1). */
public class ProcessJobsTest extends JobTestSupport {
    /**
     * Display names saved into the session for the seeded driver (user 1) and customer (user 2).
     */
    private static final String DRIVER = "خالد عبدالله الحربي", CUSTOMER = "سارة محمد العتيبي";

    /** A call another user's device makes, straight to the backend stand-in. */
    private static String post(String path, String... kv) throws Exception {
        // Builds a form body from alternating keys and values; only values are URL-encoded, so
        // ("tripID", "1") gives tripID=1 and keys must already be plain.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Same port JobTestSupport starts the server on; turning on output makes HttpURLConnection
        // send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5003/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
        // The \A delimiter makes the whole answer one token; an error status throws from
        // getInputStream and an empty answer throws from next().
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) { return s.next(); }
    }

    private Map<String, String> row(String table, String id) {
        synchronized (backend) {
            for (Map<String, String> r : backend.table(table)) if (r.get("ID").equals(id)) return r;
        }
        return null;
    }

    /**
     * The newest notification is the last row appended; an empty table makes get(-1) throw.
     */
    private Map<String, String> lastNotification() {
        synchronized (backend) {
            return backend.table("notifications").get(backend.table("notifications").size() - 1);
        }
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    private static void waitForCount(ListView l, int n) {
        waitFor(() -> l.getAdapter().getCount() == n);
    }

    /** Taps a row as the user does; the row view comes from the list's own adapter. */
    private static void tap(ListView l, int pos) {
        // The adapter's real row view is passed instead of null, so a click handler that looks
        // inside the tapped row finds its children; idling then runs what the click posted, such
        // as a dialog.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses OK on the most recent alert and runs what that posts; throws if no alert was
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the activity the given one started. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Pops the next started intent, checks its target and builds that activity with it, so the
        // new screen gets exactly the extras the caller set.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String shownDetails(Activity a) {
        TextView t = a.findViewById(R.id.textViewDetails);
        // Waits for the view to show before reading it, since its text comes from an answer that
        // arrives later.
        waitFor(() -> t.getVisibility() == View.VISIBLE);
        return t.getText().toString();
    }

    private String addProcess() throws Exception {
        // Accepts trip 1 for shipment 1 on the server as another device would, notifying customer
        // 2.
        post("addProcess", "tripID", "1", "shipmentID", "1", "customerID", "2", "clickAction", "ShipmentActivityAccepted", "NMsg", "تمت الموافقة");
        // Reads the first process row, so the ID returned is the new one only when the table was
        // empty before.
        synchronized (backend) { return backend.table("processes").get(0).get("ID"); }
    }

    @Test
    public void tripOwnerAcceptsOneRequestAndDeclinesAnother() throws Exception {
        // A second shipment for customer 2 whose description begins with the word later used to
        // filter the requests.
        post("addShipment", "customerID", "2", "SFrom", "الرياض", "STo", "جدة", "passengerNo", "0", "SDescription", "أثاث,0,0",
                "receiveLocation", "حي النسيم", "receiverPhoneNo", "966500000004", "receiverName", "علي");
        // Both shipments request trip 1 and the notifications go to user 1, so the driver sees two
        // requests.
        for (String sid : new String[]{"1", "2"})
            post("requestDriver", "customerID", "1", "shipmentID", sid, "tripID", "1", "NMsg", "طلب", "clickAction", "TripActivity");
        loginAs("1", "966500000001", DRIVER, true, "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView trips = list(main, R.id.listviewTrip);
        waitForCount(trips, 1);
        tap(trips, 0);
        // Opened from the list with no index extra, the trip screen starts on its first page.
        TripActivity trip = follow(main, TripActivity.class);
        assertEquals(0, ((ViewPager) trip.findViewById(R.id.viewPager)).getCurrentItem());
        String details = shownDetails(trip);
        assertTrue(details, details.contains("الرياض") && details.contains("جدة") && details.contains("300 ريال"));

        ListView requests = list(trip, R.id.listviewRequest), accepted = list(trip, R.id.listviewTripAccepted);
        waitForCount(requests, 2);
        waitFor(() -> trip.findViewById(R.id.textViewTripAccepted).getVisibility() == View.VISIBLE);
        // Row 0 is shipment 1's request; its accept icon asks for confirmation, and on OK the
        // request moves to the accepted list.
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.imageView_Trip_List_accept).performClick();
        confirm();
        waitForCount(accepted, 1);
        // One second of looper time lets the accepted request's row finish leaving the requests
        // list before its count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, requests.getAdapter().getCount());
        Map<String, String> process;
        synchronized (backend) { process = backend.table("processes").get(0); }
        assertEquals("1", process.get("shipmentID"));
        // The new process starts at status 0 and shipment 1 gets statusNo 1; customer 2 is told
        // through a notification whose message contains the driver's name.
        assertEquals("0", process.get("status"));
        assertEquals("1", row("shipments", "1").get("statusNo"));
        Map<String, String> n = lastNotification();
        assertEquals("2", n.get("customerID"));
        assertEquals("ShipmentActivityAccepted", n.get("clickAction"));
        assertTrue(n.get("message"), n.get("message").contains("خالد عبدالله"));
        // the start alarm at the trip's start time, for this process
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) trip.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expected trigger is the seeded trip's start parsed with the same pattern in the
        // default time zone; the alarm's pending intent must target AlarmReceiver with this
        // process's ID.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-15 08:30").getTime(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(process.get("ID"), fired.getStringExtra("processId"));

        // decline the other one, found through the list's filter: it leaves the list and is not offered again
        filter(requests, "أثاث", 1);
        // After the filter only shipment 2's request remains at row 0, so it is the one declined.
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.imageView_Trip_List_cancel).performClick();
        confirm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, requests.getAdapter().getCount());
        // The decline shows on the server as notification 2 turning read.
        waitFor(() -> row("notifications", "2").get("isRead").equals("1"));
        // An empty request list comes back as the quoted string "[]", so neither the accepted nor
        // the declined request is offered for trip 1 any more.
        assertTrue(post("getMyTripRequest", "tripID", "1").contains("\"[]\""));
    }

    @Test
    public void shipmentOwnerAcceptsAnOfferedTrip() throws Exception {
        // Here the trip is offered to the shipment's owner: customer 2 gets the notification, with
        // the shipment screen as its action.
        post("requestDriver", "customerID", "2", "shipmentID", "1", "tripID", "1", "NMsg", "عرض", "clickAction", "ShipmentActivity");
        loginAs("2", "966500000002", CUSTOMER, false, "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView shipments = list(main, R.id.listviewShipment);
        waitForCount(shipments, 1);
        tap(shipments, 0);
        ShipmentActivity shipment = follow(main, ShipmentActivity.class);
        String details = shownDetails(shipment);
        // Details must hold a description text and the receiver name from the seeded shipment.
        assertTrue(details, details.contains("كتب وملابس - أوراق رسمية") && details.contains("أحمد علي"));

        ListView offers = list(shipment, R.id.listviewRequest), accepted = list(shipment, R.id.listviewShipmentAccepted);
        waitForCount(offers, 1);
        waitFor(() -> shipment.findViewById(R.id.textViewShipmentAccepted).getVisibility() == View.VISIBLE);
        // On the shipment screen tapping the offered trip's row itself opens the confirmation,
        // unlike the trip screen's accept icon.
        tap(offers, 0);
        confirm();
        waitForCount(accepted, 1);
        assertEquals(0, offers.getAdapter().getCount());
        // The accepted row is a Trip whose ProcessId field equals the process ID in the driver's
        // notification.
        assertEquals("1", ((Trip) accepted.getAdapter().getItem(0)).getTripId());
        Map<String, String> n = lastNotification();
        assertEquals("1", n.get("customerID"));
        assertEquals("TripActivityAccepted", n.get("clickAction"));
        assertEquals(n.get("processID"), ((Trip) accepted.getAdapter().getItem(0)).ProcessId);
        // Accepting from this side marks trip 1 as taken with statusNo 1.
        assertEquals("1", row("trips", "1").get("statusNo"));
    }

    @Test
    public void tripScreenFromANotificationWithOnlyTheId() throws Exception {
        // Only the server notification exists, so the trip screen has nothing but the ID from
        // which to load the trip.
        post("requestDriver", "customerID", "1", "shipmentID", "1", "tripID", "1", "NMsg", "لديك طلب جديد", "clickAction", "TripActivity");
        loginAs("1", "966500000001", DRIVER, true, "2");
        NotificationListActivity notifications = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView l = list(notifications, R.id.listviewNotification);
        waitForCount(l, 1);
        tap(l, 0);
        TripActivity trip = follow(notifications, TripActivity.class);
        // A plain request notification carries index 1, so the trip screen opens on its second
        // page; the start date in the details is fetched by ID.
        assertEquals(1, ((ViewPager) trip.findViewById(R.id.viewPager)).getCurrentItem());
        String details = shownDetails(trip);
        assertTrue(details, details.contains("الرياض") && details.contains("2030-01-15 08:30") && details.contains("300 ريال"));
        waitForCount(list(trip, R.id.listviewRequest), 1);
    }

    @Test
    public void processConfirmedDeliveredWithItsFeeThenRated() throws Exception {
        // An accepted process at status 0 for trip 1 and shipment 1.
        String pid = addProcess();
        loginAs("1", "966500000001", DRIVER, true, "2");
        // Index 2 opens the trip screen on its accepted page, as an accepted notification does.
        TripActivity trip = Robolectric.buildActivity(TripActivity.class,
                new Intent().putExtra("ID", "1").putExtra("index", 2)).setup().get();
        ListView accepted = list(trip, R.id.listviewTripAccepted);
        waitForCount(accepted, 1);
        tap(accepted, 0);
        ShowSingleProcessActivity process = follow(trip, ShowSingleProcessActivity.class);
        Button deliver = process.findViewById(R.id.buttonConfirmDelivery);
        waitFor(() -> deliver.getVisibility() == View.VISIBLE);
        deliver.performClick();
        confirm();
        // trip price 300 plus 50 for formal papers; fee 15% below 500
        waitFor(() -> row("processes", pid).get("status").equals("2"));
        waitFor(() -> deliver.getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("350.0 ,عمولة التطبيق: 52.5"));
        assertEquals("52.5", row("processes", pid).get("fees"));

        // Saving the customer's session replaces the driver's, so the next screen acts as the
        // customer of a delivered process.
        loginAs("2", "966500000002", CUSTOMER, false, "0");
        Robolectric.buildActivity(ShowSingleProcessActivity.class, new Intent().putExtra("ProcessId", pid)).setup();
        // The rating dialog opens by itself once the delivered process is loaded, so the test
        // waits for any dialog to be showing instead of clicking.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingsBar)).setRating(4);
        rating.findViewById(R.id.submitRateBtn).performClick();
        // Submitting 4 stars adds a rate row and moves the process to status 3.
        waitFor(() -> row("processes", pid).get("status").equals("3"));
        synchronized (backend) { assertEquals("4", backend.table("rates").get(0).get("star")); }
    }

    @Test
    public void deliveryPriceForPassengersAndForAPlainDescription() throws Exception {
        // "text,papers,passengers": each passenger pays the trip's price; any other description is all text
        String[][] cases = {{"0,0,2", "600.0 ,عمولة التطبيق: 50.0"}, {"أثاث منزلي", "300.0 ,عمولة التطبيق: 45.0"}};
        loginAs("1", "966500000001", DRIVER, true, "2");
        for (String[] c : cases) {
            // Each round sets the description and resets the shipment and the trip to statusNo 0,
            // so a new process can be added for them again.
            synchronized (backend) {
                row("shipments", "1").put("SDescription", c[0]);
                row("shipments", "1").put("statusNo", "0");
                row("trips", "1").put("statusNo", "0");
            }
            post("addProcess", "tripID", "1", "shipmentID", "1", "customerID", "2", "clickAction", "ShipmentActivityAccepted", "NMsg", "تمت الموافقة");
            String pid;
            // The new process is the last row, since earlier rounds left theirs in the table.
            synchronized (backend) { pid = backend.table("processes").get(backend.table("processes").size() - 1).get("ID"); }
            ShowSingleProcessActivity process = Robolectric.buildActivity(ShowSingleProcessActivity.class,
                    new Intent().putExtra("ProcessId", pid)).setup().get();
            Button deliver = process.findViewById(R.id.buttonConfirmDelivery);
            waitFor(() -> deliver.getVisibility() == View.VISIBLE);
            deliver.performClick();
            confirm();
            waitFor(() -> deliver.getVisibility() == View.GONE);
            // Worked cases: "0,0,2" means two passengers at 300 each, 600 in all, with a fee of
            // 50.0; a description without that form counts as text only, 300 and a fee of 45.0,
            // 15% of 300.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(c[1]));
        }
    }

    @Test
    public void acceptedTabsTakeAFailedAnswerAfterTheScreenClosed() {
        loginAs("1", "966500000001", DRIVER, true, "2");
        synchronized (backend) { // the answers come once the user has left, and listing the processes fails
            // Each screen opened on its accepted page sends its request and is destroyed at once,
            // while the held monitor keeps the server from answering.
            Robolectric.buildActivity(TripActivity.class, new Intent().putExtra("ID", "1").putExtra("index", 2)).setup().pause().stop().destroy();
            Robolectric.buildActivity(ShipmentActivity.class, new Intent().putExtra("ID", "1").putExtra("index", 2)).setup().pause().stop().destroy();
            // The empty row is added while the requests wait, so both are answered from the
            // changed table.
            backend.table("processes").add(new HashMap<>());
        }
        // Each closed screen still shows one toast, two in all, the latest being the
        // connection-error text.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("لا يوجد اتصال بالإنترنت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driverCancelsAProcess() throws Exception {
        String pid = addProcess();
        loginAs("1", "966500000001", DRIVER, true, "2");
        ShowSingleProcessActivity process = Robolectric.buildActivity(ShowSingleProcessActivity.class,
                new Intent().putExtra("ProcessId", pid)).setup().get();
        Button cancel = process.findViewById(R.id.buttonCancelProcess);
        waitFor(() -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        confirm();
        // The process screen finishes itself after a successful cancel, so waiting on isFinishing
        // waits for the server's answer.
        waitFor(process::isFinishing);
        assertEquals("تم إلغاء العملية بنجاح", ShadowToast.getTextOfLatestToast());
        // Cancelling sets the process to status 5, frees shipment 1 back to statusNo 0 and
        // notifies customer 2.
        assertEquals("5", row("processes", pid).get("status"));
        assertEquals("0", row("shipments", "1").get("statusNo"));
        assertEquals("2", lastNotification().get("customerID"));
    }

    @Test
    public void alarmStartsTheProcess() throws Exception {
        String pid = addProcess();
        Context app = RuntimeEnvironment.getApplication();
        // the broadcast the alarm set on acceptance sends (TripRequestListAdapterClass.makeAlarm)
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("processId", pid));
        // The broadcast goes straight to AlarmReceiver with the process ID, as the alarm's pending
        // intent would; the receiver moves the process to status 1 and the server adds a
        // notification whose action opens the process screen.
        waitFor(() -> row("processes", pid).get("status").equals("1"));
        assertEquals("ProcessActivity", lastNotification().get("clickAction"));
        // The first posted system notification's content intent opens the single process screen
        // with the same process ID.
        android.app.Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShowSingleProcessActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pid, open.getStringExtra("ProcessId"));
    }
}
