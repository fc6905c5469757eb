package Runtime;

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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not part of the test run: launches MMFRuntime as Android does, here under Robolectric,
 * does the GL host's part that Robolectric lacks (the surface created and sized once, one frame),
 * saves a screenshot of the window and prints its path and size. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MMFRuntime activity = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, activity.glView.getWidth(), activity.glView.getHeight());
        activity.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file + ", " + screen.getWidth() + "x" + screen.getHeight()
                + ", app window " + activity.app.gaCxWin + "x" + activity.app.gaCyWin + " shown at "
                + activity.viewportWidth + "x" + activity.viewportHeight);
    }
}
