/*
 * Keeps one controller per id and returns that child's window. A later intent for an id already
 * started is ignored and the child is only resumed, where LocalActivityManager can hand it over as
 * a new intent or relaunch the activity.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host-side stand-in (test class path, registered in robolectric.properties): Robolectric cannot
 * start an ActivityGroup's children through LocalActivityManager at SDK 35, so this shadow does
 * the host's part. Each id's activity is built and brought to resumed once; starting it again
 * brings it back with the same window, and the one left is paused, as on a device.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (currentId != null && !currentId.equals(id)) {
			children.get(currentId).pause();
		}
		if (child == null) {
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				child = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("No activity for " + intent, e);
			}
			children.put(id, child);
		} else if (!id.equals(currentId)) {
			child.resume();
		}
		currentId = id;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return (child == null) ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return (currentId == null) ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}
}
