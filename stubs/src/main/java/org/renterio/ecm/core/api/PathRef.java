/*
 * Stand-in of the Renterio platform API: a document reference by path.
 */
package org.renterio.ecm.core.api;

public record PathRef(String reference) implements DocumentRef {
}
