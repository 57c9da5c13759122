package gles;

/** Draws a whole texture over the viewport with a ShaderSource. */
public class TextureProgram {
    private final Drawable2d rectangle = Drawable2d.fullRectangle();
    private ShaderSource program;

    public TextureProgram(ShaderSource program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void draw(int textureId, float[] texMatrix) {
        program.draw(GlUtil.IDENTITY_MATRIX, rectangle.vertexArray, 0, rectangle.vertexCount, rectangle.coordsPerVertex,
                rectangle.vertexStride, texMatrix, rectangle.texCoordArray, textureId, rectangle.texCoordStride);
    }

    /** Frees the program; true when its GL context is still current. */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
