/*
 * Robolectric tests start the app the way a launcher would and follow the guide to the login
 * screen. launch() asks the package manager for the ACTION_MAIN, CATEGORY_LAUNCHER activity of
 * this package and builds it with that intent, so the tests follow whatever the manifest declares.
 * next() pops the last intent an activity started and builds the class that intent names. print()
 * dumps the reached screen's view tree to standard output.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixmera.czbs.config.FileConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: boots the app from the manifest's launcher activity, walks
 * the guide and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** Starts the launcher activity the manifest names, as the phone's home screen would. */
	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// get(0) throws when the manifest declares no launcher activity and takes the first match
		// when it declares several.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		// Setting the component makes the intent the activity reads match an explicit start.
		main.setComponent(new ComponentName(context, info.activityInfo.name));
		return Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), main).setup().get();
	}

	/** Builds the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Throws a NullPointerException when nothing was started since the last pop.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	@Test
	public void guideLeadsToLogin() throws Exception {
		Activity splash = launch();
		assertTrue(splash.getApplication() instanceof CZBSApplication);
		ViewPager guide = (ViewPager) splash.findViewById(R.id.guide);
		assertEquals(3, guide.getAdapter().getCount());
		splash.findViewById(R.id.next_btn).performClick();
		// Each next click moves one page, so two clicks go from page 0 to the last page, 2, where
		// guide_btn becomes visible.
		splash.findViewById(R.id.next_btn).performClick();
		assertEquals(2, guide.getCurrentItem());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.guide_btn).getVisibility());
		splash.findViewById(R.id.guide_btn).performClick();

		Activity login = next(splash);
		assertTrue(login instanceof LoginActivity);
		assertNotNull(login.findViewById(R.id.login_editText_personName));
		assertNotNull(login.findViewById(R.id.login_btn));
		System.out.println("Screen reached: " + login.getClass().getSimpleName());
		print(login.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	@Test
	public void lastPageTwiceOpensTheNextScreenOnce() throws Exception {
		Activity splash = launch();
		ViewPager guide = (ViewPager) splash.findViewById(R.id.guide);
		guide.setCurrentItem(2);
		guide.setCurrentItem(1);
		guide.setCurrentItem(2);
		// Advances the main looper's clock by three seconds so that delayed posts run; reaching
		// page 2 twice must still give one start, hence the null on the second pop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void autoLoginWithoutUserStillGoesToLogin() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(FileConfig.SHAREDPREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LoginActivity.IS_AUTOMATIC_LOGIN, true).commit();
		Activity splash = launch();
		// performClick calls the listener whatever the button's visibility, so the guide need not
		// be paged through first.
		splash.findViewById(R.id.guide_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static void print(View view, String indent) {
		// An id without a resource entry, such as one set in code, would make getResourceEntryName
		// throw.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		// EditText and Button extend TextView, so inputs and buttons also print their text and
		// hint.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
