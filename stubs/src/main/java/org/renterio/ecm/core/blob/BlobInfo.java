/*
 * Stand-in of the Renterio platform API: what a blob provider needs to read a stored blob.
 */
package org.renterio.ecm.core.blob;

public class BlobInfo {

    public String key;

    public String filename;

    public String mimeType;

    public String digest;

    /** {@code null} when unknown. */
    public Long length;
}
