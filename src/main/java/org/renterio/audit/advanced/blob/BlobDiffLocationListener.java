/*
 * Vetoes events that would put a BlobDiff document, or move anything already under /change-diff,
 * outside that container. It checks the source document and the destinationPath context property,
 * then refuses by flagging the event to bubble its exception and throwing.
 */
package org.renterio.audit.advanced.blob;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentSecurityException;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;

public class BlobDiffLocationListener implements EventListener {

    public static final String NAME = "blobDiffLocationListener";

    protected static final String CONTAINER_PATH = "/change-diff";

    @Override
    public void handleEvent(Event event) {
        if (!(event.getContext() instanceof DocumentEventContext context)) {
            return;
        }
        DocumentModel doc = context.getSourceDocument();
        if (doc == null) {
            return;
        }
        // On aboutToCreate only the document type counts; other events also guard any document
        // already inside the container.
        boolean fromContainer = !"aboutToCreate".equals(event.getName())
                && isInContainer(doc.getPathAsString());
        if (!fromContainer && !"BlobDiff".equals(doc.getType())) {
            return;
        }
        Object destination = context.getProperty("destinationPath");
        // A missing or non-string destination never passes, so the event is refused.
        if (destination instanceof String path && isInContainer(path)) {
            return;
        }
        event.markBubbleException();
        throw new DocumentSecurityException("Content diffs must stay under " + CONTAINER_PATH + ": refusing "
                + event.getName() + " of " + doc.getPathAsString() + " to " + destination);
    }

    protected static boolean isInContainer(String path) {
        // The trailing slash keeps sibling paths such as /change-diffs out, and null is never
        // inside.
        return path != null && (path.equals(CONTAINER_PATH) || path.startsWith(CONTAINER_PATH + "/"));
    }
}
