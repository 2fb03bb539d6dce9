/*
 * Describes one point of interest on a course: its type string, location and course, the climb,
 * segment, points and bonus details that apply to it, and its results. The type predicates compare
 * type with the constants, ignoring case, and Course.addMarker uses them to file markers and keep
 * the finish last.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class CourseMarker {

	public static final String Start = "start";
	public static final String NeutralStart = "neutral_start";
	public static final String Climb = "climb";
	public static final String Sprint = "sprint";
	public static final String Points = "points";
	public static final String Bonus = "bonus";
	public static final String Split = "split";

	public static final String FeedZone = "feedzone";

	public static final String Finish = "finish";

	public static final String TenK = "10k";
	public static final String FiveK = "5k";
	public static final String OneK = "1k";

	public static final String Segment = "segment";

	public static final String Segment_Cobbles = "cobbles";
	public static final String Segment_Dirt = "dirt";
	public static final String Segment_Gravel = "gravel";

	public static final String Poi = "poi";

	public static final String Event = "event";

	/**
	 * Each predicate calls equalsIgnoreCase on this field, so it must be set before any predicate
	 * runs.
	 */
	public String type;
	public CoursePoint location;
	/**
	 * Set by Course on the default start and finish it creates from the route.
	 */
	public Course course;

	public String name;
	public double climbLength;
	public double elevationGain;
	public double averageGrade;
	public double maxGrade;

	public double segmentLength;
	public String segmentType;
	public String segmentRating;

	public String category;

	public String pointsAvailable;
	/**
	 * For a finish added through Course.addMarker, replaced with the stage's bonusSeconds.
	 */
	public String bonusSeconds;

	public double climbStartDistance;

	public ArrayList<Result> results = new ArrayList<Result>();
	public ArrayList<TimeTrialResult> splitResults = new ArrayList<TimeTrialResult>();
	public long eta;
	public boolean showResults = true;

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------

	public CourseMarker() {
		// An empty name is the cue for Course.addMarker to give a start or finish its localized
		// default name.
		this.name = "";
	}

	public boolean isStart() {
		boolean result = this.type.equalsIgnoreCase(Start);
		return result;
	}

	public boolean isClimb() {
		boolean result = this.type.equalsIgnoreCase(Climb);
		return result;
	}

	public boolean isSprint() {
		boolean result = this.type.equalsIgnoreCase(Sprint);
		return result;
	}

	public boolean isPoints() {
		boolean result = this.type.equalsIgnoreCase(Points);
		return result;
	}

	public boolean isBonus() {
		boolean result = this.type.equalsIgnoreCase(Bonus);
		return result;
	}

	public boolean isSplit() {
		boolean result = this.type.equalsIgnoreCase(Split);
		return result;
	}

	public boolean isFeedZone() {
		boolean result = this.type.equalsIgnoreCase(FeedZone);
		return result;
	}

	public boolean isFinish() {
		boolean result = this.type.equalsIgnoreCase(Finish);
		return result;
	}

	public boolean isNeutralStart() {
		boolean result = this.type.equalsIgnoreCase(NeutralStart);
		return result;
	}

	public boolean isTenK() {
		boolean result = this.type.equalsIgnoreCase(TenK);
		return result;
	}

	public boolean isFiveK() {
		boolean result = this.type.equalsIgnoreCase(FiveK);
		return result;
	}

	public boolean isOneK() {
		boolean result = this.type.equalsIgnoreCase(OneK);
		return result;
	}

	public boolean isSegment() {
		boolean result = this.type.equalsIgnoreCase(Segment);
		return result;
	}

	public boolean isPoi() {
		boolean result = this.type.equalsIgnoreCase(Poi);
		return result;
	}

	public boolean isEvent() {
		boolean result = this.type.equalsIgnoreCase(Event);
		return result;
	}

	/**
	 * Intermediate means climb, sprint, points or bonus only; canHaveResults adds finish and split
	 * to those four, and canStartReply adds start and segment.
	 */
	public Boolean isIntermediate() {
		return isClimb() || isSprint() || isPoints() || isBonus();
	}

	public Boolean canHaveResults() {
		return isClimb() || isSprint() || isPoints() || isBonus() || isFinish() || isSplit();
	}

	public Boolean canStartReply() {
		return isStart() || isClimb() || isSprint() || isPoints() || isBonus() || isSegment();
	}
}
