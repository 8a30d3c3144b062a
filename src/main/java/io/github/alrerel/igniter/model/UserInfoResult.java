package io.github.alrerel.igniter.model;

/**
 * User info of "userinfo". vip_level is "0" (expired), "1" (VIP) or "2" (SVP); endtime
 * is in seconds. The "data" object alone is cached as "ele_user_info" and parsed back as this class.
 */
public class UserInfoResult extends BaseModel<UserInfoResult> {
    private String user_id;
    private String username;
    private String vip_level;
    private String endtime;

    public String getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getVip_level() {
        return vip_level;
    }

    public String getEndtime() {
        return endtime;
    }
}
