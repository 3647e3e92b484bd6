/*
 * Turns a latitude and longitude into android Address objects. getAddressFromLocation asks the
 * platform Geocoder for one result. Only when that call throws IOException does it fall back to
 * getFromLocation. getFromLocation fetches JSON from the Google geocoding web service through
 * HttpUtil.postData and copies the fields found under each Placemark entry into an Address. Both
 * methods are static and share no state, and parse failures are logged under TAG rather than
 * thrown.
 */
package com.obdato.mblog.lbs.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.obdato.mblog.http.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocode {

    private static final String TAG = "ReverseGeocode";

    public static List<Address> getFromLocation(double lat, double lng, int maxResults) {
        // Coordinates are appended in Java's default double text form, and the response language
        // is fixed to zh-CN whatever the device locale used for the Address objects.
        String address = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
                + lat + "," + lng + "&sensor=false&language=zh-CN";

        List<Address> results = new ArrayList<Address>();
        try{
            String responseStr = HttpUtil.postData(address);
            JSONObject jsonObject = new JSONObject(responseStr);
            // Only a top-level Placemark array is read; a response without one leaves the list
            // empty.
            if(jsonObject.has("Placemark"))
            {
                JSONArray responseJsonArray = jsonObject.getJSONArray("Placemark");
                // The loop stops before index maxResults-1, so maxResults 2 yields at most one
                // address and maxResults 1 or less yields none.
                for (int i = 0; i < responseJsonArray.length() && i < maxResults-1; i++) {
                    Address addy = new Address(Locale.getDefault());
                    JSONObject jsl;
                    try {
                        jsl = responseJsonArray.getJSONObject(i);
                        String adr = jsl.getString("address");
                        if(adr.contains(",")){
                            String[] adrs = adr.split(",");
                            addy.setAddressLine(0,adrs[0]);
                        }else{
                            addy.setAddressLine(0,adr);
                        }

                        // The blocks below walk down AddressDetails, Country, AdministrativeArea,
                        // Locality, DependentLocality and Thoroughfare by reusing jsl. jsl is
                        // reassigned only when a whole getJSONObject chain succeeds, so after a
                        // missing level the next lookup searches the last level reached. Each
                        // failure leaves only that field unset.
                        try{
                            jsl = jsl.getJSONObject("AddressDetails").getJSONObject("Country");
                            String countryName = jsl.getString("CountryName");
                            addy.setCountryName(countryName);
                        } catch (Exception e){
                            Log.e(TAG, "ReverseGeocode>>>>>get AddressDetails error",e);
                        }
                        try{
                            jsl = jsl.getJSONObject("AdministrativeArea");
                            String admin = jsl.getString("AdministrativeAreaName");
                            addy.setAdminArea(admin);
                        } catch (Exception e){
                            Log.e(TAG, "ReverseGeocode>>>>>no AdministrativeAreaName",e);
                        }
                        try{
                            jsl = jsl.getJSONObject("Locality");
                            String locality = jsl.getString("LocalityName");
                            addy.setLocality(locality);
                        } catch (Exception e){
                            Log.e(TAG, "ReverseGeocode>>>>>get LocalityName error",e);
                        }
                        try{
                            jsl = jsl.getJSONObject("DependentLocality");
                            String subLocality = jsl.getString("DependentLocalityName");
                            addy.setSubLocality(subLocality);
                        } catch (Exception e){
                            Log.e(TAG, "ReverseGeocode>>>>>get LocalityName error",e);
                        }
                        try{
                            jsl = jsl.getJSONObject("Thoroughfare");
                            String thoroughfare = jsl.getString("ThoroughfareName");
                            addy.setThoroughfare(thoroughfare);
                        } catch (Exception e){
                            Log.e(TAG, "ReverseGeocode>>>>>get Thoroughfare error",e);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG,  "ReverseGeocode>>>>>parse json sth  error", e);
                        // A failure reading the entry or its address string drops just that entry;
                        // other exception types reach the outer catch, which stops parsing and
                        // returns the addresses collected so far.
                        continue;
                    }
                    results.add(addy);
                }
            }
        }catch(Exception e){
            Log.e(TAG,  "ReverseGeocode>>>>>io error", e);
        }
        return results;
    }

    public static List<Address> getAddressFromLocation(Context context,double latitude,double longitude){
        List<Address> listAddress=null;
        try{
            Geocoder geocoded = new Geocoder(context, Locale.getDefault());

            // The Geocoder's list is returned as it is, even when empty; the web fallback is not
            // tried in that case.
            listAddress = geocoded.getFromLocation(latitude, longitude, 1);
        }catch(IOException e){//解析失败，调用旧方式解析
            listAddress = getFromLocation(latitude, longitude, 2);
        }catch (Exception ex){
            // Any other exception leaves listAddress null, so callers must handle a null return.
            Log.e(TAG, "SearchTask: error geocoding current location.", ex);
        }
        return listAddress;
    }
}
