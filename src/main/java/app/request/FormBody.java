/*
 * Holds named request fields and turns them into a JSON object with an "attach" value and a
 * "fieldData" object.
 */
package app.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormBody {
    /**
     * Keys are unique, so a repeated putField keeps only the last value; as a HashMap, its
     * iteration order, and so the order of fieldData, does not follow insertion order.
     */
    public Map<String, Object> fields = new HashMap<>();
    public String attach = "test";


    public JSONObject toJsonObject() throws JSONException {
        JSONObject body = new JSONObject();

        // 拼接 fieldData 字段
        JSONObject fieldData = new JSONObject();
        for (Map.Entry<String, Object> item : fields.entrySet()) {
            String key = item.getKey();

            Object originVal = item.getValue();
            // A null value is written as an empty string rather than dropped.
            if (originVal == null) {
                originVal = "";
            }

            Object JsValue;
            if (originVal instanceof String) {
                JsValue = ((String) originVal);
            } else if (originVal instanceof List) {
                // Each element is put under the same key, so the last one wins: ["a", "b"] gives
                // "b", and an empty list adds no key.
                for (Object para : (List) originVal) {
                    fieldData.put(key, para.toString());
                }
                continue;
            } else if (originVal instanceof JSONArray) {
                JsValue = originVal;
            } else {
                // Other values become strings, so Integer 5 becomes "5"; only a JSONArray keeps
                // its JSON type.
                JsValue = originVal.toString();
            }

            fieldData.put(key, JsValue);
        }

        body.put("attach", attach);
        body.put("fieldData", fieldData);
        return body;
    }

    public void putField(String key, Object jsField) {
        fields.put(key, jsField);
    }
}
