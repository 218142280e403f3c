/*
 * Downloads an ad page over HTTP on a four-thread pool, then, on the main thread, uses counters in
 * the default shared preferences to decide whether to show the page in an AdDialogFragment.
 * fetchAdd queues the download, and the worker posts a Bundle to the main-looper handler. The
 * handler stores the file name in a field and calls showAdd, which updates the welcome, open or
 * close counters and shows a dialog sized to the screen. The path, file, adFragments and
 * showDialog fields are shared across these steps. clean dismisses shown dialogs, stops any later
 * showing and shuts the pool down.
 */
package com.my.online.ads.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class CustomOnlineAdsManager {
	/**
	 * Core and maximum size are equal, so at most four downloads run at once and the rest wait in
	 * the unbounded queue.
	 */
	private static final int POOL_SIZE = 4;
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	FragmentActivity mActivity;
	Handler mHandler = new HandlerExtension(Looper.getMainLooper());
	ThreadPoolExecutor mAdThreadPool;
	BlockingQueue<Runnable> workQueue;
	/**
	 * showAdd sets this to the requested dialog kind, but only while the device is online; it
	 * stays -1 until then.
	 */
	int ad_counter = -1;
	/**
	 * Every shown dialog is kept here so that clean can dismiss the ones still on screen.
	 */
	ArrayList<AdDialogFragment> adFragments;
	String appName, path, file;
	/**
	 * clean clears this flag, and the handler shows nothing while it is false, so downloads that
	 * finish afterwards are dropped.
	 */
	public boolean showDialog = true;

	/**
	 * Returns false when the service lookup or a query throws, as well as when neither network is
	 * connected.
	 */
	public static boolean isNetworkOnline(FragmentActivity mActivity) 
    {
    boolean status=false;
    try{
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only mobile and Wi-Fi count; any other connection type counts as offline.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
    }catch(Exception e){
        e.printStackTrace();  
        return false;
    }
    return status;

    }
	public CustomOnlineAdsManager(FragmentActivity mActivity,String appName, String uri) 
	{
		super();
		this.appName=appName;
		this.mActivity = mActivity;
		this.path = uri;
	    workQueue = new LinkedBlockingQueue<Runnable>();
	    mAdThreadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, workQueue);
	    adFragments = new ArrayList<AdDialogFragment>();
	}
	/**
	 * Sets only the activity; path, pool and fragment list stay null, and clean checks for that.
	 */
	public CustomOnlineAdsManager(FragmentActivity mActivity) 
	{
		super();
		this.mActivity = mActivity;
	}
	

	/**
	 * Builds a new client on each call with a 3 s connect timeout and a 10 s read timeout, and
	 * shuts its connection manager down after the single request.
	 */
	private String getDownloadPage(String url)
	{
		HttpGet pageGet = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);

		ResponseHandler<String> handler = new ResponseHandler<String>() 
		{

			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
			{
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toString(entity) : null;
			}
		};

		String pageHTML=null;
		// Asks once: a response with no body or an error leaves the page null
		try {
			pageHTML = client.execute(pageGet, handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		String displayHTML = pageHTML;
		// Only in landscape, every width="100%" in the page becomes width="50%" and links written
		// one per line are joined, so two pictures fit on a row; in portrait the page is returned
		// unchanged.
		if(pageHTML != null && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Pattern p = Pattern.compile("width=\"100\\%\"", Pattern.DOTALL);
			Matcher m = p.matcher(pageHTML);
			displayHTML = m.replaceAll("width=\"50\\%\"");
			// Only a bare LF between two links matches, so links separated by CRLF stay on
			// separate lines.
			p = Pattern.compile("a>\\n<a", Pattern.DOTALL);
			m = p.matcher(displayHTML);
			displayHTML = m.replaceAll("a><a");
		}
		return displayHTML;
	}
	/**
	 * Returns true once times_closed has reached reccurance and otherwise increments it. It never
	 * resets the count, so it keeps returning true until showAdd resets it. With reccurance 2 the
	 * count goes 0 to 1, then 1 to 2, and the third call returns true. Offline, or with
	 * disable_close set, it returns false and changes nothing.
	 */
	public boolean checkCloseAdd(int reccurance)
	{
		boolean show_dialog = false;
		if(CustomOnlineAdsManager.isNetworkOnline(mActivity) ){
		    SharedPreferences putPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
			if(!putPref.getBoolean("disable_close", false)){

				// configure the dialog
				if(putPref.getInt("times_closed", 0) >= reccurance){
					show_dialog = true;
				}else{
					putPref.edit().putInt("times_closed", putPref.getInt("times_closed", 0)+1).commit();
				}
			}
		}
	    return show_dialog;
	}
	/**
	 * Runs on the main thread from the handler. While online, the counters are updated even when
	 * data is null and no dialog can be shown.
	 */
	private boolean showAdd(int AD_COUNTER, String data, String AppName, int reccurance)
	{
		boolean show_dialog=false;
		showDialog = true;
		SharedPreferences putPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		if(CustomOnlineAdsManager.isNetworkOnline(mActivity) )
		{
			ad_counter = AD_COUNTER;
			if(AD_COUNTER == AdDialogFragment.DIALOG_WELCOME){
					// first_run defaults to true and is cleared on the first showing, so the
					// welcome dialog appears only once until the preferences are cleared.
					if(putPref.getBoolean("first_run", true)){
						show_dialog = true;
						putPref.edit().putBoolean("first_run", false).commit();
					}
			}else if(AD_COUNTER == AdDialogFragment.DIALOG_OPEN){
				if(putPref.getBoolean("disable_open", false)){
					show_dialog = false;
				}else{
								
					// configure the dialog 
					if(putPref.getInt("times_opened", 0) >= reccurance){
						show_dialog = true;
						putPref.edit().putInt("times_opened", 0).commit();
					}else{
						putPref.edit().putInt("times_opened", putPref.getInt("times_opened", 0)+1).commit();
					}
				}
			}else if(AD_COUNTER == AdDialogFragment.DIALOG_CLOSE){
				if(putPref.getBoolean("disable_close", false)){
					show_dialog = false;
				}else{
					
					// configure the dialog
					if(putPref.getInt("times_closed", 0) >= reccurance){
						show_dialog = true;
						putPref.edit().putInt("times_closed", 0).commit();
					}else{
						putPref.edit().putInt("times_closed", putPref.getInt("times_closed", 0)+1).commit();
					}
				}
                // When the close flow has no page, the activity is finished at once instead of
                // waiting on a dialog; this only happens while online.
                if(data == null)
                	mActivity.finish();
			}

			// Needs both the page and the file set by the handler; path is null when the
			// one-argument constructor was used.
			if( show_dialog && data != null && path!=null  && file!=null )
			{
				FragmentManager fm = mActivity.getSupportFragmentManager();
				AdDialogFragment adDialog = new AdDialogFragment();
				adDialog.setCancelable(false);
			
				adDialog.CURRENT_DIALOG = AD_COUNTER;
				adDialog.data=data;
                adDialog.path=path;
                // file is the one of the fetch that brought this page.
                adDialog.uri=path+file;
				adDialog.appName=AppName;
				int width=0,height=0;

			    Point size = new Point();
			    Display display = mActivity.getWindowManager().getDefaultDisplay();
			    try 
				{
			        // getRealSize includes the system decorations; on platforms without it, the
			        // NoSuchMethodError falls back to the older size getters.
			        display.getRealSize(size);
			        width=size.x;
			        height=size.y;
			    } 
				catch (NoSuchMethodError e) 
				{
			        width = display.getWidth();  // Deprecated 
			        height = display.getHeight();  // Deprecated 
			    }

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

				adFragments.add(adDialog);
				adDialog.show(fm, "cgames"+adDialog.getId());

				// The dialog window exists only after the show transaction runs, so it is forced
				// here; when nothing was pending, the default dialog size is kept. Width becomes
				// 90% of the screen, so 1080 px gives 972, and height becomes the full screen
				// height.
				if(fm.executePendingTransactions()){
					Dialog d = adDialog.getDialog();
					lp.copyFrom(d.getWindow().getAttributes());
					lp.width = (int) (width*0.9);
					lp.height = (int) (height*1.0);
					d.getWindow().setAttributes(lp);
				}
			}
		}
		return show_dialog;
	}
	private final class HandlerExtension extends Handler
	{
	 	private HandlerExtension(Looper looper) 
		{
			super(looper);
	    }

	    @Override
	    public void handleMessage(Message msg) 
		{
			Bundle data = msg.getData();
			// file is stored before showAdd runs, because showAdd reads it to build the dialog
			// uri.
			file = data.getString("file");
			if(showDialog)
				showAdd(data.getInt("ad_counter"), data.getString("data"), data.getString("app_name"), data.getInt("reccurance"));
	    }
	}
	public void fetchAdd(final int AD_COUNTER,  final int reccurance, final String file) 
	{
		Runnable uriReadTask = new Runnable()
		{
			public void run() 
			{
				// url goes into the message, but the handler reads only file, data, app name,
				// counter and reccurance.
				String url = CustomOnlineAdsManager.this.path + file ;
				// A failed or empty download posts no message, so no dialog is attempted; the quit
				// flow still gets one, so that it finishes the activity.
				String pageData = getDownloadPage(path+file);

				if(pageData != null || AD_COUNTER == AdDialogFragment.DIALOG_CLOSE){
					Message mess = mHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putInt("ad_counter", AD_COUNTER);
					data.putInt("reccurance", reccurance);
					data.putString("app_name", appName);
					data.putString("url", url);
					data.putString("path",path);
					data.putString("file", file);
					data.putString("data", pageData);
					mess.setData(data);
					mess.sendToTarget();
				}
			}
		};
		mAdThreadPool.execute(uriReadTask);
	}
	/**
	 * Only fragments that are still added and resumed get dismissed. shutdown lets queued
	 * downloads finish, but their messages are then dropped because showDialog is false.
	 */
	public void clean()
	{
		if(adFragments != null){
			for(AdDialogFragment adF : adFragments){
				if(adF != null && adF.isAdded() && adF.isResumed()){
					adF.dismiss();
				}
			}
		}
		showDialog = false;
		if(mAdThreadPool != null){
			mAdThreadPool.shutdown();
			mAdThreadPool.purge();
		}
	}
}
