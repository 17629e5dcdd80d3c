/*
 * Keeps appended text verbatim in a StringBuilder until the running length would exceed the held
 * limit. From then on, it also streams every character, including the ones already held, as UTF-8
 * through an 8 KB byte buffer into a SHA-256 digest. The head keeps filling only up to the limit.
 * toString clones the live digest, so appends can continue after a read, and caches the compacted
 * string until the next overflowing append or clear.
 */
package org.renterio.audit.advanced.blob.extractor;

import java.nio.CharBuffer;
import java.security.MessageDigest;

import org.renterio.audit.advanced.blob.ContentLine;
import org.renterio.ecm.core.api.RenterioException;

/**
 * Accumulates character sequences into a string whose huge case is bounded in memory: content up to the held length is
 * kept verbatim, and larger content is remembered as a prefix plus the SHA-256 of the whole content (see
 * {@link ContentLine}).
 * <p>
 * The SHA-256 digest is only computed once the content first overflows the held length. A pair of surrogates split
 * across two appended sequences is recomposed, an isolated surrogate is digested as {@code '?'}.
 */
public class BoundedText {

    /**
     * Minimum prefix kept verbatim.
     */
    public static final int HELD_LENGTH = 32767;

    protected static final int BUFFER_SIZE = 8192;

    protected final int maxValueLength;

    /**
     * The larger of HELD_LENGTH and maxValueLength: 100 gives 32767, and 50000 gives 50000.
     */
    protected final int held;

    protected final StringBuilder head = new StringBuilder();

    /**
     * Counts UTF-16 chars, including those past the head, so it can exceed head.length() and the
     * int range.
     */
    protected long length;

    protected MessageDigest digest;

    /**
     * Allocated on the first overflow and kept by clear() for reuse.
     */
    protected byte[] buffer;

    protected int buffered;

    /**
     * Zero means nothing is pending, which works because zero is never a surrogate.
     */
    protected char pendingHigh;

    protected String compacted;

    /**
     * @param maxValueLength maximum length of the compacted value; the string is remembered verbatim while its length
     *            stays below the larger of it and {@link #HELD_LENGTH}
     */
    public BoundedText(int maxValueLength) {
        this.maxValueLength = maxValueLength;
        held = Math.max(HELD_LENGTH, maxValueLength);
    }

    /**
     * @param start index of the first character in {@code chars}
     * @param count number of characters from {@code chars} to append
     */
    public BoundedText append(char[] chars, int start, int count) {
        return append(CharBuffer.wrap(chars, start, count));
    }

    public BoundedText append(char c) {
        return append(String.valueOf(c));
    }

    public BoundedText append(CharSequence text) {
        int count = text.length();
        // With held 32767 and length 32760, a count of 7 stays verbatim, but a count of 8 switches
        // to digesting.
        if (digest == null && length + count <= held) {
            head.append(text);
            length += count;
            return this;
        }
        if (digest == null) {
            digest = ContentLine.sha256();
            if (buffer == null) {
                buffer = new byte[BUFFER_SIZE];
            }
            // The held chars are digested first so the hash covers the content in append order.
            feed(head);
        }
        // With head at 32760 and 10 new chars, room is 7, so 7 are kept and later appends keep
        // none.
        int room = held - head.length();
        if (room > 0) {
            head.append(text, 0, Math.min(count, room));
        }
        feed(text);
        length += count;
        compacted = null;
        return this;
    }

    /** @return number of characters appended so far */
    public long length() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void clear() {
        head.setLength(0);
        length = 0;
        // The buffer is kept, and buffered is reset so no stale bytes are hashed.
        digest = null;
        buffered = 0;
        pendingHigh = 0;
        compacted = null;
    }

    /**
     * @return the verbatim content when it fits below the limit, the compacted value otherwise; cached until the next
     *         {@link #append}
     */
    @Override
    public String toString() {
        if (digest == null) {
            return head.toString();
        }
        if (compacted == null) {
            // Pending bytes must reach the digest before cloning, and the clone is finalized so
            // the live digest continues.
            flush();
            MessageDigest whole = copy(digest);
            // The '?' goes only into the clone; the live state keeps the high surrogate so a later
            // low one can still pair.
            if (pendingHigh != 0) {
                // a surrogate left dangling is an isolated one
                whole.update((byte) '?');
            }
            compacted = ContentLine.compacted(head, length, whole.digest(), maxValueLength);
        }
        return compacted;
    }

    /**
     * Encodes characters as UTF-8 into the digest buffer, with surrogate pairs closed across sequences.
     */
    protected void feed(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (pendingHigh != 0) {
                char high = pendingHigh;
                pendingHigh = 0;
                if (Character.isLowSurrogate(c)) {
                    encode(Character.toCodePoint(high, c));
                    continue;
                }
                // A high surrogate not followed by a low one becomes '?', and c is then handled
                // normally.
                encode('?');
            }
            if (Character.isHighSurrogate(c)) {
                pendingHigh = c;
            } else {
                encode(Character.isLowSurrogate(c) ? '?' : c);
            }
        }
    }

    protected void encode(int codePoint) {
        // Keeps room for a 4-byte sequence: at 8189 buffered bytes the buffer is flushed first.
        if (buffered > buffer.length - 4) {
            flush();
        }
        if (codePoint < 0x80) {
            buffer[buffered++] = (byte) codePoint;
        } else if (codePoint < 0x800) {
            buffer[buffered++] = (byte) (0xC0 | codePoint >> 6);
            buffer[buffered++] = (byte) (0x80 | codePoint & 0x3F);
        } else if (codePoint < 0x10000) {
            buffer[buffered++] = (byte) (0xE0 | codePoint >> 12);
            buffer[buffered++] = (byte) (0x80 | codePoint >> 6 & 0x3F);
            buffer[buffered++] = (byte) (0x80 | codePoint & 0x3F);
        } else {
            buffer[buffered++] = (byte) (0xF0 | codePoint >> 18);
            buffer[buffered++] = (byte) (0x80 | codePoint >> 12 & 0x3F);
            buffer[buffered++] = (byte) (0x80 | codePoint >> 6 & 0x3F);
            buffer[buffered++] = (byte) (0x80 | codePoint & 0x3F);
        }
    }

    protected void flush() {
        digest.update(buffer, 0, buffered);
        buffered = 0;
    }

    protected static MessageDigest copy(MessageDigest digest) {
        try {
            // The checked clone failure is rethrown unchecked so callers of toString need no
            // handling.
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RenterioException("SHA-256 digests cannot be copied on this JVM", e);
        }
    }

}
