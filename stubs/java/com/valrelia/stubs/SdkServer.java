package com.valrelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's own server (not part of the SDK), in memory on 127.0.0.1:18923: each path the SDK
 * calls answers {"code":0,"data":{…}} or {"code":N,"message":"…"}, /captcha/image a PNG, any other path 404.
 */
public class SdkServer {
    public static final int PORT = 18923;
    private static final long DAY = 86400000L;
    private static SdkServer running;

    /** What tests may read: CollectApi reports, /dc posts, zone and role notices, captcha texts by token;
     * bound third-party keys and SMS codes while holding this server's lock. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> dcPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> zones = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final Map<String, String> captchas = Collections.synchronizedMap(new HashMap<String, String>());
    /** order_no → the create parameters plus order_no, bs_trade_no, owner, time, status ("unpaid"/"paid"). */
    public final Map<String, Map<String, String>> orders =
            Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

    private final Map<String, Map<String, String>> accounts = new HashMap<>(); // uid → account
    public final Map<String, String> thirds = new HashMap<>();   // platform:id (or token, auth code) → uid
    public final Map<String, String> smsCodes = new HashMap<>(); // country:phone → code
    private final Map<String, String> tokens = new HashMap<>();   // access token → uid
    private final Set<String> touristTokens = new HashSet<>();
    private final Random random = new Random();
    private long nextUid = 100001;
    private long nextOrder = 1;
    private HttpServer http;

    public static synchronized SdkServer start() {
        if (running == null) {
            try {
                running = new SdkServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    private SdkServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        listen();
    }

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized String smsCode(String phone) {
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            if (e.getKey().endsWith(":" + phone)) return e.getValue();
        }
        return null;
    }

    /** Forgets every account, session, code, order and record. */
    public synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[] { captchas, orders, accounts, thirds, tokens, smsCodes }) {
            m.clear();
        }
        touristTokens.clear();
        reports.clear();
        dcPosts.clear();
        zones.clear();
        roles.clear();
    }

    /** Down while the action runs (connections refused, as with no server), then answering again. */
    public <T> T offline(java.util.concurrent.Callable<T> action) throws Exception {
        http.stop(0);
        try {
            return action.call();
        } finally {
            listen();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            q.putAll(parse(in.hasNext() ? in.next() : ""));
        }
        byte[] body;
        if (path.equals("/captcha/image")) {
            String text = captchas.get(q.get("token"));
            body = text == null ? null : png(text);
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String json;
            try {
                Object data = answer(path, q, ex.getRequestHeaders().getFirst("Host"));
                json = data == null ? null : "{\"code\":0,\"data\":" + toJson(data) + "}";
            } catch (Fail f) {
                json = "{\"code\":" + f.code + ",\"message\":" + toJson(f.getMessage()) + "}";
            } catch (RuntimeException e) {
                e.printStackTrace();
                json = "{\"code\":1112,\"message\":" + toJson(String.valueOf(e)) + "}";
            }
            body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** The data of a path's answer (host: the address the request came to); null for an unknown path. */
    private synchronized Object answer(String path, Map<String, String> q, String host) {
        switch (path) {
            case "/":
                reports.add(q);
                return map();
            case "/dc":
                dcPosts.add(q);
                return map();
            case "/tourist/login": {
                String uid = String.valueOf(nextUid++);
                String token = newToken(uid);
                touristTokens.add(token);
                return map("uid", Long.valueOf(uid), "nickname", "Guest" + uid, "access_token", token,
                        "expire_in", System.currentTimeMillis() + 30 * DAY);
            }
            case "/account/login": {
                Map<String, String> a = byName(req(q, "username"));
                if (a == null) throw new Fail(1202);
                if (!req(q, "password").equals(a.get("password"))) throw new Fail(1201);
                return auth(a);
            }
            case "/account/bind": {
                String uid = tourist(q);
                if (byName(req(q, "username")) != null) throw new Fail(1203);
                return auth(account(uid, "username", q.get("username"), "password", req(q, "password")));
            }
            case "/third/login": {
                List<String> keys = thirdKeys(q);
                String uid = null;
                for (String k : keys) {
                    uid = uid == null ? thirds.get(k) : uid;
                }
                if (uid == null) {
                    uid = String.valueOf(nextUid++);
                    account(uid);
                }
                for (String k : keys) {
                    thirds.put(k, uid);
                }
                return auth(accounts.get(uid));
            }
            case "/third/bind": {
                String uid = tourist(q);
                List<String> keys = thirdKeys(q);
                for (String k : keys) {
                    if (thirds.containsKey(k)) throw new Fail(1205);
                }
                for (String k : keys) {
                    thirds.put(k, uid);
                }
                return auth(account(uid));
            }
            case "/captcha/new": {
                String token = UUID.randomUUID().toString();
                captchas.put(token, String.valueOf(1000 + random.nextInt(9000)));
                return map("captcha_token", token,
                        "image_url", "http://" + host + "/captcha/image?token=" + token);
            }
            case "/phone/sms": {
                String phone = p(q, "phone");
                if (phone.isEmpty()) throw new Fail(1103);
                // a typed captcha must be the text of the image shown for captcha_token
                String captcha = p(q, "captcha");
                if (!captcha.isEmpty() && !captcha.equalsIgnoreCase(captchas.remove(p(q, "captcha_token")))) {
                    throw new Fail(1104);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(p(q, "country") + ":" + phone, code);
                System.out.println("SdkServer: SMS code for " + p(q, "country") + " " + phone + ": " + code);
                return map();
            }
            case "/phone/bind": {
                String uid = tourist(q);
                String key = p(q, "country") + ":" + p(q, "phone");
                String code = p(q, "sms_code");
                if (code.isEmpty() || !code.equals(smsCodes.get(key))) throw new Fail(1102);
                if (byName(p(q, "phone")) != null) throw new Fail(1217);
                smsCodes.remove(key);
                return auth(account(uid, "username", p(q, "phone"), "password", req(q, "password")));
            }
            case "/account/password": {
                if (!p(q, "password").equals(p(q, "re_password"))) throw new Fail(1206);
                Map<String, String> a = accounts.get(p(q, "uid"));
                if (a == null) throw new Fail(1202);
                a.put("password", req(q, "password"));
                return map();
            }
            case "/order/create": {
                String owner = owner(q);
                if (touristTokens.contains(p(q, "access_token")) && num(q.get("amount")) > 10000) throw new Fail(-15);
                Map<String, String> o = new LinkedHashMap<>(q);
                long n = nextOrder++;
                o.put("order_no", "ORD" + n);
                o.put("bs_trade_no", "BS" + n);
                o.put("owner", owner);
                o.put("time", String.valueOf(System.currentTimeMillis()));
                o.put("status", "unpaid");
                orders.put(o.get("order_no"), o);
                return map("bs_trade_no", o.get("bs_trade_no"), "order_no", o.get("order_no"),
                        "extra_trade_no", p(q, "item_name"));
            }
            case "/order/deliver": {
                Map<String, String> o = orders.get(p(q, "order_no"));
                if (o == null) throw new Fail(1105);
                if (!verified(o, p(q, "purchase_data"), p(q, "signature"))) throw new Fail(1107);
                if ("paid".equals(o.get("status"))) throw new Fail(1106);
                o.put("status", "paid");
                o.put("purchase_data", p(q, "purchase_data"));
                o.put("signature", p(q, "signature"));
                return map();
            }
            case "/order/history": {
                String owner = owner(q);
                long start = num(q.get("start_time"));
                long end = num(q.get("end_time")) > 0 ? num(q.get("end_time")) : Long.MAX_VALUE;
                List<Object> found = new ArrayList<>();
                for (Map<String, String> o : orders.values()) {
                    long time = num(o.get("time"));
                    if (owner.equals(o.get("owner")) && time >= start && time <= end) {
                        found.add(map("bs_trade_no", o.get("bs_trade_no"), "out_trade_no", o.get("out_trade_no"),
                                "amount", num(o.get("amount")), "item_name", o.get("item_name"),
                                "status", o.get("status"), "time", time));
                    }
                }
                int size = num(q.get("page_size")) > 0 ? (int) num(q.get("page_size")) : 20;
                int to = (int) Math.min(found.size(), num(q.get("page_token")) + size);
                int from = (int) Math.min(num(q.get("page_token")), to);
                return map("orders", found.subList(from, to),
                        "next_page_token", to < found.size() ? String.valueOf(to) : "");
            }
            case "/zone/notify":
                owner(q);
                zones.add(q);
                return map();
            case "/role/create":
                roles.add(q);
                return map();
            default:
                return null;
        }
    }

    /** The uid of an unbound tourist's tourist_token: 1101 unknown, 1204 already bound. */
    private String tourist(Map<String, String> q) {
        String token = p(q, "tourist_token");
        if (!touristTokens.contains(token)) throw new Fail(1101);
        if (accounts.containsKey(tokens.get(token))) throw new Fail(1204);
        return tokens.get(token);
    }

    /** Whether a purchase is the order's: paid for its number and item, signed as the billing stand-in signs. */
    private static boolean verified(Map<String, String> o, String data, String signature) {
        try {
            JSONObject purchase = new JSONObject(data);
            return o.get("order_no").equals(purchase.optString("developerPayload"))
                    && o.get("item_name").equals(purchase.optString("productId"))
                    && signature.equals(BillingStandIn.sign(data));
        } catch (Exception e) {
            return false;
        }
    }

    private String owner(Map<String, String> q) {
        String uid = tokens.get(p(q, "access_token"));
        if (uid == null) throw new Fail(1101);
        return uid;
    }

    private List<String> thirdKeys(Map<String, String> q) {
        List<String> keys = new ArrayList<>();
        for (String name : new String[] { "id", "token", "auth_code" }) {
            if (!p(q, name).isEmpty()) {
                keys.add(p(q, "platform") + ":" + p(q, name));
            }
        }
        if (keys.isEmpty()) throw new Fail(1100);
        return keys;
    }

    private Map<String, String> account(String uid, String... fields) {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            a.put(fields[i], fields[i + 1]);
        }
        a.put("uid", uid);
        a.put("nickname", a.containsKey("username") ? a.get("username") : "Player" + uid);
        accounts.put(uid, a);
        return a;
    }

    private Map<String, String> byName(String name) {
        for (Map<String, String> a : accounts.values()) {
            if (name.equals(a.get("username"))) return a;
        }
        return null;
    }

    private Map<String, Object> auth(Map<String, String> a) {
        long now = System.currentTimeMillis();
        return map("uid", a.get("uid"), "username", p(a, "username"), "nickname", a.get("nickname"),
                "access_token", newToken(a.get("uid")), "refresh_token", UUID.randomUUID().toString(),
                "expire_in", now + 30 * DAY, "long_expire_in", now + 180 * DAY, "avatar", "", "s_avatar", "");
    }

    private String newToken(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        return token;
    }

    private static String p(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value;
    }

    private static String req(Map<String, String> q, String key) {
        if (p(q, key).isEmpty()) throw new Fail(1100);
        return q.get(key);
    }

    private static long num(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String toJson(Object v) {
        if (v instanceof Number) return v.toString();
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            StringBuilder b = new StringBuilder(isMap ? "{" : "[");
            for (Object item : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(b.length() > 1 ? "," : "");
                if (isMap) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
                    b.append(toJson(String.valueOf(e.getKey()))).append(':');
                    item = e.getValue();
                }
                b.append(toJson(item));
            }
            return b.append(isMap ? "}" : "]").toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c
                    : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static byte[] png(String text) throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(text, 14, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            // the SDK shows its own text for each code ErrorCodeMap lists
            super(code == -15 ? "a guest cannot pay this amount, bind an account first" : "error " + code);
            this.code = code;
        }
    }
}
