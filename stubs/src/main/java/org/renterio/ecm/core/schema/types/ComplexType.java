/*
 * Stand-in of the Renterio platform API: a type made of named fields.
 */
package org.renterio.ecm.core.schema.types;

import java.util.List;

public class ComplexType extends Type {

    protected final List<Field> fields;

    public ComplexType(String name, List<Field> fields) {
        super(name);
        this.fields = fields;
    }

    public List<Field> getFields() {
        return fields;
    }
}
