package Runtime;

import OpenGL.ESxRenderer;

/** The running app's frames: paused with the activity, carried on when the surface comes back. */
public class RunLoop {
    public boolean paused;

    /** A recreated surface has a new GL context: the textures of the old one are gone. */
    public void reinitDisplay() {
        ESxRenderer.inst.clearGLPoolTexture();
        ESxRenderer.inst.clearPoolRenderTexture();
    }

    public void resume() {
        paused = false;
    }
}
