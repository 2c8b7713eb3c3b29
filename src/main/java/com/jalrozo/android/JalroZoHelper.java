/*
 * Gathers device and app facts for the rest of the program: screen size in pixels and inches,
 * total memory, a printable device name, a stable client id, the WebView user agent, and strings
 * or manifest metadata looked up by name. Every method is static, and getDisplayInchSize reuses
 * getDisplayPixelSize. getUuid is the only method with lasting state: it stores its hashed id in
 * the "default.settings" preferences, so later calls return the stored value without hashing
 * again.
 */
package com.jalrozo.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;

public class JalroZoHelper {
	
	public static Point getDisplayPixelSize(Activity activity) {
		Point size = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// use deprecated methods for older api
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// getSize fills the passed Point in place, so the same object is returned on both
			// branches.
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		return size;
	}

	public static PointF getDisplayInchSize(Activity activity) {
		PointF size = new PointF();
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Point pixel_size = JalroZoHelper.getDisplayPixelSize(activity);

		// Pixels divided by dots per inch gives inches, for example 1080 px at 480 xdpi is 2.25
		// in; each axis uses its own dpi because xdpi and ydpi can differ.
		size.x = pixel_size.x / metrics.xdpi;
		size.y = pixel_size.y / metrics.ydpi;

		return size;
	}

	// total device memory in megabytes
	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mgr.getMemoryInfo(info);
		
		// totalMem is in bytes and the division truncates, so 3,221,225,472 bytes gives 3072.
		return info.totalMem / (1024L * 1024L);
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The test is case-sensitive and avoids repeating the brand, so manufacturer "ABC" with
		// model "ABC 5" returns "ABC 5", and with model "5" returns "ABC 5".
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}
	
	// SHA-1 of the Android id, cached in the preferences
	public static String getUuid(Context context) {
		SharedPreferences pref = context.getSharedPreferences("default.settings", Context.MODE_PRIVATE);
		
		String uuid = pref.getString("UUID", null);
		if (uuid == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// this id is shared by many devices, so a random one is used instead
			if (androidId == null || androidId.equals("9774d56d682e549c")) {
				androidId = UUID.randomUUID().toString(); 
			}
			
			try {
				final MessageDigest digest = MessageDigest.getInstance("SHA-1");
				// getBytes uses the platform default charset, and SHA-1 yields 20 bytes, which
				// byteArray2Hex turns into 40 hex characters.
				final byte[] result = digest.digest(androidId.getBytes());
				uuid = byteArray2Hex(result);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("UUID", uuid);
				// commit writes synchronously, so the id is stored before this method returns.
				editor.commit();
			} catch (Exception e) {
				// On failure the unhashed id is returned and nothing is stored, so the next call
				// repeats the lookup and, in the random case, yields a different value.
				return androidId;
			}
		}
		
		return uuid;
	}
	
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// Each byte becomes two lowercase hex digits; Formatter prints a negative byte as its
			// unsigned value, so -1 gives "ff" and 10 gives "0a".
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}
	
	public static String getUserAgent(Context context) {
		// A throwaway WebView is built only to read its default user agent, so this must run on
		// the UI thread.
		return new WebView(context).getSettings().getUserAgentString();
	}
	
	// returns null if resource with id not found
	public static String getStringResourceByName(Context context, String name) {
	  String packageName = context.getPackageName();
	  // getIdentifier returns 0 when no string resource has that name, which selects the null
	  // result.
	  int id = context.getResources().getIdentifier(name, "string", packageName);
	  return id != 0 ? context.getResources().getString(id) : null;
	}
	
	// return "undefined" on error
	public static String getAppShortName(Context context) {
		try {
			// metaData is null when the manifest declares no meta-data, and the resulting
			// exception is caught below and also yields "undefined".
			return context.getPackageManager()
			        			      .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
			        			      .metaData
			        			      .getString("app_short_name", "undefined");
		} catch (Exception e) {
			return "undefined";
		}
	}
}
