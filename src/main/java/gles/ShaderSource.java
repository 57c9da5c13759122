/*
 * Builds a textured-quad GLES 2 program from a Type whose name selects the sampler, swizzle, gamma
 * and flip. It caches the uniform and attribute locations once, then draws a triangle strip with a
 * given texture. The constructor and every method need a current GL context on the calling thread.
 * createTextureObject makes textures for the program's target, and release deletes the program.
 */
package gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A texture-drawing shader program. The type picks the sampler (external or 2D), a BGRA swizzle, a
 * gamma correction of 1/2.2 and a flipped y.
 */
public class ShaderSource {
    /**
     * Only the names matter. The constructor tests them for the prefix TEXTURE_EXT and for the
     * parts YFLIP, BGRA and GAMMA, so renaming a constant changes the shader.
     */
    public enum Type {
        TEXTURE_EXT, TEXTURE_EXT_GAMMA_CORRECTION, TEXTURE_2D, TEXTURE_2D_YFLIP,
        TEXTURE_2D_GAMMA_CORRECTION, TEXTURE_2D_GAMMA_CORRECTION_YFLIP, TEXTURE_2D_BGRA, TEXTURE_2D_BGRA_YFLIP,
        TEXTURE_2D_BGRA_GAMMA_CORRECTION, TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP
    }

    public final Type type;
    public final int textureTarget;
    private int program;
    private final int mvpLoc, texMatrixLoc, positionLoc, texCoordLoc;

    public ShaderSource(Type type) {
        this.type = type;
        String name = type.name();
        boolean external = name.startsWith("TEXTURE_EXT");
        textureTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // Flips v after the texture matrix is applied; for example, 0.25 becomes 0.75.
        String t = name.endsWith("YFLIP") ? "vec2(c.x, 1.0 - c.y)" : "c.xy";
        String vertex = "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n"
                + "  vec4 c = uTexMatrix * aTextureCoord;\n  vTextureCoord = " + t + ";\n}\n";
        String color = "texture2D(sTexture, vTextureCoord)";
        // Swizzling to .bgra swaps the red and blue channels.
        if (name.contains("BGRA")) {
            color += ".bgra";
        }
        // The external sampler needs its extension directive ahead of every other statement. Gamma
        // raises each channel to 1/2.2, so 0.5 becomes about 0.73.
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES sTexture;\n"
                : "precision mediump float;\nuniform sampler2D sTexture;\n")
                + "varying vec2 vTextureCoord;\nvoid main() {\n  vec4 color = " + color + ";\n"
                + (name.contains("GAMMA") ? "  color.rgb = pow(color.rgb, vec3(1.0 / 2.2));\n" : "")
                + "  gl_FragColor = color;\n}\n";
        program = GlUtil.createProgram(vertex, fragment);
        // Looked up once after linking and reused by every draw.
        mvpLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    /** A texture object of this program's target, with linear filtering. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        // External textures accept only clamp-to-edge wrapping and no mipmaps, so these settings
        // suit both targets.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount, int coordsPerVertex,
                     int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps its default of unit 0. That is why the texture is
        // bound on GL_TEXTURE0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Both attribute pointers read from each buffer's current position. The strip draws
        // vertexCount vertices starting at firstVertex, so 4 vertices give two triangles.
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        // Disables the arrays and unbinds the texture and program, so later GL code does not
        // inherit this program's bindings.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
