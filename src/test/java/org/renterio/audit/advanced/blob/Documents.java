/*
 * Test helper: writes the documents the tests read, and wraps bytes as blobs.
 */
package org.renterio.audit.advanced.blob;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.impl.blob.FileBlob;
import org.renterio.ecm.core.blob.BlobInfo;
import org.renterio.ecm.core.blob.InMemoryBlobProvider;

/**
 * Builds real documents in memory with POI and PDFBox so the extractors read genuine formats, and
 * turns bytes into blobs the way a blob provider serves them.
 */
public class Documents {

    public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static final String XLS = "application/vnd.ms-excel";

    public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    public static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    public static final String PDF = "application/pdf";

    /**
     * One in-memory provider, named test, holds every blob made by blob() for the life of the JVM.
     */
    static final InMemoryBlobProvider PROVIDER = new InMemoryBlobProvider("test");

    /**
     * A callback like Consumer that may throw IOException, so document-building lambdas can call
     * POI methods directly.
     */
    public interface Writer<T> {
        void write(T document) throws IOException;
    }

    public static FileBlob fileBlob(byte[] bytes, String mimeType) throws IOException {
        // Each call writes a new temporary file, removed when the JVM exits, and its generated
        // name becomes the blob's filename.
        Path file = Files.createTempFile("blob-", ".bin");
        file.toFile().deleteOnExit();
        Files.write(file, bytes);
        return new FileBlob(file.toFile(), mimeType, null, file.getFileName().toString(), null);
    }

    /** A blob as a blob provider hands it: a stream, and no file. */
    public static Blob blob(byte[] bytes, String mimeType) throws IOException {
        BlobInfo info = new BlobInfo();
        // The bytes pass through a temporary file into the provider, and the blob read back by key
        // is stream-backed, with the filename always "blob".
        info.key = PROVIDER.writeBlob(fileBlob(bytes, mimeType));
        info.mimeType = mimeType;
        info.filename = "blob";
        return PROVIDER.readBlob(info);
    }

    public static byte[] workbook(Workbook workbook, Writer<Workbook> writer) throws IOException {
        // The given workbook is closed on return, so each call needs a fresh instance.
        try (workbook) {
            writer.write(workbook);
            var out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** Anchors a png picture from the cell (col1, row1) to the cell (col2, row2). */
    public static void picture(Sheet sheet, byte[] png, int col1, int row1, int col2, int row2) {
        Workbook workbook = sheet.getWorkbook();
        ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
        // Columns and rows are zero-based: (1, 1) to (3, 3) anchors the picture from B2 to D4.
        anchor.setCol1(col1);
        anchor.setRow1(row1);
        anchor.setCol2(col2);
        anchor.setRow2(row2);
        sheet.createDrawingPatriarch().createPicture(anchor, workbook.addPicture(png, Workbook.PICTURE_TYPE_PNG));
    }

    /** Replaces the XML of the first sheet of an xlsx. */
    public static byte[] withSheetXml(byte[] xlsx, String sheetData) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(xlsx))) {
            // Only the part /xl/worksheets/sheet1.xml is rewritten; sheetData must be row XML, and
            // it is placed inside a minimal worksheet in the main namespace.
            var part = pkg.getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.xml"));
            try (OutputStream out = part.getOutputStream()) {
                out.write(("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>"
                        + sheetData + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
            }
            var out = new ByteArrayOutputStream();
            pkg.save(out);
            return out.toByteArray();
        }
    }

    public static byte[] docx(byte[]... pngs) throws Exception {
        try (var document = new XWPFDocument(); var out = new ByteArrayOutputStream()) {
            for (byte[] png : pngs) {
                // Each picture gets its own paragraph and run, sized 10 by 10 points converted to
                // EMU, and every one is named image.png.
                document.createParagraph().createRun().addPicture(new ByteArrayInputStream(png),
                        Document.PICTURE_TYPE_PNG, "image.png", Units.toEMU(10), Units.toEMU(10));
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    public static byte[] pptx(Writer<XMLSlideShow> writer) throws IOException {
        try (var show = new XMLSlideShow(); var out = new ByteArrayOutputStream()) {
            writer.write(show);
            show.write(out);
            return out.toByteArray();
        }
    }

    /** The package with its relationships typed as the strict format types them. */
    public static byte[] strict(byte[] ooxml) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var in = new ZipInputStream(new ByteArrayInputStream(ooxml)); var zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] bytes = in.readAllBytes();
                // A new ZipEntry carries over only the name; the other entry fields take their
                // defaults.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(!entry.getName().endsWith(".rels") ? bytes
                        : new String(bytes, StandardCharsets.UTF_8)
                                .replace("http://schemas.openxmlformats.org/officeDocument/2006/relationships/",
                                        "http://purl.oclc.org/ooxml/officeDocument/relationships/")
                                .getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** A slide holding the pictures, in order. */
    public static XSLFSlide slide(XMLSlideShow show, byte[]... pngs) {
        XSLFSlide slide = show.createSlide();
        for (byte[] png : pngs) {
            // Pictures are added with default placement, one per call, in the given order.
            slide.createPicture(show.addPicture(png, PictureType.PNG));
        }
        return slide;
    }

    /** A one-page pdf drawing the jpegs, in order. */
    public static byte[] pdf(byte[]... jpegs) throws IOException {
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            var page = new PDPage();
            document.addPage(page);
            try (var content = new PDPageContentStream(document, page)) {
                for (byte[] jpeg : jpegs) {
                    // Every jpeg is drawn at the page origin at its own 4-pixel size, so later
                    // ones cover earlier ones.
                    content.drawImage(JPEGFactory.createFromByteArray(document, jpeg), 0, 0);
                }
            }
            // The content stream is closed by its try block before saving, so the drawing is
            // written into the page.
            document.save(out);
            return out.toByteArray();
        }
    }

    public static byte[] png(Color color) throws IOException {
        return image(color, "png", BufferedImage.TYPE_INT_ARGB);
    }

    public static byte[] jpeg(Color color) throws IOException {
        return image(color, "jpg", BufferedImage.TYPE_INT_RGB);
    }

    protected static byte[] image(Color color, String format, int type) throws IOException {
        // A 4 by 4 image filled with one colour; png keeps an alpha channel, while jpeg uses plain
        // RGB because JPEG has no alpha.
        var image = new BufferedImage(4, 4, type);
        var graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 4, 4);
        graphics.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The inventory digest of bytes. */
    public static String sha256(byte[]... parts) throws Exception {
        // The parts are digested as one concatenated stream, so sha256(a, b) equals the digest of
        // a followed by b.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        // Lower-case hex with the prefix sha256:, the form the expected diff values use.
        return "sha256:" + HexFormat.of().formatHex(digest.digest());
    }

    /** The inventory digest of a 4x4 jpeg placed in a pdf. */
    public static String pdfSha256(byte[] jpeg) throws Exception {
        // Prefixes the jpeg bytes with one line of image properties for a 4x4, 8-bit, DCT-encoded
        // image, matching what jpeg() produces.
        return sha256("Filter=/DCTDecode;DecodeParms=null;Width=4;Height=4;BitsPerComponent=8\n"
                .getBytes(StandardCharsets.UTF_8), jpeg);
    }
}
