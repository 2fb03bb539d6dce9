/*
 * A replay control bar that shows and drives the replay state kept by the Tracker singleton for
 * today's stage. Construction inflates the layout, subscribes to Tracker replay events, wires the
 * step, stop, pause, play, message and data controls, and starts a one-minute refresh timer. Every
 * refresh goes through updateButtons and updateData, which read Tracker directly and keep no copy
 * of their own. The tap handlers only call Tracker methods and never redraw the bar; redraws come
 * from the Tracker listeners, the stage stats listener and the timer.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;

public class ReplayBarView extends FrameLayout implements IStageClient {
	private Activity activity;

	private Stage stage;
	/**
	 * Redraws the data text when the subscribed stage reports new stats. It is held in a field so
	 * that setStage can remove the same instance it added.
	 */
	IEventListener statusUpdatedListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			updateData();
		}
	};

	/**
	 * Handle for the repeating refresh that initView starts.
	 */
	private Timer updateTimer;

	public ReplayBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ReplayBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ReplayBarView(Context context) {
		super(context);
		initView(context);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Shared by all three constructors. The layout must be inflated first, because the view
	 * getters below look up children by id. The initial updateButtons and updateData calls run
	 * only after the listeners are attached, so the bar starts in step with Tracker.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		addView(inflater.inflate(R.layout.replay_bar_layout, null), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// On replay start both rows are refreshed, and the toast is shown only when the replay did
		// not start paused.
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateButtons();
				updateData();
				if (!Tracker.getInstance().getReplayPaused())
					BaseFragment.showToast(getContext(), R.string.alert_replay_started, false);
			}
		});
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayStopped", new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				BaseFragment.showToast(getContext(), R.string.alert_replay_stopped, false);
			}
		});
		// This event can fire while no replay is running. The buttons and data still refresh, but
		// the toast is suppressed unless a replay is active.
		Tracker.getInstance().addEventListener(Tracker.ReplayPausedChanged, new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateButtons();
				updateData();
				if (!Tracker.getInstance().getReplayActive())
					return;
				if (Tracker.getInstance().getReplayPaused())
					BaseFragment.showToast(getContext(), R.string.alert_replay_paused, false);
				else
					BaseFragment.showToast(getContext(), R.string.alert_replay_restarted, false);
			}
		});
		Tracker.getInstance().addEventListener(Tracker.ReplayTimeChanged, new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateButtons();
				updateData();
			}
		});
		Tracker.getInstance().addEventListener("Tracker_ReplayMessageTypeChanged", new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateData();
			}
		});

		// Holding backward or forward keeps stepping: one step on touch, the next after 400 ms,
		// then one every 100 ms. Each step moves the replay time by 1 * 60 * 1000 = 60000 ms, and
		// only while today's stage is live with replay active.
		getReplayBackwardView()
				.setOnTouchListener(
						new RepeatListener(400, 100, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Stage stage = Tracker.getInstance().tour.todaysStage;
								if (stage != null && stage.getIsLive() && stage.getReplayActive()) {
									Tracker.getInstance().setReplayTimeFromUserAction(
											Tracker.getInstance().getReplayTime() - 1 * 60 * 1000);
								}
							}
						}));
		getReplayForwardView()
				.setOnTouchListener(
						new RepeatListener(400, 100, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Stage stage = Tracker.getInstance().tour.todaysStage;
								if (stage != null && stage.getIsLive() && stage.getReplayActive()) {
									Tracker.getInstance().setReplayTimeFromUserAction(
											Tracker.getInstance().getReplayTime() + 1 * 60 * 1000);
								}
							}
						}));
		getReplayStopView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Tracker.getInstance().stopReplay();
			}
		});
		getReplayPauseView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Tracker.getInstance().setReplayPaused(true);
			}
		});
		getReplayPlayView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Tracker.getInstance().setReplayPaused(false);
			}
		});
		// Cycles the message type 0, 1, 2, 3 and back to 0 through modulo 4. Taps on time trials
		// are ignored because updateData forces type 3 for them anyway.
		getReplayMessageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Stage stage = Tracker.getInstance().tour.todaysStage;
				if (stage != null && stage.isTimeTrial())
					return;
				Tracker.getInstance().setReplayMessageType((Tracker.getInstance().getReplayMessageType() + 1) % 4);
			}
		});
		// Opens a dialog for jumping within the replay. The hint always shows the current replay
		// clock. Road stages add the remaining distance, and time trials with start times add a
		// placeholder.
		getReplayDataView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getActivity() == null)
					return;
				final Stage stage = Tracker.getInstance().tour.todaysStage;
				if (stage == null)
					return;

				String hint = StringUtils.formatDate(new Date(Tracker.getInstance().getReplayTime()), "H:mm");
				// Remaining distance at the current replay position: the course length minus the
				// distance reached in the replay.
				String distanceToGo = StringUtils.formatDistance(stage.course.length - stage.getReplayDistance());
				final DistanceToGoDialog dialog = new DistanceToGoDialog(getActivity(), stage.isTimeTrial(), stage
						.getTimeTrialResults().hasStartTimes());
				if (stage.isTimeTrial()) {
					if (stage.getTimeTrialResults().hasStartTimes())
						hint += " / ##";
				} else
					hint += " / " + distanceToGo;
				dialog.setHint(hint);
				dialog.setOkayListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The input is first tried as H:mm. Only input without a colon is read as
						// a bib (time trials) or as a distance covered.
						String distance = dialog.getValue();
						if (handleTime(distance))
							return;
						if (stage.isTimeTrial()) {
							// A bib maps to its rider's start time. A result of zero or less means
							// no match, and an alert is shown.
							long time = stage.timeTrialStartTimeForBib(distance);
							if (time > 0)
								Tracker.getInstance().setReplayTimeFromUserAction(time);
							else
								Alert.showAlert(getActivity(), R.string.alert_invalid_data);
						} else {
							// Text that is not a number parses to 0 and is rejected. In metric
							// mode the kilometres are converted to miles before being subtracted
							// from course.length. Tracker receives the distance left, not the
							// distance entered.
							double replayDistance = StringUtils.parseDouble(distance, 0);
							if (replayDistance > 0) {
								if (StringUtils.metric)
									replayDistance = Conversions.kilometersToMiles(replayDistance);
								double totalDistanceLeft = stage.course.length - replayDistance;
								Tracker.getInstance().userEnteredDistance(totalDistanceLeft, stage);
							} else
								Alert.showAlert(getActivity(), R.string.alert_invalid_data);
						}
					}
				});
				dialog.show();
			}
		});

		updateButtons();
		updateData();

		// Both TaskUtils intervals are 60000 ms, so the bar refreshes once a minute on the main
		// thread. This keeps the enabled state of the buttons in step with the wall clock even
		// when no Tracker event arrives.
		updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			@Override
			public void run() {
				updateButtons();
				updateData();
			}
		}, 60000, 60000);

		IStageClientUtils.useTodaysStage(this, true);
	}

	/**
	 * Returns true whenever the input contains a colon, even when it was rejected with an alert,
	 * so the caller stops there. False tells the caller to parse the input another way. Exactly
	 * two parts are needed: "14:30" sets the replay to 14:30 on the stage's date in the default
	 * time zone, while "14:30:00" or "25:10" raises an alert. A non-numeric part parses to 0.
	 */
	private boolean handleTime(String time) {
		if (time.contains(":")) {
			String[] split = time.split(":");
			if (split.length == 2) {
				Stage stage = Tracker.getInstance().tour.todaysStage;
				// Date.getYear counts from 1900 and getMonth is zero-based, which matches what
				// Calendar.set expects.
				int year = stage.date.getYear() + 1900;
				int month = stage.date.getMonth();
				int day = stage.date.getDate();
				int hour = StringUtils.parseInt(split[0], 0);
				int minute = StringUtils.parseInt(split[1], 0);

				if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
					GregorianCalendar cal = new GregorianCalendar();
					cal.set(year, month, day, hour, minute);
					Tracker.getInstance().setReplayTimeFromUserAction(cal.getTimeInMillis());
				} else
					Alert.showAlert(getActivity(), R.string.alert_invalid_data);
			} else
				Alert.showAlert(getActivity(), R.string.alert_invalid_data);

			return true;
		}

		return false;
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public void setStage(Stage stage) {
		if (this.stage == stage)
			return;

		if (this.stage != null)
			this.stage.removeEventListener("Stage_StatsUpdated", statusUpdatedListener);

		this.stage = stage;

		if (this.stage != null)
			this.stage.addEventListener("Stage_StatsUpdated", statusUpdatedListener);
	}

	/**
	 * Shows "-" when there is no tour or no stage. Type 0 shows the distance to go, 1 the distance
	 * covered, 2 the elapsed time (left as "-" until it is positive) and 3 the replay clock. The
	 * message label is rewritten with the same title whatever the type.
	 */
	private void updateData() {
		String data = "-";
		if (Tracker.getInstance().tour != null && Tracker.getInstance().tour.todaysStage != null) {
			Stage stage = Tracker.getInstance().tour.todaysStage;
			int type = Tracker.getInstance().getReplayMessageType();
			if (stage.isTimeTrial())
				type = 3;
			switch (type) {
			case 0:
				data = StringUtils.formatDistance(stage.distanceToGo, true, false);
				break;
			case 1:
				data = StringUtils.formatDistance(stage.distanceCovered, true, false);
				break;
			case 2:
				if (stage.timeEllapsed > 0)
					data = StringUtils.formatTimeFromMillis(stage.timeEllapsed);
				break;
			case 3:
				data = StringUtils.formatDate(new Date(Tracker.getInstance().getReplayTime()), R.string.formatter_time);
				break;
			}
		}
		getReplayMessageView().setText(getResources().getString(R.string.title_stage_data_replay) + ": ");
		getReplayDataView().setText(data);
	}

	/**
	 * Pause and play swap visibility, so only one of them is ever shown. Backward, forward and
	 * play are disabled once the replay time reaches the current wall-clock time, so a replay that
	 * has caught up leaves only pause and stop usable.
	 */
	private void updateButtons() {
		getReplayPauseView().setVisibility(Tracker.getInstance().getReplayPaused() ? View.GONE : View.VISIBLE);
		getReplayPlayView().setVisibility(Tracker.getInstance().getReplayPaused() ? View.VISIBLE : View.GONE);
		setEnabled(getReplayBackwardView(),
				Tracker.getInstance().getReplayTime() < System.currentTimeMillis() ? true : false);
		setEnabled(getReplayForwardView(),
				Tracker.getInstance().getReplayTime() < System.currentTimeMillis() ? true : false);
		setEnabled(getReplayPlayView(),
				Tracker.getInstance().getReplayTime() < System.currentTimeMillis() ? true : false);
	}

	/**
	 * Disabled views are drawn at half opacity. RepeatListener also reads isEnabled to stop
	 * repeating.
	 */
	protected void setEnabled(View view, Boolean enabled) {
		view.setEnabled(enabled);
		view.setAlpha(enabled ? 1.0f : 0.5f);
	}

	/**
	 * Each getter looks its view up by id on every call rather than caching it.
	 */
	public TextView getReplayMessageView() {
		return (TextView) findViewById(R.id.replay_bar_message);
	}

	public TextView getReplayDataView() {
		return (TextView) findViewById(R.id.replay_bar_data);
	}

	public ImageView getReplayBackwardView() {
		return (ImageView) findViewById(R.id.replay_bar_backward);
	}

	public ImageView getReplayStopView() {
		return (ImageView) findViewById(R.id.replay_bar_stop);
	}

	public ImageView getReplayPauseView() {
		return (ImageView) findViewById(R.id.replay_bar_pause);
	}

	public ImageView getReplayPlayView() {
		return (ImageView) findViewById(R.id.replay_bar_play);
	}

	public ImageView getReplayForwardView() {
		return (ImageView) findViewById(R.id.replay_bar_forward);
	}

	/**
	 * Turns a press-and-hold into repeated clicks: one click on touch-down, one after
	 * initialInterval, then one every normalInterval until release or cancel. It keeps at most one
	 * pending runnable on its Handler and holds the pressed view in touchedView.
	 */
	class RepeatListener implements OnTouchListener {
		private Handler handler = new Handler();

		private int initialInterval;
		private final int normalInterval;
		private final OnClickListener clickListener;
		private View touchedView;

		private Runnable handlerRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself before clicking, so the click's own work does not
				// delay the next tick. If the view was disabled mid-hold, for example by
				// updateButtons, repeating stops here.
				if (touchedView.isEnabled()) {
					handler.postDelayed(this, normalInterval);
					clickListener.onClick(touchedView);
				} else {
					// if the touchedView is no longer enabled,
					// action_up event will not be received, lets reset manually
					handler.removeCallbacks(handlerRunnable);
					touchedView.setPressed(false);
					touchedView = null;
				}
			}
		};

		/**
		 * @param initialInterval
		 *            The interval before first click event
		 * @param normalInterval
		 *            The interval before second and subsequent click events
		 * @param clickListener
		 *            OnClickListener to attach to the view
		 */
		public RepeatListener(int initialInterval, int normalInterval, OnClickListener clickListener) {
			// A null listener or a negative interval is rejected at construction rather than on
			// the first touch.
			if (clickListener == null)
				throw new IllegalArgumentException("null runnable");
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("negative interval");

			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clearing pending callbacks first stops a second touch-down from starting a
				// second repeat chain.
				handler.removeCallbacks(handlerRunnable);
				handler.postDelayed(handlerRunnable, initialInterval);
				touchedView = view;
				touchedView.setPressed(true);
				clickListener.onClick(view);
				touchedView.playSoundEffect(SoundEffectConstants.CLICK);
				return true;
			// Up and cancel both stop repeating. Returning true consumes these events.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(handlerRunnable);
				touchedView.setPressed(false);
				touchedView = null;
				return true;
			}
			return false;
		}
	}
}
