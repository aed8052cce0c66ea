/*
 * Runs as an Android service that opens the USB accessory passed in its start intent and wraps
 * that accessory's single file descriptor in input and output streams. Other components reach the
 * instance through the local binder and call its request methods. Each request method builds a
 * command byte, has ConnectedThread.sendReceiveMsg write one packet and read one reply into shared
 * buffers, and then reads the reply payload. A detach broadcast, registered only after a
 * successful open, resets the connection flags, refreshes the UI, closes the descriptor and drops
 * the foreground notification. A separate learning thread reads the same input stream and forwards
 * packets to a handler in the learning screen. The request methods only work after onStartCommand
 * has opened the accessory; before that mConnectedThread is null and they return null, false or
 * 0x06.
 */
package com.syvatec.controlpro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.accessory.ControlProAccessory;
import com.syvatec.controlpro.activity.LearningRadioActivity;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.Main;
import com.syvatec.controlpro.activity.TextMappingActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class UsbConnectionService extends Service {

	/**
	 * Same value as UsbManager.ACTION_USB_ACCESSORY_DETACHED. It is used both to build the
	 * receiver's filter and to match the action inside onReceive.
	 */
	private static final String ACTION_USB_ACCESSORY_DETACHED = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";
	
	/**
	 * Passed to startForeground. The detach handler's stopForeground(true) removes the
	 * notification shown under this ID.
	 */
	private static final int NOTIFICATION_ID = 1; 

	/**
	 * Packet buffers shared by every sendReceiveMsg call. The whole array is written and read each
	 * time, so every request packet is USB_MESSAGE_MAX_SIZE bytes long whatever its payload. The
	 * request methods declare their own local dataIn, which hides this field; only sendReceiveMsg
	 * and the reply check use the field.
	 */
	private byte[] dataIn = new byte[ControlProAccessory.USB_MESSAGE_MAX_SIZE];
	private byte[] dataOut = new byte[ControlProAccessory.USB_MESSAGE_MAX_SIZE]; 
	
	/**
	 * Both streams sit on the one descriptor held in mFileDescriptor. Closing that descriptor in
	 * ConnectedThread.cancel ends I/O on both streams.
	 */
	private static FileInputStream mInputStream;
	private static FileOutputStream mOutputStream;
	private static ParcelFileDescriptor mFileDescriptor;
    
	private UsbAccessory mAccessory;
	private UsbManager mUsbManager;
	
	/**
	 * The request methods and write use a non-null mConnectedThread as their test for an open
	 * accessory. It is set only in openAccessory.
	 */
	private static ConnectedThread mConnectedThread;
	private static LearningThread mLearningThread;
		
	private static String TAG = "UsbConnectionService"; 
	/**
	 * Application context saved in onCreate. The static handler, the receiver and the notification
	 * PendingIntent use it for toasts and intents.
	 */
	static Context serviceCtx;
	static Resources res;
	/**
	 * Public flags read by other components. accessoryConnected follows the outcome of the last
	 * open attempt and is cleared on detach; accessoryDetached is only ever set here, on detach.
	 */
	public static boolean accessoryDetached = false;
	public static boolean accessoryConnected = false;
	/**
	 * openAccessory searches the accessory description for this text to choose between BOOTLOADER
	 * and APPLICATION.
	 */
	final CharSequence bootloaderCs = "USB Bootloader";
	public enum ConnectionType {UNKNOWN, BOOTLOADER, APPLICATION};
	/**
	 * UNKNOWN until openAccessory runs, and set back to UNKNOWN by the detach receiver.
	 */
	private ConnectionType connType = ConnectionType.UNKNOWN;
	/**
	 * Created in onCreate; setConfigFromUserMemory writes the parsed car fields into it.
	 */
	ApplicationPreferences preferences;
	
	
	/**
	 * Android creates services through a public no-argument constructor; all setup happens in
	 * onCreate and onStartCommand.
	 */
	public UsbConnectionService() {}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Server", ">>>onCreate()");
		// Stored in a static field so code without an instance reference, such as toasts inside
		// the threads and the static handler, can use a context.
		serviceCtx = getApplicationContext();
		preferences = new ApplicationPreferences(getApplication());
	}
	 
	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind returns the same LocalBinder. Clients in the same process cast it and call
		// getServerInstance to call this service's methods directly.
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service object itself, so callers share its static streams and
		 * threads.
		 */
		public UsbConnectionService getServerInstance() {
			return UsbConnectionService.this;
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Log.d(TAG, "onStartCommand");

		// Looked up again on every start because openAccessory needs it for the permission check
		// and the open.
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		
		// The accessory comes from the EXTRA_ACCESSORY extra of the start intent. Without it
		// nothing is opened and only a message is logged.
		mAccessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (mAccessory != null) {
        	// openAccessory opens the streams and creates the threads. Only when it returns true
        	// does the service go to the foreground and listen for detach, so the receiver is
        	// registered once per successful open.
        	if(openAccessory())
        	{
        		accessoryConnected = true;
        		// The notification text is built from the accessory's description string.
        		startForeground(NOTIFICATION_ID, createNotification(mAccessory.getDescription()));
        		
		    	//Register broadcaster 
		    	IntentFilter filter2 = new IntentFilter(ACTION_USB_ACCESSORY_DETACHED);
		    	// Registered only after the open succeeds, so the detach handler can count on
		    	// mConnectedThread being set when it calls cancel.
		    	registerReceiver(mUsbReceiver, filter2);
		    	
		    	//Update UI accordingly
		    	if((LoadActivity.isTablet))new Handler().post(MenuViewTablet.updateTabletUI);
				else new Handler().post(MenuView.updatePhoneUI);
				new Handler().post(TextMappingActivity.TMupdateSendBtn);
		    	
				Log.d(TAG, "ControlPro is Connected");
				Toast.makeText(serviceCtx, "ControlPro is Connected", Toast.LENGTH_SHORT).show();
        	}
        	else
        	{	    	
        		accessoryConnected = false;
        		if(LoadActivity.debug)
        			Toast.makeText(serviceCtx, "Phone is not connected to ConrolPro", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Phone is not connected to ConrolPro");        		
        	}	    	
    	
        } 
        else { 
	    	if(LoadActivity.debug)
	    		Toast.makeText(serviceCtx, "Phone is not connected to ConrolPro", Toast.LENGTH_SHORT).show();
						Log.d(TAG, "Phone is not connected to ConrolPro");
		}
	    	
		// START_NOT_STICKY: if the system kills the service it is not recreated until someone
		// starts it again with a new intent.
		return START_NOT_STICKY;
	}

	/**
	 * Builds the foreground notification with the older Notification constructor and
	 * setLatestEventInfo API. Tapping it opens LoadActivity; FLAG_UPDATE_CURRENT makes a matching
	 * PendingIntent that already exists take this intent's extras.
	 */
	Notification createNotification(String accessoryDescription) {
		Notification notice = new Notification(R.drawable.not_icon, "ControlPro", System.currentTimeMillis());
		Context context = getApplicationContext();	
		CharSequence contentTitle = "USB Accessory connected"; 
		CharSequence contentText = accessoryDescription +" connected";
		Intent notificationIntent;
    		notificationIntent = new Intent(serviceCtx, LoadActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(serviceCtx, -1, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		notice.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		return notice;		
	}
	
	/**
	 * Returns true only when permission is held and UsbManager.openAccessory gives a descriptor.
	 * In that case it sets up the streams, connType and both thread objects; any other outcome
	 * leaves them as they were and returns false.
	 */
	private Boolean openAccessory() {
		Boolean ret = false;
		if (mUsbManager.hasPermission(mAccessory)) {
			mFileDescriptor = mUsbManager.openAccessory(mAccessory);
			
		    if (mFileDescriptor != null) {
		        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
		        
		        mInputStream = new FileInputStream(fd);
		        mOutputStream = new FileOutputStream(fd);
		                     
		        String accessoryDescription = mAccessory.getDescription();
		         
		        // Any description containing the bootloader text selects BOOTLOADER, for example
		        // "USB Bootloader v2". Every other description selects APPLICATION.
		        if (accessoryDescription.contains(bootloaderCs))
		        {
		        	connType = ConnectionType.BOOTLOADER;
		        	if(LoadActivity.debug)
	        			Toast.makeText(serviceCtx, "Bootloader connected", Toast.LENGTH_SHORT).show();
					Log.d(TAG, "Bootloader connected");
		        }
		        else
		        {
		        	connType = ConnectionType.APPLICATION;
		        	if(LoadActivity.debug)
	        			Toast.makeText(serviceCtx, "Application connected", Toast.LENGTH_SHORT).show();
					Log.d(TAG, "Application connected");
		        }
		        
		        mConnectedThread = new ConnectedThread(mInputStream, mOutputStream);
		        // run only logs and returns, so this thread ends at once. sendReceiveMsg and write
		        // still work afterwards because they are ordinary methods that run on whichever
		        // thread calls them.
		        mConnectedThread.start();
		        
		        // Created here but not started; startAndStopLearnThread(true) starts it.
		        mLearningThread = new LearningThread(mInputStream, mOutputStream);
		        
		        ret = true;
		    }
		    else
		    {
		    	if(LoadActivity.debug)
		    		Toast.makeText(serviceCtx, "mFileDescriptor is null", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "mFileDescriptor is null");
		    }
		} else {
			if(LoadActivity.debug)
				Toast.makeText(serviceCtx, "no permission", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "no permission");
		}
		return ret;
	}

	public ConnectionType getConnectionType()
	{
		return connType;
	}
	
	/**
	 * Asks for an 8-byte reply payload and turns it into a String with the platform default
	 * charset, so any padding bytes stay in the string. Returns null when no accessory is open or
	 * the exchange fails.
	 */
	public String getProductName()
	{	
		byte[] dataIn = null;
		String productName = null;
		if(mConnectedThread != null) {
			dataIn = new byte[8];		
			// The command and reply bytes are enum ordinals cast to byte. The position of each
			// constant in CP5ApplicationCommand is therefore the number sent on the wire, and
			// reordering the enum changes every command.
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdGetProductName.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyGetProductName.ordinal(); 
			// Success requires the reply's length byte to equal 8 exactly; see sendReceiveMsg.
			if(mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)8))
			{	
				if(dataIn != null)	{
					productName = new String(dataIn); 
					if(LoadActivity.debug)
		    			Toast.makeText(serviceCtx, "getProductName: "+productName+" Length :"+dataIn.length, Toast.LENGTH_SHORT).show();
					Log.d(TAG, "getProductName: "+productName+" Length :"+dataIn.length);
				}
			} else if(LoadActivity.debug) {
				Toast.makeText(serviceCtx, "Failed", Toast.LENGTH_SHORT).show();
			}
		}
		
		return productName;
	}

	/**
	 * Returns the 3 reply bytes (logged as major.minor.patch style a.b.c), or null when not
	 * connected or when the reply does not match.
	 */
	public byte[] getProductVersion() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[3];			
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdGetProductVersion.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyGetProductVersion.ordinal(); 
			if(mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)3))
			{	
				if(dataIn != null) {
					if(LoadActivity.debug)
		    			Toast.makeText(serviceCtx, "getProductVersion: No: "+dataIn[0]+"."+dataIn[1]+"."+dataIn[2] +
		    					" Length : "+dataIn.length, Toast.LENGTH_SHORT).show();
					Log.d(TAG, "getProductVersion: No: "+dataIn[0]+"."+dataIn[1]+"."+dataIn[2] +
							" Length : "+dataIn.length);
				}
				return dataIn;
			} else if(LoadActivity.debug) {
				Toast.makeText(serviceCtx, "Failed", Toast.LENGTH_SHORT).show();
			}
		}
		
		return null;
	}
	
	/**
	 * Expects a 5-byte reply. The logs print the first three bytes dotted and the last two joined
	 * with no separator; the raw array is returned, or null on failure.
	 */
	public byte[] getBootLoaderVersion() {
		byte[] dataIn = null;
		
		if(mConnectedThread != null) {
			dataIn = new byte[5];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdBootloaderVersion.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyBootloaderVersion.ordinal(); 
			if(mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)5))
			{	
				if(dataIn != null)	{
					if(LoadActivity.debug) { 
						Toast.makeText(serviceCtx, "BootLoader Ver: "+(new Byte(dataIn[0])).intValue()+"."+(new Byte(dataIn[1])).intValue()+"." +(new Byte(dataIn[2])).intValue() +
								" Length : "+dataIn.length, Toast.LENGTH_SHORT).show();
						Toast.makeText(serviceCtx, "BootLoader Ver: "+(new Byte(dataIn[3])).intValue()+(new Byte(dataIn[4])).intValue() +
								" Length : "+dataIn.length, Toast.LENGTH_SHORT).show();
					}	
					Log.d(TAG, "BootLoader Ver: "+(new Byte(dataIn[0])).intValue()+"."+(new Byte(dataIn[1])).intValue()+"." +(new Byte(dataIn[2])).intValue() +
							" Length : "+dataIn.length);
					Log.d(TAG, "BootLoader Ver: "+(new Byte(dataIn[3])).intValue()+(new Byte(dataIn[4])).intValue() +
							" Length : "+dataIn.length);
				} 
				return dataIn;
			} else if(LoadActivity.debug) {
				Toast.makeText(serviceCtx, "Failed", Toast.LENGTH_SHORT).show();
			}
		}			
		return null;
	}
	
	/**
	 * Returns the 2-byte dip switch reply, or null when not connected or the exchange fails.
	 */
	public byte[] getDipSwitchSettings() {

		if(mConnectedThread != null) {
			byte[] dataIn = new byte[2];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdGetCurrentDipSwitches.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyGetCurrentDipSwitches.ordinal(); 
			if(mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)2) && dataIn != null)
			{	
				return dataIn;
			}
			if(LoadActivity.debug) {
				Toast.makeText(serviceCtx, "Failed", Toast.LENGTH_SHORT).show();
			}
		}		
		return null;
	}
	
	/**
	 * sendReceiveMsg skips the reply read for this command. A true result therefore only means the
	 * packet was written without an exception.
	 */
	public boolean jumpToBootLoader() {
		boolean retVal = false;
				
		if(mConnectedThread != null) {
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdJumpToBootloader.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyJumpToBootloader.ordinal(); 
			if(mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, null, (byte)0))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "jumpToBootLoader Success", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "jumpToBootLoader Success");
				retVal = true;
			} else {
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "jumpToBootLoader failed", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "jumpToBootLoader failed");
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return retVal;
	}

	/**
	 * Uses the same bootloader constant for both the command and the expected reply. Only a status
	 * byte of 0 counts as erased.
	 */
	public boolean eraseChip() {
		boolean erased = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = ControlProAccessory.kCP5BootloaderEraseChip;
			byte reply = ControlProAccessory.kCP5BootloaderEraseChip; 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "Failed to send erase chip command", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "Failed to send erase chip command");
			} else if(dataIn[0] == 0) {
					if(LoadActivity.debug) {
						Toast.makeText(serviceCtx, " Erased chip", Toast.LENGTH_SHORT).show();
					}
					Log.d(TAG, " Erased chip");
					erased = true;
			} else {
					if(LoadActivity.debug) {
						Toast.makeText(serviceCtx, " Failed to erase chip", Toast.LENGTH_SHORT).show();
					}
					Log.d(TAG, " Failed to erase chip");
				
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return erased;		
	}
	
	/**
	 * length is narrowed to a byte, so it must stay within 0..127. For example 200 becomes -56,
	 * which fails the sendLen > 0 test in sendReceiveMsg, so no payload is copied. A status byte
	 * of 1 means success here, unlike setUserMemory, which expects 0.
	 */
	public boolean setSwcReMapTable(byte[] flashFile,int length) {
		boolean retVal = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdAmsSetSwcRemapTable.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyAmsSetSwcRemapTable.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, flashFile, (byte)length, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to setSwcReMapTable", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to setSwcReMapTable");
				return retVal;
			} else {
				if(dataIn[0] == 1) {
					retVal = true;
					Log.d(TAG, "Success to setSwcReMapTable");
				} 
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return retVal;		
	}
	
	/**
	 * Reads a 32-byte table. Returns null when not connected (dataIn is never allocated) or when
	 * the exchange fails.
	 */
	public byte[] getSwcReMapTable() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[32];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdAmsGetSwcRemapTable.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyAmsGetSwcRemapTable.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)32))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to getSwcReMapTable", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to getSwcReMapTable");
				return null;
			} else {					
				Log.d(TAG, "Success to getSwcReMapTable");
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "getSwcReMapTable mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return dataIn;		
	}
	
	/**
	 * Same length narrowing as setSwcReMapTable. Here a status byte of 0 means the device accepted
	 * the data.
	 */
	public boolean setUserMemory(byte[] carInformation, int length) {
		boolean retVal = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdSetUserMem.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplySetUserMem.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, carInformation, (byte)length, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to setUserMemory", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to setUserMemory");
				return retVal;
			} else {
				if(dataIn[0] == 0) {
					retVal = true;
					Log.d(TAG, "Success to setUserMemory");
				} 
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return retVal;		
	}
	
	/**
	 * Returns 32 bytes of user memory. setConfigFromUserMemory is the parser for text laid out
	 * this way.
	 */
	public byte[] getUserMemory() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[32];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdGetUserMem.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyGetUserMem.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)32))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to getUserMemory", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to getUserMemory");
				return null;
			} else {					
				Log.d(TAG, "Success to getUserMemory");
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "getUserMemory mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return dataIn;		
	}
	
	/**
	 * Decodes the bytes with the default charset, splits on "/", and removes every non-word
	 * character ([\W]) from each part, including padding zero bytes. For example
	 * "2012/Make/Model/Radio\0\0" stores year "2012", make "Make", model "Model" and radio
	 * "Radio".
	 */
	public void setConfigFromUserMemory(byte[] carSetupInfo) {
		String defaultConfig = new String(carSetupInfo);
		String year = null,make = null,model = null,radio = null;
		// split drops trailing empty strings. "2012/Make" gives two items, so model and radio stay
		// null and null is still written to preferences.
		String[] items = defaultConfig.split("/");
		if(items.length>0) {
			year = items[0];
			if(year != null)
				year = year.replaceAll("[\\W]", "");
		}
			
		if(items.length>1) {
			make = items[1];
			if(make != null)
				make  = make .replaceAll("[\\W]", "");
		}
			
		if(items.length>2) { 
			model = items[2];
			if(model != null)
				model = model.replaceAll("[\\W]", "");
		}
		
		if(items.length>3) { 
			radio = items[3];
			if(radio != null)
				radio = radio.replaceAll("[\\W]", "");
		}
		
		preferences.setCarYear(year);
		preferences.setCarMake(make);
		preferences.setCarModel(model);
		preferences.setSelectedRadioManufacturer(radio);
    	
    	if(LoadActivity.debug) { 
    		Toast.makeText(getApplication(), "Setting User Config: " + defaultConfig, Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Returns 0 on success and 0x01 to 0x06 on failure. 0x06 covers not connected, send failure
	 * and unrecognised replies. A reply starting with 1 means success. A reply starting with 0
	 * maps its second byte 0..4 to codes 1..5, for example {0, 2} gives 0x04. Any other first byte
	 * leaves retVal at 0x06.
	 */
	public int flashChip(byte[] flashFile,int offset,int length) {
		if(mConnectedThread != null) {
			final int success = 0x00;
			final int error_UnknownCmd = 0x01;
			final int error_FlashNegResponse_Reason0 = 0x02;
			final int error_FlashNegResponse_Reason1 = 0x03;
			final int error_FlashNegResponse_Reason2 = 0x04;
			final int error_FlashNegResponse_Reason3 = 0x05;
			final int error_FailedToSend = 0x06;
			int retVal = error_FailedToSend;
			byte[] dataIn = new byte[2];
			// A fresh array of exactly length bytes is sent. The copy from flashFile[offset,
			// offset+length) throws out here, not inside sendReceiveMsg's catch, if the range
			// exceeds the source array.
			byte[] dataArray = new byte[length];
			byte cmd = ControlProAccessory.kCP5BootloaderFlashData;
			byte reply = ControlProAccessory.kCP5BootloaderFlashDataRsp;
				
			System.arraycopy(flashFile, offset, dataArray, 0, length);
			
			// length is narrowed to a byte, so chunks above 127 bytes wrap negative and no payload
			// is copied.
			if(!mConnectedThread.sendReceiveMsg(cmd, dataArray, (byte)length, reply, dataIn, (byte)2))
			{	
				Log.d(TAG, "failed to flash");
				return retVal;
			} else {
				if(dataIn[0] == 1) {
					retVal=success;
					Log.d(TAG, "flash Success");
				}
				else if(dataIn[0] == 0)
				{
					if(dataIn[1] == 0x00)
						retVal=error_UnknownCmd;
					else if(dataIn[1] == 0x01)
						retVal=error_FlashNegResponse_Reason0;
					else if(dataIn[1] == 0x02)
						retVal=error_FlashNegResponse_Reason1;
					else if(dataIn[1] == 0x03)
						retVal=error_FlashNegResponse_Reason2;
					else if(dataIn[1] == 0x04)
						retVal=error_FlashNegResponse_Reason3;
					else
						retVal=error_FailedToSend;
				}
			}
			
			return retVal;
		} else {
			return 0x06;
		}
		
	}

	/**
	 * Sends the bootloader run command with no payload. Only a status byte of 1 counts as success.
	 */
	public boolean runApp() {
		boolean Success = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = ControlProAccessory.kCP5BootloaderRunApplication;
			byte reply = ControlProAccessory.kCP5BootloaderRunApplication; 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "Failed to run chip command", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "Failed to run chip command");
			} else {
				if(dataIn[0]==1) {
					Success = true;
					Log.d(TAG, "run Success");
				}
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return Success;		
	}

	/**
	 * Frames a packet sized exactly header plus payload, for example a 3-byte msg gives a 3 +
	 * USB_MESSAGE_HEADER_SIZE array. Unlike sendReceiveMsg, it is not synchronized, does not pad
	 * to full size, and writes unbuffered with no reply read. The length byte wraps for payloads
	 * over 127 bytes.
	 */
	public void write(byte cmd, byte[] msg) {
	
		byte[] outMessage;
		int length=0;
		if(msg != null)
		{
			length = msg.length;
			outMessage = new byte[length+ControlProAccessory.USB_MESSAGE_HEADER_SIZE];
			outMessage[ControlProAccessory.USB_MESSAGE_CMD_BYTE] = cmd;
			outMessage[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE] = (byte)length;
			System.arraycopy(msg, 0, outMessage, ControlProAccessory.USB_MESSAGE_PAYLOAD_BYTE, length);
		} else {
			outMessage = new byte[ControlProAccessory.USB_MESSAGE_HEADER_SIZE];
			outMessage[ControlProAccessory.USB_MESSAGE_CMD_BYTE] = cmd;
			outMessage[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE] = (byte)length;
		}
        
        // When no accessory is open the packet is dropped without any message.
        if(mConnectedThread != null) {
	        mConnectedThread.write(outMessage);
        }
    }

	/**
	 * The payload length is fixed at 5, so msg needs at least 5 bytes when it is not null; a
	 * shorter array makes the copy throw inside sendReceiveMsg, which then returns false.
	 * sendReceiveMsg reads no reply for learn mode; the device's learn-mode packets are consumed
	 * by LearningThread.
	 */
	public boolean startLearning(byte[] msg){
		boolean Success = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdLearnMode.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyLearnMode.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, msg, (byte)5, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "Failed to get Learn mode cmd", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "Failed to get Learn mode cmd");
			} else {
				if(dataIn[0]==1) {
					Success = true;
					Log.d(TAG, "Learn Success");
				}
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return Success;		
	}

	/**
	 * Sends length bytes of vehicle configuration (narrowed to a byte) and expects a 1-byte status
	 * where 1 means success.
	 */
	public boolean UMS_SET_VEHICLE_CONFIG(byte[] flashFile, int length) {
		boolean retVal = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdUmsSetVehicleConfig.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyUmsSetVehicleConfig.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, flashFile, (byte)length, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to UMS_SET_VEHICLE_CONFIG", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to UMS_SET_VEHICLE_CONFIG");
				return retVal;
			} else {
				if(dataIn[0] == 1) {
					retVal = true;
					Log.d(TAG, "UMS_SET_VEHICLE_CONFIG Success");
				} 
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return retVal;		
	}

	/**
	 * Reads a 1-byte vehicle configuration. Returns null when not connected or the exchange fails.
	 */
	public byte[] UMS_GET_VEHICLE_CONFIG() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdUmsGetVehicleConfig.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyUmsGetVehicleConfig.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to UMS_GET_VEHICLE_CONFIG", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to UMS_GET_VEHICLE_CONFIG");
				return null;
			} else {					
				Log.d(TAG, "UMS_GET_VEHICLE_CONFIG Success");
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return dataIn;		
	}

	/**
	 * Same exchange as UMS_SET_VEHICLE_CONFIG but with the radio configuration commands; a status
	 * of 1 means success.
	 */
	public boolean UMS_SET_RADIO_CONFIG(byte[] flashFile, int length) {
		boolean retVal = false;
		if(mConnectedThread != null) {
			byte[] dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdUmsSetRadioConfig.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyUmsSetRadioConfig.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, flashFile, (byte)length, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to UMS_SET_RADIO_CONFIG", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to UMS_SET_RADIO_CONFIG");
				return retVal;
			} else {
				if(dataIn[0] == 1) {
					retVal = true;
					Log.d(TAG, "UMS_SET_RADIO_CONFIG Success");
				} 
			}
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return retVal;		
	}

	/**
	 * Reads a 1-byte radio configuration. Returns null when not connected or the exchange fails.
	 */
	public byte[] UMS_GET_RADIO_CONFIG() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[1];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdUmsGetRadioConfig.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyUmsGetRadioConfig.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, (byte)1))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to UMS_GET_RADIO_CONFIG", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to UMS_GET_RADIO_CONFIG");
				return null;
			} else {					
				Log.d(TAG, "UMS_GET_RADIO_CONFIG Success");
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return dataIn;		
	}

	/**
	 * Asks for a full-size payload. The reply's length byte must equal
	 * USB_MESSAGE_MAX_PAYLOAD_SIZE exactly, or the call fails and null is returned.
	 */
	public byte[] GET_AVAILABLE_OE_SWC_BTNS() {
		byte[] dataIn = null;
		if(mConnectedThread != null) {
			dataIn = new byte[ControlProAccessory.USB_MESSAGE_MAX_PAYLOAD_SIZE];
			byte cmd = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdGetAvailbleOeSwcButtons.ordinal();
			byte reply = (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationRplyGetAvailbleOeSwcButtons.ordinal(); 
			if(!mConnectedThread.sendReceiveMsg(cmd, null, (byte)0, reply, dataIn, ControlProAccessory.USB_MESSAGE_MAX_PAYLOAD_SIZE))
			{	
				if(LoadActivity.debug) {
					Toast.makeText(serviceCtx, "failed to GET_AVAILABLE_OE_SWC_BTNS", Toast.LENGTH_SHORT).show();
				}
				Log.d(TAG, "failed to GET_AVAILABLE_OE_SWC_BTNS");
				return null;
			} else {					
				Log.d(TAG, "GET_AVAILABLE_OE_SWC_BTNS Success");
			} 
		} else if(LoadActivity.debug) 
			Toast.makeText(serviceCtx, "getSwcReMapTable mConnectedThread null", Toast.LENGTH_SHORT).show();
		
		return dataIn;		
	}
	
	
    /**
     * Holds the accessory streams for request and reply exchanges. The thread body does nothing
     * lasting; all work happens in methods called from other threads.
     */
    private class ConnectedThread extends Thread {
        final FileInputStream inStream;
        final FileOutputStream outStream;
        final BufferedOutputStream bufferedOutputStream;
        
        public ConnectedThread(FileInputStream in, FileOutputStream out) {
            Log.d(TAG, "create ConnectedThread");
            inStream = in;
            outStream = out;
            // No flush follows the write in sendReceiveMsg. Packets go out at once only because
            // BufferedOutputStream passes arrays at least as long as its 64-byte buffer straight
            // through; a packet size under 64 would stay in the buffer.
            bufferedOutputStream = new BufferedOutputStream(outStream,64);
        }

        public void run() 
        {
            Log.d(TAG, "BEGIN mConnectedThread");
        }
        
        // Packets are [cmd, length, payload...]; jump-to-bootloader and learn mode get no reply read here
        private synchronized Boolean sendReceiveMsg(byte sendCmd, byte[] sendData, byte sendLen, byte recCmd, byte[] recData, byte recLen)
        {
        	// Stays true when no reply is read, that is for sendCmd 0, for the jump-to-bootloader
        	// and learn-mode commands, and when recCmd is 0.
        	Boolean ret = true;
        	
        	try
        	{
        		// A sendCmd of 0 skips the write, so the call only reads. Clearing the buffer
        		// first sends any payload bytes past sendLen as zeros.
        		if(sendCmd != 0) {
        			Arrays.fill(dataOut, (byte)0);
    	            dataOut[ControlProAccessory.USB_MESSAGE_CMD_BYTE]= sendCmd;
    	            // A payload longer than the room after the header is cut to fit, and the
    	            // length byte records the cut value. sendLen is signed, so a negative value
    	            // skips the copy.
    	            if(sendLen > dataOut.length - ControlProAccessory.USB_MESSAGE_HEADER_SIZE)
    	            	sendLen = (byte) (dataOut.length - ControlProAccessory.USB_MESSAGE_HEADER_SIZE);
    	            if(sendLen > 0 && sendData != null)
    	            	System.arraycopy(sendData,0,dataOut,ControlProAccessory.USB_MESSAGE_PAYLOAD_BYTE,sendLen);
    	            dataOut[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE] = sendLen;
    	            
    	            bufferedOutputStream.write(dataOut);        		
        		}
		            	
    			// These two commands get no reply read here. For learn mode the device's packets
    			// are left in the stream for LearningThread.
    			if((sendCmd != (byte)ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdJumpToBootloader.ordinal()) && (sendCmd != (byte)ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdLearnMode.ordinal())){
    				if(recCmd != 0) {
    					// The buffer is cleared so bytes a short read does not fill stay zero.
    					// read blocks with no timeout while this method holds the object lock, so
    					// other request methods wait until a packet arrives.
    					Arrays.fill(dataIn, (byte)0);
		        		inStream.read(dataIn);
		        			
		        		// The payload is copied before the header is checked, so recData holds the
		        		// received bytes even when the method returns false.
		        		if(recLen > 0 && recData != null) {
		        			if(recLen > dataIn.length - ControlProAccessory.USB_MESSAGE_HEADER_SIZE)
		        				recLen = (byte)(dataIn.length - ControlProAccessory.USB_MESSAGE_HEADER_SIZE);
		        			System.arraycopy(dataIn,ControlProAccessory.USB_MESSAGE_PAYLOAD_BYTE,recData,0,recLen);
		        		}
		        		// Both the command byte and the length byte must match. For example
		        		// getProductVersion asks for length 3, so a reply with the right command
		        		// but length 4 returns false.
		        		if(dataIn[ControlProAccessory.USB_MESSAGE_CMD_BYTE] == recCmd && dataIn[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE]== recLen) {
		        			ret = true;
		        		} else {
				        	// A reply carrying the device's error command and any other mismatch
				        	// both return false; only the log text differs.
				        	if(dataIn[ControlProAccessory.USB_MESSAGE_CMD_BYTE]==ControlProAccessory.kCP5ApplicationCmdError) {
				        		ret = false;
				        		if(LoadActivity.debug)
				        			Toast.makeText(serviceCtx, "Recieved Error", Toast.LENGTH_SHORT).show();
			       				Log.d(TAG, "Recieved Error"); 
				        	} else {
				        		ret = false;
				        		if(LoadActivity.debug)
									Toast.makeText(serviceCtx, "Recieved CMD: "+(new Byte(dataIn[ControlProAccessory.USB_MESSAGE_CMD_BYTE])).intValue() +" of length: "+(new Byte(dataIn[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE])).intValue(), Toast.LENGTH_SHORT).show();
			       				Log.d(TAG, "Recieved CMD: "+(new Byte(dataIn[ControlProAccessory.USB_MESSAGE_CMD_BYTE])).intValue() +" of length: "+(new Byte(dataIn[ControlProAccessory.USB_MESSAGE_LENGTH_BYTE])).intValue()); 
				        	}
	            		}
					} else {
						if(LoadActivity.debug)
							Toast.makeText(serviceCtx, "recCmd "+recCmd, Toast.LENGTH_SHORT).show();
	    			}	
					// Logs recCmd for every exchange that reaches the reply stage.
					Log.d(TAG, "recCmd "+recCmd); 
    			}
        	} catch (Exception e1) {
        		// Every exception, including I/O failures and bad array ranges, is turned into a
        		// false result instead of propagating.
        		ret = false;
        		if(LoadActivity.debug)
					Toast.makeText(serviceCtx, "Exception sendReceiveMsg "+e1.getMessage(), Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Exception sendReceiveMsg "+e1.getMessage());
			}
        	
        	return ret;
        }
        
        /**
         * Sends the buffer as it is, unbuffered. It then posts message 1, with the byte count and
         * the same array, to LearningRadioActivity.mbrHandler. The bytes are written before the
         * handler is touched, so a null handler causes a caught NullPointerException only after
         * the data has gone out.
         */
        public void write(byte[] buffer) {
            try {
            	
            	Log.d("write", "Sending the Bytes are"+buffer.toString());
                outStream.write(buffer);
				Log.d("write", "Sent fine");
                LearningRadioActivity.mbrHandler.obtainMessage(1, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            } catch (NullPointerException ne) {
                Log.e(TAG, "Exception during write", ne);
            }
        }

        /**
         * Closes the shared ParcelFileDescriptor, which ends I/O on both streams and any blocked
         * read in LearningThread. Returns false if closing throws, including when no descriptor
         * was ever opened.
         */
        public Boolean cancel() {
        	Boolean ret = false;
            try {
            	mFileDescriptor.close();
            	ret = true;
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
            
            return ret;
        }

    }
    
    /**
     * With true, it creates and starts a learning thread, or starts the one made in openAccessory.
     * Calling start on a thread that has already started throws IllegalThreadStateException, which
     * the catch below prints and swallows. With false, it only drops the reference; a running
     * thread keeps reading until its loop ends or the stream fails.
     */
    public void startAndStopLearnThread(boolean bLearn){
    	
    	try {
    		if(bLearn){ 
		    	if(mLearningThread==null){
		    		mLearningThread = new LearningThread(mInputStream, mOutputStream);
		    		mLearningThread.start();
		    	}
		    	else{
		    		mLearningThread.start();
		    	} 
    		}else{ 
    			if(mLearningThread!=null){ 
    				mLearningThread = null;
    			} 
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}	
    }
    
    /**
     * Reads from the same input stream as sendReceiveMsg. Any packet it takes is not seen by a
     * request method waiting for a reply, and the reverse.
     */
    private class LearningThread extends Thread { 
        final FileInputStream inStream;
        final FileOutputStream outStream;
        
        public LearningThread(FileInputStream in, FileOutputStream out) {
            Log.d(TAG, "create LearningThread");
            inStream = in;
            outStream = out;
        }

        public void run() 
        {
            Log.d(TAG, "BEGIN LearningThread");
            // One array is reused for every read and passed in every message. The handler must
            // copy what it needs before the next read overwrites it.
            byte[] dataByte = new byte[ControlProAccessory.USB_MESSAGE_MAX_SIZE];
            int bytes = 0;
            // Keep reading until a 0x23 packet with byte 5 set to 0x01 arrives
                try { 
                	// Each packet read is posted to the handler as message 2 with the byte count.
                	// The loop ends once a packet's command byte equals the learn-mode ordinal and
                	// its byte at index 5 equals 1.
                	do{ 
	                	 bytes = inStream.read(dataByte);
	                	 LearningRadioActivity.mbrHandler.obtainMessage(2, bytes, -1, dataByte).sendToTarget();
	                } while ( dataByte[ControlProAccessory.USB_MESSAGE_CMD_BYTE] != (byte) ControlProAccessory.CP5ApplicationCommand.kCP5ApplicationCmdLearnMode.ordinal() || dataByte[5] != 0x01);
                } catch (IOException e) {
                    // Reached, for example, when the detach receiver closes the descriptor during
                    // a read. Each failure path posts message 5 so the learning screen can react.
                    Log.e(TAG, "disconnected", e);
                    LearningRadioActivity.mbrHandler.obtainMessage(5, bytes, -1, dataByte).sendToTarget();
                } catch (NullPointerException ne){
                	LearningRadioActivity.mbrHandler.obtainMessage(5, bytes, -1, dataByte).sendToTarget();
                	Log.e(TAG, "xception in write for Connected thread", ne);
                }
                catch (Exception e){
                	LearningRadioActivity.mbrHandler.obtainMessage(5, bytes, -1, dataByte).sendToTarget();
                	Log.e(TAG, "xception in write for Connected thread", e);
                }
        }

        
    }

    /**
     * Created when the class loads, so it is bound to the looper of the thread that loaded it. It
     * only logs arg1 for message 111.
     */
    public static final Handler serverHandler = new Handler() {
        @SuppressWarnings("unused")
		@Override
        public void handleMessage(Message msg){
        	Log.v("USB", "In serverHandler");
        	
            switch(msg.what){
            case 111:
            	Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
            	byte[] data=(byte[])msg.obj;
                break;
            }
        }
    };
    
    /**
     * Handles detach. It runs on the main thread because registerReceiver was called without a
     * handler.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("mUsbReceiver", "onReceive entered");
			String action = intent.getAction();
			
			try {
				// Only the detach action is handled; any other action just shows a debug toast.
				if (ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
					UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					
					Log.d("mUsbReceiver", "ControlPro Disconnected");
					Toast.makeText(serviceCtx, "ControlPro Disconnected", Toast.LENGTH_SHORT).show();
					// Clears the connection state first, so the UI runnables posted next see the
					// accessory as disconnected.
					connType = ConnectionType.UNKNOWN;
					accessoryDetached = true;
					accessoryConnected = false;
					
					//Update the UI elements accordingly.
					Handler h = new Handler();
					if(LoadActivity.isTablet) {
		    			h.post(MenuViewTablet.updateTabletUI);
		    		}
		    		else {
		    			h.post(MenuView.updatePhoneUI);
		    		}
					h.post(TextMappingActivity.TMupdateSendBtn);
					
					// Resets Main's shared dip value to 100 on detach.
					Main.dip = 100;
					
					// mConnectedThread is set here because this receiver is registered only after
					// openAccessory succeeded.
					if(mConnectedThread.cancel()) {
						if(LoadActivity.debug)
							Toast.makeText(serviceCtx, "Successfully close descriptor", Toast.LENGTH_SHORT).show();
						Log.d("mUsbReceiver", "Successfully close descriptor");
					}
					else {
						if(LoadActivity.debug)
							Toast.makeText(serviceCtx, "Failed to close descriptor", Toast.LENGTH_SHORT).show();
						Log.d("mUsbReceiver", "Failed to close descriptor");
					}
					
					// Removes the notification and leaves the foreground state; the service itself
					// keeps running.
					stopForeground(true);
					
					// Unregistering lets the next successful onStartCommand register the receiver
					// again without a duplicate.
					unregisterReceiver(mUsbReceiver);
					
				} else {
					if(LoadActivity.debug)
						Toast.makeText(serviceCtx, "Fails ACTION_USB_ACCESSORY_DETACHED",	Toast.LENGTH_SHORT).show();
				}

			} catch (Exception ex) {
				// Exceptions are printed so onReceive always returns normally and the exit log
				// below still runs.
				ex.printStackTrace();
			}
			Log.d("mUsbReceiver", "onReceive exited");
			}
	};
	

}
