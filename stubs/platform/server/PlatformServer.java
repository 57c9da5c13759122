// Stand-in for the platform's account, billing, app and social servers, which cannot be had: one plain
// HTTP server on 127.0.0.1 (a free port) that answers from what it is sent and what it was sent before.
// It shows the email sign-in page (the email typed in gets a one-time code for the client and redirect
// address that asked), and keeps guest accounts, issued tokens (expiry one hour), bindings, Play Games Recall sessions, parental
// phone numbers and a catalogue of payment items, events and friend groups (empty unless one is set), from which
// it answers the items, events and groups asked for. It cannot ask Google whether a purchase
// was paid, so a commit is always answered as unverified: nothing is ever paid.
package platform.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class PlatformServer {
    private static final int TOKEN_LIFETIME_S = 3600;

    private static final class Token {
        String accessToken, refreshToken, openId;
        long uid;
        int platform, createTime, expiryTime;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, String> guestPasswords = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> usedCodes = new ConcurrentHashMap<>();
    private final Map<String, String[]> emailCodes = new ConcurrentHashMap<>(); // code -> {client id, redirect, email}
    private final Map<String, List<String>> bindings = new ConcurrentHashMap<>();
    private final Map<String, String> recallSessions = new ConcurrentHashMap<>();
    private final Map<String, String> pendingOtps = new ConcurrentHashMap<>();
    private final Map<String, String> verifiedPhones = new ConcurrentHashMap<>();
    private final Map<String, String> boundPhones = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private volatile JSONObject catalogue = new JSONObject();

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PlatformServer start() {
        try {
            return new PlatformServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The catalogue: "app", "channels" (each with its "items", by "id"), "promos", "subscriptions", "rebates", "app_items",
     * "banned_currencies", "events" (each with its "id", "region" and the "items" it prices) and "groups" (the friend
     * groups of a signed-in player; "in_app": true marks a group of this app's players).
     */
    public void setCatalogue(JSONObject catalogue) {
        this.catalogue = catalogue;
    }

    /** The one-time password last texted to this number (the SMS the user would read). */
    public String lastOtp(String mobileNo) {
        return pendingOtps.get(mobileNo);
    }

    /** The parameters, and the headers (as "header:Name"), of the last request to this path. */
    public Map<String, String> lastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(readBody(exchange.getRequestBody()), params);
        Map<String, String> recorded = new HashMap<>(params);
        exchange.getRequestHeaders().forEach((name, values) -> recorded.put("header:" + name, values.get(0)));
        lastRequests.put(path, recorded);
        if (path.equals("/oauth/email/login")) {
            emailPage(exchange, params);
            return;
        }
        JSONObject answer;
        try {
            answer = answer(path, params);
        } catch (JSONException e) {
            answer = error("server_error");
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/oauth/guest/register": {
                if (empty(p.get("password"))) return error("error_params");
                long uid = 1_000_000L + random.nextInt(1_000_000_000);
                guestPasswords.put(uid, p.get("password"));
                return ok().put("uid", uid);
            }
            case "/oauth/guest/token/grant": {
                long uid = parseLong(p.get("uid"));
                String password = guestPasswords.get(uid);
                if (password == null || !password.equals(p.get("password"))) return error("invalid_grant");
                return tokenJson(issue("guest:" + uid, 4, uid));
            }
            case "/oauth/guest/bind":
            case "/oauth/app_platform/bind/create": {
                Token primary = valid(p.get("access_token"));
                Token secondary = valid(p.containsKey("guest_access_token") ? p.get("guest_access_token") : p.get("secondary_access_token"));
                if (primary == null || secondary == null) return error("error_token");
                bindings.computeIfAbsent(primary.openId, k -> new ArrayList<>()).add(secondary.openId);
                return ok();
            }
            case "/oauth/token/exchange": {
                String[] issued = emailCodes.remove(String.valueOf(p.get("code")));
                if (issued == null || !issued[0].equals(p.get("client_id")) || !issued[1].equals(p.get("redirect_uri"))) {
                    return error("invalid_grant");
                }
                return tokenJson(issue("email:" + issued[2], 13, 0));
            }
            case "/oauth/token/facebook/exchange":
                return exchange(p.get("facebook_access_token"), 3);
            case "/oauth/token/google/exchange":
                return exchange(p.get("google_access_token"), 8);
            case "/oauth/token/line/exchange":
                return exchange(p.get("line_access_token"), 6);
            case "/oauth/token/vk/exchange":
                return exchange(p.get("vk_access_token"), 5);
            case "/oauth/token/twitter/exchange":
                return exchange(p.get("twitter_access_token"), 11);
            case "/oauth/token/pgs/exchange": {
                String code = p.get("google_auth_code");
                if (empty(code)) return error("error_params");
                if (usedCodes.putIfAbsent(code, true) != null) return error("invalid_grant");
                // A server code names its player before the last ':'.
                return tokenJson(issue("pgs:" + code.substring(0, Math.max(code.lastIndexOf(':'), 0)), 14, 0));
            }
            case "/oauth/token/refresh": {
                String access = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
                Token old = access == null ? null : tokens.remove(access);
                if (old == null) return error("invalid_grant");
                return tokenJson(issue(old.openId, old.platform, old.uid, old.openId));
            }
            case "/oauth/token/inspect": {
                Token token = valid(p.get("token"));
                return token == null ? error("error_token") : tokenJson(token);
            }
            case "/oauth/logout": {
                Token token = tokens.remove(String.valueOf(p.get("access_token")));
                if (token != null) refreshTokens.remove(token.refreshToken);
                return token == null ? error("error_token") : ok();
            }
            case "/oauth/app_platform/bind/info": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token").put("error_token", "invalid access token");
                List<String> bound = bindings.getOrDefault(token.openId, new ArrayList<>());
                // the bound accounts and the platforms still free to bind, as the game's binding info reads them
                JSONArray accounts = new JSONArray();
                List<Integer> taken = new ArrayList<>();
                taken.add(token.platform);
                for (String openId : bound) {
                    for (Token t : tokens.values()) {
                        if (!t.openId.equals(openId)) continue;
                        accounts.put(new JSONObject().put("platform", t.platform).put("uid", String.valueOf(t.uid))
                                .put("create_time", t.createTime));
                        taken.add(t.platform);
                        break;
                    }
                }
                JSONArray available = new JSONArray();
                for (int platform : new int[]{3, 5, 6, 8, 11}) if (!taken.contains(platform)) available.put(platform);
                return ok().put("open_id", token.openId).put("platform", token.platform)
                        .put("bound_accounts", new JSONArray(bound)).put("bounded_accounts", accounts)
                        .put("available_platforms", available);
            }
            case "/oauth/pgs/token/save": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token");
                if (empty(p.get("recall_id"))) return error("error_params");
                recallSessions.put(p.get("recall_id"), token.accessToken);
                return ok();
            }
            case "/oauth/pgs/token/recall": {
                JSONArray list = new JSONArray();
                Token token = valid(recallSessions.get(String.valueOf(p.get("recall_id"))));
                if (token != null) list.put(tokenJson(token).put("create_time", token.createTime).put("uid", token.uid));
                return ok().put("tokens", list);
            }
            case "/oauth/parental/otp": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token");
                if (empty(p.get("mobile_no")) || empty(p.get("region"))) return error("error_params");
                pendingOtps.put(p.get("mobile_no"), String.format("%06d", random.nextInt(1_000_000)));
                return ok().put("mobile_no", p.get("mobile_no")).put("region", p.get("region"));
            }
            case "/oauth/parental/otp/verify":
            case "/oauth/parental/phone/update":
            case "/oauth/parental/phone/unbind": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token");
                String mobile = String.valueOf(p.get("mobile_no"));
                String otp = pendingOtps.get(String.valueOf(mobile));
                boolean verified = otp != null && otp.equals(p.get("sms_otp"));
                if (path.endsWith("verify")) {
                    if (!verified) return error("error_params");
                    verifiedPhones.put(token.openId, mobile);
                } else if (!verified && !mobile.equals(verifiedPhones.get(token.openId))) {
                    return error("error_params");
                } else if (path.endsWith("update")) {
                    boundPhones.put(token.openId, mobile);
                } else if (!mobile.equals(boundPhones.get(token.openId))) {
                    return error("error_params");
                } else {
                    boundPhones.remove(token.openId);
                }
                return ok().put("mobile_no", mobile);
            }
            case "/oauth/parental/phone": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token");
                return ok().put("mobile_no", boundPhones.getOrDefault(token.openId, ""));
            }
            case "/oauth/user/info": {
                Token token = valid(p.get("access_token"));
                if (token == null) return error("error_token");
                return ok().put("open_id", token.openId).put("uid", token.uid).put("platform", token.platform);
            }
            case "/app/config":
                if (empty(p.get("app_id"))) return error("error_params");
                return ok().put("app_id", p.get("app_id")).put("client_type", parseLong(p.get("client_type")))
                        .put("client_version", parseLong(p.get("client_version")));
            case "/app/feedback":
                return empty(p.get("feedback")) ? error("error_params") : ok();
            case "/social/friends/info": {
                if (valid(p.get("access_token")) == null) return error("error_token");
                JSONArray friends = new JSONArray();
                for (String uid : String.valueOf(p.get("friends")).split(",")) {
                    if (!uid.isEmpty()) friends.put(new JSONObject().put("uid", uid).put("platform", p.get("platform")));
                }
                return ok().put("friends", friends);
            }
            case "/social/groups":
            case "/social/groups/in_app":
                if (valid(p.get("access_token")) == null) return error("error_token");
                return ok().put("groups", kept(catalogue.optJSONArray("groups"), g -> !path.endsWith("in_app") || g.optBoolean("in_app")));
            case "/billing/point/balance":
                // Points come only from paid commits, and no commit is ever paid here.
                if (valid(p.get("access_token")) == null) return error("error_token");
                return ok().put("point", 0);
            case "/billing/google/commit":
                if (valid(p.get("access_token")) == null) return error("error_token");
                if (empty(p.get("purchase_data")) || empty(p.get("data_signature"))) return error("error_params");
                return error("error_payment_unverified").put("message", "The purchase could not be verified");
            case "/billing/google/eligibility":
                if (valid(p.get("access_token")) == null) return error("error_token");
                // Nothing is ever paid here, so a top-up limit refuses only when it leaves nothing to spend;
                // the catalogue's "banned_currencies" are refused in every region.
                JSONArray banned = catalogue.optJSONArray("banned_currencies");
                String reason = banned != null && banned.toString().contains("\"" + p.get("local_currency") + "\"") ? "local_currency_ban"
                        : p.get("topup_limit") != null && parseLong(p.get("topup_limit")) <= 0 ? "topup_limit_exceeded" : "";
                return ok().put("eligibility", reason.isEmpty()).put("eligibility_reason", reason)
                        .put("total_limit_in_local_currency", parseLong(p.get("topup_limit")));
            case "/billing/app_items":
                return ok().put("items", catalogue.optJSONArray("app_items") == null ? new JSONArray() : catalogue.optJSONArray("app_items"));
            case "/billing/rebates": {
                JSONArray rebates = new JSONArray();
                JSONArray all = catalogue.optJSONArray("rebates");
                List<String> ids = List.of(String.valueOf(p.get("rebate_ids")).split(","));
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (ids.contains(String.valueOf(all.getJSONObject(i).optLong("id")))) rebates.put(all.get(i));
                }
                return ok().put("rebates", rebates);
            }
            case "/billing/channels":
            case "/billing/v1/channels": {
                JSONObject answer = new JSONObject(catalogue.toString());
                if (!answer.has("channels")) answer.put("channels", new JSONArray());
                // asked for item_ids, each channel keeps those items only
                List<String> ids = List.of(String.valueOf(p.get("item_ids")).split(","));
                for (int i = 0; !empty(p.get("item_ids")) && i < answer.getJSONArray("channels").length(); i++) {
                    JSONObject channel = answer.getJSONArray("channels").getJSONObject(i);
                    channel.put("items", kept(channel.optJSONArray("items"), item -> ids.contains(item.optString("id"))));
                }
                return answer.put("result", 0);
            }
            case "/billing/rebate/redeem":
                // No rebate cards are ever issued here.
                return error("error_params");
            case "/billing/event/pricing": {
                List<String> ids = List.of(String.valueOf(p.get("item_ids")).split(","));
                return ok().put("events", kept(catalogue.optJSONArray("events"), e -> {
                    for (int i = 0; e.optJSONArray("items") != null && i < e.optJSONArray("items").length(); i++) {
                        if (ids.contains(e.optJSONArray("items").optString(i))) return true;
                    }
                    return false;
                }));
            }
            case "/billing/event/config":
                return ok().put("events", kept(catalogue.optJSONArray("events"), e -> e.optString("region").equals(p.get("user_region"))));
            case "/billing/event/cancel":
            case "/billing/event/init":
                if (kept(catalogue.optJSONArray("events"), e -> e.optString("id").equals(p.get("event_id"))).length() == 0) return error("error_params");
                return ok().put("event_id", p.get("event_id"));
            default:
                return null;
        }
    }

    /** The entries of this list (none when it is null) that pass the test. */
    private static JSONArray kept(JSONArray all, Predicate<JSONObject> test) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) if (test.test(all.getJSONObject(i))) kept.put(all.get(i));
        return kept;
    }

    /**
     * The email sign-in page: without an email it shows a form that sends the request's parameters back with
     * the email typed in; with one it sends the browser to the request's redirect_uri with a one-time code.
     */
    private void emailPage(HttpExchange exchange, Map<String, String> p) throws IOException {
        String redirect = p.get("redirect_uri");
        if (empty(p.get("app_id")) || empty(redirect)) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (empty(p.get("email"))) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/oauth/email/login\">");
            for (Map.Entry<String, String> e : p.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                        .append(e.getValue().replace("\"", "&quot;")).append("\">");
            }
            byte[] page = form.append("<input type=\"email\" name=\"email\"><button>Sign in</button></form></body></html>")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        emailCodes.put(code, new String[]{p.get("app_id"), redirect, p.get("email")});
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private JSONObject exchange(String credential, int platform) throws JSONException {
        if (empty(credential)) return error("error_params");
        return tokenJson(issue(platform + ":" + credential, platform, 0));
    }

    private Token issue(String identity, int platform, long uid) {
        return issue(identity, platform, uid, UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", ""));
    }

    private Token issue(String identity, int platform, long uid, String openId) {
        Token token = new Token();
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.refreshToken = UUID.randomUUID().toString().replace("-", "");
        token.openId = openId;
        token.uid = uid;
        token.platform = platform;
        token.createTime = (int) (System.currentTimeMillis() / 1000);
        token.expiryTime = token.createTime + TOKEN_LIFETIME_S;
        tokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token.accessToken);
        return token;
    }

    private Token valid(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        return token != null && token.expiryTime > System.currentTimeMillis() / 1000 ? token : null;
    }

    private static JSONObject tokenJson(Token token) throws JSONException {
        return ok().put("open_id", token.openId).put("access_token", token.accessToken)
                .put("refresh_token", token.refreshToken).put("expiry_time", token.expiryTime)
                .put("platform", token.platform);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0);
    }

    private static JSONObject error(String error) {
        try {
            return new JSONObject().put("error", error).put("result", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
