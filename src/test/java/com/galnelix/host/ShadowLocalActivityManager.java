/*
 * A Robolectric shadow that runs embedded activities through ActivityControllers. Each id keeps
 * one controller, in the order they were created. resumed holds the current one, groupResumed
 * follows the group's own resume and pause, and stopped holds those stopped since they were last
 * resumed. Only the current activity is resumed or paused, stop reaches every activity once, and
 * destroy ends them all and forgets them.
 */
package com.galnelix.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side: LocalActivityManager.startActivity stops inside ActivityThread under Robolectric on
 * SDK 35, so embedded activities are run with Robolectric's ActivityController instead (created,
 * started and resumed, never made visible, so their decor view can go into the group's container).
 * One activity is kept per id; the group's lifecycle calls reach them.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
	private ActivityController<? extends Activity> resumed;
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
	private boolean groupResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = controllers.get(id);
		if (controller == null) {
			// A new activity is only created and started here; it is resumed further down, and
			// only while the group is resumed.
			controller = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null);
			controllers.put(id, controller);
		}
		// Starting the current id again changes nothing and just returns its window.
		if (resumed != controller) {
			// The old activity is paused only if it was actually resumed.
			if (resumed != null && groupResumed) {
				resumed.pause();
			}
			resumed = controller;
			if (groupResumed) {
				resume(controller);
			}
		}
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = controllers.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return resumed == null ? null : resumed.get();
	}

	@Implementation
	protected void dispatchResume() {
		// The check keeps a repeated dispatchResume from resuming the current activity twice.
		if (!groupResumed && resumed != null) {
			resume(resumed);
		}
		groupResumed = true;
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (groupResumed && resumed != null) {
			resumed.pause();
		}
		groupResumed = false;
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> controller : controllers.values()) {
			// add is false for an activity already stopped, so each one is stopped once until
			// resume removes it from the set.
			if (stopped.add(controller)) {
				controller.stop();
			}
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : controllers.values()) {
			// Every activity is destroyed, not only the current one; clearing the map afterwards
			// makes the next startActivity build anew.
			controller.destroy();
		}
		controllers.clear();
		stopped.clear();
		resumed = null;
	}

	private void resume(ActivityController<? extends Activity> controller) {
		// A stopped activity goes through restart before resume, as Android runs onRestart and
		// onStart before onResume.
		if (stopped.remove(controller)) {
			controller.restart();
		}
		controller.resume();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
