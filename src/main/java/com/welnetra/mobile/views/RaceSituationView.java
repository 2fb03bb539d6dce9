/*
 * A header view that shows a stage's title, a one-line status subtitle, an optional sponsor image
 * and a weather icon, and keeps them current. setStage moves this view's event listeners from the
 * old stage and the Tracker singleton to the new stage. Every listened event, every attach to a
 * window and every sponsor drawable delivery leads into update(). update() recomputes weather
 * visibility, then the title and subtitle through getStageInfo, which may flag a countdown; update
 * then starts or cancels a one-second timer that re-runs update on the main thread. Sponsor image
 * visibility decides both whether weather may show and how much detail the subtitle carries.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.WeatherFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives drawables through setDrawable as an IDrawableClient; updateSponsorImage hands this view
 * to SponsorHelper as that client.
 */
public class RaceSituationView extends FrameLayout implements IDrawableClient {

	/**
	 * A null stage means empty title and subtitle and no sponsor image; assign it only through
	 * setStage so the event listeners follow it.
	 */
	private Stage stage;
	/**
	 * Host used to push a WeatherFragment when the weather icon is tapped; while null, taps do
	 * nothing.
	 */
	public BaseFragment fragment;
	/**
	 * Forces the in-progress title and the stats subtitle before the tour starts or after it ends,
	 * but getStageInfo still shows only dates for a cancelled tour.
	 */
	public boolean alwaysShowStageInfo = false;
	/**
	 * Reset at the start of each update and set by getStageInfo when countdown text is chosen;
	 * update reads it afterwards to start or stop the timer.
	 */
	private boolean showingCountdown = false;
	/**
	 * Non-null only while a countdown is displayed and the view is attached.
	 */
	private Timer countdownTimer;
	/**
	 * One shared instance, so removeEventListener in setStage matches the exact listener that was
	 * added.
	 */
	private StageStatsHandler stageStatsHandler = new StageStatsHandler();
	
	public RaceSituationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	public RaceSituationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}

	public RaceSituationView(Context context) {
		super(context);
		this.initView(context);
	}
	
	/**
	 * The layout is inflated with no root, so the view is added with MATCH_PARENT width and
	 * WRAP_CONTENT height. The first update runs with a null stage, which hides the weather and
	 * clears both texts.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.race_situation_view_layout, null);
		this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.update();
	}
	
	private class StageStatsHandler implements IEventListener {
		@Override
		public void handleEvent(Event ev) {
			// Event contents are ignored; any change re-renders the whole view.
			RaceSituationView.this.update();
		}
	}
	
	public Stage getStage() {
		return stage;
	}
	
	/**
	 * Old listeners are removed before the switch, or the previous stage and Tracker would keep
	 * calling update. Tracker listeners exist only while a stage is set. The sponsor image is
	 * refreshed before update because update reads its visibility.
	 */
	public void setStage(Stage stage) {
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_LiveChanged", this.stageStatsHandler);
			this.stage.removeEventListener("Stage_StatsUpdated", this.stageStatsHandler);
			this.stage.removeEventListener("Stage_ResultsLoaded", this.stageStatsHandler);
			Tracker.getInstance().removeEventListener("Tracker_MetricChanged", this.stageStatsHandler);
			Tracker.getInstance().removeEventListener("Tracker_ShowWeatherConditionsChanged", this.stageStatsHandler);
		}
		this.stage = stage;
		if (this.stage != null) {
			Tracker.getInstance().addEventListener("Tracker_ShowWeatherConditionsChanged", this.stageStatsHandler);
			Tracker.getInstance().addEventListener("Tracker_MetricChanged", this.stageStatsHandler);
			this.stage.addEventListener("Stage_LiveChanged", this.stageStatsHandler);
			this.stage.addEventListener("Stage_StatsUpdated", this.stageStatsHandler);
			this.stage.addEventListener("Stage_ResultsLoaded", this.stageStatsHandler);
		}
		this.updateSponsorImage();
		this.update();
	}
	
	public void setDrawable(Drawable drawable) {
		// Sponsor visibility changes weather visibility and subtitle detail, so a full update
		// follows.
		this.setSponsorImage(drawable);
		this.update();
	}
	
	private View getWeatherView() {
		return this.findViewById(R.id.race_situation_view_weather_view);
	}
	
	private LoaderImageView getWeatherImageView() {
		return ((LoaderImageView)this.findViewById(R.id.race_situation_view_weather_image));
	}
	
	private TextView getWeatherTempView() {
		return (TextView)this.findViewById(R.id.race_situation_view_weather_temp);
	}
	
	private void showWeatherView(boolean flag) {
		View view = this.getWeatherView();
		if (view != null) {
			view.setVisibility(flag ? View.VISIBLE : View.GONE);
		}
	}
	
	private ImageView getSponsorImageView() {
		return (ImageView)this.findViewById(R.id.race_situation_view_sponsor_image);
	}
	
	/**
	 * The first matching condition wins: the show_weather parameter off, the Tracker weather flag
	 * off, a visible sponsor image, a tour without live coverage, or a stage that is not live each
	 * hide the view. Only a live stage with a non-empty icon URL loads an icon, and the view is
	 * made visible only by the loader's completion task, not when loading starts.
	 */
	private void updateWeather() {
		if (!Tracker.getInstance().getParamBooleanForKey("show_weather", true)) {
			this.showWeatherView(false);
		} else if (!Tracker.getInstance().getShowWeatherConditions()) {
			this.showWeatherView(false);
		} else if (this.getSponsorImageView() != null && this.getSponsorImageView().getVisibility() == View.VISIBLE) {
			// no room for weather when there's a sponsor image
			this.showWeatherView(false);			
		} else if (this.stage != null && this.stage.tour.hasLiveCoverage == false) {
			this.showWeatherView(false);
		} else if (this.stage != null && this.stage.getIsLive() == true) {
			String url = WeatherFragment.getIconURL(this.stage);
			if ((url != null) && (url.length() > 0)) {
				LoaderImageView imageView = this.getWeatherImageView();
				if (imageView != null) {
					imageView.showSpinner = false;
					imageView.taskGroup = "weather";
					imageView.setImageDrawable(url, new TaskUtils.ITask() {
						public void run() {
							RaceSituationView.this.showWeatherView(true);
						}
					});
					imageView.setClickable(true);
					imageView.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							if (RaceSituationView.this.fragment != null) {
								BaseFragment fragment = new WeatherFragment();
								fragment.setStage(RaceSituationView.this.stage);
								RaceSituationView.this.fragment.pushFragment(fragment);
							}
						}
					});
				}
				if (this.getWeatherTempView() != null) {
					this.getWeatherTempView().setText(" " + WeatherFragment.getTemperature(this.stage));
				}
			} else {
				this.showWeatherView(false);
			}
		} else {
			this.showWeatherView(false);
		}
	}
	
	/**
	 * A sponsor is sought only while the tour has started and is not over; whatever SponsorHelper
	 * returns is applied at once, and a null result hides the image.
	 */
	private void updateSponsorImage() {
		ImageView imageView = this.getSponsorImageView();
		if (imageView != null) {
			if (this.stage == null) {
				this.setSponsorImage(null);
			} else if (this.stage.tour.hasStarted && !this.stage.tour.isOver) {
	        	this.setSponsorImage(SponsorHelper.sponsorImageForStage(this.stage, this));
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null stage or drawable hides the image. The click opens the sponsor URL in a browser only
	 * when the URL is non-empty and the context is an Activity, since the code casts the context
	 * to Activity to start the intent.
	 */
	private void setSponsorImage(final Drawable drawable) {
		ImageView imageView = this.getSponsorImageView();
		if (imageView != null) {
			if ((this.stage == null) || (drawable == null)) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setImageDrawable(drawable);
				imageView.setVisibility(View.VISIBLE);				
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						String url = SponsorHelper.sponsorURLForStage(RaceSituationView.this.stage);
						// start a browser...
						if ((url != null) && (url.length() > 0) && Activity.class.isInstance(RaceSituationView.this.getContext())) {
							Activity activity = (Activity)RaceSituationView.this.getContext();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							activity.startActivity(intent);
						}
					}
				});
			}
		}
	}
	
	/**
	 * True only when the LiveTabViewShowCountdown style flag (default true) is set, the start lies
	 * after now but less than seven days away, and no replay is running. For example, a start two
	 * hours ahead with replay off gives true; a null stage gives zero time remaining and so false.
	 */
	protected boolean showCountdownForStage(Stage stage) {
		long timeRemaining = (stage != null) ? stage.startTime - System.currentTimeMillis() : 0;
		return ((StyleManager.instance.booleanForKeyWithDefault("LiveTabViewShowCountdown", true)) &&
				((stage != null) && (timeRemaining > 0) && (timeRemaining < Conversions.daysToMilliseconds(7))) &&
				(stage.replayActive == false));
	}
	
	/**
	 * Clearing showingCountdown before getStageInfo runs stops a stale flag from keeping the timer
	 * alive after the countdown no longer applies.
	 */
	protected void update() {
		// initialize state for the current update
		this.showingCountdown = false;
		// update the weather conditions
		this.updateWeather();
		// stage name
		TextView titleTextView = (TextView)this.findViewById(R.id.race_situation_view_title_text);
		// stage info (time, distance, etc)
		TextView subtitleTextView = (TextView)this.findViewById(R.id.race_situation_view_subtitle_text);
		// create title info
		if ((titleTextView != null) && (subtitleTextView != null)) {
			if (this.stage != null) {
				// During a running, non-cancelled tour, a replay, or when forced, the stage name
				// is shown, or the tour name for a single-stage tour; otherwise the four-digit
				// year and the tour name are shown.
				if ((this.stage.tour.hasStarted && !this.stage.tour.isOver && !this.stage.tour.getCancelled()) || 
						(this.stage.replayActive) || this.alwaysShowStageInfo) {
					// if single stage, use the tour name
					if (this.stage.tour.numStages == 1) {
				    	titleTextView.setText(this.stage.tour.name);
					} else {
				    	titleTextView.setText(StringHelper.localizedStageNameOrDescription(this.stage));
					}
				} else {
					titleTextView.setText(StringUtils.formatDate(this.stage.tour.date, "yyyy") + " " + this.stage.tour.name);
				}
		    	subtitleTextView.setText(this.getStageInfo());
			} else {
		    	titleTextView.setText("");
		    	subtitleTextView.setText("");
			}
		}
		// if we're showing the time to the stage...
		if (this.showingCountdown && this.countdownTimer == null) {
			this.countdownTimer = new Timer();
			this.countdownTimer.schedule(new TimerTask() {
				public void run() {
					TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
						public void run() {
							RaceSituationView.this.update();
						}
					});
				}
			}, 1000, 1000);
		} else if (!this.showingCountdown && this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-renders on attach, which also restarts a countdown timer cancelled by a detach.
		this.update();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops ticks from updating a detached view; the stage and Tracker listeners stay
		// registered.
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Branches are tried in order: a cancelled tour, or an ended tour without replay or forcing,
	 * shows dates (a range when there are several stages); a cancelled stage shows its date; a
	 * future start without replay or forcing shows a countdown, a same-day start time or a full
	 * date; anything else shows time-trial length or live stats. As a side effect this may set
	 * showingCountdown.
	 */
	protected String getStageInfo() {
		String retval = "";
		if (this.stage != null && this.stage.tour != null) {
			// less detail is shown while a sponsor image is visible
			boolean hasSponsor = false;
			ImageView sponsorView = (ImageView)this.findViewById(R.id.race_situation_view_sponsor_image);
			if (sponsorView != null && sponsorView.getVisibility() == View.VISIBLE) {
				hasSponsor = true;
			}
			// gets the tour's time "now"
	        Date now = this.stage.tour.getNow();
	        // if the tour is canceled, then just show the date
	        if (this.stage.tour.getCancelled() || (this.stage.tour.isOver && !this.stage.replayActive && !this.alwaysShowStageInfo)) {
				if (this.stage.tour.numStages > 1) {
					retval = StringUtils.formatDate(this.stage.tour.date, R.string.formatter_month_date) + " - " + StringUtils.formatDate(this.stage.tour.finishTime, R.string.formatter_month_date);
				} else {
					retval = StringUtils.formatDate(this.stage.tour.date, R.string.formatter_month_date);				
				}
	        } else if (this.stage.getCancelled()) { // but in this case we are showing the canceled stage so may as well just show the date
	        	retval = StringUtils.formatDate(this.stage.date, R.string.formatter_month_date);
			} else if ((this.stage.startTime > System.currentTimeMillis()) && !this.stage.replayActive && !this.alwaysShowStageInfo) {
				if (Tracker.getInstance().getShowStartTimes()) {
					if (this.showCountdownForStage(this.stage)) {
						// Math.max keeps the value at zero if the start passes between checks. The
						// formatting flag is true only when no sponsor image is visible.
						retval = StringUtils.formatMillisWithWords(Math.max(0, this.stage.startTime - System.currentTimeMillis()), hasSponsor == false);
						retval = StringUtils.getResourceString(R.string.info_stage_start_countdown, "$TIME$", retval);
						this.showingCountdown = true;
					} else if (DateUtils.isDaySameAs(this.stage.date, now, this.stage.timezone)) {
						retval = StringUtils.getResourceString(R.string.info_stage_starts_at_time, "$TIME$", StringUtils.formatDate(this.stage.date, R.string.formatter_time));
					} else {
						retval = StringUtils.formatDate(this.stage.date, R.string.formatter_day_month_date_time_timezone);
					}
				} else {
					retval = StringUtils.formatDate(this.stage.date, R.string.formatter_day_month_date_timezone);
				}
			} else {
				if (this.stage.isTimeTrial()) {
					if (this.stage.isTeamTimeTrial()) {
						retval = StringUtils.getResourceString(R.string.info_team_timetrial_length, "$DISTANCE$", StringUtils.formatDistance(this.stage.course.length, true, false));
					} else {
						retval = StringUtils.getResourceString(R.string.info_individual_timetrial_length, "$DISTANCE$", StringUtils.formatDistance(this.stage.course.length, true, false));
					}
				} else {
					// the stage is in progress or has a result...
	                // ellasped time...
	                if (this.stage.timeEllapsed > 60000) {
	                	retval = StringUtils.getResourceString(R.string.info_ellapsed_time, "$TIME$", StringUtils.formatTimeNoSecondsFromMillis(this.stage.timeEllapsed));
	                }
	        		// if we have a distance covered stat
	                if (this.stage.distanceCovered >= 0) {
	                	// appendWithDot joins each stat onto the text built so far.
	                	retval = StringUtils.appendWithDot(retval, StringUtils.formatDistance(this.stage.distanceCovered, false, false) + " / " + StringUtils.formatDistance(this.stage.course.length, true, false));
	                }
	        		// if we have an average speed stat
	                if (this.stage.averageSpeed > 0) {
					    String speedStat = StringUtils.getResourceString(R.string.info_average_speed_n, "$SPEED$", StringUtils.formatSpeed(this.stage.averageSpeed, true));
	                	retval = StringUtils.appendWithDot(retval, speedStat);
	                }
	                // check for cat climbs and sprints
	                if (!hasSponsor) {
		                CourseMarker marker = this.stage.nextMarker;
		                // Only markers strictly between 0.1 and 3.0 away are shown; for example,
		                // 2.5 qualifies, while 0.05 or 3.0 do not. Only climb and sprint types
		                // produce text.
		                if ((marker != null) && (this.stage.nextMarkerDistance < 3.0) && (this.stage.nextMarkerDistance > 0.1)) {
		                	String markerStat = null;
		                	if ("climb".equals(marker.type)) {
							    markerStat = StringUtils.getResourceString(R.string.info_climb_in_n, "$DISTANCE$", StringUtils.formatDistance(this.stage.nextMarkerDistance, false, false));
		                	} else if ("sprint".equals(marker.type)) {
							    markerStat = StringUtils.getResourceString(R.string.info_sprint_in_n, "$DISTANCE$", StringUtils.formatDistance(this.stage.nextMarkerDistance, false, false));
		                	}
		                	if (markerStat != null) {
		                		retval = StringUtils.appendWithDot(retval, markerStat);
		                	}
		                }
	                }
				}
			}
		}
		// An empty string results when there is no stage or tour, or when a live stage has no
		// qualifying stats.
		return retval;
	}
	
}
