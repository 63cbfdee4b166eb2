/*
 * Login reply: three version strings and, in items, the identities of the account, one UserInfo
 * each.
 */
package cn.ixmera.czbs.bean.response;

import cn.ixmera.czbs.bean.UserInfo;

import java.util.List;

public class LoginResponse extends BaseResponse {
	private String versionCode;
	private String versionUrl;
	private String versionDesc;
	/**
	 * Each identity carries its own userId, school and account type.
	 */
	private List<UserInfo> items;

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}

	public List<UserInfo> getItems() {
		return items;
	}

	public void setItems(List<UserInfo> items) {
		this.items = items;
	}
}
