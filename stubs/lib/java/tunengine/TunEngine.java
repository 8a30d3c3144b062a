// Stand-in for the native VPN engine (trojan client plus packet forwarding on the TUN device),
// which is not rebuilt here. The proxy service starts it on the TUN file descriptor and the
// config path(s) and stops it. It reads the trojan config it is given and refuses, by throwing
// an IOException with the reason, one it can't read or parse or that lacks remote_addr or a
// password; a clash config path, when given, must be a readable file. It forwards no packets.
package tunengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TunEngine {
    private volatile boolean running;

    /**
     * Starts on the TUN descriptor with the trojan config file and, when not null, the clash rule
     * config file (null: everything goes through the proxy).
     */
    public synchronized void start(int tunFd, String trojanConfigPath, String clashConfigPath) throws IOException {
        if (running) {
            throw new IOException("engine already running");
        }
        if (tunFd < 0) {
            throw new IOException("invalid TUN descriptor " + tunFd);
        }
        JSONObject config;
        try {
            config = new JSONObject(new String(Files.readAllBytes(new File(trojanConfigPath).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IOException("cannot read trojan config " + trojanConfigPath + ": " + e.getMessage(), e);
        }
        if (config.optString("remote_addr").isEmpty()) {
            throw new IOException("trojan config lacks remote_addr");
        }
        JSONArray passwords = config.optJSONArray("password");
        if (passwords == null || passwords.optString(0).isEmpty()) {
            throw new IOException("trojan config lacks a password");
        }
        if (clashConfigPath != null && !new File(clashConfigPath).canRead()) {
            throw new IOException("cannot read clash config " + clashConfigPath);
        }
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }
}
