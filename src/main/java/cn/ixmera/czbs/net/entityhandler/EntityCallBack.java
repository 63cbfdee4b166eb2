/*
 * Callback that reports progress as current out of count, plus a done flag.
 */
package cn.ixmera.czbs.net.entityhandler;

public interface EntityCallBack {
	void callBack(long current, long count, boolean done);
}
