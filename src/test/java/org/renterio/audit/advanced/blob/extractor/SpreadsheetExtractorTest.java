/*
 * Tests SpreadsheetExtractor on workbooks built in memory, both .xlsx and .xls, reading each
 * extracted line as "sheet!cell = value". The helpers call init with the properties before
 * extract, which takes a line cap; lines() uses a cap of 100. The properties exercised are
 * useFormulas, which switches formulas to cached values, and maxValueLength, which shortens long
 * values into a marker that compacted() rebuilds.
 */
package org.renterio.audit.advanced.blob.extractor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.renterio.audit.advanced.blob.ContentLine;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.Documents;

class SpreadsheetExtractorTest {

    static final List<Supplier<Workbook>> FORMATS = List.of(XSSFWorkbook::new, HSSFWorkbook::new);

    static DiffableContent extract(byte[] bytes, Map<String, String> properties, int maxLines) throws Exception {
        var extractor = new SpreadsheetExtractor();
        extractor.init(properties);
        return extractor.extract(Documents.blob(bytes, Documents.XLSX), maxLines);
    }

    static List<String> lines(byte[] bytes, Map<String, String> properties) throws Exception {
        return extract(bytes, properties, 100).lines().stream().map(ContentLine::render).toList();
    }

    /** The value cut to maxValueLength, ending with its length and the first 8 bytes of its SHA-256. */
    static String compacted(String value, int maxValueLength) throws Exception {
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF_8));
        // Example: 300 "é" with a limit of 100 gives a 38-char marker (3, then "300", then 15, 16
        // hex digits and 1), so 62 chars are kept. length() counts UTF-16 units, so 20000 "a😀"
        // count as 60000 and keep 60 chars, exactly 20 repetitions.
        String marker = "… [" + value.length() + " chars, sha256:" + HexFormat.of().formatHex(sha256, 0, 8) + "]";
        return value.substring(0, maxValueLength - marker.length()) + marker;
    }

    @Test
    void formulasOrCachedValuesInBothFormats() throws Exception {
        for (var format : FORMATS) {
            byte[] bytes = Documents.workbook(format.get(), workbook -> {
                Row row = workbook.createSheet("S").createRow(0);
                row.createCell(0).setCellValue(2);
                row.createCell(1).setCellFormula("A1*2");
                // A whitespace-only cell produces no line, as the expected lists show.
                row.createCell(2).setCellValue("  ");
                // Evaluating stores 4 as B1's cached result, which is what the value mode prints.
                workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            });

            assertEquals(List.of("S!A1 = 2", "S!B1 = =A1*2"), lines(bytes, Map.of()));
            // The property value is matched regardless of case: "FALSE" here, "false" in
            // streamedCellKinds.
            assertEquals(List.of("S!A1 = 2", "S!B1 = 4"), lines(bytes, Map.of("useFormulas", "FALSE")));
        }
    }

    @Test
    void streamedCellKinds() throws Exception {
        byte[] workbook = Documents.workbook(new XSSFWorkbook(), book -> book.createSheet());
        // Replaces the sheet XML to reach cell kinds a streamed .xlsx read must handle: cells
        // without r take the next column (D, E, F), and a row without r is row 2.
        byte[] bytes = Documents.withSheetXml(workbook,
                "<row r=\"1\"><c r=\"A1\"><v>1</v></c>"
                        + "<c r=\"B1\"><f t=\"shared\" ref=\"B1:B3\" si=\"0\">$A$1+A1*2</f><v>3</v></c>"
                        + "<c r=\"C1\"><f t=\"array\" ref=\"C1:C2\">A1:A2*3</f><v>3</v></c>"
                        + "<c t=\"inlineStr\"><is><r><t>in</t></r><r><t>line</t></r><rPh><t>x</t></rPh></is></c>"
                        + "<c t=\"b\"><v>1</v></c><c t=\"e\"><v>#DIV/0!</v></c></row>"
                        + "<row><c r=\"B2\"><f t=\"shared\" si=\"0\"/><v>5</v></c><c r=\"C2\"><v>6</v></c></row>"
                        + "<row r=\"3\"><c r=\"B3\"><f t=\"shared\" si=\"0\"/></c></row>");

        // Shared formula 0 is rebuilt for B2 and B3 by moving relative references down (A1 becomes
        // A2, then A3, while $A$1 stays). C2 lies in the array range C1:C2 and shows its formula.
        // The phonetic run x is dropped.
        assertEquals(List.of("Sheet0!A1 = 1", "Sheet0!B1 = =$A$1+A1*2", "Sheet0!C1 = =A1:A2*3", "Sheet0!D1 = inline",
                "Sheet0!E1 = TRUE", "Sheet0!F1 = #DIV/0!", "Sheet0!B2 = =$A$1+A2*2", "Sheet0!C2 = =A1:A2*3",
                "Sheet0!B3 = =$A$1+A3*2"), lines(bytes, Map.of()));
        // In value mode B3, which has no v element, gives no line.
        assertEquals(List.of("Sheet0!A1 = 1", "Sheet0!B1 = 3", "Sheet0!C1 = 3", "Sheet0!D1 = inline",
                "Sheet0!E1 = TRUE", "Sheet0!F1 = #DIV/0!", "Sheet0!B2 = 5", "Sheet0!C2 = 6"),
                lines(bytes, Map.of("useFormulas", "false")));
    }

    @Test
    void numberAndDateFormats() throws Exception {
        // Run under both date systems; the date must print as 2024-02-29 in each.
        for (boolean date1904 : new boolean[] { false, true }) {
            byte[] bytes = Documents.workbook(new XSSFWorkbook(), book -> {
                var workbook = (XSSFWorkbook) book;
                workbook.getCTWorkbook().addNewWorkbookPr().setDate1904(date1904);
                Row row = workbook.createSheet("S").createRow(0);
                row.createCell(0).setCellValue("text");
                row.createCell(1).setCellValue(1234.5);
                var formats = workbook.getCreationHelper().createDataFormat();
                for (String format : new String[] { "#,##0.00", "0%", "yyyy-mm-dd" }) {
                    var style = workbook.createCellStyle();
                    style.setDataFormat(formats.getFormat(format));
                    // getLastCellNum is one past the last cell, so the three styled cells land in
                    // C, D and E.
                    var cell = row.createCell(row.getLastCellNum());
                    cell.setCellStyle(style);
                    cell.setCellValue(0.25);
                }
                // Overwrites E1's 0.25 with a date while keeping its yyyy-mm-dd style.
                row.getCell(4).setCellValue(LocalDate.of(2024, 2, 29));
            });

            // The unformatted 1234.5 and 0.25 under #,##0.00 print as 1234.5 and 0.25.
            assertEquals(List.of("S!A1 = text", "S!B1 = 1234.5", "S!C1 = 0.25", "S!D1 = 25%", "S!E1 = 2024-02-29"),
                    lines(bytes, Map.of()));
        }
    }

    @Test
    void maxLinesCapsTheWholeWorkbook() throws Exception {
        for (var format : FORMATS) {
            byte[] bytes = Documents.workbook(format.get(), workbook -> {
                for (String name : new String[] { "One", "Two" }) {
                    Row row = workbook.createSheet(name).createRow(0);
                    row.createCell(0).setCellValue(name + 1);
                    row.createCell(1).setCellValue(name + 2);
                }
            });

            // Four values over two sheets: a cap of 3 stops inside sheet Two and marks the result
            // truncated, while a cap of exactly 4 does not.
            DiffableContent cut = extract(bytes, Map.of(), 3);
            assertEquals(List.of("One1", "One2", "Two1"), cut.lines().stream().map(ContentLine::value).toList());
            assertTrue(cut.truncated());
            assertFalse(extract(bytes, Map.of(), 4).truncated());
        }
    }

    @Test
    void maxValueLengthCompactsLongValues() throws Exception {
        String shared = "é".repeat(300);
        String inline = "a😀".repeat(20000);
        byte[] xlsx = Documents.withSheetXml(Documents.workbook(new XSSFWorkbook(), workbook -> {
            workbook.createSheet().createRow(0).createCell(0).setCellValue(shared);
        }), "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
                + "<c r=\"B1\" t=\"inlineStr\"><is><t>" + inline + "</t></is></c></row>");
        byte[] xls = Documents.workbook(new HSSFWorkbook(), workbook -> {
            workbook.createSheet().createRow(0).createCell(0).setCellValue(shared);
        });
        var properties = Map.of("maxValueLength", "100");

        assertEquals(List.of("Sheet0!A1 = " + compacted(shared, 100), "Sheet0!B1 = " + compacted(inline, 100)),
                lines(xlsx, properties));
        // The .xls has only the shared-string cell, compacted the same way.
        assertEquals(List.of("Sheet0!A1 = " + compacted(shared, 100)), lines(xls, properties));
    }
}
