/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), a third-party service that
 * is not part of this project. It reports nothing: every method does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng's real onResume and onPause track app sessions; these stubs track nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
