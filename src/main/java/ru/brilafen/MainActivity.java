/*
 * The app's one screen. The launching Intent's string extras name the MBTiles map, the optional
 * GeoJSON grounds, the optional group server, the member's name, and the group's code or, to make
 * a new group, its name. A status line (the map's attribution, the ground at the map's centre,
 * the group's members) stands above a map view that draws the tiles at the max zoom around the
 * centre, the grounds over them and the members as named dots. The group work runs on a
 * background thread and reaches the screen on the UI thread; every failure's message goes to the
 * status line.
 */
package ru.brilafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class MainActivity extends Activity {
    TextView status;
    MapView mapView;
    Thread worker;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        mapView = new MapView(this);
        root.addView(status);
        root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        Intent intent = getIntent();
        List<String> lines = new ArrayList<>();
        try {
            mapView.map = new Mbtiles(new File(String.valueOf(intent.getStringExtra("map"))));
            lines.add(mapView.map.attribution);
            if (intent.getStringExtra("grounds") != null) {
                mapView.grounds = HuntingGrounds.read(new File(intent.getStringExtra("grounds")));
                HuntingGrounds.Ground g = mapView.grounds.at(mapView.map.centerLat, mapView.map.centerLon);
                lines.add(g == null ? "Центр карты вне угодий" : "Угодье: " + g.name + " (" + g.kind + ")");
            }
        } catch (Exception e) {
            lines.add(e.getMessage());
        }
        status.setText(String.join("\n", lines));
        String server = intent.getStringExtra("server");
        if (server != null && mapView.map != null) {
            worker = new Thread(() -> join(server, intent));
            worker.start();
        }
    }

    /** Creates or checks the group, joins it, publishes the map's centre and shows the members. */
    private void join(String server, Intent intent) {
        SharedPreferences prefs = getSharedPreferences("group", MODE_PRIVATE);
        String id = prefs.getString("id", UUID.randomUUID().toString());
        String key = prefs.getString("key", UUID.randomUUID().toString());
        prefs.edit().putString("id", id).putString("key", key).apply();
        String name = intent.getStringExtra("name");
        try {
            String code = intent.getStringExtra("code");
            if (code == null) code = new GroupApi(server).createGroup(intent.getStringExtra("group"));
            String title = new GroupApi(server).checkGroup(code);
            runOnUiThread(() -> setTitle(title));
            GroupApi api = new GroupApi(server, id, key);
            api.register(code, name);
            api.publish(code, name, mapView.map.centerLat, mapView.map.centerLon);
            List<GroupApi.Member> members = api.members(code);
            List<String> names = new ArrayList<>();
            for (GroupApi.Member m : members) names.add(m.name + (m.online ? " (в сети)" : ""));
            runOnUiThread(() -> {
                status.append("\nУчастники: " + String.join(", ", names));
                mapView.members = members;
                mapView.invalidate();
            });
        } catch (Exception e) {
            runOnUiThread(() -> status.append("\n" + e.getMessage()));
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mapView.map != null) mapView.map.close();
    }

    static final class MapView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Mbtiles map;
        HuntingGrounds grounds;
        List<GroupApi.Member> members = new ArrayList<>();

        MapView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            if (map == null) return;
            int z = map.maxZoom, width = getWidth(), height = getHeight();
            double cx = Mercator.x(map.centerLon, z), cy = Mercator.y(map.centerLat, z);
            double left = cx - width / 2.0, top = cy - height / 2.0;
            for (int x = (int) Math.floor(left / 256); x * 256.0 < left + width; x++) {
                for (int y = (int) Math.floor(top / 256); y * 256.0 < top + height; y++) {
                    Bitmap tile = map.tile(z, x, y);
                    if (tile != null) canvas.drawBitmap(tile, (float) (x * 256.0 - left), (float) (y * 256.0 - top), null);
                }
            }
            if (grounds != null) grounds.draw(canvas, paint, z, cx, cy, width, height);
            paint.setTextSize(16 * getResources().getDisplayMetrics().density);
            for (GroupApi.Member m : members) {
                float x = (float) (Mercator.x(m.lon, z) - left), y = (float) (Mercator.y(m.lat, z) - top);
                paint.setColor(m.online ? 0xff1e88e5 : Color.GRAY);
                canvas.drawCircle(x, y, 10, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(m.name, x + 14, y + 6, paint);
            }
        }
    }
}
