package io.github.alrerel.igniter.model;

/**
 * One pay way of the recharge list; type "1" to "3" picks its icon.
 */
public class PayWayModel {
    private String id;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
