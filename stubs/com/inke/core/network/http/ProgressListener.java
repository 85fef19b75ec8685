// Stand-in for the maker's network library (not served): told how an upload goes.
package com.inke.core.network.http;

public interface ProgressListener {
    void onStart();

    void onProgress(long totalBytes, long currentBytes, boolean done, int id);

    void onFinished();

    void onFailure(int errorCode, String errorMsg);
}
