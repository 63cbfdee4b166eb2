/*
 * Robolectric tests tap each row of SettingActivity, and its exit entry, against the server that
 * ServerRule holds. Each test calls loginTeacher first. It posts the 10001 login command and
 * passes the offered version to CZBSApplication.initGlobal, where the update check reads it.
 * setting() builds a resumed SettingActivity, and click() taps a row and pops the intent that row
 * started. Robolectric only records that start, so each test builds the target activity from the
 * intent itself. UpdateTest reuses loginTeacher and setting().
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.response.LoginResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.net.Form;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarivio.utility.FileUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The seven settings entries and exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Logs in as the teacher and keeps the version the stand-in offers, as LoginActivity does with the 10001 answer. */
	static LoginResponse loginTeacher(ServerRule rule) throws IOException {
		rule.login("13800000001", "123456", 0);
		BaseRequest request = new BaseRequest();
		request.setCmd(10001);
		request.setAccount("13800000001");
		request.setPsw("123456");
		// Sends the same body the login screen builds and parses the JSON answer, so the caller
		// gets the offered versionCode, versionUrl and versionDesc.
		LoginResponse r = new Gson().fromJson(Form.doPost(ApplicationConfig.URL_SYS, new Gson().toJson(request)), LoginResponse.class);
		((CZBSApplication) RuntimeEnvironment.getApplication()).initGlobal(r.getVersionCode(), r.getVersionUrl(), r.getVersionDesc());
		return r;
	}

	static SettingActivity setting() {
		// setup() runs create, start and resume and shows the activity, so the rows and their
		// click listeners exist before click() uses them.
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Clicks the entry at the position SettingActivity.onClick switches on; returns the screen it started. */
	private static Intent click(Activity setting, int position) {
		// Relies on the rows having ids 0 to 6, equal to their positions, rather than resource
		// ids.
		setting.findViewById(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the recorded intent, or gives null when none was started, so each start is read
		// only once.
		return shadowOf(setting).getNextStartedActivity();
	}

	@Test
	public void aboutIntroductionAndHistory() throws Exception {
		loginTeacher(serverRule);
		SettingActivity setting = setting();
		String[] names = { "关于", "功能介绍", "检查更新", "版本历史", "清除缓存", "切换身份", "注销登录" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) setting.findViewById(i)).getText().toString());

		Intent intent = click(setting, 0);
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("版本 v 1.1.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_btn_back).performClick();
		assertTrue(about.isFinishing());

		intent = click(setting, 1);
		Activity intro = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.introduction_view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			assertEquals(i, pager.getCurrentItem());
		}
		intro.findViewById(R.id.introduction_ok).performClick();
		assertTrue(intro.isFinishing());

		// Position 2, the update check, starts no activity; it shows a toast or a dialog and is
		// tested below.
		intent = click(setting, 3);
		Activity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		WebView web = (WebView) history.findViewById(R.id.history_web);
		assertEquals(ApplicationConfig.URL_HISTORY, shadowOf(web).getLastLoadedUrl());
		// WebSettings has JavaScript off by default, so the history screen must turn it on.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		history.findViewById(R.id.history_btn_back).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void checkUpdateAsksOnlyForAnotherVersion() throws Exception {
		LoginResponse offered = loginTeacher(serverRule);
		// a login answer offering the app's own version
		String own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		((CZBSApplication) app).initGlobal(own, offered.getVersionUrl(), offered.getVersionDesc());
		SettingActivity setting = setting();
		click(setting, 2);
		// With equal versions only a toast appears; getLatestAlertDialog is null here because
		// Robolectric resets shadow state between tests.
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((CZBSApplication) app).initGlobal(offered.getVersionCode(), offered.getVersionUrl(), offered.getVersionDesc());
		// Clears the recorded toasts, so the null at the end proves the second click showed none.
		ShadowToast.reset();
		click(setting, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A differing offered version opens the dialog, with the offered versionDesc as its
		// message.
		assertTrue(dialog.isShowing());
		assertEquals("检测到有新版本", shadowOf(dialog).getTitle().toString());
		assertEquals(offered.getVersionDesc(), shadowOf(dialog).getMessage().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearCacheRemovesWhatIsChosen() throws Exception {
		loginTeacher(serverRule);
		SettingActivity setting = setting();
		// Paired by index with removed, whose rows read {picture gone, voice gone}: index 0 clears
		// only the picture, 1 only the voice, 2 both, and 3 (cancel) neither.
		int[] buttons = { R.id.alert_dialog_btn_clear_pic, R.id.alert_dialog_btn_clear_audio, R.id.alert_dialog_btn_clear_all, R.id.alert_dialog_btn_cancel };
		boolean[][] removed = { { true, false }, { false, true }, { true, true }, { false, false } };
		for (int i = 0; i < buttons.length; i++) {
			// Both files are recreated each round, so an earlier removal cannot make a later check
			// pass; the picture is the disc cache entry ImageLoader keeps for that URL.
			File pic = cached(ImageLoader.getInstance().getDiscCache().get("http://upload.example/files/p.jpg"));
			File voice = cached(new File(FileUtility.getAudioCacheFile(app), "v.amr"));
			// Row 4 starts ClearCachePopup as an activity, so every button, cancel included, must
			// finish it.
			Activity popup = Robolectric.buildActivity(ClearCachePopup.class, click(setting, 4)).setup().get();
			popup.findViewById(buttons[i]).performClick();
			assertTrue(popup.isFinishing());
			assertEquals(removed[i][0], !pic.exists());
			assertEquals(removed[i][1], !voice.exists());
		}
	}

	private static File cached(File file) throws IOException {
		file.getParentFile().mkdirs();
		// Creates an empty file, or truncates one left by an earlier round; mkdirs above returns
		// false for folders that already exist, and that result is ignored.
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void switchIdentityAndLogOut() throws Exception {
		loginTeacher(serverRule);
		SettingActivity setting = setting();
		Intent intent = click(setting, 5);
		assertEquals(IdentityActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true makes a missing extra fail, so the extra must be present and false.
		assertFalse(intent.getBooleanExtra(LoginActivity.NEED_AUTO_LOGIN, true));
		assertTrue(ApplicationCache.isLogined(app));

		intent = click(setting, 6);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra(LoginActivity.NEED_AUTO_LOGIN, true));
		assertFalse(ApplicationCache.isLogined(app));
		assertNull(ApplicationCache.getUserListCache(app));
		// Pops the stop that the shadow application recorded, showing that the logout stopped the
		// message service.
		assertEquals(NewMessageUpdaterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The 10002 logout may reach the server after the click returns, so the check waits
		// through ServerRule.await; 1001 is the user id that the logout sends.
		ServerRule.await(() -> serverRule.server.logouts().contains(1001));
	}

	@Test
	public void exitLogsOutUnlessKeepingMessages() throws Exception {
		loginTeacher(serverRule);
		SettingActivity setting = exitDialog();
		// a tick that is cancelled is gone with its dialog
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Reopening exit shows a new dialog, now the latest one, with item 0 unticked.
		setting.findViewById(R.id.setting_item_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets posted work run before checking that settings finished and the login flag was
		// cleared.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setting.isFinishing());
		assertFalse(ApplicationCache.isLogined(app));
		ServerRule.await(() -> serverRule.server.logouts().contains(1001));

		loginTeacher(serverRule);
		setting = exitDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Confirming with item 0 ticked closes settings but skips the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setting.isFinishing());
		// the user stays, for the message service
		assertTrue(ApplicationCache.isLogined(app));
	}

	/** Settings inside the main screen, which registers itself for exit; exit clicked. */
	private SettingActivity exitDialog() {
		SettingActivity setting = setting();
		((CZBSApplication) app).addActivity(setting);
		setting.findViewById(R.id.setting_item_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.exit_app_txt), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.exit_app_mode), shadowOf(dialog).getItems()[0].toString());
		return setting;
	}
}
