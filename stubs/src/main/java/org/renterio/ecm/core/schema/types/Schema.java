/*
 * Stand-in of the Renterio platform API: a schema, the top-level fields of a namespace.
 */
package org.renterio.ecm.core.schema.types;

import java.util.List;

import org.renterio.ecm.core.schema.Namespace;

public class Schema extends ComplexType {

    protected final Namespace namespace;

    public Schema(String name, Namespace namespace, List<Field> fields) {
        super(name, fields);
        this.namespace = namespace;
    }

    public Namespace getNamespace() {
        return namespace;
    }
}
