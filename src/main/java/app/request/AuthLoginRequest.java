/*
 * Login request that names itself in the header and carries an AES key and a system code as body
 * fields.
 */
package app.request;

public class AuthLoginRequest extends BaseRequest2 {

    public AuthLoginRequest() {
        getHeaderInfo().setRequestName("authLoginUrl");
    }

    public void setAesKey(String aeskey) {
        putBodyField("aeskey", aeskey);
    }

    public void setSysCode(String syscode) {
        putBodyField("syscode", syscode);
    }

}
