package io.github.alrerel.igniter.model;

import java.util.List;

/**
 * Plans of one tier (vip or svp) of the recharge list, and the tier's tips text.
 */
public class VipModel {
    private List<VipListItemModel> list;
    private String content;

    public List<VipListItemModel> getList() {
        return list;
    }

    public String getContent() {
        return content;
    }
}
