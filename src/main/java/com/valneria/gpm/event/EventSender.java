/*
 * Runs as a daemon thread that waits on the semaphore and takes one record from the queue per
 * permit. Each record either becomes the current session marker or is sent as an "apm_step_event"
 * report carrying that marker's category. Producers are expected to release one permit for each
 * record they enqueue; a permit alone only wakes the loop.
 */
package com.valneria.gpm.event;

import android.content.Context;

import com.valneria.gpm.portal.PortalChannel;
import com.valneria.gpm.reporter.ReportBuilder;
import com.valneria.gpm.util.Logger;

import java.util.concurrent.Semaphore;

/**
 * Sends the step events that EventRecorder queues, one for each semaphore permit. A marker record
 * links the following events to a session name.
 */
public class EventSender extends Thread {
    private final EventQueue queue;
    private final Semaphore semaphore;
    /**
     * Empty until the first marker arrives, and replaced by each later marker; events sent before
     * any marker carry "".
     */
    private String linkedSession = "";

    public EventSender(EventQueue queue, Semaphore semaphore, Context context, PortalChannel portal) {
        this.queue = queue;
        this.semaphore = semaphore;
        setName("APM-EventSender");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                // Interrupting the thread while it waits ends the loop and the thread.
                return;
            }
            EventRecord record = queue.dequeue();
            if (record == null) {
                // A permit with nothing queued is consumed without sending anything.
                continue;
            }
            if (record.isMarker) {
                linkedSession = record.category;
                // Markers are never sent themselves; they only change the session attached to the
                // events that follow.
                continue;
            }
            new ReportBuilder("apm_step_event")
                    .add("category", record.category)
                    .add("value", String.valueOf(record.value))
                    .add("extra", String.valueOf(record.extra))
                    .add("detail", String.valueOf(record.detail))
                    .add("description", record.description)
                    .add("note", record.note)
                    .add("interval", String.valueOf(record.interval))
                    .add("sequence_id", String.valueOf(record.sequenceId))
                    .add("linked_session", linkedSession)
                    .finish()
                    .send();
            Logger.debug("step event sent: " + record.category);
        }
    }
}
