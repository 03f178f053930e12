/*
 * The host's part that starts the app from the command line under Robolectric; not a test, and
 * its name keeps it out of the default run. The system properties map, grounds, server, name,
 * code and group become the launching Intent's extras; it prints the title and the status line
 * and saves the screen to target/screen.png.
 */
package ru.brilafen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Builds the Activity from these extras and idles its looper until the group work is done. */
    static MainActivity start(String... extras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) if (extras[i + 1] != null) intent.putExtra(extras[i], extras[i + 1]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (activity.worker != null) activity.worker.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test public void start() throws Exception {
        String[] extras = new String[12];
        String[] keys = {"map", "grounds", "server", "name", "code", "group"};
        for (int i = 0; i < keys.length; i++) { extras[2 * i] = keys[i]; extras[2 * i + 1] = System.getProperty(keys[i]); }
        MainActivity activity = start(extras);
        System.out.println("Заголовок: " + activity.getTitle());
        System.out.println(activity.status.getText());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
