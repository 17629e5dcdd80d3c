/*
 * Digests the encoded bytes of embedded images into keyed inventory lines for the subclasses'
 * extract methods. An extractor creates one ImageBudget per file and one Inventory that carries
 * it. Each image then goes through digestOnce, which checks the shared digest map first, so an
 * identity seen before costs no reading and a failure is remembered as null. The digester reads
 * through meter, so every byte counts against the file budget, while digestStream enforces the
 * per-image bound. Crossing the file budget throws BudgetExhausted, which digestOnce swallows; the
 * exhausted flag stays set so callers can stop their walk. A null digest becomes a truncation mark
 * rather than a line.
 */
package org.renterio.audit.advanced.blob.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.renterio.audit.advanced.blob.BlobContentExtractor;
import org.renterio.audit.advanced.blob.ContentLine;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;
import org.renterio.ecm.core.api.RenterioException;
import org.xml.sax.SAXException;

/**
 * Shared state and helpers for the image inventories: the per-file byte {@link ImageBudget} with its
 * {@link #digestOnce digest memo}, the bounded streaming {@link #digestStream digest}, the
 * {@link Inventory}/{@link ContentLine} accumulation with truncation marking, the occurrence naming, and the OOXML
 * picture part inventorying.
 */
public abstract class AbstractImageInventory implements BlobContentExtractor {

    private static final Logger log = LogManager.getLogger(AbstractImageInventory.class);

    /** Default bound on the encoded bytes read for one image part or stream. */
    protected static final long MAX_IMAGE_BYTES = 32L << 20;

    /** Bound on the encoded bytes read for one image part or stream. */
    protected long maxImageBytes() {
        // 32L << 20 is 33,554,432 bytes. Overriding this also moves the file bound, since
        // maxTotalImageBytes derives from it.
        return MAX_IMAGE_BYTES;
    }

    /** Bound on the encoded bytes read across one file's images (eight images at the per-image bound). */
    protected long maxTotalImageBytes() {
        // With the default bound this is 8 × 33,554,432 = 268,435,456 bytes. It is read each time
        // an ImageBudget is created, so an override applies per file.
        return 8L * maxImageBytes();
    }

    /** Per-file accounting shared by every image an extractor digests. */
    protected class ImageBudget {

        /** identity to digest; null marks an image skipped or over budget. Shared so repeated references digest once. */
        protected final Map<Object, String> digests;

        /**
         * Initialized from the enclosing extractor when the budget is created. It goes negative on
         * the read that crosses the bound.
         */
        protected long remaining = maxTotalImageBytes();

        /**
         * Once set it is never cleared. digestOnce then stops reading, and the walkers treat it as
         * a stop signal.
         */
        protected boolean exhausted;

        protected ImageBudget(Map<Object, String> digests) {
            this.digests = digests;
        }

        /** Charges read bytes against the file budget, marking the file exhausted when it runs out. */
        protected void spend(long bytes) throws BudgetExhausted {
            // Bytes are charged before the check, so the read that crosses the bound is counted
            // and still rejected. For example, with 100 bytes left, a read of 8192 leaves -8092
            // and throws.
            remaining -= bytes;
            if (remaining < 0) {
                // Warns only on the first crossing; any later spend throws without logging again.
                if (!exhausted) {
                    log.warn("Image inventory stopped: the images of one file are over {} bytes",
                            maxTotalImageBytes());
                }
                exhausted = true;
                throw new BudgetExhausted();
            }
        }

        /** Counts every byte read from the stream against the file budget. */
        protected InputStream meter(InputStream in) {
            return new FilterInputStream(in) {

                @Override
                public int read() throws IOException {
                    // spend can throw BudgetExhausted, an IOException, from inside read, so a
                    // digesting loop leaves through that exception. End of stream (-1) costs
                    // nothing.
                    int value = super.read();
                    if (value >= 0) {
                        spend(1);
                    }
                    return value;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = super.read(buffer, offset, length);
                    // Only bytes actually returned are charged; a zero-length or end-of-stream
                    // read spends nothing.
                    if (read > 0) {
                        spend(read);
                    }
                    return read;
                }
            };
        }
    }

    /** The per-file budget was reached mid-extraction; the remaining images are unrecorded. */
    protected static class BudgetExhausted extends IOException {

        private static final long serialVersionUID = 1L;

        protected BudgetExhausted() {
            super("image inventory budget exhausted");
        }
    }

    /** Reads an image and returns the "sha256:" digest, null when skipped (oversized), or throws over budget. */
    @FunctionalInterface
    protected interface ImageDigester {

        String digest() throws IOException;
    }

    /** The inventory lines and whether any image was left unrecorded. */
    protected static class Inventory {

        protected final List<ContentLine> images = new ArrayList<>();

        protected final int maxLines;

        protected final ImageBudget budget;

        protected boolean truncated;

        protected Inventory(int maxLines, ImageBudget budget) {
            this.maxLines = maxLines;
            this.budget = budget;
        }

        protected boolean isFull() {
            // Counts recorded lines only. Null digests add no line, so they never bring the
            // inventory closer to full.
            return images.size() >= maxLines;
        }

        /** Records an image; a null digest (skipped or over budget) truncates the inventory. */
        protected void add(String key, String digest) {
            // The image's key is then absent from the result, and only the truncated flag shows
            // that something is missing.
            if (digest == null) {
                truncated = true;
            } else {
                images.add(ContentLine.of(key, digest));
            }
        }

        /** Records that the inventory is incomplete (line cap reached or the file budget ran out). */
        protected void truncate() {
            truncated = true;
        }

        protected DiffableContent result() {
            return DiffableContent.keyed(images, truncated);
        }
    }

    /** Reads an identity once: failures (oversized or over budget) are memoized as null for every reference to it. */
    protected String digestOnce(ImageBudget budget, Object image, ImageDigester digester) throws IOException {
        // containsKey, rather than a null check on get, tells a memoized failure (null value)
        // apart from an unseen identity, so a skipped image is not read again.
        if (budget.digests.containsKey(image)) {
            return budget.digests.get(image);
        }
        String digest = null;
        // After the file budget runs out, nothing more is read and the image is memoized as null.
        if (!budget.exhausted) {
            try {
                digest = digester.digest();
            } catch (BudgetExhausted e) {
                // the file budget is spent: this image and the rest of the file go unrecorded
            }
        }
        // Stored even when null so every later reference reuses the outcome. Other IOExceptions
        // propagate before this line and leave nothing memoized.
        budget.digests.put(image, digest);
        return digest;
    }

    /** Digests up to maxImageBytes of a stream; null past the bound. */
    protected String digestStream(MessageDigest digest, InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        long limit = maxImageBytes();
        long total = 0;
        // Each request is capped at limit + 1 - total bytes, so at most one byte past the bound is
        // read. For example, with limit 10 and 8 already read, the next request is 3; three more
        // bytes make total 11 > 10, and null is returned.
        for (int read; (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit + 1 - total))) != -1;) {
            total += read;
            if (total > limit) {
                return null;
            }
            digest.update(buffer, 0, read);
        }
        // The MessageDigest passed in may already hold other input, so the hash covers that prefix
        // as well as the stream.
        return "sha256:" + HexFormat.of().formatHex(digest.digest());
    }

    protected MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RenterioException("SHA-256 is not available on this JVM", e); // cannot happen
        }
    }

    protected String digest(byte[] bytes) {
        // Uses the same prefix and lowercase hex as digestStream, but it is neither bounded nor
        // charged to a budget, since the caller already holds the bytes.
        return "sha256:" + HexFormat.of().formatHex(newDigest().digest(bytes));
    }

    /** Numbers repeated occurrences (key#2…) so every entry stays distinct for the set diff. */
    protected static String occurrence(Map<String, Integer> seen, String key) {
        // merge starts a key at 1 and adds 1 per repeat, so keys a, a, a become a, a#2, a#3. The
        // caller's map decides the scope of the numbering.
        int count = seen.merge(key, 1, Integer::sum);
        return count > 1 ? key + "#" + count : key;
    }

    /** Inventories one related picture part under an already occurrence-numbered key. */
    protected void inventory(PackagePart media, String key, Inventory inventory) throws SAXException {
        ImageBudget budget = inventory.budget;
        String digest;
        try {
            // The part name is the memo key, so one picture part reached through several
            // relationships is digested once.
            digest = digestOnce(budget, media.getPartName(), () -> digestOoxmlPicture(media, budget));
        } catch (IOException e) {
            // Wrapped because this runs inside SAX handler callbacks, which may only throw
            // SAXException.
            throw new SAXException(e);
        }
        // Checked after digestOnce, because digestOnce swallows BudgetExhausted. Stop ends the
        // parse and the caller marks the inventory truncated, and this image's null digest is
        // never added.
        if (budget.exhausted) {
            throw new OoxmlPackages.Stop();
        }
        inventory.add(key, digest);
    }

    /** Digests a picture part whole, bounded by the declared size and the actual read; null when skipped. */
    protected String digestOoxmlPicture(PackagePart part, ImageBudget budget) throws IOException {
        String name = part.getPartName().getName();
        long declared = part.getSize();
        // The declared size is only a first filter; a part that declares less still meets the read
        // bound below.
        if (declared > maxImageBytes()) {
            log.warn("Skipping {}: {} declared bytes, over the {} byte inventory budget", name, declared,
                    maxImageBytes());
            // digestOnce memoizes this null, and it truncates the inventory without spending any
            // of the file budget.
            return null;
        }
        // Bytes are counted as the part stream yields them, which is the same count that
        // digestStream bounds.
        try (InputStream in = budget.meter(part.getInputStream())) {
            String digest = digestStream(newDigest(), in);
            if (digest == null) { // could inflate past the bound despite the declared size
                log.warn("Skipping {}: inflates past the {} byte inventory budget", name, maxImageBytes());
            }
            return digest;
        }
    }
}
