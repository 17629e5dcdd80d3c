/*
 * Lists the pictures of a spreadsheet blob as identifier and digest pairs, stopping once the
 * inventory is full or its byte budget is spent. extract materializes the blob as a file and
 * sniffs its leading bytes. OOXML goes through streamSpreadsheetImages, which feeds the first
 * drawing part of each sheet to a DrawingPictures SAX handler. Anything else is opened as a
 * read-only POI Workbook and walked by collectSpreadsheetImages. Both paths build identifiers of
 * the form excel:image:sheet:location and report truncation as a boolean, which extract turns into
 * a truncate call before returning the result.
 */
package org.renterio.audit.advanced.blob.image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.io.MaterializedBlob;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;
import org.renterio.ecm.core.api.Blob;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Inventory of a spreadsheet: the pictures contained in its sheets.
 * <p>
 * OOXML workbooks (<code>.xlsx</code>/<code>.xlsm</code>) are streamed: a <code>SheetIterator</code> walks the
 * sheets, and the drawing part of each sheet is parsed for its <code>xdr:pic</code> blips, one streaming pass per
 * part.
 * <p>
 * Legacy <code>.xls</code> keep the POI picture model.
 */
public class SpreadsheetImageInventory extends AbstractImageInventory {

    private static final Logger log = LogManager.getLogger(SpreadsheetImageInventory.class);

    /** Anchor shapes a <code>xdr:pic</code> can be placed into. */
    protected static final Set<String> ANCHORS = Set.of("twoCellAnchor", "oneCellAnchor", "absoluteAnchor");

    @Override
    public DiffableContent extract(Blob input, int maxLines) throws IOException {
        // The inventory and its budget are created per call, so nothing is shared between
        // extractions.
        var inventory = new Inventory(maxLines, new ImageBudget(new HashMap<>()));
        boolean truncated;
        // The try-with-resources releases any temporary copy only after either branch has finished
        // reading the file.
        try (var local = MaterializedBlob.of(input)) {
            File file = local.file();
            // Detection goes by the file's leading bytes, not by the blob's name or MIME type.
            if (FileMagic.valueOf(file) == FileMagic.OOXML) {
                // read-only package: reverted once streamed
                truncated = streamSpreadsheetImages(OoxmlPackages.open(file), inventory);
            } else {
                // No password, read-only mode; the workbook is closed before the temporary file is
                // released.
                try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
                    truncated = collectSpreadsheetImages(workbook, inventory);
                }
            }
        }
        // Truncation is applied in one place for both paths, after the package or workbook is
        // already closed.
        if (truncated) {
            inventory.truncate();
        }
        return inventory.result();
    }

    /**
     * Streaming inventory of the pictures of an OOXML workbook with their occurrence, stopping at the first limit
     * met.
     *
     * @return whether the inventory is truncated
     */
    protected boolean streamSpreadsheetImages(OPCPackage pkg, Inventory inventory) throws IOException {
        try {
            try {
                // XSSFReader resolves the workbook part and its sheet list from the package; the
                // iterator yields the sheets in workbook order.
                var reader = new XSSFReader(pkg);
                for (var sheets = reader.getSheetIterator(); sheets.hasNext();) {
                    sheets.next()
                          .close(); // the sheet stream itself is not read, only its part
                    // getSheetPart and getSheetName refer to the sheet last returned by next(), so
                    // they must follow it; relatedOfType has already dropped unreachable targets.
                    List<PackagePart> drawings = OoxmlPackages.relatedOfType(sheets.getSheetPart(),
                            XSSFRelation.DRAWINGS.getRelation());
                    if (!drawings.isEmpty()) { // a sheet with no drawing part has no picture to inventory
                        // Only the first drawing relationship of the sheet is parsed.
                        PackagePart drawing = drawings.get(0);
                        // A fresh handler per drawing restarts the occurrence map and the ordinal
                        // for each sheet; a Stop thrown inside it unwinds out of the whole loop.
                        OoxmlPackages.parse(drawing, new DrawingPictures(drawing, sheets.getSheetName(), inventory));
                    }
                }
                return false;
            } catch (OoxmlPackages.Stop e) {
                return true;
            } catch (SAXException e) {
                throw OoxmlPackages.unreadable(e, "OOXML workbook");
            } catch (OpenXML4JException e) {
                throw new IOException("Not a readable OOXML workbook", e);
            }
        } finally {
            // Runs on success, on Stop and on every exception, so the package is always discarded.
            pkg.revert(); // read-only: discard the package without saving it
        }
    }

    /**
     * Inventory of the pictures anchored in the drawing part of the current sheet, one <code>xdr:pic</code> at a time.
     */
    protected class DrawingPictures extends DefaultHandler {

        protected final PackagePart drawing;

        protected final String sheetName;

        protected final Inventory inventory;

        /**
         * Map handed to occurrence for this drawing only, so each sheet starts from an empty map.
         */
        protected final Map<String, Integer> seen = new HashMap<>();

        /** Local names of the open elements, from the root. */
        protected final List<String> path = new ArrayList<>();

        /**
         * Numbers the pictures placed without usable cell coordinates, in document order, starting
         * at 1 within this sheet.
         */
        protected int ordinal;

        // anchor under way
        protected String anchor; // twoCellAnchor, oneCellAnchor or absoluteAnchor

        /**
         * Null when the anchor has no from element; -1 marks a coordinate not read or not
         * parseable.
         */
        protected int[] from; // {row, column}

        protected int[] to;

        /**
         * Non-null only between the start and end of a row or col element under from or to.
         */
        protected StringBuilder number; // text of the row or col value being read

        /**
         * Reset at each pic, so a pic without a blip never reuses the previous picture's id.
         */
        protected String blip;

        protected DrawingPictures(PackagePart drawing, String sheetName, Inventory inventory) {
            this.drawing = drawing;
            this.sheetName = sheetName;
            this.inventory = inventory;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // path holds local names from the root: depth 1 is the drawing root, 2 an anchor, 3
            // its from, to or pic, 4 a row or col, 5 the blip under pic and blipFill.
            path.add(localName);
            int depth = path.size();
            // Every depth-2 element resets the anchor state; anything other than the three anchors
            // sets anchor to null, so its children are ignored.
            if (depth == 2) {
                anchor = ANCHORS.contains(localName) ? localName : null;
                from = null;
                to = null;
            } else if (anchor != null) {
                if (depth == 3 && "from".equals(localName)) {
                    from = new int[] { -1, -1 };
                } else if (depth == 3 && "to".equals(localName)) {
                    to = new int[] { -1, -1 };
                } else if (depth == 3 && "pic".equals(localName)) {
                    blip = null;
                } else if (depth == 4 && ("row".equals(localName) || "col".equals(localName))
                        && ("from".equals(path.get(2)) || "to".equals(path.get(2)))) {
                    // path.get(2) is the depth-3 parent, so text is collected only for row and col
                    // under from or to.
                    number = new StringBuilder();
                } else if (depth == 5 && "blip".equals(localName) && "pic".equals(path.get(2))
                        && "blipFill".equals(path.get(3))) {
                    // Found by local name in any namespace, e.g. an r:embed attribute of rId2
                    // gives rId2; null when absent.
                    blip = OoxmlPackages.relationshipAttribute(atts, "embed");
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node across several calls, so the text is appended here and
            // parsed only at endElement.
            if (number != null) {
                number.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            int depth = path.size();
            if (depth == 4 && number != null) {
                // path.get(2) tells whether the value goes into from or to, with row at index 0
                // and column at 1; e.g. a from element holding col 1 and row 0 gives from {0, 1}.
                int[] anchoring = "from".equals(path.get(2)) ? from : to;
                anchoring["row".equals(localName) ? 0 : 1] = parseIndex(number.toString());
                number = null;
            } else if (depth == 3 && anchor != null && "pic".equals(localName) && blip != null && !blip.isEmpty()) {
                picture();
            }
            // Popped last, so the depth used above still counts the closing element.
            path.remove(depth - 1);
        }

        protected void picture() throws SAXException {
            // The blip id is resolved against the drawing part's own relationships.
            PackagePart media = OoxmlPackages.related(drawing, blip);
            if (media == null) {
                return; // image in an external target or in a broken link
            }
            // Checked only for media that would be inventoried, so a trailing external image does
            // not mark the result truncated.
            if (inventory.isFull()) {
                throw new OoxmlPackages.Stop(); // stops the parse, the inventory is then truncated
            }
            String location;
            // E.g. a twoCellAnchor from {0, 1} to {2, 3} gives B1:D3; if either end holds -1, the
            // picture falls back to image:n.
            if ("twoCellAnchor".equals(anchor) && isCell(from) && isCell(to)) {
                location = cell(from) + ":" + cell(to);
            } else if ("oneCellAnchor".equals(anchor) && isCell(from)) {
                location = cell(from);
            } else { // absoluteAnchor, or anchor without the cell
                location = "image:" + ++ordinal;
            }
            // With sheet Sheet1 the key is excel:image:Sheet1:B1:D3, passed to occurrence with
            // this sheet's map.
            inventory(media, occurrence(seen, "excel:image:" + sheetName + ":" + location), inventory);
        }

        protected boolean isCell(int[] cell) {
            return cell != null && cell[0] >= 0 && cell[1] >= 0;
        }

        protected String cell(int[] cell) {
            // formatAsString(false) leaves out the sheet name: row 0, column 0 gives A1.
            return new CellReference(cell[0], cell[1]).formatAsString(false);
        }

        /** Malformed coordinates do not make the whole image unidentifiable, the media is still inventoried. */
        protected int parseIndex(String number) {
            try {
                // Surrounding whitespace is trimmed; an empty or non-numeric value gives -1, which
                // isCell rejects.
                return Integer.parseInt(number.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

    }

    /**
     * @return whether the inventory is truncated
     */
    protected boolean collectSpreadsheetImages(Workbook workbook, Inventory inventory) throws IOException {
        ImageBudget budget = inventory.budget;
        // Unlike the streaming path, this occurrence map spans the whole workbook.
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            Drawing<?> drawing = sheet.getDrawingPatriarch();
            if (drawing == null) {
                continue;
            }
            int ordinal = 0; // numbers the pictures without an anchor
            // The ordinal above restarts at 0 for each sheet, so fallback locations are numbered
            // per sheet.
            for (Shape shape : drawing) {
                if (!(shape instanceof Picture picture)) {
                    continue;
                }
                // Checked only for pictures and before their data is read, so non-picture shapes
                // after the last inventoried picture do not cause truncation.
                if (inventory.isFull()) {
                    return true; // pictures remain that are not inventoried
                }
                PictureData data = picture.getPictureData();
                if (data == null) { // empty picture frame
                    continue;
                }
                ClientAnchor anchor = picture.getClientAnchor();
                String location = anchor == null ? "image:" + ++ordinal : anchor(anchor);
                String id = occurrence(seen, "excel:image:" + sheet.getSheetName() + ":" + location);
                // label for the log lines, with the 1-based sheet number
                String label = "excel:image:#" + (i + 1) + ":" + location;
                // HSSF pictures share their data by index: digest each once; other pictures are keyed by occurrence
                int pictureIndex = picture instanceof HSSFPicture hssf ? hssf.getPictureIndex() : -1;
                // The boxed HSSF index and the String id are both keys in the same budget; when
                // the supplier runs, it charges the full byte count before the size check, so an
                // oversized picture still spends budget.
                String digest = digestOnce(budget, pictureIndex >= 0 ? Integer.valueOf(pictureIndex) : id, () -> {
                    byte[] buff = data.getData();
                    budget.spend(buff.length);
                    return digestBytes(buff, label);
                });
                // Tested after the digest, so the picture that spent the budget is left out rather
                // than added.
                if (budget.exhausted) {
                    return true; // budget spent: the inventory is truncated
                }
                inventory.add(id, digest);
            }
        }
        return false;
    }

    /** The picture is already in memory, the size limit still applies per picture. */
    protected String digestBytes(byte[] data, String label) {
        // E.g. with a limit of 1,000,000 bytes, a 1,200,000 byte picture is logged and gets a null
        // digest.
        if (data.length > maxImageBytes()) {
            log.warn("Skipping {}: {} bytes, over the {} byte inventory budget", label, data.length,
                    maxImageBytes());
            return null;
        }
        return digest(data);
    }

    protected String anchor(ClientAnchor anchor) {
        // The corners are row1/col1 and row2/col2, e.g. rows 0 to 3 and columns 0 to 2 give A1:C4.
        return new CellReference(anchor.getRow1(), anchor.getCol1()).formatAsString(false) + ":"
                + new CellReference(anchor.getRow2(), anchor.getCol2()).formatAsString(false);
    }

}
