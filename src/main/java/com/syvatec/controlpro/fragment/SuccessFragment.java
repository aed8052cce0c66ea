/*
 * Final confirmation screen of the configuration flow, offering a way back to creating a
 * configuration or onward. Back opens CreateConfigActivity. Next asks whether to customize button
 * mapping: Yes opens TextMappingActivity, passing the stored car and radio DIP set values as
 * "carDipSet" and "radioDipSet" arguments; No opens InstallationInsructionActivity.
 */
package com.syvatec.controlpro.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.CreateConfigActivity;
import com.syvatec.controlpro.activity.InstallationInsructionActivity;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.activity.TextMappingActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

public class SuccessFragment extends ParentConfigActivity {
    ApplicationPreferences preferences;
    Button backBtn;
    Button nextBtn;

    public SuccessFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the buttons are wired; the Yes handler reads the DIP sets through it when
        // clicked, not when the view is built.
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_success, container, false);
        backBtn = (Button) view.findViewById(R.id.backBtn);
        nextBtn = (Button) view.findViewById(R.id.nextBtn);
        setupNextBtn();
        setupBackBtn();
        return view;
    }

    private void setupBackBtn() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadCreateConfig();
            }
        });
    }

    private void loadCreateConfig() {
        Fragment newFragment = new CreateConfigActivity();
        parentActivity.changeFragment(newFragment);
    }

    /**
     * Next only shows a dialog; the screen changes only when Yes or No is chosen, and dismissing
     * the dialog any other way leaves the user here.
     */
    private void setupNextBtn() {
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showTextMapDialog();
            }
        });
    }

    public void showTextMapDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle args = new Bundle();
                // The values are read at click time, so they reflect whatever the preferences hold
                // when Yes is pressed.
                args.putString("carDipSet", preferences.getCarDipSet());
                args.putString("radioDipSet", preferences.getRadioDipSet());
                Fragment newFragment = new TextMappingActivity();
                newFragment.setArguments(args);
                parentActivity.changeFragment(newFragment);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Fragment newFragment = new InstallationInsructionActivity();
                parentActivity.changeFragment(newFragment);
            }
        });

        builder.setTitle("Control Pro");
        builder.setMessage("Would you like to customize button mapping?");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty bodies for the hooks declared by ParentConfigActivity; this screen takes no action for
     * any of them.
     */
    @Override public void parseConfig() {}
    @Override public void isCPConnected() {}
    @Override public void open() {}
    @Override public void save() {}
    @Override public void load() {}
    @Override public void print() {}
}
