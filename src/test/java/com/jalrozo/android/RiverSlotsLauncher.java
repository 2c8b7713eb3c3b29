package com.jalrozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: builds the launcher activity through its lifecycle and runs
 * the main looper. Skipped by the default test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RiverSlotsLauncher {
    @Test
    public void start() {
        Robolectric.buildActivity(RiverSlotsActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
