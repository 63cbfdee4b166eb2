/*
 * Robolectric tests of ContactInfoActivity against the fake server that ServerRule provides,
 * reusing PhoneBookTest helpers to open the book and read text views. The teacher test reaches the
 * activity through the intent started by a row's avatar, alters the contact it carries, and checks
 * the stored values, the message and call buttons and the home button. The parent test logs in as
 * a different account, builds the intent by hand from a contact with no phone, and checks the type
 * label, the placeholder and the hidden buttons. assertOpens captures the popup intent that
 * Robolectric records instead of starting it.
 */
package cn.ixmera.czbs;

import static cn.ixmera.czbs.PhoneBookTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.ixmera.czbs.bean.Contact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact info, opened from the contact book's avatar. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

	/**
	 * JUnit creates a new ServerRule for each test and runs it around the test method.
	 */
	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * getNextStartedActivity returns the intent that the click produced; if nothing was started it
	 * is null and the test fails on the dereference.
	 */
	private static void assertOpens(ContactInfoActivity info, int button, Class<?> popup, int linkManId) {
		info.findViewById(button).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(popup.getName(), intent.getComponent().getClassName());
		assertEquals(linkManId, ((Contact) intent.getSerializableExtra("POP_SELECTER_PHONE")).getLinkManId());
	}

	@Test
	public void teacherSeesTheStoredContactWithMessageAndCallButtons() throws Exception {
		PhoneBookActivity book = PhoneBookTest.openBook(serverRule, "13800000001", 5);
		// Row 1 is the contact with id 2002, as the assertOpens calls below expect.
		PhoneBookTest.row(book, 1).findViewById(R.id.contact_list_item_user_image).performClick();
		Intent intent = shadowOf(book).getNextStartedActivity();
		// an outdated copy passed in: the database row wins
		Contact passed = (Contact) intent.getSerializableExtra(ContactInfoActivity.BUNDLE_CONTACT);
		// The name and phone now differ from what the server holds, so the assertions below pass
		// only if the screen shows stored values rather than the extra.
		passed.setLinkManName("旧名字");
		passed.setPhone(null);
		// The changed contact is written back under the same key so the activity receives it.
		intent.putExtra(ContactInfoActivity.BUNDLE_CONTACT, passed);
		// setup drives the activity through create, start and resume before the views are read.
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();

		View root = info.findViewById(android.R.id.content);
		assertEquals("李娜", text(root, R.id.contact_info_contact_name));
		assertEquals("周子轩的家长", text(root, R.id.contact_info_contact_remarks));
		assertEquals("家长", text(root, R.id.contact_info_contact_type));
		assertEquals("13800000003", text(root, R.id.contact_info_phone_number));
		assertOpens(info, R.id.contact_info_message, SelectMessagePopup.class, 2002);
		assertOpens(info, R.id.contact_info_phone, SelectPhonePopup.class, 2002);
		info.findViewById(R.id.contact_info_btn_home).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void parentSeesThePassedContactWithoutButtons() throws Exception {
		// The account number differs from the teacher test, and the message and call buttons below
		// are expected to be hidden for it.
		serverRule.login("13800000002", "123456", 0);
		Contact teacher = new Contact();
		teacher.setLinkManId(1001);
		teacher.setLinkManName("王丽");
		// Type 1 is expected to read 教师 below; no phone is set, so the number field shows 暂无.
		teacher.setLinkManType(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class)
				.putExtra(ContactInfoActivity.BUNDLE_CONTACT, teacher);
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();

		View root = info.findViewById(android.R.id.content);
		assertEquals("王丽", text(root, R.id.contact_info_contact_name));
		assertEquals("教师", text(root, R.id.contact_info_contact_type));
		assertEquals("暂无", text(root, R.id.contact_info_phone_number));
		assertEquals(View.GONE, info.findViewById(R.id.contact_info_message).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.contact_info_phone).getVisibility());
	}
}
