/*
 * Extracts a spreadsheet's non-empty cells as lines keyed by sheet and cell, for comparing content
 * between versions. The blob is read from a local file and sniffed: OOXML packages are streamed,
 * with the shared string table read first under a character budget and then one SheetHandler per
 * sheet, all appending to one list. Any other format is loaded through POI's workbook model and
 * walked by collect. Both paths stop once maxLines lines exist and report whether content was cut.
 * One SharedFormulas instance per workbook caches a parsing context and parsed masters, so shared
 * formulas are re-rendered for each cell.
 */
package org.renterio.audit.advanced.blob.extractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.OperandPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;
import org.renterio.audit.advanced.blob.BlobContentExtractor;
import org.renterio.audit.advanced.blob.ContentLine;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.io.MaterializedBlob;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;
import org.renterio.ecm.core.api.Blob;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDefinedName;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the cells of a spreadsheet as lines keyed by "sheet!cell", holding the cell's formula or formatted value.
 * Reads both .xlsx (streamed cell by cell by SheetHandler) and other formats such as .xls (through POI's workbook
 * model).
 */
public class SpreadsheetExtractor implements BlobContentExtractor {

    /**
     * Also used by the static nested SharedFormulas to log, at debug level, the formula failures
     * it absorbs instead of aborting extraction.
     */
    private static final Logger log = LogManager.getLogger(SpreadsheetExtractor.class);

    /**
     * When true (default), the effective formula of a computed cell is reported; values are used otherwise.
     */
    protected boolean useFormulas = true;

    /**
     * Per-value character cap. It is passed to ContentLine, sizes every BoundedText accumulator
     * and, multiplied by maxLines, sets the shared string budget. init replaces the default with
     * the configured value.
     */
    protected int maxValueLength = 4096;

    @Override
    public void init(Map<String, String> properties) {
        // Only the text "false", in any case, turns formulas off. A missing property (null) or any
        // other value such as "no" keeps them on.
        useFormulas = !"false".equalsIgnoreCase(properties.get("useFormulas"));
        maxValueLength = BlobContentExtractor.maxValueLength(properties);
    }

    @Override
    public DiffableContent extract(Blob blob, int maxLines) throws IOException {
        var lines = new ArrayList<ContentLine>();
        boolean truncated;
        // The blob is available as a local file for the whole try block. Both readers work from
        // that file and finish before it is closed.
        try (var local = MaterializedBlob.of(blob)) {
            File file = local.file();
            // FileMagic looks at the file's leading bytes. Only an OOXML package takes the
            // streaming path; every other format, such as an OLE2 .xls, goes to the workbook
            // model.
            if (FileMagic.valueOf(file) == FileMagic.OOXML) {
                truncated = stream(OoxmlPackages.open(file), maxLines, lines);
            } else {
                // Opened with a null password and read-only, and closed as soon as the cells are
                // collected.
                try (var workbook = WorkbookFactory.create(file, null, true)) {
                    truncated = collect(workbook, maxLines, lines);
                }
            }
        }
        // The truncated flag comes from whichever path ran.
        return DiffableContent.keyed(lines, truncated);
    }

    /**
     * Streams the cells of every sheet of the OOXML workbook in {@code pckg}, stopping once {@code maxLines} lines have
     * been emitted.
     *
     * @return true if the parsing was stopped before every sheet was read
     */
    protected boolean stream(OPCPackage pckg, int maxLines, List<ContentLine> lines) throws IOException {
        try {
            var reader = new XSSFReader(pckg);
            // The workbook definition holds both the date system and the sheets' names.
            CTWorkbook workbook;
            try (InputStream in = reader.getWorkbookData()) {
                workbook = WorkbookDocument.Factory.parse(in, POIXMLTypeLoader.DEFAULT_XML_OPTIONS).getWorkbook();
            }
            // Without a workbookPr element the 1900 date system applies. The flag goes to the
            // DataFormatter so date serials convert from the right epoch.
            boolean date1904 = workbook.isSetWorkbookPr() && workbook.getWorkbookPr().getDate1904();
            // Read before any sheet because cells refer to strings by index. The budget is
            // maxLines × maxValueLength characters, for example 1000 × 4096 = 4,096,000.
            var strings = SharedStringTable.read(pckg, maxLines, maxValueLength);
            StylesTable styles = reader.getStylesTable();
            // Created once per workbook, so its formula context and parsed masters serve every
            // sheet.
            var formulas = new SharedFormulas(workbook);
            var formatter = new DataFormatter();
            // getSheetName gives the name of the sheet last returned by next. A new handler per
            // sheet resets the row counter, the shared masters and the array formulas. The lines
            // list is shared, so maxLines counts across the whole workbook.
            var sheets = reader.getSheetIterator();
            while (sheets.hasNext()) {
                try (InputStream sheet = sheets.next()) {
                    OoxmlPackages.parse(sheet,
                            new SheetHandler(sheets.getSheetName(), lines, maxLines, strings, styles, formatter,
                                    date1904, formulas));
                } catch (OoxmlPackages.Stop e) {
                    // Stop comes from a handler that hit the line cap or met a string the table's
                    // budget dropped. The remaining sheets are skipped and the content is reported
                    // as cut.
                    return true;
                }
            }
            // Reached only when no handler stopped. A cut string table still yields false here if
            // no cell referred past what it kept.
            return false;
        } catch (OpenXML4JException | XmlException e) {
            // XmlException comes from parsing the workbook definition; OpenXML4JException comes
            // from XSSFReader.
            throw new IOException("Not a readable OOXML workbook", e);
        } catch (SAXException e) {
            // SAX failures from the shared strings or a sheet, such as an invalid index, become
            // the exception built by OoxmlPackages.unreadable.
            throw OoxmlPackages.unreadable(e, "OOXML workbook");
        } finally {
            // Revert: the package is only read, nothing is to be saved back.
            pckg.revert();
        }
    }

    /**
     * Collects the cells of every sheet of a workbook model.
     *
     * @return true if the {@code maxLines} budget cut content off, false once every sheet was read
     */
    protected boolean collect(Workbook workbook, int maxLines, List<ContentLine> lines) {
        // Uses a fresh formatter, unlike the streaming path, because this path changes its
        // cached-value setting.
        var formatter = new DataFormatter();
        // Cached formula results are used when values are reported instead of formulas.
        formatter.setUseCachedValuesForFormulaCells(!useFormulas);
        // Sheets are taken in workbook order. POI's row and cell iterators only visit rows and
        // cells that exist, so gaps cost nothing.
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            Sheet sheet = workbook.getSheetAt(s);
            String sheetName = sheet.getSheetName();
            for (Row row : sheet) {
                for (Cell cell : row) {
                    var value = formatCell(cell, formatter);
                    // Blank cells and whitespace-only values produce no line and do not use the
                    // budget.
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                    // The cap is checked only when there is a line to add. With maxLines 2, a
                    // workbook of exactly two non-empty cells returns false, and a third non-empty
                    // cell returns true.
                    if (lines.size() >= maxLines) {
                        return true;
                    }
                    // The cell reference is written in relative A1 form without a sheet, so a key
                    // looks like Sheet1!B3.
                    var key = sheetName + "!" + new CellReference(cell).formatAsString(false);
                    lines.add(ContentLine.of(key, value, maxValueLength));
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a missing cell. In formula mode a formula cell becomes "=" plus POI's
     * formula text, which has no leading '='. Otherwise the formatter's display text is used, with
     * cached results in value mode, and trimmed so blank-looking values are skipped.
     */
    protected String formatCell(Cell cell, DataFormatter formatter) {
        if (cell == null) {
            return null;
        }
        if (useFormulas && cell.getCellType() == CellType.FORMULA) {
            return "=" + cell.getCellFormula();
        }
        return formatter.formatCellValue(cell).trim();
    }

    /**
     * A shared or array formula as it was written: the region of its {@code ref} and its master formula text.
     *
     * @param range the master formula's region, possibly wider than the master cell itself
     * @param text the master formula as written, without a leading '='
     */
    protected record RangeFormula(CellRangeAddress range, String text) {
    }

    /**
     * Re-renders a shared formula for each of its cells: the master formula is parsed once against a workbook holding
     * the workbook's sheets and defined names, then its relative references are shifted from the master's region to
     * the copy's cell. When the context cannot be built or the master cannot be parsed or rendered, no formula is
     * returned.
     */
    protected static class SharedFormulas {

        /**
         * A parse failure is remembered as an empty token array, never returned to a caller.
         */
        protected static final Ptg[] UNPARSABLE = new Ptg[0];

        /**
         * EXCEL2007's last row index (1048575, 2^20−1) and last column index (16383, 2^14−1) serve
         * as bit masks in shiftRow and shiftColumn.
         */
        protected static final SpreadsheetVersion VERSION = SpreadsheetVersion.EXCEL2007;

        /**
         * The parsed workbook definition. Only its sheet names and defined names are read, when
         * the context is first built.
         */
        protected final CTWorkbook workbook;

        /**
         * Parsed master formulas, keyed by sheet index, shared-formula index and master region.
         */
        protected final Map<String, Ptg[]> parsed = new HashMap<>();

        /**
         * Scratch workbook built by context(). Its sheets follow the definition's sheet order, so
         * a sheet name maps to the index the parser expects. Null until the context is first
         * built.
         */
        protected XSSFWorkbook names;

        /**
         * Null both before the first build and after a failed one; unavailable tells the two
         * apart.
         */
        protected XSSFEvaluationWorkbook context;

        /**
         * Set on the first build failure, so later cells return null at once instead of retrying.
         */
        protected boolean unavailable;

        protected SharedFormulas(CTWorkbook workbook) {
            this.workbook = workbook;
        }

        /**
         * Re-renders the shared formula {@code si} of the sheet named {@code sheetName} for the cell (row, column),
         * from its master formula {@code master}. Returns null when the context cannot be built, or when the master
         * cannot be parsed or rendered.
         */
        protected String translate(String sheetName, String si, RangeFormula master, int row, int column) {
            // context() also fills names, so names is non-null from here on.
            var context = context();
            if (context == null) {
                return null;
            }
            int sheetIndex = names.getSheetIndex(sheetName);
            // The key joins sheet index, si and the master's region, for example "0:3:B2:B5", so a
            // later master reusing the si is parsed anew. Each master is parsed once, at the row of
            // the first cell that asks for it. computeIfAbsent also stores UNPARSABLE, so a
            // rejected master is never parsed again.
            var ptgs = parsed.computeIfAbsent(sheetIndex + ":" + si + ":" + master.range().formatAsString(),
                    key -> parse(context, master.text(), sheetIndex, row));
            // Compared by identity with the sentinel instance, never by length.
            if (ptgs == UNPARSABLE) {
                return null;
            }
            try {
                // The deltas run from the top-left of the master's region. For a master at B2 with
                // region B2:B5 and text A2*2, the cell B4 gets deltas (2, 0) and renders A4*2.
                var shifted = shift(ptgs, row - master.range().getFirstRow(),
                        column - master.range().getFirstColumn());
                // Rendered against the same context, so sheet and defined names resolve as they
                // did when parsing.
                return FormulaRenderer.toFormulaString(context, shifted);
            } catch (RuntimeException e) {
                log.debug("Cannot render shared formula {} at row {} column {}", master.text(), row, column, e);
                return null;
            }
        }

        /**
         * Shifts every relative reference of {@code ptgs} by the given row and column deltas, wrapping around when it
         * moves past a border. Absolute references stay put.
         */
        protected static Ptg[] shift(Ptg[] ptgs, int rows, int columns) {
            // A new array each time, so the cached tokens are never changed even though every copy
            // of the master reuses them. Non-operand tokens such as operators and functions hold
            // no position and are shared as they are.
            var shifted = new Ptg[ptgs.length];
            for (int i = 0; i < ptgs.length; i++) {
                var ptg = ptgs[i];
                if (ptg instanceof OperandPtg operand) {
                    // Operand tokens are copied before any change. Operands that are neither
                    // references nor areas are copied but keep their values.
                    ptg = operand.copy();
                    if (ptg instanceof RefPtgBase ref) {
                        // Row and column relativity are honoured separately, so $A1 moves only its
                        // row.
                        ref.setRow(shiftRow(ref.getRow(), rows, ref.isRowRelative()));
                        ref.setColumn(shiftColumn(ref.getColumn(), columns, ref.isColRelative()));
                    } else if (ptg instanceof AreaPtgBase area) {
                        // Each corner of an area is checked on its own, so A$1:A5 moved down one
                        // row becomes A$1:A6.
                        area.setFirstRow(shiftRow(area.getFirstRow(), rows, area.isFirstRowRelative()));
                        area.setLastRow(shiftRow(area.getLastRow(), rows, area.isLastRowRelative()));
                        area.setFirstColumn(
                                shiftColumn(area.getFirstColumn(), columns, area.isFirstColRelative()));
                        area.setLastColumn(shiftColumn(area.getLastColumn(), columns, area.isLastColRelative()));
                    }
                }
                shifted[i] = ptg;
            }
            return shifted;
        }

        /**
         * Shifts a row index of an {@code EXCEL2007} reference, wrapping around the sheet's border: the row field has
         * 20 bits (1M rows) and the column field 14 (16k columns). Absolute indexes are returned unchanged.
         */
        protected static int shiftRow(int row, int offset, boolean relative) {
            // Masking wraps both ways. Row 1048575 plus 1 gives 1048576 & 1048575 = 0, and row 2
            // minus 3 gives −1 & 1048575 = 1048575, the last row.
            return relative ? (row + offset) & VERSION.getLastRowIndex() : row;
        }

        /**
         * Same wrapping for columns with mask 16383: column 16383 plus 1 becomes column 0.
         */
        protected static int shiftColumn(int column, int offset, boolean relative) {
            return relative ? (column + offset) & VERSION.getLastColumnIndex() : column;
        }

        /**
         * Parses {@code formula} into tokens, or returns {@link #UNPARSABLE} when POI rejects it.
         */
        protected static Ptg[] parse(XSSFEvaluationWorkbook context, String formula, int sheetIndex, int row) {
            try {
                // Parsed as a cell formula, with the sheet index resolving unqualified references
                // and sheet-scoped names, and the requesting cell's 0-based row as the formula's
                // row.
                return FormulaParser.parse(formula, context, FormulaType.CELL, sheetIndex, row);
            } catch (RuntimeException e) {
                log.debug("Cannot parse shared formula {}", formula, e);
                return UNPARSABLE;
            }
        }

        /**
         * The formula context, built once and lazily: a workbook holding an empty sheet for each of the workbook's
         * sheets and each defined name with a '#REF!' target. Null when it cannot be built.
         */
        protected XSSFEvaluationWorkbook context() {
            // Built at most once: success sets context, and failure sets unavailable.
            if (context == null && !unavailable) {
                try {
                    names = new XSSFWorkbook();
                    // Each source sheet becomes an empty sheet of the same name, in the same
                    // order, so references such as Other!A1 resolve and localSheetId positions
                    // line up.
                    for (var sheet : workbook.getSheets().getSheetArray()) {
                        names.createSheet(sheet.getName());
                    }
                    // Defined names are registered so the parser accepts them as names. Their
                    // target is #REF! because only their existence matters for parsing and
                    // rendering.
                    if (workbook.isSetDefinedNames()) {
                        for (var defined : workbook.getDefinedNames().getDefinedNameArray()) {
                            addName(defined);
                        }
                    }
                    context = XSSFEvaluationWorkbook.create(names);
                } catch (RuntimeException e) {
                    log.debug("Cannot build the formula context of the workbook", e);
                    unavailable = true;
                }
            }
            return context;
        }

        protected void addName(CTDefinedName defined) {
            // The name is created before it is filled, so the catch can remove the half-built
            // entry.
            var name = names.createName();
            try {
                if (defined.isSetLocalSheetId()) {
                    // A localSheetId scopes the name to that sheet. A value beyond the int range
                    // makes toIntExact throw ArithmeticException, and the name is dropped.
                    name.setSheetIndex(Math.toIntExact(defined.getLocalSheetId()));
                }
                name.setNameName(defined.getName());
                name.setRefersToFormula("#REF!");
            } catch (RuntimeException e) {
                // A name POI rejects is dropped.
                names.removeName(name);
            }
        }
    }

    /**
     * The shared string table, resolving cells' string references. Its size is bounded by a budget of characters and
     * per-entry overhead; once the budget is spent, the table keeps only the strings read so far.
     */
    protected static class SharedStringTable extends DefaultHandler {

        /**
         * Estimated overhead of each entry beyond its characters.
         */
        protected static final int ENTRY_COST = 32;

        /**
         * Cap applied to each entry, both while accumulating and when compacting.
         */
        protected final int maxValueLength;

        /**
         * Total cost allowed for all kept entries. With maxLines 500 and maxValueLength 4096 it is
         * 2,048,000.
         */
        protected final long budget;

        /**
         * Position in the list equals the index cells use. Entries are added in document order and
         * only the tail is ever dropped, so kept indexes stay aligned.
         */
        protected final List<String> strings = new ArrayList<>();

        /**
         * Reused for every string item and cleared when each si starts.
         */
        protected final BoundedText text;

        /**
         * Characters and overhead kept so far.
         */
        protected long spent;

        /**
         * True once the budget stopped the table short.
         */
        protected boolean cut;

        /**
         * Text is collected only after the sst root has opened.
         */
        protected boolean inTable;

        protected boolean inText;

        /**
         * Inside phonetic runs, whose text is skipped.
         */
        protected boolean inPhoneticRun;

        protected SharedStringTable(int maxValueLength, long budget) {
            this.maxValueLength = maxValueLength;
            this.budget = budget;
            text = new BoundedText(maxValueLength);
        }

        /**
         * Reads the shared string table out of {@code pckg}.
         */
        protected static SharedStringTable read(OPCPackage pckg, int maxLines, int maxValueLength)
                throws IOException, SAXException {
            // Multiplied as long so large maxLines values cannot overflow the int range.
            var table = new SharedStringTable(maxValueLength, (long) maxLines * maxValueLength);
            // Only the first shared strings part is read.
            var parts = pckg.getPartsByContentType(XSSFRelation.SHARED_STRINGS.getContentType());
            if (parts.isEmpty()) {
                // With no part, the table is empty and not cut, so any shared string index a cell
                // uses makes get throw.
                return table;
            }
            // One byte is peeked so an empty part is never handed to the XML parser, which rejects
            // an empty document. The table then stays empty.
            try (var in = new PushbackInputStream(parts.get(0).getInputStream(), 1)) {
                int first = in.read();
                if (first >= 0) {
                    in.unread(first);
                    OoxmlPackages.parse(in, table);
                }
            } catch (OoxmlPackages.Stop e) {
                table.cut = true;
            }
            return table;
        }

        /**
         * The shared string at {@code index}. A table cut by the budget knows only what it kept: a later position
         * resolves to null rather than failing the whole workbook.
         */
        protected String get(int index) throws SAXException {
            if (index >= 0 && index < strings.size()) {
                return strings.get(index);
            }
            // A negative index always fails. For a table of 10 entries, index 12 gives null when
            // cut and a SAXException when complete.
            if (index >= 0 && cut) {
                return null;
            }
            throw new SAXException("No shared string " + index + " among " + strings.size());
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only SpreadsheetML elements count, so elements of other namespaces that share these
            // local names are ignored.
            if (!"http://schemas.openxmlformats.org/spreadsheetml/2006/main".equals(uri)) {
                return;
            }
            switch (localName) {
            case "sst":
                inTable = true;
                break;
            case "si":
                // Cleared only at the start of an item, so the t text of every rich-text run in
                // one si is joined into one string.
                text.clear();
                break;
            case "t":
                inText = true;
                break;
            case "rPh":
                // Phonetic guides carry t elements of their own, which must not join the item's
                // text.
                inPhoneticRun = true;
                break;
            default:
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inTable && inText && !inPhoneticRun) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!"http://schemas.openxmlformats.org/spreadsheetml/2006/main".equals(uri)) {
                return;
            }
            switch (localName) {
            case "si":
                if (inTable) {
                    // Empty items are kept too, so they still use up an index slot.
                    keep(text.toString());
                }
                break;
            case "t":
                inText = false;
                break;
            case "rPh":
                inPhoneticRun = false;
                break;
            default:
            }
        }

        /**
         * Keeps one decoded and compacted entry, stopping the parse once the budget is spent.
         */
        protected void keep(String raw) throws SAXException {
            // Decoded first, then trimmed and compacted, and the cost counts the compacted length.
            // For example, "Total" costs 5 + 32 = 37.
            String value = ContentLine.compact(decode(raw).trim(), maxValueLength);
            long cost = value.length() + ENTRY_COST;
            // Checked before adding, so the entry that would exceed the budget is dropped along
            // with everything after it.
            if (spent + cost > budget) {
                throw new OoxmlPackages.Stop();
            }
            spent += cost;
            strings.add(value);
        }

        /**
         * Decodes the _xHHHH_ escapes of a string, if it holds any.
         */
        protected static String decode(String raw) {
            // Only strings containing "_x" are passed through XSSFRichTextString; the others are
            // returned unchanged.
            return raw.contains("_x") ? new XSSFRichTextString(raw).getString() : raw;
        }
    }

    /**
     * Turns one sheet's cells into lines as the sheet streams by, stopping the parse once {@code maxLines} lines have
     * been emitted.
     */
    protected class SheetHandler extends DefaultHandler {

        protected final String sheetName;

        /**
         * Shared by every sheet's handler and the caller, so the line cap applies to the workbook
         * as a whole.
         */
        protected final List<ContentLine> lines;

        protected final int maxLines;

        protected final SharedStringTable strings;

        /**
         * May be null when the package has no styles part; number then uses the General format.
         */
        protected final StylesTable styles;

        protected final DataFormatter formatter;

        protected final boolean date1904;

        protected final SharedFormulas formulas;

        /**
         * Master formulas of shared formulas given a range, by si: the masters a copy may follow.
         */
        protected final Map<String, RangeFormula> sharedMasters = new HashMap<>();

        /**
         * Array formulas seen so far, applied to every later cell of their range.
         */
        protected final List<RangeFormula> arrayFormulas = new ArrayList<>();

        /**
         * Bounded accumulators for the cell's value, inline string and formula text.
         */
        protected final BoundedText value = new BoundedText(maxValueLength);

        protected final BoundedText inline = new BoundedText(maxValueLength);

        protected final BoundedText formula = new BoundedText(maxValueLength);

        /**
         * The accumulator characters are collected into, null outside those parts. The three accumulators are only
         * ever fed through this pointer, which startElement aims at one part at a time.
         */
        protected BoundedText text;

        protected boolean inInlineString;

        protected boolean inPhoneticRun;

        /**
         * Starts at −1, so a first row without an r attribute becomes row 0.
         */
        protected int row = -1;

        /**
         * Column the next cell holds when it carries no reference of its own.
         */
        protected int nextColumn;

        // State of the cell being read:
        protected String ref;

        /**
         * 0-based row and column of the current cell, from its reference or from the running
         * counters.
         */
        protected int cellRow;

        protected int cellColumn;

        /**
         * The cell's t attribute; null means a number.
         */
        protected String type;

        /**
         * The cell's s attribute as written, parsed into a style index only when a number is
         * formatted.
         */
        protected String style;

        protected boolean hasFormula;

        protected String formulaType;

        protected String formulaSi;

        protected String formulaRef;

        protected SheetHandler(String sheetName, List<ContentLine> lines, int maxLines, SharedStringTable strings,
                StylesTable styles, DataFormatter formatter, boolean date1904, SharedFormulas formulas) {
            this.sheetName = sheetName;
            this.lines = lines;
            this.maxLines = maxLines;
            this.strings = strings;
            this.styles = styles;
            this.formatter = formatter;
            this.date1904 = date1904;
            this.formulas = formulas;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Unlike SharedStringTable, dispatch here goes by local name alone.
            switch (localName) {
            case "row":
                var r = attributes.getValue("r");
                // r is 1-based: r="5" sets row 4. Without r, the previous row plus one is used.
                // Either way column numbering restarts.
                row = r == null ? row + 1 : index(r, "row number") - 1;
                nextColumn = 0;
                break;
            case "c":
                startCell(attributes);
                break;
            case "v":
                text = value;
                break;
            case "f":
                // Attributes are captured before the text. A shared copy often has an empty f
                // element that carries only t and si.
                hasFormula = true;
                formulaType = attributes.getValue("t");
                formulaSi = attributes.getValue("si");
                formulaRef = attributes.getValue("ref");
                text = formula;
                break;
            case "is":
                inInlineString = true;
                break;
            case "rPh":
                inPhoneticRun = true;
                break;
            // A t element outside an inline string, or inside a phonetic run, leaves the pointer
            // as it was.
            case "t":
                if (inInlineString && !inPhoneticRun) {
                    // Only inline string text outside phonetic runs is collected.
                    text = inline;
                }
                break;
            default:
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // The pointer is null between elements, so whitespace between tags is never collected.
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (localName) {
            case "v", "f", "t":
                // Closing any collected part stops collection until startElement aims the pointer
                // again.
                text = null;
                break;
            case "is":
                inInlineString = false;
                break;
            case "rPh":
                inPhoneticRun = false;
                break;
            case "c":
                // A cell's line is produced when the cell closes, after its value and formula have
                // both been read.
                endCell();
                break;
            default:
            }
        }

        protected void startCell(Attributes attributes) {
            var r = attributes.getValue("r");
            // Without r, the cell takes the current row and the next column: after B3, an
            // unreferenced cell is C3. With r="B3", the row is 2 and the column 1.
            var reference = r == null ? new CellReference(row, nextColumn) : new CellReference(r);
            cellRow = reference.getRow();
            cellColumn = reference.getCol();
            ref = reference.formatAsString(false);
            nextColumn = cellColumn + 1;
            type = attributes.getValue("t");
            style = attributes.getValue("s");
            // Everything is reset because the handler is reused for every cell; otherwise a
            // previous cell's formula or value would carry over.
            hasFormula = false;
            formulaType = null;
            formulaSi = null;
            formulaRef = null;
            value.clear();
            inline.clear();
            formula.clear();
        }

        protected void endCell() throws SAXException {
            var value = cellText();
            // Empty cells use no budget and do not trigger the stop.
            if (value == null || value.isEmpty()) {
                return;
            }
            // As in collect, Stop is thrown only when a further non-empty cell arrives after the
            // cap is reached.
            if (lines.size() >= maxLines) {
                throw new OoxmlPackages.Stop();
            }
            lines.add(ContentLine.of(sheetName + '!' + ref, value, maxValueLength));
        }

        /**
         * The reported text of the cell: its effective formula when reporting formulas, else its formatted value.
         */
        protected String cellText() throws SAXException {
            if (useFormulas) {
                // A cell with nothing to report as a formula falls back to its value. In value
                // mode formulaText never runs, so no masters are recorded.
                var formula = formulaText();
                if (formula != null) {
                    return '=' + formula;
                }
            }
            return formattedValue().trim();
        }

        /**
         * The effective formula of the cell without a leading '=', or null when it has none to report: a data table,
         * a shared formula with neither a rendering nor a written text, or a cell without a formula of its own that no
         * array formula covers.
         */
        protected String formulaText() {
            if (!hasFormula) {
                // A cell with no formula of its own takes the text of an array formula seen
                // earlier whose range covers it. With ref A1:A3 on A1, cells A2 and A3 report A1's
                // text unshifted.
                return arrayFormulaCovering();
            }
            if ("dataTable".equals(formulaType)) {
                // A data table formula is not reported as a formula, so cellText falls back to the
                // value.
                return null;
            }
            if ("shared".equals(formulaType)) {
                return sharedFormula();
            }
            var written = formula.toString();
            if ("array".equals(formulaType) && formulaRef != null) {
                // The array master is recorded with its range so that later cells in that range
                // inherit it. The master itself returns its written text directly.
                arrayFormulas.add(new RangeFormula(CellRangeAddress.valueOf(formulaRef), written));
            }
            // An empty written formula falls back to an array formula covering the cell, if any.
            if (written.isEmpty()) {
                var virtual = arrayFormulaCovering();
                return virtual == null ? written : virtual;
            }
            return written;
        }

        /**
         * The formula of the array formula whose range holds the current cell, or null.
         */
        protected String arrayFormulaCovering() {
            for (var array : arrayFormulas) {
                // The first matching formula, in recording order, wins.
                if (array.range().isInRange(cellRow, cellColumn)) {
                    return array.text();
                }
            }
            return null;
        }

        /**
         * The effective formula of a cell written as a shared formula: a master (carrying a range) is recorded under
         * its si, and every cell of the shared formula gets the master re-rendered for its own position. The written
         * text is the fallback.
         */
        protected String sharedFormula() {
            var written = formula.toString();
            if (formulaRef != null) {
                // Only a master carries ref. A later master with the same si replaces the earlier
                // one for every following cell.
                sharedMasters.put(formulaSi, new RangeFormula(CellRangeAddress.valueOf(formulaRef), written));
            }
            var master = sharedMasters.get(formulaSi);
            // A copy met before any master has nothing to translate and falls back to its written
            // text. The master itself is translated with zero deltas, so its text comes out as POI
            // renders it.
            var rebuilt = master == null ? null
                    : formulas.translate(sheetName, formulaSi, master, cellRow, cellColumn);
            if (rebuilt != null) {
                return rebuilt;
            }
            // Without a rendering, the written formula stands in; an empty one reports no formula.
            return written.isEmpty() ? null : written;
        }

        /**
         * The formatted value: shared strings and inline strings are read as text, booleans as Excel shows them, and
         * numbers formatted as the cell's format displays them.
         */
        protected String formattedValue() throws SAXException {
            var raw = value.toString();
            if (type == null || "n".equals(type)) {
                // An empty v, as on a styled but blank cell, gives "", and no line is produced.
                return raw.isEmpty() ? "" : number(raw);
            }
            return switch (type) {
            // For t="s", v holds an index into the shared string table.
            case "s" -> raw.isEmpty() ? "" : sharedString(raw);
            // Inline text comes from is/t. Without it, the raw v text is used.
            case "inlineStr" -> inline.isEmpty() ? raw : inline.toString();
            // "1" reads as TRUE, and any other non-empty value, including "0", as FALSE.
            case "b" -> raw.isEmpty() ? "" : ("1".equals(raw.trim()) ? "TRUE" : "FALSE");
            // Errors, str and anything unknown: the raw value as written.
            default -> raw;
            };
        }

        protected String sharedString(String raw) throws SAXException {
            // get throws when a complete table lacks the index, which fails the workbook. A null
            // comes only from a table the budget cut.
            var string = strings.get(index(raw, "shared string index"));
            if (string == null) {
                // The string lies past what the table's budget kept: stop here.
                throw new OoxmlPackages.Stop();
            }
            return string;
        }

        protected int index(String raw, String what) throws SAXException {
            try {
                // Surrounding whitespace is allowed: " 12 " gives 12. Anything that is not an
                // integer becomes a SAXException.
                return Integer.parseInt(raw.trim());
            } catch (NumberFormatException e) {
                throw new SAXException("Invalid " + what, e);
            }
        }

        /**
         * Formats a raw numeric value the way the cell's number format displays it; a value that is not a number
         * stays as written.
         */
        protected String number(String raw) throws SAXException {
            double number;
            try {
                // Accepts forms such as "1E3". Any text that does not parse is reported as
                // written.
                number = Double.parseDouble(raw);
            } catch (NumberFormatException e) {
                return raw;
            }
            XSSFCellStyle cellStyle = null;
            if (styles != null) {
                if (style != null) {
                    // The s attribute indexes the styles table's cell formats, and its number
                    // format decides the display.
                    cellStyle = styles.getStyleAt(index(style, "style index"));
                } else if (styles.getNumCellStyles() > 0) {
                    // A cell without an s attribute takes the default style.
                    cellStyle = styles.getStyleAt(0);
                }
            }
            if (cellStyle == null) {
                // Without a style, format index 0 with the General pattern is used.
                return formatter.formatRawCellContents(number, 0, "General", date1904);
            }
            short formatIndex = cellStyle.getDataFormat();
            // Falls back to POI's built-in format for the index and then to General, so a pattern
            // is always given.
            String format = cellStyle.getDataFormatString();
            if (format == null) {
                format = BuiltinFormats.getBuiltinFormat(formatIndex);
            }
            // The formatter turns date patterns into dates using the workbook's date system, and
            // applies other patterns directly: 0.5 under "0%" shows as "50%".
            return formatter.formatRawCellContents(number, formatIndex, format == null ? "General" : format, date1904);
        }
    }
}
