package app.event;

/** One posted event: its id (a record status such as 1002) and its arguments. */
public class Event {
    public enum Priority { NORMAL, HIGH }

    public final String name;
    public final int eventId;
    public final Object[] args;

    public Event(String name, int eventId, Object[] args) {
        this.name = name;
        this.eventId = eventId;
        this.args = args;
    }
}
