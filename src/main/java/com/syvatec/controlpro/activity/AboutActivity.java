/*
 * Fills the About screen with the app, firmware, bootloader and hardware versions. onAttach stores
 * the host Main, and onCreateView inflates the layout, binds the text views, then calls
 * loadValues. When Main.mBound is set, loadValues asks Main.mService for the product name, product
 * version and bootloader version, and formats the byte replies into dotted strings held in static
 * fields. setValues then shows the app's own version from the package manager plus whichever
 * static strings are non-null. Because those strings are static, values from an earlier bound load
 * still appear when the service is not bound.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvatec.controlpro.R;

public class AboutActivity extends ParentConfigActivity {
    private static final String TAG = "AboutActivity";
    TextView appName;
    TextView appVersion;
    TextView fwName;
    TextView fwVersion;
    TextView bootVersion;
    TextView hardwareVersion;
    static String versNo;
    static String blVno;
    static String appVer;
    static String ProdName;
    static String hwVno;

    View view;
    private Main parentActivity;
    Resources res;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "in onCreate method of AboutActivity class \n");
        view = inflater.inflate(R.layout.about, container, false);
        res = getResources();
        initializeViews();
        setListeners();
        loadValues();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadValues() {
        if (Main.mBound) {


            ProdName = Main.mService.getProductName();

            // Pauses the calling thread 200 ms between service requests, so a bound load blocks
            // for at least 400 ms.
            SystemClock.sleep(200);


            byte[] recData = Main.mService.getProductVersion();
            if (recData != null) {
                // A byte concatenated with a string gives its signed decimal value; for example,
                // {1, 2, 3} becomes "1.2.3", and a byte above 127 appears as a negative number.
                // The reply needs at least three bytes.
                versNo = new String(recData[0] + "." + recData[1] + "." + recData[2]);
            }
            SystemClock.sleep(200);
            recData = Main.mService.getBootLoaderVersion();

            if (recData != null) {
                blVno = new String(recData[0] + "." + recData[1] + "." + recData[2]);
                // The hardware version comes from bytes 3 and 4 of the same bootloader reply, so
                // that reply needs at least five bytes.
                hwVno = new String(recData[3] + "." + recData[4]);
            }


            setValues();

        } else {
            setValues();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not Main. setValues relies on this reference to
        // reach the package manager.
        parentActivity = (Main) activity;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        String appColor = LoadActivity.APP_COLOR;
    }

    private void initializeViews() {

        appName = (TextView) view.findViewById(R.id.appName);
        appVersion = (TextView) view.findViewById(R.id.appVer);
        fwName = (TextView) view.findViewById(R.id.fwName);
        fwVersion = (TextView) view.findViewById(R.id.fmVer);
        bootVersion = (TextView) view.findViewById(R.id.bootVer);
        hardwareVersion = (TextView) view.findViewById(R.id.hwVer);

    }

    private void setListeners() {


    }


    private void logCat(String message) {
        Log.d(TAG, message);
    }

    /**
     * Each field is written with a ": " prefix. A null value leaves its view's text unchanged.
     */
    private void setValues() {

        try {

            String ver = parentActivity.getPackageManager().getPackageInfo(
                    parentActivity.getPackageName(), 0).versionName;
            if (ver != null) {
                appVersion.setText(": " + ver);
                logCat("App Version : " + ver);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());

        }

        if (ProdName != null) {
            fwName.setText(": " + ProdName);
            logCat("Firmware Name : " + ProdName);
        }

        if (versNo != null) {
            fwVersion.setText(": " + versNo);
            logCat("Firmware Version : " + versNo);
        }
        if (blVno != null) {
            bootVersion.setText(": " + blVno);
            logCat("Bootloader Version : " + blVno);

        }
        if (hwVno != null) {
            hardwareVersion.setText(": " + hwVno);
            logCat("Hardware Version : " + hwVno);

        }

    }

    /**
     * The abstract parent requires these overrides; this screen gives them no behavior.
     */
    @Override
    public void isCPConnected() {

    }

    @Override
    public void open() {

    }

    @Override
    public void save() {

    }

    @Override
    public void load() {

    }


    @Override
    public void print() {

    }


    @Override
    public void parseConfig() {

    }

    public void displayEdit() {

    }

}
