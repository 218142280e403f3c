/*
 * Uses the library as an app activity would. It asks for the welcome and open dialogs when
 * created, asks for the close dialog on back and finishes itself only if showAdd declines, and
 * cleans the shared manager when destroyed. Its listener methods print which button was pressed.
 */
package com.my.online.ads.example;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.my.online.ads.dialog.AdDialogFragment;
import com.my.online.ads.dialog.CustomAdsUtils;

/** An app's activity as it uses the library; the ad page's address comes from the ads.url setting. */
public class ExampleActivity extends FragmentActivity implements AdDialogFragment.NoticeDialogListener {

	static final String APP_NAME = "Example App";

	String pageUrl() {
		// Null when the ads.url system property is unset.
		return System.getProperty("ads.url");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both requests use recurrence 0 and the same page address.
		CustomAdsUtils.showAdd(this, AdDialogFragment.DIALOG_WELCOME, pageUrl(), APP_NAME, 0, 0);
		CustomAdsUtils.showAdd(this, AdDialogFragment.DIALOG_OPEN, pageUrl(), APP_NAME, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// false means no dialog will appear, as when offline, so the activity finishes itself.
		// Otherwise the dialog's buttons decide.
		if (!CustomAdsUtils.showAdd(this, AdDialogFragment.DIALOG_CLOSE, pageUrl(), APP_NAME, 0, 0))
			finish();
	}

	@Override
	protected void onDestroy() {
		// Cleaned before super.onDestroy, so downloads that end later show nothing on this
		// activity.
		CustomAdsUtils.cleanManager();
		super.onDestroy();
	}

	public void onDialogPositiveClick(DialogFragment dialog) {
		System.out.println("Yes pressed");
	}

	public void onDialogNegativeClick(DialogFragment dialog) {
		System.out.println("No pressed");
	}

	public void onDialogNeutralClick(DialogFragment dialog) {
		System.out.println("Close pressed");
	}
}
