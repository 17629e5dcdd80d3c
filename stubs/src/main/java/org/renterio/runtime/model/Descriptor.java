/*
 * Stand-in of the Renterio platform API: a contribution to an extension point, merged with the
 * earlier contributions of the same id.
 */
package org.renterio.runtime.model;

import java.util.Collection;
import java.util.Map;

public interface Descriptor {

    String getId();

    /** Merges {@code other}, the later contribution, over this one. */
    Descriptor merge(Descriptor other);

    /** {@code value}, unless it is null or empty. */
    static <T> T getIfEmpty(T value, T fallback) {
        if (value == null || value instanceof Collection<?> collection && collection.isEmpty()
                || value instanceof Map<?, ?> map && map.isEmpty()
                || value instanceof CharSequence text && text.length() == 0) {
            return fallback;
        }
        return value;
    }
}
