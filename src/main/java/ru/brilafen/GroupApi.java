/*
 * Wraps a JSON-over-HTTPS group service. Each public method builds a path, which path validates,
 * and an optional JSON body, then sends it through request and turns the returned JSON object into
 * plain values or lists of the nested Member, TrackPoint, Marker and Message holders. The base
 * URL, member id and member key are fixed at construction and shared by every call. When both id
 * and key are set they go as headers on each request, and register and publish also put them in
 * the body. Every call blocks until the reply is read or a timeout ends it, throwing IOException
 * on transport failure or a non-2xx status and JSONException on a malformed or incomplete reply.
 */
package ru.brilafen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupApi {
    private final String base;
    private final String memberId;
    private final String memberKey;

    /**
     * With this constructor no identity headers are ever sent, and register and publish have no
     * member id or key to put in their bodies.
     */
    GroupApi(String serverUrl) {
        this(serverUrl, null, null);
    }

    GroupApi(String serverUrl, String memberId, String memberKey) {
        String value = serverUrl.trim().replaceAll("/+$", "");
        if (!value.startsWith("https://")) {
            throw new IllegalArgumentException("Укажите адрес сервера с HTTPS");
        }
        base = value;
        this.memberId = memberId;
        this.memberKey = memberKey;
    }

    String createGroup(String name) throws IOException, JSONException {
        // The reply must carry a "code" field, which is returned as-is, without the 32-hex check
        // that path applies to later calls.
        return request("POST", "/v1/groups", new JSONObject().put("name", name)).getString("code");
    }

    String checkGroup(String code) throws IOException, JSONException {
        // request is evaluated first, so path has already rejected codes that are not 32 hex
        // characters before substring(0, 8) runs; if the reply has no name, the fallback is
        // "Группа " plus the first eight characters of the code as given.
        return request("GET", path(code), null).optString("name", "Группа " + code.substring(0, 8));
    }

    boolean yandexAvailable() throws IOException, JSONException {
        // A reply without the "yandex" field reads as false.
        return request("GET", "/v1/maps/config", null).optBoolean("yandex", false);
    }

    void register(String code, String name) throws IOException, JSONException {
        // The member id and key go in the body as well as in the headers request adds; the reply
        // content is ignored and only failures surface, as exceptions.
        JSONObject body = new JSONObject().put("id", memberId).put("memberKey", memberKey).put("name", name);
        request("POST", path(code) + "/members", body);
    }

    /**
     * Posts one position fix for this member. Like register, it repeats id and key in the body,
     * and the server reply is discarded.
     */
    void publish(String code, String name, double lat, double lon) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("id", memberId);
        body.put("memberKey", memberKey);
        body.put("name", name);
        body.put("lat", lat);
        body.put("lon", lon);
        request("POST", path(code) + "/positions", body);
    }

    List<Member> members(String code) throws IOException, JSONException {
        // Every entry must have id, name, lat, lon and updatedAt, or a getter throws JSONException
        // and the whole list is lost. Only "online" is optional and defaults to false here, unlike
        // the five-argument Member constructor, which defaults it to true.
        JSONArray array = request("GET", path(code) + "/positions", null).getJSONArray("members");
        List<Member> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            result.add(new Member(
                    m.getString("id"), m.getString("name"), m.getDouble("lat"), m.getDouble("lon"),
                    m.getLong("updatedAt"), m.optBoolean("online", false)
            ));
        }
        return result;
    }

    List<TrackPoint> tracks(String code, String memberId, long from, long to) throws IOException, JSONException {
        // memberId here is the parameter, not the field; null leaves out the member part, e.g.
        // from=100, to=200 and "a1" give "/tracks?from=100&to=200&member=a1". Values are appended
        // without URL encoding.
        String query = "/tracks?from=" + from + "&to=" + to + (memberId == null ? "" : "&member=" + memberId);
        JSONArray array = request("GET", path(code) + query, null).getJSONArray("points");
        List<TrackPoint> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            result.add(new TrackPoint(
                    p.getString("memberId"), p.getDouble("lat"), p.getDouble("lon"), p.getLong("recordedAt")
            ));
        }
        return result;
    }

    List<Marker> markers(String code) throws IOException, JSONException {
        JSONArray array = request("GET", path(code) + "/markers", null).getJSONArray("markers");
        List<Marker> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            // description, animal and createdById are optional and become "" when absent, so
            // Markers built here never hold null for them, unlike those from the shorter Marker
            // constructors.
            result.add(new Marker(
                    m.getString("id"), m.getString("title"), m.optString("description"),
                    m.getString("createdBy"), m.getDouble("lat"), m.getDouble("lon"), m.getLong("createdAt"),
                    m.optString("animal", ""), m.optString("createdById", "")
            ));
        }
        return result;
    }

    void addMarker(String code, String title, String description, double lat, double lon, String animal)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("title", title);
        body.put("description", description);
        body.put("lat", lat);
        body.put("lon", lon);
        // The animal key is sent only for a non-empty value, so a null or empty animal leaves the
        // field out of the new marker.
        if (animal != null && !animal.isEmpty()) body.put("animal", animal);
        request("POST", path(code) + "/markers", body);
    }

    void updateMarker(String code, String markerId, String title, String description,
                      double lat, double lon, String animal) throws IOException, JSONException {
        // Unlike addMarker, animal is put without the empty check.
        JSONObject body = new JSONObject()
                .put("title", title)
                .put("description", description)
                .put("lat", lat)
                .put("lon", lon)
                .put("animal", animal);
        // markerId is appended to the path as given; only the group code is validated.
        request("PUT", path(code) + "/markers/" + markerId, body);
    }

    void deleteMarker(String code, String markerId) throws IOException, JSONException {
        request("DELETE", path(code) + "/markers/" + markerId, null);
    }

    void stopSharing(String code) throws IOException, JSONException {
        // No body is sent, so the only member data on this call are the X-Member headers that
        // request adds.
        request("DELETE", path(code) + "/positions", null);
    }

    List<Message> messages(String code, long after) throws IOException, JSONException {
        // Negative cursors are clamped, e.g. after = -5 requests "?after=0".
        JSONArray array = request("GET", path(code) + "/messages?after=" + Math.max(0, after), null)
                .getJSONArray("messages");
        List<Message> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            // All six fields are required; one missing field makes the whole call throw
            // JSONException.
            result.add(new Message(m.getLong("seq"), m.getLong("createdAt"), m.getString("fromId"),
                    m.getString("fromName"), m.getString("toId"), m.getString("text")));
        }
        return result;
    }

    void sendMessage(String code, String toId, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("toId", toId);
        body.put("text", text);
        request("POST", path(code) + "/messages", body);
    }

    private static String path(String code) {
        // Exactly 32 hex digits in either case are accepted and lowercased, so upper- and
        // lowercase forms of one code reach the same path; anything else throws
        // IllegalArgumentException before any connection opens.
        if (!code.matches("[a-fA-F0-9]{32}")) {
            throw new IllegalArgumentException("Код группы должен содержать 32 символа");
        }
        return "/v1/groups/" + code.toLowerCase();
    }

    /**
     * Sends one request and returns the parsed JSON object for a 2xx status; the finally block
     * disconnects on success and on every exception.
     */
    private JSONObject request(String method, String path, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // Connect and read each get 7000 ms; a stalled server surfaces as an IOException.
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Accept", "application/json");
        // Identity headers are added only when both id and key are non-null.
        if (memberId != null && memberKey != null) {
            connection.setRequestProperty("X-Member-Id", memberId);
            connection.setRequestProperty("X-Member-Key", memberKey);
        }
        try {
            if (body != null) {
                // setDoOutput must come before getOutputStream. The body is written before
                // getResponseCode, which completes the exchange and waits for the status.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null when the server sent no
            // body; that case becomes an IOException naming the status.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new IOException("Пустой ответ сервера: " + status);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
            stream.close();
            // Error replies must also be a JSON object; a non-JSON error body throws JSONException
            // instead of the IOException below.
            JSONObject response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (status < 200 || status >= 300) {
                // The message is the server's "error" field, or the fallback text plus the status,
                // e.g. 404 without that field gives "Ошибка сервера: 404".
                throw new IOException(response.optString("error", "Ошибка сервера: " + status));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    static final class Member {
        final String id; final String name; final double lat; final double lon; final long updatedAt;
        final boolean online;
        /**
         * The five-argument form marks the member online.
         */
        Member(String id, String name, double lat, double lon, long updatedAt) {
            this(id, name, lat, lon, updatedAt, true);
        }
        Member(String id, String name, double lat, double lon, long updatedAt, boolean online) {
            this.id = id; this.name = name; this.lat = lat; this.lon = lon; this.updatedAt = updatedAt; this.online = online;
        }
    }

    static final class TrackPoint {
        final String memberId; final double lat; final double lon; final long recordedAt;
        TrackPoint(String memberId, double lat, double lon, long recordedAt) {
            this.memberId = memberId; this.lat = lat; this.lon = lon; this.recordedAt = recordedAt;
        }
    }

    static final class Marker {
        final String id; final String title; final String description; final String createdBy;
        final double lat; final double lon; final long createdAt; final String animal;
        final String createdById;
        /**
         * The shorter constructors fill the missing animal and createdById with null.
         */
        Marker(String id, String title, String description, String createdBy,
               double lat, double lon, long createdAt) {
            this(id, title, description, createdBy, lat, lon, createdAt, null, null);
        }
        Marker(String id, String title, String description, String createdBy,
               double lat, double lon, long createdAt, String animal) {
            this(id, title, description, createdBy, lat, lon, createdAt, animal, null);
        }
        Marker(String id, String title, String description, String createdBy,
               double lat, double lon, long createdAt, String animal, String createdById) {
            this.id = id; this.title = title; this.description = description;
            this.createdBy = createdBy; this.lat = lat; this.lon = lon; this.createdAt = createdAt;
            this.animal = animal; this.createdById = createdById;
        }
    }

    static final class Message {
        final long seq; final long createdAt; final String fromId; final String fromName;
        final String toId; final String text;
        /**
         * seq is the value messages compares against its after cursor.
         */
        Message(long seq, long createdAt, String fromId, String fromName,
                String toId, String text) {
            this.seq = seq; this.createdAt = createdAt; this.fromId = fromId;
            this.fromName = fromName; this.toId = toId; this.text = text;
        }
    }
}
