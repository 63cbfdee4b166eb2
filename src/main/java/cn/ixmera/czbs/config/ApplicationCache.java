/*
 * Keeps the logged-in user and a cached list of users in static fields, each backed by persistent
 * storage. The user list is saved as one Gson JSON string in a preferences file named after this
 * class, through SharedPreferencesHelper. The login user is saved field by field in the default
 * shared preferences, where a stored user id of 0 means nobody is logged in. The getters load from
 * storage on the first call. After that they hand out a new list, or a clone of the user, rather
 * than the static object. Loading a stored login user also starts NewMessageUpdaterService.
 */
package cn.ixmera.czbs.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.ixmera.czbs.NewMessageUpdaterService;
import cn.ixmera.czbs.bean.UserInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ApplicationCache {

	private static final String LOGIN_ACCOUNT_TYPE = "LOGIN_ACCOUNT_TYPE";
	private static final String LOGIN_USER_NAME = "LOGIN_USER_NAME";
	private static final String LOGIN_USER_ID = "LOGIN_USER_ID";
	private static final String LOGIN_SCHOOL_ID = "LOGIN_SCHOOL_ID";
	private static final String LOGIN_SCHOOL_NAME = "LOGIN_SCHOOL_NAME";
	private static final String LOGIN_AREA_ABB = "LOGIN_AREA_ABB";
	private static final String LOGIN_ORG_USER_PIC = "LOGIN_ORG_USER_PIC";
    private static final String LOGIN_THUMB_AVATAR = "LOGIN_THUMB_AVATAR";
	private static final String LOGIN_EXTEND_PAGE_URL = "LOGIN_EXTEND_PAGE_URL";

	/**
	 * Null means either not loaded yet or no user logged in. Once it is set, getLoginUser stops
	 * reading preferences and does not start the service again.
	 */
	private static UserInfo LoginUser = null;
	/**
	 * Null until the first successful read or set. After that it holds the list parsed from JSON,
	 * or the list reference passed to setUserListCache.
	 */
	private static List<UserInfo> UserListCache = null;

	private static SharedPreferencesHelper mHelper = new SharedPreferencesHelper();

    /**
     * Get the cache of userinfo list.
     * 获取不同用户缓存
     * @param context 应用程序上下文
     * @return 返回userinfo列表
     */
	public static List<UserInfo> getUserListCache(Context context) {

		// When nothing has been stored, readString returns null and Gson parses a null string to
		// null. The cache then stays null, so the next call reads storage again.
		if (UserListCache == null) {
			String json = mHelper.readString(ApplicationCache.class.getName(),
					ApplicationCache.class.getName() + ".userinfolist", context);
			UserListCache = new Gson().fromJson(json,
					new TypeToken<List<UserInfo>>() {
					}.getType());
			if (UserListCache == null) {
				return null;
			}
		}

		// Copying into a new ArrayList means callers can add or remove entries without changing
		// the cache. The UserInfo elements themselves are still the cached objects.
		List<UserInfo> result = new ArrayList<UserInfo>();
		result.addAll(UserListCache);

		return result;
	}

    /**
     * Set the cache of userinfo list.
     * 设置不同用户缓存
     * @param userlist userinfo列表
     * @param context 应用程序上下文
     */
	public static void setUserListCache(List<UserInfo> userlist,
			Context context) {
		// The cache keeps the caller's list reference rather than a copy. Later edits to that list
		// show up in memory but are only persisted by another call to this method.
		UserListCache = userlist;
		mHelper.write(ApplicationCache.class.getName(),
				ApplicationCache.class.getName() + ".userinfolist",
				new Gson().toJson(userlist), context);

	}

    /**
     * Get the cache of login user.
     * 获取登录用户缓存
     * @param context 应用程序上下文
     * @return 返回登录用户
     */
	public static UserInfo getLoginUser(Context context) {
		UserInfo result = null;
		try {
			if (LoginUser == null) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// 0 is both the default for a missing key and the value setLoginUser(null) writes.
				// So either case counts as logged out.
				int userId = preferences.getInt(LOGIN_USER_ID, 0);
				// 如果用户已登录，则获取UserInfo信息
				if (userId != 0) {
					LoginUser = new UserInfo();
					LoginUser.setUserId(preferences.getInt(LOGIN_USER_ID, 0));
					LoginUser.setUserName(preferences.getString(LOGIN_USER_NAME, null));
					LoginUser.setOrgUserPic(preferences.getString(LOGIN_ORG_USER_PIC, null));
                    LoginUser.setThumbAvatar(preferences.getString(LOGIN_THUMB_AVATAR, null));
					LoginUser.setSchoolId(preferences.getInt(LOGIN_SCHOOL_ID, 0));
					LoginUser.setSchoolName(preferences.getString(LOGIN_SCHOOL_NAME, null));
					LoginUser.setAreaAbb(preferences.getString(LOGIN_AREA_ABB, null));
					LoginUser.setAccountType(preferences.getInt(LOGIN_ACCOUNT_TYPE, 0));
					LoginUser.setExtendPageURL(preferences.getString(LOGIN_EXTEND_PAGE_URL, null));
				}
                //如果登录用户缓存不为空，则开启消息自动更新服务
				if (LoginUser != null)
					context.startService(new Intent(context, NewMessageUpdaterService.class));
			}
			//返回登录用户
			if (LoginUser != null)
				result = (UserInfo) LoginUser.clone();
		} catch (CloneNotSupportedException e) {
			// If the clone fails, the caller gets null, so isLogined reports false even though
			// LoginUser is set.
			e.printStackTrace();
			result = null;
		}
		return result;
	}

    /**
     * Set the cache of login user.
     * 设置登录用户缓存
     * @param context 应用程序上下文
     * @param loginUser 登录用户
     */
	public static void setLoginUser(Context context, UserInfo loginUser) {

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();

		// Logging out writes 0 to every int key and null to every string key. The next
		// getLoginUser after a restart then sees user id 0 and builds nothing.
		if (loginUser == null) {

			editor.putInt(LOGIN_USER_ID, 0);
			editor.putString(LOGIN_USER_NAME, null);
			editor.putString(LOGIN_ORG_USER_PIC, null);
            editor.putString(LOGIN_THUMB_AVATAR, null);
			editor.putString(LOGIN_SCHOOL_NAME, null);
			editor.putInt(LOGIN_SCHOOL_ID, 0);
			editor.putString(LOGIN_AREA_ABB, null);
			editor.putInt(LOGIN_ACCOUNT_TYPE, 0);
			editor.putString(LOGIN_EXTEND_PAGE_URL, null);

		} else {

			editor.putInt(LOGIN_USER_ID, loginUser.getUserId());
			editor.putString(LOGIN_USER_NAME, loginUser.getUserName());
			editor.putString(LOGIN_ORG_USER_PIC, loginUser.getOrgUserPic());
            editor.putString(LOGIN_THUMB_AVATAR, loginUser.getThumbAvatar());
			editor.putString(LOGIN_SCHOOL_NAME, loginUser.getSchoolName());
			editor.putInt(LOGIN_SCHOOL_ID, loginUser.getSchoolId());
			editor.putString(LOGIN_AREA_ABB, loginUser.getAreaAbb());
			editor.putInt(LOGIN_ACCOUNT_TYPE, loginUser.getAccountType());
			editor.putString(LOGIN_EXTEND_PAGE_URL, loginUser.getExtendPageURL());

		}

		// The write is committed synchronously before the in-memory field changes. Storage is
		// updated first, and the cache is then replaced.
		editor.commit();
		// The caller's object is stored directly, not a clone. Changes the caller makes to it
		// later appear in every later getLoginUser result, though not in preferences.
		LoginUser = loginUser;
	}

    /**
     * Determine whether the user is logged in.
     * 判断该用户是否已经登录
     * @param context 应用程序上下文
     * @return true or false
     */
	public static boolean isLogined(Context context) {
		// This goes through getLoginUser, so the first call can load the user from preferences and
		// start the message service as a side effect.
		return getLoginUser(context) != null;
	}
}
