package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class MappingTest extends ControlProTest {
	/* Sony Xplod (radio DIP 5) functions: None, Volume Up, Volume Down, Track Up, Track Down, Source, Mute, Band, Power */
	static final byte[] BAND_ON_VOLUME_UP_LP = table(7, 1, 2, 3, 4, 5, 6, 1, 0xFE, 7, 0, 0, 0, 0, 0, 0, 1, 0xFE);

	/** A remap table: for each of the 9 functions the button (by its default function) then the presses; the rest unused */
	static byte[] table(int... v) {
		byte[] t = new byte[32];
		for (int i = 0; i < 16; i++) {
			t[i] = (byte) (i < 9 ? v[i] : 0xFF);
			t[16 + i] = (byte) (i < 9 ? v[9 + i] : 0xFF);
		}
		return t;
	}

	/** A configured ControlPro: Chevrolet Silverado (car DIP 12) and a Sony Xplod (radio DIP 5), firmware up to date */
	static ControlProDevice device() {
		ControlProDevice d = new ControlProDevice();
		d.carDip = d.vehicleConfig = 12;
		d.radioDip = d.radioConfig = 5;
		d.firmware = new byte[] { 1, 1, 0 };
		return d;
	}

	static TextMappingActivity mapping() {
		return (TextMappingActivity) screen();
	}

	/** The SP/LP button or the button name (carBtnTxtId) of a row of the mapping table */
	static TextView row(int row, int id) {
		return (TextView) ((ViewGroup) mapping().getView().findViewById(R.id.layInScroll)).getChildAt(row).findViewById(id);
	}

	static void tap(int id) {
		mapping().getView().findViewById(id).performClick();
		Host.settle();
	}

	/** Taps a row's short or long press and picks a function in the list that opens */
	static void choose(int row, int id, String function) {
		row(row, id).performClick();
		Host.settle();
		shadowOf((ListView) Host.current().findViewById(R.id.radioOptView)).clickFirstItemContainingText(function);
		Host.settle();
	}

	@Test
	public void remapALongPressThenSaveAndSend() throws Exception {
		ControlProDevice d = device();
		Host.launch(d);
		assertEquals("Seek Up", row(2, R.id.carBtnTxtId).getText());
		assertEquals("Track Up", row(2, R.id.SPBtnId).getText());
		choose(0, R.id.LPBtnId, "Volume Down");
		assertEquals("Selected radio function is already mapped.", popupText());
		tapPopup(R.id.okBtn);
		assertTrue(Host.current() instanceof TextMappingOptionsActivity);
		shadowOf((ListView) Host.current().findViewById(R.id.radioOptView)).clickFirstItemContainingText("Band");
		Host.settle();
		assertEquals("Band", row(0, R.id.LPBtnId).getText());

		tap(R.id.saveId);
		File[] saved = new File(LoadActivity.CONFIG_PATH).listFiles();
		assertEquals(1, saved.length);
		byte[] file = Files.readAllBytes(saved[0].toPath());
		assertArrayEquals(new byte[] { 0x3c, (byte) 0xe9, 12, 5 }, Arrays.copyOf(file, 4));
		assertArrayEquals(BAND_ON_VOLUME_UP_LP, Arrays.copyOfRange(file, 4, file.length));

		tap(R.id.sendId);
		assertArrayEquals(BAND_ON_VOLUME_UP_LP, d.remapTable);
		assertEquals("Your configuration has been saved in Cp5.", popupText());
	}

	@Test
	public void opensWithTheDevicesTableAndNoneFreesAFunction() {
		ControlProDevice d = device();
		d.remapTable = BAND_ON_VOLUME_UP_LP.clone();
		Host.launch(d);
		assertEquals("Band", row(0, R.id.LPBtnId).getText());
		choose(0, R.id.SPBtnId, "None");
		tap(R.id.sendId);
		assertArrayEquals(table(7, 0xFE, 2, 3, 4, 5, 6, 1, 0xFE, 7, 0xFE, 0, 0, 0, 0, 0, 1, 0xFE), d.remapTable);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void functionListShowsOnATabletAlreadyInLandscape() {
		Activity options = Robolectric.buildActivity(TextMappingOptionsActivity.class).setup().get();
		assertNotNull(options.findViewById(R.id.radioOptView));
	}

	@Test
	public void aFailedRadioFunctionsRequestIsReported() {
		System.setProperty(Backend.DOWN, "radiofunctions");
		try {
			Host.launch(device());
		} finally {
			System.clearProperty(Backend.DOWN);
		}
		assertEquals("Failed to download your Mapping Table", popupText());
	}
}
