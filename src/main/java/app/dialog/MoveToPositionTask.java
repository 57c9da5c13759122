/*
 * Moves an attached panel so that the icon's center lands at the given fractions of the screen
 * size, clamping the top-left corner to non-negative values, and pushes the new params to the
 * window. Errors are only logged.
 */
package app.dialog;

import android.graphics.Point;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class MoveToPositionTask implements Runnable {

    public final MovableClickFloatPanel panel;

    public final float ratioX;

    public final float ratioY;

    public MoveToPositionTask(MovableClickFloatPanel panel, float ratioX, float ratioY) {
        this.panel = panel;
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    @Override
    public void run() {
        try {
            if (!panel.attached) {
                return;
            }
            WindowManager.LayoutParams params = panel.getLayoutParams();

            // 按屏幕比例换算为图标左上角坐标，比例超出[0, 1]时贴边
            int x;
            if (ratioX < 0) {
                x = 0;
            } else if (ratioX <= 1) {
                // Example: a width of 1080, a ratio of 0.5 and an icon width of 100 give
                // 540-50=490, while a ratio of 0.02 gives about -28, which is clamped to 0. A
                // ratio above 1 puts the left edge at the screen width, and the y axis works the
                // same way.
                x = (int) (panel.screenWidth * ratioX - panel.container.getMeasuredWidth() / 2);
                if (x < 0) {
                    x = 0;
                }
            } else {
                x = panel.screenWidth;
            }
            int y;
            if (ratioY < 0) {
                y = 0;
            } else if (ratioY <= 1) {
                y = (int) (panel.screenHeight * ratioY - panel.container.getMeasuredHeight() / 2);
                if (y < 0) {
                    y = 0;
                }
            } else {
                y = panel.screenHeight;
            }
            Point point = new Point(x, y);

            params.x = point.x;
            params.y = point.y;

            panel.windowManager.updateViewLayout(panel.container, params);
        } catch (Exception e) {
            LogUtil.e("MovableClickFloatPanel", e.getMessage());
        }
    }
}
