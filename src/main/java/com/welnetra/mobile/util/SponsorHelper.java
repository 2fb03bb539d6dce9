/*
 * Resolves the titles, images, names and URLs shown for race jerseys, pages, stages, title-bar
 * icons and the splash screen, layering an optional ISponsorHelper delegate over ImageCache
 * lookups, packaged resources and built-in defaults. Jersey title lookups and the local jersey
 * image fallback read static maps that setUpJerseyTitles and setUpJerseyImages fill from a Tour,
 * so those setup calls must run before the getters can return them. Sponsor image lookups try the
 * delegate first, then ImageCache, then a drawable resource, while the static flags can force
 * placeholder test sponsors or switch sponsors off. preloadTourImages walks the jersey, page and
 * stage lists to issue the same lookups ahead of display.
 */
package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Top-level helper class for managing imagery and other text related to race-hosting sponsors.
 */
public class SponsorHelper {

    // Using brand-specific images for race jerseys and icons:

    public static boolean lookOnServerForRaceJerseys = true;
    /**
     * Passed to ImageCache.cachedImage for the sponsor stage, page and jersey images; unlike the
     * race jersey flag above, it does not decide whether preloadTourImages requests sponsor
     * images.
     */
    public static boolean lookOnServerForSponsorImages = true;
    /**
     * Defaults to false, so the title-bar icon lookups in imageForUpperLeft and imageForUpperRight
     * pass false to the cache unless a caller changes it.
     */
    public static boolean lookOnServerForIcons = false;

    // Short Titles Flag and Settings:

    public static boolean useShortJerseyTitles = false;

    // Test Sponsors Flag and Settings:

    public static boolean useTestSponsors = false;

    // Disable Sponsors Flag and Settings:

    public static boolean disableSponsors = false;

    //--- delegate interfaces:

    /**
     * Called when images are updated.
     */
    public static interface ImageUpdateDelegate {

        /**
         * Called when an image was updated.
         */
        public void imageUpdated(Drawable image);

        /**
         * Called when an image was not updated.
         */
        public void imageUpdateFailed();
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // static global variables for loaded jerseys, logos and titles:

    // Maps from jersey type to the title and to the short title of the jersey:

    private static Map<String, String> jerseyTitles = new HashMap<String, String>();
    /**
     * Both title maps are keyed by the jersey strings in Sponsor.jerseys and are emptied and
     * refilled only by setUpJerseyTitles; until then titleForJersey and shortTitleForJersey return
     * null for every jersey.
     */
    private static Map<String, String> shortJerseyTitles = new HashMap<String, String>();

    // Map from jersey type to the local image of the jersey:

    private static Map<String, Drawable> jerseyImages = new HashMap<String, Drawable>();

    /*
     * Tour delegate:
     */

    static public ISponsorHelper delegate = null;

    /**
     * Requests each image so later display calls can find it, discarding the returned drawables.
     * The sponsor lookups pass preloadImages as true, which makes them skip any jersey, page or
     * stage that has neither a sponsor name nor a sponsor URL.
     */
    public static void preloadTourImages(Tour tour) {
        // Race jersey images are requested only for jerseys the tour has, and only while server
        // lookup for race jerseys is enabled.
        if (lookOnServerForRaceJerseys) {
            String[] jerseys = Sponsor.jerseys;
            for (String jersey : jerseys) {
                if (tour.hasJersey(jersey)) {
                    imageForJersey(jersey);
                }
            }
        }

        // Sponsor images are requested for every jersey regardless of tour.hasJersey, then for
        // each page key and for each stage of the tour.
        if (!disableSponsors) {
            String[] jerseys = Sponsor.jerseys;
            for (String jersey : jerseys) {
                sponsorImageForJersey(jersey, null, true);
            }

            String[] pages = Sponsor.pages;
            for (String s : pages) {
                sponsorImageForPage(s, null, true);
            }

            for (Stage stage : tour.stages) {
                sponsorImageForStage(stage, null, true);
            }
        }
    }


    /**
     * Takes the first non-null of three sources: the delegate's title, then the app_name_long
     * string resource, then the literal "Tour Tracker".
     */
    public static String titleForTracker() {

        String delegateTitle = null;
        // A missing delegate and a delegate that returns null are treated the same and fall
        // through to the resource string.
        if (delegate != null) {

            delegateTitle = delegate.titleForTracker();
        }

        if (delegateTitle != null) {

            return delegateTitle;
        }

        String resourceString = ResourceUtils.getResourceString(R.string.app_name_long);
        if (resourceString != null) {

            return resourceString;
        }

        return "Tour Tracker";
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // Sponsor-based titles for all possible jerseys in this tour:

    /**
     * Returns the brand-specific short-title for the specified jersey.
     */
    public static String shortTitleForJersey(String jersey) {

        // A null jersey returns null before either map is read.
        if (jersey == null) {
            return null;
        }

        String shortTitle;

        // With useShortJerseyTitles false this returns the full title, so callers asking for a
        // short title get the regular one.
        if (useShortJerseyTitles) {

            shortTitle = shortJerseyTitles.get(jersey);

        } else {

            shortTitle = jerseyTitles.get(jersey);
        }

        return shortTitle;
    }

    /**
     * Returns the brand-specific title for the specified jersey.
     */
    public static String titleForJersey(String jersey) {

        if (jersey == null) {
            return null;
        }

        // Gives null for any jersey not yet set up by setUpJerseyTitles and for any jersey whose
        // resolved title was null.
        String title = jerseyTitles.get(jersey);

        return title;
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * Called when the jersey titles need to be set up.
     */
    static public void setUpJerseyTitles(Tour tour) {

        // Clearing first means a second setup drops the titles left by the previous tour before
        // every jersey in Sponsor.jerseys is resolved again.
        jerseyTitles.clear();
        shortJerseyTitles.clear();

        String[] jerseys = Sponsor.jerseys;

        for (String jersey : jerseys) {

            updateJersey(tour, jersey);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    private static void updateJersey(Tour tour, String jersey) {

        // Regular Title:

        String title = Tracker.getInstance().getParamStringForKey(jersey + "JerseyTitle", null);
        // Precedence is a tracker parameter named jersey + "JerseyTitle", then the tour's own
        // title, then the built-in default; an empty string counts as missing at every step.
        if (title == null || title.length() == 0) {

            title = tour.getJerseyTitle(jersey);

            if (title == null || title.length() == 0) {

                title = defaultTitleForJersey(tour, jersey);
            }
        }

        // The resolved title is written back into the tour as well as the map, so later
        // tour.getJerseyTitle calls see it, and on a repeat setup it becomes the tour-level
        // candidate whenever no tracker parameter exists.
        tour.setJerseyTitle(jersey, title);
        jerseyTitles.put(jersey, title);

        // Short Title:

        String shortTitle = Tracker.getInstance().getParamStringForKey(jersey + "ShortJerseyTitle", null);
        // Same precedence with the key jersey + "ShortJerseyTitle" and the short-title accessors;
        // the default may still be null for an unrecognised jersey, and that null is stored as is.
        if (shortTitle == null || shortTitle.length() == 0) {

            shortTitle = tour.getShortJerseyTitle(jersey);
            if (shortTitle == null || shortTitle.length() == 0) {

                shortTitle = defaultShortTitleForJersey(tour, jersey);
            }
        }

        tour.setShortJerseyTitle(jersey, shortTitle);
        shortJerseyTitles.put(jersey, shortTitle);
    }

    //--------------------------------------------------------------------------------------------------------

    // Core default titles for each leaders jersey:

    private static String defaultTitleForJersey(Tour tour, String jersey) {

        // Returns null for a null jersey and for any key not matched by the exact comparisons
        // below.
        if (jersey == null) {

            return null;
        }

        // A null tour counts as men; only the climb title depends on this flag, choosing the
        // women's string resource when gender is anything other than "men" ignoring case.
        boolean isMen = tour == null || tour.gender.equalsIgnoreCase("men");

        if (jersey.equals(Sponsor.GCLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_gc);

        } else if (jersey.equals(Sponsor.ClimbLeader)) {

            return StringUtils.getResourceString(isMen ? R.string.jersey_title_climb : R.string.jersey_title_climb_women);

        } else if (jersey.equals(Sponsor.SprintLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_sprint);

        } else if (jersey.equals(Sponsor.PointsLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_points);

        } else if (jersey.equals(Sponsor.CombinationLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_combination);

        } else if (jersey.equals(Sponsor.YoungLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_young);

        } else if (jersey.equals(Sponsor.TeamLeader)) {

            return StringUtils.getResourceString(R.string.jersey_title_team);

        } else if (jersey.equals(Sponsor.MostAggressiveRider)) {

            return StringUtils.getResourceString(R.string.jersey_title_aggressive);

        } else if (jersey.equals(Sponsor.MostCourageousRider)) {

            return StringUtils.getResourceString(R.string.jersey_title_courageous);

        } else if (jersey.equals(Sponsor.BestRider)) {

            return StringUtils.getResourceString(R.string.jersey_title_local);
        }

        return null;
    }

    /**
     * Matches keys ignoring case, unlike defaultTitleForJersey, and reads strings through
     * ResourceUtils; unmatched keys yield null, and the climb title again depends on the tour's
     * gender.
     */
    private static String defaultShortTitleForJersey(Tour tour, String jersey) {

        boolean isMen = tour == null || tour.gender.equalsIgnoreCase("men");

        if (jersey.equalsIgnoreCase(Sponsor.GCLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_gc);

        } else if (jersey.equalsIgnoreCase(Sponsor.SprintLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_sprint);

        } else if (jersey.equalsIgnoreCase(Sponsor.PointsLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_points);

        } else if (jersey.equalsIgnoreCase(Sponsor.ClimbLeader)) {

            return ResourceUtils.getResourceString(isMen ? R.string.jersey_short_title_climb : R.string.jersey_short_title_climb_women);

        } else if (jersey.equalsIgnoreCase(Sponsor.CombinationLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_combination);

        } else if (jersey.equalsIgnoreCase(Sponsor.YoungLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_young);

        } else if (jersey.equalsIgnoreCase(Sponsor.TeamLeader)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_team);

        } else if (jersey.equalsIgnoreCase(Sponsor.MostAggressiveRider)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_aggressive);

        } else if (jersey.equalsIgnoreCase(Sponsor.MostCourageousRider)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_courageous);

        } else if (jersey.equalsIgnoreCase(Sponsor.BestRider)) {

            return ResourceUtils.getResourceString(R.string.jersey_short_title_local);
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // Sponsor-based pictures for all possible jerseys in this tour:

    /**
     * Returns the brand-specific image for the specified jersey.
     */
    public static Drawable imageForJersey(String jersey) {

        // Convenience form with no update callback, so the cache call receives a null
        // ImageCacheDelegate.
        return imageForJersey(jersey, null);
    }

    /**
     * The delegate parameter shadows the static ISponsorHelper field of the same name, so inside
     * this method delegate means the caller's ImageUpdateDelegate.
     */
    public static Drawable imageForJersey(String jersey, final ImageUpdateDelegate delegate) {

        // A null jersey returns null here, before getResourceName would call equals on it.
        if (jersey == null) {

            return null;
        }

        // First check to see if there is a brand jersey image:

        Drawable jerseyImage = ImageCache.cachedImage(getResourceName(jersey) + "@2x.png", "race_jerseys", lookOnServerForRaceJerseys, true, null, delegate != null ? new ImageCache.ImageCacheDelegate() {
            // Adapter that forwards cache success and failure to the caller's ImageUpdateDelegate;
            // it is built only when a delegate was given.
            @Override
            public void imageCacheUpdated(Drawable uiImage) {
                delegate.imageUpdated(uiImage);
            }

            @Override
            public void imageCacheUpdateFailed() {
                delegate.imageUpdateFailed();
            }

            // No backup URL is offered and useBackupUrlOnly is false, so the cache gets no
            // alternate source from this adapter.
            @Override
            public String backupUrlForName(String name, String filePath, boolean isTwoX) {
                return null;
            }

            @Override
            public boolean useBackupUrlOnly() {
                return false;
            }
        } : null);

        if (jerseyImage != null) {

            return jerseyImage;

        } else {

            // If not, fall back to the local image set up in setUpJerseyImages:

            return jerseyImages.get(jersey);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * Called when the jersey images need to be set up.
     */
    static public void setUpJerseyImages(Tour tour) {

        // Clears and refills the local jersey drawables for the given tour; imageForJersey falls
        // back to this map.
        jerseyImages.clear();

        // The loop handles the seven leader classifications and the three rider awards follow it,
        // ten updates in all; the loop bound of 7 must match this array's size.
        String[] leaderTypes = new String[7];
        leaderTypes[0] = Sponsor.GCLeader;
        leaderTypes[1] = Sponsor.SprintLeader;
        leaderTypes[2] = Sponsor.ClimbLeader;
        leaderTypes[3] = Sponsor.YoungLeader;
        leaderTypes[4] = Sponsor.TeamLeader;
        leaderTypes[5] = Sponsor.CombinationLeader;
        leaderTypes[6] = Sponsor.PointsLeader;

        for (int i = 0; i < 7; i++)
            updateJerseyImage(tour, leaderTypes[i]);

        updateJerseyImage(tour, Sponsor.MostAggressiveRider);
        updateJerseyImage(tour, Sponsor.MostCourageousRider);
        updateJerseyImage(tour, Sponsor.BestRider);
    }

    /**
     * Prefers a tour-specific drawable named getResourceName plus "_" plus tour_id, for example
     * "race_jersey_leader_12" for the GC leader when tour_id is 12, and otherwise the packaged
     * default for that jersey.
     */
    private static void updateJerseyImage(Tour tour, String jersey) {

        Drawable jerseyImage;

        // First look for a tour-specific drawable:

        jerseyImage = ResourceUtils.getResourceDrawable(getResourceName(jersey) + "_" + tour.tour_id);
        if (jerseyImage != null) {

            jerseyImages.put(jersey, jerseyImage);

        } else {

            // Next use the default drawable for the jersey:

            jerseyImage = ResourceUtils.getResourceDrawable(defaultImageForJersey(jersey));
            // The default lookup result is stored without checking it, so the map holds whatever
            // getResourceDrawable returned for that id.
            jerseyImages.put(jersey, jerseyImage);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    private static String getResourceName(String jersey) {

        // Maps each jersey key to the base name shared by cache files and drawables, using exact
        // case-sensitive matching; any other key yields "race_jersey_unknown".
        if (jersey.equals(Sponsor.GCLeader)) {

            return "race_jersey_leader";

        } else if (jersey.equals(Sponsor.ClimbLeader)) {

            return "race_jersey_kom";

        } else if (jersey.equals(Sponsor.SprintLeader)) {

            return "race_jersey_sprint";

        } else if (jersey.equals(Sponsor.PointsLeader)) {

            return "race_jersey_points";

        } else if (jersey.equals(Sponsor.CombinationLeader)) {

            return "race_jersey_combination";

        } else if (jersey.equals(Sponsor.YoungLeader)) {

            return "race_jersey_young";

        } else if (jersey.equals(Sponsor.MostAggressiveRider)) {

            return "race_jersey_aggressive";

        } else if (jersey.equals(Sponsor.MostCourageousRider)) {

            return "race_jersey_courageous";

        } else if (jersey.equals(Sponsor.BestRider)) {

            return "race_jersey_best";

        } else if (jersey.equals(Sponsor.TeamLeader)) {

            return "race_jersey_team";
        }

        return "race_jersey_unknown";
    }

    /**
     * Mirrors getResourceName with packaged drawable ids; a null or unmatched key returns 0, which
     * updateJerseyImage passes unchanged to ResourceUtils.getResourceDrawable.
     */
    private static int defaultImageForJersey(String jersey) {

        if (jersey == null) {

            return 0;
        }

        if (jersey.equals(Sponsor.GCLeader)) {

            return R.drawable.race_jersey_leader;

        } else if (jersey.equals(Sponsor.ClimbLeader)) {

            return R.drawable.race_jersey_kom;

        } else if (jersey.equals(Sponsor.SprintLeader)) {

            return R.drawable.race_jersey_sprint;

        } else if (jersey.equals(Sponsor.PointsLeader)) {

            return R.drawable.race_jersey_points;

        } else if (jersey.equals(Sponsor.YoungLeader)) {

            return R.drawable.race_jersey_young;

        } else if (jersey.equals(Sponsor.CombinationLeader)) {

            return R.drawable.race_jersey_combination;

        } else if (jersey.equals(Sponsor.MostAggressiveRider)) {

            return R.drawable.race_jersey_aggressive;

        } else if (jersey.equals(Sponsor.MostCourageousRider)) {

            return R.drawable.race_jersey_courageous;

        } else if (jersey.equals(Sponsor.BestRider)) {

            return R.drawable.race_jersey_best;

        } else if (jersey.equals(Sponsor.TeamLeader)) {

            return R.drawable.race_jersey_team;
        }

        return 0;
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * Returns the tour-specific upper left icon.
     */
    public static Drawable imageForUpperLeft(ImageUpdateDelegate delegate) {

        // Tries the delegate, then the cached "left_icon.png" in the titlebar folder, then the
        // left_icon drawable resource, and returns null if none yields an image.
        Drawable image = null;
        if (SponsorHelper.delegate != null) {

            image = SponsorHelper.delegate.imageForUpperLeft(delegate);
        }

        if (image != null) {

            return image;
        }

        // The cache call is given no callback; the caller's ImageUpdateDelegate reaches only the
        // ISponsorHelper delegate.
        image = ImageCache.cachedImage("left_icon.png", "titlebar", lookOnServerForIcons, true);

        if (image != null) {

            return image;
        }

        image = ResourceUtils.getResourceDrawable("left_icon");

        if (image != null) {

            return image;
        }

        return null;
    }

    /**
     * Returns the tour-specific upper right icon.
     */
    public static Drawable imageForUpperRight(ImageUpdateDelegate delegate) {

        // Same chain as imageForUpperLeft, using right_icon.png in the titlebar folder and the
        // right_icon resource.
        Drawable image = null;
        if (SponsorHelper.delegate != null) {

            image = SponsorHelper.delegate.imageForUpperRight(delegate);
        }

        if (image != null) {

            return image;
        }

        image = ImageCache.cachedImage("right_icon.png", "titlebar", lookOnServerForIcons, true);

        if (image != null) {

            return image;
        }

        image = ResourceUtils.getResourceDrawable("right_icon");

        if (image != null) {

            return image;
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // Sponsor-based info for a each stage of the tour:

    public static String sponsorNameForStage(Stage stage) {

        // useTestSponsors is checked before disableSponsors here, so with both flags set a
        // placeholder name is still returned.
        if (useTestSponsors) {

            return "Example Sponsor";
        }

        if (disableSponsors) {

            return null;
        }

        String name = null;
        // Apart from the test placeholder, stage sponsor names come only from the delegate;
        // without one the result is null.
        if (delegate != null) {

            name = delegate.sponsorNameForStage(stage);
        }

        if (name != null) {

            return name;
        }

        return null;
    }

    /**
     * Follows the same order as sponsorNameForStage: test placeholder URL, then the disabled
     * check, then the delegate's answer or null.
     */
    public static String sponsorURLForStage(Stage stage) {

        if (useTestSponsors) {

            return "http://sponsor.example";
        }

        if (disableSponsors) {

            return null;
        }

        String url = null;
        if (delegate != null) {

            url = delegate.sponsorURLForStage(stage);
        }

        if (url != null) {

            return url;
        }

        return null;
    }

    /**
     * Non-preloading form: it never takes the early return for stages that lack a sponsor name and
     * URL.
     */
    public static Drawable sponsorImageForStage(Stage stage, IDrawableClient client) {

        return sponsorImageForStage(stage, client, false);
    }

    public static Drawable sponsorImageForStage(Stage stage, IDrawableClient client, boolean preloadImages) {

        if (useTestSponsors) {

            return ResourceUtils.getResourceDrawable(R.drawable.test_sponsor_image);
        }

        if (disableSponsors) {

            return null;
        }

        // While preloading, a stage with neither sponsor name nor URL is skipped, so no image
        // lookups are made for it.
        if (preloadImages && sponsorNameForStage(stage) == null && sponsorURLForStage(stage) == null) {

            return null;
        }

        Drawable image = null;
        if (delegate != null) {

            image = delegate.sponsorImageForStage(stage, client);
        }

        if (image != null) {

            return image;
        }

        image = ImageCache.cachedImage("sponsor_stage_" + stage.getKeyNumber() + "_wbg@2x.png",
                "sponsors", lookOnServerForSponsorImages, true, client);
        if (image != null) {

            return image;
        }

        // Falls back to the packaged drawable named without the @2x.png suffix, here
        // "sponsor_stage_3_wbg"; if that is also missing, the null result is returned.
        image = ResourceUtils.getResourceDrawable("sponsor_stage_" + stage.getKeyNumber() + "_wbg");
        if (image != null) {

            return image;
        }

        return image;
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // Sponsor-based info for all pages of the tour:

    public static String sponsorNameForPage(String pageKey) {

        // Here disableSponsors is checked before useTestSponsors, so with both set the page name
        // is null even though sponsorImageForPage still returns the test image.
        if (disableSponsors) {

            return null;
        }

        if (pageKey == null) {

            return null;
        }

        if (useTestSponsors) {

            return "Example Sponsor";
        }

        if (delegate == null) {

            return null;
        }

        return delegate.sponsorNameForPage(pageKey);
    }

    /**
     * Same check order as sponsorNameForPage, returning the placeholder URL in test mode.
     */
    public static String sponsorURLForPage(String pageKey) {

        if (disableSponsors) {

            return null;
        }

        if (pageKey == null) {

            return null;
        }

        if (useTestSponsors) {

            return "http://sponsor.example";
        }

        if (delegate == null) {

            return null;
        }

        return delegate.sponsorURLForPage(pageKey);
    }

    public static Drawable sponsorImageForPage(String pageKey, IDrawableClient client) {

        return sponsorImageForPage(pageKey, client, false);
    }

    /**
     * Unlike the stage lookup, an empty page key is rejected up front, and useTestSponsors is
     * checked before disableSponsors.
     */
    public static Drawable sponsorImageForPage(String pageKey, IDrawableClient client, boolean preloadImages) {

        if (pageKey == null || pageKey.length() == 0) {

            return null;
        }

        if (useTestSponsors) {

            return ResourceUtils.getResourceDrawable(R.drawable.test_sponsor_image);
        }

        if (disableSponsors) {

            return null;
        }

        // At this point both flags are off and the key is non-empty, so the name and URL come only
        // from the delegate; with no delegate both are null, and preloading skips the page
        // entirely.
        if (preloadImages && sponsorNameForPage(pageKey) == null && sponsorURLForPage(pageKey) == null) {

            return null;
        }

        Drawable image = null;
        if (delegate != null) {

            image = delegate.sponsorImageForPage(pageKey, client);
        }

        if (image != null) {

            return image;
        }

        image = ImageCache.cachedImage("sponsor_" + pageKey
                        + "_wbg@2x.png",
                "sponsors", lookOnServerForSponsorImages, true, client);
        if (image != null) {

            return image;
        }

        image = ResourceUtils.getResourceDrawable("sponsor_" + pageKey + "_wbg");
        if (image != null) {

            return image;
        }

        return image;
    }

    //--------------------------------------------------------------------------------------------------------
    //
    // Sponsor-based info for all possible jerseys:

    public static String sponsorForNameJersey(String jerseyName) {

        // Null or empty names give null, test mode gives the placeholder before the disabled
        // check, and otherwise the delegate's sponsor name is returned, or null without a
        // delegate.
        if (jerseyName == null || jerseyName.length() == 0) {

            return null;
        }

        if (useTestSponsors) {

            return "Example Sponsor";
        }

        if (disableSponsors) {

            return null;
        }

        if (delegate == null) {

            return null;
        }

        return delegate.sponsorNameForJersey(jerseyName);
    }

    /**
     * Same order as sponsorForNameJersey, returning the placeholder URL in test mode.
     */
    public static String sponsorURLForJersey(String jerseyName) {

        if (jerseyName == null || jerseyName.length() == 0) {

            return null;
        }

        if (useTestSponsors) {

            return "http://sponsor.example";
        }

        if (disableSponsors) {

            return null;
        }

        if (delegate == null) {

            return null;
        }

        return delegate.sponsorURLForJersey(jerseyName);
    }

    public static Drawable sponsorImageForJersey(String jerseyName, IDrawableClient client) {

        return sponsorImageForJersey(jerseyName, client, false);
    }

    public static Drawable sponsorImageForJersey(String jerseyName, IDrawableClient client, boolean preloadImages) {

        if (jerseyName == null || jerseyName.length() == 0) {

            return null;
        }

        if (useTestSponsors) {

            return ResourceUtils.getResourceDrawable(R.drawable.test_sponsor_image);
        }

        if (disableSponsors) {

            return null;
        }

        // During preload, a jersey with no delegate-supplied name or URL is skipped;
        // preloadTourImages relies on this for every jersey in Sponsor.jerseys.
        if (preloadImages && sponsorForNameJersey(jerseyName) == null && sponsorURLForJersey(jerseyName) == null) {

            return null;
        }

        Drawable image = null;
        if (delegate != null) {

            image = delegate.sponsorImageForJersey(jerseyName, client);
        }

        if (image != null) {

            return image;
        }

        image = ImageCache.cachedImage("sponsor_jersey_" + jerseyName + "_wbg@2x.png",
                "sponsors", lookOnServerForSponsorImages, true, client);
        if (image != null) {

            return image;
        }

        image = ResourceUtils.getResourceDrawable("sponsor_jersey_" + jerseyName + "_wbg");
        if (image != null) {

            return image;
        }

        return image;
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * Returns the tour-specific background image for the splash screen.
     */
    public static Drawable imageForSplash(boolean isTablet, ImageUpdateDelegate delegate) {

        // The splash image comes only from the delegate, with no cache or resource fallback, so
        // without a delegate this returns null.
        Drawable image = null;
        if (SponsorHelper.delegate != null) {

            image = SponsorHelper.delegate.imageForSplash(isTablet, delegate);

            if (image != null) {

                return image;
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------------------

    public static String pageViewNameForJersey(String jersey) {

        // Fixed English labels per jersey, matched case-sensitively; any other key gives
        // "Results".
        if (jersey.equals(Sponsor.GCLeader)) {

            return "General Classification";

        } else if (jersey.equals(Sponsor.ClimbLeader)) {

            return "Mountains Classification";

        } else if (jersey.equals(Sponsor.SprintLeader)) {

            return "Sprint Classification";

        } else if (jersey.equals(Sponsor.PointsLeader)) {

            return "Points Classification";

        } else if (jersey.equals(Sponsor.YoungLeader)) {

            return "Youth Classification";

        } else if (jersey.equals(Sponsor.CombinationLeader)) {

            return "Combination Classification";

        } else if (jersey.equals(Sponsor.TeamLeader)) {

            return "Team Classification";

        } else if (jersey.equals(Sponsor.BestRider)) {

            return "Best Classification";

        } else if (jersey.equals(Sponsor.MostAggressiveRider)) {

            return "Aggressive Classification";

        } else if (jersey.equals(Sponsor.MostCourageousRider)) {

            return "Courageous Classification";
        }

        return "Results";
    }
}
