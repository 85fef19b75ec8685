package com.quavatro.ingkee.log.upload.model;

/***
 * 一个待上传的文件
 */
public class UploadFileModel {
    public String filePath;
    public String type;
    public long length;
    public String task;
    /** The MD5 digest in hex. */
    public String realMd5;
    /** The MD5 digest in base64, sent as "md5". */
    public String base64;
    public UploadUrlResultEntity.UploadUrlEntity uploadUrlEntity;
    public int uploadState;
}
