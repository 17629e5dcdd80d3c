/*
 * The outcome of a blob diff: its status, its "- " and "+ " lines, and whether either side's
 * content was cut off.
 */
package org.renterio.audit.advanced.blob;

import java.util.List;

public record DiffResult(DiffStatus status, List<String> lines, boolean truncated) {
}
