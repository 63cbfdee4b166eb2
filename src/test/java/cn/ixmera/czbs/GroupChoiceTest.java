/*
 * Exercises GroupChoiceActivity on groups and contacts that the app's own AsyncDatabaseUpdater
 * copies from the server for a teacher login. One test walks the group list, a group's contact
 * list, per-row and global select-all with its confirmation, back navigation and the OK button,
 * which leaves the choice in MessageAddActivity.GROUP_SELECET_LIST. The other searches by phone
 * and by name and selects the results. The figure in group_choice_count follows every selection
 * change. The helpers build rows straight from the adapters, so the checks don't depend on what is
 * laid out on screen.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing receivers from the groups the teacher 王丽 synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupChoiceTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Rebuilt before each test by open, after the groups are synced.
	 */
	private GroupChoiceActivity choice;

	/** Logs in 王丽 and fills the local groups and contacts through the app's own updater. */
	static void syncGroups(ServerRule serverRule) throws Exception {
		// The login must come first, because the updater syncs the groups of the logged-in user.
		serverRule.login("13800000001", "123456", 0);
		// The marker starts non-null, so the await below can tell an update that is still running
		// from one that finished, whose callback message the test expects to be null.
		final String[] result = { "pending" };
		AsyncDatabaseUpdater.updateGroup(new DatabaseProvider(RuntimeEnvironment.getApplication()), true,
				message -> result[0] = message);
		ServerRule.await(() -> result[0] == null);
		// Clearing the static selection stops a choice left over from an earlier test from
		// reaching the new activity.
		MessageAddActivity.GROUP_SELECET_LIST = null;
	}

	@Before
	public void open() throws Exception {
		syncGroups(serverRule);
		choice = Robolectric.buildActivity(GroupChoiceActivity.class).setup().get();
		// Idling the main looper runs whatever the activity posted while it was created, so the
		// lists are filled before the tests read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void groupsContactsSelectAllAndBack() {
		ListView groups = choice.findViewById(R.id.group_choice_group_list);
		// The synced data gives two groups; row 0 is the parents' group with four members, and
		// nothing is selected yet.
		assertEquals(2, groups.getAdapter().getCount());
		assertEquals("三年级二班家长", text(row(groups, 0), R.id.item_group_choice_name));
		assertEquals("0", text(choice, R.id.group_choice_count));

		// the group's own box selects all its four parents without asking
		row(groups, 0).findViewById(R.id.item_group_choice_select_all).performClick();
		// The remark, the check icon and the total all change from one click; the total of 4 is
		// that group's whole membership.
		assertEquals("已全选4人", text(row(groups, 0), R.id.item_group_choice_remark));
		assertEquals(R.drawable.check_box_gray_press_all, image(row(groups, 0), R.id.item_group_choice_check));
		assertEquals("4", text(choice, R.id.group_choice_count));

		// a group's contacts, one taken out again
		groups.performItemClick(row(groups, 0), 0, 0);
		ListView contacts = choice.findViewById(R.id.group_choice_contact_list);
		assertEquals(View.VISIBLE, contacts.getVisibility());
		assertEquals(4, contacts.getAdapter().getCount());
		assertEquals("陈建国", text(row(contacts, 0), R.id.item_group_contact_name));
		assertEquals("家长", text(row(contacts, 0), R.id.item_group_contact_type));
		assertEquals("取消全选", text(choice, R.id.group_choice_btn_all));
		// Taking one member out unchecks that row, drops the total to 3 and turns the global
		// button back to select-all.
		contacts.performItemClick(row(contacts, 1), 1, 1);
		assertEquals(R.drawable.check_box_gray_normal, image(row(contacts, 1), R.id.item_group_contact_choice_check));
		assertEquals("3", text(choice, R.id.group_choice_count));
		assertEquals("全选", text(choice, R.id.group_choice_btn_all));
		// select all in the contact view asks first
		choice.findViewById(R.id.group_choice_btn_all).performClick();
		// In the contact view, select-all first opens an AlertDialog; confirming it brings the
		// total back to 4.
		confirm();
		assertEquals("4", text(choice, R.id.group_choice_count));

		// back steps out to the groups; select all there asks, then takes every group
		choice.onBackPressed();
		assertEquals(View.GONE, contacts.getVisibility());
		assertFalse(choice.isFinishing());
		choice.findViewById(R.id.group_choice_btn_all).performClick();
		confirm();
		// Selecting every group gives 5: four from the first group plus the single member of the
		// second, whose selected count is checked as 1 below.
		assertEquals("5", text(choice, R.id.group_choice_count));
		assertEquals("取消全选", text(choice, R.id.group_choice_btn_all));
		// Cancelling all needs no confirmation and drops the total to 0.
		choice.findViewById(R.id.group_choice_btn_all).performClick();
		assertEquals("0", text(choice, R.id.group_choice_count));
		// Only the second group is selected before OK.
		row(groups, 1).findViewById(R.id.item_group_choice_select_all).performClick();

		// ok closes; the choice stays for the compose screen
		choice.findViewById(R.id.group_choice_btn_ok).performClick();
		assertTrue(choice.isFinishing());
		// The static list outlives the finishing activity; index 1 is the second group, with its
		// one member chosen.
		assertEquals(1, MessageAddActivity.GROUP_SELECET_LIST.get(1).getSelectedCount());
	}

	@Test
	public void searchByNameOrPhoneAndSelectAllResults() {
		EditText search = choice.findViewById(R.id.group_choice_edit_person);
		ListView results = choice.findViewById(R.id.group_choice_search_list);
		// Typing switches at once to the result list, and the OK button becomes the back label.
		search.setText("13800000003");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals("返回", text(choice, R.id.group_choice_btn_ok));
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("李娜", text(row(results, 0), R.id.item_group_contact_name));

		// 赵刚 is a parent in one group and a teacher in the other
		search.setText("赵刚");
		// One person is in both groups, so there are two results, each labelled group, role and
		// phone.
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("三年级二班家长 - 赵小雨的家长 - 13800000005", text(row(results, 0), R.id.item_group_contact_type));
		assertEquals("语数教研组 - 三年级二班 数学 - 13800000005", text(row(results, 1), R.id.item_group_contact_type));
		results.performItemClick(row(results, 0), 0, 0);
		assertEquals(R.drawable.check_box_white_press, image(row(results, 0), R.id.item_group_contact_choice_check));
		assertEquals("1", text(choice, R.id.group_choice_count));

		// select all keeps the result already chosen and adds the other
		choice.findViewById(R.id.group_choice_btn_all).performClick();
		// Select-all on results keeps the already chosen row chosen instead of toggling it, so the
		// total is 2, not 1.
		confirm();
		assertEquals("2", text(choice, R.id.group_choice_count));
		assertEquals(R.drawable.check_box_white_press, image(row(results, 0), R.id.item_group_contact_choice_check));
		assertEquals("取消全选", text(choice, R.id.group_choice_btn_all));
		choice.findViewById(R.id.group_choice_btn_all).performClick();
		assertEquals("0", text(choice, R.id.group_choice_count));

		// back leaves the search, clears it, and only then closes
		choice.onBackPressed();
		assertEquals(View.GONE, results.getVisibility());
		assertEquals("", search.getText().toString());
		assertFalse(choice.isFinishing());
		choice.onBackPressed();
		assertTrue(choice.isFinishing());
	}

	/**
	 * Presses the positive button of the newest AlertDialog, then runs queued main-thread work so
	 * the changed counts can be read.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asks the adapter for a new row view with nothing recycled, so rows can be checked and
	 * clicked without being laid out on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Package-visible so GroupSendInfoTest can import it statically.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id that Robolectric records for the ImageView's drawable, so a check
	 * box state can be compared with an R.drawable constant.
	 */
	private static int image(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
