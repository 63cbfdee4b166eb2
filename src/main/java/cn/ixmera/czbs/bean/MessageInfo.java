/*
 * One message as the server sends it and as the message screens show it. The same type serves
 * received messages, own replies and own group sends, told apart by msgMode and isSended; the DAO
 * flattens it into one MESSAGE_INFO row, turning images and audios into JSON text and messageCount
 * into four count columns.
 */
package cn.ixmera.czbs.bean;

import java.util.List;

/**
 * A message: msgMode 0 is one of a conversation with a contact, 1 an own group send.
 * unreadCount (conversation rows of the message list) and isSended (1 for an own reply) are filled from the database.
 */
public class MessageInfo {
	private String msgId;
	/**
	 * Set from the row's MSG_MODE; InterlocutionActivity sets TypeConfig.MESSAGE_MODE_UNGROUP on
	 * its replies.
	 */
	private int msgMode;
	private int linkManId;
	/**
	 * Boxed and may be null; its getter is named getLinkMandType.
	 */
	private Integer linkManType;
	private String orgUserPic;
	private String thumbAvatar;
	private String linkManName;
	private String content;
	/**
	 * Never null after pack, which turns a missing list into an empty one; the conversation shows
	 * every image but only the first audio.
	 */
	private List<Image> images;
	private List<Audio> audios;
	/**
	 * Local replies use the TimeUtility.TIME_STYLE_DATE_TIME_1 format; the DAO sorts by this value
	 * as text.
	 */
	private String dateTime;
	/**
	 * Always set by pack but may be null on other objects, in which case the DAO writes NULL
	 * counts.
	 */
	private MessageCount messageCount;
	private int unreadCount;
	private int isSended;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getMsgMode() {
		return msgMode;
	}

	public void setMsgMode(int msgMode) {
		this.msgMode = msgMode;
	}

	public int getLinkManId() {
		return linkManId;
	}

	public void setLinkManId(int linkManId) {
		this.linkManId = linkManId;
	}

	public Integer getLinkMandType() {
		return linkManType;
	}

	public void setLinkManType(Integer linkManType) {
		this.linkManType = linkManType;
	}

	public String getOrgUserPic() {
		return orgUserPic;
	}

	public void setOrgUserPic(String orgUserPic) {
		this.orgUserPic = orgUserPic;
	}

	public String getThumbAvatar() {
		return thumbAvatar;
	}

	public void setThumbAvatar(String thumbAvatar) {
		this.thumbAvatar = thumbAvatar;
	}

	public String getLinkManName() {
		return linkManName;
	}

	public void setLinkManName(String linkManName) {
		this.linkManName = linkManName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public List<Audio> getAudios() {
		return audios;
	}

	public void setAudios(List<Audio> audios) {
		this.audios = audios;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public MessageCount getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(MessageCount messageCount) {
		this.messageCount = messageCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getIsSended() {
		return isSended;
	}

	public void setIsSended(int isSended) {
		this.isSended = isSended;
	}

	/**
	 * original is opened when tapped; thumb is shown in the row.
	 */
	public static class Image {
		private String original;
		private String thumb;

		public String getOriginal() {
			return original;
		}

		public void setOriginal(String original) {
			this.original = original;
		}

		public String getThumb() {
			return thumb;
		}

		public void setThumb(String thumb) {
			this.thumb = thumb;
		}
	}

	/**
	 * The url's last path segment names the cached file; seconds is the length shown in the row.
	 */
	public static class Audio {
		private String url;
		private int seconds;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getSeconds() {
			return seconds;
		}

		public void setSeconds(int seconds) {
			this.seconds = seconds;
		}
	}
}
