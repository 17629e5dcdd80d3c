/*
 * Stand-in of the Renterio platform API: a list of values of one type.
 */
package org.renterio.ecm.core.schema.types;

public class ListType extends Type {

    protected final Type fieldType;

    public ListType(String name, Type fieldType) {
        super(name);
        this.fieldType = fieldType;
    }

    public Type getFieldType() {
        return fieldType;
    }
}
