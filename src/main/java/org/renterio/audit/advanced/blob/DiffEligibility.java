/*
 * Classifies whether two blobs can be diffed, mapping each skip outcome to the DiffStatus recorded
 * for it. ELIGIBLE and NOT_APPLICABLE carry no status, so they are not reportable and give no skip
 * reason.
 */
package org.renterio.audit.advanced.blob;

public enum DiffEligibility {
    ELIGIBLE(null),
    TOO_LARGE(DiffStatus.SKIPPED_TOO_LARGE),
    UNSUPPORTED_TYPE(DiffStatus.SKIPPED_UNSUPPORTED_TYPE),
    FORMAT_CHANGED(DiffStatus.SKIPPED_FORMAT_CHANGED),
    NOT_APPLICABLE(null);

    protected final DiffStatus status;

    DiffEligibility(DiffStatus status) {
        this.status = status;
    }

    public String getSkipReason() {
        return status == null ? null : status.value();
    }

    public boolean isReportable() {
        return status != null;
    }

    /**
     * Precedence runs NOT_APPLICABLE, TOO_LARGE, UNSUPPORTED_TYPE, then FORMAT_CHANGED, so
     * TOO_LARGE combined with UNSUPPORTED_TYPE gives TOO_LARGE.
     */
    public static DiffEligibility combine(DiffEligibility a, DiffEligibility b) {
        if (a == NOT_APPLICABLE || b == NOT_APPLICABLE) {
            return NOT_APPLICABLE;
        }
        if (a == TOO_LARGE || b == TOO_LARGE) {
            return TOO_LARGE;
        }
        if (a == UNSUPPORTED_TYPE || b == UNSUPPORTED_TYPE) {
            return UNSUPPORTED_TYPE;
        }
        if (a == FORMAT_CHANGED || b == FORMAT_CHANGED) {
            return FORMAT_CHANGED;
        }
        return ELIGIBLE;
    }
}
