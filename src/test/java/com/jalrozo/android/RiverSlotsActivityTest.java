/*
 * Tests the activity's startup and the device id that JalroZoHelper computes, and holds the
 * helpers the other test classes import: launch, logs and useBrand. launch runs create, start and
 * resume and then drains the main looper, so work posted during startup has run before any
 * assertion. Calls to the engine and to tracking are seen only as ShadowLog lines under the tags
 * "gshell" and "AppsFlyer", in the order they were logged.
 */
package com.jalrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RiverSlotsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Package-private and static so the other test classes can start the app the same way.
     */
    static RiverSlotsActivity launch() {
        RiverSlotsActivity activity = Robolectric.buildActivity(RiverSlotsActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds a new list on each call, in logging order, holding only the message text.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Changes app_short_name in the package's metadata through the shadow PackageManager. Tests
     * call it before launching or broadcasting, so the new value is in place when the app reads
     * it.
     */
    static void useBrand(String brand) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("app_short_name", brand);
    }

    @Test
    public void startHandsTheEngineItsConfigurationAndStartsTracking() throws Exception {
        RiverSlotsActivity activity = launch();
        String uuid = JalroZoHelper.getUuid(app);
        InputStream index = app.getAssets().open("index.txt");
        String indexJson = new String(index.readAllBytes());

        List<String> engine = logs("gshell");
        assertEquals("setAssetPaths index_json=" + indexJson, engine.get(0));
        // Only the prefix is compared because the pixels part is not fixed.
        assertTrue(engine.get(1), engine.get(1).startsWith("setDeviceConfiguration os=15 device=robolectric id=" + uuid + " pixels="));
        assertEquals("initModalFormFieldJNI modal received", engine.get(2));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        String key = app.getString(R.string.appsflyer_token_RegKing);
        // Exactly one tracking line is expected, using the key from string resource
        // appsflyer_token_RegKing and the same device id passed as androidId.
        assertEquals(List.of("startTracking key=" + key + " androidId=" + uuid), logs("AppsFlyer"));
    }

    @Test
    public void brandWithoutTokenStartsNoTracking() {
        useBrand("NoBrand");
        launch();
        assertTrue(logs("AppsFlyer").isEmpty());
    }

    @Test
    public void deviceIdIsComputedOnceThenReadFromPreferences() throws Exception {
        // Trace: with ANDROID_ID set to this value, the first getUuid returns its SHA-1 hex. After
        // ANDROID_ID changes, the same value comes back because it was stored under "UUID" in
        // default.settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String first = JalroZoHelper.getUuid(app);
        assertEquals(sha1("0123456789abcdef"), first);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        assertEquals(first, JalroZoHelper.getUuid(app));
        assertEquals(first, app.getSharedPreferences("default.settings", 0).getString("UUID", null));
    }

    @Test
    public void sharedAndroidIdIsNotUsedAsDeviceId() throws Exception {
        // The hash of this ID must not be used as the device id, yet the result must still be 40
        // characters long.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String uuid = JalroZoHelper.getUuid(app);
        assertNotEquals(sha1("9774d56d682e549c"), uuid);
        assertEquals(40, uuid.length());
    }

    @Test
    public void goHomeSendsUserToHomeScreen() {
        RiverSlotsActivity activity = launch();
        // GoHome is static. The test expects it to start a home-screen intent from the launched
        // activity: ACTION_MAIN with CATEGORY_HOME.
        RiverSlotsActivity.GoHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lowMemoryShowsDialogTitledWithTopTaskLabel() {
        RiverSlotsActivity activity = launch();
        // Sets up a running task whose top activity is this one, so its label, app_name_regking,
        // becomes the dialog title.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

        activity.onLowMemory();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.app_name_regking), dialog.getTitle());
        assertEquals(app.getString(R.string.no_memory_message), dialog.getMessage());
    }

    /**
     * Lowercase hex with two digits per byte, so the 20-byte SHA-1 digest gives 40 characters.
     * getBytes uses the default charset, which leaves these ASCII ids unchanged.
     */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
