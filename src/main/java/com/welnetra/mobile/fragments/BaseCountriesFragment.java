/*
 * Groups riders by nationality code and shows one row per country, with rider and DNF counts, in a
 * BaseArrayAdapter. update rebuilds the list when riders are supplied or the fragment is created.
 * Each row carries that country's riders as detail data for the detail class, which is
 * RidersFragment unless a subclass overrides getDetailClass. Countries are ordered by display
 * name, ignoring case.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BaseCountriesFragment extends BaseListFragment {

    protected ArrayList<Rider> ridersToUse;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "CountriesTableViewController";

        setEmptyText(R.string.riders_empty_text);

        update();
    }

    protected Class getDetailClass() {
        return RidersFragment.class;
    }

    /**
     * Calling this before the fragment is created only stores the riders; onCreate's update call
     * then builds the list.
     */
    protected void setRidersToUse(ArrayList<Rider> riders) {
        ridersToUse = riders;
        update();
    }

    protected void updateCountriesList(){
        update();
    }

    /**
     * Does nothing until the fragment is attached and created. With a null or empty rider list,
     * the current adapter is left as it is.
     */
    protected void update() {
        if(getActivity() == null) {
            return;
        }

        if(!created) {
            return;
        }

        if((ridersToUse != null) && (ridersToUse.size() != 0)) {
            ArrayList<String> countryCodes = new ArrayList<>();

            for(Rider rider : ridersToUse) {
                // Riders with an empty nationality name are skipped, as are those with a null or
                // empty nationalityCode. The indexOf check keeps each code only once.
                if(rider.nationality.length() == 0) {
                    continue;
                }

                String countryCode = rider.nationalityCode;

                if((countryCode != null) && (countryCode.length() != 0)) {
                    if(countryCodes.indexOf(countryCode) < 0) {
                        countryCodes.add(countryCode);
                    }
                }
            }

            Collections.sort(countryCodes, new CountryCompare());

            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

            for(String countryCode : countryCodes) {
                ArrayList<Rider> riders = arrayWithRidersFromCountry(ridersToUse, countryCode);
                String subtitle;

                if(riders.size() == 1) {
                    subtitle = getResourceString(R.string.subtitle_1_rider);
                }
                else {
                    // For example, three riders with one no longer racing give the n-riders string
                    // with $COUNT$ replaced by 3, followed by the one-DNF string in parentheses.
                    subtitle = StringUtils.getResourceString(R.string.subtitle_n_riders).replace("$COUNT$", riders.size() + "");
                }

                int dnfs = countDNF(riders);

                if(dnfs == 1) {
                    subtitle += " (" + getResourceString(R.string.one_dnf) + ")";
                }
                else if(dnfs > 1) {
                    subtitle += " (" + getResourceString(R.string.n_dnfs, "$COUNT$", dnfs + "") + ")";
                }

                BaseArrayAdapterItem item = new BaseArrayAdapterItem(Nationalities.nationalityForCode(countryCode), subtitle, ImageHelper.imageForNationality(countryCode), getDetailClass(), riders);
                items.add(item);
            }

            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }
    }

    /**
     * Counts riders for whom isStillRacing is false, which the subtitle reports as DNFs.
     */
    private int countDNF(ArrayList<Rider> riders) {
        int dnfs = 0;

        for(Rider rider : riders) {
            if(!rider.isStillRacing()) {
                dnfs ++;
            }
        }

        return dnfs;
    }

    /**
     * Matches by exact, case-sensitive nationalityCode, the same value used to collect the codes,
     * so every listed country has at least one rider.
     */
    private ArrayList<Rider> arrayWithRidersFromCountry(ArrayList<Rider> riders, String countryCode) {
        ArrayList<Rider> matches = new ArrayList();

        for(Rider rider : riders) {
            if(countryCode.equals(rider.nationalityCode)) {
                matches.add(rider);
            }
        }

        return matches;
    }

    public static class CountryCompare implements Comparator<String> {
        /**
         * Compares the display names from Nationalities rather than the codes, ignoring case.
         */
        public int compare(String country1, String country2) {
            String countryName1 = Nationalities.nationalityForCode(country1);
            String countryName2 = Nationalities.nationalityForCode(country2);

            return countryName1.compareToIgnoreCase(countryName2);
        }
    }
}
