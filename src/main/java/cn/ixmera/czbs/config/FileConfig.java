package cn.ixmera.czbs.config;

/**
 * User Application Configuration files.
 * 应用程序配置文件
 */
public class FileConfig {

    /**SharedPreferences file name.
     * 应用程序SharedPreferences配置文件名称
     */
	public static String SHAREDPREFERENCES_FILE_NAME = "XXT_SETTING";
}
