/*
 * Drives ExampleActivity through creation, a back press and destruction against the page at
 * ads.url. It prints each dialog's title and page and whether the activity finished. It then
 * fetches newapp.xml from the page's folder, parses it with SAXHandler and prints the resulting
 * newapp preferences in key order. Downloads run over the real network, and the code waits by
 * polling and idling the main looper.
 */
package com.my.online.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.calmedex.newapp.parser.SAXHandler;
import com.my.online.ads.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example activity as a phone would and prints what a person would see. Not part of
 * the default test run: the README's command runs it against the stand-in pages of stubs/ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();

		// onCreate asks for two dialogs, welcome then open. Each one that appears within the wait
		// is printed and closed with its close button.
		for (Dialog dialog : awaitDialogs(2)) {
			print(dialog);
			dialog.findViewById(R.id.online_add_close).performClick();
		}

		System.out.println("-- back pressed");
		activity.onBackPressed();
		// The shown-dialog list is cumulative, so a third entry exists only if the back press
		// brought up the close dialog.
		List<Dialog> dialogs = awaitDialogs(3);
		if (dialogs.size() == 3) {
			print(dialogs.get(2));
			dialogs.get(2).findViewById(R.id.online_add_yes).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(activity.isFinishing() ? "finished" : "still running");
		// Running the lifecycle to destroy calls onDestroy, which cleans the manager.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		String page = activity.pageUrl();
		// A page at ".../ads/page.html" gives the feed ".../ads/newapp.xml".
		String feed = page.substring(0, page.lastIndexOf('/') + 1) + "newapp.xml";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try (InputStream in = new URL(feed).openStream()) {
			factory.newSAXParser().parse(in, new SAXHandler(activity));
		}
		System.out.println("-- preferences from " + feed);
		// The TreeMap sorts the keys, and the filter keeps only the newapp_ keys and
		// disable_newapp.
		for (Map.Entry<String, ?> pref : new TreeMap<String, Object>(
				PreferenceManager.getDefaultSharedPreferences(activity).getAll()).entrySet())
			if (pref.getKey().matches("newapp_.*|disable_newapp"))
				System.out.println(pref.getKey() + " = " + pref.getValue());
	}

	/** Waits (at most 15 s) until count dialogs have been shown in all. */
	static List<Dialog> awaitDialogs(int count) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 s. Each round idles the main looper so that posted
		// dialogs can show.
		for (int i = 0; i < 300 && ShadowDialog.getShownDialogs().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowDialog.getShownDialogs();
	}

	static void print(Dialog dialog) {
		// Expects the ad layout, with a title view and a WebView that has loaded a page.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(
				(WebView) dialog.findViewById(R.id.online_add_webview)).getLastLoadDataWithBaseURL();
		System.out.println("-- dialog:" + ((TextView) dialog.findViewById(R.id.online_add_title)).getText());
		System.out.println("-- page from " + page.baseUrl + ":\n" + page.data);
	}
}
