/*
 * Server reply with an original and a thumb address, the same pair a MessageInfo.Image holds.
 */
package cn.ixmera.czbs.bean.response;

public class ImageUploadResponse extends BaseResponse {
	private String original;
	private String thumb;

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
