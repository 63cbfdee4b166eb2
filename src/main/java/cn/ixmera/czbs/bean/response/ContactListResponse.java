/*
 * Server reply listing contacts in manList, which stays null when the reply omits it.
 */
package cn.ixmera.czbs.bean.response;

import cn.ixmera.czbs.bean.Contact;

import java.util.List;

public class ContactListResponse extends BaseResponse {
	private List<Contact> manList;

	public List<Contact> getManList() {
		return manList;
	}

	public void setManList(List<Contact> manList) {
		this.manList = manList;
	}
}
