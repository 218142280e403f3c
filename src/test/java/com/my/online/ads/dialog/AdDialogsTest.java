package com.my.online.ads.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.my.online.ads.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class AdDialogsTest extends AdsTestBase {

	@Test
	public void welcomeShowsThePageOnceAndCloseCallsTheHost() throws Exception {
		AlertDialog dialog = show(AdDialogFragment.DIALOG_WELCOME, 0);

		assertEquals(" Thank you for downloading\n MyApp\n Our other Games & Apps: ",
				((TextView) dialog.findViewById(R.id.online_add_title)).getText().toString());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(
				(WebView) dialog.findViewById(R.id.online_add_webview)).getLastLoadDataWithBaseURL();
		assertEquals(folder, page.baseUrl);
		assertEquals(PAGE, page.data);
		assertEquals(View.GONE, dialog.findViewById(R.id.online_add_disable).getVisibility());

		dialog.findViewById(R.id.online_add_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[close]", host.clicks.toString());

		assertNull(show(AdDialogFragment.DIALOG_WELCOME, 0));
	}
}
