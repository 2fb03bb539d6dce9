/*
 * Hosts one fragment, built from the class given to the constructor, inside a fixed container, and
 * forwards navigation paths, stage changes and key presses to that fragment or to the application.
 * onCreate creates the fragment on a fresh start, or takes back the one the fragment manager
 * restored after recreation. A path that arrives before the first onResume is held in
 * deferredNavigateToPathPath and replayed once onResume marks the activity ready. The title comes
 * from a constructor string, pendingTitleString or a resource id, and is published to the
 * application on every resume.
 */
package com.welnetra.mobile.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;

import java.util.Locale;

public class BaseFragmentActivity extends AppCompatActivity
		implements IStageClient, IStackHandler, INavigateToPathHandler {

	public static boolean sDebug;

	private int pendingTitle;
	private String title;
	
	protected String pendingTitleString;

	public Fragment fragment;

	protected Stage stage;
	
	private Class<?> fragmentClass;
	private boolean useTodaysStage;
	
	protected String baseName;

	/**
	 * Title ids of 0 or below are ignored, and the resource is only resolved later in onCreate.
	 */
	public BaseFragmentActivity(int title, Class<?> fragmentClass) {
		if (title > 0) {
			pendingTitle = title;
		}
		this.fragmentClass = fragmentClass;
	}

	/**
	 * Unlike the other constructor, this one resolves the title string at once. A null
	 * useTodaysStage throws on unboxing.
	 */
	public BaseFragmentActivity(int title, Class<?> fragmentClass, Boolean useTodaysStage) {
		if (title > 0) {
			this.title = getResourceString(title);
		}
		
		this.fragmentClass = fragmentClass;
		this.useTodaysStage = useTodaysStage;
	}
	
	protected boolean readyForNavigateToPath = false;
	protected String deferredNavigateToPathPath = null;
	
	/**
	 * Runs from onResume, and nothing in this class resets the flag to false. Replaying goes
	 * through navigateToPath, which now clears the stored path, so each stored path is replayed
	 * once.
	 */
	private void reportReadyToNavigateToPath(){
		
		readyForNavigateToPath = true;
		
		if (this.deferredNavigateToPathPath != null){
			navigateToPath(this.deferredNavigateToPathPath);
		}
		
	}
	
	/**
	 * Lets subclasses replay a stored path, but only after the first onResume.
	 */
	protected void tryDeferredNavigateToPath(){
		
		if (!this.readyForNavigateToPath){ 
		    return;
		}

		if (this.deferredNavigateToPathPath != null){
			navigateToPath(this.deferredNavigateToPathPath);
		}
		
	}

	// Remembers the path until the activity is ready to navigate
	protected boolean needToWaitNavigateToPath(String path){
	    
		// Before readiness a newer path overwrites an older one, so only the last path survives.
		// Once ready, the stored path is cleared so a replay cannot repeat.
		if (!readyForNavigateToPath){
			this.deferredNavigateToPathPath = path;
			return true;
		}
		this.deferredNavigateToPathPath = null;
		return false;
	}
	
	@Override
	public void navigateToPath(String path) {
		
		// For example, a path from the launching intent in onCreate is only stored here, then sent
		// on by reportReadyToNavigateToPath.
		if (needToWaitNavigateToPath(path) == true) return;
		
		// A fragment that does not implement the handler interface drops the path silently.
		if (fragment != null && fragment instanceof INavigateToPathHandler){
			INavigateToPathHandler client = (INavigateToPathHandler) fragment;
			client.navigateToPath(path);
		}
		
	}

	public String getResourceString(int id){
		return StringUtils.getResourceString(id);
	}
	
	protected void setTitleFromConstructor(String title){
		pendingTitleString = title;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key goes to the root activity when one exists; super.onKeyDown is never called, so
		// without a root the key is left unconsumed.
		if (BaseApplication.getInstance().getRootActivity() != null){
			return BaseApplication.getInstance().getRootActivity().onKeyDown(keyCode, event);
		}
		
		return false;
	}
	
	public static boolean updateResourcesForForcedLanguage(Resources resources) {
		
		// Only exact two-character codes such as "de" apply. An empty or longer value like "pt-BR"
		// leaves resources untouched and returns false. A match also changes the JVM default
		// locale.
		if (Tracker.getInstance().getForcedLanguage().length() == 2) {

			Locale locale = new Locale(Tracker.getInstance().getForcedLanguage());
			Locale.setDefault(locale);
			Configuration config = new Configuration(resources.getConfiguration());
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
			return true;
		}
		
		return false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		
		// The activity is not ready yet, so this only stores the path for replay after onResume.
		final String path = getIntent().getStringExtra("path");
		
		if (path != null){
			navigateToPath(path);
		}
		
		// This runs before super.onCreate and setContentView so that inflated layouts pick up the
		// forced locale.
		updateResourcesForForcedLanguage(getResources());

	    if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onCreate()");
        super.onCreate(savedInstanceState);
        
        try {
			// Order of precedence: a title set by the three-argument constructor, then
			// pendingTitleString, then the pendingTitle resource id.
			if (this.title == null && this.pendingTitleString != null) {
				this.title = pendingTitleString;
			}
			else if (this.title == null && this.pendingTitle > 0) {
				this.title = getResourceString(this.pendingTitle);
			}

			setContentView(R.layout.main_tab_layout);

			// After recreation the fragment manager has already put the old fragment back in the
			// container, so adding a new instance would show two.
			if (savedInstanceState == null) {
                this.fragment = (Fragment) fragmentClass.newInstance();
                getSupportFragmentManager().beginTransaction().add( R.id.fragment_container, this.fragment ).commit();
            } else {

                this.fragment = (Fragment) getSupportFragmentManager().findFragmentById( R.id.fragment_container );
            }
			
            IStageClientUtils.useTodaysStageOrFirst(this, useTodaysStage);
        }
        catch (Exception e) {
            LogUtils.log("BaseFragmentActivity failed to create fragment: " + Log.getStackTraceString(e));
        }
    }
	
	protected void onResume()
    {
		if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onResume()");
		super.onResume();
		
		BaseApplication.getInstance().setCurrentActivity(this);
		
		if (this.title != null){
			BaseApplication.getInstance().setTitle(this.title);
		}
		
		reportPageView();
		
		// This is the last step, so the fragment and title are in place before a stored path is
		// delivered.
		reportReadyToNavigateToPath();
    }
	
	protected void onPause() {
		
	    if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onPause()");
	    
		super.onPause();
		
		BaseApplication.getInstance().clearCurrentActivity(this);
		
	}
	
	protected void onDestroy()
    {		
    	if (sDebug) LogUtils.log(getClass().getSimpleName() + ".onDestroy()");
    	
    	BaseApplication.getInstance().clearCurrentActivity(this);
    	IStageClientUtils.useTodaysStageOrFirst(this, false);
    	
        super.onDestroy();
    }
	
	@Override
    public void onBackPressed() {
        
		if (sDebug) LogUtils.log("BaseFragmentActivity.onBackPressed()");
		
    	// The application gets the first chance to consume Back.
    	if (BaseApplication.getInstance().onBackPressed()) return;

    	super.onBackPressed();
    }

	// Stack Handler
	
    @Override
    public void pushFragment(Fragment fragment) {

        // Adding the transaction to the back stack lets popFragment and system Back restore the
        // replaced fragment, and it makes canGoBack count the push.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment );
        transaction.addToBackStack( null );
        transaction.commit();
    }
    
    @Override
    public void popFragment() {
        // Runs synchronously, and does nothing when the back stack is empty.
        getSupportFragmentManager().popBackStackImmediate();
    }
    
    @Override
    public boolean canGoBack(){
    	
    	return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }
	
	// Stage Client

    @Override
	public Stage getStage() {

        return this.stage;
    }
	
	@Override
    public void setStage(Stage stage) {

        this.stage = stage;

        update();
    }
	
	protected void update(){

        // The stage is forwarded only when this activity was built with useTodaysStage and the
        // fragment is itself a stage client.
        if (this.useTodaysStage && this.fragment != null && IStageClient.class.isInstance(this.fragment)) {
            ((IStageClient) this.fragment).setStage(this.stage);
        }
	}
	
	protected void reportPageView(){
		
		// No page view is reported while baseName is null.
		if (baseName != null){
			reportPageView(baseName);
		}
	}
	
	protected void reportPageView(String baseName){
		Analytics.reportPageView(baseName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		// The tracker may claim the result first; only unclaimed results reach the superclass.
		if(Tracker.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
