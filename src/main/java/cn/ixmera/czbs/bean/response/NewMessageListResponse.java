/*
 * Server reply with new messages in items and, in groupsendstat, the current counts of own group
 * sends, which is the list MessageInfoDao.updateCount takes.
 */
package cn.ixmera.czbs.bean.response;

import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;

import java.util.List;

public class NewMessageListResponse extends BaseResponse {
	private List<MessageInfo> items;
	private List<MessageCount> groupsendstat;

	public List<MessageInfo> getItems() {
		return items;
	}

	public void setItems(List<MessageInfo> items) {
		this.items = items;
	}

	public List<MessageCount> getGroupsendstat() {
		return groupsendstat;
	}

	public void setGroupsendstat(List<MessageCount> groupsendstat) {
		this.groupsendstat = groupsendstat;
	}
}
