package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.fragment.DeviceSelectionFragment;
import com.syvatec.controlpro.fragment.ManualModeFragment;
import com.syvatec.controlpro.standin.Host;
import com.syvatec.controlpro.view.MenuViewTablet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MenuTest extends ControlProTest {

	/** Taps a menu button: Configure 0, Firmware 1, Help 2, Options 3 (MenuView gives them their index as id). */
	static void tap(View menu, int button) {
		menu.findViewById(button).performClick();
		Host.settle();
	}

	static ListView list(View menu) {
		return (ListView) ((ViewGroup) menu.findViewById(R.id.bgImgId)).getChildAt(0);
	}

	/** The list the menu shows, "(off)" after a greyed-out item. */
	static String items(View menu) {
		ListView list = list(menu);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_txt);
			shown.add(t.getText() + (t.getCurrentTextColor() == Color.GRAY ? " (off)" : ""));
		}
		return shown.toString();
	}

	static void tapItem(View menu, int position) {
		ListView list = list(menu);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.settle();
	}

	static void assertUnpluggedMenu(View menu) {
		tap(menu, 0);
		assertEquals("[Create New Configuration, Manual Mode, Load Configuration (off)]", items(menu));
		assertFalse(menu.findViewById(1).isEnabled());
		tap(menu, 2);
		assertEquals("[Submit Ticket, Product Videos, Product Manuals]", items(menu));
		tap(menu, 3);
		assertEquals("[About]", items(menu));
		tap(menu, 0);
		tapItem(menu, 2);
		assertEquals("Please connect with ControlPro.", popupText());
		tapPopup(R.id.okBtn);
	}

	@Test
	public void phoneMenuListsItsItemsAndAsksForTheControlProWhenUnplugged() {
		Main main = (Main) Host.launch();
		View menu = main.findViewById(R.id.menu);
		assertUnpluggedMenu(menu);
		ListView list = list(menu);
		View recycled = list.getAdapter().getView(0, null, list);
		TextView load = (TextView) list.getAdapter().getView(2, recycled, list).findViewById(R.id.item_txt);
		assertEquals(Color.GRAY, load.getCurrentTextColor());
		tapItem(menu, 1);
		assertTrue(screen() instanceof ManualModeFragment);
		tapItem(menu, 0);
		assertTrue(screen() instanceof DeviceSelectionFragment);
		main.onBackPressed();
		Host.settle();
		assertTrue(screen() instanceof ManualModeFragment);
	}

	@Test
	public void draggingThePhoneMenuShiftsItByTheFingersMove() {
		View menu = Host.launch().findViewById(R.id.menu);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		int left = p.leftMargin, right = p.rightMargin;
		View.OnTouchListener touch = shadowOf(menu).getOnTouchListener();
		touch.onTouch(menu, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		touch.onTouch(menu, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 10, 0));
		assertEquals(left + 50, p.leftMargin);
		assertEquals(right - 50, p.rightMargin);
	}

	@Test
	public void backOnMainAsksToExit() {
		Main main = (Main) Host.launch();
		main.onBackPressed();
		assertEquals("Do you want to exit from the app? ", popupText());
		tapPopup(R.id.noBtn);
		Host.settle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		tapPopup(R.id.yesBtn);
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsTheMenuBesideTheScreen() {
		Main main = (Main) Host.launch();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.menu) instanceof MenuViewTablet);
		assertUnpluggedMenu(main.findViewById(R.id.menu));
	}
}
