/*
 * Shows a two-page set of manual-mode instructions from bundled HTML assets in a WebView, then
 * moves on to the radio DIP-switch screen. onCreateView resets the page flags, loads page one and
 * wires the Back and Next buttons. Next first brings up page two and reveals Back. Once both pages
 * have been seen, Next swaps in RadioDipSwitchFragment through the parent activity. Back hides
 * itself and returns to page one, so page two has to be shown again before Next leaves.
 */
package com.syvatec.controlpro.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

/**
 * {@link Fragment} subclass.
 */
public class ManualModeFragment extends ParentConfigActivity implements View.OnClickListener {
    /**
     * Asset file names only; loadWebView prefixes them with the android_asset URL from
     * getAssetDirectory.
     */
    private static final String INSTRUCTIONS_PART1 = "manual_instructions.html";
    private static final String INSTRUCTIONS_PART2 = "manual_instructions_part2.html";

    /**
     * Page-progress flags that the Next handler reads to choose between showing page two and
     * leaving this screen.
     */
    boolean hasShownPartOne, hasShownPartTwo;

    ApplicationPreferences preferences;
    WebView webView;
    private OnFragmentInteractionListener mListener;
    Button backBtn, nextBtn;

    public ManualModeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentActivity.showMenuTab();
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_manual_mode, container, false);
        webView = (WebView) view.findViewById(R.id.webView);

        backBtn = (Button) view.findViewById(R.id.backBtn);
        nextBtn = (Button) view.findViewById(R.id.nextBtn);

        // A freshly created view starts with nothing shown; loadPartOneContent immediately sets
        // hasShownPartOne back to true.
        hasShownPartOne = false;
        hasShownPartTwo = false;
        loadPartOneContent();
        setupNextBtn();
        setupBackBtn();
        return view;
    }

    /**
     * Clearing hasShownPartTwo is what makes the following Next click redisplay page two instead
     * of navigating away.
     */
    private void setupBackBtn() {
        if(backBtn != null){
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasShownPartTwo = false;
                    backBtn.setVisibility(View.INVISIBLE);
                    loadPartOneContent();
                }
            });
        }
    }

    private void setupNextBtn() {
        if(nextBtn != null){
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace: on a new view the first Next click finds hasShownPartTwo false and
                    // loads page two; the second click finds both flags true and opens the
                    // DIP-switch screen.
                    if(hasShownPartOne && hasShownPartTwo){
                        loadRadioDipSwitch();
                    } else {
                        loadPartTwoContent();
                    }
                }
            });
        }
    }

    public void loadWebView(String htmlFileName ){
        if(webView != null) {
            webView.loadUrl(getAssetDirectory() + htmlFileName);
        }
    }

    public void loadPartOneContent(){
        hasShownPartOne = true;
        loadWebView(INSTRUCTIONS_PART1);
    }

    /**
     * Makes Back visible first, so page two always offers a way back to page one.
     */
    public void loadPartTwoContent(){
        if(backBtn != null){
            backBtn.setVisibility(View.VISIBLE);
        }
        hasShownPartTwo = true;
        loadWebView(INSTRUCTIONS_PART2);
    }

    public String getAssetDirectory(){
        return "file:///android_asset/";
    }

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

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

    /**
     * Hands a new RadioDipSwitchFragment to parentActivity.changeFragment, which replaces this
     * screen.
     */
    public void loadRadioDipSwitch(){
        Fragment newFragment = new RadioDipSwitchFragment();
        parentActivity.changeFragment(newFragment);
    }

    @Override
    public void onClick(View v) {

    }
}
