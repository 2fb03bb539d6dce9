/*
 * Chooses images for riders, teams, nationalities, rider groups, course markers and stage terrain,
 * and adds two canvas drawing helpers. Flag and jersey lookups combine bundled drawables with
 * ImageCache and end on an "xxx" placeholder drawable, while marker, group and terrain lookups
 * return resource ids. The public static switches are read on each call, so changing them affects
 * later lookups and preloading.
 */
package com.welnetra.mobile.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

/**
 * 
 * Helper functions for images
 *
 */
@SuppressLint("DefaultLocale")
public class ImageHelper {
	
	//
	// Public params
	//
	public static boolean alwaysUseFlagsForJerseys = false;
	
	/**
	 * Passed to ImageCache as the server-lookup flag for jerseys, and also gates jersey
	 * preloading.
	 */
	public static boolean lookOnServerForTeamJerseys = false;
	/**
	 * Same role for flags.
	 */
	public static boolean lookOnServerForFlags = true;
	
	//
	// Helper functions
	//
	public static void preloadTourImages(Tour tour)
	{
		// Results are discarded, so the calls only start the lookups early. With
		// alwaysUseFlagsForJerseys set, imageForTeam resolves to flags instead.
		if (lookOnServerForTeamJerseys)
			for (Team team : tour.teams)
				imageForTeam(team);
		
		if (lookOnServerForFlags)
		{
			for (Team team : tour.teams)
				imageForNationality(team.nationalityCode);
			
			for (Rider rider : tour.riders)
				imageForNationality(rider.nationalityCode);
		}
	}

	@SuppressLint("DefaultLocale")
	public static Drawable imageForNationality(String nationalityCode)
	{
		return imageForNationality(nationalityCode, null);
	}
	
	public static Drawable imageForNationality(String nationalityCode, final ImageCache.ImageCacheDelegate delegate)
	{
		// Only three-character codes such as "FRA" are looked up. Anything else, null included,
		// gives null rather than the placeholder flag.
		if (nationalityCode == null || nationalityCode.length() != 3)
			return null;
		
		
		Drawable img;
		
		// A bundled drawable wins over the cache, and "FRA" and "fra" both give "flag_fra".
		img = ResourceUtils.getResourceDrawable("flag_" + nationalityCode.toLowerCase());
		
		if (img != null)
			return img;
		
		// The wrapper forwards only successful updates, and only when the caller's delegate is
		// non-null.
		img = ImageCache.cachedImage("flag_" + nationalityCode.toLowerCase() + ".png", "flags", lookOnServerForFlags,false ,new ImageCache.ImageCacheDelegate() {

			@Override
			public void imageCacheUpdateFailed() {

			}

			@Override
			public void imageCacheUpdated(Drawable image) {
				if (delegate != null)
					delegate.imageCacheUpdated(image);
			}

			@Override
			public String backupUrlForName(String name, String folder, boolean scaled) {
				// Scaled requests get no backup URL. Otherwise a name such as "flag_fra.png" maps
				// to the shared images URL plus "/web/flag_fra.png".
				if (scaled)
					return null;
				
				return Config.getInstance().sharedImagesURL + "/web/" + name.replace("@2x", "");
			}

			@Override
			public boolean useBackupUrlOnly() {
				return true;
			}
			
		});
		
		if (img != null)
			return img;

		return ResourceUtils.getResourceDrawable("flag_xxx");
	}
	
	public static Drawable imageForRider(Rider rider)
	{
		return imageForRider(rider, null);
	}
	
	public static Drawable imageForRider(Rider rider, final ImageCache.ImageCacheDelegate delegate)
	{
		// Leader jerseys are checked in a fixed order, so a rider who is first overall and first
		// in the climbs gets the GC jersey. With no first place, the team image is used.
		if (rider.position == 1)
			return SponsorHelper.imageForJersey(Sponsor.GCLeader);
		else if (rider.komPosition == 1)
			return SponsorHelper.imageForJersey(Sponsor.ClimbLeader);
		else if (rider.sprintPosition == 1)
			return SponsorHelper.imageForJersey(Sponsor.SprintLeader);
		else if (rider.pointsPosition == 1)
			return SponsorHelper.imageForJersey(Sponsor.PointsLeader);
		else if (rider.youngPosition == 1)
			return SponsorHelper.imageForJersey(Sponsor.YoungLeader);
		else if (rider.combinationPosition == 1)
			return SponsorHelper.imageForJersey(Sponsor.CombinationLeader);
			
		return imageForTeam(rider.team, delegate);
			
	}
	
	public static Drawable imageForRiderAnnotation(Rider rider)
	{
		return imageForRider(rider);
	}
	
	public static Drawable imageForTeam(Team team)
	{
		return imageForTeam(team, null);
	}
	
	public static Drawable imageForTeam(Team team, final ImageCache.ImageCacheDelegate delegate)
	{
		// Decided per call: the jersey by team code, or the flag by team nationality.
		if (ImageHelper.alwaysUseFlagsForJerseys == false)
			return imageForTeamCode(team.code, delegate);
		else
			return imageForNationality(team.nationalityCode, delegate);
	}

	@SuppressLint("DefaultLocale")
	private static Drawable imageForTeamCode(String code, final ImageCache.ImageCacheDelegate delegate)
	{
		String name;
		Drawable img;
		
		if (code == null)
			return null;
		
		name = "jersey_" + code.toLowerCase();
		
		img = ImageCache.cachedImage(name+"@2x.png", "team_jerseys", ImageHelper.lookOnServerForTeamJerseys,true ,new ImageCache.ImageCacheDelegate() {
			
			@Override
			public void imageCacheUpdated(Drawable image) {
				if (delegate != null)
					delegate.imageCacheUpdated(image);
			}
			
			@Override
			public void imageCacheUpdateFailed() {
			}

			@Override
			public String backupUrlForName(String name, String folderName, boolean failed) {
				if (!failed || Tracker.getInstance().getParamBooleanForKey("checkForSharedJerseyImagesAtLaunch", Tracker.CheckForSharedJerseyImagesAtLaunch_Default))
					return Config.getInstance().sharedImagesURL + "/web/" + name.replace("@2x", "");
				return null;
			}

			@Override
			public boolean useBackupUrlOnly() {
				return false;
			}
		});
		
		if (img != null)
			return img;
		
		img = ResourceUtils.getResourceDrawable("jersey_" + code.toLowerCase());
		
		if (img != null)
			return img;
		
		return ResourceUtils.getResourceDrawable("jersey_xxx");
		
	}

	public static int imageForRiderGroupAnnotation(RiderGroup group)
	{
		// Any group that is neither peloton nor break gets the chase marker.
		if (group.isPeloton())
			return R.drawable.marker_peloton_annotation;
		else if (group.isBreak())
			return R.drawable.marker_break_annotation;
		else
			return R.drawable.marker_chase_annotation;
	}
	
	public static Drawable imageForLeader(String leaderType)
	{
		return SponsorHelper.imageForJersey(leaderType);
	}
		
	public static int imageForCourseMarker(CourseMarker marker)
	{
		return imageForCourseMarkerType(marker.type);
	}
	
	public static int imageForCourseMarkerType(String type)
	{
		// Matching is exact and case-sensitive. "neutral_start" shares the start image, and
		// unlisted types fall through to stage_power.
		if (type.equals("start"))
			return R.drawable.intermediate_start;
		else if (type.equals("neutral_start"))
			return R.drawable.intermediate_start;
		else if (type.equals("finish"))
			return R.drawable.intermediate_finish;
		else if (type.equals("climb"))
			return R.drawable.intermediate_climb;
		else if (type.equals("sprint"))
			return R.drawable.intermediate_sprint;
		else if (type.equals("points"))
			return R.drawable.intermediate_points;
		else if (type.equals("bonus"))
			return R.drawable.intermediate_bonus;
		else if (type.equals("feedzone"))
			return R.drawable.intermediate_feedzone;
		else if (type.equals("split"))
			return R.drawable.intermediate_split;
		else if (type.equals("segment"))
			return R.drawable.intermediate_segment;
		
		return R.drawable.stage_power;
	}
	
	public static int imageForCourseMarkerAnnotation(CourseMarker marker)
	{
		// The first matching predicate wins, so this order decides the image for a marker that
		// matches several.
		if (marker.isStart())
			return R.drawable.marker_start_annotation;
		else if (marker.isNeutralStart())
			return R.drawable.marker_neutral_start_annotation;
		else if (marker.isFinish())
			return R.drawable.marker_finish_annotation;
		else if (marker.isClimb())
		{
			// Categories "1" to "5" and "HC" match exactly, and others, such as "hc", get the
			// generic climb marker.
			if (marker.category.equals("1"))
				return R.drawable.marker_climb_1_annotation;
			else if (marker.category.equals("2"))
				return R.drawable.marker_climb_2_annotation;
			else if (marker.category.equals("3"))
				return R.drawable.marker_climb_3_annotation;
			else if (marker.category.equals("4"))
				return R.drawable.marker_climb_4_annotation;
			else if (marker.category.equals("5"))
				return R.drawable.marker_climb_5_annotation;
			else if (marker.category.equals("HC"))
				return R.drawable.marker_climb_hc_annotation;
			
			return R.drawable.marker_climb_annotation;
		}
		else if (marker.isSprint())
			return R.drawable.marker_sprint_annotation;
		else if (marker.isPoints())
			return R.drawable.marker_points_annotation;
		else if (marker.isBonus())
			return R.drawable.marker_bonus_annotation;
		else if (marker.isFeedZone())
			return R.drawable.marker_feedzone_annotation;
		else if (marker.isSplit())
			return R.drawable.marker_split_annotation;
		else if (marker.isTenK())
			return R.drawable.marker_10k_annotation;
		else if (marker.isFiveK())
			return R.drawable.marker_5k_annotation;
		else if (marker.isOneK())
			return R.drawable.marker_1k_annotation;
		else if (marker.isSegment())
			return R.drawable.marker_segment_annotation;
		else if (marker.isPoi())
			return R.drawable.marker_poi_annotation;
		else if (marker.isEvent())
			return R.drawable.marker_event_annotation;
		
		return R.drawable.marker_annotation;
	}
	
	public static int imageForStageTerrain(Stage stage)
	{
		// Zero means no icon. It is returned when the style turns terrain icons off or the terrain
		// is "unknown" or empty.
		if (StyleManager.instance.booleanForKeyWithDefault("showStageTerrainIcons", true) == false)
			return 0;
		
		if ("unknown".equals(stage.terrain) || "".equals(stage.terrain))
			return 0;
		
		// A time trial wins over any terrain. Terrain names match ignoring case, and unknown ones
		// get the hills icon.
		if (stage.isTimeTrial())
			return R.drawable.terrain_timetrial;
		
		if (stage.terrain.equalsIgnoreCase("flat"))
			return R.drawable.terrain_flat;
		
		if (stage.terrain.equalsIgnoreCase("hills"))
			return R.drawable.terrain_hills;
		
		if (stage.terrain.equalsIgnoreCase("mountains"))
			return R.drawable.terrain_mountains;
		
		return R.drawable.terrain_hills;
		
	}
	
	/**
	 * Fits the bitmap inside destRect keeping its aspect ratio, centred on the spare axis. hwScale
	 * is width over height: a 200x100 bitmap gives 2.0 against 1.0 for a 100x100 rect, so the
	 * height becomes 100 / 2 = 50 and each vertical side is inset by 25.
	 */
	public static void drawBitmapIntoRect(Canvas canvas, Bitmap bitmap, Rect destRect)
	{
		Rect imageRect = new Rect(destRect);
		float hwScale = (float) bitmap.getWidth() / (float) bitmap.getHeight();
		
		if (hwScale > (float) destRect.width() / destRect.height()) {
			float newHeight = imageRect.width() / hwScale;
			imageRect.inset(0, (int) ((destRect.height() - newHeight) / 2));
		}
		else {
			float newWidth = imageRect.height() * hwScale;
			imageRect.inset((int) ((destRect.width() - newWidth) / 2), 0);
		}
		
		
		// A null source rect draws the whole bitmap scaled into imageRect.
		canvas.drawBitmap(bitmap, null, imageRect, null);
	}
	
	/**
	 * Traces a closed rounded rectangle clockwise, each corner a quadratic curve controlled by the
	 * corner point. It expects x0 < x1, y0 < y1 and r no more than half the width and height.
	 */
	public static void drawRoundRect(Canvas canvas, float x0, float y0, float x1, float y1, float r, Paint paint)
	{
		Path path = new Path();
		
		path.moveTo(x0+r, y0);
		path.lineTo(x1-r, y0);
		path.quadTo(x1, y0, x1, y0+r);
		path.lineTo(x1, y1-r);
		path.quadTo(x1, y1, x1-r, y1);
		path.lineTo(x0+r, y1);
		path.quadTo(x0, y1, x0, y1-r);
		path.lineTo(x0, y0+r);
		path.quadTo(x0, y0, x0+r, y0);
		
		canvas.drawPath(path, paint);
	}
}
