package com.syvatec.controlpro.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.DeviceSelectionFragment;
import com.syvatec.controlpro.fragment.ManualModeFragment;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.util.ApplicationPreferences;
import com.syvatec.controlpro.view.MenuView;

import java.util.ArrayList;
import java.util.List;

public class  Main extends Activity implements OnClickListener {

	public static UsbConnectionService mService;
	private static final String TAG = "Main";
	public static Activity mainCtxt ;
	public static Button menuTab ;	
	public static Runnable bindService;
	public static Runnable updateState;
	public static Runnable updateTopbar;
	public static int dip = 100;
	public static boolean mBound = false;
	public static boolean isAppRunning = false;
	public static int screenHeight =0 ; 
	public static int screenWidth =0 ;
	RelativeLayout topbar , rootView;
	LinearLayout rightView;
	Resources res ;
	public static String PACKAGE_NAME;
	public static TextView deviceLabel;
	ApplicationPreferences preferences;
	MenuView swipeMenu;
	boolean SEVENorTEN = false;
	
	public static final String playStore = "http://market.android.com/search?q=pname:";
	public static Button usbBtn ;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		Log.d(TAG, "onCreate in MAIN class");
		preferences = new ApplicationPreferences(this);
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_LARGE) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SEVENorTEN = true;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Large screens build their views once the orientation change has been applied (at once if already landscape)
		if(!SEVENorTEN || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		      viewDidLoad();
		
	}
	 public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        Log.d(TAG , "onConfigurationChanged."+newConfig.toString());
	        if(SEVENorTEN)
	        viewDidLoad();
	    }
	
	private void viewDidLoad() 
	{
		Log.d(TAG, "viewDidLoad in MAIN class");
		setContentView(R.layout.main);
		SEVENorTEN = false ; 
		mainCtxt = Main.this;
		res = getResources();
		PACKAGE_NAME = getApplicationContext().getPackageName();
		initializeViews();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		Log.d(TAG,"Actual Screen Height = "+screenHeight+" Width = "+ screenWidth);
		updateTopbar = new Runnable() {
			public void run() {
				Log.d(TAG,"updateTopbar RUnnable");
				updateTopBar();
			}
		};
		bindService = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG,"bindService");
				bindService();
			}
		};
		updateState = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG,"updateStateMachine");
				updateStateMachine();
			}
		};
		if(UsbConnectionService.accessoryConnected)
		{
			Intent intent = new Intent(this,UsbConnectionService.class);
		    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	    if (!LoadActivity.isTablet) {
			swipeMenu.setActivity(this);
			LayoutParams layout = swipeMenu.getLayoutParams();
			layout.width = screenWidth;
			swipeMenu.setX(-screenWidth);
		}
	    addDynamicFragment();
		try {		
			if(LoadActivity.APP_COLOR.equalsIgnoreCase("blue_")){
				Bitmap bitm = BitmapFactory.decodeResource(getResources(), R.drawable.blue_app_bg);
				updateBG(bitm);
			}
			else {
				Bitmap bitm = SkinningActivity.decodeBase64(LoadActivity.APP_COLOR);
				updateBG(bitm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateTopBar();
	}

	public void onResume()
	{
		super.onResume();
		isAppRunning = true;
		LoadActivity.isTablet = LoadActivity.isTablet(this);
	}
	
	public void onStop() {
		Log.d(TAG, "onStop.");
		super.onStop();
	}
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		isAppRunning = false;
		try {
			if(mBound && mConnection!=null && mService != null){
				unbindService(mConnection);
			mBound = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	public void onBackPressed() 
	{
		Log.d(TAG, "onBackPressed");
		int count = getFragmentManager().getBackStackEntryCount();	
		if(count == 0){
			showCustomDialog(1 , false ,"Do you want to exit from the app? " );
		}
		else{
			getFragmentManager().popBackStack();
		}

	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.menuTab :
		{
			Log.d(TAG, "Menu pull tab pressed");
			if(menuTab.isSelected())
			{
				Log.d(TAG, "swipe menu to LEFT");
				ObjectAnimator mover= ObjectAnimator.ofFloat(swipeMenu, "x", swipeMenu.getX(), -LoadActivity.screenWidth);
				mover.setDuration(600);
				mover.start();
				menuTab.setSelected(false);
			}
			else
			{
				Log.d(TAG, "swipe menu to RIGHT");
				ObjectAnimator mover= ObjectAnimator.ofFloat(swipeMenu, "x", swipeMenu.getX(), 0);
				mover.setDuration(600);
				mover.start();
				menuTab.setSelected(true);
			}
		}
		break;
		default:
			break;
		}
	}
	
	public static void updateUsbState(boolean connected)
	{
		if(connected)
		{
			usbBtn.setBackgroundResource(R.drawable.connect_icon);
			deviceLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			usbBtn.setBackgroundResource(R.drawable.notconnected_icon);
			deviceLabel.setVisibility(View.INVISIBLE);
		}
	}
	
	public void initializeViews()
	{
		deviceLabel = (TextView)findViewById(R.id.deviceLabel);
		rootView = (RelativeLayout)findViewById(R.id.rootLayId);
		rightView = (LinearLayout)findViewById(R.id.frag_series);

		usbBtn = (Button)findViewById(R.id.usbBtn);
		if (LoadActivity.isTablet) {
			topbar = (RelativeLayout)findViewById(R.id.apnameImg);
		}else{
			swipeMenu = (MenuView)findViewById(R.id.menu);
			menuTab = (Button)findViewById(R.id.menuTab);
			menuTab.setOnClickListener(this);
			menuTab.setSelected(false);
			hideMenuTab();
		}
	}
	public void hideMenuTab(){
		if(menuTab!=null)
		{
			menuTab.setVisibility(View.INVISIBLE);
		}
	}
	public void showMenuTab(){
		if(menuTab!=null)
		{
			menuTab.setVisibility(View.VISIBLE);
		}
	}

	public void changeFragment(Fragment newFragment)
	{
		try {
			String fName = newFragment.getClass().getName();
			Fragment oldFragment = getFragmentManager().findFragmentById(R.id.frag_series);
			String  oldName = oldFragment.getClass().getName();
			if(oldName != null && fName != null)
			{
				Log.d(TAG, "Changing View From :"+oldName+" To :"+fName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.frag_series, newFragment);
			transaction.addToBackStack(newFragment.getClass().getSimpleName());
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void addDynamicFragment()
	{
		Fragment fg = null;
		Fragment newFragment = new CreateConfigActivity();
		if (UsbConnectionService.accessoryConnected) {
			if (LoadActivity.cp5carDipbyte != null)
				dip = (LoadActivity.cp5carDipbyte[0] & 0xff);
			if (LoadActivity.umsVConfig != null) {
				int value = (LoadActivity.umsVConfig[0] & 0xff);
				if (value == 0x00) {
					fg = new LearningRadioActivity();
				} else if (LoadActivity.cp5carDipbyte != null) {
					if (dip == 255) {
						if (value == 0xff) {
							fg = new CreateConfigActivity();
						} else {
							dip = 200;
							fg = new TextMappingActivity();
						}
					} else if (dip == 0) {
						fg = new ManualModeFragment();
					} else
						fg = new TextMappingActivity();
				} else {
					fg = new CreateConfigActivity();
				}
			} else {
				fg = new CreateConfigActivity();
			}
		} else {
			fg = new DeviceSelectionFragment();
		}
		getFragmentManager().beginTransaction().add(R.id.frag_series, fg)
				.commit();
	}
	 public void updateTopBar()
	 {
		 
	 }
	
	public static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className , IBinder service)
		{
			Log.d(TAG,"in service connection ");
			UsbConnectionService.LocalBinder binder = (UsbConnectionService.LocalBinder) service;
			mService = binder.getServerInstance();
			mBound = true;

			if (mService != null) {
				Toast.makeText(mainCtxt, "Main bind success ", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mainCtxt, "Main bind fail ", Toast.LENGTH_SHORT).show();
			}
			Log.d(TAG,"Main bind success ");
			Handler hnd = new Handler();
			hnd.postDelayed(new Runnable() {

				@Override
				public void run() {
					
					if (mBound)
						mService.getProductName();
					else if(LoadActivity.debug)
						Toast.makeText(mainCtxt, "Main bind fails ", Toast.LENGTH_SHORT).show();
				}
			}, 1000);	
		
		}
			
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	
	private void bindService(){
		if (mBound) {			
			unbindService(mConnection);
			mBound = false;
		} else {			
			Intent intent = new Intent(this, UsbConnectionService.class);
			bindService(intent, mConnection,Context.BIND_AUTO_CREATE);
		}
	}
	private void updateStateMachine(){
		
		byte[] usermemory = mService.getUserMemory();
		if(usermemory != null)
			mService.setConfigFromUserMemory(usermemory);
		byte[] cp5carDipbyte = mService.getDipSwitchSettings();
		if (cp5carDipbyte != null)
			dip = (cp5carDipbyte[0] & 0xff);
		int value = -1;
		byte[] bytes = mService.UMS_GET_VEHICLE_CONFIG();
		if (bytes != null)
			value = (bytes[0] & 0xff);
		if (LoadActivity.debug) {
			Toast.makeText(getApplicationContext(), "Value: " + value, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), "DipBYTE: " + cp5carDipbyte, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), "DIP: " + dip, Toast.LENGTH_LONG).show();
		}

		Fragment fg = null;
		if (value == 0x00) {

				fg = new ManualModeFragment();

		}
		else {
			if (cp5carDipbyte != null) {
				if (dip == 255) {
					if (bytes != null) {
						if (value == 0xFF) {
							fg = new CreateConfigActivity();
						} else {
							dip = 200;
							fg = new TextMappingActivity();
						}
					} else {
						fg = new CreateConfigActivity();
					}
				} else if (dip == 0) {

						fg = new ManualModeFragment();

				} else {
					fg = new TextMappingActivity();
				}
			} else {
				fg = new CreateConfigActivity();
			}
		}
		changeFragment(fg);
	}
	
	@SuppressLint("NewApi")
	public void updateBG(Bitmap bgBit)
	{
		int OS_Version = android.os.Build.VERSION.SDK_INT; 
		Drawable drw = new BitmapDrawable(getResources(), bgBit);
		if( OS_Version < android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			if (LoadActivity.isTablet) {
				rightView.setBackgroundDrawable(drw);
			}	
			else{
				rootView.setBackgroundDrawable(drw);
			}
		}
		else
		{
			if (LoadActivity.isTablet) {
				rightView.setBackground(drw);
			}	
			else{
				rootView.setBackground(drw);
			}
		}
	}
	public ArrayList<PInfo> getInstalledApps() {
		ArrayList<PInfo> res = getInstalledApps(false); 
		int max = res.size();
		for (int i = 0; i < max; i++) {
			res.get(i).prettyPrint();
		}
		return res;
	}
	
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();        
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue ;
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
			res.add(newInfo);
		}
		return res; 
	}
	
	class PInfo {
		private String appname = "";
		private String versionName = "";
		private Drawable icon;
		private String pname = "";
		private int versionCode = 0;
		private void prettyPrint() {
			Log.d(TAG, appname + " \t " + pname + " \t " + versionName + " \t " + versionCode + " \t " + icon.toString());
		}
	}
	protected void launchApp(String packageName) {

		Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		try {
			startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG,"TeamViewer Quick Support ActivityNotFoundException ");
			redirectToPlayStore(packageName);
		}
		catch (NullPointerException e) {
			Log.d(TAG,"TeamViewer Quick Support NullPointerException ");
			redirectToPlayStore(packageName);
		}
	}
	private void redirectToPlayStore(String pack)
	{
		Uri data = Uri.parse(playStore+pack);
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/** Common Alert DIALOG **/

	void showCustomDialog(final int id ,boolean isSingleBtn ,String titleTxt )
	{
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);
		RelativeLayout popup = (RelativeLayout)dialog.findViewById(R.id.popupId);
		TextView title = (TextView)dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		final Button yesBtn = (Button)dialog.findViewById(R.id.yesBtn);
		final Button noBtn = (Button)dialog.findViewById(R.id.noBtn);
		final Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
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
		else{
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}
		switch (id) {
		case 1:
		{
			okBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			yesBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			noBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		break;
		
		default:
			break;
		}

	}
}
