/*
 * Stands in for LocalActivityManager under Robolectric. Each tab id gets one ActivityController,
 * built on its first startActivity and kept until it is destroyed. The shadow tracks which child
 * is current and which children are resumed. Switching ids pauses the outgoing child if it was
 * resumed, and a child is resumed only while the group itself is resumed, a state set by
 * dispatchResume and dispatchPause. The two maps share their ids and are kept in step by each
 * method that adds or removes a controller.
 */
package com.welnetra.mobile.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test support: runs the child activities of an ActivityGroup (the main tabs) through Robolectric's
 * ActivityController, since ActivityThread.startActivityNow does not run under Robolectric (sdk 35).
 */
@Implements(LocalActivityManager.class)
public class ChildActivitiesShadow {
	/**
	 * Insertion-ordered, so dispatchStop and removeAllActivities walk the children in the order
	 * they were first started.
	 */
	private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
	/**
	 * Whether each child is resumed and not yet paused; read with Boolean.TRUE.equals where the id
	 * may already be gone.
	 */
	private final Map<String, Boolean> resumed = new LinkedHashMap<>();
	private String currentId;
	/**
	 * Set by dispatchResume and cleared by dispatchPause; a newly started or switched-to child is
	 * resumed only while this is true.
	 */
	private boolean groupResumed;

	/**
	 * Empty, so the real constructor does not run; parent and singleMode are not kept.
	 */
	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// An existing controller for the id is reused and the new intent is ignored, so starting a
		// tab again keeps its first activity.
		ActivityController<? extends Activity> c = controllers.get(id);
		if (c == null) {
			try {
				// The class comes from the intent's component, so the intent must name an explicit
				// component; the child is created, started and post-created here but not resumed.
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			} catch (ClassNotFoundException e) {
				// Wrapped unchecked, so a bad class name fails the test at this call.
				throw new RuntimeException(e);
			}
			controllers.put(id, c);
			resumed.put(id, false);
		}
		// Only the outgoing child is paused, and only if still resumed; starting the current id
		// again pauses nothing.
		if (currentId != null && !currentId.equals(id) && Boolean.TRUE.equals(resumed.get(currentId))) {
			controllers.get(currentId).pause();
			resumed.put(currentId, false);
		}
		currentId = id;
		// While the group is paused, a newly chosen tab stays created but unresumed, and the next
		// dispatchResume resumes it.
		if (groupResumed && !resumed.get(id)) {
			c.resume();
			resumed.put(id, true);
		}
		return c.get().getWindow();
	}

	@Implementation protected Activity getCurrentActivity() { return currentId != null ? controllers.get(currentId).get() : null; }
	@Implementation protected String getCurrentId() { return currentId; }
	@Implementation protected Activity getActivity(String id) { ActivityController<? extends Activity> c = controllers.get(id); return c != null ? c.get() : null; }
	/**
	 * State is neither restored nor saved; saveInstanceState always gives null.
	 */
	@Implementation protected void dispatchCreate(Bundle state) { }
	@Implementation protected Bundle saveInstanceState() { return null; }

	@Implementation protected void dispatchResume() {
		groupResumed = true;
		if (currentId != null && !resumed.get(currentId)) { controllers.get(currentId).resume(); resumed.put(currentId, true); }
	}
	@Implementation protected void dispatchPause(boolean finishing) {
		groupResumed = false;
		if (currentId != null && resumed.get(currentId)) { controllers.get(currentId).pause(); resumed.put(currentId, false); }
	}
	/**
	 * Stops every child without pausing it; the current child is paused only by dispatchPause,
	 * which the activity lifecycle calls first.
	 */
	@Implementation protected void dispatchStop() {
		for (ActivityController<? extends Activity> c : controllers.values()) c.stop();
	}
	@Implementation protected void dispatchDestroy(boolean finishing) { removeAllActivities(); }
	/**
	 * Iterates over a copy of the keys because controllers shrinks inside the loop; a resumed
	 * child is paused before it is stopped and destroyed.
	 */
	@Implementation protected void removeAllActivities() {
		for (String id : new ArrayList<>(controllers.keySet())) {
			ActivityController<? extends Activity> c = controllers.remove(id);
			if (Boolean.TRUE.equals(resumed.remove(id))) c.pause();
			c.stop().destroy();
		}
		currentId = null;
	}
	/**
	 * Gives null for an unknown id; destroying the current child leaves none current, so
	 * getCurrentActivity returns null until the next start.
	 */
	@Implementation protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> c = controllers.remove(id);
		if (c == null) return null;
		if (Boolean.TRUE.equals(resumed.remove(id))) c.pause();
		Window w = c.get().getWindow();
		c.stop().destroy();
		if (id.equals(currentId)) currentId = null;
		return w;
	}
}
