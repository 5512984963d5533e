/*
 * Drives the app the same way the tests do, but as a standalone run whose output is a picture. The
 * 1080x1920 dp qualifiers at mdpi give a 1080x1920 pixel window. The opened screen's decor view is
 * drawn into a bitmap of that size and its class name is printed.
 */
package net.lanbeno.dispy.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README.md), left out of the test run by its name: starts the app under
 * Robolectric from its launcher as a device would, and saves the screen that the splash opens as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity screen = Device.start().get();
        View decor = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view, whose size follows the qualifiers.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder has to exist
        // already, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getClass().getSimpleName() + " is up: target/screen.png");
    }
}
