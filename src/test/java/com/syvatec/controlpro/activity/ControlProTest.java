package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.Host;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each test is a new start of the app: the app's statics live as long as its process. */
@RunWith(RobolectricTestRunner.class)
public abstract class ControlProTest {

	/**
	 * Robolectric reuses the JVM, so every static the app sets must be reset here, or one test's
	 * state leaks into the next.
	 */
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

	/** The user opens a menu (0 Configure, 1 Firmware, 2 Help, 3 Options) and taps one of its items */
	static void menu(int button, int item) {
		// The menu tabs carry the ids 0 to 3, which is why the index is passed as a view id.
		View menu = Host.current().findViewById(R.id.menu);
		View tab = menu.findViewById(button);
		// A disabled tab fails the test here instead of silently opening nothing.
		assertTrue(tab.isEnabled());
		tab.performClick();
		// The item list is the first child of bgImgId.
		ListView list = (ListView) ((ViewGroup) menu.findViewById(R.id.bgImgId)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		Host.settle();
	}

	static Fragment screen() {
		return Host.current().getFragmentManager().findFragmentById(R.id.frag_series);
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

	/** Taps Yes on the update popup while the backend fails the firmware download (the bootloader's still succeeds) */
	static void yesWithTheFirmwareDownloadDown() {
		// This property makes the test backend fail only the named download. It is cleared in
		// finally so later tests see a working backend.
		System.setProperty(Backend.DOWN, "firmwareapplication");
		try {
			tapPopup(R.id.yesBtn);
			Host.settle();
		} finally {
			System.clearProperty(Backend.DOWN);
		}
	}
}
