/*
 * A panel that the user drags by its window position, which also tells drags apart from clicks.
 * handleTouch, called by PanelContainer, stores the down point and the window origin, moves the
 * window once the finger has travelled 8 px on either axis, and after a drag turns the release
 * into a cancel so the children see no click. Dragging is off in toast mode and while
 * dragLocked is set.
 */
package app.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public abstract class MovableClickFloatPanel extends MarkableFloatPanel {

    public IRecorderProtocol recorder;

    public float startX;

    public float startY;

    public float downRawX;

    public float downRawY;

    /**
     * 手指移动超过阈值后为false，抬起时不再当作点击处理
     */
    public boolean clickable = true;

    public boolean dragLocked = false;

    public MovableClickFloatPanel(Context context) {
        super(context);
        // Must come after super, whose init assigns layoutParams.flags wholesale; the window
        // starts non-focusable.
        unfocusWindow();
    }

    /**
     * 锁定拖动，锁定后不允许移动图标位置
     */
    public void lockDrag() {
        // Once locked, moves still clear clickable, so drags keep suppressing clicks, but the
        // window no longer moves.
        if (dragLocked) {
            return;
        }
        dragLocked = true;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        if (useMiToast) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            WindowManager.LayoutParams params = getLayoutParams();
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startX = params.x;
            startY = params.y;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            float offsetX = event.getRawX() - downRawX;
            float offsetY = event.getRawY() - downRawY;

            // Offsets are measured from the down point, not from the last move. Below 8 px nothing
            // moves and the event is not consumed, but clickable stays false once any move has
            // crossed the threshold.
            if (Math.abs(offsetX) >= 8.0F || Math.abs(offsetY) >= 8.0F) {
                clickable = false;
            } else {
                return false;
            }

            float x = startX + offsetX;
            float y = startY + offsetY;

            if (!dragLocked) {
                WindowManager.LayoutParams params = getLayoutParams();
                int oriX = params.x;
                int oriY = params.y;
                int windowWidth = container.getMeasuredWidth();
                int windowHeight = container.getMeasuredHeight();
                // Clamps the position into [0, screen - window]. Example: with screenWidth 1080, a
                // window width of 100, startX 950 and an offset of +80, the result of 1030 is set
                // to 980.
                if (x < 0) {
                    params.x = 0;
                } else if (x > screenWidth - windowWidth) {
                    params.x = (screenWidth - windowWidth);
                } else {
                    params.x = (int) (x);
                }
                if (y < 0) {
                    params.y = 0;
                } else if (y > screenHeight - windowHeight) {
                    params.y = (screenHeight - windowHeight);
                } else {
                    params.y = (int) (y);
                }
                // updateViewLayout is skipped when clamping leaves the position unchanged, for
                // example while the icon is pressed against an edge. Moves always return false, so
                // the children still receive them.
                if (params.x == oriX && params.y == oriY) {
                    return false;
                }
                try {
                    windowManager.updateViewLayout(container, params);
                } catch (Exception e) {
                    LogUtil.e("MovableClickFloatPanel[updateViewPosition]", e.getMessage(), e);
                }
                return false;
            }
            return false;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            // After a drag the release is passed on as a cancel, so the children leave their pressed
            // state without a click, and clickable is reset for the next gesture; a plain tap falls
            // through to normal dispatch, so the child's click runs.
            if (!clickable) {
                clickable = true;
                event.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            }
            break;
        }
        default: {
            return false;
        }
        }

        return false;
    }
}
