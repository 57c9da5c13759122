/*
 * Root FrameLayout of a FloatPanel. It feeds the panel key events through KeyEvent.dispatch,
 * filters touches that land outside its first child, and keeps the panel's screen size in step
 * with configuration changes. panel must be a FloatPanel, since every use casts it.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PanelContainer extends FrameLayout {
    /**
     * Set on each touch-down. While it is true, the rest of that gesture is consumed here and
     * never reaches handleTouch or the children.
     */
    public boolean outsideTouch = false;

    public PanelContainer(Context context) {
        super(context);
    }

    public FloatPanelHost panel;

    private Resources defaultResources;

    // -----------------------------------------------------------------------------
    //      dispatch事件重写
    // -----------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The panel acts both as the KeyEvent.Callback and as the target. The container's
        // KeyDispatcherState lets startTracking in onKeyDown and isTracking in onKeyUp work across
        // a key-down and key-up pair, and keys the panel does not handle go to normal dispatch.
        if (panel != null && event.dispatch((FloatPanel) panel, ((FloatPanel) panel).container != null
                ? ((FloatPanel) panel).container.getKeyDispatcherState() : null, (FloatPanel) panel)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (panel != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    int rawX = (int) event.getX();
                    int rawY = (int) event.getY();
                    View childToCheck = getChildCount() <= 0 ? null : getChildAt(0);
                    // 按在第一个子view外（留5像素余量）
                    if (childToCheck != null && (rawX < -5 || rawY < -5 || rawX > childToCheck.getX() + childToCheck.getWidth() + 5
                            || rawY > childToCheck.getY() + childToCheck.getHeight() + 5)) {
                        this.outsideTouch = true;
                        FloatPanel mPanel = (FloatPanel) panel;
                        if (mPanel.dismissOnTouchOutside) {
                            mPanel.runOnMainThread(mPanel.dismissTask);
                        }
                        return true;
                    }
                    this.outsideTouch = false;
                    if (panel != null) {
                        FloatPanel mPanel = (FloatPanel) panel;
                        // The screen size is refreshed from the current Activity configuration at
                        // the start of every gesture that lands inside, before handleTouch sees
                        // it.
                        mPanel.updateScreenSize(null);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (outsideTouch) {
                        return true;
                    }
                    break;
                }
            }
        }
        if (panel != null && ((FloatPanel) panel).handleTouch(event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    // -----------------------------------------------------------------------------
    //      resource重写
    // -----------------------------------------------------------------------------
    @Override
    public Resources getResources() {
        // The returned Resources are a separate instance from a configuration context over a
        // default Configuration, so anything resolved through this view uses the values it sets
        // (a font scale of 1) rather than the device's; the shared Resources stay untouched.
        Resources resources = super.getResources();

        // 资源始终使用默认的Configuration
        Configuration config = new Configuration();
        config.setToDefaults();

        if (resources != null) {
            if (defaultResources == null) {
                defaultResources = getContext().createConfigurationContext(config).getResources();
            }
            return defaultResources;
        }

        return resources != null ? resources : super.getResources();
    }

    // -----------------------------------------------------------------------------
    //      configuration重写
    // -----------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the panel's screen size from the new orientation, then redraws.
        super.onConfigurationChanged(newConfig);
        defaultResources = null;
        if (panel != null) {
            ((FloatPanel) panel).updateScreenSize(newConfig);
        }
        postInvalidate();
    }

    public interface FloatPanelHost {

    }
}
