// Small stand-in for the clinical messaging REST and authentication servers and the single sign-on
// identity provider, used by the tests and the start example: an HTTPS server (JDK HttpsServer,
// Gson) answering what the app calls, on the in-memory data of StubStore.
package com.garvavo.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.garvavo.stubs.StubStore.Account;
import com.garvavo.stubs.StubStore.Chat;
import com.garvavo.stubs.StubStore.ChatMessage;
import com.garvavo.stubs.StubStore.Delivery;
import com.garvavo.stubs.StubStore.Event;
import com.garvavo.stubs.StubStore.Message;
import com.garvavo.stubs.StubStore.OnCallEntry;
import com.garvavo.stubs.StubStore.Session;
import com.garvavo.stubs.StubStore.Slot;
import com.garvavo.stubs.StubStore.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Start with {@link #start(Path)}, point the app at {@link #host()} through the system property
 * "garvavo.host", check {@link #store()} afterwards, and {@link #stop()}. Call
 * {@link #trustThisServer()} once before any TLS use in the JVM.
 */
public class StubServer {
    static final String API = "/MyTmdWebApi/api/";
    static final String IDP = "/idp";
    static final Path KEY_STORE = Paths.get("target", "stub-tls.p12");
    static final Path TRUST_STORE = Paths.get("target", "stub-trust.p12");
    static final String STORE_PASSWORD = "stub-tls-pass";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    private final StubStore store;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] signingKey = token().getBytes(StandardCharsets.UTF_8);

    private StubServer(StubStore store, HttpsServer server) {
        this.store = store;
        this.server = server;
    }

    // ================================================================ public API

    /** Loads the seed and listens on 127.0.0.1 on a free port. */
    public static StubServer start(Path seed) throws Exception {
        return start(seed, 0);
    }

    public static StubServer start(Path seed, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        StubServer stub = new StubServer(StubStore.load(seed), server);
        server.createContext("/", stub::handle);
        server.setExecutor(stub.executor);
        server.start();
        return stub;
    }

    /** "https://localhost:PORT", the value for the system property garvavo.host. */
    public String host() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** "https://localhost:PORT/idp", the single sign-on issuer: the value for the system property garvavo.issuer. */
    public String issuer() {
        return host() + IDP;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public StubStore store() {
        return store;
    }

    /**
     * Makes this JVM trust the stand-in's certificate, for HttpsURLConnection and OkHttp alike:
     * writes target/stub-trust.p12 (the JDK's own CAs plus this certificate, so other TLS in the
     * JVM keeps working), names it in javax.net.ssl.trustStore*, and installs it as the default.
     */
    public static synchronized void trustThisServer() throws Exception {
        ensureKeyStore();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isReadable(cacerts)) {
            KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(cacerts)) {
                ca.load(in, "changeit".toCharArray());
                for (String alias : Collections.list(ca.aliases()))
                    if (ca.isCertificateEntry(alias)) trust.setCertificateEntry(alias, ca.getCertificate(alias));
            } catch (Exception e) {
                // without the JDK's CAs only the stand-in is trusted, which is all the tests need
            }
        }
        trust.setCertificateEntry("garvavo-stub", loadKeyStore().getCertificate("stub"));
        try (OutputStream out = Files.newOutputStream(TRUST_STORE)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** By hand: {@code java -cp gson.jar:classes com.garvavo.stubs.StubServer stubs/seed.json [port]}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer SEED.json [PORT]");
            System.exit(2);
        }
        StubServer stub = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Stand-in listening on " + stub.host() + " (certificate: " + KEY_STORE.toAbsolutePath() + ")");
    }

    // ================================================================ TLS

    private static synchronized void ensureKeyStore() throws Exception {
        if (Files.exists(KEY_STORE)) return;
        Files.createDirectories(KEY_STORE.toAbsolutePath().getParent());
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(Files.isExecutable(keytool) ? keytool.toString() : "keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", KEY_STORE.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        return keys;
    }

    private static SSLContext serverContext() throws Exception {
        ensureKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ================================================================ plumbing

    /** A refusal: answered as {"Message": message} with the status. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Res {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Res(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    static class Req {
        final String method, path, body;
        final Map<String, String> query;
        final HttpExchange exchange;
        private JsonObject json;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getPath();
            query = decodeForm(exchange.getRequestURI().getRawQuery());
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String bearer() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        }

        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement element = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
                    if (!element.isJsonObject()) throw new Fail(400, "The request body must be a JSON object.");
                    json = element.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw e instanceof Fail ? e : new Fail(400, "The request body is not valid JSON.");
                }
            }
            return json;
        }

        /** A required whole-number query parameter. */
        long lng(String name) {
            String value = query.get(name);
            if (value == null || value.isBlank()) throw new Fail(400, "The parameter " + name + " is required.");
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "The parameter " + name + " must be a number.");
            }
        }

        int num(String name, int fallback) {
            return query.containsKey(name) ? (int) lng(name) : fallback;
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange);
            synchronized (store) {
                res = route(req);
            }
        } catch (Fail f) {
            res = error(f.status, f.getMessage());
        } catch (Exception e) {
            res = error(500, "The stand-in failed: " + e);
        }
        try {
            if (res.location != null) exchange.getResponseHeaders().set("Location", res.location);
            if (res.body == null) {
                exchange.sendResponseHeaders(res.status, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", res.type);
                exchange.sendResponseHeaders(res.status, res.body.length);
                exchange.getResponseBody().write(res.body);
            }
        } finally {
            exchange.close();
        }
    }

    static Res json(Object value) {
        return new Res(200, "application/json; charset=utf-8", GSON.toJson(value));
    }

    static Res noContent() {
        return new Res(204, null, null);
    }

    static Res redirect(String location) {
        Res res = new Res(302, null, null);
        res.location = location;
        return res;
    }

    static Res error(int status, String message) {
        return new Res(status, "application/json; charset=utf-8", GSON.toJson(obj("Message", message)));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? null : e.getAsLong();
        } catch (RuntimeException ex) {
            throw new Fail(400, key + " must be a number.");
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<Long> ids(JsonObject o, String key) {
        List<Long> list = new ArrayList<>();
        JsonElement e = o.get(key);
        try {
            if (e != null && e.isJsonArray()) for (JsonElement id : (JsonArray) e) list.add(id.getAsLong());
        } catch (RuntimeException ex) {
            throw new Fail(400, key + " must be a list of IDs.");
        }
        return list;
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // ================================================================ routing

    private Res route(Req r) throws Exception {
        if (r.path.equalsIgnoreCase("/Auth/Authentication") && (r.method.equals("GET") || r.method.equals("POST")))
            return signIn(r);
        if (r.path.equalsIgnoreCase("/Auth/api/AuthN") && r.method.equals("PUT"))
            return refreshTokens(r);
        if (r.path.startsWith(IDP + "/"))
            return identityProvider(r);
        if (!r.path.regionMatches(true, 0, API, 0, API.length()))
            return error(404, "No such resource.");
        Session session = store.sessionByAccess(r.bearer());
        if (session == null)
            return error(401, "Authorization has been denied for this request.");
        User me = store.user(session.userID);
        switch (r.method + " " + r.path.substring(API.length()).toLowerCase()) {
            // profile, status, accounts, settings
            case "GET myprofile": return json(profileJson(me));
            case "GET mystatus": return json(statusJson(me));
            case "GET accounts": return accounts(me);
            case "POST preferredacct": return preferredAccount(r, me);
            case "POST passwordchanges": return changePassword(r, me);
            case "POST registereddevices": return registerDevice(r, me);
            case "POST notificationsettings": return notificationSetting(r, me);
            case "POST emailtogarvavo": return supportMessage(r, me);
            // received messages
            case "GET messages": return messages(r, me);
            case "POST messages": return changeState(r, me);
            case "GET msgevents": return events(r, me);
            case "POST comments": return comment(r, me);
            case "POST calls": return callRequest(r, me);
            // sending, forwarding, redirecting
            case "GET msgrecips": return recipients(r, me);
            case "GET msgredirectinfo": return redirectInfo(r, me);
            case "POST msgredirectionrequests": return redirect(r, me);
            case "POST fwdmsgs": return forward(r, me);
            case "POST newmsg": return newMessage(r, me);
            case "GET sentmsgs": return sentMessages(r, me);
            // chat
            case "GET chatmessages": return chatMessages(r, me);
            case "DELETE chatmessages": return deleteChat(r, me);
            case "POST newchatmsg": return newChatMessage(r, me);
            case "GET chatparticipants": return chatParticipants(me);
            default: return error(404, "No such resource.");
        }
    }

    // ================================================================ authentication

    private Res signIn(Req r) {
        String idp = r.query.getOrDefault("idp", ""), aud = r.query.getOrDefault("aud", "");
        if (r.method.equals("GET")) return signInPage(idp, aud, "", "");
        Map<String, String> form = decodeForm(r.body);
        String userName = form.getOrDefault("userNameTextBox", "").trim();
        String password = form.getOrDefault("passwordTextBox", "");
        if (userName.isEmpty() || password.isEmpty())
            return signInPage(idp, aud, userName, "Please enter your user name and password.");
        User user = store.userByName(userName);
        if (user == null || !user.password.equals(password))
            return signInPage(idp, aud, userName, "The user name or password is incorrect.");
        Session session = newSession(user.ID);
        return new Res(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>Successful Authentication</title></head>\n"
                + "<body><h2>You are signed in.</h2>\n"
                + "<input type=\"hidden\" id=\"AccessToken\" name=\"AccessToken\" value=\"" + session.accessToken + "\">\n"
                + "<input type=\"hidden\" id=\"RefreshToken\" name=\"RefreshToken\" value=\"" + session.refreshToken + "\">\n"
                + "</body></html>\n");
    }

    private static Res signInPage(String idp, String aud, String userName, String error) {
        String action = "Authentication?idp=" + urlEncode(idp) + "&aud=" + urlEncode(aud);
        return new Res(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>Sign In</title></head>\n<body>\n"
                + "<form method=\"post\" action=\"" + esc(action) + "\">\n"
                + "<label for=\"userNameTextBox\">User name</label>\n"
                + "<input type=\"text\" id=\"userNameTextBox\" name=\"userNameTextBox\" value=\"" + esc(userName) + "\">\n"
                + "<label for=\"passwordTextBox\">Password</label>\n"
                + "<input type=\"password\" id=\"passwordTextBox\" name=\"passwordTextBox\">\n"
                + "<input type=\"submit\" id=\"loginButton\" name=\"loginButton\" value=\"Sign In\">\n"
                + "<span id=\"errorMessageLabel\">" + esc(error) + "</span>\n"
                + "</form>\n</body></html>\n");
    }

    private Res refreshTokens(Req r) {
        String refreshToken = str(r.json(), "RefreshToken");
        for (Session s : store.sessions) {
            if (!blank(refreshToken) && refreshToken.equals(s.refreshToken)) {
                s.accessToken = token();
                s.refreshToken = token();
                s.issued = StubStore.nowUtc();
                return json(obj("AccessToken", s.accessToken, "RefreshToken", s.refreshToken));
            }
        }
        return error(401, "The refresh token is not valid.");
    }

    private Session newSession(long userId) {
        Session session = new Session();
        session.userID = userId;
        session.accessToken = token();
        session.refreshToken = token();
        session.issued = StubStore.nowUtc();
        store.sessions.add(session);
        return session;
    }

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String urlEncode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ================================================================ identity provider (single sign-on)

    /**
     * The OpenID Connect provider of the single sign-on, at {@link #issuer()}: its discovery
     * document; the authorization endpoint, to which the browser posts a seeded user's name and
     * password with the app's authorization request, and which redirects back to the app with a
     * code; and the token endpoint, which trades the code for an access token: a JWT carrying the
     * tokens of a new session in its tm_access_token and tm_refresh_token claims.
     */
    private Res identityProvider(Req r) throws Exception {
        String issuer = issuer();
        switch (r.method + " " + r.path.substring(IDP.length())) {
            // The discovery document names a jwks_uri, but that path falls to the default case and
            // answers 404 here, unlike an OpenID Connect provider, which serves its signing key
            // set at that address.
            case "GET /.well-known/openid-configuration":
                return json(obj("issuer", issuer, "authorization_endpoint", issuer + "/connect/authorize",
                        "token_endpoint", issuer + "/connect/token", "jwks_uri", issuer + "/.well-known/jwks",
                        "response_types_supported", List.of("code"), "subject_types_supported", List.of("public"),
                        "id_token_signing_alg_values_supported", List.of("HS256")));
            // Only POST, with the user name and password in the form body, reaches the
            // authorization endpoint here; an OpenID Connect provider must also accept GET there
            // and shows its own sign-in step before redirecting.
            case "POST /connect/authorize": return authorize(r);
            case "POST /connect/token": return exchangeCode(r);
            default: return error(404, "No such resource.");
        }
    }

    private Res authorize(Req r) {
        Map<String, String> form = decodeForm(r.body);
        User user = store.userByName(form.getOrDefault("username", "").trim());
        if (user == null || !user.password.equals(form.get("password"))) throw new Fail(400, "The user name or password is incorrect.");
        String clientId = r.query.get("client_id"), redirectUri = r.query.get("redirect_uri"), state = r.query.get("state");
        if (!"code".equals(r.query.get("response_type")) || blank(clientId) || blank(redirectUri))
            throw new Fail(400, "The authorization request is not valid.");
        StubStore.AuthorizationCode code = new StubStore.AuthorizationCode();
        code.code = token();
        code.userID = user.ID;
        code.clientID = clientId;
        code.redirectUri = redirectUri;
        // Codes here stay valid until they are exchanged once, with no expiry time, whereas OAuth
        // 2.0 has authorization codes expire shortly after they are issued.
        store.authorizationCodes.add(code);
        return redirect(redirectUri + "?code=" + code.code + (state == null ? "" : "&state=" + urlEncode(state)));
    }

    private Res exchangeCode(Req r) throws Exception {
        Map<String, String> form = decodeForm(r.body);
        StubStore.AuthorizationCode code = null;
        for (StubStore.AuthorizationCode c : store.authorizationCodes) if (c.code.equals(form.get("code"))) code = c;
        // A wrong or missing grant_type is answered with invalid_grant here, while OAuth 2.0 names
        // unsupported_grant_type for that case.
        if (code == null || !"authorization_code".equals(form.get("grant_type")) || !code.clientID.equals(form.get("client_id"))
                || !code.redirectUri.equals(form.get("redirect_uri")))
            return new Res(400, "application/json; charset=utf-8", GSON.toJson(obj("error", "invalid_grant")));
        store.authorizationCodes.remove(code);
        Session session = newSession(code.userID);
        String accessToken = jwt(obj("iss", issuer(), "sub", store.user(code.userID).userName, "aud", code.clientID,
                "exp", java.time.Instant.now().getEpochSecond() + 3600,
                "tm_access_token", session.accessToken, "tm_refresh_token", session.refreshToken));
        // The token response carries no id_token, unlike an OpenID Connect token response, which
        // includes one.
        return json(obj("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600));
    }

    /** A JWT of these claims, signed with HMAC-SHA256 under this stand-in's own key. */
    private String jwt(Map<String, Object> claims) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    // ================================================================ profile, status, accounts, settings

    private Map<String, Object> profileJson(User me) {
        Account preferred = me.accountIDs.contains(me.preferredAccountID) ? store.account(me.preferredAccountID) : null;
        return obj("ID", me.ID, "BlockCallerID", me.blockCallerID, "CallGarvavoNumber", store.supportPhoneNumber,
                "Email", me.email, "IsAuthorized", me.isAuthorized, "MayDisableTimeout", me.mayDisableTimeout,
                "PasswordChangeRequired", me.passwordChangeRequired, "TimeoutPeriodMins", me.timeoutPeriodMins,
                "MyTimeZone", timeZoneJson(me.timeZone), "MyPreferredAccount", preferred == null ? null : accountJson(preferred));
    }

    private Map<String, Object> statusJson(User me) {
        LocalDateTime now = StubStore.nowUtc();
        int active = 0, unread = 0, chats = 0, unopened = 0;
        for (Delivery d : store.deliveriesOf(me.ID)) {
            if (d.archived) continue;
            active++;
            if (d.state == 0) unread++;
        }
        for (Chat c : store.chats) {
            if (!c.participantIDs.contains(me.ID) || c.messages.isEmpty()) continue;
            chats++;
            if (c.messages.stream().anyMatch(m -> unopened(m, me))) unopened++;
        }
        List<OnCallEntry> current = new ArrayList<>(), next = new ArrayList<>();
        for (OnCallEntry e : store.onCallEntries) {
            if (e.userID != me.ID) continue;
            if (!e.start.isAfter(now) && e.end.isAfter(now)) current.add(e);
            else if (e.start.isAfter(now)) next.add(e);
        }
        current.sort(Comparator.comparing(e -> e.start));
        next.sort(Comparator.comparing(e -> e.start));
        List<Object> currentJson = new ArrayList<>(), nextJson = new ArrayList<>();
        for (OnCallEntry e : current) currentJson.add(entryJson(e, me, true));
        for (OnCallEntry e : next) nextJson.add(entryJson(e, me, false));
        return obj("ActiveMessageCount", active, "UnreadMessageCount", unread,
                "ActiveChatConvoCount", chats, "UnopenedChatConvoCount", unopened,
                "OnCallStatus", obj("OnCallNow", !current.isEmpty(),
                        "NextOnCall", next.isEmpty() ? null : local(next.get(0).start, me),
                        "OnCallNowEntries", currentJson, "NextOnCallEntries", nextJson));
    }

    private Map<String, Object> entryJson(OnCallEntry e, User me, boolean isNow) {
        Account a = store.account(e.accountID);
        Slot s = store.slot(e.slotID);
        String key = a == null ? "" : digits(a.publicKey);
        Map<String, Object> json = obj("AccountID", e.accountID, "AccountKey", key.isEmpty() ? e.accountID : Long.parseLong(key),
                "AccountName", a == null ? null : a.name, "SlotID", e.slotID, "SlotDesc", s == null ? null : s.name);
        json.put(isNow ? "Started" : "WillStart", local(e.start, me));
        json.put("WillEnd", local(e.end, me));
        return json;
    }

    private Res accounts(User me) {
        List<Object> list = new ArrayList<>();
        for (long id : me.accountIDs) {
            Account a = store.account(id);
            if (a == null) continue;
            Map<String, Object> json = accountJson(a);
            json.put("IsPreferred", id == me.preferredAccountID);
            list.add(json);
        }
        return json(list);
    }

    private Res preferredAccount(Req r, User me) {
        long id = r.lng("accountID");
        if (!me.accountIDs.contains(id) || store.account(id) == null) throw new Fail(400, "Account not found.");
        me.preferredAccountID = id;
        return noContent();
    }

    private Res changePassword(Req r, User me) {
        String oldPassword = str(r.json(), "OldPassword"), newPassword = str(r.json(), "NewPassword");
        if (oldPassword == null || !oldPassword.equals(me.password)) throw new Fail(400, "Password does not match.");
        if (blank(newPassword)) throw new Fail(400, "A new password is required.");
        if (newPassword.equals(oldPassword)) throw new Fail(400, "The new password must differ from the current password.");
        me.password = newPassword;
        me.passwordChangeRequired = false;
        return noContent();
    }

    private Res registerDevice(Req r, User me) {
        JsonObject body = r.json();
        String deviceId = str(body, "ID"), phone = str(body, "PhoneNumber");
        if (blank(deviceId)) throw new Fail(400, "The device ID is required.");
        if (digits(phone).isEmpty()) throw new Fail(400, "A phone number is required.");
        if (me.phoneNumbers.stream().noneMatch(n -> digits(n).equals(digits(phone))))
            throw new Fail(400, "The phone number " + phone + " is not one of your phone numbers.");
        StubStore.Registration reg = new StubStore.Registration();
        reg.deviceID = URLDecoder.decode(deviceId, StandardCharsets.UTF_8);
        reg.userID = me.ID;
        reg.phoneNumber = phone;
        reg.token = str(body, "Token");
        Long platform = lng(body, "PlatformID");
        reg.platformID = platform == null ? 0 : platform.intValue();
        reg.appVersionInfo = str(body, "AppVersionInfo");
        reg.time = StubStore.nowUtc();
        store.registrations.removeIf(x -> x.deviceID.equals(reg.deviceID));
        store.registrations.add(reg);
        return noContent();
    }

    private static final Set<String> SETTING_NAMES = Set.of("CHAT", "COMMENT", "NORMAL", "STAT", "PRIO");

    private Res notificationSetting(Req r, User me) {
        JsonObject body = r.json();
        String name = str(body, "Name");
        if (name == null || !SETTING_NAMES.contains(name.toUpperCase())) throw new Fail(400, "Unknown notification setting: " + name);
        StubStore.NotificationSetting setting = store.notificationSetting(me.ID, name.toUpperCase());
        if (setting == null) {
            setting = new StubStore.NotificationSetting();
            setting.userID = me.ID;
            setting.name = name.toUpperCase();
            store.notificationSettings.add(setting);
        }
        setting.enabled = bool(body, "Enabled");
        Long interval = lng(body, "Interval");
        setting.interval = interval == null ? null : interval.intValue();
        return noContent();
    }

    private Res supportMessage(Req r, User me) {
        JsonObject body = r.json();
        if (blank(str(body, "BodyText"))) throw new Fail(400, "Please enter your message.");
        Long deliveryId = lng(body, "MessageDeliveryID");
        if (deliveryId != null && deliveryId != 0) myDelivery(me, deliveryId);
        StubStore.SupportMessage message = new StubStore.SupportMessage();
        message.ID = store.newId();
        message.userID = me.ID;
        message.fromAddress = str(body, "FromAddress");
        message.bodyText = str(body, "BodyText");
        message.messageDeliveryID = deliveryId == null ? 0 : deliveryId;
        message.time = StubStore.nowUtc();
        store.supportMessages.add(message);
        return noContent();
    }

    // ================================================================ received messages

    private Res messages(Req r, User me) {
        if (r.query.containsKey("mdid")) return json(messageJson(readableDelivery(me, r.lng("mdid")), me));
        int page = r.num("pn", 1), perPage = r.num("ipp", 25);
        if (page < 1 || perPage < 1) throw new Fail(400, "pn and ipp must be 1 or more.");
        boolean archive = "archive".equalsIgnoreCase(r.query.get("state"));
        LocalDateTime from = archive ? utcParam(r, "start_utc") : null, to = archive ? utcParam(r, "end_utc") : null;
        Long accountId = archive && r.query.containsKey("acctID") ? r.lng("acctID") : null;
        List<Delivery> list = new ArrayList<>();
        for (Delivery d : store.deliveriesOf(me.ID)) {
            if (d.archived != archive) continue;
            if (from != null && d.received.isBefore(from)) continue;
            if (to != null && !d.received.isBefore(to)) continue;
            if (accountId != null && d.message.accountID != accountId) continue;
            list.add(d);
        }
        list.sort(Comparator.comparing((Delivery d) -> d.received).thenComparingLong(d -> d.ID).reversed());
        List<Object> json = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) json.add(messageJson(list.get(i), me));
        return json(json);
    }

    private static LocalDateTime utcParam(Req r, String name) {
        String value = r.query.get(name);
        if (blank(value)) return null;
        try {
            return LocalDateTime.parse(value.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, name + " must be an ISO local date-time in UTC.");
        }
    }

    private Res changeState(Req r, User me) {
        Delivery d = myDelivery(me, r.lng("mdid"));
        String method = r.query.getOrDefault("method", "");
        switch (method.toLowerCase()) {
            case "read":
                if (d.state == 0) {
                    d.state = 1;
                    addEvent(d.events, 0, "Read by " + me.formattedName(), me);
                }
                return noContent();
            case "archive":
                if (!d.archived) {
                    d.archived = true;
                    d.state = 2;
                    addEvent(d.events, 0, "Archived by " + me.formattedName(), me);
                }
                return noContent();
            default:
                throw new Fail(400, "Unknown method: " + method);
        }
    }

    private Res events(Req r, User me) {
        List<Event> list = new ArrayList<>();
        if (r.query.containsKey("mdid")) {
            Delivery d = readableDelivery(me, r.lng("mdid"));
            list.addAll(d.message.events);
            list.addAll(d.events);
        } else if (r.query.containsKey("mid")) {
            Message m = mySent(me, r.lng("mid"));
            list.addAll(m.events);
            for (Delivery d : m.deliveries) list.addAll(d.events);
        } else {
            throw new Fail(400, "The parameter mdid or mid is required.");
        }
        list.sort(Comparator.comparing((Event e) -> e.time).thenComparingLong(e -> e.ID));
        List<Object> json = new ArrayList<>();
        for (Event e : list)
            json.add(obj("ID", e.ID, "Type", e.type, "Detail", e.detail, "EnteredBy", e.enteredBy,
                    "EnteredByID", e.enteredByID, "Time_LCL", local(e.time, me)));
        return json(json);
    }

    private Res comment(Req r, User me) {
        JsonObject body = r.json();
        String text = str(body, "CommentText");
        if (blank(text)) throw new Fail(400, "Please enter your comment.");
        Long deliveryId = lng(body, "MessageDeliveryID"), messageId = lng(body, "MessageID");
        if (deliveryId != null) addEvent(myDelivery(me, deliveryId).events, 2, text, me);
        else if (messageId != null) addEvent(mySent(me, messageId).events, 2, text, me);
        else throw new Fail(400, "MessageDeliveryID or MessageID is required.");
        return noContent();
    }

    private Res callRequest(Req r, User me) {
        Delivery d = myDelivery(me, r.lng("mdid"));
        String number = r.query.get("userNumber");
        if (digits(number).isEmpty()) throw new Fail(400, "Your phone number is required to place the call.");
        if (blank(d.message.senderContact)) throw new Fail(400, "The sender of this message has no phone number.");
        StubStore.CallRequest call = new StubStore.CallRequest();
        call.ID = store.newId();
        call.userID = me.ID;
        call.messageDeliveryID = d.ID;
        call.userNumber = number;
        call.senderContact = d.message.senderContact;
        call.recordCall = Boolean.parseBoolean(r.query.get("recordCall"));
        call.time = StubStore.nowUtc();
        store.callRequests.add(call);
        addEvent(d.events, 0, "Call to " + d.message.senderName + " at " + d.message.senderContact
                + " requested by " + me.formattedName() + " from " + number, me);
        return noContent();
    }

    // ================================================================ sending, forwarding, redirecting

    private Res recipients(Req r, User me) {
        List<Object> list = new ArrayList<>();
        if (r.query.containsKey("acctID")) {
            long accountId = r.lng("acctID");
            if (!me.accountIDs.contains(accountId)) throw new Fail(404, "Account not found.");
            for (User u : others(accountId, me)) list.add(recipientJson(u));
        } else if (r.query.containsKey("mid")) {
            for (Delivery d : mySent(me, r.lng("mid")).deliveries) {
                User u = store.user(d.userID);
                Map<String, Object> json = recipientJson(u);
                json.put("MessageDeliveryID", d.ID);
                json.put("State", d.state);
                json.put("Archived", d.archived);
                list.add(json);
            }
        } else {
            throw new Fail(400, "The parameter acctID or mid is required.");
        }
        return json(list);
    }

    private Res redirectInfo(Req r, User me) {
        Delivery d = myDelivery(me, r.lng("deliveryId"));
        long accountId = d.message.accountID;
        List<Object> people = new ArrayList<>(), slots = new ArrayList<>();
        for (User u : others(accountId, me)) people.add(recipientJson(u));
        for (Slot s : store.slots) if (s.accountID == accountId && !s.isEscalationSlot) slots.add(slotJson(s, me));
        Slot escalation = escalationSlot(accountId);
        return json(obj("DeliveryID", d.ID, "EscalationSlot", escalation == null ? null : slotJson(escalation, me),
                "ForwardRecipients", people, "RedirectRecipients", people, "RedirectionSlots", slots));
    }

    /**
     * Redirect (a recipient, or a slot whose on-call person takes it) and escalation
     * (UseSlotEscalation: the account's escalation slot) both move the delivery to its new holder.
     */
    private Res redirect(Req r, User me) {
        JsonObject body = r.json();
        Long deliveryId = lng(body, "DeliveryID");
        if (deliveryId == null) throw new Fail(400, "DeliveryID is required.");
        Delivery d = myDelivery(me, deliveryId);
        long accountId = d.message.accountID;
        boolean escalate = bool(body, "UseSlotEscalation");
        Slot slot = null;
        if (escalate) {
            slot = escalationSlot(accountId);
            if (slot == null) throw new Fail(400, "This message cannot be escalated.");
        } else if (child(body, "RedirectSlot") != null) {
            Long id = lng(child(body, "RedirectSlot"), "ID");
            slot = id == null ? null : store.slot(id);
            if (slot == null || slot.accountID != accountId) throw new Fail(400, "On call slot not found.");
        }
        User target;
        JsonObject recipient = child(body, "RedirectRecipient");
        if (recipient != null) {
            Long id = lng(recipient, "ID");
            target = id == null ? null : store.user(id);
            if (target == null || !target.accountIDs.contains(accountId)) throw new Fail(400, "Recipient not found.");
        } else if (slot != null) {
            if (slot.onCallUserID == me.ID) throw new Fail(400, "You are on call for " + slot.name + ": please select a recipient.");
            target = store.user(slot.onCallUserID);
            if (target == null) throw new Fail(400, "Nobody is on call for " + slot.name + ".");
        } else {
            throw new Fail(400, "Please select a recipient or an on call slot.");
        }
        if (target.ID == me.ID) throw new Fail(400, "The message is already yours.");
        d.previousUserIDs.add(me.ID);
        d.userID = target.ID;
        d.state = 0;
        d.archived = false;
        d.received = StubStore.nowUtc();
        addEvent(d.events, 0, (escalate ? "Escalated by " : "Redirected by ") + me.formattedName() + " to "
                + target.formattedName() + (slot == null ? "" : " (" + slot.name + ")"), me);
        return noContent();
    }

    private Res forward(Req r, User me) {
        JsonObject body = r.json();
        Long deliveryId = lng(body, "MessageDeliveryID"), messageId = lng(body, "MessageID");
        Delivery source = deliveryId != null ? myDelivery(me, deliveryId) : null;
        Message original = source != null ? source.message : messageId != null ? mySent(me, messageId) : null;
        if (original == null) throw new Fail(400, "MessageDeliveryID or MessageID is required.");
        List<User> to = recipientsIn(ids(body, "MessageRecipients"), original.accountID);
        String names = to.stream().map(User::formattedName).collect(Collectors.joining(", "));
        Message copy = newMessage(me, original.accountID, original.text, to,
                "Forwarded by " + me.formattedName() + " to " + names + " (copy of message " + original.ID + ")");
        copy.senderName = original.senderName;
        copy.senderContact = original.senderContact;
        copy.patientName = original.patientName;
        copy.priority = original.priority;
        copy.forwardedFromMessageID = original.ID;
        addEvent(source != null ? source.events : original.events, 0, "Forwarded by " + me.formattedName() + " to " + names, me);
        return noContent();
    }

    private Res newMessage(Req r, User me) {
        JsonObject body = r.json();
        Long accountId = lng(body, "AccountID");
        if (accountId == null || !me.accountIDs.contains(accountId)) throw new Fail(400, "Account not found.");
        String text = str(body, "MessageText");
        if (blank(text)) throw new Fail(400, "Please enter your message.");
        List<User> to = recipientsIn(ids(body, "MessageRecipients"), accountId);
        Message m = newMessage(me, accountId, text, to, "Sent by " + me.formattedName() + " to "
                + to.stream().map(User::formattedName).collect(Collectors.joining(", ")));
        m.doChase = bool(body, "DoChase");
        m.senderDeviceID = str(body, "SenderDeviceID");
        return noContent();
    }

    /** A message from this user with one unread delivery per recipient; its history starts with the detail. */
    private Message newMessage(User me, long accountId, String text, List<User> to, String detail) {
        LocalDateTime now = StubStore.nowUtc();
        Message m = new Message();
        m.ID = store.newId();
        m.senderID = me.ID;
        m.senderName = me.formattedName();
        m.senderContact = me.phoneNumbers.isEmpty() ? null : me.phoneNumbers.get(0);
        m.accountID = accountId;
        m.text = text;
        m.firstSent = now;
        m.lastSent = now;
        addEvent(m.events, 0, detail, me);
        for (User u : to) {
            Delivery d = new Delivery();
            d.ID = store.newId();
            d.userID = u.ID;
            d.received = now;
            d.message = m;
            addEvent(d.events, 0, "Delivered to " + u.formattedName(), me);
            m.deliveries.add(d);
        }
        store.messages.add(m);
        return m;
    }

    private List<User> recipientsIn(List<Long> ids, long accountId) {
        if (ids.isEmpty()) throw new Fail(400, "Please select at least one recipient for the message.");
        List<User> users = new ArrayList<>();
        for (long id : new HashSet<>(ids)) {
            User u = store.user(id);
            if (u == null || !u.accountIDs.contains(accountId)) throw new Fail(400, "Recipient " + id + " not found.");
            users.add(u);
        }
        users.sort(Comparator.comparing(User::formattedNameLNF));
        return users;
    }

    private Res sentMessages(Req r, User me) {
        if (r.query.containsKey("msgid")) return json(sentJson(mySent(me, r.lng("msgid")), me));
        List<Message> list = store.sentBy(me.ID);
        list.sort(Comparator.comparing((Message m) -> m.firstSent).thenComparingLong(m -> m.ID).reversed());
        List<Object> json = new ArrayList<>();
        for (Message m : list) json.add(sentJson(m, me));
        return json(json);
    }

    // ================================================================ chat

    private Res chatMessages(Req r, User me) {
        List<Object> json = new ArrayList<>();
        if (r.query.containsKey("chatMsgID")) {
            Chat chat = myChat(me, r.lng("chatMsgID"));
            List<ChatMessage> list = new ArrayList<>(chat.messages);
            list.sort(Comparator.comparing(m -> m.sent));
            for (ChatMessage m : list) json.add(chatJson(chat, m, me));
            for (ChatMessage m : list) if (!m.openedBy.contains(me.ID)) m.openedBy.add(me.ID);
            return json(json);
        }
        List<Chat> chats = new ArrayList<>();
        for (Chat c : store.chats) if (c.participantIDs.contains(me.ID) && !c.messages.isEmpty()) chats.add(c);
        chats.sort(Comparator.comparing((Chat c) -> latest(c).sent).thenComparingLong(c -> latest(c).ID).reversed());
        for (Chat c : chats) {
            Map<String, Object> conversation = chatJson(c, latest(c), me);
            conversation.put("Unopened", c.messages.stream().anyMatch(m -> unopened(m, me)));
            json.add(conversation);
        }
        return json(json);
    }

    private Res deleteChat(Req r, User me) {
        long id = r.lng("chatMsgID");
        Chat chat = myChat(me, id);
        if (!"false".equalsIgnoreCase(r.query.get("entireConvo"))) {
            store.chats.remove(chat);
        } else {
            chat.messages.removeIf(m -> m.ID == id);
            if (chat.messages.isEmpty()) store.chats.remove(chat);
        }
        return noContent();
    }

    /**
     * Adds the text to the conversation with exactly these participants (and the sender), or
     * starts one. Without IsGroupChat, several participants each get their own one-to-one chat.
     */
    private Res newChatMessage(Req r, User me) {
        JsonObject body = r.json();
        String text = str(body, "Text");
        if (blank(text)) throw new Fail(400, "Please enter your message.");
        if (text.length() > 1000) throw new Fail(400, "Message cannot exceed 1000 characters.");
        Set<Long> others = new HashSet<>();
        for (long id : ids(body, "Participants")) {
            if (store.user(id) == null) throw new Fail(400, "Participant " + id + " not found.");
            if (id != me.ID) others.add(id);
        }
        if (others.isEmpty()) throw new Fail(400, "Please select at least one participant for the message.");
        boolean group = bool(body, "IsGroupChat") && others.size() > 1;
        List<Set<Long>> conversations = new ArrayList<>();
        if (group || others.size() == 1) conversations.add(others);
        else for (long id : others) conversations.add(Set.of(id));
        for (Set<Long> participants : conversations) {
            Set<Long> all = new HashSet<>(participants);
            all.add(me.ID);
            Chat chat = null;
            for (Chat c : store.chats) if (new HashSet<>(c.participantIDs).equals(all)) chat = c;
            if (chat == null) {
                chat = new Chat();
                chat.ID = store.newId();
                chat.isGroupChat = group;
                chat.participantIDs.addAll(all);
                Collections.sort(chat.participantIDs);
                store.chats.add(chat);
            }
            ChatMessage m = new ChatMessage();
            m.ID = store.newId();
            m.senderID = me.ID;
            m.text = text;
            m.sent = StubStore.nowUtc();
            m.openedBy.add(me.ID);
            chat.messages.add(m);
        }
        return noContent();
    }

    /** Everyone who shares an account with this user. */
    private Res chatParticipants(User me) {
        List<User> users = new ArrayList<>();
        for (User u : store.users)
            if (u.ID != me.ID && u.accountIDs.stream().anyMatch(me.accountIDs::contains)) users.add(u);
        users.sort(Comparator.comparing(User::formattedNameLNF));
        List<Object> json = new ArrayList<>();
        for (User u : users) json.add(participantJson(u));
        return json(json);
    }

    private Chat myChat(User me, long chatMessageId) {
        Chat chat = store.chatOfMessage(chatMessageId);
        if (chat == null || !chat.participantIDs.contains(me.ID)) throw new Fail(404, "Chat message not found.");
        return chat;
    }

    private static ChatMessage latest(Chat c) {
        return Collections.max(c.messages, Comparator.comparing((ChatMessage m) -> m.sent).thenComparingLong(m -> m.ID));
    }

    private static boolean unopened(ChatMessage m, User me) {
        return m.senderID != me.ID && !m.openedBy.contains(me.ID);
    }

    // ================================================================ shared look-ups and JSON shapes

    private Delivery myDelivery(User me, long id) {
        Delivery d = store.delivery(id);
        if (d == null || d.userID != me.ID) throw new Fail(404, "Message not found.");
        return d;
    }

    /** Also a delivery this user held before redirecting it: its detail and history stay readable. */
    private Delivery readableDelivery(User me, long id) {
        Delivery d = store.delivery(id);
        if (d == null || (d.userID != me.ID && !d.previousUserIDs.contains(me.ID))) throw new Fail(404, "Message not found.");
        return d;
    }

    private Message mySent(User me, long id) {
        Message m = store.message(id);
        if (m == null || m.senderID != me.ID) throw new Fail(404, "Message not found.");
        return m;
    }

    private List<User> others(long accountId, User me) {
        List<User> list = new ArrayList<>();
        for (User u : store.recipientsOf(accountId)) if (u.ID != me.ID) list.add(u);
        list.sort(Comparator.comparing(User::formattedNameLNF));
        return list;
    }

    private Slot escalationSlot(long accountId) {
        for (Slot s : store.slots) if (s.accountID == accountId && s.isEscalationSlot) return s;
        return null;
    }

    private void addEvent(List<Event> events, int type, String detail, User by) {
        Event e = new Event();
        e.ID = store.newId();
        e.type = type;
        e.detail = detail;
        e.enteredByID = by.ID;
        e.enteredBy = by.formattedName();
        e.time = StubStore.nowUtc();
        events.add(e);
    }

    /** The time as the user's local time (the user's time zone offset in hours). */
    static String local(LocalDateTime utc, User viewer) {
        return utc == null ? null : utc.plusHours(viewer.offsetHours()).format(ISO);
    }

    static String utc(LocalDateTime utc) {
        return utc == null ? null : utc.format(ISO) + "Z";
    }

    static Map<String, Object> timeZoneJson(StubStore.TimeZone tz) {
        return tz == null ? null : obj("Description", tz.description, "Offset", tz.offset);
    }

    static Map<String, Object> accountJson(Account a) {
        return obj("ID", a.ID, "Name", a.name, "PublicKey", a.publicKey, "TimeZone", timeZoneJson(a.timeZone));
    }

    private Map<String, Object> messageJson(Delivery d, User me) {
        Message m = d.message;
        Account a = store.account(m.accountID);
        return obj("Account", a == null ? null : accountJson(a), "FormattedMessageText", m.text,
                "MessageDeliveryID", d.ID, "MessageID", m.ID, "PatientName", m.patientName, "Priority", m.priority,
                "SenderContact", m.senderContact, "SenderID", m.senderID, "SenderName", m.senderName, "State", d.state,
                "TimeReceived_LCL", local(d.received, me), "TimeReceived_UTC", utc(d.received));
    }

    private Map<String, Object> sentJson(Message m, User me) {
        Account a = store.account(m.accountID);
        List<String> names = new ArrayList<>();
        List<Object> deliveries = new ArrayList<>();
        for (Delivery d : m.deliveries) {
            User u = store.user(d.userID);
            names.add(u.formattedNameLNF());
            deliveries.add(obj("MessageDeliveryID", d.ID, "RecipientID", u.ID, "RecipientName", u.formattedNameLNF(),
                    "State", d.state, "Archived", d.archived));
        }
        return obj("Account", a == null ? null : accountJson(a), "FirstSent_LCL", local(m.firstSent, me),
                "FirstSent_UTC", utc(m.firstSent), "FormattedMessageText", m.text, "LastSent_LCL", local(m.lastSent, me),
                "LastSent_UTC", utc(m.lastSent), "MessageID", m.ID, "PatientName", m.patientName, "Priority", m.priority,
                "Recipients", String.join(";", names), "SenderContact", m.senderContact, "SenderID", m.senderID,
                "SenderName", m.senderName, "Deliveries", deliveries);
    }

    static Map<String, Object> recipientJson(User u) {
        return obj("ID", u.ID, "Name", u.formattedNameLNF(), "Type", "User");
    }

    private Map<String, Object> slotJson(Slot s, User me) {
        User onCall = store.user(s.onCallUserID);
        return obj("ID", s.ID, "Name", s.name, "Header", s.header, "Description", s.description,
                "CurrentOncall", onCall == null ? null : onCall.formattedName(), "CurrentOncallEntryTypeID", s.entryTypeID,
                "IsEscalationSlot", s.isEscalationSlot, "SelectRecipient", s.onCallUserID == me.ID);
    }

    static Map<String, Object> participantJson(User u) {
        return obj("ID", u.ID, "FirstName", u.firstName, "LastName", u.lastName,
                "FormattedName", u.formattedName(), "FormattedNameLNF", u.formattedNameLNF());
    }

    private Map<String, Object> chatJson(Chat c, ChatMessage m, User me) {
        List<Object> participants = new ArrayList<>();
        for (long id : c.participantIDs) {
            User u = store.user(id);
            if (u != null) participants.add(participantJson(u));
        }
        return obj("ID", m.ID, "SenderID", m.senderID, "Text", m.text, "TimeSent_LCL", local(m.sent, me),
                "TimeSent_UTC", utc(m.sent), "Unopened", unopened(m, me), "Participants", participants);
    }
}
