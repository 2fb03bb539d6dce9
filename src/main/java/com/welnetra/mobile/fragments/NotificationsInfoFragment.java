/*
 * Shows the notification options as checkboxes under a description, and adds a free-trial note
 * when the tracker reports a trial without free notification access. Each checkbox toggles its
 * option's tag in the shared options list. The whole list is written back through
 * NotificationHelper when the fragment is destroyed.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.NotificationHelper;

import java.util.ArrayList;

public class NotificationsInfoFragment extends ScrollingInfoFragment
{
	@java.lang.Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		baseName = "NotificationViewController";
	}

	@java.lang.Override
	public void onDestroy()
	{	
		// Toggles are saved only here. options is filled by addOptions, which must already have
		// run through addViews.
		NotificationHelper.setNotificationOptions(options);
		
		super.onDestroy();
	}

	ArrayList<NotificationHelper.Option> options;
	
	@java.lang.Override
	protected void addViews()
	{
		addTextView(R.string.notification_info_description);
		addSpacer(20);
		
		addOptions();
		
		if (!Tracker.getInstance().userCanSeeNotificationsFree && Tracker.getInstance().userUsingFreeTrial())
		{
			addSpacer(20);
			addTextView(R.string.notification_info_free_trial);
		}
	}
	
	protected void addOptions()
	{
		options = NotificationHelper.getNotificationOptions();
		for (final NotificationHelper.Option option : options)
		{
			addCheckbox(
				option.name,
				option.enabled,
				new View.OnClickListener() {

					@java.lang.Override
					public void onClick(View v)
					{
						// The state is read after the click has toggled it, so c is the new value.
						boolean c = ((CheckBox) v).isChecked();
						
						setTagEnabled(option.tag, c);
					}
				}
			);
		}
	}
	
	private void setTagEnabled(String tag, boolean enabled)
	{	
		NotificationHelper.setTagEnabled(options, tag, enabled);
	}
}
