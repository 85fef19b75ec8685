// Stand-in for the maker's network library (not served): a file upload to reqUrl.
package com.inke.core.network.http;

import com.inke.core.network.model.BaseRequest;

public class UploadRequest extends BaseRequest {
    public String filePath;
    public String contentType;
}
