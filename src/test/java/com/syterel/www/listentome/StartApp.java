/*
 * Draws the started main screen into a bitmap and writes it as a PNG; NATIVE graphics mode makes
 * Robolectric render real pixels.
 */
package com.syterel.www.listentome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric, its Android host here, and saves a picture of the main screen to
 * target/screen-main.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // visible() attaches the window so layout gives the decor view a size; a zero width or
        // height would make createBitmap throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
