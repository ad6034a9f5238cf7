/*
 * Stand-in for the app's own backend server (the missing server behind R.string.server_url): the graph API
 * (single requests and "graph/" batches), oauth/token, the deferred deep-link answer (deep_link_server), a small
 * web page for web_app_url / fb_app_links, the image CDN (settings cdn-web-root and user-cards-url), and a plain
 * stand-in for the cross-promo ad service (crosspromosdk.CrossPromo's host, under /crosspromo/: an empty list).
 * Written from the app's callers (ServerCommunicator, DataLoader, HttpConnection). It keeps users, tokens,
 * birthdays, sent/received cards, uploads, payments and feedback in memory; the catalogue comes from
 * /backend/backend-data.json. Runs on the JDK's com.sun.net.httpserver, bound to localhost only.
 * Start: BackendServer.start(8765) (tests; stop() when done) or `java backend.BackendServer [port]`.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request enters handle, which routes it by path: /cdn/ images, /web/ and /applinks/ pages
 * (which also store a deferred link under the caller's address), /crosspromo/ calls (logged,
 * answered with no items), and everything else. For that last group, query and body parameters go
 * to batch, deferredLink or call. call holds the server lock, runs dispatch on a route key with
 * the trailing id replaced by *, and turns a thrown Fail into an error object; handle reuses that
 * object's code as the HTTP status. Paths under users/ need a token from oauth/token, except the
 * v1.4 category lists. Other GETs fall back to the catalogue entry keyed by their path.
 */
public class BackendServer implements HttpHandler {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static BackendServer _running;

    private final HttpServer _http;
    private final ExecutorService _pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
    private final int _port;
    private final String _base;
    private final JSONObject _data;
    private final Map<Long, User> _users = new LinkedHashMap<>();
    private final Map<String, User> _tokens = new HashMap<>(), _devices = new HashMap<>(), _facebook = new HashMap<>(), _subscriptions = new HashMap<>();
    private final Map<String, JSONObject> _payments = new HashMap<>();
    private final Map<String, String> _deferredLinks = new HashMap<>();
    private final Map<Long, JSONObject> _userCards = new HashMap<>();
    private final Map<Long, byte[]> _userCardImages = new HashMap<>();
    private final JSONArray _logs = new JSONArray(), _crossPromo = new JSONArray();
    private long _seq = 100000;

    /** One account: what v1.1/users/me shows plus the user's own lists. */
    private static class User {
        final JSONObject me = new JSONObject();
        final Map<String, JSONObject> birthdays = new LinkedHashMap<>();
        final JSONArray sent = new JSONArray(), received = new JSONArray(), blocks = new JSONArray(), feedback = new JSONArray();
        final TreeSet<Long> cards = new TreeSet<>(), packs = new TreeSet<>();
        String token, vipExpiration;
        boolean vip;
    }

    /**
     * An error answer: {"error":{"code":code,"message":...}} with the same HTTP status. The app unlocks the item on
     * a 400 from PUT/POST users/me/payments, so those answer 400 only for "already bought / already VIP".
     */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static synchronized BackendServer start(int port) throws IOException {
        if (_running != null && _running._port == port) return _running;
        stop();
        try {
            return _running = new BackendServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        if (_running == null) return;
        _running._http.stop(0);
        _running._pool.shutdownNow();
        _running = null;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend server on " + server._base);
    }

    private BackendServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _port = _http.getAddress().getPort();
        _base = "http://localhost:" + _port + "/";
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/backend-data.json")) {
            if (in == null) throw new IOException("/backend/backend-data.json is not on the class path");
            _data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8).replace("http://localhost:8765/", _base));
            JSONArray cards = catalogue("v1.4.1/app/cards", "data");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject c = cards.getJSONObject(i);
                for (String k : new String[] {"image", "image_square", "image_full", "image_horizontal"})
                    if (!c.has(k)) c.put(k, c.optString("id") + (k.equals("image") ? "" : k.substring(5)) + ".png");
                if (!c.has("added_at")) c.put("added_at", "2024-01-01 00:00:00");
                if (!c.has("card_pack_id")) c.put("card_pack_id", JSONObject.NULL);
            }
        } catch (Exception e) {
            _http.stop(0);
            throw e;
        }
        _http.createContext("/", this);
        _http.setExecutor(_pool);
        _http.start();
    }

    public int getPort() { return _port; }

    /** What the running server holds: the feedback a user sent, and the calls the cross-promo service got. */
    public static synchronized JSONArray feedbackOf(String userId) throws Exception {
        synchronized (_running) { return new JSONArray(_running._users.get(Long.parseLong(userId)).feedback.toString()); }
    }

    public static synchronized JSONArray crossPromoCalls() throws Exception {
        synchronized (_running) { return new JSONArray(_running._crossPromo.toString()); }
    }

    /** Test hook: the alert app/alert serves from now on (a JSON object text), or null for none. */
    public static synchronized void setAlert(String json) throws Exception {
        _running._data.put("app/alert", new JSONObject().put("alert", json == null ? JSONObject.NULL : new JSONObject(json)));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/cdn/")) {
                byte[] png = cdnImage(path);
                send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            } else if (path.startsWith("/web/") || path.startsWith("/applinks/")) {
                Matcher m = Pattern.compile("/card/(\\d+)").matcher(path);
                String img = m.find() ? "<img src=\"" + _base + "cdn/cards/" + m.group(1) + "_full.png\">" : "";
                // The app's deferred-link request carries nothing but its address: a card, holiday or category page
                // leaves its app link for the visitor's address.
                String query = ex.getRequestURI().getRawQuery();
                if (path.matches("/web/(card|holiday|category)/.+"))
                    synchronized (this) { _deferredLinks.put(caller(ex), _base + path.substring(5) + (query == null ? "" : "?" + query)); }
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Birthday Cards</title><meta property=\"al:android:package\" content=\"com.ixvelix.bday\">"
                        + "</head><body><h1>Birthday Cards</h1>" + img + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/crosspromo/")) {
                // The cross-promo ad service (CrossPromo's host): notes each call, promotes no app.
                Map<String, String> params = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), params, true);
                body(ex, params, new HashMap<>());
                synchronized (this) { _crossPromo.put(new JSONObject(params).put("path", path)); }
                send(ex, 200, "application/json", "{\"success\":true,\"data\":{\"items\":[],\"masterBadge\":0}}".getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), params, true);
                body(ex, params, files);
                JSONObject reply;
                if (path.equals("/graph/") && method.equals("POST")) reply = batch(params.get("batch"));
                else if (path.equals("/deeplink")) reply = deferredLink(caller(ex));
                else reply = call(method, path.replaceFirst("^/(graph/)?", ""), params, files);
                JSONObject error = reply.optJSONObject("error");
                send(ex, error != null ? error.optInt("code", 400) : 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", ("{\"error\":{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What a web page visit left for this caller, once; the data file's "null" link when there is none. */
    private synchronized JSONObject deferredLink(String caller) throws Exception {
        String link = _deferredLinks.remove(caller);
        return link == null ? _data.getJSONObject("deeplink") : new JSONObject().put("data", new JSONObject().put("link", link));
    }

    private static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    /** The "graph/" batch: each part is dispatched in request order; its body text is raw k=v&k=v. */
    private JSONObject batch(String batch) throws Exception {
        if (batch == null) return error(400, "batch is required");
        JSONArray parts = new JSONArray(batch), out = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            Map<String, String> params = new HashMap<>();
            String url = part == null ? "" : part.optString("relative_url");
            int q = url.indexOf('?');
            if (q >= 0) { form(url.substring(q + 1), params, true); url = url.substring(0, q); }
            if (part != null) form(part.optString("body"), params, false);
            out.put(new JSONObject().put("body", call(part == null ? "GET" : part.optString("method", "GET"), url, params, new HashMap<>())));
        }
        return new JSONObject().put("batch", out);
    }

    private synchronized JSONObject call(String method, String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        try {
            // A copy, so the reply is written out after the lock without sharing live state.
            return new JSONObject(dispatch(method.toUpperCase(), path.replaceAll("^/+|/+$", ""), p, files).toString());
        } catch (Fail f) {
            return error(f.code, f.getMessage());
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private JSONObject dispatch(String method, String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String[] seg = path.split("/");
        String route = method + " " + path.replaceFirst("^(users/me/birthdays/|users/me/payments/|user/cards/)[^/]+$", "$1*")
                .replaceFirst("^users/(?!me/)[^/]+/feedback$", "users/*/feedback");
        String id = route.endsWith("*/feedback") ? seg[1] : seg[seg.length - 1];
        User u = path.matches("(v[\\d.]+/)?users/.*") ? auth(p, !path.matches("v1\\.4/users/me/(super)?categories")) : null;
        switch (route) {
            case "POST oauth/token": return token(p);
            case "GET user/cards/*": {
                JSONObject card = _userCards.get(num(id));
                if (card == null) throw new Fail(404, "No such card");
                return new JSONObject().put("card_id", card.get("card_id")).put("title", card.get("title")).put("image", card.get("image"));
            }
            case "POST app/appslog":
                _logs.put(new JSONObject().put("time", now()).put("user_id", opt(p, "user_id")).put("message", opt(p, "message")));
                return ok();
            case "GET v1.1/users/me": return me(u);
            case "POST users/me":
                String email = required(p, "email");
                if (!email.contains("@")) throw new Fail(400, "Invalid email");
                u.me.put("email", email);
                return me(u);
            case "POST users/me/delete":
                forget(u);
                return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("result", "deleted")));
            case "POST users/me/accounts":
                if (!"facebook".equals(p.get("type"))) throw new Fail(400, "Unsupported account type");
                _facebook.put(required(p, "fb_access_token"), u);
                return ok().put("id", u.me.get("id"));
            case "POST users/me/facebook":
                _facebook.put(required(p, "long_term_access_token"), u);
                return ok();
            case "GET users/me/birthdays": return new JSONObject().put("data", new JSONArray(u.birthdays.values()));
            case "PUT users/me/birthdays": {
                JSONObject b = new JSONObject().put("id", String.valueOf(++_seq)).put("gender", "").put("source", "").put("object_id", "null");
                birthday(b, p, true);
                for (int i = u.blocks.length(); --i >= 0; ) {
                    JSONObject k = u.blocks.getJSONObject(i);
                    if (k.optString("first_name").equals(b.optString("first_name")) && k.optString("last_name").equals(b.optString("last_name")) && k.optString("birthday").equals(b.optString("birthday")))
                        u.blocks.remove(i);
                }
                u.birthdays.put(b.getString("id"), b);
                return b;
            }
            case "POST users/me/birthdays/*": return birthday(birthdayOf(u, id), p, false);
            case "DELETE users/me/birthdays/*": {
                JSONObject b = birthdayOf(u, id);
                u.birthdays.remove(id);
                u.blocks.put(new JSONObject().put("id", (int) num(id)).put("first_name", b.optString("first_name")).put("last_name", b.optString("last_name")).put("birthday", b.optString("birthday")));
                return ok();
            }
            case "GET users/me/blocklist": return new JSONObject().put("blocks", u.blocks);
            case "GET users/me/sentcards": return new JSONObject().put("data", u.sent);
            case "PUT users/me/sentcards": return sendCard(u, p);
            case "GET users/me/receivedcards": return new JSONObject().put("data", u.received);
            case "POST users/me/cards": return upload(u, p, files.get("card"));
            case "PUT users/*/feedback":
                if (!id.equals(u.me.optString("id"))) throw new Fail(403, "Not your account");
                u.feedback.put(new JSONObject().put("time", now()).put("user-agent", opt(p, "user-agent")).put("message", required(p, "message")));
                return ok();
            case "GET users/me/card_packs": return new JSONObject().put("card_pack_ids", new JSONArray(u.packs));
            case "PUT users/me/payments": return preparePayment(u, p);
            case "POST users/me/payments/*": return confirmPayment(u, payment(u, id), p);
            case "DELETE users/me/payments/*": {
                JSONObject pay = payment(u, id);
                if (pay.getString("state").equals("done")) throw new Fail(400, "Payment already confirmed");
                pay.put("state", "cancelled");
                return ok();
            }
            case "POST users/me/subscription": {
                String transaction = required(p, "transactionId"), expiration = required(p, "expirationDate");
                Date until = date(expiration);
                if (until == null) throw new Fail(400, "expirationDate must be " + DATE);
                User owner = _subscriptions.get(transaction);
                if (owner != null && owner != u) throw new Fail(402, "Subscription belongs to another account");
                if (until.before(new Date())) throw new Fail(402, "Subscription expired");
                _subscriptions.put(transaction, u);
                u.vipExpiration = expiration;
                return ok().put("is_vip", 1).put("vip_expiration_date", expiration);
            }
            case "GET v1.4/users/me/categories": return categories(u);
        }
        if (method.equals("GET") && _data.has(path)) return _data.getJSONObject(path);
        throw new Fail(404, "No endpoint " + method + " " + path);
    }

    // ---- accounts

    private JSONObject token(Map<String, String> p) throws Exception {
        String grant = required(p, "grant_type");
        Map<String, User> index = grant.equals("advertising") ? _devices : grant.equals("facebook") ? _facebook : null;
        if (index == null) throw new Fail(400, "Unsupported grant_type " + grant);
        String key = required(p, grant.equals("advertising") ? "advertising_identifier" : "access_token");
        User u = index.get(key);
        if (u == null) {
            u = new User();
            u.me.put("id", ++_seq).put("first_name", "").put("last_name", "").put("gender", "").put("birthday", "")
                    .put("install_date", now()).put("last_login_date", now()).put("email", JSONObject.NULL);
            _users.put(_seq, u);
            index.put(key, u);
        } else {
            u.me.put("last_login_date", now());
        }
        if (u.token == null) _tokens.put(u.token = UUID.randomUUID().toString().replace("-", ""), u);
        return new JSONObject().put("access_token", u.token).put("token_type", "bearer");
    }

    private User auth(Map<String, String> p, boolean required) {
        String token = opt(p, "access_token");
        if (token.isEmpty() && !required) return null;
        User u = _tokens.get(token);
        if (u == null) throw new Fail(401, token.isEmpty() ? "access_token is required" : "Invalid access token");
        return u;
    }

    private void forget(User u) {
        _users.values().remove(u);
        for (Map<String, User> m : Arrays.asList(_tokens, _devices, _facebook, _subscriptions)) m.values().removeIf(x -> x == u);
    }

    private JSONObject me(User u) throws Exception {
        Date until = u.vipExpiration == null ? null : date(u.vipExpiration);
        boolean vip = u.vip || (until != null && until.after(new Date()));
        return new JSONObject(u.me.toString()).put("is_vip", vip ? 1 : 0).put("vip_expiration_date", u.vipExpiration == null ? JSONObject.NULL : u.vipExpiration);
    }

    // ---- birthdays and cards

    private JSONObject birthdayOf(User u, String id) throws Exception {
        JSONObject b = u.birthdays.get(id);
        if (b == null) throw new Fail(404, "No such birthday " + id);
        return b;
    }

    private JSONObject birthday(JSONObject b, Map<String, String> p, boolean isNew) throws Exception {
        String birthday = isNew ? required(p, "birthday") : p.getOrDefault("birthday", b.optString("birthday"));
        if (!birthday.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}")) throw new Fail(400, "birthday must be YYYY-MM-DD");
        if (isNew) required(p, "first_name");
        for (String k : new String[] {"first_name", "last_name", "gender", "phone", "email", "birthday", "source", "object_id"})
            if (!opt(p, k).isEmpty()) b.put(k, p.get(k));
        if (!b.has("last_name")) b.put("last_name", "");
        return b;
    }

    private JSONObject sendCard(User u, Map<String, String> p) throws Exception {
        long cardId = num(required(p, "card_id"));
        if (!_userCards.containsKey(cardId) && find(catalogue("v1.4.1/app/cards", "data"), cardId) == null) throw new Fail(404, "No such card");
        String birthdayId = required(p, "birthday_id");
        JSONObject sent = new JSONObject().put("id", String.valueOf(++_seq)).put("birthday_id", birthdayId).put("card_id", cardId)
                .put("sent_time", now()).put("delivery", required(p, "delivery"));
        JSONObject b = u.birthdays.get(birthdayId);
        if (b != null) {
            sent.put("recipient", new JSONObject().put("source", b.optString("source")).put("id", new JSONArray().put(b.optString("object_id")))
                    .put("first_name", b.optString("first_name")).put("last_name", b.optString("last_name")).put("gender", b.optString("gender")));
            // A card sent to a birthday whose email belongs to an account is received by that account.
            for (User to : _users.values())
                if (to != u && !b.optString("email").isEmpty() && b.optString("email").equalsIgnoreCase(to.me.optString("email")))
                    to.received.put(new JSONObject().put("id", String.valueOf(++_seq)).put("card_id", cardId).put("received_time", now())
                            .put("sender_fb_uid", "0").put("user_created_card_id", _userCards.containsKey(cardId) ? cardId : 0)
                            .put("sender", new JSONObject().put("first_name", u.me.optString("first_name")).put("last_name", u.me.optString("last_name"))));
        }
        u.sent.put(sent);
        return sent;
    }

    private JSONObject upload(User u, Map<String, String> p, byte[] png) throws Exception {
        if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') throw new Fail(400, "A PNG file part \"card\" is required");
        long tpl = num(required(p, "card_tpl_id"));
        if (find(catalogue("v1.4.1/app/cards/tpls", "tpls"), tpl) == null) throw new Fail(404, "No such template");
        long id = ++_seq;
        JSONObject card = new JSONObject().put("card_id", id).put("title", opt(p, "title")).put("image", id + ".png").put("card_tpl_id", tpl).put("owner", u.me.get("id"));
        _userCards.put(id, card);
        _userCardImages.put(id, png);
        return new JSONObject().put("card_id", id).put("image", card.get("image")).put("title", card.get("title"));
    }

    private JSONObject categories(User u) throws Exception {
        JSONArray out = new JSONArray(), all = catalogue("v1.4/users/me/categories", "data");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            String id = c.optString("id");
            if (id.equals("premium") || id.equals("card_packs")) {
                TreeSet<Long> own = new TreeSet<>();
                if (u != null && id.equals("premium")) own.addAll(u.cards);
                JSONArray packs = catalogue("v1.4.1/app/card_packs", "card_packs");
                for (int k = 0; u != null && id.equals("card_packs") && k < packs.length(); k++)
                    if (u.packs.contains(packs.getJSONObject(k).getLong("id")))
                        for (int j = 0; j < packs.getJSONObject(k).getJSONArray("cards").length(); j++) own.add(packs.getJSONObject(k).getJSONArray("cards").getLong(j));
                if (own.isEmpty()) continue;
                c = new JSONObject(c.toString()).put("cards", new JSONArray(own));
            }
            out.put(c);
        }
        return new JSONObject().put("data", out);
    }

    // ---- payments

    private JSONObject preparePayment(User u, Map<String, String> p) throws Exception {
        String item = required(p, "item");
        long data = item.equals("vip") ? 0 : num(required(p, "itemData"));
        if (item.equals("vip")) {
            if (me(u).getInt("is_vip") == 1) throw new Fail(400, "Already VIP");
        } else if (item.equals("card") || item.equals("card_pack")) {
            boolean card = item.equals("card");
            if (find(catalogue(card ? "v1.4.1/app/cards" : "v1.4.1/app/card_packs", card ? "data" : "card_packs"), data) == null) throw new Fail(404, "No such " + item);
            if ((card ? u.cards : u.packs).contains(data)) throw new Fail(400, "Already bought");
        } else throw new Fail(404, "Unknown item " + item);
        String id = String.valueOf(++_seq);
        _payments.put(id, new JSONObject().put("user", u.me.get("id")).put("item", item).put("itemData", data).put("state", "new"));
        return new JSONObject().put("id", id);
    }

    private JSONObject payment(User u, String id) throws Exception {
        JSONObject pay = _payments.get(id);
        if (pay == null || pay.getLong("user") != u.me.getLong("id") || pay.getString("state").equals("cancelled")) throw new Fail(404, "No such payment " + id);
        return pay;
    }

    /** Confirms only a completed Play purchase: its JSON parses, purchaseState is 0 and it names a product. */
    private JSONObject confirmPayment(User u, JSONObject pay, Map<String, String> p) throws Exception {
        JSONObject purchase;
        try { purchase = new JSONObject(required(p, "payment")); } catch (org.json.JSONException e) { throw new Fail(402, "payment is not a purchase JSON"); }
        if (purchase.optInt("purchaseState", -1) != 0 || purchase.optString("productId").isEmpty()) throw new Fail(402, "The purchase is not completed");
        String token = purchase.optString("purchaseToken", purchase.optString("orderId"));
        if (token.isEmpty()) throw new Fail(402, "The purchase has no token");
        for (JSONObject other : _payments.values())
            if (other != pay && token.equals(other.optString("token"))) throw new Fail(402, "The purchase was already used");
        if (pay.getString("state").equals("done")) {
            if (!token.equals(pay.optString("token"))) throw new Fail(400, "Already bought");
            return ok();
        }
        pay.put("state", "done").put("token", token).put("productId", purchase.optString("productId"));
        String item = pay.getString("item");
        if (item.equals("vip")) u.vip = true;
        else (item.equals("card") ? u.cards : u.packs).add(pay.getLong("itemData"));
        return ok();
    }

    // ---- helpers

    private JSONArray catalogue(String path, String key) throws Exception {
        return _data.getJSONObject(path).getJSONArray(key);
    }

    private static JSONObject find(JSONArray list, long id) {
        for (int i = 0; i < list.length(); i++)
            if (list.optJSONObject(i) != null && list.optJSONObject(i).optLong("id", -1) == id) return list.optJSONObject(i);
        return null;
    }

    private byte[] cdnImage(String path) throws IOException {
        Matcher m = Pattern.compile("^/cdn/user-cards/(\\d+)\\.png$").matcher(path);
        if (m.find()) synchronized (this) { return _userCardImages.get(Long.parseLong(m.group(1))); }
        // A plain placeholder: one solid colour per image name.
        int w = 120, h = 120;
        int[] px = new int[w * h];
        Arrays.fill(px, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void body(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) { form(new String(body, StandardCharsets.UTF_8), p, true); return; }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, h).contains("filename=")) files.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            else p.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** Parses k=v&k=v; the app URL-encodes values in queries and bodies but not in batch part bodies. */
    private static void form(String s, Map<String, String> p, boolean decode) throws IOException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(decode ? URLDecoder.decode(k, "UTF-8") : k, decode ? URLDecoder.decode(v, "UTF-8") : v);
        }
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v;
    }

    private static String required(Map<String, String> p, String key) {
        String v = opt(p, key);
        if (v.isEmpty()) throw new Fail(422, key + " is required");
        return v;
    }

    private static long num(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { throw new Fail(422, "Not a number: " + s); }
    }

    private static Date date(String s) {
        try { return new SimpleDateFormat(DATE).parse(s); } catch (Exception e) { return null; }
    }

    private static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
