/*
 * Base for requests built as a header plus a form body and serialized together to JSON. Subclasses
 * set the header's request name and add body fields through putBodyField.
 */
package app.request;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest2 {

    public HeaderInfo headerInfo = new HeaderInfo();
    public FormBody body = new FormBody();


    public FormBody getBody() {
        return body;
    }

    public void putBodyField(String key, Object jsField) {
        getBody().putField(key, jsField);
    }

    // --------------- Header 配置字段 ---------------

    /**
     * 获取请求头
     */
    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    /**
     * The output has the shape {"headerInfos": header, "content": body}, with body built by
     * FormBody.toJsonObject.
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("headerInfos", getHeaderInfo().toJsonObject());
        json.put("content", getBody().toJsonObject());
        return json.toString();
    }
}
