/*
 * Abstract base for the configuration screens. It holds static USB handles that every screen
 * shares, keeps the hosting Main once attached, and declares the open, save, load, print and
 * isCPConnected operations that each subclass must provide. ControlProAccessory's constructor
 * fills myUSBManager and myAccessory.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.syvatec.controlpro.util.ApplicationPreferences;

public abstract class ControlProActivity extends Fragment {
    private static final String TAG = "ControlProActivity";
    public static final String APPLICATION_URL = "http://services.vendor.example/controlpro/webservices_prod/controlpro.php";//Production
    public static final String BASE_URL = "http://services.vendor.example/controlpro/webservices_prod/";//Production

    /**
     * These are the values the swipe field takes to record a swipe direction. It starts at
     * noSwipe.
     */
    static final int noSwipe = 0;
    static final int isL2R = 1;
    static final int isR2L = 2;

    public static UsbManager myUSBManager;
    public static UsbAccessory myAccessory;
    public static ParcelFileDescriptor mFileDescriptor;

    static int CurrentSubMenuItem;
    public static Context cpCtx;
    public Main parentActivity;
    public ApplicationPreferences preferences;

    int dx;
    int dy;
    int swipe = noSwipe;//0 = noSwipe, 1=left to rightSwipe, 2=right to leftSwipe

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any activity other than Main.
        parentActivity = (Main) activity;
    }

    public abstract void open();
    public abstract void save();
    public abstract void load();
    public abstract void print();
    public abstract void isCPConnected();
}
