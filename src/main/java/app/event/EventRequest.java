package app.event;

/** Names the channel an event is posted to or unsubscribed from. */
public class EventRequest {
    public final String name;
    public final Object extra;

    public EventRequest(String name, Object extra) {
        this.name = name;
        this.extra = extra;
    }
}
