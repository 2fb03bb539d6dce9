/*
 * Holds one line of a ranking: a rider or team with its value, position, gap to the leader and
 * position change. Static helpers look a result up by bib, sort a list by points or by time and
 * renumber it, and compare two lists. The sort helpers rewrite position, gap and optionally change
 * in place, so these fields agree with the list order only after one of them has run.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Collections;

public class Result
{
    public static int       Type_Time = 0;
    public static int       Type_Points = 1;
    public static int       Type_Dnf = 2;
    public static int       Type_BestMost = 3;

    public Team             team;
    public Rider            rider;
    public long             value;          // points, time or time bonus
    public long             gap;            // points or time gap
    public int              gapChange;
    public int              change;			// new position minus previous position
    public long position;		// 0 = start
    public int              type;
    public String           stageNumber;
    public boolean          isSameTime;
    public long 			bonus;
    public long 			penalty;
    
    public Result() { }


    // ================================================================================================================
    // region Helpers

    @Override
    public  Result  clone()
    {
        Result  result = new Result();
        
        result.team = team;
        result.rider = rider;
        result.value = value;
        result.gap = gap;
        result.gapChange = gapChange;
        result.change = change;
        result.type = type;
        result.position = position;
        result.stageNumber = stageNumber;
        result.isSameTime = isSameTime;
        result.bonus = bonus;
        result.penalty = penalty;
        
        return result;
    }
    

    public static Result	findResultInResults(ArrayList<Result> results, Rider rider)
    {
        // rider must not be null, because its bib is read before the search starts.
        return findResultInResults(results, rider.bib);
    }
    
    
    /**
     * Returns the first result whose rider bib matches ignoring case, or null when none does.
     * Results with no rider are skipped.
     */
    public static Result	findResultInResults(ArrayList<Result> results, String bib)
    {
        for (Result result : results)
        {
            if (result.rider != null && result.rider.bib.equalsIgnoreCase(bib)) return result;
        }

        return null;
    }



    /**
     * Sorts by value, highest first; the sort is stable, so ties keep their order. It then numbers
     * from 1 and sets each gap to the leader's value minus this one, because previousResult is
     * only set for the first entry. Example: values 50, 42, 30 give gaps 0, 8, 20. With setChange,
     * change is the new position minus the old, skipped when the old position is 0; old 4 and new
     * 2 gives -2. setChange is unboxed, so it must not be null.
     */
    public static void  sortPointResults(ArrayList<Result> results, Boolean setChange)
    {
        Collections.sort(results, new ResultPointsValueCompare());

        int         position = 1;
        Result      previousResult = null;
        for (Result result : results)
        {
            if (setChange && result.position > 0) result.change = position - (int)result.position;
            result.position = position++;
            if (previousResult == null)
                { result.gap = 0; previousResult = result; }
            else
                result.gap = previousResult.value - result.value;
        }
    }

    static class ResultPointsValueCompare implements java.util.Comparator<Result>
    {
        public int compare(Result lhs, Result rhs)
        {
            if (lhs.value < rhs.value) return 1;
            else if (lhs.value > rhs.value) return -1;
            else return 0;
        }
    }


    /**
     * Works like sortPointResults but sorts lowest first, with gap as this value minus the
     * leader's. Example: 3600, 3630, 3700 give gaps 0, 30, 100.
     */
    public static void  sortTimeResults(ArrayList<Result> results, Boolean setChange)
    {
        Collections.sort(results, new ResultTimeValueCompare());

        int         position = 1;
        Result      previousResult = null;
        for (Result result : results)
        {
            if (setChange && result.position > 0) result.change = position - (int)result.position;
            result.position = position++;
            if (previousResult == null)
                { result.gap = 0;  previousResult = result; }
            else
                result.gap = result.value - previousResult.value;
        }
    }

    static class ResultTimeValueCompare implements java.util.Comparator<Result>
    {
        public int compare(Result lhs, Result rhs)
        {
            if (lhs.value < rhs.value) return -1;
            else if (lhs.value > rhs.value) return 1;
            else return 0;
        }
    }


    /**
     * A null list counts as empty. Only the first top entries are compared: riders by reference,
     * plus value and gap unless ignored; team is never compared. Example: with top 3, sizes 5 and
     * 3 compare three pairs, while sizes 2 and 3 return false.
     */
    public static boolean		resultsAreSame(ArrayList<Result> results1, ArrayList<Result> results2, boolean ignoreValue, boolean ignoreGap, int top)
    {
        if (results1 == null && results2 == null) return true;
        if (results1 == null) return results2.size() == 0 ? true : false;
        if (results2 == null) return results1.size() == 0 ? true : false;

        int		count = Math.min(top, results1.size());
        if (count != Math.min(top, results2.size())) return false;			// counts differ

        for (int i = 0; i < results1.size() && i < top; i++)
        {
            Result	result1 = results1.get(i);
            Result	result2 = results2.get(i);

            if (result1.rider != result2.rider) return false;
            if (!ignoreValue && result1.value != result2.value) return false;
            if (!ignoreGap && result1.gap != result2.gap) return false;
        }

        return true;
    }
    
    // endregion

}
