/*
 * Reads a slide's XML as SAX events, keeping a stack with one frame per open element; each frame's
 * role comes from its parent's role and the element's local name. startElement pushes the frame
 * that child picks, characters collects text only inside a TEXT frame, and endElement pops the
 * frame and calls the subclass hooks for shapes, paragraphs, rows, cells and pictures. The
 * placeholder, paragraph, cell and blip fields carry state across these calls, so one handler
 * serves one parse in document order. Static helpers find a presentation's main part, its slides
 * in sldId order, and a slide's notes part.
 */
package org.renterio.audit.advanced.blob.extractor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.xslf.usermodel.XSLFRelation;
import org.renterio.audit.advanced.blob.io.OoxmlPackages;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Walks an OOXML presentation-slide part (see {@link XSLFRelation#SLIDE}), handing the text of its shapes, the cells
 * of its tables and its pictures to subclasses.
 * <p>
 * Shapes nested in group shapes and in AlternateContent wrappers are visited too.
 */
public class SlideHandler extends DefaultHandler {

    /**
     * Value the graphicData uri attribute must have for a graphic frame to be read as a table.
     */
    public static final String TABLE_URI = "http://schemas.openxmlformats.org/drawingml/2006/table";

    /**
     * Namespace a Choice element must have to be taken; any other child of an ALTERNATE frame,
     * Fallback included, is skipped.
     */
    protected static final String MARKUP_COMPATIBILITY = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /**
     * The role of an open element decides which child names child accepts, and SKIP stops all
     * descent below it.
     */
    protected enum Role {
        OUTSIDE, CONTAINER, ALTERNATE, CHOICE, //
        SHAPE, SHAPE_PROPERTIES, APPLICATION_PROPERTIES, TEXT_BODY, PARAGRAPH, RUN, TEXT, //
        FRAME, GRAPHIC, TABLE_DATA, TABLE, ROW, CELL, //
        PICTURE, BLIP_FILL, //
        SKIP
    }

    /** An open element: its role and whether it lies outside any group shape. */
    protected static class Frame {
        protected final Role role;

        /**
         * Becomes false below a grpSp, because shape gives a group's CONTAINER frame false and
         * most child frames copy their parent's flag.
         */
        protected final boolean topLevel;

        /**
         * Set once a child has been accepted under first or CHOICE, so later siblings, such as a
         * second txBody or Choice, map to SKIP.
         */
        protected boolean taken;

        protected Frame(final Role role, final boolean topLevel) {
            this.role = role;
            this.topLevel = topLevel;
        }
    }

    /** A frame that consumes every event with no nested output. */
    protected static final Frame SKIP = new Frame(Role.SKIP, false);

    /**
     * The top of the stack is the innermost open element; empty before the root and after it
     * closes.
     */
    protected final Deque<Frame> stack = new ArrayDeque<>();

    /**
     * Limit given to every BoundedText built for a paragraph or cell.
     */
    protected final int maxValueLength;

    /**
     * Group flag of the latest sp, set in shape and passed to readsText, paragraph and
     * textShapeEnd.
     */
    protected boolean shapeTopLevel;

    /**
     * Type attribute of the current sp's ph element; null when the shape has no ph or the ph has
     * no type.
     */
    protected String placeholder;

    /**
     * Null between paragraphs; endParagraph clears it.
     */
    protected BoundedText paragraph;

    /**
     * Non-null only inside a table cell, which makes endParagraph add to the cell instead of
     * reporting a paragraph.
     */
    protected BoundedText cell;

    /**
     * Embed id of the current picture's blip; pic resets it, so a picture with no blip reports
     * nothing.
     */
    protected String blip;

    public SlideHandler() {
        this(4096);
    }

    public SlideHandler(final int maxValueLength) {
        this.maxValueLength = maxValueLength;
    }

    /**
     * The slides of a presentation, in presentation order.
     */
    public static List<PackagePart> slides(final OPCPackage pkg) throws IOException, SAXException {
        // Fails with IOException when neither officeDocument relationship type leads to a part.
        final PackagePart presentation = mainPart(pkg);
        final List<String> ids = new ArrayList<>();
        // Collects the relationship ids of sldId elements in document order, which sets the slide
        // order.
        OoxmlPackages.parse(presentation, new DefaultHandler() {
            @Override
            public void startElement(final String uri, final String localName, final String qName,
                    final Attributes attributes) {
                final String id = "sldId".equals(localName) ? OoxmlPackages.relationshipAttribute(attributes, "id")
                        : null;
                if (id != null) {
                    ids.add(id);
                }
            }
        });
        final List<PackagePart> slides = new ArrayList<>();
        for (final String id : ids) {
            final PackageRelationship relationship = presentation.getRelationship(id);
            // Ids with no relationship, or with a relationship of another type than the
            // transitional or strict slide type, are dropped without error.
            if (relationship != null && List.of(XSLFRelation.SLIDE.getRelation(),
                    "http://purl.oclc.org/ooxml/officeDocument/relationships/slide")
                    .contains(relationship.getRelationshipType())) {
                final PackagePart slide = OoxmlPackages.related(presentation, id);
                if (slide != null) {
                    slides.add(slide);
                }
            }
        }
        return slides;
    }

    /**
     * The slide's notes slide, or null if it has none. If the slide has more than one notes relationship, the last one
     * is returned.
     */
    public static PackagePart notes(final PackagePart slide) throws IOException {
        final List<PackagePart> notes = OoxmlPackages.relatedOfType(slide, XSLFRelation.NOTES.getRelation());
        notes.addAll(OoxmlPackages.relatedOfType(slide,
                "http://purl.oclc.org/ooxml/officeDocument/relationships/notesSlide"));
        // Empty list gives null; with notes of size 2 the element at index 1 is returned.
        return notes.isEmpty() ? null : notes.get(notes.size() - 1);
    }

    protected static PackagePart mainPart(final OPCPackage pkg) throws IOException {
        // The transitional type is tried before the strict one; the first that resolves to a part
        // wins.
        for (final String type : List.of("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
                "http://purl.oclc.org/ooxml/officeDocument/relationships/officeDocument")) {
            final PackageRelationship relationship = pkg.getRelationshipsByType(type).getRelationship(0);
            // A null relationship or part moves on to the next type.
            final PackagePart part = relationship == null ? null : pkg.getPart(relationship);
            if (part != null) {
                return part;
            }
        }
        throw new IOException("Not a readable OOXML presentation: no main part");
    }

    /**
     * Whether a shape's text is to be extracted, e.g. skipping date, footer, or slide-number placeholders.
     */
    protected boolean readsText(final boolean topLevel, final String placeholder) {
        // Default reads every shape; called at each txBody, after nvSpPr has set the placeholder.
        return true;
    }

    /** Whether graphic frames are read, so that table cells surface through {@link #tableCell}. */
    protected boolean readsTables() {
        return true;
    }

    /**
     * Called once per paragraph outside table cells, with br elements turned into newlines and
     * text capped by maxValueLength.
     */
    protected void paragraph(final boolean topLevel, final String placeholder, final String text)
            throws SAXException {
    }

    /**
     * Called at the end of every sp, even when readsText skipped its text.
     */
    protected void textShapeEnd(final boolean topLevel, final String placeholder) throws SAXException {
    }

    /**
     * Receives the cell's paragraphs joined by newlines, after the cell closes.
     */
    protected void tableCell(final String text) throws SAXException {
    }

    protected void tableRowEnd() throws SAXException {
    }

    /**
     * Only called with a non-empty embed id.
     */
    protected void picture(final String relationshipId) throws SAXException {
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) {
        final Frame parent = stack.peek();
        // Every start pushes and every end pops, so the stack stays matched to the element
        // nesting; the root gets an OUTSIDE frame.
        stack.push(parent == null ? new Frame(Role.OUTSIDE, true) : child(parent, uri, localName, attributes));
    }

    /**
     * The frame for a child element of {@code parent}, recording shape, placeholder, paragraph, cell and picture state
     * on the way.
     */
    protected Frame child(final Frame parent, final String uri, final String name, final Attributes attributes) {
        final boolean top = parent.topLevel;
        switch (parent.role) {
            case OUTSIDE:
                // Any depth of outer elements stays OUTSIDE until spTree, whose children are read
                // as shapes.
                return new Frame("spTree".equals(name) ? Role.CONTAINER : Role.OUTSIDE, true);
            case CONTAINER:
                return shape(name, top);
            case ALTERNATE:
                // Only the first Choice of an AlternateContent is followed.
                return MARKUP_COMPATIBILITY.equals(uri) && "Choice".equals(name) ? first(parent, Role.CHOICE) : SKIP;
            case CHOICE:
                // Only the first child element of the Choice is read as a shape.
                if (parent.taken) {
                    return SKIP;
                }
                parent.taken = true;
                return shape(name, top);
            case SHAPE:
                if ("nvSpPr".equals(name)) {
                    return new Frame(Role.SHAPE_PROPERTIES, top);
                }
                // The text body is filtered here rather than at the end, so a skipped shape's
                // paragraphs never reach paragraph.
                return "txBody".equals(name) && readsText(shapeTopLevel, placeholder) ? first(parent, Role.TEXT_BODY)
                        : SKIP;
            case SHAPE_PROPERTIES:
                return "nvPr".equals(name) ? new Frame(Role.APPLICATION_PROPERTIES, top) : SKIP;
            case APPLICATION_PROPERTIES:
                if ("ph".equals(name)) {
                    // Reads the type attribute with no namespace.
                    placeholder = attributes.getValue("", "type");
                }
                return SKIP;
            case TEXT_BODY:
                if ("p".equals(name)) {
                    paragraph = new BoundedText(maxValueLength);
                    return new Frame(Role.PARAGRAPH, top);
                }
                return SKIP;
            case PARAGRAPH:
                // Runs and fields both add their text to the current paragraph.
                if ("r".equals(name) || "fld".equals(name)) {
                    return new Frame(Role.RUN, top);
                }
                if ("br".equals(name)) {
                    paragraph.append('\n');
                }
                return SKIP;
            case RUN:
                return "t".equals(name) ? first(parent, Role.TEXT) : SKIP;
            case FRAME:
                return "graphic".equals(name) ? new Frame(Role.GRAPHIC, top) : SKIP;
            case GRAPHIC:
                // Graphic frames holding anything but a table, such as a chart, are skipped.
                return "graphicData".equals(name) && TABLE_URI.equals(attributes.getValue("", "uri"))
                        ? new Frame(Role.TABLE_DATA, top)
                        : SKIP;
            case TABLE_DATA:
                return "tbl".equals(name) ? first(parent, Role.TABLE) : SKIP;
            case TABLE:
                return "tr".equals(name) ? new Frame(Role.ROW, top) : SKIP;
            case ROW:
                if ("tc".equals(name)) {
                    // Each tc starts a fresh cell buffer capped like paragraphs.
                    cell = new BoundedText(maxValueLength);
                    return new Frame(Role.CELL, top);
                }
                return SKIP;
            case CELL:
                // Reuses TEXT_BODY, so cell paragraphs go through the same path and endParagraph
                // routes them to the cell.
                return "txBody".equals(name) ? first(parent, Role.TEXT_BODY) : SKIP;
            case PICTURE:
                return "blipFill".equals(name) ? new Frame(Role.BLIP_FILL, top) : SKIP;
            case BLIP_FILL:
                if ("blip".equals(name)) {
                    blip = OoxmlPackages.relationshipAttribute(attributes, "embed");
                }
                return SKIP;
            default:
                return SKIP;
        }
    }

    protected Frame shape(final String name, final boolean top) {
        // Picks the frame for a child of spTree, a group or a Choice.
        switch (name) {
            case "sp":
                shapeTopLevel = top;
                placeholder = null;
                return new Frame(Role.SHAPE, top);
            case "grpSp":
                // Children of a group are marked as not top level, however deep.
                return new Frame(Role.CONTAINER, false);
            case "graphicFrame":
                return readsTables() ? new Frame(Role.FRAME, top) : SKIP;
            case "pic":
                blip = null;
                return new Frame(Role.PICTURE, top);
            case "cxnSp":
                // Connectors carry no text, so their whole subtree is skipped.
                return SKIP;
            default:
                // AlternateContent, and any other element
                return new Frame(Role.ALTERNATE, top);
        }
    }

    /** The first {@code role} child of its parent; later ones are skipped. */
    protected Frame first(final Frame parent, final Role role) {
        // Any frame whose role accepts only one such child relies on this flag.
        if (parent.taken) {
            return SKIP;
        }
        parent.taken = true;
        return new Frame(role, parent.topLevel);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        final Frame current = stack.peek();
        if (current != null && current.role == Role.TEXT) {
            // A text element's content may arrive in several chunks; each is appended.
            paragraph.append(ch, start, length);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The popped frame's role chooses the hook; SKIP and other roles do nothing.
        switch (stack.pop().role) {
            case SHAPE:
                textShapeEnd(shapeTopLevel, placeholder);
                break;
            case PARAGRAPH:
                endParagraph();
                break;
            case ROW:
                tableRowEnd();
                break;
            case CELL:
                final String text = cell.toString();
                // Cleared before the hook so that later paragraphs outside the table are reported
                // as paragraphs again.
                cell = null;
                tableCell(text);
                break;
            case PICTURE:
                // A picture whose blip had no embed id, or an empty one, is not reported.
                if (blip != null && !blip.isEmpty()) {
                    picture(blip);
                }
                break;
            default:
        }
    }

    protected void endParagraph() throws SAXException {
        final String text = paragraph.toString();
        paragraph = null;
        // Outside a cell the paragraph is reported with the current shape's flag and placeholder.
        if (cell == null) {
            paragraph(shapeTopLevel, placeholder, text);
            return;
        }
        // the paragraphs of a cell are joined by newlines
        if (!cell.isEmpty()) {
            // A cell with paragraphs "a" and "b" becomes "a\nb"; the first paragraph gets no
            // leading newline.
            cell.append('\n');
        }
        cell.append(text);
    }
}
