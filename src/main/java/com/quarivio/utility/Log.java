/*
 * Offers only d and e; the DEBUG check in each method covers every call site that uses this class
 * instead of the platform Log.
 */
package com.quarivio.utility;

import cn.ixmera.czbs.BuildConfig;

/**
 * android.util.Log, silent unless BuildConfig.DEBUG.
 */
public final class Log {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.e(tag, msg);
	}
}
