/*
 * Shows a full-window web overlay above the activity for native code, which receives this instance
 * through initModalFormFieldJNI and is told about finished pages and close requests through
 * WebFormCallback. Public show and hide calls only post messages to m_handler, so creation,
 * loading and hiding run one after another on the thread that built this object. The overlay is a
 * FrameLayout holding a centred spinner, the WebView and a corner close button; the WebViewClient
 * switches between them as pages start, finish or fail, and sends CLOSE_CMD to native code when
 * the main frame fails or the button is tapped.
 */
package com.jalrozo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class JalroZoWebView {
	private static String TAG = JalroZoWebView.class.getSimpleName();
	
	private Activity m_activity;
	private WebView m_web_view;
	private ProgressBar m_progress_bar;
	private FrameLayout m_frame;
	private Button m_close_button;
	
	// handler message ids and bundle keys
	private final int MSG_CREATE_WEBVIEW = 0;
	private final int MSG_SHOW_WEBVIEW_URL = 1;
	private final int MSG_SHOW_WEBVIEW_HTML = 2;
	private final int MSG_HIDE_WEBVIEW = 3;
	private final String KEY_URL = "URL";
	private final String KEY_HTML = "HTML";
	/**
	 * Sent through WebFormCallback in place of a url, so native code gets close requests on the
	 * same channel as finished pages.
	 */
	private final String CLOSE_CMD = "#ng-command:{\"close\":\"true\"}";

	// host of the last requested url, pages outside it show the close button
	private String m_main_domain = "";
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread; the activity builds
	 * this object in onCreate, so messages run on the main thread.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CREATE_WEBVIEW:
					// Guards against duplicate create messages, since the show methods can queue
					// another before the first has been handled.
					if (m_web_view == null)
						createWebView();
					break;
				case MSG_SHOW_WEBVIEW_URL: {												
					String url = msg.getData().getString(KEY_URL);
					// identify the device to the server
					Map<String, String> header_fields = new HashMap<String, String> ();
					header_fields.put("X-Client-ID", JalroZoHelper.getUuid(m_activity));
	
					// Relies on the create message having been queued earlier, so m_web_view
					// exists by the time this message is handled.
					m_web_view.loadUrl(url, header_fields);
		        	}
		        	break;
				case MSG_SHOW_WEBVIEW_HTML: {
					String html = msg.getData().getString(KEY_HTML);
					// With a null base URL the page loads as about:blank, so relative links in the
					// HTML have nothing to resolve against.
					m_web_view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		        }
		        break;
				case MSG_HIDE_WEBVIEW:					
					// Only the frame is hidden; the WebView keeps its page and history for
					// processBackPress.
					m_frame.setVisibility(View.GONE);
					break;
			}
		}
	};
	
	public JalroZoWebView(Activity activity) {
		Log.d(TAG, "JalroZoWebView");
		
		m_activity = activity;
		
		// Native code gets this instance before any queued message is handled.
		JalroZoWebView.initModalFormFieldJNI(this);
        
		// create all objects on the UI thread
	    m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
	}
	
	private void createWebView() {
		Log.d(TAG, "createWebView");
		
		m_frame = new FrameLayout (m_activity);
		m_frame.setBackgroundColor(Color.parseColor("#AAAAAA"));
		// The frame stays hidden until the first page starts loading.
		m_frame.setVisibility(View.GONE);
		
		// addContentView places the frame above the existing content and makes it fill the window.
		m_activity.addContentView(m_frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// progress bar shown while a page is loading
		m_progress_bar = new ProgressBar(m_activity);
		m_progress_bar.setVisibility(View.GONE);

		LayoutParams bar_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bar_params.gravity = Gravity.CENTER;
		m_frame.addView(m_progress_bar, bar_params);
			
		m_web_view = new WebView(m_activity);
		WebSettings settings = m_web_view.getSettings();

		// mark requests as coming from the modal
		settings.setUserAgentString("RiverModal/1.0.0 " + settings.getUserAgentString());

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
			// fit the page to the screen width
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setMinimumFontSize(5);
		// Lets page scripts call window.open without a user gesture.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
			
		m_web_view.setVisibility(View.GONE);
		m_web_view.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	// Returning false makes the WebView load every link itself, so navigation
			    	// stays in the overlay and still fires onPageStarted and onPageFinished.
			    	return false;
			    }

			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    	Log.d(TAG, "onPageStarted");

		    		// While a page loads, only the grey frame and the spinner are shown; the page
		    		// and the close button are hidden.
		    		m_frame.setVisibility(View.VISIBLE);
				m_progress_bar.setVisibility(View.VISIBLE);
		    		view.setVisibility(View.GONE);
		    		m_close_button.setVisibility(View.GONE);
			    }

		        @Override
		        public void onPageFinished(WebView view, String url) {			  
				Log.d(TAG, "onPageFinished");

				m_progress_bar.setVisibility(View.GONE);
		        	view.setVisibility(View.VISIBLE);

		        	// report every finished url to the native side
		        	JalroZoWebView.WebFormCallback(url);
		
				if (url.indexOf(m_main_domain) == -1) {
					Log.d(TAG, "onPageStarted: show close button");
					m_close_button.setVisibility(View.VISIBLE);
				} else {
					Log.d(TAG, "onPageStarted: hide close button");
					m_close_button.setVisibility(View.GONE);
				}
		        }

		        @Override
		        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		        	Log.d(TAG, "Error occured while opening url " + request.getUrl());
		        	// a failed image or other sub-resource leaves the page open
		        	if (!request.isForMainFrame())
		        		return;

		        	// Hides the whole overlay before the dialog explains which url failed.
		        	m_frame.setVisibility(View.GONE);

		        	// tell the native side the form is closed
		        	JalroZoWebView.WebFormCallback(CLOSE_CMD);
	    			
		            AlertDialog alert_dialog = new AlertDialog.Builder(m_activity).create();  
		            alert_dialog.setTitle("URL not found");
		            alert_dialog.setMessage("Could not open " + request.getUrl());  

		            alert_dialog.show();
		        }
		    }); 
		
		LayoutParams view_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view_params.gravity = Gravity.CENTER;
		m_frame.addView(m_web_view, view_params);
			
		m_close_button = new Button(m_activity);
		m_close_button.setVisibility(View.GONE);
		m_close_button.setBackgroundResource(R.drawable.close);
		m_close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        	// The click only notifies native code; it does not hide the frame itself.
		        	JalroZoWebView.WebFormCallback(CLOSE_CMD);
		      }
		});
			
		LayoutParams but_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// END places the button top-right in left-to-right layouts and top-left in right-to-left
		// ones.
		but_params.gravity = Gravity.TOP | Gravity.END;
		m_frame.addView(m_close_button, but_params);

		// close button is 5% of the screen width
		int button_size = (int) (0.05 * m_activity.getWindowManager().getDefaultDisplay().getWidth());
		// Changing the params after addView takes effect at the next layout pass; for example a
		// 1080 px wide display gives a 54 px square button.
		m_close_button.getLayoutParams().width = button_size;
		m_close_button.getLayoutParams().height = button_size;
		
		// start with no cookies and an empty cache
		CookieManager cookie_manager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A null callback means the result of the removal is not reported.
			cookie_manager.removeAllCookies(null);
		} else {
			cookie_manager.removeAllCookie();
		}
		
	    // Passing true also deletes cached files on disk, not just the memory cache.
	    m_web_view.clearCache(true);
	}
	
	public void showWebViewURL(String url) {
		Log.d(TAG, "showWebViewURL");
		
		// m_web_view is read on the caller's thread; the create message queued here runs before
		// the load message below, since the handler processes messages in order.
		if (m_web_view == null) {
			m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
		}

		try {
			// getHost returns null for strings without a scheme, such as "example.com/page", which
			// takes the fallback to an empty domain.
			m_main_domain = Uri.parse(url).getHost();

			if (m_main_domain == null)
				throw new Exception("m_main_domain is null");
		} catch (Exception e) {
			m_main_domain = "";
			Log.d(TAG, "Incorrect main url domain, possibly problems with webview: " + url);
		}
		
		// obtainMessage sets the target handler and the what code; the url travels in the Bundle.
		Message message = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_URL);
		
		Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        message.setData(bundle);

		m_handler.sendMessage(message);
	}

	public void showWebViewHTML(String html) {
		Log.d(TAG, "showWebViewHTML");
		
		// Same ordering as showWebViewURL, but m_main_domain keeps the value from the last url.
		if (m_web_view == null) {
			m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
		}
		
		Message message = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_HTML);

		Bundle bundle = new Bundle();
        bundle.putString(KEY_HTML, html);
        message.setData(bundle);

		m_handler.sendMessage(message);
	}

	public void hideWebView() {
    		Log.d(TAG, "hideWebView");
		m_handler.sendEmptyMessage(MSG_HIDE_WEBVIEW);
	}
	
   private static native void initModalFormFieldJNI(JalroZoWebView slotoking_web_view);
   private static native void WebFormCallback(String command);

    /**
     * Returns true only when the overlay consumed the back press by going back one page.
     */
    public boolean processBackPress() {   
       // go back in webpage
       if (m_web_view != null && m_web_view.canGoBack()) {
    	   m_web_view.goBack();
    	   return true;
       }
 
       return false; 
   }

   public void loadUrlExternalBrowser(String url) {
	   // ACTION_VIEW hands the url to another app; startActivity throws if no app can handle it.
	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	   m_activity.startActivity(intent);
   }
}
