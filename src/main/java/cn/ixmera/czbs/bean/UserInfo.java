/*
 * One identity as the server returns it in LoginResponse.items. Its userId scopes the rows
 * MessageInfoDao reads and writes, and userId, accountType, areaAbb and schoolId are copied into
 * each BaseRequest.
 */
package cn.ixmera.czbs.bean;

import java.io.Serializable;

/**
 * One identity of the logged-in account.
 */
public class UserInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private int userId;
	private String userName;
	private String orgUserPic;
	private String thumbAvatar;
	private int schoolId;
	private String schoolName;
	private String areaAbb;
	private int accountType;
	private String extendPageURL;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getAreaAbb() {
		return areaAbb;
	}

	public void setAreaAbb(String areaAbb) {
		this.areaAbb = areaAbb;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getExtendPageURL() {
		return extendPageURL;
	}

	public void setExtendPageURL(String extendPageURL) {
		this.extendPageURL = extendPageURL;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies the fields; they are ints and Strings, and Strings cannot change, so
		// the copy shares nothing that can be altered.
		return super.clone();
	}
}
