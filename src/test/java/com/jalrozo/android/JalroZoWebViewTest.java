/*
 * Tests the modal web view that the launched activity keeps in m_web_view_manager, driving page
 * events by hand through the WebViewClient that the shadow captured. startApp takes the last child
 * of the content view as the modal's frame and expects a progress bar, web view and close button
 * at indexes 0, 1 and 2. Engine callbacks are checked through "gshell" log lines. Index 3 is the
 * first message after the three startup lines that RiverSlotsActivityTest asserts, so each test
 * reads the first callback it triggers there.
 */
package com.jalrozo.android;

import static com.jalrozo.android.RiverSlotsActivityTest.launch;
import static com.jalrozo.android.RiverSlotsActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the engine by calling the started app's modal, and the page load by its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class JalroZoWebViewTest {
    /**
     * The engine message expected both from the close button and from a main-frame load error.
     */
    private static final String CLOSE_CMD = "WebFormCallback #ng-command:{\"close\":\"true\"}";

    private RiverSlotsActivity activity;
    private JalroZoWebView modal;
    private FrameLayout frame;
    private ProgressBar progress;
    private WebView webView;
    private Button close;
    private WebViewClient client;

    @Before
    public void startApp() {
        activity = launch();
        // The field is read by its name through reflection, so renaming it breaks every test here.
        modal = ReflectionHelpers.getField(activity, "m_web_view_manager");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the modal's frame is the last view added to the content view; any view added
        // after it makes these casts fail.
        frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        progress = (ProgressBar) frame.getChildAt(0);
        webView = (WebView) frame.getChildAt(1);
        close = (Button) frame.getChildAt(2);
        // Captured once; tests then call its callbacks directly instead of loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showUrlLoadsWithClientIdAndReportsFinishedPages() {
        String url = "https://games.example.com/lobby";
        modal.showWebViewURL(url);
        // The loaded URL and headers are checked only after the main looper is drained.
        idle();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Exactly one extra header is expected: X-Client-ID, carrying the same device id that
        // JalroZoHelper.getUuid returns.
        assertEquals(Map.of("X-Client-ID", JalroZoHelper.getUuid(activity)), shadowOf(webView).getLastAdditionalHttpHeaders());

        // While a page is starting, the frame and spinner show and the web view stays hidden until
        // the page finishes.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        client.onPageFinished(webView, url);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        // Each finished page is reported to the engine as WebFormCallback followed by its URL.
        assertEquals("WebFormCallback " + url, logs("gshell").get(3));

        // In this trace, a finish on games.example.com keeps the close button hidden, while
        // pay.other.org makes it visible.
        client.onPageFinished(webView, "https://pay.other.org/checkout");
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void closeButtonSendsCloseCommand() {
        close.performClick();
        assertEquals(CLOSE_CMD, logs("gshell").get(3));
    }

    @Test
    public void loadErrorClosesModalAndAlerts() {
        modal.showWebViewURL("https://games.example.com/missing");
        idle();
        client.onPageStarted(webView, "https://games.example.com/missing", null);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // a failed image or favicon leaves the page open
        client.onReceivedError(webView, new Request("https://games.example.com/favicon.ico", false), error);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only a main-frame failure closes the modal. It hides the frame, sends the close command
        // and raises an alert naming the failed URL.
        client.onReceivedError(webView, new Request("https://games.example.com/missing", true), error);
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(CLOSE_CMD, logs("gshell").get(3));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("URL not found", alert.getTitle());
        assertEquals("Could not open https://games.example.com/missing", alert.getMessage());
    }

    @Test
    public void showHtmlThenHide() {
        modal.showWebViewHTML("<p>Bonus round</p>");
        idle();
        assertEquals("<p>Bonus round</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // The page is marked as started first, so the frame is visible when hideWebView has to
        // hide it.
        client.onPageStarted(webView, "about:blank", null);
        modal.hideWebView();
        idle();
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void externalBrowserGetsTheUrl() {
        // Expects an ACTION_VIEW intent whose data is the given URL, so the system browser opens
        // it instead of the modal.
        modal.loadUrlExternalBrowser("https://www.example.com/terms");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/terms"), intent.getData());
    }

    @Test
    public void backGoesBackInWebHistoryFirst() {
        // Back first steps back in the web view's history. Only when it cannot go back does the
        // activity finish.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary. It always reports a
     * GET without headers, redirect or gesture.
     */
    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        Request(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }
}
