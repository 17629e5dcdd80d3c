/*
 * Drives the deployed diff service end to end: each test builds real spreadsheets, Word files,
 * presentations or PDFs in memory through Documents, wraps them as provider blobs and checks the
 * exact DiffResult, including the order of its "- " and "+ " lines. Before each test the component
 * is deployed and the service fetched again, and one test redeploys with an extra contribution to
 * check merging. Further tests cover the ranking of eligibility results, unreadable content, and
 * how the repository keeps BlobDiff documents under /change-diff.
 */
package org.renterio.audit.advanced.blob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renterio.audit.advanced.blob.Documents.DOCX;
import static org.renterio.audit.advanced.blob.Documents.PDF;
import static org.renterio.audit.advanced.blob.Documents.PPTX;
import static org.renterio.audit.advanced.blob.Documents.XLSX;
import static org.renterio.audit.advanced.blob.Documents.blob;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentSecurityException;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.api.impl.blob.FileBlob;
import org.renterio.runtime.api.Framework;

class BlobDiffServiceTest {

    protected BlobDiffService service;

    @BeforeEach
    void deploy() {
        Framework.deploy("OSGI-INF/blob-diff-service.xml");
        service = Framework.getService(BlobDiffService.class);
    }

    /** An xlsx whose sheet Data holds the values in column A. */
    static Blob column(String... values) throws Exception {
        return blob(Documents.workbook(new XSSFWorkbook(), workbook -> {
            Sheet sheet = workbook.createSheet("Data");
            for (int i = 0; i < values.length; i++) {
                sheet.createRow(i).createCell(0).setCellValue(values[i]);
            }
        }), XLSX);
    }

    @Test
    void spreadsheetDiffGivesTheChangedCellsThenTheChangedImages() throws Exception {
        byte[] red = Documents.png(Color.RED);
        Blob before = blob(Documents.workbook(new XSSFWorkbook(), workbook -> {
            Sheet sheet = workbook.createSheet("Data");
            sheet.createRow(0).createCell(0).setCellValue("Item");
            sheet.getRow(0).createCell(1).setCellValue(10);
            sheet.createRow(1).createCell(0).setCellValue("gone");
        }), XLSX);
        Blob after = blob(Documents.workbook(new XSSFWorkbook(), workbook -> {
            Sheet sheet = workbook.createSheet("Data");
            sheet.createRow(0).createCell(0).setCellValue("Item");
            sheet.getRow(0).createCell(1).setCellValue(12);
            // A formula cell is expected to render with a leading "=", as in "=B1*2".
            sheet.createRow(2).createCell(1).setCellFormula("B1*2");
            // Columns and rows are zero-based, so the anchor (1, 1) to (3, 3) spans B2 to D4, the
            // range in the expected image key.
            Documents.picture(sheet, red, 1, 1, 3, 3);
        }), XLSX);

        // A2 comes first as the only removed key; B1 then shows its old and new values; the
        // unchanged A1 is absent, and the image line follows the cell lines.
        assertEquals(new DiffResult(DiffStatus.OK, List.of("- Data!A2 = gone", "- Data!B1 = 10", "+ Data!B1 = 12",
                "+ Data!B3 = =B1*2", "+ excel:image:Data:B2:D4 = " + Documents.sha256(red)), false),
                service.diff(before, after));
    }

    @Test
    void wordDiffGivesTheChangedMedia() throws Exception {
        byte[] red = Documents.png(Color.RED);
        byte[] blue = Documents.png(Color.BLUE);
        byte[] green = Documents.png(Color.GREEN);

        // Both documents hold red and then a second picture; only the second differs, so only its
        // media entry is reported.
        DiffResult result = service.diff(blob(Documents.docx(red, blue), DOCX), blob(Documents.docx(red, green), DOCX));

        assertEquals(new DiffResult(DiffStatus.OK, List.of("- word:image:image2.png = " + Documents.sha256(blue),
                "+ word:image:image2.png = " + Documents.sha256(green)), false), result);
    }

    @Test
    void presentationDiffNumbersARepeatedPicture() throws Exception {
        byte[] red = Documents.png(Color.RED);
        byte[] blue = Documents.png(Color.BLUE);

        byte[] before = Documents.pptx(show -> Documents.slide(show, red, blue));
        byte[] after = Documents.pptx(show -> Documents.slide(show, red, red));

        DiffResult result = service.diff(blob(before, PPTX), blob(after, PPTX));

        // Replacing the blue picture with a second red one removes image2.png and reports the
        // repeated red media as image1.png with the suffix #2.
        assertEquals(new DiffResult(DiffStatus.OK,
                List.of("- powerpoint:slide:1:image:image2.png = " + Documents.sha256(blue),
                        "+ powerpoint:slide:1:image:image1.png#2 = " + Documents.sha256(red)),
                false), result);
        // A strict presentation types its slide relationships with the strict namespace.
        assertEquals(result,
                service.diff(blob(Documents.strict(before), PPTX), blob(Documents.strict(after), PPTX)));
    }

    @Test
    void pdfDiffGivesTheChangedPlacement() throws Exception {
        byte[] red = Documents.jpeg(Color.RED);
        byte[] blue = Documents.jpeg(Color.BLUE);
        byte[] green = Documents.jpeg(Color.GREEN);

        // Only the second image on page 1 changes; pdfSha256 digests the image's stream properties
        // together with the jpeg bytes.
        DiffResult result = service.diff(blob(Documents.pdf(red, blue), PDF), blob(Documents.pdf(red, green), PDF));

        assertEquals(new DiffResult(DiffStatus.OK, List.of("- pdf:page:1:image:2 = " + Documents.pdfSha256(blue),
                "+ pdf:page:1:image:2 = " + Documents.pdfSha256(green)), false), result);
    }

    @Test
    void eligibility() throws Exception {
        Blob sheet = blob(new byte[10], XLSX);
        Blob pdf = blob(new byte[10], PDF);
        Blob text = blob(new byte[10], "text/plain");
        // setLength makes the file one byte over the default limit without writing any content,
        // and the FileBlob reports that length.
        File file = File.createTempFile("large-", ".xlsx");
        file.deleteOnExit();
        try (var sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(BlobDiffConfigDescriptor.DEFAULT_MAX_BLOB_SIZE + 1);
        }
        Blob large = new FileBlob(file, XLSX, null, "large.xlsx", null);

        // Mime types that differ only in case and parameters still count as the same format.
        assertEquals(DiffEligibility.ELIGIBLE, service.getEligibility("Application/PDF", PDF + "; v=1", pdf, pdf));
        // A null side gives NOT_APPLICABLE, even when the other side is too large.
        assertEquals(DiffEligibility.NOT_APPLICABLE, service.getEligibility(XLSX, XLSX, null, sheet));
        assertEquals(DiffEligibility.NOT_APPLICABLE, service.getEligibility(XLSX, XLSX, large, null));
        assertEquals(DiffEligibility.TOO_LARGE, service.getEligibility(XLSX, XLSX, sheet, large));
        // Too large outranks both the format change and the unsupported text side here.
        assertEquals(DiffEligibility.TOO_LARGE, service.getEligibility(XLSX, "text/plain", large, text));
        assertEquals(DiffEligibility.UNSUPPORTED_TYPE, service.getEligibility("text/plain", "text/plain", text, text));
        // An unsupported side outranks the format change between pdf and text.
        assertEquals(DiffEligibility.UNSUPPORTED_TYPE, service.getEligibility(PDF, "text/plain", pdf, text));
        // Both types are supported but differ, so only the format check fails.
        assertEquals(DiffEligibility.FORMAT_CHANGED, service.getEligibility(PDF, XLSX, pdf, sheet));
    }

    @Test
    void laterContributionsMergeByName() throws Exception {
        // Deploys the base and test contributions together and fetches the service anew.
        Framework.deploy("OSGI-INF/blob-diff-service.xml", "OSGI-INF/blob-diff-test-contrib.xml");
        service = Framework.getService(BlobDiffService.class);
        Blob pdf = blob(new byte[10], PDF);
        Blob before = column("a", "b", "c");

        BlobDiffConfigDescriptor config = service.getConfig();
        // These values come from the merged contributions: the xpath list, 3 lines and 100000
        // bytes replace the defaults.
        assertEquals(List.of("file:content", "files:files/0/file"), config.getXPaths());
        assertFalse(config.isEveryXPath());
        assertEquals(3, config.getMaxLines());
        assertEquals(100000, config.getMaxBlobSize());
        // the pdf images are disabled
        assertEquals(DiffEligibility.UNSUPPORTED_TYPE, service.getEligibility(PDF, PDF, pdf, pdf));
        // the cells keep their class and mime types, with a minimum similarity
        assertEquals(new DiffResult(DiffStatus.SKIPPED_CONTENT_REPLACED, List.of(), false),
                service.diff(before, column("x", "y", "z")));
        // Two of the three cells keep their key and value, a share of 2 / 3, which stays at or
        // above the contributed minimum similarity.
        assertEquals(new DiffResult(DiffStatus.OK, List.of("- Data!A3 = c", "+ Data!A3 = d"), false),
                service.diff(before, column("a", "b", "d")));
        // over maxLines
        assertEquals(new DiffResult(DiffStatus.OK, List.of(), true), service.diff(before, column("a", "b", "c", "d")));
    }

    @Test
    void unreadableContentGivesError() throws Exception {
        // Bytes that are no workbook make the extractor fail, and the service reports ERROR with
        // no lines rather than throwing.
        DiffResult result = service.diff(column("a"), blob("not a workbook".getBytes(), XLSX));

        assertEquals(new DiffResult(DiffStatus.ERROR, List.of(), false), result);
    }

    @Test
    void openingARepositoryMakesTheContainer() {
        CoreSession session = CoreInstance.openCoreSession("default");

        // Opening the session is enough for the Folder container to exist.
        assertEquals("Folder", session.getDocument(new PathRef("/change-diff")).getType());
    }

    @Test
    void diffDocumentsStayUnderTheContainer() {
        CoreSession session = CoreInstance.openCoreSession("default");
        // Sets up a subfolder inside the container and a sibling folder whose name only starts
        // with the container's name.
        session.createDocument(session.createDocumentModel("/change-diff", "sub", "Folder"));
        session.createDocument(session.createDocumentModel("/", "change-diffs", "Folder"));

        session.createDocument(session.createDocumentModel("/change-diff", "diff", "BlobDiff"));
        // Moving within the container is allowed.
        session.move(new PathRef("/change-diff/diff"), new PathRef("/change-diff/sub"), null);
        assertTrue(session.exists(new PathRef("/change-diff/sub/diff")));

        assertThrows(DocumentSecurityException.class,
                () -> session.createDocument(session.createDocumentModel("/", "outside", "BlobDiff")));
        // The check is not a plain path prefix: /change-diffs is refused although its path starts
        // with /change-diff.
        assertThrows(DocumentSecurityException.class,
                () -> session.createDocument(session.createDocumentModel("/change-diffs", "sibling", "BlobDiff")));
        assertThrows(DocumentSecurityException.class,
                () -> session.move(new PathRef("/change-diff/sub/diff"), new PathRef("/"), null));
        // anything already inside stays inside
        assertThrows(DocumentSecurityException.class,
                () -> session.move(new PathRef("/change-diff/sub"), new PathRef("/change-diffs"), null));
        // The refused calls left nothing behind, and the diff document is still where it was.
        assertFalse(session.exists(new PathRef("/outside")));
        assertFalse(session.exists(new PathRef("/change-diffs/sibling")));
        assertTrue(session.exists(new PathRef("/change-diff/sub/diff")));
    }
}
