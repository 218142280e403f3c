/*
 * Decides whether to show an online ad and passes the work to a single CustomOnlineAdsManager
 * shared by all calls. showAdd checks connectivity, takes the file name and base address from the
 * given URI, creates the manager on first use and asks it to fetch the ad. The manager keeps the
 * context, name and base address from the call that created it until cleanManager drops it, and
 * the next showAdd then builds a new one.
 */
package com.my.online.ads.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import java.net.URI;
import java.net.URISyntaxException;

public class CustomAdsUtils {

	static int APP_ORIENTATION = Integer.MIN_VALUE;
	private static CustomOnlineAdsManager adManager=null;  
	
	
	private static String loadManager(String dialogUri, String appName, FragmentActivity iCurrentContext)
	{
		String filename=null;
		try {
			URI u = new URI(dialogUri);
			String path = u.getPath();
			 
			int lastIdx = path.lastIndexOf('/');
			filename = path.substring(lastIdx + 1);
			//set manager uri
			if (adManager==null)
			{
				String host=dialogUri.substring(0, dialogUri.length()-filename.length());
				adManager=new CustomOnlineAdsManager(iCurrentContext,appName,host);
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			filename=null;
		}
		return filename;
	}
	
	/**
	 * Mobile is checked first, then Wi-Fi; other network types count as offline, and any exception
	 * from the lookup returns false.
	 */
	public static boolean isNetworkOnline(FragmentActivity iCurrentContext) {
		boolean status=false;
		try{
		ConnectivityManager cm = (ConnectivityManager) iCurrentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
			status= true;
		}else {
			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
				status= true;
		}
		}catch(Exception e){e.printStackTrace(); return false;}
		return status;

	} 
	
	/**
	 * Returns false only when offline, otherwise true. For a close request where checkCloseAdd
	 * says no ad is due, the activity is finished without showing one.
	 */
	public static boolean showAdd(final FragmentActivity iCurrentContext,int AD_COUNTER, String uri, String AppName, int reccurance, final int orientation)
	{
		if (!isNetworkOnline(iCurrentContext))
			return false;
		String filename=loadManager(uri, AppName, iCurrentContext);
		if (AD_COUNTER==AdDialogFragment.DIALOG_CLOSE)
		{
			if(!adManager.checkCloseAdd(reccurance))
			{
				// Posting to the main looper runs finish() after the current message, so showAdd
				// returns first.
				Handler handler = new Handler(iCurrentContext.getMainLooper()); 
				handler.post(new Runnable() { 
				     @Override 
				     public void run() { 
				    	 iCurrentContext.finish();
				     } 
				});
			} else
			{
				adManager.fetchAdd(AdDialogFragment.DIALOG_CLOSE,reccurance,filename);
			}
		}
		else adManager.fetchAdd(AD_COUNTER,reccurance,filename);
		
		return true;
	}
	
	public static void cleanManager()
	{
		if(adManager!=null)
		{
			// Setting the field to null after clean makes the next loadManager create a fresh
			// manager with that call's context and base address.
			adManager.clean();
			adManager=null;
		}
		return;
	}

}
