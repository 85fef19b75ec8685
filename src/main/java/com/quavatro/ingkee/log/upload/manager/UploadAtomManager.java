/*
 * Holds the uid that LogUploader stores and turns it into the parameter map added to the token
 * request URL.
 */
package com.quavatro.ingkee.log.upload.manager;

import java.util.HashMap;

/**
 * 采集公参
 */
public class UploadAtomManager {

    public static final UploadAtomManager ourInstance = new UploadAtomManager();
    public String mUid;
    public HashMap<String, String> atomMap;

    //--- 对外接口
    public static UploadAtomManager getInstance() {
        return ourInstance;
    }

    public void initUid(String uid) {
        mUid = uid;
    }

    /**
     * 采集公参使用
     */
    public HashMap<String, String> getAtomMap() {
        // Each call builds a new map whose only entry is "uid", holding the last value given to
        // initUid, or null if initUid was never called.
        atomMap = new HashMap<>();
        atomMap.put("uid", mUid);
        return atomMap;
    }


}
