/*
 * Runs ESxRenderer inside a Robolectric-built MMFRuntime with native graphics and calls the GL
 * callbacks by hand. surface() creates and then sizes the surface as the GL host does, and frame()
 * reads the whole surface back through readFramePixels. Each test starts with a fresh activity and
 * ESxRenderer.inst cleared, so its first onSurfaceCreated finds no renderer running. Tests that
 * expect the process to end use assertExits, which installs ExitTrap so that System.exit(0)
 * becomes a SecurityException whose stack must name the ESxRenderer method that exited.
 */
package OpenGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.security.Permission;
import java.util.Arrays;

import Runtime.MMFRuntime;

@RunWith(RobolectricTestRunner.class)
@DoNotInstrument
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ESxRendererTest {
    // Red equals blue in each, so they read back alike in the device's RGBA Bitmaps and the host's BGRA.
    private static final int GREEN = 0xFF00FF00, MAGENTA = 0xFFFF00FF, BLACK = 0xFF000000;
    private ActivityController<MMFRuntime> controller;
    private MMFRuntime activity;
    private ESxRenderer renderer;

    @Before
    public void start() {
        // inst is static, so without this it would still hold the previous test's renderer.
        ESxRenderer.inst = null; // no surface yet in this process
        controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        activity = controller.get();
        renderer = activity.renderer;
    }

    @After
    public void gpuBack() {
        // Reset here so that a GPU name set by one test does not reach the next.
        System.clearProperty("gpu.renderer");
    }

    /** The GL host's part: the surface is created, then sized. */
    private void surface(int width, int height) {
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, width, height);
    }

    private int[] frame() {
        int[] pixels = new int[activity.currentWidth * activity.currentHeight];
        assertTrue(renderer.readFramePixels(pixels, 0, 0, activity.currentWidth, activity.currentHeight,
                Bitmap.Config.ARGB_8888));
        return pixels;
    }

    /** Turns System.exit into an exception; not instrumented, as it runs inside every check. */
    @DoNotInstrument
    static class ExitTrap extends SecurityManager {
        /**
         * Every other permission check passes, so the trap stops nothing but System.exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /** Runs the action and the main looper, and expects System.exit(0) from the named method. */
    private static void assertExits(Runnable action, String method) {
        System.setSecurityManager(new ExitTrap());
        try {
            action.run();
            // The exit may come from work posted to the main looper, so the looper runs before the
            // test fails.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
            // startsWith also matches ESxRenderer's nested and anonymous classes, such as a posted
            // Runnable whose run ends the process.
            assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals(method)
                    && f.getClassName().startsWith(ESxRenderer.class.getName())));
        } finally {
            // Removed in finally so that a failed assertion does not leave exits trapped for later
            // tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void firstSurfaceStartsTheRendererAndARecreatedOneResumesTheApp() {
        activity.app.run.paused = true;
        surface(640, 480);
        assertSame(renderer, ESxRenderer.inst);
        // The first surface starts the renderer but leaves paused as the test set it.
        assertTrue(activity.app.run.paused);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, activity.glView.getRenderMode());
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        looper.idle();
        // The renderer has switched to WHEN_DIRTY and scheduled its next tick 16 ms ahead, the
        // 1000 / 60 delay that setFrameRate computes for 60.
        assertEquals(1000 / 60, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());

        renderer.fillZone(0, 0, 640, 480, GREEN);
        controller.pause();
        controller.resume();
        activity.onSurfaceCreated(null, null);
        // After a pause and resume, the surface's creation clears paused, and the green drawn
        // before the pause still reads back.
        assertFalse(activity.app.run.paused);
        assertEquals(GREEN, frame()[0]);
    }

    @Test
    public void withoutAGpuTheDialogEndsTheProcess() {
        // This renderer name makes ESxRenderer report no GPU when the surface is created.
        System.setProperty("gpu.renderer", "Android PixelFlinger 1.4");
        activity.onSurfaceCreated(null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No GPU detected", shadowOf(dialog).getTitle().toString());
        assertEquals(View.INVISIBLE, activity.mainView.getVisibility());
        // The surface was never sized, so currentWidth stays 0.
        assertEquals(0, activity.currentWidth);
        assertExits(dialog::dismiss, "onDismiss");

        activity.onSurfaceCreated(null, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A second creation shows the dialog again; its neutral button ends the process from a
        // Runnable's run.
        assertExits(() -> again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(), "run");

        // Without the option bit the app runs on the software renderer.
        ESxRenderer.inst = null;
        activity.app.hdr2Options &= ~0x4000;
        activity.onSurfaceCreated(null, null);
        // No new dialog appears: the latest one is still the one from before.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wholeScreenDrawSavesTheLimitsAndTheStretchMode() {
        surface(640, 480);
        // Set before the whole-screen draw; the last assertions show that false survives both the
        // draw and a new surface.
        renderer.updateViewport(false);
        renderer.limitX = 100;
        renderer.limitY = 50;
        renderer.beginWholeScreenDraw();
        assertEquals(640, renderer.limitX);
        assertEquals(480, renderer.limitY);
        renderer.scissor(0, 0, 10, 10);
        renderer.scissor(false);
        renderer.endWholeScreenDraw();
        assertEquals(100, renderer.limitX);
        assertEquals(50, renderer.limitY);
        assertFalse(renderer.didStretch);
        activity.onSurfaceCreated(null, null);
        assertFalse(renderer.didStretch);
    }

    @Test
    public void shapesFillTheirRectangles() {
        surface(20, 10);
        renderer.fillZone(0, 0, 20, 10, MAGENTA);
        renderer.renderRect(2, 1, 10, 6, GREEN, 1);
        int[] pixels = frame();
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                // The border of the 10×6 rectangle at (2, 1): x runs from 2 to 2 + 10 - 1 = 11 and
                // y from 1 to 1 + 6 - 1 = 6.
                boolean border = x >= 2 && x <= 11 && y >= 1 && y <= 6 && (x == 2 || x == 11 || y == 1 || y == 6);
                assertEquals(x + "," + y, border ? GREEN : MAGENTA, pixels[y * 20 + x]);
            }
        }
        renderer.fillZone(0, 0, 1, 1, GREEN, GLRenderer.BOP_COPY, 0);
        assertEquals(GREEN, frame()[0]);

        int[] asked = {0};
        renderer.renderBlitFull(new ITexture() {
            public int getWidth() {
                return ++asked[0];
            }

            public int getHeight() {
                return ++asked[0];
            }
        }, true);
        // The counter grows on each getWidth or getHeight call, so one blit makes two size queries
        // in total.
        assertEquals(2, asked[0]);
    }

    @Test
    public void readFramePixelsFlipsTheRowsAndDrawBitmapKeepsThem() {
        surface(4, 2);
        renderer.fillZone(0, 0, 4, 1, GREEN);
        int[] pixels = frame();
        assertEquals(GREEN, pixels[0]);
        // The width is 4, so index 4 is the first pixel of row 1, which nothing filled.
        assertEquals(BLACK, pixels[4]);

        Bitmap bitmap = renderer.drawBitmap(0, 0, 4, 2, Bitmap.Config.ARGB_8888);
        assertEquals(4, bitmap.getWidth());
        assertEquals(GREEN, bitmap.getPixel(3, 1));
        // drawBitmap holds the fill in its last row, and unfilled pixels read as 0 rather than
        // opaque black.
        assertEquals(0, bitmap.getPixel(3, 0));

        // A null texture is accepted and leaves the frame as it was.
        renderer.readFrameToTexture(null, 0, 0, 4, 2, 0, false);
        assertEquals(GREEN, frame()[0]);
    }

    @Test
    public void loadShaderReadsARawResourceOrNothing() {
        assertTrue(renderer.loadShader("basic_vertex").contains("gl_Position"));
        // A raw resource that does not exist yields an empty string rather than an exception.
        assertEquals("", renderer.loadShader("missing"));
    }

    @Test
    public void drawingCallsGoThroughTheStandIn() {
        surface(8, 8);
        renderer.fillZone(0, 0, 8, 8, GREEN);
        activity.onDrawFrame(null);
        renderer.renderLine(0, 0, 7, 7, MAGENTA, 0);
        renderer.setInkEffect(1, 2);
        renderer.renderFlush();
        int[] pixels = frame();
        assertEquals(GREEN, pixels[0]);
        // Pixels 0 and 63 are (0, 0) and (7, 7), both ends of the magenta line, yet they still
        // read green after onDrawFrame, the line and the flush.
        assertEquals(GREEN, pixels[63]);
    }
}
