/*
 * Robolectric tests follow an app update from the settings dialog through UpdateService to the
 * installer. The first test logs in so that a version is offered, confirms the dialog and reads
 * the UpdateService intent it started. Robolectric only records that start, so the test creates
 * and starts the service itself, waits for the installer activity, and checks the saved apk, the
 * notification and the service's self-stop. The second test starts the service directly with a URL
 * the server does not have and reads the failure from the notification. notification() and title()
 * read notification id 0 and inflate its RemoteViews.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixmera.czbs.bean.response.LoginResponse;

import com.quarivio.utility.FileUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/** The update dialog starts UpdateService, which downloads the apk and starts the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void upgradeDownloadsTheApkAndStartsTheInstaller() throws Exception {
		LoginResponse offered = SettingTest.loginTeacher(serverRule);
		SettingActivity setting = SettingTest.setting();
		// Drops services started earlier, so the next one popped is the one the dialog starts.
		shadowOf(app).clearStartedServices();
		setting.findViewById(2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("立即升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		// The notification shows this title during the download; on failure the same text gets a
		// suffix.
		assertEquals("正在下载成长帮手1.1.2", intent.getStringExtra("title"));
		assertEquals(offered.getVersionUrl(), intent.getStringExtra("url"));

		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		// peek leaves the intent in place for getNextStartedActivity below.
		ServerRule.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		File apk = new File(FileUtility.getSDPath(), app.getString(R.string.app_name) + ".apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer intent points at the apk named after the app under the SD path, with the
		// package-archive MIME type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = new URL(offered.getVersionUrl()).openStream().readAllBytes();
		// The saved file must equal, byte for byte, what the offered URL serves.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		// The RemoteViews are applied into a throwaway FrameLayout so that their text and progress
		// can be read from real views.
		View view = notification().contentView.apply(app, new FrameLayout(app));
		assertEquals("下载完成,点击安装。", ((TextView) view.findViewById(R.id.update_notification_title)).getText().toString());
		assertEquals(100, ((ProgressBar) view.findViewById(R.id.update_notification_progress)).getProgress());
		assertEquals(install.getData(), shadowOf(notification().contentIntent).getSavedIntent().getData());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void failedDownloadSaysSoInTheNotification() throws Exception {
		Intent intent = new Intent(app, UpdateService.class).putExtra("title", "正在下载成长帮手1.1.2")
				.putExtra("url", "http://app.example/download/missing.apk");
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		ServerRule.await(() -> title().endsWith("下载失败"));
		// Only the suffix is added; the rest of the title stays as given in the extra.
		assertEquals("正在下载成长帮手1.1.2-下载失败", title());
		assertFalse(new File(FileUtility.getSDPath(), app.getString(R.string.app_name) + ".apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private String title() {
		View view = notification().contentView.apply(app, new FrameLayout(app));
		return ((TextView) view.findViewById(R.id.update_notification_title)).getText().toString();
	}
}
