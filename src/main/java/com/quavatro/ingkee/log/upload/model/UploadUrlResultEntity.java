package com.quavatro.ingkee.log.upload.model;

import java.util.List;
import java.util.Map;

/***
 * The token answer: one entry per requested resource
 */
public class UploadUrlResultEntity {
    public List<UploadUrlEntity> response;

    public static class UploadUrlEntity {
        public String url;
        /** The headers for the upload, each name with its values. */
        public Map<String, List<String>> headers;
    }
}
