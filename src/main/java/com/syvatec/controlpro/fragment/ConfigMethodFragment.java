/*
 * Lets the user choose between configuring by dip switches and configuring in the app. Each button
 * saves its mode in ApplicationPreferences, then replaces this fragment with a new
 * CreateConfigActivity through parentActivity.changeFragment. The ParentConfigActivity callbacks
 * are empty here.
 */
package com.syvatec.controlpro.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.CreateConfigActivity;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

public class ConfigMethodFragment extends ParentConfigActivity {

    ApplicationPreferences preferences;
    ImageButton dipsBtn;
    ImageButton appBtn;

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
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_config_method, container, false);

        dipsBtn = (ImageButton) view.findViewById(R.id.dips_mode_btn);
        appBtn = (ImageButton) view.findViewById(R.id.android_mode_btn);

        // The mode is written before the fragment change, so it is already saved when the next
        // screen is built.
        dipsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setDipsConfigMode();
                loadCreateConfig();
            }
        });

        appBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setAndroidConfigMode();
                loadCreateConfig();
            }
        });
        return view;
    }


    /**
     * A new CreateConfigActivity is created on each call.
     */
    public void loadCreateConfig() {
        Fragment newFragment = new CreateConfigActivity();
        parentActivity.changeFragment(newFragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
