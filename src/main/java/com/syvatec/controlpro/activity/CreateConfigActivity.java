/*
 * Lets the user pick a vehicle or, on the CP2 layout, a replacement product, plus a radio maker,
 * then fetches the matching car and radio DIP values from the server. The vehicle lists cascade
 * through make, model, year and option, using the JSON in LoadActivity.carString. On Next the
 * choices are stored in ApplicationPreferences and an AsyncDipTask runs getDips off the UI thread;
 * getDips posts the choices and keeps the reply in LoadActivity.prefs and in carDip and radioDip.
 * onPostExecute picks the next screen from the result, the config mode and whether a bound
 * accessory is connected, and only in that last case does writeToDevice send the values to the
 * device.
 */
package com.syvatec.controlpro.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.SuccessFragment;
import com.syvatec.controlpro.json.ParseJSON;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** Create a configuration: car (or CP2 product) and radio */
public class CreateConfigActivity extends ParentConfigActivity {

	private static final String TAG = "CreateConfigActivity";

	/**
	 * productSpinner is null when the inflated layout has no SelectProduct view. Every other
	 * spinner is filled through fill, so its position 0 is always a prompt.
	 */
	private Spinner makeSpinner, modelSpinner, yearSpinner, optionSpinner, radioSpinner, productSpinner;
	private Button nextBtn;
	private ProgressDialog loadingDialog;
	private JSONObject cars;
	private ParseJSON pj = new ParseJSON();
	/**
	 * Decimal strings from the server's reply. getDips sets them on the background thread, and
	 * writeToDevice reads them in onPostExecute, which AsyncTask runs after doInBackground has
	 * finished.
	 */
	private String carDip, radioDip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = new ApplicationPreferences(parentActivity);
		// This runs before isCP2Device is read below, so a connected accessory's mode settings are
		// already in place when the layout is picked.
		if (UsbConnectionService.accessoryConnected) { // a plugged-in ControlPro is a CP5 configured from the app
			preferences.setCP5Device();
			preferences.setAndroidConfigMode();
		}
		View view = inflater.inflate(preferences.isCP2Device() ? R.layout.createconfig_cp2 : R.layout.createconfig, container, false);

		makeSpinner = (Spinner) view.findViewById(R.id.SelectCar);
		modelSpinner = (Spinner) view.findViewById(R.id.SelectModel);
		yearSpinner = (Spinner) view.findViewById(R.id.SelectYear);
		optionSpinner = (Spinner) view.findViewById(R.id.optionDrop);
		radioSpinner = (Spinner) view.findViewById(R.id.SelecRadioBrand);
		productSpinner = (Spinner) view.findViewById(R.id.SelectProduct);
		nextBtn = (Button) view.findViewById(R.id.nextBtn);

		// A missing or unreadable car string falls back to an empty object, so the make list then
		// offers only its prompt.
		try {
			cars = new JSONObject(LoadActivity.carString);
		} catch (Exception e) {
			cars = new JSONObject();
		}
		fill(makeSpinner, R.string.select_make, pj.getMakes(cars));
		fill(modelSpinner, R.string.select_model, null);
		fill(yearSpinner, R.string.select_year, null);
		fill(optionSpinner, R.string.select_options, null);
		fill(radioSpinner, R.string.select_mfr, LoadActivity.radioNames);
		// Unlike fill, this adds no prompt. The Next check treats position 0 of this list as no
		// product chosen.
		if (productSpinner != null) {
			productSpinner.setAdapter(new ArrayAdapter<String>(parentActivity,
					android.R.layout.simple_spinner_item, LoadActivity.replacementPartNames != null
							? LoadActivity.replacementPartNames : new ArrayList<String>()));
		}

		// Each listener refills only the next list in make, model, year, option order. A refilled
		// list goes back to its prompt, so choices further down must be made again. Choosing a
		// prompt passes null for that level to ParseJSON.
		makeSpinner.setOnItemSelectedListener(new Chooser() {
			void chosen() {
				fill(modelSpinner, R.string.select_model, pj.getModels(cars, selected(makeSpinner)));
			}
		});
		modelSpinner.setOnItemSelectedListener(new Chooser() {
			void chosen() {
				fill(yearSpinner, R.string.select_year, pj.getYears(cars, selected(makeSpinner), selected(modelSpinner)));
			}
		});
		yearSpinner.setOnItemSelectedListener(new Chooser() {
			void chosen() {
				// getOptions takes the year first, then make and model.
				fill(optionSpinner, R.string.select_options, pj.getOptions(cars, selected(yearSpinner),
						selected(makeSpinner), selected(modelSpinner)));
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is true only when an entry other than the first is chosen in an existing
				// product list.
				boolean product = productSpinner != null && productSpinner.getSelectedItemPosition() > 0;
				// A chosen product stands in for the option, but a radio is always required.
				if ((selected(optionSpinner) == null && !product) || selected(radioSpinner) == null) {
					showDialog("Please select your vehicle and radio.");
					return;
				}
				// All car fields are saved even for a product, where any of them may be null while
				// its prompt shows.
				preferences.setCarYear(selected(yearSpinner));
				preferences.setCarMake(selected(makeSpinner));
				preferences.setCarModel(selected(modelSpinner));
				preferences.setCarOption(selected(optionSpinner));
				preferences.setSelectedRadioManufacturer(selected(radioSpinner));
				// configIds is indexed one behind replacementPartNames. For example, position 1
				// stores name 1 and config id 0.
				if (product) {
					int i = productSpinner.getSelectedItemPosition();
					preferences.setCP2ReplacementPart(LoadActivity.replacementPartNames.get(i));
					preferences.setCP2ReplacementConfigId(LoadActivity.configIds.get(i - 1));
				} else {
					// Otherwise the replacement-part settings left from an earlier product choice
					// are cleared.
					preferences.clearReplacementPartConfig();
				}
				// The string argument is never read by doInBackground.
				new AsyncDipTask().execute("");
			}
		});
		return view;
	}

	/** Puts the prompt first, then the choices */
	private void fill(Spinner spinner, int prompt, List<String> items) {
		// A fresh list is built each call. With the prompt at 0, item k of items lands at position
		// k+1, and a null items gives a list holding only the prompt.
		List<String> list = new ArrayList<String>();
		list.add(getString(prompt));
		if (items != null) {
			list.addAll(items);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/** The chosen item, or null while the prompt shows */
	private String selected(Spinner spinner) {
		// Position 0 is the prompt put there by fill, so null means nothing has been chosen at
		// that level yet.
		return spinner.getSelectedItemPosition() > 0 ? (String) spinner.getSelectedItem() : null;
	}

	private abstract class Chooser implements AdapterView.OnItemSelectedListener {
		/**
		 * chosen runs for every selection, prompt included. onNothingSelected does nothing.
		 */
		abstract void chosen();

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			chosen();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private void showDialog(String msg) {
		new AlertDialog.Builder(parentActivity).setTitle(R.string.app_name).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}

	/** HTTP Post Request -> the Dip Switch Values for the car (or product) and radio */
	private boolean getDips() {
		// One client is created per request. Its connection manager is shut down in finally on
		// every path, including the early non-200 return.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(LoadActivity.CP5_url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("message", "dipset"));
			// escape runs before form encoding, and UrlEncodedFormEntity then percent-encodes the
			// '+' signs. The server therefore receives literal plus signs where spaces and
			// newlines were. A null preference makes escape throw, which ends in the catch.
			nameValuePairs.add(new BasicNameValuePair("radio", escape(preferences.getSelectedRadioManufacturer())));
			if (preferences.isProductConfiguration()) {
				nameValuePairs.add(new BasicNameValuePair("configid", preferences.getCP2ReplacementConfigId()));
			} else {
				nameValuePairs.add(new BasicNameValuePair("year", preferences.getSelectedCarYear()));
				nameValuePairs.add(new BasicNameValuePair("make", escape(preferences.getSelectedCarMake())));
				nameValuePairs.add(new BasicNameValuePair("model", escape(preferences.getSelectedCarModel())));
				nameValuePairs.add(new BasicNameValuePair("option", escape(preferences.getSelectedOption())));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			// Any status other than 200 fails without reading the body.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// parsing.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			Log.v(TAG, "Your data: " + builder.toString());
			JSONObject dipset = new JSONObject(builder.toString());
			// A missing key, a non-string value, or non-numeric text in the two parses below
			// throws and falls to the catch, so the task reports FAIL.
			carDip = (String) dipset.get("car dipset");
			radioDip = (String) dipset.get("radio dipset");

			// For example, carDip "14" gives "1110", padded to "000000001110", of which the last
			// eight characters "00001110" are kept. radioDip "5" gives "0101". Values with more
			// than eight (or four) binary digits keep only their lowest ones.
			String dipStringCar = "00000000" + Integer.toBinaryString(Integer.parseInt(carDip));
			String dipStringRadio = "0000" + Integer.toBinaryString(Integer.parseInt(radioDip));
			// Each of the four values gets its own editor and its own commit.
			LoadActivity.prefs.edit().putString("carDipString", dipStringCar.substring(dipStringCar.length() - 8)).commit();
			LoadActivity.prefs.edit().putString("radioDipString", dipStringRadio.substring(dipStringRadio.length() - 4)).commit();
			LoadActivity.prefs.edit().putString("carDipSet", carDip).commit();
			LoadActivity.prefs.edit().putString("radioDipSet", radioDip).commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached only after an exception.
		return false;
	}

	private String escape(String name) {
		// replaceAll reads "&" as a regular expression and AMPERSAND as a replacement string, in
		// which '$' and '\' have special meaning.
		return name.replace(' ', '+').replace('\n', '+').replaceAll("&", LoadActivity.AMPERSAND);
	}

	/** Writes the configuration to the connected ControlPro */
	private boolean writeToDevice() {
		// The summary has the form year/make/model/radio. getBytes uses the platform's default
		// charset, and at most 32 of the resulting bytes are written, so a longer summary is cut.
		String userMemory = preferences.getSelectedCarYear() + "/" + preferences.getSelectedCarMake() + "/"
				+ preferences.getSelectedCarModel() + "/" + preferences.getSelectedRadioManufacturer();
		byte[] memory = userMemory.getBytes();
		// The && chain stops at the first call that returns false, so later writes are skipped.
		// Each DIP value is sent as one byte, so the cast keeps only its low eight bits.
		return Main.mService.UMS_SET_VEHICLE_CONFIG(new byte[] { (byte) Integer.parseInt(carDip) }, 1)
				&& Main.mService.UMS_SET_RADIO_CONFIG(new byte[] { (byte) Integer.parseInt(radioDip) }, 1)
				&& Main.mService.setUserMemory(memory, Math.min(memory.length, 32));
	}

	private class AsyncDipTask extends AsyncTask<String, Object, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the request starts. Because it is not
			// cancelable, Back cannot dismiss it while the request runs.
			loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// onPostExecute compares against these two exact strings.
			return getDips() ? "SUCCESS" : "FAIL";
		}

		@Override
		protected void onPostExecute(String result) {
			// loadingDialog is set in onPreExecute and cleared here, so a later task starts with
			// no stale dialog.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			if (result.equals("FAIL")) {
				showDialog("Failed to get the DIP switch settings from the server.");
			} else if (preferences.isDipsConfigMode() || preferences.isCP2Device()) {
				parentActivity.changeFragment(new DipSwitchSettingActivity());
			} else if (UsbConnectionService.accessoryConnected && Main.mBound) {
				if (writeToDevice()) {
					parentActivity.changeFragment(new SuccessFragment());
				} else {
					showDialog("Failed to write the configuration to the ControlPro.");
				}
			} else {
				parentActivity.changeFragment(new InstallationInsructionActivity());
			}
		}
	}

	/**
	 * These ParentConfigActivity hooks do nothing on this screen.
	 */
	@Override public void parseConfig() {}
	@Override public void isCPConnected() {}
	@Override public void open() {}
	@Override public void save() {}
	@Override public void load() {}
	@Override public void print() {}
}
