/*
 * Status codes for server responses, login results and message delivery. RESPONSE_STATE_SUCCESS,
 * LOGIN_STATE_SUCCESS and MESSAGE_STATE_CLIENT all equal 1, so a value only means something next
 * to the field it came from.
 */
package cn.ixmera.czbs.config;

public interface StateConfig {

	public static final int RESPONSE_STATE_SUCCESS = 1; // 请求成功
	public static final int RESPONSE_STATE_ASK_LOGIN = 101;   // 请求错误，提示需要重新登录
	public static final int RESPONSE_STATE_EXCEPTION = 102; // 请求错误，服务器异常
	public static final int RESPONSE_STATE_UNKNOW_CMD = 201; // 请求错误，未知命令
	public static final int RESPONSE_STATE_REQUEST_CONTENT_ERROR = 202; // 请求错误，请求内容错误
	public static final int RESPONSE_STATE_UNKNOW_ERROR = 999; // 请求错误，未知错误

	public static final int LOGIN_STATE_SUCCESS = 1; // 登录成功
	public static final int LOGIN_STATE_FAILD = 0; // 登录失败

	public static final int MESSAGE_STATE_CLIENT = 1; // 消息只通过客户端发送成功
	public static final int MESSAGE_STATE_SMS = 2; // 消息通过客户端和短信发送成功

}
