/*
 * Extends the platform media controller to insert a bold white "LIVE" label and a
 * picture-in-picture image button into its control bar. Taps on that button reach listeners
 * registered through the IEventDispatcher methods as a "PipTouched" event. showLive and showPip
 * store the wanted visibility in flags, so it applies whether they run before or after
 * setAnchorView creates the views. setAnchorView adds the inserted views and spacers each time it
 * is called.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Space;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

class MyMediaController extends MediaController implements IEventDispatcher {
	private TextView live;
	private ImageView pip;
	private EventDispatcher eventDispatcher;	
	
	/**
	 * Kept so that a label created later in setAnchorView starts with the visibility asked for
	 * earlier; false hides it until showLive(true).
	 */
	private boolean liveVisible = false;
	private boolean pipVisible = false;
	
	public MyMediaController (Context context) {
	    super(context);
		eventDispatcher = new EventDispatcher();
	}

	public void addEventListener(String eventType, IEventListener listener) { eventDispatcher.addEventListener(eventType, listener);}
	public void removeEventListener(String eventType, IEventListener listener) { eventDispatcher.removeEventListener(eventType, listener);}
	
	public void showLive(boolean visible) {
		liveVisible = visible;
		
		// Before setAnchorView has run the label does not exist yet, so only the flag is stored.
		if (live != null) {
			live.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public void showPip(boolean visible) {
		pipVisible = visible;
		
		if (pip != null) {
			pip.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void setAnchorView(View view) {
	    super.setAnchorView(view);
	    
	    try {
		    // Assumes the controller's first child is a ViewGroup whose first child is the button
		    // row; any other structure throws here, and the catch leaves the controller as the
		    // superclass built it.
		    ViewGroup viewGroup = (ViewGroup) this.getChildAt(0);
		    viewGroup = (ViewGroup) viewGroup.getChildAt(0);
		    
		    // A 10 by 1 pixel spacer at index 0 gives left padding and puts the label at index 1,
		    // ahead of the stock controls.
		    viewGroup.addView(new Space(getContext()), 0, new android.widget.LinearLayout.LayoutParams(10, 1));
		    
		    // Built only once and reused on later anchor calls, so the label keeps its state.
		    if (live == null) {
			    live = new TextView(this.getContext());
			    live.setText("LIVE");
			    live.setTypeface(null, Typeface.BOLD);
			    live.setTextColor(0xFFFFFFFF);
			    live.setVisibility(this.liveVisible ? View.VISIBLE : View.GONE);
		    }
		    
		    // A view can have only one parent, so the label is detached from its previous row
		    // first; otherwise addView would throw on a second anchor call.
		    if (live.getParent() != null) {
		    	((ViewGroup)live.getParent()).removeView(live);
		    }
		    
		    viewGroup.addView(live, 1);
		    
		    // Zero-width spacers with equal weight 1, one at index 2 and one at the end, split the
		    // leftover width so the stock controls sit centred between them.
		    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 1);
		    p.weight = 1;
		    viewGroup.addView(new Space(getContext()), 2, p);

		    p = new LinearLayout.LayoutParams(0, 1);
		    p.weight = 1;
		    viewGroup.addView(new Space(getContext()), p);
		    
		    if (pip == null) {
			    pip = new ImageView(this.getContext());
			    pip.setImageResource(R.drawable.adobe_video_pip_start);
			    pip.setBackgroundColor(0x00000000);
			    pip.setVisibility(this.pipVisible ? View.VISIBLE : View.GONE);
			    pip.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reaches listeners added with addEventListener for the event type
						// "PipTouched".
						MyMediaController.this.eventDispatcher.dispatchEvent("PipTouched");
					}
				});
		    }
		    
		    if (pip.getParent() != null) {
		    	((ViewGroup)pip.getParent()).removeView(pip);
		    }
		    
		    // Added after the trailing weighted spacer and followed by a 10 pixel spacer, so the
		    // button sits at the right edge.
		    viewGroup.addView(pip);
		    
		    viewGroup.addView(new Space(getContext()), new android.widget.LinearLayout.LayoutParams(10, 1));
	    }
	    catch (Exception ex) {
	    	// the controller layout is not what was expected; leave it unchanged
	    }
	}	
}
