/*
 * Opens MBTiles files written in each test through SQLiteDatabase, with PNG tiles from
 * Bitmap.compress: the format, zoom, attribution and centre rules, then tiles by XYZ.
 */
package ru.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies SQLiteDatabase and Bitmap on the JVM, which both the writer helpers and
 * Mbtiles use.
 */
@RunWith(RobolectricTestRunner.class)
public class MbtilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an MBTiles file: metadata as "name=value", then tiles as zoom, column, TMS row, data. */
    static File map(File file, String[] metadata, Object... tiles) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // The split stops at the first "=", so "center=30.5,60.25,12" stores name "center" and
        // value "30.5,60.25,12".
        for (String m : metadata) db.execSQL("INSERT INTO metadata VALUES (?, ?)", m.split("=", 2));
        // tiles is read in groups of four, so its length must be a multiple of four or the last
        // group runs past the array.
        for (int i = 0; i < tiles.length; i += 4) {
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{tiles[i], tiles[i + 1], tiles[i + 2], tiles[i + 3]});
        }
        db.close();
        return file;
    }

    /**
     * Every pixel gets one colour; PNG is lossless, so the quality 100 has no effect and the
     * colour comes back exact.
     */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A name from System.nanoTime keeps files from several calls in one test apart.
     */
    private File map(String[] metadata, Object... tiles) { return map(new File(tmp.getRoot(), "m" + System.nanoTime()), metadata, tiles); }

    private String refusal(String[] metadata, Object... tiles) {
        return assertThrows(IOException.class, () -> new Mbtiles(map(metadata, tiles))).getMessage();
    }

    /**
     * The zoom range is expected from the stored tiles' levels 3 and 5, and the centre's first
     * value as longitude, second as latitude; the third value is not checked.
     */
    @Test public void opensMap() throws Exception {
        byte[] t = png(Color.RED);
        Mbtiles m = new Mbtiles(map(new String[]{"format=png", "attribution=© Лесхоз", "center=30.5,60.25,12"},
                3, 0, 0, t, 5, 0, 0, t));
        assertEquals(3, m.minZoom);
        assertEquals(5, m.maxZoom);
        assertEquals("© Лесхоз", m.attribution);
        assertEquals(60.25, m.centerLat, 0);
        assertEquals(30.5, m.centerLon, 0);
        m.close();
    }

    /**
     * The tile is stored at TMS row 1; at zoom 2 there are 4 rows, so XYZ row 4 - 1 - 1 = 2 finds
     * it and XYZ row 1 does not.
     */
    @Test public void servesTileWithTmsRowFlipped() throws Exception {
        Mbtiles m = new Mbtiles(map(new String[]{"format=png"}, 2, 1, 1, png(Color.RED)));
        assertEquals(Color.RED, m.tile(2, 1, 2).getPixel(128, 128));
        assertNull(m.tile(2, 1, 1));
        m.close();
    }

    /**
     * Format names are expected to match regardless of case, with jpg, jpeg, png and webp
     * accepted; pbf and a missing format are refused with the same message.
     */
    @Test public void acceptsRasterFormatsOnly() throws Exception {
        for (String f : new String[]{"JPG", "jpeg", "Png", "webp"}) new Mbtiles(map(new String[]{"format=" + f}, 0, 0, 0, png(0))).close();
        assertEquals("Нужен растровый MBTiles (jpg/png/webp)", refusal(new String[]{"format=pbf"}, 0, 0, 0, png(0)));
        assertEquals("Нужен растровый MBTiles (jpg/png/webp)", refusal(new String[0], 0, 0, 0, png(0)));
    }

    /**
     * Expected refusals: a map with no tiles, a map whose tiles sit at zoom 23, and a path in a
     * folder that does not exist, whose message starts with the open-failure prefix.
     */
    @Test public void refusesEmptyDeepOrMissingFiles() {
        assertEquals("Файл MBTiles не содержит тайлов", refusal(new String[]{"format=png"}));
        assertEquals("Неподдерживаемый масштаб карты", refusal(new String[]{"format=png"}, 23, 0, 0, png(0)));
        String missing = assertThrows(IOException.class, () -> new Mbtiles(new File(tmp.getRoot(), "нет/карты"))).getMessage();
        assertTrue(missing, missing.startsWith("Не удалось открыть MBTiles: "));
    }

    /**
     * Only the zoom 2 tiles, the highest level, are expected to set the centre; a centre that does
     * not parse falls back to 55.75, 37.62.
     */
    @Test public void fallsBackForAttributionAndCentre() throws Exception {
        // Columns 1 to 2 and TMS row 1 at zoom 2: the centre is x 512, y 640 (XYZ row 2).
        Mbtiles m = new Mbtiles(map(new String[]{"format=png"}, 1, 0, 0, png(0), 2, 1, 1, png(0), 2, 2, 1, png(0)));
        assertEquals("Источник снимков: см. лицензию файла MBTiles", m.attribution);
        assertEquals(0, m.centerLon, 1e-9);
        assertEquals(Mercator.lat(640, 2), m.centerLat, 1e-9);
        m.close();
        m = new Mbtiles(map(new String[]{"format=png", "center=восток,север"}, 0, 0, 0, png(0)));
        assertEquals(55.75, m.centerLat, 0);
        assertEquals(37.62, m.centerLon, 0);
        m.close();
    }

    /**
     * With tiles at zooms 1 and 2 the cases are: zoom 0 and 3 outside the range, column 4 past
     * zoom 2's columns 0 to 3, row -1, and XYZ row 0, which is TMS row 3 holding three bytes that
     * do not decode; each is expected to give null.
     */
    @Test public void givesNullOutsideRangeOrForBadData() throws Exception {
        Mbtiles m = new Mbtiles(map(new String[]{"format=png"}, 1, 0, 0, png(0), 2, 0, 3, new byte[]{1, 2, 3}));
        assertNull(m.tile(0, 0, 0));
        assertNull(m.tile(3, 0, 0));
        assertNull(m.tile(2, 4, 0));
        assertNull(m.tile(2, 0, -1));
        assertNull(m.tile(2, 0, 0));
        m.close();
    }
}
