/*
 * Stand-in of the Renterio platform API: a session on an in-memory repository whose documents are
 * kept by path under a root "/". Creating and moving a document fire aboutToCreate and aboutToMove
 * through the event service, with the target parent's path as the destinationPath property; a
 * listener that refuses the event leaves the repository unchanged.
 */
package org.renterio.ecm.core.api;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.renterio.ecm.core.api.impl.DocumentModelImpl;
import org.renterio.ecm.core.event.EventService;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.ecm.core.event.impl.EventImpl;
import org.renterio.runtime.api.Framework;

public class CoreSession {

    protected final String repositoryName;

    /** The repository's documents by path, shared by every session on it. */
    protected final Map<String, DocumentModelImpl> documents;

    public CoreSession(String repositoryName, Map<String, DocumentModelImpl> documents) {
        this.repositoryName = repositoryName;
        this.documents = documents;
        documents.computeIfAbsent("/", path -> new DocumentModelImpl(null, null, "Root"))
                 .attach(repositoryName, "root");
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public boolean exists(DocumentRef ref) {
        return documents.containsKey(ref.reference());
    }

    public DocumentModel getDocument(DocumentRef ref) {
        DocumentModel doc = documents.get(ref.reference());
        if (doc == null) {
            throw new RenterioException("No document at " + ref.reference());
        }
        return doc;
    }

    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        return new DocumentModelImpl(parentPath, name, type);
    }

    public DocumentModel createDocument(DocumentModel model) {
        DocumentModelImpl doc = (DocumentModelImpl) model;
        String parentPath = getDocument(new PathRef(parentOf(doc.getPathAsString()))).getPathAsString();
        fire("aboutToCreate", doc, parentPath);
        doc.attach(repositoryName, UUID.randomUUID().toString());
        documents.put(doc.getPathAsString(), doc);
        return doc;
    }

    public DocumentModel move(DocumentRef src, DocumentRef dstParent, String name) {
        DocumentModelImpl doc = (DocumentModelImpl) getDocument(src);
        String parentPath = getDocument(dstParent).getPathAsString();
        fire("aboutToMove", doc, parentPath);
        String from = doc.getPathAsString();
        doc.setPath(parentPath, name == null ? doc.getName() : name);
        String to = doc.getPathAsString();
        // the document and everything below it change path
        for (String path : new ArrayList<>(documents.keySet())) {
            if (path.equals(from) || path.startsWith(from + "/")) {
                DocumentModelImpl moved = documents.remove(path);
                String target = to + path.substring(from.length());
                moved.setPath(parentOf(target), moved.getName());
                documents.put(target, moved);
            }
        }
        return doc;
    }

    /** Changes are kept as they are made: nothing is pending. */
    public void save() {
    }

    protected void fire(String eventName, DocumentModel doc, String destinationPath) {
        EventService events = Framework.getService(EventService.class);
        if (events != null) {
            DocumentEventContext context = new DocumentEventContext(doc);
            context.setProperty("destinationPath", destinationPath);
            events.fireEvent(new EventImpl(eventName, context));
        }
    }

    protected static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }
}
