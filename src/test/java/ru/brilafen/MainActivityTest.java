/*
 * Starts the app's screen on a map and grounds made in the test, with the group service's
 * stand-in in-process, and on a map path that does not exist.
 */
package ru.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the Activity, its views and SQLite on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Nine tiles make a 3 by 3 block around the centre tile; the block's top-left pixel is
     * expected red.
     */
    @Test public void showsMapGroundsAndGroup() throws Exception {
        // Tiles at zoom 10 around the centre (37.6, 55.7), red, in TMS rows.
        int cx = (int) (Mercator.x(37.6, 10) / 256), cy = (int) (Mercator.y(55.7, 10) / 256);
        byte[] red = MbtilesTest.png(Color.RED);
        Object[] tiles = new Object[9 * 4];
        for (int i = 0; i < 9; i++) {
            // i % 3 and i / 3 give column and row offsets -1 to 1; rows are flipped to TMS by 1023
            // - y, since zoom 10 has 1024 rows.
            Object[] t = {10, cx - 1 + i % 3, 1023 - (cy - 1 + i / 3), red};
            System.arraycopy(t, 0, tiles, 4 * i, 4);
        }
        File map = MbtilesTest.map(tmp.newFile(), new String[]{"format=png", "center=37.6,55.7"}, tiles);
        File grounds = HuntingGroundsTest.file(tmp.getRoot(), HuntingGroundsTest.collection(HuntingGroundsTest.feature(
                "{\"name\":\"Бор\",\"kind\":\"ООПТ\"}", "Polygon", HuntingGroundsTest.square(37.5, 55.6, 0.2))));
        // The argument false makes the maps config answer yandex false, which this test never
        // reads.
        GroupServer server = new GroupServer(0, false);
        try {
            // With no "code" extra the Activity creates group "Лоси", and the title is the name
            // the server returns for it.
            MainActivity a = Launch.start("map", map.getPath(), "grounds", grounds.getPath(),
                    "server", "https://localhost:" + server.port(), "name", "Аня", "group", "Лоси");
            assertEquals("Лоси", a.getTitle().toString());
            String status = a.status.getText().toString();
            assertTrue(status, status.contains("Угодье: Бор (ООПТ)") && status.contains("Участники: Аня (в сети)"));
            Bitmap screen = Bitmap.createBitmap(a.mapView.getWidth(), a.mapView.getHeight(), Bitmap.Config.ARGB_8888);
            a.mapView.draw(new Canvas(screen));
            assertEquals(Color.RED, screen.getPixel(1, 1));
            // The member publishes the map's centre, which is the view's centre, so the middle
            // pixel is expected in the online dot's colour.
            assertEquals(0xff1e88e5, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        } finally {
            server.stop();
        }
    }

    @Test public void showsMissingMapInStatus() throws Exception {
        // The file does not exist, so opening the map fails, map stays null and no group thread
        // starts despite the server extra; port 1 is never contacted.
        MainActivity a = Launch.start("map", new File(tmp.getRoot(), "нет.mbtiles").getPath(), "server", "https://localhost:1");
        assertTrue(a.status.getText().toString().startsWith("Не удалось открыть MBTiles: "));
        assertNull(a.worker);
    }
}
