/*
 * Robolectric tests of LoginActivity against the ServerRule server: success leading to the
 * identity list, a wrong password, a failed connection, the checks made before any request,
 * remembered names and passwords, and automatic login. open builds the screen with the
 * NEED_AUTO_LOGIN extra, submit fills both fields and clicks the login button, and loginAs chains
 * them, waits for the screen to finish and builds the activity it started through StartTest.next.
 * These helpers are static because other tests use them to log in as part of their own setup.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Logging in at the stand-in (10001). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * With needAutoLogin true the screen may log in by itself from saved settings, as the last
	 * test shows; loginAs passes false so only its explicit submit logs in.
	 */
	static LoginActivity open(boolean needAutoLogin) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra(LoginActivity.NEED_AUTO_LOGIN, needAutoLogin);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	static void submit(LoginActivity login, String account, String psw) {
		((EditText) login.findViewById(R.id.login_editText_personName)).setText(account);
		((EditText) login.findViewById(R.id.login_editText_password)).setText(psw);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in on a login screen that does not log in by itself, and builds the identity screen it opens. */
	static IdentityActivity loginAs(String account, String psw, boolean autoLogin) throws Exception {
		LoginActivity login = open(false);
		((CheckBox) login.findViewById(R.id.login_checkBox_automatic_login)).setChecked(autoLogin);
		submit(login, account, psw);
		// The request is asynchronous; the screen finishing is the sign that login succeeded and
		// the next screen was started.
		ServerRule.await(login::isFinishing);
		return StartTest.next(login);
	}

	/** The text of one view of a list row, after layout. */
	static String row(ListView list, int position, int id) {
		// Idles the main looper so the list lays out first; getChildAt only returns children that
		// are present, so without layout it would give null.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void rightPasswordOpensTheAccountsIdentities() throws Exception {
		IdentityActivity identity = loginAs("13800000005", "654321", false);
		ListView list = (ListView) identity.findViewById(R.id.identity_list);
		// This account has two identities: row 0 a teacher with a school, row 1 a parent.
		assertEquals(2, list.getCount());
		assertEquals("赵刚", row(list, 0, R.id.identity_name));
		assertEquals("老师", row(list, 0, R.id.identity_type));
		assertEquals("阳光实验小学", row(list, 0, R.id.identity_school));
		assertEquals("家长", row(list, 1, R.id.identity_type));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
		LoginActivity login = open(true);
		submit(login, "13800000001", "000000");
		ServerRule.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// No activity was started, so after the failed login the user stays on this screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyReplyShowsTheConnectionFailureAndStays() throws Exception {
		LoginActivity login = open(true);
		// An empty server reply counts as a connection failure, not as a wrong password.
		serverRule.replyWith("");
		submit(login, "13800000001", "123456");
		ServerRule.await(() -> "服务器连接失败...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldOrNoNetworkStopsBeforeTheRequest() {
		LoginActivity login = open(true);
		EditText name = (EditText) login.findViewById(R.id.login_editText_personName);
		EditText password = (EditText) login.findViewById(R.id.login_editText_password);
		submit(login, "", "123456");
		// Each empty field gets an EditText error from a string resource, whatever the other field
		// holds.
		assertEquals(login.getString(R.string.login_personname_null_error), name.getError().toString());
		submit(login, "13800000001", "");
		assertEquals(login.getString(R.string.login_password_null_error), password.getError().toString());

		ConnectivityManager manager = (ConnectivityManager) login.getSystemService(ConnectivityManager.class);
		// An active network that is disconnected makes the screen refuse before it sends anything.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		submit(login, "13800000001", "123456");
		assertEquals("请检查网络连接。", ShadowToast.getTextOfLatestToast());
		// the progress dialog opens with every request: none was made
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void namesAreOfferedNextTimeThePasswordOnlyWithRemember() throws Exception {
		// First login without remember-password: the next screen offers the name but leaves the
		// password empty.
		loginAs("13800000001", "123456", false);
		LoginActivity login = open(true);
		AutoCompleteTextView name = (AutoCompleteTextView) login.findViewById(R.id.login_editText_personName);
		EditText password = (EditText) login.findViewById(R.id.login_editText_password);
		assertEquals("13800000001", name.getText().toString());
		assertEquals("", password.getText().toString());

		((CheckBox) login.findViewById(R.id.login_checkBox_remember_password)).setChecked(true);
		// Second login with remember checked keeps both name and password for the next screen.
		submit(login, "13800000002", "123456");
		ServerRule.await(login::isFinishing);
		login = open(true);
		name = (AutoCompleteTextView) login.findViewById(R.id.login_editText_personName);
		assertEquals("13800000002", name.getText().toString());
		assertEquals("123456", ((EditText) login.findViewById(R.id.login_editText_password)).getText().toString());
		// A separate variable for the lambda, since name was reassigned above and is not
		// effectively final.
		AutoCompleteTextView typed = name;
		typed.setText("138");
		// Suggestions are filtered asynchronously; both remembered names match the typed prefix,
		// the most recent first.
		ServerRule.await(() -> typed.getAdapter().getCount() == 2);
		assertEquals("13800000002", typed.getAdapter().getItem(0));
		assertEquals("13800000001", typed.getAdapter().getItem(1));
	}

	@Test
	public void autoLoginLogsInOnOpen() throws Exception {
		LoginActivity login = open(false);
		CheckBox remember = (CheckBox) login.findViewById(R.id.login_checkBox_remember_password);
		CheckBox auto = (CheckBox) login.findViewById(R.id.login_checkBox_automatic_login);
		// Checking auto-login also checks remember, and unchecking remember clears auto-login, so
		// auto-login is never on without a saved password.
		auto.setChecked(true);
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		assertFalse(auto.isChecked());
		auto.setChecked(true);
		submit(login, "13800000004", "123456");
		ServerRule.await(login::isFinishing);
		// Consumes the start of the identity screen, so the intent read below is the one the
		// automatic login started.
		shadowOf(login).getNextStartedActivity();

		LoginActivity again = open(true);
		// With saved credentials and NEED_AUTO_LOGIN true, the screen logs in without any input
		// and finishes.
		ServerRule.await(again::isFinishing);
		assertEquals(IdentityActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
