/*
 * Stand-in of the Renterio platform API: a document, its identity and its properties by xpath.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;

public interface DocumentModel {

    String getId();

    String getType();

    /** The dc:title property. */
    String getTitle();

    String getPathAsString();

    String getRepositoryName();

    String[] getSchemas();

    /**
     * @throws org.renterio.ecm.core.api.model.PropertyNotFoundException when the xpath cannot be walked
     */
    Serializable getPropertyValue(String xpath);

    void setPropertyValue(String xpath, Serializable value);
}
