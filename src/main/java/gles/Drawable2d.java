/*
 * Holds a rectangle's vertex and texture coordinates in direct float buffers, ready to draw as a
 * four-vertex triangle strip with two floats per vertex.
 */
package gles;

import java.nio.FloatBuffer;

/** Vertex and texture coordinates of a 2D shape. */
public class Drawable2d {
    public enum Prefab { RECTANGLE }

    private static final float[] RECTANGLE_COORDS = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    /**
     * Paired in order with the vertices, bottom-left first. Here that vertex samples v = 1, while
     * in the full rectangle it samples v = 0, so the two rectangles show the image flipped
     * vertically relative to each other.
     */
    private static final float[] RECTANGLE_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public final FloatBuffer vertexArray;
    public final FloatBuffer texCoordArray;
    public final int vertexCount;
    public final int coordsPerVertex = 2;
    /**
     * Two floats of four bytes each, so 8 bytes from one vertex to the next.
     */
    public final int vertexStride = 8;
    public final int texCoordStride = 8;

    public Drawable2d(Prefab shape) {
        this(RECTANGLE_COORDS, RECTANGLE_TEX_COORDS);
    }

    /** The rectangle that fills the viewport, as drawn by TextureProgram. */
    static Drawable2d fullRectangle() {
        return new Drawable2d(FULL_RECTANGLE_COORDS, FULL_RECTANGLE_TEX_COORDS);
    }

    private Drawable2d(float[] coords, float[] texCoords) {
        vertexArray = GlUtil.createFloatBuffer(coords);
        texCoordArray = GlUtil.createFloatBuffer(texCoords);
        // Eight coordinates at two per vertex give 4 vertices.
        vertexCount = coords.length / coordsPerVertex;
    }
}
