// Stand-in for the maker's network library (not served): the class that a response body is parsed
// as.
package com.inke.core.network.model;

public class BaseResponse<T> {
    public final Class<T> resultClass;

    public BaseResponse(Class<T> resultClass) {
        this.resultClass = resultClass;
    }
}
