/*
 * Shows one message with linkified web addresses. The text is stored on the fragment, so
 * setMessage works before or after the view exists, and onCreateContentView applies whatever was
 * stored last.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetra.mobile.library.R;

public class CenteredMessageFragment extends BaseFragment {
	
	private TextView textView;
	private String message = "";

	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View containerView = inflater.inflate(R.layout.centered_message_fragment_layout, container, false);
		textView = (TextView)containerView.findViewById(R.id.centered_message_fragment_layout_message);
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setText(message);
		
		return containerView;
	}
	
	/**
	 * Before the view is created this only stores the text; afterwards it also shows it
	 * immediately.
	 */
	public void setMessage(String message){
		this.message = message;
		if(this.textView != null){
			this.textView.setText(message);
		}
	}
	
}
