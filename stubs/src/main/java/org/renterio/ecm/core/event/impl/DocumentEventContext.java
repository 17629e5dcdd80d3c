/*
 * Stand-in of the Renterio platform API: the context of an event about a document.
 */
package org.renterio.ecm.core.event.impl;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.EventContext;

public class DocumentEventContext extends EventContext {

    protected final DocumentModel source;

    public DocumentEventContext(DocumentModel source) {
        this.source = source;
    }

    public DocumentModel getSourceDocument() {
        return source;
    }
}
