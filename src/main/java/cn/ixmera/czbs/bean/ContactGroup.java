/*
 * A named group of contacts; its groupId is a String here, while Contact.groupId is an int.
 */
package cn.ixmera.czbs.bean;

public class ContactGroup {
	private String groupId;
	private String groupName;
	private int groupType;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
}
