/*
 * Loads hunting-ground polygons from a GeoJSON FeatureCollection file, draws them onto an Android
 * Canvas in Web Mercator pixel space, and finds which ground contains a point. read is the only
 * way to fill the list; draw and at then walk it in file order, so in at the first matching ground
 * wins. Outer and inner rings of a polygon are stored alike in one flat list per ground.
 */
package ru.brilafen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HuntingGrounds {
    static final class Ground {
        final String name;
        final String kind;
        /**
         * Each ring is an array of [lon, lat] pairs, in the file's order.
         */
        final List<double[][]> rings;
        Ground(String name, String kind, List<double[][]> rings) {
            this.name = name; this.kind = kind; this.rings = rings;
        }
    }

    private final List<Ground> grounds = new ArrayList<>();

    int count() { return grounds.size(); }

    static HuntingGrounds read(File file) throws Exception {
        // Files over 50,000,000 bytes are rejected; smaller ones are read wholly into memory and
        // parsed in one go.
        if (file.length() > 50_000_000) throw new Exception("GeoJSON больше 50 МБ");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!"FeatureCollection".equals(root.optString("type"))) throw new Exception("Нужен GeoJSON FeatureCollection");
        HuntingGrounds layer = new HuntingGrounds();
        JSONArray features = root.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            JSONObject p = f.optJSONObject("properties");
            JSONObject g = f.optJSONObject("geometry");
            // Features without geometry or with another type are skipped silently; if none remain,
            // read throws.
            if (g == null) continue;
            String type = g.optString("type");
            if (!type.equals("Polygon") && !type.equals("MultiPolygon")) continue;
            String name = property(p, "name", "название", "наименование");
            String kind = property(p, "kind", "type", "тип", "категория");
            List<double[][]> rings = new ArrayList<>();
            JSONArray coords = g.getJSONArray("coordinates");
            // A Polygon's coordinates are an array of rings and a MultiPolygon's an array of such
            // polygons, hence the extra loop.
            if (type.equals("Polygon")) addPolygon(rings, coords);
            else for (int j = 0; j < coords.length(); j++) addPolygon(rings, coords.getJSONArray(j));
            if (!rings.isEmpty()) layer.grounds.add(new Ground(name, kind, rings));
        }
        if (layer.grounds.isEmpty()) throw new Exception("В GeoJSON нет полигонов угодий");
        return layer;
    }

    /**
     * Returns the first key with a non-null value, so "name" wins over "название". A missing
     * properties object, or none of the keys present, gives "Угодье".
     */
    private static String property(JSONObject p, String... keys) {
        if (p == null) return "Угодье";
        for (String key : keys) if (p.has(key) && !p.isNull(key)) return p.optString(key);
        return "Угодье";
    }

    private static void addPolygon(List<double[][]> target, JSONArray polygon) throws Exception {
        for (int i = 0; i < polygon.length(); i++) {
            JSONArray ring = polygon.getJSONArray(i);
            // Rings with fewer than three positions are skipped; if every ring is skipped, the
            // feature is dropped.
            if (ring.length() < 3) continue;
            double[][] points = new double[ring.length()][2];
            for (int j = 0; j < ring.length(); j++) {
                JSONArray pair = ring.getJSONArray(j);
                // Only the first two values of each position are read; a third value such as
                // altitude is ignored.
                points[j][0] = pair.getDouble(0);
                points[j][1] = pair.getDouble(1);
            }
            target.add(points);
        }
    }

    void draw(Canvas canvas, Paint paint, int z, double cx, double cy, int width, int height) {
        for (Ground ground : grounds) {
            // The colour is chosen by case-insensitive substring of kind, "общ" first, then
            // "оопт", otherwise the default; the "Угодье" fallback gets the default.
            int color = ground.kind.toLowerCase().contains("общ")
                    ? 0xffffd166
                    : ground.kind.toLowerCase().contains("оопт") ? 0xffff6b6b : 0xff8fd7c7;
            for (double[][] ring : ground.rings) {
                Path path = new Path();
                for (int i = 0; i < ring.length; i++) {
                    // Mercator pixel minus the view centre plus half the view size, so a vertex at
                    // cx lands at width/2, e.g. 540 on a 1080-pixel-wide view.
                    float x = (float) (Mercator.x(ring[i][0], z) - cx + width / 2.0);
                    float y = (float) (Mercator.y(ring[i][1], z) - cy + height / 2.0);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                // Translucent fill, then an opaque outline
                paint.setColor((color & 0x00ffffff) | 0x33000000);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setColor(color);
                paint.setStrokeWidth(3f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
                // Leaves the paint in FILL style for the next ring and the caller.
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Returns null when no ring matches. Inner rings are tested like outer ones, so a point inside
     * a hole still matches its ground.
     */
    Ground at(double lat, double lon) {
        for (Ground ground : grounds) for (double[][] ring : ground.rings) if (contains(ring, lat, lon)) return ground;
        return null;
    }

    // Ray casting point-in-polygon test; ring points are [lon, lat]
    private static boolean contains(double[][] ring, double lat, double lon) {
        boolean inside = false;
        // j trails i, so the first edge joins the last vertex to the first; the closing point
        // GeoJSON repeats only adds a zero-length edge, which the straddle test skips.
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
            // The straddle test guarantees yi != yj, so the division never divides by zero; each
            // edge crossing east of lon flips the result.
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }
}
