/*
 * Daily access-code request: it names itself in the header, and its setters put device ids, an
 * error description and a request URL into the body.
 */
package app.request;

public class AccessCodeRequest extends BaseRequest2 {

    public AccessCodeRequest() {
        getHeaderInfo().setRequestName("getAccessCodeDailySdk");
    }

    /**
     * Each setter stores one body field; calling it again replaces the earlier value.
     */
    public void setAndroidId(String androidId) {
        putBodyField("androidId", androidId);
    }

    public void setDeviceId(String deviceId) {
        putBodyField("deviceId", deviceId);
    }

    public void setErrorDesc(String errorDesc) {
        putBodyField("errorDesc", errorDesc);
    }

    public void setRequestUrl(String requestUrl) {
        putBodyField("requestUrl", requestUrl);
    }

}
