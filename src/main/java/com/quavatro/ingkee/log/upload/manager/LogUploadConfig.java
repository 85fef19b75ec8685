package com.quavatro.ingkee.log.upload.manager;

import android.content.Context;

/***
 * 上传日志 config
 *
 */

public interface LogUploadConfig {

    /***
     * 业务名
     * @return
     */
    String getBizName();

    /***
     * 用户uid
     * @return
     */
    String getUid();

    /***
     * 获取 token 请求url
     * @return
     */
    String getTokenUrl();

    /**
     * Must be non-null: it backs the shake detector and the storage root of the zip.
     */
    Context getContext();
}
