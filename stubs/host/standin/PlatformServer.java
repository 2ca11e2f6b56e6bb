/*
 * Stand-in for the platform's servers, which cannot be had here: one small in-process HTTPS server
 * on this machine (127.0.0.1:443, key made at build time by keytool) and the page-view log on
 * 127.0.0.1:80. The fixed host names in the code reach it through the hosts file stubs/hosts. It
 * answers in the shapes the SDK parses, computed from each request:
 *   GET  /mobile/config.env            game-store config: the three mobile API endpoints
 *   POST /mobile/api/{config,user,st}  Config.Get, User.Check, User.St ({"command", "params"})
 *   POST /sp/api/android/              sandbox login (users from stubs/users.txt)
 *   POST /session/publish              a session of a user signed in with the sign-in library
 *   POST /gadgets/makeRequest          OpenSocial makeRequest: forwards postData to the url given
 *   *    /social/rest/payment/...      OpenSocial payment: creates and reads payments
 *   POST /game/callback                a game's callback: answers with what it received
 *   GET  /profile/register, /payment/transaction   the pages the SDK's WebViews open
 *   GET  /profile/register/submit      the profile page's form: registers the profile of the
 *                                      session in the INT_SESID cookie, redirects to the close command
 *   GET  http://.../freegame_app_access.php        page-view log
 * Payments stay unpaid; only a test's own call to complete() may complete one.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    public static final String BASE = "https://api-gamestore.example";
    /** The pages that get the session cookies, which the SDK sets for this domain. */
    public static final String PAGES = "https://galratix.com";

    /** A user of users.txt. */
    public static final class User {
        final String loginId;
        final String password;
        final String grade;
        volatile boolean profileRegistered;
        final String memberId;

        User(String[] fields) {
            loginId = fields[0];
            password = fields[1];
            grade = fields[2];
            profileRegistered = "registered".equals(fields[3]);
            memberId = fields[4];
        }
    }

    /** A stored payment. */
    static final class Payment {
        final String id;
        final User user;
        final JsonObject request;
        final String orderedTime;
        volatile int status = 1; // Created

        Payment(String id, User user, JsonObject request, String orderedTime) {
            this.id = id;
            this.user = user;
            this.request = request;
            this.orderedTime = orderedTime;
        }
    }

    private static PlatformServer sInstance;

    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** unique id -> user, for every session (portal sessions and sandbox logins). */
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    private final Map<String, User> oauthTokens = new ConcurrentHashMap<String, User>();
    private final Map<String, User> securityTokens = new ConcurrentHashMap<String, User>();
    private final Map<String, Payment> payments = new ConcurrentHashMap<String, Payment>();
    private final AtomicInteger paymentCounter = new AtomicInteger();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private volatile String maintenanceMessage;
    private volatile CountDownLatch answerHold;
    private volatile int nextFailure;

    /** Starts the stand-in once for this process; later calls return the running one. */
    public static synchronized PlatformServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new PlatformServer();
        }
        return sInstance;
    }

    private PlatformServer() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.users", "stubs/users.txt")),
                StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 7 && !fields[0].startsWith("#")) {
                User user = new User(fields);
                users.put(user.loginId, user);
                sessions.put(fields[5], user);
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/test-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/mobile/config.env", handler(this::gameStoreConfig));
        https.createContext("/mobile/api/", handler(this::mobileApi));
        https.createContext("/sp/api/android/", handler(this::sandboxLogin));
        https.createContext("/gadgets/makeRequest", handler(this::makeRequest));
        https.createContext("/social/rest/payment/", handler(this::payment));
        https.createContext("/game/callback", handler(this::gameCallback));
        https.createContext("/session/publish", handler(this::publishSession));
        https.createContext("/profile/register", handler(exchange -> page(exchange, "プロフィール登録",
                "<form action=\"/profile/register/submit\"><button>登録</button></form>")));
        https.createContext("/profile/register/submit", handler(this::registerProfile));
        https.createContext("/payment/transaction", handler(exchange -> page(exchange, "購入確認",
                "<a href=\"dmmolgidsdk://close\">OK</a>")));
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/freegame_app_access.php", handler(exchange -> {
            received.add("pageview " + exchange.getRequestURI().getRawQuery());
            send(exchange, 200, "text/plain", "ok");
        }));
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
    }

    /** Config.Get reports maintenance with this message; null turns it off. */
    public void setMaintenance(String message) {
        maintenanceMessage = message;
    }

    /**
     * Answers the next mobile API, sandbox login or makeRequest request with this HTTP status and
     * a plain-text body.
     */
    public void failNext(int status) {
        nextFailure = status;
    }

    /** Holds makeRequest and mobile API answers back until release() (a request stays in flight). */
    public void hold() {
        answerHold = new CountDownLatch(1);
    }

    /** True while answers are held back. */
    public boolean holding() {
        return answerHold != null;
    }

    public void release() {
        CountDownLatch hold = answerHold;
        answerHold = null;
        if (hold != null) {
            hold.countDown();
        }
    }

    /** Marks a payment complete, as the payment page would once paid. For tests only. */
    public void complete(String paymentId) {
        payments.get(paymentId).status = 2;
    }

    /** The mobile API commands, game callbacks and page views received, in order. */
    public List<String> received() {
        return received;
    }

    // ---- game-store config and mobile API

    private void gameStoreConfig(HttpExchange exchange) throws IOException {
        JsonObject endpoint = new JsonObject();
        endpoint.addProperty("get_config", BASE + "/mobile/api/config");
        endpoint.addProperty("check_user", BASE + "/mobile/api/user");
        endpoint.addProperty("update_security_token", BASE + "/mobile/api/st");
        JsonObject body = new JsonObject();
        body.add("endpoint", endpoint);
        sendJson(exchange, 200, body);
    }

    /** True when this request took the failure that failNext set, and was answered with it. */
    private boolean failed(HttpExchange exchange) throws IOException {
        int failure = nextFailure;
        if (failure == 0) {
            return false;
        }
        nextFailure = 0;
        send(exchange, failure, "text/plain", "failure " + failure);
        return true;
    }

    private void mobileApi(HttpExchange exchange) throws IOException, InterruptedException {
        if (failed(exchange)) {
            return;
        }
        CountDownLatch hold = answerHold;
        if (hold != null) {
            hold.await();
        }
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String command = request.get("command").getAsString();
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        String exploitId = params.has("exploit_id") ? params.get("exploit_id").getAsString() : null;
        received.add(command);
        JsonObject result = new JsonObject();
        if ("Config.Get".equals(command)) {
            JsonObject socialApi = new JsonObject();
            socialApi.addProperty("scheme", "https");
            socialApi.addProperty("host", "api-gamestore.example");
            socialApi.addProperty("endpoint", "/social/rest");
            JsonObject webview = new JsonObject();
            webview.addProperty("profile", PAGES + "/profile/register");
            JsonObject mente = new JsonObject();
            String maintenance = maintenanceMessage;
            mente.addProperty("flag", maintenance != null ? "1" : "0");
            if (maintenance != null) {
                mente.addProperty("message", maintenance);
            }
            result.add("social_api", socialApi);
            result.add("webview", webview);
            result.add("mente", mente);
        } else if ("User.Check".equals(command) || "User.St".equals(command)) {
            User user = exploitId != null ? sessions.get(exploitId) : null;
            if (user == null) {
                sendJson(exchange, 200, error(300, "セッションが見つかりません。"));
                return;
            }
            String st = token();
            securityTokens.put(st, user);
            result.addProperty("st", st);
            if ("User.Check".equals(command)) {
                if (!user.profileRegistered) {
                    sendJson(exchange, 200, error(2000, "プロフィールが登録されていません。"));
                    return;
                }
                String oauthToken = token();
                oauthTokens.put(oauthToken, user);
                result.addProperty("user_id", user.memberId);
                result.addProperty("oauth_token", oauthToken);
                result.addProperty("oauth_token_secret", token());
            }
        } else {
            sendJson(exchange, 200, error(200, "unknown command " + command));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "ok");
        body.add("result", result);
        sendJson(exchange, 200, body);
    }

    private static JsonObject error(int errorNo, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", "ng");
        body.addProperty("error_no", errorNo);
        body.addProperty("error_message", message);
        return body;
    }

    // ---- sandbox login

    private void sandboxLogin(HttpExchange exchange) throws IOException {
        if (failed(exchange)) {
            return;
        }
        Map<String, String> form = form(body(exchange));
        JsonObject params = JsonParser.parseString(form.get("params")).getAsJsonObject();
        User user = users.get(params.get("loginId").getAsString());
        JsonObject body = new JsonObject();
        if (user == null || !user.password.equals(params.get("password").getAsString())) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 101);
            error.addProperty("message", "ログインIDまたはパスワードが正しくありません。");
            body.addProperty("result", "ng");
            body.add("error", error);
        } else {
            String uniqueId = token();
            sessions.put(uniqueId, user);
            JsonObject data = new JsonObject();
            data.addProperty("memberId", user.memberId);
            data.addProperty("uniqueId", uniqueId);
            data.addProperty("secureId", token());
            data.addProperty("grade", user.grade);
            body.addProperty("result", "ok");
            body.add("data", data);
        }
        sendJson(exchange, 200, body);
    }

    // ---- sessions of the sign-in library

    private void publishSession(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        User user = users.get(String.valueOf(form.get("user_id")));
        if (user == null || form.get("access_token") == null || form.get("access_token").isEmpty()) {
            JsonObject body = new JsonObject();
            body.addProperty("error", "invalid_user");
            body.addProperty("error_description", "ユーザーが見つかりません。");
            sendJson(exchange, 400, body);
            return;
        }
        String uniqueId = token();
        sessions.put(uniqueId, user);
        JsonObject body = new JsonObject();
        body.addProperty("unique_id", uniqueId);
        body.addProperty("secure_id", token());
        sendJson(exchange, 200, body);
    }

    // ---- OpenSocial

    private void makeRequest(HttpExchange exchange) throws IOException, InterruptedException {
        if (failed(exchange)) {
            return;
        }
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        User viewer = query.get("st") != null ? securityTokens.get(query.get("st")) : null;
        if (viewer == null) {
            sendJson(exchange, 401, message("invalid security token"));
            return;
        }
        CountDownLatch hold = answerHold;
        if (hold != null) {
            hold.await();
        }
        String url = query.get("url");
        String postData = query.get("postData");
        postData = (postData == null || postData.isEmpty() ? "" : postData + "&")
                + "opensocial_viewer_id=" + viewer.memberId;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(postData.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        JsonObject answer = new JsonObject();
        answer.addProperty("rc", status);
        answer.addProperty("body", in != null ? read(in) : "");
        answer.add("headers", new JsonObject());
        JsonObject body = new JsonObject();
        body.add(url, answer);
        send(exchange, 200, "application/json", "throw 1; < don't be evil' >" + gson.toJson(body));
    }

    private void payment(HttpExchange exchange) throws IOException {
        User user = oauthTokens.get(String.valueOf(oauthParameter(exchange, "oauth_token")));
        if (user == null) {
            sendJson(exchange, 401, message("invalid oauth token"));
            return;
        }
        // /social/rest/payment/@me/@self/@app[/paymentId]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && path.length == 7) {
            JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
            String invalid = invalidPayment(request);
            if (invalid != null) {
                sendJson(exchange, 400, message(invalid));
                return;
            }
            String id = "payment-" + paymentCounter.incrementAndGet();
            Payment payment = new Payment(id, user, request,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            payments.put(id, payment);
            JsonObject entry = new JsonObject();
            entry.addProperty("paymentId", id);
            entry.addProperty("status", payment.status);
            entry.addProperty("transactionUrl", BASE + "/payment/transaction?payment_id=" + id);
            entry.addProperty("orderedTime", payment.orderedTime);
            sendJson(exchange, 201, entry(entry));
        } else if ("GET".equals(method) && path.length == 8) {
            Payment payment = payments.get(path[7]);
            if (payment == null || payment.user != user) {
                sendJson(exchange, 404, message("payment not found: " + path[7]));
                return;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("paymentId", payment.id);
            entry.addProperty("status", payment.status);
            entry.addProperty("orderedTime", payment.orderedTime);
            entry.add("message", payment.request.get("message"));
            entry.add("paymentItems", payment.request.get("paymentItems"));
            sendJson(exchange, 200, entry(entry));
        } else {
            sendJson(exchange, 405, message(method + " is not supported here"));
        }
    }

    private static String invalidPayment(JsonObject request) {
        JsonElement items = request.get("paymentItems");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
            return "paymentItems is required";
        }
        for (JsonElement element : (JsonArray) items) {
            JsonObject item = element.getAsJsonObject();
            if (!item.has("itemId") || !item.has("unitPrice") || item.get("unitPrice").getAsInt() <= 0
                    || !item.has("quantity") || item.get("quantity").getAsInt() <= 0) {
                return "each item needs itemId, a positive unitPrice and a positive quantity";
            }
        }
        return null;
    }

    private static JsonObject entry(JsonObject entry) {
        JsonObject body = new JsonObject();
        body.add("entry", entry);
        return body;
    }

    private static String oauthParameter(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        for (String element : header.substring(6).split(",")) {
            String[] pair = element.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return decode(pair[1].replace("\"", ""));
            }
        }
        return null;
    }

    // ---- the game's callback and the pages

    private void gameCallback(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        received.add("callback " + form);
        String status = form(exchange.getRequestURI().getRawQuery()).get("status");
        JsonObject body = new JsonObject();
        body.add("received", gson.toJsonTree(form));
        sendJson(exchange, status != null ? Integer.parseInt(status) : 200, body);
    }

    private void page(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body>"
                + body + "</body></html>");
    }

    private void registerProfile(HttpExchange exchange) throws IOException {
        String sessionId = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies != null ? cookies.split(";") : new String[0]) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("INT_SESID")) {
                sessionId = pair[1];
            }
        }
        User user = sessionId != null ? sessions.get(sessionId) : null;
        if (user == null) {
            send(exchange, 403, "text/plain; charset=utf-8", "セッションが見つかりません。");
            return;
        }
        user.profileRegistered = true;
        exchange.getResponseHeaders().set("Location", "dmmolgidsdk://close");
        send(exchange, 302, "text/plain", "");
    }

    // ---- plumbing

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "platform-stand-in");
            thread.setDaemon(true);
            return thread;
        };
    }

    private static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("error", text);
        return body;
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return read(exchange.getRequestBody());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
