/*
 * Application subclass that on start installs a crash handler, configures the shared image loader
 * and initializes the database updater. It keeps a list of registered activities so they can all
 * be finished on exit, or all but the login screen on logout. It also holds version data in static
 * Global fields: initGlobal fills them from the package manager and server values, and
 * checkVersion later compares them to offer an update through UpdateService. The crash handler
 * writes the first uncaught exception, with a logcat dump, to a file and then kills the process.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import com.quarivio.utility.FileUtility;
import com.quarivio.utility.Log;
import com.quarivio.utility.TimeUtility;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

public class CZBSApplication extends Application {

	private List<Activity> mActivitys = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The list is created here, before any activity registers, because addActivity writes to
		// it without creating it.
		mActivitys = new LinkedList<Activity>();

		//注册未捕获异常处理
		MyCrashHandler handler = MyCrashHandler.getInstance(this);
		// Every thread without its own handler now sends uncaught exceptions to the single
		// MyCrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		//图片的通用加载器
		initImageLoader(getApplicationContext());

		AsyncDatabaseUpdater.init();
	}



	public static void initImageLoader(Context context) {
		// The loader runs below normal thread priority and keeps one cached size per image in
		// memory. Disk cache files are named by an MD5 of the URI, and the newest queued task runs
		// first.
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging().build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 添加一个Activity
	 *
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// The contains check keeps an activity from being listed twice. On an empty list it is
		// skipped, since nothing can match.
		if (mActivitys != null && mActivitys.size() > 0) {
			if (!mActivitys.contains(activity)) {
				mActivitys.add(activity);
			}
		} else {
			mActivitys.add(activity);
		}
	}

	/**
	 * 释放所有的Activity
	 */

	public void exit() {
		// Activities are finished but never removed from the list, so it keeps its references to
		// them.
		if (mActivitys != null && mActivitys.size() > 0) {
			for (Activity activity : mActivitys) {
				activity.finish();
			}
		}
	}

	public void logout() {
		if (mActivitys != null && mActivitys.size() > 0) {
			for (Activity activity : mActivitys) {
				// LoginActivity instances are left running, so the login screen remains after
				// logout.
				if (!(activity instanceof LoginActivity)) {
					activity.finish();
				}
			}
		}
	}

	public boolean checkVersion(final Context context) {
		boolean flag = false;
		Log.d("version", "serverVersion:" + Global.serverVersion+"\nlocalVersion:"+Global.localVersion);
		// Any difference from the local version name counts, not only a higher one, so server
		// "1.2" against local "1.3" still prompts. An empty server version never prompts. The
		// method returns true only when the dialog is shown.
		if (Global.serverVersion != null && !Global.serverVersion.equals("") && !Global.serverVersion.equals(Global.localVersion)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("检测到有新版本")
			.setMessage(Global.serverVersionDesc)
			.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The download runs in UpdateService, which is given a title that includes the
					// server version and the download URL taken from Global.
					Intent updateIntent = new Intent(context, UpdateService.class);// 创建Intent对象。
					updateIntent.putExtra("title", "正在下载成长帮手" + Global.serverVersion);
					updateIntent.putExtra("url", Global.serverVersionUrl);
					startService(updateIntent);// 开始服务。
				}
			})
			.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
			flag = true;
		}
		return flag;
	}

	public void initGlobal(String serverVersion, String serverVersionUrl, String serverVersionDesc) {
		try {
			// The local version is refreshed on every call. If the lookup throws, the catch below
			// also skips the server fields.
			Global.localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// A null or whitespace-only argument leaves the previous Global value in place, so a
			// blank value never clears older data.
			if (serverVersion != null && !serverVersion.trim().equals("")) {
				Global.serverVersion = serverVersion;
			}
			if (serverVersionUrl != null && !serverVersionUrl.trim().equals("")) {
				Global.serverVersionUrl = serverVersionUrl;
			}
			if (serverVersionDesc != null && !serverVersionDesc.trim().equals("")) {
				Global.serverVersionDesc = serverVersionDesc;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Process-wide version state. Every field starts as an empty string, so checkVersion finds no
	 * update until initGlobal sets a server version.
	 */
	public static class Global {
		public static String localVersion = "";
		public static String serverVersion = "";
		public static String serverVersionUrl = "";
		public static String serverVersionDesc = "";
	}

	/**
	 * 未捕获异常处理类的引用对象
	 */
	public static class MyCrashHandler implements Thread.UncaughtExceptionHandler {
		private Application mApplication;
		/**
		 * Singleton created lazily under the class lock in getInstance. count tallies uncaught
		 * exceptions across all threads.
		 */
		private static MyCrashHandler myCrashHandler;
		private static int count = 0;

		private MyCrashHandler(Application application) {
			mApplication = application;
		}

		/**
		 * Later calls return the first instance and ignore their argument.
		 */
		public synchronized static MyCrashHandler getInstance(CZBSApplication application) {
			if (myCrashHandler != null) {
				return myCrashHandler;
			} else {
				myCrashHandler = new MyCrashHandler(application);
				return myCrashHandler;
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// The message updater service is stopped on every uncaught exception, including those
			// after the first.
			mApplication.stopService(new Intent(mApplication, NewMessageUpdaterService.class));
			System.out.println("程序挂掉了 ");

			// Post-increment tests the old value, so the first crash sees 0 and leaves count at 1;
			// any later crash sees 1 or more.
			if (count++ == 0) {
				//只在第一次捕获到异常时写日志并结束进程
				String errorinfo = getErrorInfo(throwable);
				try {
					File file = new File(FileUtility.getSDPath() + "/xxt.temp.log");
					// Once the log file passes 200 * 1024 = 204800 bytes it is deleted and started
					// fresh; otherwise new entries are appended.
					if (!file.exists()) {
						file.createNewFile();
					} else if (file.length() > 200 * 1024) {
						file.delete();
						file.createNewFile();
					}
					FileWriter fileWriter = new FileWriter(file, true);
					fileWriter.append("\n\n\n--------------" + TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1) + "--------------\n");
					fileWriter.append(errorinfo + "\n");
					fileWriter.append("\n--------------LogCat------------\n");
					// The time and trace are written out before logcat starts, so a failing logcat
					// does not lose them.
					fileWriter.flush();
					// logcat -d dumps the current buffer at every priority (*:V) and exits, so
					// readLine reaches the end of the stream instead of waiting.
					Process logcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "*:V"});
					BufferedReader br = new BufferedReader(new InputStreamReader(logcatProc.getInputStream())); //读信息
					String temp;
					while ((temp = br.readLine()) != null) {
						// Each line is flushed at once, so lines already read stay in the file if
						// a later read fails.
						fileWriter.append(temp + "\n");
						fileWriter.flush();
					}
					fileWriter.append("\n--------------LogCat------------\n");
					fileWriter.flush();
					br.close();
					fileWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached whether or not the log write succeeded, because the catch only prints
				// the error.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		/**
		 * 获取错误的信息
		 *
		 * @param throwable
		 * @return 堆栈信息
		 */
		private String getErrorInfo(Throwable throwable) {
			// The trace is rendered into a string for the log file and also printed to standard
			// error.
			Writer writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			throwable.printStackTrace(pw);
			throwable.printStackTrace();
			pw.close();
			return writer.toString();
		}
	}
}
