/*
 * Keeps a listener list per channel name and event id and calls each subscribed listener in turn
 * when an event is posted; subscribe and unsubscribe may run while a post is iterating.
 */
package app.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to the listeners subscribed to a channel name and event id, on the posting
 * thread; listeners move view work to the main thread themselves.
 */
public class EventBus2 {
    private static final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    /**
     * Joins name and id, so channel "record" with id 1002 becomes "record#1002".
     */
    private static String key(String name, int eventId) {
        return name + '#' + eventId;
    }

    public static void subscribe(EventListener listener, String name, int... eventIds) {
        for (int id : eventIds) {
            // Creates each list atomically; copy-on-write lets post walk a snapshot while others
            // change the list.
            List<EventListener> list = listeners.computeIfAbsent(key(name, id), k -> new CopyOnWriteArrayList<>());
            // Repeated subscriptions add a listener once.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public static void unsubscribe(EventListener listener, EventRequest request, int... eventIds) {
        for (int id : eventIds) {
            List<EventListener> list = listeners.get(key(request.name, id));
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public static void post(EventRequest request, int eventId, Event.Priority priority, Object[] args) {
        List<EventListener> list = listeners.get(key(request.name, eventId));
        if (list == null) {
            return;
        }
        Event event = new Event(request.name, eventId, args);
        // A listener that throws stops the loop and the exception reaches the poster.
        for (EventListener listener : list) {
            listener.onEvent(event);
        }
    }
}
