/*
 * Checks how a DiffRequest is written to and read back from a BlobDiff document model, the form of
 * its work id, and the values filled in on read when some were not written. It also checks that a
 * FrozenBlob survives Java serialization and resolves its content again through the provider it
 * names in BlobManager, and that it resolves to null when the provider is not registered, the key
 * is unknown or the blob came from no provider.
 */
package org.renterio.audit.advanced.blob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.DocumentModelImpl;
import org.renterio.ecm.core.blob.BlobInfo;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.InMemoryBlobProvider;
import org.renterio.runtime.api.Framework;

class DiffRequestTest {

    static final VersionContext VERSIONS = new VersionContext("v1", "1.0", "v2", "1.1", "series");

    static final FrozenBlob OLD = new FrozenBlob("mem", "k1", "a.xlsx", Documents.XLSX, "d1", 10);

    /**
     * NEW carries length -1 and OLD length 10; both name the provider mem.
     */
    static final FrozenBlob NEW = new FrozenBlob("mem", "k2", "b.xlsx", Documents.XLSX, "d2", -1);

    /**
     * Only the repository, title and old blob vary between tests; every other field is fixed.
     */
    static DiffRequest request(String repository, String title, FrozenBlob oldBlob) {
        return new DiffRequest(repository, "src", title, "file:content", oldBlob, NEW, VERSIONS, "alice",
                1700000000000L, "corr");
    }

    static DiffRequest roundTrip(DiffRequest request, DocumentModel diff) {
        request.writeTo(diff);
        return DiffRequest.readFrom(diff);
    }

    @Test
    void writtenRequestReadsBack() {
        DiffRequest request = request("default", "Report", OLD);

        assertEquals(request, roundTrip(request, new DocumentModelImpl("/change-diff", "diff", "BlobDiff")));
        // The work id joins the repository, the second argument, the xpath and the version ids as
        // v1>v2, with the suffix blobDiff.
        assertEquals("default:src:file:content:v1>v2:blobDiff", request.workId());
    }

    @Test
    void readingFillsWhatWasNotWritten() {
        Framework.deploy("OSGI-INF/blob-diff-service.xml");
        var session = CoreInstance.openCoreSession("default");
        var diff = session.createDocument(session.createDocumentModel("/change-diff", "diff", "BlobDiff"));
        // No provider or key: a blob not stored through a provider.
        var unmanaged = new FrozenBlob(null, null, "a.xlsx", Documents.XLSX, "d1", 10);

        DiffRequest read = roundTrip(request(null, null, unmanaged), diff);

        // With no title written, the document is titled from the second argument and the xpath.
        assertEquals("src - file:content", diff.getTitle());
        // Reading back yields repository default, title src and no old blob, so the unmanaged old
        // blob is not kept.
        assertEquals(request("default", "src", null), read);
    }

    @Test
    void frozenBlobResolvesThroughItsProvider() throws Exception {
        var manager = new BlobManager();
        var provider = new InMemoryBlobProvider("mem");
        manager.registerBlobProvider("mem", provider);
        // Resolution goes through the BlobManager service, so the provider is registered there
        // first.
        Framework.registerService(BlobManager.class, manager);
        var info = new BlobInfo();
        info.key = provider.writeBlob(Documents.fileBlob("content".getBytes(), "text/plain"));
        var frozen = FrozenBlob.of(provider.readBlob(info));
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(frozen);
        }

        try (var in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                var stream = ((FrozenBlob) in.readObject()).resolve().getStream()) {
            assertArrayEquals("content".getBytes(), stream.readAllBytes());
        }
        // An unregistered provider, an unknown key and a file blob with no provider all resolve to
        // null.
        assertNull(new FrozenBlob("other", frozen.key(), null, null, null, 7).resolve());
        assertNull(new FrozenBlob("mem", "unknown", null, null, null, 7).resolve());
        assertNull(FrozenBlob.of(Documents.fileBlob("content".getBytes(), "text/plain")).resolve());
    }
}
