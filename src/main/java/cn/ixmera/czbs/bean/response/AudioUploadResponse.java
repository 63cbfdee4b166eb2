/*
 * Server reply carrying one audio string besides the common state and message.
 */
package cn.ixmera.czbs.bean.response;

public class AudioUploadResponse extends BaseResponse {
	private String audio;

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}
