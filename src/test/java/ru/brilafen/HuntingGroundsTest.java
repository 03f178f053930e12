/*
 * Reads small GeoJSON files written in each test, then finds and draws the grounds; drawing is
 * checked by the pixels of a Bitmap.
 */
package ru.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Bitmap, Canvas, Paint and Color on the JVM, which the drawing check
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntingGroundsTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static File file(File dir, String json) throws Exception {
        // createTempFile picks a unique name on each call, so one test can write several files
        // into the same folder; the bytes are UTF-8 because names and kinds are Cyrillic.
        File f = File.createTempFile("grounds", ".geojson", dir);
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String collection(String... features) {
        return "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
    }

    /**
     * properties is pasted in as raw JSON, so callers pass "{}" or any object, including ones with
     * null or numeric values.
     */
    static String feature(String properties, String type, String coordinates) {
        return "{\"type\":\"Feature\",\"properties\":" + properties + ",\"geometry\":{\"type\":\"" + type
                + "\",\"coordinates\":" + coordinates + "}}";
    }

    /** A Polygon's coordinates: one square ring from (lon, lat) with the given side. */
    static String square(double lon, double lat, double side) {
        // The ring is closed, five points with the last equal to the first, in GeoJSON's lon, lat
        // order; square(0, 0, 1) gives [[[0.0,0.0],[1.0,0.0],[1.0,1.0],[0.0,1.0],[0.0,0.0]]].
        return "[[[" + lon + "," + lat + "],[" + (lon + side) + "," + lat + "],[" + (lon + side) + "," + (lat + side)
                + "],[" + lon + "," + (lat + side) + "],[" + lon + "," + lat + "]]]";
    }

    private HuntingGrounds read(String... features) throws Exception {
        return HuntingGrounds.read(file(tmp.getRoot(), collection(features)));
    }

    /**
     * Any exception type is accepted here; only the message is compared.
     */
    private String refusal(String json) {
        return assertThrows(Exception.class, () -> HuntingGrounds.read(file(tmp.getRoot(), json))).getMessage();
    }

    /**
     * The Polygon and the MultiPolygon count as one ground each, the Point and the feature without
     * geometry are skipped; the MultiPolygon's two squares become two rings of one ground, which
     * at(8.5, 8.5) finds through the second square.
     */
    @Test public void readsPolygonsAndSkipsOtherFeatures() throws Exception {
        HuntingGrounds g = read(feature("{}", "Polygon", square(0, 0, 1)),
                feature("{}", "MultiPolygon", "[" + square(5, 5, 1) + "," + square(8, 8, 1) + "]"),
                feature("{}", "Point", "[1,1]"), "{\"type\":\"Feature\"}");
        assertEquals(2, g.count());
        assertEquals(2, g.at(8.5, 8.5).rings.size());
    }

    /**
     * A bare Feature is refused as not a FeatureCollection; a collection whose only feature is a
     * Point, or a Polygon ring of just two points, is refused as having no polygons.
     */
    @Test public void refusesOtherJsonAndFilesWithoutPolygons() {
        assertEquals("Нужен GeoJSON FeatureCollection", refusal("{\"type\":\"Feature\"}"));
        assertEquals("В GeoJSON нет полигонов угодий", refusal(collection(feature("{}", "Point", "[1,1]"))));
        assertEquals("В GeoJSON нет полигонов угодий", refusal(collection(feature("{}", "Polygon", "[[[0,0],[1,1]]]"))));
    }

    /**
     * The squares lie at longitudes 0, 2, 4 and 6, so at(0.5, 2 * i + 0.5) hits the i-th one;
     * expected: a null "name" gives way to "название" and "тип", "name" wins over "наименование"
     * and "kind" over "type", and with no properties both name and kind read "Угодье".
     */
    @Test public void readsNamesAndKindsWithFallback() throws Exception {
        HuntingGrounds g = read(feature("{\"name\":null,\"название\":\"Бор\",\"name2\":1,\"тип\":\"ООПТ\"}", "Polygon", square(0, 0, 1)),
                feature("{\"name\":\"Лог\",\"наименование\":\"Х\",\"kind\":\"общедоступные\",\"type\":\"Х\"}", "Polygon", square(2, 0, 1)),
                feature("{\"наименование\":\"Падь\",\"категория\":\"закреплённые\"}", "Polygon", square(4, 0, 1)),
                "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":" + square(6, 0, 1) + "}}");
        String[] expected = {"Бор ООПТ", "Лог общедоступные", "Падь закреплённые", "Угодье Угодье"};
        for (int i = 0; i < 4; i++) {
            HuntingGrounds.Ground ground = g.at(0.5, 2 * i + 0.5);
            assertEquals(expected[i], ground.name + " " + ground.kind);
        }
    }

    /**
     * The squares overlap between 5 and 10, where at(7, 7) expects the first feature read; at(12,
     * 3) lies north of the first square and west of the second, so neither holds it.
     */
    @Test public void findsFirstGroundContainingPoint() throws Exception {
        HuntingGrounds g = read(feature("{\"name\":\"А\"}", "Polygon", square(0, 0, 10)),
                feature("{\"name\":\"Б\"}", "Polygon", square(5, 5, 10)));
        assertEquals("А", g.at(7, 7).name);
        assertEquals("Б", g.at(12, 12).name);
        assertNull(g.at(20, 20));
        assertNull(g.at(12, 3));
    }

    /**
     * Three 60-degree squares spanning latitudes -40 to 20 cross the equator, which is row 128 of
     * the bitmap.
     */
    @Test public void drawsFillAndOutlineColouredByKind() throws Exception {
        String[] kinds = {"Общедоступные", "ООПТ", "закреплённые"};
        int[] colours = {0xffffd166, 0xffff6b6b, 0xff8fd7c7};
        HuntingGrounds g = read(feature("{\"kind\":\"Общедоступные\"}", "Polygon", square(-170, -40, 60)),
                feature("{\"kind\":\"ООПТ\"}", "Polygon", square(-30, -40, 60)),
                feature("{\"kind\":\"закреплённые\"}", "Polygon", square(110, -40, 60)));
        // The fresh bitmap is fully transparent, so a translucent fill leaves its own alpha in the
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // At zoom 0 with the view centred on (0, 0), view pixels are world pixels.
        g.draw(new Canvas(bitmap), new Paint(), 0, 128, 128, 256, 256);
        double[] left = {-170, -30, 110};
        for (int i = 0; i < 3; i++) {
            // edge is the pixel on the square's left side, where the outline is expected in the
            // full kind colour; inside is 30 degrees east of it, where only the fill lies.
            int edge = (int) Math.round(Mercator.x(left[i], 0)), inside = (int) Mercator.x(left[i] + 30, 0);
            assertEquals(kinds[i], colours[i], bitmap.getPixel(edge, 128));
            int fill = bitmap.getPixel(inside, 128);
            // The fill is expected at alpha 0x33 in the kind's hue; the tolerance of 4 per channel
            // allows rounding when a translucent colour is stored in the bitmap.
            assertEquals(kinds[i], 0x33, Color.alpha(fill));
            assertEquals(kinds[i], Color.red(colours[i]), Color.red(fill), 4);
            assertEquals(kinds[i], Color.green(colours[i]), Color.green(fill), 4);
            assertEquals(kinds[i], Color.blue(colours[i]), Color.blue(fill), 4);
        }
    }
}
