/*
 * Stand-in of the Renterio platform API: a field name.
 */
package org.renterio.ecm.core.schema.types;

public record QName(String getLocalName) {
}
