package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.http.ControlProRESTClient;
import com.syvatec.controlpro.standin.Backend;
import com.syvatec.controlpro.standin.Host;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class LaunchTest extends ControlProTest {

	@Test
	public void launchLoadsTheBackendDataAndOpensMainWithTheMenu() {
		assertTrue(Host.launch() instanceof Main);
		assertTrue(LoadActivity.isLive);
		assertTrue(LoadActivity.Makes.contains("Land Rover"));
		assertTrue(LoadActivity.radioNames.contains("Sony Xplod"));
		assertEquals("None", LoadActivity.replacementPartNames.get(0));
		assertEquals(LoadActivity.replacementPartNames.size() - 1, LoadActivity.configIds.size());
		View menu = Host.current().findViewById(R.id.menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void sevenInchTabletAlreadyInLandscapeLoadsAndOpensMainWithTheMenu() {
		assertTrue(Host.launch() instanceof Main);
		assertEquals(View.VISIBLE, Host.current().findViewById(R.id.menu).getVisibility());
	}

	@Test(expected = IOException.class)
	public void replacementPartsErrorStatusIsAnIOException() throws IOException {
		Backend.start();
		System.setProperty(Backend.DOWN, "true");
		try {
			new ControlProRESTClient().getReplacementParts();
		} finally {
			System.clearProperty(Backend.DOWN);
		}
	}

	@Test
	public void offlineLaunchSaysNoNetworkThenOpensMain() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.launch();
		assertEquals("No network..! Please check your Internet Connections", popupText());
		tapPopup(R.id.okBtn);
		Host.settle();
		assertTrue(Host.current() instanceof Main);
		assertFalse(LoadActivity.isLive);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void networkChangeTurnsHelpOffAndOn() {
		Main main = (Main) Host.launch();
		View help = main.findViewById(R.id.menu).findViewById(2);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertFalse(LoadActivity.isLive);
		assertFalse(help.isEnabled());
		shadowOf(cm).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertTrue(LoadActivity.isLive);
		assertTrue(help.isEnabled());
	}
}
