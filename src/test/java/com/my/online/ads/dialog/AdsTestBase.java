/*
 * Gives the dialog tests one shared setup. Before each test it starts a JDK HttpServer on a free
 * loopback port that answers every path under /ads/ with PAGE and counts the requests, and it
 * builds a Host activity that records listener calls. show asks CustomAdsUtils for an ad, waits
 * for the manager's thread pool, drains the main looper and returns the new dialog. After each
 * test the static manager is cleaned and the server stopped, so neither carries over to the next
 * test.
 */
package com.my.online.ads.dialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: a host activity as an app writes it, and an ad page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {

	/**
	 * Each listener call appends "yes", "no" or "close" in order, and tests compare the list's
	 * toString.
	 */
	public static class Host extends FragmentActivity implements AdDialogFragment.NoticeDialogListener {
		final List<String> clicks = new ArrayList<String>();

		public void onDialogPositiveClick(DialogFragment dialog) { clicks.add("yes"); }

		public void onDialogNegativeClick(DialogFragment dialog) { clicks.add("no"); }

		public void onDialogNeutralClick(DialogFragment dialog) { clicks.add("close"); }
	}

	/**
	 * Two linked pictures, one with a relative and one with an absolute link, each on its own
	 * line. The landscape test compares its output against a rewrite of these lines.
	 */
	static final String PAGE = "<a href=\"more.html\"><img src=\"a.png\" width=\"100%\"></a>\n"
			+ "<a href=\"http://example.com/\"><img src=\"b.png\" width=\"100%\"></a>\n";

	HttpServer server;
	/**
	 * Incremented on the server's handler thread, so it is atomic.
	 */
	final AtomicInteger requests = new AtomicInteger();
	/** When set, the page is sent only once it is counted down (at most 10 s later). */
	volatile CountDownLatch gate;
	String folder, url;
	Host host;

	@Before
	public void startServerAndHost() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ads/", exchange -> {
			requests.incrementAndGet();
			// The gate is read on the server's thread. After the 10 s timeout the page is sent
			// anyway, and an interrupt is passed on by restoring the flag.
			if (gate != null)
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			byte[] body = PAGE.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The folder ends in a slash, so the page name and relative names can be appended to it.
		folder = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/";
		url = folder + "page.html";
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	@After
	public void cleanUp() {
		// Clearing the static manager stops it from serving the next test's host.
		CustomAdsUtils.cleanManager();
		server.stop(0);
	}

	/** Asks for an ad as an app does and returns the dialog that the download brought up, if any. */
	AlertDialog show(int dialog, int reccurance) throws Exception {
		// Remembered so that a dialog from an earlier call is not taken for a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		// show requires showAdd to report true, so the offline test calls showAdd directly.
		assertTrue(CustomAdsUtils.showAdd(host, dialog, url, "MyApp", reccurance, 0));
		awaitDownloads(manager());
		Dialog latest = ShadowDialog.getLatestDialog();
		// Null when no new dialog appeared or it was already dismissed, as when the close request
		// finishes the host.
		return latest != before && latest != null && latest.isShowing() ? (AlertDialog) latest : null;
	}

	static CustomOnlineAdsManager manager() throws Exception {
		// adManager is private and static, so it is read by reflection with a null receiver.
		Field field = CustomAdsUtils.class.getDeclaredField("adManager");
		field.setAccessible(true);
		return (CustomOnlineAdsManager) field.get(null);
	}

	/** Waits (at most 10 s) until the manager's downloads are done, then runs what they posted. */
	static void awaitDownloads(CustomOnlineAdsManager manager) throws InterruptedException {
		ThreadPoolExecutor pool = manager.mAdThreadPool;
		// Polls every 50 ms for at most 200 rounds, about 10 s, until the completed count equals
		// the submitted count.
		for (int i = 0; i < 200 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++)
			Thread.sleep(50);
		// Work the downloads posted to the main looper runs only when the looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
