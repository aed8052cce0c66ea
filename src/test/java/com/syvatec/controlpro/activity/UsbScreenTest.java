package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class UsbScreenTest extends ControlProTest {

	@Test
	public void updateFlashesTheAssetToTheBoardThenRunsIt() throws Exception {
		ControlProDevice board = new ControlProDevice();
		board.mode = ControlProDevice.Mode.TEST_BOARD;
		Activity usb = Host.launch(board);
		assertTrue(usb instanceof Usb);
		TextView log = (TextView) usb.findViewById(R.id.textView1);
		assertTrue(log.getText().toString().contains("Opened USB successfully\n"));
		usb.findViewById(R.id.updateBtn).performClick();
		Host.settle();
		assertTrue(log.getText().toString(), log.getText().toString().contains("\nUpdated application\n"));
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		InputStream in = usb.getAssets().open("blinkLedRed.bin");
		for (int b; (b = in.read()) >= 0;)
			asset.write(b);
		assertArrayEquals(asset.toByteArray(), board.boardFlash.toByteArray());
		((ViewGroup) log.getParent()).getChildAt(1).performClick(); // Run
		assertEquals("", log.getText().toString()); // the reply is awaited off the UI thread
		Host.settle();
		assertEquals("Jumped to application\n", log.getText().toString());
		usb.finish();
		Host.settle();
		assertFalse(((Usb) usb).mFileDescriptor.getFileDescriptor().valid()); // the accessory is let go
	}
}
