/*
 * Pluggable strategy that turns a blob into bounded diffable content, optionally configured from
 * string parameters before extraction.
 */
package org.renterio.audit.advanced.blob;

import java.io.IOException;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;

public interface BlobContentExtractor {

    String MAX_VALUE_LENGTH = "maxValueLength";

    static int maxValueLength(Map<String, String> params) {
        String value = params.get(MAX_VALUE_LENGTH);
        // A missing key yields 4096, and a non-numeric value throws NumberFormatException.
        return value == null ? 4096 : Integer.parseInt(value.trim());
    }

    DiffableContent extract(Blob blob, int maxBytes) throws IOException;

    default void init(Map<String, String> params) {
        // no-op
    }
}
