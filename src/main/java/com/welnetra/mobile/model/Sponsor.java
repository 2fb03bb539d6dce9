/*
 * Holds one sponsor record, made of a type key, a name, an int image and a website, together with
 * the static string keys that types use. The jersey keys share their values with the
 * NavigationTags classification tags, so the same string names both a tag and a sponsor type.
 */
package com.welnetra.mobile.model;

public class Sponsor
{
    public static String GCLeader = "leader";
    public static String SprintLeader = "sprint";
    public static String ClimbLeader = "kom";
    public static String TeamLeader = "team";
    public static String YoungLeader = "young";

    public static String    CombinationLeader = "combination";
    public static String    MostAggressiveRider = "aggressive";
    public static String    MostCourageousRider = "courageous";
    public static String    BestRider = "best";
    public static String    PointsLeader = "points";
    
    
    public static String    Video = "video";
    public static String    Photos = "photos";
    public static String   Results = "results";
    public static String   Standings = "standings";
    public static String    Videos = "videos";
    public static String   Plays = "plays";
    public static String   Recap = "recap";
    public static String    Profile = "profile";
    public static String    Map = "map";
    public static String    Teams = "teams";
    public static String    Reports = "reports";
    public static String    Fantasy = "fantasy";
    public static String    Situation = "situation";
    public static String    Groups = "groups";
    
    
    public  String  type;
    public  String  name;
    public  int     image;
    public  String  website;
    
    public Sponsor(String type, String name, int image, String website)
    {
        this.type = type;
        this.name = name;
        this.image = image;
        this.website = website;
    }
    
    
    /**
     * Ten jersey keys, running from the GC leader to the points leader.
     */
    public static String    jerseys[] =
        { GCLeader, SprintLeader, ClimbLeader, YoungLeader, TeamLeader, CombinationLeader, MostAggressiveRider, MostCourageousRider, BestRider, PointsLeader };
    
    /**
     * Thirteen page keys. Results is not among them, although Standings is.
     */
    public static String    pages[] =
        { Photos, Video, Videos, Plays, Profile, Map, Teams, Reports, Recap, Standings, Fantasy, Situation, Groups };
}
