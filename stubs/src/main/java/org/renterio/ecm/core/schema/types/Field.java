/*
 * Stand-in of the Renterio platform API: a named field of a complex type.
 */
package org.renterio.ecm.core.schema.types;

public record Field(QName getName, Type getType) {
}
