/*
 * Routes java.net cookie handling through the WebView's shared cookie manager. put copies every
 * Set-Cookie and Set-Cookie2 header value into the WebView manager under the full URI string,
 * matching header names without regard to case. get reads back the WebView's cookie string for a
 * URI and returns it as a single Cookie request header.
 */
package com.syvatec.controlpro.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps java.net cookies in the WebView's cookie manager, so downloads share the web pages' session */
public class WebkitCookieManagerProxy extends CookieManager {

	private android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
		super(null, cookiePolicy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		// Null input is ignored rather than throwing.
		if (uri == null || responseHeaders == null) {
			return;
		}
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					webkitCookieManager.setCookie(uri.toString(), cookie);
				}
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		String cookie = webkitCookieManager.getCookie(uri.toString());
		// With no stored cookie, an empty map is returned, so no Cookie header is added to the
		// request.
		if (cookie != null) {
			cookies.put("Cookie", Collections.singletonList(cookie));
		}
		return cookies;
	}
}
