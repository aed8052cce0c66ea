/*
 * Flashes the firmware asset named by firmwareFile onto a USB accessory and can also tell the
 * device to run its application. onCreate takes the accessory from the launching intent and opens
 * one descriptor for both an input and an output stream. startUpdate and runApp run the protocol
 * on new threads and report through debugString and the button helpers, which post to the UI
 * thread. Every exchange goes through sendReceiveMsg as a fixed 64-byte packet: command byte,
 * payload length byte, then payload. updateApplication runs packet size, buffer size, erase, data,
 * done, verify and run in that order, returning a distinct nonzero code at the first failure.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvatec.controlpro.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Usb extends Activity {

    String firmwareFile = "blinkLedRed.bin";
	
	UsbManager mUsbManager;
	UsbAccessory mAccessory;
	ParcelFileDescriptor mFileDescriptor;
	FileInputStream mInputStream;
	FileOutputStream mOutputStream;
	
	/**
	 * 64-byte packets carry a 2-byte header (command, length), which leaves 62 payload bytes.
	 */
	static final byte MAX_PACKET_SIZE = 64;
	static final byte MAX_DATA_SIZE = (MAX_PACKET_SIZE - 2);

	/**
	 * Shared, reused packet buffers; together with the shared streams they allow only one exchange
	 * in progress at a time.
	 */
	byte [] dataIn = new byte[MAX_PACKET_SIZE];
	byte [] dataOut = new byte[MAX_PACKET_SIZE];
	TextView debugTxt;
	int dataRead = 0;
	/**
	 * Last message text; the no-argument debugString() posts this field, so it must be assigned
	 * first.
	 */
	String debugString;

	/**
	 * A constant's ordinal is its command byte on the wire, for example ERASE_CHIP is 3 and
	 * SEND_MAX_PACKET_SIZE is 9. RSVD is 0, which sendReceiveMsg treats as "skip this half", so it
	 * is never sent.
	 */
	public enum MSG_TYPES {
		 RSVD,
		 GET_VERSION,
		 GET_BUFFER_SIZE,
		 ERASE_CHIP,
		 FLASH_DATA,
		 FLASH_DATA_DONE,
		 RUN_APP,
		 GET_VERIFY_DATA,
		 FLASH_DATA_RET,
		 SEND_MAX_PACKET_SIZE
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        debugTxt = (TextView)findViewById(R.id.textView1);
        debugTxt.setText("");
        // Get the intent object that was used to start this activity.  We need
		// to bring information of the USB accessory attached.
        Intent intent = getIntent();
        debugTxt.append("Openning USB Accessory\n");
		// Obtain reference to the system manager service of the type USB
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Here we retrieve an USB accessory specified by the key "accessory" from the intent. 
        mAccessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if(mAccessory == null) {
        	debugTxt.append("accessory null\n");
        }
        // If opening fails, the streams stay null; later writes then throw a NullPointerException
        // that sendReceiveMsg catches, so every exchange returns false.
        if (openAccessory()) {
        	 debugTxt.append("Opened USB successfully\n");
        } else {
        	debugTxt.append("Failed to open USB\n");
        }

    }
           
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    private Boolean openAccessory() {
    	Boolean ret = false;
    	// Without permission it gives up at once; no permission request is made here.
    	if(!mUsbManager.hasPermission(mAccessory)) {
    		debugTxt.append("Do not have permission\n");
    		return false;
    	}
        // Both streams wrap the same descriptor, so closing it in onDestroy ends input and output
        // together.
        mFileDescriptor = mUsbManager.openAccessory(mAccessory);
        if (mFileDescriptor != null) {
            FileDescriptor fd = mFileDescriptor.getFileDescriptor();
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);
            ret = true;
        } else {
            debugTxt.append("Failed to open file descriptors\n");
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
	
	/**
	 * Posts the stored message to the UI thread, then sleeps 100 ms on the calling thread so the
	 * UI can show it; this is meant for worker threads, since on the UI thread the sleep would
	 * stall the screen.
	 */
	void debugString() {
		final String str = debugString;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				debugTxt.append(str + "\n");
			}
		});
		//make sure debug string had time to be posted
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void debugString(final String str) {
		debugString = str;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				debugTxt.append(str + "\n");
			}
		});
		//make sure debug string had time to be posted
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The button is looked up again inside the posted Runnable so the view is touched only on the
	 * UI thread.
	 */
	void disableUpdateButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button btn = (Button)findViewById(R.id.updateBtn);
				btn.setClickable(false);
			}
		});
	}

	void enableUpdateButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button btn = (Button)findViewById(R.id.updateBtn);
				btn.setClickable(true);
			}
		});
	}
	
	/**
	 * The update runs off the UI thread because the stream reads and writes block. The button is
	 * re-enabled on both the normal and the IOException path; any positive code from
	 * updateApplication is reported as failure.
	 */
	public void startUpdate(View view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					disableUpdateButton();
					debugString("Starting update, disabling update button");

					int ret = updateApplication();
					debugString("Ending update");
					if(ret > 0) {
						debugString("Failed to update application: " + ret);
					} else {
						debugString("Updated application");
					}
					debugString("Enabling update button\n");
					enableUpdateButton();
				} catch (IOException e) {
					e.printStackTrace();
					debugString("Threw exception");
					enableUpdateButton();
				}
			}
		}).start();
	}

	public void runApp(View view) {
		debugTxt.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] retBuffer = new byte[1];
					// RUN_APP is sent with no payload; the first reply byte is a status where 0
					// means the device jumped to its application.
					if(!sendReceiveMsg((byte)MSG_TYPES.RUN_APP.ordinal(), null, (byte) 0, 
							(byte)MSG_TYPES.RUN_APP.ordinal(), retBuffer, (byte)1)) {
						debugString = "Failed to start app";
						debugString();
					} else if(retBuffer[0] != 0) {
						debugString("Failed to jump to application: " + retBuffer[0]);
					} else {
						debugString("Jumped to application");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Returns 0 on success, 1 if the exchange failed, or 2 if the device answered with a nonzero
	 * status; the value sent is always MAX_PACKET_SIZE.
	 */
	int sendMaxPacketSize(byte packetSize) throws IOException {
		int ret = 0;

		byte[] sendData = new byte[1];
		byte[] bufferData = new byte[1];
		
		sendData[0] = MAX_PACKET_SIZE;
		   
		if(!sendReceiveMsg((byte)MSG_TYPES.SEND_MAX_PACKET_SIZE.ordinal(), sendData, (byte)1, 
				(byte)MSG_TYPES.SEND_MAX_PACKET_SIZE.ordinal(), bufferData, (byte)1)) {
			ret = 1;
		} else {
			if(bufferData[0] != 0) {
				ret = 2;
			}
		}
		return ret;	
	}
	
	int getBufferSize() throws IOException {
		int bufferSize = 0;
		byte[] bufferData = new byte[2];
		if(sendReceiveMsg((byte)MSG_TYPES.GET_BUFFER_SIZE.ordinal(), null, (byte)0, 
				(byte)MSG_TYPES.GET_BUFFER_SIZE.ordinal(), bufferData, (byte)2)) {
			// Two reply bytes are read as a big-endian unsigned 16-bit value, for example
			// 0x02,0x00 gives 512. A failed exchange leaves 0, which updateApplication reports as
			// code 1.
			bufferSize = 	((bufferData[0] & 0xff) << 8) | (bufferData[1] & 0xff);
		}
		return bufferSize;
	}
	
	/**
	 * A command of 0 skips that half, so a call can send only, receive only, or both. The outgoing
	 * packet is zeroed, its payload is clamped to 62 bytes and copied from offset 2, and the whole
	 * 64 bytes are always written. Every exception, I/O included, is printed and turned into
	 * false, so nothing is thrown to callers despite the declaration.
	 */
	private Boolean sendReceiveMsg(byte sendCmd, byte[] sendData, byte sendLen, 
			byte recCmd, byte[] recData, byte recLen) throws IOException {
		Boolean ret = false;
		try {
			if(sendCmd != 0) {
				Arrays.fill(dataOut, (byte) 0);
				dataOut[0] = sendCmd;
				if(sendLen > (dataOut.length - 2)) sendLen = (byte) (dataOut.length - 2);
				if(sendLen > 0 && sendData != null) {
					System.arraycopy(sendData, 0, dataOut, 2, sendLen);
				}
				dataOut[1] = sendLen;
				mOutputStream.write(dataOut);
			}
			if(recCmd != 0) {
				Arrays.fill(dataIn, (byte) 0);
				// A single read call is taken as the whole reply packet.
				mInputStream.read(dataIn);
				if(recLen > 0 && recData != null) {
					if(recLen > (dataIn.length - 2)) recLen = (byte) (dataIn.length - 2);
					System.arraycopy(dataIn, 2, recData, 0, recLen);
				}
				// Succeeds only if the reply echoes the expected command and a length byte equal
				// to the requested (clamped) recLen; for example, GET_BUFFER_SIZE needs a reply
				// starting 2, 2. The data is copied into recData even when this check fails.
				if(dataIn[0] == recCmd && dataIn[1] == recLen) ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	int updateApplication() throws IOException {
		int ret = sendMaxPacketSize(MAX_PACKET_SIZE);
		if(ret != 0) {
			debugString("Failed sending packet size: " + ret);
			return 13;
		} else {
			debugString("Sent max packet size of " + MAX_PACKET_SIZE + " bytes");
		}
		int flashBufferSize = getBufferSize();
		debugString("Device buffer size of " + flashBufferSize + " bytes");
        // A size of 0 stops the update with code 1, because chunks could never be sent to a device
        // with no buffer space.
        if(flashBufferSize == 0) return 1;
		int bytesAvailable = flashBufferSize;
        AssetManager assetManager = getAssets();
        InputStream inStream = assetManager.open(firmwareFile);
        if(inStream == null) {
        	debugString("File stream is null");
        	return 2;
        }
        try {
            // available() on the asset stream is used as the full file size, which sets both the
            // loop bound and the count compared at the end.
            int fileSize = inStream.available();
            debugString("Opened file: " + fileSize + " bytes");
            int bytesToWrite = 0;
            int bytesRemaining = fileSize;
            int bytesRead = 0;
            int totalBytesRead = 0;
            byte[] retBuffer = new byte[1];
            if(!sendReceiveMsg((byte)MSG_TYPES.ERASE_CHIP.ordinal(), null, (byte)0, 
					(byte)MSG_TYPES.ERASE_CHIP.ordinal(), retBuffer, (byte)1)) {
            	debugString("Failed to send erase chip command");
            	return 3;
            }
            if(retBuffer[0] > 0) {
            	debugString("Failed to erase chip");
            	return 4;
            }
            debugString("Erased chip");
            // Each chunk is the smallest of the bytes remaining, 62, and the free device buffer.
            // Example with a 128-byte buffer and a 200-byte file: 62, 62, then 4 (buffer now
            // full), reset to 128, then 62 and 10. Both branches need a nonzero status; the
            // full-buffer branch also refills bytesAvailable and fails with 6 instead of 5.
            while(bytesRemaining > 0) {
            	if(bytesRemaining < MAX_DATA_SIZE) {
            		bytesToWrite = bytesRemaining;
            	} else {
            		bytesToWrite = MAX_DATA_SIZE;
            	}
            	if(bytesToWrite > bytesAvailable) {
            		bytesToWrite = bytesAvailable;
            	}
            	byte[] flashDataOut = new byte[bytesToWrite];
				// Counters advance by the bytes actually read, while the packet announces
				// bytesToWrite as its length.
				bytesRead = inStream.read(flashDataOut, 0, bytesToWrite);
				totalBytesRead += bytesRead;
				bytesAvailable -= bytesRead;
				bytesRemaining -= bytesRead;
				if(bytesAvailable <= 0) {
					retBuffer = new byte[1];
					Boolean retVal = sendReceiveMsg((byte)MSG_TYPES.FLASH_DATA.ordinal(), flashDataOut, (byte)bytesToWrite, 
							(byte)MSG_TYPES.FLASH_DATA_RET.ordinal(), retBuffer, (byte)1);
		        	if((retBuffer[0] != 0) && retVal) {
		        		bytesAvailable = flashBufferSize;
		        	} else {
		            	debugString("Flash write failed");
		            	return 6;
		        	}
				} else {
					retBuffer = new byte[1];
					 Boolean retVal = sendReceiveMsg((byte)MSG_TYPES.FLASH_DATA.ordinal(), flashDataOut, (byte)bytesToWrite, 
							 (byte)MSG_TYPES.FLASH_DATA_RET.ordinal(), retBuffer, (byte)1);
		        	if((retBuffer[0] == 0) || !retVal) {
		            	debugString("Flash write failed");
		            	return 5;
		        	}
				}
            }
            // The FLASH_DATA_DONE reply is a status byte followed by a big-endian 32-bit count of
            // flashed bytes, which must equal the bytes read from the file or the update fails
            // with 9.
            retBuffer = new byte[5];
            if(!sendReceiveMsg((byte)MSG_TYPES.FLASH_DATA_DONE.ordinal(), null, (byte)0, 
					(byte)MSG_TYPES.FLASH_DATA_DONE.ordinal(), retBuffer, (byte)5)) {
            	debugString("Wrong cmd");
            	return 7;
            }
            if(retBuffer[0] == 0) {
            	debugString("Failed to write flash");
            	return 8;
            } else {
            	long totalFlashedBytes = (long) (retBuffer[1] & 0xff) << 24;
            	totalFlashedBytes += (long) (retBuffer[2] & 0xff) << 16;
            	totalFlashedBytes += (long) (retBuffer[3] & 0xff) << 8;
            	totalFlashedBytes += retBuffer[4] & 0xff;
            	debugString("Flashed " + totalFlashedBytes + " bytes (" + totalBytesRead + ")");
            	if(totalFlashedBytes != totalBytesRead) return 9;
            }
            inStream.close();
            debugString("Closed file");
			// The first stream was consumed by flashing, so verification needs a new one; the
			// finally block closes this second stream, or the first one on earlier returns.
			inStream = assetManager.open(firmwareFile);//need a new input stream
			if(!verifyApplication(inStream)) {
            	debugString = "Verify failed";
            	debugString();
				return 10;
			}
			debugString("Sending run app");
			retBuffer = new byte[1];
			if(!sendReceiveMsg((byte)MSG_TYPES.RUN_APP.ordinal(), null, (byte)0, 
					(byte)MSG_TYPES.RUN_APP.ordinal(), retBuffer, (byte)1)) {
				debugString = "Failed to start app";
				debugString();
				return 11;
			}
			debugString("Jumped to application");
            return 0;
        } finally {
            inStream.close();
        }
	}
	
	/**
	 * Reads the flash back chunk by chunk: it sends a 4-byte big-endian address, and the reply's
	 * first byte gives how many data bytes follow. It stops with false at the first mismatch or
	 * failed exchange.
	 */
	private Boolean verifyApplication(InputStream fs) throws IOException {
		long address = 0;
		long fileLength;
		byte[] bufferOut = new byte[MAX_DATA_SIZE];
		byte[] bufferIn = new byte[MAX_DATA_SIZE];
		byte[] fileData = new byte[MAX_DATA_SIZE];
		int errorCount = 0;
		int bytesReadFromFile=0;
		fileLength = fs.available();
		Boolean ret;
		while(fileLength > 0) {
			bufferOut[0] = (byte) ((address & 0xFF000000) >> 24);
			bufferOut[1] = (byte) ((address & 0xFF0000) >> 16);
			bufferOut[2] = (byte) ((address & 0xFF00) >> 8);
			bufferOut[3] = (byte) (address & 0xFF);
			ret = sendReceiveMsg((byte)MSG_TYPES.GET_VERIFY_DATA.ordinal(), bufferOut, (byte)4, 
					(byte)MSG_TYPES.GET_VERIFY_DATA.ordinal(), bufferIn, MAX_DATA_SIZE);
			if(!ret) {
				debugString = "Failed to get verify data packet";
				debugString();
				return false;
			}
			//bufferIn[0] -> how many bytes were in the read
			bytesReadFromFile = fs.read(fileData, 0, fileLength < bufferIn[0] ? (int)fileLength : (int) bufferIn[0]);
			for(int i = 0; i < bytesReadFromFile; i++) {
				if(fileData[i] != bufferIn[i + 1]) {
					debugString = "Mismatch @ " + String.format("0x%X", i + address+0xC000) + " exp " + 
							String.format("0x%02X", fileData[i]) + 
							" act " + String.format("0x%02X", bufferIn[i + 1]);
					debugString();
					errorCount++;
					return false;
				}
			}
			// The address always advances by the device's count, and fileLength drops to 0 once it
			// is smaller than that count, which ends the loop.
			address += bufferIn[0];
			if(fileLength < bufferIn[0]) {
				fileLength -= fileLength;
			} else {
				fileLength -= bufferIn[0];
			}
		}
		debugString = "Verify finished with " + errorCount + " errors";
		debugString();
		// errorCount is still 0 whenever this point is reached, because a mismatch returns early,
		// so this returns true.
		return errorCount > 0 ? false : true;
	}

}
