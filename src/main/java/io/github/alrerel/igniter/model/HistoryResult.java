/*
 * Serves as both wrapper and row type: Gson parses data into a list of HistoryResult, and each
 * row's getters return that order's fields as sent.
 */
package io.github.alrerel.igniter.model;

import java.util.List;

/**
 * Purchase records of "my_record": data is the list of orders.
 */
public class HistoryResult extends BaseModel<List<HistoryResult>> {
    private String orderid;
    private String name;
    private String pay_type;
    private String price;
    private String add_time;

    public String getOrderid() {
        return orderid;
    }

    public String getName() {
        return name;
    }

    public String getPay_type() {
        return pay_type;
    }

    public String getPrice() {
        return price;
    }

    public String getAdd_time() {
        return add_time;
    }
}
