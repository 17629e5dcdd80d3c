/*
 * Checks the four image inventories (Word, presentation, PDF and spreadsheet) on documents made in
 * memory by Documents. Each line names where an image sits and gives a hash of its bytes. extract
 * takes a line cap, and lines() uses 100. The tests cover that cap, how .xls pictures are keyed by
 * anchor and repeat count, and a PDF form reused on two pages.
 */
package org.renterio.audit.advanced.blob.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.renterio.audit.advanced.blob.BlobContentExtractor;
import org.renterio.audit.advanced.blob.ContentLine;
import org.renterio.audit.advanced.blob.DiffableContent;
import org.renterio.audit.advanced.blob.Documents;

class ImageInventoryTest {

    static DiffableContent extract(BlobContentExtractor inventory, byte[] bytes, int maxLines) throws Exception {
        // Every inventory gets its bytes under the same generic octet-stream type.
        return inventory.extract(Documents.blob(bytes, "application/octet-stream"), maxLines);
    }

    static List<String> lines(BlobContentExtractor inventory, byte[] bytes) throws Exception {
        return extract(inventory, bytes, 100).lines().stream().map(ContentLine::render).toList();
    }

    @Test
    void lineCapTruncatesEachInventory() throws Exception {
        byte[] red = Documents.png(Color.RED);
        byte[] blue = Documents.png(Color.BLUE);
        // Each document holds exactly two images, red then blue, so caps of 1 and 2 sit on either
        // side of the total.
        Map<BlobContentExtractor, byte[]> documents = Map.of( //
                new WordImageInventory(), Documents.docx(red, blue), //
                new PresentationImageInventory(), Documents.pptx(show -> Documents.slide(show, red, blue)), //
                new PdfImageInventory(), Documents.pdf(Documents.jpeg(Color.RED), Documents.jpeg(Color.BLUE)), //
                new SpreadsheetImageInventory(), Documents.workbook(new XSSFWorkbook(), workbook -> {
                    var sheet = workbook.createSheet("S");
                    Documents.picture(sheet, red, 0, 0, 1, 1);
                    Documents.picture(sheet, blue, 2, 2, 3, 3);
                }));
        documents.forEach((inventory, bytes) -> {
            try {
                DiffableContent cut = extract(inventory, bytes, 1);
                DiffableContent whole = extract(inventory, bytes, 2);
                // The class name labels each assertion because Map.of gives no iteration order.
                assertEquals(1, cut.lines().size(), inventory.getClass().getSimpleName());
                assertTrue(cut.truncated(), inventory.getClass().getSimpleName());
                assertEquals(2, whole.lines().size(), inventory.getClass().getSimpleName());
                assertFalse(whole.truncated(), inventory.getClass().getSimpleName());
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown as assertion
                // failures.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void xlsPicturesByAnchorAndOccurrence() throws Exception {
        byte[] red = Documents.png(Color.RED);
        byte[] blue = Documents.png(Color.BLUE);
        byte[] xls = Documents.workbook(new HSSFWorkbook(), workbook -> {
            var sheet = workbook.createSheet("S");
            // Zero-based 1 and 3 give the A1-style range B2:D4. The blue picture on the same
            // anchor is told apart by the suffix #2.
            Documents.picture(sheet, red, 1, 1, 3, 3);
            Documents.picture(sheet, blue, 1, 1, 3, 3);
            // A single-cell anchor at 0 gives A1:A1 on sheet T.
            Documents.picture(workbook.createSheet("T"), red, 0, 0, 0, 0);
        });

        assertEquals(List.of("excel:image:S:B2:D4 = " + Documents.sha256(red),
                "excel:image:S:B2:D4#2 = " + Documents.sha256(blue), "excel:image:T:A1:A1 = " + Documents.sha256(red)),
                lines(new SpreadsheetImageInventory(), xls));
    }

    @Test
    void pdfFormPlacedOnTwoPagesIsReplayed() throws Exception {
        byte[] jpeg = Documents.jpeg(Color.RED);
        byte[] pdf;
        // One form XObject holding the JPEG is put into the resources of two pages under the same
        // name, Fm1.
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            var form = new PDFormXObject(document);
            form.setBBox(new PDRectangle(10, 10));
            form.setResources(new PDResources());
            form.getResources().add(JPEGFactory.createFromByteArray(document, jpeg));
            for (int i = 0; i < 2; i++) {
                var page = new PDPage();
                page.setResources(new PDResources());
                page.getResources().put(COSName.getPDFName("Fm1"), form);
                document.addPage(page);
            }
            document.save(out);
            pdf = out.toByteArray();
        }

        // The image is listed once per page, numbered from 1 on each page, even though both pages
        // share one form.
        assertEquals(List.of("pdf:page:1:image:1 = " + Documents.pdfSha256(jpeg),
                "pdf:page:2:image:1 = " + Documents.pdfSha256(jpeg)), lines(new PdfImageInventory(), pdf));
    }
}
