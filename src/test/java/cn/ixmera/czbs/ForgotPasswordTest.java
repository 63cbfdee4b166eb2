/*
 * Covers the forgotten-password flow against the server run by ServerRule, with login helpers
 * borrowed from LoginTest. The first test asks for a code from the login screen, walks the
 * change-password dialog through its local checks, submits a wrong code and then the right one,
 * and checks that only the new password logs in afterwards. The second test shows that an unknown
 * account gets the server's own message and that no dialog stays showing.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A verification code (10003) and the new password (10004). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Opens the login screen, types the account and taps the forgot-password link, which sends the
	 * code request for that account.
	 */
	private static LoginActivity askCode(String account) {
		LoginActivity login = LoginTest.open(true);
		((EditText) login.findViewById(R.id.login_editText_personName)).setText(account);
		login.findViewById(R.id.login_forgot_password).performClick();
		return login;
	}

	/**
	 * Each submit must leave the given toast as the newest one; the test calls this in the order
	 * the dialog checks its fields: new password, confirm, match, code.
	 */
	private static void toastAfterSubmit(Dialog dialog, String toast) {
		dialog.findViewById(R.id.change_password_submit_btn).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void issuedCodeResetsThePassword() throws Exception {
		LoginActivity login = askCode("13800000003");
		// The dialog exists only after the code request returns, so the test waits until the
		// newest dialog holds the submit button.
		ServerRule.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.change_password_submit_btn) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText newPassword = (EditText) dialog.findViewById(R.id.change_password_editText_new_password);
		EditText confirm = (EditText) dialog.findViewById(R.id.change_password_editText_confirm_password);
		EditText code = (EditText) dialog.findViewById(R.id.change_password_editText_verification_code);
		toastAfterSubmit(dialog, "新密码不能为空");
		newPassword.setText("abc123");
		toastAfterSubmit(dialog, "确认密码不能为空");
		confirm.setText("abc124");
		toastAfterSubmit(dialog, "密码两次输入不一致");
		confirm.setText("abc123");
		toastAfterSubmit(dialog, "验证码不能为空");

		// The prefix makes the code wrong but not empty, so it passes the local checks and reaches
		// the server, which must answer with its error toast while the dialog stays open.
		code.setText("x" + serverRule.server.lastCode("13800000003"));
		dialog.findViewById(R.id.change_password_submit_btn).performClick();
		ServerRule.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		// The code the server last issued for this account is accepted, and the dialog closes on
		// success.
		code.setText(serverRule.server.lastCode("13800000003"));
		dialog.findViewById(R.id.change_password_submit_btn).performClick();
		ServerRule.await(() -> !dialog.isShowing());

		// The old password must now be refused and the new one accepted; a good login finishes the
		// login screen and starts IdentityActivity.
		LoginTest.submit(login, "13800000003", "123456");
		ServerRule.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		LoginTest.submit(login, "13800000003", "abc123");
		ServerRule.await(login::isFinishing);
		assertEquals(IdentityActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownAccountShowsTheServersMessage() throws Exception {
		askCode("13900000000");
		ServerRule.await(() -> "该账号不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The server's message is the only result, and the newest dialog must not be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
