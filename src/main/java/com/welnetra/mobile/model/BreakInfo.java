package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * One recorded race situation of a stage: when (ms) and the groups as an info string, groups
 * separated by "|||", each "n|name||d|miles from start||g|gap in seconds||b|bib,bib".
 */
public class BreakInfo
{
	public long timestamp;
	public String breakInfo;

	/**
	 * A stage's race situations in time order.
	 */
	public static class BreakInfos
	{
		public long version;
		public ArrayList<BreakInfo> breakInfos = new ArrayList<BreakInfo>();

		public void clear()
		{
			version = 0;
			breakInfos.clear();
		}

		public void useDataFrom(BreakInfos other)
		{
			version = other.version;
			breakInfos.clear();
			breakInfos.addAll(other.breakInfos);
		}
	}
}
