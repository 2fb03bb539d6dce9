/*
 * Builds a list of countries from teamsToUse, with one row per distinct nationality code, sorted
 * alphabetically while ignoring case. Each row gets a team-count subtitle, the flag image and the
 * country's teams as data for the detail class. update runs on create and whenever teams are set.
 * It does nothing until there is an activity, the created flag is set and at least one team
 * exists.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class BaseTeamsCountriesFragment extends BaseListFragment {
  
  /**
   * Source list for the rows; when it is null or empty, update leaves the current adapter in
   * place.
   */
  protected ArrayList<Team> teamsToUse;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    baseName = "TeamsCountriesTableViewController";
    
    setEmptyText(R.string.teams_empty_text);
    update();
  }

  /**
   * Class each row opens; subclasses can override it, since it is protected and not final.
   */
  protected Class getDetailClass() {

    return TeamsFragment.class;
  }
  
  protected void setTeamsToUse(ArrayList<Team> teams) {
    
    teamsToUse = teams;
    update();
  }
  
  protected void updateCountriesList() {
    
    update();
  }
  
  @Override
  protected void update() {
    
    if (getActivity() == null) return;
    if (!created) return;
    
    // Returns without clearing, so rows from an earlier non-empty list remain visible.
    if (teamsToUse == null || teamsToUse.size() == 0) return;
    
    ArrayList<String> codes = new ArrayList<String>();
    for (Team team : teamsToUse) {
      // A team with an empty nationality is skipped even if it has a code; nationality must not be
      // null, since length() is called on it.
      if (team.nationality.length() == 0) continue;
      String code = team.nationalityCode;
      if (code == null || code.length() == 0) continue;
      // indexOf is a linear search, so each code is kept only once.
      if (codes.indexOf(code) >= 0) continue;
      codes.add(code);
    }
    Collections.sort(codes, new CountryCompare());
    
    ArrayList<BaseArrayAdapterItem> counties = new ArrayList<BaseArrayAdapterItem>();
    for (String code : codes) {
      
      ArrayList<Team> subset = arrayWithTeamsFromCountry(teamsToUse, code);
      // One team uses the singular string; otherwise $COUNT$ is replaced, so 3 teams put "3" in
      // its place.
      String subTitle = subset.size() == 1 ? getResourceString(R.string.subtitle_1_team) : StringUtils.getResourceString(R.string.subtitle_n_teams).replace("$COUNT$", "" + subset.size());
      BaseArrayAdapterItem item = new BaseArrayAdapterItem(Nationalities.nationalityForCode(code), subTitle, ImageHelper.imageForNationality(code), getDetailClass(), subset);
      counties.add(item);
    }
    
    BaseArrayAdapter adapter = new BaseArrayAdapter(getActivity(), counties);
    setListAdapter(adapter);
  }
  
  private static class CountryCompare implements Comparator<String> {

    public int compare(String object1, String object2) {
      
      // Ignores case, so codes differing only in case sort next to each other.
      int x = object1.compareToIgnoreCase(object2);
      return x;
    }
  }  
  
  private ArrayList<Team> arrayWithTeamsFromCountry(ArrayList<Team> teams, String code) {
    
    ArrayList<Team> subset = new ArrayList<Team>();
    
    for (Iterator<Team> iterator = teams.iterator(); iterator.hasNext();) {
      Team team = iterator.next();
      // Teams without a nationality code are skipped safely
      if (code.equals(team.nationalityCode)) {
        subset.add(team);
      }
    }
    
    return subset;
  }
  
}
