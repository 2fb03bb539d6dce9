/*
 * Builds the display text for a race-tracking app: labels for course markers, stages, riders and
 * rider groups, stage detail lines, and the live race-situation banner. Most methods fetch a
 * localized resource string, fill its $NAME$ placeholders, and join optional parts with
 * StringUtils.appendWithDot. The banner path starts in liveMessageForStage, which picks one
 * template from the tour and stage state. replaceCommon then fills the tour and stage fields, and
 * addNextTour appends a notice about the Tracker singleton's next tour. A Tracker parameter can
 * replace the chosen banner text for cancellations and lifecycle states.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

public class StringHelper {
    /**
     * Tracker parameter key whose non-empty value replaces the computed banner text; read only
     * through getOverrideMessage.
     */
    private static final String RACE_SITUATION_MESSAGE_PARAM = "race_situation_message";
    /**
     * Uses the feet formatter when StringUtils.metric is true and the plain length formatter
     * otherwise, passing both the same flags.
     */
    public static String formatSegmentLength(double length) {
        return StringUtils.metric ? StringUtils.formatLengthInFeet(length, true, false) : StringUtils.formatLength(length, true, false);
    }

    /**
     * Marker kinds are tested in a fixed order and the first match returns, so a marker flagged as
     * several kinds gets the label of the earliest test. For most kinds a non-empty name wins over
     * the generic label. Feed zones always use the generic label and splits defer to nameForSplit.
     * A marker of no known kind returns its raw name, which may be empty. marker.name must be
     * non-null.
     */
    public static String nameForCourseMarker(CourseMarker marker) {
        if (marker.isStart()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_start);
        }

        if (marker.isClimb()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_climb);
        }

        if (marker.isSprint()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_sprint);
        }

        if (marker.isPoints()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_points);
        }

        if (marker.isBonus()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_bonus);
        }

        if (marker.isFeedZone()) {
            return ResourceUtils.getResourceString(R.string.intermediate_feedzone);
        }

        if (marker.isSplit()) {
            return nameForSplit(marker);
        }

        if (marker.isFinish()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_finish);
        }

        if (marker.isSegment()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_segment);
        }

        return marker.name;
    }

    /**
     * A name counts as real only if it is non-empty and, lower-cased, starts with neither "split"
     * nor "km". For example "Km 50" and "Split 2" fall back to the generic label, while "Summit"
     * is kept.
     */
    public static boolean splitHasRealName(CourseMarker marker) {
        return marker.name.length() != 0 && !marker.name.toLowerCase().startsWith("split") && !marker.name.toLowerCase().startsWith("km");
    }

    public static String nameForSplit(CourseMarker marker) {
        return splitHasRealName(marker) ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_split);
    }

    /**
     * Matches case-insensitively against three known types; any other value yields an empty
     * string.
     */
    public static String stringForSegmentType(String segmentType) {
        if (segmentType.equalsIgnoreCase("cobbles")) {
            return ResourceUtils.getResourceString(R.string.segment_type_cobbles);
        }

        if (segmentType.equalsIgnoreCase("gravel")) {
            return ResourceUtils.getResourceString(R.string.segment_type_gravel);
        }

        if (segmentType.equalsIgnoreCase("dirt")) {
            return ResourceUtils.getResourceString(R.string.segment_type_dirt);
        }

        return "";
    }

    /**
     * In a one-stage tour the tour name stands for the stage. Otherwise a non-empty short
     * description is preferred over the stage name.
     */
    public static String localizedStageNameOrDescription(Stage stage) {
        Tour tour = stage.tour;
        if (tour.numStages == 1) {
            return tour.name;
        } else {
            return stage.shortDescription.length() > 0 ? stage.shortDescription : localizedStageName(stage);
        }
    }

    /**
     * Replaces only names beginning with "Stage " (case-sensitive, trailing space included). These
     * become the stage_n template, with $NUMBER$ taken from getKeyNumber() rather than parsed from
     * the name. Other names pass through unchanged.
     */
    public static String localizedStageName(Stage stage) {
        Tour tour = stage.tour;
        if (tour.numStages == 1) {
            return tour.name;
        } else {
            String name = stage.name;
            if (name. startsWith ("Stage ")) {
                return StringUtils.getResourceString(R.string.stage_n, "$NUMBER$", "" + stage.getKeyNumber());
            } else {
                return name;
            }
        }
    }

    /**
     * Joins the bib label and team name with a dot separator, or returns the team name alone when
     * riderBibString is empty.
     */
    public static String teamBibForRider(Rider rider) {
        String riderBibString = riderBibString(rider);
        if (riderBibString.length() > 0) {
            return StringUtils.appendWithDot(riderBibString, rider.team.name);
        }

        return rider.team.name;
    }

    /**
     * Null, empty and "0" bibs all give an empty string, so a rider without a number shows no bib
     * label; any other value fills $BIB$ in the template.
     */
    public static String riderBibString(Rider rider) {
        return rider.bibWithoutZeros != null && rider.bibWithoutZeros.length() > 0 && !rider.bibWithoutZeros.equals("0") ? StringUtils.getResourceString(R.string.rider_list_bib_n, "$BIB$", rider.bibWithoutZeros) : "";
    }

    /**
     * Returns the banner text, or null when no banner should show. Checks run in this order: tour
     * cancelled, stage cancelled, no live coverage, no GPS access, simulation, replay, time-trial
     * countdown, live racing, then the tour and stage lifecycle. The override message applies only
     * to the cancellation and lifecycle branches; the branches before it return without reading
     * it.
     */
    public static String liveMessageForStage(Stage stage) {
        Tracker tracker = Tracker.getInstance();
        if (stage.tour.getCancelled()) {
            if (getOverrideMessage() != null) {
                return getOverrideMessage();
            } else {
                return tourCancelled(stage.tour);
            }
        } else if (stage.getCancelled()) {
            if (getOverrideMessage() != null) {
                return getOverrideMessage();
            } else {
                return stageCancelled(stage);
            }
        } else {
            Tour tour = stage.tour;
            if (!tour.hasLiveCoverage) {
                return welcomeNoLiveCoverageRace(tour);
            } else if (!tour.userCanSeeGps) {
                // Bonus races with the mega subscription enabled get the unavailable text; every
                // other case without GPS access gets the subscription-required text.
                return tour.isBonusRace() && stage.tour.megaSubscriptionEnabled ? welcomeBonusRaceUnavailable(stage.tour) : subscriptionRequiredString(stage.tour);
            } else if (stage.isSimulated) {
                return null;
            } else {
                // Replays show no banner, the same as simulated stages above.
                if (stage.replayActive) {
                    // The time-trial notice needs the parameter on and the current time more than
                    // one hour (60*60*1000 ms) before startTime; otherwise execution falls through
                    // to the checks below.
                    return null;
                } else if (stage.isTimeTrial() && tracker.getParamBooleanForKey("race_situation_show_time_trial_countdown", false) && System.currentTimeMillis() < stage.startTime - 60 * 60 * 1000) {
                    return ResourceUtils.getResourceString(R.string.welcome_timetrial_not_started);
                }
                boolean stageAboutToBegin = false;
                // With the parameter off, stageAboutToBegin stays false, which hides the pre-start
                // message at the end and lets a live stage without winners return null.
                if (tracker.getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false)) {
                    // The window is in milliseconds: the default of 30 gives 60*30*1000 =
                    // 1,800,000 ms. stageAboutToBegin is true while the current time is earlier
                    // than startTime minus that window.
                    long showRidersMinutes = 60 * tracker.getParamLongForKey("race_situation_show_riders_minutes_before_race", 30) * 1000;
                    stageAboutToBegin = System.currentTimeMillis() < stage.startTime - showRidersMinutes;
                }
                // A live stage with no winners yet shows nothing, unless stageAboutToBegin keeps
                // the pre-start message visible.
                if (stage.getIsLive() && stage.getResults().stageWinners.size() == 0 && !stageAboutToBegin) {
                    return null;
                }
                if (getOverrideMessage() != null) {
                    return getOverrideMessage();
                }
                tour = stage.tour;
                if (!tour.hasStarted) {
                    return tourNotStartedString(stage.tour);
                } else {
                    // Results on the final stage count as the tour being over, even before
                    // tour.isOver is set.
                    boolean tourChampionKnown = stage == stage.tour.getFinalStage() && stage.hasResults();
                    if (tourChampionKnown || stage.tour.isOver) {
                        return tourOverString(stage.tour);
                    } else if (stage.getResults().stageWinners.size() > 0) {
                        return stageOverString(stage);
                    } else if (stage.tour.isRestDay) {
                        return isRestDay();
                    } else {
                        // One-day races and times outside the window get no pre-start message.
                        return stageAboutToBegin && stage.tour.numStages > 1 ? stageHasNotStarted(stage) : null;
                    }
                }
            }
        }
    }

    /**
     * Reads the parameter again on every call, with "" as the default. Literal backslash-n pairs
     * become real newlines so the value can carry line breaks. An empty value means there is no
     * override.
     */
    private static String getOverrideMessage() {
        String message = Tracker.getInstance().getParamStringForKey(RACE_SITUATION_MESSAGE_PARAM, "");
        if (message.length() > 0) {
            return message.replace("\\n", "\n");
        } else {
            return null;
        }
    }

    /**
     * Passes suppression as true, so the next-tour notice appears only when that tour is live.
     */
    private static String isRestDay() {
        return addNextTour(StringUtils.getResourceString("R.string.welcome_rest_day"), true);
    }

    /**
     * The next-tour text is appended before replaceCommon runs, so any placeholder still left in
     * it takes the current tour's values. tourCancelled applies the two steps in the opposite
     * order.
     */
    private static String welcomeNoLiveCoverageRace(Tour tour) {
        return replaceCommon(addNextTour(StringUtils.getResourceString("R.string.welcome_no_live_race")), tour, null);
    }

    /**
     * Gets no next-tour notice, and no stage, so any $STAGE$ in the template stays as written.
     */
    private static String subscriptionRequiredString(Tour tour) {
        return replaceCommon(StringUtils.getResourceString("R.string.welcome_need_subscription"), tour, null);
    }

    private static String welcomeBonusRaceUnavailable(Tour tour) {
        return replaceCommon(StringUtils.getResourceString("R.string.welcome_bonus_race_unavailable"), tour, null);
    }

    private static String tourCancelled(Tour tour) {
        return addNextTour(replaceCommon(StringUtils.getResourceString("R.string.welcome_tour_cancelled"), tour, null));
    }

    /**
     * Passes the stage so $STAGE$ is filled, and suppresses the non-live next-tour notice.
     */
    private static String stageCancelled(Stage stage) {
        return replaceCommon(addNextTour(StringUtils.getResourceString("R.string.welcome_stage_cancelled"), true), stage.tour, stage);
    }

    /**
     * Chooses the one-day or multi-stage template by stage count. The next-tour notice is added
     * whether or not that tour is live.
     */
    private static String tourNotStartedString(Tour tour) {
        String s = null;
        if (tour.numStages == 1) {
            s = StringUtils.getResourceString("R.string.welcome_one_day_not_started");
        } else {
            s = StringUtils.getResourceString("R.string.welcome_tour_not_started");
        }
        return addNextTour(replaceCommon(s, tour, null));
    }

    private static String tourOverString(Tour tour) {
        String s = null;
        if (tour.numStages == 1) {
            s = StringUtils.getResourceString("R.string.welcome_one_day_over");
        } else {
            s = StringUtils.getResourceString("R.string.welcome_tour_over");
        }
        return addNextTour(replaceCommon(s, tour, null));
    }

    /**
     * Unlike the other templates, this one gets no next-tour notice.
     */
    private static String stageHasNotStarted(Stage stage) {
        String s = null;
        s = StringUtils.getResourceString("R.string.welcome_stage_not_started");
        return replaceCommon(s, stage.tour, stage);
    }

    private static String addNextTour(String s) {
        return addNextTour(s, false);
    }

    /**
     * When a next tour exists, appends a paragraph that starts with a blank line and a pilcrow,
     * with $TOUR$ and $DATE$ filled from that tour. A live next tour is always announced; a
     * non-live one only when suppressNextStageInfo is false. With no next tour, s is returned
     * unchanged.
     */
    private static String addNextTour(String s, boolean suppressNextStageInfo) {
        Tour nextTour = Tracker.getInstance().getNextTour();
        if (nextTour != null) {
            if (nextTour.isLive) {
                s += "\n\n¶" + StringUtils.getResourceString("R.string.join_live_tour").
                                    replace("$TOUR$", nextTour.name).
                                    replace("$DATE$", StringUtils.formatDate(nextTour.startTime, R.string.formatter_month_date));
            }
            else {
                if (!suppressNextStageInfo) {
                    s += "\n\n¶" + StringUtils.getResourceString("R.string.join_next_tour").
                                    replace("$TOUR$", nextTour.name).
                                    replace("$DATE$", StringUtils.formatDate(nextTour.startTime, R.string.formatter_month_date));
                }
            }
        }
        return s;
    }

    /**
     * Each replace call replaces every occurrence. $YEAR$ comes from tour.date as four digits,
     * $START$ and $FINISH$ use the month-date format, and $APP$ is the sponsor title. With a null
     * stage, $STAGE$ is left in the text as written.
     */
    private static String replaceCommon(String s, Tour tour, Stage stage) {
        s = s.replace("$YEAR$", StringUtils.formatDate(tour.date, "yyyy")).replace("$TOUR$", tour.name).replace("$START$", StringUtils.formatDate(tour.startTime, R.string.formatter_month_date)).replace("$FINISH$", StringUtils.formatDate(tour.finishTime, R.string.formatter_month_date)).replace("$APP$", SponsorHelper.titleForTracker());
        if (stage != null) {
            s = s.replace("$STAGE$", StringHelper.localizedStageName(stage));
        }
        return s;
    }

    /**
     * After the stage-over text, adds a line naming the next stage and its day and time when one
     * exists. It then appends the next-tour notice only if that tour is live.
     */
    private static String stageOverString(Stage stage) {
        String stageString = null;
        if (stage.tour.numStages == 1) {
            stageString = StringUtils.getResourceString("R.string.welcome_one_day_over");
        } else {
            stageString = StringUtils.getResourceString("R.string.welcome_stage_over");
        }
        String s = replaceCommon(stageString, stage.tour, stage);
        if (stage.tour.nextStage != null) {
            s += "\n\n" + StringUtils.getResourceString("R.string.join_next_stage").replace("$STAGE$", StringHelper.localizedStageName(stage.tour.nextStage)).replace("$DAY_TIME$", StringUtils.formatDate(stage.tour.nextStage.startTime, R.string.formatter_day_time));
        }
        s = addNextTour(s, true);
        return s;
    }

    /**
     * The rider count is the larger of the listed riders and the reported count; for example, 3
     * listed and 12 reported gives 12. When the count is flagged unknown, the search-result count
     * prefix and fallback are both turned off.
     */
    public static String subtitleForRiderGroup(RiderGroup group, boolean isRiderSearchResult, boolean showSpeed, boolean showGrade) {
        if (group.numRidersUnknown) {
            isRiderSearchResult = false;
        }

        String subtitle = "";
        long numRiders = Math.max(group.riders.size(), group.reportedRiderCount);
        // The count prefix appears only for search results, only for groups other than the
        // peloton, and only for more than one rider.
        if (isRiderSearchResult && !group.isPeloton() && numRiders > 1) {
            String numberString = "" + numRiders;
            subtitle = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", numberString);
        }
        if (group.isLeadGroup) {
            // The lead group shows its remaining distance from 0.2 upward. Other groups show the
            // time gap when positive and the distance gap only when above 0.1, each prefixed with
            // "+".
            if (group.distanceToGo >= 0.2) {
                String s = StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(group.distanceToGo, true, false));
                subtitle = StringUtils.appendWithDot(subtitle, s);
            }
        } else {
            if (group.timeGap > 0) {
                subtitle = StringUtils.appendWithDot(subtitle, "+" + StringUtils.formatTimeFromMillis(group.timeGap));
            }
            if (group.distanceGap > 0.1) {
                subtitle = StringUtils.appendWithDot(subtitle, "+" + StringUtils.formatDistance(group.distanceGap, true, false));
            }
        }

        if (showSpeed) {
            double speed = group.location.speed;
            // Speed is appended only when strictly between 5 and 50; values at or outside those
            // bounds are left out.
            if (speed > 5 && speed < 50) {
                subtitle = StringUtils.appendWithDot(subtitle, StringUtils.formatSpeed(speed, true));
            }
        }

        if (showGrade) {
            double grade = group.grade;
            // Grade is shown when its magnitude is at least 0.05 in either direction: -0.06 is
            // shown, 0.03 is not.
            if (grade >= 0.05 || grade <= -0.05) {
                subtitle = StringUtils.appendWithDot(subtitle, StringUtils.formatGrade(grade));
            }
        }

        // For search results with nothing else to show (for example the peloton, or a single
        // rider), falls back to a plain count. A count of zero leaves the subtitle empty.
        if (subtitle.length() == 0 && isRiderSearchResult) {
            if (numRiders > 1) {
                subtitle = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", "" + numRiders);
            } else if (numRiders == 1) {
                subtitle = StringUtils.getResourceString(R.string.groups_1_rider);
            }
        }

        return subtitle;
    }

    /**
     * Shows at most one item, in priority order: time gap, then any positive distance gap, then
     * the lead group's distance to go when above 0.2. The distance-gap threshold here is any
     * positive value, not the 0.1 used in subtitleForRiderGroup.
     */
    public static String shortSubtitleForRiderGroup(RiderGroup group) {
        String subtitle = "";
        if (group.timeGap > 0) {
            subtitle = "+" + StringUtils.formatTimeFromMillis(group.timeGap);
        } else if (group.distanceGap > 0) {
            subtitle = StringUtils.getResourceString(R.string.groups_n_back, "$DISTANCE$", StringUtils.formatDistance(group.distanceGap, true, false));
        } else if (group.isLeadGroup && group.distanceToGo > 0.2) {
            subtitle = StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(group.distanceToGo, true, false));
        }

        return subtitle;
    }

    /**
     * Known reason codes are matched case-insensitively. An unknown or empty reason returns null
     * once the race is over, and otherwise the abandoned label. dnfReason must be non-null.
     */
    public static String dnfReasonForRider(Rider rider, boolean isRaceOver) {
        if (rider.dnfReason.equalsIgnoreCase("crash")) {
            return StringUtils.getResourceString("R.string.dnf_reason_crashed");
        }

        if (rider.dnfReason.equalsIgnoreCase("time")) {
            return StringUtils.getResourceString(R.string.dnf_reason_time_cut);
        }

        if (rider.dnfReason.equalsIgnoreCase("disqualified")) {
            return StringUtils.getResourceString(R.string.dnf_reason_disqualified);
        }

        if (rider.dnfReason.equalsIgnoreCase("abandon")) {
            return StringUtils.getResourceString(R.string.dnf_reason_abandoned);
        }

        if (rider.dnfReason.equalsIgnoreCase("didnotstart")) {
            return StringUtils.getResourceString(R.string.dnf_reason_did_not_start);
        }

        if (isRaceOver) {
            return null;
        }

        return StringUtils.getResourceString(R.string.dnf_reason_abandoned);
    }

    /**
     * A zero course length returns an empty string at once. Otherwise the distance comes first,
     * followed by parts that each appear only past a threshold: total ascent and max elevation
     * above 1000, max grade above 0.05, climb and sprint counts (singular wording for one), and
     * any bonus-seconds text. For example, 2500 ascent, 800 max elevation, grade 0.04 and 3 climbs
     * adds total climbing and "3 climbs" after the distance.
     */
    public static String getStageDetails(Stage stage) {
        String detailString = "";
        double stageLength = stage.course.length;
        if (stageLength == 0) {
            return detailString;
        }

        detailString = StringUtils.formatDistance(stageLength, true, true);

        double stageElevation = stage.course.totalAscent;
        if (stageElevation > 1000) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_n_total_climbing, "$ELEVATION$", StringUtils.formatElevation(stageElevation, true, false)));
        }

        double maxElevation = stage.course.maxElevation;
        if (maxElevation > 1000) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_n_max_elevation, "$ELEVATION$", StringUtils.formatElevation(maxElevation, true, false)));
        }

        double maxGrade = stage.course.maxGrade;
        if (maxGrade > 0.05) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_n_max_grade, "$GRADE$", StringUtils.formatGrade(maxGrade)));
        }

        if (stage.course.numKoms == 1) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_one_climb));
        } else if (stage.course.numKoms > 1) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_n_climbs, "$COUNT$", "" + stage.course.numKoms));
        }

        if (stage.course.numSprints == 1) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_one_sprint));
        } else if (stage.course.numSprints > 1) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_n_sprints, "$COUNT$", "" + stage.course.numSprints));
        }

        if (stage.bonusSeconds != null && stage.bonusSeconds.length() > 0) {
            detailString = StringUtils.appendWithDot(detailString, StringUtils.getResourceString(R.string.stage_description_bonus_seconds) + " " + stage.bonusSeconds);
        }

        return detailString;
    }


    /**
     * Matches case-insensitively; any type other than gc, sprint or kom gets the all-around label.
     */
    public static String stringForRiderType(String riderType) {
        if (riderType.equalsIgnoreCase("gc")) {
            return StringUtils.getResourceString(R.string.rider_type_gc);
        }

        if (riderType.equalsIgnoreCase("sprint")) {
            return StringUtils.getResourceString(R.string.rider_type_sprints);
        }

        if (riderType.equalsIgnoreCase("kom")) {
            return StringUtils.getResourceString(R.string.rider_type_mountains);
        }

        return StringUtils.getResourceString(R.string.rider_type_all_around);
    }
}
