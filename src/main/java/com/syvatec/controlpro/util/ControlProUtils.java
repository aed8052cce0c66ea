/*
 * Offers helpers built around a context: a connectivity check, a screen-size test that sorts
 * devices into tablet or phone, and car-list filters that read make, model, year and option from a
 * cars array. The context passed to a constructor is used only by isOnline and isTabletOrPhone;
 * the JSON methods ignore it. The caller name lives in a static field, so each two-argument
 * construction replaces it for all instances.
 */
package com.syvatec.controlpro.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlProUtils {
    /* Activity Context */
    private Context context;
    /* Calling Activity Name */
    private static String callerName;
    /* Tag at the beginning of each log */
    private static String TAG = "ControlProUtils";

    /**
     * This form leaves callerName as whatever an earlier two-argument construction stored.
     */
    public ControlProUtils(Context ctx) {
        this.context = ctx;
        Log.d(TAG, "ControlProUtils");
    }

    public ControlProUtils(Context ctx, String className) {
        Log.d(TAG, "ControlProUtils");
        this.context = ctx;
        // Being static, this value is shared across instances and is only logged in the code here.
        callerName = className;
        Log.d(TAG, "className :" + callerName);
    }

    /* This method checks to see if there is a valid connection,
     * if so it will return true, if not it will return false.
   	 */
    public boolean isOnline() {

        // Any exception from the lookup, such as a SecurityException when network-state permission
        // is missing, is printed and reported as offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Same test as NetworkChangeReceiver: a connection still being set up counts as
            // online.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /* This method returns true for a TABLET (large or xlarge screen) and false for a PHONE */
    public boolean isTabletOrPhone() {
        // Starts false, so a size bucket matching none of the four branches reports a phone.
        boolean result = false;
        // Masking keeps only the size bits of screenLayout; large and xlarge count as tablet,
        // normal and small as phone.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // on an xlarge screen device ...
            result = true;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            result = true;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // on a normal screen device ...
            result = false;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // on a small screen device ...
            result = false;
        }
        return result;
    }

    // Parse JSON Methods
    public List<String> getMakes(JSONObject json) {
        // Same steps as ParseJSON.getMakes: first-seen order, repeats dropped, so entries Ford,
        // Honda, Ford give [Ford, Honda]; the two copies are separate, so a change to one doesn't
        // reach the other.
        List<String> makes = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                // An element without make throws, ending the loop; makes gathered before it are
                // still returned after the stack trace prints.
                String current_make = arrayElem.getString("make");
                if (!makes.contains(current_make)) {
                    makes.add(current_make);
                }
            }
            Log.d("PARSE makes : ", makes.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return makes;
    }

    public List<String> getModels(JSONObject json, String make) {
        List<String> models = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                String current_make = arrayElem.getString("make");
                // model is read before the make test, so an element of another make that lacks
                // model still aborts the scan.
                String current_model = arrayElem.getString("model");

                // The comparison is case-sensitive, so "ford" does not select entries stored as
                // "Ford".
                if (current_make.equals(make)) {
                    if (!models.contains(current_model)) {
                        models.add(current_model);

                    }
                }
            }
            Log.d("PARSE models :", models.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return models;
    }

    /**
     * Keeps each distinct year of the entries matching both make and model; years stay strings
     * exactly as stored.
     */
    public List<String> getYears(JSONObject json, String make, String model) {
        List<String> years = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                String current_make = arrayElem.getString("make");
                String current_model = arrayElem.getString("model");
                // Every element must carry make, model and year, even one whose make and model
                // don't match, or the scan stops there.
                String current_year = arrayElem.getString("year");

                if (current_make.equals(make) && current_model.equals(model)) {
                    if (!years.contains(current_year)) {
                        years.add(current_year);
                    }
                }
            }
            Log.d("PARSE Years :", years.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return years;
    }

    /**
     * Parameter order is year, make, model, a different order from getYears; swapping them
     * silently returns an empty list.
     */
    public List<String> getOptions(JSONObject json, String year, String make, String model) {
        List<String> option = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                String current_year = arrayElem.getString("year");
                String current_make = arrayElem.getString("make");
                String current_model = arrayElem.getString("model");
                String current_option = arrayElem.getString("option");

                // Only entries matching all three values add their option, e.g. year "2010", make
                // "Ford" and model "Focus" collect each distinct option listed for those entries.
                if (current_year.equals(year) && current_make.equals(make) && current_model.equals(model)) {
                    if (!option.contains(current_option)) {
                        option.add(current_option);
                    }
                }
            }
            Log.d("PARSE option :", option.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return option;
    }
}
