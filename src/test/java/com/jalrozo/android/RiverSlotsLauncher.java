package com.jalrozo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: builds the launcher activity through its lifecycle and runs
 * the main looper, as the tests do. Skipped by the default test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RiverSlotsLauncher {
    /**
     * Exists only so the runner starts the app; it asserts nothing.
     */
    @Test
    public void start() {
        RiverSlotsActivityTest.launch();
    }
}
