/*
 * Exercises the contact book activity end to end against the local school server. openBook logs
 * in, refreshes until the contact table holds the expected count, then builds a second activity
 * that loads from the filled database. The other static helpers read rows through the list's
 * adapter and read back started intents, and SelectPopupTest reuses them. Tests cover group tabs
 * and pinyin section letters, when a tab's reload reaches the list, refused and malformed replies
 * fed through replyWith, side-bar letter jumps, and search by name or phone. They also cover
 * per-row actions, which differ between the two accounts.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.quarivio.view.SideBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The contact book against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** Logs in, refreshes an empty book from the stand-in until the database holds all contacts, then opens the book again. */
	static PhoneBookActivity openBook(ServerRule rule, String account, int contacts) throws Exception {
		rule.login(account, "123456", 0);
		// The first activity proves a fresh login shows no tabs; only its refresh button fills the
		// database.
		PhoneBookActivity empty = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
		assertEquals(0, ((RadioGroup) empty.findViewById(R.id.phonebook_tab_group)).getChildCount());
		empty.findViewById(R.id.phonebook_btn_refresh).performClick();
		ContactDao dao = new ContactDao(new DatabaseProvider(empty));
		// The wait is on the database row count, polled while await idles the main looper so the
		// refresh's callbacks can run.
		ServerRule.await(() -> dao.findAll().size() == contacts);
		// A second activity is built so the book is read from the filled database on creation; its
		// list still fills asynchronously, hence the second wait.
		PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		ServerRule.await(() -> list.getCount() > 0);
		return book;
	}

	/** A row as the book's adapter binds it. */
	static View row(PhoneBookActivity book, int position) {
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		// getView with a null convertView inflates a new row each call, so a test sees exactly
		// what the adapter binds for that position, whether or not the ListView laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Contact started(PhoneBookActivity book, Class<?> activity, String key) {
		// getNextStartedActivity removes the intent it returns, so each call reads the activity
		// started by the click just before it.
		Intent intent = shadowOf(book).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return (Contact) intent.getSerializableExtra(key);
	}

	@Test
	public void refreshFillsTheBookWithTabsAndPinyinSections() throws Exception {
		PhoneBookActivity book = openBook(serverRule, "13800000001", 5);
		assertNull(ShadowToast.getTextOfLatestToast());
		RadioGroup tabs = (RadioGroup) book.findViewById(R.id.phonebook_tab_group);
		// One tab per group from the server; the first is checked, so the list shows that group's
		// four contacts.
		assertEquals(2, tabs.getChildCount());
		assertEquals("三年级二班家长", ((RadioButton) tabs.getChildAt(0)).getText());
		assertEquals("语数教研组", ((RadioButton) tabs.getChildAt(1)).getText());
		assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());

		String[] names = { "陈建国", "李娜", "张伟", "赵刚" };
		// A null tag means the row shares the letter of the row above, so its header is hidden:
		// rows 2 and 3 both sort under Z and only row 2 shows it.
		String[] tags = { "C", "L", "Z", null };
		for (int i = 0; i < names.length; i++) {
			View row = row(book, i);
			assertEquals(names[i], text(row, R.id.contact_list_item_user_name));
			View tag = row.findViewById(R.id.contact_list_item_group_tag);
			assertEquals(tags[i] == null ? View.GONE : View.VISIBLE, tag.getVisibility());
			if (tags[i] != null)
				assertEquals(tags[i], text(row, R.id.contact_list_item_group_tag));
		}

		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		// Clicking the second tab reloads the list with that group's single contact; await idles
		// the looper until the reload lands.
		tabs.getChildAt(1).performClick();
		ServerRule.await(() -> list.getCount() == 1);
		assertEquals("赵刚", text(row(book, 0), R.id.contact_list_item_user_name));
	}

	@Test
	public void aGroupsContactsReachTheListOnlyOnTheMainThread() throws Exception {
		PhoneBookActivity book = openBook(serverRule, "13800000001", 5);
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		((RadioButton) ((RadioGroup) book.findViewById(R.id.phonebook_tab_group)).getChildAt(1)).setChecked(true);
		// the reload's rows reach the list only on the main thread: until then it keeps those it was told of
		Thread.sleep(1000);
		// The adapter still holds the first group's four rows a second after the switch, because
		// nothing has idled the main looper yet.
		assertEquals(4, list.getAdapter().getCount());
		// Only once await idles the main looper does the count drop to the second group's one
		// contact.
		ServerRule.await(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void refusedRefreshShowsTheServerMessage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserInfo user = serverRule.login("13800000001", "123456", 0);
		// The user id is changed to one the server does not know and stored again, so the refresh
		// is refused and the toast shows the server's message.
		user.setUserId(9999);
		ApplicationCache.setLoginUser(context, user);
		PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
		book.findViewById(R.id.phonebook_btn_refresh).performClick();
		ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badRepliesAreShownAndNoGroupTakesAnothersContacts() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
		// A group list naming groups 101 and 103, used as the first reply of the later rounds.
		String groups = "{\"resultState\":1,\"groupList\":[{\"groupId\":\"101\",\"groupName\":\"三年级二班家长\",\"groupType\":2},"
				+ "{\"groupId\":\"103\",\"groupName\":\"语数教研组\",\"groupType\":1}]}";
		// an empty group list reply, then a contact list reply that is no JSON
		serverRule.replyWith("");
		// An empty string is still answered with status 200 but with no body, so the group request
		// gets an empty reply and the network toast appears.
		refresh(book, "网络不够给力哦亲！");
		// The groups parse, then the first group's contact request gets a body that is not JSON,
		// giving the same toast.
		serverRule.replyWith(groups, "<html>");
		refresh(book, "网络不够给力哦亲！");
		// the second group's request fails after the first group's contacts came
		serverRule.replyWith(groups, "{\"resultState\":1,\"manList\":[{\"linkManId\":2001,\"linkManName\":\"陈建国\",\"linkManType\":2}]}");
		// Two bodies meet three requests: the third, for group 103's contacts, gets the HTTP 500
		// that replyWith sends past the last body, and that shows a different message.
		refresh(book, "未知错误...");
		ContactDao dao = new ContactDao(new DatabaseProvider(book));
		// Group 101's contact was stored before the failure, while group 103 stored nothing and
		// got none of group 101's contacts.
		assertEquals(1, dao.findByGroupId("101").size());
		assertEquals(0, dao.findByGroupId("103").size());
	}

	private static void refresh(PhoneBookActivity book, String message) throws InterruptedException {
		// Resetting clears the latest toast, so the await below only sees one raised by this
		// refresh.
		ShadowToast.reset();
		book.findViewById(R.id.phonebook_btn_refresh).performClick();
		ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sideBarMovesToTheLettersSectionAndShowsItWhileTouched() throws Exception {
		PhoneBookActivity book = openBook(serverRule, "13800000001", 5);
		SideBar bar = (SideBar) book.findViewById(R.id.phonebook_sideBar);
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(book.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The floating letter view is taken as the last TextView added to the window manager.
		TextView letter = (TextView) views.stream().filter(v -> v instanceof TextView).reduce((a, b) -> b).get();
		assertEquals(View.INVISIBLE, letter.getVisibility());

		// "#ABC...Z": index 26 is Z, 12 is L
		float zY = bar.getHeight() * 26.5f / 27, lY = bar.getHeight() * 12.5f / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, zY, 0));
		assertEquals("Z", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		// Z selects position 2, the first row of the Z section, and moving to L then selects
		// position 1.
		assertEquals(2, list.getSelectedItemPosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, lY, 0));
		assertEquals("L", letter.getText().toString());
		assertEquals(1, list.getSelectedItemPosition());
		// Lifting the touch hides the letter again.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, lY, 0));
		assertEquals(View.INVISIBLE, letter.getVisibility());
	}

	@Test
	public void searchCoversAllContactsAndHidesTabsUntilCleared() throws Exception {
		PhoneBookActivity book = openBook(serverRule, "13800000001", 5);
		EditText keyword = (EditText) book.findViewById(R.id.phonebook_edit_person);
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		View tabs = book.findViewById(R.id.phonebook_tab_scrollView);

		keyword.setText("赵");
		// Any keyword hides the tabs and unchecks them, and the search runs over every contact
		// rather than the checked group.
		assertEquals(View.GONE, tabs.getVisibility());
		assertEquals(-1, ((RadioGroup) book.findViewById(R.id.phonebook_tab_group)).getCheckedRadioButtonId());
		// 赵刚 is both a parent of group 101 and the teacher of group 103
		assertEquals(2, list.getAdapter().getCount());
		// by phone: the results in pinyin order, with their letters
		keyword.setText("138");
		// A phone prefix matches four contacts, which come back sorted and with section letters
		// just as in the group view.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("陈建国", text(row(book, 0), R.id.contact_list_item_user_name));
		assertEquals("C", text(row(book, 0), R.id.contact_list_item_group_tag));
		assertEquals(View.VISIBLE, row(book, 1).findViewById(R.id.contact_list_item_group_tag).getVisibility());
		keyword.setText("13800000003");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李娜", text(row(book, 0), R.id.contact_list_item_user_name));

		// Clearing the keyword shows the tabs again and lists all five contacts.
		keyword.setText("");
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void teacherRowsOpenChatInfoAndPopups() throws Exception {
		PhoneBookActivity book = openBook(serverRule, "13800000001", 5);
		ListView list = (ListView) book.findViewById(R.id.phonebook_list);
		// Row 1 has a phone number, so its number and both buttons are shown.
		View row = row(book, 1);
		assertEquals("13800000003", text(row, R.id.contact_list_item_user_phone_num));

		// A click on the row opens the chat with the contact under BUNDLE_CONTACT; the image,
		// phone and message views each start their own activity with the same contact.
		list.performItemClick(row, 1, 1);
		assertEquals("李娜", started(book, InterlocutionActivity.class, "BUNDLE_CONTACT").getLinkManName());
		row.findViewById(R.id.contact_list_item_user_image).performClick();
		assertEquals(2002, started(book, ContactInfoActivity.class, ContactInfoActivity.BUNDLE_CONTACT).getLinkManId());
		row.findViewById(R.id.contact_list_item_btn_phone).performClick();
		assertEquals(2002, started(book, SelectPhonePopup.class, SelectPhonePopup.POP_SELECTER_PHONE).getLinkManId());
		row.findViewById(R.id.contact_list_item_btn_message).performClick();
		assertEquals(2002, started(book, SelectMessagePopup.class, SelectMessagePopup.POP_SELECTER_PHONE).getLinkManId());

		// 张伟 has no phone
		View noPhone = row(book, 2);
		assertEquals("张伟", text(noPhone, R.id.contact_list_item_user_name));
		for (int id : new int[] { R.id.contact_list_item_user_phone_num, R.id.contact_list_item_btn_phone, R.id.contact_list_item_btn_message })
			assertEquals(View.GONE, noPhone.findViewById(id).getVisibility());
	}

	@Test
	public void parentsGetNoPhoneOrMessageButtons() throws Exception {
		// With the second account the server gives two contacts, and every row hides the number
		// and both buttons.
		PhoneBookActivity book = openBook(serverRule, "13800000002", 2);
		View row = row(book, 0);
		assertEquals("王丽", text(row, R.id.contact_list_item_user_name));
		for (int id : new int[] { R.id.contact_list_item_user_phone_num, R.id.contact_list_item_btn_phone, R.id.contact_list_item_btn_message })
			assertEquals(View.GONE, row.findViewById(id).getVisibility());
	}
}
