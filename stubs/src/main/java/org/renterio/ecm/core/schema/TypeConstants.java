/*
 * Stand-in of the Renterio platform API: the names of the built-in types.
 */
package org.renterio.ecm.core.schema;

import org.renterio.ecm.core.schema.types.Type;

public class TypeConstants {

    /** The blob type. */
    public static final String CONTENT = "content";

    private TypeConstants() {
    }

    public static boolean isContentType(Type type) {
        return type != null && CONTENT.equals(type.getName());
    }
}
