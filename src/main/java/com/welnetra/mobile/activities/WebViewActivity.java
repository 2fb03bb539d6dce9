/*
 * Shows a URL or an HTML string in a full-screen WebView, with a close button, an optional done
 * title and an optional sponsor icon. showWebView passes the listener through a static field and
 * the other settings as intent extras. onCreate takes that listener and clears the field, and
 * onDestroy notifies the listener. MyWebViewClient keeps links on the same host inside the view,
 * opens mailto links in an email intent and sends other links to an external viewer. Static flags
 * let other code ask whether a web view is open or has just closed.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.net.URL;

public class WebViewActivity extends Activity {
	static public String URL = "URL";
	static public String HTML = "HTML";
	static public String CLOSEBUTTONTITLE = "CLOSEBUTTONTITLE";
	static public String SHOWSPONSORICON = "SHOWSPONSORICON";

	static private boolean _isActive = false;
	static private long _lastActiveTime = 0;

	static public boolean isOrJustWasActive() {
		// True while open and for 1000 ms after onDestroy: a call 500 ms after closing returns
		// true, one 1200 ms after returns false. Only showWebView sets the active flag.
		return _isActive || System.currentTimeMillis() - _lastActiveTime < 1000;
	}

	static IEventListener sActivityDoneListener;
	protected IEventListener listener;

	static public void showWebView(Activity activity, String urlString, IEventListener listener, String closeButtonTitle, boolean showSponsorIcon) {
		// Only one pending listener exists; a second call before onCreate runs replaces the first.
		sActivityDoneListener = listener;
		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		intent.putExtra(URL, urlString);
		// Extras are added only for a non-empty title and a true sponsor flag, so absent extras
		// fall back to the defaults read in onCreate.
		if (closeButtonTitle != null && closeButtonTitle.length() > 0) {
			intent.putExtra(CLOSEBUTTONTITLE, closeButtonTitle);
		}
		if (showSponsorIcon) {
			intent.putExtra(SHOWSPONSORICON, showSponsorIcon);
		}
		activity.startActivity(intent);
		_isActive = true;
	}

	protected boolean alwaysLoadLinksInChrome = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_activity_layout);
		// The listener is taken and the static field cleared, so no later instance reuses or
		// notifies it.
		listener = sActivityDoneListener;
		sActivityDoneListener = null;
		String urlString = getIntent().getStringExtra(URL);
		String htmlString = getIntent().getStringExtra(HTML);
		String closeButtonTitle = getIntent().getStringExtra(CLOSEBUTTONTITLE);
		boolean showSponsorIcon = getIntent().getBooleanExtra(SHOWSPONSORICON, false);

		if (showSponsorIcon) {
			ImageView icon = (ImageView)findViewById(R.id.webview_activity_left_image);
			if (icon != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(SponsorHelper.imageForUpperRight(new UpperRightDelegate()));
			}
		}

		progressView = (ProgressBar)findViewById(R.id.webview_activity_progress);
		// progressView is assigned just before this call, and showProgress starts false, so the
		// spinner begins hidden.
		showSpinner(showProgress);

		webView = (WebView)findViewById(R.id.webview_activity_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		 webView.setBackgroundColor(getBackgroundColor());
		 webView.setWebViewClient(new MyWebViewClient());

		ImageButton closeButton = (ImageButton)findViewById(R.id.webview_activity_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
		});

		TextView doneText = (TextView)findViewById(R.id.webview_activity_done_text);
		if (closeButtonTitle != null && closeButtonTitle.length() > 0) {
			doneText.setText(closeButtonTitle);
		}
		doneText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
		});


		// A non-empty URL wins over HTML; loadedURL is seeded here as the base for the link host
		// checks.
		if (urlString != null && urlString.length() > 0) {
			currentURL = NetUtils.urlAfterSmartDecoding(urlString, false);
			loadedURL = currentURL;
			update();
		} else if (htmlString != null && htmlString.length() > 0) {
			loadHtml(htmlString);
		}
	}

	/**
	 * Subclasses may override this to change the page background.
	 */
	protected int getBackgroundColor() {
		int color = getResources().getColor(R.color.web_view_background_color);
		return color;
	}

	@Override
	protected void onDestroy() {
		// The listener is notified before the activity flags are reset.
		if (listener != null) {
			listener.handleEvent(new Event(""));
		}
		_isActive = false;
		_lastActiveTime = System.currentTimeMillis();
		super.onDestroy();
	}

	private class UpperRightDelegate implements SponsorHelper.ImageUpdateDelegate {
		public void imageUpdateFailed() {}
		  public void imageUpdated(Drawable drawable) {
		    ImageView icon = (ImageView)findViewById(R.id.webview_activity_left_image);
		    if (icon != null) {
		    	icon.setImageDrawable(drawable);
		    }
		  }
	}

	protected ProgressBar progressView;
	private  boolean showProgress = false;
	protected void showSpinner(boolean shouldSpin) {
		showProgress = shouldSpin;
		if (progressView != null) {
			progressView.setVisibility(shouldSpin ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Passes no base URL; does nothing before onCreate has assigned webView.
	 */
	public void loadHtml(String html) {
		if (webView != null) {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}

	protected void update() {
    // Nothing happens when the view already shows currentURL. Otherwise the spinner is hidden by
    // onPageFinished, or by this delayed main-thread task if that never arrives.
    if (webView != null && currentURL != null && !currentURL.equals(webView.getUrl())) {
	    webView.loadUrl(currentURL);
	    showSpinner(true);
	    TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
		    public void run() {
		      showSpinner(false);
		    }
	    }, 10000, 0);
    }
  }

	protected String currentURL;
	protected String loadedURL;
	protected WebView webView;

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto links are always handled here, so they are never loaded in the view, even if
			// no email app exists.
			if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				Intent msg = newEmailIntent(WebViewActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
				try {
					startActivity(msg);
				} catch (ActivityNotFoundException e) {
					// no app can handle this mail link
				}
				return true;
			}
			boolean loadMobile = true;
			// keep links in the web view only when they stay on the loaded page's host
			if (loadedURL != null) {
				if (loadedURL.startsWith("file://")) {
					loadMobile = url.startsWith("file://");
				} else {
					String urlStart = urlStart(loadedURL);
					loadMobile = urlStart.equals(urlStart(url));
				}
			}
			// Returning false lets the WebView load the link itself; loadedURL advances so the
			// next check compares with the new page.
			if (loadMobile && !alwaysLoadLinksInChrome) {
				loadedURL = url;
				return false;
			}

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app can handle this link
			}
			return true;
		}

		private String urlStart(String urlString) {
			String host = "";
			try {
				URL url = new URL(urlString);
				host = url.getHost();
			} catch (Exception e) {
				return "";
			}

			if (host.startsWith("www.")) {
				return host.substring(4);
			} else {
				return host;
			}
		}

		public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The CC extra is set to null when there is no cc address.
			intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[] { cc } : null);
			intent.setType("message/rfc822");
			return intent;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showSpinner(false);
		}
	}

}
