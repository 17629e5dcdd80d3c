/*
 * Lists the media entries of a Word zip container as word:image:name and digest pairs. extract
 * streams the blob once through a ZipInputStream and skips everything outside word/media/. It
 * screens each entry's declared sizes with isInflationBomb, then digests the entry's bytes through
 * the budget meter while that entry is current. A full inventory or a spent budget ends the walk,
 * while a single oversized or suspicious entry is only skipped; each case marks the result
 * truncated.
 */
package org.renterio.audit.advanced.blob.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.ecm.core.api.Blob;

/**
 * Inventory of a Word document (<code>.docx</code>): the <code>word/media/*</code> entries of its zip container.
 * <p>
 * Bytes are inventoried, not pixels.
 * <p>
 * The container is read as a zip: a legacy <code>.doc</code> is not one and yields no image.
 */
public class WordImageInventory extends AbstractImageInventory {

    private static final Logger log = LogManager.getLogger(WordImageInventory.class);

    /** Inflation ratio above which an entry larger than {@link #GRACE_ENTRY_SIZE} is taken for a bomb. */
    protected static final double MAX_INFLATION_RATIO = 100;

    /** Entry size up to which the inflation ratio is not checked. */
    protected static final long GRACE_ENTRY_SIZE = 100 * 1024;

    @Override
    public DiffableContent extract(Blob input, int maxLines) throws IOException {
        var inventory = new Inventory(maxLines, new ImageBudget(new HashMap<>()));
        ImageBudget budget = inventory.budget;
        // Entries are read strictly in order, so no temporary file is needed.
        try (InputStream is = input.getStream(); ZipInputStream zis = new ZipInputStream(is)) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
                if (entry.isDirectory() || !entry.getName().startsWith("word/media/")) {
                    continue;
                }
                if (inventory.isFull()) {
                    inventory.truncate(); // this media has not been read
                    break;
                }
                // E.g. word/media/image1.png gives image1.png and the identifier
                // word:image:image1.png.
                String name = entry.getName().substring("word/media/".length());
                if (isInflationBomb(entry)) {
                    log.warn("Skipping image {}: {} bytes deflated to {}, over the inventory budget", name,
                            entry.getSize(), entry.getCompressedSize());
                    // the entry is skipped, later ones may still fit
                    inventory.truncate();
                    continue;
                }
                // the entry name keys the digest
                String digest = digestOnce(budget, entry.getName(), () -> digestStream(newDigest(), budget.meter(zis)));
                if (budget.exhausted) {
                    inventory.truncate(); // budget spent: stop here
                    break;
                }
                // Unlike a spent budget, a null digest skips only this entry, and later entries
                // are still read.
                if (digest == null) {
                    log.warn("Skipping image {}: inflates past the {} byte inventory budget", name, maxImageBytes());
                    inventory.truncate(); // this image has not been read
                    continue;
                }
                inventory.add("word:image:" + name, digest);
            }
        }
        return inventory.result();
    }

    /**
     * Decompression bomb: an entry whose declared size is over the image budget, or that inflates too much for its
     * compressed size.
     */
    protected boolean isInflationBomb(ZipEntry entry) {
        long size = entry.getSize();
        long deflated = entry.getCompressedSize();
        // ZipInputStream reports -1 for sizes it does not yet know, so such entries pass here and
        // are limited only while being read.
        if (size < 0 || deflated <= 0) {
            return false; // sizes not known before the entry is read
        }
        // E.g. 1,000,000 bytes from 5,000 compressed is a ratio of 200 and is rejected; a 50 KiB
        // entry is never ratio-checked; anything over maxImageBytes is rejected whatever its
        // ratio.
        return size > maxImageBytes()
                || size > GRACE_ENTRY_SIZE && (double) size / deflated > MAX_INFLATION_RATIO;
    }

}
