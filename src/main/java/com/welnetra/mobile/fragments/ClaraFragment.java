/*
 * Offers an in-app tip: it shows the tip text with the product price filled in, plus a buy button
 * that is disabled while a purchase is pending. Tapping the button asks Tracker to start the
 * purchase. The "Tracker_TipTransactionCompleted" event, subscribed in onCreate and removed in
 * onDestroy, clears the pending flag and refreshes the views.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class ClaraFragment extends BaseFragment {

	/**
	 * True only when a tip can be purchased and the "showTipButton" parameter is set. A missing
	 * parameter counts as false.
	 */
	public static boolean makeAvailableInMoreTab(){
		return (Tracker.getInstance().canPurchaseTip() && Tracker.getInstance().getParamBooleanForKey("showTipButton", false));
	}
	
	private TextView tipView;
	private Button tipButton;
	private TextView noteView;
	/**
	 * Set when a purchase starts and cleared by the completion event; the buy button is enabled
	 * only while it is false.
	 */
	private boolean waitingForPurchaseManager = false;
	
    private IEventListener tipTransactionCompletedHandler = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			waitingForPurchaseManager = false;
			updateViews();
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "SubscriptionViewController";
		Tracker.getInstance().addEventListener("Tracker_TipTransactionCompleted", tipTransactionCompletedHandler);
		makeAvailableInMoreTab();
	}

	public void onDestroy() {
		Tracker.getInstance().removeEventListener("Tracker_TipTransactionCompleted", tipTransactionCompletedHandler);
		super.onDestroy();
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View containerView = inflater.inflate(R.layout.clara_fragment_layout, container, false);
		tipView = (TextView)containerView.findViewById(R.id.tip_text);
		tipButton = (Button)containerView.findViewById(R.id.tip_buy_button);
		tipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A purchase that fails to start leaves the button enabled and shows an alert
				// instead.
				if(Tracker.getInstance().purchaseTip(getActivity())){
					waitingForPurchaseManager = true;
					updateViews();
				}else{
					Alert.showAlert(getActivity(), "Unknown Error.");
				}
			}
		});
		noteView = (TextView)containerView.findViewById(R.id.tip_notes);
		updateViews();
		return containerView;
	}

	/**
	 * The completion event can arrive before the view is created, so this returns early until the
	 * views exist. For the tip text "Tip $PRICE$" and the price "$0.99", the label reads "Tip
	 * $0.99". A null price leaves the placeholder in place.
	 */
	private void updateViews(){
		if(tipView == null){
			return;
		}
		String tipText = getResourceString(R.string.tip_text);
		String tipPrice = Tracker.getInstance().getPriceForProductID(Tracker.getInstance().getTipProductID());
		if(tipPrice != null){
			tipText = tipText.replace("$PRICE$", tipPrice);
		}
		tipView.setText(tipText);
		setEnabled(tipButton, (waitingForPurchaseManager == false));
	}
	
}
