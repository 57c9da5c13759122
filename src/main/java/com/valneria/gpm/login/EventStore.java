/*
 * Keeps login events grouped by flow name in the order they were added, so callers can peek at the
 * latest event of a flow or remove a flow's whole list at once. A list is created on the first add
 * for a name, and the name disappears again when its events are drained.
 */
package com.valneria.gpm.login;

import com.valneria.gpm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class EventStore {
    private HashMap<String, List<LoginEvent>> eventsByName = new HashMap<>();

    public EventStore() {
    }

    /**
     * Rejects a null event, but a null name is accepted as an ordinary key of the HashMap.
     */
    public void add(String name, LoginEvent loginEvent) {
        if (loginEvent == null) {
            throw new IllegalArgumentException("event can not be null");
        } else {
            if (this.eventsByName.get(name) == null) {
                List<LoginEvent> loginEvents = new ArrayList<>();
                loginEvents.add(loginEvent);
                this.eventsByName.put(name, loginEvents);
            } else {
                this.eventsByName.get(name).add(loginEvent);
            }

        }
    }

    /**
     * Returns the live key set, so a caller that drains while iterating must copy it first.
     */
    public Set<String> getNames() {
        return this.eventsByName.keySet();
    }

    public LoginEvent getLatest(String name) {
        List<LoginEvent> loginEvents = this.eventsByName.get(name);
        return loginEvents != null && loginEvents.size() != 0 ? loginEvents.get(loginEvents.size() - 1) : null;
    }

    public List<LoginEvent> takeEvents(String name) {
        return this.drainEvents(name);
    }

    /**
     * Removes the name entirely and returns its events with null entries dropped; an unknown name
     * or an empty list yields an immutable empty list.
     */
    public List<LoginEvent> drainEvents(String name) {
        List<LoginEvent> loginEvents = this.eventsByName.get(name);
        if (loginEvents != null && loginEvents.size() != 0) {
            List<LoginEvent> filtered = new ArrayList<>(loginEvents.size());
            for (LoginEvent item : loginEvents) {
                if (item == null) {
                    Logger.logCode(4, "SetEvent");
                } else {
                    filtered.add(item);
                }
            }
            this.eventsByName.remove(name);
            return filtered;
        } else {
            Logger.logCode(5, "SetEvent");
            return Collections.emptyList();
        }
    }
}
