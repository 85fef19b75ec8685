/*
 * A plain public-field model: a uid plus one entry per file.
 */
package com.quavatro.ingkee.log.upload.model;

import java.util.List;

/***
 * 获取上传地址的请求
 */
public class ReqUploadUrlModel {
    public String uid;
    public List<UploadFileModel> entityList;
}
