/*
 * Makes the panel's window focusable again, applies the change, and resets focusState so that no
 * further restore is scheduled.
 */
package app.dialog;

public class FocusRestoreTask implements Runnable {
    public final FloatPanel panel;

    public FocusRestoreTask(FloatPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.focusWindow();
        panel.refreshLayoutParams();
        panel.focusState = -1;
    }
}
