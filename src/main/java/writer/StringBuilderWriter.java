/*
 * Writer that collects all output in memory and returns it from toString.
 */
package writer;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable, AutoCloseable {
    private final StringBuilder builder;

    /**
     * capacity is only the builder's initial size; the builder grows as text is appended.
     */
    public StringBuilderWriter(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    @Override // java.io.Writer
    public Writer append(char value) {
        this.builder.append(value);
        return this;
    }

    @Override // java.io.Writer, java.lang.Appendable
    public Writer append(CharSequence value) {
        this.builder.append(value);
        return this;
    }

    @Override // java.io.Writer, java.lang.Appendable
    public Writer append(CharSequence value, int start, int end) {
        this.builder.append(value, start, end);
        return this;
    }

    /**
     * Nothing is held outside the builder, so there is nothing to flush.
     */
    @Override // java.io.Writer, java.io.Flushable
    public void flush() {
    }

    /**
     * Closing keeps the builder, so writes after close still append and toString still returns
     * everything.
     */
    @Override // java.io.Writer, java.lang.AutoCloseable
    public void close() {
    }

    @Override // java.io.Writer
    public void write(String str) {
        // A null string is skipped instead of being appended as the text null, as StringBuilder
        // would do.
        if (str != null) {
            this.builder.append(str);
        }
    }

    @Override // java.io.Writer
    public void write(char[] chars, int offset, int length) {
        // A null array is skipped; StringBuilder checks offset and length and throws when they
        // fall outside the array.
        if (chars != null) {
            this.builder.append(chars, offset, length);
        }
    }

    public String toString() {
        return this.builder.toString();
    }
}
