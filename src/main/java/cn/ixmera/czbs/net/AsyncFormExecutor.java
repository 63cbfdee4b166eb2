/*
 * Sends form POST requests through Form.doPost on a shared fixed-size thread pool. One overload
 * reports through the callback on the pool thread itself, another posts the callback to a Handler,
 * and the third drops the result. The what code is echoed back so one callback can tell requests
 * apart.
 */
package cn.ixmera.czbs.net;

import android.os.Handler;

import cn.ixmera.czbs.config.ApplicationConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFormExecutor {

    private static ExecutorService pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);
    final static Handler mHandler = new Handler();

    /**
     * Calls formResult directly on the pool thread. On IOException the what code is replaced by 0
     * and result is still null, so 0 marks failure for this overload.
     */
    public static void executePost(final String URL,
            final Map<String, String> parameters, final int what,
            final FromCallback callback) {
        pool.submit(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = Form.doPost(URL, parameters);
                    callback.formResult(what, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.formResult(0, result);
                }
            }
        });
    }

    /**
     * Always reports through mHandler, success or not; on any exception result becomes the
     * exception's message, which may itself be null.
     */
    public static void executePost(final String URL,
            final String parameters, final int what, final FromCallback callback) {
        pool.submit(new Runnable() {
            String result = null;
            @Override
            public void run() {
                try {
                    result = Form.doPost(URL, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = e.getMessage();
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.formResult(what, result);
                        }
                    });
                }
            }
        });
    }

    /**
     * The response is discarded and a failure is only logged.
     */
    public static void executePost(final String URL, final String parameters) {
        pool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Form.doPost(URL, parameters);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static interface FromCallback {
        void formResult(int what, String result);
    }

}
