/*
 * Runs file downloads on a shared fixed-size thread pool and reports them back on the main thread.
 * download queues a task that calls fetch on a worker thread, and every call to the AjaxCallBack
 * is posted through a main-looper Handler, so onLoading, onSuccess and onFailure all run on the
 * main thread. fetch streams the response into the target file, appending when the server honours
 * a Range request, and reports each chunk to an EntityCallBack. The callback built in download
 * throttles those reports to at most one per PROGRESS_RATE, except the final one, which always
 * goes through. Any IOException, including a status other than 200 or 206, ends in a single
 * onFailure; otherwise onSuccess follows the last progress report.
 */
package cn.ixmera.czbs.net;

import android.os.Handler;
import android.os.Looper;

import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.net.entityhandler.EntityCallBack;
import cn.ixmera.czbs.net.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files on a background thread and reports to an AjaxCallBack on the main thread.
 */
public class FinalHttp {

	/** Least time between two progress reports, in milliseconds. */
	private static final long PROGRESS_RATE = 1000;
	/**
	 * The server sends 416 when a Range starts at or past the end of the resource; fetch reads
	 * that as the file already being complete.
	 */
	private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

	/**
	 * Static, so every FinalHttp instance shares the same worker threads; downloads beyond the
	 * pool size wait in its queue.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);

	/**
	 * All callbacks pass through this one main-thread queue, so they arrive in the order they were
	 * posted.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into the file target. With isResume, a partial target is continued with a Range
	 * request; a server that ignores the range sends the whole file again.
	 */
	public void download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callback) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				try {
					fetch(url, file, isResume, new EntityCallBack() {
						// Each download builds its own anonymous callback, so this throttle state
						// is per download; starting at 0 means the first chunk is always reported.
						private long lastTime = 0;

						@Override
						public void callBack(final long current, final long count, boolean done) {
							long now = System.currentTimeMillis();
							// Example: chunks arriving at t, t+400 ms and t+1100 ms report at t
							// and t+1100 and skip t+400; the done report ignores the rate.
							if (done || now - lastTime >= PROGRESS_RATE) {
								lastTime = now;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onLoading(count, current);
									}
								});
							}
						}
					});
					// Posted only after fetch returns, so on the main queue it comes after the
					// final onLoading that the done callback posted.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(file);
						}
					});
				} catch (final IOException e) {
					e.printStackTrace();
					// The exception is final so the posted Runnable can hand it to onFailure on
					// the main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
	}

	private static void fetch(String url, File file, boolean isResume, EntityCallBack entityCallBack)
			throws IOException {
		// The resume offset is the length already on disk, and only with isResume; without it the
		// file is rewritten from byte 0.
		long start = isResume && file.exists() ? file.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(ApplicationConfig.CONNECTION_TIMEOUT);
			conn.setReadTimeout(ApplicationConfig.CONNECTION_TIMEOUT);
			if (start > 0)
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			int code = conn.getResponseCode();
			// This shortcut is taken only for a ranged request; a 416 without a Range falls
			// through to the status check and fails.
			if (start > 0 && code == HTTP_RANGE_NOT_SATISFIABLE) {
				// nothing is left after the part already there: the file is whole
				entityCallBack.callBack(start, start, true);
				return;
			}
			// A 200 reply to a Range request carries the whole body, so the offset drops to 0 and
			// the file is overwritten rather than appended.
			if (code != HttpURLConnection.HTTP_PARTIAL)
				start = 0;
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			long length = conn.getContentLength();
			// Example: start 1000 and a 206 with Content-Length 500 give count 1500; an unknown
			// length (-1) makes count -1.
			long count = length < 0 ? -1 : start + length;
			long current = start;
			InputStream in = conn.getInputStream();
			// The file is opened for append only while the offset is still positive, that is,
			// after a 206 reply.
			OutputStream out = new FileOutputStream(file, start > 0);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					current += len;
					entityCallBack.callBack(current, count, false);
				}
			} finally {
				out.close();
				in.close();
			}
			// With an unknown length, count is replaced by the bytes written, so the last
			// onLoading shows count equal to current.
			entityCallBack.callBack(current, count < 0 ? current : count, true);
		} finally {
			// Runs on success, on a 416 return and on any exception, releasing the connection in
			// every case.
			conn.disconnect();
		}
	}
}
