/*
 * Tests TrojanConfig as a plain Java object. It checks which combinations of remote address, port,
 * password and CA file make isValidRunningConfig true, and which keys and values
 * generateTrojanConfigJSON writes. The config helper builds every case with certificate checking
 * on and IPv6 off, so each assertion varies a single input.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;

/** The rules of the trojan client config: when it may run, and the JSON of its file. */
public class TrojanConfigTest {
    @Test
    public void runsOnlyWithAddressPortPasswordAndAReadableCaWhenVerifying() throws Exception {
        // A real temporary file gives a readable CA path, and appending ".missing" gives a path
        // that does not exist.
        File ca = File.createTempFile("cacert", ".pem");
        ca.deleteOnExit();
        assertTrue(config("localhost", 443, "pw", ca.getPath()).isValidRunningConfig());
        // 65535 passes while 0 and 65536 fail, so both ends of the TCP port range are checked.
        assertTrue(config("localhost", 65535, "pw", ca.getPath()).isValidRunningConfig());
        assertFalse(config("", 443, "pw", ca.getPath()).isValidRunningConfig());
        assertFalse(config("localhost", 0, "pw", ca.getPath()).isValidRunningConfig());
        assertFalse(config("localhost", 65536, "pw", ca.getPath()).isValidRunningConfig());
        assertFalse(config("localhost", 443, "", ca.getPath()).isValidRunningConfig());
        String missing = ca.getPath() + ".missing";
        assertFalse(config("localhost", 443, "pw", missing).isValidRunningConfig());
        TrojanConfig unverified = config("localhost", 443, "pw", missing);
        // With verification off, the missing CA file no longer blocks running.
        unverified.setVerifyCert(false);
        assertTrue(unverified.isValidRunningConfig());
    }

    @Test
    public void jsonIsAClientConfigWithTheRemoteAndTls() {
        TrojanConfig c = config("example.net", 8443, "secret", "/data/cacert.pem");
        c.setSNI("sni.example.net");
        JsonObject json = JsonParser.parseString(c.generateTrojanConfigJSON()).getAsJsonObject();
        assertEquals("client", json.get("run_type").getAsString());
        // The helper never sets a local port, so 1080 is the value TrojanConfig writes without
        // one.
        assertEquals(1080, json.get("local_port").getAsInt());
        assertEquals("example.net", json.get("remote_addr").getAsString());
        assertEquals(8443, json.get("remote_port").getAsInt());
        // The password is written as the first element of a JSON array, not as a plain string.
        assertEquals("secret", json.getAsJsonArray("password").get(0).getAsString());
        JsonObject ssl = json.getAsJsonObject("ssl");
        assertTrue(ssl.get("verify").getAsBoolean());
        assertEquals("sni.example.net", ssl.get("sni").getAsString());
        assertEquals("/data/cacert.pem", ssl.get("cert").getAsString());
        assertTrue(json.getAsJsonObject("tcp").get("prefer_ipv4").getAsBoolean());
    }

    private static TrojanConfig config(String addr, int port, String password, String caPath) {
        TrojanConfig c = new TrojanConfig();
        c.setRemoteAddr(addr);
        c.setRemotePort(port);
        c.setPassword(password);
        c.setVerifyCert(true);
        c.setEnableIpv6(false);
        c.setCaCertPath(caPath);
        return c;
    }
}
