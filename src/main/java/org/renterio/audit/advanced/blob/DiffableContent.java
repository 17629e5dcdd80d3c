/*
 * The bounded content an extractor takes from a blob: its lines, and whether the extractor cut
 * content off to stay within its bounds.
 */
package org.renterio.audit.advanced.blob;

import java.util.List;

public record DiffableContent(List<ContentLine> lines, boolean truncated) {

    /**
     * Content whose lines are compared by key.
     */
    public static DiffableContent keyed(List<ContentLine> lines, boolean truncated) {
        return new DiffableContent(lines, truncated);
    }
}
