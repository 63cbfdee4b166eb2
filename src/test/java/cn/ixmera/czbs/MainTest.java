/*
 * Robolectric tests of MainActivity and its four tabs, with the tab classes shadowed by RealTabs.
 * The first test starts the app twice, then checks the tab names, the tab bar shown and hidden by
 * broadcast, the tab text colours, the contact sync on first resume and the unread badge on the
 * second tab. Other tests check the new-version dialog on later resumes and that destroying the
 * screen unregisters its tab-bar receiver. badge is shared with other tests, and broadcast idles
 * the main looper so the receiver has run before the caller asserts.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.FileConfig;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.dao.ContactGroupDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class })
public class MainTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	static TextView badge(MainActivity main) {
		// The badge is the tabspec_count view of tab 1, the second tab.
		return (TextView) main.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabspec_count);
	}

	private static int color(MainActivity main, int tab) {
		return ((TextView) main.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tabspec_txt)).getCurrentTextColor();
	}

	private static void broadcast(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.TAB_WIDGET_STATE_ACTION).putExtra(MainActivity.TAB_WIDGET_STATE_KEY, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoLoginOpensTabsSyncsContactsAndCountsUnread() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		serverRule.login("13800000001", "123456", 0);
		// Saved automatic login lets the second start skip the login screen.
		app.getSharedPreferences(FileConfig.SHAREDPREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LoginActivity.IS_AUTOMATIC_LOGIN, true).commit();
		InteractionTest.setTop(MainActivity.class);
		// The first start shows the guide and is left behind once its button is clicked.
		StartTest.launch().findViewById(R.id.guide_btn).performClick();
		// the second start, past the guide, goes straight to the main screen
		Activity splash = StartTest.launch();
		splash.findViewById(R.id.guide_btn).performClick();
		final MainActivity main = StartTest.next(splash);

		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		String[] names = { "成长帮手", "互动", "通讯录", "设置" };
		for (int i = 0; i < 4; i++)
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabspec_txt)).getText().toString());
		// The tab bar starts hidden; the broadcasts carry TAB_WIDGET_STATE_SHOW or
		// TAB_WIDGET_STATE_HIDDEN and toggle it.
		assertEquals(View.GONE, tabs.getVisibility());
		broadcast(MainActivity.TAB_WIDGET_STATE_SHOW);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		broadcast(MainActivity.TAB_WIDGET_STATE_HIDDEN);
		assertEquals(View.GONE, tabs.getVisibility());

		// The current tab's text is yellow and the others are white; clicking tab 1 moves the
		// yellow to it.
		int yellow = main.getResources().getColor(R.color.yellow_txt_tab);
		assertEquals(yellow, color(main, 0));
		tabs.getChildTabViewAt(1).performClick();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals(yellow, color(main, 1));
		assertEquals(Color.WHITE, color(main, 0));

		// the first resume for this user synced its groups and their contacts
		final DatabaseProvider dp = new DatabaseProvider(app);
		// The sync runs asynchronously; group 103 holding its one contact is taken as the end,
		// then two groups and four contacts in group 101 are expected.
		ServerRule.await(() -> new ContactDao(dp).findByGroupId("103").size() == 1);
		assertEquals(2, new ContactGroupDao(dp).findAll().size());
		assertEquals(4, new ContactDao(dp).findByGroupId("101").size());

		assertEquals(View.GONE, badge(main).getVisibility());
		final InteractionActivity list = (InteractionActivity) main.getCurrentActivity();
		// Pulling the list fetches messages; the one unread seed message shows as 1.
		InteractionTest.pull(InteractionTest.list(list), true);
		ServerRule.await(() -> badge(main).getVisibility() == View.VISIBLE);
		assertEquals("1", badge(main).getText().toString());
		// Twenty more messages from 2002 bring the count to 21, which the badge shows as 20+.
		for (int i = 0; i < 20; i++)
			serverRule.server.send(2002, 1001, "第" + i + "条");
		InteractionTest.pull(InteractionTest.list(list), true);
		ServerRule.await(() -> badge(main).getText().toString().equals("20+"));
	}

	@Test
	public void laterResumesOfferTheServersVersionOnce() throws Exception {
		// a login in this run learnt the version the server offers
		LoginTest.loginAs("13800000001", "123456", false);
		serverRule.login("13800000001", "123456", 0);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final DatabaseProvider dp = new DatabaseProvider(main.get());
		// Waits for the contact sync the first resume started before pausing and resuming.
		ServerRule.await(() -> new ContactDao(dp).findByGroupId("103").size() == 1);

		// A later resume shows the new-version dialog with the title and notes the server gave.
		main.pause().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到有新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("1. 群发消息支持语音\n2. 修复已知问题", shadowOf(dialog).getMessage().toString());
		// Another pause and resume shows no new dialog: the latest one is the same object, so the
		// offer is made once.
		main.pause().resume();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void destroyLeavesNoTabBarReceiver() throws Exception {
		UserInfo user = serverRule.login("13800000001", "123456", 0);
		// not the first login: no contact sync runs on past the test
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("1_1_1" + user.getUserId() + user.getAccountType(), false).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent tabBar = new Intent(MainActivity.TAB_WIDGET_STATE_ACTION);
		// setup registered exactly one receiver for the tab-bar action, and destroy must
		// unregister it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tabBar).size());
		main.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tabBar).isEmpty());
	}
}
