package OpenGL;

/** A texture the renderer draws from; textures are handed in by the renderer's callers. */
public interface ITexture {
    int getWidth();

    int getHeight();
}
