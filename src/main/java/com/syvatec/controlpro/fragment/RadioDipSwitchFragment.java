/*
 * Lets the user pick a radio from a list downloaded from the server, then fetches that radio's car
 * and radio DIP switch values and moves to the DIP switch setting screen. Creating the view starts
 * AsyncRadioTask, which fills the list. Tapping a row, or pressing Next after a row was tapped,
 * starts AsyncDipSwitchSetTask. That task runs getDips off the UI thread, stores the decoded
 * values in static fields and in LoadActivity.prefs, and then swaps in DipSwitchSettingFragment.
 * Both tasks share the loadingDialog field.
 */
package com.syvatec.controlpro.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.adapter.RadioListAdapter;
import com.syvatec.controlpro.json.ParseJSON;
import com.syvatec.controlpro.util.ApplicationPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radio and Dip Switch Fragment
 */
public class RadioDipSwitchFragment extends ParentConfigActivity {

    private static final String TAG = RadioDipSwitchFragment.class.getSimpleName();
    ApplicationPreferences preferences;
    ListView radioListView;
    ProgressDialog loadingDialog;
    /**
     * Static, so the values outlive this fragment instance; getDips fills them and the dip task's
     * onPostExecute persists them. The car string is always 8 characters and the radio string 4,
     * each one '0' or '1'.
     */
    public static String dipStringCar;
    static String carDip;
    public static String dipStringRadio;
    static String radioDip;
    String selectedRadio;
    /**
     * Adapter position of the highlighted row; -1 means no row has been highlighted yet.
     */
    int lastListItem = -1;
    AlertDialog alertDialog;
    Button backBtn, nextBtn;
    /**
     * In milliseconds, so 1,200,000 ms is 20 minutes. Only AsyncRadioTask applies these two
     * timeouts; getDips builds its client without them.
     */
    int timeoutConnection = 1200000;
    int timeoutSocket = 1200000;

    public RadioDipSwitchFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the listeners are wired, because the row click and Next handlers write
        // the selected radio through it.
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_radio_dip_switch, container, false);
        backBtn = (Button) view.findViewById(R.id.backBtn);
        nextBtn = (Button) view.findViewById(R.id.nextBtn);
        radioListView = (ListView) view.findViewById(R.id.radioListView);
        setupBackBtn();
        setupNextBtn();
        // The list has no adapter until AsyncRadioTask finishes, so reading the adapter in the
        // click handler depends on that task having completed.
        setupRadioListView();
        // Request a list of radios.
        new AsyncRadioTask().execute();
        return view;
    }

    private void setupRadioListView() {
        // Single choice matches the handler below, which keeps exactly one row highlighted.
        radioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        radioListView.setOnItemClickListener((new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // getChildAt takes an index among the on-screen rows, not an adapter position. For
                // example, position 12 with first visible position 10 gives child 2. A row that
                // has scrolled off screen yields null and is left unpainted.
                View childView = parent.getChildAt(position - parent.getFirstVisiblePosition());
                if(childView != null) {
                    childView.setBackgroundColor(Color.LTGRAY);
                }
                // Repaints the earlier row white only when a different row is tapped. Tapping the
                // same row again keeps it gray.
                if(lastListItem != -1 && lastListItem != position) {
                    View lastView = parent.getChildAt(lastListItem - parent.getFirstVisiblePosition());
                    if(lastView != null) {
                        lastView.setBackgroundColor(Color.WHITE);
                    }
                }
                lastListItem = position;
                RadioListAdapter radioListAdapter = (RadioListAdapter) radioListView.getAdapter();
                // Reads the name from the adapter's own list at the same position, so it matches
                // the row's text only while that list is the one shown.
                selectedRadio = radioListAdapter.getRadiosList().get(position);
                preferences.setSelectedRadio(selectedRadio);
                // Fetch the dip values for the selected radio
                new AsyncDipSwitchSetTask().execute("");
            }
        }));
    }

    private void setupNextBtn() {
        if (nextBtn != null) {
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedRadio stays null until a row is tapped, because nothing else assigns
                    // it.
                    if(selectedRadio == null) {
                        showAlertDialog("You must select a radio.");
                    } else {
                        preferences.setSelectedRadio(selectedRadio);
                        // Get the dip values and load the Dip Setting Screen
                        new AsyncDipSwitchSetTask().execute("");
                    }
                }
            });
        }
    }

    private void setupBackBtn() {
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadManualMode();
                }
            });
        }
    }

    private void loadManualMode() {
        Fragment newFragment = new ManualModeFragment();
        parentActivity.changeFragment(newFragment);
    }

    private void loadDipSwitchSetting() {
        Fragment newFragment = new DipSwitchSettingFragment();
        parentActivity.changeFragment(newFragment);
    }

    /**
     * The dialog is kept in alertDialog; the OK handler does nothing beyond the button's normal
     * dismissal.
     */
    private void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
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

    /**
     * HTTP Post Request -> Returns the Dip Switch Values
     */
    private boolean getDips() {
        StringBuilder builder = new StringBuilder();
        // Stays false unless the status is 200 and both values parse, so any earlier exit reports
        // failure to the caller.
        boolean isSucc = false;

        HttpClient httpclient = new DefaultHttpClient();
        String myUri = LoadActivity.CP5_url;
        try {
            // Spaces and newlines in the configured URL become '+', so the URI constructor does
            // not reject them with URISyntaxException.
            URI uri = new URI(myUri.replace(' ', '+').replace('\n', '+'));
            HttpPost httppost = new HttpPost(uri);
            Log.v("uri", uri.toString());
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("message", "dipset"));
            // Form fields are "message"="dipset" and the radio name, with spaces and newlines
            // turned into '+' and each '&' replaced by LoadActivity.AMPERSAND before form
            // encoding.
            nameValuePairs.add(new BasicNameValuePair("radio", selectedRadio.replace(' ', '+').replace('\n', '+').replaceAll("&", LoadActivity.AMPERSAND)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            //Checking response
            int code = response.getStatusLine().getStatusCode();
            // Any other status skips parsing and returns false without an exception.
            if (code == 200) { // 200 OK
                InputStream content = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine strips line breaks, so a multi-line body is joined into one string
                // before JSON parsing.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.v(TAG, "Your data: " + builder.toString()); //response data

                JSONObject dipset = new JSONObject(builder.toString());

                // Both values must be JSON strings holding decimal integers. A numeric JSON value
                // makes the cast throw ClassCastException, which the RuntimeException branch
                // catches, and a missing key throws JSONException; either way the method returns
                // false.
                carDip = (String) dipset.get("car dipset");
                radioDip = (String) dipset.get("radio dipset");
                Log.v(TAG, "carDip : " + carDip + " radioDip : " + radioDip);

                dipStringCar = "00000000"; // leading 8 zeros
                dipStringCar += Integer.toBinaryString(Integer.parseInt(carDip));
                // Left-pads to 8 bits and keeps only the last 8. For example, "5" gives "101",
                // then "00000000101", then "00000101". For "300", the 9-bit "100101100" is cut to
                // "00101100", dropping the top bit.
                dipStringCar = dipStringCar.substring(dipStringCar.length() - 8, dipStringCar.length());

                dipStringRadio = "0000"; // leading 4 zeros
                dipStringRadio += Integer.toBinaryString(Integer.parseInt(radioDip));
                // Same padding with 4 bits. For example, "3" gives "11", then "000011", then
                // "0011".
                dipStringRadio = dipStringRadio.substring(dipStringRadio.length() - 4, dipStringRadio.length());
                isSucc = true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the connection manager is released even when parsing fails.
            httpclient.getConnectionManager().shutdown();
        }
        return isSucc;
    }

    /**
     * Dip Switch Set Task
     */
    private class AsyncDipSwitchSetTask extends AsyncTask<String, Object, String> {
        /**
         * Set on the background thread; onPostExecute uses the returned string rather than this
         * field.
         */
        boolean result;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Fetching Car Dip And Radio Dip switch values.");
            // Non-cancelable, so the user cannot interact with the screen until the fetch finishes
            // and onPostExecute dismisses the dialog.
            loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            result = getDips();
            // onPostExecute only compares against "FAIL", so any other string counts as success.
            return result ? "Success" : "FAIL";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure the static values may still hold a previous radio's data, but nothing is
            // saved and the screen stays put.
            if (result.equals("FAIL")) {
                showAlertDialog("Failed to get the DIP switch settings from the server.");
                return;
            }
            // Each entry is committed separately, and all four are written before navigating, so
            // the next screen can read them from LoadActivity.prefs.
            LoadActivity.prefs.edit().putString("carDipString", dipStringCar).commit();
            LoadActivity.prefs.edit().putString("radioDipString", dipStringRadio).commit();
            LoadActivity.prefs.edit().putString("carDipSet", carDip).commit();
            LoadActivity.prefs.edit().putString("radioDipSet", radioDip).commit();
            Log.d(TAG, " carDipString : " + dipStringCar + " radioDipString : " + dipStringRadio + " carDipSet : " + carDip + " radioDipSet : " + radioDip);
            loadDipSwitchSetting();
        }
    }

    /**
     * Async Task for fetching Radios
     */
    private class AsyncRadioTask extends AsyncTask<String, Object, String> {
        String resultStr;
        HttpClient httpclient;
        HttpGet getRadios;
        HttpGet getCars;
        /**
         * Starts empty, so a failed download leaves an empty list for the adapter below.
         */
        List<String> radiosList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            resultStr = "FAIL";
            Log.d(TAG, "Loading cars & radio information.");
            loadingDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            loadingDialog.setMessage("Loading data...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // When offline, no request is made and the task reports FAIL.
            if (LoadActivity.isOnline()) {
                try {
                    // Setting up HTTP Client and Timeouts
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    httpclient = new DefaultHttpClient(httpParameters);

                    // HTTP GET For Radios
                    getRadios = new HttpGet(LoadActivity.CP5_baseUrl + "radios");
                    Log.d(TAG, "Requesting => " + LoadActivity.CP5_baseUrl  + "radios");
                    ParseJSON pj = new ParseJSON();

                    HttpResponse response = httpclient.execute(getRadios);
                    // The status code is not checked here; a body that is not a JSON object fails
                    // in the JSONObject constructor and is caught below as FAIL.
                    String radios = LoadActivity.inputStreamToString(
                            response.getEntity().getContent()).toString();

                    // Parsing a list of Radios
                    radiosList = pj.parseRadiosJSON(new JSONObject(radios));
                    resultStr = "SUCCESS";
                } catch (Exception e) {
                    resultStr = "FAIL";
                    e.printStackTrace();
                }
            }
            else {
                resultStr = "FAIL";
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "Loading Radio Information is Complete.");
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // After the alert, the adapter is still built and attached, so on failure the list
                // shows whatever radiosList holds, normally nothing.
                if (result.equals("FAIL")) {
                    showAlertDialog("Failed to download the list of radios.");
                }
                // Add the list of radios to the Radio List Adapter
                Log.d(TAG, "" + radiosList);
                // The same list is passed to the constructor and to setRadiosList, and the row
                // click handler later looks names up in it by position.
                RadioListAdapter radiosAdapter = new RadioListAdapter(getActivity(),
                        android.R.layout.simple_list_item_1, radiosList);
                radiosAdapter.setRadiosList(radiosList);
                radioListView.setAdapter(radiosAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
