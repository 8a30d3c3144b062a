/*
 * Holds the sign-in data: sign_quota, sign_time and endtime. All three are kept as plain strings,
 * exactly as received, with no parsing or validation, on top of BaseModel<SignResult>.
 */
package io.github.alrerel.igniter.model;

public class SignResult extends BaseModel<SignResult> {
    private String sign_quota;
    private String sign_time;
    private String endtime;

    public String getSign_quota() {
        return sign_quota;
    }

    public void setSign_quota(String sign_quota) {
        this.sign_quota = sign_quota;
    }

    public String getSign_time() {
        return sign_time;
    }

    public void setSign_time(String sign_time) {
        this.sign_time = sign_time;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
}
