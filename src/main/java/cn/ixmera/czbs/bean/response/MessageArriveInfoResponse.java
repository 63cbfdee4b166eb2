/*
 * Server reply with two lists of strings, readItems and unReadItems; each stays null when the
 * reply omits it.
 */
package cn.ixmera.czbs.bean.response;

import java.util.List;

public class MessageArriveInfoResponse extends BaseResponse {
	private List<String> readItems;
	private List<String> unReadItems;

	public List<String> getReadItems() {
		return readItems;
	}

	public void setReadItems(List<String> readItems) {
		this.readItems = readItems;
	}

	public List<String> getUnReadItems() {
		return unReadItems;
	}

	public void setUnReadItems(List<String> unReadItems) {
		this.unReadItems = unReadItems;
	}
}
