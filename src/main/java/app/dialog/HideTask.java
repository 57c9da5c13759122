/*
 * Hides a panel without removing its window. In toast mode the container goes GONE. In window mode
 * animate=true does the same, while animate=false keeps the container visible and only makes a
 * focusable window non-focusable, saving that state in focusState so showTask can restore focus
 * later. In either mode shown is cleared, and stopTask runs only if the container was not already
 * GONE.
 */
package app.dialog;

import android.view.View;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class HideTask implements Runnable {
    public final FloatPanel panel;

    public final boolean animate;

    public HideTask(FloatPanel panel, boolean animate) {
        this.panel = panel;
        this.animate = animate;
    }

    @Override
    public void run() {
        if (panel.useMiToast) {
            panel.shown = false;
            if (panel.container != null && panel.container.getVisibility() != View.GONE) {
                panel.container.setVisibility(View.GONE);
                panel.runOnMainThread(panel.stopTask);
            }
        } else {
            boolean animate = this.animate;
            panel.shown = false;
            if (panel.container != null && panel.container.getVisibility() != View.GONE) {
                if (!animate) {
                    panel.focusState = panel.getFocusable();
                    // 透明悬浮窗的FLAG_NOT_FOCUSABLE设置
                    if (panel.focusState == 1) {
                        panel.unfocusWindow();
                        panel.refreshLayoutParams();
                    }
                } else {
                    panel.container.setVisibility(View.GONE);
                }
                panel.runOnMainThread(panel.stopTask);
            }
            LogUtil.i("PSR FloatPanel", "hideInner:" + animate);
        }
    }
}
