/*
 * Extends the panel with a remembered on-screen position. onDestroy2 writes the current window x
 * and y to SharedPreferences, and onStart2 reads them back into the active layout params before
 * the panel is shown, pulling a position that is partly off screen back to the edge.
 * getRelativeCenter expresses the icon's center as fractions of the screen size.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

import app.util.AppContext;

public abstract class MarkableFloatPanel extends FloatPanel {

    public boolean restorePositionOnStart = true;

    public boolean savePositionEnabled = true;

    public Context panelContext;

    public String logTag = "PSR MarkableFloatPanel";

    public SharedPreferences prefs;

    public MarkableFloatPanel(Context context) {
        super(context);
        this.panelContext = context;
        this.prefs = AppContext.getPreferences(context);
    }

    @Override
    public void onDestroy2() {
        // Calling super first sets superCalled, which destroyTask checks. The position is then
        // taken from getLayoutParams, which means the toast params in toast mode.
        super.onDestroy2();
        savePosition();
    }

    public void savePosition() {
        if (!savePositionEnabled) {
            return;
        }

        WindowManager.LayoutParams para = getLayoutParams();
        int x = para.x;
        int y = para.y;

        LogUtil.i(logTag, "saveMarkPosition x,y:" + x + ":" + y);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("record_icon_position_x", x);
        editor.putInt("record_icon_position_y", y);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public Point loadSavedPosition() {
        // -1 marks a missing value, so a stored position of exactly (-1, -1) is treated as no
        // saved position.
        int x = prefs.getInt("record_icon_position_x", -1);
        int y = prefs.getInt("record_icon_position_y", -1);
        return new Point(x, y);
    }

    /**
     * Example: a screen 1080 wide, x of 980 and a measured width of 100 give a center of 1030 and
     * a ratio of about 0.954; a zero screen size yields 0. MoveToPositionTask maps such ratios
     * back to a top-left position.
     */
    public PointF getRelativeCenter() {
        int maxWidth = screenWidth;
        int maxHeight = screenHeight;

        WindowManager.LayoutParams params = getLayoutParams();
        int x = params.x + container.getMeasuredWidth() / 2;
        int y = params.y + container.getMeasuredHeight() / 2;

        Point iconCenter = new Point(x, y);

        float xRatio = maxWidth != 0 ? (float) iconCenter.x / maxWidth : 0;
        float yRatio = maxHeight != 0 ? (float) iconCenter.y / maxHeight : 0;

        return new PointF(xRatio, yRatio);
    }

    @Override
    public void onStart2() {
        // Set directly so that startTask's check passes.
        this.superCalled = true;

        // 当录屏悬浮图标开始恢复时，先去初始化位置
        if (restorePositionOnStart) {
            WindowManager.LayoutParams para = getLayoutParams();

            Point position = loadSavedPosition();
            if (!position.equals(-1, -1)) {
                // 0 默认在中间
                int state = 0;
                // Example with a screen width of 1080 and an icon width of 100: a saved x of 1000
                // gives 1100, just past the right edge, so x becomes 980 with state 2; a saved x
                // of -40 gives 60, partly past the left edge, so x becomes 0 with state 1; a saved
                // x of 500 is kept. The y axis follows the same rules and overwrites state, which
                // is only logged.
                int viewWidth = position.x + container.getMeasuredWidth();
                if (viewWidth <= 0 || viewWidth >= container.getMeasuredWidth()) {
                    if (viewWidth > screenWidth) {
                        para.x = screenWidth - container.getMeasuredWidth();
                        state = 2;
                    } else {
                        para.x = position.x;
                    }
                } else {
                    para.x = 0;
                    state = 1;
                }
                LogUtil.i(logTag, "onStart setPositionX : " + para.x + ";state:" + state);

                int viewHeight = position.y + container.getMeasuredHeight();
                if (viewHeight <= 0 || viewHeight >= container.getMeasuredHeight()) {
                    if (viewHeight > screenHeight) {
                        para.y = screenHeight - container.getMeasuredHeight();
                        state = 2;
                    } else {
                        para.y = position.y;
                    }
                } else {
                    para.y = 0;
                    state = 1;
                }
                LogUtil.i(logTag, "onStart setPositionY : " + para.y + ";state:" + state);

            }

            // In window mode the edited params take effect when the view is added or updated.
            if (useMiToast) {
                // Toast方式需要重新设置位置
                toastHelper.toast.setGravity(Gravity.LEFT | Gravity.TOP, para.x, para.y);
            }
        }
    }
}
