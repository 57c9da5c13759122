/*
 * Holds one event or marker in public mutable fields. reset, which the constructor also calls,
 * restores defaults: category "_DEFAULT_", zero numbers and empty strings, so a new record has no
 * null strings until a caller assigns one.
 */
package com.valneria.gpm.event;

public class EventRecord {
    public boolean isMarker;
    public String category;
    public int value;
    public int extra;
    public int detail;
    public String description;
    public int status;
    public long timestamp;
    public long interval;
    public int sequenceId;
    public String tag;
    public String extraInfo;
    public String note;
    public String source;

    public EventRecord() {
        reset();
    }

    /**
     * Makes a record reusable by putting back every constructor default.
     */
    public void reset() {
        isMarker = false;
        category = "_DEFAULT_";
        value = 0;
        extra = 0;
        detail = 0;
        description = "";
        status = 0;
        timestamp = 0;
        interval = 0;
        sequenceId = 0;
        tag = "";
        extraInfo = "";
        note = "";
        source = "";
    }
}
