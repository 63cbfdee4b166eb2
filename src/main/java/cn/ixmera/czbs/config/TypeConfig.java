/*
 * Integer type codes for accounts, message channels, message content, message modes and contact
 * groups. The groups reuse 0, 1 and 2, so compare a field only against constants from its own
 * group.
 */
package cn.ixmera.czbs.config;

public interface TypeConfig {

	public static final int ACCOUNT_TYPE_PARENTS = 2; // 家长
	public static final int ACCOUNT_TYPE_TEACHER = 1; // 教师

	public static final int MESSAGE_TYPE_CLIENT = 1; // 客户端消息
	public static final int MESSAGE_TYPE_SMS = 2; // 短信消息
	/**
	 * MESSAGE_TYPE_TEXT and MESSAGE_TYPE_CLIENT are both 1, and MESSAGE_TYPE_IMAGE and
	 * MESSAGE_TYPE_SMS are both 2.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1; // 文本消息
	public static final int MESSAGE_TYPE_IMAGE = 2; // 图片消息
    public static final int MESSAGE_TYPE_SOUND = 3; // 语音消息
	public static final int MESSAGE_MODE_UNGROUP = 0; //协议类型：非群组
	public static final int MESSAGE_MODE_GROUP = 1; //协议类型：群组
	public static final int MESSAGE_MODE_PERSONAL = 2; //协议类型：私信

	public static final int CONTACT_GROUP_TYPE_TEACHER = 1; // 老师的联系组
	public static final int CONTACT_GROUP_TYPE_PARENTS = 2; // 家长的联系组

}
