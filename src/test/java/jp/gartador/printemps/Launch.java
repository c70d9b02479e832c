package jp.gartador.printemps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: starts the server stand-in, starts the activity as the launcher
 * does, lets the start finish, writes a screenshot to target/launch.png and prints the texts on screen.
 * Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        TestSupport.server();
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // Lets the start finish before the shot, so the picture shows the built first screen and
        // not a half-drawn one.
        TestSupport.settle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the whole window, which the qualifiers fix at
        // 360x640 dp at xxhdpi.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("On screen: " + TestSupport.texts(screen));
    }
}
