/*
 * Stand-in of the Renterio platform API: a blob provider that keeps contents in memory under the
 * hex SHA-256 of their bytes. Its blobs have a stream and no file.
 */
package org.renterio.ecm.core.blob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renterio.ecm.core.api.Blob;

public class InMemoryBlobProvider implements BlobProvider {

    protected final String id;

    protected final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    public InMemoryBlobProvider(String id) {
        this.id = id;
    }

    @Override
    public String writeBlob(Blob blob) throws IOException {
        byte[] bytes;
        try (InputStream in = blob.getStream()) {
            bytes = in.readAllBytes();
        }
        String key;
        try {
            key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        contents.put(key, bytes);
        return key;
    }

    @Override
    public Blob readBlob(BlobInfo info) throws IOException {
        byte[] bytes = contents.get(info.key);
        if (bytes == null) {
            throw new IOException("No content under " + info.key + " in blob provider " + id);
        }
        return new StoredBlob(id, info.key, bytes, info.filename, info.mimeType, info.digest);
    }

    protected record StoredBlob(String providerId, String key, byte[] bytes, String filename, String mimeType,
            String digest) implements ManagedBlob, Serializable {

        @Override
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public File getFile() {
            return null;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public String getEncoding() {
            // Always null, because this stub's BlobInfo has no encoding, while the platform's
            // BlobInfo carries one for the blob it reads.
            return null;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String getDigest() {
            return digest;
        }

        @Override
        public long getLength() {
            return bytes.length;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
