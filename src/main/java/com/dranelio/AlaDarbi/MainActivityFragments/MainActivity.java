/*
 * Serves as the home screen for a logged-in user. Anyone without a session is sent to the login
 * screen; otherwise it builds the toolbar, a navigation drawer, a two-page pager of shipments and
 * trips, and buttons that open the new-shipment and new-trip screens. The drawer list maps each
 * row position to an account screen, and its last row logs out. Once the views exist it creates
 * one Volley queue and posts a request whose reply rewrites the enable, verified and name values
 * held by SessionManager, so screens reading the session afterwards see the server's values.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.LoginAndRegister.LoginActivity;
import com.dranelio.AlaDarbi.NotificationListActivity;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.SlideMenu.AddCarActivity;
import com.dranelio.AlaDarbi.SlideMenu.AddDriverActivity;
import com.dranelio.AlaDarbi.SlideMenu.EditUserProfileActivity;
import com.dranelio.AlaDarbi.SlideMenu.UpdateUserPasswordActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Read at startup for the login check and the user id, and written both on logout and when the
     * status reply arrives.
     */
    private SessionManager session;
    /**
     * Created at the end of onCreate, so it stays null when the login redirect returns early.
     */
    private RequestQueue queue;
    /**
     * Kept as a field because the drawer item listener closes it before opening the chosen screen.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getApplicationContext());
        // Without a session the activity hands off to the login screen and finishes; the return
        // skips setContentView and every findViewById below, which would otherwise run against a
        // layout that was never set.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.app_name));
        // The title is shown in the custom toolbar TextView, so the action bar's own title is
        // switched off to avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; syncState below draws the
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        Button newShipmentButton = findViewById(R.id.buttonNewShipment);
        newShipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CreateNewShipmentActivity.class));
            }
        });

        Button newTripButton = findViewById(R.id.buttonNewTrip);
        newTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CreateNewTripActivity.class));
            }
        });

        // Slide menu, in the order of the cases below
        String[] slideMenuItems = {"الملف الشخصي", "تعديل كلمة المرور", "التسجيل كسائق", "سياراتي", "تسجيل الخروج"};
        ListView slideMenuListView = findViewById(R.id.listViewSlideMenu);
        slideMenuListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, slideMenuItems));
        slideMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first so it is not left open when the user comes back from
                // the chosen screen.
                drawerLayout.closeDrawers();
                switch (position) {
                    case 0:
                        startActivity(new Intent(MainActivity.this, EditUserProfileActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, UpdateUserPasswordActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(MainActivity.this, AddDriverActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this, AddCarActivity.class));
                        break;
                    case 4:
                        // null removes the keys, so the getters answer "empty" as before any login
                        session.setLogin(false, null, false, null, null, null, null);
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        // Finishing removes this screen from the back stack, so pressing back on
                        // the login screen does not return to a logged-out home.
                        finish();
                        break;
                }
            }
        });

        queue = Volley.newRequestQueue(this);
        // Sent only after the queue exists, because the request is added to it directly.
        getUserEnableAndVerified();
    }

    // The back office enables users and verifies drivers, so the session's flags are refreshed here
    private void getUserEnableAndVerified() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_USER_ENABLE_AND_VERIFIED,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Only a "true" status updates the session. The message field holds a
                            // JSON array encoded as a string, and only its first element is read:
                            // extra elements are ignored, and an empty array throws JSONException,
                            // which is printed and leaves the session unchanged.
                            if (JSONResponse.getString("status").equals("true")) {
                                JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                session.setUserEnable(jsonObject.getString("isEnable"));
                                session.setIsVerified(jsonObject.getString("isVerified"));
                                session.setUserName(jsonObject.getString("fullName"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network and server errors are ignored, so the session keeps its earlier
                    // values.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<>();
                // The server is given the user id stored in the session at login.
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the notifications item is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_notifications) {
            startActivity(new Intent(MainActivity.this, NotificationListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when a page's fragment is not already held
            // by the fragment manager. Position 0 gives the shipments list and any other position
            // gives the trips list, which, with getCount returning 2, means position 1.
            if (position == 0)
                return new MyShipmentsFragment();
            return new MyTripsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as getItem: 0 is shipments and anything else is trips.
            return position == 0 ? "شحناتي" : "رحلاتي";
        }
    }
}
