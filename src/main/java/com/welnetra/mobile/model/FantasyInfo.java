/*
 * Keeps the user's fantasy team for the current tour: the chosen riders, the registration record,
 * and the server calls that register, suspend, unsuspend, unregister or restore it. setTour must
 * be called first, because almost every other method reads its tour field and many do so without a
 * null check. Per-tour state lives in UserDefaults under keys built from the tour id, while the
 * in-memory team is tour.fantasyTeam.riders, kept in step through addRiderInternal and
 * removeRiderInternal. Whether selection or registration is allowed comes from
 * getRegistrationStatus, which combines server parameters from Tracker with the tour's state, and
 * outcomes reach listeners as events dispatched on the main thread.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;

import java.util.Date;

/**
 * Implements ITourClient so the tour can be handed over through setTour; results of server calls
 * are reported through the inherited event dispatch.
 */
public class FantasyInfo extends EventDispatcher implements ITourClient {
	
	private Tour tour;
	/**
	 * Set by setTour when a stored rider key matches no rider of the new tour; it is only reset at
	 * the start of the newer-format load path, so it keeps its last value across an older-format
	 * load.
	 */
	public boolean riderWasRemovedDuringLoad;
	
	public FantasyInfo() {
	
	    // A single loader is shared by all five server requests below.
	    registerLoader = new XMLLoader();
	}
	
	@Override
	public void setTour(Tour tour) {
	    // Remove everyone from previous team
	    if (this.tour != null) {
	        // Only the list is cleared; the riders' own fantasy and fantasyTeam fields keep their
	        // values.
	        this.tour.fantasyTeam.riders.clear();
	    }
	    
	    // Set new tour
	    this.tour = tour;
	    
	    if (tour != null) {
	        // Registered name and id are read from UserDefaults under the new tour's id, so this
	        // runs after tour is assigned.
	        if (getTeamIsRegistered()) {
	            this.tour.fantasyTeam.name = getRegisteredTeamName();
	            this.tour.fantasyTeam.fantasy_id = getRegisteredTeamID();
	        }
	        
	        // getYear counts from 1900, so adding 1900 gives the calendar year; tours from the
	        // threshold year on store selections as one list of rider keys, older tours as one
	        // flag per rider UCI.
	        if (this.tour.date.getYear() + 1900 >= 2018) {
	            // New version
	            riderWasRemovedDuringLoad = false;
	            String[] array = getFantasyArray();
	            // The stored list is emptied before the loop, so setIsFantasyRider rebuilds it
	            // with each found rider's key in the current key format, and keys that match no
	            // rider are dropped from storage.
	            setFantasyArray(new String[0]);
                for (String key : array) {
                    // Looks up by data ride, then bib, then name hash, so a key written in any of
                    // the three formats can still be found.
                    Rider rider = getRiderFromKey(key);
                    if (rider != null) {
                        setIsFantasyRider(rider, true);
                        addRiderInternal(rider);
                    } else {
                        // Rider could not be found
                        riderWasRemovedDuringLoad = true;
                    }
                }
	        } else {
    		    // Old version -- stored per rider
    	        for (Rider rider : this.tour.riders) {
    	            // Older tours need no rewrite of storage, so only the in-memory team is
    	            // filled.
    	            if (getIsFantasyRider(rider)) {
    	                addRiderInternal(rider);
    	            }
    	        }
	        }
	    }
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported, as a
	 * Register_Team_Failed event with a reason string; for example, a team that is both incomplete
	 * and missing bibs reports Reason_TeamNotComplete.
	 */
	public void registerTeam(final String name, final String email) {
		try {
			if (tour == null) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
				return;
			}
			if (getTeamIsRegistered()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Already_Registered);
				return;
			}
			if (!getTeamIsComplete()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNotComplete);
				return;
			}
			if (!teamHasBibs()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNoBibs);
				return;
			}
			if (!getTeamIsLegal()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNotLegal);
				return;
			}
			if (!getRegistrationIsOpen()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Registration_Closed);
				return;
			}
			
			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String riderBibs = "";
			Boolean allRidesValid = true;
			String riderUCIs = "";
			// Bibs are joined for every rider, but data rides only until the first rider whose
			// data ride is invalid: with riders A valid, B invalid and C valid, riderUCIs holds
			// only A's value.
			for (Rider rider : tour.fantasyTeam.riders) {
				riderBibs = StringUtils.appendWithSeparator(riderBibs, rider.bib, ",");
				if (allRidesValid && rider.uciDataRideIsValid()) {
				    riderUCIs = StringUtils.appendWithSeparator(riderUCIs, rider.uciDataRide, ",");
				} else {
				    allRidesValid = false;
				}
			}

			// A fantasy nationality chosen by the user takes precedence over the device country
			// code.
			String nationality = Tracker.getInstance().getFantasyNationalityCode() != null ? Tracker.getInstance().getFantasyNationalityCode() : Tracker.getInstance().countryCode;
			
            // Generate key
            String test = "" + (new Date().getTime()) / 1000;
            // The key is built from the current time in whole seconds and passed through
            // StringUtils.encode; the same step is repeated in every server call below.
            String key = StringUtils.encode(test);
			
			// Data rides are only sent when not using the free trial
			String url = template + "/registerteam?tour_id=" + tour.tour_id + "&email=" + email + "&name=" + name + "&riderbibs=" + riderBibs + "&nationality=" + nationality + "&key=" + key + "&freeTrial=" + (Tracker.getInstance().userUsingFreeTrial() ? "true" : "false&riderDataRides=" + riderUCIs);
			url = StringUtils.encodeURL(url);
			
			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, new IEventListener() {
				@Override
				public void handleEvent(Event e) {
					if (e.type.equalsIgnoreCase("XMLLoader_Loaded")) {
						XMLLoaderEvent event = (XMLLoaderEvent)e;

	                    // A missing result element reads as the default error, which then counts
	                    // as a failure.
	                    String result = event.xml.getChildString("result", "error");
	                    if (result.equalsIgnoreCase("success")) {
	                    	setRegisteredTeamEmail(email);
							setRegisteredTeamName(name);
							long id = event.xml.getChild("result").getAttributeLong("id", 0);
							// The id comes from the result element's id attribute, or 0 when it is
							// absent.
							setRegisteredTeamID(id);
	                    	tour.fantasyTeam.name = getRegisteredTeamName();
	                    	tour.fantasyTeam.fantasy_id = getRegisteredTeamID();
							// Marked registered last, because setTeamIsRegistered dispatches
							// Tour_FantasyTeamRegisteredChanged; listeners can then read the
							// email, name and id already stored.
							setTeamIsRegistered(true);
							dispatchEventOnMainThread(Register_Team_Success);
	                    } else {
	                        // The server's own result string is passed on as the reason, so it
	                        // need not be one of the Reason_ constants.
	                        dispatchEventOnMainThread(Register_Team_Failed, result);
	                    }
					} else {
						// Any event other than a load, such as a loader error, is reported as
						// Reason_Unknown.
						dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
					}
				}
			}, 10, 0, 0);
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Needs a registered email for the current tour; without one nothing is stored or sent.
	 */
	public void suspendTeam() {
		try {
	        if (tour == null) return;

	        String email = getRegisteredTeamEmail();
	        if (email.length() == 0) return;

            if (UserDefaults.getInstance().getBoolean(getSuspendedKey(email), false)) {
                // Already suspended
                return;
            }

            // The suspended flag is stored before the request, and the request has no listener, so
            // the flag stays set whatever the server answers; a second call returns early while it
            // is set.
            UserDefaults.getInstance().setBoolean(getSuspendedKey(email), true);

	        String template = Tracker.getInstance().config.fantasyRegistrationTemplate;

            // Generate key
            String test = "" + (new Date().getTime()) / 1000;
            String key = StringUtils.encode(test);
			
			String url = template + "/suspendteam?tour_id=" + tour.tour_id + "&email=" + email + "&key=" + key;
			url = StringUtils.encodeURL(url);

			registerLoader.loadString(url, null,  XMLLoader.RetryNever, 0, 0, null, 10, 0, 0);
		} catch (Exception e) {
		}		
	}

    public void unsuspendTeam() {
        try {
            if (tour == null) return;

            String email = getRegisteredTeamEmail();
            if (email.length() == 0) return;

            if (!UserDefaults.getInstance().getBoolean(getSuspendedKey(email), false)) {
                // Already unsuspended
                return;
            }

            // Cleared before sending, mirroring suspendTeam, so an unsuspend followed by a suspend
            // for the same email sends both requests.
            UserDefaults.getInstance().setBoolean(getSuspendedKey(email), false);

            String template = Tracker.getInstance().config.fantasyRegistrationTemplate;

            // Generate key
            String test = "" + (new Date().getTime()) / 1000;
            String key = StringUtils.encode(test);

            String url = template + "/unsuspendteam?tour_id=" + tour.tour_id + "&email=" + email + "&key=" + key;
            url = StringUtils.encodeURL(url);

            registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, null, 10, 0, 0);
        } catch (Exception e) {
        }
	}
    
    /**
     * Keyed by tour and email, so each registered email keeps its own suspended state per tour;
     * callers check tour for null before calling this.
     */
    private String getSuspendedKey(String email) {
        return "team_suspended_tour_" + tour.tour_id + "_email_" + email;
    }
    
    public void unregisterTeam() {
		try {
	        if (tour == null) return;
	        
	        String email = getRegisteredTeamEmail();
	        if (email.length() == 0) return;
	        
	        String template = Tracker.getInstance().config.fantasyRegistrationTemplate;

            // Generate key
            String test = "" + (new Date().getTime()) / 1000;
            String key = StringUtils.encode(test);
			
			String url = template + "/unregisterteam?tour_id=" + tour.tour_id + "&email=" + email + "&key=" + key;
			url = StringUtils.encodeURL(url);

			registerLoader.loadString(url, null,  XMLLoader.RetryNever, 0, 0, new IEventListener() {
				@Override
				public void handleEvent(Event e) {
					if (e.type.equalsIgnoreCase("XMLLoader_Loaded")) {
						XMLLoaderEvent event = (XMLLoaderEvent)e;

	                    String result = event.xml.getChildString("result", "error");
	                    if (result.equalsIgnoreCase("success")) {
	                    	// Nothing to do
	                    } else {
	                    	// Failure is ignored
	                    }
					} else if (e.type.equalsIgnoreCase("XMLLoader_Error")) {
						// Connection errors are ignored
					}
				}
			}, 10, 0, 0);
			
			// The stored registration is cleared in the same call that queues the request, and the
			// listener ignores every outcome, so the server's answer never changes local state.
			setRegisteredTeamEmail("");
			setRegisteredTeamName("");
			setRegisteredTeamID(0);
			setTeamIsRegistered(false);
		} catch (Exception e) {
		}		
	}

	/**
	 * Looks up a team by email on the server and, when a team element comes back, copies its id,
	 * name, email and rider bibs into this tour's local state.
	 */
	public void restoreTeam(final String email) {
		try {
	        if (tour == null) return;
			
	        String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String riderBibs = "";
			for (Rider rider : tour.fantasyTeam.riders) {
				riderBibs += riderBibs.length() > 0 ? "," + rider.bib : rider.bib;
			}

            // Generate key
            String test = "" + (new Date().getTime()) / 1000;
            String key = StringUtils.encode(test);

			String url = template + "/restoreteam?tour_id=" + tour.tour_id + "&email=" + email + "&key=" + key;
			url = StringUtils.encodeURL(url);
			
			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, new IEventListener() {
				@Override
				public void handleEvent(Event e) {
					if (e.type.equalsIgnoreCase("XMLLoader_Loaded")) {
						XMLLoaderEvent event = (XMLLoaderEvent)e;
						
						// A team element marks success; without one, the result child (defaulting
						// to error) becomes the failure reason.
						XML resultXML = event.xml.getChild("team");
						
						if (resultXML != null) {
							setRegisteredTeamID(resultXML.getAttributeLong("id", 0));
							setRegisteredTeamName(resultXML.getChildString("name", ""));
							setRegisteredTeamEmail(resultXML.getChildString("email", ""));

				            String riderBibs = resultXML.getChildString("riderBibs", "");
				            String riderNodes[] = riderBibs.split(",");
				            
							tour.fantasyTeam.name = getRegisteredTeamName();
							
							// removeRider does nothing when selection is closed or the team is
							// registered, so the contains check ends the loop instead of spinning
							// on the same first rider.
							while (tour.fantasyTeam.riders.size() > 0) {
					            Rider first = tour.fantasyTeam.riders.get(0);
					            removeRider(first);
					            // Stop if the rider could not be removed
					            if (tour.fantasyTeam.riders.contains(first)) break;
							}
							
				            // Each bib goes through addRider and its canAddRider checks, so bibs
				            // not in the tour or beyond the team size or type caps are skipped;
				            // this runs before setTeamIsRegistered(true), since canAddRider
				            // refuses every rider once the team counts as registered.
				            for (String bib : riderNodes) {
				                Rider rider = tour.getRiderByBib(bib);
				                if (rider != null) {
				                    addRider(rider);
				                }
				            }

							setTeamIsRegistered(true);
							// The restored team is looked up in the tour's fantasy standings
							// before success is announced.
							tour.lookForMyFantasyTeamInStandings(tour.getFantasyStandings());
							dispatchEventOnMainThread(Register_Team_Success);
						} else {
	                    	String result = event.xml.getChildString("result", "error");
	                        dispatchEventOnMainThread(Register_Team_Failed, result);
						}
					} else {
						dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
					}
				}
			}, 10, 0, 0);
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Final results open the rosters to everyone; before that they need a started tour, a closed
	 * official registration window and a registered team, so an unregistered user never sees them
	 * mid-race.
	 */
	public boolean userCanSeeFantasyRosters() {
	    if (tour.finalResultsAvailable()) return true;
	    
	   	return !tour.hasStarted || getOfficialRegistrationIsOpen() || !getTeamIsRegistered() ? false : true;
	}
	
	/**
	 * Applies the same three conditions as userCanSeeFantasyRosters.
	 */
	public boolean userCanSeeFantasyPoints() {
	    if (tour.finalResultsAvailable()) return true;
	    
	    return !tour.hasStarted || getOfficialRegistrationIsOpen() || !getTeamIsRegistered()  ? false : true;
	}
	
	/**
	 * True means type caps are off, and maxRidersOfType then returns the team size for every type.
	 */
	public boolean riderLimitsDisabled() {
	    // Disabled for one-day races
	    if (tour == null || tour.numStages <= 1) return true;
	    
	    if (!Tracker.getInstance().getParamBooleanForKey("fantasy_enabled", Tracker.getInstance().fantasyCyclingEnabled)) return true;
	    // Not using types, so disable limits
	    if (!Tracker.getInstance().getParamBooleanForKey("fantasy_requires_specialities", true)) return true;
	    
	    // Disabled if race started and server property is set
	    if (Tracker.getInstance().getParamBooleanForKey("fantasy_remove_limits_when_race_starts", true) && tour != null 
	    		&& !tour.rostersHaveTypes() && tour.getFirstStage() != null && System.currentTimeMillis() > tour.getFirstStage().startTime) return true;

	    // Reaching here means caps apply: a multi-stage tour with fantasy enabled and specialities
	    // required, where the start-time rule is off, the rosters have types, there is no first
	    // stage, or the first stage has not started yet.
	    return false;	    
	}
	
	public boolean useBibsForSelection() {
	    return Tracker.getInstance().getParamBooleanForKey("fantasy_use_bibs_for_selection", false);
	}
    
    public boolean useHashForSelection() {
        return Tracker.getInstance().getParamBooleanForKey("fantasy_use_hash_for_selection", false);
    }
    
    /**
     * Data ride keys are the default, used when neither the bib nor the hash parameter is set.
     */
    public boolean useDataRideForSelection() {
        return !useBibsForSelection() && !useHashForSelection();
    }
	
	/**
	 * Rider selection skips the first-stage and complete-roster checks that registration needs, so
	 * riders can be picked before the team can be registered.
	 */
	public boolean getRiderSelectionIsOpen() {
	    return getRegistrationStatus(true) == Registration_Open;
	}
	
	public boolean getRegistrationIsOpen() {
		return getRegistrationStatus(false) == Registration_Open;
	}
	
	// Registration status values
    public final static int Registration_Open = 0;
    /**
     * Values returned by getRegistrationStatus; only Registration_Open lets selection or
     * registration go ahead.
     */
    public final static int Registration_Closed_Disabled = 1;
    public final static int Registration_Closed_Forced = 2;
    public final static int Registration_Closed_Tour_Over = 3;
    public final static int Registration_Closed_Need_Bibs = 4;
    public final static int Registration_Closed_Need_Types = 5;
    public final static int Registration_Closed_Need_UCI = 6;
    public final static int Registration_Closed_TDU = 7;
	
	/**
	 * Order decides precedence: the debug parameter opens everything, a disabled game stays closed
	 * even when fantasy_open is set, and fantasy_open beats fantasy_closed when both are set. For
	 * example, with fantasy enabled, no overrides, and an unfinished tour whose rosters lack types
	 * while caps apply, rider selection returns Registration_Closed_Need_Types.
	 */
	public int getRegistrationStatus(boolean riderSelection) {
	    if (Tracker.getInstance().getParamBooleanForKey("fantasy_debug_teams", false)) return Registration_Open;
	    if (!Tracker.getInstance().getParamBooleanForKey("fantasy_enabled", Tracker.getInstance().fantasyCyclingEnabled)) return Registration_Closed_Disabled;
	    if (Tracker.getInstance().getParamBooleanForKey("fantasy_open", false)) return Registration_Open;
	    if (Tracker.getInstance().getParamBooleanForKey("fantasy_closed", false)) return Registration_Closed_Forced;
	    if (tour == null || tour.isOver || tour.finalResultsAvailable()) return Registration_Closed_Tour_Over;
        
        if (riderSelection) {
            // Types are only needed while caps apply; after that, bibs or data rides are needed
            // according to the key format in use, and hash selection needs neither.
            if (!riderLimitsDisabled() && !tour.rostersHaveTypes()) return Registration_Closed_Need_Types;
            else {
                if (useBibsForSelection() && !tour.rostersHaveBibs()) return Registration_Closed_Need_Bibs;
                else if (useDataRideForSelection() && !tour.rostersHaveDataRide()) return Registration_Closed_Need_UCI;
                return Registration_Open;
            }
        }
        
        // When the first stage does not count, registration waits until that stage is over
        if (tour.firstStageDoesNotCount && (!tour.hasStarted || tour.todaysStage == tour.getFirstStage())) return Registration_Closed_TDU;
        // Registration needs complete rosters
	    if (!tour.rostersAreComplete()) return Registration_Closed_Need_Bibs;

	    return Registration_Open;
	}

	/**
	 * The official window is the open registration period, cut short by
	 * timeIsBeforeOfficialCutoff.
	 */
	public boolean getOfficialRegistrationIsOpen() {
		if (!getRegistrationIsOpen()) return false;

		return timeIsBeforeOfficialCutoff(System.currentTimeMillis()) ? true : false;
	}
	
	/**
	 * Zero stages always closes the window. The hour delay comes from fantasy_official_hours,
	 * default 1; with one hour and a first stage starting at time T, any time before T plus
	 * 3,600,000 ms passes.
	 */
	public boolean timeIsBeforeOfficialCutoff(long time) {
		if (tour.numStages == 0) return false;
		
		long hours = Tracker.getInstance().getParamLongForKey("fantasy_official_hours", 1);
		
		if (tour.numStages == 1) {
			// One day race - go until full registration delay after start of stage
			return time < (tour.getStageByIndex(0l).startTime + hours * 60L * 60L * 1000L) ? true : false;
		}
		
		if (tour.firstStageDoesNotCount) {
			// First stage does not count, so the cutoff is based on the second stage
			return time < (tour.getStageByIndex(1l).startTime + hours * 60L * 60L * 1000L) ? true : false;
		}
		
		// For stage races whose first stage counts, fantasy_official_days moves the cutoff to the
		// start of a later stage instead.
		long numDays = Tracker.getInstance().getParamLongForKey("fantasy_official_days", 0);
		if (numDays == 0) {
			// Stop accepting changes after X delay from official start
			return time < (tour.getStageByIndex(0l).startTime + hours * 60L * 60L * 1000L) ? true : false;			
		}
		
		// Stop accepting changes after the start of X days
		numDays = Math.max(0, Math.min(numDays, tour.numStages - 1));
		// The day count is clamped to the last stage index: with fantasy_official_days at 5 and
		// three stages it becomes min(5, 2) = 2, so the cutoff is the start of the third stage,
		// and no hour delay is added on this path.
		return time < tour.getStageByIndex(numDays).startTime ? true : false;		
	}

	public int ridersPerTeam() {
		// Tour property fantasy_team_size, seven riders when unset.
		return tour.getPropertyInt("fantasy_team_size", 7);
	}

	public boolean getTeamIsComplete() {
		// Exact match, so a list holding more riders than the team size also counts as incomplete.
		return tour.fantasyTeam.riders.size() == ridersPerTeam();
	}
	
	/**
	 * Same count as numRidersOfType; getTeamIsLegal uses this public form.
	 */
	public int ridersOfType(String type) {
	    int count = 0;
	    for (Rider rider : tour.fantasyTeam.riders) {
	        // Case is ignored, as in numRidersOfType, used by canAddRider.
	        count += rider.type.equalsIgnoreCase(type) ? 1 : 0;
	    }
	    return count;
	}
	
	/**
	 * Only the gc, sprint and kom types are capped; riders of other types never make a team
	 * illegal.
	 */
	public boolean getTeamIsLegal() {
	    if (ridersOfType("gc") > maxRidersOfType("gc")) return false;
	    if (ridersOfType("sprint") > maxRidersOfType("sprint")) return false;
	    if (ridersOfType("kom") > maxRidersOfType("kom")) return false;
	    
	    return true;
	}
	
	public int ridersLeftToAdd() {
		// Negative when the list holds more riders than ridersPerTeam.
		int numMissing = ridersPerTeam() - tour.fantasyTeam.riders.size();
		return numMissing;
	}
	
	/**
	 * An empty team passes, since the loop only fails on a rider with an empty bib.
	 */
	public boolean teamHasBibs() {
		for (Rider rider : tour.fantasyTeam.riders) {
			if (rider.bib.length() == 0) return false;
		}
		
		return true;
	}

	/**
	 * The debug parameter reports every team as unregistered, which also lifts the registered-team
	 * block on adding and removing riders.
	 */
	public boolean getTeamIsRegistered() {
        if (Tracker.getInstance().getParamBooleanForKey("fantasy_debug_teams", false)) return false;

        return tour != null && UserDefaults.getInstance().getBoolean("fantasy_team_registered_tour_" + tour.tour_id, false);
	}
	
	public void setTeamIsRegistered(boolean reg) {
		// Returns when nothing changes, so the tour event fires only on a real change; with no
		// tour nothing is stored.
		if (reg == getTeamIsRegistered()) return;

        if (tour != null) {
            UserDefaults.getInstance().setBoolean("fantasy_team_registered_tour_" + tour.tour_id, reg);
            tour.dispatchEventOnMainThread("Tour_FantasyTeamRegisteredChanged");
        }
	}

	/**
	 * This and the following getters and setters store per-tour values in UserDefaults under keys
	 * ending in the tour id; with no tour the getters return an empty string or 0 and the setters
	 * do nothing.
	 */
	public String getRegisteredTeamEmail() {
	    if (tour == null) return "";
	    
	    return UserDefaults.getInstance().getString("fantasy_registered_team_email_tour_" + tour.tour_id, "");
	}
	
	public void setRegisteredTeamEmail(String email) {
	    if (tour == null) return;
	    
	    UserDefaults.getInstance().setString("fantasy_registered_team_email_tour_" + tour.tour_id, email);
	}
	
	public String getRegisteredTeamName() {
	    if (tour == null) return "";
	    
	    return UserDefaults.getInstance().getString("fantasy_registered_team_name_tour_" + tour.tour_id, "");
	}
	
	public void setRegisteredTeamName(String name) {
	    if (tour == null) return;
	    
	    UserDefaults.getInstance().setString("fantasy_registered_team_name_tour_" + tour.tour_id, name);
	}
	
	public long getRegisteredTeamID() {
	    if (tour == null) return 0;
	    
	    return UserDefaults.getInstance().getLong("fantasy_registered_team_id_tour_" + tour.tour_id, 0);
	}
	
	public void setRegisteredTeamID(long id) {
	    if (tour == null) return;
	    
	    UserDefaults.getInstance().setLong("fantasy_registered_team_id_tour_" + tour.tour_id, id);
	}
	
	/**
	 * canAddRider decides first; the rider is then moved rather than duplicated, dropped from
	 * whatever team list it is in before joining this tour's team.
	 */
	public void addRider(Rider rider) {
		if (!canAddRider(rider)) return;

		// If already on a fantasy team, remove from it
		if (rider.fantasyTeam != null) rider.fantasyTeam.riders.remove(rider);
		
		addRiderInternal(rider);

		// Mark as fantasy rider
		setIsFantasyRider(rider, true);
		
		dispatchEventOnMainThread("Rider_FantasyavoriteChanged");
	}

    /**
     * Refused silently when canRemoveRider says no; callers such as restoreTeam detect this by
     * checking the list afterwards.
     */
    public void removeRider(Rider rider) {
        if (!canRemoveRider(rider)) return;
        
        removeRiderInternal(rider);
        
        // Mark as not a fantasy rider
        setIsFantasyRider(rider, false);

        dispatchEventOnMainThread("Rider_FantasyavoriteChanged");
    }

    /**
     * Checks run in order: selection open, team not registered, team not full, then the type cap.
     * A rider with an empty type skips the cap; with the default cap of one gc rider, a second gc
     * rider is refused because 1 < 1 is false.
     */
    public boolean canAddRider(Rider rider) {
        if (!getRiderSelectionIsOpen()) return false;
        if (getTeamIsRegistered()) return false; // Cannot add other riders until Team is unregistered
		if (tour.fantasyTeam.riders.size() >= ridersPerTeam()) return false;
		if (rider.type.length() == 0) return true;

        return numRidersOfType(rider.type) < maxRidersOfType(rider.type) ? true : false;
    }
	
    public boolean canRemoveRider(Rider rider) {
        if (!getRiderSelectionIsOpen()) return false;
        if (getTeamIsRegistered()) return false; // Cannot remove riders until Team is unregistered
        
        return true;
    }
	
	// Fantasy rider storage
	private boolean getIsFantasyRider(Rider rider) {
	    // Reads from whichever storage format setTour chose for this tour's year.
	    if (tour == null) return false;

	    if (tour.date.getYear() + 1900 >= 2018) {
	        String[] array = getFantasyArray();
	        return StringUtils.arrayOfStringsContainsString(array, getRiderKey(rider));
	    } else {
    	    // Older tours keep one boolean per tour and rider UCI.
    	    return tour != null && UserDefaults.getInstance().getBoolean("fantasy_rider_included_tour_" + tour.tour_id + "_uci_" + rider.uci, false);
	    }
	}
	
	private void setIsFantasyRider(Rider rider, boolean isFantasy) {
        if (tour == null) return;       

        // New format: returns early when the key's presence already matches, so a key is never
        // appended twice.
        if (tour.date.getYear() + 1900 >= 2018) {
            // New version
            if (isFantasy == this.getIsFantasyRider(rider)) return;
            
            String[] array = getFantasyArray();
            array = isFantasy ? StringUtils.appendStringToArrayOfStrings(array, getRiderKey(rider)) : StringUtils.removeStringFromArrayOfStrings(array, getRiderKey(rider));
            setFantasyArray(array);
        } else {
            // Old version -- stored per rider
            UserDefaults.getInstance().setBoolean("fantasy_rider_included_tour_" + tour.tour_id + "_uci_" + rider.uci, isFantasy);
        }
	}

	private String[] getFantasyArray() {
        if (tour == null) return new String[0];
        
	    String list = UserDefaults.getInstance().getString("fantasy_riders_tour_" + tour.tour_id, "");
	    // An empty stored string gives an empty array, since splitting an empty string on a comma
	    // would return one empty key.
	    String[] array = list != null && list.length() > 0 ? list.split(",") : new String[0];
	    return array;
	}
	
	private void setFantasyArray(String[] array) {
	    // Keys are joined with commas, so a key must not contain a comma or it would split in two
	    // on the next read.
	    String list = StringUtils.fromArrayOfStringsWithSeparator(array, ",");
	    if (tour != null) {
	        UserDefaults.getInstance().setString("fantasy_riders_tour_" + tour.tour_id, list);
	    }
	}
	
	/**
	 * Key format follows the selection parameters: bib first, then hash; by default the data ride,
	 * falling back to the hash for riders whose data ride is invalid.
	 */
	private String getRiderKey(Rider rider) {
	    if (useBibsForSelection()) return rider.bib;
	    if (useHashForSelection()) return hash(rider);

	    return rider.uciDataRideIsValid() ? rider.uciDataRide : hash(rider);
	}
	
	/**
	 * Tries every key format in turn, so riders stored under a different selection setting can
	 * still be matched.
	 */
	private Rider getRiderFromKey(String key) {
        Rider rider = tour.getRiderByUciDataRide(key);
        if (rider != null) return rider;
        
        rider = tour.getRiderByBib(key);
        if (rider != null) return rider;
        
        rider = getRiderByHash(key);
        return rider;
	}
	
	private Rider getRiderByHash(String hash) {
	    // Linear scan that hashes each tour rider until one matches.
	    for (Rider rider : tour.riders) {
	        if (hash.equals(hash(rider))) return rider;
	    }
	    
	    return null;
	}
	
	/**
	 * Folds the full name and then the team code into one long with a multiplier of 31; for name
	 * "AB" and team code "C", 65 becomes 65 * 31 + 66 = 2081, then 2081 * 31 + 67 = 64578,
	 * returned as "64578". Long overflow wraps without error for long names.
	 */
	private static String hash(Rider rider) {
	    long hash = 0;
        for (int i = 0; i < rider.fullName.length(); i++) {
            hash = 31 * hash + rider.fullName.charAt(i);
        }

        for (int i = 0; i < rider.team.code.length(); i++) {
            hash = 31 * hash + rider.team.code.charAt(i);
        }
        
        return "" + hash;
    }

	/**
	 * Case-insensitive count used by canAddRider.
	 */
	private int numRidersOfType(String type) {
	    int numRidersOfType = 0;
        for (Rider rider : tour.fantasyTeam.riders) {
            if (rider.type.equalsIgnoreCase(type)) {
                numRidersOfType++;
            }
        }
        
        return numRidersOfType;
	}
	
	/**
	 * Caps come from server parameters, falling back to the static defaults of one rider each;
	 * unknown types are capped at the team size, which never binds.
	 */
	private int maxRidersOfType(String type) {
	    if (riderLimitsDisabled()) return ridersPerTeam(); // No limits

	    if (type.equalsIgnoreCase("gc")) return Tracker.getInstance().getParamIntForKey("fantasy_max_gc_riders", Num_GC_Riders);
	    else if (type.equalsIgnoreCase("sprint")) return Tracker.getInstance().getParamIntForKey("fantasy_max_sprint_riders", Num_Sprints_Riders);
	    else if (type.equalsIgnoreCase("kom")) return Tracker.getInstance().getParamIntForKey("fantasy_max_kom_riders", Num_Mountains_Riders);
	    
	    else return ridersPerTeam(); // No constraints
	}
	
	private void addRiderInternal(Rider rider) { 
	    // The rider's flag, the team list and the rider's back-reference are set together;
	    // removeRiderInternal undoes all three.
	    rider.fantasy = true;
        tour.fantasyTeam.riders.add(rider);
        rider.fantasyTeam = tour.fantasyTeam;
	}

    private void removeRiderInternal(Rider rider) { 
        rider.fantasy = false;
        rider.fantasyTeam = null;
        tour.fantasyTeam.riders.remove(rider);
    }
	
	// Limits
	private static int Num_Sprints_Riders = 1;
	/**
	 * Defaults used by maxRidersOfType when the matching server parameter is absent.
	 */
	private static int Num_Mountains_Riders = 1;
	private static int Num_GC_Riders = 1;

	
	// Dependencies
	private XMLLoader registerLoader;
	
	// Events
	public static String Register_Team_Success = "Fantasy_Register_Team_Success";
	/**
	 * Failure events carry a reason string, either one of the Reason_ constants below or a result
	 * string from the server.
	 */
	public static String Register_Team_Failed = "Fantasy_Register_Team_Failed";
	
	public static String Reason_Unknown = "unknown";
	public static String Reason_TeamNotLegal = "team_not_legal";
	public static String Reason_TeamNotFound = "team_does_not_exist";
	public static String Reason_TeamNotComplete = "team_not_complete";
	public static String Reason_Already_Registered = "team_already_exists";
	public static String Reason_Invalid_Key = "invalid_key";
	public static String Reason_Registration_Closed = "registration_closed";
	public static String Reason_TeamNoBibs = "team_no_bibs";
}
