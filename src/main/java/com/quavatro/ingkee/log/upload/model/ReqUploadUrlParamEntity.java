package com.quavatro.ingkee.log.upload.model;

/***
 * One requested resource in the token request
 */
public class ReqUploadUrlParamEntity {
    public String type;
    public long length;
    public String md5;
    public String task;
}
