/*
 * Gathers the package plumbing shared by OOXML readers: opening a file read-only, resolving
 * relationships to parts, and streaming a part's XML to a SAX ContentHandler. Unreachable targets,
 * such as external links, missing relationships, unknown content types or broken relationship
 * parts, come back as null or are dropped from lists, so callers only test for null. Parse
 * failures surface as SAXException, with Stop as the handler's way to end a parse early.
 * unreadable converts those failures to IOException for callers.
 */
package org.renterio.audit.advanced.blob.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.util.XMLHelper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Streaming helpers over OOXML packages (<code>.docx</code>/<code>.xlsx</code>): open, walk the parts of a
 * relationship type, follow a relationship and feed a part to a SAX handler, one part at a time.
 * <p>
 * A relationship whose target is external, missing or not supported yields no part instead of failing.
 *
 * @see MaterializedBlob
 */
public class OoxmlPackages {

    /**
     * Thrown by a handler to stop the parsing before the end of the stream: not an error.
     */
    public static class Stop extends SAXException {

        private static final long serialVersionUID = 1L;

        /**
         * Every Stop carries the same message; callers tell it apart by type and must catch it
         * before SAXException.
         */
        public Stop() {
            super("parse stopped by its handler");
        }

    }

    private OoxmlPackages() {
    } // utility class

    /**
     * Open read-only for streaming. The caller reverts the package when done.
     */
    public static OPCPackage open(File file) throws IOException {
        try {
            // READ access means the package is never written; callers still revert it to release
            // the file.
            return OPCPackage.open(file, PackageAccess.READ);
        } catch (InvalidFormatException e) {
            throw new IOException("Not a readable OOXML package: " + file.getName(), e);
        }
    }

    /**
     * Stream a part through a SAX handler.
     */
    public static void parse(PackagePart part, ContentHandler handler) throws IOException, SAXException {
        // The part stream is closed when the parse ends, including when a handler throws Stop.
        try (InputStream is = part.getInputStream()) {
            parse(is, handler);
        }
    }

    public static void parse(InputStream is, ContentHandler handler) throws IOException, SAXException {
        XMLReader reader;
        try {
            reader = XMLHelper.newXMLReader(); // secure: no DTD, no entities
        } catch (ParserConfigurationException e) {
            throw new IOException("No SAX parser available", e);
        }
        // A new reader per call, so no reader state is shared between parses.
        reader.setContentHandler(handler);
        reader.parse(new InputSource(is));
    }

    /**
     * Part targeted by a relationship, or {@code null} when it is missing or unreachable (external target, broken
     * package).
     */
    public static PackagePart related(PackagePart source, String id) {
        try {
            PackageRelationship relationship = source.getRelationship(id);
            // An unknown id gives no relationship and so a null part rather than an exception.
            return relationship == null ? null : related(source, relationship);
        } catch (InvalidOperationException e) {
            return null; // relationship parts of a broken package
        }
    }

    /**
     * Reachable parts targeted by the relationships of the given type.
     */
    public static List<PackagePart> relatedOfType(PackagePart source, String type) throws IOException {
        List<PackagePart> parts = new ArrayList<>();
        try {
            // Parts follow the order of the relationships; those resolving to null are left out,
            // so the list may be shorter or empty.
            for (PackageRelationship r : source.getRelationshipsByType(type)) {
                PackagePart part = related(source, r);
                if (part != null) {
                    parts.add(part);
                }
            }
        } catch (InvalidFormatException e) {
            throw new IOException("Unreadable relationships of " + source.getPartName(), e);
        }
        return parts;
    }

    /**
     * Attribute carrying a relationship id, such as {@code r:embed}: the first attribute with the given local name in
     * a namespace, whatever the prefix used.
     */
    public static String relationshipAttribute(Attributes atts, String name) {
        for (int i = 0; i < atts.getLength(); i++) {
            // The non-empty URI requirement skips an unprefixed attribute of the same name; e.g.
            // an r:embed attribute of rId5 yields rId5.
            if (name.equals(atts.getLocalName(i)) && !atts.getURI(i).isEmpty()) {
                return atts.getValue(i);
            }
        }
        return null;
    }

    /**
     * The IOException wrapped in a SAXException, or else the SAXException wrapped in an IOException.
     */
    public static IOException unreadable(SAXException e, String kind) {
        // Unwraps an IOException raised inside the parse, so the I/O failure reaches the caller
        // unchanged.
        return e.getException() instanceof IOException io ? io : new IOException("Not a readable " + kind, e);
    }

    /**
     * Shared by both public lookups, so both apply the same rules to external and broken targets.
     */
    protected static PackagePart related(PackagePart source, PackageRelationship relationship) {
        if (relationship.getTargetMode() == TargetMode.EXTERNAL) {
            return null; // image behind a link: nothing to inventory
        }
        try {
            return source.getRelatedPart(relationship);
        } catch (InvalidFormatException | IllegalArgumentException e) {
            return null; // broken link, or image part with an unknown content type
        }
    }
}
