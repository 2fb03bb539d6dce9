/*
 * Holds fantasy standings with their timestamps; useDataFrom and clear act on the results lists,
 * and useDataFrom also on timestamp, but neither touches season standings or their timestamp.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class FantasyStandings {

	public long timestamp = 0;
	public ArrayList<Result> results = new ArrayList<Result>();
	public ArrayList<Result> unofficialResults = new ArrayList<Result>();
	
	public ArrayList<Result> seasonStandings = new ArrayList<Result>();
	public long seasonTimestamp = 0;
	
	/**
	 * Refills this object's own lists rather than taking the other's, so existing references to
	 * them stay valid.
	 */
	public void useDataFrom(FantasyStandings standings) {
		this.timestamp = standings.timestamp;
		
		this.results.clear();
		this.results.addAll(standings.results);
		
		this.unofficialResults.clear();
		this.unofficialResults.addAll(standings.unofficialResults);
	}
	
	public void clear() {
		this.results.clear();
		this.unofficialResults.clear();
	}
	
}
