/*
 * Runs the app once the way a device would, against a backend started on port 5003 from the
 * example seed file. The launcher activity is found through the package manager's launch intent
 * and brought to resumed state. After the main looper settles, the view tree is printed, laid out
 * at a fixed 720 by 1280 size and drawn into a bitmap. The backend is stopped in `finally`, so the
 * port is freed even when a step throws.
 */
package com.dranelio.AlaDarbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * The start example (README): Robolectric plays the device. It starts the backend stand-in, launches the
 * manifest's launcher activity, prints the texts on its screen and saves a PNG of it in target/.
 * Not one of the tests: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(5003, Paths.get("stubs/server/seed-example.tsv"), null);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class is loaded by name from the launch intent, so whichever activity
            // the manifest marks as launcher is shown.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Lets queued main-thread work run, so data loaded after resume is on screen before it
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // The decor view is measured and laid out at exactly 720 by 1280 by hand before
            // drawing. Without this it would have no size to draw.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. A null hint becomes "null" through string
            // concatenation, and the next line drops it.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
            if (!shown.isEmpty() && !shown.equals("null")) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in child order, whatever the parent's own
            // visibility.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
