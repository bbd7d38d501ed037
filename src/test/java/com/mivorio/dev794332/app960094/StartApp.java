/*
 * Launches every MAIN/LAUNCHER activity of the app's own package in Robolectric and reports what
 * each one shows. The package manager is queried once, and Host.bindReal runs before the first
 * screen is built. Each match is then built through setup and made visible. Its recycler rows,
 * transport controls and now-playing texts are printed, and the whole window is drawn into a PNG
 * under target/start. The helpers text and shown let a screen that lacks one of the looked-up ids
 * still print, with "-" or a missing control.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program in its host, Robolectric, as a user's launcher would: the real
 * MivorioApplication, then each MAIN/LAUNCHER screen of the manifest. Prints what each screen
 * shows and draws it to target/start/&lt;screen&gt;.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setPackage limits the query to this app's own activities. If nothing matches, only the
        // application line is printed, though the output folder is still created.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // This runs before any activity is built, so whatever it binds is in place during every
        // screen's setup.
        Host.bindReal(AudioCacheService.class, AudioService.class);
        // The path is relative, so it resolves against the test run's working directory. mkdirs'
        // result is ignored, which is harmless when the folder already exists.
        File folder = new File("target/start");
        folder.mkdirs();
        for (ResolveInfo entry : entries) {
            // This copies the launcher intent's action and category and pins it to the resolved
            // class, so the screen gets the intent a launcher would send.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName,
                    entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
            // setup drives the activity through create, start and resume, and visible attaches its
            // window so views are measured and laid out before being read.
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().visible().get();
            System.out.println();
            System.out.println("== " + screenClass.getSimpleName() + ": " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Only rows currently laid out as children are printed, which can be fewer than the
            // adapter holds.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - "
                        + text(row, R.id.row_description)
                        + (row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "  [current]" : ""));
            }
            System.out.println("  controls: " + (shown(screen, R.id.play) ? "[play]" : "") + (shown(screen, R.id.pause) ? "[pause]" : "")
                    + (shown(screen, R.id.prev) ? " [prev]" : "") + (shown(screen, R.id.next) ? " [next]" : "")
                    + (shown(screen, R.id.indicator_shuffle) ? " [shuffle]" : "") + (shown(screen, R.id.indicator_repeat) ? " [repeat]" : ""));
            // Each value falls back to "-" when the screen has no such view.
            System.out.println("  now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                    + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
            View root = screen.getWindow().getDecorView().getRootView();
            // Math.max keeps both sides at least 1, because createBitmap rejects a zero size. A
            // window that was never laid out gives a 1x1 picture.
            Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            // Real pixels come from the NATIVE graphics mode the class requests.
            root.draw(new Canvas(picture));
            File file = new File(folder, screenClass.getSimpleName() + ".png");
            // try-with-resources closes the file even if compress throws. The quality argument is
            // ignored for PNG, and an earlier picture of the same screen is overwritten.
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        }
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // The cast assumes any view found under that id is a TextView. String.valueOf turns null
        // text into "null".
        return view == null ? "-" : String.valueOf(view.getText());
    }

    private static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        // isShown is true only when the view and every ancestor are VISIBLE and the view hangs
        // under a window.
        return view != null && view.isShown();
    }
}
