/*
 * Stand-in of the Renterio platform API: a named property type.
 */
package org.renterio.ecm.core.schema.types;

public class Type {

    protected final String name;

    public Type(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
