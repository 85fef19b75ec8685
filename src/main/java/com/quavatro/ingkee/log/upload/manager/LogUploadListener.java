package com.quavatro.ingkee.log.upload.manager;

/***
 * 上传日志回调, each call on the main thread
 */
public interface LogUploadListener {

    void onStart();

    void onProgress(long total, long finished);

    void onSuccess(String url);

    /**
     * 1001 no paths, 1002 no files found, 1003 zip failed, 1004 token request failed, 1005 upload
     * failed.
     */
    void onFailure(int code, String msg);
}
