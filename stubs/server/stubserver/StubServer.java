/*
 * A stand-in for every outside server the app calls: its own backend (hot list, SMS code login, bookmark and
 * history sync, feedback) and the outside weather, news, suggestion and image/file servers. Tests and the local
 * start run it on 127.0.0.1 and point the JVM's standard http proxy at it, so the app's absolute-form requests
 * ("GET http://host/path HTTP/1.1") arrive here and are answered by path, from this instance's own state and the
 * data files under stubs/data (read relative to the working directory). Unknown paths get 404.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatches every request in handle by its path and reads the fixed answers from the data files
 * on each call. For /auth/ paths, handleAuth maps an "Authorization: token …" header to a phone
 * through the tokens map, and answers 401 when the header is missing or the token is unknown.
 * Bookmarks and history are kept in memory, per phone, in insertion-ordered maps that are written
 * and read under a lock on the store, so they are lost at stop. The public methods let a test log
 * in, read the last SMS code, seed rows, read feedback and slow down file downloads. start must
 * run before the app's first request, and stop clears the proxy properties again.
 */
public class StubServer {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final int CHUNK = 8 * 1024;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // phone -> (url -> row) and phone -> (url|date -> row), kept in insertion order
    private final Map<String, Map<String, Row>> collections = new HashMap<>();
    private final Map<String, Map<String, Row>> histories = new HashMap<>();
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private volatile int chunkDelayMillis;

    private static class Row {
        byte[] icon;
        String url;
        String name;
        String date;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds a free port on 127.0.0.1, starts, and makes itself the JVM's http proxy. */
    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        executor.shutdownNow();
    }

    public String lastCode(String phone) {
        return codes.get(phone);
    }

    /**
     * Issues a token at once with no SMS code, so a test can skip /send and /login.
     */
    public String login(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return token;
    }

    public void addCollection(String phone, String url, String name, byte[] icon) {
        putRow(collections, phone, url, url, name, null, icon);
    }

    public void addHistory(String phone, String url, String name, String date, byte[] icon) {
        putRow(histories, phone, url + "|" + date, url, name, date, icon);
    }

    public List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public void setChunkDelayMillis(int ms) {
        chunkDelayMillis = ms;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/img/") || path.startsWith("/files/")) {
                serveFile(ex, path.substring(path.indexOf('/', 1) + 1));
            } else if (path.equals("/hot")) {
                JsonArray all = JsonParser.parseString(read("hot.json")).getAsJsonArray();
                int num = Integer.parseInt(query.getOrDefault("num", "0"));
                JsonArray rows = new JsonArray();
                for (int i = 0; i < Math.min(num, all.size()); i++) {
                    rows.add(all.get(i));
                }
                JsonObject o = code(200);
                o.add("data", rows);
                json(ex, o);
            } else if (path.equals("/send")) {
                String phone = body(ex).get("phone").getAsString();
                // The code is only printed and kept for lastCode, not sent as a text message the
                // way a real SMS login would send it. A new request for the same phone replaces
                // the old code.
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                json(ex, code(200));
            } else if (path.equals("/login")) {
                JsonObject b = body(ex);
                String phone = b.get("phone").getAsString();
                if (b.has("code") && b.get("code").getAsString().equals(codes.get(phone))) {
                    JsonObject data = new JsonObject();
                    data.addProperty("token", login(phone));
                    JsonObject o = code(200);
                    o.add("data", data);
                    json(ex, o);
                } else {
                    json(ex, code(400));
                }
            } else if (path.startsWith("/auth/")) {
                handleAuth(ex, path);
            } else if (path.equals("/weather_mini")) {
                String city = query.getOrDefault("city", "");
                JsonElement forecast = JsonParser.parseString(read("weather.json")).getAsJsonObject().get(city);
                JsonObject o = new JsonObject();
                if (forecast == null) {
                    o.addProperty("status", 1002);
                    o.addProperty("desc", "invalid-city");
                } else {
                    JsonObject data = new JsonObject();
                    data.addProperty("city", city);
                    data.add("forecast", forecast);
                    o.addProperty("status", 1000);
                    o.add("data", data);
                }
                json(ex, o);
            } else if (path.equals("/v1/wuli/channel")) {
                JsonArray channels = new JsonArray();
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(read("news.json")).getAsJsonObject().entrySet()) {
                    JsonObject channel = new JsonObject();
                    channel.addProperty("id", e.getKey());
                    channel.add("name", e.getValue().getAsJsonObject().get("name"));
                    channels.add(channel);
                }
                JsonObject o = new JsonObject();
                o.add("data", channels);
                json(ex, o);
            } else if (path.equals("/v1/wuli/message")) {
                JsonElement channel = JsonParser.parseString(read("news.json")).getAsJsonObject()
                        .get(query.getOrDefault("channelId", ""));
                JsonObject o = new JsonObject();
                o.add("data", channel == null ? new JsonArray() : channel.getAsJsonObject().get("data"));
                json(ex, o);
            } else if (path.equals("/su")) {
                String wd = query.getOrDefault("wd", "");
                List<String> words = new ArrayList<>();
                for (String w : read("words.txt").split("\n")) {
                    if (!w.trim().isEmpty() && w.startsWith(wd) && words.size() < 10) {
                        words.add(w.trim());
                    }
                }
                String text = query.getOrDefault("cb", "window.baidu.sug") + "({q:" + gson.toJson(wd)
                        + ",p:false,s:" + gson.toJson(words) + "});";
                send(ex, 200, "text/javascript; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away mid-answer (e.g. a paused download)
        } finally {
            ex.close();
        }
    }

    private void handleAuth(HttpExchange ex, String path) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String phone = auth != null && auth.startsWith("token ") ? tokens.get(auth.substring(6)) : null;
        if (phone == null) {
            json(ex, code(401));
        } else if (path.equals("/auth/collection/sync")) {
            String list = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .get("collectionList");
            for (Row r : rows(list)) {
                addCollection(phone, r.url, r.name, r.icon);
            }
            json(ex, answer(collections, phone, "collection"));
        } else if (path.equals("/auth/history/sync")) {
            String list = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .get("historyList");
            for (Row r : rows(list)) {
                addHistory(phone, r.url, r.name, r.date, r.icon);
            }
            json(ex, answer(histories, phone, "history"));
        } else if (path.equals("/auth/feedback")) {
            feedback.add(body(ex).get("content").getAsString());
            json(ex, code(200));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void putRow(Map<String, Map<String, Row>> store, String phone, String key,
                        String url, String name, String date, byte[] icon) {
        Row r = new Row();
        r.url = url;
        r.name = name;
        r.date = date;
        r.icon = icon;
        synchronized (store) {
            store.computeIfAbsent(phone, p -> new LinkedHashMap<>()).put(key, r);
        }
    }

    /** The rows of a sync form field: [{icon: [bytes], url, name, date}]. */
    private List<Row> rows(String list) {
        List<Row> rows = new ArrayList<>();
        if (list == null) {
            return rows;
        }
        for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Row r = new Row();
            r.url = string(o, "url");
            r.name = string(o, "name");
            r.date = string(o, "date");
            JsonElement icon = o.get("icon");
            r.icon = icon == null || icon.isJsonNull() ? null : gson.fromJson(icon, byte[].class);
            rows.add(r);
        }
        return rows;
    }

    /** {"code":200,"data":{"data":[{<kind>Icon,<kind>Url,<kind>Name[,historyDate]}]}} of all that user's rows. */
    private JsonObject answer(Map<String, Map<String, Row>> store, String phone, String kind) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (Row r : store.getOrDefault(phone, new LinkedHashMap<>()).values()) {
                JsonObject o = new JsonObject();
                o.addProperty(kind + "Icon", r.icon == null ? "" : Base64.getEncoder().encodeToString(r.icon));
                o.addProperty(kind + "Url", r.url);
                o.addProperty(kind + "Name", r.name);
                if (r.date != null) {
                    o.addProperty(kind + "Date", r.date + "T00:00:00");
                }
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("data", list);
        JsonObject o = code(200);
        o.add("data", data);
        return o;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = DATA.resolve("files").resolve(name).normalize();
        if (!file.startsWith(DATA.resolve("files")) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the open-ended form "bytes=N-" is honoured. Any other Range, such as "bytes=0-99",
        // gets the whole file with 200, where an HTTP server that supports closed ranges would
        // answer 206 with just those bytes.
        boolean partial = range != null && range.matches("bytes=\\d+-");
        int from = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            ex.sendResponseHeaders(206, bytes.length - from);
        } else {
            ex.sendResponseHeaders(200, bytes.length);
        }
        OutputStream out = ex.getResponseBody();
        for (int i = from; i < bytes.length; i += CHUNK) {
            out.write(bytes, i, Math.min(CHUNK, bytes.length - i));
            out.flush();
            // Waits between 8 KiB chunks but not after the last one, so a test can pause or cut a
            // download midway. An interrupt ends the body early.
            if (chunkDelayMillis > 0 && i + CHUNK < bytes.length) {
                try {
                    Thread.sleep(chunkDelayMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
