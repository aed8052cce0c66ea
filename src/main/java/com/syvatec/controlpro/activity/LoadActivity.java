/*
 * Runs the start-up screen: it sizes and orients the layout, resets stored preferences, binds the
 * USB accessory service to read the device's versions and DIP settings, and then fetches car,
 * radio and replacement-part data from the web service. When an accessory is attached, it asks the
 * server whether firmware, bootloader or bootloader-updater releases are newer than the device's
 * versions. It can then download them into a time-stamped folder along with a serialized map of
 * the downloaded file paths. Results are kept in public static fields that other screens read, and
 * each path ends in a dialog or in starting Main.
 */
package com.syvatec.controlpro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syvatec.controlpro.R;
import com.syvatec.controlpro.accessory.ControlProAccessory;
import com.syvatec.controlpro.http.ControlProRESTClient;
import com.syvatec.controlpro.http.WebkitCookieManagerProxy;
import com.syvatec.controlpro.http.model.ReplacementPart;
import com.syvatec.controlpro.json.ParseJSON;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity shown when the user starts ControlPRO */
public class LoadActivity extends Activity {

	/* Static Variables */
	public static final String GLOBAL_COLR = "APP_COLOR";
	/**
	 * Preference keys for the configuration folder, the firmware folder, and the folder of the
	 * last successful download, which _checkForUpdate reads to detect releases that are already
	 * downloaded.
	 */
	public static final String CONFIG_STORE_KEY = "APP_CONFIG_STORE";
	public static final String FW_STORE_KEY = "APP_FW_STORE";
	public static final String FW_DWLD_KEY = "APP_FW_DOWNLOADED";

	/* CP5 Accessory Version Numbers */
	public static final String FW_VER = "CP5_FM_VERSION";
	/**
	 * Preference keys under which the service callback stores the hardware and bootloader versions
	 * read from the device and loadVersions reads them back.
	 */
	public static final String HW_VER = "CP5_HM_VERSION";
	public static final String BL_VER = "CP5_BL_VERSION";

	/* static Logical & Flags Variables */
	public static boolean isLoadScreenRunning = false;
	public static int selectedBtn = 0;

	private static final String TAG = "LoadActivity";
	/**
	 * Prefix of the colour theme, read from GLOBAL_COLR in viewDidLoad with this value as the
	 * fallback.
	 */
	public static String APP_COLOR = "blue_";
	public static String AMPERSAND = "0x3CE9";
	public static boolean isLive = false;
	public static boolean isTablet = false;

	/* Connected Device Variables */
	public static ControlProAccessory cpAccessory;
	/**
	 * Service instance taken from the binder in onServiceConnected; it is only meaningful while
	 * mBound is true.
	 */
	public static UsbConnectionService mService;

	public static boolean debug = false;
	/**
	 * Decimal strings of the two DIP bytes the device reports: carDip from byte 0 and radioDip
	 * from byte 1.
	 */
	public static String radioDip;
	public static String carDip;

	public static int screenHeight, screenWidth;

	/**
	 * Two bytes from getDipSwitchSettings, car first then radio; this is replaced by whatever the
	 * service returns, possibly null.
	 */
	public static byte[] cp5carDipbyte = new byte[2];
	/**
	 * Vehicle configuration bytes read last in the service-connection sequence.
	 */
	public static byte[] umsVConfig = new byte[1];

	/* ControlPro Service Variables */
	public static boolean mBound = false;

	/* AsyTask */
	public static AsyncCheckUpdateTask checkUpdateTask;
	/**
	 * Created in AsyncCheckUpdateTask.onPostExecute just before the update dialog, and executed by
	 * that dialog's YES button, because an AsyncTask can only be executed once.
	 */
	public static DownloadTask dnwldTask;

	/* Files and Directiories Paths */
	public static String FM_PATH;
	/**
	 * Both paths are set in viewDidLoad; FM_PATH can later be replaced by the folder picked in the
	 * file browser.
	 */
	public static String CONFIG_PATH;

	public static String CP5_url = null;
	/**
	 * The web-service URL with an open message parameter, so appending "cars" or "radios" selects
	 * the request.
	 */
	public static String CP5_baseUrl = null;

	/* ControlPro Version Numbers */
	public static String CP5fmverNo = "0.0";
	/**
	 * Versions stay "0.0" until the device reports them, and these values are what _checkForUpdate
	 * sends to the server.
	 */
	public static String CP5hwverNo = "0.0";
	public static String CP5blverNo = "0.0";

	/* Update ids returned by the server */
	private static String resfw;
	/**
	 * Release ids from the last update check; the text "no update" means nothing for that part,
	 * and any other value is used as the id in the download URL and stored once downloaded.
	 */
	private static String resbl;
	private static String resblUb;

	public static ArrayList<String> radioNames;
	public static Activity loadCtxt;

	/**
	 * A single progress dialog shared by the three tasks; each task creates it in onPreExecute and
	 * dismisses and nulls it in onPostExecute.
	 */
	public static ProgressDialog loadingDialog;

	public static String carString;
	public static List<String> Makes;

	/**
	 * Filled in by AsyncVehicleRadioTask; replacementPartNames begins with an extra "None" entry,
	 * so it is one longer than configIds.
	 */
	public static List<ReplacementPart> replacementPartList;
	public static List<String> replacementPartNames;
	public static List<String> configIds;

	/**
	 * Connection and socket timeouts in milliseconds for the car and radio requests: 1200000 ms is
	 * 20 minutes.
	 */
	int timeoutConnection = 1200000;
	int timeoutSocket = 1200000;

	public static Resources res;// to access predefined resources
	public static SharedPreferences prefs;

	private RelativeLayout bgImage;
	TextView versionId;

	/* Connecton Status Listener */
	public static ServiceConnection mConnection = new ServiceConnection() {
		// Runs when the bind in viewDidLoad succeeds: it stores the service and posts the device
		// queries to a Handler on the current thread.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, get Service instance from service
			UsbConnectionService.LocalBinder binder = (UsbConnectionService.LocalBinder) service;
			mService = binder.getServerInstance();

			// Set boolean flag
			mBound = true;

			// The runnable checks mBound again because it runs later and onServiceDisconnected may
			// have cleared the flag in between.
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					if (mBound) {
						// In bootloader mode the device is only told to start its application, and
						// no versions are read during this connection.
						if (mService.getConnectionType() == UsbConnectionService.ConnectionType.BOOTLOADER) {
							if (LoadActivity.debug) {
								// in bootloader, so jump to firmware
								Toast.makeText(loadCtxt,
										"Jumping to application",
										Toast.LENGTH_SHORT).show();
							}

							Log.d(TAG, "Jumping to application");
							// After runApp nothing more is queried here, so the stored versions
							// keep their previous or default values.
							mService.runApp();

						} else if (mService.getConnectionType() == UsbConnectionService.ConnectionType.APPLICATION) {
							// Get Firmware & hw & boot loader Versions
							byte[] recData = mService.getProductVersion();
							if (recData != null) {
								// Joins the first three reply bytes with dots; for example, bytes
								// 1, 4 and 2 give "1.4.2".
								CP5fmverNo = new String(recData[0] + "."
										+ recData[1] + "." + recData[2]);

								// The version is saved to preferences so that loadVersions can
								// restore it later without the device.
								prefs.edit()
										.putString(LoadActivity.FW_VER,
												CP5fmverNo).commit();// put the
								// FW_VER

								if (LoadActivity.debug) {
									Toast.makeText(loadCtxt,
											"FMV VER :" + CP5fmverNo,
											Toast.LENGTH_LONG).show();
								}
								Log.d(TAG, "FMV VER :" + CP5fmverNo);
							}

							// Waits 200 ms between device queries; each wait blocks the thread
							// running this runnable.
							SystemClock.sleep(200);
							// The bootloader reply carries two versions: bytes 0 to 2 form the
							// bootloader version and bytes 3 and 4 form the hardware version, for
							// example 2, 0, 1, 3, 1 giving "2.0.1" and "3.1".
							recData = mService.getBootLoaderVersion();
							if (recData != null) {
								CP5blverNo = new String(recData[0] + "."
										+ recData[1] + "." + recData[2]);
								CP5hwverNo = new String(recData[3] + "."
										+ recData[4]);

								prefs.edit()
										.putString(LoadActivity.HW_VER,
												CP5hwverNo).commit();// put the
								// HW_VER

								prefs.edit()
										.putString(LoadActivity.BL_VER,
												CP5blverNo).commit();// put the
								// BL_VER

								if (LoadActivity.debug) {
									Toast.makeText(loadCtxt,
											"BL VER :" + CP5blverNo,
											Toast.LENGTH_LONG).show();
									Toast.makeText(loadCtxt,
											"HW VER :" + CP5hwverNo,
											Toast.LENGTH_LONG).show();
								}
								Log.d(TAG, "BL VER :" + CP5blverNo + " HW VER :"
										+ CP5hwverNo);
							}

							SystemClock.sleep(200);
							// On a null reply the DIP strings keep their earlier values, but the
							// byte array field itself becomes null.
							cp5carDipbyte = mService.getDipSwitchSettings();
							if (cp5carDipbyte != null) {
								// Masking with 0xff reads the byte as unsigned, so a byte of 0xFF
								// gives "255" rather than "-1".
								int dip = cp5carDipbyte[0] & 0xff;
								carDip = Integer.toString(dip);
								int dip2 = cp5carDipbyte[1] & 0xff;
								radioDip = Integer.toString(dip2);
								if (LoadActivity.debug) {
									Toast.makeText(loadCtxt,
											"car & radio dip from ControlPro int "
													+ carDip + " : " + radioDip,
											Toast.LENGTH_SHORT).show();
								}
								Log.d(TAG,
										"car & radio dip from ControlPro int  "
												+ carDip + " : " + radioDip);
							}

							SystemClock.sleep(200);
							// The vehicle configuration is read last and stored without any null
							// check or logging.
							umsVConfig = mService.UMS_GET_VEHICLE_CONFIG();

						} // else if
					} // if
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag stops a posted runnable that has not yet run from using the
			// service, and it stops onStop from unbinding again.
			mBound = false;
		}
	};

	Runnable runnable;
	/**
	 * True only while a large screen that is not yet in landscape waits for its orientation change
	 * before the view is built.
	 */
	boolean SEVENorTEN = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics()); // Enable Crashlytics
		Log.d(TAG, "in onCreate method of SplashScreen class.");

		// XLARGE and LARGE screens are locked to landscape, and NORMAL and SMALL screens to
		// portrait; an undefined size sets no orientation and loads the view at once.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// on a large screen device ... tablet design
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SEVENorTEN = false;

		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// on a large screen device ... tablet design
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// If a large device is still in portrait when landscape is requested, the view waits
			// for the change; if it is already landscape, the view loads now.
			SEVENorTEN = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SEVENorTEN = false;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SEVENorTEN = false;
		}

		// 7" tablets not yet in landscape load the view once the orientation change arrives
		if (!SEVENorTEN) {
			// When the view waits, onConfigurationChanged calls viewDidLoad instead.
			viewDidLoad();
		}
	}

	/**
	 * Removes every key in the app's private preferences; viewDidLoad calls it before reading
	 * anything, so later reads there get their defaults.
	 */
	@SuppressLint("CommitPrefEdits")
	public void clearSharedPreferences() {
		// CLEAR ALL DATA FROM PREFERENCE
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * Builds the view only once for a waiting large screen, because viewDidLoad resets SEVENorTEN.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged.");

		if (SEVENorTEN) {
			viewDidLoad();
		}

	}

	/**
	 * Sets the static context, resources and preferences first, because isOnline, showCustomDialog
	 * and the service callback all use them.
	 */
	private void viewDidLoad() { // entry point to the application
		Log.d(TAG, "viewDidLoad in SplachScreen class");

		setContentView(R.layout.splash);
		SEVENorTEN = false;
		// The same size test as onCreate, but XLARGE and LARGE both count as tablet here.
		isTablet = isTablet();

		CP5_url = "http://cp-backend.example/controlpro/webservices_prod/controlpro.php?client=android";
		// Requests are formed by appending a message name, for example "cars" or "radios".
		CP5_baseUrl = CP5_url + "&message=";

		Log.d(TAG, "BASE URL :" + CP5_url);
		// to get the view activites properly while loading
		loadCtxt = LoadActivity.this;
		// Static resources are needed by initializeViews to look up the background by name.
		LoadActivity.res = getResources();

		// Preferences must be set before clearSharedPreferences, which edits them.
		prefs = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// Because the preferences were just cleared, the three reads below return their defaults:
		// the current APP_COLOR, and the app's files directory for both paths.
		clearSharedPreferences(); // clear old version shared references from
		// memory

		APP_COLOR = prefs.getString(GLOBAL_COLR, APP_COLOR);
		// FM_PATH always ends up non-null here, so the external-storage branches in the download
		// code are only reached if FM_PATH is set to null later, for example by a browse result
		// that carries no path.
		FM_PATH = prefs.getString(FW_STORE_KEY, getFilesDir().getAbsolutePath());
		CONFIG_PATH = prefs.getString(CONFIG_STORE_KEY,
				getFilesDir().getAbsolutePath());

		// Putting null for a key removes that key from SharedPreferences; these nine keys are
		// already gone after the clear.
		prefs.edit().putString("YEAR", null).commit();//  clear  year
		prefs.edit().putString("MAKE", null).commit();// clear make
		prefs.edit().putString("MODEL", null).commit();// clear model
		prefs.edit().putString("BRAND", null).commit();// clear  brand
		prefs.edit().putString("OPTION", null).commit();// clear  option
		prefs.edit().putString("carDipSet", null).commit();// clear  car dip
		prefs.edit().putString("radioDipSet", null).commit();// clear radio dip
		prefs.edit().putString("remaping", null).commit();//clear old reference
		prefs.edit().putString("BACK", null).commit();//clear old reference

		Log.d(TAG, "color :" + APP_COLOR + "FW_PATH :" + FM_PATH
				+ " CONFIG_PATH :" + CONFIG_PATH);

		// initializeViews reads isTablet, so that flag must be set first.
		initializeViews(); // initiate All elements of the Screens
		getScreenSize();

		/* Bind LocalUsbService */
		Intent intent = new Intent(this, UsbConnectionService.class);
		// The service is bound only when an accessory is already attached; otherwise mBound stays
		// false and onStop does not unbind.
		if (UsbConnectionService.accessoryConnected) {
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		/* Get application version from Package Manager */
		try {
			// The version name comes from the package info; if the package is not found, the label
			// keeps its layout text.
			String appVersion = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
			versionId.setText(getResources().getString(R.string.version)
					+ appVersion);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		final Handler myHandler = new Handler();
		// Offline, the user sees a one-button dialog whose buttons open Main, and the menu UI
		// update runnable is posted; online, the data task runs.
		if (!isOnline()) {
			showCustomDialog(1, true,
					"No network..! Please check your Internet Connections");

			if (isTablet) {
				myHandler.post(MenuViewTablet.updateTabletUI);

			} else {
				// Normal sized layout
				myHandler.post(MenuView.updatePhoneUI);
			}

		} else {
			// The data task continues the flow: it goes to Main when no accessory is attached, and
			// to the update check otherwise.
			AsyncVehicleRadioTask getConfigTask = new AsyncVehicleRadioTask();
			getConfigTask.execute("");
		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// The flag is true between onResume and onStop.
		isLoadScreenRunning = true;
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop.");
		isLoadScreenRunning = false;
		/* Unbind the UsbService */
		if (mBound) {
			// Unbinding only when bound avoids unbinding a connection that was never made or was
			// already dropped.
			unbindService(mConnection);
			mBound = false;
		}
		super.onStop();
	}

	/**
	 * Only two background names are used, one for tablets and one for phones; APP_COLOR does not
	 * affect this choice.
	 */
	private void initializeViews() {
		versionId = (TextView) findViewById(R.id.versionId);
		bgImage = (RelativeLayout) findViewById(R.id.bgImgId);// to get set of
		// images
		int resId = 0;
		String mDrawableName = "";
		if (isTablet) {
			mDrawableName = "blue_tablet_default";

		} else {
			mDrawableName = "blue_default";
		}

		// getIdentifier returns 0 when no drawable has that name.
		resId = res.getIdentifier(mDrawableName, "drawable", getPackageName());
		bgImage.setBackgroundResource(resId);// default background image
	}

    /**
     * Get screen type.
     * @param context
     * @return tablet (true) or phone (false).
     */
    public static boolean isTablet(Context context) {
        // XLARGE and LARGE return true; NORMAL, SMALL and an undefined size return false.
        boolean result = false;
        if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // on a large screen device ... tablet
            result = true;
        } else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ... tablet
            result = true;
        } else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // not large
            result = false;
        } else if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // not large
            result = false;
        }
        return result;
    }

	/**
	 * Get screen type.
	 * @return tablet (true) or phone (false).
	 */
	private boolean isTablet() {
	   // Wraps the static check with this activity as the context.
	   return LoadActivity.isTablet(this);
	}

	@SuppressWarnings("deprecation")
	private void getScreenSize() {
		// Stores the display's pixel size in static fields for other screens.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		Log.d("MY", "Actual Screen Height = " + screenHeight + " Width = "
				+ screenWidth);
	}

	/**
	 * @return network connection status.
	 */
	public static boolean isOnline() {
		// Any exception, including a null loadCtxt before viewDidLoad has run, makes this return
		// false.
		try {
			ConnectivityManager cm = (ConnectivityManager) loadCtxt
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Connecting also counts as online, so a link that is still coming up is reported as
			// true.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		this.finish();
	}

	/**
	 * Reads an asset file and concatenates its lines without newlines; on an IOException the text
	 * read so far, possibly empty, is returned.
	 */
	public String readJSON(String jsonName) throws JSONException {
		StringBuffer sb = new StringBuffer();
		String temp = new String();
		BufferedReader br = null;

		try {
			// The 8192-character buffer suits files made of many lines.
			br = new BufferedReader(new InputStreamReader(getAssets().open(jsonName)), 8192);
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Concatenates all lines of the stream without separators; a read error is printed and the
	 * partial text is returned.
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
		}
		return answer;
	}

	/**
	 * Builds a no-title dialog that cannot be cancelled with Back; the id picks the button labels
	 * and actions, and isSingleBtn picks a one-button or two-button look.
	 */
	private static void showCustomDialog(int id, boolean isSingleBtn,
			String titleTxt) {
		/* Create Dialog With No Title Header */
		final Dialog dialog = new Dialog(loadCtxt);
		// A transparent window background lets the layout's own popup image show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);

		final Button yesBtn, noBtn, okBtn;

		/* Initialize Views */
		RelativeLayout popup = (RelativeLayout) dialog
				.findViewById(R.id.popupId);
		TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		noBtn = (Button) dialog.findViewById(R.id.noBtn);
		okBtn = (Button) dialog.findViewById(R.id.okBtn);

		/* Set Button Text OnStart */
		if (id == 2) {
			// Only dialog 2 relabels YES and NO as Browse and Cancel.
			yesBtn.setText("Browse");
			noBtn.setText("Cancel");
			okBtn.setText("OK");
		} else {
			yesBtn.setText("YES");
			noBtn.setText("NO");
			okBtn.setText("OK");
		}

		/* If Single Button Available Set Background accordintly */
		if (isSingleBtn) {
			// In single-button mode only OK is shown, so the YES and NO handlers below cannot be
			// reached.
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);

		} else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		// An id other than 1, 2 or 3 sets no listeners and never shows the dialog.
		switch (id) {
		case 1: // Not Connected Layout

			// Every button of dialog 1 closes it and opens Main, so the user can always go on past
			// an error.
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			yesBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			dialog.show();
			break;

		// Dialog 2 lets the user choose a firmware folder; the result comes back with request code
		// 88.
		case 2: // Browse

			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			yesBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The file browser is started for a directory choice, with the type extra set
					// to "firmware".
					Intent conlocationIntnet = new Intent(
							"ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
							null, loadCtxt, FileBrowserActivity.class);
					conlocationIntnet.putExtra(
							"ua.com.vassiliev.androidfilebrowser.type",
							"firmware");
					loadCtxt.startActivityForResult(conlocationIntnet, 88);
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			dialog.show();
			break;

		// CHECK FOR UPDATE

		case 3:

			// Dialog 3 asks about an update; OK and NO open Main and YES starts the download.
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			yesBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// dnwldTask must be a fresh task, because executing the same AsyncTask twice
					// throws an IllegalStateException.
					dnwldTask.execute("");
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});

			dialog.show();
			break;
		}

	}

	/* Loads the stored ControlPro version numbers from the preferences */
	public static void loadVersions() {
		// Restores the versions saved by the service callback, with "0.0" for any version never
		// stored.
		CP5fmverNo = prefs.getString(FW_VER, "0.0");
		CP5hwverNo = prefs.getString(HW_VER, "0.0");
		CP5blverNo = prefs.getString(BL_VER, "0.0");

		Log.d(TAG, "FMV VER :" + CP5fmverNo + "BL VER :" + CP5blverNo
				+ "HW VER :" + CP5hwverNo);
		if (LoadActivity.debug) {
			Toast.makeText(loadCtxt, "FMV VER :" + CP5fmverNo,
					Toast.LENGTH_LONG).show();
			Toast.makeText(loadCtxt, "BL VER :" + CP5blverNo,
					Toast.LENGTH_LONG).show();
			Toast.makeText(loadCtxt, "HW VER :" + CP5hwverNo,
					Toast.LENGTH_LONG).show();

		}
	}

	/* private Methods Below */
	/* Function to check for update from Server */
	private String _checkForUpdate(String fw, String hw, String bl) {

		// Posts the device versions to the server and returns "UPDATE", "NOUPDATE", "DOWNLOADED",
		// "SER_FAIL" or "NW_FAIL".
		StringBuilder builder = new StringBuilder();
		HttpResponse response;
		// Any exception before the server reply is parsed leaves the result "NW_FAIL".
		String result = "NW_FAIL";
		boolean result_FW = false, result_BLUB = false, result_BL = false;
		HttpClient httpclient = new DefaultHttpClient();

		try {
			// Spaces and newlines in the URL are replaced with '+' so that URI parsing accepts
			// them.
			URI uri = new URI(CP5_url.replace(' ', '+').replace('\n', '+'));
			HttpPost httppost = new HttpPost(uri);
			Log.d(TAG + "uri", uri.toString());

			// The form carries message=releases plus the firmware, hardware and bootloader
			// versions.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("message", "releases"));
			// Firmware Version
			nameValuePairs.add(new BasicNameValuePair("firmware", fw));
			// Hardware Version
			nameValuePairs.add(new BasicNameValuePair("hardware", hw));
			// BootLoader Version
			nameValuePairs.add(new BasicNameValuePair("bootloader", bl));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// The client is shut down in the finally block whether the request succeeds or fails.
			response = httpclient.execute(httppost);

			int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 gives "SER_FAIL" without reading the body.
			if (statusCode == 200) { // Successful Transaction
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;

				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				Log.v(TAG, "Your data: " + builder.toString());
				JSONObject jsobj;
				jsobj = new JSONObject(builder.toString());
				// A missing key makes get throw a JSONException, and a non-string value makes the
				// cast fail; both end in the catch with "NW_FAIL".
				resfw = (String) jsobj.get("Firmware");
				resbl = (String) jsobj.get("Bootloader");
				resblUb = (String) jsobj.get("Bootloader_Updater");
				Log.d("RESPONSE : ", "Bootloader_Updater :" + resblUb
						+ " Bootloader :" + resbl + " Firmware :" + resfw);

				// Each release counts as needed unless its value is "no update", ignoring case.
				if (resfw != null) {
					if (resfw.equalsIgnoreCase("no update")) {
						result_FW = false;

					} else {
						result_FW = true;
					}

				}
				if (resblUb != null) {
					if (resblUb.equalsIgnoreCase("no update")) {
						result_BLUB = false;

					} else {
						result_BLUB = true;
					}

				}

				if (resbl != null) {
					if (resbl.equalsIgnoreCase("no update")) {
						result_BL = false;

					} else {
						result_BL = true;
					}

				}

				// For example, Firmware "12" with the other two set to "no update" gives "UPDATE".
				if (result_FW || result_BLUB || result_BL) {
					result = "UPDATE";

				} else {
					result = "NOUPDATE";
				}

				/* Based on previous firmware check Update Downloaded */

				String donwloadedPath = prefs.getString(FW_DWLD_KEY, "null");

				// Releases can only count as already downloaded when an earlier download folder is
				// recorded and still exists.
				if (!donwloadedPath.equalsIgnoreCase("null")) {

					File dir = new File(donwloadedPath);

					// Each needed release is compared with the id stored when it was last
					// downloaded; a part with no stored id stays needed.
					if (result.equals("UPDATE") && dir.exists() == true) {
						// Check For Firmware

						if (result_FW) {
							try {
								// The firmware id stored by DownloadTask is compared numerically
								// with the server's id.
								String checkfmIdStr = prefs.getString(
										LoadFirmwareActivity.firmwareFile,
										"NOUPDATE");

								if (!checkfmIdStr.equals("NOUPDATE")) {
									int fmId = Integer.parseInt(resfw);
									int checkfmId = Integer
											.parseInt(checkfmIdStr);

									// For example, server id 12 against stored id 12 clears the
									// flag, while stored id 10 keeps it; if either id fails to
									// parse, the exception is printed and the flag stays set.
									if (fmId <= checkfmId) {
										result_FW = false; // already downloaded

									} else {
										result = "UPDATE";
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Check For Bootloader

						if (result_BL) {
							try {
								String checkBlIdStr = prefs.getString(
										LoadFirmwareActivity.bootloaderFile,
										"NOUPDATE");

								if (!checkBlIdStr.equals("NOUPDATE")) {
									int blId = Integer.parseInt(resbl);
									int checkBlId = Integer
											.parseInt(checkBlIdStr);

									if (blId <= checkBlId) {
										result_BL = false; // already downloaded

									} else {
										result = "UPDATE";
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Check For Bootloader Updater

						if (result_BLUB) {
							try {
								String checkBlUprIdStr = prefs
										.getString(
												LoadFirmwareActivity.bootloaderUpdtrFile,
												"NOUPDATE");

								if (!checkBlUprIdStr.equals("NOUPDATE")) {
									int blUbId = Integer.parseInt(resblUb);
									int checkBlUprId = Integer
											.parseInt(checkBlUprIdStr);

									if (blUbId <= checkBlUprId) {
										result_BLUB = false; // already downloaded

									} else {
										result = "UPDATE";
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						// When every needed release has already been downloaded, the result
						// becomes "DOWNLOADED" instead of "UPDATE".
						if (!result_FW && !result_BL && !result_BLUB) {
							result = "DOWNLOADED";
						}
					}
				}

			} else { // Server Fail
				// A reached server with a non-200 status is told apart from a network or parse
				// failure.
				result = "SER_FAIL";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection manager is always shut down, even after an exception.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

/* To Download Files From Url and Store in specific Path */

	public  boolean DownloadFromUrl(String DownloadUrl, String fileName) {

		// The time stamp is the year followed by month, day, hour and minute, each zero-padded to
		// two digits, with Calendar.MONTH counting from zero.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		String dateStr = String.format(Locale.US, "%d%02d%02d%02d%02d", year, month,
				date, hour, min);
        boolean result;
		try {

			File dir;

			// The folder is made under FM_PATH, or under external storage when FM_PATH is null,
			// with a new folder name each minute.
			if (LoadActivity.FM_PATH == null) {
				File root = Environment.getExternalStorageDirectory();
				dir = new File(root.getAbsolutePath() + "/ControlPRO/SWI-CP5_"
						+ dateStr);

			} else {
				dir = new File(LoadActivity.FM_PATH + "/SWI-CP5_" + dateStr);
			}

			if (dir.exists() == false) {
				dir.mkdirs();
			}

			// A webkit cookie proxy is installed as the process-wide default CookieHandler before
			// connecting, so the URLConnection below sends and stores cookies through it.
			CookieSyncManager.createInstance(loadCtxt);
			CookieManager.getInstance().setAcceptCookie(true);
			WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(
					null, CookiePolicy.ACCEPT_ALL);
			java.net.CookieHandler.setDefault(coreCookieManager);

			URL url = new URL(DownloadUrl);
			File file = new File(dir, fileName);

			long startTime = System.currentTimeMillis();

			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + fileName);

			/*
			 * Open a connection to that URL and define InputStreams to read
			 * from it.
			 */
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			// The whole response is read one byte at a time into memory before anything is
			// written, so the file is created only after the download completes.
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* Write the bytes read to the file. */
			FileOutputStream fos = new FileOutputStream(file);
			// The output file is replaced if it already exists.
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			Log.d("DownloadManager", "download ready in"
					+ ((System.currentTimeMillis() - startTime) / 1000) + " sec");

			result = true;
			String storeDir = dir.getAbsolutePath();

			// The folder is recorded only after a successful write; _checkForUpdate uses it to
			// tell that releases are already downloaded.
			prefs.edit()
					.putString(FW_DWLD_KEY, storeDir)
					.commit();// set the Download info true as the file is
			// downloaded and stored the path

		} catch (IOException e) {
			Log.d("DownloadManager", "Error: " + e);
			result = false;
		}

		return result;
	}

	/**
	 * Same as the two-argument version, but it writes into a folder the caller gives; the folder
	 * must already exist, or opening the output file fails with an IOException and false is
	 * returned.
	 */
	public boolean DownloadFromUrl(String DownloadUrl, File dir, String fileName) { // this is the downloader method
		boolean result;
		try {
			// The cookie handler is installed again on each call, replacing any earlier default.
			CookieSyncManager.createInstance(loadCtxt);
			CookieManager.getInstance().setAcceptCookie(true);
			WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(
					null, CookiePolicy.ACCEPT_ALL);
			java.net.CookieHandler.setDefault(coreCookieManager);

			URL url = new URL(DownloadUrl);
			File file = new File(dir, fileName);

			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + fileName);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/* Define InputStreams to read from the URLConnection. */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			try {
				// The stream is closed in the finally block even if reading fails.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* Write the bytes read to the file. */
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			Log.d("DownloadManager", "download ready in"
					+ ((System.currentTimeMillis() - startTime) / 1000) + " sec");

			result = true;
			String storeDir = dir.getAbsolutePath();

			// Each success records the same folder, so after a DownloadTask run the key points to
			// that run's folder.
			prefs.edit()
					.putString(FW_DWLD_KEY, storeDir)
					.commit();// set the Download info true as the file is
			// downloaded and stored the path

		} catch (IOException e) {
			Log.e("DownloadManager", "Error: " + e);
			result = false;
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		/* Firmware Browser for Firmware and Bootloaders */
		if (requestCode == 88) {
			if (resultCode == RESULT_OK) {
				// A browse result with code 88 and RESULT_OK replaces FM_PATH with the chosen
				// directory for later downloads; other results leave it unchanged.
				FM_PATH = data
						.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");// get
																							      //ok
			} else {
				Log.v(TAG, "FAILED TO GET PATH"); // failed get ok
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static ApplicationPreferences getApplicationPreferences(
			Context context) {
		// A new wrapper is created on each call.
		return new ApplicationPreferences(context);
	}

	/* Private Classes Below */
	private class AsyncCheckUpdateTask extends AsyncTask<String, Object, String> {

		/**
		 * Shows a cancellable progress dialog while _checkForUpdate runs off the UI thread, then
		 * turns its result into a dialog or into starting Main.
		 */
		String resultStr;

		@Override
		protected void onPreExecute() {

			// The dialog is themed on loadCtxt, the activity set in viewDidLoad.
			loadingDialog = new ProgressDialog(loadCtxt,
					ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Looking for update...");
			loadingDialog.setCancelable(true);
			loadingDialog.show();

		}

		@Override
		protected void onProgressUpdate(Object... progress) {

		}

		@Override
		protected String doInBackground(String... params) {
			/*
			 * Check for update Firmware available or not
			 */

			resultStr = _checkForUpdate(CP5fmverNo, CP5hwverNo, CP5blverNo);

			// The result also fills resfw, resbl and resblUb, which DownloadTask reads.
			return resultStr;
		} // end doInBackground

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

			// Both failure kinds share one message, and OK goes on to Main.
			if (result.equals("SER_FAIL") || result.equals("NW_FAIL")) {
				showCustomDialog(1, true,
						"Failed to check update from the server.");

			} else {

				if (result.equals("UPDATE")) {
					// A new DownloadTask is made for each offer, because an AsyncTask can only be
					// executed once.
					dnwldTask = new DownloadTask();
					showCustomDialog(3, false,
							"Firmware update is available. Would you like to download it now?");

				} else if (result.equals("NOUPDATE")) {
					startActivity(new Intent(loadCtxt, Main.class));

				} else if (result.equals("DOWNLOADED")) {
					showCustomDialog(1, true,
							"Update is available, But you have already downloaded.");

				}
			}
		} // end onPostExecute
	}

	private class AsyncVehicleRadioTask extends
			AsyncTask<String, Object, String> {

		/**
		 * Loads the car list, radio list and replacement parts before deciding whether to check
		 * for updates.
		 */
		HttpGet getCars;
		HttpGet getRadios;
		HttpClient httpclient;
		String resultStr;

		@Override
		protected void onPreExecute() {
			// The result starts as "FAIL", so only a run in which every request succeeds reports
			// "SUCCESS".
			resultStr = "FAIL";

			Log.d(TAG, "Loading cars & radio information.");

			loadingDialog = new ProgressDialog(LoadActivity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			// The dialog cannot be cancelled, so the user waits until all requests finish.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// Connectivity is checked again because the network may have dropped since
			// viewDidLoad.
			if (LoadActivity.isOnline()) {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Both timeouts are 20 minutes, so a stalled server keeps the dialog up that
					// long.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					httpclient = new DefaultHttpClient(httpParameters);

					// The two GETs select their data with message=cars and message=radios.
					getCars = new HttpGet(CP5_baseUrl + "cars");
					getRadios = new HttpGet(CP5_baseUrl + "radios");

					LoadActivity.isLive = true;

					ParseJSON pj = new ParseJSON();

					HttpResponse response;
					// carString keeps the raw car JSON for other screens, and Makes holds the list
					// parsed from it.
					response = httpclient.execute(getCars);

					carString = LoadActivity
							.inputStreamToString(
									response.getEntity().getContent())
							.toString();
					Makes = pj.getMakes(new JSONObject(carString));

					final String radios = LoadActivity
							.inputStreamToString(
									httpclient.execute(getRadios).getEntity()
											.getContent()).toString();
					radioNames = pj.parseRadiosJSON(new JSONObject(radios));

					/*
					 * Web services call to get list of available replacement
					 * performance chip and their associated configuaration ID
					 */

					ControlProRESTClient controlProRESTClient = new ControlProRESTClient();
					// An exception from any request or parse skips the rest, and the shared lists
					// keep whatever was assigned before the failure.
					replacementPartList = controlProRESTClient
							.getReplacementParts();

					replacementPartNames = new ArrayList<String>();

					// "None" comes first, so configIds index i matches replacementPartNames index
					// i + 1; for example, the first part's id is configIds[0] and its name is
					// names[1].
					replacementPartNames.add("None");

					configIds = new ArrayList<String>();

					for (ReplacementPart replacementPart : replacementPartList) {
						replacementPartNames.add(replacementPart.getPartName());
						configIds.add(replacementPart.getConfigId());
					}

					// The result is not checked in onPostExecute, so the flow goes on even when
					// loading fails.
					resultStr = "SUCCESS";

				} catch (Exception e) {
					resultStr = "FAIL";
					e.printStackTrace();
				}
			} else {
				// Network down
				LoadActivity.isLive = false;
				resultStr = "FAIL";
			}

			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG, "Loading cars & radio information. Complete.");

			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			/* Check if Nothing is Connected start MainMenu UI */
			if (!UsbConnectionService.accessoryConnected) {
				// With no accessory there is nothing to update, so the app goes straight to Main.
				loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
			} else {
				// With an accessory attached, the update check runs next, using the versions the
				// service callback has stored by then.
				checkUpdateTask = new AsyncCheckUpdateTask();
				checkUpdateTask.execute("");
			}
		}
	}

	private class DownloadTask extends AsyncTask<String, String, String> {
		/**
		 * Holds the outcome of the most recent download attempt only.
		 */
		boolean isSucc = false;
		/**
		 * Stays true once any download fails, so one failure makes the whole run fail.
		 */
		boolean isFail = false; // one of the downloads failed

		@Override
		protected void onPreExecute() {

			loadingDialog = new ProgressDialog(loadCtxt,
					ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Downloading....");
			loadingDialog.setCancelable(true);
			loadingDialog.show();

		}

		@Override
		protected String doInBackground(String... dummy) {

			// The folder name uses the same minute-based stamp as the two-argument
			// DownloadFromUrl.
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int date = c.get(Calendar.DATE);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			String dateStr = String.format(Locale.US, "%d%02d%02d%02d%02d", year, month,
					date, hour, min);

			try {
				/* Firmware file path */

				File dir;
				// The folder is created before the downloads because the three-argument
				// DownloadFromUrl writes into it directly.
				if (LoadActivity.FM_PATH == null) {
					File root = Environment.getExternalStorageDirectory();
					dir = new File(root.getAbsolutePath()
							+ "/ControlPRO/SWI-CP5_" + dateStr);
				} else {
					dir = new File(LoadActivity.FM_PATH + "/SWI-CP5_" + dateStr);
				}

				if (dir.exists() == false) {
					dir.mkdirs();
				}

				// The .CP5update file names the run and later receives the serialized map of
				// downloaded paths.
				File file = new File(dir, "SWI-CP5_" + dateStr + ".CP5update");

				if (!file.exists()) {
					file.createNewFile();
				}

				// Each file key starts out null and is set to an absolute path only when that part
				// downloads.
				Map<String, String> updateMap = new HashMap<String, String>();
				updateMap.put(LoadFirmwareActivity.firmwareFile, null);
				updateMap.put(LoadFirmwareActivity.bootloaderFile, null);
				updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile, null);

				/* Firmware Application Url */

				if (resfw != null && !resfw.equalsIgnoreCase("no update")) {
					// The release id from the last check is put in the URL; the same pattern is
					// used for the bootloader and bootloader-updater downloads.
					String myurl = CP5_url + "&message=firmwareapplication"
							+ "&firmwareid=" + resfw;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.firmwareFile);
					// OR-ing the negated result keeps any earlier failure.
					isFail |= !isSucc;

					if (isSucc) {
						File pufxfilePath = new File(dir,LoadFirmwareActivity.firmwareFile);
						updateMap.put(LoadFirmwareActivity.firmwareFile,
												pufxfilePath.getAbsolutePath());
						// The downloaded id is stored under the file key so the next check can
						// compare it numerically.
						prefs.edit().putString(LoadFirmwareActivity.firmwareFile, resfw).commit();

					}
				} // end firmware application file download

				/* bootloader url */

				if (resbl != null && !resbl.equalsIgnoreCase("no update")) {
					String myurl = CP5_url + "&message=bootloader"
							+ "&bootloaderid=" + resbl;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.bootloaderFile);
					isFail |= !isSucc;
					if (isSucc) {
						File pufxfilePath = new File(dir,LoadFirmwareActivity.bootloaderFile);
						updateMap.put(LoadFirmwareActivity.bootloaderFile,pufxfilePath.getAbsolutePath());
						prefs.edit().putString(LoadFirmwareActivity.bootloaderFile, resbl).commit();

					}
				} // end bootloader file download

				/* bootloader updater url */

				if (resblUb != null && !resblUb.equalsIgnoreCase("no update")) {
					String myurl = CP5_url + "&message=bootloaderupdater"
							+ "&bootloaderupdaterid=" + resblUb;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.bootloaderUpdtrFile);
					isFail |= !isSucc;
					if (isSucc) {
						File pufxfilePath = new File(dir,LoadFirmwareActivity.bootloaderUpdtrFile);
						updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile,pufxfilePath.getAbsolutePath());
						prefs.edit().putString(LoadFirmwareActivity.bootloaderUpdtrFile, resblUb).commit();

					}
				}// end bootloader updater file download
				// The map is written with Java serialization, even when some downloads failed,
				// with null for those parts.
				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(updateMap);
				oos.flush();
				oos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			String result;

			// "SUCCESS" needs at least one attempted download and no failures; when all three are
			// "no update", isSucc stays false and the result is "FAIL".
			if (isSucc && !isFail) {
				result = "SUCCESS";
			} else {
				result = "FAIL";
			}

			return result;

		} // end doInBackground

		@Override
		protected void onProgressUpdate(String... progress) {

			Log.d("DownloadTask ", "onProgressUpdate()");

		}

		@Override
		protected void onPostExecute(String result) {

			Log.d("DownloadTask ", "onPostExecute()");

			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On success, dialog 3 is shown in single-button mode, so its OK button opens Main.
			if (result.equalsIgnoreCase("SUCCESS")) {
				Log.w("RESPONSE ", "STORING DATA");
				showCustomDialog(3, true,
						"Successfully downloaded firmware into your device");

			} else {
				Log.w("RESPONSE ", "Not Currect response");
				// Any failure shows dialog 1, whose buttons all open Main.
				showCustomDialog(1, true,
						"Failed to downloaed the the firmware file !");
			}
		}

	}// end DownloadTask

}
