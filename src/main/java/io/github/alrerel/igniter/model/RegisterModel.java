package io.github.alrerel.igniter.model;

/**
 * Request body of "register": the login fields plus admin_id and invite_id (which may be empty),
 * serialised by Gson.
 */
public class RegisterModel extends LoginModel {
    private String admin_id;
    private String invite_id;

    public String getAdmin_id() {
        return admin_id;
    }

    public void setAdmin_id(String admin_id) {
        this.admin_id = admin_id;
    }

    public String getInvite_id() {
        return invite_id;
    }

    public void setInvite_id(String invite_id) {
        this.invite_id = invite_id;
    }
}
