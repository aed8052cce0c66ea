package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.DeviceSelectionFragment;
import com.syvatec.controlpro.fragment.ManualModeFragment;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class PlugInTest extends ControlProTest {

	/** A ControlPro on the backend's newest firmware (1.1.0): no update is offered, Main opens at once. */
	static ControlProDevice upToDate(int carDip, int vehicleConfig) {
		ControlProDevice d = new ControlProDevice();
		d.firmware = new byte[] { 1, 1, 0 };
		d.carDip = carDip;
		d.vehicleConfig = vehicleConfig;
		return d;
	}

	@Test
	public void pluggedInItOffersTheUpdateOpensOnCreateConfigAndUnplugTurnsUsbOff() {
		Backend.requests.clear();
		Host.launch(new ControlProDevice());
		assertTrue(Backend.requests.contains("POST /controlpro/webservices_prod/controlpro.php?client=android"
				+ " message=releases&firmware=1.0.0&hardware=1.0&bootloader=1.0.0"));
		assertEquals("Firmware update is available. Would you like to download it now?", popupText());
		tapPopup(R.id.noBtn);
		Host.settle();
		assertTrue(screen() instanceof CreateConfigActivity);
		View menu = Host.current().findViewById(R.id.menu);
		MenuTest.tap(menu, 1);
		assertUsb(true, menu, "[Download Firmware, Load Firmware]");
		Host.unplug();
		assertUsb(false, menu, "[Download Firmware (off), Load Firmware (off)]");
		MenuTest.tapItem(menu, 0);
		assertEquals("Please connect with ControlPro.", popupText());
	}

	static void assertUsb(boolean on, View menu, String firmwareItems) {
		assertEquals(on ? View.VISIBLE : View.INVISIBLE, Main.deviceLabel.getVisibility());
		assertEquals(on ? R.drawable.connect_icon : R.drawable.notconnected_icon,
				shadowOf(Main.usbBtn.getBackground()).getCreatedFromResId());
		assertEquals(on, menu.findViewById(1).isEnabled());
		assertEquals(firmwareItems, MenuTest.items(menu));
	}

	@Test
	public void mainOpensOnTheScreenTheDipSwitchesAndVehicleConfigCallFor() {
		ControlProDevice d = upToDate(255, 0);
		Object[][] cases = { { 255, 0, LearningRadioActivity.class }, { 0, 255, ManualModeFragment.class },
				{ 12, 12, TextMappingActivity.class }, { 255, 12, TextMappingActivity.class } };
		for (int i = 0; i < cases.length; i++) {
			d.carDip = (Integer) cases[i][0];
			d.vehicleConfig = (Integer) cases[i][1];
			// first plugged in, then (switches changed, app closed) opened again from its icon
			Activity main = i == 0 ? Host.launch(d) : Host.launch();
			assertTrue(main instanceof Main); // no update offered: Main at once
			assertEquals(cases[i][2], screen().getClass());
			main.onBackPressed();
			tapPopup(R.id.yesBtn);
			Host.settle();
			Host.current().onBackPressed(); // the splash screen under Main
			Host.settle();
			assertNull(Host.current());
		}
	}

	@Test
	public void pluggedInWhileMainRunsMainTurnsToTheScreenTheSwitchesCallFor() {
		Host.launch();
		assertTrue(screen() instanceof DeviceSelectionFragment);
		Host.plugIn(upToDate(0, 255));
		assertTrue(screen() instanceof ManualModeFragment);
		assertEquals(View.VISIBLE, Main.deviceLabel.getVisibility());
		// Main's binding is its own, not the finished StartServiceActivity's: it keeps the service once stopped
		Host.current().stopService(new Intent(Host.current(), UsbConnectionService.class));
		Host.settle();
		assertNotNull(Host.service(UsbConnectionService.class));
	}

	@Test
	public void updateCheckFailureSaysSoThenOpensMain() {
		System.setProperty(Backend.DOWN, "true");
		try {
			Host.launch(new ControlProDevice());
		} finally {
			System.clearProperty(Backend.DOWN);
		}
		assertEquals("Failed to check update from the server.", popupText());
		tapPopup(R.id.okBtn);
		Host.settle();
		assertTrue(Host.current() instanceof Main);
	}

	@Test
	public void yesToTheUpdateDownloadsTheReleaseAndWritesTheUpdateMap() throws Exception {
		Host.launch(new ControlProDevice());
		tapPopup(R.id.yesBtn);
		Host.settle();
		assertEquals("Successfully downloaded firmware into your device", popupText());
		File[] dirs = new File(LoadActivity.FM_PATH).listFiles();
		assertEquals(1, dirs.length);
		assertTrue(dirs[0].getName().startsWith("SWI-CP5_"));
		File fw = new File(dirs[0], "Firmware.pufx");
		assertTrue(new String(Files.readAllBytes(fw.toPath()), "US-ASCII").startsWith(":VERSION 1.1.0 !\n"));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dirs[0], dirs[0].getName() + ".CP5update")));
		Map<?, ?> update = (Map<?, ?>) in.readObject();
		in.close();
		assertEquals(fw.getAbsolutePath(), update.get("Firmware.pufx"));
		assertNull(update.get("Bootloader.pufx"));
		tapPopup(R.id.okBtn);
		Host.settle();
		assertTrue(Host.current() instanceof Main);
	}

	@Test
	public void yesToTheUpdateWhoseFirmwareFailsSaysSo() {
		ControlProDevice d = new ControlProDevice();
		d.bootloader = new byte[] { 0, 9, 0, 1, 0 }; // the bootloader downloads after the firmware
		Host.launch(d);
		yesWithTheFirmwareDownloadDown();
		assertEquals("Failed to downloaed the the firmware file !", popupText());
	}

	@Test
	public void aboutShowsTheAppAndControlProVersions() {
		ControlProDevice d = upToDate(255, 255);
		d.bootloader = new byte[] { 1, 0, 3, 2, 0 };
		View menu = Host.launch(d).findViewById(R.id.menu);
		MenuTest.tap(menu, 3);
		MenuTest.tapItem(menu, 0);
		View about = screen().getView();
		String[] shown = { ": 1.0", ": CP5", ": 1.1.0", ": 1.0.3", ": 2.0" };
		int[] ids = { R.id.appVer, R.id.fwName, R.id.fmVer, R.id.bootVer, R.id.hwVer };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], ((TextView) about.findViewById(ids[i])).getText().toString().trim());
	}
}
