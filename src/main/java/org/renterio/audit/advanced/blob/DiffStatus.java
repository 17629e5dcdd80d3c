/*
 * Lists the outcomes of a blob diff, each with a stored value and an optional audit comment.
 * value() gives the stored form and of(String) maps it back, so values must stay distinct across
 * constants. The constants with a null audit comment give the audit event no comment.
 */
package org.renterio.audit.advanced.blob;

/**
 * The outcome of a blob diff.
 */
public enum DiffStatus {

    /**
     * The diff was produced.
     */
    OK("ok", "binary content modified between versions"),

    /**
     * Skipped because an input is too large.
     */
    SKIPPED_TOO_LARGE("skippedTooLarge", "binary changed (too large)"),

    /**
     * Skipped because the format is not supported.
     */
    SKIPPED_UNSUPPORTED_TYPE("skippedUnsupportedType", "binary changed (unsupported format)"),

    /**
     * Skipped because the format changed between versions.
     */
    SKIPPED_FORMAT_CHANGED("skippedFormatChanged", "binary changed (format changed)"),

    /**
     * Skipped because the blob is not managed by a provider.
     */
    SKIPPED_NOT_MANAGED("skippedNotManaged", "binary changed (blob not managed by a provider)"),

    /**
     * Skipped because list entries were also removed or moved, so the previous file is unknown.
     */
    SKIPPED_LIST_CHANGED("skippedListChanged",
            "binary changed (list entries also removed or moved, previous file unknown)"),

    /**
     * Skipped because the content was replaced.
     */
    SKIPPED_CONTENT_REPLACED("skippedContentReplaced", null),

    /**
     * No usable diff.
     */
    ERROR("error", null);

    /**
     * This is the persisted code that of looks up, so it must be unique among the constants.
     */
    protected final String value;

    /**
     * Comment for the audit event, {@code null} when there is none.
     */
    protected final String auditComment;

    DiffStatus(String value, String auditComment) {
        this.value = value;
        this.auditComment = auditComment;
    }

    public String value() {
        return value;
    }

    public String auditComment() {
        return auditComment;
    }

    public static DiffStatus of(String value) {
        for (DiffStatus status : values()) {
            // Comparing from the constant's side means a null argument matches nothing and ends in
            // the exception below, not in a NullPointerException.
            if (status.value.equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown diff status: " + value);
    }
}
