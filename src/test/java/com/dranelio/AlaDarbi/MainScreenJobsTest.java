/*
 * Drives the main screen, its two personal lists and the notification list through Robolectric
 * against the backend server that JobTestSupport starts for each test, checking both what the
 * screens show and what lands in the server's tables. Each test first edits the seeded tables
 * under the backend's monitor, saves a session with loginAs, then builds the activity and polls
 * with waitFor until the Volley answers have filled the lists. Cancelling goes through
 * confirmFromLongPressMenu and cancelFromLongPressMenu, which hand a context-menu pick to the
 * activity and tell a refusal (a toast and no dialog) from a confirmed cancel. assertStarted pops
 * started intents in the order the clicks made them, so every click is checked before the next
 * one.
 */
package com.dranelio.AlaDarbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranelio.AlaDarbi.LoginAndRegister.LoginActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.CreateNewShipmentActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.CreateNewTripActivity;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.ShipmentActivityFragments.ShipmentActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddCarActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddDriverActivity;
import com.dranelio.AlaDarbi.SlideMenu.EditUserProfileActivity;
import com.dranelio.AlaDarbi.SlideMenu.UpdateUserPasswordActivity;
import com.dranelio.AlaDarbi.TripActivityFragments.TripActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Jobs 5 (main screen), 6 (my shipments / my trips) and 15 (notifications), through the backend stand-in. */
public class MainScreenJobsTest extends JobTestSupport {

    @Test
    public void mainScreenShowsBothListsOpensEachScreenAndTakesTheFlagsFromTheServer() {
        // A copy of the first seeded shipment, but owned by user 1, so this user's shipment list
        // holds exactly one row next to the one seeded trip.
        addRow("shipments", "ID", "2", "customerID", "1");
        // Tables are edited under the backend's monitor, which the server also waits on before
        // answering (the cancel test relies on that). The user is disabled only on the server, so
        // the session can learn the "0" only from a refresh.
        synchronized (backend) { backend.table("users").get(0).put("isEnable", "0"); }
        // The saved name and verification flag differ from the server's row, so the checks below
        // pass only once the main screen has fetched the user and written the server's values over
        // them.
        SessionManager session = loginAs("1", "966500000001", "اسم قديم", true, "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Volley answers arrive on the main looper, so waitFor idles it until the server's
        // verification flag "2" replaces the saved "1"; the enable flag and the name are checked
        // only after that.
        waitFor(() -> session.getIsVerified().equals("2"));
        assertEquals("0", session.getUserEnable());
        assertEquals("خالد عبدالله الحربي", session.getUserName());
        assertEquals(main.getString(R.string.app_name), text(main.findViewById(R.id.toolbar), R.id.toolbar_title));

        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals("شحناتي", pager.getAdapter().getPageTitle(0));
        assertEquals("رحلاتي", pager.getAdapter().getPageTitle(1));
        ListView shipments = main.findViewById(R.id.listviewShipment), trips = main.findViewById(R.id.listviewTrip);
        // Both lists fill from separate answers: the added shipment and the seeded trip, one row
        // each.
        waitFor(() -> shipments.getCount() == 1 && trips.getCount() == 1);
        // A fresh row view is built from the adapter instead of reading the list's children, so
        // the check does not depend on layout having run; the stored price 300 is drawn with a
        // currency word after it.
        View tripRow = trips.getAdapter().getView(0, null, trips);
        assertEquals("الرياض", text(tripRow, R.id.textView_TripList_From));
        assertEquals("جدة", text(tripRow, R.id.textView_TripList_To));
        assertEquals("300 ريال", text(tripRow, R.id.textView_TripList_Price));
        assertEquals("الرياض", text(shipments.getAdapter().getView(0, null, shipments), R.id.textView_List_From));

        // Each button and the menu item start one screen, and assertStarted pops that intent
        // before the next click queues another.
        main.findViewById(R.id.buttonNewShipment).performClick();
        assertStarted(main, CreateNewShipmentActivity.class);
        main.findViewById(R.id.buttonNewTrip).performClick();
        assertStarted(main, CreateNewTripActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        assertStarted(main, NotificationListActivity.class);

        ListView slideMenu = main.findViewById(R.id.listViewSlideMenu);
        Class<?>[] screens = {EditUserProfileActivity.class, UpdateUserPasswordActivity.class,
                AddDriverActivity.class, AddCarActivity.class};
        // The first four slide menu positions open the profile, password, driver and car screens
        // in that order; the id passed equals the position.
        for (int i = 0; i < screens.length; i++) {
            slideMenu.performItemClick(null, i, i);
            assertStarted(main, screens[i]);
        }
        // Position 4 clears the saved session, starts the login screen and finishes the main
        // screen, which the three checks after it prove.
        slideMenu.performItemClick(null, 4, 4); // log out
        assertFalse(session.isLoggedIn());
        assertStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        // without a session the main screen sends the user to log in
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The logout above cleared the session, so this second main screen sends the user to log
        // in at once and finishes itself.
        assertStarted(again, LoginActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void myShipmentsListOpensAndCancelsOneButRefusesALinkedOne() {
        // Copies shipment 1 (customer 2) with another origin, statusNo 1 and a description whose
        // first comma-separated part is the filter text; statusNo 1 makes this the row whose
        // cancel is refused.
        addRow("shipments", "ID", "2", "SFrom", "مكة", "statusNo", "1", "SDescription", "أثاث,0,0");
        loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listviewShipment);
        // The seeded shipment comes first and the added one second; the positions used below rely
        // on that order.
        waitFor(() -> list.getCount() == 2);

        // the list's filter by description: the matching row is drawn whole
        filter(list, "أثاث", 1);
        assertEquals("مكة", text(list.getAdapter().getView(0, null, list), R.id.textView_List_From));
        assertFalse(text(list.getAdapter().getView(0, null, list), R.id.textView_List_Date).isEmpty());
        // An empty filter brings both rows back before positions 0 and 1 are used again.
        filter(list, "", 2);

        // Tapping row 0 starts ShipmentActivity with the seeded shipment's ID, origin and receiver
        // name as string extras.
        list.performItemClick(null, 0, 0);
        Intent opened = assertStarted(main, ShipmentActivity.class);
        assertEquals("1", opened.getStringExtra("ID"));
        assertEquals("الرياض", opened.getStringExtra("SFrom"));
        assertEquals("أحمد علي", opened.getStringExtra("receiverName"));

        // Row 1 has statusNo 1, so no confirm dialog appears and only the refusal toast shows; row
        // 0 is then confirmed, sent to the server and removed, which leaves the added shipment
        // first.
        cancelFromLongPressMenu(main, list, R.id.delete_shipment, 1, "لا يمكنك حذف الشحنة لارتباطها برحلة أخرى");
        cancelFromLongPressMenu(main, list, R.id.delete_shipment, 0, "تم إلغاء الإعلان بنجاح");
        assertEquals("مكة", ((Shipment) list.getAdapter().getItem(0)).getFrom());
        // On the server the cancelled shipment's statusNo becomes 3 while the refused one keeps 1.
        assertEquals("3", row("shipments", "1").get("statusNo"));
        assertEquals("1", row("shipments", "2").get("statusNo"));
    }

    @Test
    public void myTripsListOpensAndCancelsOneButRefusesALinkedOne() {
        // Trip 2 with statusNo 1 is the linked one; trips 3 to 16 are copies of trip 1, giving 16
        // rows so the list can be scrolled away from its top.
        addRow("trips", "ID", "2", "TFrom", "الدمام", "statusNo", "1");
        for (int id = 3; id <= 16; id++) addRow("trips", "ID", String.valueOf(id), "TFrom", "تبوك");
        loginAs("1", "966500000001", "خالد عبدالله الحربي", true, "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listviewTrip);
        waitFor(() -> list.getCount() == 16);

        // a trip cancelled while its row is scrolled out of view
        list.setSelection(15);
        // Idling runs the scroll to the last row, so confirmFromLongPressMenu then hands a child
        // view that is not row 2's own, yet the trip cancelled must be trip 3, the one at menu
        // position 2.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is trip 3; the success toast, its statusNo 3 and the count dropping from 16
        // to 15 show it was this trip.
        cancelFromLongPressMenu(main, list, R.id.delete_trip, 2, "تم إلغاء الإعلان بنجاح");
        assertEquals("3", row("trips", "3").get("statusNo"));
        // Scrolls back and lets the layout run so the tap and the later picks work on rows at the
        // top.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        list.performItemClick(null, 0, 0);
        Intent opened = assertStarted(main, TripActivity.class);
        assertEquals("1", opened.getStringExtra("ID"));
        // Price and start date go as string extras, the price without the currency word the row
        // shows.
        assertEquals("300", opened.getStringExtra("Price"));
        assertEquals("2030-01-15 08:30", opened.getStringExtra("startDate"));

        // As with shipments, linked trip 2 at position 1 is refused without a dialog, then trip 1
        // at position 0 is cancelled: 15 rows become 14 and trip 2 moves to the top.
        cancelFromLongPressMenu(main, list, R.id.delete_trip, 1, "لا يمكنك حذف الرحلة لارتباطها بشحنة أخرى");
        cancelFromLongPressMenu(main, list, R.id.delete_trip, 0, "تم إلغاء الإعلان بنجاح");
        assertEquals("الدمام", ((Trip) list.getAdapter().getItem(0)).getFrom());
        assertEquals(14, list.getCount());
        assertEquals("3", row("trips", "1").get("statusNo"));
        assertEquals("1", row("trips", "2").get("statusNo"));
    }

    @Test
    public void cancelAnswersArrivingAfterTheMainScreenClosed() {
        // Gives user 1 one shipment and one trip, each cancellable at position 0.
        addRow("shipments", "ID", "2", "customerID", "1");
        loginAs("1", "966500000001", "خالد عبدالله الحربي", true, "2");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ListView shipments = screen.get().findViewById(R.id.listviewShipment), trips = screen.get().findViewById(R.id.listviewTrip);
        waitFor(() -> shipments.getCount() == 1 && trips.getCount() == 1);
        synchronized (backend) { // the server answers only once the user has left
            // While the monitor is held the server cannot answer, so both confirmed cancels stay
            // pending; idling sends them, and the activity is destroyed before either answer comes
            // back.
            confirmFromLongPressMenu(screen.get(), shipments, R.id.delete_shipment, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            confirmFromLongPressMenu(screen.get(), trips, R.id.delete_trip, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        // Once the lock is released the server applies both cancels, and the answers reach an
        // activity already destroyed, which must still end in the success toast.
        waitFor(() -> row("shipments", "2").get("statusNo").equals("3") && row("trips", "1").get("statusNo").equals("3"));
        waitFor(() -> "تم إلغاء الإعلان بنجاح".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNotificationOpensTheScreenItsClickActionNames() {
        // clickAction -> screen, index extra, the extra's key and value
        Object[][] cases = {
                {"ProcessActivity", ShowSingleProcessActivity.class, -1, "ProcessId", "7"},
                {"TripActivity", TripActivity.class, 1, "ID", "3"},
                {"TripActivityAccepted", TripActivity.class, 2, "ID", "3"},
                {"ShipmentActivity", ShipmentActivity.class, 1, "ID", "4"},
                {"ShipmentActivityAccepted", ShipmentActivity.class, 2, "ID", "4"}};
        // Five notifications for customer 2, one per click action, all pointing at trip 3,
        // shipment 4 and process 7, each with a message built from its action so a row can be
        // matched to its case.
        synchronized (backend) {
            for (Object[] c : cases) {
                Map<String, String> n = new LinkedHashMap<>();
                // Each ID is the table's size plus one at that moment, so the five rows get
                // consecutive IDs after the rows already there.
                n.put("ID", String.valueOf(backend.table("notifications").size() + 1));
                String[] kv = {"customerID", "2", "message", "إشعار " + c[0], "clickAction", (String) c[0],
                        "tripID", "3", "shipmentID", "4", "processID", "7", "isRead", "0", "creationDate", "2025-01-03 12:00"};
                for (int i = 0; i < kv.length; i += 2) n.put(kv[i], kv[i + 1]);
                backend.table("notifications").add(n);
            }
        }
        loginAs("2", "966500000002", "سارة محمد العتيبي", false, "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        // The intent the menu click started is used to build the notification screen, so it gets
        // whatever extras the main screen put in.
        NotificationListActivity screen = Robolectric.buildActivity(NotificationListActivity.class,
                assertStarted(main, NotificationListActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listviewNotification);
        waitFor(() -> list.getCount() == cases.length);

        // The list may order rows differently from insertion, so each row's own click action picks
        // the case to check; the actions are distinct, so exactly one case matches per row.
        for (int p = 0; p < cases.length; p++) {
            Notification item = (Notification) list.getAdapter().getItem(p);
            View rowView = list.getAdapter().getView(p, null, list);
            assertEquals("إشعار " + item.getClickAction(), text(rowView, R.id.textView_Notification_Message));
            assertFalse(text(rowView, R.id.textView_Notification_Time).isEmpty());
            // Each tap starts one screen, and the matching case pops that intent before the next
            // row is tapped.
            list.performItemClick(null, p, p);
            for (Object[] c : cases) {
                if (!c[0].equals(item.getClickAction())) continue;
                Intent opened = assertStarted(screen, (Class<?>) c[1]);
                // The process case expects -1, the default getIntExtra returns when no index is
                // set; trip and shipment screens get 1 for a plain action and 2 for an accepted
                // one.
                assertEquals(c[2], opened.getIntExtra("index", -1));
                assertEquals(c[4], opened.getStringExtra((String) c[3]));
            }
        }
    }

    /** Picks an item of the list's long-press menu for a row, as the window hands it to the activity. */
    private static AlertDialog confirmFromLongPressMenu(Activity activity, ListView list, int itemId, int position) {
        // The position doubles as the id, and the target view is the child at that index among the
        // rows laid out, which is not the row's own view once the list has scrolled.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
        // Clearing the latest dialog first lets a null result mean the pick showed no dialog at
        // all.
        ShadowAlertDialog.reset();
        // The context-menu feature id routes the pick to the activity's context item handling as
        // the window would; the anonymous subclass supplies the row info that handling reads.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Handles both outcomes: a refusal is recognised by the missing dialog and only checks the
     * toast; a confirmed cancel waits for the server's toast and for the row to leave, so 16 rows
     * before must be 15 after.
     */
    private static void cancelFromLongPressMenu(Activity activity, ListView list, int itemId, int position, String toast) {
        int before = list.getCount();
        AlertDialog confirm = confirmFromLongPressMenu(activity, list, itemId, position);
        if (confirm == null) { // refused without asking
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            return;
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // idleFor moves the paused main looper's clock on by 300 ms so work posted with a delay
        // runs; idle() alone runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the row fades out, then goes
        assertEquals(before - 1, list.getCount());
    }

    private static Intent assertStarted(Activity from, Class<?> screen) {
        // Takes the oldest started intent not yet checked; if nothing was started the null intent
        // fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A copy of the table's first seeded row with some fields changed. */
    private void addRow(String table, String... kv) {
        // Copying the first row keeps every field filled, so only the listed ones differ; kv
        // alternates keys and values, and an odd count throws on the last key.
        synchronized (backend) {
            List<Map<String, String>> rows = backend.table(table);
            Map<String, String> r = new LinkedHashMap<>(rows.get(0));
            for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
            rows.add(r);
        }
    }

    /**
     * Linear scan on the ID field; null when no row matches, which makes a caller's get throw.
     */
    private Map<String, String> row(String table, String id) {
        synchronized (backend) {
            for (Map<String, String> r : backend.table(table)) if (r.get("ID").equals(id)) return r;
        }
        return null;
    }
}
