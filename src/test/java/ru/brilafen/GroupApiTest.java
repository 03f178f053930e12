/*
 * Drives GroupApi through the group service's stand-in, started in-process on a free port: one
 * test per group job, then the client's own error paths.
 */
package ru.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test shares the one server started in start(), whose groups live in memory under random
 * codes, so each test creates its own group and cannot see another test's members, points, markers
 * or messages.
 */
public class GroupApiTest {
    private static GroupServer server;
    private static String url;

    @BeforeClass public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports; true makes the maps
        // config answer yandex true, which tellsYandexAvailability expects.
        server = new GroupServer(0, true);
        // The server listens on localhost over TLS only, hence the https scheme with the chosen
        // port.
        url = "https://localhost:" + server.port() + "/";
    }

    /**
     * stop(0) closes the server at once without waiting for open exchanges.
     */
    @AfterClass public static void stop() { server.stop(); }

    /**
     * Each member's key is its id plus "-key", so passesServerErrors can present a different key
     * for id "a" and be refused.
     */
    private static GroupApi join(String code, String id, String name) throws Exception {
        GroupApi api = new GroupApi(url, id, id + "-key");
        api.register(code, name);
        return api;
    }

    /**
     * The server formats 128 random bits as 32 lowercase hex digits, so the code must match that
     * pattern; the upper-cased code is still expected to find the same group.
     */
    @Test public void createsAndChecksGroup() throws Exception {
        String code = new GroupApi(url).createGroup("Лоси");
        assertTrue(code.matches("[0-9a-f]{32}"));
        assertEquals("Лоси", new GroupApi(url).checkGroup(code));
        assertEquals("Лоси", new GroupApi(url).checkGroup(code.toUpperCase()));
    }

    @Test public void tellsYandexAvailability() throws Exception {
        assertTrue(new GroupApi(url).yandexAvailable());
    }

    /**
     * Stopping sharing only marks the member's stored position offline on the server, so name and
     * latitude 55.5 survive and only online turns false.
     */
    @Test public void sharesAndStopsSharing() throws Exception {
        String code = new GroupApi(url).createGroup("Г");
        GroupApi a = join(code, "a", "Аня");
        a.publish(code, "Аня", 55.5, 37.5);
        assertTrue(a.members(code).get(0).online);
        a.stopSharing(code);
        GroupApi.Member m = a.members(code).get(0);
        assertEquals("Аня", m.name);
        assertEquals(55.5, m.lat, 0);
        assertFalse(m.online);
    }

    /**
     * Positions are kept per member id, so a's second publish replaces the first and b sees one
     * entry at 3, 4; b counts only after its own publish, since registering alone stores no
     * position.
     */
    @Test public void listsLastPositions() throws Exception {
        String code = new GroupApi(url).createGroup("Г");
        GroupApi a = join(code, "a", "Аня"), b = join(code, "b", "Боря");
        a.publish(code, "Аня", 1, 2);
        a.publish(code, "Аня", 3, 4);
        List<GroupApi.Member> list = b.members(code);
        assertEquals(1, list.size());
        assertEquals(3, list.get(0).lat, 0);
        assertEquals(4, list.get(0).lon, 0);
        b.publish(code, "Боря", 5, 6);
        assertEquals(2, a.members(code).size());
    }

    /**
     * The 20 ms sleep puts a's first point, stamped by the server, before t1, so the window t1 to
     * t2 for member "a" keeps only a's second point at 3, 3, while t0 to t2 keeps all three in
     * publish order.
     */
    @Test public void tracksByWindowAndMember() throws Exception {
        String code = new GroupApi(url).createGroup("Г");
        GroupApi a = join(code, "a", "Аня"), b = join(code, "b", "Боря");
        long t0 = System.currentTimeMillis();
        a.publish(code, "Аня", 1, 1);
        Thread.sleep(20);
        long t1 = System.currentTimeMillis();
        b.publish(code, "Боря", 2, 2);
        a.publish(code, "Аня", 3, 3);
        long t2 = System.currentTimeMillis();
        List<GroupApi.TrackPoint> all = b.tracks(code, null, t0, t2);
        assertEquals(3, all.size());
        assertEquals(1, all.get(0).lat, 0);
        List<GroupApi.TrackPoint> mine = b.tracks(code, "a", t1, t2);
        assertEquals(1, mine.size());
        assertEquals("a", mine.get(0).memberId);
        assertEquals(3, mine.get(0).lon, 0);
    }

    /**
     * The marker is expected to carry the name and id given at registration; updating with animal
     * null and then reading it back expects "", and a second delete of the same id expects the
     * server's not-found message as an IOException.
     */
    @Test public void editsMarkers() throws Exception {
        String code = new GroupApi(url).createGroup("Г");
        GroupApi a = join(code, "a", "Аня");
        a.addMarker(code, "Лабаз", "у ручья", 55, 37, "лось");
        GroupApi.Marker m = a.markers(code).get(0);
        assertEquals("Аня", m.createdBy);
        assertEquals("a", m.createdById);
        assertEquals("лось", m.animal);
        a.updateMarker(code, m.id, "Вышка", "", 56, 38, null);
        GroupApi.Marker edited = a.markers(code).get(0);
        assertEquals("Вышка", edited.title);
        assertEquals(56, edited.lat, 0);
        assertEquals("", edited.animal);
        a.deleteMarker(code, m.id);
        assertTrue(a.markers(code).isEmpty());
        assertEquals("Метка не найдена", assertThrows(IOException.class, () -> a.deleteMarker(code, m.id)).getMessage());
    }

    /**
     * Messages are numbered from 1 in send order and only those with seq above the cursor return,
     * so cursor 1 leaves b the private one; c, with cursor -5, still sees only the public message,
     * whose toId is expected as "".
     */
    @Test public void chatsAfterCursorAndPrivately() throws Exception {
        String code = new GroupApi(url).createGroup("Г");
        GroupApi a = join(code, "a", "Аня"), b = join(code, "b", "Боря"), c = join(code, "c", "Вера");
        a.sendMessage(code, null, "Всем привет");
        a.sendMessage(code, "b", "Только Боре");
        assertEquals(2, b.messages(code, 0).size());
        GroupApi.Message last = b.messages(code, 1).get(0);
        assertEquals(2, last.seq);
        assertEquals("Аня", last.fromName);
        assertEquals("Только Боре", last.text);
        List<GroupApi.Message> seen = c.messages(code, -5);
        assertEquals(1, seen.size());
        assertEquals("", seen.get(0).toId);
    }

    /**
     * Only https addresses are expected to be accepted; a plain http one fails already in the
     * constructor.
     */
    @Test public void rejectsBadAddressAndCode() {
        assertThrows(IllegalArgumentException.class, () -> new GroupApi("http://localhost"));
        // Nothing listens on port 1, so an attempted connection would be an IOException instead.
        assertThrows(IllegalArgumentException.class, () -> new GroupApi("https://localhost:1").checkGroup("abc"));
    }

    /**
     * Thirty-two zeros is a well-formed code that was never created, so the server answers 404
     * with its message; then a wrong key for the registered id "a" gets the 403 access message,
     * both expected as the IOException's message.
     */
    @Test public void passesServerErrors() throws Exception {
        IOException e = assertThrows(IOException.class, () -> new GroupApi(url).checkGroup("0".repeat(32)));
        assertEquals("Группа не найдена", e.getMessage());
        String code = new GroupApi(url).createGroup("Г");
        join(code, "a", "Аня");
        e = assertThrows(IOException.class, () -> new GroupApi(url, "a", "чужой").members(code));
        assertEquals("Нет доступа к группе", e.getMessage());
    }
}
