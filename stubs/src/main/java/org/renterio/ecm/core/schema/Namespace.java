/*
 * Stand-in of the Renterio platform API: the namespace of a schema and its prefix.
 */
package org.renterio.ecm.core.schema;

public class Namespace {

    public final String prefix;

    public Namespace(String prefix) {
        this.prefix = prefix;
    }

    public boolean hasPrefix() {
        return prefix != null && !prefix.isEmpty();
    }
}
