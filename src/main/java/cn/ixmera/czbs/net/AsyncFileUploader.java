/*
 * Uploads files to an HTTP endpoint on a shared fixed-size thread pool and reports progress
 * through callbacks posted to a Handler. The image and audio helpers only pick a base URL and
 * delegate to uploadFile for one file or uploadFiles for a list. Each upload appends the logged-in
 * user's id and account type as path segments to the base URL before calling Form.doPost.
 * Callbacks for one call are posted from a single pool thread to the same Handler, so they arrive
 * in order: beforeUpload, then one onUpload per file for lists, then afterUpload.
 */
package cn.ixmera.czbs.net;

import android.content.Context;
import android.os.Handler;

import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFileUploader {

    /**
     * Shared by every upload call in this class; tasks beyond the configured thread count wait in
     * the executor's queue, so uploads from separate calls may finish in any order.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);
    /**
     * Created when the class is first initialized, so it binds to that thread's Looper; every
     * callback below is posted here instead of running on a pool thread.
     */
    final static Handler mHandler = new Handler();

    /**
     * Both methods are invoked through mHandler; responseStr in afterUpload is null when
     * Form.doPost threw an IOException.
     */
    public interface FileUploaderCallBack {
        void beforeUpload(File file);

        void afterUpload(File file, String responseStr);
    }

    /**
     * Called as beforeUpload once, onUpload once per file in list order, then afterUpload once
     * with each file mapped to its response, null for a failed one; for an empty list afterUpload
     * gets a null map rather than an empty one.
     */
    public interface FileListUploaderCallBack {
        void beforeUpload(String URL, List<File> files);

        void onUpload(String URL, File file, String responseStr);

        void afterUpload(String URL, Map<File, String> responseStrs);
    }

    @Deprecated
    public static void uploadJpegImage(final Context context, final File file) {
        uploadJpegImage(context, file, null);
    }

    @Deprecated
    public static void uploadJpegImage(final Context context, final File file,
            final FileUploaderCallBack callback) {
        // Passes Form.JPEG as the content type, unlike uploadImage, which calls the uploadFile
        // overload that takes no content type.
        uploadFile(context, "http://upload.example/mobile/pull/upload/msgpic/", file, Form.JPEG,
                callback);
    }

    @Deprecated
    public static void uploadPngImage(final Context context, final File file) {
        uploadPngImage(context, file, null);
    }

    @Deprecated
    public static void uploadPngImage(final Context context, final File file,
            final FileUploaderCallBack callback) {
        uploadFile(context, "http://upload.example/mobile/pull/upload/msgpic/", file, Form.PNG,
                callback);
    }

    public static void uploadImage(final Context context, final File file) {
        uploadImage(context, file, null);
    }

    public static void uploadImage(final Context context, final File file,
            final FileUploaderCallBack callback) {
        uploadFile(context, "http://upload.example/mobile/pull/upload/msgpic/", file, callback);
    }

    public static void uploadImages(final Context context,
            final List<File> files) {
        uploadImages(context, files, null);
    }

    public static void uploadImages(final Context context,
            final List<File> files, final FileListUploaderCallBack callback) {
        uploadFiles(context, "http://upload.example/mobile/pull/upload/msgpic/", files, callback);
    }

    public static void uploadAudio(final Context context, final File file) {
        uploadAudio(context, file, null);
    }

    public static void uploadAudio(final Context context, final File file,
            final FileUploaderCallBack callback) {
        uploadFile(context, "http://upload.example/mobile/pull/upload/audio/", file, callback);
    }

    public static void uploadAudios(final Context context,
            final List<File> files) {
        uploadAudios(context, files, null);
    }

    public static void uploadAudios(final Context context,
            final List<File> files, final FileListUploaderCallBack callback) {
        uploadFiles(context, "http://upload.example/mobile/pull/upload/audio/", files, callback);
    }

    @Deprecated
    public static void uploadFile(final Context context, final String url,
            final File file, final String contentType) {
        uploadFile(context, url, file, contentType, null);
    }

    @Deprecated
    public static void uploadFile(final Context context, final String url,
            final File file, final String contentType,
            final FileUploaderCallBack callback) {
        // A null file is ignored with no callback at all; a missing file throws a
        // NullPointerException on the caller's thread before anything is queued.
        if (file != null) {
            if (!file.exists()) {
                throw new NullPointerException("File (" + file.getName()
                        + ") not exists.");
            }
            pool.execute(new Runnable() {
                // Kept as a field of the task because the posted afterUpload runnable reads it
                // after it is assigned, which a reassigned local could not allow.
                String responseStr = null;

                @Override
                public void run() {
                    // Read on the pool thread when the task runs, so it reflects the login state
                    // at upload time, not when uploadFile was called.
                    UserInfo userInfo = ApplicationCache
                            .getLoginUser(context);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.beforeUpload(file);
                            }
                        });
                    }
                    try {
                        // For example, a base URL ending in msgpic/ with user id 42 and account
                        // type 1 posts to that URL followed by 42/1.
                        responseStr = Form.doPost(url + userInfo.getUserId()
                                + "/" + userInfo.getAccountType(),
                                file, contentType);
                    } catch (IOException e) {
                        // The failure is only logged; afterUpload still fires, with responseStr
                        // left null.
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.afterUpload(file, responseStr);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same flow as the deprecated overload above, but Form.doPost is called without a content
     * type.
     */
    public static void uploadFile(final Context context, final String url,
            final File file, final FileUploaderCallBack callback) {
        if (file != null) {
            if (!file.exists()) {
                throw new NullPointerException("File (" + file.getName()
                        + ") not exists.");
            }
            pool.execute(new Runnable() {
                String responseStr = null;

                @Override
                public void run() {
                    UserInfo userInfo = ApplicationCache
                            .getLoginUser(context);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.beforeUpload(file);
                            }
                        });
                    }
                    try {
                        responseStr = Form.doPost(url + userInfo.getUserId()
                                + "/" + userInfo.getAccountType(),
                                file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.afterUpload(file, responseStr);
                            }
                        });
                    }
                }
            });
        }
    }

    public static void uploadFiles(final Context context, final String url,
            final List<File> files, final FileListUploaderCallBack callback) {
        // A null list does nothing and fires no callback.
        if (files != null) {
            if (files.isEmpty()) {
                if (callback != null) {
                    // An empty list skips the pool and posts both callbacks in a single runnable,
                    // with null in place of the response map.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.beforeUpload(url, files);
                            callback.afterUpload(url, null);
                        }
                    });
                }
            } else {
                pool.execute(new Runnable() {
                    // Unlike the single-file path, the user is read when this task object is
                    // built, on the calling thread, not when it runs.
                    UserInfo userInfo = ApplicationCache
                            .getLoginUser(context);
                    String responseStr = null;

                    @Override
                    public void run() {
                        if (callback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.beforeUpload(url, files);
                                }
                            });
                        }
                        // Filled on the pool thread and handed to afterUpload only after the loop
                        // ends; as File is the key, a file listed twice keeps only its last
                        // response.
                        final Map<File, String> maps = new HashMap<File, String>();
                        // Files are posted one after another on a single pool thread, so one list
                        // never runs uploads in parallel.
                        for (final File file : files) {
                            // a failed upload must not reuse the previous file's response
                            responseStr = null;
                            try {
                                responseStr = Form.doPost(
                                        url + userInfo.getUserId() + "/"
                                                + userInfo.getAccountType(),
                                        file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Copied to a final local because responseStr is overwritten for the
                            // next file before the posted onUpload may run.
                            final String fileResponseStr = responseStr;
                            if (callback != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onUpload(url, file,
                                                fileResponseStr);
                                    }
                                });
                            }
                            maps.put(file, responseStr);
                        }
                        // Posted after every onUpload runnable from the loop, so the Handler
                        // delivers it last.
                        if (callback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.afterUpload(url, maps);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

}
