/*
 * Holds EventRecords in a synchronized deque; enqueue adds at the tail and dequeue removes from
 * that same tail, so records come out newest first.
 */
package com.valneria.gpm.event;

import java.util.Deque;
import java.util.LinkedList;

public class EventQueue {

    private Deque<EventRecord> queue;

    public EventQueue() {
        queue =new LinkedList<EventRecord>();
    }

    public synchronized boolean enqueue(EventRecord record) {
        // A null record is rejected with false and never stored.
        if (record == null) {
            return false;
        }
        queue.add(record);
        return true;
    }

    // Takes the most recently added record.
    public synchronized EventRecord dequeue() {
        // Returns null instead of throwing when nothing is queued.
        if (queue.isEmpty()) {
            return null;
        }
        return queue.removeLast();
    }
}
