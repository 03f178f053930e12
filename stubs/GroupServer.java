/*
 * Stand-in for the group service that GroupApi talks to, which can't be had here: JDK's HTTPS
 * server on localhost with the self-signed certificate in stubs/localhost.p12, all state in
 * memory, JSON through org.json. It serves what GroupApi calls: groups, members checked by their
 * X-Member headers, positions and tracks, markers and chat messages. Errors are {error} with the
 * status. main serves it on its own: [port, 8443 unless given] [yandex].
 */
package ru.brilafen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupServer {
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Group {
        final String name;
        final Map<String, String> keys = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
        final Map<String, JSONObject> positions = new LinkedHashMap<>();
        final List<JSONObject> points = new ArrayList<>();
        final Map<String, JSONObject> markers = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        int lastMarker;
        Group(String name) { this.name = name; }
    }

    private final Map<String, Group> groups = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final boolean yandex;
    private final HttpsServer server;

    GroupServer(int port, boolean yandex) throws Exception {
        this.yandex = yandex;
        char[] password = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }

    int port() { return server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        GroupServer s = new GroupServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 && args[1].equals("yandex"));
        System.out.println("Сервис групп: https://localhost:" + s.port());
    }

    private void exchange(HttpExchange ex) {
        int status = 200;
        String reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = handle(ex, text.isEmpty() ? new JSONObject() : new JSONObject(text)).toString();
            }
        } catch (Fail f) {
            status = f.status;
            reply = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote("Неверный запрос: " + e.getMessage()) + "}";
        }
        try {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private JSONObject handle(HttpExchange ex, JSONObject body) throws JSONException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (method.equals("GET") && path.equals("/v1/maps/config")) return new JSONObject().put("yandex", yandex);
        if (method.equals("POST") && path.equals("/v1/groups")) {
            String name = body.optString("name");
            if (name.isEmpty()) throw new Fail(400, "Нужно название группы");
            String code = String.format("%032x", new BigInteger(128, random));
            groups.put(code, new Group(name));
            return new JSONObject().put("code", code).put("name", name);
        }
        String[] p = path.split("/");
        if (!path.startsWith("/v1/groups/") || p.length < 4) throw new Fail(404, "Не найдено");
        Group g = groups.get(p[3]);
        if (g == null) throw new Fail(404, "Группа не найдена");
        String sub = p.length > 4 ? p[4] : "";
        if (method.equals("GET") && p.length == 4) return new JSONObject().put("name", g.name);
        if (method.equals("POST") && sub.equals("members") && p.length == 5) {
            String id = body.optString("id"), key = body.optString("memberKey");
            if (id.isEmpty() || key.isEmpty()) throw new Fail(400, "Нужны id и ключ участника");
            if (g.keys.containsKey(id) && !g.keys.get(id).equals(key)) throw new Fail(403, "Участник с этим id уже в группе");
            g.keys.put(id, key);
            g.names.put(id, body.optString("name"));
            return new JSONObject();
        }
        String me = ex.getRequestHeaders().getFirst("X-Member-Id");
        String key = ex.getRequestHeaders().getFirst("X-Member-Key");
        if (me == null || key == null || !key.equals(g.keys.get(me))) throw new Fail(403, "Нет доступа к группе");
        long now = System.currentTimeMillis();
        String item = p.length > 5 ? p[5] : null;
        switch (method + " " + sub + (item == null ? "" : "/")) {
            case "POST positions": {
                if (body.has("name")) g.names.put(me, body.optString("name"));
                double lat = body.getDouble("lat"), lon = body.getDouble("lon");
                g.positions.put(me, new JSONObject().put("id", me).put("name", g.names.get(me)).put("lat", lat)
                        .put("lon", lon).put("updatedAt", now).put("online", true));
                g.points.add(new JSONObject().put("memberId", me).put("lat", lat).put("lon", lon).put("recordedAt", now));
                return new JSONObject();
            }
            case "GET positions":
                return new JSONObject().put("members", new JSONArray(g.positions.values()));
            case "DELETE positions":
                if (g.positions.containsKey(me)) g.positions.get(me).put("online", false);
                return new JSONObject();
            case "GET tracks": {
                long from = Long.parseLong(query.get("from")), to = Long.parseLong(query.get("to"));
                String member = query.get("member");
                JSONArray points = new JSONArray();
                for (JSONObject t : g.points) {
                    long at = t.getLong("recordedAt");
                    if (from <= at && at <= to && (member == null || member.equals(t.getString("memberId")))) points.put(t);
                }
                return new JSONObject().put("points", points);
            }
            case "GET markers":
                return new JSONObject().put("markers", new JSONArray(g.markers.values()));
            case "POST markers": {
                JSONObject m = marker(new JSONObject(), body).put("id", String.valueOf(++g.lastMarker))
                        .put("createdBy", g.names.get(me)).put("createdById", me).put("createdAt", now);
                g.markers.put(m.getString("id"), m);
                return m;
            }
            case "PUT markers/":
            case "DELETE markers/": {
                JSONObject m = g.markers.get(item);
                if (m == null) throw new Fail(404, "Метка не найдена");
                if (method.equals("DELETE")) g.markers.remove(item); else marker(m, body);
                return new JSONObject();
            }
            case "GET messages": {
                long after = Long.parseLong(query.getOrDefault("after", "0"));
                JSONArray list = new JSONArray();
                for (JSONObject m : g.messages) {
                    String to = m.getString("toId");
                    if (m.getLong("seq") > after && (to.isEmpty() || to.equals(me) || m.getString("fromId").equals(me))) list.put(m);
                }
                return new JSONObject().put("messages", list);
            }
            case "POST messages": {
                String text = body.optString("text");
                if (text.isEmpty()) throw new Fail(400, "Нужен текст сообщения");
                JSONObject m = new JSONObject().put("seq", g.messages.size() + 1).put("createdAt", now).put("fromId", me)
                        .put("fromName", g.names.get(me)).put("toId", body.optString("toId")).put("text", text);
                g.messages.add(m);
                return m;
            }
            default:
                throw new Fail(404, "Не найдено");
        }
    }

    /** Sets a marker's editable fields from a request body; a title is required. */
    private static JSONObject marker(JSONObject m, JSONObject body) throws JSONException {
        String title = body.optString("title");
        if (title.isEmpty()) throw new Fail(400, "Нужно название метки");
        return m.put("title", title).put("description", body.optString("description"))
                .put("lat", body.getDouble("lat")).put("lon", body.getDouble("lon")).put("animal", body.optString("animal"));
    }
}
