/*
 * Pulls string lists out of an org.json object: the key names of its radios object, and distinct
 * make, model, year and option values from its cars array. The filters chain by parameters:
 * getModels narrows by make, getYears by make and model, and getOptions by year, make and model.
 * Every method catches JSONException and returns whatever it had collected, so a bad or incomplete
 * car entry cuts the list short rather than failing the call.
 */
package com.syvatec.controlpro.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//This is the JSON handler that extracts lists of strings from JSON objects.
//parseRadiosJSON returns the keys of the "radios" object,
//the other methods filter the entries of the "cars" array.
public class ParseJSON {
    public ParseJSON(){
    }

    /**
     * A missing or non-object radios entry yields an empty list with nothing logged, unlike the
     * car methods, which print the stack trace.
     */
    public ArrayList<String> parseRadiosJSON(JSONObject json){
        ArrayList<String> radioNames = new ArrayList<String>();

        try {
            JSONObject jsObj = json.getJSONObject("radios");
            Iterator<?> it = jsObj.keys();
            while(it.hasNext()){
                String str = (String) it.next();
                radioNames.add(str);
            }
        }catch(JSONException e){
        }

        return radioNames;
    }

    /**
     * Keeps first-seen order and drops repeats: entries Ford, Honda, Ford give [Ford, Honda].
     */
    public List<String> getMakes(JSONObject json) {
        List<String> makes = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                // getString throws for an element without make, which ends the loop; makes found
                // before it are still returned.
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
                // model is read before the make test, so an element of another make that has no
                // model still aborts the scan.
                String current_model = arrayElem.getString("model");

                // equals makes the match case-sensitive, so "ford" does not select entries stored
                // as "Ford".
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

    public List<String> getYears(JSONObject json, String make, String model) {
        List<String> years = new ArrayList<String>();

        try {
            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject arrayElem = carArray.getJSONObject(i);

                String current_make = arrayElem.getString("make");
                String current_model = arrayElem.getString("model");
                // All three keys are read for every element, so one entry missing year stops the
                // scan even when its make and model don't match.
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
     * Takes year first, then make and model, unlike getYears, which takes make then model; swapped
     * arguments would silently match nothing.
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

                // Only entries matching all three values contribute, each distinct option once, in
                // first-seen order.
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
