/*
 * Replaces Robolectric's tab shadows with empty ones so the framework's own tab code runs. Only
 * LocalActivityManager is given behavior: it keeps one activity per tab id, creates and resumes it
 * the first time that tab starts, and reuses it after that. The manager also remembers the last
 * started activity as the current one.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep the tabs in lists
 * and never start a tab's activity. These empty shadows take their place (@Config(shadows = ...)) so
 * that the framework's classes run, as on a phone; only LocalActivityManager, whose launch goes through
 * parts of ActivityThread that Robolectric lacks, builds a tab's activity with Robolectric instead.
 */
public class RealTabs {

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * Keyed by tab id, so switching back to a tab returns the same instance with its state.
		 */
		private final Map<String, Activity> activities = new HashMap<String, Activity>();
		private Activity current;

		/** Creates the tab's activity the first time, resumed, its window to be shown in the tab. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The class is loaded by the name in the intent's component, so the intent must name
			// an explicit component; postCreate runs between start and resume so the activity is
			// fully set up before its window goes to the tab.
			if (!activities.containsKey(id))
				activities.put(id, Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume().get());
			current = activities.get(id);
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until the first startActivity call.
			return current;
		}
	}
}
