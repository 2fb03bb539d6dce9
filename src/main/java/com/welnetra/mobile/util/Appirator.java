package com.welnetra.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.welnetra.mobile.application.IActivityProvider;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.EventDispatcher;

/**
 * Asks the user, now and then, to rate the app.
 *
 * launched() counts launches. Once the app has been launched LAUNCHES_UNTIL_PROMPT times and
 * first used at least DAYS_UNTIL_PROMPT days ago, it offers: rate (sends RateApplication), email
 * support (sends EmailSupport), remind me later (counting starts again) or no thanks. After rate,
 * email or no thanks it never asks again. The prompt is shown on the activity that the context
 * gives when it is an IActivityProvider; with no activity on screen it waits for a later launch.
 */
public class Appirator extends EventDispatcher {
	public static String EmailSupport = "Appirator_EmailSupport";
	public static String RateApplication = "Appirator_RateApplication";

	private static final int LAUNCHES_UNTIL_PROMPT = 10;
	private static final int DAYS_UNTIL_PROMPT = 5;

	private static final String LAUNCH_COUNT_KEY = "appirator_launch_count";
	private static final String FIRST_LAUNCH_KEY = "appirator_first_launch";
	private static final String DONE_KEY = "appirator_done";

	private final Context context;

	public Appirator(Context context) {
		this.context = context;
	}

	public void launched() {
		UserDefaults defaults = UserDefaults.getInstance();
		if (defaults.getBoolean(DONE_KEY, false)) return;

		long now = System.currentTimeMillis();
		if (!defaults.hasKey(FIRST_LAUNCH_KEY)) defaults.setLong(FIRST_LAUNCH_KEY, now);
		int launches = defaults.getInt(LAUNCH_COUNT_KEY, 0) + 1;
		defaults.setInt(LAUNCH_COUNT_KEY, launches);

		long firstLaunch = defaults.getLong(FIRST_LAUNCH_KEY, now);
		if (launches >= LAUNCHES_UNTIL_PROMPT && now - firstLaunch >= Conversions.daysToMilliseconds(DAYS_UNTIL_PROMPT)) {
			TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
				public void run() {
					showPrompt();
				}
			});
		}
	}

	private void showPrompt() {
		Activity activity = context instanceof IActivityProvider ? ((IActivityProvider) context).getActivity() : null;
		if (activity == null || activity.isFinishing()) return;

		String[] choices = new String[] {
				activity.getString(R.string.appirator_rate),
				activity.getString(R.string.appirator_email_support),
				activity.getString(R.string.appirator_later),
				activity.getString(R.string.appirator_never)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
		builder.setTitle(R.string.appirator_title);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						finished();
						dispatchEvent(RateApplication);
						break;
					case 1:
						finished();
						dispatchEvent(EmailSupport);
						break;
					case 3:
						finished();
						break;
					default:
						remindLater();
						break;
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				remindLater();
			}
		});
		builder.show();
	}

	private void finished() {
		UserDefaults.getInstance().setBoolean(DONE_KEY, true);
	}

	private void remindLater() {
		UserDefaults.getInstance().setInt(LAUNCH_COUNT_KEY, 0);
		UserDefaults.getInstance().setLong(FIRST_LAUNCH_KEY, System.currentTimeMillis());
	}
}
