/*
 * Receiver of one request's outcome; every hook is empty, so subclasses override only those they
 * need.
 */
package cn.ixmera.czbs.net.http;

/**
 * Callbacks of an asynchronous request, all called on the main thread.
 */
public abstract class AjaxCallBack<T> {

	/** count is the whole length (-1 when unknown), current the bytes there so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
