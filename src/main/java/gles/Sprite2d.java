/*
 * Holds a sprite's drawable, texture id, position and scale. setPosition and setScale clear
 * matrixReady after each change, while setTexture leaves it as it is.
 */
package gles;

/** A drawable with a texture, a position and a scale. */
public class Sprite2d {
    public final Drawable2d drawable;
    /**
     * Stays -1 until setTexture is called.
     */
    public int textureId = -1;
    public float posX, posY, scaleX = 1f, scaleY = 1f;
    public final float[] modelViewMatrix = new float[16];
    public final float[] scratchMatrix = new float[16];
    public boolean matrixReady;

    public Sprite2d(Drawable2d drawable) {
        this.drawable = drawable;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
        matrixReady = false;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
        matrixReady = false;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }
}
