/*
 * Builds EventRecords and passes them to an EventSender thread through a shared EventQueue and a
 * Semaphore that starts with no permits. Each enqueue is followed by one release, so the permit
 * count follows the number of queued records. The sender is created and started on the first
 * recordEvent; recordMarker only queues, and its records wait until a recordEvent starts the
 * sender. Per-category last timestamps let each event carry the time since the previous event in
 * its category.
 */
package com.valneria.gpm.event;

import android.content.Context;

import com.valneria.gpm.util.Logger;
import com.valneria.gpm.portal.PortalChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class EventRecorder {

    private EventQueue queue;
    private Context context;
    private Random random;
    private EventSender sender;
    private Map<String, Long> lastTimes;
    private Semaphore semaphore = null;
    private PortalChannel reporter;

    public EventRecorder(Context context, PortalChannel reporter) {
        this.context = context;
        queue = new EventQueue();
        semaphore = new Semaphore(0);
        random = new Random();
        sender = null;
        lastTimes = new HashMap<>();
        this.reporter = reporter;
    }

    public void recordEvent(String category, int value, int extra, int detail, String description, String note) {
        // The sender starts before the null-category check, so even a rejected first call starts
        // the thread.
        if (sender == null) {
            sender = new EventSender(queue, semaphore, context, reporter);
            sender.start();
        }
        if (category == null) {
            Logger.error("EventCategory is NULL");
            return;
        }
        // Null or empty description and note become "NA", so queued records never carry empty
        // values here.
        if (description == null || description.length() == 0) {
            description = "NA";
        }
        if (note == null || note.length() == 0) {
            note = "NA";
        }

        EventRecord record = new EventRecord();

        record.category = category;
        record.value = value;
        record.extra = extra;
        record.detail = detail;
        record.description = description;
        record.note = note;
        record.timestamp = System.currentTimeMillis();
        // Example: an event in a category last recorded at 1000 ms, now at 1500 ms, gets interval
        // 500; the first event in a category gets 0.
        Long lastTime = lastTimes.get(category);
        if (lastTime != null) {
            record.interval = record.timestamp - lastTime;
        } else {
            record.interval = 0;
        }
        lastTimes.put(category, record.timestamp);
        // The sequence id is random, so two records can share one.
        record.sequenceId = random.nextInt();

        queue.enqueue(record);
        semaphore.release();
    }

    /**
     * Markers skip the sender start, the "NA" defaults and the timing, so timestamp and interval
     * stay 0.
     */
    public void recordMarker(String category) {
        EventRecord record = new EventRecord();
        record.isMarker = true;
        record.category = category;

        queue.enqueue(record);
        semaphore.release();
    }
}
