/*
 * Holds one server's client settings in mutable fields that the setters fill;
 * generateTrojanConfigJSON() serializes them and isValidRunningConfig() checks that they are
 * enough to run. Globals keeps one shared instance and sets its CA path when it is initialized.
 */
package io.github.alrerel.igniter;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * The trojan client config: the local socks listener, the remote server and its TLS settings.
 * generateTrojanConfigJSON() gives the text of the config file the proxy engine reads.
 */
public class TrojanConfig {
    // The local socks listener, on this machine's loopback address.
    private final String localAddr = "127.0.0.1";
    /**
     * Fixed: no setter changes the port or the local address.
     */
    private final int localPort = 1080;
    private String remoteAddr = "";
    /**
     * Defaults to 443; a setter accepts any int and only validation checks the range.
     */
    private int remotePort = 443;
    private String password = "";
    private boolean verifyCert = true;
    private boolean enableIpv6 = false;
    private String sni = "";
    private String caCertPath = "";

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    public void setSNI(String sni) {
        this.sni = sni;
    }

    public void setCaCertPath(String caCertPath) {
        this.caCertPath = caCertPath;
    }

    /** A remote address, a port in 1..65535, a password and, when verifying, a readable CA file. */
    public boolean isValidRunningConfig() {
        // Port 0 or 70000 fails here, as does a null or empty address or password.
        if (isEmpty(remoteAddr) || remotePort < 1 || remotePort > 65535 || isEmpty(password)) {
            return false;
        }
        // With verifyCert off, the CA path is not checked at all; with it on, the file must exist
        // and be readable.
        return !verifyCert || (!isEmpty(caCertPath) && new File(caCertPath).canRead());
    }

    public String generateTrojanConfigJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("run_type", "client");
        json.addProperty("local_addr", localAddr);
        json.addProperty("local_port", localPort);
        json.addProperty("remote_addr", remoteAddr);
        json.addProperty("remote_port", remotePort);
        JsonArray passwords = new JsonArray();
        // The single password is written as a one-element array.
        passwords.add(password);
        json.add("password", passwords);
        JsonObject ssl = new JsonObject();
        ssl.addProperty("verify", verifyCert);
        // Hostname checking follows the same flag as certificate checking, so turning verifyCert
        // off disables both.
        ssl.addProperty("verify_hostname", verifyCert);
        ssl.addProperty("cert", caCertPath);
        ssl.addProperty("sni", sni);
        json.add("ssl", ssl);
        JsonObject tcp = new JsonObject();
        // IPv4 is preferred unless IPv6 is enabled.
        tcp.addProperty("prefer_ipv4", !enableIpv6);
        json.add("tcp", tcp);
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(json);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
