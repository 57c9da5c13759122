/*
 * Lists the policies a channel can apply when a send finds its buffer full.
 */
package channels;

public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST;

    private static final s9.a_2 $ENTRIES = s9.b_2.a(values());
}
