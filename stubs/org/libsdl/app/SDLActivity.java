// Stand-in for SDL's Android activity (SDL, the engine's renderer, is not rebuilt here).
// It only records the running activity; it starts no renderer and no native main loop.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike SDL, creates no surface.
        mSingleton = this;
    }
}
