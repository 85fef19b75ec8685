/*
 * Checks the JSON that request objects build. Each request carries its request name under
 * headerInfos and its fields under content.fieldData, and a form body turns each field value into
 * a string. Field maps are compared after their keys are sorted, because JSONObject gives no fixed
 * key order.
 */
package app.request;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

public class RequestTest {

    @Test
    public void authLoginRequestCarriesItsNameAndFields() throws Exception {
        AuthLoginRequest request = new AuthLoginRequest();
        request.setAesKey("key");
        request.setSysCode("sys");
        JSONObject json = new JSONObject(request.toJsonString());
        assertEquals("authLoginUrl", json.getJSONObject("headerInfos").getString("requestName"));
        // The test never sets attach, so the value "test" comes from the request itself.
        assertEquals("test", json.getJSONObject("content").getString("attach"));
        assertEquals("{\"aeskey\":\"key\",\"syscode\":\"sys\"}", sorted(json.getJSONObject("content").getJSONObject("fieldData")));
    }

    @Test
    public void accessCodeRequestSendsANullFieldEmpty() throws Exception {
        AccessCodeRequest request = new AccessCodeRequest();
        request.setAndroidId("a");
        request.setDeviceId("d");
        // A null field must still appear, as an empty string, rather than be dropped.
        request.setErrorDesc(null);
        request.setRequestUrl("u");
        JSONObject json = new JSONObject(request.toJsonString());
        assertEquals("getAccessCodeDailySdk", json.getJSONObject("headerInfos").getString("requestName"));
        assertEquals("{\"androidId\":\"a\",\"deviceId\":\"d\",\"errorDesc\":\"\",\"requestUrl\":\"u\"}",
                sorted(json.getJSONObject("content").getJSONObject("fieldData")));
    }

    @Test
    public void aListKeepsItsLastElementAndAnEmptyListIsLeftOut() throws Exception {
        FormBody body = new FormBody();
        // Only the last element, 3, of the list is kept. The empty list gives no key at all, and
        // the number 7 becomes the string "7".
        body.putField("ids", Arrays.asList(1, 2, 3));
        body.putField("none", Collections.emptyList());
        body.putField("count", 7);
        assertEquals("{\"count\":\"7\",\"ids\":\"3\"}", sorted(body.toJsonObject().getJSONObject("fieldData")));
    }

    /**
     * Copies the keys into a TreeMap so the JSON text comes out in alphabetical key order and can
     * be compared as a string.
     */
    private static String sorted(JSONObject json) throws Exception {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return new JSONObject(map).toString();
    }
}
