/*
 * Reply to a send: msgId is the server's id for the new message, and the four counts mean the same
 * as in MessageCount, flat in the reply. The conversation screen uses only msgId, as the id of its
 * stored reply.
 */
package cn.ixmera.czbs.bean.response;

public class SendMessageResponse extends BaseResponse {
	private String msgId;
	private int msgUnReadCount;
	private int msgReadCount;
	private int smsUnSuccessCount;
	private int smsSuccessCount;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getMsgUnReadCount() {
		return msgUnReadCount;
	}

	public void setMsgUnReadCount(int msgUnReadCount) {
		this.msgUnReadCount = msgUnReadCount;
	}

	public int getMsgReadCount() {
		return msgReadCount;
	}

	public void setMsgReadCount(int msgReadCount) {
		this.msgReadCount = msgReadCount;
	}

	public int getSmsUnSuccessCount() {
		return smsUnSuccessCount;
	}

	public void setSmsUnSuccessCount(int smsUnSuccessCount) {
		this.smsUnSuccessCount = smsUnSuccessCount;
	}

	public int getSmsSuccessCount() {
		return smsSuccessCount;
	}

	public void setSmsSuccessCount(int smsSuccessCount) {
		this.smsSuccessCount = smsSuccessCount;
	}
}
