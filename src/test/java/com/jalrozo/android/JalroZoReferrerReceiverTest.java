/*
 * Checks that an install-referrer broadcast turns into exactly one analytics GET request, with the
 * referrer's utm fields copied into campaign parameters. A JVM-wide URL stream handler records
 * each https URL the app opens in a shared list and answers with a fake 200 connection, so no
 * request leaves the machine. Before each test the list is cleared and AsyncTask work is sent to a
 * paused executor. broadcast() then delivers the intent, drains the main looper and runs the
 * queued background work before the captured URLs are read.
 */
package com.jalrozo.android;

import static com.jalrozo.android.RiverSlotsActivityTest.launch;
import static com.jalrozo.android.RiverSlotsActivityTest.useBrand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Captures the collect request inside the JVM: no request leaves this machine. */
@RunWith(RobolectricTestRunner.class)
public class JalroZoReferrerReceiverTest {
    private static final String ACTION = "com.android.vending.INSTALL_REFERRER";
    /**
     * Static so the static handler factory can reach it; because it outlives each test,
     * captureRequests clears it first.
     */
    private static final List<URL> requests = new ArrayList<>();

    static {
        // The factory can be installed only once per JVM, so it lives in a static initializer.
        // Returning null for any protocol other than https leaves the JDK's default handlers in
        // place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                // The URL is recorded when the connection is opened, so a request counts even if
                // the code never reads the response.
                requests.add(url);
                return new HttpsURLConnection(url) {
                    @Override public int getResponseCode() { return 200; }
                    @Override public String getCipherSuite() { return null; }
                    @Override public Certificate[] getLocalCertificates() { return null; }
                    @Override public Certificate[] getServerCertificates() { return null; }
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public void connect() {}
                };
            }
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void captureRequests() {
        requests.clear();
        // With this override, AsyncTask work waits in the paused queue instead of running at once,
        // so broadcast() decides when the send happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Order matters: the receiver runs only when the main looper is drained, and any task it
     * starts stays queued until runAll. The live shared list is returned, not a copy.
     */
    private List<URL> broadcast(Intent intent) {
        launch().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        return requests;
    }

    /**
     * A TreeMap makes the comparison independent of parameter order. If a name repeats,
     * getQueryParameter keeps only its first value.
     */
    private static Map<String, String> query(URL url) {
        Uri uri = Uri.parse(url.toString());
        Map<String, String> params = new TreeMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    @Test
    public void installReferrerIsSentAsAnalyticsEvent() {
        List<URL> sent = broadcast(new Intent(ACTION).putExtra("referrer",
                "utm_source=google&utm_medium=cpc&utm_term=slots&utm_content=banner&utm_campaign=winter"));

        assertEquals(1, sent.size());
        // Splitting on "?" keeps only scheme, host and path, so the query is checked separately
        // below.
        assertEquals("https://www.google-analytics.com/collect", sent.get(0).toString().split("\\?")[0]);
        Map<String, String> expected = new TreeMap<>(Map.of("v", "1", "tid", "UA-00000000-1", "av", "1.0.0",
                "cid", JalroZoHelper.getUuid(app), "an", "RiverSlots", "t", "event", "ec", "install"));
        // Each utm field maps to its own campaign parameter: utm_source to cs, utm_medium to cm,
        // utm_term to ck, utm_content to cc and utm_campaign to cn.
        expected.putAll(Map.of("cs", "google", "cm", "cpc", "ck", "slots", "cc", "banner", "cn", "winter"));
        assertEquals(expected, query(sent.get(0)));
    }

    @Test
    public void referrerWithoutUtmSourceIsSentAsCampaignSource() {
        // A referrer without any key=value form is sent whole as the campaign source.
        List<URL> sent = broadcast(new Intent(ACTION).putExtra("referrer", "partner_42"));
        assertEquals("partner_42", query(sent.get(0)).get("cs"));
    }

    @Test
    public void brandWithoutTokenSendsNothing() {
        // Rewrites the app_short_name metadata, so the receiver sees a brand for which the test
        // expects no request.
        useBrand("NoBrand");
        assertTrue(broadcast(new Intent(ACTION).putExtra("referrer", "utm_source=google")).isEmpty());
    }

    @Test
    public void missingReferrerOrOtherActionSendsNothing() {
        assertTrue(broadcast(new Intent(ACTION)).isEmpty());
        // Here onReceive is called directly with another action. runAll is still needed so that
        // any task it had queued would show up in requests.
        new JalroZoReferrerReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "utm_source=google"));
        background.runAll();
        assertTrue(requests.isEmpty());
    }
}
