package cn.ixmera.czbs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import com.quarivio.utility.AbstractNetworkFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewMessageUpdaterService extends Service implements
		AsyncDatabaseUpdater.DatabaseUpadterCallback {
	public static final int NOTIFICATION_NEW_MESSAGE = 4097;
	private static int UnreadCount = 0;

	private static boolean IsReturnHome = false;
	
	private Timer mBackgroupTimer;
	private TimerTask mTimerTask;
	private DatabaseProvider mDatabaseProvider;
	private MessageInfoDao mMessageInfoDao;

	@Override
	public void onCreate() {
		System.out.println("Service create");
		mBackgroupTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (ApplicationCache.getLoginUser(NewMessageUpdaterService.this) == null)
					return;
				if (mDatabaseProvider == null)
					mDatabaseProvider = new DatabaseProvider(
							NewMessageUpdaterService.this);
				if (mMessageInfoDao == null)
					mMessageInfoDao = new MessageInfoDao(mDatabaseProvider);

				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		        List<RunningTaskInfo> runnings = am.getRunningTasks(2);
		        ComponentName componentName = runnings.isEmpty() ? null : runnings.get(0).topActivity;
		        if (componentName == null || !componentName.getPackageName().equals(getPackageName())) {
					try {
						Thread.sleep(ApplicationConfig.REFRESH_MESSAGE_TIME_BACKGROUP);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		        
				if (AbstractNetworkFactory.isNetworkAvailable(NewMessageUpdaterService.this)) {
					AsyncDatabaseUpdater.updateMessage(mDatabaseProvider,
							NewMessageUpdaterService.this);
				}
			}
		};

		mBackgroupTimer.scheduleAtFixedRate(mTimerTask, 100, ApplicationConfig.REFRESH_MESSAGE_TIME_FRONT);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("Service Bind");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		System.out.println("Service Unbind");
		return true;
	}

	@Override
	public void onDestroy() {
		System.out.println("Service Stop.");
		if (mBackgroupTimer != null)
			mBackgroupTimer.cancel();
		if (mDatabaseProvider != null)
			mDatabaseProvider.closeDatabase();
		
		if(ApplicationCache.isLogined(this))
		{
			Intent intent = new Intent();
			intent.setClass(this, NewMessageUpdaterService.class);
			startService(intent);
		}
		
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onResult(String result) {

		if (ApplicationCache.getLoginUser(this) == null)
			return;
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> runnings = am.getRunningTasks(2);
        ComponentName componentName = runnings.isEmpty() ? null : runnings.get(0).topActivity;
        if (componentName != null && componentName.getPackageName().equals(getPackageName()))
			return;
		
		int tempCount = mMessageInfoDao.findUnreadCount();
		if (tempCount <= UnreadCount) {
			return;
		}
		UnreadCount = tempCount;
		if (UnreadCount <= 0) {
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) mDatabaseProvider
				.getContext().getSystemService(NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_launcher,
				this.getResources().getString(R.string.has_unread_message),
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
		Intent i = new Intent(mDatabaseProvider.getContext(), MainActivity.class);					
		NewMessageUpdaterService.SetReturnHome(true);
		PendingIntent intent = PendingIntent.getActivity(this, 0, i, 0);
		notification.setLatestEventInfo(
				this,
				this.getResources().getString(R.string.has_n_unread_message)
						.replace("?", String.valueOf(UnreadCount)),
				this.getResources().getString(
						R.string.click_to_open_application), intent);
		notificationManager.notify(NOTIFICATION_NEW_MESSAGE, notification);
	}
	
	public synchronized static void SetReturnHome(boolean isReturnHome) {
		IsReturnHome = isReturnHome;
		if(!isReturnHome)
			UnreadCount = 0;
	}

	public static boolean IsReturnHome() {
		return IsReturnHome;
	}
}
