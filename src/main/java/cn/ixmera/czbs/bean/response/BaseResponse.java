/*
 * Common fields of every server reply. resultState is boxed so a reply without it stays null,
 * which the conversation screen treats as a network failure.
 */
package cn.ixmera.czbs.bean.response;

public class BaseResponse {
	private Integer resultState;
	private String resultMsg;

	public Integer getResultState() {
		return resultState;
	}

	public void setResultState(Integer resultState) {
		this.resultState = resultState;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
