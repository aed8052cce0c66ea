/*
 * Restarts UsbConnectionService with the launching intent merged in, binds to it and, once bound,
 * routes the app by the device's connection type before finishing itself. Bootloader mode either
 * tells the device to run its application or, after a firmware jump request, schedules the
 * firmware load and clears stored settings. Application mode launches LoadActivity or rebinds
 * Main. Static fields carry the service, flag, intent and context into the static connection
 * callback.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.syvatec.controlpro.service.UsbConnectionService;

public class StartServiceActivity extends Activity {
	private static String TAG="StartServiceActivity";
	private static UsbConnectionService mService;
	private static boolean mBound=false;
	private static Activity startServiceCtx;
	static Intent intent; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"onCreate entered");
		// Kept static so the static mConnection callback can show toasts, start activities and
		// finish this activity.
		startServiceCtx=StartServiceActivity.this;
		
		intent = new Intent(this, UsbConnectionService.class);
		stopService(intent);
		// Flag 0 copies only fields still unset, so the component stays UsbConnectionService while
		// the launch data is carried over.
		intent.fillIn(getIntent(), 0);
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Log.d(TAG,"onCreate exited");
  
	}
	@Override 
	public void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		Log.d(TAG,"onStop.");
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if no newer instance has replaced it.
		if (startServiceCtx == this)
			startServiceCtx = null;
		super.onDestroy();
	}
	
	private static boolean loadVersions() {
		boolean ok = false;
		boolean result1 = false;
		boolean result2 = false;
		if (Main.mBound) {
			byte[] recData;
			recData = Main.mService.getProductVersion();
			if(recData != null){
				// Each byte prints as a signed decimal, so a reply starting 2, 5 is stored as 2.5.
				String CP5fmverNo = new String(recData[0]+"."+recData[1]);
				LoadActivity.prefs.edit().putString("CP5_FM_VERSION", CP5fmverNo).commit();
				result1=true;
			}
			 
			// Blocks the calling thread for 200 ms between the two device requests.
			SystemClock.sleep(200);
			recData = Main.mService.getBootLoaderVersion();
			if(recData != null){
				String CP5blverNo = new String(recData[0]+"."+recData[1]);
				// In the bootloader reply, bytes 0 and 1 give the bootloader version and bytes 3
				// and 4 the hardware version.
				String CP5hwverNo = new String(recData[3]+"."+recData[4]);
				LoadActivity.prefs.edit().putString("CP5_HM_VERSION", CP5hwverNo).commit();
				LoadActivity.prefs.edit().putString("CP5_BL_VERSION", CP5blverNo).commit();
				result2=true;
			}
		 
		}
		// Returns true only when both replies arrived.
		if((result1 & result2)==false)
			return ok;
		else
			return !ok;
	}
	
	/**
	 * Putting null removes each key, so later reads see it as unset.
	 */
	private static void clearUserDefaults() {
		LoadActivity.prefs.edit().putString("YEAR", null).commit();
		LoadActivity.prefs.edit().putString("MAKE", null).commit();
		LoadActivity.prefs.edit().putString("MODEL", null).commit();
		LoadActivity.prefs.edit().putString("BRAND", null).commit();
		LoadActivity.prefs.edit().putString("OPTION", null).commit();
		LoadActivity.prefs.edit().putString("BACK", null).commit();
		LoadActivity.prefs.edit().putString("carDipSet", null).commit();
		LoadActivity.prefs.edit().putString("radioDipSet", null).commit();
		LoadActivity.prefs.edit().putString("remaping", null).commit();
		LoadActivity.prefs.edit().putString("CP5_FM_VERSION", null).commit();
		LoadActivity.prefs.edit().putString("CP5_HM_VERSION", null).commit();
		LoadActivity.prefs.edit().putString("CP5_BL_VERSION", null).commit();
	}
	
	public static ServiceConnection mConnection = new ServiceConnection() {
        
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {
			UsbConnectionService.LocalBinder binder = (UsbConnectionService.LocalBinder) service;
			mService = binder.getServerInstance();
			mBound = true;
			Handler handler = new Handler();
			// Posted to the main thread's queue, so the routing runs after onServiceConnected
			// returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(mBound){
					if (mService.getConnectionType() == UsbConnectionService.ConnectionType.BOOTLOADER) {
						
						if(!LoadFirmwareActivity.isJump2BootPressed){
							if(LoadActivity.debug)
								Toast.makeText(startServiceCtx, "SS Jumping to application", Toast.LENGTH_SHORT).show();
							Log.d(TAG, "Jumping to application.");
							mService.runApp();
							LoadFirmwareActivity.isJump2BootPressed=false;
						 }
						else{
							Handler update = new Handler();
							// The firmware load starts one second later, after the stored settings
							// are cleared.
							update.postDelayed(LoadFirmwareActivity.loadRunnable, 1000);
							clearUserDefaults();
						}
												
					}else if (mService.getConnectionType() == UsbConnectionService.ConnectionType.APPLICATION) {
						if(!Main.isAppRunning && !LoadActivity.isLoadScreenRunning){
							
							if(LoadActivity.debug)
								Toast.makeText(startServiceCtx, "Service Started", Toast.LENGTH_SHORT).show();
							Log.d(TAG,"Service Started");
							startServiceCtx.startActivity(new Intent(startServiceCtx,LoadActivity.class));
								
						}else if(Main.isAppRunning){
							clearUserDefaults();
								if(LoadActivity.debug)
									Toast.makeText(startServiceCtx, "Update Main binding service", Toast.LENGTH_SHORT).show();
								Log.d(TAG,"Update Main binding service");
								 Main.mainCtxt.bindService(intent, Main.mConnection,Context.BIND_AUTO_CREATE);
								if(!InstallationInsructionActivity.instNextBtnPressed){
									Handler update = new Handler();
									// Main's state refresh is skipped once if the installation
									// Next button triggered this reconnect; the flag is reset
									// either way.
									update.postDelayed(Main.updateState, 200);
								}
								InstallationInsructionActivity.instNextBtnPressed=false;
								 
							}
						loadVersions();
						}
					}
					// Runs after any routing, whatever the connection type, closing this activity.
					startServiceCtx.finish();
				}
			});
		
		}
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
		   mBound = false;
		}    	
    };
}
