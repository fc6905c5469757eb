/*
 * Stand-in for the GPU, a device that is not here: answers GLES20.glGetString under Robolectric.
 * The renderer's name is the system property gpu.renderer ("Stand-in GPU" when it is unset); a name
 * that contains PixelFlinger is Android's software renderer, on a device without a GPU.
 */

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGPU extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_RENDERER:
                return System.getProperty("gpu.renderer", "Stand-in GPU");
            case GLES20.GL_VENDOR:
                return "Stand-in vendor";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 stand-in";
            default:
                return null;
        }
    }
}
