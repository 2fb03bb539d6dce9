/*
 * Keeps the user's push-notification choices as one stored boolean per tag and sends the enabled
 * set of tags either to Firebase topics or to the channels of the current Parse installation.
 * initialize must run after context, buildYear and useFirebaseNotifications are set, because it
 * reads the stored flags into registeredTypes. registeredTypes is the baseline that later
 * registrations are compared against. A change flows through setNotificationOptions: the flags are
 * written, and registerTagsWithServer reports opt-ins and opt-outs, adds tag_everyone_updates and
 * hands the list to callFirebase or callParse. Suspension saves the visible options as a
 * "tag=enabled" string, disables them all, and restores them on resume.
 */
package com.welnetra.mobile.util;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

public class NotificationHelper extends EventDispatcher
{
	/**
	 * While this is null, registerTagsWithServer returns at once, so nothing is registered and the
	 * prompted flag is not set.
	 */
	public static Context context;
	/**
	 * When set, every stored tag flag is keyed as the tag plus "_" plus this value, so choices
	 * saved under one build year are not read under another; null uses the bare tag.
	 */
	public static String buildYear;
	/**
	 * Selects Firebase topics over Parse channels in registerTagsWithServer, and enables the
	 * first-launch forced registration in initialize.
	 */
	public static boolean useFirebaseNotifications;
	/**
	 * When true, the admin option is listed by getNotificationOptions; hadAdminUpdatesAtLaunch can
	 * also list it.
	 */
	public static boolean addAdminTag;
	public static boolean addTestingTag;
	
	public static final String tag_race_added_to_app = "tag_race_added_to_app";
	public static final String tag_race_starts_tomorrow = "tag_race_starts_tomorrow";
	public static final String tag_rosters_available = "tag_rosters_available";
	public static final String tag_registration_open = "tag_registration_open";
	public static final String tag_breaking_news = "tag_breaking_news";
	public static final String tag_stage_starting = "tag_stage_starting";
	public static final String tag_video_starting = "tag_video_starting";
	public static final String tag_approaching_climb = "tag_approaching_climb";
	public static final String tag_approaching_sprint = "tag_approaching_sprint";
	public static final String tag_approaching_finish_10k = "tag_approaching_finish_10k";
	public static final String tag_approaching_finish = "tag_approaching_finish";
	public static final String tag_results_available = "tag_results_available";
	public static final String tag_recap_available = "tag_recap_available";
	public static final String tag_replay_available = "tag_replay_available";
	public static final String tag_highlights_available = "tag_highlights_available";
	public static final String tag_videos_available = "tag_videos_available";
	public static final String tag_photos_available = "tag_photos_available";
	public static final String tag_general_updates = "tag_general_updates";
	public static final String tag_everyone_updates = "tag_everyone_updates";
	public static final String tag_admin_updates = "tag_admin_updates";
	public static final String tag_test_notifications = "tag_test_notifications";
	
	/**
	 * The tags whose stored flags initialize reads. tag_everyone_updates is absent because
	 * registration adds it to every list and no flag is ever stored for it.
	 */
	private static final String allTags[] =  
	{ 
		tag_race_added_to_app,
		tag_race_starts_tomorrow,
		tag_rosters_available,
		tag_registration_open,
		tag_breaking_news,
		tag_stage_starting,
		tag_video_starting,
		tag_approaching_climb,
		tag_approaching_sprint,
		tag_approaching_finish_10k,
		tag_approaching_finish,
		tag_results_available,
		tag_recap_available,
		tag_replay_available,
		tag_highlights_available,
		tag_videos_available,
		tag_photos_available,
		tag_general_updates,
		tag_admin_updates,
		tag_test_notifications
	};
	
	private static String kNotificationsSuspendedKey = "notificationsSuspended";
	private static String kSuspendedCategoriesKey = "suspendedCategories";
	/**
	 * Set to true by registerTagsWithServer once it gets past its early returns;
	 * havePromptedUserForNotifications reads it.
	 */
	private static String kHaveRegisterTagsWithServerKey = "haveRegisterTagsWithServer";
	private static String kHaveRegisteredWithFirebaseKey = "HaveRegisteredWithFirebase";
	
	/**
	 * Captured by initialize so the admin and test options stay listed on a device that already
	 * had them enabled, even when addAdminTag or addTestingTag is false.
	 */
	private static boolean hadAdminUpdatesAtLaunch = false;
	private static boolean hadTestUpdatesAtLaunch = false;
	
	/**
	 * Rebuilds registeredTypes from the stored flags, e.g. flags set for tag_stage_starting and
	 * tag_breaking_news give [tag_breaking_news, tag_stage_starting] in allTags order.
	 */
	public static void initialize()
	{
		registeredTypes = new ArrayList<>();
		
		for (String tag : allTags)
		{
			if (getTagEnabled(tag))
			{
				registeredTypes.add(tag);
			}
		}
		
		// Must follow the loop, since both values depend on the rebuilt registeredTypes.
		hadAdminUpdatesAtLaunch = registeredTypes.contains(tag_admin_updates);
		hadTestUpdatesAtLaunch = registeredTypes.contains(tag_test_notifications);
		
		if (useFirebaseNotifications)
		{
			boolean haveRegisteredWithFirebase = UserDefaults.getInstance().getBoolean(kHaveRegisteredWithFirebaseKey, false);
		
			// The registration is forced because registeredTypes already equals these tags, so an
			// unforced call would stop at haveSameStrings. The force also makes callFirebase
			// subscribe every tag.
			if (!haveRegisteredWithFirebase && registeredTypes.size() > 0)
			{
				// A copy is passed because callFirebase clears registeredTypes before adding the
				// new list; passing registeredTypes itself would leave it empty.
				registerTagsWithServer(new ArrayList<>(registeredTypes), true);
			}
		}
	}
	
	public static boolean getNotificationsSuspended()
	{
		return UserDefaults.getInstance().getBoolean(kNotificationsSuspendedKey, false);
	}

	public static void setNotificationsSuspended(boolean val)
	{
		// Returning on no change keeps a second suspend from overwriting the saved snapshot with
		// the all-disabled options.
		if (getNotificationsSuspended() == val)
		{
			return;
		}
		
		if (val)
		{
			// The snapshot is taken before disabling, and it holds only the options
			// getNotificationOptions currently lists.
			setSuspenedCategories(getNotificationOptions());
			
			ArrayList<Option> options = getNotificationOptions();
			
			for (Option option : options)
			{
				option.enabled = false;
			}
			
			// Runs while the suspended flag is still false, so setNotificationOptions writes the
			// disabled flags and registers just tag_everyone_updates instead of storing a
			// snapshot.
			setNotificationOptions(options);
			
			UserDefaults.getInstance().setBoolean(kNotificationsSuspendedKey, true);
		}
		else
		{
			// Cleared first so that setNotificationOptions applies the restored options instead of
			// saving them back as the snapshot.
			UserDefaults.getInstance().setBoolean(kNotificationsSuspendedKey, false);
			
			ArrayList<Option> options = getSuspendedCategories();
			
			// An empty snapshot leaves the current flags and registration untouched.
			if (options.size() > 0)
			{
				setNotificationOptions(options);
				setSuspenedCategories(new ArrayList<Option>());
			}
		}
	}

	/**
	 * Parses the string written by setSuspenedCategories, e.g.
	 * "tag_breaking_news=true,tag_stage_starting=false" gives two options; only the text "true"
	 * counts as enabled. An empty string gives an empty list.
	 */
	private static ArrayList<Option> getSuspendedCategories()
	{
		ArrayList<Option> suspendedCategories = new ArrayList<>();
		
		String sCategories = UserDefaults.getInstance().getString(kSuspendedCategoriesKey, "");
		
		if (sCategories.length() > 0)
		{
			String categories[] = sCategories.split(",");
			
			for (String category : categories)
			{
				String cleaner[] = category.split("=");
				Option option = new Option(titleForTag(cleaner[0]), cleaner[0], cleaner[1].equals("true"));
				suspendedCategories.add(option);
			}
		}
		
		return suspendedCategories;
	}
	
	/**
	 * Serializes each option as tag=enabled, joined with ',' by appendWithSeparator, and stores
	 * the result under kSuspendedCategoriesKey.
	 */
	private static void setSuspenedCategories(ArrayList<Option> options)
	{
		String sCategories = "";
		
		for (Option option : options)
		{
			sCategories = StringUtils.appendWithSeparator(sCategories, option.tag + "=" + option.enabled, ",");
		}
		
		UserDefaults.getInstance().setString(kSuspendedCategoriesKey, sCategories);
	}
	
	/**
	 * Writes the visibility key that useThisOne reads through StyleManager when deciding whether
	 * getNotificationOptions lists the tag.
	 */
	public static void setIncludeTagInOptions(String tag, boolean value)
	{
		StyleManager.instance.setBoolean(NotificationHelper.visibleKeyForTag(tag), value);
	}

	/**
	 * Returns the string resource id of the option title. Any tag not matched returns 0,
	 * tag_everyone_updates included, and addOption skips those tags.
	 */
	public static int titleForTag(String tag)
	{
		int index = 0;
		
		if (tag.equals(tag_race_added_to_app))
		{
			index = R.string.notification_race_added_to_app;
		}
		else if (tag.equals(tag_race_starts_tomorrow))
		{
			index = R.string.notification_race_starts_in_24_hours;
		}
		else if (tag.equals(tag_rosters_available))
		{
			index = R.string.notification_rosters_available;
		}
		else if (tag.equals(tag_registration_open))
		{
			index = R.string.notification_registration_open;
		}
		else if (tag.equals(tag_stage_starting))
		{
			index = R.string.notification_stage_starting;
		}
		else if (tag.equals(tag_video_starting))
		{
			index = R.string.notification_video_starting;
		}
		else if (tag.equals(tag_approaching_climb))
		{
			index = R.string.notification_approaching_climb;
		}
		else if (tag.equals(tag_approaching_sprint))
		{
			index = R.string.notification_approaching_sprint;
		}
		else if (tag.equals(tag_approaching_finish_10k))
		{
			index = R.string.notification_approaching_finish_10k;
		}
		else if (tag.equals(tag_approaching_finish))
		{
			index = R.string.notification_approaching_finish;
		}
		else if (tag.equals(tag_results_available))
		{
			index = R.string.notification_results_available;
		}
		else if (tag.equals(tag_recap_available))
		{
			index = R.string.notification_recap_available;
		}
		else if (tag.equals(tag_replay_available))
		{
			index = R.string.notification_replay_available;
		}
		else if (tag.equals(tag_highlights_available))
		{
			index = R.string.notification_highlights_available;
		}
		else if (tag.equals(tag_videos_available))
		{
			index = R.string.notification_videos_available;
		}
		else if (tag.equals(tag_photos_available))
		{
			index = R.string.notification_photos_available;
		}
		else if (tag.equals(tag_general_updates))
		{
			index = R.string.notification_general_updates;
		}
		else if (tag.equals(tag_breaking_news))
		{
			index = R.string.notification_breaking_news;
		}
		else if (tag.equals(tag_admin_updates))
		{
			index = R.string.notification_admin_updates;
		}
		else if (tag.equals(tag_test_notifications))
		{
			index = R.string.notification_test_notifications;
		}
		
		return index;
	}
	
	public static boolean havePromptedUserForNotifications()
	{
		return UserDefaults.getInstance().getBoolean(kHaveRegisterTagsWithServerKey, false);
	}
	
	/**
	 * Acts only while the prompted flag is unset. The flag is set only if registerTagsWithServer
	 * gets past its early returns, so with a null context the next call enables the tags again.
	 */
	public static void promptUserForDefaultNotifications(ArrayList<String> tags)
	{
		// here we'll register a set of notification options pretending like a complete dialog happened
		
		if (havePromptedUserForNotifications())
		{
			return;
		}
		
		for (String tag : tags)
		{
			setTagEnabled(tag, true);
		}
		
		registerTagsWithServer(tags);
	}

	///////////// the notification list /////////////////////
	
	public static ArrayList<Option> getNotificationOptions()
	{
		// The boolean given to addOption is the default visibility of the option, not whether it
		// is enabled; the enabled state comes from the stored flag. The list order is the display
		// order.
		ArrayList<Option> options = new ArrayList<>();
		
		addOption(options, tag_race_added_to_app, false);
		addOption(options, tag_race_starts_tomorrow, true);
		addOption(options, tag_rosters_available, true);
		addOption(options, tag_registration_open, false);
		
		addOption(options, tag_breaking_news, true);
		addOption(options, tag_stage_starting, true);
		addOption(options, tag_video_starting, false);
		
		addOption(options, tag_approaching_climb, true);
		addOption(options, tag_approaching_sprint, true);
		addOption(options, tag_approaching_finish_10k, true);
		addOption(options, tag_approaching_finish, true);
		
		addOption(options, tag_results_available, true);
		addOption(options, tag_recap_available, true);
		addOption(options, tag_replay_available, false);
		addOption(options, tag_highlights_available, false);
		addOption(options, tag_videos_available, false);
		addOption(options, tag_photos_available, false);
		
		addOption(options, tag_general_updates, true);
		
		// addAdminTag lists the option; having it enabled at launch keeps it listed.
		if (addAdminTag || hadAdminUpdatesAtLaunch)
		{
			addOption(options, tag_admin_updates, true);
		}
		
		if (addTestingTag || hadTestUpdatesAtLaunch)
		{
			addOption(options, tag_test_notifications, true);
		}
		
		return options; 
	}
	
	/**
	 * While suspended, the options only replace the snapshot. Otherwise each flag is written, and
	 * exactly the enabled tags are registered; a tag missing from options keeps its stored flag
	 * but drops out of the registered set.
	 */
	public static void setNotificationOptions(ArrayList<Option> options)
	{
		if (getNotificationsSuspended())
		{
			setSuspenedCategories(options);
			return;
		}
		
		ArrayList<String> tags = new ArrayList<>();
		
		for (Option option : options)
		{
			setTagEnabled(option.tag, option.enabled);
			
			if (option.enabled)
			{
				tags.add(option.tag);
			}
		}
		
		registerTagsWithServer(tags);
	}

	/**
	 * Matches tags ignoring case and returns the first match; a tag that is absent reads as false.
	 */
	public static boolean getTagEnabled(ArrayList<Option> options, String tag)
	{
		boolean result = false;
		
		for (Option option : options)
		{
			if (option.tag.equalsIgnoreCase(tag))
			{
				result = option.enabled;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Changes only the first option whose tag matches, ignoring case; an absent tag leaves the
	 * list unchanged.
	 */
	public static void setTagEnabled(ArrayList<Option> options, String tag, boolean value)
	{
		for (Option option : options)
		{
			if (option.tag.equalsIgnoreCase(tag))
			{
				option.enabled = value;
				break;
			}
		}
	}
	
	/**
	 * Adds the tag only when it is visible and has a title other than 0; the option's enabled
	 * state is read from the stored flag.
	 */
	private static void addOption(ArrayList<Option> options, String tag, boolean defaultValue)
	{
		if (useThisOne(tag, defaultValue))
		{
			int title = titleForTag(tag);
			
			if (title != 0)
			{
				options.add(new Option(titleForTag(tag), tag, getTagEnabled(tag)));
			}
		}
	}
	
	private static boolean useThisOne(String tag, boolean defaultValue)
	{
		String key = visibleKeyForTag(tag);
		
		// The StyleManager value for the visibility key, itself falling back to defaultValue, is
		// the fallback given to Tracker's parameter lookup for the same key.
		return (Tracker.getInstance().getParamBooleanForKey(key, StyleManager.instance.booleanForKeyWithDefault(key, defaultValue)));
	}
	
	/**
	 * e.g. tag_stage_starting gives tag_stage_starting_visible.
	 */
	private static String visibleKeyForTag(String tag)
	{
		return tag + "_visible";
	}

	private static boolean getTagEnabled(String tag)
	{
		// With buildYear null, the key is the tag itself, e.g. tag_breaking_news.
		tag += buildYear != null ? ("_" + buildYear) : "";
		return UserDefaults.getInstance().getBoolean(tag, false);
	}
	
	private static void setTagEnabled(String tag, boolean value)
	{
		tag += buildYear != null ? ("_" + buildYear) : "";
		UserDefaults.getInstance().setBoolean(tag, value);
	}

	/**
	 * pendingTypes holds the newest set requested for Parse while a save or retry is outstanding;
	 * registeredTypes holds the set last applied, which diffs and change checks use.
	 */
	private static ArrayList<String> pendingTypes = new ArrayList<String>();
	private static ArrayList<String> registeredTypes = new ArrayList<String>();
	
	private static void registerTagsWithServer(ArrayList<String> tags)
	{
		// An unforced registration is skipped when the tags equal registeredTypes.
		registerTagsWithServer(tags, false);
	}
	
	/**
	 * No tag, or a tag without a mapping (tag_everyone_updates too), reports as "Unknown".
	 */
	public static String notificationTagToCategory(String tag)
	{
		String result = "Unknown";

		if (tag == null)
		{
			return result;
		}
		else if (tag.equals(tag_admin_updates))
		{
			result = "AdminUpdates";
		}
		else if (tag.equals(tag_rosters_available))
		{
			result = "ProvisionalRostersAvailable";
		}
		else if (tag.equals(tag_registration_open))
		{
			result = "FantasyRegistrationOpen";
		}
		else if (tag.equals(tag_stage_starting))
		{
			result = "StageStarting";
		}
		else if (tag.equals(tag_video_starting))
		{
			result = "LiveVideoStarting";
		}
		else if (tag.equals(tag_approaching_climb))
		{
			result = "5kToClimb";
		}
		else if (tag.equals(tag_approaching_sprint))
		{
			result = "5kToSprint";
		}
		else if (tag.equals(tag_approaching_finish_10k))
		{
			result = "10kToFinishLine";
		}
		else if (tag.equals(tag_approaching_finish))
		{
			result = "5kToFinishLine";
		}
		else if (tag.equals(tag_results_available))
		{
			result = "ResultsAvailable";
		}
		else if (tag.equals(tag_recap_available))
		{
			result = "RecapAvailable";
		}
		else if (tag.equals(tag_replay_available))
		{
			result = "ReplayAvailable";
		}
		else if (tag.equals(tag_highlights_available))
		{
			result = "HighlightsVideoAvailable";
		}
		else if (tag.equals(tag_videos_available))
		{
			result = "VideoClipsAvailable";
		}
		else if (tag.equals(tag_photos_available))
		{
			result = "PhotosAvailable";
		}
		else if (tag.equals(tag_general_updates))
		{
			result = "GeneralUpdates";
		}
		else if (tag.equals(tag_breaking_news))
		{
			result = "BreakingNews";
		}
		else if (tag.equals(tag_race_added_to_app))
		{
			result = "RaceAddedToApp";
		}
		else if (tag.equals(tag_test_notifications))
		{
			result = "TestNotifications";
		}

		return result;
	}
	
	private static void reportUserInteractionOptInForTag(String tag)
	{
		// An unmapped tag is reported under the category "Unknown".
		String category = notificationTagToCategory(tag);
		
		Analytics.reportUserInteraction("TDF:Notification:OptIn:" + category);
	}
	
	private static void reportUserInteractionOptOutForTag(String tag)
	{
		String category = notificationTagToCategory(tag);
		
		Analytics.reportUserInteraction("TDF:Notification:OptOut:" + category);
	}

	/**
	 * Reports the set differences, e.g. old [a, b] and new [b, c] report an opt-in for c and an
	 * opt-out for a. tag_everyone_updates, tag_admin_updates and tag_test_notifications are never
	 * reported.
	 */
	private static void reportUserInteractions(ArrayList<String> oldTags, ArrayList<String> newTags)
	{
		for (String tag : newTags)
		{
			if (tag.equals(tag_everyone_updates))
			{
				continue;
			}
			
			if (tag.equals(tag_admin_updates))
			{
				continue;
			}
			
			if (tag.equals(tag_test_notifications))
			{
				continue;
			}
			
			if (!oldTags.contains(tag))
			{
				reportUserInteractionOptInForTag(tag);
			}
		}
		
		for (String tag : oldTags)
		{
			if (tag.equals(tag_everyone_updates))
			{
				continue;
			}
			
			if (tag.equals(tag_admin_updates))
			{
				continue;
			}
			
			if (tag.equals(tag_test_notifications))
			{
				continue;
			}
			
			if (!newTags.contains(tag))
			{
				reportUserInteractionOptOutForTag(tag);
			}
		}
	}
	
	/**
	 * Any exception is caught and ignored, so a failure leaves registeredTypes and the prompted
	 * flag as they were at that point.
	 */
	private static void registerTagsWithServer(ArrayList<String> tags, boolean forceRegistration)
	{
		try
		{
			if (context == null)
			{
				return;
			}
			
			if (!forceRegistration && haveSameStrings(tags, registeredTypes))
			{
				return;
			}
			
			// Runs before tag_everyone_updates is added and before registeredTypes is replaced, so
			// the diff compares only the user's own choices with the previous set.
			reportUserInteractions(registeredTypes, tags);
			
			// records that tags have been registered with the server at least once
			
			UserDefaults.getInstance().setBoolean(kHaveRegisterTagsWithServerKey, true);
			
			// it is assumed that every user is subscribing to the everyone updates thing
			
			if (!hasString(tags, tag_everyone_updates))
			{
				// Modifies the caller's list, which is why initialize passes a copy.
				tags.add(tag_everyone_updates);
			}
			
			if (useFirebaseNotifications)
			{
				callFirebase(tags, forceRegistration);
			}
			else
			{
				callParse(tags);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * True while a Parse save or a scheduled retry is outstanding; calls made in that time only
	 * update pendingTypes.
	 */
	private static boolean waitingForParse;
	
	/**
	 * Only the difference against registeredTypes is subscribed or unsubscribed, except that a
	 * forced registration subscribes every tag. registeredTypes is replaced at once, without
	 * waiting for those calls to finish.
	 */
	private static void callFirebase(ArrayList<String> types, boolean subscribeAll)
	{
		// Topics registered before but absent from the new list are unsubscribed first.
		for (String type : registeredTypes)
		{
			if (!hasString(types, type))
			{
				FirebaseMessaging.getInstance().unsubscribeFromTopic(type);
			}
		}
		
		for (String type : types)
		{
			if (subscribeAll || !hasString(registeredTypes, type))
			{
				FirebaseMessaging.getInstance().subscribeToTopic(type);
			}
		}
		
		NotificationHelper.registeredTypes.clear();
		NotificationHelper.registeredTypes.addAll(types);
		
		// Stops initialize from forcing a full subscription on later launches.
		UserDefaults.getInstance().setBoolean(kHaveRegisteredWithFirebaseKey, true);
	}
	
	private static void callParse(ArrayList<String> types)
	{
		// Nothing is sent when the set matches what was last saved.
		if (haveSameStrings(types, registeredTypes))
		{
			return;
		}

		// Updated before the waiting check, so the newest request replaces any older one waiting
		// to be sent.
		pendingTypes.clear();
		pendingTypes.addAll(types);

		if (waitingForParse)
		{
			return;
		}
		
		waitingForParse = true;
		
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		
		// Removing the channels field first makes the save replace the whole channel list instead
		// of adding to it.
		installation.remove("channels");
		installation.addAll("channels", types);
		installation.saveInBackground(new SaveCallback() 
		{
			@Override
			public void done(ParseException e) 
			{
				waitingForParse = false;
				
				// On error code 140 the save is retried after 300000 ms, five minutes.
				// waitingForParse stays true until then, so calls made during the wait only update
				// pendingTypes.
				if (e != null && e.getCode() == 140)
				{
					waitingForParse = true;
					
					// retry after five minutes
					final long milliseconds = 300000L;
					
					TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
					{
						@Override
						public void run()
						{
							waitingForParse = false;
							// A clone is sent because the callback of that save keeps its list,
							// and later clears of pendingTypes must not empty it.
							callParse((ArrayList<String>) pendingTypes.clone());
						}
					}, milliseconds);
				}
				else
				{
					// Only a successful save records types as registered. After any other error,
					// a newer pending set is still sent.
					if (e == null)
					{
						registeredTypes.clear();
						registeredTypes.addAll(types);
					}
					
					// The pending set is compared with the saved set after success, or with the
					// attempted set after failure. For example, a failed save of [a] with [a]
					// pending stops here, while a pending [a, b] is sent.
					if (!haveSameStrings(pendingTypes, e == null ? registeredTypes : types))
					{
						callParse((ArrayList<String>) pendingTypes.clone());
					}
				}
			}
		});
	}
	
	/**
	 * The sizes must match and each string of array1 must occur in array2, so order does not
	 * matter; because repeats are not counted, [a, a] and [a, b] compare as equal.
	 */
	private static boolean haveSameStrings(ArrayList<String> array1, ArrayList<String> array2)
	{
		if (array1.size() != array2.size())
		{
			return false;
		}
		
		for (String string1 : array1)
		{
			boolean match = false;
			
			for (String string2 : array2)
			{
				if (string1.equals(string2))
				{
					match = true;
				}
			}
			
			if (!match)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Exact, case-sensitive comparison, unlike the option lookups, which ignore case.
	 */
	private static boolean hasString(ArrayList<String> list, String reference)
	{
		boolean match = false;
		
		for (String string : list)
		{
			if (string.equals(reference))
			{
				match = true;
				break;
			}
		}
		
		return match;
	}
	
	/**
	 * name holds a string resource id from titleForTag, not text. enabled is changed in place by
	 * setTagEnabled and setNotificationsSuspended.
	 */
	public static class Option
	{
		public int name;
		public String tag;
		public boolean enabled;
		
		public Option(int name, String tag, boolean enabled)
		{
			this.name = name;
			this.tag = tag;
			this.enabled = enabled;
		}
	}
}
