// Stand-in for the service's API server (the real one can't be had): a small HTTPS server on this
// machine that answers the app's lookup and its /index/<path> calls from in-memory state, seeded
// from api-data.json beside this class. Replies are {"code", "msg", "data"}; a token endpoint
// without a known token in the "token" header answers code 401. Test scope only.
//
// Data file notes: "{base}" in any text becomes https://localhost:<port>; a user's "end_days" is
// an offset from the load time (negative = already expired). my_record lists paid orders only,
// and nothing marks an order paid but markPaid (a test's call); paying never extends membership.
// A test's call to answer makes a path slow, broken or silent, until the next ensureStarted.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> PUBLIC = List.of("GET sysconfig", "POST recharge_list",
            "POST register", "POST login", "GET vipnodelist", "GET question", "GET linklist");
    private static final List<String> WITH_TOKEN = List.of("POST quit", "GET userinfo", "POST connect",
            "GET disconnect", "POST pay", "GET my_record", "GET myinvite", "GET user_sign");
    private static boolean started;
    private static ApiServer running;
    private static final Map<String, Map.Entry<Long, String>> ANSWERS = new ConcurrentHashMap<>();

    static class User {
        int id; // also the invite code
        String username, password, vip_level, node_password, signed;
        int invite_num;
        long end_days, end; // end in seconds
    }

    static class Order {
        String orderid, name, pay_type, price, add_time;
        int user_id;
        boolean paid;
    }

    private final String domain;
    private final String base;
    private final JsonObject data;
    private final List<User> users;
    private final List<Order> orders;
    private final Map<String, User> tokens = new HashMap<>();

    private ApiServer(int port) throws IOException {
        domain = "localhost:" + port;
        base = "https://" + domain;
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
            data = JsonParser.parseString(text).getAsJsonObject();
        }
        users = new ArrayList<>(Arrays.asList(GSON.fromJson(data.get("users"), User[].class)));
        for (User u : users) {
            u.end = now() + u.end_days * 86400;
        }
        orders = new ArrayList<>(Arrays.asList(GSON.fromJson(data.get("orders"), Order[].class)));
    }

    /** Starts the server once per JVM on the port of the igniter.lookup setting. */
    public static synchronized void ensureStarted() {
        ANSWERS.clear();
        if (started) {
            return;
        }
        int port = URI.create(System.getProperty("igniter.lookup", "https://localhost:18443/domain")).getPort();
        System.setProperty("java.awt.headless", "true");
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ApiServer api = new ApiServer(port);
            server.createContext("/", api::handle);
            server.createContext("/icon/", ApiServer::icon);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = api;
        } catch (BindException e) {
            // Already bound: another sandbox class loader of this JVM started it.
        } catch (Exception e) {
            throw new IllegalStateException("API server did not start", e);
        }
        started = true;
    }

    /** Marks an order paid (only tests call this); it then shows in my_record. */
    public static void markPaid(String orderid) {
        running.paid(orderid);
    }

    /**
     * Requests to path (such as "/index/linklist") wait delayMs, then get the real reply when body
     * is null, no reply at all when it is "", else body as it stands (only tests call this).
     */
    public static void answer(String path, long delayMs, String body) {
        ANSWERS.put(path, new AbstractMap.SimpleEntry<>(delayMs, body));
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("apiserver.keystore", "target/api-server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private synchronized void paid(String orderid) {
        orders.stream().filter(o -> o.orderid.equals(orderid)).forEach(o -> o.paid = true);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map.Entry<Long, String> answer = ANSWERS.get(ex.getRequestURI().getPath());
        if (answer != null) {
            try {
                Thread.sleep(answer.getKey());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if ("".equals(answer.getValue())) {
                ex.close();
                return;
            } else if (answer.getValue() != null) {
                send(ex, 200, "text/html; charset=utf-8", answer.getValue().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        JsonObject reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        ex.getRequestHeaders().getFirst("token"), json);
            }
        } catch (RuntimeException e) {
            reply = reply(500, String.valueOf(e), null);
        }
        send(ex, "404".equals(str(reply, "code")) ? 404 : 200, "application/json; charset=utf-8",
                GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** /icon/<name>.png: a small flag-sized PNG in a colour taken from the name. */
    private static void icon(HttpExchange ex) throws IOException {
        int[] pixels = new int[48 * 32];
        Arrays.fill(pixels, ex.getRequestURI().getPath().hashCode() & 0xffffff);
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 48, 32, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(String method, String path, String token, JsonObject body) {
        if (path.equals("/domain")) {
            return obj("domain", domain);
        }
        String name = path.startsWith("/index/") ? path.substring(7) : "";
        boolean needsToken = WITH_TOKEN.contains(method + " " + name);
        if (!needsToken && !PUBLIC.contains(method + " " + name)) {
            return reply(404, "接口不存在", null);
        }
        User user = tokens.get(token);
        if (needsToken && user == null) {
            return reply(401, "登录过期", null);
        }
        if (body.has("admin_id") && !str(data, "admin_id").equals(str(body, "admin_id"))) {
            return reply(400, "admin_id 无效", null);
        }
        switch (name) {
            case "sysconfig":
                return reply(200, "ok", data.get("config"));
            case "recharge_list":
                return reply(200, "ok", obj("vip", data.get("vip"), "svp", data.get("svp"),
                        "pay_way", pick(data.getAsJsonArray("pay_way"), "id", "name", "type")));
            case "register":
                return register(body);
            case "login":
                return login(body);
            case "quit":
                tokens.remove(token);
                return reply(200, "退出成功", null);
            case "userinfo":
                return reply(200, "ok", obj("user_id", user.id, "username", user.username,
                        "vip_level", level(user), "endtime", String.valueOf(user.end)));
            case "vipnodelist":
                return reply(200, "ok", obj(
                        "vip_list", pick(data.getAsJsonArray("vip_nodes"), "id", "icon", "country", "city", "ping"),
                        "svp_list", pick(data.getAsJsonArray("svp_nodes"), "id", "icon", "country", "city", "ping")));
            case "connect":
                return connect(user, body);
            case "disconnect":
                return reply(200, "已断开", null);
            case "pay":
                return pay(user, body);
            case "my_record": { // paid orders only, newest first
                JsonArray list = new JsonArray();
                orders.stream().filter(o -> o.user_id == user.id && o.paid).forEach(o -> list.add(GSON.toJsonTree(o)));
                return reply(200, "ok", pick(list, "orderid", "name", "pay_type", "price", "add_time"));
            }
            case "myinvite":
                return reply(200, "ok", obj("code", user.id, "invite_num", user.invite_num,
                        "url", base + "/reg?code=" + user.id,
                        "content", String.join("|", GSON.fromJson(data.get("invite_tips"), String[].class))));
            case "user_sign":
                return sign(user);
            case "question":
                return reply(200, "ok", data.get("faq"));
            default: // linklist
                return reply(200, "ok", data.get("links"));
        }
    }

    private JsonObject register(JsonObject body) {
        String username = str(body, "username");
        String password = str(body, "password");
        if (username.isEmpty() || password.isEmpty()) {
            return reply(400, "账号和密码不能为空", null);
        }
        if (find(username) != null) {
            return reply(400, "该账号已注册", null);
        }
        User u = new User();
        u.id = users.stream().mapToInt(x -> x.id).max().orElse(10000) + 1;
        u.username = username;
        u.password = password;
        u.vip_level = "1";
        u.end = now() + data.get("register_hours").getAsLong() * 3600;
        u.node_password = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String invite = str(body, "invite_id");
        users.stream().filter(x -> String.valueOf(x.id).equals(invite)).forEach(x -> x.invite_num++);
        users.add(u);
        return tokenReply(u, "注册成功");
    }

    private JsonObject login(JsonObject body) {
        User u = find(str(body, "username"));
        if (u == null || !u.password.equals(str(body, "password"))) {
            return reply(400, "账号或密码错误", null);
        }
        return tokenReply(u, "登录成功");
    }

    private JsonObject connect(User user, JsonObject body) {
        String level = level(user);
        boolean svp = "2".equals(str(body, "vip_node"));
        if ("0".equals(level)) {
            return reply(400, "会员已过期,请续费", null);
        }
        if (svp && !"2".equals(level)) {
            return reply(400, "SVP节点需要SVP会员", null);
        }
        JsonObject node = byId(data.getAsJsonArray(svp ? "svp_nodes" : "vip_nodes"), str(body, "node_id"));
        if (node == null) {
            return reply(400, "节点不存在", null);
        }
        return reply(200, "ok", obj("domain", str(node, "sni"), "password", user.node_password,
                "server_ip", str(node, "host"), "server_port", node.get("port").getAsInt()));
    }

    private JsonObject pay(User user, JsonObject body) {
        JsonArray plans = data.getAsJsonObject("vip").getAsJsonArray("list").deepCopy();
        plans.addAll(data.getAsJsonObject("svp").getAsJsonArray("list"));
        JsonObject plan = byId(plans, str(body, "recharge_id"));
        JsonObject way = byId(data.getAsJsonArray("pay_way"), str(body, "pay_id"));
        if (plan == null || way == null) {
            return reply(400, "套餐或支付方式不存在", null);
        }
        Date now = new Date();
        Order o = new Order();
        o.orderid = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", orders.size() + 1);
        o.user_id = user.id;
        o.name = str(plan, "name");
        o.pay_type = str(way, "name");
        o.price = new BigDecimal(str(plan, "price")).multiply(new BigDecimal(str(plan, "discount")))
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
        o.add_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        orders.add(0, o);
        return reply(200, "ok", obj("type", str(way, "type"), "web", str(way, "web"),
                "payurl", base + "/pay/" + o.orderid, "price", o.price));
    }

    private JsonObject sign(User user) {
        String today = LocalDate.now().toString();
        if (today.equals(user.signed)) {
            return reply(400, "今日已签到", null);
        }
        user.signed = today;
        long minutes = data.get("sign_minutes").getAsLong();
        user.end = Math.max(user.end, now()) + minutes * 60;
        return reply(200, "签到成功", obj("sign_time", String.valueOf(minutes),
                "sign_quota", str(data, "sign_quota_mb"), "endtime", String.valueOf(user.end)));
    }

    private JsonObject tokenReply(User u, String msg) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return reply(200, msg, obj("access_token", token));
    }

    /** "0" once the membership has ended, else the stored level ("1" VIP, "2" SVP). */
    private static String level(User u) {
        return u.end > now() ? u.vip_level : "0";
    }

    private User find(String username) {
        return users.stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    private static JsonObject byId(JsonArray list, String id) {
        return list.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(o -> str(o, "id").equals(id)).findFirst().orElse(null);
    }

    /** Copies of the objects in list with just the given keys. */
    private static JsonArray pick(JsonArray list, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = new JsonObject();
            for (String k : keys) {
                o.add(k, e.getAsJsonObject().get(k));
            }
            out.add(o);
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject reply(int code, String msg, Object data) {
        return obj("code", code, "msg", msg, "data", data); // a null data is left out
    }

    /** A JSON object of the given key, value pairs, in that order. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }
}
