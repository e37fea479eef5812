// Stand-in of the SDK's API server, for the SDK's tests and the example app. It is NOT the real
// service (which cannot be had here): a small in-memory server on 127.0.0.1 built on the JDK's
// com.sun.net.httpserver that speaks the wire format the SDK's ApiClient writes and reads.
//
// - One app: identifier + Hawk secret (id, key); appConfig() gives the app-config string the SDK
//   starts with (Base64 of raw DEFLATE with the SDK's preset dictionary, over the JSON
//   {"appIdentifier":…,"secret":{"id":…,"key":…}}).
// - Every request must carry a valid Hawk header (MAC over the client's normalized string, port
//   always 443; payload hash over "hawk.1.payload\n{type}\n{body}\n" for every non-media body);
//   otherwise 401. A valid request with a timestamp off by more than 300 s gets a 401
//   with `WWW-Authenticate: Hawk ts="<now>", …`, which the client uses to correct its clock.
// - POST /events, POST /shares, GET /shares?ids=, POST /gifs, POST /issues and
//   GET /apps/{app}/share-behaviors/android. Nothing is canned: answers come from what was
//   received (device ids from the Hawk `ext`, shares as posted, opens of share links seen in
//   session-started events' fromUrl `_m` parameter), plus what a test sets (share behaviors,
//   clock offset, a failure of the next POST /events).
// - Accessors give tests and the example what the server received. All state is guarded by this.
package co.garlador.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {
    /** The media type of every JSON body, both ways. */
    public static final String JSON_TYPE = "application/vnd.garlador.v2+json";

    /** The preset dictionary of the app-config string (AppConfig's, byte for byte). */
    private static final byte[] CONFIG_DICTIONARY = ("customDomain" + "serverPublicKey"
            + "appIdentifier" + "secret" + "id\":").getBytes(StandardCharsets.UTF_8);

    /** Types POST /gifs takes. */
    private static final Set<String> MEDIA_TYPES =
            new HashSet<>(Arrays.asList("image/gif", "video/mp4", "image/png"));

    /** Types whose bodies the client sends without a payload hash (every ImageFormat's type). */
    private static final Set<String> UNHASHED_TYPES =
            new HashSet<>(Arrays.asList("image/gif", "video/mp4", "image/png", "text/plain"));

    /** Share states in the order a share moves through them (ShareState's wire names). */
    private static final List<String> STATES = Arrays.asList("sent", "clicked", "opened", "installed");

    private static final String ID_ALPHABET =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Pattern HAWK_ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"\\\\]*)\"");
    private static final Pattern BEHAVIORS_PATH =
            Pattern.compile("^/apps/([^/]+)/share-behaviors/android$");
    /** The `_m` parameter of a share link: 8-character user id + share id (CoreUtils's pattern). */
    private static final Pattern SHARE_CODE = Pattern.compile("[?&]_m=([0-9a-zA-Z_-]*)");
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx", Locale.US)
                    .withZone(ZoneOffset.UTC);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One media file received by POST /gifs. */
    public record Media(String shareId, String mediaId, String contentType, byte[] bytes) {
    }

    private final String appIdentifier;
    private final String secretId;
    private final String secretKey;
    private final String appConfig;

    private HttpServer server;
    private ExecutorService executor;

    // What was received, and what is derived from it.
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>(); // code -> share JSON
    private final Map<String, Media> media = new LinkedHashMap<>();       // shareId/mediaId -> file
    private final List<JsonObject> issues = new ArrayList<>();
    private final List<JsonObject> opens = new ArrayList<>();
    private final Set<String> notifiedOpens = new HashSet<>();              // code + "\n" + device
    private final Map<String, String> userByDevice = new HashMap<>();
    private final Map<String, String> deviceByUser = new HashMap<>();
    private final Map<String, String> firstSessionByDevice = new HashMap<>();
    private final Map<String, List<JsonObject>> pending = new HashMap<>();  // device -> notifications
    private final List<String> requests = new ArrayList<>();
    private int unauthorized;

    // Settings a test may change.
    private JsonArray behaviors = new JsonArray();
    private long clockOffsetSeconds = 0;
    private int failNextEventsStatus = 0;

    /** An app with a generated identifier, secret id and secret key. */
    public ApiServer() {
        this("app-" + randomId(8).toLowerCase(Locale.ROOT), randomId(12), randomId(32));
    }

    /** An app with the given identifier and a generated secret. */
    public ApiServer(String appIdentifier) {
        this(appIdentifier, randomId(12), randomId(32));
    }

    public ApiServer(String appIdentifier, String secretId, String secretKey) {
        this.appIdentifier = appIdentifier;
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.appConfig = encodeAppConfig(appIdentifier, secretId, secretKey);
    }

    /** Starts a server for a generated app on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) {
        return new ApiServer().listen(port);
    }

    /** Starts this server on 127.0.0.1:port (0 = a free port); returns this. */
    public synchronized ApiServer listen(int port) {
        if (server != null) {
            throw new IllegalStateException("already listening on " + baseUrl());
        }
        try {
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not listening");
        }
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (this) {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
        }
        if (e != null) {
            e.shutdownNow();
        }
    }

    // ---------------------------------------------------------------- the app and its config

    public String appIdentifier() {
        return appIdentifier;
    }

    /** The app-config string the SDK is started with for this server's app. */
    public String appConfig() {
        return appConfig;
    }

    /** Base64(raw DEFLATE with the preset dictionary of the JSON app config). */
    public static String encodeAppConfig(String appIdentifier, String secretId, String secretKey) {
        JsonObject secret = new JsonObject();
        secret.addProperty("id", secretId);
        secret.addProperty("key", secretKey);
        JsonObject config = new JsonObject();
        config.addProperty("appIdentifier", appIdentifier);
        config.add("secret", secret);

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setDictionary(CONFIG_DICTIONARY);
        deflater.setInput(GSON.toJson(config).getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---------------------------------------------------------------- settings for tests

    /** Behaviors served by GET /apps/{app}/share-behaviors/android (each {strategy, targets}). */
    public synchronized void setShareBehaviors(List<? extends Map<String, ?>> list) {
        behaviors = list == null ? new JsonArray() : GSON.toJsonTree(list).getAsJsonArray();
    }

    /** Moves the server's clock by this many seconds, e.g. to make the client's clock stale. */
    public synchronized void setClockOffset(long seconds) {
        clockOffsetSeconds = seconds;
    }

    /** Answers the next POST /events with this status (e.g. 503) and keeps none of its events. */
    public synchronized void failNextEvents(int status) {
        failNextEventsStatus = status;
    }

    // ---------------------------------------------------------------- what was received

    /** Every event received, in order, each with the sender's "deviceId" (Hawk ext) added. */
    public synchronized List<Map<String, Object>> events() {
        return plainList(events);
    }

    /** The shares, in their current state, as GET /shares answers them. */
    public synchronized List<Map<String, Object>> shares() {
        return plainList(shares.values());
    }

    /** Uploaded media keyed "shareId/mediaId". */
    public synchronized Map<String, Media> media() {
        return new LinkedHashMap<>(media);
    }

    /** POST /issues bodies ({"text", "data"}), each with "deviceId" added. */
    public synchronized List<Map<String, Object>> issues() {
        return plainList(issues);
    }

    /**
     * Share links opened, as seen in session-started events: {code, shareId, senderUserId,
     * openerDeviceId, openerUserId, isFirstSession, notified, createdAt}.
     */
    public synchronized List<Map<String, Object>> opens() {
        return plainList(opens);
    }

    /** The 8-character user id given to a device, or null if it has none yet. */
    public synchronized String userIdOf(String deviceId) {
        return userByDevice.get(deviceId);
    }

    /** One line per request handled: "METHOD /path?query STATUS". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** How many requests were answered 401. */
    public synchronized int unauthorized() {
        return unauthorized;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, JsonElement json) {
            this.status = status;
            this.body = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            this.contentType = json == null ? null : JSON_TYPE + "; charset=utf-8";
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return new Reply(status, o);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class HawkFailure extends Exception {
        final String authenticate;

        HawkFailure(String message, String authenticate) {
            super(message);
            this.authenticate = authenticate;
        }
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        URI uri = exchange.getRequestURI();
        String resource = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = baseType(exchange.getRequestHeaders().getFirst("Content-Type"));
            String device;
            try {
                device = authenticate(exchange, method, resource, contentType, body);
                reply = route(method, uri, device, contentType, body);
            } catch (HawkFailure f) {
                reply = Reply.error(401, f.getMessage()).header("WWW-Authenticate", f.authenticate);
            }
        } catch (RuntimeException | IOException e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        String line = method + " " + resource + " " + reply.status;
        synchronized (this) {
            if (reply.status == 401) {
                unauthorized++;
            }
            requests.add(line);
        }
        System.out.println("[api-server] " + line);
        try {
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, URI uri, String device, String contentType, byte[] body) {
        String path = uri.getRawPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        switch (path) {
            case "/events":
                return "POST".equals(method) ? postEvents(device, query, body) : notAllowed();
            case "/shares":
                if ("POST".equals(method)) {
                    return postShare(device, body);
                }
                return "GET".equals(method) ? getShares(device, query) : notAllowed();
            case "/gifs":
                return "POST".equals(method) ? postMedia(query, contentType, body) : notAllowed();
            case "/issues":
                return "POST".equals(method) ? postIssue(device, body) : notAllowed();
            default:
                Matcher m = BEHAVIORS_PATH.matcher(path);
                if (m.matches() && decode(m.group(1)).equals(appIdentifier)) {
                    return "GET".equals(method) ? getBehaviors() : notAllowed();
                }
                return Reply.error(404, "not found");
        }
    }

    private static Reply notAllowed() {
        return Reply.error(405, "method not allowed");
    }

    // ---------------------------------------------------------------- Hawk

    /** Checks the Hawk header as HawkAuthHeader builds it; returns the device id (ext, or ""). */
    private String authenticate(HttpExchange exchange, String method, String resource,
                                String contentType, byte[] body) throws HawkFailure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Hawk ", 0, 5)) {
            throw new HawkFailure("missing Hawk authorization", "Hawk");
        }
        Map<String, String> attributes = new HashMap<>();
        Matcher m = HAWK_ATTRIBUTE.matcher(header.substring(5));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2));
        }
        String id = attributes.get("id");
        String ts = attributes.get("ts");
        String nonce = attributes.get("nonce");
        String mac = attributes.get("mac");
        String hash = attributes.get("hash");
        String ext = attributes.get("ext");
        if (id == null || ts == null || nonce == null || mac == null || !ts.matches("[0-9]{1,18}")) {
            throw new HawkFailure("bad Hawk header", "Hawk error=\"Bad header\"");
        }
        if (!id.equals(secretId)) {
            throw new HawkFailure("unknown credentials", "Hawk error=\"Unknown credentials\"");
        }
        String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + method + "\n" + resource
                + "\n" + hostOf(exchange.getRequestHeaders().getFirst("Host")) + "\n443\n"
                + (hash == null ? "" : hash) + "\n" + (ext == null ? "" : ext) + "\n";
        if (!sameText(mac, hmac(normalized))) {
            throw new HawkFailure("bad mac", "Hawk error=\"Bad mac\"");
        }
        if (hash != null) {
            if (!sameText(hash, payloadHash(contentType, body))) {
                throw new HawkFailure("bad payload hash", "Hawk error=\"Bad payload hash\"");
            }
        } else if (body.length > 0 && !UNHASHED_TYPES.contains(contentType)) {
            throw new HawkFailure("missing payload hash", "Hawk error=\"Missing payload hash\"");
        }
        long now = nowSeconds();
        if (Math.abs(now - Long.parseLong(ts)) > 300) {
            String tsm = hmac("hawk.1.ts\n" + now + "\n");
            throw new HawkFailure("stale timestamp",
                    "Hawk ts=\"" + now + "\", tsm=\"" + tsm + "\", error=\"Stale timestamp\"");
        }
        return ext == null ? "" : ext;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String payloadHash(String contentType, byte[] body) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(("hawk.1.payload\n" + contentType + "\n").getBytes(StandardCharsets.UTF_8));
            sha.update(body);
            sha.update((byte) '\n');
            return Base64.getEncoder().encodeToString(sha.digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameText(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** The host part of a Host header, lower-cased ("127.0.0.1:8080" -> "127.0.0.1"). */
    private static String hostOf(String hostHeader) {
        if (hostHeader == null) {
            return "";
        }
        String host = hostHeader.trim();
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            host = end < 0 ? host : host.substring(1, end);
        } else if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return host.toLowerCase(Locale.ENGLISH);
    }

    // ---------------------------------------------------------------- endpoints

    private Reply postEvents(String device, Map<String, String> query, byte[] body) {
        JsonObject root = parseObject(body);
        if (root == null || !root.has("data") || !root.get("data").isJsonArray()) {
            return Reply.error(400, "expected {\"data\": [events]}");
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if (failNextEventsStatus != 0) {
                Reply failure = Reply.error(failNextEventsStatus, "failing as a test asked");
                failNextEventsStatus = 0;
                return failure;
            }
            for (JsonElement element : root.getAsJsonArray("data")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject event = element.getAsJsonObject().deepCopy();
                event.addProperty("deviceId", device);
                events.add(event);
                if ("session-started".equals(string(event, "event"))) {
                    sessionStarted(device, event);
                }
            }
            answer.addProperty("referralCode", userIdFor(device));
            answer.addProperty("instrumentationRate", 0);
            if (!"false".equalsIgnoreCase(query.get("includeNotifications"))) {
                answer.add("notifications", drainNotifications(device));
            }
        }
        return new Reply(200, answer);
    }

    /**
     * A session-started event whose fromUrl carries a share's `_m` code is that share's link opened
     * by the event's device. It is the device's first session when no earlier session-started
     * event of the device had another session id (the SDK re-sends session-started with the same
     * session id when a link re-attributes the running session).
     */
    private void sessionStarted(String device, JsonObject event) {
        JsonObject data = event.has("eventData") && event.get("eventData").isJsonObject()
                ? event.getAsJsonObject("eventData") : new JsonObject();
        String sessionId = String.valueOf(string(data, "sessionId"));
        String firstSession = firstSessionByDevice.putIfAbsent(device, sessionId);
        boolean isFirstSession = firstSession == null || firstSession.equals(sessionId);

        String fromUrl = string(data, "fromUrl");
        if (fromUrl == null) {
            return;
        }
        Matcher m = SHARE_CODE.matcher(fromUrl);
        if (!m.find() || m.group(1).length() < 8) {
            return;
        }
        linkOpened(m.group(1), device, isFirstSession);
    }

    /**
     * Records the open; the first open of a share by a device moves the share's state on (opened,
     * or installed in a first session) and queues a sent-share-opened notification for the
     * sharer's device and a received-share-opened one for the opener's.
     */
    private void linkOpened(String code, String openerDevice, boolean isFirstSession) {
        String senderUserId = code.substring(0, 8);
        String openerUserId = userIdFor(openerDevice);
        String now = isoNow();
        boolean notify = notifiedOpens.add(code + "\n" + openerDevice);

        JsonObject open = new JsonObject();
        open.addProperty("code", code);
        open.addProperty("shareId", code.substring(8));
        open.addProperty("senderUserId", senderUserId);
        open.addProperty("openerDeviceId", openerDevice);
        open.addProperty("openerUserId", openerUserId);
        open.addProperty("isFirstSession", isFirstSession);
        open.addProperty("notified", notify);
        open.addProperty("createdAt", now);
        opens.add(open);
        if (!notify) {
            return;
        }

        JsonObject share = shares.get(code);
        if (share != null) {
            share.addProperty("state", laterState(string(share, "state"),
                    isFirstSession ? "installed" : "opened"));
            share.addProperty("updatedAt", now);
        }
        String senderDevice = deviceByUser.get(senderUserId);
        if (senderDevice != null) {
            queue(senderDevice, notification("sent-share-opened", isFirstSession, now, share,
                    "receiverUserId", openerUserId));
        }
        queue(openerDevice, notification("received-share-opened", isFirstSession, now, share,
                "senderUserId", senderUserId));
    }

    private static JsonObject notification(String type, boolean isFirstSession, String createdAt,
                                           JsonObject share, String userKey, String userId) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("isFirstSession", isFirstSession);
        n.addProperty("createdAt", createdAt);
        if (share != null) {
            n.add("share", share.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.addProperty(userKey, userId);
        n.add("data", data);
        return n;
    }

    private void queue(String device, JsonObject notification) {
        pending.computeIfAbsent(device, d -> new ArrayList<>()).add(notification);
    }

    private JsonArray drainNotifications(String device) {
        JsonArray array = new JsonArray();
        List<JsonObject> list = pending.remove(device);
        if (list != null) {
            list.forEach(array::add);
        }
        return array;
    }

    private Reply postShare(String device, byte[] body) {
        JsonObject root = parseObject(body);
        if (root == null || !root.has("data") || !root.get("data").isJsonObject()) {
            return Reply.error(400, "expected {\"data\": share}");
        }
        JsonObject share = root.getAsJsonObject("data").deepCopy();
        String code;
        synchronized (this) {
            String id = string(share, "id");
            if (id != null && id.length() >= 8) {
                code = id;
                String user = id.substring(0, 8);
                deviceByUser.putIfAbsent(user, device);
                userByDevice.putIfAbsent(device, user);
            } else {
                String user = userIdFor(device);
                String shareId = string(share, "shareId");
                if (shareId == null || shareId.isEmpty()) {
                    shareId = id != null && !id.isEmpty() ? id : newShareId(user);
                }
                code = user + shareId;
            }
            share.remove("shareId");
            share.remove("id");
            JsonObject withId = new JsonObject();
            withId.addProperty("id", code);
            for (Map.Entry<String, JsonElement> field : share.entrySet()) {
                withId.add(field.getKey(), field.getValue());
            }
            share = withId;
            if (string(share, "createdAt") == null) {
                share.addProperty("createdAt", isoNow());
            }
            if (string(share, "updatedAt") == null) {
                share.add("updatedAt", share.get("createdAt"));
            }
            if (string(share, "state") == null) {
                share.addProperty("state", "sent");
            }
            JsonObject earlier = shares.get(code);
            if (earlier != null) {
                // A re-upload keeps what the server already knows: creation time and later state.
                share.add("createdAt", earlier.get("createdAt"));
                share.addProperty("state", laterState(string(earlier, "state"), string(share, "state")));
            }
            shares.put(code, share);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", code);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Reply(200, answer);
    }

    private Reply getShares(String device, Map<String, String> query) {
        String ids = query.get("ids");
        if (ids == null) {
            return Reply.error(400, "expected ?ids=code,code");
        }
        JsonArray data = new JsonArray();
        JsonObject answer = new JsonObject();
        synchronized (this) {
            for (String id : ids.split(",")) {
                JsonObject share = shares.get(id.trim());
                if (share != null) {
                    data.add(share.deepCopy());
                }
            }
            answer.add("data", data);
            answer.add("notifications", drainNotifications(device));
        }
        return new Reply(200, answer);
    }

    private Reply postMedia(Map<String, String> query, String contentType, byte[] body) {
        String shareId = query.get("shareId");
        String mediaId = query.get("mediaId");
        if (shareId == null || shareId.isEmpty() || mediaId == null || mediaId.isEmpty()) {
            return Reply.error(400, "expected ?shareId=…&mediaId=…");
        }
        if (!MEDIA_TYPES.contains(contentType)) {
            return Reply.error(415, "expected image/gif, video/mp4 or image/png");
        }
        synchronized (this) {
            media.put(shareId + "/" + mediaId, new Media(shareId, mediaId, contentType, body));
        }
        return new Reply(200, new JsonObject());
    }

    private Reply postIssue(String device, byte[] body) {
        JsonObject issue = parseObject(body);
        if (issue == null) {
            return Reply.error(400, "expected {\"text\", \"data\"}");
        }
        issue.addProperty("deviceId", device);
        synchronized (this) {
            issues.add(issue);
        }
        return new Reply(200, new JsonObject());
    }

    private synchronized Reply getBehaviors() {
        JsonObject answer = new JsonObject();
        answer.add("behaviors", behaviors.deepCopy());
        return new Reply(200, answer)
                .header("Cache-Control", "max-age=0");
    }

    // ---------------------------------------------------------------- helpers

    /** The device's 8-character user id, given on first use and stable afterwards. */
    private String userIdFor(String device) {
        String user = userByDevice.get(device);
        if (user == null) {
            do {
                user = randomId(8);
            } while (deviceByUser.containsKey(user));
            userByDevice.put(device, user);
            deviceByUser.put(user, device);
        }
        return user;
    }

    private String newShareId(String user) {
        String shareId;
        do {
            shareId = randomId(4);
        } while (shares.containsKey(user + shareId));
        return shareId;
    }

    private static String laterState(String a, String b) {
        return STATES.indexOf(b) > STATES.indexOf(a) ? b : (a != null ? a : b);
    }

    private long nowSeconds() {
        long offset;
        synchronized (this) {
            offset = clockOffsetSeconds;
        }
        return System.currentTimeMillis() / 1000 + offset;
    }

    private String isoNow() {
        return ISO.format(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetSeconds * 1000));
    }

    private static String randomId(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = ID_ALPHABET.charAt(RANDOM.nextInt(ID_ALPHABET.length()));
        }
        return new String(chars);
    }

    /** The media type without parameters, lower-cased, or "" when there is none. */
    private static String baseType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon))
                .trim().toLowerCase(Locale.US);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject parseObject(byte[] body) {
        try {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static List<Map<String, Object>> plainList(Iterable<JsonObject> objects) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject o : objects) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) plain(o);
            list.add(map);
        }
        return list;
    }

    /** JSON as plain Java: Map, List, String, Long or Double, Boolean, null. */
    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(plain(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            BigDecimal number = new BigDecimal(p.getAsString());
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return p.getAsString();
    }

    // ---------------------------------------------------------------- main

    /** Args: [port (default 8080)] [appIdentifier] [secretId secretKey]. Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api;
        if (args.length >= 4) {
            api = new ApiServer(args[1], args[2], args[3]);
        } else if (args.length >= 2) {
            api = new ApiServer(args[1]);
        } else {
            api = new ApiServer();
        }
        api.listen(port);
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.out.println("API server stand-in: " + api.baseUrl());
        System.out.println("app identifier: " + api.appIdentifier());
        System.out.println("app config: " + api.appConfig());
        System.out.flush();
        Thread.currentThread().join();
    }
}
