/*
 * Replays a tap on the root layout, so RecordView.onClick runs its state-based action.
 */
package app.fenterix;

public class ViewClickTask implements Runnable {
    public final RecordView view;

    public ViewClickTask(RecordView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.onClick(view.rootLayout);
    }
}
