/*
 * Represents a cycling team with its descriptive info, riders, result counters and fantasy game
 * fields. As an EventDispatcher it notifies listeners when it is unloaded and when its favorite
 * flag changes. The favorite flag is not kept in a field: it is read from and written to
 * UserDefaults under a key built from the team name. Two comparators sort teams by name or by
 * stage wins, and includeInSearch matches free text against several text fields.
 */
package com.welnetra.mobile.model;

import android.annotation.SuppressLint;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Comparator;

public class Team extends EventDispatcher {
    //Constants
    public static final String Unloading = "Team_Unloading";
    /**
     * Dispatched by setFavorite, but only when the stored value actually changes.
     */
    public static final String FavoriteChanged = "Team_FavoriteChanged";

    //Info
    public String name = "";
    public String code = "";
    public String category = "";
    public String bib = "";
    public String nationalityCode = "";
    public String nationality = "";
    public String bike = "";
    public String components = "";
    public String wheels = "";
    /**
     * Shared Rider objects; unloading() clears this list but does not touch the riders themselves.
     */
    public ArrayList<Rider> riders = new ArrayList<>();

    //Results
    public long position;
    public long timeGap;
    public long stageWins;
    public long totalTime;

    //Fantasy
    public long fantasy_id;
    public long fantasyPoints;
    public long fantasyPosition;
    public long fantasyRegistrationTime;
    public boolean officialFantasyTeam;
    public boolean isMyFantasyTeam;
    public boolean isFantasyTeam;

    //Comparators
    public static class TeamNameCompare implements Comparator<Team> {
        @Override
        public int compare(final Team t1, final Team t2) {
            return t1.name.compareToIgnoreCase(t2.name);
        }
    }

    /**
     * Sorts by stage wins in descending order: 3 wins comes before 1 win because compare returns
     * -1. Equal counts fall back to the name, ignoring case.
     */
    public static class TeamStageWinsCompare implements Comparator<Team> {
        @Override
        public int compare(final Team t1, final Team t2) {
            if (t1.stageWins == t2.stageWins) {
                return t1.name.compareToIgnoreCase(t2.name);
            }
            return (t1.stageWins < t2.stageWins) ? 1 : -1;
        }
    }

    //Mark - Reset
    void unloading() {
        // The event goes out before the riders list is cleared, so listeners can still read the
        // riders while handling it.
        dispatchEvent(Unloading);
        riders.clear();
    }

    //Mark - Favorite
    public boolean getFavorite() {
        // Returns false until a value has been stored for this team's name.
        return UserDefaults.getInstance().getBoolean(favoriteKey(), false);
    }

    public void setFavorite(boolean favorite) {
        // Skips the write and the event when nothing changes, so listeners never see a redundant
        // FavoriteChanged.
        if (favorite == getFavorite()) return;
        UserDefaults.getInstance().setBoolean(favoriteKey(), favorite);
        dispatchEvent(FavoriteChanged);
    }

    private String favoriteKey() {
        // Keyed by name, e.g. "favorite_Alpha". Teams with the same name share one flag, and
        // renaming a team loses its stored favorite.
        return String.format("favorite_%s", name);
    }

    //Mark - Search
    @SuppressLint("DefaultLocale")
    public boolean includeInSearch(String searchText) {
        // name is not null-checked, unlike the other fields below, and searchText must be
        // non-null.
        if (name.toLowerCase().startsWith(searchText.toLowerCase())) return true;
        if (StringUtils.subwordStartsWithStringInsensitiveWithSeparators(name, searchText, " -/")) return true;

        if (null != nationality && StringUtils.subwordStartsWithStringInsensitive(nationality, searchText)) return true;
        if (null != nationalityCode && StringUtils.startsWithStringInsensitive(nationalityCode, searchText)) return true;
        if (null != wheels && StringUtils.startsWithStringInsensitive(wheels, searchText)) return true;
        if (null != bike && StringUtils.startsWithStringInsensitive(bike, searchText)) return true;
        if (null != components && StringUtils.startsWithStringInsensitive(components, searchText)) return true;

        // Only favorites match a text that begins with "fav". "favorites" matches; "fa" does not,
        // because it does not start with "fav".
        if (true == this.getFavorite() && searchText.toLowerCase().startsWith("fav")) return true;

        return false;
    }

    //Constants
    public static final String Category_WorldTour = "WT";
    public static final String Category_ProTour = "PT";
    public static final String Category_Continental = "CT";
}
