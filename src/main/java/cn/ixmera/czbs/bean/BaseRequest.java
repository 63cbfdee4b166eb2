/*
 * Holds every field any request to the server may carry; a caller sets only those its command
 * needs and serializes the object with Gson, as the conversation screen does for a text reply. The
 * numeric fields are boxed so that unset ones stay null rather than zero.
 */
package cn.ixmera.czbs.bean;

import java.util.List;

/**
 * Request body posted as JSON; fields left null are not sent.
 */
public class BaseRequest {
	/**
	 * Command code choosing the server operation, e.g. CMDConfig.JXHD_SEND_MESSAGE for a reply.
	 */
	private Integer cmd;
	private String account;
	private String psw;
	private String verCode;
	private String appVersion;
	private String sysVersion;
	private String appId;
	/**
	 * userId, areaAbb, schoolId and accountType identify the sender and are copied from the
	 * logged-in UserInfo.
	 */
	private Integer userId;
	private String areaAbb;
	private Integer schoolId;
	private Integer accountType;
	private String groupId;
	private Integer groupType;
	private String updateTime;
	private List<String> hasSend;
	private List<String> hasRead;
	private String msgId;
	private Integer type;
	/**
	 * Text of the message to send; the conversation screen reads it back from the request when the
	 * send succeeds.
	 */
	private String content;
	private List<ContactGroup> groupIdsItem;
	/**
	 * Receivers; for a reply it is a one-entry list holding a Contact with only linkManId and
	 * linkManType set, its other fields left null.
	 */
	private List<Contact> sendeeIdsItem;
	/**
	 * Attachments use the same Image and Audio types a MessageInfo carries.
	 */
	private List<MessageInfo.Image> images;
	private List<MessageInfo.Audio> audios;

	public Integer getCmd() {
		return cmd;
	}

	public void setCmd(Integer cmd) {
		this.cmd = cmd;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPsw() {
		return psw;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}

	public String getVerCode() {
		return verCode;
	}

	public void setVerCode(String verCode) {
		this.verCode = verCode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getAreaAbb() {
		return areaAbb;
	}

	public void setAreaAbb(String areaAbb) {
		this.areaAbb = areaAbb;
	}

	public Integer getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(Integer schoolId) {
		this.schoolId = schoolId;
	}

	public Integer getAccountType() {
		return accountType;
	}

	public void setAccountType(Integer accountType) {
		this.accountType = accountType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Integer getGroupType() {
		return groupType;
	}

	public void setGroupType(Integer groupType) {
		this.groupType = groupType;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public List<String> getHasSend() {
		return hasSend;
	}

	public void setHasSend(List<String> hasSend) {
		this.hasSend = hasSend;
	}

	public List<String> getHasRead() {
		return hasRead;
	}

	public void setHasRead(List<String> hasRead) {
		this.hasRead = hasRead;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<ContactGroup> getGroupIdsItem() {
		return groupIdsItem;
	}

	public void setGroupIdsItem(List<ContactGroup> groupIdsItem) {
		this.groupIdsItem = groupIdsItem;
	}

	public List<Contact> getSendeeIdsItem() {
		return sendeeIdsItem;
	}

	public void setSendeeIdsItem(List<Contact> sendeeIdsItem) {
		this.sendeeIdsItem = sendeeIdsItem;
	}

	public List<MessageInfo.Image> getImages() {
		return images;
	}

	public void setImages(List<MessageInfo.Image> images) {
		this.images = images;
	}

	public List<MessageInfo.Audio> getAudios() {
		return audios;
	}

	public void setAudios(List<MessageInfo.Audio> audios) {
		this.audios = audios;
	}
}
