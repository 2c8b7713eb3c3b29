/*
 * Handles the Play Store install-referrer broadcast by rewriting the referrer's utm_* keys to
 * short Measurement Protocol names and appending them to fixed tracker fields: protocol version, a
 * tracking id picked by the app's short name, app version and label, the client id from
 * JalroZoHelper.getUuid, and the event type and category. The finished query is sent as one GET
 * request by the inner AsyncTask HttpReport, because onReceive runs on the main thread, where
 * network calls are not allowed. Any exception is logged and dropped, and nothing is retried.
 */
package com.jalrozo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// reports the install referrer to Google Analytics as an "install" event
public class JalroZoReferrerReceiver extends BroadcastReceiver {
	private static String TAG = JalroZoReferrerReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return ;
		}
	    
	    try {
		    if (TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
				// A missing extra gives null, and the contains call below then throws into the
				// outer catch, so nothing is sent.
				String referrer = intent.getStringExtra("referrer");
				Log.i(TAG, "referrer=" + referrer);
	
				String query = "";
				
				// campaign parameter names mapped to their Measurement Protocol names
				Map<String, String> google_aliases = new HashMap<String, String>();
				google_aliases.put("utm_source", "cs");
				google_aliases.put("utm_medium", "cm");
				google_aliases.put("utm_term", "ck");
				google_aliases.put("utm_content", "cc");
				google_aliases.put("utm_campaign", "cn");
				
				// a referrer without utm parameters is sent as the campaign source
		   		if (referrer.contains("utm_source")) {
		   			for (Map.Entry<String, String> alias: google_aliases.entrySet()) {
		   				// Plain substring replacement over the whole string, for example
		   				// "utm_source=a&utm_campaign=b" becomes "cs=a&cn=b"; values pass through
		   				// unchanged.
		   				referrer = referrer.replace(alias.getKey(), alias.getValue());
		   			}
		   		} else {
		   			// For example a referrer "abc" becomes "cs=abc".
		   			referrer = "cs=" + referrer;
		   		}
			    
			    // The short name picks the token resource, for example "RegKing" looks up
			    // google_analitycs_token_RegKing; "undefined" matches no resource.
			    String brand = JalroZoHelper.getAppShortName(context); 

				String app_name = "unknown";
				try {
					ApplicationInfo appInfo = context.getApplicationInfo();
				    int res_id = appInfo.labelRes;
					// A labelRes of 0 means the label is a literal; if nonLocalizedLabel is also
					// null the NPE is caught and the name stays "unknown".
					if (res_id == 0) {
						app_name = appInfo.nonLocalizedLabel.toString();
					} else {
						app_name = context.getString(res_id);
					}
		       } catch (Exception e) {
		    	   Log.e(TAG, "Cannot get application name: " + e.getMessage());
			}
			
				String app_version = "unknown";
				try {
				   PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				   app_version = info.versionName;
				} catch (Exception e) {
					Log.e(TAG, "Cannot get application version name: " + e.getMessage());
				}

				String google_analitycs_token = JalroZoHelper.getStringResourceByName(context, "google_analitycs_token_" + brand);
				System.out.println("GoogleAnalyticsToken: " + google_analitycs_token);
				if (google_analitycs_token == null) {
					Log.e(TAG, "Cannot get Google Analitycs token");
				} else {
					Map<String, String> trackerParameters = new HashMap<String, String>();
					trackerParameters.put("v", "1");
					trackerParameters.put("tid", google_analitycs_token);
					trackerParameters.put("av", app_version);
					// The same id is sent by the activity to AppsFlyer and by the web view as
					// X-Client-ID.
					trackerParameters.put("cid", JalroZoHelper.getUuid(context));
					trackerParameters.put("an", app_name);
					trackerParameters.put("t", "event");
					trackerParameters.put("ec", "install");
							
							// connect default parameters with get query parameters
					for (Map.Entry<String, String> param: trackerParameters.entrySet()) {
							// Only values are URL-encoded; each pair ends with "&", so the
							// referrer can be appended directly, for example
							// "v=1&t=event&...&cs=abc". HashMap order is unspecified, which does
							// not matter for query parameters.
							query += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "utf-8") + "&";
							}
							// connect used parameters with query parameters which are stored in the google analytics intent
							query += referrer;
	
							// build url and send request
							new HttpReport().execute("https://www.google-analytics.com/collect", query);
						}
		    }
	    } catch (Exception e) {
	    		Log.e(TAG, "Ooops!: " + e.getMessage());
	    		e.printStackTrace();
	    }
	}
	
	/**
	 * A non-static inner class, so each task holds a reference to this receiver while it runs.
	 */
	private class HttpReport extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
	      try {
	    	  	Log.i(TAG, "Preparing request");
	   		// The cast holds because the URL always uses https.
	   		HttpsURLConnection connection = (HttpsURLConnection) 
	    			(new URL(params[0] + "?" + params[1])).openConnection();

	    	  	// Only the connect phase is limited to 9 seconds; no read timeout is set.
	    	  	connection.setConnectTimeout(9000);
	    	  	connection.setRequestMethod("GET");
	    	  	
	    	  	Log.i(TAG, "Start sending request");
	    	  	// getResponseCode sends the request and waits for the reply; any status other than
	    	  	// 200 is only logged.
	    	  	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    		  	Log.i(TAG, "Finish sending request successfully");
	    	  	} else {
	    	  		Log.i(TAG, "Finish sending request with error");
	    	  	}
	    	  	connection.disconnect();
	      } catch (Exception e) {
	    		Log.e(TAG, "Error sending: " + e.getMessage());
	      }
	      return null;
	   }
	}
}
