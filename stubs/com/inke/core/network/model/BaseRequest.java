// Stand-in for the maker's network library (not served): a request's address, method, body kind
// and body.
package com.inke.core.network.model;

import com.inke.core.network.IKNetworkManager;

public class BaseRequest {
    public String reqUrl;
    public IKNetworkManager.REQ_TYPE reqType;
    public IKNetworkManager.BUILD_TYPE buildType;
    public Object reqBody;
}
