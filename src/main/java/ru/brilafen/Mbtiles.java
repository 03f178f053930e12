/*
 * Opens a raster MBTiles SQLite file read-only and serves decoded tiles by XYZ coordinates. The
 * constructor checks the format metadata, reads the zoom range and attribution, and derives a
 * starting centre; every failure there arrives as an IOException. tile and close synchronize on
 * the instance, so the single database handle is shared across threads and is not closed during a
 * query.
 */
package ru.brilafen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

final class Mbtiles implements Closeable {
    private final SQLiteDatabase db;
    final int minZoom;
    final int maxZoom;
    final String attribution;
    final double centerLat;
    final double centerLon;

    Mbtiles(File file) throws IOException {
        SQLiteDatabase opened = null;
        try {
            db = opened = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            String format = metadata("format");
            // Only jpg, jpeg, png or webp are accepted, in any case; a missing format is rejected
            // too.
            if (format == null || !(format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")
                    || format.equalsIgnoreCase("png") || format.equalsIgnoreCase("webp"))) {
                throw new IOException("Нужен растровый MBTiles (jpg/png/webp)");
            }
            try (Cursor c = db.rawQuery("SELECT min(zoom_level), max(zoom_level) FROM tiles", null)) {
                // min() over an empty table yields one row holding NULL, hence the isNull check.
                if (!c.moveToFirst() || c.isNull(0)) throw new IOException("Файл MBTiles не содержит тайлов");
                minZoom = c.getInt(0);
                maxZoom = c.getInt(1);
            }
            // Zoom levels from 0 to 22 are accepted.
            if (minZoom < 0 || maxZoom > 22) throw new IOException("Неподдерживаемый масштаб карты");
            attribution = metadata("attribution") == null
                    ? "Источник снимков: см. лицензию файла MBTiles" : metadata("attribution");

            // Center from metadata ("lon,lat[,zoom]"), otherwise from the tile extent at max zoom
            String center = metadata("center");
            // These fallback coordinates stay when no centre can be derived, including a metadata
            // centre with fewer than two parts or a first value that does not parse.
            double lat = 55.75, lon = 37.62;
            if (center != null) {
                String[] p = center.split(",");
                try {
                    if (p.length >= 2) { lon = Double.parseDouble(p[0]); lat = Double.parseDouble(p[1]); }
                } catch (NumberFormatException ignored) { }
            } else try (Cursor c = db.rawQuery(
                    "SELECT min(tile_column), max(tile_column), min(tile_row), max(tile_row) "
                            + "FROM tiles WHERE zoom_level=?", new String[]{String.valueOf(maxZoom)})) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    // Pixel midpoint of the column extent: columns 10 to 11 give (10+11+1)*128 =
                    // 2816, the border between them.
                    double x = (c.getInt(0) + c.getInt(1) + 1) * 256.0 / 2.0;
                    // Flips the mean TMS row to an XYZ row and adds half a tile, e.g. z=2 with
                    // rows 1 to 1 gives (4-1-1+0.5)*256 = 640, the middle of XYZ row 2.
                    double y = ((1 << maxZoom) - 1 - (c.getInt(2) + c.getInt(3)) / 2.0 + 0.5) * 256.0;
                    lon = Mercator.lon(x, maxZoom); lat = Mercator.lat(y, maxZoom);
                }
            }
            centerLat = lat; centerLon = lon;
        } catch (Exception e) {
            // The opened database is closed; IOExceptions pass unchanged, anything else is wrapped
            // with its message.
            if (opened != null) opened.close();
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Не удалось открыть MBTiles: " + e.getMessage(), e);
        }
    }

    private String metadata(String name) {
        try (Cursor c = db.rawQuery("SELECT value FROM metadata WHERE name=? LIMIT 1", new String[]{name})) {
            // null when the key is absent.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    synchronized Bitmap tile(int z, int x, int y) {
        // 1 << z is the tile count per side; out-of-range requests return null without querying.
        if (z < minZoom || z > maxZoom || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return null;
        try {
            // MBTiles stores rows in TMS order (origin at the bottom)
            int tmsY = (1 << z) - 1 - y;
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                    new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                if (!c.moveToFirst()) return null;
                byte[] data = c.getBlob(0);
                // decodeByteArray yields null for undecodable data, and any exception also returns
                // null, so callers see either case as a missing tile.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) { return null; }
    }

    @Override public synchronized void close() { db.close(); }
}
