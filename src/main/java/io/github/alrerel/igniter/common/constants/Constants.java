package io.github.alrerel.igniter.common.constants;

/**
 * Shared state of the running app: the login token, the API base address and the chosen node.
 */
public class Constants {
    /** Login token sent in the "token" header; "" when logged out. */
    public static String TOKEN = "";
    /** "https://" + domain + "/index/", set by SplashActivity after the lookup. */
    public static String APIURL = "";
    /** Id of the chosen node; 0 until a node is known, so home refuses to connect. */
    public static int NODEID = 0;
    /** Mode of the chosen node: 1 VIP, 2 SVP. */
    public static int NODEMODEL = 1;
    /**
     * Setting: the address that answers {"domain": "host:port"} for the API. Defaults to the
     * app's own; runs and tests point it elsewhere with -Digniter.lookup=...
     */
    public static final String LOOKUP_URL = System.getProperty("igniter.lookup", "https://elephantspeed.com/domain");
}
