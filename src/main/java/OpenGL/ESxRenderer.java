/*
 * Java half of a renderer whose drawing, layer, shader and texture work is done by native methods
 * from the ESxRenderer library, which the constructor loads. onSurfaceCreated queries the GPU
 * strings and records them for crash reports. On the first creation it allocates the native side
 * and sends it the initial window and view settings. On later creations it asks the running app to
 * rebuild its display and resume instead. Viewport, projection and limit changes are pushed to
 * native code from MMFRuntime's sizes, and whole-screen drawing saves and restores the limits.
 * Pixel readback copies native screen reads into Bitmaps or int arrays.
 */
package OpenGL;

import Runtime.CrashReporter;
import Runtime.Log;
import Runtime.MMFRuntime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;

public class ESxRenderer extends GLRenderer {

    /**
     * Limits saved by beginWholeScreenDraw and put back by endWholeScreenDraw, so the two calls
     * must be paired; a second begin without an end overwrites the saved values.
     */
    int oldLimitX, oldLimitY;
    /**
     * Last stretch flag given to updateViewport; endWholeScreenDraw and onSurfaceCreated reuse it
     * so the viewport is rebuilt in the same mode, and it is false until updateViewport first
     * runs.
     */
    boolean didStretch;

    /**
     * Filled from glGetString when the surface is created; glVersion is only stored, while gpu and
     * gpuVendor are also logged and sent to the crash reporter.
     */
    private String glVersion;
    private String gpu, gpuVendor;

    /**
     * Set to the newest instance on every onSurfaceCreated; while it is still null, the next
     * surface creation counts as the first one.
     */
    public static ESxRenderer inst;

    // native instance handle, accessed from native code
    private long ptr;

    /**
     * Constructor options kept only to be passed unchanged to allocNative on the first surface
     * creation.
     */
    private int renderES;
    private boolean useDepth;
    private boolean layerSUB;
    private boolean fakeSUB;

    /**
     * Loads the native library before any native method of this class can be called;
     * System.loadLibrary throws UnsatisfiedLinkError if it cannot be found.
     */
    public ESxRenderer(int _renderES, boolean _useDepth, boolean _layerSUB, boolean _fakeSUB) {
        System.loadLibrary("ESxRenderer");
        renderES = _renderES;
        useDepth = _useDepth;
        layerSUB = _layerSUB;
        fakeSUB = _fakeSUB;

    }

    /**
     * Switches to drawing over the whole current screen: full-size viewport, a transform with
     * scale 1 and no rotation, a projection in screen pixels, and limits widened to the current
     * size, for example 1280 by 720 gives limits of 1280 and 720.
     */
    @Override
    public void beginWholeScreenDraw() {
        MMFRuntime mmf = MMFRuntime.inst;
        setViewport(0, 0, mmf.currentWidth, mmf.currentHeight);
        setTransformation(1.0f, 1.0f, 0, 0, 0, 0, 0.0f);
        setProjectionMatrix(0, 0, mmf.currentWidth, mmf.currentHeight);
        // The old limit is saved before it is overwritten, and each Java field is pushed to native
        // code right after it changes so both sides hold the same value.
        oldLimitX = limitX;
        limitX = mmf.currentWidth;
        setLimitX(limitX);
        oldLimitY = limitY;
        limitY = mmf.currentHeight;
        setLimitY(limitY);
    }

    /**
     * Rebuilds the normal viewport with the stretch mode last used and restores the limits saved
     * by beginWholeScreenDraw.
     */
    @Override
    public void endWholeScreenDraw() {
        updateViewport(didStretch);
        limitX = oldLimitX;
        setLimitX(limitX);
        limitY = oldLimitY;
        setLimitY(limitY);
    }

    /**
     * Joystick positions are refreshed first. The viewport is always MMFRuntime's viewport
     * rectangle, and only the projection depends on the flag: when stretching, a 640 by 480 app
     * window projected onto a 1280 by 960 viewport draws each game pixel as 2 by 2 screen pixels;
     * otherwise the projection matches the viewport size one to one.
     */
    @Override
    public void updateViewport(boolean stretchWindowToViewport) {

        didStretch = stretchWindowToViewport;
        if (MMFRuntime.inst.app.joystick != null)
            MMFRuntime.inst.app.joystick.setPositions();

        setViewport(MMFRuntime.inst.viewportX, MMFRuntime.inst.viewportY, MMFRuntime.inst.viewportWidth,
                MMFRuntime.inst.viewportHeight);
        if (stretchWindowToViewport)
            setProjectionMatrix(0, 0, MMFRuntime.inst.app.gaCxWin, MMFRuntime.inst.app.gaCyWin);
        else
            setProjectionMatrix(0, 0, MMFRuntime.inst.viewportWidth, MMFRuntime.inst.viewportHeight);
        // The native current view always gets MMFRuntime's current size, whichever projection was
        // chosen above.
        setCurrentView(MMFRuntime.inst.currentWidth, MMFRuntime.inst.currentHeight);
    }

    @Override
    protected void scissor(boolean enable) {
        setScissor(enable);
    }

    @Override
    protected void scissor(int x, int y, int w, int h) {
        doScissor(x,y,w,h);
    }

    public void onSurfaceCreated(EGLConfig config)
    {
        Log.Log("ES3Renderer/onSurfaceCreated");
        // Must be read before inst is reassigned, because inst being null is what marks the first
        // creation.
        boolean created = inst == null;
        inst = this;

        // The crash reporter is installed before the GPU details are added to it below.
        MMFRuntime.installCrashReporter();

        // init GPU
        gpu = GLES20.glGetString(GLES20.GL_RENDERER);
        gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
        glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        Log.Log("ESxRenderer : Started - GPU " + gpu + ", vendor " + gpuVendor);
        CrashReporter.addInfo("GPU", gpu);
        CrashReporter.addInfo("GPU Vendor", gpuVendor);


        // When this option bit is set and the renderer string contains PixelFlinger, the main view
        // is hidden and a dialog is shown. Both its Close button and dismissing it exit the
        // process, and the early return skips native allocation and viewport setup.
        if ((MMFRuntime.inst.app.hdr2Options & 0x4000) != 0 && gpu.contains("PixelFlinger")) { // no gpu!
            MMFRuntime.inst.app.hdr2Options &= ~0x400;
            if (MMFRuntime.inst.mainView != null)
                MMFRuntime.inst.mainView.setVisibility(View.INVISIBLE);
            AlertDialog alertDialog = new AlertDialog.Builder(MMFRuntime.inst).create();
            alertDialog.setTitle("No GPU detected");
            // The message built from this Handler and Runnable is sent when the neutral button is
            // pressed, so the Runnable's exit runs on that click.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", Message.obtain(new Handler() , new Runnable() {  public void run() {
                System.exit(0);
            }}));
            alertDialog.setMessage("This application requires a GPU, but none was detected.");
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            alertDialog.show();
            return;
        }

        // Only the first creation allocates native state and sends the initial window size, view
        // size, downscaling and premultiply settings. Later creations reuse that state and ask the
        // running app, if there is one, to rebuild its display and resume.
        if (created) {
            allocNative(renderES, useDepth, layerSUB, fakeSUB);
            setInitialSettings(MMFRuntime.inst.app.gaCxWin, MMFRuntime.inst.app.gaCyWin, MMFRuntime.inst.currentWidth,
                    MMFRuntime.inst.currentHeight, MMFRuntime.inst.downScaling, MMFRuntime.inst.texPremultiply);
        }
        if (!created && MMFRuntime.inst.app != null && MMFRuntime.inst.app.run != null) {
            MMFRuntime.inst.app.run.reinitDisplay();
            MMFRuntime.inst.app.run.resume();
        }

        // Applies the viewport with the stretch mode last seen, then sets the frame rate from the
        // app's setting.
        updateViewport(didStretch);
        MMFRuntime.inst.setFrameRate(MMFRuntime.inst.app.gaFrameRate);
    }

    /**
     * A solid fill is a gradient whose two colours are equal, copied with BOP_COPY; like the other
     * callers here it passes width and height in the x2 and y2 slots.
     */
    @Override
    public void fillZone(int x, int y, int w, int h, int color) {
        renderGradient(x, y, w, h, color, color, true, -1, BOP_COPY, 0);
    }

    @Override
    public void fillZone(int x, int y, int w, int h, int color, int inkEffect, int inkEffectParam) {
        renderGradient(x, y, w, h, color, color, true, -1, inkEffect, inkEffectParam);
    }

    /**
     * Outline drawn as four solid bars that meet without overlap. For x 10, y 20, w 100, h 50 and
     * thickness 2: top (10,20,98,2), left (10,20,2,48), bottom (10,68,98,2), right (108,20,2,50),
     * so the right bar covers the full height, including both right corners.
     */
    @Override
    public void renderRect(int x, int y, int w, int h, int color, int thickness) {
        renderGradient(x, y, w - thickness, thickness, color, color, true, -1, BOP_COPY, 0);
        renderGradient(x, y, thickness, h - thickness, color, color, true, -1, BOP_COPY, 0);
        renderGradient(x, y + h - thickness, w - thickness, thickness, color, color, true, -1, BOP_COPY, 0);
        renderGradient(x + w - thickness, y, thickness, h, color, color, true, -1, BOP_COPY, 0);
    }

    /**
     * Reads the raw resource named "raw/" plus shader with one read call into a buffer sized by
     * available(), decoding it with the platform charset. Any Throwable, such as a missing
     * resource, gives an empty string.
     */
    public String loadShader(String shader) {
        try (InputStream is = MMFRuntime.inst.getApplicationContext().getResources()
                .openRawResource(MMFRuntime.inst.getResourceID("raw/" + shader))) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer, 0, buffer.length);
            return new String(buffer);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Called only from onSurfaceCreated on the first creation, with the four constructor options.
     */
    private native void allocNative(int renderES, boolean useDepth, boolean layerSUB, boolean fakeSUB);

    @Override
    public native void beginFrame(boolean clear, boolean clearDepth);

    @Override
    public native void beginLayer(int layerID, boolean setFrame);

    @Override
    public native void popScene();

    @Override
    public native void initialState(int backDrp);

    @Override
    public native void initialStateFrame(int backDrp, int frame);

    @Override
    public native void destroy();

    @Override
    public native void clean(int color);

    @Override
    public native void clear(int color);

    @Override
    public native void clearPoolTexture();

    @Override
    public native void clearPoolRenderTexture();

    @Override
    public native void clearGLPoolTexture();

    @Override
    public native void sceneToLayer(int layerID, boolean clear, int texNum, int slot, int subNum);

    @Override
    public native void layerToFrame(int layerID, int texNum, int slot);

    @Override
    public native void drawToScreen(int xPitch, boolean effect, int hotX, int hotY, int cFlags);

    @Override
    public native void pushScene(int slot, int texNum, int subNum, int texSize);

    @Override
    public native Bitmap readSceneToBitmap(int subNum);

    /**
     * Writes the pixel rectangle into the caller's direct buffer; drawBitmap and readFramePixels
     * size it at 4 bytes per pixel and rewind it before and after the call.
     */
    public native void readScreenPixels(int x, int y, int width, int height, boolean hasAlpha, ByteBuffer buffer);

    public native void setViewport(int x, int y, int width, int height);

    public native void setProjectionMatrix(int x, int y, int width, int height);

    public native void doScissor(int x, int y, int width, int height);

    public native void setScissor(boolean enable);

    @Override
    protected native void setBase(int xFlags, int yFlags);

    @Override
    protected native int getBaseX();

    @Override
    protected native int getBaseY();

    @Override
    public native void setInkEffect(int param, int value);

    /**
     * setLimitY and setLimitX are called right after each change to limitX and limitY in this
     * class, so native code sees the same limits.
     */
    @Override
    public native void setLimitY(int t);

    @Override
    public native void setLimitX(int l);

    @Override
    public native void setCurrentView(int w, int h);

    @Override
    public native void resetTransformation();

    public native void setInitialSettings(int winWidth, int winHeight, int viewWidth, int viewHeight,
            boolean downScaling, boolean texPremultiply);

    @Override
    public native void setPixelSizeUse(int base2);

    @Override
    public native void setBackgroundUse(int mode);

    @Override
    public native void renderPoint(ITexture tex, int x, int y, int color, int inkEffect);

    @Override
    public native void renderLine(int x1, int y1, int x2, int y2, int color, int inkEffectParam);

    @Override
    public native void renderGradient(int x, int y, int x2, int y2, int color1, int color2, boolean isHorizontal, int gradFlags,
                                      int inkEffect, int inkEffectParam);

    @Override
    public native void renderGradientEllipse(int x, int y, int x2, int y2, int color1, int color2, boolean isHorizontal, int gradFlags,
                                             int inkEffect, int inkEffectParam);

    @Override
    public native void renderImage(ITexture tex, boolean resampling, int x, int y, int width, int height,
                                   int color, int inkEffect, int inkEffectParam);

    @Override
    public native void renderPattern(ITexture tex, int color, int inkEffectParam, int destX, int destY, int width, int height,
                                     int checkerboard);

    @Override
    public native void renderPatternEllipse(ITexture tex, int color, int inkEffectParam, int destX, int destY,
                                            int width, int height, int checkerboard);

    @Override
    public native void renderSinewave(ITexture tex, int destX, int destY, int pixels, int width, float waveOffset, float ky,
                                      float waveOffsetIncrement, int destYInc, int destHeight, int checkerboard);

    @Override
    public native void renderScaledRotatedImage(ITexture tex, boolean fullImage, float scaleX, float scaleY,
                                                float rotation, int destX, int destY, int alignLeft, int alignTop, int clipRect, int flipY, int color, int inkEffect, int inkEffectParam);

    @Override
    public native void renderScaledRotatedImage2(ITexture tex, boolean fullImage, float scaleX, float scaleY,
                                                 float rotation, int destX, int destY, int width, int height, int color, int inkEffect);

    @Override
    public native void renderScaledRotatedImageWrapAndFlip(ITexture tex, float scaleX, float scaleY, float rotation,
                                                           int destX, int destY, int alignLeft, int alignTop, int dx, int dy, int sx, int sy, int color,
                                                           int inkEffect, int inkEffectParam, int hFlip, int vFlip, int calcPixsize, int pixSize,
                                                           int checkerboard);

    @Override
    public native void renderPerspective(ITexture tex, int destX, int destY, int clockwise, int sx, float scaleX, float ck,
                                         int color, int inkEffect, int inkEffectParam);

    /**
     * beginWholeScreenDraw calls this with scale 1 and rotation 0 to draw untransformed.
     */
    @Override
    public native void setTransformation(float scaleX, float scaleY, int antiA, int gradient, int width, int height,
                                         float rotation);

    /**
     * Flushes through GLES20 directly instead of native code, acting on the GL context current on
     * the calling thread.
     */
    @Override
    public void renderFlush() {
        GLES20.glFlush();
    }

    @Override
    public native void removeShader(int nShader);

    @Override
    public native void removeAllShaders();

    @Override
    public native void setBlendMode(boolean padd);

    @Override
    public native int addShaderFromFile(String name, String[] attrs, boolean basicUni, boolean hasZ);

    @Override
    public native int addShaderFromString(String name, String srcVertex, String srcFragment, String[] attrs, boolean basicUni, boolean hasZ);

    @Override
    public native void updateVariable1f(String name, float value);

    @Override
    public native void updateVariable2f(String name, float value, float value2);

    @Override
    public native void updateVariable3f(String name, float value, float value2, float value3);

    @Override
    public native void updateVariable4f(String name, float value, float value2, float value3, float value4);

    @Override
    public native void updateVariable1i(String name, int value);

    @Override
    public native void updateVariable2i(String name, int value, int value2);

    @Override
    public native void updateVariable3i(String name, int value, int value2, int value3);

    @Override
    public native void updateVariable4i(String name, int value, int value2, int value3, int value4);

    @Override
    public native void updateVariableMat4f(String name, float[] value);

    @Override
    public native void updateVariable1fbyIndex(int offset, float value);

    @Override
    public native void updateVariable2fbyIndex(int offset, float value, float value2);

    @Override
    public native void updateVariable3fbyIndex(int offset, float value, float value2, float value3);

    @Override
    public native void updateVariable4fbyIndex(int offset, float value, float value2, float value3, float value4);

    @Override
    public native void updateVariable1ibyIndex(int offset, int value);

    @Override
    public native void updateVariable2ibyIndex(int offset, int value, int value2);

    @Override
    public native void updateVariable3ibyIndex(int offset, int value, int value2, int value3);

    @Override
    public native void updateVariable4ibyIndex(int offset, int value, int value2, int value3, int value4);

    @Override
    public native void updateVariableMat4fbyIndex(int offset, float[] value);

    @Override
    public native void setTransformationMatrix(float[] raw);

    @Override
    public native void setSurfaceTextureAtIndex(ITexture surfaceTexture, String value, int valueNum, boolean value2);

    @Override
    public native void setSurfaceTextureRepeatAtIndex(ITexture surfaceTexture, String value, int valueNum, boolean value2, boolean value3);

    @Override
    public native void updateSurfaceTexture();

    @Override
    public native void setEffectShader(int value);

    @Override
    public native void removeEffectShader();

    @Override
    public native Bitmap readTextureToBitmap(ITexture texture);

    @Override
    public native Bitmap readTextureBckgToBitmap();

    @Override
    public native void readScreenToTexture(ITexture texture, int destX, int destY, int width, int height, int surf, boolean fromSurf);

    @Override
    public native void readScreenToRTT(ITexture texture, int destX, int destY, int width, int height, int surf, boolean fromSurf);

    /**
     * Allocates a direct little-endian buffer of width times height times 4 bytes, for example 100
     * by 50 gives 20000 bytes. Rewinding before the native read and again before
     * copyPixelsFromBuffer makes both start at offset 0. The final createBitmap with an unscaled
     * matrix and filtering on returns a separate bitmap, so the intermediate one can be recycled.
     */
    @Override
    public Bitmap drawBitmap(int x, int y, int width, int height, Bitmap.Config config) {
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer) buf).rewind();

        Bitmap screen = Bitmap.createBitmap(width, height, config);
        readScreenPixels(x, y, width, height, true, buf);
        ((Buffer) buf).rewind();
        screen.copyPixelsFromBuffer(buf);
        if (screen == null)
            return null;

        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, 1.0f);
        Bitmap result = Bitmap.createBitmap(screen, 0, 0, screen.getWidth(), screen.getHeight(), matrix, true);
        screen.recycle();
        ((Buffer) buf).clear();
        return result;
    }

    @Override
    public boolean readFramePixels(int[] dst, int x, int y, int width, int height, Bitmap.Config config) {
        // The pixels are handed back in dst alone, so without it there is nothing to read into.
        if (dst == null)
            return false;

        // Reads without alpha into a direct little-endian buffer of width times height times 4
        // bytes.
        int screenshotSize = width * height;
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer) bb).rewind();
        readScreenPixels(x, y, width, height, false, bb);
        ((Buffer) bb).rewind();

        Bitmap bmp = Bitmap.createBitmap(width, height, config);
        bmp.copyPixelsFromBuffer(bb);

        if (bmp == null)
            return false;
        else {
            Matrix matrix = new Matrix();
            // The bitmap already has the requested size, so the x scale is 1 and the y scale is
            // -1. This turns the rows over, since OpenGL reads rows bottom-up; for a height of 480
            // the factor is 480 times -1 over 480.
            matrix.preScale((float) width / bmp.getWidth(), (float) height * -1f / bmp.getHeight()); // vertical flip

            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

            // Copies row by row with stride width, so dst needs at least width times height
            // entries starting at index 0.
            resizedBitmap.getPixels(dst, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());

            resizedBitmap.recycle();
        }

        // The source bitmap is recycled only after the flipped copy has been read into dst and
        // recycled.
        bmp.recycle();
        return true;
    }

    @Override
    public void readFrameToTexture(ITexture texture, int x, int y, int width, int height, int surf, boolean fromSurf) {
        // Reads the frame into the texture through readScreenToTexture, forwarding all arguments
        // unchanged.
        readScreenToTexture(texture, x, y, width, height, surf, fromSurf);
    }


    @Override
    public void renderBlitFull(ITexture texture, boolean resampling) {
        // Draws the whole texture at the origin at its own size, with colour -1 and ink BOP_COPY.
        renderImage(texture, resampling, 0, 0, texture.getWidth(), texture.getHeight(), -1, BOP_COPY, 0);
    }

    @Override
    public void renderBlit(ITexture texture, int xDst, int yDst, int xSrc, int ySrc, int width, int height) {
    }
}
