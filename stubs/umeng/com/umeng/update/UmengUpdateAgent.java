/*
 * Stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent), a third-party service that is
 * not part of this project. It checks for nothing: every method does nothing.
 */
package com.umeng.update;

import android.content.Context;

/**
 * Umeng's real update checks for a newer version and prompts; this stub never prompts.
 */
public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void update(Context context) {
	}
}
