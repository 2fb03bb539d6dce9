package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * The season's registered teams and their riders, all together and by category (WT, PT, CT).
 */
public class UciTeams
{
	public ArrayList<Team> allTeams = new ArrayList<Team>();
	public ArrayList<Team> worldTourTeams = new ArrayList<Team>();
	public ArrayList<Team> proTourTeams = new ArrayList<Team>();
	public ArrayList<Team> continentalTeams = new ArrayList<Team>();

	public ArrayList<Rider> allRiders = new ArrayList<Rider>();
	public ArrayList<Rider> worldTourRiders = new ArrayList<Rider>();
	public ArrayList<Rider> proTourRiders = new ArrayList<Rider>();
	public ArrayList<Rider> continentalRiders = new ArrayList<Rider>();
}
