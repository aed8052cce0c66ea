package com.syvatec.controlpro.activity;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each test is a new start of the app: the app's statics live as long as its process. */
@RunWith(RobolectricTestRunner.class)
public abstract class ControlProTest {

	@Before
	public void newProcess() {
		UsbConnectionService.accessoryConnected = false;
		UsbConnectionService.accessoryDetached = false;
		Main.isAppRunning = false;
		Main.mBound = false;
		Main.mService = null;
		LoadActivity.isLoadScreenRunning = false;
		LoadActivity.mBound = false;
		LoadActivity.mService = null;
		LoadActivity.isLive = false;
		LoadActivity.selectedBtn = 0;
		LoadActivity.isTablet = false;
		MenuView.updatePhoneUI = null;
		MenuViewTablet.updateTabletUI = null;
		TextMappingActivity.TMupdateSendBtn = null;
		LoadActivity.cp5carDipbyte = new byte[2];
		LoadActivity.umsVConfig = new byte[1];
		LoadFirmwareActivity.isJump2BootPressed = false;
	}

	/** The text of the app's own popup (alert_dialog) on top */
	static String popupText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titlelId)).getText().toString();
	}

	/** Taps a button (yesBtn, noBtn, okBtn) of the popup on top */
	static void tapPopup(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Button) dialog.findViewById(id)).performClick();
	}
}
