/*
 * Drives a screen for learning radio functions through a USB accessory. When the view is created,
 * a background task reads the dip-switch settings from the bound service, posts them with the
 * saved manufacturer and locale to a web endpoint, and fills a scroll list with one button per
 * returned function. The start/stop and skip buttons send five-byte learn commands through the
 * service and record the pending action in the static whichButtons. The static mbrHandler then
 * reads status (35) and acknowledgement (36) messages and posts the runnables built in
 * onCreateView, which mark the current row learned or skipped, or end learn mode. skippedBtn is
 * the index of the row being learned and advances after each success or skip.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.accessory.ControlProAccessory;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses onAttach and onCreateView and casts the host to Main, so it has to be attached to a Main
 * instance.
 */
public class LearningRadioActivity extends ParentConfigActivity implements View.OnClickListener{


	Button answerBtn,plyBtn,skipBtn,rejectBtn,prevBtn,nextBtn,volPBtn,volMBtn,muteBtn;
	Button success,startLean,stopLearn;
	LinearLayout inscrollLay;
	ScrollView tableview;
	TextView radioName;
	private View view;
	/**
	 * Set from the "radio" field of the server reply and shown in the heading only after a
	 * successful download.
	 */
	String radioStr = "Unavailable";
	/**
	 * Static so the static mbrHandler and showCustomDialog can use it for toasts and dialogs;
	 * replaced on each attach.
	 */
	private static Main parentActivity;
	private static final String TAG = "LearningRadioActivity";
	static ProgressDialog loadingDialog;
	/**
	 * Index of the function row currently being learned; reset to zero whenever the table is
	 * rebuilt, and advanced by skip and learnBtnSuccess.
	 */
	private int skippedBtn=0;
	/**
	 * Function names from the last download, in server order; each row button's child index equals
	 * its position here.
	 */
	private ArrayList<String> radioFns = new ArrayList<String>();

	private static final int START_LEARN = 1, SKIP_LEARN = 2 , STOP_LEARN = 3,NO_BTN = 0;
	/**
	 * Which learn command is waiting for a device reply; static so mbrHandler can read it, and set
	 * back to NO_BTN once a reply is handled.
	 */
	private static int whichButtons	= NO_BTN;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(TAG,"in onCreate method of LearningActivity class.");

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (Main)activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"in onCreateView method of LearningActivity class.");
		view = inflater.inflate(R.layout.learningradio, container, false);
		preferences = new ApplicationPreferences(getActivity().getApplicationContext());
		res = getResources();
		// Falls back to 2 when the host's intent carries no currentIntent extra.
		this.CurrentSubMenuItem = parentActivity.getIntent().getIntExtra("currentIntent", 2);
		initializeViews();	
		setListeners();
		// The learn index and the static pending command outlive a single view, so they are reset
		// here so a new screen starts with nothing pending.
		skippedBtn=0;
		whichButtons = NO_BTN;
		Handler myHandler = new Handler();
		if(LoadActivity.isTablet)
			myHandler.post(MenuViewTablet.updateTabletUI);
		else
			myHandler.post(MenuView.updatePhoneUI);
		// The download runs off the UI thread, and its result fills the table in onPostExecute.
		AsyncDipSwitchSetTask task = new AsyncDipSwitchSetTask();
		task.execute("");
		
		// These runnables are static but are rebuilt on every onCreateView, so mbrHandler acts on
		// the views of the most recently created screen.
		LSUCCESS_RUN = new Runnable() {
			
			@Override
			public void run() {
				learnBtnSuccess();
			}
		};
		
		LEND_RUN = new Runnable() {
			
			@Override
			public void run() {
				stopLearnMode();
			}
		};
		
		LERROR_RUN = new Runnable() {
			
			@Override
			public void run() {
			}
		};
		
		LSKIP_RUN = new Runnable() {
			
			@Override
			public void run() {
				skip();
			}
		};
		
		return view;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		CurrentSubMenuItem = 2;
		String s = LoadActivity.APP_COLOR;
	}


	private void initializeViews() {
		
		tableview = (ScrollView)view.findViewById(R.id.learningTable);
		inscrollLay = (LinearLayout)view.findViewById(R.id.layInScroll);		
		radioName = (TextView)view.findViewById(R.id.brand);
		skipBtn = (Button)view.findViewById(R.id.skipbtn);
		success = (Button)view.findViewById(R.id.success);
		startLean =(Button)view.findViewById(R.id.startLearn);
		// Selected means the button is in its Start state; onClick reads this to decide whether
		// the next press starts or stops learning.
		startLean.setSelected(true);
		startLean.setBackgroundResource(R.drawable.start_btn);

	}

	private void setListeners() {

		skipBtn.setOnClickListener(this);		
		startLean.setOnClickListener(this);
		success.setOnClickListener(this);	
	}   


	/**
	 * Runs on the background thread. Returns true only when the server answers 200 and the JSON
	 * holds both a "radio functions" array and a "radio" string; any other status or any exception
	 * returns false.
	 */
	private boolean _getRadioFns(String radioDip) {

		StringBuilder builder = new StringBuilder();
		String radioMfr, language;
		boolean isSucc = false;
		radioMfr = preferences.getSelectedRadioManufacturer(true);	
		language = preferences.getLocaleIdentifier();

		// Cleared first, so a failed request leaves no stale functions. A reply whose array parses
		// but lacks "radio" still leaves the array's entries in the list while returning false.
		radioFns.clear();

		HttpClient httpclient = new DefaultHttpClient();
		String httpUri = LoadActivity.CP5_url;
		try {

			// Spaces and newlines in the configured URL become '+' so java.net.URI can parse it.
			String replaceUri = httpUri.replace(' ', '+');
			replaceUri = replaceUri.replace('\n', '+');

			URI uri = new URI(replaceUri);
			HttpPost httppost = new HttpPost(uri);		
			Log.v("LearningRadioActivityuri", uri.toString());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Form fields sent in the POST body: the fixed message type, the dip value as decimal
			// text, the saved radio manufacturer and the locale identifier.
			nameValuePairs.add(new BasicNameValuePair("message", "radiofunctions"));
			nameValuePairs.add(new BasicNameValuePair("radiodipset", radioDip));
			nameValuePairs.add(new BasicNameValuePair("radio", radioMfr));
			nameValuePairs.add(new BasicNameValuePair("language", language));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {

				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;

				// The whole body is joined without line breaks and then parsed as one JSON object.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				Log.v("LearningRadioActivity","Radio Funcitons: " + builder.toString()); 

				JSONObject dipset = new JSONObject(builder.toString());

				JSONArray radioFunctions = dipset.getJSONArray("radio functions");

				if (radioFunctions != null) { 
					int len = radioFunctions.length();
					for (int j=0;j<len;j++){ 
						// Each element is stored through toString, so an entry that is not a
						// string is kept as its JSON text.
						radioFns.add(radioFunctions.get(j).toString());
					} 
				} 

				radioStr = dipset.getString("radio");
				Log.v("LearningRadioActivity", "Radio Is : " + radioStr);
				return true;

			} else {
				isSucc = false;
			}

		}catch(ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (RuntimeException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Shutting down in finally releases the connection on every path, including the early
			// return on success.
			httpclient.getConnectionManager().shutdown();
		}

		return isSucc;
	}

	/**
	 * Rebuilds the list from radioFns. The learn index goes back to the first row, old rows are
	 * removed, and each function gets a button tagged with its index. For example, three functions
	 * give rows 0, 1 and 2, with learning starting at row 0.
	 */
	private void _updateTableView() {
		skippedBtn=0;

		try{
			if(inscrollLay.getChildCount() > 0) 
			{       			
				inscrollLay.removeAllViews();
			}	
		}catch(Exception e){
			e.printStackTrace();
		}

		if (radioFns != null){
			for (int i=0;i<radioFns.size();i++){
				Button myButton1 = new Button(parentActivity);
				myButton1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				myButton1.setTag(i);
				myButton1.setText(radioFns.get(i));
				myButton1.setTypeface(Typeface.DEFAULT_BOLD);
				myButton1.setTextColor(Color.BLACK);
				// first function is highlighted as the one to learn next
				if(i == 0)
					myButton1.setBackgroundResource(res.getIdentifier("blue_lr_item_hover","drawable", parentActivity.getPackageName()));
				else
					myButton1.setBackgroundResource(res.getIdentifier("blue_lr_item","drawable", parentActivity.getPackageName()));

				// Inserted at index i so the child position matches the index that skippedBtn
				// counts.
				inscrollLay.addView(myButton1,i);
							}                            			
		}
	}


	//  ------------------------  Reusable Alert  ------------------------------
	private static void showCustomDialog(final int id,final boolean isSingleBtn, String titleTxt)
	{

		// Builds a modal, non-cancelable alert from R.layout.alert_dialog. With isSingleBtn only
		// OK is visible and the one-button background is used; otherwise YES and NO stay visible.
		// Only id 1 wires the buttons and shows the dialog, and each button just dismisses it; for
		// any other id the dialog is built but never shown.
		final Dialog dialog1 = new Dialog(parentActivity);
		dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog1.setContentView(R.layout.alert_dialog);
		dialog1.setCancelable(false);

		RelativeLayout popup = (RelativeLayout)dialog1.findViewById(R.id.popupId);
		TextView title = (TextView) dialog1.findViewById(R.id.titlelId);
		title.setText(titleTxt);

		final Button yesBtn = (Button) dialog1.findViewById(R.id.yesBtn);
		final Button noBtn = (Button) dialog1.findViewById(R.id.noBtn);
		final Button okBtn = (Button) dialog1.findViewById(R.id.okBtn);

		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");

		if(isSingleBtn){
			okBtn.setVisibility(android.view.View.VISIBLE);
			yesBtn.setVisibility(android.view.View.GONE);
			noBtn.setVisibility(android.view.View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		}
		else{
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		switch (id) {

		case 1:
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog1.dismiss();
				}
			});

			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog1.dismiss();
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog1.dismiss();
				}
			});
			dialog1.show();
			break;



		default:
			break;
		}

	}

	public void map() {

	}

	public void displayInstructions() {

	}

	public void parseConfig() {

	}

	public void isCPConnected() {

	}

	public void open() {

	}

	public void save() {

	}

	public void load() {

	}

	public void print() {

	}


	/**
	 * Marks the current row as skipped (plain background, gray text), highlights the next row if
	 * there is one, and advances skippedBtn. Past the last row, getChildAt returns null and
	 * nothing changes. For example, with skippedBtn 1 among rows 0 to 2, row 1 turns gray, row 2
	 * gets the hover background, and skippedBtn becomes 2.
	 */
	private void skip(){

		Button hilightBtn;
		Button nextBtn;	
		Log.d(TAG,"Skipped function.");		
		if((Button)inscrollLay.getChildAt(skippedBtn)!=null)
		{   
			hilightBtn = (Button)inscrollLay.getChildAt(skippedBtn);
			if(hilightBtn != null){
				hilightBtn.setBackgroundResource(res.getIdentifier("blue_lr_item","drawable", parentActivity.getPackageName()));			

				hilightBtn.setTextColor(Color.GRAY);
			}

			nextBtn = (Button)inscrollLay.getChildAt(skippedBtn+1);

			if(nextBtn != null)
				nextBtn.setBackgroundResource(res.getIdentifier("blue_lr_item_hover","drawable", parentActivity.getPackageName()));

			skippedBtn++;
		}
		else{
			Log.d(TAG,"all items all are over");
		}

	}
	
	/**
	 * Runs when the device reports that learn mode ended. It tells the user, puts the start/stop
	 * button back in its Start state so the next press starts learning, and stops the service's
	 * learn thread.
	 */
	private void stopLearnMode(){

		Log.d(TAG,"Stop Learning mode.");		
		showCustomDialog(1, true, "Learning Mode Ended.");
		startLean.setSelected(true);
				startLean.setBackgroundResource(R.drawable.start_btn);				
				Main.mService.startAndStopLearnThread( false );

	}

	/**
	 * Steps through the rows the same way as skip, but the current row gets the success background
	 * and keeps its text color.
	 */
	private void learnBtnSuccess(){

		Button hilightBtn;
		Button nextBtn;	
		Log.d(TAG,"Learning a function SUCCESS");		
		if((Button)inscrollLay.getChildAt(skippedBtn)!=null)
		{   
			hilightBtn = (Button)inscrollLay.getChildAt(skippedBtn);
			if(hilightBtn != null){
				hilightBtn.setBackgroundResource(res.getIdentifier("blue_lr_item_succes","drawable", parentActivity.getPackageName()));				
			}

			nextBtn = (Button)inscrollLay.getChildAt(skippedBtn+1);

			if(nextBtn != null)
				nextBtn.setBackgroundResource(res.getIdentifier("blue_lr_item_hover","drawable", parentActivity.getPackageName()));			
			skippedBtn++;
		}
		else{
			Log.d(TAG,"all items all are over");
		}

	}
	
	static Runnable	LSUCCESS_RUN;
	static Runnable	LEND_RUN;
	static Runnable	LERROR_RUN;
	static Runnable	LSKIP_RUN;
	
	/**
	 * Set in onCreateView and used to look up row drawables by name.
	 */
	static Resources		res;

	/**
	 * Static handler for messages from the USB service. It acts only on msg.what 2 (a device
	 * message, dispatched on its command byte), 5 and 6, and an exception while parsing is printed
	 * instead of propagating.
	 */
	public static final Handler mbrHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{

			try {
				switch (msg.what)
				{
				case 2: // message read

					byte[] readBuf = (byte[]) msg.obj;

					int cmd=-1;    
					int	size=-1;

					// Total message length is the payload-length byte plus the fixed header size;
					// it bounds the debug dumps below.
					size = (int) readBuf[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE]+ControlProAccessory.USB_MESSAGE_HEADER_SIZE;
					cmd = (int) readBuf[ControlProAccessory.USB_MESSAGE_CMD_BYTE];

					switch(cmd){

					case 35:                                //learn status
						StringBuilder builder1 = new StringBuilder();
						if (LoadActivity.debug) {

							for(int i=ControlProAccessory.USB_MESSAGE_PAYLOAD_BYTE; i<size; i++)
							{
								// Masking with 0xff prints each byte as 0 to 255 rather than as a
								// signed value.
								int value = readBuf[i] & 0xff;
								String strValue = Integer.toString(value);
								builder1.append(" \n"+strValue);
							}

							Toast.makeText(parentActivity,"Message read 35 "+builder1.toString(),Toast.LENGTH_LONG).show();
						}

						// For status 35 the flags are checked in order: byte 3 set means the
						// device captured a function, byte 5 means learn mode ended, byte 6 means
						// an error. Only the first flag found set is acted on.
						if(readBuf[3] == 1){
							Handler myHandler = new Handler();							
							// A success while a skip is pending is treated as a skip, and any
							// other success as a learned function; either way whichButtons returns
							// to NO_BTN.
							if(whichButtons == SKIP_LEARN){
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity,"SKIP BUTTON SUCCESS 35:... "+builder1.toString(),Toast.LENGTH_LONG).show();
								}
								Log.d(TAG,"SKIP BUTTON SUCCESS 35:... "+builder1.toString());
								myHandler.post(LSKIP_RUN);
								whichButtons = NO_BTN;
							}else{
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity,"LEARN BUTTON SUCCESS 35:... "+builder1.toString(),Toast.LENGTH_LONG).show();
								}
								Log.d(TAG,"LEARN BUTTON SUCCESS 35:... "+builder1.toString());
								myHandler.post(LSUCCESS_RUN);
								whichButtons = NO_BTN;
							}}else 
								if(readBuf[5] == 1){
									if (LoadActivity.debug) {
										Toast.makeText(parentActivity,"LEARN MODE ENDED 35:... "+builder1.toString(),Toast.LENGTH_LONG).show();
									}
									Log.d(TAG,"LEARN MODE ENDED 35:... "+builder1.toString());
									Handler myHandler = new Handler();
									myHandler.post(LEND_RUN);
									whichButtons = NO_BTN;
								}else 
									if(readBuf[6] == 1){
										Toast.makeText(parentActivity,"LEARN MODE : ERROR ",Toast.LENGTH_LONG).show();
										Log.d(TAG,"LEARN MODE : ERROR ");
										whichButtons = NO_BTN;
									}	

						break;


					case 36: //acknowledgement of a learn command
						StringBuilder builder = new StringBuilder();	

						if (LoadActivity.debug) {

							for(int i=ControlProAccessory.USB_MESSAGE_PAYLOAD_BYTE; i<size; i++) //message always start at array position 2.
							{
								int value = readBuf[i] & 0xff;
								String strValue = Integer.toString(value);
								builder.append(" \n"+strValue);
							}        					
							Toast.makeText(parentActivity,"Message read 36 "+builder.toString(),Toast.LENGTH_LONG).show();

						}


						// For acknowledgement 36, byte 2 set means the device accepted the
						// command. Only a pending skip moves the list; start and stop just clear
						// the pending state. After this whichButtons is NO_BTN, so a status 35
						// that follows is read as a learn success.
						if(readBuf[2] == 1){
							if(whichButtons == START_LEARN){
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity,"START_LEARN : 36:... "+builder.toString(),Toast.LENGTH_LONG).show();
								}
								Log.d(TAG,"START_LEARN : 36:... "+builder.toString());
								whichButtons = NO_BTN;
							}else
								if(whichButtons == SKIP_LEARN){
									if (LoadActivity.debug) {
										Toast.makeText(parentActivity,"SKIP_LEARN : 36:... "+builder.toString(),Toast.LENGTH_LONG).show();
									}
									Log.d(TAG,"SKIP_LEARN : 36:... "+builder.toString());
									Handler myHandler = new Handler();
									myHandler.post(LSKIP_RUN);
									whichButtons = NO_BTN;
								}else
									if(whichButtons == STOP_LEARN){
										if (LoadActivity.debug) {
											Toast.makeText(parentActivity,"STOP_LEARN : 36:... "+builder.toString(),Toast.LENGTH_LONG).show();
										}
										Log.d(TAG,"STOP_LEARN : 36:... "+builder.toString());
										whichButtons = NO_BTN;
									}
						
							}else{
								// A rejected acknowledgement is only logged and leaves
								// whichButtons unchanged.
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity,"FAILED TO READ ACK : LEARN : 36:... "+builder.toString(),Toast.LENGTH_LONG).show();
								}
								Log.d(TAG,"FAILED TO READ ACK : LEARN : 36:... "+builder.toString());
							}

						break;
					default:
						break;
					}

					break;
						
				case 6: // reading
					// Reading and disconnect notices are shown only in debug mode.
					if (LoadActivity.debug) {
						Toast.makeText(parentActivity,"Reading... ",Toast.LENGTH_LONG).show();
					}
					break;

				case 5: // disconnected
					if (LoadActivity.debug) {
						Toast.makeText(parentActivity,"ControlPro Disconnected",Toast.LENGTH_LONG).show();
					}
					Log.d(TAG,"ControlPro Disconnected");
					break;

				default:
					break;
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				if (LoadActivity.debug) {
					Toast.makeText(LoadActivity.loadCtxt, "Exception in handler" , Toast.LENGTH_SHORT).show();
				}
			}
		}
	};


	@Override
	public void onClick(View src) {

		// Skip and start/stop send their commands 200 ms later and do nothing if the accessory is
		// not connected. Success marks the current row learned at once, without talking to the
		// device.
		switch (src.getId()){
		case R.id.skipbtn:

			Log.d(TAG,"skipbtn pressed");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(UsbConnectionService.accessoryConnected){
						// Each command is five bytes with one flag set: byte 0 starts learning,
						// byte 2 skips, byte 3 stops.
						byte[] learnData; // learn command sent to the device
						learnData = new byte[5];
						learnData[0] = 0;
						learnData[1] = 0;
						learnData[2] = 1;
						learnData[3] = 0;
						learnData[4] = 0;

						// Set before sending so the reply handler knows a skip is pending.
						whichButtons = SKIP_LEARN;
						if (Main.mService.startLearning( learnData ) ){								
							if (LoadActivity.debug) {
								Toast.makeText(parentActivity, " SKIPPED button", Toast.LENGTH_LONG).show();
							}
							Log.d(TAG, " SKIPPED button");
						}
					}}
				}, 200);			
			break;


		case R.id.startLearn:
			Log.d(TAG,"Start Learn pressed");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(UsbConnectionService.accessoryConnected){
						// The service's learn thread is started before the branch, whether this
						// press starts or stops learning.
						Main.mService.startAndStopLearnThread( true );
						byte[] learnData = new byte[5]; // learn command sent to the device

						// In the Start state the list is rebuilt so learning begins at the first
						// row, the start flag is sent, and the button flips to Stop.
						if(startLean.isSelected() ){
							Log.v(TAG,"Start Learn pressed");					
							_updateTableView();
							learnData[0] = 1;
							learnData[1] = 0;
							learnData[2] = 0;
							learnData[3] = 0;
							learnData[4] = 0;

							whichButtons = START_LEARN;
							if (Main.mBound && Main.mService.startLearning( learnData ) ){								
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity, " LEARNING STARTED", Toast.LENGTH_LONG).show();
								}
								Log.d(TAG, " LEARNING STARTED");
							}
							
							// The button flips state whether or not the send succeeded or the
							// service was bound.
							startLean.setSelected(false);
							startLean.setBackgroundResource(R.drawable.stop_btn);

						}else{
							// In the Stop state the stop flag is sent and the button flips back to
							// Start.
							Log.d(TAG, "Stop Learn pressed");
							learnData[0] = 0;
							learnData[1] = 0;
							learnData[2] = 0;
							learnData[3] = 1;
							learnData[4] = 0;
							whichButtons = STOP_LEARN;
							if (Main.mBound && Main.mService.startLearning( learnData ) ){								
								if (LoadActivity.debug) {
									Toast.makeText(parentActivity, " LEARNING STOPPED", Toast.LENGTH_LONG).show();
								}
								Log.d(TAG, " LEARNING STOPPED");
							}						
							
							startLean.setSelected( true );
							startLean.setBackgroundResource(R.drawable.start_btn);

						}
					}}
				}, 200);
			break;


		case R.id.success:
			Log.d(TAG,"Success pressed");
			Handler myHandler = new Handler();
			myHandler.post(LSUCCESS_RUN);
			break;      


		default:
			break;
		}			
	}

	/**
	 * Downloads the function list. It shows a cancelable progress dialog, queries the device and
	 * the server in the background, then fills the table or shows an error dialog.
	 */
	private class AsyncDipSwitchSetTask extends AsyncTask<String, Object, String> {

		/**
		 * Stays false unless a download succeeds, so a settings reply that leads to no request
		 * also yields FAIL.
		 */
		boolean result; 


		@Override
		protected void onPreExecute()
		{
			loadingDialog = new ProgressDialog(parentActivity,ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading radio functions...");
			loadingDialog.setCancelable(true);
			loadingDialog.show();
			Log.d(TAG,"Fetching Radio functions.");
		}

		@Override
		protected String doInBackground(String... params) {

			SystemClock.sleep(200);
			try {
				if ( Main.mBound ) {
					byte[] dips = Main.mService.getDipSwitchSettings();
					if (dips != null) {
						// Bytes are masked to 0 to 255; for example, a raw byte of -125 becomes
						// 131 and is sent as "131".
						int carDip =dips[0] & 0xff;
						int radioDip =dips[1] & 0xff;

						// A car dip of 0 uses the radio dip switch directly. Any other car setting
						// asks the device for its radio config and uses the first byte, but only
						// when it is above zero.
						if(carDip == 0){
							String radioDipText = Integer.toString(radioDip);
							result = _getRadioFns(radioDipText);
						}else{
							byte[] radConfig = Main.mService.UMS_GET_RADIO_CONFIG();
							if (radConfig != null) { 
								int radConfInt =radConfig[0] & 0xff;
								if(radConfInt > 0){
									String radioDipText = Integer.toString(radConfInt);
									result = _getRadioFns(radioDipText);
								}}	
						}            						 
					}
				} else
					result = false;
			} catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}

			return ( result ) ? ("Success") : ("FAIL");
		}

		protected void onProgressUpdate(Object... progress) {


		}

		@Override
		protected void onPostExecute(String result) {


			try {
				// The dialog is static, so it is nulled once dismissed.
				if (loadingDialog != null) {		
					loadingDialog.dismiss();
					loadingDialog = null;}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On success the heading names the radio and the list is rebuilt, which also resets
			// the learn index.
			if(result.equals("Success")){
				radioName.setText("Available Radio Functions for " + radioStr);
				_updateTableView();}
			else{
				showCustomDialog(1, true, "Failed to download your radio buttons");

			}
		}
	}

}
