/*
 * Tests GrowthHelperActivity, whose WebView shows the logged-in user's extend page. It calls the
 * activity's WebViewClient and WebChromeClient directly, as a browser engine would, and reads the
 * results from ShadowWebView. It covers link loading and the loading bar, the top bar's home and
 * refresh buttons, the URLs that open identity choice or log out, and full-screen video in a
 * native container. It also covers the back-key sequence: close the video, go back in history,
 * toast, and then System.exit, which NoExit turns into an exception.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;

/** The growth helper page, driven through its WebViewClient and WebChromeClient as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class GrowthHelperTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Context app = RuntimeEnvironment.getApplication();
	private UserInfo user;
	private GrowthHelperActivity growth;
	private WebView web;
	private ShadowWebView engine;
	/**
	 * The activity's own client, taken from the shadow so the test can call its callbacks.
	 */
	private WebViewClient client;

	@Before
	public void open() throws Exception {
		// The user object is kept to compare its extend page URL with what the page loads.
		user = serverRule.login("13800000001", "123456", 0);
		growth = Robolectric.buildActivity(GrowthHelperActivity.class).setup().get();
		web = (WebView) growth.findViewById(R.id.parentsclass_web);
		engine = shadowOf(web);
		client = engine.getWebViewClient();
	}

	/**
	 * Sends a full down/up pair of the back key, so the activity sees a whole key press whichever
	 * event it handles.
	 */
	private void back() {
		growth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		growth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageHomeRefreshAndLinksInside() {
		assertEquals(user.getExtendPageURL(), engine.getLastLoadedUrl());
		String link = "http://czapp.example/growth/news?id=7";
		// Returning true means the activity handles the link itself, and it does so by loading it
		// into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, engine.getLastLoadedUrl());
		View loading = growth.findViewById(R.id.parentsclass_loading_bar);
		// onPageStarted shows the loading bar and onPageFinished hides it.
		client.onPageStarted(web, link, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		client.onPageFinished(web, link);
		assertEquals(View.GONE, loading.getVisibility());

		// the top bar: home, title, refresh
		ViewGroup bar = (ViewGroup) ((ViewGroup) growth.findViewById(android.R.id.content)).getChildAt(0);
		bar = (ViewGroup) bar.getChildAt(0);
		bar.getChildAt(0).performClick();
		assertEquals(user.getExtendPageURL(), engine.getLastLoadedUrl());
		bar.getChildAt(2).performClick();
		// The shadow counts reloads; one reload proves that refresh reloads the page and doesn't
		// load a URL.
		assertEquals(1, engine.getReloadInvocations());
	}

	@Test
	public void chooseIdentityKeepsTheLoginAndLogoutLeavesIt() throws Exception {
		// A page starting with the chooseInit action opens IdentityActivity; leaving it with back
		// must start nothing and keep user 1001 and the user list cached.
		client.onPageStarted(web, "http://czapp.example/growth/user.do?action=chooseInit", null);
		IdentityActivity identity = StartTest.next(growth);
		identity.findViewById(R.id.identity_btn_back).performClick();
		assertTrue(identity.isFinishing());
		assertNull(shadowOf(identity).getNextStartedActivity());
		assertEquals(1001, ApplicationCache.getLoginUser(app).getUserId());
		assertNotNull(ApplicationCache.getUserListCache(app));

		// The logout URL clears the login user, stops NewMessageUpdaterService, finishes the
		// activity and opens login with automatic login turned off.
		client.onPageStarted(web, "http://czapp.example/login.do?action=logout", null);
		assertNull(ApplicationCache.getLoginUser(app));
		assertEquals(NewMessageUpdaterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(growth.isFinishing());
		Intent intent = shadowOf(growth).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra(LoginActivity.NEED_AUTO_LOGIN, true));
	}

	/** Turns the app's System.exit into an exception, so that the test JVM keeps running. */
	private static class NoExit extends SecurityManager {
		/**
		 * Granting every other permission lets the rest of the test run normally while this
		 * manager is installed.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// The status goes into the message so the test can check the exit code.
			throw new SecurityException("exit " + status);
		}
	}

	/** Shows a page video in the native container, as the engine does on full screen. */
	private VideoView showVideo(boolean[] hidden) {
		// A focused VideoView in a FrameLayout is handed to onShowCustomView as the engine's
		// full-screen view, and the callback records when the activity asks the engine to hide it.
		FrameLayout frame = new FrameLayout(growth);
		VideoView video = new VideoView(growth);
		video.setFocusable(true);
		frame.addView(video);
		video.requestFocus();
		engine.getWebChromeClient().onShowCustomView(frame, () -> hidden[0] = true);
		return video;
	}

	@Test
	public void videoThenHistoryThenDoubleBackExits() {
		// a page video plays in the native container until the page leaves full screen
		boolean[] hidden = new boolean[1];
		VideoView video = showVideo(hidden);
		ViewGroup player = (ViewGroup) growth.findViewById(R.id.parentsclass_video);
		// The activity moves the given view into the parentsclass_video container and shows it.
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(video, player.getChildAt(0));
		// Hiding must both hide the container and call the engine's hide callback.
		engine.getWebChromeClient().onHideCustomView();
		assertEquals(View.GONE, player.getVisibility());
		assertTrue(hidden[0]);

		// pages the engine has shown; back closes a showing video and leaves the page where it was
		engine.pushEntryToHistory(user.getExtendPageURL());
		engine.pushEntryToHistory("http://czapp.example/growth/news?id=7");
		hidden[0] = false;
		showVideo(hidden);
		// With a video showing, the first back only closes it: no goBack, same URL and no toast.
		back();
		assertEquals(View.GONE, player.getVisibility());
		assertTrue(hidden[0]);
		assertEquals("http://czapp.example/growth/news?id=7", web.getUrl());
		assertEquals(0, engine.getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());
		// The second back goes back one page in history.
		back();
		assertEquals(user.getExtendPageURL(), web.getUrl());
		assertEquals(1, engine.getGoBackInvocations());
		// With no history left, back only shows the exit toast and keeps the activity.
		back();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(growth.isFinishing());
		// The next back calls System.exit(0); NoExit turns that into a SecurityException, and the
		// finally removes the manager so later tests can exit normally.
		System.setSecurityManager(new NoExit());
		try {
			back();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity is finishing even though the exit call was cut short.
		assertTrue(growth.isFinishing());
	}
}
