/*
 * Lists the plays of one Stage through a PlayArrayAdapter and rebuilds the adapter when the stage
 * reports its plays loaded or its tour reports a change in what the user may see. setStage moves
 * the listeners from the old stage and tour to the new one, then refreshes. update builds an
 * adapter only once onCreate has set the created flag, but it sets the empty-list text on every
 * call. For a live stage the refresh tries to keep the user's scroll position.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.adapters.PlayArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.List;

public class PlaysListView extends BaseListView implements IStageClient {	
	private Stage stage;
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHandler();
	private StagePlaysLoadedHandler stagePlaysLoadedHandler = new StagePlaysLoadedHandler();
	private StagePlaysUnloadedHandler stagePlaysUnloadedHandler = new StagePlaysUnloadedHandler();			
	/**
	 * Boxed and null until onCreate; update tests it with Boolean.TRUE.equals, so null counts as
	 * not created.
	 */
	private Boolean created;

	public PlaysListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlaysListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PlaysListView(Context context) {
		super(context);
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		
		this.setEmptyText(R.string.commentary_empty_text);
		
		this.created = true;
	}
	
	public Stage getStage() { return stage; }	
	public void setStage(Stage stage) {
		// Setting the same stage again returns early, so its listeners are never added twice.
		if (this.stage == stage) return;

		if (this.stage != null) {
			this.stage.removeEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			this.stage.removeEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
			
			if (this.stage.tour != null) {
				this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}

		this.stage = stage;

		if (this.stage != null) {
			this.stage.addEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			this.stage.addEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
			
			if (this.stage.tour != null) {
				this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}			

			// The refresh runs only for a non-null stage; clearing the stage keeps the current
			// adapter.
			this.update();
		}
	}

	protected void update() {
		if (getContext() == null) return;					 
		
		if (Boolean.TRUE.equals(created)) {
			if (this.stage != null) {
				if (stage.getIsLive() && this.getListAdapter() != null && this.getList() != null) {		
					int firstItem = this.getList().getFirstVisiblePosition();
					// Positions up to 5 count as the top: a first visible position of 3 becomes 0,
					// and no selection is made after the rebuild.
					if (firstItem <= 5) firstItem = 0;
					if (firstItem > 0) {
						int playCount = stage.getPlays().size();
						int adapterCount = this.getListAdapter().getCount();
						// Example: with 50 plays in the stage, 40 in the old adapter and first
						// visible position 10, the target is 50 - 40 + 10 = 20, which keeps the
						// same play in view when the new plays were inserted before it.
						firstItem = playCount - adapterCount + this.getList().getFirstVisiblePosition();
					}
					
					this.setListAdapter(new PlayArrayAdapter(this.getContext(), (List<Play>)stage.getPlays().clone(), this.getFragment()));
					
					// The selection is set only when the target is a valid index in the new list;
					// a result of zero or below is skipped.
					if (firstItem > 0 && firstItem < this.stage.getPlays().size()) {
						this.getList().setSelection(firstItem);
					}
				}
				else {
					this.setListAdapter(new PlayArrayAdapter(this.getContext(), (List<Play>)stage.getPlays().clone(), this.getFragment()));
				}
			}
		}
		
		// Users who cannot see commentary get a subscription message, with a separate text for
		// bonus races; everyone else gets the normal empty text.
		if (this.stage != null && this.stage.tour != null && !this.stage.tour.userCanSeeCommentary) {
			if (this.stage.tour.isBonusRace())
				this.setEmptyText(R.string.subscription_coming_soon_message_bonus);
			else
				this.setEmptyText(R.string.subscription_coming_soon_message);
		}
		else {
			this.setEmptyText(R.string.commentary_empty_text);	
		}
	}

	////////////////////////////////////////////////////////////////////////
	// event handlers

	private class UserCanSeeLiveDataChangedHandler implements IEventListener {
		public void handleEvent(Event event) {
			PlaysListView.this.update();
		}
	}
	
	private class StagePlaysLoadedHandler implements IEventListener {
		/**
		 * Both active handlers just rerun update, which also reapplies the empty text.
		 */
		public void handleEvent(Event event) {
			PlaysListView.this.update();
		}
	}

	private class StagePlaysUnloadedHandler implements IEventListener {
		public void handleEvent(Event event) {

		}
	}
}
