/*
 * Inventories the pictures referenced from each slide of a presentation, one line per picture
 * occurrence in reading order. extract opens the package, walks the slides in order and parses
 * each one with a SlidePictures handler that reacts only to picture relationships. Each picture is
 * resolved to its part and handed to the shared inventory method. A Stop, raised at the line cap
 * or when the file budget runs out, ends the walk and marks the inventory truncated.
 */
package org.renterio.audit.advanced.blob.image;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.extractor.SlideHandler;
import org.renterio.audit.advanced.blob.io.MaterializedBlob;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;
import org.renterio.ecm.core.api.Blob;
import org.xml.sax.SAXException;

/**
 * {@code application/vnd.openxmlformats-officedocument.presentationml.presentation} extractor: the embedded pictures,
 * by relationship, each slide's picture relationships in reading order — one line per picture occurrence, each line
 * naming its slide and picture part.
 */
public class PresentationImageInventory extends AbstractImageInventory {

    @Override
    public DiffableContent extract(Blob blob, int maxLines) throws IOException {
        // The memo is keyed by part name, so a picture part used on several slides is digested
        // once per file.
        Inventory inventory = new Inventory(maxLines, new ImageBudget(new HashMap<>()));
        try (MaterializedBlob local = MaterializedBlob.of(blob)) {
            OPCPackage pkg = OoxmlPackages.open(local.file());
            try {
                int slideNumber = 0;
                for (PackagePart slide : SlideHandler.slides(pkg)) {
                    OoxmlPackages.parse(slide,
                            new SlidePictures(slide, "powerpoint:slide:" + (++slideNumber) + ":image:", inventory));
                }
            } catch (OoxmlPackages.Stop e) {
                inventory.truncate();
            } catch (SAXException e) {
                throw OoxmlPackages.unreadable(e, "OOXML presentation: " + blob.getFilename());
            } finally {
                // Closes the package without saving, however the walk ended.
                pkg.revert();
            }
        }
        return inventory.result();
    }

    /** A slide's picture relationships in reading order (SlideHandler); text and tables are not read here. */
    protected class SlidePictures extends SlideHandler {

        protected final PackagePart slide;

        protected final String prefix;

        protected final Inventory inventory;

        /** Occurrence counts of each picture key within this slide. */
        protected final Map<String, Integer> seen = new HashMap<>();

        protected SlidePictures(PackagePart slide, String prefix, Inventory inventory) {
            this.slide = slide;
            this.prefix = prefix;
            this.inventory = inventory;
        }

        @Override
        protected boolean readsText(boolean topLevel, String placeholder) {
            return false;
        }

        @Override
        protected boolean readsTables() {
            return false;
        }

        @Override
        protected void picture(String relationshipId) throws SAXException {
            PackagePart media = OoxmlPackages.related(slide, relationshipId);
            if (media == null) {
                return; // no part behind the relationship
            }
            // Checked before digesting, so a picture beyond the cap is neither read nor charged. A
            // relationship with no part returns earlier and never stops the walk.
            if (inventory.isFull()) {
                throw new OoxmlPackages.Stop();
            }
            String name = media.getPartName().getName();
            // Picture /ppt/media/image1.png on slide 2 keys as
            // powerpoint:slide:2:image:image1.png, and its second use on that slide gets #2
            // appended.
            String key = occurrence(seen, prefix + name.substring(name.lastIndexOf('/') + 1));
            PresentationImageInventory.this.inventory(media, key, inventory);
        }
    }
}
