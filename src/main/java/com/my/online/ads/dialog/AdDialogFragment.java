/*
 * Shows one of three promotional dialogs, picked by CURRENT_DIALOG, each with an embedded WebView
 * showing either the HTML in data, with path as base URL, or the page at uri. The caller sets
 * CURRENT_DIALOG, uri, path, data and appName on the instance before the dialog is created,
 * because onCreateDialog reads them only then. The host activity must implement
 * NoticeDialogListener; each button dismisses the dialog and then reports a positive, negative or
 * neutral click to it. Links in the page stay in the WebView only when they share scheme, host and
 * port with the content base, and other links go to the system as view intents.
 */
package com.my.online.ads.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.my.online.ads.R;

/**
 * Display.getRealSize below is called without a version check and is guarded instead by catching
 * NoSuchMethodError.
 */
@SuppressLint("NewApi")
public class AdDialogFragment extends DialogFragment {

	/**
	 * These codes are compared with CURRENT_DIALOG; any other value, including its default -1,
	 * builds the welcome layout.
	 */
	public static int DIALOG_WELCOME = 0;
	public static int DIALOG_OPEN = 1;
	public static int DIALOG_CLOSE = 2;

	public int CURRENT_DIALOG = -1;

	NoticeDialogListener mListener;

	/**
	 * When data is non-null it is loaded as HTML with path as its base URL, and path is also the
	 * origin for link filtering; otherwise uri serves as both.
	 */
	public String uri = null;
	public String path = null;
	public String file = null;
	public String data = null;

	/**
	 * Inserted into the welcome message text.
	 */
	public String appName = "";

	@SuppressLint("NewApi") final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Confirms at once, so a page's alert() call returns without any visible box.
			result.confirm();
			return true;
		}

	}

	/**
	 * Positive comes from Yes and negative from No on the close dialog; neutral comes from the
	 * close button on the other two dialogs.
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
		
		public void onDialogNeutralClick(DialogFragment dialog);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A retained instance keeps the caller's public fields across configuration changes; a
		// recreated fragment would start with the defaults and show the welcome dialog.
		setRetainInstance(true);

		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		View inflatedLayout = null;
		LayoutInflater inflater = getActivity().getLayoutInflater();

		if (CURRENT_DIALOG == DIALOG_OPEN) {
			// Inflate and set the layout for the dialog
			inflatedLayout = inflater.inflate(R.layout.online_add_dialog_generic,
					null);
			
			TextView title =( (TextView) inflatedLayout.findViewById(R.id.online_add_title));
			
			CheckBox disable= ( (CheckBox) inflatedLayout.findViewById(R.id.online_add_disable) );
			// Each toggle writes disable_open at once with a synchronous commit, so the flag
			// exists even if the dialog is never closed with the button.
			disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean("disable_open", isChecked).commit();
				} });
			
			title.setText(" Our other Games & Apps:");

			Button close = ((Button) inflatedLayout
					.findViewById(R.id.online_add_close));
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdDialogFragment.this.dismiss();
					if (mListener != null) {
						mListener.onDialogNeutralClick(AdDialogFragment.this);
					}
				}
			});
		} else if (CURRENT_DIALOG == DIALOG_CLOSE) {

			// Inflate and set the layout for the dialog
			inflatedLayout = inflater.inflate(R.layout.online_add_dialog_close,
					null);
			
			TextView title =( (TextView) inflatedLayout.findViewById(R.id.online_add_title));
			
			CheckBox disable= ( (CheckBox) inflatedLayout.findViewById(R.id.online_add_disable) );
			// Same as the open dialog's checkbox, but it writes disable_close.
			disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean("disable_close", isChecked).commit();
				} });
			
			title.setText(" Are you sure you want to quit?");

			
			
			Button Yes = ((Button) inflatedLayout
					.findViewById(R.id.online_add_yes));
			
// The listener runs before finish(), so the host can still act on a live activity.
Yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdDialogFragment.this.dismiss();
					if (mListener != null) {
						mListener.onDialogPositiveClick(AdDialogFragment.this);
					}
					getActivity().finish();
				}
			});

			Button No = ((Button) inflatedLayout
					.findViewById(R.id.online_add_no));
			// No only dismisses the dialog and notifies the listener; the activity keeps running.
			No.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdDialogFragment.this.dismiss();
					if (mListener != null) {
						mListener.onDialogNegativeClick(AdDialogFragment.this);
					}
				}
			});
		} else {
			// Inflate and set the layout for the dialog
			inflatedLayout = inflater.inflate(R.layout.online_add_dialog_generic,
					null);
			final TextView msg= ((TextView) inflatedLayout.findViewById(R.id.online_add_title));
			// With appName "Foo" this reads as three lines: a thanks line, " Foo" and the
			// promotion heading.
			msg.setText(" Thank you for downloading\n "+appName+"\n Our other Games & Apps: ");
			
			CheckBox disable= ( (CheckBox) inflatedLayout.findViewById(R.id.online_add_disable) );
			// Hidden, so the welcome dialog cannot write a disable preference.
			disable.setVisibility(View.GONE);

			Button close = ((Button) inflatedLayout
					.findViewById(R.id.online_add_close));
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdDialogFragment.this.dismiss();
					if (mListener != null) {
						mListener.onDialogNeutralClick(AdDialogFragment.this);
					}
				}
			});

		}

		final WebView web_view = ((WebView) inflatedLayout
				.findViewById(R.id.online_add_webview));
		// Same choice as the load below, so filtering compares links against the base that the
		// content actually came from.
		final String contentBase = (data != null) ? path : uri;
		
		web_view.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url){
			    super.onPageFinished(view, url);
			} 
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

			    if (isSameOrigin(url, contentBase)) {
			        view.loadUrl(url);
			    } else if (url != null) {
			        try {
			            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            AdDialogFragment.this.startActivity(intent);
			        } catch (ActivityNotFoundException e) {
			            e.printStackTrace();
			        }
			    }

			    return true; // then it is not handled by default action
			}
			});
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setDomStorageEnabled(true);
		web_view.getSettings().setAllowFileAccess(false);
		web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web_view.getSettings().setLoadsImagesAutomatically(true);

		// Below API 17 the page's script could reach every public method of the bridge, and
		// through reflection the whole app; from 17 on only @JavascriptInterface methods.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			web_view.addJavascriptInterface(new CustomJavaScriptInterface(),
					"WebViewInterface");

		if (data != null)
			web_view.loadDataWithBaseURL(path, data, "text/html", "UTF-8", null);
		else
			web_view.loadUrl(uri);

		Point size = new Point();
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		try {
			display.getRealSize(size);
			int width = size.x;
			int height = size.y;
		} catch (NoSuchMethodError e) {
			// getRealSize is missing on older platforms
			int width = display.getWidth(); // deprecated
			int height = display.getHeight(); // deprecated
		}

		// The builder gets no buttons of its own, so every action comes from the buttons in the
		// inflated layout.
		builder.setView(inflatedLayout);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	final class CustomJavaScriptInterface {

		public void clickOnAndroid() {
			mHandler.post(new Runnable() {

				public void run() {
				}

			});
		}

		@JavascriptInterface
		public void launchMarket(String appid) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + appid));
			startActivity(intent);
		}
	}
	
	/**
	 * Binds to the Looper of the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler();

	private static boolean isSameOrigin(String url, String base) {
		if (url == null || base == null)
			return false;
		Uri target = Uri.parse(url);
		Uri origin = Uri.parse(base);
		if (target.getScheme() == null || !target.getScheme().equalsIgnoreCase(origin.getScheme()))
			return false;
		String targetHost = target.getHost() == null ? null : target.getHost().toLowerCase();
		String originHost = origin.getHost() == null ? null : origin.getHost().toLowerCase();
		return TextUtils.equals(targetHost, originHost) && target.getPort() == origin.getPort();
	}
}
