/*
 * Identifies the two versions a blob diff compares, and the version series they belong to.
 */
package org.renterio.audit.advanced.blob;

import java.io.Serializable;

public record VersionContext(String previousVersionId, String previousVersionLabel, String newVersionId,
        String newVersionLabel, String versionSeriesId) implements Serializable {

    private static final long serialVersionUID = 1L;
}
