// Stand-in for the maker's network library (not served): a small HTTP client on HttpURLConnection
// and Gson. Each request runs on its own thread and reports to its callback there.
package com.inke.core.network;

import com.google.gson.Gson;
import com.inke.core.network.http.ProgressListener;
import com.inke.core.network.http.UploadRequest;
import com.inke.core.network.model.BaseRequest;
import com.inke.core.network.model.BaseResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IKNetworkManager {
    public enum REQ_TYPE { POST, PUT }

    public enum BUILD_TYPE { TEXT }

    public interface NetworkCallback<T> {
        void onSuccess(T result);

        /** The HTTP status, or -1 when no answer came. */
        void onFailure(int errorCode);
    }

    private static final IKNetworkManager instance = new IKNetworkManager();
    private final Gson gson = new Gson();

    public static IKNetworkManager getInstance() {
        return instance;
    }

    /** Sends the body as JSON text and parses a 2xx answer as the response's class. */
    public <T> void postAsyncHttp(final BaseRequest request, final BaseResponse<T> response, final NetworkCallback<T> callback) {
        new Thread(() -> {
            int code = -1;
            T result = null;
            try {
                HttpURLConnection connection = open(request.reqUrl, "POST", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(request.reqBody).getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                if (code / 100 == 2) {
                    result = gson.fromJson(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8), response.resultClass);
                }
            } catch (IOException | RuntimeException e) {
                code = -1;
            }
            if (code / 100 == 2) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(code);
            }
        }, "IKNetwork-post").start();
    }

    /** Sends the file with the headers, reporting progress as it is written. */
    public void putAsyncHttp(final UploadRequest request, final Map<String, String> headers, final ProgressListener listener) {
        new Thread(() -> {
            listener.onStart();
            File file = new File(request.filePath);
            try {
                HttpURLConnection connection = open(request.reqUrl, "PUT", request.contentType);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                long total = file.length();
                connection.setFixedLengthStreamingMode(total);
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        listener.onProgress(total, written, written == total, 0);
                    }
                }
                int code = connection.getResponseCode();
                if (code / 100 == 2) {
                    listener.onFinished();
                } else {
                    listener.onFailure(code, connection.getResponseMessage());
                }
            } catch (IOException e) {
                listener.onFailure(-1, e.toString());
            }
        }, "IKNetwork-put").start();
    }

    private static HttpURLConnection open(String url, String method, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        return connection;
    }
}
