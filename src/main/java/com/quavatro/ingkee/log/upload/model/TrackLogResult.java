/*
 * A plain public-field model whose only field is a url string.
 */
package com.quavatro.ingkee.log.upload.model;

/***
 * 上传结果打点
 */
public class TrackLogResult {
    public String url;
}
