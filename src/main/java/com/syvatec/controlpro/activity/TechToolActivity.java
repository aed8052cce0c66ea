/*
 * Shows a chosen section of a remote tech-support site in a WebView and offers sharing, printing
 * and support-request actions around it. onCreate builds the page URL from the "link" argument
 * and, for diagrams, from the saved vehicle selection. onCreateView inflates the layout,
 * configures the WebView, starts the load and shows a shared static progress dialog;
 * MyWebViewClient dismisses it one second after a page finishes. webviewURI is shared state: it is
 * set in onCreate, replaced on every navigation, and later fetched again by getDaigrams so the
 * email action can attach the current page as an HTML file. DoneInBackgroundTask posts the form
 * values plus a captured device log to the support endpoint and reports the outcome through
 * showCustomDialog.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syvatec.controlpro.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Listens for clicks on the share-popup buttons itself. The host must be a Main, because onAttach
 * casts it and throws ClassCastException otherwise.
 */
public class TechToolActivity extends ControlProActivity implements View.OnClickListener{

	private static final String TAG = "TechToolActivity";
	/**
	 * Package name that the print button passes to launchApp.
	 */
	static final String cloudprintApp = "com.pauloslf.cloudprint";
	static final String hpprintApp = "com.sec.android.app.mobileprint";

	/**
	 * The ticket* values become the posted form fields. tempUrl keeps the URL built in onCreate,
	 * so it can be reloaded after a successful submission, while webviewURI follows navigation.
	 */
	private String ticketDesc,ticketName,ticketEmail,ticektPhone,ticketLogCatStr,tempUrl;
	/**
	 * Filled by attachLogFile and trimmed to at most the last 100000 characters before it is
	 * posted.
	 */
	private StringBuilder logCat;
	private Bundle myData;


	WebView webView;
	private String webviewURI;
	HttpClient httpclient;
	Button emailBtn,printBtn,saveBtn,shareBtn,cancelBtn;
	/**
	 * Static, so the page-load dialog and the submission dialog share one slot. Whoever dismisses
	 * it sets it to null, which makes any later dismiss attempt a no-op.
	 */
	static ProgressDialog loadingDialog;

	String submitTicketUrl = "http://services.example/controlpro/webservices_prod/supportticket.php?client=android";
	private Main parentActivity;
	static Activity techContext;
	File diagramFile;
	Resources res;
	/**
	 * Becomes true after the first PDF URL is wrapped in the viewer page, so later URLs containing
	 * "pdf" load unwrapped.
	 */
	boolean firstLoad;
	private View view;
	RelativeLayout sharePopup;
	RelativeLayout webViewLay;
	LinearLayout popupLay;
	ImageView temp;
	
	


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// parentActivity is read throughout onCreate, so this assignment has to happen before it,
		// which the fragment lifecycle provides.
		parentActivity=(Main) activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"in onCreate method of TechToolActivity class.");

		techContext=parentActivity;
		LoadActivity.selectedBtn=2;

		// Default sub-menu index comes from the host intent's "currentIntent" extra, or 0 if it is
		// absent. It is overridden below for known links.
		CurrentSubMenuItem=parentActivity.getIntent().getIntExtra("currentIntent", 0);
		res = getResources();
		myData= getArguments();
		if (myData != null) {


			String q = LoadActivity.APP_COLOR;
			if ((q.length() > 0) && (q.charAt(q.length() - 1) == '_')) {
				q = q.substring(0, q.length()-1);
			}
			// For example, link "videos" gives base + "videos&color=blue". Both fields start out
			// equal.
			tempUrl = webviewURI = LoadActivity.CP5_baseUrl + myData.getString("link") + "&color=blue";
			
			// Only the "diagrams" link (case-insensitive) adds the saved vehicle selection. Any
			// missing preference is sent as "None".
			if(myData.getString("link").equalsIgnoreCase("diagrams"))
			{
				String year=LoadActivity.prefs.getString("YEAR","None");
				String make=LoadActivity.prefs.getString("MAKE", "None");
				String model=LoadActivity.prefs.getString("MODEL", "None");
				String brand=LoadActivity.prefs.getString("BRAND", "None");
				String option=LoadActivity.prefs.getString("OPTION", "None");

				// Replaces literal '&' in the values so they cannot split the query. Otherwise a
				// make of "A&B" would end the make parameter at "A" and add a stray "B" parameter.
				// The year is not escaped.
				make=make.replaceAll("&",LoadActivity.AMPERSAND);
				model=model.replaceAll("&",LoadActivity.AMPERSAND);
				brand=brand.replaceAll("&",LoadActivity.AMPERSAND);
				option=option.replaceAll("&",LoadActivity.AMPERSAND);

				tempUrl = webviewURI= webviewURI + "&radio=" + brand + "&make=" + make + "&model=" + model + "&year=" + year+ "&option=" + option;
			}



			// Maps support, videos and techdocs to sub-menu indexes 0, 2 and 3. Any other link
			// keeps the intent value.
			if(myData.getString("link").equalsIgnoreCase("support"))
				CurrentSubMenuItem=0;
			else if(myData.getString("link").equalsIgnoreCase("videos"))
				CurrentSubMenuItem=2;
			else if(myData.getString("link").equalsIgnoreCase("techdocs"))
				CurrentSubMenuItem=3;

		}
		Log.d(TAG, "WEB loading URL :"+ webviewURI);



	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.techtool, container, false);
		Log.d(TAG, "in onCreateView method of TechToolScreen class.");

		httpclient = new DefaultHttpClient();

		// The views have to be looked up before listeners are attached and before webView is
		// configured below.
		initializeViews();
		setListeners();
		WebSettings webSettings = webView.getSettings();
		// Sends every link through MyWebViewClient instead of an external browser.
		webView.setWebViewClient(new MyWebViewClient());
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setSupportZoom(true);

		webSettings.setBuiltInZoomControls(true); 
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setUseWideViewPort(false);

		webSettings.setPluginState(WebSettings.PluginState.ON);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		myData= getArguments();
		// Without arguments webviewURI stays null, so nothing is loaded and no dialog is shown.
		if (myData != null) {

			try
			{
				Log.d(TAG, "Loading URL => "+webviewURI);
				webView.loadUrl(webviewURI);

				// loadUrl returns at once, so the dialog is shown before onPageFinished can run.
				// Because it is not cancelable, only the delayed dismiss in MyWebViewClient closes
				// it.
				loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
				loadingDialog.setMessage("Loading...");
				loadingDialog.setCancelable(false);
				loadingDialog.show();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		return view;
	}



	@Override
	public synchronized void onResume() {

		super.onResume();
		Log.d(TAG, "onResume()");
	}
	/**
	 * When the page hands over a full-screen view whose focused child is a VideoView, moves that
	 * video into the host's content view and starts playback.
	 */
	public class chromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			if(view instanceof FrameLayout){
				FrameLayout frame=(FrameLayout) view;
				if(frame.getFocusedChild() instanceof VideoView){
					VideoView video=(VideoView) frame.getFocusedChild();
					// A view can have only one parent, so it is detached from the frame before it
					// becomes the activity's content.
					frame.removeView(video);
					parentActivity.setContentView(video);
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}

		public void onCompletion(MediaPlayer mp) {

		}

		/**
		 * Returning false means MediaPlayer treats the error as not handled and calls onCompletion
		 * next.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {

			return false;
		}
	}
	/**
	 * Looks views up in the inflated layout, so it must run after inflation. The popup starts
	 * hidden, and the "temp" image stays visible until the first page finishes loading.
	 */
	private void initializeViews(){


		webView = (WebView) view.findViewById(R.id.webview);
		webView.setVisibility(View.VISIBLE);
		shareBtn=(Button) view.findViewById(R.id.shareBtnId);
		sharePopup=(RelativeLayout)view.findViewById(R.id.sharepopup);
		popupLay=(LinearLayout)view.findViewById(R.id.popupId);
		sharePopup.setVisibility(View.INVISIBLE);
		
		printBtn=(Button)view.findViewById(R.id.printBtn);	 
		emailBtn=(Button)view.findViewById(R.id.emailBtn);	  
		saveBtn=(Button)view.findViewById(R.id.saveBtn);	
		temp=(ImageView)view.findViewById(R.id.temp);
		temp.setVisibility(View.VISIBLE);
		
	}

	private void setListeners(){

		// All of these route to onClick, which switches on the view id. Clicks on popupLay match
		// no case there, so they are consumed without closing the popup behind it.
		shareBtn.setOnClickListener(this);
		shareBtn.setVisibility(View.GONE);
		printBtn.setOnClickListener(this);
		emailBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		sharePopup.setOnClickListener(this);
		popupLay.setOnClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// Not handled here; let the caller fall back to the default behaviour
		return false;
	}




	@Override
	public void isCPConnected() {

	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Recording every navigation target lets getDaigrams fetch the page the user is
			// currently viewing.
			webviewURI=url;
			Log.d(TAG,"URL :" + url);
			// Branch order matters. Scheme prefixes are tested first, then substrings, so
			// "x.jpg?f=pdf" loads as an image before the PDF test is reached. The YouTube test
			// needs the URL to start with "youtube", so http links to it fall through to the last
			// branch and load in place.
			if(url.startsWith("tel:")){

				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			}else if(url.startsWith("sms:")){
				// "sms:12345" splits to ["sms", "12345"]. Any further colon cuts the address
				// short.
				String tags[]=url.split(":");

				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address"  , tags[1]);

				startActivity(smsIntent);
			}else if(url.contains("teamviewer")){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);	
			}
			else if(url.contains(".jpg")){
				view.loadUrl(url);
			}
			else if (url.contains("pdf") && !firstLoad) {
				// Wraps the PDF URL in an online viewer page so the WebView shows a rendered page.
				view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
				firstLoad = true;
			}
			else if(url != null && url.startsWith("youtube")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
			else{
				view.loadUrl(url);
			}

			// Always true, so the WebView never navigates by itself. Each branch either loads the
			// URL explicitly or hands it to another app.
			return true;
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// The Handler is created on the UI thread, so the runnable runs there 1000 ms later.
			// Every finished page reaches this code, including the reload after a submission, and
			// the null check makes repeated finishes harmless.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					temp.setVisibility(View.GONE);
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d(TAG, "webView : VISIBLE");
				}
			},1000);
			
		}
	}
	private void sendSubmitTicket(){

		Log.d(TAG,"sendSubmitTicket");
		// The arguments are ignored by doInBackground.
		new DoneInBackgroundTask().execute("background", "Progress", "yes");

	}

	private void attachLogFile(){
		//To obtain log file from android device.
		Log.d(TAG,"attachLogFile");

		// "logcat -d" dumps the current log buffer and exits, so the read loop ends. Lines are
		// appended without separators.
		logCat = new StringBuilder();
		String line;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));


			while ((line = bufferedReader.readLine()) != null) {
				logCat.append(line);

			}

		} catch (IOException e) {} finally {
			// An IOException is swallowed, which leaves logCat empty or partial, but the process
			// is still destroyed here.
			if (process != null) process.destroy();
		}

		// need to crop file into 100000 size
		String tempStr= new String(logCat.toString());
		// Both messages show byte counts. The second is the excess over 100000 and is negative for
		// shorter logs.
		Log.d(TAG,"Number of lines in the log file is :" + tempStr.getBytes().length);
		Log.d(TAG,"Number of lines in the log file is :" + (tempStr.getBytes().length-100000));

		try {
			// Keeps the newest 100000 characters. For example, 250000 characters give
			// substring(150000, 250000).
			if(tempStr.length()>100000){

				tempStr = tempStr.substring( tempStr.length() - 100000 , tempStr.length());
				logCat=new StringBuilder(tempStr);
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception " + e);
		}

		//Saving log file
		File sdCard = Environment.getExternalStorageDirectory();
		// Writes the trimmed text to ControlPro/ControlPro_logcat.txt on external storage and
		// replaces any earlier copy. mkdirs does nothing if the folder already exists.
		File dir = new File (sdCard.getAbsolutePath() + "/ControlPro");
		dir.mkdirs();
		File logcatFile = new File(dir, "ControlPro_logcat.txt");

		try {
			FileOutputStream fOut = null;

			fOut = new FileOutputStream(logcatFile);

			OutputStreamWriter osw = new OutputStreamWriter(fOut);

			osw.write(tempStr);
			osw.flush();
			osw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void open() {

	}


	/**
	 * Has no body here, so the save button only changes its background and hides the popup.
	 */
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
	 * Attaches diagramFile through a chooser. It is called only after getDaigrams has written that
	 * file. The missing-client toast appears only in debug builds.
	 */
	public void toEmail() {
			Uri wiringDiagram = Uri.fromFile(diagramFile);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, "ControlPro_CP5");
			i.putExtra(Intent.EXTRA_TEXT   , "Sharing the ControlPro Documents via EMail Feature.");
			i.putExtra(Intent.EXTRA_STREAM , wiringDiagram);
			try {
	        	startActivity(Intent.createChooser(i, "Send mail..."));
	        } catch (android.content.ActivityNotFoundException ex) {
	        	if(LoadActivity.debug){
	        		Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        	}
	        }
	}

	/**
	 * Re-fetches the current webviewURI with a POST and must run off the UI thread. It returns
	 * true only for status 200 with a non-empty body, which is saved as Wiring_Diagram.html with
	 * line breaks removed. Non-200 responses, empty bodies and any exception all give false.
	 */
	private boolean  getDaigrams(){

    	StringBuilder builder = new StringBuilder();
    	boolean isSucc = false;
    	HttpClient httpclient = new DefaultHttpClient();    	

    	String myUri = webviewURI;
    	try {
    		// Turns spaces and newlines into '+' so the URI parses. For example, "model=Model X"
    		// becomes "model=Model+X".
    		URI uri = new URI(myUri.replace(' ', '+').replace('\n','+'));
    		HttpPost httppost = new HttpPost(uri);
    		
    		Log.d(TAG+"dwnlod uri", uri.toString());
    		HttpResponse response = httpclient.execute(httppost);
    		StatusLine statusLine = response.getStatusLine();
    		int statusCode = statusLine.getStatusCode();
    		if (statusCode == 200) {
    			HttpEntity entity = response.getEntity();
    			InputStream content = entity.getContent();

    			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    			String line;
    			while ((line = reader.readLine()) != null) {
    				builder.append(line);
    				
    			}
    			Log.d(TAG, "Your Wiring diagram : "+ builder.toString());
    			
    			

    			if (builder != null && builder.length() > 0) {
    				File sdCard = Environment.getExternalStorageDirectory();
    				File dir = new File (sdCard.getAbsolutePath() + "/ControlPro");
    				dir.mkdirs();
    				diagramFile = new File(dir, "Wiring_Diagram.html");
    				

    				BufferedWriter output = new BufferedWriter(new FileWriter(diagramFile));
    				output.write(builder.toString());
    				output.close();

    				return true;
    			}
    		}else {
				
    			isSucc=false;
    		}
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (URISyntaxException e) {
    		e.printStackTrace();
    	}catch (RuntimeException e) {
    		e.printStackTrace();
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return isSucc;
    }
    
    private class AsyncDiagramsTask extends AsyncTask<String, Object, String> {
    	boolean result;
    	
    	 @Override
         protected void onPreExecute() { }
         
         //When calling execute method in this block it will call preExecute() before 
         //starting task, then it will call doInBackGround in background thread
         //then onPostExecute()
         @Override
         protected String doInBackground(String... params) {
        	
        	 result = getDaigrams();
         	// Converts the flag to the string that onPostExecute checks, which runs toEmail on the
         	// UI thread.
         	return (result ? "Success" : "FAIL");
         }
         @Override
         protected void onPostExecute(final String result) {
        	 	if(result.equals("Success")){
        	 		toEmail();
        	 	}else{
        	 		Log.d(TAG, "Failed to download your diagram ");
        	 	}
         }
   }

	private class DoneInBackgroundTask  extends AsyncTask<String, String, String>
    {

		/**
		 * Written in the background and read in onPostExecute to decide which message to show.
		 */
		final StringBuilder builder = new StringBuilder();
		boolean isSucc = false;
        @Override
        protected void onPreExecute()
        {
            // Overwrites the shared static dialog reference, so a page-load dialog still showing
            // at that moment is no longer reachable through it.
            loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Submitting...");
            loadingDialog.show();
        }
        @Override
        protected String doInBackground(String... dummy)
        {
        	// Captures and saves the log on this background thread before the request is built.
        	attachLogFile();
        	// Both timeouts are 1200000 ms, that is 20 minutes.
        	int timeoutConnection = 1200000;
    		int timeoutSocket = 1200000;
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    		HttpClient httpclient = new DefaultHttpClient(httpParameters);
    		String myUri = submitTicketUrl;
    		Log.d(TAG,"submitTicketUrl :"+myUri);
    		try {
    			URI uri = new URI(myUri.replace(' ', '+').replace('\n', '+'));
    			HttpPost httppost = new HttpPost(uri);

    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();   			
    			nameValuePairs.add(new BasicNameValuePair("teaDescription1",ticketDesc));
    			nameValuePairs.add(new BasicNameValuePair("texName1",ticketName));
    			nameValuePairs.add(new BasicNameValuePair("texEmail1",ticketEmail));
    			nameValuePairs.add(new BasicNameValuePair("texPhone1",ticektPhone));

    			// attachLogFile has just created logCat, so the log is included unless that call
    			// threw.
    			if(logCat!=null){
    				ticketLogCatStr= new String(logCat.toString());
    				nameValuePairs.add(new BasicNameValuePair("filLogFile1",ticketLogCatStr));

    			}
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			int statusCode = response.getStatusLine().getStatusCode();
    			if (statusCode == 200) {

    				InputStream content = response.getEntity().getContent();
    				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    				String line;
    				while ((line = reader.readLine()) != null) {
    					builder.append(line);
    				}
    				isSucc = true;
    				Log.d(TAG,"sendSubmitTicket data: " + builder.toString());
    				// Returns "yes" on every path. Success is judged from builder and isSucc
    				// instead.
    				return "yes";

    			}else {
    				isSucc = false;
    				Log.e("sendSubmitTicket", "Failed to download file");
    			}
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (URISyntaxException e) {
    			e.printStackTrace();
    		} finally {
    			// Runs on every path, including the early return, and releases this task's own
    			// client.
    			httpclient.getConnectionManager().shutdown();
    		}

    		return "yes";
        }
        @Override
        protected void onProgressUpdate(String... progress)
        {
            Log.w("sendSubmitTicket ","onProgressUpdate()");

        }
        @Override
        protected void onPostExecute(String result)
        {	
        	Log.w("sendSubmitTicket ","onPostExecute()");

            try{
            	if (loadingDialog != null){

            		loadingDialog.dismiss();
            		loadingDialog = null;
            	}
            } catch (Exception e){

            	e.printStackTrace();

            }
            
            // Success requires status 200 and a body equal to "Success" ignoring case. For
            // example, "success" passes, while "OK" shows the failure message. The reload returns
            // to the URL built in onCreate.
            if(builder.toString().equalsIgnoreCase("Success") && isSucc) {
            	webView.loadUrl(tempUrl);
            	showCustomDialog(1,true,"Successfully submitted your ticket ");
            }else{
            	
            	showCustomDialog(1,true,"Failed to submit you ticket.!");
            }

        }
    }

	/**
	 * Either failure, a missing activity or the NullPointerException branch, leads to the install
	 * prompt. The "Not Found" toast always appears for the first, but only in debug builds for the
	 * second.
	 */
	protected void launchApp(String packageName) {
		Intent mIntent = parentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
		try {
			startActivity(mIntent);
		} catch (ActivityNotFoundException err) {
			Toast t = Toast.makeText(parentActivity.getApplicationContext(),"Not Found", Toast.LENGTH_SHORT);
			t.show();
			launchCloudPrinter(parentActivity);
		}catch(NullPointerException e){
			Toast t = Toast.makeText(parentActivity.getApplicationContext(),"Not Found", Toast.LENGTH_SHORT);
			if(LoadActivity.debug){
				t.show();
			}

			launchCloudPrinter(parentActivity);
		}

	}
	/**
	 * Static, so it needs the activity passed in. OK opens the store search for the print app's
	 * package as a new task.
	 */
	public static void launchCloudPrinter(final Activity context) {
		new AlertDialog.Builder(context)
		.setTitle("Install Cloud Print")
		.setMessage("Before you can print to a network printer, you need to install Cloud Print from the Android Market.")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri marketUri = Uri.parse("http://market.android.com/search?q=pname:com.pauloslf.cloudprint");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(marketIntent);
			}
		}).show();
	}

	@Override
	public void onClick(View view) {
		// The print, email and save cases switch the button to a hover drawable looked up by name
		// with the APP_COLOR prefix. They then wait 500 ms so that look is visible before acting
		// and hiding the popup.
		switch(view.getId()){
		case R.id.shareBtnId:
			AsyncDiagramsTask as = new AsyncDiagramsTask();
			as.execute("");
			break;
		case R.id.printBtn:
			printBtn.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR+"print_bt_hover", "drawable", parentActivity.getPackageName()));
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					launchApp(cloudprintApp);
					sharePopup.setVisibility(View.GONE);

				}
			}, 500);

			break;
		case R.id.emailBtn:
			emailBtn.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR+"email_bt_hover", "drawable", parentActivity.getPackageName()));
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					AsyncDiagramsTask as = new AsyncDiagramsTask();
					as.execute("");
					sharePopup.setVisibility(View.GONE);
					
				}
			}, 500);
			break;
		case R.id.saveBtn:
			saveBtn.setBackgroundResource(res.getIdentifier(LoadActivity.APP_COLOR+"save_bt_hover", "drawable", parentActivity.getPackageName()));
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					save();
					sharePopup.setVisibility(View.GONE);

				}
			}, 500);
			
			break;
		case R.id.sharepopup:
			sharePopup.setVisibility(View.INVISIBLE);
			break;
		}
	}
	/**
	 * The window background is made transparent, so only the layout's own background shows. Only
	 * msgId 1 wires the buttons and shows the dialog; any other id builds it without showing it.
	 */
	private void showCustomDialog(int msgId,boolean singleButton,String message){

    	final Dialog dialog = new Dialog(parentActivity);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	dialog.setContentView(R.layout.alert_dialog);
    	dialog.setCancelable(false);
    	RelativeLayout popup=(RelativeLayout) dialog.findViewById(R.id.popupId);
    	TextView title=(TextView) dialog.findViewById(R.id.titlelId);
    	title.setText(message);
    	
    	Button yesBtn=(Button)dialog.findViewById(R.id.yesBtn);
    	Button noBtn=(Button)dialog.findViewById(R.id.noBtn);
    	Button okBtn=(Button)dialog.findViewById(R.id.okBtn);
    	
    	yesBtn.setText("YES");
    	noBtn.setText("NO");
    	okBtn.setText("OK");

    	// Single-button mode hides YES/NO and uses the first background. Otherwise all three
    	// buttons stay visible over the second one.
    	if(singleButton){
    		okBtn.setVisibility(View.VISIBLE);
    		yesBtn.setVisibility(View.GONE);
    		noBtn.setVisibility(View.GONE);
    		
    		popup.setBackgroundResource(R.drawable.blue_popups_bg_1);


    	}else{
    		popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
    	}

    	switch (msgId) {
		case 1:
			// The dialog is not cancelable, so these dismiss handlers are the only way to close
			// it.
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

		default:
			break;
		}
	}

}
