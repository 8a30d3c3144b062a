package io.github.alrerel.igniter.model;

/**
 * Reply of "connect" (also read for "quit"): the node's domain (SNI), password, address and
 * port.
 */
public class TroJanModel extends BaseModel<TroJanModel> {
    private String domain;
    private String password;
    private String server_ip;
    private int server_port;

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public int getServer_port() {
        return server_port;
    }
}
