/*
 * Backend stand-in: a small in-memory stand-in for the tenant's backend (REST API, token endpoint,
 * web socket and media), used by the README start command and the tests. JDK only, one file:
 * `java stubs/backend/BackendStub.java 8080`, or in-process `BackendStub.start(0)`.
 */
package za.co.immedia.alchemy.backend;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendStub {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in serving " + stub.baseUrl());
        Thread.currentThread().join();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    private final ServerSocket server;
    private final List<Route> routes = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<Ws> sockets = ConcurrentHashMap.newKeySet();
    private volatile String lastSocketText;
    private int nextUserId = 1;

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> liveStreams = new ArrayList<>();
    public final byte[] audioWav = wav(8000, 2, 440), logoPng = png(48, 48, 0xF57C00);

    private BackendStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        addUser("admin", "admin", "Admin", true);
        addUser("member", "member", "Member", false);
        liveStreams.add(obj("id", "live-1", "name", "Izwi FM", "icon", baseUrl() + "/media/logo.png",
                "streams", List.of(obj("url", baseUrl() + "/media/audio.wav"))));
        routes();
        Thread accept = new Thread(this::acceptLoop, "backend-stub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    // ---- Routes: register every endpoint here (handlers are short lambdas; see Handler) ----
    private void routes() {
        route("POST", "/connect/token", this::token);
        route("GET", "/media/audio.wav", r -> media(r, "audio/wav", audioWav));
        route("GET", "/media/logo.png", r -> media(r, "image/png", logoPng));
        // chat groups
        seedChatGroups();
        route("GET", "/api/{tenantId}/chats/groups", this::chatGroupList);
        route("PUT", "/api/{tenantId}/chats/groups/{groupId}", r -> membership(r, true));
        route("DELETE", "/api/{tenantId}/chats/groups/{groupId}", r -> membership(r, false));
        route("PUT", "/api/{tenantId}/chats/groups/{groupId}/notifications", r -> notifications(r, true));
        route("DELETE", "/api/{tenantId}/chats/groups/{groupId}/notifications", r -> notifications(r, false));
        route("GET", "/api/{tenantId}/chats", this::chats);
        route("GET", "/api/{tenantId}/chats/bySequenceNo/{chatGroupId}", this::chatsBySequenceNo);
        route("GET", "/api/{tenantId}/chats/changes", this::chatChanges);
        // chat messages
        route("POST", "/api/{tenantId}/chats", r -> chatJson(sendChat(r.requireUser().userName,
                String.valueOf(r.jsonObj().get("chatGroupId")), String.valueOf(r.jsonObj().get("message")), (String) r.jsonObj().get("parentMessageId")), r.user));
        route("PUT", "/api/{tenantId}/chats/{chatId}", r -> { r.requireUser(); return chatJson(updateChat(r.param("chatId"),
                String.valueOf(r.jsonObj().get("message"))), r.user); });
        route("DELETE", "/api/{tenantId}/chats/{chatId}", this::deleteChatBy);
        // chat options
        route("PUT", "/api/{tenantId}/chats/{chatId}/pin", r -> flag(r, pinned, true));
        route("DELETE", "/api/{tenantId}/chats/{chatId}/pin", r -> flag(r, pinned, false));
        route("PUT", "/api/{tenantId}/chats/{chatId}/lock", r -> flag(r, locked, true));
        route("DELETE", "/api/{tenantId}/chats/{chatId}/lock", r -> flag(r, locked, false));
        route("POST", "/api/{tenantId}/chats/{chatId}/reactions", r -> react(r, String.valueOf(r.jsonObj().get("reaction"))));
        route("DELETE", "/api/{tenantId}/chats/{chatId}/reactions", r -> react(r, null));
        route("POST", "/api/{tenantId}/chats/{chatId}/reports", this::reportChat);
        route("POST", "/api/{tenantId}/users/{userId}/reports", this::reportUser);
        route("POST", "/api/{tenantId}/users/{userId}/block", this::block);
        route("GET", "/api/{tenantId}/users/{userId}/profile", this::profile);
        profiles.put("member", obj("fullName", "Thandi Member", "profileKeys", List.of(obj("name", "Town", "value", "Durban", "fieldtype", "Text"),
                obj("name", "Member since", "value", "2021/03/05", "fieldtype", "Date"))));
        // notices
        route("GET", "/api/{tenantId}/events", this::notices);
        route("POST", "/api/{tenantId}/events", this::createNotice);
        route("PUT", "/api/{tenantId}/events/{id}", this::updateNotice);
        route("DELETE", "/api/{tenantId}/events/{id}", this::deleteNotice);
        // mix
        mixContent.add(mixItem("Morning Show rewind"));
        mixContent.add(mixItem("Sports Hour rewind"));
        route("GET", "/api/{tenantId}/mix", r -> { synchronized (this) { return new ArrayList<>(mixContent); } });
        // chat attachments
        route("POST", "/api/{tenantId}/chats/attachments", this::chatAttachment);
        route("GET", "/media/uploads/{id}/{name}", this::upload);
    }

    public int port() { return server.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : connections) try { s.close(); } catch (IOException ignored) { }
        sockets.clear();
    }

    public synchronized void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    /** Returns a {@link Resp}, or any other value sent as a 200 JSON body, or null for 204. */
    public interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, String[] parts, Handler handler) {
        Map<String, String> match(String[] path) {
            if (path.length != parts.length) return null;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}") && !path[i].isEmpty()) params.put(parts[i].substring(1, parts[i].length() - 1), decode(path[i].replace("+", "%2B")));
                else if (!parts[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    // ---- Auth ----

    public static class User {
        public final String id, userName, displayName;
        public String password;
        public boolean trusted;
        User(String id, String userName, String password, String displayName, boolean trusted) {
            this.id = id; this.userName = userName; this.password = password; this.displayName = displayName; this.trusted = trusted;
        }
    }

    public record Session(User user, long expiresAt) { }

    public synchronized User addUser(String userName, String password, String displayName, boolean trusted) {
        User u = new User(String.valueOf(nextUserId++), userName, password, displayName, trusted);
        users.put(userName, u);
        return u;
    }

    private final List<Route> refusals = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Test hook: the next request to method and path pattern is refused with this status and message (none: a plain-text body). */
    public void refuseNext(String method, String pattern, int status, String message) {
        refusals.add(new Route(method, pattern.split("/"), r -> message == null ? bytes(status, "text/plain", "Server error".getBytes(UTF8)) : error(status, message)));
    }

    /** Test hook: every access token issued so far is expired from now on. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((t, s) -> new Session(s.user(), 0));
    }

    /** The user of a valid (known, unexpired) access token, or null. */
    public User userFor(String accessToken) {
        Session s = accessToken == null ? null : accessTokens.get(accessToken);
        return s == null || System.currentTimeMillis() >= s.expiresAt() ? null : s.user();
    }

    private Object token(Req r) {
        Map<String, String> f = r.form();
        User u;
        if ("password".equals(f.get("grant_type"))) {
            u = users.get(String.valueOf(f.get("username")));
            if (u != null && !u.password.equals(f.get("password"))) u = null;
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            u = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
        } else throw new HttpError(400, "unsupported_grant_type");
        if (u == null) throw new HttpError(400, "invalid_grant");
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Session(u, System.currentTimeMillis() + 3600_000L));
        refreshTokens.put(refresh, u);
        return obj("accessToken", access, "refreshToken", refresh, "expiresIn", 3600, "id", u.id,
                "userName", u.userName, "displayName", u.displayName, "trusted", u.trusted);
    }

    // ---- Chat groups ----

    public static class ChatGroupState {
        public final String id, name, groupType;
        /** Only the server posts in a read-only group (the app hides the composer). */
        public boolean readOnly;
        /** User ids of the members, and of the members who get notifications. */
        public final Set<String> members = new LinkedHashSet<>(), notifying = new LinkedHashSet<>();
        /** In sequence-number order (1, 2, ...); deleted items stay, flagged. */
        public final List<Chat> chats = new ArrayList<>();
        ChatGroupState(String id, String name, String groupType) { this.id = id; this.name = name; this.groupType = groupType; }
    }

    public static class Chat {
        public final String id, groupId, senderUserName;
        public final int sequenceNumber;
        public final long createdAt;
        public String message;
        public long updatedAt;
        public boolean deleted;
        public List<Map<String, Object>> attachments = List.of();
        Chat(String id, String groupId, String senderUserName, int sequenceNumber, long createdAt, String message) {
            this.id = id; this.groupId = groupId; this.senderUserName = senderUserName; this.sequenceNumber = sequenceNumber;
            this.createdAt = updatedAt = createdAt; this.message = message;
        }
    }

    public final Map<String, ChatGroupState> chatGroups = new LinkedHashMap<>();
    private int nextChatId = 1;
    static final java.time.format.DateTimeFormatter CHAT_TIME =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS").withZone(java.time.ZoneOffset.UTC);

    private void seedChatGroups() {
        ChatGroupState general = new ChatGroupState("general", "General", "Group"), sport = new ChatGroupState("sport", "Sport", "Group");
        chatGroups.put(general.id, general);
        chatGroups.put(sport.id, sport);
        for (User u : users.values()) { general.members.add(u.id); general.notifying.add(u.id); }
        sport.members.add(users.get("admin").id);
        sport.notifying.add(users.get("admin").id);
        long t = System.currentTimeMillis() - 3600_000L;
        String[] talk = {"Welcome to Izwi", "Morning all", "Who is on air today?", "The breakfast show", "Thanks!"};
        for (int i = 0; i < talk.length; i++) addChat("general", i % 2 == 0 ? "admin" : "member", talk[i], t + i * 60_000L);
        for (int i = 0; i < 3; i++) addChat("sport", "admin", "Score update " + (i + 1), t + i * 60_000L);
    }

    /** Adds a message to a group with the next sequence number. */
    public synchronized Chat addChat(String groupId, String userName, String message, long createdAt) {
        ChatGroupState g = chatGroups.get(groupId);
        Chat c = new Chat("chat-" + nextChatId++, groupId, userName, g.chats.size() + 1, createdAt, message);
        g.chats.add(c);
        openThread(g, c);
        return c;
    }

    /** Checks the token and api-version; returns the group named by the path or query (404 if unknown), or null if none is named. */
    private ChatGroupState chatGroup(Req r, String name) {
        r.requireUser();
        if (!"1.21.0".equals(r.query("api-version"))) throw new HttpError(400, "Unsupported api-version");
        if (name == null) return null;
        ChatGroupState g = chatGroups.get(r.params.containsKey(name) ? r.param(name) : r.query(name));
        if (g == null) throw new HttpError(404, "Chat group not found");
        return g;
    }

    private Object chatGroupList(Req r) {
        chatGroup(r, null);
        return obj("chatGroups", chatGroups.values().stream().filter(g -> !threadTopics.containsKey(g.id)).map(g -> groupJson(g, r.user)).toList());
    }

    private Map<String, Object> groupJson(ChatGroupState g, User u) {
        return obj("id", g.id, "name", g.name, "groupType", g.groupType, "verified", false, "readOnly", g.readOnly,
                "member", g.members.contains(u.id), "notificationsEnabled", g.notifying.contains(u.id));
    }

    private Object membership(Req r, boolean join) {
        ChatGroupState g = chatGroup(r, "groupId");
        if (join) { g.members.add(r.user.id); g.notifying.add(r.user.id); }
        else { g.members.remove(r.user.id); g.notifying.remove(r.user.id); }
        return groupJson(g, r.user);
    }

    private Object notifications(Req r, boolean on) {
        ChatGroupState g = chatGroup(r, "groupId");
        if (on) g.notifying.add(r.user.id); else g.notifying.remove(r.user.id);
        return groupJson(g, r.user);
    }

    /** By page from the newest; or with date and direction After (paging forward from it) or Before (paging back from it). */
    private Object chats(Req r) {
        ChatGroupState g = chatGroup(r, "groupId");
        String date = r.query("date");
        long t = date == null ? 0 : chatTime(date);
        boolean after = date != null && "After".equalsIgnoreCase(r.query("direction"));
        List<Chat> list = g.chats.stream().filter(c -> !c.deleted && (date == null || (after ? c.createdAt > t : c.createdAt < t))).toList();
        return chatPage(r, list, !after, after, List.of());
    }

    private Object chatsBySequenceNo(Req r) {
        ChatGroupState g = chatGroup(r, "chatGroupId");
        Set<String> wanted = new HashSet<>();
        for (String n : String.valueOf(r.query("SequenceNos")).split(",")) wanted.add(n.trim());
        return chatsJson(g.chats.stream().filter(c -> !c.deleted && wanted.contains(String.valueOf(c.sequenceNumber))).toList(), r.user, null, null, List.of());
    }

    /** Items of the user's groups changed after fromDate (oldest first, paged), and the ids deleted since. */
    private Object chatChanges(Req r) {
        chatGroup(r, null);
        long t = chatTime(String.valueOf(r.query("fromDate")));
        List<Chat> changed = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (ChatGroupState g : chatGroups.values()) {
            if (!g.members.contains(r.user.id)) continue;
            for (Chat c : g.chats) if (c.updatedAt > t) { if (c.deleted) deleted.add(c.id); else changed.add(c); }
        }
        changed.sort(Comparator.comparingLong(c -> c.updatedAt));
        return chatPage(r, changed, false, false, deleted);
    }

    /** With dateCursor (paging forward), the date already moves past the pages shown: the page number only names the next. */
    private Object chatPage(Req r, List<Chat> list, boolean fromNewest, boolean dateCursor, List<String> deletedIds) {
        int page = Integer.parseInt(r.query.getOrDefault("page", "0")), limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        if ("true".equals(r.query("ignoreLimit")) || limit <= 0) limit = Math.max(1, list.size());
        int n = list.size(), from = fromNewest ? Math.max(0, n - (page + 1) * limit) : Math.min(n, (dateCursor ? 0 : page) * limit);
        int to = fromNewest ? Math.max(0, n - page * limit) : Math.min(n, from + limit);
        boolean more = fromNewest ? from > 0 : to < n;
        return chatsJson(list.subList(from, to), r.user, more ? String.valueOf(page + 1) : null,
                page > 0 ? String.valueOf(page - 1) : null, deletedIds);
    }

    private Map<String, Object> chatsJson(List<Chat> items, User viewer, String nextPage, String previousPage, List<String> deletedIds) {
        return obj("chatItems", items.stream().map(c -> chatJson(c, viewer)).toList(), "nextPage", nextPage, "previousPage", previousPage,
                "lastReadTime", null, "deletedChatIds", deletedIds, "deletedChatGroupIds", List.of());
    }

    /** A chat item as the app reads it (sequenceNumber and ids as strings). */
    public Map<String, Object> chatJson(Chat c, User viewer) {
        ChatGroupState g = chatGroups.get(c.groupId);
        User s = users.get(c.senderUserName);
        return withOptions(c, viewer, obj("id", c.id, "groupId", g.id, "groupName", g.name, "groupType", g.groupType, "message", c.message,
                "type", "Message", "status", "delivered", "direction", s == viewer ? "Outbound" : "Inbound",
                "createdAt", CHAT_TIME.format(java.time.Instant.ofEpochMilli(c.createdAt)),
                "updatedAt", CHAT_TIME.format(java.time.Instant.ofEpochMilli(c.updatedAt)), "createdAtTimeStamp", c.createdAt,
                "latestReplyStamp", null, "trackingId", null, "sequenceNumber", String.valueOf(c.sequenceNumber),
                "isPinned", false, "isStarred", false, "isLocked", false, "contentRemoved", c.deleted, "trustDeleted", false,
                "replyCount", 0, "parentMessage", null, "attachments", c.attachments,
                "sender", obj("id", s.id, "username", s.displayName, "trustedSender", s.trusted, "profileImage",
                        obj("original", null, "medium", null, "large", null, "thumbnail", null)),
                "userReaction", null, "reactionList", List.of()));
    }

    /** ISO date-times with or without an offset (none means UTC), any fraction. */
    static long chatTime(String s) {
        String t = s.trim().replace(' ', '+');
        try { return java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli(); } catch (java.time.format.DateTimeParseException ignored) { }
        try { return java.time.LocalDateTime.parse(t).toInstant(java.time.ZoneOffset.UTC).toEpochMilli(); }
        catch (java.time.format.DateTimeParseException e) { throw new HttpError(400, "Bad date: " + s); }
    }

    // ---- Chat messages ----

    /** Stores the message with its group's next sequence number and pushes it to the sockets (chatmessage). */
    public synchronized Chat sendChat(String userName, String groupId, String message) {
        if (!chatGroups.containsKey(groupId)) throw new HttpError(404, "Chat group not found");
        Chat c = addChat(groupId, userName, message, System.currentTimeMillis());
        push("chatmessage", Json.write(chatJson(c, null)));
        return c;
    }

    /** Changes a message's text and pushes it (chatupdate). */
    public synchronized Chat updateChat(String chatId, String message) {
        Chat c = chatById(chatId);
        c.message = message;
        c.updatedAt = System.currentTimeMillis();
        push("chatupdate", Json.write(chatJson(c, null)));
        return c;
    }

    /** Deletes a message (its sequence number stays taken) and pushes it (chatdelete). */
    public synchronized void deleteChat(String chatId) {
        Chat c = chatById(chatId);
        c.deleted = true;
        c.updatedAt = System.currentTimeMillis();
        push("chatdelete", Json.write(chatJson(c, null)));
    }

    private Chat chatById(String chatId) {
        for (ChatGroupState g : chatGroups.values()) for (Chat c : g.chats) if (c.id.equals(chatId)) return c;
        throw new HttpError(404, "Chat not found");
    }

    // ---- Notices ----

    static final List<String> NOTICE_TTL = List.of("Day", "Week", "Month"), NOTICE_PRIORITY = List.of("Low", "Standard", "High");
    /** Notices, newest first. Enums are stored and sent as ordinals; dates as yyyy-MM-dd'T'HH:mm:ss.SSS (no zone). */
    public final List<Map<String, Object>> notices = new ArrayList<>();
    private int nextNoticeId = 1;

    /** Test hook: stores a notice (Day, Standard, starting now) as if created, without a push. */
    public synchronized Map<String, Object> addNotice(String message) {
        return storeNotice(obj("message", message, "tenantEventTTL", "Day", "tenantEventPriority", "Standard", "scheduledStart", noticeTime(0)));
    }

    private Map<String, Object> storeNotice(Map<String, Object> body) {
        Map<String, Object> n = obj("id", "notice-" + nextNoticeId, "tenantEventType", 0, "tenantId", "izwi", "tenant", "Izwi",
                "createdAt", noticeTime(0), "createdAtTimeStamp", System.currentTimeMillis());
        setNotice(n, body);
        nextNoticeId++;
        notices.add(0, n);
        return n;
    }

    public synchronized Map<String, Object> notice(String id) {
        return notices.stream().filter(n -> n.get("id").equals(id)).findFirst().orElse(null);
    }

    static String noticeTime(long plusMillis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + plusMillis));
    }

    /** Copies a create/update body onto n; the end is the start plus the TTL (1, 7 or 30 days). */
    private static void setNotice(Map<String, Object> n, Map<String, Object> body) {
        String message = String.valueOf(body.getOrDefault("message", "")), start = String.valueOf(body.get("scheduledStart"));
        int ttl = NOTICE_TTL.indexOf(String.valueOf(body.get("tenantEventTTL"))), priority = NOTICE_PRIORITY.indexOf(String.valueOf(body.get("tenantEventPriority")));
        if (message.isBlank() || message.length() > 1000 || ttl < 0 || priority < 0) throw new HttpError(400, "Invalid notice");
        java.time.LocalDateTime from;
        try { from = java.time.LocalDateTime.parse(start); } catch (RuntimeException e) { throw new HttpError(400, "Invalid scheduledStart"); }
        n.putAll(obj("message", message, "tenantEventTTL", ttl, "tenantEventPriority", priority, "scheduledStart", start,
                "scheduledEnd", from.plusDays(new int[]{1, 7, 30}[ttl]).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))));
    }

    private Object notices(Req r) {
        String now = noticeTime(0);
        boolean liveOnly = "true".equals(r.query("LiveOnly")), scheduled = "true".equals(r.query("IncludeScheduled"));
        List<Map<String, Object>> shown = notices.stream().filter(n -> !liveOnly || now.compareTo((String) n.get("scheduledEnd")) < 0)
                .filter(n -> scheduled || now.compareTo((String) n.get("scheduledStart")) >= 0).toList();
        int page = Integer.parseInt(Objects.requireNonNullElse(r.query("page"), "0")), limit = Integer.parseInt(Objects.requireNonNullElse(r.query("limit"), "20"));
        int from = Math.min(shown.size(), page * limit), to = Math.min(shown.size(), from + limit);
        return obj("noticeList", shown.subList(from, to), "nextPage", to < shown.size() ? String.valueOf(page + 1) : null);
    }

    private User trustedUser(Req r) {
        if (!r.requireUser().trusted) throw new HttpError(403, "Only trusted users may change notices");
        return r.user;
    }

    private Object createNotice(Req r) {
        trustedUser(r);
        Map<String, Object> n = storeNotice(r.jsonObj());
        push("notice", Json.write(n));
        return n;
    }

    private Object updateNotice(Req r) {
        trustedUser(r);
        Map<String, Object> n = notice(r.param("id"));
        if (n == null) throw new HttpError(404, "No such notice");
        setNotice(n, r.jsonObj());
        return n;
    }

    private Object deleteNotice(Req r) {
        trustedUser(r);
        if (!notices.remove(notice(r.param("id")))) throw new HttpError(404, "No such notice");
        return null;
    }

    // ---- Mix ----

    /** The tenant's mix (rewind) content, newest first; every item plays /media/audio.wav. */
    public final List<Map<String, Object>> mixContent = new ArrayList<>();
    private int nextMixId = 1;

    private synchronized Map<String, Object> mixItem(String title) {
        return obj("id", "mix-" + nextMixId++, "title", title, "mediaUrl", baseUrl() + "/media/audio.wav");
    }

    /** Test hook: a new live item goes on top of the list and is pushed to the sockets as "live". */
    public synchronized Map<String, Object> addLiveMixItem(String title) {
        Map<String, Object> item = mixItem(title);
        mixContent.add(0, item);
        push("live", Json.write(item));
        return item;
    }

    // ---- Chat attachments ----

    /** An uploaded file, served back at /media/uploads/{id}/{name}. */
    public record Upload(String contentType, String name, byte[] bytes) { }
    public final Map<String, Upload> uploads = new LinkedHashMap<>();

    /**
     * A message with one attachment (multipart/form-data): the part "file" (with a "thumbnail" part for a video) is stored
     * and served back, or the text part "localValue" (a location's JSON, a vCard) is the value. Its type follows
     * "attachmentType" ("location", "text/x-vcard"), else the file's content type ("contentType" part first).
     */
    private Object chatAttachment(Req r) {
        r.requireUser();
        Map<String, Part> parts = new HashMap<>();
        for (Part p : multipart(r)) parts.put(p.name(), p);
        Part file = parts.get("file"), thumb = parts.get("thumbnail");
        String kind = partText(parts, "attachmentType"), type = Objects.requireNonNullElse(partText(parts, "contentType"), file == null ? "" : String.valueOf(file.contentType()));
        if (file == null && partText(parts, "localValue") == null) throw new HttpError(400, "A file or a value is needed");
        String t = "location".equals(kind) ? "Location" : "text/x-vcard".equals(kind) ? "ContactCard" : type.equals("image/gif") ? "Gif"
                : type.startsWith("image/") ? "Image" : type.startsWith("video/") ? "Video" : type.startsWith("audio/") ? "Audio" : "File";
        String value = file == null ? partText(parts, "localValue") : store(type, file.filename(), file.bytes());
        String thumbnail = thumb != null ? store(thumb.contentType(), thumb.filename(), thumb.bytes()) : t.equals("Image") || t.equals("Gif") ? value : null;
        return chatJson(sendAttachment(r.user.userName, partText(parts, "chatGroupId"), partText(parts, "message"), t, value,
                file == null ? t.toLowerCase(Locale.ROOT) : file.filename(), thumbnail), r.user);
    }

    private static String partText(Map<String, Part> parts, String name) { return parts.containsKey(name) ? parts.get(name).text() : null; }

    /** Stores the bytes; returns the URL they are served at. */
    public synchronized String store(String contentType, String name, byte[] bytes) {
        String id = "upload-" + (uploads.size() + 1);
        uploads.put(id, new Upload(contentType, name, bytes));
        return baseUrl() + "/media/uploads/" + id + "/" + URLEncoder.encode(name, UTF8).replace("+", "%20");
    }

    private Object upload(Req r) {
        Upload u = uploads.get(r.param("id"));
        if (u == null) throw new HttpError(404, "No such upload");
        return media(r, u.contentType(), u.bytes());
    }

    /** Stores a message with one attachment (type Image, Gif, Video, Audio, File, Location or ContactCard) and pushes it. */
    public synchronized Chat sendAttachment(String userName, String groupId, String message, String type, String value, String name, String thumbnail) {
        if (!chatGroups.containsKey(groupId)) throw new HttpError(404, "Chat group not found");
        Chat c = addChat(groupId, userName, Objects.requireNonNullElse(message, ""), System.currentTimeMillis());
        c.attachments = List.of(obj("id", "attachment-" + c.id, "messageAttachmentType", type, "messageAttachmentValue", value,
                "originalFileName", name, "thumbnail", thumbnail));
        push("chatmessage", Json.write(chatJson(c, null)));
        return c;
    }

    // ---- Chat options ----

    /** Pinned and locked messages (thread topics); each message's reactions by user id; a reply's parent. */
    public final Set<String> pinned = new HashSet<>(), locked = new HashSet<>();
    public final Map<String, Map<String, String>> reactions = new HashMap<>();
    public final Map<String, String> replyParents = new HashMap<>();
    /** By user id: the ids of the members they blocked. */
    public final Map<String, Set<String>> blocked = new HashMap<>();
    /** Reports ({"chatId" or "userId", "by", "reason"}); member profiles by user name ({"fullName", "profileKeys"}). */
    public final List<Map<String, Object>> reports = new ArrayList<>();
    public final Map<String, Map<String, Object>> profiles = new HashMap<>();
    /** Thread groups and their topics: a message of a ThreadChatGroup group is a topic; its thread is a group with its id. */
    private final Map<String, Chat> threadTopics = new HashMap<>();

    /** Test hook: a group every user belongs to (say a ThreadChatGroup of topics). */
    public synchronized ChatGroupState addChatGroup(String id, String name, String groupType) {
        ChatGroupState g = new ChatGroupState(id, name, groupType);
        for (User u : users.values()) { g.members.add(u.id); g.notifying.add(u.id); }
        chatGroups.put(id, g);
        return g;
    }

    private void openThread(ChatGroupState g, Chat c) {
        if (!"ThreadChatGroup".equals(g.groupType) || threadTopics.containsKey(g.id)) return;
        threadTopics.put(c.id, c);
        addChatGroup(c.id, c.message, "ThreadChatGroup");
    }

    /** A message, or a reply to parentId; a locked topic's thread takes none. Pushed as chatmessage. */
    public synchronized Chat sendChat(String userName, String groupId, String message, String parentId) {
        if (locked.contains(groupId)) throw new HttpError(403, "This topic is locked");
        if (!chatGroups.containsKey(groupId)) throw new HttpError(404, "Chat group not found");
        if (parentId != null) chatById(parentId);
        Chat c = addChat(groupId, userName, message, System.currentTimeMillis());
        if (parentId != null) replyParents.put(c.id, parentId);
        push("chatmessage", Json.write(chatJson(c, null)));
        return c;
    }

    /** Trusted users may delete any message, others only their own. */
    private Object deleteChatBy(Req r) {
        Chat c = chatById(r.param("chatId"));
        if (!r.requireUser().trusted && !r.user.userName.equals(c.senderUserName)) throw new HttpError(403, "Only the sender or a moderator may delete this message");
        deleteChat(c.id);
        return null;
    }

    /** Pins or locks (on) or frees a message; trusted users only. */
    private Object flag(Req r, Set<String> flags, boolean on) {
        if (!r.requireUser().trusted) throw new HttpError(403, "Only moderators may pin or lock topics");
        Chat c = chatById(r.param("chatId"));
        if (on) flags.add(c.id); else flags.remove(c.id);
        return changed(c, r.user);
    }

    /** Sets the user's reaction, or with null removes it. */
    private Object react(Req r, String reaction) {
        String userId = r.requireUser().id;
        Chat c = chatById(r.param("chatId"));
        Map<String, String> byUser = reactions.computeIfAbsent(c.id, k -> new LinkedHashMap<>());
        if (reaction == null) byUser.remove(userId); else byUser.put(userId, reaction);
        return changed(c, r.user);
    }

    /** Pushes a changed message (chatupdate) to the other users' sockets, each as its user sees it; returns it as the actor sees it. */
    private Map<String, Object> changed(Chat c, User actor) {
        c.updatedAt = System.currentTimeMillis();
        for (Ws ws : sockets) {
            if (!ws.authenticated || ws.user == actor) continue;
            try { ws.send(1, message("chatupdate", Json.write(chatJson(c, ws.user))).getBytes(UTF8)); } catch (IOException e) { sockets.remove(ws); }
        }
        return chatJson(c, actor);
    }

    private static String reason(Req r) {
        r.requireUser();
        String reason = String.valueOf(r.jsonObj().getOrDefault("reason", "")).trim();
        if (reason.isEmpty()) throw new HttpError(400, "A reason is required");
        return reason;
    }

    private Object reportChat(Req r) {
        String reason = reason(r);
        Chat c = chatById(r.param("chatId"));
        reports.add(obj("chatId", c.id, "by", r.user.id, "reason", reason));
        return obj("refId", "report-" + reports.size(), "reportedCategoriesString", reason);
    }

    /** Answers with every reason the member was reported for, and whether they had been reported before. */
    private Object reportUser(Req r) {
        String reason = reason(r);
        User u = userById(r.param("userId"));
        boolean before = reports.stream().anyMatch(p -> u.id.equals(p.get("userId")));
        reports.add(obj("userId", u.id, "by", r.user.id, "reason", reason));
        return obj("reportCategories", reports.stream().filter(p -> u.id.equals(p.get("userId"))).map(p -> obj("name", p.get("reason"))).toList(),
                "user", obj("id", u.id, "username", u.displayName, "trustedSender", u.trusted, "profileImage", obj()), "previouslyReported", before);
    }

    /** Trusted users cannot be blocked; a blocker gets the member's messages flagged isFromBlockMember. */
    private Object block(Req r) {
        User u = userById(r.param("userId"));
        if (u.trusted || u == r.requireUser()) throw new HttpError(400, "This member cannot be blocked");
        blocked.computeIfAbsent(r.user.id, k -> new HashSet<>()).add(u.id);
        return null;
    }

    private Object profile(Req r) {
        r.requireUser();
        User u = userById(r.param("userId"));
        return profiles.getOrDefault(u.userName, obj("fullName", u.displayName, "profileKeys", List.of()));
    }

    private User userById(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        throw new HttpError(404, "No such member");
    }

    /** Adds what the options changed to a chat item as viewer sees it: parent (a reply's, or a thread reply's topic), replies, flags, reactions. */
    private Map<String, Object> withOptions(Chat c, User viewer, Map<String, Object> m) {
        Chat parent = replyParents.containsKey(c.id) ? chatById(replyParents.get(c.id)) : threadTopics.get(c.groupId);
        if (parent != null) m.put("parentMessage", chatJson(parent, viewer));
        if (threadTopics.containsKey(c.id)) {
            List<Chat> replies = chatGroups.get(c.id).chats.stream().filter(x -> !x.deleted).toList();
            m.put("replyCount", replies.size());
            if (!replies.isEmpty()) m.put("latestReplyStamp", CHAT_TIME.format(java.time.Instant.ofEpochMilli(replies.get(replies.size() - 1).createdAt)));
        }
        m.put("isPinned", pinned.contains(c.id));
        m.put("isLocked", locked.contains(c.id));
        Map<String, String> byUser = reactions.getOrDefault(c.id, Map.of());
        m.put("userReaction", viewer == null ? null : byUser.get(viewer.id));
        Map<String, Integer> counts = new TreeMap<>();
        for (String code : byUser.values()) counts.merge(code, 1, Integer::sum);
        m.put("reactionList", counts.entrySet().stream().map(e -> obj("reaction", e.getKey(), "count", e.getValue())).toList());
        m.put("isFromBlockMember", viewer != null && blocked.getOrDefault(viewer.id, Set.of()).contains(users.get(c.senderUserName).id));
        return m;
    }

    // ---- HTTP ----

    public static class HttpError extends RuntimeException {
        public final int status;
        public HttpError(int status, String message) { super(message); this.status = status; }
    }

    public static class Req {
        public String method, path;
        public Map<String, String> params = Map.of(), query = new LinkedHashMap<>(), headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public User user;
        public String param(String name) { return params.get(name); }
        public String query(String name) { return query.get(name); }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public String text() { return new String(body, UTF8); }
        public Object json() { return body.length == 0 ? null : Json.parse(text()); }
        @SuppressWarnings("unchecked")
        public Map<String, Object> jsonObj() { Object o = json(); return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
        public Map<String, String> form() { return parseQuery(new String(body, LATIN1)); }
        public User requireUser() { if (user == null) throw new HttpError(401, "Unauthorized"); return user; }
    }

    public static class Resp {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public Resp header(String name, String value) { headers.put(name, value); return this; }
    }

    public static Resp json(int status, Object value) { return new Resp(status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF8)); }
    public static Resp ok(Object value) { return json(200, value); }
    public static Resp error(int status, String message) { return json(status, obj("message", message)); }
    public static Resp bytes(int status, String type, byte[] body) { return new Resp(status, type, body); }

    /** Builds a JSON object: obj("a", 1, "b", "x"). */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "backend-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] first = line.split(" ");
            Req r = new Req();
            r.method = first[0];
            String target = first.length > 1 ? first[1] : "/";
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) r.query = parseQuery(target.substring(q + 1));
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            String len = r.header("content-length");
            if (len != null) r.body = in.readNBytes(Integer.parseInt(len));
            if ("/ws".equals(r.path) && "websocket".equalsIgnoreCase(r.header("upgrade"))) { webSocket(r, in, out); return; }
            Resp resp;
            synchronized (this) { resp = dispatch(r); }
            out.write(("HTTP/1.1 " + resp.status + " " + (resp.status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + resp.type
                    + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n").getBytes(LATIN1));
            for (Map.Entry<String, String> h : resp.headers.entrySet()) out.write((h.getKey() + ": " + h.getValue() + "\r\n").getBytes(LATIN1));
            out.write("\r\n".getBytes(LATIN1));
            if (!"HEAD".equals(r.method)) out.write(resp.body);
            out.flush();
        } catch (IOException ignored) {
        } finally {
            connections.remove(s);
        }
    }

    /** Handlers run one at a time (under the stub's lock), so feature state may use plain collections. */
    private Resp dispatch(Req r) {
        try {
            String auth = r.header("authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                r.user = userFor(auth.substring(7).trim());
                if (r.user == null && r.path.startsWith("/api/")) return error(401, "Unauthorized");
            }
            String[] path = r.path.split("/");
            for (Route refusal : refusals) {
                if (!refusal.method().equals(r.method) || refusal.match(path) == null) continue;
                refusals.remove(refusal);
                return (Resp) refusal.handler().handle(r);
            }
            boolean pathMatched = false;
            for (Route route : routes) {
                Map<String, String> params = route.match(path);
                if (params == null) continue;
                pathMatched = true;
                if (!route.method().equals(r.method)) continue;
                r.params = params;
                Object result = route.handler().handle(r);
                return result instanceof Resp ? (Resp) result : result == null ? new Resp(204, "text/plain", new byte[0]) : ok(result);
            }
            return pathMatched ? error(405, "Method not allowed") : error(404, "Not found");
        } catch (HttpError e) {
            return error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, String.valueOf(e));
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(LATIN1);
    }

    static String decode(String s) { return URLDecoder.decode(s, UTF8); }

    static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            m.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
        return m;
    }

    // ---- Multipart (form-data uploads) ----

    public record Part(String name, String filename, String contentType, byte[] bytes) {
        public String text() { return new String(bytes, UTF8); }
    }

    public static List<Part> multipart(Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(r.header("content-type")));
        if (!m.find()) throw new HttpError(400, "Expected multipart/form-data");
        byte[] b = r.body, delim = ("\r\n--" + m.group(1)).getBytes(LATIN1), sep = "\r\n\r\n".getBytes(LATIN1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos >= 0) pos += delim.length - 2;
        while (pos >= 0 && pos + 1 < b.length && !(b[pos] == '-' && b[pos + 1] == '-')) {
            int start = pos + 2, headEnd = indexOf(b, sep, start), next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (next < 0) break;
            String name = null, filename = null, type = null;
            for (String h : new String(b, start, headEnd - start, UTF8).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) type = h.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(h), f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(h);
                    if (n.find()) name = n.group(1);
                    if (f.find()) filename = f.group(1);
                }
            }
            parts.add(new Part(name, filename, type, Arrays.copyOfRange(b, headEnd + 4, next)));
            pos = next + delim.length;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- Web socket (RFC 6455) ----

    static class Ws {
        final OutputStream out;
        volatile boolean authenticated;
        volatile User user;
        Ws(OutputStream out) { this.out = out; }
        synchronized void send(int opcode, byte[] p) throws IOException {
            out.write(0x80 | opcode);
            if (p.length < 126) out.write(p.length);
            else if (p.length < 65536) { out.write(126); out.write(p.length >> 8); out.write(p.length & 0xff); }
            else { out.write(127); out.write(ByteBuffer.allocate(8).putLong(p.length).array()); }
            out.write(p);
            out.flush();
        }
    }

    private void webSocket(Req r, DataInputStream in, OutputStream out) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((r.header("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(LATIN1)));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(LATIN1));
        out.flush();
        Ws ws = new Ws(out);
        sockets.add(ws);
        try {
            while (true) {
                int b0 = in.read();
                if (b0 < 0) return;
                int b1 = in.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4], p = new byte[(int) len];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                in.readFully(p);
                for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
                switch (b0 & 0x0f) {
                    case 1 -> onSocketText(ws, new String(p, UTF8));
                    case 9 -> ws.send(10, p);
                    case 8 -> { // answer, then let the client close the TCP connection first
                        ws.send(8, p);
                        sockets.remove(ws);
                        while (in.read() >= 0) { }
                        return;
                    }
                    default -> { }
                }
            }
        } finally {
            sockets.remove(ws);
        }
    }

    private void onSocketText(Ws ws, String text) throws IOException {
        lastSocketText = text;
        if (ws.authenticated) return;
        Object token = null;
        try { Object o = Json.parse(text); if (o instanceof Map) token = ((Map<?, ?>) o).get("accessToken"); } catch (RuntimeException ignored) { }
        if (token instanceof String && userFor((String) token) != null) {
            ws.authenticated = true;
            ws.user = userFor((String) token);
            ws.send(1, message("livestream1_9", Json.write(liveStreams)).getBytes(UTF8));
        }
    }

    private static String message(String type, String dataJson) { return "{\"type\":" + Json.write(type) + ",\"data\":" + dataJson + "}"; }

    /** Sends {"type":type,"data":dataJson} to every authenticated socket. */
    public void push(String type, String dataJson) {
        byte[] p = message(type, dataJson).getBytes(UTF8);
        for (Ws ws : sockets) {
            if (!ws.authenticated) continue;
            try { ws.send(1, p); } catch (IOException e) { sockets.remove(ws); }
        }
    }

    /** Open web sockets (authenticated or not). */
    public int socketCount() { return sockets.size(); }

    /** The last text frame a client sent. */
    public String lastSocketText() { return lastSocketText; }

    // ---- Media ----

    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static Resp media(Req r, String type, byte[] b) {
        Matcher m = RANGE.matcher(String.valueOf(r.header("range")));
        if (!m.matches()) return bytes(200, type, b).header("Accept-Ranges", "bytes");
        int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(m.group(2)));
        if (from > to) return bytes(416, type, new byte[0]).header("Content-Range", "bytes */" + b.length);
        return bytes(206, type, Arrays.copyOfRange(b, from, to + 1)).header("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
    }

    /** 16-bit PCM mono WAV with a sine tone. */
    static byte[] wav(int rate, int seconds, int hz) {
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(LATIN1)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(LATIN1)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(LATIN1)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** Solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(LATIN1));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(LATIN1));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double ----

    public static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        public static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.fail();
            return v;
        }

        private RuntimeException fail() { return new HttpError(400, "Bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw fail(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw fail();
            try { return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n); }
            catch (NumberFormatException e) { return Double.parseDouble(n); }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw fail();
            i++;
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            throw fail();
        }

        public static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Double d && (d.isNaN() || d.isInfinite())) b.append("null");
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                boolean first = true;
                for (Object o : c) { if (!first) b.append(','); first = false; write(b, o); }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
