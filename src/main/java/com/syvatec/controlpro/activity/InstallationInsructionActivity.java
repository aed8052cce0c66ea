/*
 * Shows installation instructions as a web page built from the saved vehicle and product choices,
 * and lets the user go back, move on, or email the page. onAttach stores the host Main, and
 * onCreateView then builds the request URL from LoadActivity.prefs and ApplicationPreferences and
 * loads it in a WebView behind a blocking progress dialog. MyWebViewClient closes that dialog when
 * a page finishes and keeps the outer url field pointing at the last page loaded. Share runs
 * AsyncDiagramsTask, which calls getDaigrams off the UI thread to post that url, save the response
 * to a file, and then hands the file to an email chooser. Next uses the static instNextBtnPressed
 * flag so that, without an accessory, the first press warns and the second press goes to the DIP
 * switch screen.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstallationInsructionActivity extends Fragment implements View.OnClickListener{
	
	private static final String TAG = "InstallationInsructionActivity";
	Button nextbtn,backBtn,shareBtn;
	WebView webView;
	View view;
	String url; 
	private Main parentActivity;
	/**
	 * These start as the text "null" but are always overwritten in onCreateView, where a missing
	 * preference becomes "None".
	 */
	private String year="null" , make="null" , model="null", brand="null" , option="null",carConfig="null";
	File file ;
	ProgressDialog loadingDialog;
	ApplicationPreferences preferences;
	/**
	 * Static, so it is shared by every instance; onCreateView resets it, so the warning always
	 * shows first on a fresh screen.
	 */
	public static boolean instNextBtnPressed=false;
	public static ProgressDialog loadingDialog1;
	private String BACK;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.installation_inst, container, false);
		// parentActivity is set in onAttach, which runs before onCreateView, so it is already
		// available here.
		preferences = new ApplicationPreferences(parentActivity);
		initializeViews();
		setListeners();
		
		
		WebSettings webSettings = webView.getSettings();
		// The client must be in place before loadUrl so that link handling and the finish callback
		// apply to the first page.
		webView.setWebViewClient( new MyWebViewClient());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        
        year = LoadActivity.prefs.getString("YEAR", "None");
		make = LoadActivity.prefs.getString("MAKE", "None");
		model = LoadActivity.prefs.getString("MODEL", "None");
		brand = LoadActivity.prefs.getString("BRAND", "None");
		option = LoadActivity.prefs.getString("OPTION", "None");
		carConfig = LoadActivity.prefs.getString("carDipSet", "None");
		
		
		// The URL is built by plain concatenation, so a raw & inside a value would start a new
		// query parameter; it is swapped for LoadActivity.AMPERSAND first.
		make=make.replaceAll("&", LoadActivity.AMPERSAND);
		model=model.replaceAll("&", LoadActivity.AMPERSAND);
		brand=brand.replaceAll("&", LoadActivity.AMPERSAND);
		option=option.replaceAll("&", LoadActivity.AMPERSAND);
		
		 BACK = LoadActivity.prefs.getString("BACK", null);
		 instNextBtnPressed = false;
		
		// A product configuration sends only the radio brand. Otherwise the vehicle fields are
		// sent; for a CP2 device the result ends in ...&year=Y&radio=B&option=O&product=swi-cp2.
		if(preferences.isProductConfiguration()){
			url = LoadActivity.CP5_baseUrl+"installation&language=en&radio="+brand;
		}else{
			url = LoadActivity.CP5_baseUrl +"installation&make="+make+"&model="+model+"&year="+year+"&radio="+brand+"&option="+option;
		}
		
		if(preferences.isProductConfiguration()){
			url = url +"&product="+preferences.getCP2ReplacementPart();
		}else{
			if(preferences.isCP2Device()){
				url = url +"&product=swi-cp2";
			}else{
				url = url +"&product=swi-cp5";
			}
		}
		
		Log.d(TAG, "WEB URL :" + url);
		
		webView.loadUrl(url);
		
		// The dialog cannot be cancelled by the user and is closed only in onPageFinished, so it
		// stays up until the first page load completes.
		loadingDialog = new ProgressDialog(parentActivity,ProgressDialog.THEME_HOLO_LIGHT);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (Main) activity;
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		String str = LoadActivity.APP_COLOR;
	}
	
	private void initializeViews(){
		 nextbtn=(Button) view.findViewById(R.id.nextBtnId_ii);
		 backBtn=(Button) view.findViewById(R.id.backBtnId_ii);
		 shareBtn=(Button) view.findViewById(R.id.shareBtnId_ii);
		 webView = (WebView) view.findViewById(R.id.webview);
	}
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
	}

	
	 /**
	  * Always returns true, so the WebView never navigates by itself. tel: links open the dialer,
	  * sms: links open a messaging app, and every other link is loaded again in the same view.
	  */
	 private class MyWebViewClient extends WebViewClient {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
 				Log.d(TAG, "URL :" + url);
 				if (url.startsWith("tel:")) {
 					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
 					startActivity(intent);
 				} else if (url.startsWith("sms:")) {
 					// split(":") keeps the text between the first and second colon, so "sms:123"
 					// gives the address "123".
 					String[] to = url.split(":");
 				    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
 				    smsIntent.setType("vnd.android-dir/mms-sms");
 				    smsIntent.putExtra("address", to[1]);
 				    startActivity(smsIntent);
 				} else {
 					view.loadUrl(url);
 				}
 				
 				
 				return true;
 			}

         
         @Override
         public void onPageStarted(WebView view, String url, Bitmap facIcon) {
         }
         @Override
         public void onPageFinished(WebView view, String localurl) {
 
                	 Log.d(TAG, "onPageFinished");
			         		// Writes the finished page into the fragment's url field, so Share
			         		// downloads the page currently shown, not only the first one.
			         		url = localurl;
		                	try{
							if (loadingDialog != null ) {
				                loadingDialog.dismiss();
				                // Set to null so that later page loads, which also reach this
				                // method, do not try to dismiss it again.
				                loadingDialog = null;
							}
		                	}catch(Exception e){
		                		e.printStackTrace();
		                	}  

         
         }
	 }

	
	private void jumpToDipSwitchScreen(){
		Fragment newFragment = new DipSwitchSettingActivity();
		parentActivity.changeFragment(newFragment);
	}
	
	
	/**
	 * Runs on the AsyncTask's background thread. It returns true only if the status is 200, the
	 * body is not empty and the file write completes; any exception leaves it false.
	 */
	private boolean getDaigrams(){
		
		StringBuilder builder = new StringBuilder();
    	boolean isSucc = false;
        HttpClient httpclient = new DefaultHttpClient();
        String myUri = url;
		 try {
		 
			myUri = myUri.replaceAll("\\s+","");
			myUri = myUri.replace('\n', '+');
			URI uri = new URI(myUri);
	        HttpPost httppost = new HttpPost(uri);
	        Log.d(TAG + "dwnlod uri", uri.toString());
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					// readLine drops line endings, so '\n' is added back to keep the HTML's line
					// structure.
					builder.append(line).append('\n');
				}
				Log.d(TAG, "Your Install diagram : " + builder.toString());
				if (builder != null && builder.length() > 0){
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File (sdCard.getAbsolutePath() + "/ControlPro");
					dir.mkdirs();
					// The same file name is reused each time, so every share overwrites the
					// previous diagram in the ControlPro folder on external storage.
					file = new File(dir, "Installation_Diagram.html");
					BufferedWriter output = new BufferedWriter(new FileWriter(file));
					String temp = builder.toString();
					try {
						output.write(temp);
					} finally {
						output.close();
					}
					isSucc = true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (RuntimeException e){
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		} finally {
			// Runs on every path, including failures, so the client's connections are released
			// after each attempt.
			httpclient.getConnectionManager().shutdown();
		}
		return isSucc;
	}
	
	private void shareScreen(){
		try{
		    // shareScreen is only reached after getDaigrams succeeds, so file has already been set
		    // to the saved diagram.
		    Uri InstDiagram = Uri.fromFile(file);
		    Intent i = new Intent(Intent.ACTION_SEND);
		    // The message/rfc822 type limits the chooser to email apps; if none can handle it, a
		    // toast is shown instead.
		    i.setType("message/rfc822");
		    i.putExtra(Intent.EXTRA_SUBJECT, "ControlPro Installation Instructions Diagram");
		    i.putExtra(Intent.EXTRA_TEXT   , "Sent from ControlPro Android app");
		    i.putExtra(Intent.EXTRA_STREAM, InstDiagram);
		    startActivity(Intent.createChooser(i, "Sending mail..."));
		 }catch(ActivityNotFoundException e){
			 Toast.makeText(parentActivity, "There are no email configured.", Toast.LENGTH_SHORT).show();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtnId_ii:
			Log.d(TAG, "Back button pressed.");
			Fragment newFragment2;
			// Back returns to the DIP switch screen for CP2 devices and to the text mapping screen
			// for all others.
			if(preferences.isCP2Device()){
				newFragment2 = new DipSwitchSettingActivity();
		}else{
				 newFragment2 = new TextMappingActivity();
			}
			parentActivity.changeFragment(newFragment2);
			break;
		case R.id.nextBtnId_ii:
			Log.d(TAG, "Next button pressed.");
			// With the accessory connected, Next goes straight to text mapping. Otherwise the
			// first press sets the flag and warns, and the next press clears the flag and opens
			// the DIP switch screen.
			if(UsbConnectionService.accessoryConnected){
			Fragment newFragment = new TextMappingActivity();
			parentActivity.changeFragment(newFragment);
			}else if(instNextBtnPressed){
				instNextBtnPressed = false;
				jumpToDipSwitchScreen();
			}else{
				instNextBtnPressed = true;
				showCustomDialog("ControPRO is not connected. To configure from the ControlPRO App, connect the ControlPRO to the vehicle and phone now, or press NEXT to Configure using DIP switches");
			}
			break;
			
		case R.id.shareBtnId_ii:
			Log.d(TAG, "Share button pressed.");
			new AsyncDiagramsTask().execute("");
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Cancelling this task's dialog only hides it; the download keeps running, and onPostExecute
	 * still shares the file or reports the failure.
	 */
	private class AsyncDiagramsTask extends AsyncTask<String, Object, String> {
		boolean result;
    	
		@Override
		protected void onPreExecute() {
			loadingDialog1 = new ProgressDialog(parentActivity,ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog1.setMessage("Loading diagram...");
			loadingDialog1.setCancelable(true);
			loadingDialog1.show();
		}
    	@Override
		protected String doInBackground(String... params) {
			result = getDaigrams();
				// The boolean is turned into a string because the task's result type is String;
				// onPostExecute checks for "Success".
				return result?"Success":"FAIL";
			}
    	
    	@Override
		protected void onPostExecute(String result) {
    		if (loadingDialog1 != null ) {
    			loadingDialog1.cancel();
	        }
			if(result.equals("Success")){
				shareScreen();
			}else{
				Log.d(TAG, "Failed to download your diagram ");
				showCustomDialog("Failed to download your diagram.");
			}
		}
	}
private void showCustomDialog(String msg) {
		
		final Dialog dialog = new Dialog(parentActivity);
	    // The window background is made transparent so only the custom layout's own background is
	    // visible; the message goes into the titlelId text view.
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    dialog.setContentView(R.layout.install_alert_dialog);
	    dialog.setCancelable(true);
	    
	    RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.popupId);
	    
		final TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(msg);
    	dialog.show();
		
		
	}
	

}
