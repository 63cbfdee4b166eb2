/*
 * Drives the unread-message polling service under Robolectric against the local school server from
 * ServerRule. fetched() logs in, puts the app's own screen on top, starts the service and waits
 * until the server records two messages as delivered to user 1001. Each test then picks which
 * activity is reported in front, or an empty task list, before idling the main looper. That choice
 * decides whether the fetch result posts the unread notification and sets the return-home flag.
 * Destroying the service restarts it only while a user is still stored as logged in.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** The polling service, its unread notification and its restart. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageUpdaterServiceTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The return-home flag is static, so it is reset before every test; otherwise a test
		// asserting it true could pass on a value left by an earlier test.
		NewMessageUpdaterService.SetReturnHome(false);
	}

	/** Starts the service with the app's own screen in front and waits for its first timed fetch to be acknowledged. */
	private ServiceController<NewMessageUpdaterService> fetched() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		InteractionTest.setTop(GrowthHelperActivity.class);
		String msgId = serverRule.server.send(2002, 1001, "王老师好");
		// Only create() is run; nothing below idles the looper, so no notification logic runs
		// before the caller chooses the app in front.
		ServiceController<NewMessageUpdaterService> service = Robolectric.buildService(NewMessageUpdaterService.class).create();
		// the fetch's result is handled on the main looper, which stays still until the test idles it
		long end = System.currentTimeMillis() + 10000;
		// Both the message sent just above and id 100002 must show as delivered to 1001 before the
		// service is handed back, which is why the notification below counts two unread messages.
		while (!(InteractionTest.has(serverRule, msgId, "delivered", 1001) && InteractionTest.has(serverRule, "100002", "delivered", 1001))) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return service;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NewMessageUpdaterService.NOTIFICATION_NEW_MESSAGE);
	}

	@Test
	public void notifiesUnreadCountWithAnotherAppInFrontAndRestartsWhileLoggedIn() throws Exception {
		ServiceController<NewMessageUpdaterService> service = fetched();
		// The launcher is put on top before the first idle, so the queued fetch result sees
		// another app in front when it finally runs.
		InteractionTest.setTop("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = notification();
		assertEquals("您有2条未读消息", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("点击打开成长帮手查看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("您有新的未读消息", n.tickerText.toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(NewMessageUpdaterService.IsReturnHome());

		// Destroying while still logged in must start the service again; the restart shows up as
		// the next started service intent.
		service.destroy();
		assertEquals(NewMessageUpdaterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withNoTaskOfTheAppItNotifiesAndFetchesAreAcknowledged() throws Exception {
		ServiceController<NewMessageUpdaterService> service = fetched();
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list means the app has no task at all; like the launcher above, it is set
		// before idling so the queued result sees it.
		shadowOf(manager).setTasks(Collections.emptyList());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您有2条未读消息", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// the timer's later fetch, made here without its wait for an app out of front
		String msgId = serverRule.server.send(2002, 1001, "明天见");
		// Calling the updater directly sends the next fetch at once, and its delivery shows
		// fetches are still acknowledged after the notification was posted.
		AsyncDatabaseUpdater.updateMessage(new DatabaseProvider(app));
		ServerRule.await(() -> InteractionTest.has(serverRule, msgId, "delivered", 1001));
		service.destroy();
	}

	@Test
	public void noNotificationWithTheAppInFrontAndNoRestartAfterLogout() throws Exception {
		ServiceController<NewMessageUpdaterService> service = fetched();
		// The app's own screen set in fetched() stays in front, so idling the result must post no
		// notification.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());

		// Clearing the stored login before destroy is what turns the restart off.
		ApplicationCache.setLoginUser(app, null);
		service.destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
