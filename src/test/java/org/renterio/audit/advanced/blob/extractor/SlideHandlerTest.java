/*
 * Runs SlideHandler's walk over a generated presentation through a Recorder subclass that logs
 * each callback as a string, and checks the order of those events. For each slide the loop parses
 * the slide part and then its notes part, if any, so a slide's events are followed by those of its
 * notes.
 */
package org.renterio.audit.advanced.blob.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.junit.jupiter.api.Test;
import org.renterio.audit.advanced.blob.Documents;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;

class SlideHandlerTest {

    /** Records what the walk hands to subclasses. */
    static class Recorder extends SlideHandler {

        final List<String> events = new ArrayList<>();

        /** Skips the placeholders, such as those a notes slide copies from its master. */
        @Override
        protected boolean readsText(boolean topLevel, String placeholder) {
            // Returning false for any placeholder shape keeps only plain text boxes, so the notes
            // slide yields just "spoken".
            return placeholder == null;
        }

        @Override
        protected void paragraph(boolean topLevel, String placeholder, String text) {
            // The prefix tells a top-level shape from one inside a group, as for "inside".
            events.add((topLevel ? "p " : "grouped p ") + text);
        }

        @Override
        protected void tableCell(String text) {
            events.add("cell " + text);
        }

        @Override
        protected void tableRowEnd() {
            events.add("row");
        }

        @Override
        protected void picture(String relationshipId) {
            events.add("picture");
        }
    }

    @Test
    void walksTextTablesPicturesAndNotes() throws Exception {
        byte[] pptx = Documents.pptx(show -> {
            var first = show.createSlide();
            var box = first.createTextBox();
            box.setText("Title");
            box.addNewTextParagraph().addNewTextRun().setText("two");
            // The line break inside the second paragraph comes out as a newline, giving
            // "two\nlines".
            box.getTextParagraphs().get(1).addLineBreak();
            box.getTextParagraphs().get(1).addNewTextRun().setText("lines");
            first.createGroup().createTextBox().setText("inside");
            var table = first.createTable(2, 2);
            table.getCell(0, 0).setText("a");
            table.getCell(0, 1).setText("b");
            table.getCell(1, 0).setText("c");
            table.getCell(1, 1).setText("d");
            // A second paragraph in a cell is joined with a newline, giving "d\ne".
            table.getCell(1, 1).addNewTextParagraph().addNewTextRun().setText("e");
            show.getNotesSlide(first).createTextBox().setText("spoken");
            Documents.slide(show, Documents.png(java.awt.Color.RED)).createTextBox().setText("second");
        });
        var recorder = new Recorder();
        try (var pkg = OPCPackage.open(new ByteArrayInputStream(pptx))) {
            for (PackagePart slide : SlideHandler.slides(pkg)) {
                OoxmlPackages.parse(slide, recorder);
                PackagePart notes = SlideHandler.notes(slide);
                // notes() can give null; the second slide has no notes slide.
                if (notes != null) {
                    OoxmlPackages.parse(notes, recorder);
                }
            }
        }

        // Table events run row by row, each row closed by "row"; on the second slide the picture
        // comes before its text box.
        assertEquals(List.of("p Title", "p two\nlines", "grouped p inside", "cell a", "cell b", "row", "cell c",
                "cell d\ne", "row", "p spoken", "picture", "p second"), recorder.events);
    }
}
