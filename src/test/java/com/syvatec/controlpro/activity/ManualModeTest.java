package com.syvatec.controlpro.activity;

import static com.syvatec.controlpro.activity.CreateConfigTest.RADIO_DIPS;
import static com.syvatec.controlpro.activity.CreateConfigTest.dips;
import static com.syvatec.controlpro.activity.CreateConfigTest.page;
import static com.syvatec.controlpro.activity.CreateConfigTest.tap;
import static com.syvatec.controlpro.activity.CreateConfigTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.ManualModeFragment;
import com.syvatec.controlpro.fragment.RadioDipSwitchFragment;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ManualModeTest extends ControlProTest {
	static final String ASSETS = "file:///android_asset/";

	@Test
	public void manualModeLeadsFromTheInstructionsToTheTappedRadiosButtonList() throws Exception {
		Host.launch();
		ControlProDevice device = new ControlProDevice();
		device.carDip = 0;
		byte[] earlier = "2015/Toyota/Camry/Alpine".getBytes("US-ASCII"); // an earlier configuration
		System.arraycopy(earlier, 0, device.userMemory, 0, earlier.length);
		Host.plugIn(device);
		assertEquals(ASSETS + "manual_instructions.html", page(R.id.webView));
		tap(R.id.nextBtn);
		assertEquals(ASSETS + "manual_instructions_part2.html", page(R.id.webView));
		tap(R.id.nextBtn);

		ListView radios = (ListView) view(R.id.radioListView);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < radios.getCount(); i++)
			names.add(radios.getItemAtPosition(i));
		assertEquals(Arrays.asList("Alpine", "Kenwood", "Pioneer", "Sony Xplod"), names);
		radios.performItemClick(radios.getChildAt(3), 3, 3);
		Host.settle();
		assertEquals("dudu", dips(RADIO_DIPS)); // radio DIP set 5
		assertEquals(R.drawable.dip_button_up, shadowOf(view(R.id.cardip8).getBackground()).getCreatedFromResId()); // car DIP set 0
		tap(R.id.nextbtn);
		assertEquals("http://services.vendor.example/controlpro/webservices_prod/installationdefault.php"
				+ "?product=swi-cp5&radio=Sony Xplod", page(R.id.webView));
		tap(R.id.nextBtn);
		assertEquals(ASSETS + "button_list.html#" + URLEncoder.encode("{\"radio functions\":[\"Volume Up\","
				+ "\"Volume Down\",\"Track Up\",\"Track Down\",\"Source\",\"Mute\",\"Band\",\"Power\"],"
				+ "\"radio\":\"Sony Xplod\"}", "UTF-8"), page(R.id.webView));
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void backendDownSaysWhichDownloadFailed() {
		Host.launch();
		ControlProDevice device = new ControlProDevice();
		device.carDip = 0;
		Host.plugIn(device);
		tap(R.id.nextBtn);
		tap(R.id.nextBtn);
		ListView radios = (ListView) view(R.id.radioListView);
		try {
			System.setProperty(Backend.DOWN, "true");
			radios.performItemClick(radios.getChildAt(3), 3, 3);
			Host.settle();
			assertEquals("Failed to get the DIP switch settings from the server.", message());
			assertTrue(screen() instanceof RadioDipSwitchFragment);
			System.clearProperty(Backend.DOWN);
			radios.performItemClick(radios.getChildAt(3), 3, 3);
			Host.settle();
			tap(R.id.nextbtn);
			System.setProperty(Backend.DOWN, "true");
			tap(R.id.nextBtn);
			assertEquals("Failed to download your radio buttons", message());
		} finally {
			System.clearProperty(Backend.DOWN);
		}
	}

	@Test
	public void menuManualModeOpensThePartOneInstructions() {
		Host.launch();
		ListView configure = (ListView) ((ViewGroup) Host.current().findViewById(R.id.bgImgId)).getChildAt(0);
		configure.performItemClick(configure.getChildAt(1), 1, 1); // Manual Mode
		Host.settle();
		assertTrue(screen() instanceof ManualModeFragment);
		tap(R.id.nextBtn);
		tap(R.id.backBtn);
		assertEquals(ASSETS + "manual_instructions.html", page(R.id.webView));
	}
}
