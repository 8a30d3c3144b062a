package io.github.alrerel.igniter.model;

/**
 * One plan. discount is a factor such as "0.8" ("1.0" = no discount); advance "1" marks
 * the recommended plan.
 */
public class VipListItemModel {
    private String id;
    private String name;
    private String quota;
    private String price;
    private String discount;
    private String advance;
    private String remarks;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQuota() {
        return quota;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getAdvance() {
        return advance;
    }

    public String getRemarks() {
        return remarks;
    }
}
