/*
 * Starts one launcher activity the way a device would, then reports on it. The manifest's launcher
 * list is queried through AppHost's application. The activity whose class name ends with the
 * wanted name is loaded by reflection and driven through its start-up lifecycle, and host.settle()
 * runs before anything is read. The report comes from the screen's views, the playlist adapter and
 * the AudioActivity preferences. Drawing the decor view into a bitmap is tried last and may fail
 * without failing the run.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: starts the app under Robolectric as Android would. It finds the
 * manifest's launcher activities, starts one (-Dscreen=class name, Audio458242 by default), lets the
 * host run the services the screen binds and starts, and prints what the screen shows; where the
 * machine can draw, it saves a PNG of the screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String wanted = System.getProperty("screen", "Audio458242");
        String chosen = null;
        for (ResolveInfo launcher : launchers) {
            System.out.println("launcher entry: " + launcher.activityInfo.name);
            // Matching on a dot plus the name keeps -Dscreen=Audio from picking com.x.MyAudio. If
            // several entries match, the last one wins, and every entry is printed either way.
            if (launcher.activityInfo.name.endsWith("." + wanted)) {
                chosen = launcher.activityInfo.name;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("no launcher entry " + wanted);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, chosen);
        // Robolectric's setup() takes the activity through create, start and resume before get()
        // hands it back.
        Activity screen = Robolectric.buildActivity(Class.forName(chosen).asSubclass(Activity.class), launch).setup().get();
        host.settle();

        System.out.println("screen: " + chosen + " \"" + screen.getTitle() + "\"");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // With no adapter set, the loop stops at once and no rows are printed.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  row " + i + ": " + item.title + " | " + item.description + " [" + item.stream + "]");
        }
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Shuffle and repeat show SEQUENTIAL and OFF when no value is stored. The button reads
        // pause only while the pause view is visible.
        System.out.println("controls: title \"" + text(screen, R.id.track_title) + "\", "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + ", seek bar " + (seekBar.isEnabled() ? "on" : "off") + " at " + seekBar.getProgress()
                + ", " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + " button"
                + ", shuffle " + host.app.getSharedPreferences(AppHost.P + "AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL")
                + ", repeat " + host.app.getSharedPreferences(AppHost.P + "AudioActivity", 0).getString("REPEAT_MODE", "OFF"));

        try {
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            // Measuring and laying out at exactly 480 by 800 makes the view fill the bitmap
            // created next, so -Dscreen=Audio458242, for example, saves a 480x800 image to
            // target/Audio458242.png.
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/" + wanted + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png);
        } catch (Throwable e) {
            System.out.println("no picture on this machine: " + e);
        }
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
