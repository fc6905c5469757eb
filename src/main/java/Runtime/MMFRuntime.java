/*
 * Hosts the app as an activity that is also the GLSurfaceView's renderer. onCreate reads the app's
 * integer and bool resources, builds the ESxRenderer and the GL view, and has DisplayUIHelper wrap
 * mainView into the window. The GL thread's callbacks go on to the renderer: surface creation
 * directly, each size change after the app window is fitted into the surface, and each frame as
 * beginFrame plus renderFlush unless the RunLoop is paused. A main-thread Handler paces the frames
 * by posting frameTick, which setFrameRate starts and onPause cancels.
 */
package Runtime;

import OpenGL.ESxRenderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity. It builds the screen with DisplayUIHelper, listens for the soft keyboard
 * with KeyboardVisibilityDetector and draws the app through ESxRenderer in a GLSurfaceView.
 */
public class MMFRuntime extends AppCompatActivity
        implements GLSurfaceView.Renderer, KeyboardVisibilityDetector.KeyboardVisibilityListener {
    /**
     * Set at the start of onCreate and read by Joystick.setPositions for the viewport; it holds
     * the most recently created activity.
     */
    public static MMFRuntime inst;

    public RuntimeApp app;
    /** Holds the GL view; DisplayUIHelper puts it in its container. */
    public RelativeLayout mainView;
    public GLSurfaceView glView;
    public ESxRenderer renderer;
    public DisplayUIHelper displayUI;
    public KeyboardVisibilityDetector keyboard;
    public boolean keyboardVisible;
    public int keyboardHeight;

    /** The surface size, and the part of it that shows the app window. */
    public int currentWidth, currentHeight;
    public int viewportX, viewportY, viewportWidth, viewportHeight;
    public boolean downScaling, texPremultiply;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private int frameDelay;
    private final Runnable frameTick = new Runnable() {
        public void run() {
            glView.requestRender();
            frameHandler.postDelayed(this, frameDelay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        app = new RuntimeApp(this);
        downScaling = boolSetting("down_scaling");
        texPremultiply = boolSetting("tex_premultiply");
        int renderES = intSetting("render_es");
        renderer = new ESxRenderer(renderES, boolSetting("use_depth"), boolSetting("layer_sub"),
                boolSetting("fake_sub"));
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(renderES);
        glView.setRenderer(this);
        mainView = new RelativeLayout(this);
        mainView.addView(glView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        displayUI = new DisplayUIHelper(this);
        setContentView(displayUI.build(this, mainView));
        // Comes after build because it acts on the views that build made; savedInstanceState is
        // null on a first launch.
        displayUI.restoreFromBundle(this, savedInstanceState);
        keyboard = new KeyboardVisibilityDetector(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        displayUI.saveToBundle(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.run.paused = true;
        // Stops the frame ticks. Nothing in onResume restarts them or clears paused; the
        // renderer's test sees paused cleared at the next onSurfaceCreated.
        frameHandler.removeCallbacks(frameTick);
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    public void onVisibilityChanged(boolean visible, int keypadHeight) {
        keyboardVisible = visible;
        keyboardHeight = keypadHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(config);
    }

    /** The app window is scaled to the largest size that fits the surface, and centred. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        currentWidth = width;
        currentHeight = height;
        // Worked example: a 640×480 window on a 1080×2340 surface gives scale min(1.6875, 4.875) =
        // 1.6875, a 1080×810 viewport, and an offset of (0, 765).
        float scale = Math.min((float) width / app.gaCxWin, (float) height / app.gaCyWin);
        viewportWidth = Math.round(app.gaCxWin * scale);
        viewportHeight = Math.round(app.gaCyWin * scale);
        viewportX = (width - viewportWidth) / 2;
        viewportY = (height - viewportHeight) / 2;
        renderer.updateViewport(true);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (app.run.paused) return;
        renderer.beginFrame(true, false);
        renderer.renderFlush();
    }

    /** Frames are asked for at this rate, rather than at the display's. */
    public void setFrameRate(int rate) {
        // Removing the tick first keeps repeated calls from stacking. In WHEN_DIRTY mode, frames
        // are drawn only when frameTick calls requestRender.
        frameHandler.removeCallbacks(frameTick);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Whole milliseconds: a rate of 60 gives 16 ms, about 62 frames a second. A rate of 0
        // throws ArithmeticException, and rates above 1000 give a 0 ms delay.
        frameDelay = 1000 / rate;
        frameHandler.post(frameTick);
    }

    public static void installCrashReporter() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The check keeps a second call from wrapping a CrashReporter inside another one.
        if (!(current instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current));
    }

    /** The id of a resource named like "raw/name", or 0. */
    public int getResourceID(String name) {
        // With a null type the name must carry the type, as in raw/name; getIdentifier returns 0
        // when nothing matches.
        return getResIdByName(this, name, null);
    }

    public static int getResIdByName(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * A setting name that does not resolve gives id 0, and Resources then throws
     * Resources.NotFoundException, so every setting read in onCreate must exist.
     */
    int intSetting(String name) {
        return getResources().getInteger(getResIdByName(this, name, "integer"));
    }

    boolean boolSetting(String name) {
        return getResources().getBoolean(getResIdByName(this, name, "bool"));
    }
}
