package com.obtato.library;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command runs it by name against the stub server. It starts the
 * launcher, waits (at most 20 s) until the grid holds categories with their covers, and saves the
 * window as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreenshot {

    @Test
    public void start() throws Exception {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // 400 rounds of 50 ms give at most 20 s. If the covers never arrive, the window is still
        // saved.
        for (int i = 0; i < 400 && !coversShown(grid); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        // Real pixels are drawn only under the native graphics mode. A zero window size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean coversShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A null drawable means that item's cover has not arrived yet.
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.image_cat)).getDrawable() == null) {
                return false;
            }
        }
        // An empty grid does not count as shown.
        return grid.getChildCount() > 0;
    }
}
