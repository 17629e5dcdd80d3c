/*
 * Inventories the images placed in a PDF, one keyed line per placement; each digest covers the
 * image's structural parameters followed by its raw encoded stream. extract loads the document,
 * and collectPdf walks the pages in order. collectPdfResources visits each resources dictionary's
 * XObjects, digesting images and descending into forms through collectPdfForm. A single PdfWalk
 * per file remembers the finished forms and what they placed, the forms on the current path, and
 * the placement count, so the walk stops at the line cap or when the file budget runs out. Keys
 * look like pdf:page:N:image:M, where M counts every placement on page N, including those inside
 * forms.
 */
package org.renterio.audit.advanced.blob.image;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.io.MaterializedBlob;
import org.renterio.ecm.core.api.Blob;

/**
 * {@code application/pdf} extractor: a raw-byte inventory of the images embedded in a PDF, through PDFBox. Pages are
 * walked in order, each form XObject is walked once and replayed on later reaches, every image placement is recorded,
 * and the digested bytes are the encoded stream without decoding, bounded like the OOXML ones.
 */
public class PdfImageInventory extends AbstractImageInventory {

    private static final Logger log = LogManager.getLogger(PdfImageInventory.class);

    /** COS values canonicalize this many container levels deep; a deeper value collapses to "null". */
    protected static final int MAX_COS_DEPTH = 4;

    /** Form XObjects may nest this deep. */
    protected static final int MAX_FORM_DEPTH = 16;

    @Override
    public DiffableContent extract(Blob blob, int maxLines) throws IOException {
        // Keyed by object identity, so one COSStream instance reached from several resources
        // dictionaries is digested once.
        Inventory inventory = new Inventory(maxLines, new ImageBudget(new IdentityHashMap<>()));
        boolean truncated; // written in the try-with-resources body, read after the close below
        try (MaterializedBlob local = MaterializedBlob.of(blob);
                PDDocument document = Loader.loadPDF(local.file())) {
            truncated = collectPdf(document, inventory);
        }
        // A stop from the line cap or the file budget only returns true. Marking truncation here
        // records that the remaining placements were never visited.
        if (truncated) {
            inventory.truncate();
        }
        return inventory.result();
    }

    /** Walks the pages; true when a line or file budget stopped the walk early. */
    protected boolean collectPdf(PDDocument document, Inventory inventory) throws IOException {
        // One walk per document, so form replay and the placement cap span all pages.
        PdfWalk walk = new PdfWalk(inventory);
        int pageNumber = 0;
        for (PDPage page : document.getPages()) {
            pageNumber++;
            // Each page starts a fresh one-element ordinal array, and nested form walks share it
            // by reference to continue the page's numbering. The top level passes no record,
            // because page placements are mirrored nowhere.
            if (collectPdfResources(page.getResources(), "pdf:page:" + pageNumber, new int[] { 0 }, walk, 0, null)) {
                return true;
            }
        }
        return false;
    }

    /** Per-file walk state: the forms already walked, the forms on the current path, and the placements so far. */
    protected static class PdfWalk {

        protected final Inventory inventory;

        /** Form streams already walked; the value lists the digests of the images placed inside them in walk order. */
        protected final Map<COSBase, List<String>> forms = new IdentityHashMap<>();

        /** Form streams on the walk path; a repeat is a cycle, and only skipped and truncated. */
        protected final Set<COSBase> onPath = Collections.newSetFromMap(new IdentityHashMap<>());

        /** Image placements recorded so far; the walk stops at the line cap. */
        protected int placements;

        protected PdfWalk(Inventory inventory) {
            this.inventory = inventory;
        }

        protected boolean exhausted() {
            // placements counts every placement, null digests included, whereas Inventory.isFull
            // counts only lines. A skipped image therefore still uses up one slot of the cap here.
            return placements >= inventory.maxLines || inventory.budget.exhausted;
        }

        /** Records one digested image placement, mirroring it into the enclosing form's record. */
        protected void place(String key, String digest, List<String> record) {
            placements++;
            inventory.add(key, digest);
            // A non-null record belongs to the form being walked, so the placement can be replayed
            // on later reaches of that form.
            if (record != null) {
                record.add(digest);
            }
        }
    }

    /** Walks one resources dictionary's XObjects, mirroring the digests of the images placed inside it — nested forms
    included — into record, so later reaches of the form can replay them. */
    protected boolean collectPdfResources(PDResources resources, String prefix, int[] ordinal, PdfWalk walk, int depth,
            List<String> record) throws IOException {
        // Pages or forms without resources contribute nothing.
        if (resources == null) {
            return false;
        }
        for (COSName name : resources.getXObjectNames()) {
            PDXObject object = resources.getXObject(name);
            if (object instanceof PDImageXObject image) {
                // Checked before each image rather than after, so reaching exactly maxLines
                // placements counts as a stop only when another image follows.
                if (walk.exhausted()) {
                    return true;
                }
                // The ordinal advances even when the digest will be null, so numbering follows
                // placement order, not recorded lines.
                String key = prefix + ":image:" + (++ordinal[0]);
                COSStream stream = image.getCOSObject(); // memo key: repeated references to one stream digest once
                ImageBudget budget = walk.inventory.budget;
                // The warning sits inside the digester, so it fires on the first reach only; later
                // reaches return the memoized null quietly.
                String digest = digestOnce(budget, stream, () -> {
                    String computed = digestPdfImage(stream, budget);
                    if (computed == null) {
                        log.warn("Skipping {}: encoded stream over the {} byte inventory budget", key,
                                maxImageBytes());
                    }
                    return computed;
                });
                // Budget exhaustion is not checked here; the next exhausted() call sees it and
                // stops the walk.
                walk.place(key, digest, record);
            } else if (object instanceof PDFormXObject form) {
                if (collectPdfForm(form, prefix, ordinal, walk, depth, record)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A form's images digest once, on first reach, and every later reach replays their recorded digests under the new
     * location. A form on the path (a self-reference) or deeper than {@value #MAX_FORM_DEPTH} nesting levels is skipped
     * and truncates the inventory.
     */
    protected boolean collectPdfForm(PDFormXObject form, String prefix, int[] ordinal, PdfWalk walk, int depth,
            List<String> record) throws IOException {
        COSStream cosObject = form.getCOSObject();
        // A finished form replays its digests under the current prefix and ordinal without reading
        // any stream, so a form placed on ten pages yields its images on each of them.
        List<String> known = walk.forms.get(cosObject);
        if (known != null) {
            for (String digest : known) {
                if (walk.exhausted()) {
                    return true;
                }
                walk.place(prefix + ":image:" + (++ordinal[0]), digest, record);
            }
        } else if (depth >= MAX_FORM_DEPTH || !walk.onPath.add(cosObject)) {
            log.warn("Skipping a form XObject of {} that contains itself or nests deeper than {}", prefix,
                    MAX_FORM_DEPTH);
            // Only truncation is marked and false is returned, so the rest of the page is still
            // walked. The skipped form is not stored in forms, so each later reach logs and skips
            // it again.
            walk.inventory.truncate();
        } else {
            List<String> own = new ArrayList<>(); // passed on to the enclosing record even when the walk stops early
            try {
                if (collectPdfResources(form.getResources(), prefix, ordinal, walk, depth + 1, own)) {
                    // On an early stop the form is left out of forms, since the walk ends anyway;
                    // the finally still passes own to the enclosing record.
                    return true;
                }
            } finally {
                // Done in finally so that an exception or early return leaves no stale path entry.
                walk.onPath.remove(cosObject);
                if (record != null) {
                    record.addAll(own);
                }
            }
            // Stored only after a complete walk, so a replay list is never partial.
            walk.forms.put(cosObject, own);
        }
        return false;
    }

    /** The encoded stream's SHA-256, bounded by the per-image bound and the file budget, prefixed with the structural
     * parameters that make byte-identical streams of different images distinct; null past the per-image bound. */
    protected String digestPdfImage(COSStream stream, ImageBudget budget) throws IOException {
        // Two streams with equal raw bytes but a different filter, decode parameters or geometry
        // get different digests, because this line is hashed first. An example is
        // Filter=/FlateDecode;DecodeParms=null;Width=100;Height=50;BitsPerComponent=8 followed by
        // a newline.
        String parameters = "Filter=" + canonical(stream.getDictionaryObject(COSName.FILTER), 0) + ";DecodeParms="
                + canonical(stream.getDictionaryObject(COSName.DECODE_PARMS, COSName.DP), 0) + ";Width="
                + stream.getInt(COSName.WIDTH) + ";Height=" + stream.getInt(COSName.HEIGHT) + ";BitsPerComponent="
                + stream.getInt(COSName.BITS_PER_COMPONENT) + "\n";
        MessageDigest digest = newDigest();
        digest.update(parameters.getBytes(StandardCharsets.UTF_8));
        // the raw encoded bytes, each one charged against the file budget
        try (InputStream in = budget.meter(stream.createRawInputStream())) {
            // The per-image bound covers only the encoded bytes, not the parameter line hashed
            // before them.
            return digestStream(digest, in);
        }
    }

    /** A COS value's string form with dictionary keys sorted and indirect references resolved, so two parameter sets
     * that read alike digest alike. Bounded at {@value #MAX_COS_DEPTH} levels, so deep or cyclic content bottoms out
     * as "null". */
    protected static String canonical(COSBase value, int depth) {
        // Only one level of indirection is resolved per call; references inside arrays or
        // dictionaries are resolved on the recursive calls.
        COSBase resolved = value instanceof COSObject object ? object.getObject() : value;
        // The top value is at depth 0, so containers nested up to depth 4 are rendered and
        // anything at depth 5 prints null. A reference cycle ends the same way.
        if (resolved == null || depth > MAX_COS_DEPTH) {
            return "null";
        }
        if (resolved instanceof COSName name) {
            return "/" + name.getName();
        }
        if (resolved instanceof COSArray array) {
            StringJoiner items = new StringJoiner(",", "[", "]");
            for (COSBase item : array) {
                items.add(canonical(item, depth + 1));
            }
            return items.toString();
        }
        if (resolved instanceof COSDictionary dictionary) {
            // The TreeMap orders entries by key name, so dictionaries that differ only in entry
            // order canonicalize alike.
            Map<String, String> entries = new TreeMap<>();
            for (Map.Entry<COSName, COSBase> entry : dictionary.entrySet()) {
                entries.put(entry.getKey().getName(), canonical(entry.getValue(), depth + 1));
            }
            return entries.toString();
        }
        // Numbers, booleans and strings use PDFBox's own toString, so their text form follows that
        // library.
        return resolved.toString();
    }
}
