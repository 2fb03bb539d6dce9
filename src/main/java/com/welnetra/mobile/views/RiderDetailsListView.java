/*
 * Builds a list of label/value rows describing one rider and sets it as this list view's adapter.
 * All work goes through update, which does nothing until both a context and a rider are present,
 * and then rebuilds every row from the rider and the Tracker singleton's tour. The constructors
 * call update too, but without a rider it returns, so setRider is what fills the list. Rows for
 * tour standings appear only when the rider's hideTourData flag is off.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.TeamFragment;
import com.welnetra.mobile.fragments.TextViewFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;

public class RiderDetailsListView extends BaseListView {

	private Rider rider;

	public RiderDetailsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		update();
	}

	public RiderDetailsListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		update();
	}

	public RiderDetailsListView(Context context) {
		super(context);

		update();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Rebuilds the list at once. Passing null leaves the previous adapter in place, because update
	 * returns early.
	 */
	public void setRider(Rider rider) {
		this.rider = rider;

		update();
	}

	/**
	 * Rows are added in a fixed order, and optional rows are skipped when their value is empty or
	 * zero. The team and biography rows also carry a fragment class and an argument (the team, or
	 * the biography text); the other rows do not.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void update() {
		if (getContext() == null)
			return;

		if (rider == null)
			return;

		Tour tour = Tracker.getInstance().tour;

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_team), null, rider.team.name,
				TeamFragment.class, rider.team));
		if (rider.type.length() > 0)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_specialty), null, StringHelper
					.stringForRiderType(rider.type)));
		if (rider.nationality.length() > 0)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_nationality), null, rider.nationality));
		// Age counts only from 1 to 99. Outside that range both the age row and the birthday row
		// are left out.
		if (rider.age > 0 && rider.age < 100) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_age), null, Integer
					.toString(rider.age)));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_birthday), null, StringUtils
					.formatDate(rider.birthday, R.string.formatter_year_month_date)));
		}
		if (rider.heightCM > 0)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_height), null, StringUtils
					.formatHeight(rider.heightCM)));
		if (rider.weightG > 0)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_weight), null, StringUtils
					.formatWeight(rider.weightG)));

		if (!rider.hideTourData) {
			// A bib of "0" is treated the same as an empty bib.
			if (rider.bibWithoutZeros.length() > 0 && !rider.bibWithoutZeros.equalsIgnoreCase("0"))
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_bib), null, rider.bibWithoutZeros));

			// Position 0 means no standing yet. The GC row is shown with an empty value, and so
			// are the sprint and climb rows when the tour has those features.
			if (rider.position == 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null, ""));
				if (tour != null && tour.hasFeature("hasSprintLeader"))
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_sprint), null, ""));
				if (tour != null && tour.hasFeature("hasClimbLeader"))
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_climb), null, ""));
			}
			else if (rider.position == 666L) {
				// Position 666 marks a rider who has left the race. A reason of "died" hides the
				// GC row, "didnotstart" shows the generic DNF text, and any other reason shows the
				// rider-specific text, falling back to the generic text when that is null.
				if (!rider.dnfReason.equalsIgnoreCase("died")) {
					String dnfText = StringHelper.dnfReasonForRider(rider, true);
					if (rider.dnfReason.equalsIgnoreCase("didnotstart"))
						dnfText = null;
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null,
							dnfText == null ? getResourceString(R.string.rider_info_dnf) : dnfText));
				}
			}
			else {
				// For a ranked rider, the GC row joins the ordinal position and the time or gap
				// with a dot. Each classification row below is added only when its position is
				// positive and is built the same way from points or time.
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null, StringUtils
						.appendWithDot(StringUtils.formatOrdinalNumber(rider.position),
								StringUtils.formatTimeOrGap(rider.totalTime, rider.timeGap))));

				if (rider.sprintPosition > 0)
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_sprint), null, StringUtils
							.appendWithDot(StringUtils.formatOrdinalNumber(rider.sprintPosition),
									StringUtils.formatPoints(rider.sprintPoints, true, true))));
				if (rider.komPosition > 0)
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_climb), null, StringUtils
							.appendWithDot(StringUtils.formatOrdinalNumber(rider.komPosition),
									StringUtils.formatPoints(rider.komPoints, true, true))));
				if (rider.youngPosition > 0)
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_young), null, StringUtils
							.appendWithDot(StringUtils.formatOrdinalNumber(rider.youngPosition),
									StringUtils.formatTimeOrGap(rider.totalTime, rider.youngTimeGap))));

				if (rider.combinationPosition > 0)
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_combination), null, StringUtils
							.appendWithDot(StringUtils.formatOrdinalNumber(rider.combinationPosition),
									StringUtils.formatPoints(rider.combinationPoints, true, true))));

				// Fantasy points need a tour, permission for the user to see them, and a positive
				// value.
				if (tour != null && tour.fantasyInfo.userCanSeeFantasyPoints() && rider.fantasyPoints > 0)
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_fantasy_points), null, StringUtils
							.formatPoints(rider.fantasyPoints, true, true)));
			}
		}

		// The palmares row shows an arrow glyph as its value, and the biography text travels as
		// the row's argument.
		if (rider.biography.length() > 0)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_palmares), "", "\u276f",
					TextViewFragment.class, rider.biography));

		BaseArrayAdapter adapter = new BaseArrayAdapter(getContext(), R.layout.rider_details_item_layout, true, items);

		setListAdapter(adapter);
	}
}
