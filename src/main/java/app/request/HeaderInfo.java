package app.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request's header: its name, sent as {"requestName": name}.
 */
public class HeaderInfo {

    public String requestName;

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestName", requestName);
        return json;
    }
}
