package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.ControlProDevice;
import com.syvatec.controlpro.standin.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LearningTest extends ControlProTest {
	View screen;

	void tap(int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	/** The radio functions listed, each with its background (_hover: to learn, _succes: learnt) and "grey" when skipped */
	String list() {
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.layInScroll);
		String[] shown = new String[list.getChildCount()];
		for (int i = 0; i < shown.length; i++) {
			Button b = (Button) list.getChildAt(i);
			int bg = b.getBackground() == null ? 0 : shadowOf(b.getBackground()).getCreatedFromResId();
			shown[i] = b.getText() + (bg == 0 ? "" : b.getResources().getResourceEntryName(bg).substring(12))
					+ (b.getCurrentTextColor() == Color.GRAY ? " grey" : "");
		}
		return Arrays.toString(shown);
	}

	@Test
	public void learnsRadioButtonsWithSkipAndStop() {
		ControlProDevice d = new ControlProDevice();
		d.carDip = d.vehicleConfig = 0;
		d.radioDip = 5;
		d.firmware = new byte[] { 1, 1, 0 };
		Main main = (Main) Host.launch(d);
		screen = main.getFragmentManager().findFragmentById(R.id.frag_series).getView();
		assertEquals("Available Radio Functions for Sony Xplod", ((TextView) screen.findViewById(R.id.brand)).getText());

		tap(R.id.startLearn);
		assertTrue(d.learning);
		assertEquals("[Volume Up_hover, Volume Down, Track Up, Track Down, Source, Mute, Band, Power]", list());
		d.pressButton(3);
		Host.settle();
		tap(R.id.skipbtn);
		d.pressButton(3);
		Host.settle();
		assertEquals("LEARN MODE : ERROR ", ShadowToast.getTextOfLatestToast());
		d.pressButton(4);
		Host.settle();
		assertEquals("[Volume Up_succes, Volume Down grey, Track Up_succes, Track Down_hover, Source, Mute, Band, Power]", list());

		tap(R.id.startLearn);
		assertFalse(d.learning);
		assertEquals("Learning Mode Ended.", popupText());
		assertArrayEquals(new byte[] { 3, -1, 4, -1 }, Arrays.copyOf(d.learnTable, 4));
	}
}
