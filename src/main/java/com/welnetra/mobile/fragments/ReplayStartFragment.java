/*
 * Lets the user start or stop a data replay of a stage from a chosen distance before the finish.
 * The stage comes from setData, either directly or through a course marker. setStage moves a
 * Stage_ReplayTimeChanged listener from the old stage to the new one, so replay time changes
 * refresh the form. update fills the distance field and dims the stop button unless a replay is
 * active. startClicked checks access and availability before it hands a start point to the
 * Tracker.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class ReplayStartFragment extends BaseFragment{

	Button startButton;
	Button stopButton;
	EditText editText;
	TextView prompt;
	View mainView;
	CourseMarker courseMarker;
	
	/**
	 * Kept in a field so that setStage can remove the same instance it added.
	 */
	private IEventListener replayTimeChangedListener = new IEventListener() {
		public void handleEvent(Event event) {
			update();
		}
	};
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReplayStartViewController";
	}

	@Override
	protected void metricChanged() { update(); }

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.replay_start_fragment_layout, container, false);

		prompt = (TextView)mainView.findViewById(R.id.replay_start_distance_prompt);
		if (prompt != null) {
			boolean showKilometers = Tracker.getInstance().getMetric();
			prompt.setText(showKilometers ? R.string.replay_start_distance_prompt : R.string.replay_start_distance_prompt_miles);
		}
		
		startButton = (Button)mainView.findViewById(R.id.replay_start_start_button);
		if (startButton != null)
			startButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startClicked(); } });

		stopButton = (Button)mainView.findViewById(R.id.replay_start_stop_button);
		if (stopButton != null) 
			stopButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { stopReplay(); } });
		
		editText = (EditText)mainView.findViewById(R.id.replay_start_distance);
		
		update();
		return mainView; 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		update();
	}
	
	void stopReplay() {
		Tracker.getInstance().stopReplay();
	}

	void startClicked() {
		if (stage == null)
			return;
			
		Tour tour = stage.tour;
		
		// Access checks come before parsing. The mega-specific message appears only when both
		// megaSubscriptionEnabled and dataReplayRequiresMega are true; every other combination
		// shows the general message.
		if (! tour.userCanSeeDataReplay) {
			if ((tour.megaSubscriptionEnabled == false) || (tour.dataReplayRequiresMega == false))
				showAlert(R.string.subscription_coming_soon_message);
			else 
				showAlert(R.string.subscription_coming_soon_message_mega);
			return;
		}
		
		if (! stage.getReplayAvailable()) {
			showAlert(R.string.data_replay_not_yet_available);
			return;
		}
		
		// -1 is the parse fallback, so unparsable text returns silently with the keyboard still
		// open. An entry of exactly -1 is treated the same way.
		double userEnteredDistance = StringUtils.parseDouble(editText.getText().toString(), -1);
		if (userEnteredDistance == -1)
			return;
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.clearFocus();
		
		// Time trials ignore the entered distance and start at stage.startTime, which is why
		// update shows the field disabled for them.
		if (stage.isTimeTrial()) {
			Tracker.getInstance().setReplayTimeFromUserAction(stage.startTime);
		}
		else {
		
			// With the metric setting on, the entry goes through kilometersToMiles before it is
			// compared with course.length.
			if (Tracker.getInstance().getMetric())
				userEnteredDistance = Conversions.kilometersToMiles(userEnteredDistance);
		
			double startDistance = stage.course.length;
			// The entry is a distance before the finish, clamped to the range 0 to course length.
			// With a length of 180, entering 50 gives 130, entering 200 gives max(0, -20) = 0, and
			// entering -5 gives min(185, 180) = 180.
			double finalStartDistance = Math.max(0, Math.min(startDistance - userEnteredDistance, startDistance));
			Tracker.getInstance().userEnteredDistance(finalStartDistance, stage);
		}
	}
	
    public void setData(Object value) {
    	super.setData(value);
        if (Stage.class.isInstance(value)) { 
			setStage((Stage)value); 
		} else	if (CourseMarker.class.isInstance(value)) {
			courseMarker = (CourseMarker)value;
			setStage(courseMarker.course.stage); 
		}  else {
			setStage(null); 
		}
    }

	public void setStage(Stage newStage) {
		// Detaching from the old stage first keeps it from calling update after the switch.
		if (stage != null) {
			stage.removeEventListener("Stage_ReplayTimeChanged", replayTimeChangedListener);
		}
		super.setStage(newStage);
		if (stage != null) {
			stage.getReplayAvailable();
			stage.addEventListener("Stage_ReplayTimeChanged", replayTimeChangedListener);			
		}

		update();
	}
	
	protected void update() {
		if (getActivity() == null) { return; }
		
			if (stage != null && stage.isTimeTrial() && editText != null)
			{
				boolean metric = Tracker.getInstance().getMetric();
				editText.setText(StringUtils.formatDistance(stage.course.length, false, false, 1, metric));
				editText.setEnabled(false);
				editText.setAlpha(0.5f);
				prompt.setAlpha(0.5f);
				editText.clearFocus();
			} else if (stage != null && hostView != null && editText != null && !editText.hasFocus()) {
				boolean metric = Tracker.getInstance().getMetric();
				double courseDistance;
				// From a course marker, start about a kilometer before the marker
				if (courseMarker != null) {
					// For example, a course length of 100 with the marker at distance 40 shows 60
					// plus one kilometer expressed in miles as the distance to go.
					courseDistance = stage.course.length - courseMarker.location.distance + Conversions.kilometersToMiles(1);
				} else if (stage == null || ! stage.getIsLive() || ! stage.replayActive) 
					courseDistance = stage.course.length;
				else 
					courseDistance = stage.distanceToGo;
				editText.setText(StringUtils.formatDistance(courseDistance, false, false, 1, metric));
				editText.setEnabled(true);
				editText.setAlpha(1.0f);
				prompt.setAlpha(1.0f);
			}
			
			if (stopButton != null) {
				BaseFragment.setEnabled(stopButton, stage != null && stage.replayActive);
				stopButton.setAlpha(stage != null && stage.replayActive ? 1.0f : 0.5f);  
			}
	}
}
