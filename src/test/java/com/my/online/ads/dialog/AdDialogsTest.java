/*
 * Exercises the welcome, open and close dialogs that CustomAdsUtils.showAdd brings up. Most tests
 * go through the base's show helper, which downloads the page from the local server and returns
 * the new dialog or null. They check title texts, which buttons reach the host listener as
 * recorded in host.clicks, and how the recurrence argument and the disable checkbox decide whether
 * a dialog appears again. They also check what happens offline and when the manager is cleaned
 * while a download is held back. nextHost stands for a restart with a fresh activity and manager.
 */
package com.my.online.ads.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.online.ads.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class AdDialogsTest extends AdsTestBase {

	/**
	 * The dialog must be showing the ad layout, or the cast or the getText call fails.
	 */
	static String title(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.online_add_title)).getText().toString();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host);
	}

	@Test
	public void welcomeShowsThePageOnceAndCloseCallsTheHost() throws Exception {
		AlertDialog dialog = show(AdDialogFragment.DIALOG_WELCOME, 0);

		// The app name passed by show, "MyApp", appears inside the welcome title.
		assertEquals(" Thank you for downloading\n MyApp\n Our other Games & Apps: ", title(dialog));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(
				(WebView) dialog.findViewById(R.id.online_add_webview)).getLastLoadDataWithBaseURL();
		// The page is loaded with the folder as its base URL, so its relative link and images
		// resolve against the local server.
		assertEquals(folder, page.baseUrl);
		assertEquals(PAGE, page.data);
		// The welcome dialog hides the disable checkbox.
		assertEquals(View.GONE, dialog.findViewById(R.id.online_add_disable).getVisibility());

		dialog.findViewById(R.id.online_add_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[close]", host.clicks.toString());

		// A second welcome request for the same app brings up nothing.
		assertNull(show(AdDialogFragment.DIALOG_WELCOME, 0));
	}

	@Test
	public void openShowsEveryReccuranceCallsUntilItsBoxIsTicked() throws Exception {
		// With recurrence 1 the first call shows nothing and the second shows the dialog, after
		// which times_opened is back to 0.
		assertNull(show(AdDialogFragment.DIALOG_OPEN, 1));
		AlertDialog dialog = show(AdDialogFragment.DIALOG_OPEN, 1);
		assertEquals(" Our other Games & Apps:", title(dialog));
		assertEquals(0, prefs().getInt("times_opened", -1));

		((CheckBox) dialog.findViewById(R.id.online_add_disable)).setChecked(true);
		// Ticking the box stores disable_open at once, before the dialog is closed.
		assertTrue(prefs().getBoolean("disable_open", false));
		dialog.findViewById(R.id.online_add_close).performClick();
		assertEquals("[close]", host.clicks.toString());

		// Once disabled, the open dialog stays away even with recurrence 0.
		assertNull(show(AdDialogFragment.DIALOG_OPEN, 0));
	}

	@Test
	public void quitFinishesBelowReccuranceOrAsksFirst() throws Exception {
		// First close request with recurrence 1: no dialog, and the host is finished directly.
		assertNull(show(AdDialogFragment.DIALOG_CLOSE, 1));
		assertTrue(host.isFinishing());
		// That host is finishing, so later requests need a fresh activity and manager.
		nextHost();

		AlertDialog dialog = show(AdDialogFragment.DIALOG_CLOSE, 1);
		assertEquals(" Are you sure you want to quit?", title(dialog));
		// No closes the dialog and leaves the host running.
		dialog.findViewById(R.id.online_add_no).performClick();
		assertFalse(host.isFinishing());

		dialog = show(AdDialogFragment.DIALOG_CLOSE, 0);
		((CheckBox) dialog.findViewById(R.id.online_add_disable)).setChecked(true);
		dialog.findViewById(R.id.online_add_yes).performClick();
		assertEquals("[no, yes]", host.clicks.toString());
		assertTrue(host.isFinishing());
		nextHost();

		// With the close dialog disabled, a request finishes the host without asking.
		assertNull(show(AdDialogFragment.DIALOG_CLOSE, 0));
		assertTrue(host.isFinishing());
	}

	/** What an app does once its activity is gone: the manager goes with it. */
	void nextHost() {
		// Clears the static manager, so the next showAdd builds one for the new activity instead
		// of reusing the finishing one.
		CustomAdsUtils.cleanManager();
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void offlineDownloadsAndShowsNothing() {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected in the shadow connectivity manager.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));

		// showAdd reports false and no request reaches the server, so the caller must act without
		// a dialog.
		assertFalse(CustomAdsUtils.showAdd(host, AdDialogFragment.DIALOG_WELCOME, url, "MyApp", 0, 0));
		assertEquals(0, requests.get());
	}

	@Test
	public void cleanManagerDismissesDialogsAndDropsLateDownloads() throws Exception {
		AlertDialog welcome = show(AdDialogFragment.DIALOG_WELCOME, 0);
		// Kept now, because cleanManager clears the field that manager() reads.
		CustomOnlineAdsManager old = manager();
		// The gate holds the server's next response, so the open download is still running when
		// the manager is cleaned.
		gate = new CountDownLatch(1);
		// Called directly, because show would wait for the held download.
		CustomAdsUtils.showAdd(host, AdDialogFragment.DIALOG_OPEN, url, "MyApp", 0, 0);

		CustomAdsUtils.cleanManager();
		assertFalse(welcome.isShowing());
		gate.countDown();
		// awaitTermination returns true only for a pool that has been shut down, so cleanManager
		// stopped the old pool.
		assertTrue(old.mAdThreadPool.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the welcome one, so the late open download showed nothing.
		assertSame(welcome, ShadowDialog.getLatestDialog());

		// After cleaning, a new request builds a working manager again.
		assertNotNull(show(AdDialogFragment.DIALOG_OPEN, 0));
	}
}
