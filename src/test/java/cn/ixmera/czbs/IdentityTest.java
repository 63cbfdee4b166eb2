/*
 * Covers IdentityActivity. Choosing an identity stores it as the login user, starts
 * NewMessageUpdaterService and opens the growth helper at that user's page. With no cached
 * identity list, the screen sends the user to login once, with a toast, and logs out on the
 * server. The back button logs out (10002), clears both caches and opens login with the password
 * filled in but without automatic login.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.ixmera.czbs.config.ApplicationCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Choosing one of the account's identities, and logging out (10002) from that screen. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Context app = RuntimeEnvironment.getApplication();

	private static void tap(IdentityActivity identity, int position) {
		ListView list = (ListView) identity.findViewById(R.id.identity_list);
		// The list's rows exist only after posted work runs, so the looper is idled before taking
		// the child at position.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void tapStoresTheIdentityAndOpensTheGrowthHelper() throws Exception {
		IdentityActivity identity = LoginTest.loginAs("13800000005", "654321", false);
		// Position 1 of this account's list is user 2004, whose id also appears in the growth page
		// URL.
		tap(identity, 1);
		assertEquals(2004, ApplicationCache.getLoginUser(app).getUserId());
		assertEquals(NewMessageUpdaterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		GrowthHelperActivity growth = StartTest.next(identity);
		assertEquals("http://czapp.example/growth/index?userId=2004",
				shadowOf((android.webkit.WebView) growth.findViewById(R.id.parentsclass_web)).getLastLoadedUrl());
	}

	@Test
	public void withoutAListTheScreenLogsOutToOneLoginScreen() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		// With the list cache cleared and back2Login set, the screen has no identities to show
		// when it opens.
		ApplicationCache.setUserListCache(null, app);
		IdentityActivity.back2Login = true;
		IdentityActivity identity = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请重新登陆", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(identity).getNextStartedActivity().getComponent().getClassName());
		// A second null proves that login is opened only once.
		assertNull(shadowOf(identity).getNextStartedActivity());
		// The logout reaches the server on its own thread, so the test waits for user 1001 in the
		// server's logout list.
		ServerRule.await(() -> serverRule.server.logouts().contains(1001));
	}

	@Test
	public void backLogsOutToTheLoginScreenWithoutAutoLogin() throws Exception {
		// Logging in and taking identity 0 leaves user 1001 cached, as in a running session.
		tap(LoginTest.loginAs("13800000001", "123456", true), 0);
		// switching identity later, as the setting screen does
		IdentityActivity identity = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		// Drops the starts from the login above, so the next start read is the one made by back.
		shadowOf(identity).clearNextStartedActivities();
		identity.findViewById(R.id.identity_btn_back).performClick();
		ServerRule.await(() -> serverRule.server.logouts().contains(1001));
		assertNull(ApplicationCache.getLoginUser(app));
		assertNull(ApplicationCache.getUserListCache(app));

		Intent intent = shadowOf(identity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("123456", ((EditText) login.findViewById(R.id.login_editText_password)).getText().toString());
		// auto login would have fired after 500 ms
		Thread.sleep(1000);
		// The sleep and idle give any delayed automatic login its chance to run before the checks
		// that it didn't.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(identity.isFinishing());
	}
}
