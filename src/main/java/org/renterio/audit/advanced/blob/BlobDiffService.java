/*
 * Service contract exposing diff configuration, deciding whether two blobs can be diffed, and
 * producing their diff.
 */
package org.renterio.audit.advanced.blob;

import org.renterio.ecm.core.api.Blob;

public interface BlobDiffService {

    BlobDiffConfigDescriptor getConfig();

    DiffEligibility getEligibility(String beforeMimeType, String afterMimeType, Blob before, Blob after);

    DiffResult diff(Blob before, Blob after);
}
