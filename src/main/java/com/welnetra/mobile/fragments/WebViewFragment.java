package com.welnetra.mobile.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;

import java.net.URL;

///////////////////////////////////////////////////////////////
//
// WebViewFragment
//
///////////////////////////////////////////////////////////////

public class WebViewFragment extends BaseFragment
{
	///////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////
	
	protected View			containerView;
	protected WebView		webView;
	protected String		currentURL;
	protected String		loadedURL;
	protected ProgressBar	progressView;
	protected boolean		alwaysLoadLinksInChrome = false;
	protected String		pendingHTML				= null;

	///////////////////////////////////////////////////////////////
	// WebViewFragment Methods
	///////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate main view
		containerView = inflater.inflate(R.layout.webview_fragment_layout, container, false);
		
        // Get progress view
        progressView = (ProgressBar) containerView.findViewById(R.id.webview_fragment_progress);        
        // The spinner may be requested before the view exists. The remembered flag is applied here
        // once the bar is inflated.
        showSpinner(showProgress);
        
		// Get and set up webview
        webView = (WebView) containerView.findViewById(R.id.webview_fragment_webview);
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(getBackgroundColor());
		webView.setWebViewClient(new MyWebViewClient());

        // Load URL if we have one
		if (getURL() != null && getURL().length() > 0)
		{
			// setData() handles placeholder substitution and loading. Without a URL, update()
			// still flushes any HTML queued by loadHtml().
			setData(getURL());
		}
		else
		{
			update();
		}
		
		return containerView;
	}
	
	protected int getBackgroundColor()
	{
		return getResources().getColor(R.color.web_view_background_color);
	}
	
	/**
	 * Holds the last requested spinner state while progressView is still null.
	 */
	private boolean showProgress = false;
	
	protected void showSpinner(boolean show)
	{
		showProgress = show;
		
		if (progressView != null)
		{
			progressView.setVisibility( show ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Before the WebView exists, only the most recent HTML is kept. update() loads it once the
	 * view is created.
	 */
	public void loadHtml(String htmlString)
	{
		if (webView != null)
		{
			webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		}
		else
		{
			pendingHTML = htmlString;
		}
	}
	
	@Override
	public void setData(Object data)
	{
		super.setData(data);
		   
        // Set current URL
		String newURL = (String) data;
		
		// Substitute accent color if necessary
		if (newURL != null)
		{
			// If this is a query for the accent color, substitute it in
			if (newURL.contains("accent_color=accent_color_value"))
			{
				// Colour resources come back as "#RRGGBB" (7 chars) or "#AARRGGBB" (9 chars). Both
				// are reduced to six hex digits, e.g. "#FF1A2B3C" gives "1A2B3C". Any other length
				// falls back to "888888".
				String accentColor	= ResourceUtils.getResourceString(R.color.accentColor, "");
				String hexAccent	= "888888";
				
				if (accentColor.length() == 7)
				{
					hexAccent	= accentColor.substring(1);
				}
				else if (accentColor.length() == 9)
				{
					hexAccent	= accentColor.substring(3);
				}
				
				newURL = newURL.replace("accent_color_value", hexAccent);
			}
			
			// If this is a query for dark mode, disable it
			if (newURL.contains("dark_mode=dark_mode_value"))
			{
				// The dark_mode placeholder is always filled with "false".
				newURL = newURL.replace("dark_mode_value", "false");
			}
		}

		// Update URL's
		currentURL	= data != null ? NetUtils.urlAfterSmartDecoding(newURL, false) : null;
		// loadedURL is the page whose host decides in-view navigation. It is reset on every
		// setData().
		loadedURL	= currentURL;
	   
		// Update now
		update();
	}
	
	@Override
	protected void update()
	{
		// Ensure we have a WebView and content to load up
		if (webView != null && currentURL != null && !currentURL.equals(webView.getUrl()) )
		{
			// Load it up
			webView.loadUrl(currentURL);
			
			// Show spinner until it's loaded
			showSpinner(true);
			
			// If it's taking a long time, it probably failed
			TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
			{
				// Hides the spinner after 10000 ms even if onPageFinished never fires.
				@Override
				public void run()
				{
					showSpinner(false);
				}
			}, 10000, 0);
			
			return;
		}
		
		// Load up pending HTML if necessary
		if (webView != null && pendingHTML != null)
		{
			loadHtml(pendingHTML);
			
			pendingHTML = null;
		}
	}

	protected String getQueryString()
	{
		return "";
	}
	
	protected String getURL()
	{
		return "";
	}

	///////////////////////////////////////////////////////////////
	// MyWebViewClient
	///////////////////////////////////////////////////////////////
	
	class MyWebViewClient extends WebViewClient
	{
		public void onPageFinished(WebView view, String url)
		{
			showSpinner(false);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // mailto links open an email send intent built from the parsed address, subject, body
            // and cc instead of loading.
            if (url.startsWith("mailto:")) 
            {
                MailTo mailTo = MailTo.parse(url);
                Intent i = newEmailIntent(getActivity(), mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app can handle this mail link
                }
                
                return true;
            }
            
			// We want links with the same host to remain in the web view
			String currentHost		= loadedURL != null ? loadedURL : "";
			boolean sameHostName	= false;

			// If this is a file, keep in in the WebView.
			// If not, by default, keep same hosts together.
			if ( currentHost.length() > 0 && currentHost.startsWith("file://"))
			{
				// If the new url is a file, don't send it to Chrome
				sameHostName = url.startsWith("file://");
			}
			else
			{
				// See if the current and new urls have the same hostname
				sameHostName = loadedURL != null ? urlStart(loadedURL).equals(urlStart(url)) : true;
			}
			
			// alwaysLoadLinksInChrome sends even same-host links to an external viewer.
			if ( sameHostName && !alwaysLoadLinksInChrome)
			{
				// Load up link in this view
				loadedURL = url;
				return false;
			}
			
			// Start an intent to launch this link in Chrome
			Intent intent = new Intent("android.intent.action.VIEW");
			
			// Add query string if we have one
			String queryString	= getQueryString();
			
			// The subclass query string is appended only to links leaving the WebView.
			Uri data = Uri.parse( queryString != null && queryString.length() > 0 ? StringUtils.addQueryToUrlString(url, getQueryString()) : url);

			intent.setData(data);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app can handle this link
			}

			return true;
		}

		private String urlStart(String url)
		{
			try
			{
				URL url2 = new URL(url);
				String host = url2.getHost();
				
				// Substitute www.domain.com with domain.com to avoid false reports of different hosts
				// unlike mobile.domain.com
				if (host.startsWith("www."))
				{
					host = host.substring(4);
				}
				
				return host;
			}
			catch (Exception e)
			{
			}
			
			return "";
		}
		
	    public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	        intent.putExtra(Intent.EXTRA_TEXT, body);
	        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[] { cc } : null);
	        intent.setType("message/rfc822");
	        return intent;
	    }
	}
}
