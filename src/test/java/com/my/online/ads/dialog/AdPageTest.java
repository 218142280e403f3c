/*
 * Tests the ad page's WebView: which links load in place and which leave as intents, the script
 * bridge's market call, the setup below API 17, the landscape rewrite of the page, and failed or
 * empty downloads. It relies on the base's local server, counters and show helper.
 */
package com.my.online.ads.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.my.online.ads.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class AdPageTest extends AdsTestBase {

	@Test
	public void linksOnThePageOriginStayInTheWebViewOthersOpenAnIntent() throws Exception {
		WebView webView = (WebView) show(AdDialogFragment.DIALOG_WELCOME, 0).findViewById(R.id.online_add_webview);
		ShadowWebView shadow = shadowOf(webView);

		// Same scheme, host and port as the folder: the client handles the URL by loading it in
		// the WebView itself and starts no activity.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, folder + "more.html"));
		assertEquals(folder + "more.html", shadow.getLastLoadedUrl());
		assertNull(shadowOf(host).getNextStartedActivity());

		// Same host and path on the next port up counts as another origin, so the URL goes out as
		// an ACTION_VIEW intent instead.
		String otherPort = "http://127.0.0.1:" + (server.getAddress().getPort() + 1) + "/ads/more.html";
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, otherPort));
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(otherPort, intent.getDataString());

		((AdDialogFragment.CustomJavaScriptInterface) shadow.getJavascriptInterface("WebViewInterface"))
				.launchMarket("x");
		// launchMarket turns the app id "x" into a market details URI and starts an activity with
		// it.
		assertEquals("market://details?id=x", shadowOf(host).getNextStartedActivity().getDataString());
	}

	@Test
	public void belowApi17ThePageGetsNoScriptBridgeAndNoFileAccess() throws Exception {
		// Makes the code under test see API level 16.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		WebView webView = (WebView) show(AdDialogFragment.DIALOG_WELCOME, 0).findViewById(R.id.online_add_webview);

		// At that level no interface named WebViewInterface is registered, and file access is off.
		assertNull(shadowOf(webView).getJavascriptInterface("WebViewInterface"));
		assertFalse(webView.getSettings().getAllowFileAccess());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeHalvesPicturesAndJoinsTheLinks() throws Exception {
		AlertDialog dialog = show(AdDialogFragment.DIALOG_WELCOME, 0);

		// In landscape each 100% width becomes 50% and the newline between the two links is
		// dropped, so the pictures sit side by side. The final newline remains.
		assertEquals("<a href=\"more.html\"><img src=\"a.png\" width=\"50%\"></a>"
				+ "<a href=\"http://example.com/\"><img src=\"b.png\" width=\"50%\"></a>\n",
				shadowOf((WebView) dialog.findViewById(R.id.online_add_webview)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void failedDownloadShowsNothingAndQuitFinishes() throws Exception {
		// Binding port 0 gets a free port, and closing it at once leaves the URL pointing at a
		// port where nothing listens.
		try (ServerSocket unused = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + unused.getLocalPort() + "/ads/page.html";
		}
		// The download fails, so the welcome request shows nothing. The close request then
		// finishes the host instead of asking.
		assertNull(show(AdDialogFragment.DIALOG_WELCOME, 0));
		assertNull(show(AdDialogFragment.DIALOG_CLOSE, 0));
		assertTrue(host.isFinishing());
	}

	@Test
	public void responseWithoutBodyIsAskedForOnceAndShowsNothing() throws Exception {
		// Answers 204 with a length of -1, which sends headers without a body.
		server.createContext("/empty/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/empty/page.html";
		assertNull(show(AdDialogFragment.DIALOG_WELCOME, 0));
		// Exactly one request reached the server, so the empty answer was not asked for again.
		assertEquals(1, requests.get());
	}
}
