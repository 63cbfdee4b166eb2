/*
 * Checks the call and SMS popup activities. Each popup is built directly with a contact under the
 * POP_SELECTER_PHONE extra. The tests read the texts it shows, the intent a button starts and
 * whether the popup finishes. The first test takes its contact from the phone book's button and
 * also checks that the server records the dial post. The others use bare contacts to check hidden
 * empty choices, cancel and a touch outside.
 */
package cn.ixmera.czbs;

import static cn.ixmera.czbs.PhoneBookTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.ixmera.czbs.bean.Contact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call and SMS popups of a contact. */
@RunWith(RobolectricTestRunner.class)
public class SelectPopupTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private static <T extends Activity> T popup(Class<T> type, Contact contact) {
		// The extra key is written as a literal here; both popups read the contact from it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("POP_SELECTER_PHONE", contact);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void touchOutside(Activity popup) {
		long t = SystemClock.uptimeMillis();
		// A down event at (5, 5) falls outside the popup's content, which must finish the popup.
		popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void callsTheNumberOrPostsTheClickToDialRequest() throws Exception {
		PhoneBookActivity book = PhoneBookTest.openBook(serverRule, "13800000001", 5);
		PhoneBookTest.row(book, 1).findViewById(R.id.contact_list_item_btn_phone).performClick();
		// The contact is the one the phone button put in its intent, so the popup gets exactly
		// what the book sends.
		Contact contact = (Contact) shadowOf(book).getNextStartedActivity().getSerializableExtra(SelectPhonePopup.POP_SELECTER_PHONE);

		SelectPhonePopup call = popup(SelectPhonePopup.class, contact);
		View root = call.findViewById(android.R.id.content);
		assertEquals("直接拨打 13800000003", text(root, R.id.alert_dialog_tv_call_to));
		call.findViewById(R.id.alert_dialog_btn_phone1).performClick();
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800000003", dial.getDataString());
		// Dialing finishes the popup right away.
		assertTrue(call.isFinishing());

		SelectPhonePopup ctd = popup(SelectPhonePopup.class, contact);
		ctd.findViewById(R.id.alert_dialog_btn_phone2).performClick();
		assertTrue(ctd.isFinishing());
		// This choice starts no activity; it posts a request for contact 2002 in the background,
		// so the test polls the server's recorded posts.
		ServerRule.await(() -> serverRule.server.posts().contains("http://app.example/ctd/dial/2002"));
	}

	@Test
	public void phonePopupHidesEmptyChoicesAndCloses() throws Exception {
		// A contact with only a name has no phone, so the direct call and the second choice are
		// both hidden along with their labels.
		Contact contact = new Contact();
		contact.setLinkManName("张伟");
		SelectPhonePopup call = popup(SelectPhonePopup.class, contact);
		for (int id : new int[] { R.id.alert_dialog_tv_call_to, R.id.alert_dialog_btn_phone1, R.id.alert_dialog_tv_ctd, R.id.alert_dialog_btn_phone2 })
			assertEquals(View.GONE, call.findViewById(id).getVisibility());
		call.findViewById(R.id.alert_dialog_btn_cancel).performClick();
		assertTrue(call.isFinishing());

		SelectPhonePopup outside = popup(SelectPhonePopup.class, contact);
		touchOutside(outside);
		assertTrue(outside.isFinishing());
	}

	@Test
	public void messagePopupOpensSmstoAndCloses() throws Exception {
		Contact contact = new Contact();
		contact.setPhone("13800000003");
		SelectMessagePopup sms = popup(SelectMessagePopup.class, contact);
		assertEquals("发短信给：13800000003", text(sms.findViewById(android.R.id.content), R.id.alert_dialog_tv_message_to));
		sms.findViewById(R.id.alert_dialog_btn_ok).performClick();
		Intent send = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("smsto:13800000003", send.getDataString());
		assertTrue(sms.isFinishing());

		SelectMessagePopup cancel = popup(SelectMessagePopup.class, contact);
		cancel.findViewById(R.id.alert_dialog_btn_cancel).performClick();
		// Cancel starts nothing before finishing.
		assertNull(shadowOf(cancel).getNextStartedActivity());
		assertTrue(cancel.isFinishing());

		SelectMessagePopup outside = popup(SelectMessagePopup.class, contact);
		touchOutside(outside);
		assertTrue(outside.isFinishing());
	}
}
