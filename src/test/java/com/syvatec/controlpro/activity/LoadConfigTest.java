package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoadConfigTest extends ControlProTest {
	/* Silverado With Nav (car DIP 14) has Voice and Preset Up, which a Sony Xplod lacks: Mute is left free */
	static final byte[] WITH_NAV = MappingTest.table(7, 1, 2, 3, 4, 5, 0xFE, 1, 0xFE, 7, 0, 0, 0, 0, 0, 0xFE, 1, 0xFE);

	static void write(String name, int header, byte[] table) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(LoadActivity.CONFIG_PATH, name));
		out.write(new byte[] { (byte) header, (byte) 0xe9, 14, 5 });
		out.write(table);
		out.close();
	}

	@Test
	public void loadsASavedConfigurationAndSendsIt() throws Exception {
		ControlProDevice d = MappingTest.device();
		Host.launch(d);
		write("Silverado.cp5", 0x3c, WITH_NAV);
		write("broken.cp5", 0x00, WITH_NAV);
		menu(0, 2); // Configure -> Load Configuration

		ListView files = (ListView) screen().getView().findViewById(R.id.configList);
		assertEquals(2, files.getAdapter().getCount());
		shadowOf(files).clickFirstItemContainingText("broken.cp5");
		Host.settle();
		assertEquals("This is not a valid ControlPro configuration file.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(screen() instanceof LoadConfigActivity);

		shadowOf(files).clickFirstItemContainingText("Silverado.cp5");
		Host.settle();
		assertEquals("Band", MappingTest.row(0, R.id.LPBtnId).getText());
		assertEquals("Voice", MappingTest.row(5, R.id.carBtnTxtId).getText());
		MappingTest.tap(R.id.sendId);
		assertArrayEquals(WITH_NAV, d.remapTable);
		assertEquals(14, d.vehicleConfig);
	}
}
