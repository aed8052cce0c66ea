/*
 * Builds and edits a table that pairs each steering-wheel button with a radio function for a short
 * press (SP) and a long press (LP), then saves it to a file or sends it to the USB accessory.
 * onCreateView loads saved settings and starts AsyncMappingTask, which reads the remap table and
 * dip values from the board, downloads car buttons, radio functions and a default mapping over
 * HTTP, and fills the static MappObj rows. _updateMapping draws one Section per row, and an SP or
 * LP tap opens TextMappingOptionsActivity, whose result onActivityResult writes back into MappObj.
 * Save and send turn MappObj into the 32-byte final_buf with createRemapTable and copy it into
 * config_file. onAttach must run before onCreateView, because every step goes through
 * parentActivity.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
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
import com.syvatec.controlpro.fragment.SuccessFragment;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMappingActivity extends ParentConfigActivity implements android.view.View.OnClickListener {

	private static final String TAG = "TextMappingActivity";
	private View view;
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell whether the
	 * chosen function belongs in a row's SP slot or its LP slot.
	 */
	public static final int SP_BUTTON = 1;
	public static final int LP_BUTTON = 2;
	
	/**
	 * Intent extra keys. SEL_VAL is read from the options activity's result, and rad_Fn carries
	 * the row's current function when that activity is opened.
	 */
	public static final String SEL_VAL = "SEL_VAL";
	public static final String rad_Fn  = "SEL_RADIO_FN";
	
	/**
	 * Static list of table rows, each a map with the keys CAR_BTN_TITLE, SP and LP. Being static,
	 * it outlives the fragment instance and is reset at the start of onCreateView and in
	 * onPostExecute.
	 */
	public static ArrayList<LinkedHashMap<String, String>> MappObj;  
	/**
	 * Which slot ("SP" or "LP") and which MappObj row the last tap opened. onActivityResult and
	 * updateImages read these back after the options activity returns.
	 */
	public static String selected_btn;
	public static int selected_index;
	public static String selected_value;
	/**
	 * Radio function names downloaded for the selected radio, with "None" inserted at position 0.
	 * A name's index in this list is the radio function code written into the remap buffer.
	 */
	public static ArrayList<String> radioFns = new ArrayList<String>();
	public static boolean isItemSelected = false;
	Resources res;
	/**
	 * Static handle to updateSendBtn, so the send button state can be refreshed by posting this
	 * runnable from outside the fragment instance.
	 */
	public static Runnable TMupdateSendBtn;
	
	public float startX;
	
	Button sendBtn,saveBtn, backBtn ,editBtn;
	LinearLayout inscrollLay;
	RelativeLayout topbarImg;
	int screenHeight;
	int screenWidth;
	
	private int counter;
	ScrollView tableview;
	
	private Section tableSec;
	private File logFile;
	
	private TextView text1, text2;
	
	
	private Main parentActivity;
	
	ApplicationPreferences  preferences;
	
	/**
	 * The two halves of Avail_OE_Btns after getDefaultTableFromBoard splits it: button codes in
	 * the first half and radio function codes in the second.
	 */
	byte[] OE_BTNS;
	byte[] OE_RADIO;
	JSONObject carBtnsDic;
	JSONObject radioFnsDic;
	JSONObject remapDic;
	
	private String carDip;
	private String radioDip;
	private String yearStr;
	private String makeStr;
	private String modelStr;
	private String radioStr;
	
	/**
	 * Endpoint that receives all three form POSTs (car buttons, radio functions, mapping table).
	 */
	final String myUri = LoadActivity.CP5_url;
	private String configString = "None";
	/**
	 * Car button names from the web, in server order. onPostExecute adds a None row for each one
	 * that no mapped row already covers.
	 */
	private ArrayList<String> carBtns = new ArrayList<String>();
	/**
	 * Maps decimal code strings to button or function names. setOECarButtons fills it and
	 * getDefaultTableFromBoard reads it.
	 */
	private HashMap<String, String> OE_TABLE = new HashMap<String, String>();
	ArrayList<HashMap<String, String>> Radio_fns_table = new ArrayList<HashMap<String, String>>();
	boolean firstTime = false;
	/**
	 * Board reply listing available codes: 62 bytes that getDefaultTableFromBoard treats as two
	 * halves of 31, each ended by a 0xFF byte.
	 */
	byte[] Avail_OE_Btns = new byte[62];
	/**
	 * Remap buffer of 16 radio function slots followed by 16 press-type slots. Slot i in the first
	 * half holds the source code feeding radio function i, and slot 16+i holds 0 for a short press
	 * or 1 for a long press.
	 */
	byte[] final_buf = new byte[32];
	/**
	 * 36-byte config image. Bytes 0 and 1 are a fixed header, byte 2 is the vehicle dip value,
	 * byte 3 the radio dip value, and bytes 4 to 35 hold final_buf.
	 */
	byte[] config_file = new byte[36];
	/**
	 * Remap table in the same two-half layout as final_buf. It comes from saved preferences or
	 * from the board and is read back in onPostExecute.
	 */
	byte[] mapping = new byte[32];
	/**
	 * Set by getRemapTableFromBoard when the board's remap table has a real first byte. It decides
	 * whether onPostExecute rebuilds rows from the board or shows the web default table.
	 */
	private boolean CP5_Mapped = false;
	/**
	 * True when a remap table was restored from preferences. The board's table is then not
	 * fetched, and the dip values come from preferences instead of the device.
	 */
	boolean fromLoadConfig = false;
	/**
	 * Parallel lists from the default mapping: element i of mapped_swc_btns is the button whose
	 * default function is element i of mapped_radio_fns.
	 */
	private ArrayList<String> mapped_swc_btns = new ArrayList<String>();
	private ArrayList<String> mapped_radio_fns = new ArrayList<String>();
	
	/**
	 * Loads the saved vehicle and radio choices and builds the views, then starts the background
	 * load, or shows a no-network dialog when offline. MappObj is cleared here, so onResume, which
	 * follows, draws no rows until AsyncMappingTask finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		parentActivity.showMenuTab();
		
		preferences = new ApplicationPreferences(getActivity().getApplicationContext());
		
		view = inflater.inflate(R.layout.txtmapping, container, false);
		
		Log.d(TAG, "in onCreate method of TextMappingActivity class.");
		
		parentActivity.showMenuTab();
		
		// Reads the host intent's "currentIntent" extra into the inherited CurrentSubMenuItem,
		// falling back to 1.
		CurrentSubMenuItem = parentActivity.getIntent().getIntExtra("currentIntent", 1);
		
		res = getResources();
		isItemSelected = true;
		counter = 0;
		fromLoadConfig = false;
		OE_TABLE = new HashMap<String, String>();
		
		MappObj = null;
		
		// Header bytes of the config image. They are set once here and never touched by the later
		// steps, which only write byte 2 onward.
		config_file[0] = (byte) 0x3c;
		config_file[1] = (byte) 0xe9;
		
		// The year, make, model and brand read here are written back unchanged by the send button,
		// and onPostExecute uses them for the file name and header text.
		yearStr = LoadActivity.prefs.getString("YEAR", null);
     	makeStr = LoadActivity.prefs.getString("MAKE", null);
     	modelStr = LoadActivity.prefs.getString("MODEL", null) ;
     	radioStr = LoadActivity.prefs.getString("BRAND", null); 
     	carDip   = LoadActivity.prefs.getString("carDipSet", null);
     	radioDip = LoadActivity.prefs.getString("radioDipSet", null);
     	// A remap table saved earlier is kept in the bracketed, comma-space form that
     	// Arrays.toString produces. For example "[13, -2, 1]" becomes the bytes 13, 0xFE, 1,
     	// because parseByte takes the signed values as stored. An empty "[]" splits into one empty
     	// item, which parseByte rejects with an exception.
     	String mappingStr = LoadActivity.prefs.getString("remaping", null);
        if(mappingStr != null){
      	    String[] items = mappingStr.substring(1, mappingStr.length() - 1).split(", ");
      	    this.mapping = new byte[items.length];
      	    for (int i = 0; i < items.length; i++) {
      	    	this.mapping[i] = Byte.parseByte(items[i]);
      	    }
      	    fromLoadConfig = true;
       }else{
    	 fromLoadConfig = false;
       }
     	
		// Views must be looked up before listeners are attached, and OE_TABLE and remapDic must be
		// filled before the background task and onPostExecute read them.
		initializeViews();
		setListeners();
		setOECarButtons();
		
// The menu refresh is posted rather than called, so it runs on the main looper after this view
// creation returns.
Handler myHandler = new Handler();
		
		if(LoadActivity.isTablet)
		{
			myHandler.post(MenuViewTablet.updateTabletUI);
		}
		else
		{
			myHandler.post(MenuView.updatePhoneUI);
		}
    	
		// The download only starts when online. Otherwise only the dialog is shown, and the table
		// stays empty.
		if(LoadActivity.isOnline())
	    {
		    	
	    	AsyncMappingTask task3 = new AsyncMappingTask();
			task3.execute("");
	    }
	    else
	    {
	    		showCustomDialog(1,true,"No Network..! Please check your Internet Connections");
	    }
	
	    
		// Wraps updateSendBtn in a runnable that can be posted to a handler after a connection
		// change.
		TMupdateSendBtn = new Runnable() {
			public void run() {
				updateSendBtn();
			}
		};
		
		return view;
	}
	
	/**
	 * Keeps the host as Main. The cast throws if the fragment is attached to any other activity,
	 * and every later step relies on parentActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (Main) activity;
	}
	public static ProgressDialog loadingDialog1;
    /**
     * Enables the send button with its normal look only while the USB accessory is connected.
     * Otherwise the button is disabled and shown grey.
     */
    private void updateSendBtn()
    {
    	if(UsbConnectionService.accessoryConnected){
    		
    		sendBtn.setEnabled(true);
       		sendBtn.setTextColor(Color.WHITE); 
    		sendBtn.setBackgroundResource(R.drawable.next_btn);
		}
		else{
    		
    		sendBtn.setEnabled(false);
       		sendBtn.setTextColor(Color.GRAY); 
    		sendBtn.setBackgroundResource(R.drawable.next_btn_gray);
    		
		}
    }
    
    /**
     * Runs on the background thread. When the accessory is connected and the service bound, it
     * reads the available codes and, unless a table was restored from preferences, the board's
     * remap table. CP5_Mapped follows the table's first byte. Debug output is pushed to the UI
     * thread with runOnUiThread, because dialogs and toasts cannot be shown from this thread.
     */
    private void getRemapTableFromBoard()
	 {
		 if (UsbConnectionService.accessoryConnected) {

				if (Main.mBound) 
				{
					Avail_OE_Btns = Main.mService.GET_AVAILABLE_OE_SWC_BTNS();
                    // Pauses 500 ms between the two service requests before reading the remap
                    // table.
                    SystemClock.sleep(500);
					if(!fromLoadConfig){
			             this.mapping =  Main.mService.getSwcReMapTable();
			           }
					if (this.mapping != null) {
						
						// Byte 0 holds the last used radio function slot, as setFirstIndex writes
						// it. A value of 0xFF or 0xFE means no slot is in use, so the board counts
						// as unmapped. For example 13 marks it mapped, and 0xFF does not.
						int nip_value = mapping[0] & 0xFF;
						if(nip_value != 0xFF && nip_value != 0xFE )
						{
								CP5_Mapped = true;
						        Log.d(TAG,"CP5_Mapped = true");
						}
						else
						{
							CP5_Mapped = false;
							Log.d(TAG,"CP5_Mapped = false");
						}
		
						StringBuilder sb = new StringBuilder();
						for (byte b : this.mapping) {
							int b1 = b & 0xFF;
							String s1 = Integer.toString(b1);
							sb.append(s1 + " \n");
						}
					
						if(LoadActivity.debug)
							parentActivity.runOnUiThread(new Runnable() {
								public void run() {
									dispAlertBox("OE_TABLE", sb.toString(), "REMAP", "", true);
								}
							});
						Log.d(TAG, "REMAP Table From Board "+sb.toString());
					}else{
						CP5_Mapped = false;
					}
				} else {
					if(LoadActivity.debug)
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(parentActivity, "Remap bind fails", Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
	 }
    
    
    /**
     * Redraws the rows from MappObj each time the fragment resumes, which includes the return from
     * the options activity after onActivityResult has stored the new choice.
     */
    @Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		_updateMapping();
	}
    
	private void initializeViews() {
		
		topbarImg  = (RelativeLayout) view.findViewById(R.id.apnameImg);
		
		saveBtn 	  = (Button) view.findViewById(R.id.saveId);
		sendBtn    = (Button) view.findViewById(R.id.sendId);
		backBtn    = (Button) view.findViewById(R.id.backBtn);
		editBtn    = (Button) view.findViewById(R.id.editBtn); 

		text1 = (TextView) view.findViewById(R.id.carInfoTxt);
		text2 = (TextView) view.findViewById(R.id.radioInfoTxt);
		   
		tableview     = (ScrollView) view.findViewById(R.id.scrollId);

		inscrollLay   = (LinearLayout) view.findViewById(R.id.layInScroll);

		
	}
    
    private void setListeners() {
    	saveBtn.setOnClickListener(this);
    	editBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        	
	}
	/**
	 * Rebuilds the list from MappObj, removing the old rows first. It does nothing when MappObj is
	 * null or empty, so earlier rows stay on screen. Each row and both of its buttons carry the
	 * row index as their tag, which onClick uses to find the MappObj entry.
	 */
	private void _updateMapping() {
		
		
		if(MappObj!=null && MappObj.size()>0)
		{
			try{
				if(inscrollLay.getChildCount()>0){
					inscrollLay.removeAllViews();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
			for (int i = 0; i < MappObj.size(); i++) {
					
					tableSec = new Section(parentActivity);
					tableSec.setTag(i);
					
					tableSec.spBtn.setTag(i);
					tableSec.lpBtn.setTag(i);
		        	// Tablets and phones use different background drawables, looked up by name at
		        	// run time.
		        	if(LoadActivity.isTablet)
					{
		        		tableSec.spBtn.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item", "drawable", parentActivity.getPackageName()));
			        	tableSec.lpBtn.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item", "drawable", parentActivity.getPackageName()));
					}
					else
					{
						tableSec.spBtn.setBackgroundResource(res.getIdentifier("blue_listmap_item", "drawable", parentActivity.getPackageName()));
			        	tableSec.lpBtn.setBackgroundResource(res.getIdentifier("blue_listmap_item", "drawable", parentActivity.getPackageName()));
					}
		        	
		        	LinkedHashMap<String, String> dic1 = new LinkedHashMap<String, String>();
		            dic1 = MappObj.get(i);
		            tableSec.carBtnTxt.setText( dic1.get("CAR_BTN_TITLE")!=null? dic1.get("CAR_BTN_TITLE").toString():"None" );
		            
		            // A value that parses as a decimal number from 144 to 159 (0x90 to 0x9F) is a
		            // raw radio code with no name, so it shows as "None". Any other number or a
		            // name is shown as it is. For example "150" shows None, while "5" and "Mute"
		            // show themselves, and a missing key also shows None.
		            if(dic1.get("SP")!=null)
		        	{
			        	String function = dic1.get("SP").toString();
			        	 String s = function.substring(0, function.length());
			        	 try {
			        		 int radFunInt = Integer.valueOf(s, 10);
			        		 //It's an int
			        		 if( radFunInt>=0x90 && radFunInt<=0x9F){
			        			 tableSec.spBtn.setText("None");
			        		 }else{
			        			 tableSec.spBtn.setText(function);
			        		 }
			        	 } catch (Exception ex) {
			        		 //Its string
			        		 tableSec.spBtn.setText(function);
			        	 }
			        	 
			        	
			        		
		            }
		            else
		            	tableSec.spBtn.setText("None");
		            
		            // The LP slot follows the same rule as SP: raw codes 0x90 to 0x9F show as
		            // None, anything else shows as stored.
		            if(dic1.get("LP")!=null)
		        	{
		        		
			        	String function2 = dic1.get("LP").toString(); 
			        	 String s = function2.substring(0, function2.length());
			        	 try {
			        		 int radFunInt = Integer.valueOf(s, 10);
			        		 //It's an int
			        		 if( radFunInt>=0x90 && radFunInt<=0x9F){
			        			 tableSec.lpBtn.setText("None");
			        		 }else{
			        			 tableSec.lpBtn.setText(function2);
			        		 }
			        	 } catch (Exception ex) {
			        		 //Its a  string
			        		 tableSec.lpBtn.setText(function2);
			        	 }
			        	 
			        	
			        	
		        	}
		        	
		            
		            else
		            	tableSec.lpBtn.setText("None");
		            
		            // This fragment handles both buttons, and onClick tells them apart by view id
		            // and row by tag.
		            tableSec.spBtn.setOnClickListener(this);
		            tableSec.lpBtn.setOnClickListener(this);
		       
		        	inscrollLay.addView(tableSec, i);
		        	} 
		}
		

		// Clears the static flag that onCreateView and onActivityResult set, once the rows reflect
		// the current selection.
		isItemSelected = false;
		
	}
	

 /**
  * Replaces MappObj with one row per downloaded car button, both slots "None", and redraws it.
  */
 private void _updateTableView() {
	 
	 MappObj = new ArrayList<LinkedHashMap<String, String>>(); 
	 if((carBtns != null))
	 {
		  for (int i = 0; i < carBtns.size(); i++) {
		        	 LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>();
		        	 dic.put("CAR_BTN_TITLE", carBtns.get(i));
		        	 dic.put("SP", "None");
		        	 dic.put("LP", "None");
		        	 MappObj.add(dic);
		        }
	 }
	 
	 _updateMapping();
	  
}
 /**
  * Linear scan that returns the first key, in the map's iteration order, whose value equals the
  * given one, or null when none does. The value must not be null, because equals is called on it.
  */
 public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
	 for (Map.Entry<T, E> entry : map.entrySet()) {
	  if (value.equals(entry.getValue())) {
	        return entry.getKey();
	  }
	 }
	 return null;
	}

/**
 * Appends one row per default-mapping pair to MappObj, which the caller must already have created,
 * then redraws. A function name goes into SP. A numeric code from 0x90 to 0x9F becomes "None", and
 * any other numeric code leaves SP unset, which _updateMapping displays as None. LP always starts
 * as "None".
 */
private void _showDefaultTable() {
	
	if( (mapped_swc_btns == null) || (mapped_radio_fns == null) ){
		return;
	}
   for (int i = 0; i < mapped_swc_btns.size(); i++) {
        LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>();
        dic.put("CAR_BTN_TITLE", mapped_swc_btns.get(i));
        try {
        	String radioFun = mapped_radio_fns.get(i);	
			int nip_value = Integer.parseInt(radioFun);
        	if( nip_value>=0x90 && nip_value<=0x9F){
        		dic.put("SP", "None");
        	}
          } catch (Exception ex) {
      	       dic.put("SP", mapped_radio_fns.get(i));
          }
        dic.put("LP", "None");
        MappObj.add(dic);
   } 
	_updateMapping();
}

	
	/**
	 * Runs on the background thread and issues three POSTs through one HttpPost, replacing its
	 * form entity each time: car buttons for carDip, radio functions for radioDip with the radio
	 * maker and locale, and then the default mapping through getDefaultTableFromWeb. Exceptions
	 * are logged and swallowed. On a normal run the result is the radio-function request's status
	 * combined with the mapping request's.
	 */
	private boolean getMappingTable() 
	{
		boolean isSucc = false;
		radioFns.clear();
		carBtns.clear();
		
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect and the read timeout are 120000 ms, so each request can block for up to
		// two minutes.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
    		// Spaces and newlines in the base address are turned into '+' before it is parsed as a
    		// URI, so URISyntaxException is not raised for them.
    		URI uri = new URI(myUri.replace(' ', '+').replace('\n', '+'));
    		 
    		HttpPost httppost = new HttpPost(uri);
    		Log.v("uri",uri.toString());
    		// Add your data
    	         List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);
    	         nameValuePairs1.add(new BasicNameValuePair("message", "carbuttons"));
    	         nameValuePairs1.add(new BasicNameValuePair("cardipset", carDip));
    	         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs1));

    	         // Execute HTTP Post Request
    	         HttpResponse response1 = httpclient.execute(httppost);
    	         int statusCode1 = response1.getStatusLine().getStatusCode();
    		
    	         if (statusCode1 == 200) {
    	             //process response
    	        	 InputStream instream1 = response1.getEntity().getContent();
    	        	 BufferedReader rd1 = new BufferedReader(new InputStreamReader(instream1));
    	        	 StringBuilder  str1 = new StringBuilder();
    	        	 String line1 = null;
    	        	 while((line1 = rd1.readLine()) != null)
    	        	 {
    	        		 str1.append(line1);
    	        	 }
    	        	 Log.d(TAG, "Your Car Buttons: "+str1.toString());
    	        	 JSONObject dipset = new JSONObject(str1.toString());
    	        	 // The reply is expected as an object whose "car buttons" array holds the
    	        	 // button names. Each element is added as text.
    	        	 JSONArray carButtons = dipset.getJSONArray("car buttons");
    	        	 if(carButtons != null)
    	        	 {
    	        		 int len = carButtons.length();
    	        		 for (int j=0;j<len;j++)
    	        		 {
    	        			 carBtns.add(carButtons.get(j).toString());
    	        		 }
    	        	 }
    	        	 isSucc = true;
    	         }
    	         else
    	         {
    	        	 isSucc = false;
    	         }
    	   
    	         String radioMfr = preferences.getSelectedRadioManufacturer(true), language = preferences.getLocaleIdentifier();
    	         
    	         
    	         // The second request reuses the same HttpPost with a new entity, so it goes to
    	         // the same address.
    	         List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(2);
    	         nameValuePairs2.add(new BasicNameValuePair("message", "radiofunctions"));
    	         nameValuePairs2.add(new BasicNameValuePair("radiodipset", radioDip));
    	         nameValuePairs2.add(new BasicNameValuePair("radio", radioMfr));
    	         nameValuePairs2.add(new BasicNameValuePair("language", language));
    	         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

    	         // Execute HTTP Post Request
    	         HttpResponse response2 = httpclient.execute(httppost);
    	         int statusCode2 = response2.getStatusLine().getStatusCode();
    		
    	         if (statusCode2 == 200) {
    	             //process response
    	        	 InputStream instream2 = response2.getEntity().getContent();
    	        	 BufferedReader rd2 = new BufferedReader(new InputStreamReader(instream2));
    	        	 StringBuilder  str2 = new StringBuilder();
    	        	 String line2 = null;
    	        	 while((line2 = rd2.readLine()) != null)
    	        	 {
    	        		 str2.append(line2);
    	        	 }
    	        	 Log.d(TAG, "Your Radio Functions: "+str2.toString());
    	        	 JSONObject dipset = new JSONObject(str2.toString());
    	        	 JSONArray radioFunctions = dipset.getJSONArray("radio functions");
    	        	 if(radioFunctions != null)
    	        	 {
    	        		 int len = radioFunctions.length();
    	        		 for (int j=0;j<len;j++)
    	        		 {
    	        			 radioFns.add(radioFunctions.get(j).toString());
    	        		 }
    	        	 }
                     // Putting "None" at index 0 shifts every real function to index 1 or higher.
                     // Index 0 of the remap buffer is then free for the count that setFirstIndex
                     // writes, and a mapped code of 0 is read back as "None".
                     radioFns.add(0, "None");
    	        	 // The server's radio name replaces the one read from preferences. It is later
    	        	 // used in the file name, the header text and the getRadioFnsForRadio lookup.
    	        	 radioStr = dipset.getString("radio");
    	        	 isSucc = true;
    	         }
    	         else
    	         {
    	        	 isSucc = false;
    	         }
    	         
    	         // The mapping request is sent even if the earlier ones failed, and its result is
    	         // ANDed into the return value.
    	         isSucc = getDefaultTableFromWeb(httppost,carDip,radioDip) && isSucc;
		        
		      
		      }catch (ClientProtocolException e) { 
		    	  e.printStackTrace();
		      }catch (IOException e) {
		    	  e.printStackTrace();
		      }catch (URISyntaxException e) {
		    	  e.printStackTrace();
		      } catch (JSONException e) {  
				    e.printStackTrace();
			   }catch (RuntimeException e) {
				e.printStackTrace();
			   }catch (Exception e) {
				e.printStackTrace();
			   }finally {
				// Shutting down the connection manager releases the client's connections whether
				// or not the requests succeeded.
				httpclient.getConnectionManager().shutdown();
			   }
		
		return isSucc;
	}
	
	/**
	 * Sends the mappingtable request through the caller's HttpPost, using a new client with
	 * default timeouts. It fills the two parallel default lists from "mapping" → "car" and
	 * "mapping" → "radio" in the reply. Both lists are cleared first, so a failed request leaves
	 * them empty and returns false.
	 */
	private boolean getDefaultTableFromWeb(HttpPost httppost,String car,String rad) 
	{
		boolean isSucc = false;
		mapped_swc_btns.clear();
		mapped_radio_fns.clear();
		
		HttpClient httpclient = new DefaultHttpClient();
		
		try {
	         
	         String radioMfr = preferences.getSelectedRadioManufacturer(true), language = preferences.getLocaleIdentifier();
	         
	         List<NameValuePair> nameValuePairs3 = new ArrayList<NameValuePair>(2);
	         nameValuePairs3.add(new BasicNameValuePair("message", "mappingtable"));
	         nameValuePairs3.add(new BasicNameValuePair("cardipset", car));
	         nameValuePairs3.add(new BasicNameValuePair("radiodipset", rad));
	         nameValuePairs3.add(new BasicNameValuePair("radio", radioMfr));
	         nameValuePairs3.add(new BasicNameValuePair("language", language));
	         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs3));

	         // Execute HTTP Post Request
	         HttpResponse response3 = httpclient.execute(httppost);
	         int statusCode3 = response3.getStatusLine().getStatusCode();
		
	         if (statusCode3 == 200) {
	             //process response
	        	 InputStream instream3 = response3.getEntity().getContent();
	        	 BufferedReader rd = new BufferedReader(new InputStreamReader(instream3));
	        	 StringBuilder  str3 = new StringBuilder();
	        	 String line = null;
	        	 while((line = rd.readLine()) != null)
	        	 {
	        		 str3.append(line);
	        	 }
	        	 Log.d(TAG, "Your Mapping Table: "+str3.toString());
	        	 JSONObject mappingDic = new JSONObject(str3.toString());
	        	 JSONObject mappingTable = mappingDic.getJSONObject("mapping");
	        	 JSONArray carbuttonsArray = (JSONArray) mappingTable.get("car");
	        	 for (int i = 0; i < carbuttonsArray.length(); i++)
	        	 {	
	        		 String mapped_btnName = carbuttonsArray.getString(i);;
	        		 // Entries that are null, the text "null" or "0" are stored as "None", which
	        		 // keeps the two lists aligned by index.
	        		 if((mapped_btnName != null) && (!mapped_btnName.equalsIgnoreCase("null")) && (!mapped_btnName.equalsIgnoreCase("0")))
		        		 mapped_swc_btns.add(mapped_btnName);
		        	 else
		        		 mapped_swc_btns.add("None");  
	        	 }
	   	      
	        	 JSONArray rFunctionsArray = (JSONArray) mappingTable.get("radio");
	   	      
	        	 for (int i = 0; i < rFunctionsArray.length(); i++){
	        		 String mapped_rfun = rFunctionsArray.getString(i);
	        		 if((mapped_rfun != null) && (!mapped_rfun.equalsIgnoreCase("null")) && (!mapped_rfun.equalsIgnoreCase("0")))
		        		 mapped_radio_fns.add(mapped_rfun);
		        	 else
		        		 mapped_radio_fns.add("None"); 
	        	 }
	        	 isSucc = true;
	         }
		}catch (ClientProtocolException e) {
	    	  e.printStackTrace();
	      }catch (IOException e) {
	    	  e.printStackTrace();
	      }catch (JSONException e) {
	    	  e.printStackTrace();
	      }catch (RuntimeException e) {
			e.printStackTrace();
		   }catch (Exception e) {
			e.printStackTrace();
		   }finally {
			httpclient.getConnectionManager().shutdown();
		   }
		return isSucc;
	}
	
	/**
	 * Builds the default lists from the board's code list instead of the web. The first 31 bytes
	 * are button codes and the next 31 are radio function codes, and each half is read until its
	 * first 0xFF. Every code is looked up in OE_TABLE by its decimal string, and an unknown code
	 * gives "None". For example byte 37 gives "Mode". Results are appended, because neither list
	 * is cleared here.
	 */
	private void getDefaultTableFromBoard(){
		
		OE_BTNS = new byte[this.Avail_OE_Btns.length/2];
		OE_RADIO = new byte[this.Avail_OE_Btns.length/2];
		
		System.arraycopy(this.Avail_OE_Btns, 0, OE_BTNS, 0, OE_BTNS.length);
		System.arraycopy(this.Avail_OE_Btns, OE_BTNS.length, OE_RADIO, 0, OE_RADIO.length);
		
		for (byte btnIndex: OE_BTNS){
			if(btnIndex == -1)
				break;
			else{
				int btnIndexInt = (btnIndex & 0xFF);
				try{
					String btnIndexStr = Integer.toString(btnIndexInt);
					String BtnName = OE_TABLE.get(btnIndexStr);
					if(BtnName != null)
						mapped_swc_btns.add(BtnName);
					else
						mapped_swc_btns.add("None");
				}
				catch(Exception e){
					mapped_swc_btns.add("None");
				}
			}
		}
		
		for (byte rfun: OE_RADIO){
			if(rfun == -1)
				break;
			else{
				int rfunIndexInt = (rfun & 0xFF);
				try{
					String rfunIndexStr = Integer.toString(rfunIndexInt);
					String radioFun = OE_TABLE.get(rfunIndexStr);
					if(radioFun != null)
						mapped_radio_fns.add(radioFun);
					else
						mapped_radio_fns.add("None");
				}
				catch(Exception e){
					mapped_radio_fns.add("None");
				}
			}
		}
		
		Log.d("OE_BTNS ", mapped_swc_btns.toString());
    	Log.d("OE_RADIO ", mapped_radio_fns.toString());
	}
	

	/**
	 * Turns MappObj into final_buf. Every SP and LP choice other than None gives one entry, and
	 * the entry's slot is the chosen function's index in radioFns. Into that slot goes the code
	 * the button sends by default, and the press type goes into the matching second-half slot. If
	 * radioFns is [None, Volume Up, Volume Down, Mute] and a button whose default is Volume Up
	 * gets Mute on SP, slot 3 becomes 1 and slot 19 becomes 0.
	 */
	private void createRemapTable() {
		
		
		// Every slot starts as 0xFE, the value both setFirstIndex and getRemapTableFromBoard treat
		// as empty.
		final_buf = new byte[32];
		for(int i= 0; i<final_buf.length; i++ )
			final_buf[i] = (byte)0xFE;
		
		ArrayList<LinkedHashMap<String, String>> remapList = new ArrayList<LinkedHashMap<String, String>>();
		
		
		
		if (MappObj != null) {
		for (int i = 0; i < MappObj.size(); i++) {
			LinkedHashMap<String, String> selectedSec = new LinkedHashMap<String, String>();
			selectedSec = MappObj.get(i);
        	Set<String> keys = selectedSec.keySet();
        	for (Iterator<String> it = keys.iterator(); it.hasNext();)
            {
        		String key = it.next(); //read key
              
        		String button,radioFun,pressType;
	            // Rows are flattened into (BUTTON, FUNCTION, PRESS) entries. For SP, a raw code
	            // from 0x90 to 0x9F becomes "None" and a name is kept as it is.
	            if (key.equalsIgnoreCase("SP"))
	            {
	              try{
	            	  LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>(); 
	            	  button  = selectedSec.get("CAR_BTN_TITLE");
	                  radioFun = selectedSec.get("SP");
	            	  pressType ="SP";
	            	  dic.put("BUTTON", button);
	            	  try {
		             			int nip_value = Integer.parseInt(radioFun);
		             			if( nip_value>=0x90 && nip_value<=0x9F){
		             				dic.put("FUNCTION", "None");
		             			}
		             			
	            	   } catch (Exception ex) {
	                          		dic.put("FUNCTION", radioFun);
	                  }
	            	  dic.put("PRESS", pressType);
	            	  remapList.add(dic);
	                  }
	              catch(Exception ex) 
	              {
	            	  
	              }
	            }
	            else if (key.equalsIgnoreCase("LP"))
	            {
	            	// LP values are copied without the raw-code check that SP gets.
	            	try{
	            	   LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>();   
	            	   button  = selectedSec.get("CAR_BTN_TITLE");
		               radioFun = selectedSec.get("LP");
		               pressType ="LP";
		               dic.put("BUTTON", button);
		               dic.put("FUNCTION", radioFun);
		               dic.put("PRESS", pressType);
		               remapList.add(dic);
		              } catch(Exception ex) 
		              {
		            	 
		              }
	            }
	          
              
            }
        
        }
			
		}
		else{
			// With no rows, the user is told to go back and retry. The buffer then holds only the
			// empty and unused markers.
			showCustomDialog(1,true,"Error creating remap table. Please hit back button and then try proceeding to next screen.");
		}
		
	
		for (int i = 0; i < remapList.size(); i++) {
			
          LinkedHashMap<String, String> selectedSec = new LinkedHashMap<String, String>();
          selectedSec = remapList.get(i);
          
          String buttonName, radFun, pessType;
          
          buttonName = selectedSec.get("BUTTON");
          radFun     = selectedSec.get("FUNCTION");
          pessType   = selectedSec.get("PRESS");
          
          Log.d(TAG, "BUTTON NAME:"+buttonName+" FUNCTION NAME:"+radFun+" PRESS TYPE :"+pessType);
          
          if(!radFun.equalsIgnoreCase("None"))
          {
        	  // The button's default function comes from the parallel default lists. A button
        	  // missing from them counts as "None", which gives code 0 below.
        	  int button_index = mapped_swc_btns.indexOf(buttonName);
              String mapped_fn = button_index < 0 ? "None" : mapped_radio_fns.get(button_index);
              int  mapped_fun_int;
              // A numeric default is used as the code itself. A name is replaced by its index in
              // radioFns, so "None" gives 0 and an unknown name gives -1, which is stored as 0xFF.
              try {
       				    mapped_fun_int = Integer.parseInt(mapped_fn);
              } catch (Exception ex) {
       				    mapped_fun_int =  radioFns.indexOf(mapped_fn);
              }
              
              int remap_index = radioFns.indexOf(radFun);
              byte mapped_fun = (byte)mapped_fun_int;
              byte press;
        	  if(pessType.equalsIgnoreCase("SP"))
        	  {
        		  press = 0;
        	  }
        	  else if(pessType.equalsIgnoreCase("LP"))
        	  {
        		  press = 1;
        	  }else{
        		  press = (byte)0xFE;
        	  }
       
        	  // Choices that are not in radioFns are skipped, because indexOf gives -1 for them.
        	  if(remap_index >= 0){
        		  final_buf[remap_index] = mapped_fun;
            	  final_buf[final_buf.length/2 + remap_index] = press;
        	  }
        	 
          }
		}
		
		//Radio functions beyond the radio's function list are marked unused (0xFF) in both halves.
		if(radioFns!=null && final_buf!=null)
		{
			for(int i=radioFns.size();i<final_buf.length/2;i++)
			{
				final_buf[i] = (byte)0xFF;
    			final_buf[final_buf.length/2 +i] = (byte)0xFF;
    			

			}
		}
		// setFirstIndex must run after the unused slots are marked 0xFF, because it looks for the
		// last slot that is neither 0xFF nor 0xFE.
		setFirstIndex();
	
		Log.d("REAMP",Arrays.toString(final_buf));
	}

	/**
	 * Routes taps from both the fixed buttons and the per-row SP and LP buttons, which all share
	 * this listener.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		 case R.id.SPBtnId:
			 Log.d(TAG, "SP Button pressed");
			
			 // The row index comes from the tag that _updateMapping set. The row's current SP
			 // value is passed to the options activity, and startActivityForResult on the fragment
			 // brings the answer back to this fragment's onActivityResult.
			 try{
					 Log.v(TAG, "selected value is :"+(Integer)v.getTag());
		    		 selected_index = (Integer)v.getTag();
		    		 LinkedHashMap<String, String> selectedSec = new LinkedHashMap<String, String>();
		    		 Intent support1 = new Intent(parentActivity,TextMappingOptionsActivity.class);
		    		 selected_btn = "SP";
		    		 if(LoadActivity.isTablet)
					 {
		    			 v.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item_hover", "drawable", parentActivity.getPackageName()));
					 }
					 else
					 {
						 v.setBackgroundResource(res.getIdentifier("blue_listmap_item_hover", "drawable", parentActivity.getPackageName()));
					 }
		    		 selectedSec = MappObj.get(selected_index);
		    		 support1.putExtra(rad_Fn,selectedSec.get(selected_btn));
		    		 
		    		 startActivityForResult(support1,SP_BUTTON);
		    		 
		    		 
		    		  // The pressed look set above is reverted by updateImages 200 ms later.
		    		  updateImages(v);
		    		 
		         }
				 catch(Exception ex){
					 ex.printStackTrace();
				 }
			 
			 break;
		 
		 case R.id.LPBtnId:
			 Log.d(TAG, "LP Button pressed");
			 try{
					 Log.v(TAG, "selected value is :"+(Integer)v.getTag());
		    		 selected_index = (Integer)v.getTag();
		    		 LinkedHashMap<String, String> selectedSec = new LinkedHashMap<String, String>();
		    		 Intent support2 = new Intent(parentActivity,TextMappingOptionsActivity.class); 
		    		 selected_btn = "LP";
		    		 if(LoadActivity.isTablet)
					 {
		    			 v.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item_hover", "drawable", parentActivity.getPackageName()));
					 }
					 else
					 {
						 v.setBackgroundResource(res.getIdentifier("blue_listmap_item_hover", "drawable", parentActivity.getPackageName()));
					 }
		    		 selectedSec = MappObj.get(selected_index);
		    		 support2.putExtra(rad_Fn,selectedSec.get(selected_btn));
		    		 startActivityForResult(support2,LP_BUTTON);
		    		 
		    		 updateImages(v);
		    		 
		    		
		         
				 }
				 catch(Exception ex){
					 ex.printStackTrace();
				 }
		     
			 
			 break;
		
		 // Builds the remap buffer, places it at bytes 4 to 35 of config_file, and writes the
		 // file. If CONFIG_PATH is null, _saveConfig asks for a folder instead.
		 case R.id.saveId:
			 
	           		 Log.d(TAG, "Save to ControlPro Button pressed");
	           		 
	           		createRemapTable();
            	     //Now copy the mapping to config structure, index 4 through 35 
            
            	     System.arraycopy(final_buf, 0, config_file, 4, final_buf.length);
            	  
            	     if(LoadActivity.debug)
            	     {
            	    	 StringBuilder sb = new StringBuilder();
            	    	 for (byte b : config_file)
            	    	 {
            	    		 int b1 = b & 0xFF;  
            	    		 String s1 = Integer.toString(b1);
            	    		 sb.append(s1 + " \n");
            	    	 }
            	    	 
            	    	 dispAlertBox("OE_TABLE", sb.toString(), "REMAP_TABLE", "", true);
            	    	 Log.d(TAG, "REMAP_TABLE : "+sb.toString());
            	     }
	              
	           
			 
			 
			 _saveConfig( LoadActivity.CONFIG_PATH ); 
			 
			 break;
			 
			 
			 
		 // Stores the current vehicle and radio values and a "TEXT_MAPPING" marker under BACK,
		 // then builds the same config image as Save. The device writes run 200 ms later on the
		 // main thread's handler.
		 case R.id.sendId:
		 
            	 Log.d(TAG, "Send to ControlPro Button pressed");
            	 
            	 LoadActivity.prefs.edit().putString("YEAR", yearStr).commit();
        	     LoadActivity.prefs.edit().putString("MAKE", makeStr).commit();
        	     LoadActivity.prefs.edit().putString("MODEL", modelStr).commit();
        	     LoadActivity.prefs.edit().putString("BRAND", radioStr).commit();
        	     LoadActivity.prefs.edit().putString("BACK", "TEXT_MAPPING").commit();
        	     
            	     
            	     
            	 createRemapTable();
            	     //Now copy the mapping to config structure, index 4 through 35 
            
            	 System.arraycopy(final_buf, 0, config_file, 4, final_buf.length);
            	  
            	 StringBuilder sb = new StringBuilder();
            	   for (byte b : config_file)
            	   {
            		    int b1 = b & 0xFF;  
            	    	String s1 = Integer.toString(b1);
            	    	sb.append(s1 + " \n");
            	   }
            	   
            	   if(LoadActivity.debug)
            		 dispAlertBox("OE_TABLE", sb.toString(), "REMAP_TABLE", "", true);
            	   Log.d(TAG, "REMAP_TABLE to CP5 "+sb.toString());
            	    	
            	   
            	   Handler handler1 = new Handler();
                   handler1.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                        	  
                        	   boolean retVeh = false;
                    	       boolean retRad = false;
                    		   boolean retMapping = false;
                    		   boolean result = false;
                    		   if (Main.mBound) 
                    		   {
                    			   // Vehicle dip byte, radio dip byte and remap table are sent in
                    			   // that order. The success dialog appears only if all three
                    			   // service calls return true.
                    			   byte[] veh = {config_file[2]};
                    			   retVeh = Main.mService.UMS_SET_VEHICLE_CONFIG(veh,1);
                    			   if(retVeh)
                    			   {
                    				   Log.d(TAG,"UMS_SET_VEHICLE_CONFIG Success");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, "UMS_SET_VEHICLE_CONFIG Success", Toast.LENGTH_SHORT).show();
                    			   }
                    			   else
                    			   {
                    				   Log.d(TAG," Failed UMS_SET_VEHICLE_CONFIG");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, " Failed UMS_SET_VEHICLE_CONFIG", Toast.LENGTH_SHORT).show();
                    			   }
                    			   
                    			   
                    			   byte[] radio = {config_file[3]};
                    			   retRad = Main.mService.UMS_SET_RADIO_CONFIG(radio, 1);
                    			   if(retRad)
                    			   {
                    				   Log.d(TAG,"UMS_SET_RADIO_CONFIG Success");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, "UMS_SET_RADIO_CONFIG Success", Toast.LENGTH_SHORT).show();
                    			   }
                    			   else
                    			   {
                    				   Log.d(TAG," Failed UMS_SET_RADIO_CONFIG");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, " Failed UMS_SET_RADIO_CONFIG", Toast.LENGTH_SHORT).show();
                    			   }
                    			   
                    			   
                    			   if(final_buf!=null) {
                    					retMapping = Main.mService.setSwcReMapTable(final_buf, final_buf.length);  
                    			   }
                    			   else
                    			   {
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, "Final mapped table is null", Toast.LENGTH_SHORT).show();
                    			   }
                    			   if(retMapping)
                    			   {
                    				   Log.d(TAG,"setSwcReMapTable Success");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, "setSwcReMapTable Success", Toast.LENGTH_SHORT).show();
                    			   }
                    			   else
                    			   {
                    				   Log.d(TAG," Failed setSwcReMapTable");
                    				   if(LoadActivity.debug)
                    					   Toast.makeText(parentActivity, " Failed setSwcReMapTable", Toast.LENGTH_SHORT).show();
                    			   }
                    			   if(retVeh && retRad && retMapping)
                    			   {
                    				   result = true;
                    			   }
                				 
                				   if(result)
                				   {
                					   showCustomDialog(1,true,"Your configuration has been saved in Cp5."); 
                				   }
                				   else
                				   {	
                					   showCustomDialog(1,true,"Failed to save your configuration in CP5..!");
                				   }
                    		   }
                    		   else
                    		   {
                    			   if(LoadActivity.debug)
                    				   Toast.makeText(parentActivity, "Remap bind fails", Toast.LENGTH_SHORT).show();
                    		   }
                    		   
                          }
                   
                   }, 200);
            	   
            	 // Runs right away, so the screen switches to the installation instructions before
            	 // the delayed device writes above have run.
            	 loadInstallScreen();
            	 
			
			break;
			
		 // Back returns to the dip switch screen when preferences are in dip configuration mode,
		 // and to the success screen otherwise.
		 case R.id.backBtn:
			   
			 
			 Fragment newFragment;
			 if(preferences.isDipsConfigMode()){
				 newFragment = new DipSwitchSettingActivity();
			 }else{
				 newFragment = new SuccessFragment();
			 }
			 
		    parentActivity.changeFragment(newFragment);
		    break;
			 
		 // Opens the create-config screen only when the device reports a vehicle dip value of 255,
		 // which the dialog text describes as all vehicle switches down. A null reply from
		 // getDipSwitchSettings does nothing.
		 case R.id.editBtn:
			 
			 Log.d(TAG, "editBtn button pressed ");
			 
			 
             if(UsbConnectionService.accessoryConnected){
          
	        	if (Main.mBound) 
				{
	        		byte[] cp5carDipbyte = Main.mService.getDipSwitchSettings();
					
					if(cp5carDipbyte != null){
						
						int vehdip = cp5carDipbyte[0] & 0xFF;
						if(vehdip == 255){
							Fragment createConFragment = new CreateConfigActivity();
							parentActivity.changeFragment(createConFragment);
							
						}else{
							  showCustomDialog(1,true,"Please set all vehicle dip switches are down on the ControlPro to access this feature");
						}   	
					}
	        	}
            	 
             }else{
            	 showCustomDialog(1,true,"Please connect with ContolPro, and set all vehicle dip switches are down to access this feature");
             }
			
			
			break;  
					 
			 
			 
		 default:
			break;
		}
		
	}
	
	
	
	public void loadInstallScreen()
	{
			   Fragment installScreen = new InstallationInsructionActivity();
		       parentActivity.changeFragment(installScreen);
		
		
    }
	
	
	/**
	 * Stores in bytes 0 and 16 the index of the last first-half slot that is neither 0xFF nor
	 * 0xFE. If no slot is used, 0xFF is stored. For example, with slot 3 filled and slots 4 to 15
	 * marked 0xFF, both bytes become 3.
	 */
	private void setFirstIndex() {
		int valid = 0xFF;
		for(int j=0; j<final_buf.length/2; j++)
       	 {
			 if(final_buf[j] != (byte) 0xFF && final_buf[j] != (byte) 0xFE)
       	      valid = j;	 
       	 }
       	 final_buf[0] = (byte) valid;
       	 final_buf[final_buf.length/2] = (byte) valid;
		
	}
	
   /**
    * Writes the 36-byte config_file to "<configString><timestamp>.cp5" in the given folder,
    * replacing the contents of any file of that name. With a null folder it opens the file browser
    * with request code 88, and onActivityResult calls back here with the chosen path.
    */
   private void _saveConfig(String resultPath)
   { 
	   
	   Calendar c = Calendar.getInstance(); 
	   int year = c.get(Calendar.YEAR);
	   int month = c.get(Calendar.MONTH);
	   int date = c.get(Calendar.DATE);
	   int hour = c.get(Calendar.HOUR);
	   int min = c.get(Calendar.MINUTE);
	   
	   // Year, month, day, hour and minute are joined without padding or separators.
	   // Calendar.MONTH starts at 0 and Calendar.HOUR uses a 12-hour clock.
	   String dateStr = Integer.toString(year) + Integer.toString(month) + Integer.toString(date) + Integer.toString(hour)+ Integer.toString(min) ;
	   
	   String configStr = configString + dateStr;
	   // Removing every non-word character keeps only letters, digits and underscores, so spaces
	   // or a slash in the make, model or radio name are dropped from the file name.
	   configStr = configStr.replaceAll("[\\W]", "");
	   if(resultPath != null){
		   try {
	           File config = new File(resultPath,(configStr + ".cp5"));
              
	           if (!config.exists()) {
	                config.createNewFile();
	    	   }
	           FileOutputStream output = new FileOutputStream(config);
	           try {
	    	   	output.write(config_file);
	           } finally {
	    	   	output.close();
	           }
	    	   showCustomDialog(1,true,"Your configuration has been saved in the location : "+ config.getAbsolutePath()); 
			   Log.d(TAG, "Your configuration has been saved in the location : "+ config.getAbsolutePath());
		   
		   }catch (Exception e) {
	              e.printStackTrace();
	              showCustomDialog(1,true,"Failed to save your configuration in device..!");
				  Log.d(TAG, "Failed to save your configuration in device..!");
		   }
	   
	   }
	   else{
		   Intent conlocationIntnet = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",null,
					parentActivity, FileBrowserActivity.class);
			conlocationIntnet.putExtra("ua.com.vassiliev.androidfilebrowser.type","config");
	   
			startActivityForResult(conlocationIntnet,88);
	   }
	   
	   }
	
	
	
	/**
	 * After 200 ms, puts the tapped SP or LP button back to the normal row background for tablet
	 * or phone. Both press types restore the same drawable.
	 */
	public void updateImages(final View v)
	{
		 Handler handler1 = new Handler();
         handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                	
                	
            		if(selected_btn.equalsIgnoreCase("SP")){
                			if(LoadActivity.isTablet)
        					{
                				v.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item",
            						    "drawable", parentActivity.getPackageName()));	
        					}
        					else
        					{
        						v.setBackgroundResource(res.getIdentifier("blue_listmap_item",
					            	    "drawable", parentActivity.getPackageName()));	
        					}
                	
                	}
                	else
                	{
                  	      if(LoadActivity.isTablet)
  						  {
          					   v.setBackgroundResource(res.getIdentifier("blue_tablet_listmap_item",
      						   "drawable", parentActivity.getPackageName()));
          					   
          				  }
          				  else
          				  {
          					    v.setBackgroundResource(res.getIdentifier("blue_listmap_item",
						        "drawable", parentActivity.getPackageName()));
          				  }
                	}
               }
        
        }, 200);
	}
	
	
	
	/**
	 * Stores the function chosen in the options activity into the SP or LP slot of the row at
	 * selected_index. counter rises for a real choice and falls for "None". Request code 88
	 * carries the folder picked for saving. Drawing the new value is left to onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    LinkedHashMap<String, String> selectedSec = new LinkedHashMap<String, String>();
	if (requestCode == SP_BUTTON) 
	{
        // Make sure the request was successful
        if (resultCode == Activity.RESULT_OK) {
        	
            String selValue = data.getStringExtra(SEL_VAL);
            selectedSec = MappObj.get(selected_index);
            selectedSec.put("SP", selValue);
            
            selected_value = selValue;
            
            MappObj.set(selected_index, selectedSec);
            
            Log.d(TAG, "SEL_SP_VAL :"+selValue);
            isItemSelected = true;
            if(selValue.equalsIgnoreCase("None"))
         	   counter--;
            else 
         	  counter++;
            
        }
        else
        {
        	Log.v(TAG, "FAILED TO GET SP_SEL_VAL");
        }
    }
	else if(requestCode == LP_BUTTON) 
	{
		   if (resultCode == Activity.RESULT_OK) {
		        	
		            String selValue = data.getStringExtra(SEL_VAL);
		            selectedSec = MappObj.get(selected_index);
		            selectedSec.put("LP", selValue);
		            
		            selected_value = selValue;
		            MappObj.set(selected_index, selectedSec);
		            Log.d(TAG, "SEL_LP_VAL :"+selValue);
		            isItemSelected = true;
				   if(selValue.equalsIgnoreCase("None"))
	            	   counter--;
	               else 
	            	  counter++;
		         
		        }
		     else
		     {
		        	
		        Log.d(TAG, "FAILED TO GET LP_SEL_VAL");
		        	
		     }
		   
	}
	if(requestCode == 88)
			{
			if (resultCode == Activity.RESULT_OK) {
				String resultPath = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");
  				_saveConfig(resultPath);
			}else{
				Log.d(TAG, "FAILED TO GET PATH");
			}
		}

    super.onActivityResult(requestCode, resultCode, data);
    
}
	
	
	
	    /**
	     * One table row, inflated from txtmaping_table into itself. It holds the car button label
	     * and the SP and LP buttons that _updateMapping fills.
	     */
	    private class Section extends LinearLayout {

		    		View SectionSelf;
			    	private Context sectionCtx;
			    	
			    	RelativeLayout headerImg;
			    	TextView carBtnTxt;
			    	TextView spTxtId;
			    	TextView lpTxtId;
			    	
			    	
			    	Button spBtn;
			    	Button lpBtn;
			    	
			
			public Section(Context context) {
				    super(context);
				    sectionCtx = context;
				    SectionSelf = this;
				    initMenu(context);
		    }
		    
		    public Section(Context context, AttributeSet attr) {
			        super(context, attr);
			        sectionCtx = context;
			        SectionSelf = this;
			        initMenu(context);
		    }

		/**
		 * The layout is attached to this LinearLayout, so the findViewById calls after it search
		 * the inflated row.
		 */
		public void initMenu(Context context) {
			
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if(li != null) 
						li.inflate(R.layout.txtmaping_table, this, true);
					
				headerImg  = (RelativeLayout) findViewById(R.id.headerImgId);
		     	carBtnTxt  = (TextView) findViewById(R.id.carBtnTxtId);
		     	spBtn = (Button) findViewById(R.id.SPBtnId);
		     	lpBtn = (Button) findViewById(R.id.LPBtnId);
		     	
		     	spTxtId = (TextView) findViewById(R.id.spTxt);
		     	lpTxtId = (TextView) findViewById(R.id.lpTxt);
		
		}

    }
	    
	
	
	
	    /**
	     * Loads everything the table needs off the main thread, behind a non-cancelable progress
	     * dialog. doInBackground fills config_file bytes 2 and 3, the board remap data and the web
	     * lists. onPostExecute, back on the main thread, builds MappObj from them. result becomes
	     * false whenever a dip value cannot be found.
	     */
	    private class AsyncMappingTask extends AsyncTask<String, Object, String>
	    {
	    	boolean result = true;
	    	@Override
			protected void onPreExecute()
			{
				Log.d(TAG, "AsyncMappingTask onPreExecute()");
				loadingDialog1 = new ProgressDialog(parentActivity,AlertDialog.THEME_HOLO_LIGHT);
				
				loadingDialog1.setMessage("Loading Mapping Table...");
				
				 loadingDialog1.setCancelable(false);
				 loadingDialog1.show();
				
			}
				
			@Override
			protected String doInBackground(String... params) 
			{
				// Waits 200 ms, then reads the board's remap table before the dip values.
				SystemClock.sleep(200);
				getRemapTableFromBoard();
				if (UsbConnectionService.accessoryConnected) 
				{
					if (Main.mBound)
					{
						try
						{
							// Asks the service to load the config from the device's user memory.
							// Any failure is only logged.
							byte[] vehInfo = Main.mService.getUserMemory();
							Main.mService.setConfigFromUserMemory(vehInfo);
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
					// With a restored table, the dip values come from preferences as decimal
					// strings. The cast keeps the low 8 bits, so "200" is stored as byte 0xC8. A
					// missing value makes the result false.
					if(fromLoadConfig){
						try
						{
							if(carDip != null)
							{
								String carcfgStr  = carDip.substring(0);
								int carcfgInt = Integer.valueOf(carcfgStr,10);
								config_file[2] = (byte)carcfgInt;
							}
							else
							{
								result = false;
							}
							
							if(radioDip != null)
							{
								String radiocfgStr  = radioDip.substring(0);
								int radiocfgInt = Integer.valueOf(radiocfgStr,10);
								config_file[3] = (byte)radiocfgInt;
							}
							else
							{
								result = false;
							}
							
							
						}catch(Exception ex)
						{
							 result = false;
							ex.printStackTrace();
						}
						
						
					}else{
						//get vehicle dip set 
						try
						{
							if(Main.mBound)
							{
								// The vehicle and radio values stored on the device are read 300
								// ms apart.
								byte[] veh = Main.mService.UMS_GET_VEHICLE_CONFIG();
								SystemClock.sleep(300);
								byte[] rad = Main.mService.UMS_GET_RADIO_CONFIG();
								if(veh != null){
									int dip = veh[0] & 0xFF;
									// A stored vehicle value of 255 means none is set, so the
									// physical dip switches are read instead. If those also report
									// 255 for the vehicle, there is no usable vehicle value and
									// the result is false.
									if(dip == 255){
										
										byte[] cp5carDipbyte = Main.mService.getDipSwitchSettings();
										if(cp5carDipbyte != null){
											int vehdip = cp5carDipbyte[0] & 0xFF;
											int raddipInt = cp5carDipbyte[1] & 0xFF;
											if(vehdip == 255){
												
												result = false;
											}
											else
											{
												  config_file[2] = cp5carDipbyte[0];
												  config_file[3] = cp5carDipbyte[1];
												  carDip = Integer.toString(vehdip);
												  radioDip = Integer.toString(raddipInt); 
											}
										}else
					        			{
					        				result = false;
					        			}
			        			
									}
									else
									{
										config_file[2] = veh[0];
										carDip = Integer.toString(dip);
										if(rad != null){
												int radInt = rad[0] & 0xFF;
												config_file[3] = rad[0];
												radioDip = Integer.toString(radInt);
										}
										
									}
								}
								else
								{
									result = false;
								}
							}
							else
							{
								result = false;
							}
						}catch(Exception ex)
						{
							 result = false;
							ex.printStackTrace();
						}
						
					}
				}
				else
				{
					try
					{
					// Without the accessory, the dip values can only come from preferences, parsed
					// the same way as in the restored-table case.
					if(carDip != null)
					{
						String carcfgStr  = carDip.substring(0);
						int carcfgInt = Integer.valueOf(carcfgStr,10);
						config_file[2] = (byte)carcfgInt;
					}
					else
					{
						result = false;
					}
					
					if(radioDip != null)
					{
						String radiocfgStr  = radioDip.substring(0);
						int radiocfgInt = Integer.valueOf(radiocfgStr,10);
						config_file[3] = (byte)radiocfgInt;
					}
					else
					{
						result = false;
					}
					
					
					}catch(Exception ex)
					{
						 result = false;
						ex.printStackTrace();
					}
       
				}
				
				// getMappingTable is called before result is checked, so the download happens even
				// when a dip value was missing. Either failure makes the result "FAIL".
				result = getMappingTable() && result;
				
				return result?"Success":"FAIL";
			}
			
			/**
			 * On success, sets the file-name prefix and the header text. The prefix is make,
			 * model, year and radio when a make is known, and the unsigned vehicle number and
			 * radio otherwise. The rows then come from the web default table when the board is
			 * absent or unmapped, and are rebuilt from the board's remap table when it is mapped.
			 */
			@Override
			protected void onPostExecute(String result)
			{
				if (loadingDialog1 != null) 
				{
					loadingDialog1.cancel();
				}
				if(LoadActivity.debug)
					Toast.makeText(parentActivity, "DIP_SETS : "+carDip+" : "+radioDip, Toast.LENGTH_LONG).show();
				if(LoadActivity.debug)
					debugBuffers();
				
				if(result.equals("Success"))
				{
					String currentIntent = LoadActivity.prefs.getString("BACK", null);
					// Tablets show vehicle and radio together in text1, while phones put the radio
					// in text2.
					Boolean isFromCreate = true;;
					if(LoadActivity.isTablet)
					{
						if(makeStr != null){
							isFromCreate = true;
							configString = makeStr + "_" + modelStr + "_" + yearStr + "_" + radioStr + "_";
							text1.setText("Vehicle : "+yearStr+" "+makeStr+" "+modelStr+"                        Radio :"+radioStr);
							
						}else{
							isFromCreate = false;
							int configNumber = ((int)config_file[2] & 0xFF); // convert the signed byte to an unsigned config number
					        String configStr = Integer.toString(configNumber) + "_";
							configString = configStr + radioStr + "_";
							text1.setText("Vehicle : Unavailable                        Radio :"+radioStr);
		                    
						}
					}
					else
					{
						if(makeStr != null)	{
							isFromCreate = true;
							configString = makeStr + "_" + modelStr + "_" + yearStr + "_" + radioStr + "_";
							text1.setText("Vehicle : "+yearStr+" "+makeStr+" "+modelStr);
							
						}else{
							isFromCreate = false;
							int configNumber = ((int)config_file[2] & 0xFF); // convert the signed byte to an unsigned config number
					        String configStr = Integer.toString(configNumber) + "_";
							configString = configStr + radioStr + "_";
							text1.setText("Vehicle : Unavailable");
		                    
						}
						
						text2.setText("Radio : "+radioStr);
					}
					
					Log.d(TAG, "Config File Name : "+configString);
					
					radioFnsDic = getRadioFnsForRadio(radioStr);

					// A fresh list is needed because _showDefaultTable and the board rebuild below
					// both append to MappObj.
					MappObj      = new ArrayList<LinkedHashMap<String, String>>(); 
					if(!UsbConnectionService.accessoryConnected)
					{
						Log.d(TAG, "_showDefaultTable");
						_showDefaultTable();
					}else
					{
						if(!CP5_Mapped)
						{
							Log.d(TAG, "_showDefaultTable");
							_showDefaultTable();
						}else
						{
							Log.d(TAG, "Show Remap table from Board");
							
							//Generate table from REMAP from Board.
							byte[] remap_table = new byte[mapping.length/2];
							// The board table is split like final_buf: slot i of the first half is
							// the code feeding radio function i, and the same slot of the second
							// half is its press type. Slot 0 holds the last-used index and is
							// skipped.
							byte[] press_type = new byte[mapping.length/2];
							
							System.arraycopy(mapping, 0, remap_table ,0 , remap_table.length);
							System.arraycopy(mapping, remap_table.length, press_type ,0 , press_type.length);
							
							//This loop will create the initial table that will be displayed by the app by reading the REMAP table from board and getting mapped OE Buttons.
							for (int i=1; i< remap_table.length; i++)
							{
								//i is the radio function code.
							      if(remap_table[i] == (byte)0xFF) //if radio function is unused (none of the OE buttons are mapped to it)
							    	  break ;
							      else if(i<TextMappingActivity.radioFns.size()) //only radio functions known for this radio
							      {
							    	  // Every new row starts with both slots "None". It is added
							    	  // only if a default button can be found for the slot's
							    	  // source code.
							    	  boolean btnAlrdyMaped = false;
							    	  LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>();
				   			          dic.put("CAR_BTN_TITLE", "None");
						        	  dic.put("LP", "None");
						        	  dic.put("SP", "None");
					   			      String RadioFunction= radioFns.get(i);  
				   			          String mapped_fn =  "None";			        	  
						        	  byte oe_btn_index = remap_table[i];
						        	  int nip_value = oe_btn_index & 0xFF;
				
						        	 if((nip_value>= 0x90) && (nip_value <= 0x9F))  //RADIO FUNCTIONS are between 0x90 and 0x9F.
					        		{
					        			 mapped_fn = Integer.toString(nip_value);
					        		}
					        		else if(nip_value>0 && nip_value<radioFns.size())   // Check if a OE button is mapped to this radio function.
					        		{ 
					        			 mapped_fn = radioFns.get(nip_value);
					        		}
				
						        	// The source code is matched against the default mapping. If
						        	// radio function "Volume Up" is the default of button "Up",
						        	// slot i fed by that code is shown on the "Up" row, in SP for
						        	// press type 0 or LP for press type 1, with radioFns.get(i) as
						        	// its text.
						        	if(!mapped_fn.equalsIgnoreCase("None") && mapped_radio_fns.contains(mapped_fn))
						    		{
						    			//Found OE btn for the OE radio function, now get that from the default table generated from the JSON
				    			        int index_mapped_fun =  mapped_radio_fns.indexOf(mapped_fn);
				    			        String mapped_oe_btn = mapped_swc_btns.get(index_mapped_fun);
				    			        
				    			        // Check if the OE Button is not already displayed in UI
							    		for(int k=0; k<MappObj.size(); k++ )
							    		{
							    			LinkedHashMap<String, String> secDic = new LinkedHashMap<String, String>();
							    			secDic = MappObj.get(k);
							    			String buttonName = secDic.get("CAR_BTN_TITLE");
							    			// When the button already has a row, the new function
							    			// goes into that row instead of a duplicate. Press
							    			// type 0xFE leaves the row's values as they were.
							    			if(buttonName.equalsIgnoreCase(mapped_oe_btn))
		
							    			{
							    				btnAlrdyMaped = false;
							    				byte SRL =  press_type[i];
							        		 	if(SRL == 0x00){
							        		 		secDic.put("SP",RadioFunction);
							        		 	}
							        		 	else if(SRL == 0x01)
							        		 	{
							        		 		secDic.put("LP",RadioFunction);
							        		 	}
							        		 	else if(SRL == (byte)0xFE)
							        		 	{
							        		 		if(secDic.get("SP").equalsIgnoreCase("None"))
							        		 		{
							        		 			secDic.put("SP","None");
							        		 		}
							        		 		else if(secDic.get("LP").equalsIgnoreCase("None"))
							        		 		{
							        		 			secDic.put("LP","None");
							        		 		}
				
							        		 	}
							    			
							    				MappObj.set(k, secDic);
							        			btnAlrdyMaped = true;
							        		   break;	
							    			}
				
							    		}
				    			        
				    			        //Now if this button is not displayed, add it to the UI. This btn and its function will be added as the last in the table.
				    			        if(!btnAlrdyMaped)
				    			        {
				    			        	// A button seen for the first time gets its own row at
				    			        	// the end. Any press type other than 0 or 1 leaves
				    			        	// both slots "None".
				    			        	dic.put("CAR_BTN_TITLE", mapped_oe_btn);
				    			        	byte pressType = press_type[i];
				        		 		if(pressType == 0X00){
				        		 			dic.put("SP", RadioFunction);
				        		 		}
				        		 		else if(pressType == 0x01)
				        		 		{
				        		 			dic.put("LP", RadioFunction);
				        		 		}
				        		 		MappObj.add(dic); 
				    			        }
				    			        
						        	}
						      	
				
							   }
							    		
							}
				
							//This loop will append OE Buttons that are not mapped to any OE radio function to the table.
					       for (int i = 0; i < carBtns.size(); i++) 
					       {
					    	     String carBtn = carBtns.get(i);
					    	     boolean carBtnMapped = false;
					    	     for(int j=0;j<MappObj.size();j++)
				    	    	 {
				    	    		LinkedHashMap<String,String> mpitem = new LinkedHashMap<String,String>();
				    	    		mpitem = MappObj.get(j);
				    	    		String Mapbtn = null;
				    	    		Mapbtn = mpitem.get("CAR_BTN_TITLE");
				    	    		if(Mapbtn!=null)
				    	    		{
					    	    		if(Mapbtn.equalsIgnoreCase(carBtn))
					    	    		{
					    	    			carBtnMapped = true;
					    	    			break;
					    	    		}
				    	    		}
				    	    		else
				    	    		{
				    	    			carBtnMapped = false;
				    	    		}
				    	    		 
				    	    	}
					    	  if(!carBtnMapped)
							   {
								    LinkedHashMap<String, String> dic = new LinkedHashMap<String, String>();
									dic.put("CAR_BTN_TITLE", carBtn);
					        	    dic.put("LP", "None");
					        	    dic.put("SP", "None");
					        	    MappObj.add(dic);
					        	    
							   }
					    	 
					      }
							
							// Draws the rebuilt rows. The default-table path draws through
							// _showDefaultTable instead.
							_updateMapping();
							
							
						}
							
					}
					
					 
				}
				else
				{
					// Any failure in the background load ends here, with no rows drawn.
					showCustomDialog(1,true,"Failed to download your Mapping Table");
					Log.d(TAG, "Failed to download your Mapping Table");
				}
			}
	    }
	    
	    /**
	     * Overrides of the parent's configuration callbacks; each does nothing on this screen.
	     */
	    @Override
	    public void parseConfig(){}

	    @Override
	    public void isCPConnected(){}

	    @Override
	    public void open(){}

	    @Override
	    public void save(){}

	    @Override
	    public void load() {}
	    @Override
	    public void print() {}
	    
	    /**
	     * Parses the REMAP.json asset into remapDic and keeps its "car buttons" object, then fills
	     * OE_TABLE with names for codes 0 to 64 as decimal strings. A JSON error is only logged,
	     * which leaves remapDic unset but OE_TABLE still filled.
	     */
	    private void setOECarButtons()
	    {
		    	String remapTable;
		    	
		    	try {
					remapTable = readJSON("REMAP.json");
					remapDic = new JSONObject(remapTable);
			    	
			    	carBtnsDic = (JSONObject) remapDic.get("car buttons");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				OE_TABLE.put("0", "Button Released");
				OE_TABLE.put("1", "Volume Up");
				OE_TABLE.put("2", "Volume Down");
				OE_TABLE.put("3", "Seek Up");
				OE_TABLE.put("4", "Seek Down");
				OE_TABLE.put("5", "Track Up");
				OE_TABLE.put("6", "Track Down");
				OE_TABLE.put("7", "Source");
				OE_TABLE.put("8", "Source Up");
				OE_TABLE.put("9", "Source Down");
				OE_TABLE.put("10", "Media");
				OE_TABLE.put("11", "Mute");
				OE_TABLE.put("12", "Preset Up");
				OE_TABLE.put("13", "Preset Down");
				OE_TABLE.put("14", "Preset");
				OE_TABLE.put("15", "Phone");
				OE_TABLE.put("16", "Phone Answer");
				OE_TABLE.put("17", "Phone Hangup");
				OE_TABLE.put("18", "Voice");
				OE_TABLE.put("19", "Prog");
				OE_TABLE.put("20", "Power");
				OE_TABLE.put("21", "End");
				OE_TABLE.put("22", "Btn 1");
				OE_TABLE.put("23", "Btn 2");
				OE_TABLE.put("24", "Btn 3");
				OE_TABLE.put("25", "Btn 4");
				OE_TABLE.put("26", "Rotary Up");
				OE_TABLE.put("27", "Rotary Down");
				OE_TABLE.put("28", "Music");
				OE_TABLE.put("29", "Band");
				OE_TABLE.put("30", "Band Up");
				OE_TABLE.put("31", "Band Down");
				OE_TABLE.put("32", "Temp Up");
				OE_TABLE.put("33", "Temp Down");
				OE_TABLE.put("34", "Scan");
				OE_TABLE.put("35", "Scan Up");
				OE_TABLE.put("36", "Scan Down");
				OE_TABLE.put("37", "Mode");
				OE_TABLE.put("38", "Channel");
				OE_TABLE.put("39", "Channel Up");
				OE_TABLE.put("40", "Channel Down");
				OE_TABLE.put("41", "Back");
				OE_TABLE.put("42", "Mem");
				OE_TABLE.put("43", "Enter");
				OE_TABLE.put("44", "Menu Up");
				OE_TABLE.put("45", "Menu Down");
				OE_TABLE.put("46", "OK");
				OE_TABLE.put("47", "Arrow Up");
				OE_TABLE.put("48", "Arrow Down");
				OE_TABLE.put("49", "Arrow Left");
				OE_TABLE.put("50", "Arrow Right");
				OE_TABLE.put("51", "Audio");
				OE_TABLE.put("52", "Check");
				OE_TABLE.put("53", "Fan Up");
				OE_TABLE.put("54", "Fan Down");
				OE_TABLE.put("55", "Display");
				OE_TABLE.put("56", "Send");
				OE_TABLE.put("57", "Recall");
				OE_TABLE.put("58", "R/T");
				OE_TABLE.put("59", "Manual");
				OE_TABLE.put("60", "Menu");
				OE_TABLE.put("61", "Menu Left");
				OE_TABLE.put("62", "Menu Right");
				OE_TABLE.put("63", "Nav");
				OE_TABLE.put("64", "Option");
	    }
	    
  /**
   * In debug mode, shows the downloaded car buttons and both default lists in three alert boxes,
   * one per list.
   */
  private void debugBuffers() {
	  	  StringBuilder sb1 = new StringBuilder();
	      
	      for (String b1 : carBtns)
	      {
	    	  sb1.append(b1 + " \n");
	      }
	      dispAlertBox("OE_TABLE", sb1.toString(), "CAR_BUTTONS", "", true);
	      
	      StringBuilder sb2 = new StringBuilder();
	      
	      for (String b2 : mapped_swc_btns)
	      {
	    	  sb2.append(b2 + " \n");
	      }
	      dispAlertBox("OE_TABLE", sb2.toString(), "DEF_MAP_BTNS", "", true);
	      
	      StringBuilder sb3 = new StringBuilder();
	      
	      for (String b3: mapped_radio_fns)
	      {
	    	  sb3.append(b3 + " \n");
	      }
	      dispAlertBox("OE_TABLE", sb3.toString(), "DEF_MAP_RFUNS", "", true);
  }
  
  //Local Table for Debugging.
  private void readDummyTables(){
	  // The first 31 bytes are button codes and the next 31 are radio function codes, each run
	  // ended with -1 (0xFF) as getDefaultTableFromBoard expects.
	  Avail_OE_Btns[0] = 1;
	  Avail_OE_Btns[1] = 2;
	  Avail_OE_Btns[2] = 3;
	  Avail_OE_Btns[3] = 4;
	  Avail_OE_Btns[4] = 37;
	  Avail_OE_Btns[5] = 18;
	  Avail_OE_Btns[6] = 16;
	  Avail_OE_Btns[7] = 17;
	  Avail_OE_Btns[8] = 43;
	  Avail_OE_Btns[9] = 41;
	  Avail_OE_Btns[10] = 50;
	  Avail_OE_Btns[11] = 49;
	  Avail_OE_Btns[12] = -1;
	  Avail_OE_Btns[13] = -1;
	  Avail_OE_Btns[14] = -1;
	  Avail_OE_Btns[15] = -1;
	  Avail_OE_Btns[16] = -1;
	  Avail_OE_Btns[17] = -1;
	  Avail_OE_Btns[18] = -1;
	  Avail_OE_Btns[19] = -1;
	  Avail_OE_Btns[20] = -1;
	  Avail_OE_Btns[21] = -1;
	  Avail_OE_Btns[22] = -1;
	  Avail_OE_Btns[23] = -1;
	  Avail_OE_Btns[24] = -1;
	  Avail_OE_Btns[25] = -1;
	  Avail_OE_Btns[26] = -1;
	  Avail_OE_Btns[27] = -1;
	  Avail_OE_Btns[28] = -1;
	  Avail_OE_Btns[29] = -1;
	  Avail_OE_Btns[30] = -1;
	  Avail_OE_Btns[31] = 1;
	  Avail_OE_Btns[32] = 2;
	  Avail_OE_Btns[33] = 7;
	  Avail_OE_Btns[34] = 8;
	  Avail_OE_Btns[35] = 6;
	  Avail_OE_Btns[36] = (byte) 0x93;
	  Avail_OE_Btns[37] = 12;
	  Avail_OE_Btns[38] = 13;
	  Avail_OE_Btns[39] = 9;
	  Avail_OE_Btns[40] = 11;
	  Avail_OE_Btns[41] = (byte) 0x96;
	  Avail_OE_Btns[42] = (byte) 0x97;
	  Avail_OE_Btns[43] = -1;
	  Avail_OE_Btns[44] = -1;
	  Avail_OE_Btns[45] = -1;
	  Avail_OE_Btns[46] = -1;
	  Avail_OE_Btns[47] = -1;
	  Avail_OE_Btns[48] = -1;
	  Avail_OE_Btns[49] = -1;
	  Avail_OE_Btns[50] = -1;
	  Avail_OE_Btns[51] = -1;
	  Avail_OE_Btns[52] = -1;
	  Avail_OE_Btns[53] = -1;
	  Avail_OE_Btns[54] = -1;
	  Avail_OE_Btns[55] = -1;
	  Avail_OE_Btns[56] = -1;
	  Avail_OE_Btns[57] = -1;
	  Avail_OE_Btns[58] = -1;
	  Avail_OE_Btns[59] = -1;
	  Avail_OE_Btns[60] = -1;
	  Avail_OE_Btns[61] = -1;
	  
	  // The sample remap table keeps the setFirstIndex rule: slots 14 and 15 are 0xFF, so the last
	  // used slot is 13, and bytes 0 and 16 both hold 13. The 0xFE slots 4 and 5 are empty.
	  mapping[0] = 13;
	  mapping[1] = 1;
	  mapping[2] = 2;
	  mapping[3] = (byte) 0x96;
	  mapping[4] = (byte) 0xfe;
	  mapping[5] = (byte) 0xfe;
	  mapping[6] = 6;
	  mapping[7] = 7;
	  mapping[8] = 8;	 
	  mapping[9] = 9; 
	  mapping[10] = (byte) 0x97;
	  mapping[11] = 11; 
	  mapping[12] = 12;
	  mapping[13] = 13;
	  mapping[14] = -1;
	  mapping[15] = -1;
	  mapping[16] = 13;
	  mapping[17] = 0;
	  mapping[18] = 0;
	  mapping[19] = 0;
	  mapping[20] = (byte) 0xfe;
	  mapping[21] = (byte) 0xfe;
	  mapping[22] = 0;
	  mapping[23] = 0;
	  mapping[24] = 0;
	  mapping[25] = 0;
	  mapping[26] = 0;
	  mapping[27] = 0;	 
	  mapping[28] = 0; 
	  mapping[29] = 0;
	  mapping[30] = -1;
	  mapping[31] = -1;
  }
	    
  /**
   * Returns the object stored under the radio's name in REMAP.json, or null when the lookup throws
   * JSONException.
   */
  private JSONObject getRadioFnsForRadio(String radio) {
	  
	  JSONObject radiofns = null;
	  
		try {
			radiofns = (JSONObject)remapDic.get(radio);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  
	  return radiofns;
  }
 
/**
 * Reads a whole asset into one string with its line breaks removed, first logging the asset
 * locales. On an IOException it returns whatever was read before the error.
 */
public String readJSON(final String jsonName) throws JSONException {
    final StringBuffer sb = new StringBuffer();
    String result = new String();
    BufferedReader br = null;
    String temp;
    Log.d(TAG, "jsonName " + jsonName);
    String[] mylist =  parentActivity.getAssets().getLocales();
    for(int i=0; i<mylist.length; i++)
    {
     Log.d(TAG, mylist[i]);
    
    }
    try {
        br = new BufferedReader(new InputStreamReader(parentActivity.getAssets().open(jsonName)), 8192);
        while ((temp = br.readLine()) != null)
            sb.append(temp);
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
        try {
            br.close(); // stop reading
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    return sb.toString();
}

	/**
	 * Shows the app's own alert layout with a transparent window and titleTxt as its message. In
	 * single-button mode only OK is visible. Only id 1 attaches dismiss handlers and shows the
	 * dialog, so for any other id nothing is displayed.
	 */
	private void showCustomDialog(int id,boolean isSingleBtn,String titleTxt)
	{
		
		final Dialog dialog = new Dialog(parentActivity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		
		dialog.setCancelable(false);
		
		final RelativeLayout popup  = (RelativeLayout) dialog.findViewById(R.id.popupId);
		final TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		
		 Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		 Button noBtn  = (Button) dialog.findViewById(R.id.noBtn);
		 Button okBtn  = (Button) dialog.findViewById(R.id.okBtn);
		 
		 
		 yesBtn.setText("YES");
		 noBtn.setText("NO");
		 okBtn.setText("OK");
		 
		 if(isSingleBtn)
		 {
			 okBtn.setVisibility(View.VISIBLE);
			 yesBtn.setVisibility(View.GONE);
			 noBtn.setVisibility(View.GONE);
			 
			 popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		 }
		 else
		 {
			 popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		 }
		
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
			
		 
		default:
			break;
		}
		
		
	}
	
	/**
	 * Shows a plain non-cancelable alert only when the title is "OE_TABLE" and toExit is true. ok
	 * becomes the label of a button that just closes it, and an exception while building or
	 * showing it is swallowed.
	 */
	public void dispAlertBox(String title, String message, String ok, String cancel, final boolean toExit) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(parentActivity);
		
		if(title.equals("OE_TABLE") && toExit)
		{
			try
			{
			
				alertbox.setMessage(message);
				alertbox.setPositiveButton(ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.setCancelable(false);
				alertbox.show();	
			}catch(Exception e)
			{
				
			}   
		}
		
}
	
}
