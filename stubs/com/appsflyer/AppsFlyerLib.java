// Stand-in for the AppsFlyer SDK (ad attribution service, not rebuilt here): it sends nothing
// and only keeps what it is given, logging under tag AppsFlyer when tracking starts.
package com.appsflyer;

import android.app.Application;
import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String androidId;
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void init(String devKey, Object conversionListener) {
        this.devKey = devKey;
    }

    /**
     * Only logs; the real SDK sends attribution events.
     */
    public void startTracking(Application application) {
        Log.i("AppsFlyer", "startTracking key=" + devKey + " androidId=" + androidId);
    }
}
