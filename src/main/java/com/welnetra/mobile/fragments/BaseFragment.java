/*
 * Serves as the common base for the app's screens. It wraps each subclass's content view in a
 * sponsored host layout and keeps the title, sponsor banner, search bar, stage navigation bar and
 * back-button state in step with the application object. Lifecycle callbacks drive the refreshes:
 * onAttach and onResume push title, sponsor and search state, onResume also watches back-stack
 * changes and replays a navigation path deferred until then, and onDestroy removes the metric and
 * update-event listeners. Navigation uses an optional stack handler or, without one, the fragment
 * manager's back stack, whose entry names later form the analytics page path. Static helpers find
 * rider, team and tour names from the tracker's data in text and attach clickable spans that push
 * detail screens or confirm a tour load.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.activities.BaseFragmentActivity;
import com.welnetra.mobile.activities.BaseTabActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.ITourClientUtils;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.PresentedByView;

import java.util.ArrayList;

/**
 * Subclasses customise it through hooks that do nothing here: onCreateContentView, update,
 * metricChanged and the search bar methods.
 */
public class BaseFragment
	extends Fragment
	implements
		ITourClient,
		IStageClient,
		IDataClient,
		ITitleClient,
		IStackHandlerClient,
		FragmentManager.OnBackStackChangedListener
{
	//////////////
	// Internal //
	//////////////

	public static boolean sDebug = false;

	/**
	 * Created in onCreate only while null and registered with the tracker, then removed and nulled
	 * in onDestroy, so a second onCreate on the same instance does not add a second handler.
	 */
	private MetricChangedHandler metricChangedHandler;

	/**
	 * Last fallback for getPageViewName, after the override and the title.
	 */
	protected String baseName;
	protected Object _data;
	/**
	 * Set by reportReadyToNavigateToPath from onResume; nothing in this class sets it back to
	 * false.
	 */
	protected boolean readyForNavigateToPath = false;
	protected String deferredNavigateToPathPath = null;

	/**
	 * The replayed call passes the readiness check, so needToWaitNavigateToPath clears the stored
	 * path and it runs only once.
	 */
	protected void reportReadyToNavigateToPath()
	{
		this.readyForNavigateToPath = true;
		
		if (deferredNavigateToPathPath != null)
		{
			navigateToPath(deferredNavigateToPathPath);
		}
	}
	
	/**
	 * Replays a stored path without marking readiness, so before the first onResume it does
	 * nothing.
	 */
	protected void tryDeferredNavigateToPath()
	{
		if (readyForNavigateToPath == false)
		{
			return;
		}
		
		if (deferredNavigateToPathPath != null)
		{
			navigateToPath(deferredNavigateToPathPath);
		}
	}
	
	/**
	 * Returns true and stores the path while not ready; once ready it clears the stored path and
	 * returns false so the caller goes ahead. The parameter shadows the field, hence the explicit
	 * this.
	 */
	protected boolean needToWaitNavigateToPath(String deferredNavigateToPathPath)
	{
		if (readyForNavigateToPath==false)
		{
			this.deferredNavigateToPathPath = deferredNavigateToPathPath;
			return true;
		}
		else
		{
			this.deferredNavigateToPathPath = null;
			return false;
		}
	}
	
	/**
	 * In this class the method only performs the deferral check.
	 */
	public void navigateToPath(String path)
	{
		if (needToWaitNavigateToPath(path))
		{
			return;
		}
	}
	
	/**
	 * When set, push, pop and back-button state go through it instead of the fragment manager, and
	 * it is handed on to pushed fragments that accept one.
	 */
	protected IStackHandler stackHandler;
	public void setStackHandler(IStackHandler stackHandler)
	{
		this.stackHandler = stackHandler;
	}

	/**
	 * The getResourceString overloads all forward to StringUtils; the extra arguments are
	 * placeholder names and their replacement values.
	 */
	public String getResourceString(int id, String name)
	{
		return StringUtils.getResourceString(id, name);
	}

	public String getResourceString(int id)
	{
		return StringUtils.getResourceString(id);
	}

	protected String getResourceString(int id, String name, String name2)
	{
		return StringUtils.getResourceString(id,  name,  name2);
	}

	protected String getResourceString(int id, String name, long value)
	{
		return StringUtils.getResourceString(id,  name,  value);
	}

	protected String getResourceString(int id, String[] nameArray, String[] valueArray)
	{
		return StringUtils.getResourceString(id,  nameArray,  valueArray);
	}

	public String getResourceString(String stringName)
	{
		return StringUtils.getResourceString(stringName);
	}

	public String getResourceString(String stringName, String defaultValue)
	{
		return StringUtils.getResourceString(stringName, defaultValue);
	}

	// Title

	protected String _title;

	/**
	 * Ids of zero or below are ignored.
	 */
	public void setDefaultTitle(int resourceId)
	{
		if (resourceId > 0)
		{
			String title = getResourceString(resourceId);
			setDefaultTitle(title);
		}
	}

	/**
	 * Applies only when no title has been set, so a title from setTitle wins whichever of the two
	 * is called first.
	 */
	public void setDefaultTitle(String title)
	{
		if (this._title == null)
		{
			setTitle(title);
		}
	}
	
	public void setTitle(int resourceId)
	{
		String title = getResourceString(resourceId);
		setTitle(title);
	}

	@Override
	public void setTitle(String title)
	{
		// The title is also the page view name unless an override is set.
		this._title = title;
		updateTitle();
	}

	public Object getData()
	{
		return _data;
	}

	@Override
	public void setData(Object data)
	{
		this._data = data;
	}

	/////////////////
	// ITourClient //
	/////////////////

	public void useTour(boolean use)
	{
		// Hands this fragment to ITourClientUtils as a client; onDestroy calls this with false to
		// release it.
		ITourClientUtils.useTour(this, use);
	}

	public void useTodayStage(boolean use)
	{
		IStageClientUtils.useTodaysStage(this, use);
	}

	public void useTodaysStageOrFirst(boolean use)
	{
		IStageClientUtils.useTodaysStageOrFirst(this, use);
	}

	protected Tour tour;

	public Tour getTour()
	{
		return tour;
	}

	@Override
	public void setTour(Tour tour)
	{
		this.tour = tour;
	}

	////////////////
	// IStageClient //
	////////////////

	protected Stage stage;

	public Stage getStage()
	{
		return stage;
	}

	@Override
	public void setStage(Stage stage)
	{
		// Changing stage refreshes the arrows, the stage name and the sponsor banner at once.
		this.stage = stage;
		updateStageNavigationBar();
		updateSponsor();
	}

	// Stage Navigation Bar

	protected boolean stageNavigationBarVisible = false;

	public void showStageNavigationBar(boolean show)
	{
		// The flag is kept so onCreateView can apply it to a bar inflated later; calling this
		// before the view exists is fine.
		stageNavigationBarVisible = show;
		if (stageNavigationBar != null)
		{
			stageNavigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	protected View stageNavigationBar;
	protected TextView stageNameView;
	protected ImageView previousStageButton;
	protected ImageView nextStageButton;

	/**
	 * Stage index is zero-based: previous is enabled for index above 0, next while index is below
	 * numStages - 1. With numStages 21, index 20 disables next and index 0 disables previous. Each
	 * view is null-checked because root_layout need not contain the bar.
	 */
	protected void updateStageNavigationBar()
	{
		if (stageNameView != null)
		{
			stageNameView.setText((stage!=null) ? StringHelper.localizedStageName(stage) : "");
		}

		if (previousStageButton != null)
		{
			setEnabled(previousStageButton, (stage!=null && stage.index > 0));
			// This call comes after setEnabled, so its 0.75 or 0.25 replaces the 1.0 or 0.5 set
			// there.
			previousStageButton.setAlpha(stage!=null && stage.index > 0 ? 0.75f : 0.25f);
		}

		if (nextStageButton != null)
		{
			setEnabled(nextStageButton, (stage!=null && stage.tour!=null && stage.index < (stage.tour.numStages-1)));
			nextStageButton.setAlpha(stage!=null && stage.tour!=null && stage.index < (stage.tour.numStages-1) ? 0.75f : 0.25f);
		}
	}

	// Enables or disables the view and fades it when disabled.
	protected static void setEnabled(View button, Boolean enabled)
	{
		button.setEnabled(enabled);
		button.setAlpha((enabled) ? 1.0f : 0.50f);
	}

	protected void showPreviousStage()
	{
		// Same bounds as the button state, so a click at the first stage does nothing; setStage
		// then refreshes the bar.
		if (stage!=null && stage.tour!=null && stage.index > 0)
		{
			setStage(stage.tour.getStageByIndex(stage.index - 1));
		}
	}

	protected void showNextStage()
	{
		if (stage!=null && stage.tour!=null && stage.index < stage.tour.numStages - 1)
		{
			setStage(stage.tour.getStageByIndex(stage.index+1));
		}
	}

	/////////
	// UI  //
	/////////

	public void onBackStackChanged()
	{
		// With a stack handler its canGoBack decides; otherwise any entry on this fragment
		// manager's back stack enables going back. A detached fragment has no manager, so nothing
		// changes.
		if (stackHandler!=null)
		{
			BaseApplication.getInstance().setGoBackEnabled(stackHandler.canGoBack());
		}
		else
		{
			if (this.getFragmentManager()==null)
			{
				return;
			}
			
			BaseApplication.getInstance().setGoBackEnabled((this.getFragmentManager().getBackStackEntryCount() > 0));
		}
	}

	private IEventListener updateListener;

	/**
	 * Every update event, from the single slot or the lists, reaches update() through this one
	 * listener instance.
	 */
	private class UpdateListener implements IEventListener
	{
		UpdateListener() {}
		public void handleEvent(Event event)
		{
			update();
		}
	}

	protected void update() { }

	protected View contentView;
	protected View hostView;
	/**
	 * Subclasses may replace these two ids before onCreateView; the content id must name a
	 * ViewGroup inside root_layout.
	 */
	protected int root_layout = R.layout.sponsored_fragment_layout;
	protected int root_layout_content_id = R.id.sponsored_fragment_layout_frame;
	/**
	 * Container that pushFragment replaces; copied into pushed BaseFragments so they push into the
	 * same container.
	 */
	public int fragment_container = R.id.fragment_container;

	//////////////
	// Lifecycle //
	//////////////

	protected boolean created = false;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// On the first attach hostView is still null, so updateSponsor returns early; onResume
		// repeats these calls once the view exists.
		updateTitle();
		updateSponsor();
		updateSearchBar();
		update();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onCreate()");
		}
		
		super.onCreate(savedInstanceState);
		
		// The instance is kept across activity re-creation, so fields such as tour, stage, _data
		// and the registered listeners carry over.
		this.setRetainInstance(true);
		
		if (this.metricChangedHandler == null)
		{
			this.metricChangedHandler = new MetricChangedHandler();
			Tracker.getInstance().addEventListener("Tracker_MetricChanged", this.metricChangedHandler);
		}
		
		created = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onCreateView()");
		}

		// Inflated without attaching; the fragment manager adds the returned host view itself.
		hostView = inflater.inflate(root_layout, container, false);
		ViewGroup viewGroup = (ViewGroup) hostView.findViewById(root_layout_content_id);
		contentView = onCreateContentView(inflater, viewGroup, savedInstanceState);
		if (contentView != null)
		{

			// Content without layout params fills the frame; content that carries params keeps
			// them.
			if (contentView.getLayoutParams() == null)
			{
				viewGroup.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			else
			{
				viewGroup.addView(contentView);
			}
		}

		stageNavigationBar = hostView.findViewById(R.id.stage_navigation_bar);

		// Applies a visibility chosen before the view existed.
		showStageNavigationBar(stageNavigationBarVisible);
		previousStageButton = (ImageView)hostView.findViewById(R.id.stage_navigation_bar_left_arrow);
		if (previousStageButton != null)
		{
			previousStageButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View button)
				{
					showPreviousStage();
				}
			});
		}

		nextStageButton = (ImageView)hostView.findViewById(R.id.stage_navigation_bar_right_arrow);
		if (nextStageButton != null)
		{
			nextStageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View button)
				{
					showNextStage();
				}
			});
		}

		stageNameView = (TextView)hostView.findViewById(R.id.stage_navigation_bar_stage_name);

		// Sets arrows and stage name for whatever stage was assigned before the view existed.
		updateStageNavigationBar();

		return hostView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onStart()");
		}
		
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onResume()");
		}
		
		super.onResume();

		// Other fragments write the same application-wide title and search listener, so a resumed
		// fragment reasserts its own.
		updateTitle();
		updateSponsor();
		updateSearchBar();
		this.reportPageView();
		if (getFragmentManager()!=null)
		{
			// Paired with the removal in onPause, so only a resumed fragment reacts to back-stack
			// changes.
			getFragmentManager().addOnBackStackChangedListener(this);
		}
		// The listener fires only on later changes, so the current state is applied here directly.
		this.onBackStackChanged();

		// Last step, so a deferred path runs after title, sponsor and listeners are restored.
		this.reportReadyToNavigateToPath();
	}

	@Override
	public void onPause()
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onPause()");
		}
		
		if (getFragmentManager()!=null)
		{
			getFragmentManager().removeOnBackStackChangedListener(this);
		}

		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Leaving the screen always closes the search bar hook.
		this.hideSearchBar();
		
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onStop()");
		}
		
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onDestroyView()");
		}
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		if (BaseFragment.sDebug)
		{
			LogUtils.log(this.getClass().getName() + ".onDestroy()");
		}
		
		if (this.metricChangedHandler != null)
		{
			Tracker.getInstance().removeEventListener("Tracker_MetricChanged", this.metricChangedHandler);
			this.metricChangedHandler = null;
		}
		
		// Releases the tour and stage client registrations made by useTour and useTodayStage.
		this.useTour(false);
		this.useTodayStage(false);

		this.setData(null);
		// Passing null removes the single-slot listener and empties the slot; the list-based
		// events are removed next.
		this.setUpdateEvent(null, null);

		this.removeUpdateEvents();
		
		super.onDestroy();
	}

	////////////////
	// Search Bar //
	////////////////

	protected boolean mSearchBarEnabled;

	private void updateSearchBar()
	{
		// Re-applies the stored flag so the application's search listener points at this fragment
		// again after another fragment replaced it.
		this.setSearchBarEnabled(mSearchBarEnabled);
	}

	protected void setSearchBarEnabled(boolean enabled)
	{
		mSearchBarEnabled = enabled;

		// Enabled installs a listener that toggles the bar; disabled removes the application
		// listener and hides the bar.
		if (mSearchBarEnabled)
		{
			BaseApplication.getInstance().setSearchEventListener(new IEventListener()
			{
				@Override
				public void handleEvent(Event event)
				{
					if (searchBarVisible())
					{
						hideSearchBar();
					}
					else
					{
						showSearchBar();
					}
				}
			});
		}
		else
		{
			BaseApplication.getInstance().setSearchEventListener(null);
			hideSearchBar();
		}
	}

	/**
	 * Default null leaves the host layout's content frame empty.
	 */
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}

	//////////////////////////////////////
	// Search Bar Methods To Override   //
	//////////////////////////////////////
	
	protected boolean searchBarVisible()
	{
		// These search bar hooks do nothing here; setSearchBarEnabled, onStop and the toggle
		// listener call them, and a subclass supplies the real bar.
		return false;
	}

	protected void showSearchBar()
	{
	}

	protected void hideSearchBar()
	{
	}

	protected String mSearchHintText = "";

	protected void setSearchHintText(String hintText)
	{
		// Stores the hint then calls the hook so a subclass can show it.
		mSearchHintText = hintText;
		updateSearchHintText();
	}

	protected void updateSearchHintText()
	{
	}

	int mSearchMagicImage = 0;
	String mSearchMagicText = "";

	protected void setSearchMagicImageAndText(int image, String text)
	{
		// Values held for updateSearchMagicImageAndText to display.
		mSearchMagicImage = image;
		mSearchMagicText = text;
		updateSearchMagicImageAndText();
	}

	protected void updateSearchMagicImageAndText()
	{
	}

	///////////////
	// Titlebar  //
	///////////////

	protected void updateTitle()
	{
		// A null title leaves the current title untouched; the activity is skipped while detached.
		if (_title!=null)
		{
			BaseApplication.getInstance().setTitle(_title);
			if (getActivity() != null)
			{
				getActivity().setTitle(_title);
			}
		}
	}

	//////////////////////////
	// Metric Changed Event //
	//////////////////////////

	private class MetricChangedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			// Each tracker metric change is forwarded to the metricChanged hook.
			metricChanged();
		}
	}

	protected void metricChanged()
	{
	}

	////////////////
	// Sponsor Image //
	////////////////

	protected Boolean showSponsor = true;

	protected void setShowSponsor(Boolean showSponsor)
	{
		// Redraws the banner immediately with or without the sponsor.
		this.showSponsor = showSponsor;
		updateSponsor();
	}

	protected String presentedByText;
	protected int presentedByTextId;
	protected String pageName;

	protected void setPageName(String pageName)
	{
		// The page name keys the sponsor image, URL and the fallback text resource, so the banner
		// is redrawn at once.
		this.pageName = pageName;
		updateSponsor();
	}

	protected void updateSponsor()
	{
		// Before onCreateView there is no host view; onResume calls this again later.
		if (hostView == null)
		{
			return;
		}
		
		PresentedByView presentedByView = (PresentedByView)hostView.findViewById(R.id.sponsored_fragment_layout_presented_by_view);
		if (presentedByView != null)
		{
			presentedByView.setSponsorImage(getSponsorImage(presentedByView));
			presentedByView.setPresentedByText(getSponsorText());
			presentedByView.setSponsorURL(getSponsorURL());
		}
	}

	protected Drawable getSponsorImage(IDrawableClient drawableClient)
	{
		// Image and URL both need showSponsor and a non-empty page name; otherwise null is passed
		// to the view.
		if (showSponsor && pageName != null && pageName.length() > 0)
		{
			return SponsorHelper.sponsorImageForPage(pageName, drawableClient);
		}

		return null;
	}

	protected String getSponsorURL()
	{
		if (showSponsor && pageName != null && pageName.length() > 0)
		{
			return SponsorHelper.sponsorURLForPage(pageName);
		}

		return null;
	}

	protected String getSponsorText()
	{
		// Precedence: explicit text, then the resource id, then a resource named from the page,
		// e.g. pageName stage looks up stage_presented_by; an empty lookup yields null.
		if (presentedByText != null)
		{
			return presentedByText;
		}
		else if (presentedByTextId > 0)
		{
			return getResourceString(presentedByTextId);
		}
		else if (pageName != null && pageName.length() > 0)
		{
			String text = ResourceUtils.getResourceString(pageName + "_presented_by");
			if (text != null && text.length() > 0)
			{
				return text;
			}
		}

		return null;
	}

	///////////
	// Stack //
	///////////

	public void pushFragment(Fragment fragment)
	{
		if (stackHandler!=null)
		{
			// The pushed fragment joins the same handler so its own push and pop go through it
			// too.
			if (IStackHandlerClient.class.isInstance(fragment))
			{
				((IStackHandlerClient)fragment).setStackHandler(stackHandler);
			}

			stackHandler.pushFragment(fragment);
		}
		else
		{
			if (BaseFragment.class.isInstance(fragment))
			{
				BaseFragment baseFragment = (BaseFragment)fragment;
				baseFragment.fragment_container = this.fragment_container;
			}
			
			// The back-stack entry takes the pushed fragment's page name, which reportPageView
			// later reads to build the analytics path.
			String backStackName = null;
			if (BaseFragment.class.isInstance(fragment))
			{
				BaseFragment baseFragment = (BaseFragment)fragment;
				backStackName = baseFragment.getPageViewName();
			}

			// Needs an attached fragment, since the fragment manager is used without a null check.
			FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
			fragmentTransaction.replace(this.fragment_container, fragment);
			fragmentTransaction.addToBackStack(backStackName);
			fragmentTransaction.commit();
		}
	}

	public void popFragment()
	{
		if (stackHandler!=null)
		{
			stackHandler.popFragment();
		}
		else
		{
			// Tries the activity as a tab activity, then as a fragment activity; any exception,
			// including a failed cast or a null activity, moves to the next attempt, and a second
			// failure is ignored.
			try
			{
				((BaseTabActivity)getActivity()).popFragment();
			}
			catch (Exception e)
			{
				try
				{
					((BaseFragmentActivity)getActivity()).popFragment();
				}
				catch (Exception e2)
				{
					
				}
			}
		}
	}

	/////////////
	// Analytics //
	/////////////

	protected boolean onlyReportPageViewOnce = true;
	protected boolean haveReportedPageView = false;
	/**
	 * When set, replaces the title and baseName as the page view name.
	 */
	protected String pageViewNameOverride = null;

	public String getPageViewName()
	{
		// Precedence: override, then title, then baseName, which may itself be null.
		if (pageViewNameOverride != null)
		{
			return pageViewNameOverride;
		}
		
		if (_title != null)
		{
			return _title;
		}
		
		return baseName;
	}

	protected void reportPageView()
	{
		// Runs 250 ms later on the main thread; by then the fragment may be gone, hence the
		// isAdded check.
		TaskUtils.ITask task = new TaskUtils.ITask()
		{
			@Override
			public void run()
			{
				// a screen left within the delay has no fragment manager any more
				if (!isAdded()) return;
				String name = getPageViewName();
				if (name != null && name.length() > 0)
				{
					if (stackHandler == null)
					{
						// Skips the top entry, which pushFragment named after the fragment it
						// pushed, and prepends older names. With entries Teams, Team X, Rider Y
						// and name Rider Y: idx 1 gives Team X|||Rider Y, idx 0 gives Teams|||Team
						// X|||Rider Y. Unnamed entries are skipped.
						for (int idx = getFragmentManager().getBackStackEntryCount() - 2; idx >= 0; --idx)
						{
							String p = getFragmentManager().getBackStackEntryAt(idx).getName();
							if (p != null && p.length() > 0)
							{
								name = p + "|||" + name;
							}
						}
					}
					
					FragmentActivity activity = getActivity();
					// A fragment activity's main fragment adds its page name as the outermost
					// prefix unless it is this fragment; a live tab activity adds Live instead.
					if (activity != null && BaseFragmentActivity.class.isInstance(activity))
					{
						Fragment fragment = ((BaseFragmentActivity)activity).fragment;
						if (BaseFragment.class.isInstance(fragment) && fragment != BaseFragment.this)
						{
							String activityName = ((BaseFragment)fragment).getPageViewName();
							if (activityName != null && activityName.length() > 0)
							{
								name = activityName + "|||" + name;
							}
						}
					}
					else if (activity != null && LiveTabActivity.class.isInstance(activity))
					{
						name = "Live|||" + name;
					}

					reportPageView(name);
				}
			}
		};

		long delay = 250;
		TaskUtils.runTaskInMainThread(task, delay);
	}

	protected void reportPageView(String pageViewName)
	{
		// Override point for where the finished name goes; here it is passed to Analytics.
		Analytics.reportPageView(pageViewName);
	}

	///////////////
	// Rider links //
	///////////////
	protected CharSequence addRiderLinksToText(String text)
	{
		// Uses this fragment as owner, so clicks push onto this fragment's stack.
		return addRiderLinksToText(text, this);
	}

	/**
	 * Span for a rider name: a click pushes a RiderFragment carrying the rider through its owner.
	 * All three span kinds take colour and underline from the same rider link resources.
	 */
	static class RiderClickableSpan extends ClickableSpan
	{
		Rider rider;
		BaseFragment owner;

		RiderClickableSpan(Rider rider, BaseFragment owner)
		{
			this.rider = rider;
			this.owner = owner;
		}

		@Override
		public void onClick(View textView)
		{
			textView.playSoundEffect(SoundEffectConstants.CLICK);
			RiderFragment riderFragment = new RiderFragment();
			riderFragment.setData(this.rider);
			owner.pushFragment(riderFragment);
		}

		@Override
		public void updateDrawState(TextPaint drawState)
		{
			super.updateDrawState(drawState);
			drawState.setColor(owner.getResources().getColor(R.color.rider_link_color));
			drawState.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
		}
	}

	/**
	 * Span for a team name or code: a click pushes a TeamFragment carrying the team.
	 */
	static class TeamClickableSpan extends ClickableSpan
	{
		Team team;
		BaseFragment owner;

		TeamClickableSpan(Team team, BaseFragment owner)
		{
			this.team = team;
			this.owner = owner;
		}

		@Override
		public void onClick(View textView)
		{
			textView.playSoundEffect(SoundEffectConstants.CLICK);
			TeamFragment teamFragment = new TeamFragment();
			teamFragment.setData(this.team);
			owner.pushFragment(teamFragment);
		}

		@Override
		public void updateDrawState(TextPaint drawState)
		{
			super.updateDrawState(drawState);
			drawState.setColor(owner.getResources().getColor(R.color.rider_link_color));
			drawState.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
		}
	}

	/**
	 * Span for a tour name: a click asks for confirmation before the tracker loads that tour.
	 */
	static class TourClickableSpan extends ClickableSpan
	{
		Tour tour;
		BaseFragment owner;

		TourClickableSpan(Tour tour, BaseFragment owner)
		{
			this.tour = tour;
			this.owner = owner;
		}

		@Override
		public void onClick(View textView)
		{
			textView.playSoundEffect(SoundEffectConstants.CLICK);

			// The $TOUR$ placeholder in the confirmation text is replaced with the tour's name.
			String alertMessage = StringUtils.getResourceString(R.string.load_tour_confirmation, "$TOUR$", this.tour.name);

			Alert.showYesNoAlert(owner.getActivity(), alertMessage, new IEventListener()
			{
				@Override
				public void handleEvent(Event event)
				{
					// Only a yes answer requests the load, by tour id; any other answer does
					// nothing.
					if (event.type.equals(Alert.YesClicked))
					{
						Tracker.getInstance().requestTourLoad(tour.tour_id);
					}
				}
			});
		}

		@Override
		public void updateDrawState(TextPaint drawState)
		{
			super.updateDrawState(drawState);
			drawState.setColor(owner.getResources().getColor(R.color.rider_link_color));
			drawState.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
		}
	}

	/**
	 * Returns null when the tracker has no current tour or the text names no rider or team, so
	 * callers can keep plain text. Otherwise every occurrence of each rider full name, team name
	 * and team code gets its own span.
	 */
	public static CharSequence addRiderLinksToText(String text, BaseFragment fragment)
	{
		if (Tracker.getInstance().tour == null)
		{
			return null;
		}

		boolean riderFound = false;
		boolean teamFound = false;

		// Copies of the tour lists are iterated, so both passes see the same riders and teams.
		ArrayList<Rider> riders = new ArrayList<Rider>();
		riders.addAll(Tracker.getInstance().tour.riders);
		for (Rider r : riders)
		{
			// First pass only detects a match so the builder is made only when needed.
			int idx = text.indexOf(r.fullName);
			if (idx >= 0)
			{
				riderFound = true;
				break;
			}
		}

		ArrayList<Team> teams = new ArrayList<Team>();
		teams.addAll(Tracker.getInstance().tour.teams);
		for (Team t : teams)
		{
			int idx = text.indexOf(t.name);
			if (idx >= 0)
			{
				teamFound = true;
				break;
			}

			idx = text.indexOf(t.code);
			if (idx >= 0)
			{
				teamFound = true;
				break;
			}
		}

		if (!riderFound && !teamFound)
		{
			return null;
		}

		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(text);

		if (riderFound)
		{
			for (Rider r : riders)
			{
				// Each search resumes after the previous match, so repeats are linked separately:
				// rider A B in A B and A B gets spans at 0 to 3 and 8 to 11.
				int idx = text.indexOf(r.fullName, 0);
				while (idx >= 0)
				{
					RiderClickableSpan clickableSpan = new RiderClickableSpan(r, fragment);
					result.setSpan(clickableSpan, idx, idx + r.fullName.length(), 0);
					idx = text.indexOf(r.fullName, idx + r.fullName.length());
				}
			}
		}

		if (teamFound)
		{
			for (Team t : teams)
			{
				int idx = text.indexOf(t.name, 0);
				while (idx >= 0)
				{
					TeamClickableSpan clickableSpan = new TeamClickableSpan(t, fragment);
					result.setSpan(clickableSpan, idx, idx + t.name.length(), 0);
					idx = text.indexOf(t.name, idx + t.name.length());
				}

				// Team codes are matched the same way as names, so a team can be linked both by
				// name and by code.
				idx = text.indexOf(t.code, 0);
				while (idx >= 0)
				{
					TeamClickableSpan clickableSpan = new TeamClickableSpan(t, fragment);
					result.setSpan(clickableSpan, idx, idx + t.code.length(), 0);
					idx = text.indexOf(t.code, idx + t.code.length());
				}
			}
		}

		return result;
	}

	///////////////////////////
	// Tour Links Injection  //
	///////////////////////////

	public static CharSequence addTourLinksToText(String text, BaseFragment fragment)
	{
		// Built only on the first match; null means no other tour was named.
		SpannableStringBuilder result = null;

		ArrayList<Tour> tours = new ArrayList<Tour>();
		tours.addAll(Tracker.getInstance().toursOldToNew);
		for (Tour t : tours)
		{
			// Needs a current tour on the tracker; the current tour is never linked to itself.
			if (t.tour_id == Tracker.getInstance().tour.tour_id)
			{
				continue;
			}

			// Only the first occurrence of each tour name gets a span.
			int idx = text.indexOf(t.name);
			if (idx >= 0)
			{
				if (result == null)
				{
					result = new SpannableStringBuilder();
					result.append(text);
				}

				TourClickableSpan clickableSpan = new TourClickableSpan(t, fragment);
				result.setSpan(clickableSpan, idx, idx + t.name.length(), 0);
			}
		}

		return result;
	}

	public static CharSequence addNextTourLinkToText(String text, BaseFragment fragment)
	{
		// The ¶ marker is removed and the next tour's name is searched from its position. See
		// ¶Tour B soon becomes See Tour B soon with a span over 4 to 10. No marker, no next tour
		// or no name after the marker returns null.
		int index = text.indexOf("¶");
		if (index >= 0)
		{
			text = text.substring(0, index) + text.substring(index+1);

			Tour tour = Tracker.getInstance().getNextTour();
			if (tour != null)
			{
				int startIndex = index;
				index = text.indexOf(tour.name, startIndex);
				if (index >= 0)
				{
					SpannableStringBuilder result = new SpannableStringBuilder();
					result.append(text);

					TourClickableSpan clickableSpan = new TourClickableSpan(tour, fragment);
					result.setSpan(clickableSpan, index, index+tour.name.length(), 0);
					return result;
				}
			}
		}

		return null;
	}

	///////////////////
	// Toast methods //
	///////////////////

	protected void showToast(int resID)
	{
		showToast(getResourceString(resID));
	}

	protected void showToast(int resID, boolean longDuration)
	{
		showToast(getResourceString(resID), longDuration);
	}

	protected void showToast(String message)
	{
		// A message without a duration flag defaults to long.
		showToast(message, true);
	}

	protected void showToast(String message, boolean longDuration)
	{
		if (getActivity() != null)
		{
			showToast(getActivity(), message, longDuration);
		}
	}

	public static void showToast(Context context, int resID, boolean longDuration)
	{
		String message = context.getResources().getString(resID);
		showToast(context, message, longDuration);
	}

	public static void showToast(Context context, String message, boolean longDuration)
	{
		// Toasts are shown by the application object.
		BaseApplication.getInstance().showToast(message);
	}

	///////////////////
	// Alert methods //
	///////////////////

	protected void showAlert(int resID)
	{
		showAlert(getResourceString(resID));
	}

	protected void showAlert(String message)
	{
		// Skipped when no activity is attached.
		if (getActivity() != null)
		{
			Alert.showAlert(getActivity(), message);
		}
	}

	//////////////////
	// Update Event //
	//////////////////

	protected EventDispatcher updateObject;
	/**
	 * Single update slot: at most one dispatcher and event type, replaced by each setUpdateEvent.
	 */
	protected String updateEvent;

	/**
	 * Parallel lists: index i of each holds one registered dispatcher and its event type, so both
	 * must change together.
	 */
	protected ArrayList<EventDispatcher> updateObjects = new ArrayList<EventDispatcher>();
	protected ArrayList<String> updateEvents = new ArrayList<String>();

	public BaseFragment()
	{
		// Created here so the add and set methods always have a listener to register.
		updateListener = new UpdateListener();
	}

	//////////////////
	// Update Event //
	//////////////////
	
	public void addUpdateEvent(EventDispatcher object, String type)
	{
		// Adding the same pair twice records it twice; each record needs its own removal.
		object.addEventListener(type, this.updateListener);

		updateObjects.add(object);
		updateEvents.add(type);
	}

	public void removeUpdateEvent(EventDispatcher object, String type)
	{
		// Removes only the first matching record; type is compared null-safely.
		object.removeEventListener(type, this.updateListener);

		for (int idx=0; idx<updateObjects.size(); ++idx)
		{
			String event = updateEvents.get(idx);
			if (object.equals(updateObjects.get(idx)) && (type == null ? event == null : type.equals(event)))
			{
				updateObjects.remove(idx);
				updateEvents.remove(idx);
				break;
			}
		}
	}

	public void removeUpdateEvents()
	{
		// Unregisters every recorded pair, then clears both lists together.
		for (int idx=0; idx<updateObjects.size(); ++idx)
		{
			EventDispatcher object = updateObjects.get(idx);
			String event = updateEvents.get(idx);
			object.removeEventListener(event, this.updateListener);
		}

		updateObjects.clear();
		updateEvents.clear();
	}

	public void setUpdateEvent(EventDispatcher object, String type)
	{
		// The previous pair is unregistered before replacement, so only one single-slot listener
		// exists; null object clears it.
		if (updateObject != null)
		{
			updateObject.removeEventListener(updateEvent, this.updateListener);
		}

		updateObject = object;
		updateEvent = type;

		if (updateObject != null)
		{
			updateObject.addEventListener(updateEvent, this.updateListener);
		}
	}
	
	protected float scale(float value)
	{
		try
		{
			// Converts dp to pixels by screen density; if the density lookup throws, the unscaled
			// value is returned.
			return value * ResourceUtils.getDensity();
		}
		catch (Exception e)
		{
			
		}
		
		return value;
	}
	
	protected int scaleInt(float value)
	{
		try
		{
			// Truncates toward zero: 3 at density 1.5 gives 4.5, returned as 4.
			float result = value * ResourceUtils.getDensity();
			return (int)result;
		}
		catch (Exception e)
		{
			
		}
		
		return (int)value;
	}
	
	/**
	 * Image cache callback that redraws via update() when an image arrives; it offers no backup
	 * URL and ignores failures.
	 */
	protected ImageCache.ImageCacheDelegate callUpdateImageCacheDelegate = new ImageCache.ImageCacheDelegate()
	{
		@Override
		public boolean useBackupUrlOnly()
		{
			return false;
		}

		@Override
		public String backupUrlForName(String name, String type, boolean tablet)
		{
			return null;
		}

		@Override
		public void imageCacheUpdated(Drawable drawable)
		{
			update();
		}

		@Override
		public void imageCacheUpdateFailed()
		{
		}
	};
}
