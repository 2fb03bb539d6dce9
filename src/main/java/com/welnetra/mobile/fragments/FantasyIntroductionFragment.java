/*
 * Shows the fantasy-team introduction screen, with buttons to register and restore a team and, on
 * some devices, to unregister or auto-fill one. addViews builds the controls once. updateViews
 * then sets their state from Tracker's current tour whenever a Tracker subscription event or one
 * of three tour events arrives. Register and restore each open a dialog, check its input, show a
 * cover and call into the tour's fantasy info, then wait for a success or failure event. The
 * listeners for those events are added just before each call and removed by whichever one fires;
 * that listener hides the cover and reports the outcome in an alert.
 */
package com.welnetra.mobile.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.FantasyInfo;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.FantasyEmailDialog;
import com.welnetra.mobile.views.FantasyInfoDialog;

public class FantasyIntroductionFragment extends ScrollingInfoFragment {

	/**
	 * View references stay null until addViews creates them; unregisterButton and pickButton stay
	 * null for good when their conditions are false, so every use checks for null first.
	 */
	private TextView welcomeView;
	private TextView restoreView;
	private Button unregisterButton;
	private Button pickButton;
	private Button restoreButton;
	private Button registerButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "FantasyIntroductionFragment";
		// Subscribes to Tracker for subscription changes so button state follows purchases;
		// onDestroy removes the same listener, and the two must stay paired or Tracker would keep
		// calling into a destroyed fragment.
		Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
        useTour(true);
	}
	
	@Override
	public void onDestroy() {
		Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusChangedHandler);
		super.onDestroy();
	}
	
	/**
	 * Held in a field so the very same instance can be passed to both addEventListener and
	 * removeEventListener.
	 */
	private IEventListener subscriptionStatusChangedHandler = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			updateViews();
		}
	};
	
	@Override
	protected void addViews() {
		// Reads the fragment's own tour field, so a tour must be set before addViews runs or this
		// line throws; the team size replaces the $COUNT$ placeholder in the intro text.
		int ridersPerTeam = tour.fantasyInfo.ridersPerTeam();
		welcomeView = addTextView(getResourceString(R.string.fantasy_intro, "$COUNT$", "" + ridersPerTeam));
		addSpacer(10);
		registerButton = addButton(R.string.fantasy_register_team_title, true, new View.OnClickListener() {
			@Override public void onClick(View v) { registerButtonPressed(); }});
		// The free-trial note appears only for users without free fantasy access who are on a
		// trial, and its wording depends on whether fantasy needs the mega tier.
		if (!Tracker.getInstance().userCanSeeFantasyFree && Tracker.getInstance().userUsingFreeTrial()) {
			addSpacer(10);
			addTextView(Tracker.getInstance().fantasyRequiresMega ? R.string.fantasy_info_free_trial_mega : R.string.fantasy_info_free_trial);
		}
		String model = Build.MODEL;
		// The debug-only unregister button is added when the device model name contains "sdk",
		// compared in lower case.
		if (model.toLowerCase().contains("sdk")) {
			addSpacer(10);
			unregisterButton = addButton(R.string.fantasy_unregister_team_title, true, new View.OnClickListener() {
				@Override public void onClick(View v) {
					Tracker.getInstance().tour.fantasyInfo.unregisterTeam();
				}});
		}

		// The auto-fill button appears when the server flag fantasy_show_pick_riders is true
		// (default false) or on the same "sdk" model check.
		if (Tracker.getInstance().getParamBooleanForKey("fantasy_show_pick_riders", false)
				|| model.toLowerCase().contains("sdk")) {
			addSpacer(10);
			pickButton = addButton(R.string.fantasy_build_team_title, true, new View.OnClickListener() {
				@Override public void onClick(View v) { completeButtonPressed(); }});
		}
		
		addSpacer(10);
		restoreView = addTextView(R.string.fantasy_restore);
		addSpacer(10);
		restoreButton = addButton(R.string.fantasy_restore_team_title, true, new View.OnClickListener() {
			@Override public void onClick(View v) { restoreButtonPressed(); }});
		
		addSpacer(10);
		addSpacer(10);
		addSpacer(10);
		// Applies the initial enabled and visible state once all views exist.
		updateViews();
	}
	
	@Override
	public void setTour(Tour tour) {
		// Moves the three update-event subscriptions from the old tour to the new one, so a
		// replaced tour stops driving this fragment; a null tour simply leaves none registered.
		if (this.tour != null) {
			removeUpdateEvent(this.tour, "Tour_FantasyTeamRegisteredChanged");
			removeUpdateEvent(this.tour, "Tour_FantasyRegistrationChanged");
			removeUpdateEvent(this.tour, "Tour_FavoriteRidersChanged");
		}

		this.tour = tour;
		
		if (this.tour != null) {
			addUpdateEvent(this.tour, "Tour_FantasyTeamRegisteredChanged");
			addUpdateEvent(this.tour, "Tour_FantasyRegistrationChanged");
			addUpdateEvent(this.tour, "Tour_FavoriteRidersChanged");
		}
		updateViews();
	}
	
	@Override
	protected void update() {
		updateViews();
	}
	
	/**
	 * The local UserDefaults value, true when unset, is only the fallback; a server value for
	 * fantasy_requires_email wins.
	 */
	private boolean emailRequired() {
        // the server param overrides the locally stored setting
        return Tracker.getInstance().getParamBooleanForKey("fantasy_requires_email", UserDefaults.getInstance().getBoolean("fantasy_requires_email", true));
	}
	
	/**
	 * Uses Tracker's current tour rather than this.tour; with no tour, every button it manages is
	 * disabled.
	 */
	private void updateViews() {
		Tour tour = Tracker.getInstance().tour;
		if (registerButton != null) {
			// Register is enabled only while the team is unregistered, and unregister only once it
			// is registered, so at most one of the two is enabled at a time.
			setEnabled(registerButton, tour != null && !tour.fantasyInfo.getTeamIsRegistered());
		}
		if (pickButton != null) {
			setEnabled(pickButton, tour != null && !tour.fantasyInfo.getTeamIsComplete());
		}	
		if (restoreButton != null) {
			// The restore text and button are hidden entirely when no email is collected, because
			// restoreTeam looks a team up by email.
			restoreButton.setVisibility(emailRequired() ? View.VISIBLE : View.GONE);
			setEnabled(restoreButton, tour != null && !tour.fantasyInfo.getTeamIsRegistered());
		}
		if (restoreView != null) {
			restoreView.setVisibility(emailRequired() ? View.VISIBLE : View.GONE);
		}

		if (unregisterButton != null) {
			setEnabled(unregisterButton, tour != null && tour.fantasyInfo.getTeamIsRegistered());
		}
	}
	
	private void completeButtonPressed() {
		Tour tour = Tracker.getInstance().tour;
		if (tour == null) {
			return;	
		}
		
		// Auto-fill runs only while rider selection is open; otherwise the alert says closed if
		// the tour has started, and not yet open if it has not.
		if (!tour.fantasyInfo.getRiderSelectionIsOpen()) {
			showAlert(tour.hasStarted ? R.string.fantasy_registration_closed : R.string.fantasy_registration_not_yet_open);
			return;
		}
		
		// ridersLeft caps the attempts at the size of the roster, so the loop ends even when
		// addRider does not grow the team. For example, 180 riders and a 9-rider team with 3
		// chosen gives at most 180 draws, stopping once 9 are held.
		long ridersLeft = tour.riders.size();
		while(tour.fantasyTeam.riders.size() < tour.fantasyInfo.ridersPerTeam() && ridersLeft > 0) {
			// Picks a random index in range by scaling Math.random to an integer and taking it
			// modulo the roster size.
			Rider rider = tour.riders.get((int)(Math.random()*1000000)%tour.riders.size());
			tour.fantasyInfo.addRider(rider);
			ridersLeft--;
		}
		showAlert(R.string.fantasy_team_completed);
		updateViews();
	}
	
	private void registerButtonPressed() {
		Tour tour = Tracker.getInstance().tour;
		if (tour == null) {
			return;	
		}
		
		// The subscription check applies only to users without free fantasy access, and only when
		// the server flag fantasy_allow_registration_before_upgrade is false (it defaults to
		// true).
		if (!Tracker.getInstance().userCanSeeFantasyFree && !Tracker.getInstance().getParamBooleanForKey("fantasy_allow_registration_before_upgrade", true)) {
			if (Tracker.getInstance().fantasyRequiresMega && Tracker.getInstance().userNeedsToBuyMegaSubscription()) {
				showAlert(R.string.fantasy_registration_requires_upgrade);
				return;
			}
			else if (!Tracker.getInstance().fantasyRequiresMega && Tracker.getInstance().userNeedsToBuySubscription()) {
				showAlert(R.string.subscription_coming_soon_message);
				return;
			}
		}		
		// The checks run in order: already registered, then incomplete, then illegal team, then
		// the server status. Only the first failing check is reported.
		if (tour.fantasyInfo.getTeamIsRegistered()) {
			showAlert(R.string.fantasy_registration_already_registered);
			return;
		}

		if (!tour.fantasyInfo.getTeamIsComplete()) {
			showAlert(R.string.fantasy_registration_team_incomplete);
			return;
		}
		
		if (!tour.fantasyInfo.getTeamIsLegal()) {
			showAlert(R.string.fantasy_registration_team_not_legal);
			return;
		}

		// Any nonzero status blocks registration. Codes 4 and 7 have their own messages, and every
		// other nonzero value shows the registration-closed alert.
		int status = tour.fantasyInfo.getRegistrationStatus(false);
		if (status != 0) {
			switch(status) {
				case 4:
					showAlert(R.string.fantasy_registration_team_no_bibs);
					break;
				case 7:
					showAlert(R.string.fantasy_registration_not_yet_open_tdu);
					break;
				default:
					showAlert(R.string.fantasy_registration_closed);
					break;
			}
			return;
		}
		
		final FantasyInfoDialog dialog = new FantasyInfoDialog(getActivity(), emailRequired());
		// The dialog is filled from the last values stored in UserDefaults. Those are written only
		// after a submission passes validation, so a rejected entry is not carried over.
		dialog.setTeamName(UserDefaults.getInstance().getString("last_fantasy_name"));
		if (emailRequired()) {
			dialog.setEmail(UserDefaults.getInstance().getString("last_fantasy_email"));
		}
		dialog.setOkayListener(new View.OnClickListener() {	@Override public void onClick(View v) {
			dialog.dismiss();
			
			String teamName = dialog.getTeamName();
			// A name shorter than three characters, such as "Al" (length 2), is rejected. The
			// alert's callback reruns registerButtonPressed, which repeats every gate check and
			// reopens the dialog.
			if (teamName.length() < 3) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_name_too_short, new IEventListener() {
					@Override public void handleEvent(Event event) {
						registerButtonPressed();
					}
				});
				return;
			}
			if (StringUtils.stringIncludesBadWord(teamName)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_name_bad_word, new IEventListener() {
					@Override public void handleEvent(Event event) {
						registerButtonPressed();
					}
				});
				return;
			}
			
			String email;
			if (emailRequired()) {
				email = dialog.getEmail();
			} else {
				// With no email required, the current epoch milliseconds as a decimal string is
				// sent in its place, and the email format check below is skipped.
				email = "" + System.currentTimeMillis();
			}
			if (emailRequired() && !StringUtils.stringIsEmail(email)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_email_invalid, new IEventListener() {
					@Override public void handleEvent(Event event) {
						registerButtonPressed();
					}
				});
				return;
			}
			// The cover stays up until one of the two listeners fires. Both are added before
			// registerTeam so a quick result is not missed.
			BaseApplication.getInstance().showCover(true);
			Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Failed, registrationFailedListener);
			Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Success, registrationSuccessListener);
			Tracker.getInstance().tour.fantasyInfo.registerTeam(teamName, email);
			UserDefaults.getInstance().setString("last_fantasy_name", teamName);
			if (emailRequired()) {
				UserDefaults.getInstance().setString("last_fantasy_email", email);
			}
		}});
		dialog.show();
	}
	
	/**
	 * Success and failure each remove both registration listeners, so one attempt is handled once
	 * and a later attempt starts with a fresh pair.
	 */
	private IEventListener registrationSuccessListener = new IEventListener() {
		@Override public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, registrationFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, registrationSuccessListener);
			Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_success);
			updateViews();
		}
	};
	private IEventListener registrationFailedListener = new IEventListener() {
		@Override public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, registrationFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, registrationSuccessListener);
			
			// event.data is cast to String and may be null. Reasons are matched without regard to
			// case, and a null or unmatched reason falls through to the unknown-failure alert.
			String reason = (String)event.data;
			
			if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Invalid_Key)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_invalid_key);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Already_Registered)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_already_registered);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Registration_Closed)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_registration_closed);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotComplete)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_not_complete);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotLegal)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_not_legal);
			}
			else {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_unknown);
			}
		}
	};
	
	private void restoreButtonPressed() {
		Tour tour = Tracker.getInstance().tour;
		if (tour == null) {
			return;	
		}

		// Restore first requires fantasy access on the tour and then no pending subscription
		// purchase. Both failures show the upgrade alert when mega is required and the coming-soon
		// alert otherwise.
		if (!tour.userCanSeeFantasy) {
			if (tour.fantasyRequiresMega) {
				showAlert(R.string.fantasy_registration_requires_upgrade);
			} else {
				showAlert(R.string.subscription_coming_soon_message);
			}
			return;
		}
		if (Tracker.getInstance().userNeedsToBuySubscription()) {
			if (tour.fantasyRequiresMega) {
				showAlert(R.string.fantasy_registration_requires_upgrade);
			} else {
				showAlert(R.string.subscription_coming_soon_message);
			}
			return;
		}
		
		if (tour.fantasyInfo.getTeamIsRegistered()) {
			showAlert(R.string.fantasy_registration_already_registered);
			return;
		}
		
		final FantasyEmailDialog dialog = new FantasyEmailDialog(getActivity());
		// Pre-fills the last stored email, with an empty string when none is saved.
		dialog.setEmail(UserDefaults.getInstance().getString("last_fantasy_email", ""));
		dialog.setOkayListener(new View.OnClickListener() {	@Override public void onClick(View v) {
			dialog.dismiss();
			
			String email = dialog.getEmail();
			// An invalid email reopens the whole restore flow through the alert's callback, so the
			// access checks run again.
			if (!StringUtils.stringIsEmail(email)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_email_invalid, new IEventListener() {
					@Override public void handleEvent(Event event) {
						restoreButtonPressed();
					}
				});
				return;
			} else {
				BaseApplication.getInstance().showCover(true);
				// Restore reuses the registration result events, with its own listener pair.
				// Registration and restore therefore must not run at once, since both pairs would
				// receive the same event.
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Failed, restoreFailedListener);
				Tracker.getInstance().tour.fantasyInfo.addEventListener(FantasyInfo.Register_Team_Success, restoreSuccessListener);
				Tracker.getInstance().tour.fantasyInfo.restoreTeam(email);
				// The email is saved right after restoreTeam is called, before its result is
				// known.
				UserDefaults.getInstance().setString("last_fantasy_email", email);
			}
		}});
		dialog.show();
	}
	
	/**
	 * Hides the cover, removes both restore listeners and refreshes the buttons, since a restored
	 * team counts as registered in updateViews.
	 */
	private IEventListener restoreSuccessListener = new IEventListener() {
		@Override public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, restoreFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, restoreSuccessListener);
			Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_restore_success);
			updateViews();
		}
	};
	private IEventListener restoreFailedListener = new IEventListener() {
		@Override public void handleEvent(Event event) {
			BaseApplication.getInstance().showCover(false);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Failed, restoreFailedListener);
			Tracker.getInstance().tour.fantasyInfo.removeEventListener(FantasyInfo.Register_Team_Success, restoreSuccessListener);

			String reason = (String)event.data;
			// Only an invalid key and a team that was not found get their own messages; every
			// other reason, or null, shows the unknown-failure alert.
			if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_Invalid_Key)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_invalid_key);
			}
			else if (reason != null && reason.equalsIgnoreCase(FantasyInfo.Reason_TeamNotFound)) {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_team_does_not_exist);
			}
			else {
				Alert.showAlert(FantasyIntroductionFragment.this.getActivity(), R.string.fantasy_failed_unknown);
			}
		}
	};
	
}
