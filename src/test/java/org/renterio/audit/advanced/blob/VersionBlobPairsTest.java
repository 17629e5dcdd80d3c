/*
 * Checks how VersionBlobPairs pairs the blobs of a previous and a current document version by
 * xpath, and how holdsBlob looks for a blob, under the configuration of the deployed blob diff
 * service. registerSchemas runs before each test: it deploys that service, registers a file schema
 * with one content field and a files schema whose list entries hold a file and a filename, then
 * clears the VersionBlobPairs cache. Each expected BlobPair gives an xpath, the previous blob, the
 * current blob and a flag.
 */
package org.renterio.audit.advanced.blob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renterio.audit.advanced.blob.VersionBlobPairs.BlobPair;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.DocumentModelImpl;
import org.renterio.ecm.core.api.impl.blob.FileBlob;
import org.renterio.ecm.core.schema.Namespace;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.core.schema.TypeConstants;
import org.renterio.ecm.core.schema.types.ComplexType;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.ListType;
import org.renterio.ecm.core.schema.types.QName;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.ecm.core.schema.types.Type;
import org.renterio.runtime.api.Framework;

class VersionBlobPairsTest {

    static final Blob A = blob("a");

    static final Blob B = blob("b");

    static final Blob C = blob("c");

    static final Blob D = blob("d");

    static Blob blob(String digest) {
        // One letter per blob keeps A to D distinct, and the letter shows in the filename, such as
        // a.txt for A.
        return new FileBlob(null, "text/plain", null, digest + ".txt", digest);
    }

    static Field field(String name, Type type) {
        return new Field(new QName(name), type);
    }

    /** A document with file:content and the files of files:files, a null standing for an entry without file. */
    static DocumentModel document(Blob content, Blob... files) {
        var doc = new DocumentModelImpl("/", "doc", "File", "dublincore", "file", "files");
        doc.setPropertyValue("file:content", (Serializable) content);
        var entries = new ArrayList<HashMap<String, Serializable>>();
        for (Blob file : files) {
            var entry = new HashMap<String, Serializable>();
            entry.put("file", (Serializable) file);
            entries.add(entry);
        }
        doc.setPropertyValue("files:files", entries);
        return doc;
    }

    @BeforeEach
    void registerSchemas() {
        Framework.deploy("OSGI-INF/blob-diff-service.xml");
        var schemas = new SchemaManager();
        schemas.registerSchema(new Schema("file", new Namespace("file"),
                List.of(field("content", new Type(TypeConstants.CONTENT)))));
        var entry = new ComplexType("entry",
                List.of(field("file", new Type(TypeConstants.CONTENT)), field("filename", new Type("string"))));
        schemas.registerSchema(new Schema("files", new Namespace(""), List.of(field("files", new ListType("list",
                entry)))));
        Framework.registerService(SchemaManager.class, schemas);
        VersionBlobPairs.clearCache();
    }

    static BlobDiffConfigDescriptor everyXPath() {
        return Framework.getService(BlobDiffService.class).getConfig();
    }

    @Test
    void pairsEveryBlobOfTheSchemas() {
        // Content A becomes B. Entry 0 holds A in both versions and gives no pair. Entry 1 goes
        // from B to C with the list length unchanged, so B is its previous file and the flag stays
        // false.
        assertEquals(
                List.of(new BlobPair("file:content", A, B, false), new BlobPair("files:files/1/file", B, C, false)),
                VersionBlobPairs.of(document(A, A, B), document(B, A, C), everyXPath()));
    }

    /**
     * file:content is listed even when it is null in both versions. When B leaves and C and D
     * arrive, the new entries get a null previous blob and the flag set, while adding C alone
     * gives no pair for it.
     */
    @Test
    void listEntriesPairByDigest() {
        // B removed while C and D were added: their previous files are unknown
        assertEquals(List.of(new BlobPair("file:content", null, null, false),
                new BlobPair("files:files/1/file", null, C, true), new BlobPair("files:files/2/file", null, D, true)),
                VersionBlobPairs.of(document(null, A, B), document(null, A, C, D), everyXPath()));
        // a pure addition is no change
        assertEquals(List.of(new BlobPair("file:content", null, null, false)),
                VersionBlobPairs.of(document(null, A), document(null, A, C), everyXPath()));
    }

    @Test
    void configuredXPathsArePairedAsTheyAre() {
        Framework.deploy("OSGI-INF/blob-diff-service.xml", "OSGI-INF/blob-diff-test-contrib.xml");
        var config = Framework.getService(BlobDiffService.class).getConfig();

        // With the test contribution, only file:content and entry 0 come back, even when unchanged
        // (A to A). Entry 0 is paired by position, and the previous version has no entries, hence
        // null.
        assertEquals(List.of(new BlobPair("file:content", A, A, false), new BlobPair("files:files/0/file", null, C,
                false)), VersionBlobPairs.of(document(A), document(A, C, B), config));
        assertTrue(VersionBlobPairs.holdsBlob(document(null, C), config));
        // C sits at index 1, outside the configured entry 0, while holdsBlobInAnySchema expects
        // this same document to hold a blob under everyXPath.
        assertFalse(VersionBlobPairs.holdsBlob(document(null, null, C), config));
    }

    @Test
    void holdsBlobInAnySchema() {
        assertTrue(VersionBlobPairs.holdsBlob(document(null, null, C), everyXPath()));
        assertTrue(VersionBlobPairs.holdsBlob(document(A), everyXPath()));
        // The cast passes one null entry rather than a null varargs array, so the list has an
        // entry but no file anywhere.
        assertFalse(VersionBlobPairs.holdsBlob(document(null, (Blob) null), everyXPath()));
    }
}
