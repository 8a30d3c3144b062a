package io.github.alrerel.igniter.model;

/**
 * Invite info of "myinvite". The data's invite code is its "code" field, read through the
 * inherited getCode(); content holds the tips joined with "|".
 */
public class InviteResult extends BaseModel<InviteResult> {
    private String url;
    private String content;
    private int invite_num;

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public int getInvite_num() {
        return invite_num;
    }
}
