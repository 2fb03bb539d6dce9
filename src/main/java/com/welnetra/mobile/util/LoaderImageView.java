/*
 * A LinearLayout that shows a spinner while it loads an image, from one URL or from the first of
 * several URLs that yields one, on a background task group. Each request replaces mCurrentTask.
 * The LoadTask posts its drawable back through SetImageTask, which applies it on the main thread
 * only if that task is still current, then hides the spinner and runs the optional loaded
 * callback. A request with no URLs clears the current task, so any result still in flight is
 * dropped.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welnetra.mobile.util.TaskUtils.ITask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LoaderImageView extends LinearLayout {
	//
	// Public params
	//
	public boolean showSpinner = true;

	/**
	 * Task group name passed to TaskUtils for every load this view starts.
	 */
	public String taskGroup = "images";

	//
	// Private params
	//
	private Context mContext;
	private ImageView mImage;
	private ProgressBar mSpinner;
	private Drawable mDrawable;
	/**
	 * Callback run after a drawable is applied, and replaced by each non-empty request.
	 */
	private ITask mLoadedTask;

	private String mLoadingURL;
	/**
	 * Identity token compared by SetImageTask, so only the latest request's result is shown.
	 */
	private LoadTask mCurrentTask;
	
	//
	// Constants
	//
	public static String LoaderImageView_Loaded = "LoaderImageView_Loaded";
	
	//
	// Initialization
	//
	public LoaderImageView(Context context, String url) {
		super(context);
		instantiate(context, url);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The "image" attribute is read without a namespace, and when it is absent the view starts
		// empty.
		String url = attrs.getAttributeValue(null, "image");
		if (url != null)
			instantiate(context, url);
		else
			instantiate(context, null);
	}
	
	private void instantiate(Context context, String url)
	{
		mContext = context;
		
		mImage = new ImageView(mContext);
		// The image fills the layout, and FIT_CENTER scales the drawable to fit inside it while
		// keeping its proportions.
		mImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mImage.setScaleType(ScaleType.FIT_CENTER);
		
		mSpinner = new ProgressBar(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.weight = 1;
		
		mSpinner.setLayoutParams(layoutParams);
		mSpinner.setIndeterminate(true);
		mSpinner.setVisibility(View.GONE);

		addView(mSpinner);
		addView(mImage);
		
		if (url != null)
			setImageDrawable(url);
	}
	

	//
	// Loading functions
	//
	public void setImageDrawable(String url)
	{
		setImageDrawable(url,(ITask) null);
	}
		
	public void setImageDrawable(String url,ITask loadedTask)
	{
		// A URL equal to the last one requested, ignoring case, is ignored. mLoadingURL is only
		// cleared by an empty request or the array form, so repeating the same URL after it has
		// loaded does nothing.
		if (mLoadingURL != null && url != null && mLoadingURL.equalsIgnoreCase(url))
			return;
		
		mDrawable = null;
		// An empty string is handled like null: the state is cleared and both views are hidden.
		if (url != null && url.length() > 0) {
			mLoadingURL = url;
			mLoadedTask = loadedTask;
			mSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
			// The image view stays hidden until a result arrives, unlike the array form with a
			// default image.
			mImage.setVisibility(View.GONE);
			mCurrentTask = new LoadTask(url);
			TaskUtils.runTaskInBackground(mCurrentTask,taskGroup);
		}
		else {
			mLoadingURL = null;
			mCurrentTask = null;
			mSpinner.setVisibility(View.GONE);
			mImage.setVisibility(View.GONE);
		}
	}

	public void setImageDrawable(String[] url)
	{
		setImageDrawable(url,(ITask) null,0);
	}
	
	public void setImageDrawable(String[] url,int defaultImage)
	{
		setImageDrawable(url,(ITask) null,defaultImage);
	}

	public void setImageDrawable(String[] url,ITask loadedTask)
	{
		setImageDrawable(url,loadedTask,0);
	}

	
	
	public void setImageDrawable(String[] urls,ITask loadedTask,int defaultImage)
	{
		// The array form clears mLoadingURL, so it is not subject to the repeat check above.
		mLoadingURL = null;
		mDrawable = null;
		if (urls != null && urls.length > 0) {
			mSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
			
			// A positive resource id is shown as a placeholder beside the spinner until a result
			// replaces it.
			if (defaultImage > 0) {
				mImage.setImageResource(defaultImage);
				mImage.setVisibility(View.VISIBLE);
			}
			else
				mImage.setVisibility(View.GONE);
			
			mLoadedTask = loadedTask;
			
			mCurrentTask = new LoadTask(urls);
			TaskUtils.runTaskInBackground(mCurrentTask,taskGroup);
		}
		else {
			mCurrentTask = null;
			mSpinner.setVisibility(View.GONE);
			mImage.setVisibility(View.GONE);
		}
		
	}
	
	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException
    {
	    // The URL's content is cast to an InputStream, which is closed in finally even if decoding
	    // throws.
	    InputStream is = (InputStream) new URL(url).getContent();
	    try {
	        return Drawable.createFromStream(is, "name");
	    } finally {
	        is.close();
	    }
	}
	
	//
	// Utility classes
	//
	private class LoadTask implements ITask
	{
		String[] imageUrls;
		
		LoadTask(String url)
		{
			imageUrls = new String[1];
			imageUrls[0] = url;
		}
		
		LoadTask(String[] urls)
		{
			imageUrls = urls;
		}
		
		@Override
		public void run() {
			// URLs are tried in order, and an IOException moves on to the next. If every URL fails
			// or decodes to null, nothing is posted and the spinner stays visible.
			for (int i = 0; i < imageUrls.length; i++)
			{
				try {
					// The drawable is handed to SetImageTask, which applies it on the main thread
					// only if this task is still the current one.
					Drawable drawable = getDrawableFromUrl(imageUrls[i]);
					if (drawable != null)
					{
						TaskUtils.runTaskInMainThread(new SetImageTask(this, drawable));
						return;
					}
					
				} catch (IOException e) {
					
				}				
			}			
		}
	}
	
	private class SetImageTask implements ITask
	{
		private final LoadTask mTask;
		private final Drawable mResult;
		
		SetImageTask(LoadTask task, Drawable drawable)
		{
			mTask = task;
			mResult = drawable;
		}
		
		@Override
		public void run() {
			// A newer request, or a cleared one, has replaced this task, so the stale drawable is
			// discarded.
			if (mCurrentTask != mTask)
				return;
			mDrawable = mResult;
			mImage.setImageDrawable(mDrawable);
			mImage.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
			
			if (mLoadedTask != null)
				mLoadedTask.run();
		}
	}
}
