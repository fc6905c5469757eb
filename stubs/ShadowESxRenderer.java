/*
 * Stand-in for the native library "ESxRenderer", a renderer that is not here: a Robolectric shadow
 * of ESxRenderer's native methods. It keeps a plain ARGB framebuffer of the surface, sized by the
 * initial settings and the current view. renderGradient fills its rectangle with its colour and
 * readScreenPixels copies a rectangle out as glReadPixels does. The other natives do nothing.
 */

import OpenGL.ESxRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(ESxRenderer.class)
public class ShadowESxRenderer {
    private int width, height;
    private int[] pixels = new int[0];

    @Implementation
    protected void setInitialSettings(int winWidth, int winHeight, int viewWidth, int viewHeight,
            boolean downScaling, boolean texPremultiply) {
        setCurrentView(viewWidth, viewHeight);
    }

    /** A new size starts a new, transparent framebuffer; the same size keeps what is drawn. */
    @Implementation
    protected void setCurrentView(int w, int h) {
        if (w == width && h == height) return;
        width = w;
        height = h;
        pixels = new int[w * h];
    }

    /** The third and fourth arguments are sizes; rows count from the top. */
    @Implementation
    protected void renderGradient(int x, int y, int w, int h, int color1, int color2, boolean isHorizontal,
            int gradFlags, int inkEffect, int inkEffectParam) {
        for (int row = Math.max(y, 0); row < Math.min(y + h, height); row++)
            for (int col = Math.max(x, 0); col < Math.min(x + w, width); col++)
                pixels[row * width + col] = color1;
    }

    /** RGBA bytes, bottom row first, with y counted from the bottom; outside the surface reads 0. */
    @Implementation
    protected void readScreenPixels(int x, int y, int w, int h, boolean hasAlpha, ByteBuffer buffer) {
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int row = height - 1 - (y + r), col = x + c;
                int argb = row >= 0 && row < height && col >= 0 && col < width ? pixels[row * width + col] : 0;
                int i = (r * w + c) * 4;
                buffer.put(i, (byte) (argb >> 16)).put(i + 1, (byte) (argb >> 8)).put(i + 2, (byte) argb)
                        .put(i + 3, hasAlpha ? (byte) (argb >>> 24) : (byte) 0xFF);
            }
        }
    }
}
