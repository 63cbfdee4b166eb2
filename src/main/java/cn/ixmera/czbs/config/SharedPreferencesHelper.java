package cn.ixmera.czbs.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every call opens the named preference file again. Callers choose the file, and ApplicationCache
 * uses its own class name, separate from the default preferences it uses for the login user.
 */
public final class SharedPreferencesHelper {

    /**
     * Insert String value into the preferences editor,
     * its key is the one that you supplied.
     *
     * @param fileName 要访问的配置文件名称
     * @param key 用于标示数据的唯一键值
     * @param value 要写入SharedPreferences中的数据
     * @param context 应用程序上下文
     */
	public void write(String fileName, String key, String value,
			Context context) {
		// commit() blocks until the value is written. Its boolean result is ignored here.
		SharedPreferences.Editor sp = getEditor(fileName, context);
		sp.putString(key, value);
		sp.commit();
	}

    /**
     * Use the current preferences to retrieve your String value.
     *
     * @param fileName 要访问的配置文件名称
     * @param key 用于标示数据的唯一键值
     * @param context 应用程序上下文
     * @return 返回SharedPreferences中的数据
     */
	public String readString(String fileName, String key, Context context) {
		// A missing key reads as null, which getUserListCache treats as nothing stored.
		return getSharedPreferences(fileName, context).getString(key, null);
	}

    /**
     * Insert Boolean value into the preferences editor,
     * its key is the one that you supplied.
     *
     * @param fileName 要访问的配置文件名称
     * @param key 用于标示数据的唯一键值
     * @param value 要写入SharedPreferences中的数据
     * @param context 应用程序上下文
     */
	public void write(String fileName, String key, boolean value,
			Context context) {
		SharedPreferences.Editor sp = getEditor(fileName, context);
		sp.putBoolean(key, value);
		sp.commit();
	}

    /**
     * Use the current preferences to retrieve your Boolean value.
     *
     * @param fileName 要访问的配置文件名称
     * @param key 用于标示数据的唯一键值
     * @param context 应用程序上下文
     * @return 返回SharedPreferences中的数据
     */
	public boolean readBoolean(String fileName, String key, Context context) {
		// A missing key reads as false, so an absent value and a stored false look the same.
		return getSharedPreferences(fileName, context).getBoolean(key, false);
	}


    /**
     * Gets the primary preferences for a package.
     * 获取一个SharedPreferences对象
     *
     * @param fileName 要访问的配置文件名称
     * @param context 应用程序上下文
     * @return 返回一个SharedPreferences对象
     */
	private SharedPreferences getSharedPreferences(String fileName,
			Context context) {
        // MODE_PRIVATE restricts the file to this application.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}


    /**
     * Create a new Editor for these preferences, through which you can make modifications to the data in the preferences and atomically commit those changes back to the persistent preference.
     * 获取一个Editor对象
     *
     * @param fileName 要访问的配置文件名称
     * @param context 应用程序上下文
     * @return 返回一个Editor对象
     */
	private SharedPreferences.Editor getEditor(String fileName, Context context) {
		return getSharedPreferences(fileName, context).edit();
	}
}
