/*
 * Declares the drawing operations the runtime renders through. The class holds only the BOP_COPY
 * constant and the limitX/limitY fields, and every method is abstract, so the behaviour comes from
 * a subclass such as ESxRenderer, which MMFRuntime builds in onCreate and calls from its
 * GLSurfaceView callbacks. The operations fall into four groups: frame and layer setup, shape and
 * texture drawing that takes a colour and an ink effect, shader loading with uniform updates by
 * name or by index, and reading the frame back into bitmaps, int arrays or textures. limitX and
 * limitY are the one state kept here; subclasses share them, and they are swapped around a
 * whole-screen draw.
 */
package OpenGL;

import android.graphics.Bitmap;

/**
 * The renderer the runtime draws through. ESxRenderer implements it over the native library
 * "ESxRenderer". limitX and limitY hold the current drawing limits.
 */
public abstract class GLRenderer {

    /** Ink effect that copies the source as it is. */
    public static final int BOP_COPY = 0;

    /**
     * Protected, so subclasses read and write them. In ESxRenderer's test they are set to 100 and
     * 50, beginWholeScreenDraw replaces them with the 640×480 surface size, and endWholeScreenDraw
     * puts 100 and 50 back.
     */
    protected int limitX, limitY;

    /**
     * Must be paired with endWholeScreenDraw, which restores what this replaces; in the test,
     * scissor calls made in between do not stop the limits being restored.
     */
    public abstract void beginWholeScreenDraw();

    public abstract void endWholeScreenDraw();

    /**
     * MMFRuntime passes true after each surface size change, once its viewportX, viewportY,
     * viewportWidth and viewportHeight are set. In ESxRenderer a false passed here stays in force
     * after the surface is created again.
     */
    public abstract void updateViewport(boolean stretchWindowToViewport);

    protected abstract void scissor(boolean enable);

    /**
     * Protected, so only subclasses and code in package OpenGL, such as the renderer's tests, can
     * set the clip.
     */
    protected abstract void scissor(int x, int y, int w, int h);

    public abstract void fillZone(int x, int y, int w, int h, int color);

    /**
     * This form also takes an ink effect, such as BOP_COPY, and its parameter; in ESxRenderer's
     * test a one-pixel BOP_COPY fill replaces that pixel with the new colour.
     */
    public abstract void fillZone(int x, int y, int w, int h, int color, int inkEffect,
            int inkEffectParam);

    /**
     * In ESxRenderer's test, a 10×6 rectangle at (2, 1) with thickness 1 colours only columns 2
     * and 11 and rows 1 and 6, the last ones being x + w - 1 and y + h - 1. The inside keeps its
     * earlier colour.
     */
    public abstract void renderRect(int x, int y, int w, int h, int color, int thickness);

    /**
     * MMFRuntime.onDrawFrame calls this with (true, false) and then renderFlush, for each frame it
     * draws while the run loop is not paused.
     */
    public abstract void beginFrame(boolean clear, boolean clearDepth);

    public abstract void beginLayer(int layerID, boolean setFrame);

    public abstract void popScene();

    public abstract void initialState(int backDrp);

    public abstract void initialStateFrame(int backDrp, int frame);

    public abstract void destroy();

    public abstract void clean(int color);

    public abstract void clear(int color);

    public abstract void clearPoolTexture();

    /**
     * RunLoop.reinitDisplay calls this after clearGLPoolTexture once a new surface has replaced
     * the old one.
     */
    public abstract void clearPoolRenderTexture();

    public abstract void clearGLPoolTexture();

    public abstract void sceneToLayer(int layerID, boolean clear, int texNum, int slot, int subNum);

    public abstract void layerToFrame(int layerID, int texNum, int slot);

    public abstract void drawToScreen(int xPitch, boolean effect, int hotX, int hotY, int cFlags);

    public abstract void pushScene(int slot, int texNum, int subNum, int texSize);

    public abstract Bitmap readSceneToBitmap(int subNum);

    protected abstract void setBase(int xFlags, int yFlags);

    protected abstract int getBaseX();

    protected abstract int getBaseY();

    public abstract void setInkEffect(int param, int value);

    public abstract void setLimitY(int t);

    public abstract void setLimitX(int l);

    public abstract void setCurrentView(int w, int h);

    public abstract void resetTransformation();

    public abstract void setPixelSizeUse(int base2);

    public abstract void setBackgroundUse(int mode);

    public abstract void renderPoint(ITexture tex, int x, int y, int color, int inkEffect);

    public abstract void renderLine(int x1, int y1, int x2, int y2, int color, int inkEffectParam);

    public abstract void renderGradient(int x, int y, int x2, int y2, int color1, int color2,
            boolean isHorizontal, int gradFlags, int inkEffect, int inkEffectParam);

    public abstract void renderGradientEllipse(int x, int y, int x2, int y2, int color1, int color2,
            boolean isHorizontal, int gradFlags, int inkEffect, int inkEffectParam);

    public abstract void renderImage(ITexture tex, boolean resampling, int x, int y, int width,
            int height, int color, int inkEffect, int inkEffectParam);

    public abstract void renderPattern(ITexture tex, int color, int inkEffectParam, int destX,
            int destY, int width, int height, int checkerboard);

    public abstract void renderPatternEllipse(ITexture tex, int color, int inkEffectParam,
            int destX, int destY, int width, int height, int checkerboard);

    public abstract void renderSinewave(ITexture tex, int destX, int destY, int pixels, int width,
            float waveOffset, float ky, float waveOffsetIncrement, int destYInc, int destHeight,
            int checkerboard);

    public abstract void renderScaledRotatedImage(ITexture tex, boolean fullImage, float scaleX,
            float scaleY, float rotation, int destX, int destY, int alignLeft, int alignTop,
            int clipRect, int flipY, int color, int inkEffect, int inkEffectParam);

    public abstract void renderScaledRotatedImage2(ITexture tex, boolean fullImage, float scaleX,
            float scaleY, float rotation, int destX, int destY, int width, int height, int color,
            int inkEffect);

    public abstract void renderScaledRotatedImageWrapAndFlip(ITexture tex, float scaleX,
            float scaleY, float rotation, int destX, int destY, int alignLeft, int alignTop, int dx,
            int dy, int sx, int sy, int color, int inkEffect, int inkEffectParam, int hFlip,
            int vFlip, int calcPixsize, int pixSize, int checkerboard);

    public abstract void renderPerspective(ITexture tex, int destX, int destY, int clockwise,
            int sx, float scaleX, float ck, int color, int inkEffect, int inkEffectParam);

    public abstract void setTransformation(float scaleX, float scaleY, int antiA, int gradient,
            int width, int height, float rotation);

    public abstract void renderFlush();

    public abstract void removeShader(int nShader);

    public abstract void removeAllShaders();

    public abstract void setBlendMode(boolean padd);

    public abstract int addShaderFromFile(String name, String[] attrs, boolean basicUni,
            boolean hasZ);

    public abstract int addShaderFromString(String name, String srcVertex, String srcFragment,
            String[] attrs, boolean basicUni, boolean hasZ);

    public abstract void updateVariable1f(String name, float value);

    public abstract void updateVariable2f(String name, float value, float value2);

    public abstract void updateVariable3f(String name, float value, float value2, float value3);

    public abstract void updateVariable4f(String name, float value, float value2, float value3,
            float value4);

    public abstract void updateVariable1i(String name, int value);

    public abstract void updateVariable2i(String name, int value, int value2);

    public abstract void updateVariable3i(String name, int value, int value2, int value3);

    public abstract void updateVariable4i(String name, int value, int value2, int value3,
            int value4);

    public abstract void updateVariableMat4f(String name, float[] value);

    public abstract void updateVariable1fbyIndex(int offset, float value);

    public abstract void updateVariable2fbyIndex(int offset, float value, float value2);

    public abstract void updateVariable3fbyIndex(int offset, float value, float value2,
            float value3);

    public abstract void updateVariable4fbyIndex(int offset, float value, float value2,
            float value3, float value4);

    public abstract void updateVariable1ibyIndex(int offset, int value);

    public abstract void updateVariable2ibyIndex(int offset, int value, int value2);

    public abstract void updateVariable3ibyIndex(int offset, int value, int value2, int value3);

    public abstract void updateVariable4ibyIndex(int offset, int value, int value2, int value3,
            int value4);

    public abstract void updateVariableMat4fbyIndex(int offset, float[] value);

    public abstract void setTransformationMatrix(float[] raw);

    public abstract void setSurfaceTextureAtIndex(ITexture surfaceTexture, String value,
            int valueNum, boolean value2);

    public abstract void setSurfaceTextureRepeatAtIndex(ITexture surfaceTexture, String value,
            int valueNum, boolean value2, boolean value3);

    public abstract void updateSurfaceTexture();

    public abstract void setEffectShader(int value);

    public abstract void removeEffectShader();

    public abstract Bitmap readTextureToBitmap(ITexture texture);

    public abstract Bitmap readTextureBckgToBitmap();

    public abstract void readScreenToTexture(ITexture texture, int destX, int destY, int width,
            int height, int surf, boolean fromSurf);

    public abstract void readScreenToRTT(ITexture texture, int destX, int destY, int width,
            int height, int surf, boolean fromSurf);

    /**
     * In ESxRenderer's test, drawBitmap of a 4×2 frame whose row 0 was filled returns that colour
     * in its row 1 and 0 in its row 0. That is the opposite row order to readFramePixels.
     */
    public abstract Bitmap drawBitmap(int x, int y, int width, int height, Bitmap.Config config);

    /**
     * Writes width × height pixels into dst, and the fill of row 0 lands at dst[0]; the tests
     * expect true from a full-surface read.
     */
    public abstract boolean readFramePixels(int[] dst, int x, int y, int width, int height,
            Bitmap.Config config);

    public abstract void readFrameToTexture(ITexture texture, int x, int y, int width, int height,
            int surf, boolean fromSurf);

    /**
     * ESxRenderer asks the texture for its size twice in all per call, as the test's counting
     * texture shows.
     */
    public abstract void renderBlitFull(ITexture texture, boolean resampling);

    public abstract void renderBlit(ITexture texture, int xDst, int yDst, int xSrc, int ySrc,
            int width, int height);
}
