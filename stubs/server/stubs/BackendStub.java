// Stand-in for the app's https backend (what YueApi and AccountManager call under <base>/v1/...), for the
// ad-configuration endpoint (AdConfiguration) and for the ad-telemetry endpoint (AdTelemetry).
// Serves on 127.0.0.1 over TLS with stub-keystore.p12 and works on backend-data.json and media/ beside it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    private static final List<Map<String, Object>> QUALITIES = List.of(
        Map.of("id", "auto", "label", "自动"), Map.of("id", "720p", "label", "高清 720P"), Map.of("id", "480p", "label", "标清 480P"));
    private static final String PACKAGE = "com.yingyu.player", CLIENT_KEY = "yingyu-online";

    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Map<String, Object>> genres, series;
    private final Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
    private final Map<String, Object> rankings;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String telemetryToken;

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();          // phone -> userId
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();      // phone -> code
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> viewings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> history = new ConcurrentHashMap<>(); // account -> key -> row
    private final Map<String, long[]> rate = new ConcurrentHashMap<>();            // key -> {second, count}
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>(), playbackReports = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> adEvents = new CopyOnWriteArrayList<>();
    private final List<String> adConfigRequests = new CopyOnWriteArrayList<>(), requestLog = new CopyOnWriteArrayList<>();
    private final List<String> playbackDevices = new CopyOnWriteArrayList<>();
    private final List<Object[]> faults = new CopyOnWriteArrayList<>();           // {prefix, status, code, remaining[]}

    private volatile int ratePerSecond = 100, retryAfterSeconds = 1, mediaTtlSeconds = 600, tokenTtlSeconds = 86_400;
    private volatile int maxPageSize = 50, activityStatus = 0, adTelemetryStatus = 200;
    private volatile boolean smsAvailable = true;
    private volatile String adMode = "disabled";

    private static final class Token { String token, account, userId, phone; long expiresAt; }
    private static final class Challenge { String id, phone, code; long expiresAt; int attempts; }
    private static final class Session {
        String id, seriesId, episodeId, quality, account, viewingId; long expiresAt, linkExp, floor; volatile boolean expired;
    }
    private static final class Fail extends RuntimeException {
        final int status; final String code; final Map<String, String> headers;
        Fail(int status, String code) { this(status, code, Map.of()); }
        Fail(int status, String code, Map<String, String> headers) { super(code, null, false, false); this.status = status; this.code = code; this.headers = headers; }
    }

    @SuppressWarnings("unchecked")
    private BackendStub(int port) throws Exception {
        random.nextBytes(secret);
        telemetryToken = "tt_" + hex(8);
        Map<String, Object> data = (Map<String, Object>) Json.parse(new String(resource("backend-data.json"), StandardCharsets.UTF_8));
        genres = (List<Map<String, Object>>) data.get("genres");
        series = (List<Map<String, Object>>) data.get("series");
        for (Map<String, Object> s : series) byId.put((String) s.get("id"), new ConcurrentHashMap<>(Maps.nonNull(s)));
        rankings = (Map<String, Object>) data.get("rankings");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.ByteArrayInputStream(resource("stub-keystore.p12"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- public API for tests and the start
    public static BackendStub start() { return start(0); }
    public static BackendStub start(int port) {
        try { return new BackendStub(port); } catch (Exception e) { throw new IllegalStateException("backend stand-in failed to start", e); }
    }
    public int port() { return server.getAddress().getPort(); }
    public String apiBase() { return "https://127.0.0.1:" + port() + "/api"; }
    public String adConfigUrl() { return "https://127.0.0.1:" + port() + "/ad-admin/public/v3/config"; }
    public String adTelemetryUrl() { return "https://127.0.0.1:" + port() + "/ad-admin/public/v1/events"; }
    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** The code last texted to this phone (null if none): what the SMS gateway would deliver. */
    public String lastSmsCode(String phone) { return lastCodes.get(phone); }
    /** More than {@code perSecond} API requests by one token (or address) in one second get 429 with Retry-After. */
    public void setRateLimit(int perSecond, int retryAfter) { ratePerSecond = perSecond; retryAfterSeconds = retryAfter; }
    public void setMediaTtlSeconds(int seconds) { mediaTtlSeconds = seconds; }
    public void setTokenTtlSeconds(int seconds) { tokenTtlSeconds = seconds; }
    public void setMaxPageSize(int size) { maxPageSize = size; }
    public void setSmsAvailable(boolean available) { smsAvailable = available; }
    /** Every media link issued so far answers 410 from now on; refresh issues new ones. */
    public void expireMediaLinks() { for (Session s : sessions.values()) s.floor = s.linkExp + 1; }
    /** Every playback session is over: refresh answers 410 SESSION_EXPIRED and its links 410. */
    public void expireSessions() { for (Session s : sessions.values()) s.expired = true; }
    /** "playable", "expired" or "region_blocked": detail shows it, new sessions and media links obey it. */
    public void setRights(String seriesId, String rightsStatus) { byId.get(seriesId).put("rightsStatus", rightsStatus); }
    public void revokeAllTokens() { tokens.clear(); }
    /**
     * The next {@code times} requests whose path (after /api/v1/) starts with prefix answer status/code; a null code
     * answers with an HTML page, as a gateway in front of the API does, and a 429 carries Retry-After.
     */
    public void failNext(String prefix, int status, String code, int times) { faults.add(new Object[]{prefix, status, code, new int[]{times}}); }
    /** 0 accepts activity/events and activity/playback; any other status rejects them with that status. */
    public void setActivityStatus(int status) { activityStatus = status; }
    public List<Map<String, Object>> events() { return List.copyOf(events); }
    public List<Map<String, Object>> playbackReports() { return List.copyOf(playbackReports); }
    /** "sigmob", "tobid", "disabled" (default) or "invalid" (fails the app's AdConfigurationPolicy). */
    public void setAdConfig(String mode) {
        if (!Set.of("sigmob", "tobid", "disabled", "invalid").contains(mode)) throw new IllegalArgumentException(mode);
        adMode = mode;
    }
    public String adTelemetryToken() { return telemetryToken; }
    public void setAdTelemetryStatus(int status) { adTelemetryStatus = status; }
    public List<Map<String, Object>> adEvents() { return List.copyOf(adEvents); }
    /** installationId of every ad-configuration request. */
    public List<String> adConfigRequests() { return List.copyOf(adConfigRequests); }
    /** "METHOD /path?query" of every request that arrived, in order. */
    public List<String> requests() { return List.copyOf(requestLog); }
    /** The playbackDevice of each session asked for, in order ("phone" when none was sent). */
    public List<String> playbackDevices() { return List.copyOf(playbackDevices); }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.setAdConfig(args.length > 1 ? args[1] : "sigmob");
        System.out.println("yue.api=" + stub.apiBase());
        System.out.println("yue.adConfig=" + stub.adConfigUrl());
        System.out.println("yue.adTelemetry=" + stub.adTelemetryUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch
    private void handle(HttpExchange ex) {
        String requestId = "req_" + hex(6);
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        requestLog.add(method + " " + path + (query == null ? "" : "?" + query));
        boolean head = method.equals("HEAD");
        try {
            ex.getResponseHeaders().set("X-Request-Id", requestId);
            Map<String, String> q = query(query);
            if (path.equals("/ad-admin/public/v3/config")) { json(ex, 200, adConfig(method, q)); return; }
            if (path.equals("/ad-admin/public/v1/events")) { json(ex, 200, adTelemetry(ex)); return; }
            if (!path.startsWith("/api/v1/")) throw new Fail(404, "NOT_FOUND");
            String p = path.substring("/api/v1/".length());
            for (Object[] f : faults) {
                int[] left = (int[]) f[3];
                if (p.startsWith((String) f[0]) && left[0] > 0) { if (--left[0] == 0) faults.remove(f); throw new Fail((int) f[1], (String) f[2], (int) f[1] == 429 ? Map.of("Retry-After", String.valueOf(retryAfterSeconds)) : Map.of()); }
            }
            if (p.startsWith("media/")) { media(ex, p.split("/"), head); return; }
            if (p.startsWith("covers/")) { cover(ex, p, head); return; }
            limit(ex);
            Token caller = p.equals("auth/guest") ? null : auth(ex);
            Object body = method.equals("POST") ? body(ex, 64 * 1024) : null;
            json(ex, 200, Map.of("data", api(method, p, q, caller, body)));
        } catch (Fail f) {
            f.headers.forEach(ex.getResponseHeaders()::set);
            try {
                if (f.code == null) send(ex, f.status, "text/html; charset=utf-8", ("<html><body><h1>" + f.status + "</h1></body></html>").getBytes(StandardCharsets.UTF_8), head);
                else send(ex, f.status, "application/json; charset=utf-8", Json.write(Maps.of("code", f.code, "requestId", requestId)).getBytes(StandardCharsets.UTF_8), head);
            }
            catch (IOException ignored) { }
        } catch (Exception e) {
            System.out.println("[backend-stub] " + method + " " + path + " failed: " + e);
            try { send(ex, 500, "application/json; charset=utf-8", Json.write(Maps.of("code", "SERVER_UNAVAILABLE", "requestId", requestId)).getBytes(StandardCharsets.UTF_8), head); }
            catch (IOException ignored) { }
        } finally { ex.close(); }
    }

    private Object api(String method, String p, Map<String, String> q, Token caller, Object body) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && p.equals("home")) return home(q);
        if (get && p.equals("genres")) return Map.of("items", genres);
        if (get && p.equals("series")) return catalogue(q);
        if (get && p.equals("rankings")) return ranking(q);
        if (get && p.equals("search")) return search(q);
        if (get && p.equals("search/suggest")) return suggest(q);
        if (get && p.startsWith("series/")) {
            Map<String, Object> s = byId.get(decode(p.substring(7)));
            if (s == null) throw new Fail(404, "SERIES_NOT_FOUND");
            return view(s, true);
        }
        if (post && p.equals("auth/guest")) return credential(issue(null, null));
        if (post && p.equals("auth/sms")) return sms(need(caller), body);
        if (post && p.equals("auth/login")) return login(need(caller), body);
        if (post && p.equals("auth/logout")) { tokens.remove(need(caller).token); return Map.of(); }
        if (get && p.equals("me/history")) return cloudHistory(need(caller), q);
        if (post && p.equals("activity/events")) return activityEvents(need(caller), body);
        if (post && p.equals("activity/playback")) return activityPlayback(need(caller), body);
        if (post && p.equals("playback-sessions")) return openSession(caller, body);
        if (post && p.startsWith("playback-sessions/") && p.endsWith("/refresh")) return refresh(decode(p.substring(18, p.length() - 8)));
        throw new Fail(404, "NOT_FOUND");
    }

    // ---------------------------------------------------------------- catalogue
    private List<Map<String, Object>> latest(java.util.function.Predicate<Map<String, Object>> keep) {
        return series.stream().map(s -> byId.get((String) s.get("id"))).filter(keep)
            .sorted(Comparator.comparing((Map<String, Object> s) -> (String) s.get("updatedAt")).reversed()).collect(Collectors.toList());
    }

    private Map<String, Object> home(Map<String, String> q) {
        List<Map<String, Object>> rest = latest(s -> !Boolean.TRUE.equals(s.get("featured")));
        Map<String, Object> page = page(rest, "home", q);
        page.put("recommendations", page.remove("items"));
        page.put("featured", q.get("cursor") == null ? views(latest(s -> Boolean.TRUE.equals(s.get("featured")))) : List.of());
        return page;
    }

    private Map<String, Object> catalogue(Map<String, String> q) {
        if (!"latest".equals(q.getOrDefault("sort", "latest"))) throw new Fail(400, "INVALID_ARGUMENT");
        String genre = q.get("genreId");
        if (genre != null && genres.stream().noneMatch(g -> genre.equals(g.get("id")))) throw new Fail(400, "INVALID_ARGUMENT");
        return page(latest(s -> genre == null || ((List<?>) s.get("genres")).contains(genre)), "series:" + genre, q);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> ranking(Map<String, String> q) {
        Map<String, Object> r = (Map<String, Object>) rankings.get(q.getOrDefault("type", ""));
        if (r == null) throw new Fail(400, "INVALID_ARGUMENT");
        List<Object> items = new ArrayList<>();
        for (Object id : (List<Object>) r.get("series")) items.add(Maps.of("rank", items.size() + 1, "series", view(byId.get((String) id), false)));
        return Maps.of("type", q.get("type"), "updatedAt", r.get("updatedAt"), "items", items);
    }

    private List<Map<String, Object>> matches(String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = latest(s -> ((String) s.get("title")).toLowerCase(Locale.ROOT).contains(needle));
        hits.sort(Comparator.comparing(s -> !((String) s.get("title")).toLowerCase(Locale.ROOT).startsWith(needle)));
        return hits;
    }

    private Map<String, Object> search(Map<String, String> q) {
        String text = q.getOrDefault("q", "").trim();
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 50) throw new Fail(400, "INVALID_ARGUMENT");
        return page(matches(text), "search:" + text, q);
    }

    private Map<String, Object> suggest(Map<String, String> q) {
        String text = q.getOrDefault("q", "").trim();
        List<Object> out = new ArrayList<>();
        if (!text.isEmpty()) for (Map<String, Object> s : matches(text)) if (out.size() < 8) out.add(Maps.of("text", s.get("title"), "seriesId", s.get("id")));
        return Maps.of("suggestions", out);
    }

    private Map<String, Object> page(List<Map<String, Object>> all, String scope, Map<String, String> q) {
        int size;
        try { size = Integer.parseInt(q.getOrDefault("pageSize", "20")); } catch (NumberFormatException e) { throw new Fail(400, "INVALID_ARGUMENT"); }
        if (size < 1 || size > 50) throw new Fail(400, "INVALID_ARGUMENT");
        size = Math.min(size, maxPageSize);
        int offset = q.get("cursor") == null ? 0 : readCursor(q.get("cursor"), scope);
        int end = Math.min(all.size(), offset + size);
        return Maps.of("items", views(all.subList(Math.min(offset, end), end)), "nextCursor", end < all.size() ? cursor(scope, end) : null,
            "totalApprox", all.size());
    }

    private String cursor(String scope, int offset) {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString((scope + "|" + offset).getBytes(StandardCharsets.UTF_8));
        return body + "." + sign(body);
    }

    private int readCursor(String cursor, String scope) {
        try {
            String[] parts = cursor.split("\\.");
            if (parts.length == 2 && MessageDigest.isEqual(sign(parts[0]).getBytes(), parts[1].getBytes())) {
                String plain = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
                int bar = plain.lastIndexOf('|');
                if (plain.substring(0, bar).equals(scope)) return Integer.parseInt(plain.substring(bar + 1));
            }
        } catch (RuntimeException ignored) { }
        throw new Fail(400, "INVALID_CURSOR");
    }

    private List<Object> views(List<Map<String, Object>> list) { return list.stream().map(s -> view(s, false)).collect(Collectors.toList()); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Map<String, Object> s, boolean detail) {
        List<Object> names = new ArrayList<>();
        for (Object id : (List<Object>) s.get("genres")) genres.stream().filter(g -> id.equals(g.get("id"))).forEach(g -> names.add(g.get("name")));
        List<Map<String, Object>> episodes = (List<Map<String, Object>>) s.get("episodes");
        Map<String, Object> out = Maps.of("id", s.get("id"), "title", s.get("title"), "coverUrl", apiBase() + "/v1/covers/" + s.get("id") + ".png",
            "genres", names, "status", s.get("status"), "episodeCount", episodes.size(), "rightsStatus", s.get("rightsStatus"),
            "synopsis", s.get("synopsis"), "year", s.get("year"));
        if (detail) out.put("episodes", episodes);
        return out;
    }

    private void cover(HttpExchange ex, String p, boolean head) throws IOException {
        String id = p.substring(7).replaceFirst("\\.png$", "");
        if (!byId.containsKey(id)) throw new Fail(404, "NOT_FOUND");
        BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 90, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray(), head);
    }

    // ---------------------------------------------------------------- accounts
    private Token auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) return null;
        Token t = header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (t == null || t.expiresAt < System.currentTimeMillis()) throw new Fail(401, "AUTH_REQUIRED");
        return t;
    }

    private static Token need(Token caller) { if (caller == null) throw new Fail(401, "AUTH_REQUIRED"); return caller; }

    private Token issue(String userId, String phone) {
        Token t = new Token();
        t.token = (userId == null ? "g_" : "m_") + hex(24);
        t.userId = userId;
        t.phone = phone;
        t.account = userId != null ? userId : "guest:" + t.token.substring(2, 14);
        t.expiresAt = System.currentTimeMillis() + tokenTtlSeconds * 1000L;
        tokens.put(t.token, t);
        return t;
    }

    private static Map<String, Object> credential(Token t) {
        String masked = t.phone == null ? null : t.phone.substring(0, 3) + "****" + t.phone.substring(7);
        return Maps.of("accessToken", t.token, "tokenType", "Bearer", "expiresAt", Instant.ofEpochMilli(t.expiresAt).toString(),
            "user", Maps.of("id", t.userId, "phone", masked));
    }

    private Map<String, Object> sms(Token caller, Object body) {
        String phone = text(body, "phone");
        if (phone == null || !phone.matches("1[3-9][0-9]{9}") || !Boolean.TRUE.equals(field(body, "consent"))) throw new Fail(400, "INVALID_ARGUMENT");
        if (!smsAvailable) throw new Fail(503, "SMS_UNAVAILABLE");
        Challenge c = new Challenge();
        c.id = "ch_" + hex(10);
        c.phone = phone;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expiresAt = System.currentTimeMillis() + 300_000;
        challenges.put(c.id, c);
        lastCodes.put(phone, c.code);
        System.out.println("[backend-stub] SMS to " + phone + ": code " + c.code + " (challenge " + c.id + ")");
        return Maps.of("challengeId", c.id, "expiresInSeconds", 300, "resendAfterSeconds", 60);
    }

    private Map<String, Object> login(Token caller, Object body) {
        String phone = text(body, "phone"), code = text(body, "code"), id = text(body, "challengeId");
        Challenge c = id == null ? null : challenges.get(id);
        synchronized (this) {
            if (c == null || c.expiresAt < System.currentTimeMillis() || c.attempts >= 5 || !c.phone.equals(phone)) throw new Fail(400, "OTP_INVALID");
            if (!c.code.equals(code)) { c.attempts++; throw new Fail(400, "OTP_INVALID"); }
            challenges.remove(id);
        }
        String userId = users.computeIfAbsent(phone, k -> "u_" + hex(6));
        return credential(issue(userId, phone));
    }

    private Map<String, Object> cloudHistory(Token caller, Map<String, String> q) {
        int offset;
        try { offset = Integer.parseInt(q.getOrDefault("offset", "0")); } catch (NumberFormatException e) { throw new Fail(400, "INVALID_ARGUMENT"); }
        if (offset < 0) throw new Fail(400, "INVALID_ARGUMENT");
        List<Map<String, Object>> rows = new ArrayList<>(history.getOrDefault(caller.account, Map.of()).values());
        rows.sort(Comparator.comparing((Map<String, Object> r) -> (Long) r.get("updatedAt")).reversed());
        List<Map<String, Object>> page = rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + 50));
        return Maps.of("items", new ArrayList<>(page), "nextOffset", offset + 50 < rows.size() ? offset + 50 : null);
    }

    // ---------------------------------------------------------------- telemetry
    private void rejectActivity() {
        int status = activityStatus;
        if (status != 0) throw new Fail(status, status >= 500 ? "SERVER_UNAVAILABLE" : "REJECTED");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> activityEvents(Token caller, Object body) {
        if (!(body instanceof List) || ((List<?>) body).isEmpty() || ((List<?>) body).size() > 100) throw new Fail(400, "INVALID_ARGUMENT");
        for (Object e : (List<Object>) body) if (text(e, "eventId") == null || text(e, "action") == null) throw new Fail(400, "INVALID_ARGUMENT");
        rejectActivity();
        for (Object e : (List<Object>) body) {
            if (events.stream().anyMatch(old -> old.get("eventId").equals(text(e, "eventId")))) continue;
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) e);
            copy.put("_account", caller.account);
            events.add(copy);
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> activityPlayback(Token caller, Object body) {
        Session s = text(body, "viewingId") == null ? null : viewings.get(text(body, "viewingId"));
        if (s == null || !(field(body, "positionMs") instanceof Long)) throw new Fail(400, "INVALID_ARGUMENT");
        if (!caller.account.equals(s.account)) throw new Fail(403, "FORBIDDEN");
        rejectActivity();
        Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) body);
        copy.put("_account", caller.account);
        playbackReports.add(copy);
        Map<String, Object> series = byId.get(s.seriesId), episode = episode(series, s.episodeId);
        history.computeIfAbsent(s.account, k -> new ConcurrentHashMap<>()).put(s.seriesId + ":" + s.episodeId, Maps.of(
            "seriesId", s.seriesId, "episodeId", s.episodeId, "title", series.get("title") + " · " + episode.get("title"),
            "positionMs", field(body, "positionMs"), "durationMs", field(body, "durationMs") instanceof Long ? field(body, "durationMs") : episode.get("durationMs"),
            "completed", Boolean.TRUE.equals(field(body, "completed")), "coverUrl", apiBase() + "/v1/covers/" + s.seriesId + ".png",
            "updatedAt", System.currentTimeMillis()));
        return Map.of();
    }

    // ---------------------------------------------------------------- playback
    @SuppressWarnings("unchecked")
    private static Map<String, Object> episode(Map<String, Object> series, String id) {
        for (Map<String, Object> e : (List<Map<String, Object>>) series.get("episodes")) if (e.get("id").equals(id)) return e;
        return null;
    }

    private static void checkRights(Map<String, Object> series) {
        Object rights = series.get("rightsStatus");
        if ("region_blocked".equals(rights)) throw new Fail(403, "REGION_BLOCKED");
        if (!"playable".equals(rights)) throw new Fail(403, "RIGHTS_EXPIRED");
    }

    private Map<String, Object> openSession(Token caller, Object body) {
        Map<String, Object> series = byId.get(text(body, "seriesId"));
        if (series == null) throw new Fail(404, "SERIES_NOT_FOUND");
        Map<String, Object> episode = episode(series, text(body, "episodeId"));
        if (episode == null) throw new Fail(404, "EPISODE_NOT_FOUND");
        String quality = Objects.requireNonNullElse(text(body, "preferredQuality"), "auto");
        Object device = field(body, "playbackDevice");
        if (QUALITIES.stream().noneMatch(x -> x.get("id").equals(quality)) || (device != null && !"dlna".equals(device))) throw new Fail(400, "INVALID_ARGUMENT");
        playbackDevices.add(device == null ? "phone" : "dlna");
        checkRights(series);
        if (!Boolean.TRUE.equals(episode.get("playable"))) throw new Fail(403, "EPISODE_UNAVAILABLE");
        Session s = new Session();
        s.id = "ps_" + hex(10);
        s.seriesId = (String) series.get("id");
        s.episodeId = (String) episode.get("id");
        s.quality = quality;
        s.expiresAt = System.currentTimeMillis() + 6 * 3_600_000L;
        if (caller != null) {
            s.account = caller.account;
            s.viewingId = Objects.requireNonNullElse(text(body, "clientViewId"), "vw_" + hex(10));
            viewings.put(s.viewingId, s);
        }
        sessions.put(s.id, s);
        return sessionView(s);
    }

    private Map<String, Object> refresh(String id) {
        Session s = sessions.get(id);
        if (s == null || s.expired || s.expiresAt < System.currentTimeMillis()) throw new Fail(410, "SESSION_EXPIRED");
        checkRights(byId.get(s.seriesId));
        return sessionView(s);
    }

    private synchronized Map<String, Object> sessionView(Session s) {
        s.linkExp = Math.max(System.currentTimeMillis() + mediaTtlSeconds * 1000L, s.floor);
        String file = "hls".equals(byId.get(s.seriesId).get("media")) ? "index.m3u8" : "video.mp4";
        String link = apiBase() + "/v1/media/" + s.id + "/" + s.linkExp + "/" + sign(s.id + "/" + s.linkExp + "/" + s.quality) + "/" + s.quality + "/" + file;
        return Maps.of("sessionId", s.id, "manifestUrl", link, "expiresAt", Instant.ofEpochMilli(s.linkExp).toString(), "qualities", QUALITIES,
            "defaultQuality", s.quality, "viewingId", s.viewingId);
    }

    // media/{session}/{expiresAtMs}/{signature}/{quality}/{file}: the link signs itself, so an HLS playlist's
    // relative segment names inherit it.
    private void media(HttpExchange ex, String[] part, boolean head) throws IOException {
        if (!head && !ex.getRequestMethod().equals("GET")) throw new Fail(405, "METHOD_NOT_ALLOWED");
        if (part.length != 6) throw new Fail(404, "NOT_FOUND");
        if (!MessageDigest.isEqual(sign(part[1] + "/" + part[2] + "/" + part[4]).getBytes(), part[3].getBytes())) throw new Fail(403, "FORBIDDEN");
        Session s = sessions.get(part[1]);
        long exp = Long.parseLong(part[2]);
        if (s == null || s.expired || exp < System.currentTimeMillis() || exp < s.floor) throw new Fail(410, "PLAYBACK_TOKEN_EXPIRED");
        checkRights(byId.get(s.seriesId));
        boolean hls = "hls".equals(byId.get(s.seriesId).get("media"));
        String file = part[5], name, type;
        if (!hls && file.equals("video.mp4")) { name = "media/" + (part[4].equals("480p") ? "sd.mp4" : "hd.mp4"); type = "video/mp4"; }
        else if (hls && file.equals("index.m3u8")) { name = "media/hls/index.m3u8"; type = "application/vnd.apple.mpegurl"; }
        else if (hls && file.matches("seg[0-9]+\\.ts")) { name = "media/hls/" + file; type = "video/mp2t"; }
        else throw new Fail(404, "NOT_FOUND");
        byte[] bytes = files.computeIfAbsent(name, n -> { try { return resource(n); } catch (IOException e) { return null; } });
        if (bytes == null) throw new Fail(404, "NOT_FOUND");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        java.util.regex.Matcher m = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            long from = Long.parseLong(m.group(1)), to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(m.group(2)));
            if (from >= bytes.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                throw new Fail(416, "RANGE_NOT_SATISFIABLE");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, Arrays.copyOfRange(bytes, (int) from, (int) to + 1), head);
        } else send(ex, 200, type, bytes, head);
    }

    // ---------------------------------------------------------------- ads
    private Map<String, Object> adConfig(String method, Map<String, String> q) {
        if (!method.equals("GET")) throw new Fail(405, "METHOD_NOT_ALLOWED");
        if (!CLIENT_KEY.equals(q.get("clientKey")) || !PACKAGE.equals(q.get("packageName"))) throw new Fail(404, "CLIENT_NOT_FOUND");
        String installation = q.getOrDefault("installationId", "");
        if (!installation.matches("[0-9a-fA-F-]{8,64}")) throw new Fail(400, "INVALID_ARGUMENT");
        adConfigRequests.add(installation);
        String mode = adMode;
        boolean sigmob = mode.equals("sigmob") || mode.equals("invalid");
        Map<String, Object> config = Maps.of("schemaVersion", 3, "packageName", PACKAGE, "clientKey", CLIENT_KEY,
            "provider", sigmob ? "sigmob" : "tobid", "environment", "production", "enabled", !mode.equals("disabled"),
            "revision", "stub-" + mode + "-1", "ttlSeconds", 900,
            "appId", mode.equals("disabled") ? "" : sigmob ? "31002" : "40001",
            "appKey", mode.equals("sigmob") ? "a1b2c3d4e5f6a7b8" : mode.equals("invalid") ? "bad key" : "",
            "splashId", mode.equals("disabled") ? "" : sigmob ? "e9f1a2b3c4d" : "1000234",
            "telemetryToken", telemetryToken);
        return Maps.of("data", config);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> adTelemetry(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "METHOD_NOT_ALLOWED");
        Object body = body(ex, 600_000);
        if (!telemetryToken.equals(text(body, "token"))) throw new Fail(403, "TOKEN_INVALID");
        Object list = field(body, "events");
        if (!(list instanceof List) || ((List<?>) list).isEmpty() || ((List<?>) list).size() > 20) throw new Fail(400, "INVALID_ARGUMENT");
        for (Object e : (List<Object>) list) if (text(e, "eventId") == null || text(e, "type") == null) throw new Fail(400, "INVALID_ARGUMENT");
        if (adTelemetryStatus != 200) throw new Fail(adTelemetryStatus, "SERVER_UNAVAILABLE");
        for (Object e : (List<Object>) list) adEvents.add((Map<String, Object>) e);
        return Maps.of("data", Maps.of("accepted", ((List<?>) list).size()));
    }

    // ---------------------------------------------------------------- plumbing
    private void limit(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null ? auth : ex.getRemoteAddress().getAddress().getHostAddress();
        long second = System.currentTimeMillis() / 1000;
        long[] slot = rate.computeIfAbsent(key, k -> new long[2]);
        synchronized (slot) {
            if (slot[0] != second) { slot[0] = second; slot[1] = 0; }
            if (++slot[1] > ratePerSecond) throw new Fail(429, "RATE_LIMITED", Map.of("Retry-After", String.valueOf(retryAfterSeconds)));
        }
    }

    private static Object body(HttpExchange ex, int max) throws IOException {
        byte[] bytes = ex.getRequestBody().readNBytes(max + 1);
        if (bytes.length > max) throw new Fail(413, "PAYLOAD_TOO_LARGE");
        try { return Json.parse(new String(bytes, StandardCharsets.UTF_8)); } catch (RuntimeException e) { throw new Fail(400, "INVALID_ARGUMENT"); }
    }

    private static Object field(Object map, String key) { return map instanceof Map ? ((Map<?, ?>) map).get(key) : null; }
    private static String text(Object map, String key) { return field(map, key) instanceof String ? (String) field(map, key) : null; }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), false);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String sign(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8))).substring(0, 20);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A shipped file: from the test classpath (stubs/server is a resource root), else from stubs/server on disk. */
    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream("/" + name)) {
            if (in != null) return in.readAllBytes();
        }
        return Files.readAllBytes(Path.of(System.getProperty("stubs.server.dir", "stubs/server"), name));
    }

    /** Insertion-ordered maps that, unlike Map.of, keep null values (written as JSON null). */
    static final class Maps {
        static Map<String, Object> of(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }
        static Map<String, Object> nonNull(Map<String, Object> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> { if (v != null) out.put(k, v); });
            return out;
        }
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, Long/Double, Boolean, null. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing data at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private void expect(char c) { ws(); if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + i);
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + start);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("expected string at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; ; i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) { if (!first) b.append(','); first = false; write(b, o); }
                b.append(']');
            } else b.append(v);
        }
    }
}
