/*
 * Exercises the Firmware menu against Backend and a ControlProDevice. It covers the update check
 * request, the download that saves the files plus a serialized map of file names to paths, the
 * Load Firmware flow that flashes the device, and the update files that flow refuses. All files
 * live under LoadActivity.FM_PATH. A .CP5update file is read as an object stream holding a
 * Map<String, String>, and writeUpdate builds one by hand the same way. Popups are read and tapped
 * through the helpers in ControlProTest.
 */
package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FirmwareTest extends ControlProTest {
	/**
	 * This is the exact request Backend records when the device reports firmware and bootloader
	 * 1.0.0.
	 */
	static final String CHECK = "POST /controlpro/webservices_prod/controlpro.php?client=android "
			+ "message=releases1&firmware=1.0.0&bootloader=1.0.0&product=swi-cp5";

	/** Plugged in with firmware 1.0.0: the launch offers the update, the user says NO, then Firmware -> Download */
	static void openDownload(ControlProDevice d) {
		Host.launch(d);
		tapPopup(R.id.noBtn);
		Host.settle();
		// Menu 1 item 0 is Download.
		menu(1, 0);
	}

	@Test
	public void downloadWritesTheFirmwareAndTheUpdateMapThenOffersToLoadIt() throws Exception {
		openDownload(new ControlProDevice());
		assertTrue(Backend.requests.contains(CHECK));
		assertEquals("Firmware update is available. Would you like to download it now?", popupText());
		tapPopup(R.id.yesBtn);
		Host.settle();
		assertEquals("Successfully downloaded firmware into your device", popupText());
		// The download makes one folder, and the map file is named after that folder.
		File[] dirs = new File(LoadActivity.FM_PATH).listFiles();
		assertEquals(1, dirs.length);
		File map = new File(dirs[0], dirs[0].getName() + ".CP5update");
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(map));
		@SuppressWarnings("unchecked")
		Map<String, String> files = (Map<String, String>) in.readObject();
		in.close();
		// Only the firmware is in the map, with no bootloader entry.
		assertNull(files.get("Bootloader.pufx"));
		String fw = new String(Files.readAllBytes(new File(files.get("Firmware.pufx")).toPath()), "US-ASCII");
		assertTrue(fw.startsWith(":VERSION 1.1.0 !\n"));
		tapPopup(R.id.okBtn);
		menu(1, 0);
		// Once an update is downloaded, a second Download offers to load it instead of fetching it
		// again.
		assertEquals("You have already downloaded the update from the server. Do you want to update it now?", popupText());
		tapPopup(R.id.yesBtn);
		Host.settle();
		assertTrue(screen() instanceof LoadFirmwareActivity);
	}

	@Test
	public void updateCheckSaysUpToDateOrNoNetwork() {
		ControlProDevice d = new ControlProDevice();
		// The device is already at 1.1.0, the version the download test receives, so launch shows
		// no offer and the check reports up to date.
		d.firmware = new byte[] { 1, 1, 0 };
		Host.launch(d);
		menu(1, 0);
		assertEquals("Your software is up to date.", popupText());
		tapPopup(R.id.okBtn);
		// With no active network the check stops at the network message.
		shadowOf((ConnectivityManager) Host.current().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(1, 0);
		assertEquals("No Network..! Please check your Internet Connections", popupText());
	}

	@Test
	public void newFirmwareBesideADownloadedBootloaderIsOfferedAndItsFailedDownloadSaysSo() {
		ControlProDevice d = new ControlProDevice();
		d.bootloader = new byte[] { 0, 9, 0, 1, 0 }; // bootloader and updater releases are offered too
		Host.launch(d);
		tapPopup(R.id.noBtn);
		Host.settle();
		// These preferences look as if a download folder and both bootloader files were already in
		// place.
		LoadActivity.prefs.edit().putString(LoadActivity.FW_DWLD_KEY, LoadActivity.FM_PATH)
				.putString(LoadFirmwareActivity.bootloaderFile, "3")
				.putString(LoadFirmwareActivity.bootloaderUpdtrFile, "4").commit();
		menu(1, 0);
		assertEquals("Firmware update is available. Would you like to download it now?", popupText());
		// Only the firmware download fails.
		yesWithTheFirmwareDownloadDown();
		assertEquals("Failed to downloaed the the firmware file !", popupText());
	}

	/** A .CP5update as the download writes it, with the firmware beside it (no bootloader files) */
	static void writeUpdate(String firmware) throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// The firmware is written straight into FM_PATH, next to a map file with a fixed name.
		File fw = new File(LoadActivity.FM_PATH, "Firmware.pufx");
		files.put("Firmware.pufx", fw.getPath());
		Files.write(fw.toPath(), firmware.getBytes("US-ASCII"));
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(LoadActivity.FM_PATH, "SWI-CP5.CP5update")));
		out.writeObject(files);
		out.close();
	}

	/** Firmware -> Load Firmware, tap the .CP5update in the list */
	static void chooseUpdate() {
		menu(1, 1);
		ListView list = (ListView) screen().getView().findViewById(R.id.fmList);
		int i = 0;
		// Walks the list until an entry ends in .CP5update. With no such entry, the loop runs past
		// the adapter's end and the test errors.
		while (!list.getAdapter().getItem(i).toString().endsWith(".CP5update"))
			i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Host.settle();
	}

	@Test
	public void loadFlashesUpdaterBootloaderAndFirmwareThenRunsTheNewFirmware() throws Exception {
		ControlProDevice d = new ControlProDevice();
		Host.launch(d);
		tapPopup(R.id.noBtn);
		Host.settle();
		// A version line, one data record and an end record, each closed by " !".
		writeUpdate(":VERSION 1.1.0 !\n:0400000001020304F2 !\n:00000001FF !");
		chooseUpdate();
		assertEquals("Do you want update ControlPro with selected firmware ?", popupText());
		tapPopup(R.id.yesBtn);
		Host.settle();
		// The device now reports the version from the VERSION line and is back in application
		// mode.
		assertArrayEquals(new byte[] { 1, 1, 0 }, d.firmware);
		assertEquals(ControlProDevice.Mode.APPLICATION, d.mode);
		// The default bootloader is copied next to the firmware.
		assertTrue(new File(LoadActivity.FM_PATH, "FS_Bootloader_V6.pufx").exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "Loading Firmware" progress
	}

	@Test
	public void badUpdateFileOrRecordIsNotLoaded() throws Exception {
		ControlProDevice d = new ControlProDevice();
		Host.launch(d);
		tapPopup(R.id.noBtn);
		Host.settle();
		// Plain text rather than an object stream.
		Files.write(new File(LoadActivity.FM_PATH, "SWI-CP5.CP5update").toPath(), "Firmware.pufx".getBytes());
		chooseUpdate();
		assertEquals("There are no suitable firmware files avilable in the selected folder", popupText());
		tapPopup(R.id.okBtn);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(LoadActivity.FM_PATH, "SWI-CP5.CP5update")));
		out.writeObject(new ArrayList<String>()); // an object, but not the download's map
		out.close();
		chooseUpdate();
		assertEquals("There are no suitable firmware files avilable in the selected folder", popupText());
		tapPopup(R.id.okBtn);
		File blocked = new File(LoadActivity.FM_PATH, "FS_Bootloader_V6.pufx");
		blocked.mkdir(); // the default bootloader cannot be copied beside the firmware
		writeUpdate(":VERSION 1.1.0 !\n:00000001FF !");
		chooseUpdate();
		assertEquals("There are no suitable firmware files avilable in the selected folder", popupText());
		tapPopup(R.id.okBtn);
		blocked.delete();
		writeUpdate(":VERSION 1.1.0 !\n:00000001FF"); // last record without its " !" delimiter
		chooseUpdate();
		tapPopup(R.id.yesBtn);
		Host.settle();
		// The unterminated last record stops the load. The device stays in bootloader mode with
		// its old 1.0.0 firmware, and the progress popup is left showing.
		assertEquals(ControlProDevice.Mode.BOOTLOADER, d.mode);
		assertArrayEquals(new byte[] { 1, 0, 0 }, d.firmware);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
