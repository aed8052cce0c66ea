/*
 * First step of the config flow: it clears any selected config, then asks for the device type. CP2
 * is set to dips config mode and goes straight to CreateConfigActivity. CP5 goes on to
 * ConfigMethodFragment so the user can pick the mode there. Navigation goes through
 * parentActivity.changeFragment, and the ParentConfigActivity callbacks are empty.
 */
package com.syvatec.controlpro.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.CreateConfigActivity;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

public class DeviceSelectionFragment extends ParentConfigActivity implements View.OnClickListener {
    ImageButton cp5Btn;
    ImageButton cp2Btn;
    ApplicationPreferences preferences;
    /**
     * Not assigned in this class; onDetach only clears it.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void parseConfig() {

    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences=new ApplicationPreferences(getActivity().getApplicationContext());
        // Runs each time the view is created, so coming back to this screen drops the earlier
        // selection.
        preferences.clearSelectedConfig();
        View view = inflater.inflate(R.layout.fragment_device_selection, container, false);
        cp2Btn=(ImageButton)view.findViewById(R.id.cp2_btn);
        cp5Btn=(ImageButton)view.findViewById(R.id.cp5_btn);

        cp2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CP2 has no method choice, so the dips mode is stored here instead of on the next
                // screen.
                preferences.setCP2Device();
                preferences.setDipsConfigMode();
                loadCreateConfig();

            }
        });
        cp5Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                preferences.setCP5Device();
                loadConfigMethod();
            }
        });
        return view;
    }

    /**
     * The class-level listener is empty; each button has its own anonymous listener.
     */
    @Override
    public void onClick(View v) {

    }



    public void loadConfigMethod() {
        Fragment newFragment = new ConfigMethodFragment();
        parentActivity.changeFragment(newFragment);
    }
    public void loadCreateConfig() {
        Fragment newFragment = new CreateConfigActivity();
        parentActivity.changeFragment(newFragment);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
