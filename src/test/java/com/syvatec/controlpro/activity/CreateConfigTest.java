/*
 * Drives the vehicle configuration screen through Host the way a user would, choosing spinner
 * entries by their visible text. The tests check the screen each path leads to, the DIP switches
 * drawn, the installation page URL, what is shared by mail, and the values a ControlProDevice
 * receives. Every helper looks views up in the current fragment's view, and tap and select settle
 * Host afterwards so the next assertion sees the resulting screen. The expected DIP sets, config
 * numbers and URLs are the answers Backend gives for the chosen vehicles and radios.
 */
package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.SuccessFragment;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CreateConfigTest extends ControlProTest {
	/**
	 * Switch 1 comes first, matching the character order dips produces.
	 */
	static final int[] CAR_DIPS = { R.id.cardip1, R.id.cardip2, R.id.cardip3, R.id.cardip4, R.id.cardip5,
			R.id.cardip6, R.id.cardip7, R.id.cardip8 };
	static final int[] RADIO_DIPS = { R.id.radiodip1, R.id.radiodip2, R.id.radiodip3, R.id.radiodip4 };
	/**
	 * This is the same order as the cascade in CreateConfigActivity. choose relies on it, since a
	 * list has entries only once the list before it has been chosen.
	 */
	static final int[] VEHICLE = { R.id.SelectCar, R.id.SelectModel, R.id.SelectYear, R.id.optionDrop, R.id.SelecRadioBrand };

	static View view(int id) {
		return screen().getView().findViewById(id);
	}

	static void tap(int id) {
		view(id).performClick();
		Host.settle();
	}

	static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	static String page(int webView) {
		return shadowOf((WebView) view(webView)).getLastLoadedUrl();
	}

	/**
	 * The search compares every position by equals, prompt included. A missing value, for instance
	 * because an earlier level was skipped, fails the test with the value's name.
	 */
	static void select(int spinner, String item) {
		Spinner s = (Spinner) view(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				Host.settle();
				return;
			}
		fail(item + " is not offered");
	}

	/** Make, model, year, option, radio in turn: each choice fills the next list */
	static void choose(String... vehicleAndRadio) {
		// Fewer arguments just stop the chain early, and with none nothing is selected.
		for (int i = 0; i < vehicleAndRadio.length; i++)
			select(VEHICLE[i], vehicleAndRadio[i]);
	}

	/** CP5, then a method (dips_mode_btn or android_mode_btn), the vehicle and radio, and Next */
	static void cp5(int method, String... vehicleAndRadio) {
		tap(R.id.cp5_btn);
		tap(method);
		choose(vehicleAndRadio);
		tap(R.id.nextBtn);
	}

	/** The DIP switches shown, switch 1 first: d down, u up */
	static String dips(int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(shadowOf(view(id).getBackground()).getCreatedFromResId() == R.drawable.dip_button_down ? 'd' : 'u');
		return sb.toString();
	}

	@Test
	public void dipMethodShowsTheBackendsSwitchesThenTheInstallationPage() {
		Host.launch();
		cp5(R.id.dips_mode_btn, "Chevrolet", "Silverado", "2013", "With Nav", "Sony Xplod");
		assertEquals("2013 Chevrolet Silverado", text(R.id.selectedCar));
		// 14 is binary 1110. With switch 1 as the lowest bit, switches 2 to 4 are down, giving
		// uddduuuu. Likewise 5 is 0101, giving dudu.
		assertEquals("uddduuuu", dips(CAR_DIPS)); // car DIP set 14
		assertEquals("dudu", dips(RADIO_DIPS)); // radio DIP set 5
		tap(R.id.shareBtnId);
		ShadowDialog.getLatestDialog().findViewById(R.id.emailbtn).performClick();
		Host.settle();
		// The first intent leaving the app carries the mail itself in its EXTRA_INTENT.
		Intent mail = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attached file must exist and be non-empty.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		tap(R.id.nextbtn);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to customize button mapping?", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle();
		// Declining customization opens the installation page, with the query values appearing
		// unescaped, spaces included.
		assertEquals(LoadActivity.CP5_baseUrl + "installation&make=Chevrolet&model=Silverado&year=2013"
				+ "&radio=Sony Xplod&option=With Nav&product=swi-cp5", page(R.id.webview));
	}

	@Test
	public void yesToCustomizingHandsTheDipSetsToTheMappingScreen() {
		Host.launch();
		cp5(R.id.dips_mode_btn, "Chevrolet", "Silverado", "2013", "With Nav", "Sony Xplod");
		tap(R.id.nextbtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The arguments carry the decimal DIP sets as the server sent them, not their switch
		// strings.
		assertEquals("14", screen().getArguments().getString("carDipSet"));
		assertEquals("5", screen().getArguments().getString("radioDipSet"));
	}

	@Test
	public void cp2ProductShowsItsSwitchesThenTheInstallationPage() {
		Host.launch();
		tap(R.id.cp2_btn);
		select(R.id.SelectProduct, "GM Radio Replacement Kit");
		select(R.id.SelecRadioBrand, "Alpine");
		tap(R.id.nextBtn);
		assertEquals("Product :", text(R.id.vehicleTextid));
		assertEquals("GM Radio Replacement Kit", text(R.id.selectedCar));
		// 12 is binary 1100, so switches 3 and 4 are down.
		assertEquals("uudduuuu", dips(CAR_DIPS)); // the product's car DIP set 12
		assertEquals("duuu", dips(RADIO_DIPS));
		tap(R.id.nextbtn);
		// The product path sends language and product in place of make, model, year and option.
		assertEquals(LoadActivity.CP5_baseUrl + "installation&language=en&radio=Alpine&product=GM Radio Replacement Kit",
				page(R.id.webview));
		tap(R.id.backBtnId_ii);
		assertTrue(screen() instanceof DipSwitchSettingActivity);
	}

	@Test
	public void nextWithoutVehicleAndRadioStaysWithAMessage() {
		Host.launch();
		cp5(R.id.dips_mode_btn);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please select your vehicle and radio.", shadowOf(message).getMessage());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		choose("Chevrolet", "Silverado", "2013", "With Nav");
		tap(R.id.nextBtn);
		// A vehicle option alone is not enough while the radio list still shows its prompt.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(screen() instanceof CreateConfigActivity);
	}

	static void back(int times) {
		for (int i = 0; i < times; i++) {
			Host.current().onBackPressed();
			Host.settle();
		}
	}

	/**
	 * Covers, in order, the DIP method, the app method and a CP2 product, then a plug-in that
	 * overrides the last choice. Each back(3) returns to a screen where cp5_btn or cp2_btn can be
	 * tapped again.
	 */
	@Test
	public void eachChoiceOfMethodOrDeviceLastsUntilTheNextAndAPluggedInControlProIsConfiguredFromTheApp() {
		Host.launch();
		cp5(R.id.dips_mode_btn, "Chevrolet", "Silverado", "2012", "Without Nav", "Kenwood");
		assertTrue(screen() instanceof DipSwitchSettingActivity);
		back(3);
		cp5(R.id.android_mode_btn, "Toyota", "Camry", "2015", "Base", "Sony Xplod");
		assertTrue(screen() instanceof InstallationInsructionActivity);
		back(3);
		tap(R.id.cp2_btn);
		select(R.id.SelectProduct, "GM Radio Replacement Kit");
		select(R.id.SelecRadioBrand, "Kenwood");
		tap(R.id.nextBtn);
		assertTrue(screen() instanceof DipSwitchSettingActivity);
		ControlProDevice device = PlugInTest.upToDate(255, 255);
		Host.plugIn(device);
		// Plugging in brings this screen back. With the accessory connected, Next writes to it
		// rather than showing switches, even though CP2 was chosen last.
		assertTrue(screen() instanceof CreateConfigActivity);
		choose("Toyota", "Camry", "2015", "Base", "Pioneer");
		tap(R.id.nextBtn);
		assertTrue(screen() instanceof SuccessFragment);
		assertEquals(37, device.vehicleConfig);
		assertEquals(2, device.radioConfig);
	}

	@Test
	public void connectedControlProGetsTheCarAndRadioWritten() {
		ControlProDevice device = new ControlProDevice();
		Host.launch(device);
		// A device at its default firmware gets an update offer at launch, which is declined here.
		tapPopup(R.id.noBtn); // no firmware update now
		Host.settle();
		choose("Toyota", "Camry", "2015", "Base", "Alpine");
		tap(R.id.nextBtn);
		assertTrue(screen() instanceof SuccessFragment);
		assertEquals(37, device.vehicleConfig);
		assertEquals(1, device.radioConfig);
		// The 24-byte summary is within the 32-byte limit, so it is written whole.
		assertEquals("2015/Toyota/Camry/Alpine", new String(device.userMemory, 0, 24, StandardCharsets.US_ASCII));
	}

	@Test
	public void controlProRefusingTheWriteGivesTheFailureMessage() {
		ControlProDevice device = new ControlProDevice();
		Host.launch(device);
		tapPopup(R.id.noBtn);
		Host.settle();
		choose("Toyota", "Camry", "2015", "Base", "Alpine");
		synchronized (device) {
			// The mode is changed while holding the device's lock and only after the lists are
			// filled, so the choosing still works and only the write fails.
			device.mode = ControlProDevice.Mode.BOOTLOADER; // answers no application command any more
		}
		tap(R.id.nextBtn);
		assertEquals("Failed to write the configuration to the ControlPro.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(screen() instanceof CreateConfigActivity);
		// vehicleConfig is still 255, so no vehicle config was written.
		assertEquals(255, device.vehicleConfig);
	}
}
