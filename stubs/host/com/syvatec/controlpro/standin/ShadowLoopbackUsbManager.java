/*
 * Stand-in for Android's USB accessory link (Robolectric's UsbManager only opens a temp file):
 * openAccessory gives the app its end of a loopback socket whose other end the plugged-in
 * ControlProDevice serves. Registered in src/test/resources/robolectric.properties.
 */
package com.syvatec.controlpro.standin;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowLoopbackUsbManager extends ShadowUsbManager {

	@Implementation
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		ControlProDevice device = Host.device(accessory);
		if (device == null)
			throw new IllegalArgumentException("accessory not attached: " + accessory);
		if (!hasPermission(accessory))
			throw new SecurityException("no permission for " + accessory);
		try {
			Object app = device.connect();
			FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app);
			return new ParcelFileDescriptor(fd);
		} catch (Exception e) {
			throw new IllegalStateException("USB link to the ControlPro stand-in: " + e, e);
		}
	}
}
