/*
 * Stand-in for the app's backend (every https://<host>.example/.../<name>.action it posts to) and
 * for its file host (GET .../files/<name>), for tests on this machine. One HTTPS server on
 * 127.0.0.1:443 answers all host names (stubs/server/hosts maps them there); it works from
 * stubs/server/seed.json and keeps its state (sessions, counts, chat, codes, purchases) in memory.
 * Chat messages are published to the RabbitMQ broker the app subscribes to. Billing answers
 * unpaid: no code and no purchase exist until a test registers one.
 */
package standin;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String COOKIE = "QSESSION";
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] CARD_KEYS = {"CONTENT_IDX", "CONCERT_IDX", "LANGUAGE", "FAMILY_IDX", "LIKE_COUNT", "VIEW_COUNT",
            "ENTRY_IDX", "CONTENT_TYPE", "OPEN_TYPE", "TITLE", "TITLE_TYPE", "CONTENT", "CONTENT_URL", "THUMB_URL",
            "THUMB_WIDTH", "THUMB_HEIGHT", "FILESIZE", "MAIN_INDEX", "SUB_INDEX", "INSERT_DATE", "UPDATE_DATE",
            "START_DATE", "END_DATE", "ELAPSED_TIME", "ELAPSED_TIME_END"};
    static final Gson GSON = new Gson();

    private static HttpsServer server;
    private static Path dir;
    private static Map<String, Object> seed;
    private static final Map<String, String> sessions = new HashMap<>();       // session id -> USER_ID
    private static final Map<String, String> passwords = new HashMap<>();      // USER_ID -> password
    private static final Map<String, int[]> counts = new HashMap<>();          // FAMILY_IDX -> {views, likes}
    private static final Map<String, String> codes = new HashMap<>();          // code -> USER_ID that used it, or ""
    private static final Map<String, List<Map<String, String>>> purchases = new HashMap<>();
    private static final Set<String> refunds = new HashSet<>();                // CONKET_IDs with a pending refund
    private static final Map<String, String> tokens = new HashMap<>();         // USER_ID -> push token
    private static final List<Map<String, String>> chats = new ArrayList<>();
    private static int chatIdx;
    private static String nextPage;                                            // answers the next request instead
    private static Connection broker;
    private static Channel channel;

    // the request being answered (requests are answered one at a time)
    private static String sid;
    private static ZonedDateTime now;

    private StandInServer() {
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Under Robolectric call it from inside
     * a test: the TLS context must come from the provider that is first at that point.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        load();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", StandInServer::handle);
        s.start();
        server = s;
    }

    /** Drops all state (sessions, counts, chat, codes, purchases, refunds, tokens) and reloads the seed. */
    public static synchronized void reset() throws IOException {
        load();
    }

    /** Makes a code that playerConketCertify accepts once. */
    public static synchronized void registerCode(String code) {
        codes.put(code, "");
    }

    /**
     * Adds a purchase to the history of the user with this USER_ID (e-mail). Keys as the history
     * answers them: CONKET_ID, CONKET_TYPE, PRODUCT_NAME, MARKET ("1" here, "2" other OS, else a
     * web site), THUMB_URL, VIEW_COUNT, CONTENT, PRICE, PURCHASE_DATE (Seoul "yyyy-MM-dd HH:mm:ss",
     * default now); ELAPSED_TIME is counted from PURCHASE_DATE.
     */
    public static synchronized void registerPurchase(String userId, Map<String, String> purchase) {
        Map<String, String> p = new LinkedHashMap<>(purchase);
        p.putIfAbsent("PURCHASE_DATE", ZonedDateTime.now(SEOUL).format(FORMAT));
        purchases.computeIfAbsent(userId, k -> new ArrayList<>()).add(p);
    }

    /** The next .action request gets this body as it is (status 200) in place of the server's answer. */
    public static synchronized void answerNextWith(String page) {
        nextPage = page;
    }

    /**
     * Adds a group row as playerGroup answers it (GROUP_IDX, CONCERT_IDX of a seed concert, TITLE,
     * SUB_TITLE, ...); an ELAPSED_TIME given here is answered as it is.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void addGroup(Map<String, Object> group) {
        ((List<Map<String, Object>>) seed.get("GROUPS")).add(new LinkedHashMap<>(group));
    }

    /** The push token last stored for this USER_ID by playerUserTokenUpdate, or null. */
    public static synchronized String tokenOf(String userId) {
        return tokens.get(userId);
    }

    @SuppressWarnings("unchecked")
    private static void load() throws IOException {
        if (dir == null) {
            dir = findDir();
        }
        seed = GSON.fromJson(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8), Map.class);
        sessions.clear();
        passwords.clear();
        for (Map<String, Object> user : list(seed, "USERS")) {
            passwords.put(str(user, "USER_ID"), str(user, "_PASSWORD"));
        }
        counts.clear();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("FAMILIES")).entrySet()) {
            Map<String, Object> c = (Map<String, Object>) e.getValue();
            counts.put(e.getKey(), new int[] {Integer.parseInt(str(c, "VIEW_COUNT")), Integer.parseInt(str(c, "LIKE_COUNT"))});
        }
        codes.clear();
        purchases.clear();
        refunds.clear();
        tokens.clear();
        nextPage = null;
        chats.clear();
        chatIdx = 0;
    }

    private static Path findDir() {
        Path p = Paths.get("stubs", "server");
        if (Files.isRegularFile(p.resolve("seed.json"))) {
            return p;
        }
        try {
            p = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            p = null;
        }
        for (; p != null; p = p.getParent()) {
            if (Files.isRegularFile(p.resolve("stubs/server/seed.json"))) {
                return p.resolve("stubs/server");
            }
        }
        throw new IllegalStateException("stubs/server/seed.json not found");
    }

    /** An answer with CODE "ERROR" and this MESSAGE. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/files/")) {
                sendFile(ex, name);
                return;
            }
            if (nextPage != null && name.endsWith(".action")) {
                send(ex, 200, nextPage.getBytes(StandardCharsets.UTF_8));
                nextPage = null;
                return;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            int status = 200;
            now = ZonedDateTime.now(SEOUL);
            sid = cookie(ex);
            try {
                if (!name.endsWith(".action")) {
                    status = 404;
                    throw new Refusal("Unknown address " + path);
                }
                out.put("CODE", "SUCCESS");
                Object data = answer(name.substring(0, name.length() - ".action".length()), form(ex), ex, out);
                if (data != null) {
                    out.put("DATA", data);
                }
            } catch (Refusal e) {
                out.put("CODE", "ERROR");
                out.put("MESSAGE", e.getMessage());
            } catch (RuntimeException e) {
                out.put("CODE", "ERROR");
                out.put("MESSAGE", "Bad request: " + e);
            }
            out.put("LOGIN", String.valueOf(user() != null));
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            send(ex, status, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Object answer(String action, Map<String, String> p, HttpExchange ex, Map<String, Object> out)
            throws Refusal {
        String family = p.get("family_idx");
        switch (action) {
            case "playerInit": {
                Map<String, Object> d = new LinkedHashMap<>();
                if (user() != null) {
                    d.put("USER", visible(findUser(user())));
                }
                d.put("LANGUAGE", wrap(seed.get("LANGUAGE"), "LANGUAGE"));
                d.put("BANNER", wrap(seed.get("BANNER"), "THUMB_URL"));
                d.put("MENU", seed.get("MENU"));
                return d;
            }
            case "playerGroup":
                return groups(p.get("category_idx"), p.get("group_idx"));
            case "playerContent":
                return content(concert(p.get("concert_idx")), p.get("language"));
            case "playerLikeContent":
                needUser();
                return String.valueOf(++count(family)[1]);
            case "playerViewContent":
                needUser();
                return String.valueOf(++count(family)[0]);
            case "playerInterestView": {
                int[] c = count(family);
                Map<String, String> d = new LinkedHashMap<>();
                d.put("VIEW_COUNT", String.valueOf(c[0]));
                d.put("LIKE_COUNT", String.valueOf(c[1]));
                return d;
            }
            case "playerRequestPlayableUrl":
                return playable(p.get("content_idx"), p.get("language"), out);
            case "playerNoticeList": {
                List<Map<String, Object>> d = new ArrayList<>();
                for (Map<String, Object> n : list(seed, "NOTICES")) {
                    Map<String, Object> row = new LinkedHashMap<>(n);
                    row.remove("CONTENT");
                    d.add(row);
                }
                return d;
            }
            case "playerNoticeView":
                for (Map<String, Object> n : list(seed, "NOTICES")) {
                    if (str(n, "NOTICE_IDX").equals(p.get("notice_idx"))) {
                        return n;
                    }
                }
                throw new Refusal("This notice does not exist.");
            case "playerUserLogin":
                return login(p.get("user_id"), p.get("password"), ex);
            case "playerUserLogout":
                sessions.remove(sid);
                return null;
            case "playerUserPasswordChange":
                if (!passwords.get(needUser()).equals(p.get("password"))) {
                    throw new Refusal("The current password is not correct.");
                }
                passwords.put(user(), p.get("new_password"));
                return null;
            case "playerUserTokenUpdate":
                tokens.put(needUser(), p.get("token"));
                return null;
            case "playerConketCertify":
                return certify(needUser(), p.get("conket_id"));
            case "playerPurchaseHistory":
                return history(needUser());
            case "playerRefundInsert":
                return refund(needUser(), p.get("conket_id"));
            case "playerChatPublish":
                return publish(needUser(), family, p.get("content"));
            case "playerChatHistoryList":
                return chatHistory(family, p.get("chat_idx"));
            default:
                throw new Refusal("Unknown action " + action);
        }
    }

    // ---- data answers ----

    private static List<Map<String, Object>> groups(String category, String cursor) throws Refusal {
        List<Map<String, Object>> all = new ArrayList<>(list(seed, "GROUPS"));
        all.sort((a, b) -> Long.compare(Long.parseLong(str(b, "GROUP_IDX")), Long.parseLong(str(a, "GROUP_IDX"))));
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> g : all) {
            Map<String, Object> c = concert(str(g, "CONCERT_IDX"));
            if (!empty(category) && !category.equals(str(c, "CATEGORY_IDX"))
                    || !empty(cursor) && Long.parseLong(str(g, "GROUP_IDX")) >= Long.parseLong(cursor)) {
                continue;
            }
            if (page.size() == 50) {
                break;
            }
            Map<String, Object> row = visible(g);
            String family = str(list(c, "CONTENTS").get(0), "FAMILY_IDX");
            row.put("FAMILY_IDX", family);
            putCounts(row, family);
            ZonedDateTime event = at(c, "_EVENT_HOURS");
            row.put("EVENT_TYPE", str(c, "_EVENT_TYPE"));
            row.put("EVENT_DATE", event.format(FORMAT));
            row.putIfAbsent("ELAPSED_TIME", String.valueOf(days(now, event)));
            page.add(row);
        }
        return page;
    }

    private static Map<String, Object> content(Map<String, Object> c, String language) {
        Map<String, Object> concert = visible(c);
        concert.remove("CONTENTS");
        concert.remove("MARKETS");
        concert.put("CONCERT_TIME", at(c, "_EVENT_HOURS").format(FORMAT));
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> card : list(c, "CONTENTS")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : CARD_KEYS) {
                row.put(k, "");
            }
            row.put("LANGUAGE", language == null ? "" : language);
            row.put("SUBTITLE_LIST", new ArrayList<>());
            row.putAll(visible(card));
            row.put("CONCERT_IDX", str(c, "CONCERT_IDX"));
            putCounts(row, str(card, "FAMILY_IDX"));
            if (card.containsKey("_START_HOURS")) {
                ZonedDateTime start = at(card, "_START_HOURS");
                ZonedDateTime end = at(card, "_END_HOURS");
                row.put("START_DATE", start.format(FORMAT));
                row.put("END_DATE", end.format(FORMAT));
                row.put("ELAPSED_TIME", String.valueOf(days(now, start)));
                long sinceEnd = days(end, now);
                row.put("ELAPSED_TIME_END", String.valueOf(now.isAfter(end) ? Math.max(1, sinceEnd) : sinceEnd));
            }
            cards.add(row);
        }
        putCounts(concert, str(cards.get(0), "FAMILY_IDX"));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("CONCERT", concert);
        d.put("CONTENTS", cards);
        d.put("MARKETS", c.get("MARKETS"));
        return d;
    }

    /** STATE 3 banned for the language, 0 before START_DATE, 2 after END_DATE, else 1 with the URL. */
    private static Map<String, Object> playable(String contentIdx, String language, Map<String, Object> out)
            throws Refusal {
        for (Map<String, Object> c : list(seed, "CONCERTS")) {
            for (Map<String, Object> card : list(c, "CONTENTS")) {
                if (!str(card, "CONTENT_IDX").equals(contentIdx)) {
                    continue;
                }
                if (!card.containsKey("_PLAY_URL")) {
                    throw new Refusal("This content has no video.");
                }
                String state = "1";
                Object banned = card.get("_BAN_LANGUAGES");
                if (banned != null && ((List<?>) banned).contains(language)) {
                    state = "3";
                } else if (card.containsKey("_START_HOURS")) {
                    state = now.isBefore(at(card, "_START_HOURS")) ? "0" : now.isAfter(at(card, "_END_HOURS")) ? "2" : "1";
                }
                if ("1".equals(state)) {
                    out.put("URL", str(card, "_PLAY_URL"));
                }
                return map("STATE", state);
            }
        }
        throw new Refusal("This content does not exist.");
    }

    // ---- user answers ----

    private static Map<String, Object> login(String userId, String password, HttpExchange ex) throws Refusal {
        Map<String, Object> user = userId == null ? null : findUser(userId.trim());
        if (user == null || !passwords.get(str(user, "USER_ID")).equals(password)) {
            throw new Refusal("The e-mail address or the password is not correct.");
        }
        String id = str(user, "USER_ID");
        // one session a user: a login elsewhere ends the older one (LOGIN "false" there)
        sessions.values().removeIf(id::equals);
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        sid = s.toString();
        sessions.put(sid, id);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Domain=.example; Path=/");
        return map("USER", visible(user));
    }

    private static Map<String, Object> certify(String userId, String code) {
        String usedBy = codes.get(code);
        if (usedBy == null) {
            return map("STATUS_CODE", "1");   // no such code
        }
        if (!usedBy.isEmpty()) {
            return map("STATUS_CODE", "2");   // already used
        }
        codes.put(code, userId);
        return map("STATUS_CODE", "0");
    }

    private static List<Map<String, String>> history(String userId) {
        List<Map<String, String>> d = new ArrayList<>();
        for (Map<String, String> p : purchases.getOrDefault(userId, Collections.emptyList())) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String k : new String[] {"CONKET_ID", "CONKET_TYPE", "PRODUCT_NAME", "MARKET", "THUMB_URL", "CONTENT", "PRICE"}) {
                row.put(k, p.getOrDefault(k, ""));
            }
            row.put("VIEW_COUNT", p.getOrDefault("VIEW_COUNT", "0"));
            row.put("PURCHASE_DATE", p.get("PURCHASE_DATE"));
            ZonedDateTime bought = LocalDateTime.parse(p.get("PURCHASE_DATE"), FORMAT).atZone(SEOUL);
            row.put("ELAPSED_TIME", String.valueOf(days(bought, now)));
            d.add(row);
        }
        return d;
    }

    private static String refund(String userId, String conketId) throws Refusal {
        for (Map<String, String> p : purchases.getOrDefault(userId, Collections.emptyList())) {
            if (conketId != null && conketId.equals(p.get("CONKET_ID"))) {
                return refunds.add(conketId) ? "1" : "2";
            }
        }
        throw new Refusal("This purchase does not exist.");
    }

    // ---- chat ----

    private static String publish(String userId, String family, String content) throws Refusal {
        String userName = str(findUser(userId), "USER_NAME");
        String idx = String.valueOf(chatIdx + 1);
        try {
            if (channel == null || !channel.isOpen()) {
                closeBroker();
                ConnectionFactory f = new ConnectionFactory();
                f.setHost("chat.media-player.example");
                f.setPort(5672);
                f.setUsername("CHAT_USERNAME");
                f.setPassword("CHAT_PASSWORD");
                f.setVirtualHost("CHAT_VIRTUAL_HOST");
                f.setAutomaticRecoveryEnabled(false);
                f.setConnectionTimeout(3000);
                broker = f.newConnection();
                channel = broker.createChannel();
            }
            String exchange = "topic-" + family;
            channel.exchangeDeclare(exchange, "topic");
            Map<String, Object> headers = new HashMap<>();
            headers.put("USER_NAME", userName);
            headers.put("CHAT_IDX", idx);
            channel.basicPublish(exchange, exchange, new AMQP.BasicProperties.Builder().headers(headers).build(),
                    content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            closeBroker();
            throw new Refusal("The chat is not available now (" + e.getClass().getSimpleName() + ").");
        }
        chatIdx++;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("FAMILY_IDX", family);
        m.put("USER_NAME", userName);
        m.put("CHAT_IDX", idx);
        m.put("CONTENT", content);
        chats.add(m);
        return idx;
    }

    private static void closeBroker() {
        try {
            if (broker != null) {
                broker.abort();
            }
        } finally {
            broker = null;
            channel = null;
        }
    }

    /** The newest 30 messages of the family older than chatIdx (all when empty), oldest first. */
    private static List<Map<String, String>> chatHistory(String family, String before) {
        List<Map<String, String>> d = new ArrayList<>();
        for (Map<String, String> m : chats) {
            if (m.get("FAMILY_IDX").equals(family)
                    && (empty(before) || Long.parseLong(m.get("CHAT_IDX")) < Long.parseLong(before))) {
                Map<String, String> row = new LinkedHashMap<>(m);
                row.remove("FAMILY_IDX");
                d.add(row);
            }
        }
        return new ArrayList<>(d.subList(Math.max(0, d.size() - 30), d.size()));
    }

    // ---- helpers ----

    private static String user() {
        return sid == null ? null : sessions.get(sid);
    }

    private static String needUser() throws Refusal {
        if (user() == null) {
            throw new Refusal("Please log in first.");
        }
        return user();
    }

    private static Map<String, Object> findUser(String userId) {
        for (Map<String, Object> u : list(seed, "USERS")) {
            if (str(u, "USER_ID").equalsIgnoreCase(userId)) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> concert(String concertIdx) throws Refusal {
        for (Map<String, Object> c : list(seed, "CONCERTS")) {
            if (str(c, "CONCERT_IDX").equals(concertIdx)) {
                return c;
            }
        }
        throw new Refusal("This concert does not exist.");
    }

    private static int[] count(String family) throws Refusal {
        int[] c = family == null ? null : counts.get(family);
        if (c == null) {
            throw new Refusal("This content does not exist.");
        }
        return c;
    }

    private static void putCounts(Map<String, Object> row, String family) {
        int[] c = counts.getOrDefault(family, new int[2]);
        row.put("VIEW_COUNT", String.valueOf(c[0]));
        row.put("LIKE_COUNT", String.valueOf(c[1]));
    }

    /** A copy without the server's own keys (those starting with "_"). */
    private static Map<String, Object> visible(Map<String, Object> m) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    /** A one-entry map (Gson cannot write the JDK's immutable ones on Java 17). */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static List<Map<String, Object>> wrap(Object values, String key) {
        List<Map<String, Object>> d = new ArrayList<>();
        for (Object v : (List<?>) values) {
            d.add(map(key, v));
        }
        return d;
    }

    /** now plus the seed's offset in hours. */
    private static ZonedDateTime at(Map<String, Object> m, String key) {
        return now.plusMinutes(Math.round(((Number) m.get(key)).doubleValue() * 60));
    }

    /** Calendar days in Seoul from a to b. */
    private static long days(ZonedDateTime a, ZonedDateTime b) {
        return ChronoUnit.DAYS.between(a.withZoneSameInstant(SEOUL).toLocalDate(), b.withZoneSameInstant(SEOUL).toLocalDate());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? Collections.emptyList() : (List<Map<String, Object>>) v;
    }

    private static String str(Map<String, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- HTTP ----

    private static String cookie(HttpExchange ex) {
        String found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith(COOKIE + "=")) {
                    found = c.substring(COOKIE.length() + 1);
                }
            }
        }
        return found;
    }

    /** The url-encoded form fields of the body and the query. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> m = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Any *.png or *.jpg name gives the placeholder image; any *.srt name the sample subtitles. */
    private static void sendFile(HttpExchange ex, String name) throws IOException {
        String file = name.endsWith(".png") || name.endsWith(".jpg") ? "placeholder.png" : name.endsWith(".srt") ? "sample.srt" : null;
        if (file == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", file.endsWith(".png") ? "image/png" : "application/x-subrip");
        send(ex, 200, Files.readAllBytes(dir.resolve(file)));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
