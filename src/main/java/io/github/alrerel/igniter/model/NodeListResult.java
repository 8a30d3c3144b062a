package io.github.alrerel.igniter.model;

/**
 * One node of the node list: id is compared with Constants.NODEID; ping is in ms.
 */
public class NodeListResult {
    private int id;
    private String icon;
    private String country;
    private String city;
    private String ping;

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getPing() {
        return ping;
    }
}
