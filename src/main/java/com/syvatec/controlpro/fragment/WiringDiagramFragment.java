/*
 * Shows the wiring diagram for the chosen product and radio in a WebView, between the DIP switch
 * setting screen (Back) and the button list (Next). The page address is built from a fixed service
 * path, a product code chosen by whether the device is a CP2, and the radio name saved in
 * preferences by RadioDipSwitchFragment.
 */
package com.syvatec.controlpro.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

/**
 * Wiring Diagram Fragment
 */
public class WiringDiagramFragment extends ParentConfigActivity {
    private static final String TAG = WiringDiagramFragment.class.getSimpleName();
    ApplicationPreferences preferences;
    WebView webView;
    Button backBtn, nextBtn;

    public WiringDiagramFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be created before loadWebView, which reads the device type and the selected radio
        // through it.
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_wiring_diagram, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        backBtn = (Button) view.findViewById(R.id.backBtn);
        nextBtn = (Button) view.findViewById(R.id.nextBtn);
        setupBackBtn();
        setupNextBtn();
        loadWebView();
        return view;
    }

    private void loadWebView() {
        String product;
            // Any device for which isCP2Device is false is treated as a CP5 and gets the "swi-cp5"
            // code.
            if (preferences.isCP2Device()) {
                product = "swi-cp2";
            } else {
                product = "swi-cp5";
            }
        // Building Wiring Diagram URL
        String wiringURL = "http://services.vendor.example/controlpro/webservices_prod/installationdefault.php?product="+product+"&radio="+preferences.getSelectedRadio();
        Log.d(TAG, "URL => "+wiringURL);
        // The page loads only if the layout contains the WebView; otherwise the screen shows just
        // its buttons.
        if (webView != null) {
            webView.loadUrl(wiringURL);
        }
    }

    private void setupNextBtn() {
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadButtonList();
            }
        });
    }

    private void setupBackBtn() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadDipSetting();
            }
        });
    }

    private void loadDipSetting() {
        Fragment newFragment = new DipSwitchSettingFragment();
        parentActivity.changeFragment(newFragment);
    }

    private void loadButtonList() {
        Fragment newFragment = new ButtonListFragment();
        parentActivity.changeFragment(newFragment);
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
