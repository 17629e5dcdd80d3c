/*
 * Holds the blob diff configuration read from XML by XMap: the xpaths of the blobs to diff, the
 * line cap of the extracted content and the size above which a blob is not diffed. Every
 * contribution has the same id, so they merge into one, the later winning wherever it sets a
 * value. With no xpath configured, every blob of the document is diffed.
 */
package org.renterio.audit.advanced.blob;

import java.util.ArrayList;
import java.util.List;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("configuration")
public class BlobDiffConfigDescriptor implements Descriptor {

    public static final String ID = "configuration";

    public static final int DEFAULT_MAX_LINES = 1000;

    public static final long DEFAULT_MAX_BLOB_SIZE = 50L << 20;

    @XNodeList(value = "xpaths/xpath", type = ArrayList.class, componentType = String.class)
    protected List<String> xpaths = new ArrayList<>();

    @XNode("maxLines")
    protected Integer maxLines;

    /** In bytes. */
    @XNode("maxBlobSize")
    protected Long maxBlobSize;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Descriptor merge(Descriptor o) {
        BlobDiffConfigDescriptor other = (BlobDiffConfigDescriptor) o;
        BlobDiffConfigDescriptor merged = new BlobDiffConfigDescriptor();
        merged.xpaths = Descriptor.getIfEmpty(other.xpaths, xpaths);
        merged.maxLines = ExtractorDescriptor.either(other.maxLines, maxLines);
        merged.maxBlobSize = ExtractorDescriptor.either(other.maxBlobSize, maxBlobSize);
        return merged;
    }

    public List<String> getXPaths() {
        return xpaths;
    }

    /** Whether every blob xpath of a document is diffed, as no xpath is configured. */
    public boolean isEveryXPath() {
        return xpaths.isEmpty();
    }

    public int getMaxLines() {
        return maxLines == null ? DEFAULT_MAX_LINES : maxLines;
    }

    public long getMaxBlobSize() {
        return maxBlobSize == null ? DEFAULT_MAX_BLOB_SIZE : maxBlobSize;
    }
}
