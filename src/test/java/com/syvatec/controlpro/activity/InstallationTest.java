/*
 * Follows the app method with nothing plugged in to the installation instructions. It checks the
 * page URL, the Back and Share buttons, and that Next needs a connected device. Without one, Next
 * shows a connect popup, and plugging in does not leave the screen. After the popup closes, Next
 * moves on to TextMappingActivity. A second Next still without a device goes to
 * DipSwitchSettingActivity instead.
 */
package com.syvatec.controlpro.activity;

import static com.syvatec.controlpro.activity.CreateConfigTest.cp5;
import static com.syvatec.controlpro.activity.CreateConfigTest.page;
import static com.syvatec.controlpro.activity.CreateConfigTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InstallationTest extends ControlProTest {

	@Test
	public void installationPageSharesTheBackendsPageAndWantsTheControlProForNext() throws Exception {
		Host.launch();
		// app method, nothing plugged in: straight to the instructions
		cp5(R.id.android_mode_btn, "Toyota", "Camry", "2015", "Nav & JBL", "Pioneer");
		// The option's ampersand is not sent raw, since a raw '&' would start a new query
		// parameter.
		assertEquals(LoadActivity.CP5_baseUrl + "installation&make=Toyota&model=Camry&year=2015&radio=Pioneer"
				+ "&option=Nav 0x3CE9 JBL&product=swi-cp5", page(R.id.webview));
		tap(R.id.backBtnId_ii);
		assertTrue(screen() instanceof TextMappingActivity);
		Host.current().onBackPressed();
		Host.settle();

		tap(R.id.shareBtnId_ii);
		Intent mail = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ControlPro Installation Instructions Diagram", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String saved = new String(Files.readAllBytes(Paths.get(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))
				.getPath())), StandardCharsets.UTF_8);
		// The saved page HTML-escapes the ampersand in the vehicle summary.
		assertTrue(saved, saved.contains("Vehicle: 2015 Toyota Camry (Nav &amp; JBL)<br>Radio: Pioneer"));

		tap(R.id.nextBtnId_ii);
		assertTrue(popupText().startsWith("ControPRO is not connected."));
		Dialog connect = ShadowDialog.getLatestDialog();
		// Plugging in while the popup shows keeps the instructions screen.
		Host.plugIn(new ControlProDevice());
		assertTrue(screen() instanceof InstallationInsructionActivity);
		// Back closes the popup, and the following Next finds the device connected.
		connect.onBackPressed();
		assertFalse(connect.isShowing());
		tap(R.id.nextBtnId_ii);
		assertTrue(screen() instanceof TextMappingActivity);
	}

	@Test
	public void nextAgainWithoutTheControlProOpensTheDipSwitchScreen() {
		Host.launch();
		cp5(R.id.android_mode_btn, "Toyota", "Camry", "2015", "Base", "Pioneer");
		tap(R.id.nextBtnId_ii);
		// The popup is closed unanswered, and a further Next with still no device leads to the DIP
		// switch screen.
		ShadowDialog.getLatestDialog().onBackPressed();
		tap(R.id.nextBtnId_ii);
		assertTrue(screen() instanceof DipSwitchSettingActivity);
	}
}
