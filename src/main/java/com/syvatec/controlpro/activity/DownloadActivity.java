/*
 * Drives a screen that reads the connected device's firmware, bootloader and hardware versions,
 * asks an update server whether newer components exist, and downloads them into a dated folder.
 * onCreateView reads the versions and, if a network and a download folder are available, starts
 * AsyncCheckUpdateTask, which runs _checkForUpdate. That method fills the shared res* and *_Url
 * fields, and the chosen dialog can then start DoneInBackgroundTask, which reads those fields and
 * calls DownloadFromUrl once for each component offered. Version strings, the download folder and
 * the record of downloaded ids live in LoadActivity statics and LoadActivity.prefs.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.http.WebkitCookieManagerProxy;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class DownloadActivity extends ControlProActivity {

	private final String TAG = DownloadActivity.class.getSimpleName();
	private static final boolean DEBUG_DOWNLOAD = false;

	private View view;

	/**
	 * Static and shared by both tasks: each onPreExecute replaces it, and each onPostExecute
	 * dismisses it and sets it to null, so only one progress dialog is tracked at a time.
	 */
	static ProgressDialog loadingDialog;
	public static String dwnloadUrl = LoadActivity.CP5_url;
	static boolean isSuccc = false;

	/**
	 * Server answers from the latest check: either "no update" (any case) or the id of a newer
	 * component. DoneInBackgroundTask reads them, so a check must finish before a download starts,
	 * and the same id is stored in prefs after a successful download.
	 */
	private String resfw;
	private String resbl;
	private String resblub;

	/**
	 * Each URL is set only when the matching res* answer is not "no update"; otherwise it keeps
	 * any earlier value.
	 */
	private String firmware_Url;
	private String bootloader_URL;
	private String bootloader_Updater_Url;

	/**
	 * Assigned in onAttach and used as the Context for dialogs, system services and the file
	 * browser intent.
	 */
	private Main parentActivity;
	Resources res;
	ApplicationPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "in onCreate method of DownloadScreen class.");

		// Supplies the product name that _checkForUpdate sends to the server.
		preferences = new ApplicationPreferences(getActivity()
				.getApplicationContext());

		view = inflater.inflate(R.layout.download, container, false);

		res = getResources();
		initializeViews();
		setListeners();
		// The checks run in order, and the first one that fails decides the message: accessory not
		// connected, versions unreadable, no network, then no download folder. Only when all of
		// them pass does the update check start straight away.
		if (UsbConnectionService.accessoryConnected) {
			// read firmware versions from connected device.
			boolean result = loadVersions();
			if (result) {
				// show check for updates popup.
				if (isNetworkAvailable()) {
					// With no folder chosen, dialog 2 offers Browse, and the check then starts
					// from onActivityResult once a folder comes back.
					if (LoadActivity.FM_PATH == null) {
						showCustomDialog(
								2,
								false,
								"Please select the location where you want to download Firmware file?");
					} else {
						// call check for updates
						AsyncCheckUpdateTask mytask = new AsyncCheckUpdateTask();
						// The argument is ignored, because doInBackground takes its inputs from
						// the LoadActivity version statics set by loadVersions.
						mytask.execute(new String[] { "" });
					}
				} else {
					showCustomDialog(3, true,
							"No Network..! Please check your Internet Connections");
				}
			} else {
				showCustomDialog(1, true,
						"Failed to read firmware versions from ControlPro..!");
			}
		} else {
			showCustomDialog(1, true,
					"Please connect with ControlPro.");
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast throws ClassCastException unless the host activity is a Main.
		parentActivity = (Main) activity;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		CurrentSubMenuItem = 0;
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

	private void initializeViews() {

	}

	private void setListeners() {

	}

	private void loadTestData() {
		// 25.0.0
		LoadActivity.CP5fmverNo = "25.0.0";

		// 6.0.0
		LoadActivity.CP5blverNo = "6.0.0";

		// 1.0
		LoadActivity.CP5hwverNo = "1.0";
	}

	/**
	 * Asks the bound service for two version replies and formats them into the LoadActivity
	 * statics; it returns true only when Main.mBound is set and both replies are non-null.
	 */
	private boolean loadVersions() {

		boolean result = false;
		boolean result2 = false;
		boolean result3 = false;

		if (Main.mBound) {
			byte[] recData;
			// Each byte is widened to int before joining, so the reply {25, 0, 0} becomes
			// "25.0.0"; because Java bytes are signed, values above 127 appear negative.
			recData = Main.mService.getProductVersion();

			if (recData != null) {
				String versionStr = (int) recData[0] + "." + (int) recData[1]
						+ "." + (int) recData[2];
				LoadActivity.CP5fmverNo = new String(versionStr);
				result = true;
			}

			// Waits 200 ms between the two requests to the device.
			SystemClock.sleep(200);
			recData = Main.mService.getBootLoaderVersion();
			if (recData != null) {
				// The bootloader reply also carries the hardware version in bytes 3 and 4, so {6,
				// 0, 0, 1, 0} gives bootloader "6.0.0" and hardware "1.0"; a reply needs at least
				// five bytes.
				String versionStr = (int) recData[0] + "." + (int) recData[1]
						+ "." + (int) recData[2];
				LoadActivity.CP5blverNo = new String(versionStr);

				String HWversionStr = (int) recData[3] + "." + (int) recData[4];
				LoadActivity.CP5hwverNo = new String(HWversionStr);
				result2 = true;
			}
		}

		// The product and bootloader reads must both succeed; if either fails the method returns
		// false, even though a successful read has already updated its statics.
		result = result & result2;

		return result;
	}

	/**
	 * Reloads the three version strings from prefs, using "0.0" when a key is absent, and shows
	 * them as toasts only when LoadActivity.debug is set.
	 */
	private void getVersions() {
		LoadActivity.CP5fmverNo = LoadActivity.prefs.getString(
				"CP5_FM_VERSION", "0.0");
		LoadActivity.CP5hwverNo = LoadActivity.prefs.getString(
				"CP5_HM_VERSION", "0.0");
		LoadActivity.CP5blverNo = LoadActivity.prefs.getString(
				"CP5_BL_VERSION", "0.0");
		if (LoadActivity.debug) {
			Toast.makeText(parentActivity, "FMV VER :" + LoadActivity.CP5fmverNo, Toast.LENGTH_LONG).show();
			Toast.makeText(parentActivity, "BL VER :" + LoadActivity.CP5blverNo, Toast.LENGTH_LONG).show();
			Toast.makeText(parentActivity, "HW VER :" + LoadActivity.CP5hwverNo, Toast.LENGTH_LONG).show();
		}
		Log.d(TAG, "FMV VER :" + LoadActivity.CP5fmverNo + " BL VER :" + LoadActivity.CP5blverNo + " HW VER :" + LoadActivity.CP5hwverNo);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) parentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A device with no active network returns null from getActiveNetworkInfo, which counts as
		// unavailable here.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Runs on the background thread and returns one of NW_FAIL, SER_FAIL, NOUPDATE, UPDATE or
	 * DOWNLOADED. As a side effect it fills the res* and *_Url fields that the download task reads
	 * later.
	 */
	private String _checkForUpdate(String fw, String hw, String bl) {
		StringBuilder builder = new StringBuilder();
		// Stays NW_FAIL when an exception is thrown before a later assignment, such as a
		// connection error, malformed JSON or a missing key.
		String result = "NW_FAIL";
		boolean result_FW = false;
		boolean result_BLUB = false;
		boolean result_BL = false;

		HttpClient httpclient = new DefaultHttpClient();
		String myUri = LoadActivity.CP5_url;

		try {

			// Spaces and newlines in the configured URL are turned into '+', because the URI
			// constructor rejects them.
			URI uri = new URI(myUri.replace(' ', '+').replace('\n', '+'));

			HttpPost httppost = new HttpPost(uri);

			Log.d(TAG + "URl :", uri.toString());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);

			// The request is a url-encoded form with a fixed message value, the device's firmware
			// and bootloader versions, and the product name from preferences.
			nameValuePairs.add(new BasicNameValuePair("message", "releases1"));

			nameValuePairs.add(new BasicNameValuePair("firmware", fw));
			nameValuePairs.add(new BasicNameValuePair("bootloader", bl));
			nameValuePairs.add(new BasicNameValuePair("product", preferences
					.getProduct()));

			Log.d(TAG, nameValuePairs.toString());

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 gives SER_FAIL without reading the body.
			if (statusCode == HttpStatus.SC_OK) {

				HttpEntity entityResponse = response.getEntity();
				InputStream content = entityResponse.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				Log.v(TAG, "Your data: " + builder.toString());

				// JSONObject.get throws when a key is absent, so a reply missing any of the three
				// keys ends in NW_FAIL.
				JSONObject jsobj = new JSONObject(builder.toString());
				resfw = (String) jsobj.get("Firmware");
				resbl = (String) jsobj.get("Bootloader");
				resblub = (String) jsobj.get("Bootloader_Updater");

				Log.d(TAG, "JSON => " + jsobj.toString());
				Log.d("RESPONSE : ", "Bootloader_Updater :" + resblub
						+ " Bootloader :" + resbl + " Firmware :" + resfw);

				// An answer other than "no update" also requires the matching URL key; getString
				// throws if that key is missing.
				if (resfw != null) {
					if (resfw.equalsIgnoreCase("no update")) {
						result_FW = false;
					} else {
						result_FW = true;
						firmware_Url = jsobj.getString("Firmware_Url");
					}
				}

				if (resblub != null) {
					if (resblub.equalsIgnoreCase("no update")) {
						result_BLUB = false;
					} else {
						result_BLUB = true;
						bootloader_Updater_Url = jsobj
								.getString("Bootloader_Updater_Url");
					}
				}

				if (resbl != null) {
					if (resbl.equalsIgnoreCase("no update")) {
						result_BL = false;
					} else {
						result_BL = true;
						bootloader_URL = jsobj.getString("Bootloader_URL");
					}
				}

				// For example, answers "no update", "7" and "no update" set only result_BL, so the
				// result is UPDATE.
				if (result_FW == false && result_BLUB == false
						&& result_BL == false) {
					result = "NOUPDATE";
				} else {
					result = "UPDATE";
				}

				// APP_FW_DOWNLOADED is written by DownloadFromUrl after a successful download. The
				// default "null" string means no download has been recorded, and the downgrade
				// checks below are skipped.
				String donwloadedPath = LoadActivity.prefs.getString(
						"APP_FW_DOWNLOADED", "null");
				if (!donwloadedPath.equalsIgnoreCase("null")) {
					File dir = new File(donwloadedPath);
					if (result.equals("UPDATE") && dir.exists()) {
						if (result_FW) {
							try {

								// Compares the offered id with the id stored under the same
								// component key at the last successful download. For example,
								// offered "26" against stored "26" clears result_FW, because that
								// file has already been fetched.
								String checkfmIdStr = LoadActivity.prefs
										.getString(
												LoadFirmwareActivity.firmwareFile,
												"NOUPDATE");
								if (!checkfmIdStr.equals("NOUPDATE")) {
									int fmId = Integer.parseInt(resfw);
									int checkfmId = Integer
											.parseInt(checkfmIdStr);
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

						if (result_BL) {
							try {

								String checkBlIdStr = LoadActivity.prefs
										.getString(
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

						if (result_BLUB) {
							try {

								String checkBlUprIdStr = LoadActivity.prefs
										.getString(
												LoadFirmwareActivity.bootloaderUpdtrFile,
												"NOUPDATE");
								if (!checkBlUprIdStr.equals("NOUPDATE")) {
									int blUbId = Integer.parseInt(resblub);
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

						// When every offered component matches an id already downloaded, the
						// answer becomes DOWNLOADED instead of UPDATE.
						if (!result_FW && !result_BL && !result_BLUB) {
							result = "DOWNLOADED";
						}
					}
				}

			} else {
				result = "SER_FAIL";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on every path, including after an exception.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Shows a cancelable progress dialog, runs _checkForUpdate off the UI thread, and then maps
	 * the returned code to a dialog.
	 */
	private class AsyncCheckUpdateTask extends
			AsyncTask<String, Object, String> {
		String result;

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(parentActivity,
					AlertDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Looking for update...");
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object... progress) {

		}

		@Override
		protected String doInBackground(String... params) {

			// The hardware version is passed along, but the request built in _checkForUpdate sends
			// only firmware, bootloader and product.
			result = _checkForUpdate(LoadActivity.CP5fmverNo,
					LoadActivity.CP5hwverNo, LoadActivity.CP5blverNo);
			return result;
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

			// UPDATE opens dialog 1 with YES/NO, where YES starts DoneInBackgroundTask. The other
			// codes show OK-only messages, and DOWNLOADED offers the firmware screen only while
			// the accessory is connected.
			if (result.equals("UPDATE")) {
				showCustomDialog(
						1,
						false,
						"Firmware update is available. Would you like to download it now?");

			} else if (result.equals("NOUPDATE")) {
				showCustomDialog(
						1,
						true,
						"Your software is up to date.");
			} else if (result.equals("SER_FAIL") || result.equals("NW_FAIL")) {
				showCustomDialog(
						1,
						true,
						"Failed to check update from the server.");
			} else if (result.equals("DOWNLOADED")) {
				if (UsbConnectionService.accessoryConnected) {
					showCustomDialog(
							3,
							false,
							"You have already downloaded the update from the server. Do you want to update it now?");
				} else {
					showCustomDialog(
							3,
							true,
							"You have already downloaded the update from the server.");
				}

			}
		}
	}

	/**
	 * Downloads every component the last check offered into a new dated folder and writes a
	 * .CP5update file that maps each component key to its saved path.
	 */
	private class DoneInBackgroundTask extends
			AsyncTask<String, String, String> {
		boolean isSucc = false;
		/**
		 * Accumulates across the three downloads, while isSucc holds only the latest one.
		 */
		boolean isFail = false; // one of the downloads failed

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(parentActivity,
					AlertDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Downloading....");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... dummy) {

			// The folder and file names use a timestamp. Calendar.MONTH counts from zero, so month
			// index 4, day 7 and 09:05 add "04070905" after the year.
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int date = c.get(Calendar.DATE);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			String dateStr = String.format(Locale.US, "%d%02d%02d%02d%02d", year, month,
					date, hour, min);
			File dir = null;

			try {
				// Without a folder chosen through the file browser, the app uses a ControlPRO
				// folder on external storage.
				if (LoadActivity.FM_PATH == null) {
					File root = Environment
							.getExternalStorageDirectory();
					dir = new File(root.getAbsolutePath() + "/ControlPRO/" + "SWI-CP5_"
							+ dateStr);
				} else {
					dir = new File(LoadActivity.FM_PATH + "/" + "SWI-CP5_"
							+ dateStr);
				}

				if (!dir.exists()) {
					dir.mkdirs();
				}

				// The file is created empty before any download, so an exception later in this
				// block leaves it empty.
				File file = new File(dir, "SWI-CP5_" + dateStr
						+ ".CP5update");
				if (!file.exists()) {
					file.createNewFile();
				}

				// The three keys start mapped to null, and a key stays null when its component was
				// not offered or its download failed.
				Map<String, String> updateMap = new HashMap<String, String>();
				updateMap.put(LoadFirmwareActivity.firmwareFile, null);
				updateMap.put(LoadFirmwareActivity.bootloaderFile, null);
				updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile, null);

				if (resfw != null && !resfw.equalsIgnoreCase("no update")) {

					String myurl = firmware_Url;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.firmwareFile);
					isFail |= !isSucc;

					if (isSucc == true) {
						File pufxfilePath = new File(dir,
								LoadFirmwareActivity.firmwareFile);
						updateMap.put(LoadFirmwareActivity.firmwareFile,
								pufxfilePath.getAbsolutePath());

						// Saves the server id under the component's key, so the next check can
						// compare against it and report DOWNLOADED.
						LoadActivity.prefs
								.edit()
								.putString(LoadFirmwareActivity.firmwareFile,
										resfw).commit();
					}

				}

				if (resbl != null && !resbl.equalsIgnoreCase("no update")) {
					String myurl = bootloader_URL;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.bootloaderFile);
					isFail |= !isSucc;
					if (isSucc == true) {
						File pufxfilePath = new File(dir,
								LoadFirmwareActivity.bootloaderFile);
						updateMap.put(LoadFirmwareActivity.bootloaderFile,
								pufxfilePath.getAbsolutePath());

						LoadActivity.prefs
								.edit()
								.putString(
										LoadFirmwareActivity.bootloaderFile,
										resbl).commit();
					}
				}

				if (resblub != null && !resblub.equalsIgnoreCase("no update")) {
					String myurl = bootloader_Updater_Url;
					isSucc = DownloadFromUrl(myurl, dir,
							LoadFirmwareActivity.bootloaderUpdtrFile);
					isFail |= !isSucc;
					if (isSucc == true) {
						File pufxfilePath = new File(dir,
								LoadFirmwareActivity.bootloaderUpdtrFile);
						updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile,
								pufxfilePath.getAbsolutePath());

						LoadActivity.prefs
								.edit()
								.putString(
										LoadFirmwareActivity.bootloaderUpdtrFile,
										resblub).commit();
					}
				}

				// The map is written with Java serialization, so a reader must deserialize a
				// Map<String, String>.
				FileOutputStream fos;
				fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(updateMap);
				oos.flush();
				oos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			String result = "FAIL";

			// SUCCESS requires at least one download and no failure. With no component offered,
			// isSucc stays false and the task reports FAIL, and a failure earlier than a later
			// success still counts through isFail.
			if (isSucc && !isFail) {
				result = "SUCCESS";
			}

			return result;
		}

		/**
		 * Expects progress[0] to be "SUCCESS" or "FAIL" and progress[1] to be the file name shown
		 * in the message.
		 */
		@Override
		protected void onProgressUpdate(String... progress) {

			Log.w("In ", "onProgressUpdate()");

			if (progress[0].equalsIgnoreCase("SUCCESS")) {
				showCustomDialog(
						3,
						true,
						"Successfully downloaded " + progress[1]
								+ " into your device");
			} else if (progress[0].equalsIgnoreCase("FAIL")) {
				showCustomDialog(
						1,
						true,
						"Failed to downloaed the the "
								+ progress[1] + " file !");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.w("In ", "onPostExecute()");
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The progress dialog is dismissed before the result dialog, so the two are never
			// shown together.
			if (result.equalsIgnoreCase("SUCCESS")) {
				Log.w("DoneInBackgroundTask", "Completed");
				// Show complete dialog.
				showCustomDialog(
						3,
						true,
						"Successfully downloaded firmware into your device");

			} else {
				Log.w("RESPONSE ", "Not Currect response");

				showCustomDialog(
						1,
						true,
						"Failed to downloaed the the firmware file !");
			}
		}
	}

	/**
	 * Fetches one URL into dir/fileName and returns true only when the whole body has been
	 * written. On success it records dir as APP_FW_DOWNLOADED, which _checkForUpdate later checks.
	 */
	public boolean DownloadFromUrl(String DownloadUrl, File dir,
			String fileName) {

		boolean result = false;

		try {

			// Turns on WebView cookie handling and installs a proxy as the process-wide default
			// CookieHandler, so URLConnection requests share cookies with the WebView. This is
			// reinstalled on every call.
			CookieSyncManager.createInstance(parentActivity);
			CookieManager.getInstance().setAcceptCookie(true);
			WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(
					null, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(coreCookieManager);

			URL url = new URL(DownloadUrl);

			File file = new File(dir, fileName);

			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", dir.getAbsolutePath());

			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + fileName);

			/* Open a connection to that URL. */
			URLConnection urlobj = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = urlobj.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// The buffer starts at 5000 bytes and grows as needed, so the whole file is held in
			// memory before it is written.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			try {
				// Reads one byte per call, with BufferedInputStream cutting down the reads on the
				// underlying stream.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* Write the downloaded bytes to the file. */
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			Log.d("DownloadManager",
					"download ready in"
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec");
			result = true;
			String path = dir.getAbsolutePath();
			LoadActivity.prefs.edit().putString("APP_FW_DOWNLOADED", path).commit();
		} catch (IOException e) {
			Log.e("DownloadManager", "Error: " + e);
		}

		return result;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
 
        // Request code 88 is the one used by the Browse button in dialog 2.
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
            	// Stores the folder picked in the file browser, which DoneInBackgroundTask then
            	// uses as the parent folder, and starts the update check that was postponed in
            	// onCreateView.
            	LoadActivity.FM_PATH = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");
            	// call check for updates
    			AsyncCheckUpdateTask mytask = new AsyncCheckUpdateTask();
    			mytask.execute(new String[] { "" });  }
            else {
            	Log.v(TAG, "FAILED TO GET PATH");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/*
	 * id 1: OK, or YES to start the download & NO
	 * id 2: Browse for the download location & Cancel
	 * id 3: OK, or YES to open the firmware menu & NO
	 */
	private void showCustomDialog(final int id, boolean isSingleBtn,
			String titleTxt) {
		// Create custom dialog object
		final Dialog dialog = new Dialog(parentActivity);
		// A transparent window background lets the layout's own popup drawable show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.alert_dialog);
		// Back and outside touches are ignored, so the dialog closes only through one of its
		// buttons.
		dialog.setCancelable(false);

		RelativeLayout popup = (RelativeLayout) dialog
				.findViewById(R.id.popupId);

		TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);

		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);

		// Dialog 2 relabels YES/NO as Browse/Cancel, and every other id keeps YES/NO.
		if (id == 2) {
			yesBtn.setText("Browse");
			noBtn.setText("Cancel");
			okBtn.setText("OK");

		} else {
			yesBtn.setText("YES");
			noBtn.setText("NO");
			okBtn.setText("OK");
		}
		
		// Single-button dialogs hide YES and NO and use the one-button background. Otherwise the
		// layout's visibility is kept, and the two-button background is used.
		if (isSingleBtn) {
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		} else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}
		switch (id) {
		case 1:
			// Set Ok & Cancel.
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
					// The download uses the res* and *_Url fields from the most recent check.
					new DoneInBackgroundTask().execute(new String[] { "" });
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
		case 2:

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
					// change current path file browser

					Intent conlocationIntnet = new Intent(
							"ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", null,
							parentActivity, FileBrowserActivity.class);
					conlocationIntnet
							.putExtra("ua.com.vassiliev.androidfilebrowser.type",
									"firmware");

					// The chosen folder comes back through onActivityResult under request code 88.
					startActivityForResult(conlocationIntnet,
							88);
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
		case 3:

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

					// redirect to firmware menu.
					Fragment newFragment = new LoadFirmwareActivity();
					// Opens the firmware screen so the files already downloaded can be loaded onto
					// the device.
					parentActivity.changeFragment(newFragment);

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
}
