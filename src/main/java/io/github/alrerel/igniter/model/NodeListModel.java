/*
 * Holds two lists of NodeListResult entries, vip_list and svp_list. Their snake_case field names
 * serve as the keys a reflection-based JSON mapper such as Gson matches.
 */
package io.github.alrerel.igniter.model;

import java.util.List;

public class NodeListModel {
    private List<NodeListResult> vip_list;
    private List<NodeListResult> svp_list;

    public List<NodeListResult> getVip_list() {
        return vip_list;
    }

    public void setVip_list(List<NodeListResult> vip_list) {
        this.vip_list = vip_list;
    }

    public List<NodeListResult> getSvp_list() {
        return svp_list;
    }

    public void setSvp_list(List<NodeListResult> svp_list) {
        this.svp_list = svp_list;
    }
}
