// Stand-in for the analytics client, which is not rebuilt: makeUrl builds the query for real, and
// sendTrackData writes each event as one JSON line to the log instead of sending it.
package com.quavatro.ingkee.tracker;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.logger.IKLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Trackers {
    private static final Trackers instance = new Trackers();
    private final Gson gson = new Gson();

    public static Trackers getInstance() {
        return instance;
    }

    /** The url with the params appended as an encoded query; a null value is sent empty. */
    public String makeUrl(String url, Map<String, String> params) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            result.append(separator)
                    .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            separator = '&';
        }
        return result.toString();
    }

    public void sendTrackData(Object data, String key, String type) {
        JsonObject event = new JsonObject();
        event.addProperty("key", key);
        event.addProperty("type", type);
        event.add("data", gson.toJsonTree(data));
        IKLog.d("Trackers", gson.toJson(event));
    }
}
