/*
 * Downloads the APK named by the "url" extra to a file named after the app in the SD root, with
 * progress shown in notification 0. On success the system installer is opened and the notification
 * is pointed at it, and the service then stops. The static isDownLoad flag makes further start
 * requests do nothing while a download runs; success and failure both clear it. On failure the
 * title shows an error and the service stays running.
 */
package cn.ixmera.czbs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.ixmera.czbs.net.FinalHttp;
import cn.ixmera.czbs.net.http.AjaxCallBack;

import com.quarivio.utility.FileUtility;

import java.io.File;
import java.io.IOException;

public class UpdateService extends Service {
	private FinalHttp mFinalHttp;
	private String mUrl;
	private String mTitle;
	private String mUpdateFilePath = null;
	private NotificationManager mUpdateNotificationManager = null;
	private Notification mUpdateNotification = null;
	/**
	 * Static, so it covers every instance of the service; while it is true, onStartCommand ignores
	 * new intents.
	 */
	private static boolean isDownLoad = false;
	@Override
	public void onCreate() {
		super.onCreate();
		mFinalHttp = new FinalHttp();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && !isDownLoad){
			mTitle = intent.getStringExtra("title");
			mUrl =intent.getStringExtra("url");
			try {
				// The path is the SD root, a separator, the app name and ".apk", e.g.
				// "<sd>/App.apk". If building the path fails, a toast is shown and nothing is
				// downloaded.
				mUpdateFilePath = FileUtility.getSDPath() + File.separator + getResources().getString(R.string.app_name)
						+ ".apk";
			} catch (Resources.NotFoundException e) {
				Toast.makeText(getApplicationContext(), "SD卡连接失败", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return super.onStartCommand(intent, flags, startId);
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "创建文件失败", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return super.onStartCommand(intent, flags, startId);
			}
			File file = new File(mUpdateFilePath);
			// Any earlier file at this path is deleted before the new download.
			if (file.exists()) {
				file.delete();
			}
			mUpdateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // 获得系统的通知管理器
			mUpdateNotification = new Notification(); // 创建一个通知

			mUpdateNotification.icon = R.drawable.ic_launcher; // 设置图标
			mUpdateNotification.tickerText = "开始下载"; // 设置状态栏提示文本
			// 为通知添加视图
			mUpdateNotification.contentView = new RemoteViews(getPackageName(), R.layout.update_notification);

			// 为下载完成的通知设置其点击启动的动作,在下载完成前，设置为空
			PendingIntent updatePendingIntent = PendingIntent
					.getActivity(this, 0, new Intent(), 0);
			mUpdateNotification.contentIntent = updatePendingIntent;
			// 发布通知
			mUpdateNotificationManager.notify(0, mUpdateNotification);
			// Set before the download starts so that a repeated start is ignored.
			isDownLoad = true;
			apkDownLoad(mUrl, mUpdateFilePath);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void apkDownLoad(String url,final String path) {
		if (mFinalHttp != null) {
			mFinalHttp.download(url, path, true, new AjaxCallBack<File>() {
				@Override
				public void onLoading(long count, long current) {
					isDownLoad = true;
					// Integer percentage, e.g. count 2,000,000 and current 500,000 give 25.
					int progress = (int) (current * 100 / count); // 转换成百分比
					String probress = new StringBuilder().append(progress).append("%").toString();
					mUpdateNotification.contentView.setTextViewText(R.id.update_notification_title,
							new StringBuilder().append(mTitle).append("-").append(probress).toString());
					mUpdateNotification.contentView.setProgressBar(R.id.update_notification_progress, 100, progress,
							false);
					mUpdateNotificationManager.notify(0, mUpdateNotification);

					super.onLoading(count, current);
				}
				
				@Override
				public void onFailure(Throwable t, String strMsg) {
					// The partial file is removed only when a failure message is present.
					if(strMsg != null){
						File file = new File(path);
						if(file.exists()){
							file.delete();
						}
					}
					// Cleared so a later start can retry.
					isDownLoad = false;
					mUpdateNotification.contentView.setTextViewText(R.id.update_notification_title, new StringBuilder()
							.append(mTitle).append("-").append("下载失败").toString());
					mUpdateNotificationManager.notify(0, mUpdateNotification);
					super.onFailure(t, strMsg);
				}

				@Override
				public void onSuccess(File t) {
					isDownLoad = false;
					Uri uri = Uri.fromFile(t);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(installIntent);
					// Tapping the finished notification opens the installer again; the final
					// notify also plays the default sound.
					PendingIntent updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
					mUpdateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
					mUpdateNotification.contentView.setTextViewText(R.id.update_notification_title,
							"下载完成,点击安装。");
					mUpdateNotification.contentIntent = updatePendingIntent;
					mUpdateNotificationManager.notify(0, mUpdateNotification);
					UpdateService.this.stopSelf();
					super.onSuccess(t);
				}
			});

		}
	}
}
