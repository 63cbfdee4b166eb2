/*
 * Shared constants for the client. They cover the server endpoints, all built on URL_ROOT, plus
 * network and thread-pool sizes, message paging, the local database name, version and tables, and
 * message refresh intervals.
 */
package cn.ixmera.czbs.config;

public interface ApplicationConfig {

	public static final String APP_ID = "cn.qtone.czbs";
	public static final String VERSION = "1_1_1";

	public static final String URL_ROOT = "http://app.example/";
    // 上传图片
    public static final String URL_UPLOAD_IMAGE =  URL_ROOT
            + "mobile/pull/upload/msgpic/";

    // 上传语音
    public static final String URL_UPLOAD_AUDIO =  URL_ROOT
            + "mobile/pull/upload/audio/";
	// 获取系统类接口服务
	public static final String URL_SYS = URL_ROOT + "mobile/pull/combine/sys";
    // 获取 校讯通应用类接口服务
	public static final String URL_JXHD = URL_ROOT + "mobile/pull/combine/jxhd";
    // 获取 通讯录应用类接口服务
	public static final String URL_ADDRESS = URL_ROOT + "mobile/pull/combine/address";
	// 获取( 系统类 / 应用类 ) API 的历史版本
	public static final String URL_HISTORY = URL_ROOT + "mobile/pull/f/version/" + VERSION;

	/**
	 * Values are in milliseconds, so 20 * 1000 is 20 seconds.
	 */
	public static final int CONNECTION_TIMEOUT = 20 * 1000;
	public static final int THERAD_POOL_COUNT = 5;
    public static final int MESSAGE_PAGE_NUMBER = 15;

	public static final String DATABSE_NAME = "XiaoXunTong.db";
	public static final int DATABSE_VERSION = 1;
	public static final int DATABSE_VERSION_OLD = 1;

    /**
     * 40 * 1000 is 40000 ms for the foreground interval. 20 * 1000 is 20000 ms for the background
     * one.
     */
    public static final long REFRESH_MESSAGE_TIME_FRONT = 40 * 1000;
    public static final long REFRESH_MESSAGE_TIME_BACKGROUP = 20 * 1000;

	public enum DATABSE_TABLE {
		MESSAGE_INFO, CONTACT, CONTACT_GROUP
	}

}
