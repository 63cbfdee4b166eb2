/*
 * Numeric command codes. The first digit groups them: 1xxxx for SYS_ commands, 2xxxx for JXHD_
 * commands and 3xxxx for ADDRESS_ commands, with sequential values inside each group.
 */
package cn.ixmera.czbs.config;

public interface CMDConfig {

	public static final int SYS_LOGIN = 10001; // 系统用户登录命令
	public static final int SYS_LOGOUT = 10002; // 系统用户注销命令
	public static final int SYS_PASSWORD_FORGET = 10003; // 忘记密码请求命令
	public static final int SYS_PASSWORD_RESET = 10004; // 重置用户密码命令
	public static final int SYS_TRENDS_PASSWORD = 10005; // 获取动态密码命令
	public static final int SYS_HISTORY = 10006; // 版本兼容接口

	/**
	 * The JXHD_ and ADDRESS_ codes start at x0101 rather than x0001, unlike the SYS_ codes.
	 */
	public static final int JXHD_NEW_MESSAGE_LIST = 20101; // 获取最新消息列表命令
	public static final int JXHD_SEND_MESSAGE = 20102; // 用户发送消息命令
	public static final int JXHD_MESSAGE_RECEIVED_INFO = 20103; // 返回消息命令
	public static final int JXHD_RESEND_MESSAGE = 20104; // 重发消息命令
	public static final int JXHD_RECEIVED_MESSAGE = 20105; // 用户回执消息命令

	public static final int ADDRESS_GROUP_LIST = 30101; // 获取联系人分组命令
	public static final int ADDRESS_GROUP_CONTACT_LIST = 30102; // 获取联系人列表命令
	public static final int ADDRESS_CONTACT_DIALOG_HISTORY = 30103; // 获取联系人消息
	public static final int ADDRESS_REPLY = 30104; // 写信给联系人

}
