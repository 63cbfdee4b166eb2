/*
 * Drives InteractionActivity, the message list, against ServerRule's server. It also holds helpers
 * that other tests reuse: setting the top running task, pulling the PullToRefreshListView down or
 * up with touch events, reading and clicking rows through the wrapped adapter, long-pressing, and
 * looking up a message's delivered and read lists on the server. The tests show pull-down fetching
 * only new conversations, and teacher group sends whose counts refresh from the server and which
 * open their detail or are deleted. They also show a parent's list loading fifteen rows at first
 * and deleting a conversation by long press.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.Form;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The message list against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** The running task list a phone reports, with the given activity (or another app's) on top. */
	static void setTop(String pkg, String className) {
		// A single task, so anything that reads the running tasks sees only this component on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, className);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	static void setTop(Class<?> activity) {
		setTop(RuntimeEnvironment.getApplication().getPackageName(), activity.getName());
	}

	/** Drags the list with a finger, down at its top or up at its end, far enough to refresh. */
	static void pull(PullToRefreshListView list, boolean down) {
		// Runs 100 ms of main-thread work first, so the list is laid out and has a size to drag
		// across.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// d flips the direction: down means moving to larger y; the finger starts at the list's
		// center.
		int d = down ? 1 : -1, x = list.getWidth() / 2, y = list.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves of 20, 30 and 400 pixels from the start in the pull direction; with d = -1 the
		// last move ends 400 pixels above the start, where the finger then lifts.
		for (int step : new int[] { 20, 30, 400 })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, x, y + d * step, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + d * 400, 0));
	}

	static PullToRefreshListView list(InteractionActivity a) {
		return (PullToRefreshListView) a.findViewById(R.id.message_list);
	}

	static ListAdapter rows(InteractionActivity a) {
		// The refreshable ListView wraps the app's adapter in a HeaderViewListAdapter; unwrapping
		// it gives indexes without header rows.
		return ((HeaderViewListAdapter) list(a).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	static View row(InteractionActivity a, int i) {
		return rows(a).getView(i, null, list(a).getRefreshableView());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void click(InteractionActivity a, int i, boolean longPress) {
		ListView lv = list(a).getRefreshableView();
		// Adapter index i becomes list position i plus the header count, so with one header row
		// index 0 is position 1; both click paths take list positions.
		int position = i + lv.getHeaderViewsCount();
		if (longPress)
			hold(lv, position);
		else
			lv.performItemClick(row(a, i), position, position);
	}

	/** Holds a finger on the list's row past the long-press time, then lifts it. */
	static void hold(ListView lv, int position) {
		// Selecting the position and idling lays the row out, so getChildAt finds it at position
		// minus the first visible position.
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waiting tap timeout plus long-press timeout plus 50 ms makes the press count as long
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in's message; has(.., "delivered" or "read", userId) tells its state for a receiver. */
	static JsonElement message(ServerRule rule, String msgId) {
		// A linear search over the server's messages; it returns null when no msgId matches.
		for (JsonElement m : rule.server.messages())
			if (m.getAsJsonObject().get("msgId").getAsString().equals(msgId))
				return m;
		return null;
	}

	static boolean has(ServerRule rule, String msgId, String state, int userId) {
		// Looks for the decimal id in the JSON text of the named array.
		return message(rule, msgId).getAsJsonObject().getAsJsonArray(state).toString().contains(String.valueOf(userId));
	}

	private static void delete(InteractionActivity a, int i, String item) {
		click(a, i, true);
		// the press opens only the dialog, not the row as well
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the long-press dialog must carry the expected label; clicking it
		// deletes.
		assertEquals(item, dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
	}

	@Test
	public void pullDownBringsConversationsOnceAndTapOpensChat() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		setTop(MainActivity.class);
		final InteractionActivity a = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		// With no messages the empty layout shows; the mass-send button and the left line show for
		// this teacher login.
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_message_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.interaction_btn_mass).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.public_top_bar_btn_line_left).getVisibility());

		// The server returns the id of the message it just stored.
		final String msgId = serverRule.server.send(2002, 1001, "王老师，周子轩明天请假。");
		pull(list(a), true);
		// Waits until both the new message and the server's message 100002 are delivered to 1001
		// and the list has two rows.
		ServerRule.await(() -> has(serverRule, msgId, "delivered", 1001) && has(serverRule, "100002", "delivered", 1001) && rows(a).getCount() == 2);
		assertEquals(View.GONE, a.findViewById(R.id.no_message_layout).getVisibility());
		assertEquals("李娜", text(row(a, 0), R.id.iteraction_name));
		assertEquals("王老师，周子轩明天请假。", text(row(a, 0), R.id.iteraction_content));
		assertEquals("1", text(row(a, 0), R.id.iteraction_count));

		// the next pull brings only what came since
		serverRule.server.send(2002, 1001, "谢谢老师");
		// Only the second message from 2002 is new, so the first row's count goes to 2 while the
		// row total stays 2.
		pull(list(a), true);
		ServerRule.await(() -> text(row(a, 0), R.id.iteraction_count).equals("2"));
		assertEquals("谢谢老师", text(row(a, 0), R.id.iteraction_content));
		assertEquals(2, rows(a).getCount());
		// The database holds three unread messages: the two from 2002 and message 100002.
		assertEquals(3, new MessageInfoDao(new DatabaseProvider(a)).findUnreadCount());

		click(a, 0, false);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(InterlocutionActivity.class.getName(), intent.getComponent().getClassName());
		Contact contact = (Contact) intent.getSerializableExtra(InterlocutionActivity.BUNDLE_CONTACT);
		// The chat opens for the contact who sent the messages, 2002.
		assertEquals(2002, contact.getLinkManId());
	}

	@Test
	public void groupSendTakesCountsFromServerOpensDetailAndDeletes() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		setTop(MainActivity.class);
		// the teacher's seed group send, kept locally as the compose screen keeps it, then read by a parent
		MessageInfo sent = new MessageInfo();
		sent.setMsgId("100001");
		sent.setContent("家长会通知");
		sent.setDateTime("2024-09-02 16:30:00");
		MessageCount count = new MessageCount();
		// Local counts of 4 unread, 3 SMS sent and 1 failed show as "4/0" and "1/3" before any
		// refresh.
		count.setMsgUnReadCount(4);
		count.setSmsSuccessCount(3);
		count.setSmsUnSuccessCount(1);
		sent.setMessageCount(count);
		new MessageInfoDao(new DatabaseProvider(RuntimeEnvironment.getApplication())).insert(sent, 1);
		BaseRequest read = new BaseRequest();
		read.setCmd(20105);
		read.setUserId(2001);
		read.setHasRead(Arrays.asList("100001"));
		// Receiver 2001 reports 100001 read on the server before the list opens, so only a pull
		// shows "3/1".
		Form.doPost(ApplicationConfig.URL_JXHD, new Gson().toJson(read));

		final InteractionActivity a = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		assertEquals("4/0", text(row(a, 0), R.id.iteracton_msg_count));
		assertEquals("1/3", text(row(a, 0), R.id.iteracton_sms_count));
		pull(list(a), true);
		// After the pull, the group send is row 1, below the conversation fetched along with it.
		ServerRule.await(() -> rows(a).getCount() == 2 && text(row(a, 1), R.id.iteracton_msg_count).equals("3/1"));
		assertEquals("家长会通知", text(row(a, 1), R.id.iteraction_content));

		click(a, 1, false);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupSendInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("100001", intent.getStringExtra(GroupSendInfoActivity.BUNDLE_MSG_ID));
		// Deleting the group send leaves only the fetched conversation.
		delete(a, 1, "删除该消息");
		ServerRule.await(() -> rows(a).getCount() == 1);
		assertEquals("陈建国", text(row(a, 0), R.id.iteraction_name));
	}

	@Test
	public void parentPagesUpByFifteenAndDeletesAConversation() throws Exception {
		serverRule.login("13800000002", "123456", 0);
		List<MessageInfo> received = new ArrayList<MessageInfo>();
		// Twenty received messages with ids "90" to "919", contacts 5000 to 5019 and one day
		// apart, so contact 19 is the newest.
		for (int i = 0; i < 20; i++) {
			MessageInfo m = new MessageInfo();
			m.setMsgId("9" + i);
			m.setLinkManId(5000 + i);
			m.setLinkManName("联系人" + i);
			m.setDateTime(String.format("2024-09-%02d 08:00:00", i + 1));
			received.add(m);
		}
		MessageInfoDao dao = new MessageInfoDao(new DatabaseProvider(RuntimeEnvironment.getApplication()));
		dao.insert(received);

		final InteractionActivity a = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.interaction_btn_mass).getVisibility());
		// A parent sees no mass-send button, and only fifteen rows load at first, newest first.
		assertEquals(15, rows(a).getCount());
		assertEquals("联系人19", text(row(a, 0), R.id.iteraction_name));
		ListView lv = list(a).getRefreshableView();
		// Ten scrolls of half a height reach the list's end, so the upward pull loads the five
		// older rows.
		for (int i = 0; i < 10; i++)
			lv.scrollListBy(lv.getHeight() / 2);
		pull(list(a), false);
		ServerRule.await(() -> rows(a).getCount() == 20);
		assertEquals("联系人0", text(row(a, 19), R.id.iteraction_name));

		delete(a, 0, "删除该聊天");
		ServerRule.await(() -> rows(a).getCount() == 19);
		assertEquals("联系人18", text(row(a, 0), R.id.iteraction_name));
		// Deleting the conversation also removes contact 5019's messages from the database.
		assertTrue(dao.findDialogByLinkManId("5019").isEmpty());
	}
}
