/*
 * Server reply listing contact groups in groupList, which stays null when the reply omits it.
 */
package cn.ixmera.czbs.bean.response;

import cn.ixmera.czbs.bean.ContactGroup;

import java.util.List;

public class ContactGroupResponse extends BaseResponse {
	private List<ContactGroup> groupList;

	public List<ContactGroup> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<ContactGroup> groupList) {
		this.groupList = groupList;
	}
}
