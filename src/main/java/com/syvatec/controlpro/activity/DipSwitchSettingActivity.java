/*
 * Shows the DIP switch positions for a chosen vehicle or product and its radio, then sends the
 * user on to text mapping, installation instructions or back to configuration. onAttach stores the
 * host Main activity, and onCreateView reads the selection and dip strings from
 * LoadActivity.prefs, binds the views, wires three buttons and paints each switch up or down from
 * its string. Button clicks move between fragments through the host's changeFragment. The share
 * button opens a dialog whose email choice saves the screen as a JPEG and sends it through an
 * ACTION_SEND chooser, while onActivityResult sends a config file whose path comes back in a
 * result with request code 99.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.util.ApplicationPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DipSwitchSettingActivity extends Fragment implements
		View.OnClickListener {
	/**
	 * Drawable resource names, looked up at runtime with getIdentifier, for a switch shown in the
	 * on and off positions.
	 */
	public static final String DIP_BUTTON_DOWN = "dip_button_down";

	public static final String DIP_BUTTON_UP = "dip_button_up";

	private static final String TAG = "DipSwitchSettingActivity";

	/**
	 * Placeholders only; onCreateView overwrites all four with stored values, which can be null
	 * when the key is missing.
	 */
	private String year = " ";

	private String make = " ";

	private String model = " ";

	private String brand = " ";

	public static Activity dipCtx;

	/**
	 * Set in onAttach, which runs before onCreateView, so ApplicationPreferences and the dialogs
	 * can rely on it.
	 */
	private Main parentActivity;

	Button carDipBtn1, carDipBtn2, carDipBtn3, carDipBtn4, carDipBtn5,
			carDipBtn6, carDipBtn7, carDipBtn8, radioDipBtn1, radioDipBtn2,
			radioDipBtn3, radioDipBtn4, nextbtn, ShareBtn, backBtn;

	private TextView carLabel;

	TextView selectCarTextView;

	TextView selectRadioTextView;

	/**
	 * Switch strings from preferences, one character per switch, where '1' means down; the car
	 * string needs at least eight characters and the radio string at least four.
	 */
	private String dipStringCar = null;

	private String dipStringRadio = null;

	/**
	 * Raw car and radio settings, passed unchanged to TextMappingActivity when the user chooses to
	 * customize mapping.
	 */
	private String carDip;

	Resources res;

	View view;

	ApplicationPreferences preferences;

	private String radioDip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dipswitch_setting, container, false);
		// The selection and dip values must be read before initializeViews, which puts them in the
		// labels, and the views must be bound before setListeners and _updateDips use the button
		// fields.
		preferences = new ApplicationPreferences(parentActivity);
		res = getResources();
		year = LoadActivity.prefs.getString("YEAR", null);
		make = LoadActivity.prefs.getString("MAKE", null);
		model = LoadActivity.prefs.getString("MODEL", null);
		brand = LoadActivity.prefs.getString("BRAND", null);
		dipStringCar = LoadActivity.prefs.getString("carDipString", null);
		dipStringRadio = LoadActivity.prefs.getString("radioDipString", null);
		carDip = LoadActivity.prefs.getString("carDipSet", null);
		radioDip = LoadActivity.prefs.getString("radioDipSet", null);
		initializeViews();
		setListeners();
		_updateDips();
		return view;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than Main.
		parentActivity = (Main) activity;
	}

	
	public void onStop() {
		super.onStop();
	}

	private void initializeViews() {
		carLabel = (TextView) view.findViewById(R.id.vehicleTextid);
		selectCarTextView = (TextView) view.findViewById(R.id.selectedCar);
		selectRadioTextView = (TextView) view.findViewById(R.id.selectedRadio);
		carDipBtn1 = (Button) view.findViewById(R.id.cardip1);
		carDipBtn2 = (Button) view.findViewById(R.id.cardip2);
		carDipBtn3 = (Button) view.findViewById(R.id.cardip3);
		carDipBtn4 = (Button) view.findViewById(R.id.cardip4);
		carDipBtn5 = (Button) view.findViewById(R.id.cardip5);
		carDipBtn6 = (Button) view.findViewById(R.id.cardip6);
		carDipBtn7 = (Button) view.findViewById(R.id.cardip7);
		carDipBtn8 = (Button) view.findViewById(R.id.cardip8);

		radioDipBtn1 = (Button) view.findViewById(R.id.radiodip1);
		radioDipBtn2 = (Button) view.findViewById(R.id.radiodip2);
		radioDipBtn3 = (Button) view.findViewById(R.id.radiodip3);
		radioDipBtn4 = (Button) view.findViewById(R.id.radiodip4);

		backBtn = (Button) view.findViewById(R.id.backBtn);
		nextbtn = (Button) view.findViewById(R.id.nextbtn);
		ShareBtn = (Button) view.findViewById(R.id.shareBtnId);
		// A product configuration shows its replacement part name; otherwise the label reads year,
		// make and model joined by single spaces, and a null value prints as "null".
		if (preferences.isProductConfiguration()) {
			carLabel.setText(getString(R.string.product) + " :");
			selectCarTextView.setText(preferences.getCP2ReplacementPart());
		} else {
			carLabel.setText(getString(R.string.car) + " :");
			selectCarTextView.setText(year + " " + make + " " + model);
		}
		selectRadioTextView.setText(brand);
}

	private void setListeners() {
		// Only back, next and share get listeners; the dip buttons display state and are not
		// clickable here.
		backBtn.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
		ShareBtn.setOnClickListener(this);
	}

	public void displayEdit() {

	}

	/**
	 * Joins the lines with no separator, since readLine drops line endings, so "a\nb" becomes
	 * "ab". Returns null if a read fails, and closing the reader in finally also closes the passed
	 * stream.
	 */
	public static StringBuilder inputStreamToString(InputStream is) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return answer;
	}

	// Each dip string is read right to left: the last character drives switch 1
	private void _updateDips() {
		// Example: "10000001" puts car switches 1 and 8 down and switches 2 to 7 up. Any character
		// other than '1', such as '0', shows the switch up.
		if (dipStringCar != null) {
			if (dipStringCar.charAt(7) == '1')
				carDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(6) == '1')
				carDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(5) == '1')
				carDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(4) == '1')
				carDipBtn4.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn4.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

			if (dipStringCar.charAt(3) == '1')
				carDipBtn5.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn5.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(2) == '1')
				carDipBtn6.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn6.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(1) == '1')
				carDipBtn7.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn7.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringCar.charAt(0) == '1')
				carDipBtn8.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				carDipBtn8.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
		}

		// The radio string works the same way over four switches, so "0011" puts radio switches 1
		// and 2 down and 3 and 4 up. A null string leaves the buttons with their layout
		// backgrounds.
		if (dipStringRadio != null) {
			if (dipStringRadio.charAt(3) == '1')
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringRadio.charAt(2) == '1')
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringRadio.charAt(1) == '1')
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
			if (dipStringRadio.charAt(0) == '1') 
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
					DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
					DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

			
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextbtn:
			// CP2 devices go straight to installation instructions; all others are first asked
			// whether to customize button mapping.
			if(preferences.isCP2Device()){
				showInstallScreen();
			} else {

				showTextMapDialog();
			}
			break;
		case R.id.backBtn:
			// Back always builds a new CreateConfigActivity instead of popping a back stack entry.
			Fragment newFragment = new CreateConfigActivity();
			parentActivity.changeFragment(newFragment);
			break;
		case R.id.shareBtnId:
			// Only id 1 wires the dialog's buttons and shows it.
			showShareDialog(1);
			break;
		default:
			break;
		}
	}

	

 

	private void showInstallScreen() {
		Fragment newFragment = new InstallationInsructionActivity();
		parentActivity.changeFragment(newFragment);
	}

	public void showTextMapDialog() {

		// A standard AlertDialog; each answer replaces this fragment, so the dialog does not come
		// back here.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// set positive button: Yes message
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The bundle keys match the preference keys the values were read from.
						Bundle args = new Bundle();
						args.putString("carDipSet", carDip);
						args.putString("radioDipSet", radioDip);
						Fragment fragment = new TextMappingActivity();
						fragment.setArguments(args);
						parentActivity.changeFragment(fragment);
					}
				});
		// set negative button: NO message
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining skips mapping and goes to the same installation screen CP2 devices
				// reach directly.
				Fragment newFragment = new InstallationInsructionActivity();
				parentActivity.changeFragment(newFragment);
			}
		});
		// set dialog message
		builder.setTitle("Control Pro");
		builder.setMessage("Would you like to customize button mapping?");

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void showCustomDialog(int id, boolean isSingleBtn, String titleTxt) {
		// A transparent window background lets the layout's own popup drawable supply the visible
		// shape.
		final Dialog dialog = new Dialog(parentActivity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);
		RelativeLayout popup = (RelativeLayout) dialog
				.findViewById(R.id.popupId);
		TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);

		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");

		// With a single button only OK shows, over a one-button background; otherwise all three
		// buttons stay visible over the two-button background.
		if (isSingleBtn) {
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		} else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		// Only id 1 attaches listeners and shows the dialog; any other id builds it but never
		// displays it. In case 1 each button just dismisses, and setCancelable(false) makes these
		// buttons the only way to close it.
		switch (id) {
		case 1:
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}

	private void shareDipScreen() {

		try {
			// The root view captures the whole window, not just this fragment's layout.
			View carSettingScreen = nextbtn.getRootView();
			carSettingScreen.setDrawingCacheEnabled(true);
			// The cached bitmap is copied before the drawing cache is switched off, because
			// disabling it releases the cache.
			Bitmap bitmap = Bitmap.createBitmap(carSettingScreen
					.getDrawingCache());
			carSettingScreen.setDrawingCacheEnabled(false);
			File sdCard = Environment.getExternalStorageDirectory();
			// Writes to a fixed name in a ControlPro folder on external storage, so each share
			// overwrites the last image; the mkdirs result is not checked, and a missing folder
			// surfaces as FileNotFoundException below.
			sdCard = new File(sdCard.getAbsolutePath() + "/ControlPro");
			sdCard.mkdirs();
			File imageFile = new File(sdCard, "DipScreen.jpeg");

			OutputStream fout = new FileOutputStream(imageFile);
			try {
				// JPEG at quality 90; the inner finally closes the stream even when compressing or
				// flushing fails.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
			} finally {
				fout.close();
			}
			Uri imageUri = Uri.fromFile(imageFile);
			Intent i = new Intent(Intent.ACTION_SEND);
			// The "message/rfc822" type steers the chooser toward email apps, and the image
			// travels as EXTRA_STREAM.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, "ControlPro Dip Switch Screen");
			i.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(parentActivity, "There are no email configured.",
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(parentActivity, "Failed to share the DIP switch screen.", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(parentActivity, "Failed to share the DIP switch screen.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(parentActivity, "Failed to share the DIP switch screen.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 99 is handled; every result still goes to the superclass afterward.
		if (requestCode == 99) {

			if (resultCode == Activity.RESULT_OK) {

				// The chosen path comes back in a string extra, and nothing is sent unless that
				// file exists.
				String resultPath = data
						.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
				File configFile = new File(resultPath);
				if (configFile.exists()) {
					try {

						Uri configUri = Uri.fromFile(configFile);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_SUBJECT,
								"ControlPro Config File");
						i.putExtra(Intent.EXTRA_STREAM, configUri);
						// Sent the same way as the screen image, with the config file's URI as the
						// stream.
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(parentActivity,
								"There are no email configured.",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.v(TAG, "FAILED TO GET PATH");
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	public void showShareDialog(int id) {

		final Dialog dialog = new Dialog(parentActivity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.share_dialog);
		dialog.setCancelable(true);
		RelativeLayout popup = (RelativeLayout) dialog
				.findViewById(R.id.popupId);
		Button emailBtn = (Button) dialog.findViewById(R.id.emailbtn);
		Button printBtn = (Button) dialog.findViewById(R.id.printBtn);
		Button smsBtn = (Button) dialog.findViewById(R.id.smsBtn);
		// Blue is the exact value "blue_", compared ignoring case; any other APP_COLOR gets the
		// black popup.
		if (LoadActivity.APP_COLOR.equalsIgnoreCase("blue_")) {
			popup.setBackgroundResource(res.getIdentifier("blue_popups_bg",
					"drawable", parentActivity.getPackageName()));
		} else {
			popup.setBackgroundResource(res.getIdentifier("black_popups_bg",
					"drawable", parentActivity.getPackageName()));
		}

		// The email button always uses the blue drawable, whatever the app color.
		emailBtn.setBackgroundResource(res.getIdentifier("blue_email_bt",
				"drawable", parentActivity.getPackageName()));

		switch (id) {
		case 1:
			emailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hover drawable is set just before the dialog closes, then the screen is
					// captured and shared.
					v.setBackgroundResource(res.getIdentifier(
							"blue_email_bt_hover", "drawable",
							parentActivity.getPackageName()));
					dialog.dismiss();
					shareDipScreen();

				}
			});

			// Print and SMS only close the dialog.
			printBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			smsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}

}
