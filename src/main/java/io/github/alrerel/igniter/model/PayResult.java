package io.github.alrerel.igniter.model;

/**
 * Reply of "pay": type "1" or "3", web "1" (browser) or "2" (WeChat pay screen).
 */
public class PayResult extends BaseModel<PayResult> {
    private String type;
    private String web;
    private String payurl;
    private String price;

    public String getType() {
        return type;
    }

    public String getWeb() {
        return web;
    }

    public String getPayurl() {
        return payurl;
    }

    public String getPrice() {
        return price;
    }
}
