// Stand-in for the operator's middleware (not obtainable here): see the class comment.
package com.tordanor.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the operator's middleware: the HTTP API of the client's Api interface plus the
 * stream URLs, answered from {@link State} by the middleware's rules. Paths may carry one prefix
 * segment before "api/" or "streams/" (e.g. "eu/api/..."): that is the server a subscriber moved to.
 * Run: MiddlewareServer [port (8089)] [data file (middleware.json on the class path)].
 */
public class MiddlewareServer implements HttpHandler {
    private static final String OK = "ok";
    private static final String ERROR = "error";
    private static final long MINUTE = 60000;

    public final State state;
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Times of recent wrong codes and lock ends, by device key. */
    private final Map<String, Deque<Long>> failures = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();

    private MiddlewareServer(int port, State state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, State.load(args.length > 1 ? args[1] : null));
        System.out.println("Middleware stand-in listening on 127.0.0.1:" + port);
    }

    public static MiddlewareServer start(int port) throws IOException {
        return start(port, State.load(null));
    }

    public static MiddlewareServer start(int port, State state) throws IOException {
        return new MiddlewareServer(port, state);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int at = path.indexOf("/api/") >= 0 ? path.indexOf("/api/") : path.indexOf("/streams/");
        try {
            synchronized (state) {
                if (at < 0) {
                    send(ex, 404, null, null);
                    return;
                }
                String prefix = path.substring(1, at + 1);
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + prefix;
                String[] parts = path.substring(at + 1).split("/");
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                if (parts[0].equals("streams")) {
                    stream(ex, parts, query);
                } else {
                    api(ex, parts, query, prefix, base);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange ex, String[] parts, Map<String, String> query, String prefix, String base) throws IOException {
        String route = parts.length > 1 ? parts[1] : "";
        Object body = null;
        int code = 200;
        if (parts.length == 3 && (route.equals("stb") || route.equals("android"))) {
            JsonNode request = mapper.readTree(ex.getRequestBody());
            body = login(parts[2], request, prefix, base, ex.getRemoteAddress().getAddress().getHostAddress());
            if (body == null) {
                code = 401;
            }
        } else if (parts.length == 2 && route.equals("toa")) {
            body = state.termsOfAgreement;
        } else if (parts.length == 2 && route.equals("version")) {
            body = map("path", state.latestVersion.path,
                    "apkInfo", map("versionCode", state.latestVersion.versionCode, "versionName", state.latestVersion.versionName));
        } else if (parts.length == 2 && route.equals("announcements")) {
            State.Subscriber subscriber = caller(ex);
            body = subscriber != null && subscriber.announcements != null ? subscriber.announcements : new State.Notice();
            if (subscriber != null) {
                subscriber.announcements = null;
            }
        } else if (parts.length == 2 && route.equals("categories")) {
            List<Object> categories = new ArrayList<>();
            categories.add(map("id", 0, "name", "All channels"));
            categories.addAll(state.categories);
            body = categories;
        } else if (parts.length == 2 && route.equals("channels")) {
            long categoryId = Long.parseLong(query.get("categoryId"));
            int page = Integer.parseInt(query.get("page"));
            int limit = Integer.parseInt(query.get("limit"));
            List<Object> channels = new ArrayList<>();
            for (State.Channel channel : sortedChannels()) {
                if (categoryId == 0 || channel.categories.contains(categoryId)) {
                    channels.add(channel(channel, base));
                }
            }
            body = channels.subList(Math.min(page * limit, channels.size()), Math.min((page + 1) * limit, channels.size()));
        } else if (parts.length == 2 && route.equals("epg")) {
            long from = Long.parseLong(query.get("from"));
            long till = Long.parseLong(query.get("till"));
            Map<String, Object> epg = new LinkedHashMap<>();
            for (String id : query.get("channelIds").split(",")) {
                State.Channel channel = channel(Long.parseLong(id));
                if (channel != null) {
                    epg.put(id, programmes(channel, from, till));
                }
            }
            body = epg;
        } else if (parts.length == 3 && route.equals("catchups") && parts[2].equals("channels")) {
            List<Object> channels = new ArrayList<>();
            for (State.Channel channel : sortedChannels()) {
                if (channel.catchup) {
                    channels.add(channel(channel, base));
                }
            }
            body = channels;
        } else if (parts.length == 3 && route.equals("catchups")) {
            State.Channel channel = channel(Long.parseLong(parts[2]));
            body = channel != null && channel.catchup ? catchups(channel, base) : new ArrayList<>();
            String requestId = ex.getRequestHeaders().getFirst("X-Request-ID");
            if (requestId != null) {
                ex.getResponseHeaders().set("X-Request-ID", requestId);
            }
        } else {
            code = 404;
        }
        State.Subscriber caller = caller(ex);
        if (caller != null && caller.announcements != null && caller.announcements.announcements != null
                && !caller.announcements.announcements.isEmpty()) {
            ex.getResponseHeaders().set("X-Announcement", "true");
        }
        send(ex, code, "application/json; charset=utf-8", body == null ? new byte[0] : mapper.writeValueAsBytes(body));
    }

    /**
     * The login family. Returns null for an unknown device (HTTP 401), else the reply body.
     */
    private Map<String, Object> login(String kind, JsonNode request, String prefix, String base, String ip) {
        String mac = request.path("macAddress").asText("");
        String serial = request.path("serialNumber").asText("");
        String key = mac.toUpperCase() + "|" + serial;
        long now = System.currentTimeMillis();
        Long lockEnd = lockedUntil.get(key);
        if (lockEnd != null && lockEnd > now) {
            return error("EC55", map("remainsLockSeconds", (lockEnd - now + 999) / 1000));
        }
        State.Device device = device(mac, serial);
        switch (kind) {
            case "login":
                break;
            case "linkcode":
            case "usrpsw": {
                String account = kind.equals("linkcode") ? state.linkCodes.get(request.path("linkCode").asText()) : account(request);
                if (account == null) {
                    return wrongCode(key, "EC10");
                }
                if (device == null) {
                    device = new State.Device();
                    device.mac = mac;
                    device.serial = serial;
                    state.devices.add(device);
                }
                if (device.subscriber != null && !device.subscriber.equals(account)) {
                    return error("EC03", null);
                }
                if (device.enabled) {
                    device.subscriber = account;
                }
                break;
            }
            case "securitycode":
                if (device != null && device.securityCode != null) {
                    if (!device.securityCode.equals(request.path("securityCode").asText())) {
                        return wrongCode(key, "EC15");
                    }
                    device.securityCode = null;
                }
                break;
            default:
                throw new IllegalArgumentException("unknown login request " + kind);
        }
        if (device == null) {
            return null;
        }
        if (!device.enabled) {
            return error("EC11", map("announcementList", device.disabledNotice));
        }
        State.Subscriber subscriber = subscriber(device.subscriber);
        if (subscriber == null) {
            return error("EC12", null);
        }
        if (device.securityCode != null) {
            return error("EC15", null);
        }
        if (subscriber.movedTo != null && !subscriber.movedTo.equals(prefix)) {
            String url = base.substring(0, base.length() - prefix.length()) + subscriber.movedTo;
            return error("EC13", map("redirectPayload", map("redirectUrl", url)));
        }
        Map<String, Object> userData = new LinkedHashMap<>(subscriber.userData);
        userData.put("accountNumber", subscriber.accountNumber);
        userData.put("deviceIdentifier", device.mac);
        userData.put("deviceModel", request.path("model").asText(null));
        userData.put("deviceIssues", state.modelIssues.get(request.path("model").asText("")));
        userData.put("deviceExternalIP", ip);
        userData.put("toa", subscriber.toa);
        return map("status", OK, "payload", map("userData", userData));
    }

    /**
     * Counts a wrong code; the lockAttempts-th within the window locks the device.
     */
    private Map<String, Object> wrongCode(String key, String errorCode) {
        long now = System.currentTimeMillis();
        Deque<Long> times = failures.get(key);
        if (times == null) {
            times = new ArrayDeque<>();
            failures.put(key, times);
        }
        while (!times.isEmpty() && times.peekFirst() <= now - state.lockWindowSeconds * 1000) {
            times.pollFirst();
        }
        times.addLast(now);
        if (times.size() < state.lockAttempts) {
            return error(errorCode, null);
        }
        times.clear();
        lockedUntil.put(key, now + state.lockSeconds * 1000);
        return error("EC55", map("remainsLockSeconds", state.lockSeconds));
    }

    private String account(JsonNode request) {
        for (State.User user : state.users) {
            if (user.userName.equals(request.path("userName").asText()) && user.password.equals(request.path("password").asText())) {
                return user.subscriber;
            }
        }
        return null;
    }

    private static Map<String, Object> error(String errorCode, Map<String, Object> payload) {
        return map("status", ERROR, "errorCode", errorCode, "payload", payload != null ? payload : map());
    }

    private State.Device device(String mac, String serial) {
        for (State.Device device : state.devices) {
            if (device.mac.equalsIgnoreCase(mac) && device.serial.equals(serial)) {
                return device;
            }
        }
        return null;
    }

    private State.Subscriber subscriber(String accountNumber) {
        for (State.Subscriber subscriber : state.subscribers) {
            if (subscriber.accountNumber.equals(accountNumber)) {
                return subscriber;
            }
        }
        return null;
    }

    /**
     * The subscriber of the device named by the X-Mac and X-Serial headers, if any.
     */
    private State.Subscriber caller(HttpExchange ex) {
        String mac = ex.getRequestHeaders().getFirst("X-Mac");
        String serial = ex.getRequestHeaders().getFirst("X-Serial");
        State.Device device = mac != null && serial != null ? device(mac, serial) : null;
        return device != null ? subscriber(device.subscriber) : null;
    }

    private State.Channel channel(long id) {
        for (State.Channel channel : state.channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    private List<State.Channel> sortedChannels() {
        List<State.Channel> channels = new ArrayList<>(state.channels);
        channels.sort(new Comparator<State.Channel>() {
            @Override
            public int compare(State.Channel a, State.Channel b) {
                return Integer.compare(a.channelNumber, b.channelNumber);
            }
        });
        return channels;
    }

    private static Map<String, Object> channel(State.Channel channel, String base) {
        return map("id", channel.id, "name", channel.name, "channelNumber", channel.channelNumber,
                "liveRewind", channel.liveRewind, "rewindWindow", channel.rewindWindow, "locked", channel.locked,
                "url", base + "streams/" + channel.id + ".m3u8", "orderType", "Default");
    }

    /**
     * The channel's programmes overlapping [from, till), laid out by repeating its schedule from
     * the epoch, so they always surround the current time.
     */
    private List<Map<String, Object>> programmes(State.Channel channel, long from, long till) {
        List<State.Slot> slots = state.schedules.get(channel.schedule);
        long cycle = 0;
        for (State.Slot slot : slots) {
            cycle += slot.minutes * MINUTE;
        }
        List<Map<String, Object>> programmes = new ArrayList<>();
        for (long start = Math.floorDiv(from, cycle) * cycle; start < till; ) {
            for (State.Slot slot : slots) {
                long stop = start + slot.minutes * MINUTE;
                if (stop > from && start < till) {
                    programmes.add(map("title", slot.title, "start", start, "stop", stop));
                }
                start = stop;
            }
        }
        return programmes;
    }

    /**
     * The programmes of the last catchupHours that have ended.
     */
    private List<Map<String, Object>> catchups(State.Channel channel, String base) {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> catchups = new ArrayList<>();
        for (Map<String, Object> programme : programmes(channel, now - state.catchupHours * 60 * MINUTE, now)) {
            long begin = (Long) programme.get("start");
            long end = (Long) programme.get("stop");
            if (end <= now && begin >= now - state.catchupHours * 60 * MINUTE) {
                catchups.add(map("id", channel.id * 100000000L + begin / MINUTE, "channelId", channel.id,
                        "title", programme.get("title"), "begin", begin, "end", end,
                        "url", base + "streams/" + channel.id + "/" + begin + ".m3u8"));
            }
        }
        return catchups;
    }

    /**
     * Tiny HLS playlists: live "streams/{id}.m3u8" (with ?offset=seconds inside the rewind window of
     * a live rewind channel) and catch-up "streams/{id}/{begin}.m3u8" of a listed catch-up.
     */
    private void stream(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        if (parts.length == 2 && parts[1].endsWith(".m3u8")) {
            State.Channel channel = channel(Long.parseLong(parts[1].replace(".m3u8", "")));
            long offset = query.containsKey("offset") ? Long.parseLong(query.get("offset")) : 0;
            if (channel == null || offset < 0 || (offset > 0 && (!channel.liveRewind || offset > channel.rewindWindow))) {
                send(ex, 404, null, null);
                return;
            }
            long sequence = (System.currentTimeMillis() / 1000 - offset) / 10 - 3;
            m3u8.append("#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
            for (long i = sequence; i < sequence + 3; i++) {
                m3u8.append("#EXTINF:10.0,\n").append(channel.id).append('/').append(i).append(".ts\n");
            }
        } else if (parts.length == 3 && parts[2].endsWith(".m3u8")) {
            State.Channel channel = channel(Long.parseLong(parts[1]));
            long begin = Long.parseLong(parts[2].replace(".m3u8", ""));
            Map<String, Object> catchup = null;
            if (channel != null && channel.catchup) {
                for (Map<String, Object> item : catchups(channel, "")) {
                    if ((Long) item.get("begin") == begin) {
                        catchup = item;
                    }
                }
            }
            if (catchup == null) {
                send(ex, 404, null, null);
                return;
            }
            long seconds = ((Long) catchup.get("end") - begin) / 1000;
            m3u8.append("#EXT-X-TARGETDURATION:600\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (long done = 0; done < seconds; done += 600) {
                m3u8.append("#EXTINF:").append(Math.min(600, seconds - done)).append(".0,\n")
                        .append(channel.id).append('/').append(begin).append('/').append(done / 600).append(".ts\n");
            }
            m3u8.append("#EXT-X-ENDLIST\n");
        } else {
            send(ex, 404, null, null);
            return;
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
