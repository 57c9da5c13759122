/*
 * Called by EventBus2.post, on the posting thread, for each subscribed event.
 */
package app.event;

public interface EventListener {
    void onEvent(Event event);
}
