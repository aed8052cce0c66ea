/*
 * Wraps one private SharedPreferences file, named after the app package, holding the chosen device
 * type, configuration mode, car and radio choices, DIP sets and replacement-part settings. Every
 * setter and clear method writes with commit, so the change is stored before the call returns.
 * Every stored-string getter falls back to an empty string and every boolean getter to false.
 * Device type is kept as an identifier string, from which isCP2Device, isCP5Device and getProduct
 * are derived, and the clear methods remove groups of keys so later reads return those defaults.
 */
package com.syvatec.controlpro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationPreferences {

    /**
     * Fixed value; getLocaleIdentifier returns it whatever the device locale is.
     */
    private static final String LOCALE_LANG = "en";

    // Identifiers
    private static final String CP5_IDENTIFIER  = "CP5";
    private static final String CP2_IDENTIFIER  = "CP2";
    /**
     * Product strings are only returned by getProduct and are never stored.
     */
    private static final String CP5_PRODUCT_IDENTIFIER = "swi-cp5";
    private static final String CP2_PRODUCT_IDENTIFIER = "swi-cp2";

    //Dip Configuration
    private static final String DIPS_CONFIG_MODE = "DIPS";
    /**
     * The two modes are separate boolean keys; each setter writes both so at most one reads true,
     * while before either setter runs both read false.
     */
    private static final String ANDROID_CONFIG_MODE = "ANDROID";

    //Replacement Part Config keys
    private static final String CP2_REPLACEMENT_IDENTIFER = "cp2_replacement_identifier";
    /**
     * A non-empty value under the replacement identifier key is what isProductConfiguration tests.
     */
    private static final String CP2_REPLACEMENT_CONFIG_ID = "cp2_replacement_config_id";

    //Configuration keys
    private static final String DEVICE_SELECTED = "is-device-selected";
    private static final String DEVICE_IDENTIFIER = "device_identifier";
    private static final String RADIO_DIP_SET = "radioDipSet";
    private static final String CAR_DIP_SET = "carDipSet";
    private static final String RADIO_NAME = "radio_name";

    //Android Car Configuration keys
    private static final String SELECTED_CAR_MAKE = "MAKE";
    private static final String SELECTED_CAR_MODEL = "MODEL";
    private static final String SELECTED_CAR_YEAR = "YEAR";
    private static final String SELECTED_OPTION = "OPTION";
    private static final String SELECTED_RADIO_MFR = "BRAND";
    private static final String EMPTY_STRING = "";


    private SharedPreferences preferences;
    private Context context;

    public ApplicationPreferences(Context context){
        this.context = context;
        // Every instance built from the same app reads and writes this one file, so values set
        // through one instance are seen by the others.
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @SuppressLint("CommitPrefEdits")
    private void commitString(String key, String value){
        // commit writes synchronously, unlike apply, which returns before the write finishes.
        preferences.edit().putString(key, value).commit();
    }
    @SuppressLint("CommitPrefEdits")
    private void commitBoolean(String key, boolean value){
        preferences.edit().putBoolean(key, value).commit();
    }
    private String getString(String key, String defaultValue){
        return preferences.getString(key, defaultValue);
    }
    private String getString(String key){
        // Missing keys read as an empty string, which lets callers such as isCP2Device call string
        // methods on the result directly.
        return getString(key, EMPTY_STRING);
    }
    private boolean getBoolean(String key, boolean defaultValue){
        return preferences.getBoolean(key, defaultValue);
    }
    private boolean getBoolean(String key){
        return getBoolean(key, false);
    }

    public void setDeviceIdentifier(String deviceIdentifier){
        commitString(DEVICE_IDENTIFIER, deviceIdentifier);
    }

    public String getDeviceIdentifier(){
        return getString(DEVICE_IDENTIFIER);
    }

    public void setDeviceSelected(Boolean isSelected){
        // isSelected is unboxed for commitBoolean, so passing null throws NullPointerException.
        commitBoolean(DEVICE_SELECTED, isSelected);
    }

    public String getSelectedRadio(){
        return getString(RADIO_NAME);
    }
    public void setSelectedRadio(String radio){
        commitString(RADIO_NAME, radio);
    }

    public void setRadioDipSet(String radioDipSet){
        commitString(RADIO_DIP_SET, radioDipSet);
    }

    public String getRadioDipSet(){
        return getString(RADIO_DIP_SET);
    }

    public void setCarDipSet(String carDipSet){
        commitString(CAR_DIP_SET, carDipSet);
    }

    public String getCarDipSet(){
        return getString(CAR_DIP_SET);
    }

    public Boolean isDeviceSelected(){
        return getBoolean(DEVICE_SELECTED);
    }

    public void setCP2Device(){
        // Two separate commits: the selected flag is written before the identifier.
        setDeviceSelected(true);
        setDeviceIdentifier(CP2_IDENTIFIER);
    }

    public void setCP5Device(){
        setDeviceSelected(true);
        setDeviceIdentifier(CP5_IDENTIFIER);
    }

    public Boolean isCP2Device(){
        // Case is ignored, so a stored "cp2" also matches; an unset identifier reads as "" and
        // matches neither device.
        return getDeviceIdentifier().equalsIgnoreCase(CP2_IDENTIFIER);
    }

    public Boolean isCP5Device(){
        return getDeviceIdentifier().equalsIgnoreCase(CP5_IDENTIFIER);
    }

    public String getProduct(){
        // Anything other than CP2, including no device chosen yet, maps to the CP5 product string.
        return isCP2Device() ? CP2_PRODUCT_IDENTIFIER : CP5_PRODUCT_IDENTIFIER;
    }

    public void setDipsConfigMode(){
        // Writing the other flag false keeps the two modes exclusive whichever setter ran last.
        commitBoolean(DIPS_CONFIG_MODE, true);
        commitBoolean(ANDROID_CONFIG_MODE, false);
    }

    public Boolean isDipsConfigMode(){
        return getBoolean(DIPS_CONFIG_MODE);
    }

    public void setAndroidConfigMode(){
        commitBoolean(ANDROID_CONFIG_MODE, true);
        commitBoolean(DIPS_CONFIG_MODE, false);
    }

    public Boolean isAndroidConfigMode(){
        return getBoolean(ANDROID_CONFIG_MODE);
    }

    public void setCarMake(String make) {
        commitString(SELECTED_CAR_MAKE, make);
    }

    public String getSelectedCarMake(){
        return getString(SELECTED_CAR_MAKE);
    }

    public void setCarModel(String model) {
        commitString(SELECTED_CAR_MODEL, model);
    }

    public String getSelectedCarModel(){
        return getString(SELECTED_CAR_MODEL);
    }

    public void setCarYear(String year) {
        commitString(SELECTED_CAR_YEAR, year);
    }

    public String getSelectedCarYear(){
        return getString(SELECTED_CAR_YEAR);
    }

    public void setCarOption(String option) {
        commitString(SELECTED_OPTION, option);
    }

    public String getSelectedOption(){
        return getString(SELECTED_OPTION);
    }

    public void setSelectedRadioManufacturer(String manufacturer){
        commitString(SELECTED_RADIO_MFR, manufacturer);
    }

    public String getSelectedRadioManufacturer(){
        return getString(SELECTED_RADIO_MFR);
    }

    public String getSelectedRadioManufacturer(boolean escaped){
        // Only spaces change, e.g. "Brand Name" becomes "Brand+Name"; every other character passes
        // through untouched, so this is not full URL encoding.
        return escaped ? getSelectedRadioManufacturer().replace(" ", "+") : getSelectedRadioManufacturer();
    }

    //Replacement Part Config
    public void setCP2ReplacementPart(String part){
        commitString(CP2_REPLACEMENT_IDENTIFER, part);
    }

    public String getCP2ReplacementPart(){
        return getString(CP2_REPLACEMENT_IDENTIFER);
    }

    public void setCP2ReplacementConfigId(String configId){
        commitString(CP2_REPLACEMENT_CONFIG_ID, configId);
    }

    public String getCP2ReplacementConfigId(){
        return getString(CP2_REPLACEMENT_CONFIG_ID);
    }

    public boolean isProductConfiguration(){
        // True once a non-empty part has been set; clearReplacementPartConfig or
        // clearSelectedConfig makes it false again.
        return !getString(CP2_REPLACEMENT_IDENTIFER).isEmpty();
    }

    public void clearSelectedConfig(){
        // Three separate commits; the radio name, both DIP sets, the device keys and the mode
        // flags are left untouched.
        clearSelectedCarConfig();
        clearSelectedRadioConfig();
        this.clearReplacementPartConfig();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearReplacementPartConfig(){
        // One editor batches both removals into a single commit.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(CP2_REPLACEMENT_IDENTIFER);
        editor.remove(CP2_REPLACEMENT_CONFIG_ID);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearSelectedCarConfig(){
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove(SELECTED_CAR_MAKE);
        editor.remove(SELECTED_CAR_MODEL);
        editor.remove(SELECTED_CAR_YEAR);
        editor.remove(SELECTED_OPTION);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearSelectedRadioConfig(){
        // Removes only the manufacturer; the radio name stored under its own key stays.
        this.preferences.edit().remove(SELECTED_RADIO_MFR).commit();
    }

    public String getLocaleIdentifier(){
        return LOCALE_LANG;
    }
}
