/*
 * Builds a GL sprite from a watermark bitmap, sized and placed relative to the output frame, and
 * draws it with alpha blending over the current frame. The constructor loads the bitmap from a
 * file path, falling back to an asset of the same path, uploads it as a texture and then frees the
 * bitmap. When no bitmap loads, the sprite stays null and draw does nothing. Construction and
 * drawing issue GL calls, so both need a current GL context.
 */
package app.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;
import gles.Drawable2d;
import gles.GlUtil;
import gles.ShaderSource;
import gles.Sprite2d;
import app.util.AppContext;
import app.support.RecordPathProvider;

public class WaterMarkTexture {
    public Sprite2d drawable;
    public int textureId;
    public ShaderSource texture;
    public float[] projectionMatrix = new float[16];

    public WaterMarkTexture(int width, int height) {
        String path = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
        float xRatio = UserSettings.getFloat(100019, 1.0f);
        float yRatio = UserSettings.getFloat(100020, 1.0f);
        // Ratios outside 0 to 1 fall back to 1, placing the mark at the far edge.
        if (xRatio < 0.0f || xRatio > 1.0f) {
            xRatio = 1.0f;
        }
        if (yRatio < 0.0f || yRatio > 1.0f) {
            yRatio = 1.0f;
        }
        Bitmap bitmap;
        if (path != null && !path.isEmpty()) {
            bitmap = RecordPathProvider.loadBitmap(path);
            if (bitmap == null) {
                bitmap = RecordPathProvider.getBitmapFromAsset(AppContext.context, path);
            }
        } else {
            bitmap = null;
        }
        if (bitmap == null) {
            LogUtil.e("PSR WaterMarkTexture", "getBitmapFromAsset failed.");
            return;
        }
        this.textureId = GlUtil.createTexture(bitmap);
        this.texture = new ShaderSource(ShaderSource.Type.TEXTURE_2D);
        Drawable2d rectangle = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
        this.drawable = new Sprite2d(rectangle);
        LogUtil.i("PSR WaterMarkTexture", "width:" + width + ", height:" + height);
        LogUtil.i("PSR WaterMarkTexture", "Bitmap Size:" + bitmap.getWidth() + ", " + bitmap.getHeight());
        // The watermark bitmap is scaled relative to a 960 pixel wide frame
        float scale = ((float) width) / 960.0f;
        // With a 1920 wide frame the scale is 2, so a 200 by 100 bitmap becomes a 400 by 200
        // sprite.
        float spriteWidth = ((float) bitmap.getWidth()) * scale;
        float spriteHeight = ((float) bitmap.getHeight()) * scale;
        this.drawable.setScale(spriteWidth, spriteHeight);
        float halfWidth = spriteWidth / 2.0f;
        float halfHeight = spriteHeight / 2.0f;
        float x = ((float) width) * xRatio;
        float y = ((float) height) * yRatio;
        // The position is pulled inward by half the sprite size: with xRatio 1 and width 1920, x =
        // 1920 exceeds 200 so posX = 1720; with xRatio 0, x = 0 becomes 200.
        this.drawable.setPosition(x > halfWidth ? x - halfWidth : x + halfWidth, y > halfHeight ? y - halfHeight : y + halfHeight);
        this.drawable.setTexture(this.textureId);
        // The orthographic projection maps 0..width and 0..height to clip space, so positions are
        // in frame pixels with y growing upward.
        Matrix.orthoM(this.projectionMatrix, 0, 0.0f, (float) width, 0.0f, (float) height, -1.0f, 1.0f);
        // The bitmap is recycled only after its pixels were uploaded into the texture.
        bitmap.recycle();
    }

    public void release() {
        LogUtil.i("PSR WaterMarkTexture", "release");
        if (this.texture != null) {
            this.texture.release();
        }
        this.texture = null;
        if (this.textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }
        this.textureId = -1;
    }

    public void draw() {
        if (this.drawable == null) {
            return;
        }
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        Sprite2d sprite = this.drawable;
        ShaderSource program = this.texture;
        float[] projection = this.projectionMatrix;
        float[] scratch = sprite.scratchMatrix;
        // The model-view matrix is built once, translate then scale, and reused while matrixReady
        // stays true.
        if (!sprite.matrixReady) {
            Matrix.setIdentityM(sprite.modelViewMatrix, 0);
            Matrix.translateM(sprite.modelViewMatrix, 0, sprite.posX, sprite.posY, 0.0f);
            Matrix.scaleM(sprite.modelViewMatrix, 0, sprite.scaleX, sprite.scaleY, 1.0f);
            sprite.matrixReady = true;
        }
        // Projection times model-view gives the MVP, written into the sprite's scratch matrix and
        // overwritten on each draw.
        Matrix.multiplyMM(scratch, 0, projection, 0, sprite.modelViewMatrix, 0);
        Drawable2d shape = sprite.drawable;
        program.draw(scratch, shape.vertexArray, 0, shape.vertexCount, shape.coordsPerVertex, shape.vertexStride, GlUtil.IDENTITY_MATRIX, shape.texCoordArray, sprite.textureId, shape.texCoordStride);
        // Blending is switched off again so later draws on this context are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
