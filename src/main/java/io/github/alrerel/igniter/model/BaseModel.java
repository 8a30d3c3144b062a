package io.github.alrerel.igniter.model;

/**
 * Reply wrapper of every API call: {"code": int, "msg": String, "data": T}. A subclass that
 * names itself (or a List of itself) as T gets "data" parsed into its own class; a raw BaseModel
 * leaves data as Gson's generic map or list.
 */
public class BaseModel<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
