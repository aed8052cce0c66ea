/*
 * Lets the user pick a radio function from the shared TextMappingActivity.radioFns list and
 * returns the pick as the "SEL_VAL" extra with RESULT_OK. A pick is refused if it already appears
 * as an "SP" or "LP" value in any TextMappingActivity.MappObj entry, in which case a one-button
 * alert is shown instead. onCreate locks the orientation by screen size, then builds the UI
 * through viewDidLoad, either at once or deferred to onConfigurationChanged. viewDidLoad shows the
 * incoming "SEL_RADIO_FN" value, fills the list, and ends with viewWillAppear, which paints the
 * background chosen by LoadActivity.APP_COLOR.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.view.MenuView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TextMappingOptionsActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * When true, building the UI is postponed until onConfigurationChanged; viewDidLoad sets it
	 * back to false, so later configuration changes do not rebuild the screen.
	 */
	private boolean SEVENorTEN = false;
	
	ListView optionsList;
	TextView currentItem;
	MenuView swipeMenu;
	Resources res;
	/**
	 * Set to this instance in viewDidLoad; the list adapter and the alert dialog use it as their
	 * Context, so it must be set before either runs.
	 */
	static Activity txtMapOptCtx;
	ArrayAdapter<String> adapter;
	ImageView bgImg;
	
	
	private static final String TAG = "TextMappingOptionsActivity";
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			Log.d(TAG, "in onCreate method of TextMappingOptionsActivity class.");
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_XLARGE){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SEVENorTEN=false;
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_LARGE){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// On a large screen that is still in portrait when landscape is requested, building is
			// deferred; onConfigurationChanged will call viewDidLoad once the change arrives.
			SEVENorTEN=getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_NORMAL){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SEVENorTEN=false;
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_SMALL){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SEVENorTEN=false;
		}
		// Any size bucket not matched above leaves the flag false, so the UI is built immediately.
		if(!SEVENorTEN)
			viewDidLoad();
		
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			Log.d(TAG, "onConfigurationChanged.");
			// Rebuilds only when onCreate deferred the build; viewDidLoad clears the flag, so only
			// the first change after that deferral builds the screen.
			if(SEVENorTEN){
				viewDidLoad();
			}
	}
	
	private void viewDidLoad(){
		setContentView(R.layout.txtmapping_options);
		Log.d(TAG, "viewDidLoad in TextMappingOptionsActivity class");
		SEVENorTEN=false;
		txtMapOptCtx = this;		
		res = getResources();
		initializeViews();
		setListeners();
		String currentTxt = getIntent().getStringExtra("SEL_RADIO_FN");
		if(currentTxt!=null){
			try{
				int val = Integer.parseInt(currentTxt);
				// A numeric extra from 0x90 to 0x9F (144 to 159) is shown as "None"; for example
				// "150" becomes "None". Non-numeric text fails parsing and is shown unchanged.
				if(val>=0x90&&val<=0x9F)
					currentTxt = "None";
			}catch(Exception e){
				
			}
		}
		currentItem.setText(currentTxt);
		
		//set buttons for the list
		adapter = new ArrayAdapter<String>(this,
			        android.R.layout.select_dialog_item, TextMappingActivity.radioFns) {
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			    	// A new row is inflated for every position rather than reusing convertView,
			    	// and its background is set by drawable name, so any hover highlight is
			    	// dropped when the row is redrawn.
			    	LayoutInflater vi = (LayoutInflater)txtMapOptCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			         if (vi != null) {
			        	 convertView = vi.inflate(R.layout.txtmapping_options_item, null);
			        }
			    	int resid = getResources().getIdentifier("blue_listmapopt_item", "drawable", getPackageName());
			    	convertView.setBackgroundResource(resid);
			    	TextView text = (TextView) convertView.findViewById(R.id.text);
			    	text.setText(TextMappingActivity.radioFns.get(position));                       
			    	return convertView;
			    }
				};
			
		optionsList.setOnItemClickListener(this);
		// With an empty radioFns the adapter is never attached and the list shows nothing.
		if(TextMappingActivity.radioFns.size()!=0){
			optionsList.setAdapter(adapter);
		}
			
			viewWillAppear();
	}
	
	/**
	 * "blue_" selects the bundled background bitmap; any other APP_COLOR value is handed to
	 * SkinningActivity.decodeBase64 as encoded image data. Any exception is swallowed, leaving the
	 * current background in place.
	 */
	public synchronized void viewWillAppear() {
		try {
			if(LoadActivity.APP_COLOR.equalsIgnoreCase("blue_")){
				Bitmap bitm = BitmapFactory.decodeResource(getResources(), R.drawable.blue_app_bg);
				bgImg.setImageBitmap(bitm);
			}
			else {
				Bitmap bitm = SkinningActivity.decodeBase64(LoadActivity.APP_COLOR);
				bgImg.setImageBitmap(bitm);
				}
		} catch (Exception e) {
		}
	}	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		this.finish();
	}
	
	/***************************************************************
	 * PRIVATE METHODS 
	 ***************************************************************/
	//initialize all views
	private void initializeViews(){
		optionsList = (ListView) findViewById(R.id.radioOptView);
		currentItem=(TextView)findViewById(R.id.itemTxt);
		bgImg = (ImageView)findViewById(R.id.bgImgid);
	}
	
	//set listeners for all the views
	private void setListeners(){
		
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		// The tapped row is highlighted before the duplicate check; it stays highlighted until the
		// alert's OK button resets it or the activity finishes.
		view.setBackgroundResource(res.getIdentifier("blue_listmapopt_item_hover", "drawable", getPackageName()));
		ArrayList<String> rFnsArray= new ArrayList<String>();
		// Gathers both the SP and LP value of every mapping into one list; null values are kept
		// but are skipped by the comparison below.
		for(int i=0;i<TextMappingActivity.MappObj.size();i++)
		{
			LinkedHashMap<String,String> dic=new LinkedHashMap<String, String>();
			dic=TextMappingActivity.MappObj.get(i);
			String srFn =dic.get("SP");
			String lrFn =dic.get("LP");
			rFnsArray.add(srFn);
			rFnsArray.add(lrFn);
		}
		
		boolean isAlreadyMapped = false;
		for(int k=0;k<rFnsArray.size();k++){
			String functionStr = rFnsArray.get(k);
			// Matching ignores case, and "None" is never treated as a duplicate, so it can always
			// be returned.
			if(functionStr!=null&&functionStr.equalsIgnoreCase(TextMappingActivity.radioFns.get(position))&&
					!(TextMappingActivity.radioFns.get(position).equalsIgnoreCase("None"))){
				 showCustomDialog(1,true,"Selected radio function is already mapped.",view);
				isAlreadyMapped = true;
				break;
			}else
				isAlreadyMapped = false;
		}
		// Only a pick without duplicates sets the result and closes the screen; otherwise the
		// activity stays open behind the alert.
		if(!isAlreadyMapped){
			Intent retIntent = new Intent();
			retIntent.putExtra("SEL_VAL", TextMappingActivity.radioFns.get(position));
			setResult(RESULT_OK, retIntent);
			this.finish();
		}
	}

	/**
	 * Builds a non-cancelable alert; isSingleBtn shows only OK with one background, otherwise YES
	 * and NO with another. Only id 1 attaches a handler and shows the dialog, so other ids build a
	 * dialog that is never displayed.
	 */
	private void showCustomDialog(int id, boolean isSingleBtn, String titleTxt, final View view){
		final Dialog  dialog = new Dialog(txtMapOptCtx);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);
		RelativeLayout popup=(RelativeLayout)dialog.findViewById(R.id.popupId);
		TextView title=(TextView)dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		Button yesBtn=(Button)dialog.findViewById(R.id.yesBtn);
		Button noBtn=(Button)dialog.findViewById(R.id.noBtn);
		Button okBtn=(Button)dialog.findViewById(R.id.okBtn);

		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");
		
	
		if(isSingleBtn){
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		}
		else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		switch (id) {
		case 1:
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Restores the normal background of the row that onItemClick highlighted.
						view.setBackgroundResource(res.getIdentifier("blue_listmapopt_item", "drawable", getPackageName()));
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
