/*
 * Opens each Help menu item and checks that the WebView loads the backend page for it, with
 * message and color parameters, and that the page answers 200. It then feeds links to the page's
 * WebViewClient: a telephone link must produce a dial intent, and a PDF link must be reloaded
 * through a viewer URL that embeds it.
 */
package com.syvatec.controlpro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.standin.Host;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class HelpTest extends ControlProTest {

	static WebView page() {
		return (WebView) screen().getView().findViewById(R.id.webview);
	}

	@Test
	public void helpItemsShowTheBackendPages() throws Exception {
		Host.launch();
		String[] pages = { "support", "videos", "techdocs" };
		for (int i = 0; i < pages.length; i++) {
			menu(2, i);
			String url = shadowOf(page()).getLastLoadedUrl();
			assertEquals(LoadActivity.CP5_url + "&message=" + pages[i] + "&color=blue", url);
			// Makes a real HTTP request to the loaded URL.
			assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		}
	}

	@Test
	public void supportCallLinkDialsAndManualsOpenInTheDocumentViewer() {
		Host.launch();
		menu(2, 0);
		// The client is called directly, as a tapped link would call it.
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "tel:18005550123");
		Host.settle();
		Intent dial = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550123", dial.getDataString());
		menu(2, 2);
		String pdf = "http://docs.example/controlpro/cp5-manual.pdf";
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), pdf);
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + pdf, shadowOf(page()).getLastLoadedUrl());
	}
}
