/*
 * Takes the device's last known position once, at construction, and reverse-geocodes it into one
 * address whose country, region and city the getters return. Without location permission, or
 * without a last known fix, nothing is looked up and every getter returns an empty string. Callers
 * can read isPermisionGranted to tell the permission case apart. Building an instance also sets
 * the process-wide default locale to Arabic, which affects later default-locale formatting and
 * case changes anywhere in the app.
 */
package com.dranelio.AlaDarbi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Location {
    /**
     * Both coordinates stay 0.0 unless a last known fix was found.
     */
    double longitude;
    double latitude;
    private Geocoder geocoder;
    /**
     * Starts empty, so the getters return "" when geocoding never ran. The geocoder's result,
     * asked for at most one address, replaces it.
     */
    private List list = new ArrayList();
    private Address address;
    private String languageToLoad = "ar"; // your language
    /**
     * Starts true and turns false only when fine and coarse location are both denied.
     */
    boolean isPermisionGranted = true;

    public Location(Context context){
        try {
            // The denied branch needs both permissions missing; holding either one lets the lookup
            // go ahead.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isPermisionGranted = false;
            }else {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // with the coarse permission alone only the network provider may be used
                String provider = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                // Returns the cached fix without waiting. A null skips the rest, leaving the
                // coordinates at zero and the address list empty.
                android.location.Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();

                    // locationListener is already set here because field initializers run before
                    // the constructor body.
                    lm.requestLocationUpdates(
                            provider,
                            2000, // 2 sec
                            10, locationListener);
                    // the city is looked up once, below; no later update is read
                    lm.removeUpdates(locationListener);

                    Locale mLocale = new Locale(languageToLoad);

                    Locale.setDefault(mLocale);
                    // The geocoder takes the Arabic default just set, so place names come back in
                    // Arabic where the service has them.
                    geocoder = new Geocoder(context, Locale.getDefault());
                    list = geocoder.getFromLocation(
                            latitude, longitude, 1);

                    if (!list.isEmpty()){
                        address = (Address)list.get(0);

                    }
                }

            }
        }catch (IOException e){
            // A failed geocoder lookup ends up here. The coordinates are kept but the list stays
            // empty, so the getters still return "".
            e.printStackTrace();
            Log.e("i", "Error " + e.getMessage());
        }

    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {

            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public String getCountryName(){
        if (!list.isEmpty()) {
            return  address.getCountryName();
        }else {
            return "";
        }
    }

    public String getRegionName(){
        if (!list.isEmpty()){
            return address.getAdminArea();
        }else {
            return "";
        }

    }

    public String getCityName(){
        if (!list.isEmpty()){
            return address.getLocality();
        }else {
            return "";
        }

    }


    public boolean isPermisionGranted() {
        return isPermisionGranted;
    }

    public void setPermisionGranted(boolean permisionGranted) {
        isPermisionGranted = permisionGranted;
    }
}
