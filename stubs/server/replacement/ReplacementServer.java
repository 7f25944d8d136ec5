// The in-memory replacement of the app's servers (bus API, account service, app downloads), for running
// and testing the app here. This file is the core: one HTTPS server on 127.0.0.1 that answers by Host
// header, a route registry, the shared store (accounts, sessions, e-mailed codes), the clock and settings.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {
    public static final String BUS = "bus.portal.example";
    public static final String ACCOUNT = "transit-account.example";
    public static final String APPS = "apps.portal.example";
    /** Sessions last 30 days; the cookie's Max-Age says the same. */
    public static final Duration SESSION_LIFE = Duration.ofDays(30);

    private static ReplacementServer instance;

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            ReplacementServer server = new ReplacementServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    /** Standalone: java -Dstub.port=8443 -Dstub.keystore=... replacement.ReplacementServer */
    public static void main(String[] args) throws InterruptedException {
        ReplacementServer server = start();
        System.out.println("Replacement server on 127.0.0.1:" + server.port + ", outbox " + server.outbox.toAbsolutePath());
        Thread.currentThread().join();
    }

    // Settings (system properties with defaults).
    public final int port = Integer.getInteger("stub.port", 443);
    public final String keystore = System.getProperty("stub.keystore", "target/stub-server.jks");
    /** E-mail addresses that become platform admins and reviewers when they register. */
    public final Set<String> admins = new TreeSet<>();
    /** Newest APK version offered by the app downloads host (a test may change it). */
    public volatile String latestVersion = System.getProperty("stub.latestVersion", "1.1.0");
    /** File where e-mailed codes are appended, one line each. */
    public final Path outbox = Paths.get(System.getProperty("stub.outbox", "target/stub-outbox.txt"));

    final SecureRandom random = new SecureRandom();
    private Duration shift = Duration.ZERO;
    private final List<Route> routes = new ArrayList<>();
    /** Accounts by id. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Sent mail as {email, purpose, code}, oldest first. */
    private final List<String[]> mail = new ArrayList<>();
    /** Who answers a conversation's companyId: fleet and travel each add a lookup for their own ids (else null). */
    public final List<Function<String, Conversations.Company>> companies = new ArrayList<>();

    private ReplacementServer() {
        for (String email : System.getProperty("stub.admins", "").split(","))
            if (!email.trim().isEmpty()) admins.add(email.trim().toLowerCase(Locale.ROOT));
        new AccountService(this);
        new Membership(this);
        new AppDownloads(this);
        new PlaceDetails(this);
        new Conversations(this);
        new Fleet(this);
        new TravelListings(this);
    }

    private void listen() {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance(new File(keystore), password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread so the dispatcher thread is a daemon too and never keeps a
            // test JVM alive; main() waits by itself.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("Replacement server could not start on 127.0.0.1:" + port
                    + " with keystore " + keystore, e);
        }
    }

    // Clock: the real time moved forward by what advance() added.
    public synchronized Instant now() { return Instant.now().plus(shift); }
    public synchronized void advance(Duration amount) { shift = shift.plus(amount); }

    /** The last code e-mailed to this address (any purpose), or null. */
    public synchronized String lastCode(String email) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        for (int i = mail.size() - 1; i >= 0; i--) if (mail.get(i)[0].equals(address)) return mail.get(i)[2];
        return null;
    }

    /** Delivers a code: kept in memory for lastCode and appended to the outbox file. */
    synchronized void mail(String email, String purpose, String code) {
        try {
            if (outbox.getParent() != null) Files.createDirectories(outbox.getParent());
            Files.write(outbox, (iso(now()) + "\t" + email + "\t" + purpose + "\t" + code + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw fail(503, "email_delivery_failed");
        }
        mail.add(new String[]{email, purpose, code});
    }

    // Store.
    public synchronized Account byEmail(String email) {
        for (Account account : accounts.values()) if (account.email.equals(email)) return account;
        return null;
    }

    public synchronized Account createAccount(String email, String displayName, String password) {
        Account account = new Account(newId(), email.toLowerCase(Locale.ROOT), displayName);
        account.setPassword(password);
        account.platformAdmin = account.reviewer = admins.contains(account.email);
        accounts.put(account.id, account);
        return account;
    }

    /** Opens a session and returns its token (the qmx_session cookie value and the bus QMX token). */
    public synchronized String openSession(Account account) {
        String token = randomToken();
        sessions.put(token, new Session(account.id, now().plus(SESSION_LIFE)));
        return token;
    }

    public synchronized void endSession(String token) { if (token != null) sessions.remove(token); }

    public synchronized void endSessions(Account account) { sessions.values().removeIf(s -> s.accountId.equals(account.id)); }

    /** The account of a live session, or null. */
    public synchronized Account sessionUser(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) return null;
        if (!now().isBefore(session.expires)) { sessions.remove(token); return null; }
        Account account = accounts.get(session.accountId);
        if (account != null) Membership.settle(this, account);
        return account;
    }

    // Routes.
    public interface Handler { JSONObject handle(Call call) throws Exception; }

    private static final class Route {
        final String host, method; final Pattern path; final Handler handler;
        Route(String host, String method, Pattern path, Handler handler) { this.host = host; this.method = method; this.path = path; this.handler = handler; }
    }

    /** Adds a route: host, method (GET, POST, PATCH, HEAD) and a path regex whose groups the handler reads. */
    public synchronized void on(String host, String method, String pathRegex, Handler handler) {
        routes.add(new Route(host, method, Pattern.compile(pathRegex), handler));
    }

    /** Adds a route on the bus host. */
    public void bus(String method, String pathRegex, Handler handler) { on(BUS, method, pathRegex, handler); }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":[0-9]+$", "");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
            int status; JSONObject out;
            synchronized (this) {
                try {
                    Route found = null; boolean pathKnown = false; Matcher match = null;
                    for (Route route : routes) {
                        if (!route.host.equals(host)) continue;
                        Matcher m = route.path.matcher(path);
                        if (!m.matches()) continue;
                        pathKnown = true;
                        if (route.method.equals(method)) { found = route; match = m; break; }
                    }
                    if (found == null) {
                        boolean account = ACCOUNT.equals(host);
                        throw pathKnown ? fail(405, account ? "method_not_allowed" : "METHOD_NOT_ALLOWED")
                                : fail(404, account ? "not_found" : "NOT_FOUND");
                    }
                    Call call = new Call(this, exchange, host, match);
                    out = found.handler.handle(call);
                    status = call.status;
                } catch (Failure failure) {
                    exchange.getResponseHeaders().clear();
                    status = failure.status; out = errorBody(host, failure.code);
                } catch (Exception e) {
                    e.printStackTrace();
                    exchange.getResponseHeaders().clear();
                    status = 500; out = errorBody(host, "INTERNAL_ERROR");
                }
            }
            send(exchange, status, out);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject errorBody(String host, String code) {
        // The account host's client treats ok:false as failure; the bus client reads only "error".
        return ACCOUNT.equals(host) ? json("ok", false, "error", code) : json("error", code);
    }

    private static void send(HttpExchange exchange, int status, JSONObject out) throws IOException {
        if (out == null || "HEAD".equals(exchange.getRequestMethod())) { exchange.sendResponseHeaders(status, -1); return; }
        byte[] raw = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, raw.length);
        exchange.getResponseBody().write(raw);
    }

    /** One request as a handler sees it. */
    public static final class Call {
        public final ReplacementServer server;
        public final HttpExchange exchange;
        public final String host, method, path;
        private final Matcher match;
        private JSONObject body;
        int status = 200;

        Call(ReplacementServer server, HttpExchange exchange, String host, Matcher match) {
            this.server = server; this.exchange = exchange; this.host = host; this.match = match;
            this.method = exchange.getRequestMethod(); this.path = exchange.getRequestURI().getRawPath();
        }

        /** A group of the route's path regex (ids are not URL-encoded by the client). */
        public String group(int index) { return match.group(index); }

        /** A decoded query parameter, or null. */
        public String query(String name) {
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw == null) return null;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        /** The request body as a JSON object; an empty body is {}. */
        public JSONObject body() {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (IOException | JSONException e) {
                    throw fail(400, ACCOUNT.equals(host) ? "invalid_request" : "BAD_REQUEST");
                }
            }
            return body;
        }

        /** The session token: the qmx_session cookie on the account host, Authorization: QMX elsewhere. */
        public String token() {
            if (ACCOUNT.equals(host)) {
                String cookies = header("Cookie");
                if (cookies == null) return null;
                for (String part : cookies.split(";")) {
                    String item = part.trim();
                    if (item.startsWith("qmx_session=")) return item.substring("qmx_session=".length());
                }
                return null;
            }
            String auth = header("Authorization");
            return auth != null && auth.startsWith("QMX ") ? auth.substring(4).trim() : null;
        }

        /** The signed-in account, or null. */
        public Account user() { return server.sessionUser(token()); }

        /** The signed-in account; 401 without one. */
        public Account requireUser() {
            Account account = user();
            if (account == null) throw fail(401, ACCOUNT.equals(host) ? "not_authenticated" : "AUTH_REQUIRED");
            return account;
        }

        public void status(int status) { this.status = status; }

        public void responseHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }
    }

    /** Thrown by handlers: answered as {"error": code} (account host: {"ok": false, "error": code}). */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status; public final String code;
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    public static Failure fail(int status, String code) { return new Failure(status, code); }

    public static final class Account {
        public final String id;
        public String email, displayName, phone = "", tagline = "";
        /** Set from stub.admins at registration; the fleet part reads and changes them. */
        public boolean platformAdmin, reviewer;
        public final JSONObject settings = json("serviceNotifications", true, "chatNotifications", true,
                "businessNotifications", true, "marketingNotifications", false);
        /** Bus membership: not_enabled, active, deletion_pending or closed; generation 0 before activation. */
        public String membership = "not_enabled";
        public int generation;
        /** The deletion request {id, status, canCancel, erasureNotBefore, generation}, or null. */
        public JSONObject deletion;
        private byte[] salt, hash;

        Account(String id, String email, String displayName) { this.id = id; this.email = email; this.displayName = displayName; }

        public void setPassword(String password) {
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            hash = pbkdf2(password, salt);
        }

        public boolean checkPassword(String password) {
            return password != null && MessageDigest.isEqual(hash, pbkdf2(password, salt));
        }

        private static byte[] pbkdf2(String password, byte[] salt) {
            try {
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Session {
        final String accountId; final Instant expires;
        Session(String accountId, Instant expires) { this.accountId = accountId; this.expires = expires; }
    }

    // Helpers.
    /** A JSON object from key, value pairs (a null value is JSON null). */
    public static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    public static String iso(Instant instant) { return ISO.format(instant); }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A new lowercase UUID. */
    public static String newId() { return UUID.randomUUID().toString(); }

    /** 43 URL-safe characters from 32 random bytes. */
    public String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A random decimal code of the given number of digits. */
    public String digits(int count) {
        char[] out = new char[count];
        for (int i = 0; i < count; i++) out[i] = (char) ('0' + random.nextInt(10));
        return new String(out);
    }
}
