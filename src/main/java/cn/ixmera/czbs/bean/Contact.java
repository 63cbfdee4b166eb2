/*
 * A contact a message can be addressed to. It is Serializable so a whole Contact can travel as an
 * Intent extra, which is how the conversation screen receives it. equals is not overridden, so
 * lists of contacts match entries by identity.
 */
package cn.ixmera.czbs.bean;

import java.io.Serializable;

public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Compared with MessageInfo.linkManId to match messages to this contact, and stored as
	 * LINK_MAN_ID.
	 */
	private int linkManId;
	private String linkManName;
	private String orgUserPic;
	private String thumbAvatar;
	/**
	 * Boxed, so it may be null; it is copied unchanged into replies and their stored rows.
	 */
	private Integer linkManType;
	private String remarks;
	private String phone;
	private String dialReq;
	private int groupId;

	public int getLinkManId() {
		return linkManId;
	}

	public void setLinkManId(int linkManId) {
		this.linkManId = linkManId;
	}

	public String getLinkManName() {
		return linkManName;
	}

	public void setLinkManName(String linkManName) {
		this.linkManName = linkManName;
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

	public Integer getLinkManType() {
		return linkManType;
	}

	public void setLinkManType(Integer linkManType) {
		this.linkManType = linkManType;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDialReq() {
		return dialReq;
	}

	public void setDialReq(String dialReq) {
		this.dialReq = dialReq;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
