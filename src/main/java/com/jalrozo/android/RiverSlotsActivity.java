/*
 * Main game activity built on SDLActivity. Before super.onCreate it passes native code the asset
 * index and device facts and creates the web overlay; afterwards it keeps the screen on, hides the
 * system bars, and starts AppsFlyer tracking when a token exists for the app's short name. Back
 * presses go to the web overlay first and reach the default handler only when the overlay has no
 * page to go back to. On low memory it shows a blocking alert titled with the top task's app
 * label, and GoHome sends the user to the home screen through the SDL singleton activity.
 */
package com.jalrozo.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class RiverSlotsActivity extends SDLActivity {   
	
	private static String TAG = RiverSlotsActivity.class.getSimpleName();
	
    private JalroZoWebView m_web_view_manager;

    static {
        // Loads the native library when the class is first used, before any native method here is
        // called, including setAssetPaths in onCreate.
        System.loadLibrary("gshell");
    }

    public static final void GoHome() {
        // Returns quietly when there is no activity to start from.
        if (mSingleton == null) {
            Log.d(TAG, "main activity is null.");
            return;
        }

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK makes the home intent start a separate task instead of stacking on this one.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mSingleton.startActivity(home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Started " + RiverSlotsBuildInfo.BUILD_INFO);
        String app_short_name = JalroZoHelper.getAppShortName(this);

        // Runs before super.onCreate, so native code has the asset index and device data before
        // SDLActivity's own setup.
        setAssetPaths(GetAssets());
        setupDeviceConfiguration();
        // The constructor registers with native code and queues view creation, which runs only
        // after onCreate returns.
        m_web_view_manager = new JalroZoWebView(this);
        
        super.onCreate(savedInstanceState);
        
        // keep the screen on and hide the system bars
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decor = window.getDecorView();
        // Sticky immersive mode lets a swipe show the bars briefly, after which they hide again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // For example short name "RegKing" finds appsflyer_token_RegKing; "undefined" finds no
        // resource and tracking is skipped.
        String af_token = JalroZoHelper.getStringResourceByName(this, "appsflyer_token_" + app_short_name);
        System.out.println("AppsFlyerToken: " + af_token);
        if (af_token != null && !af_token.isEmpty()) {
        		// The id is set before init, so AppsFlyer gets the same hashed id used as the
        		// analytics cid and the X-Client-ID header.
        		AppsFlyerLib.getInstance().setAndroidIdData(JalroZoHelper.getUuid(this));
        		AppsFlyerLib.getInstance().init(af_token, null);
        		AppsFlyerLib.getInstance().startTracking(this.getApplication());
        }
    }
    
    @Override
    public void onLowMemory() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_memory_message);
            // Needs at least one running task; an empty list throws, and the catch below hides the
            // dialog.
            builder.setTitle(getTopActivityStackName());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(false);
            // Cancelable is false, so the dialog closes only through its OK button, whose handler
            // does nothing else.
            builder.create().show();
        } catch (Exception e) {
        
        }
        
        // Called even when the dialog failed, so the base class still gets the callback.
        super.onLowMemory();
    }

    private String getTopActivityStackName(){
        String topActivityStackName = "(unknown)";
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        PackageManager packageManager = this.getPackageManager();
        // Requests only the topmost task; get(0) assumes it exists.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        String topActivityStackPackage = tasks.get(0).topActivity.getPackageName();

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(topActivityStackPackage, 0);
        } catch (Exception e) {
            applicationInfo = null;
        }
        if (applicationInfo != null) { 
            // The label is cast to String; a failed lookup keeps "(unknown)".
            topActivityStackName = (String)packageManager.getApplicationLabel(applicationInfo); 
        } 
        
        return topActivityStackName;
    }
    
    private void setupDeviceConfiguration() {
        String device_name = JalroZoHelper.getDeviceName();
        String uuid = JalroZoHelper.getUuid(this);
        String user_agent = JalroZoHelper.getUserAgent(this);
        // This value is the total memory in megabytes, not free memory.
        long available_memory = JalroZoHelper.getAvailableMemory(this);
        PointF display_size = JalroZoHelper.getDisplayInchSize(this);
        Point display_pixel_size = JalroZoHelper.getDisplayPixelSize(this);
        // Arguments must stay in the order of the native signature: OS release, device name, id,
        // pixel width and height, inch width and height, user agent, memory.
        setDeviceConfiguration(Build.VERSION.RELEASE, device_name, uuid,
				display_pixel_size.x, display_pixel_size.y,
				display_size.x, display_size.y, user_agent, available_memory);
    }

    private String GetAssets(AssetManager asset_manager) {
        String content = "";

        // try-with-resources closes the stream; on IOException an empty index is passed to native
        // code.
        try (InputStream index_file = asset_manager.open("index.txt", AssetManager.ACCESS_BUFFER)) {
            content = readFile(index_file);
            
        } catch (IOException ex) {
            System.out.println("Exception while accessing assets: " + ex.toString());
            ex.printStackTrace();
        }

        return content;
    }

    private String GetAssets() {
        return GetAssets(getResources().getAssets());
    }

    private static String readFile(InputStream stream) throws IOException {
        // The buffer size comes from available(), the bytes are filled by a single read, and the
        // result is decoded with the default charset.
        int size = stream.available();
        byte[] buffer = new byte[size];
        stream.read(buffer, 0, buffer.length);

        return new String(buffer);
    }
    
    @Override
    public void onBackPressed() {
    	// Falls back to the default back behaviour, which may finish the activity, only when the
    	// overlay had no page to go back to.
    	if (!m_web_view_manager.processBackPress()) {
    		super.onBackPressed();
    	}
    }

    private static native void setAssetPaths(String index_json);
    private static native void setDeviceConfiguration(String os, String device, String id,
		    int display_pixel_size_x, int display_pixel_size_y, float display_inch_size_x, float display_inch_size_y,
		    String user_agent, long available_memory);
}
