package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SDK's backend, for runs and tests on this machine. It is not the real service.
 * It serves what com.dranoto.sdk.network calls: the API under /api/11/&lt;pang app id&gt;/ (game
 * information, Login, Recover, withdraw, UpdatePushFlag, BillingPayload, the IamPort billing page,
 * QueryConsume and Consume, Tracking/*, SDKLog), the geo-IP lookup at /geoip and plain pages at
 * /pages/* for the notice, terms and customer service URLs. Accounts, tokens and receipts live in
 * memory; every request is recorded. Game information comes from settings.json beside this file.
 * The billing page always answers unpaid; only a test's own addReceipt gives a user receipts.
 * Every answer is HTTP 200 with {"result":1,"message":...,"data":{...}}, or
 * {"result":code,"message":...} on failure.
 *
 * Start: java stubs/server/StubServer.java [port] [settings file] (from the project root), or
 * in-process: StubServer s = StubServer.start(0); s.port(); s.requests("/SDKLog"); s.stop();
 * A test can make the next request on a path fail as a server error: s.refuseNext("/Login", code, message).
 */
public final class StubServer {

    public static final String DEFAULT_SETTINGS = "stubs/server/settings.json";
    public static final int UNKNOWN_TOKEN = 1221;
    public static final int BAD_REQUEST = 1100;
    private static final Set<String> TOKEN_PATHS = new HashSet<>(List.of("/withdraw", "/UpdatePushFlag",
            "/Tracking/InTheChannel", "/Tracking/LeaveChannel", "/Tracking/ADID", "/Tracking/UserData",
            "/BillingPayload", "/IamPort/QueryConsume", "/IamPort/Consume"));

    /**
     * One request as it arrived. path is the part after the app id, e.g. "/Login" ("" for game
     * information), or the whole path outside /api/11/.
     */
    public static final class Recorded {
        public final String method;
        public final String appId;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String raw;
        public final Map<String, Object> body;

        Recorded(String method, String appId, String path, Map<String, String> query,
                 Map<String, String> headers, String raw, Map<String, Object> body) {
            this.method = method;
            this.appId = appId;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.raw = raw;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + appId + path + " " + query + " " + raw;
        }
    }

    private static final class Account {
        String accountId;
        String platform;
        String platformId;
        String userToken;
        String recoverToken;
        boolean withdrawn;
        Map<String, Object> fields = new LinkedHashMap<>();
        List<Map<String, Object>> receipts = new ArrayList<>();
    }

    private final HttpServer http;
    private final Map<String, Object> settings;
    private final String publicKey;
    private final List<Recorded> recorded = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byRecoverToken = new HashMap<>();
    private final Map<String, Map<String, Object>> billings = new HashMap<>();
    private final Map<String, String> refusals = new HashMap<>();
    private int nextAccountId = 100001;

    private StubServer(int port, Path settingsFile) throws IOException {
        settings = Json.object(Json.parse(new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8)));
        Map<String, Object> info = Json.object(settings.get("game_information"));
        String key = (String) info.get("sdk_publickey");
        publicKey = key == null || key.isEmpty() ? generatePublicKey() : key;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stub.settings", DEFAULT_SETTINGS)));
    }

    public static StubServer start(int port, Path settingsFile) throws IOException {
        return new StubServer(port, settingsFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(recorded);
    }

    /**
     * The requests that arrived on one path, e.g. "/Tracking/InTheChannel", oldest first.
     */
    public synchronized List<Recorded> requests(String path) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded r : recorded) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Waits up to millis until more than skip requests have arrived on path, and returns the one
     * at index skip (0 = the first), or null on timeout.
     */
    public synchronized Recorded await(String path, int skip, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        List<Recorded> list;
        while ((list = requests(path)).size() <= skip) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return list.get(skip);
    }

    /**
     * Gives the user with this user_token an unconsumed receipt, as a completed payment would.
     */
    public synchronized void addReceipt(String userToken, String productId, String orderId) {
        Account account = byToken.get(userToken);
        if (account == null) {
            throw new IllegalArgumentException("unknown user_token " + userToken);
        }
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("productId", productId);
        receipt.put("orderId", orderId);
        account.receipts.add(receipt);
    }

    /**
     * Answers the next request on path (e.g. "/Login") with {"result":result,"message":message}.
     */
    public synchronized void refuseNext(String path, int result, String message) {
        refusals.put(path, fail(result, message));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        StubServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("StubServer on port " + server.port() + ": pang_api_host = http://127.0.0.1:"
                + server.port() + ", pang_geoip_url = http://127.0.0.1:" + server.port() + "/geoip");
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String fullPath = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        }
        String appId = null;
        String path = fullPath;
        if (fullPath.startsWith("/api/11/")) {
            int slash = fullPath.indexOf('/', "/api/11/".length());
            appId = fullPath.substring("/api/11/".length(), slash < 0 ? fullPath.length() : slash);
            path = slash < 0 ? "" : fullPath.substring(slash);
        }
        Map<String, Object> json = null;
        try {
            json = body.isEmpty() ? new LinkedHashMap<>() : Json.object(Json.parse(body));
        } catch (RuntimeException e) {
            // a body that is not a JSON object is still recorded
        }
        String base = "http://" + headers.getOrDefault("host", "127.0.0.1:" + port());
        String type = "application/json; charset=utf-8";
        String answer;
        synchronized (this) {
            recorded.add(new Recorded(ex.getRequestMethod(), appId, path, query, headers, body, json));
            notifyAll();
            if (path.startsWith("/pages/")) {
                type = "text/html; charset=utf-8";
                answer = "<html><body><h3>" + html(path.substring("/pages/".length())) + "</h3><p>"
                        + html(String.valueOf(query)) + "</p></body></html>";
            } else if (appId == null && path.equals("/geoip")) {
                answer = Json.write(map("country", country(headers, query)));
            } else if (appId == null) {
                answer = fail(404, "Unknown address " + fullPath);
            } else if (path.equals("/IamPort/Billing")) {
                type = "text/html; charset=utf-8";
                answer = billingPage(query.get("billing_token"));
            } else if (refusals.containsKey(path)) {
                answer = refusals.remove(path);
            } else if (json == null) {
                answer = fail(BAD_REQUEST, "The body is not a JSON object");
            } else {
                try {
                    answer = api(path, json, base);
                } catch (RuntimeException e) {
                    answer = fail(BAD_REQUEST, "Bad request: " + e);
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String api(String path, Map<String, Object> req, String base) {
        switch (path) {
            case "":
            case "/":
                return ok("game information", Json.object(withBase(settings.get("game_information"), base)));
            case "/Login":
                return login(req);
            case "/Recover":
                return recover(req);
            case "/SDKLog":
            case "/Tracking/PushClicked":
            case "/Tracking/InstallReferrer":
                return ok("recorded", null);
            default:
                break;
        }
        if (!TOKEN_PATHS.contains(path)) {
            return fail(404, "Unknown API " + path);
        }
        Account account = byToken.get((String) req.get("user_token"));
        if (account == null) {
            return fail(UNKNOWN_TOKEN, "Unknown user_token, need login");
        }
        switch (path) {
            case "/withdraw":
                account.withdrawn = true;
                byToken.remove(account.userToken);
                account.fields.put("is_return", req.get("is_return"));
                return ok("withdrawn", null);
            case "/UpdatePushFlag":
                account.fields.put("allow_daytime", req.get("allow_daytime"));
                account.fields.put("allow_nighttime", req.get("allow_nighttime"));
                return ok("push flags updated", map("allow_daytime", req.get("allow_daytime"),
                        "allow_nighttime", req.get("allow_nighttime")));
            case "/Tracking/InTheChannel":
                account.fields.put("channel", req.get("channel"));
                return ok("in the channel", map("nextsec", settings.getOrDefault("nextsec", 0L)));
            case "/Tracking/LeaveChannel":
                account.fields.remove("channel");
                return ok("left the channel", null);
            case "/Tracking/ADID":
                account.fields.put("adid", req.get("adid"));
                return ok("recorded", null);
            case "/Tracking/UserData":
                account.fields.putAll(Json.object(req.get("data")));
                return ok("recorded", null);
            case "/BillingPayload":
                if (req.get("productID") == null || req.get("market") == null) {
                    return fail(BAD_REQUEST, "market and productID are required");
                }
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        (account.accountId + ":" + req.get("productID") + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
                billings.put(token, map("account_id", account.accountId, "market", req.get("market"),
                        "productID", req.get("productID"), "payload", req.get("payload")));
                return ok("billing token", map("billing_token", token));
            case "/IamPort/QueryConsume": {
                Map<String, Object> answer = envelope(1, "receipts");
                answer.put("receipt", new ArrayList<>(account.receipts));
                return Json.write(answer);
            }
            case "/IamPort/Consume": {
                int count = 0;
                for (Object o : (List<?>) req.getOrDefault("receipt", new ArrayList<>())) {
                    Map<String, Object> wanted = Json.object(o);
                    for (Iterator<Map<String, Object>> it = account.receipts.iterator(); it.hasNext(); ) {
                        Map<String, Object> receipt = it.next();
                        if (receipt.get("orderId").equals(wanted.get("orderId"))
                                && receipt.get("productId").equals(wanted.get("productId"))) {
                            it.remove();
                            count++;
                            break;
                        }
                    }
                }
                Map<String, Object> answer = envelope(1, "consumed");
                answer.put("success_count", count);
                return Json.write(answer);
            }
            default:
                return fail(404, "Unknown API " + path);
        }
    }

    private String login(Map<String, Object> req) {
        String platform = (String) req.get("platform");
        String platformId = (String) req.get("platformID");
        if (platform == null || platformId == null) {
            return fail(BAD_REQUEST, "platform and platformID are required");
        }
        List<?> blocked = (List<?>) settings.getOrDefault("blocked", new ArrayList<>());
        if (blocked.contains(platformId) || blocked.contains(platform + ":" + platformId)) {
            return ok("blocked", map("state", "blocked", "returnable", false,
                    "reason", settings.getOrDefault("blocked_reason", "This account is blocked.")));
        }
        Account account = accounts.get(platform + ":" + platformId);
        if (account == null) {
            account = new Account();
            account.accountId = String.valueOf(nextAccountId++);
            account.platform = platform;
            account.platformId = platformId;
            account.userToken = UUID.randomUUID().toString();
            accounts.put(platform + ":" + platformId, account);
            byToken.put(account.userToken, account);
        }
        account.fields.put("email", req.get("email"));
        account.fields.put("countryCode", req.get("countryCode"));
        account.fields.put("device", req.get("device"));
        if (account.withdrawn) {
            byRecoverToken.remove(account.recoverToken);
            account.recoverToken = UUID.randomUUID().toString();
            byRecoverToken.put(account.recoverToken, account);
            return ok("withdrawn account", map("state", "withdraw", "user_token", account.recoverToken,
                    "account_id", account.accountId, "returnable", true, "reason", "withdrawn"));
        }
        return ok("login", map("state", "normal", "user_token", account.userToken,
                "account_id", account.accountId, "returnable", false));
    }

    private String recover(Map<String, Object> req) {
        Account account = byRecoverToken.remove((String) req.get("user_token"));
        if (account == null) {
            return fail(UNKNOWN_TOKEN, "Unknown recover token");
        }
        account.withdrawn = false;
        account.recoverToken = null;
        account.userToken = UUID.randomUUID().toString();
        byToken.put(account.userToken, account);
        account.fields.put("device", req.get("device"));
        return ok("recovered", map("state", "normal", "user_token", account.userToken,
                "account_id", account.accountId));
    }

    /**
     * The page the ONE store WebView opens. It tells the SDK through its IamPort bridge that
     * nothing was paid.
     */
    private String billingPage(String token) {
        Map<String, Object> billing = token == null ? null : billings.get(token);
        String msg = billing == null ? "Unknown billing_token"
                : "Not paid: " + billing.get("productID") + " (billing stand-in)";
        return "<html><body><p>" + html(msg) + "</p><script>"
                + "if (window.IamPort) { IamPort.onResult(false, " + Json.write(msg).replace("</", "<\\/") + "); }"
                + "</script></body></html>";
    }

    private String country(Map<String, String> headers, Map<String, String> query) {
        if (headers.get("x-country") != null) {
            return headers.get("x-country");
        }
        if (query.get("country") != null) {
            return query.get("country");
        }
        return (String) settings.getOrDefault("country", "KR");
    }

    /**
     * The game information with "{base}" in its texts replaced by this server's address as the
     * client sees it, and the public key filled in.
     */
    private Object withBase(Object value, String base) {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(withBase(o, base));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.object(value).entrySet()) {
                copy.put(e.getKey(), withBase(e.getValue(), base));
            }
            if (value == settings.get("game_information")) {
                copy.put("sdk_publickey", publicKey);
            }
            return copy;
        }
        return value;
    }

    private static String generatePublicKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> envelope(int result, String message) {
        return map("result", result, "message", message);
    }

    private static String ok(String message, Map<String, Object> data) {
        Map<String, Object> answer = envelope(1, message);
        if (data != null) {
            answer.put("data", data);
        }
        return Json.write(answer);
    }

    private static String fail(int result, String message) {
        return Json.write(envelope(result, message));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Just enough JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) {
                throw p.error();
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            if (value == null) {
                return new LinkedHashMap<>();
            }
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("not a JSON object: " + value);
            }
            return (Map<String, Object>) value;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sep);
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) value) {
                    sb.append(sep);
                    write(sb, o);
                    sep = ",";
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) {
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            expect('"');
            return sb.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
