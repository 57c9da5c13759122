/*
 * Stand-in for the SDK's account server (a sign-in service that is not rebuilt): a small HTTP server on
 * 127.0.0.1 that ApiHostManager is pointed at through its setting (system property msdk.api.url). It keeps
 * accounts, guests, authorization codes, bindings and tokens in memory, and registers guests, grants,
 * inspects, refreshes, exchanges and revokes tokens from what each request sends; a request that sends its
 * client secret empty is refused.
 * Start: AccountServer.start() (once per process; sets msdk.api.url to its address).
 */
package com.ixtefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    public static final String SETTING_URL = "msdk.api.url";
    /** Platforms an account can sign in with and bind: Garena account, Facebook, LINE, Google. */
    static final int[] BINDABLE = {1, 3, 6, 8};
    /** Seconds an access token and a refresh token live. */
    public static long accessTokenLifetime = 3600, refreshTokenLifetime = 30 * 86400;

    private static AccountServer instance;

    static final class Grant {
        final String openId;
        final int platform;
        final String accessToken = UUID.randomUUID().toString().replace("-", "");
        final String refreshToken = UUID.randomUUID().toString().replace("-", "");
        long expiry = now() + accessTokenLifetime, refreshExpiry = now() + refreshTokenLifetime;
        boolean revoked;

        Grant(String openId, int platform) {
            this.openId = openId;
            this.platform = platform;
        }
    }

    private final HttpServer server;
    private final Map<String, String> guests = new HashMap<>();            // guest uid -> password
    private final Map<String, String> identities = new HashMap<>();        // platform:platform user -> open id
    private final Map<String, Map<Integer, String>> bindings = new HashMap<>(); // open id -> platform -> platform user
    private final Map<String, Long> bindTimes = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();           // code -> {platform, account}
    private final Map<String, Grant> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private long nextOpenId = 100001;

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process and points the SDK's API host setting at it. */
    public static synchronized AccountServer start() {
        if (instance == null) {
            try {
                instance = new AccountServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(SETTING_URL, instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        JSONObject json = null;
        try {
            if (body.startsWith("{")) json = new JSONObject(body);
            else parseForm(body, params);
            route(exchange, exchange.getRequestURI().getPath(), params, json);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"invalid_request\"}");
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p, JSONObject json) throws IOException, JSONException {
        if ("".equals(p.get("client_secret"))) {
            // a client that sends its secret empty is not the app it names
            reply(ex, 200, new JSONObject().put("error", "invalid_client"));
            return;
        }
        switch (path) {
            case "/api/v1/login/platforms":
                JSONArray platforms = new JSONArray().put(4);
                for (int platform : BINDABLE) platforms.put(platform);
                reply(ex, 200, data(new JSONObject().put("platforms", platforms)));
                return;
            case "/api/v2/oauth/guest:register": {
                String password = json == null ? "" : json.optString("password");
                if (password.isEmpty()) {
                    reply(ex, 200, new JSONObject().put("code", 1).put("error", "invalid_request"));
                    return;
                }
                String uid = newOpenId();
                guests.put(uid, password);
                identities.put("4:" + uid, uid);
                reply(ex, 200, data(new JSONObject().put("uid", uid)));
                return;
            }
            case "/api/v2/oauth/guest/token:grant": {
                String uid = json == null ? "" : json.optString("uid");
                String password = guests.get(uid);
                if (password == null || !password.equals(json.optString("password"))) {
                    reply(ex, 200, new JSONObject().put("code", 1).put("error", "invalid_grant"));
                    return;
                }
                reply(ex, 200, data(tokenJson(grant(uid, 4))));
                return;
            }
            case "/oauth/login":
                authorizePage(ex, p);
                return;
            case "/oauth/token/exchange": {
                String[] code = codes.remove(p.getOrDefault("code", ""));
                if (code == null || !"authorization_code".equals(p.get("grant_type"))) {
                    reply(ex, 200, new JSONObject().put("error", "invalid_grant"));
                    return;
                }
                reply(ex, 200, signIn(Integer.parseInt(code[0]), code[1]));
                return;
            }
            case "/oauth/token/facebook/exchange":
                exchangePlatformToken(ex, 3, p.get("facebook_access_token"), p);
                return;
            case "/oauth/token/line/exchange":
                exchangePlatformToken(ex, 6, p.get("line_access_token"), p);
                return;
            case "/oauth/token/google/exchange":
                exchangePlatformToken(ex, 8, p.get("google_access_token"), p);
                return;
            case "/oauth/token/inspect": {
                Grant grant = activeGrant(p.get("token"));
                reply(ex, 200, grant == null ? new JSONObject().put("error", "invalid_token") : tokenJson(grant));
                return;
            }
            case "/oauth/token/refresh": {
                Grant old = refreshTokens.get(p.getOrDefault("refresh_token", ""));
                if (old == null || old.revoked || !"refresh_token".equals(p.get("grant_type"))) {
                    reply(ex, 200, new JSONObject().put("error", "invalid_grant"));
                } else if (old.refreshExpiry <= now()) {
                    reply(ex, 200, new JSONObject().put("error", "refresh_token_expired"));
                } else {
                    revoke(old);
                    reply(ex, 200, tokenJson(grant(old.openId, old.platform)));
                }
                return;
            }
            case "/oauth/logout": {
                Grant grant = activeGrant(p.get("access_token"));
                if (grant == null) {
                    reply(ex, 200, new JSONObject().put("error", "invalid_token"));
                } else {
                    revoke(grant);
                    reply(ex, 200, new JSONObject().put("result", 0));
                }
                return;
            }
            case "/oauth/user/bind/info": {
                Grant grant = activeGrant(p.get("access_token"));
                if (grant == null) {
                    reply(ex, 200, new JSONObject().put("error", "invalid_token"));
                    return;
                }
                JSONArray bound = new JSONArray(), available = new JSONArray();
                Map<Integer, String> accounts = bindings.getOrDefault(grant.openId, new HashMap<>());
                for (int platform : BINDABLE) {
                    String user = accounts.get(platform);
                    if (user == null) {
                        available.put(platform);
                    } else {
                        bound.put(new JSONObject().put("platform", platform).put("uid", user)
                                .put("create_time", bindTimes.get(grant.openId + ":" + platform))
                                .put("user_info", new JSONObject().put("open_id", grant.openId)));
                    }
                }
                reply(ex, 200, new JSONObject().put("bounded_accounts", bound).put("available_platforms", available));
                return;
            }
            case "/oauth/guest/token/swap": {
                // Binds the platform account behind the binding token to the guest's account
                Grant binding = activeGrant(p.get("binding_access_token")), guest = activeGrant(p.get("guest_access_token"));
                if (binding == null || guest == null || guest.platform != 4) {
                    reply(ex, 200, new JSONObject().put("error", "invalid_token"));
                    return;
                }
                String user = platformUser(binding.openId, binding.platform);
                bind(guest.openId, binding.platform, user);
                identities.put(binding.platform + ":" + user, guest.openId);
                revoke(binding);
                reply(ex, 200, tokenJson(grant(guest.openId, binding.platform)));
                return;
            }
            default:
                if (path.startsWith(PaymentServer.PREFIX)) {
                    Grant grant = activeGrant(p.get("access_token"));
                    JSONObject answer = PaymentServer.answer(path, p, grant == null ? null : grant.openId);
                    if (answer != null) {
                        reply(ex, 200, answer);
                        return;
                    }
                }
                reply(ex, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /**
     * The account sign-in page that WEB_AUTH_URL opens: without an account it shows a form; with one it
     * sends the browser back to redirect_uri with a one-time code (or error=access_denied for a refused one).
     */
    private void authorizePage(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        String redirect = p.getOrDefault("redirect_uri", "");
        String account = p.getOrDefault("account", "");
        if (redirect.isEmpty() || !"code".equals(p.get("response_type"))) {
            reply(ex, 400, new JSONObject().put("error", "invalid_request"));
            return;
        }
        if (account.isEmpty()) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/oauth/login\">");
            for (Map.Entry<String, String> e : p.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue().replace("\"", "&quot;")).append("\">");
            }
            form.append("<input name=\"account\"><button>Sign in</button></form></body></html>");
            byte[] page = form.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[]{p.getOrDefault("platform", "1"), account});
        String location = redirect + (redirect.contains("?") ? "&" : "?")
                + ("deny".equals(p.get("consent")) ? "error=access_denied" : "code=" + code);
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** A platform's user is known only by the token its SDK hands over; an empty token is refused. */
    private void exchangePlatformToken(HttpExchange ex, int platform, String token, Map<String, String> p) throws IOException, JSONException {
        if (token == null || token.isEmpty()) {
            reply(ex, 200, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        reply(ex, 200, signIn(platform, token));
    }

    /** Finds the account of a platform user, or creates it at the first sign-in. */
    private JSONObject signIn(int platform, String user) throws JSONException {
        String key = platform + ":" + user;
        String openId = identities.get(key);
        if (openId == null) {
            openId = newOpenId();
            identities.put(key, openId);
            bind(openId, platform, user);
        }
        return tokenJson(grant(openId, platform));
    }

    private void bind(String openId, int platform, String user) {
        bindings.computeIfAbsent(openId, k -> new HashMap<>()).put(platform, user);
        bindTimes.put(openId + ":" + platform, now());
    }

    private String platformUser(String openId, int platform) {
        return bindings.getOrDefault(openId, new HashMap<>()).getOrDefault(platform, openId);
    }

    private String newOpenId() {
        return String.valueOf(nextOpenId++);
    }

    private Grant grant(String openId, int platform) {
        Grant grant = new Grant(openId, platform);
        accessTokens.put(grant.accessToken, grant);
        refreshTokens.put(grant.refreshToken, grant);
        return grant;
    }

    private void revoke(Grant grant) {
        grant.revoked = true;
    }

    private Grant activeGrant(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant == null || grant.revoked || grant.expiry <= now() ? null : grant;
    }

    private JSONObject tokenJson(Grant grant) throws JSONException {
        List<Integer> bound = new ArrayList<>(bindings.getOrDefault(grant.openId, new HashMap<>()).keySet());
        int primary = bound.isEmpty() ? grant.platform : bound.get(0);
        return new JSONObject().put("access_token", grant.accessToken).put("refresh_token", grant.refreshToken)
                .put("open_id", grant.openId).put("platform", grant.platform).put("main_platform", primary)
                .put("expiry_time", grant.expiry).put("refresh_expiry_time", grant.refreshExpiry);
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
