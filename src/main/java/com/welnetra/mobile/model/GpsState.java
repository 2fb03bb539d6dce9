package com.welnetra.mobile.model;

/**
 * Where a rider group is: a course point plus speed (mph) and heading (degrees).
 */
public class GpsState extends CoursePoint
{
	public double speed;
	public double bearing;

	@Override
	public void reset()
	{
		super.reset();
		speed = 0;
		bearing = 0;
	}

	void copyGpsState(GpsState state)
	{
		copyCoursePoint(state);
		speed = state.speed;
		bearing = state.bearing;
	}
}
