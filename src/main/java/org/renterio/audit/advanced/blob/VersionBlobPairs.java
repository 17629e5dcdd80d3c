package org.renterio.audit.advanced.blob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.model.PropertyNotFoundException;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.core.schema.TypeConstants;
import org.renterio.ecm.core.schema.types.ComplexType;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.ListType;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.ecm.core.schema.types.Type;
import org.renterio.runtime.api.Framework;

/**
 * How the blobs of two versions of a document pair up, so the blobs that <em>actually</em> changed can be told apart
 * from the ones carried over.
 * <p>
 * In lists, pairing is by content digest: a new entry whose digest was already present before is carried over. When
 * the list kept its shape, a new blob is paired with the blob at the same position if that one is gone. Otherwise, if
 * blobs were removed, the new blob is reported without a previous one and flagged as {@link BlobPair#unattributed()}.
 * <p>
 * The blob properties of a schema are enumerated from the schema definition, once per schema. Only list indexes are
 * filled in against the document.
 */
public class VersionBlobPairs {

    private static final Logger log = LogManager.getLogger(VersionBlobPairs.class);

    /**
     * Bound on the schema definition walk.
     */
    protected static final int MAX_SCHEMA_DEPTH = 10;

    /**
     * The xpath templates of the content fields of each schema, by schema name. {@code /} separated, with {@code /*}
     * standing for a list index.
     */
    protected static final Map<String, List<String>> BLOB_XPATH_TEMPLATES = new ConcurrentHashMap<>();

    private VersionBlobPairs() {
    }

    public static void clearCache() {
        // Drops every cached template list; the next templates call for a schema recomputes it
        // from the current schema definitions.
        BLOB_XPATH_TEMPLATES.clear();
    }

    /**
     * Pairs the blobs of both versions, one xpath per entry, with a {@code null} side when the blob was created or
     * deleted.
     *
     * @param previous the previous version
     * @param current the current document
     */
    public static List<BlobPair> of(DocumentModel previous, DocumentModel current, BlobDiffConfigDescriptor config) {
        List<BlobPair> pairs = new ArrayList<>();
        if (!config.isEveryXPath()) {
            // configured xpaths are paired as is
            for (String xpath : config.getXPaths()) {
                // Every configured xpath yields a pair even when neither version holds a blob
                // there, so both sides may be null.
                pairs.add(new BlobPair(xpath, safeGetBlob(previous, xpath), safeGetBlob(current, xpath), false));
            }
            return pairs;
        }
        // Schemas come from the current document only, so a schema present only on the previous
        // version is not visited.
        for (String schema : current.getSchemas()) {
            for (String template : templates(schema)) {
                if (template.indexOf('*') < 0) {
                    // A template without * is one fixed property. It is paired as is, even when
                    // the blob is unchanged or absent on both sides.
                    pairs.add(new BlobPair(template, safeGetBlob(previous, template), safeGetBlob(current, template),
                            false));
                    continue;
                }
                pairListEntries(template, previous, current, pairs);
            }
        }
        return pairs;
    }

    /**
     * Whether the document holds at least one blob: at the configured xpaths, or in any of its schemas in
     * {@link BlobDiffConfigDescriptor#isEveryXPath()} mode.
     */
    public static boolean holdsBlob(DocumentModel doc, BlobDiffConfigDescriptor config) {
        if (!config.isEveryXPath()) {
            return config.getXPaths().stream().anyMatch(xpath -> safeGetBlob(doc, xpath) != null);
        }
        for (String schema : doc.getSchemas()) {
            for (String template : templates(schema)) {
                boolean found = template.indexOf('*') < 0 ? safeGetBlob(doc, template) != null
                        : !blobsAt(template, doc).isEmpty();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The blob xpath templates of a schema, empty when the schema is unknown or has no blob. */
    protected static List<String> templates(String schema) {
        // computeIfAbsent caches the result per schema name, including the empty list for an
        // unknown schema, so the definition walk runs once per name until clearCache.
        return BLOB_XPATH_TEMPLATES.computeIfAbsent(schema, VersionBlobPairs::computeBlobXPathTemplates);
    }

    /**
     * Appends the pairs of a list of blobs, one per changed entry.
     */
    protected static void pairListEntries(String template, DocumentModel previous, DocumentModel current,
            List<BlobPair> pairs) {
        Map<String, Blob> before = blobsAt(template, previous);
        Map<String, Blob> after = blobsAt(template, current);
        Set<String> digestsBefore = digests(before.values());
        Set<String> digestsAfter = digests(after.values());
        // somethingGone is true when some previous blob's digest is absent after the change. A
        // blob without a digest always counts as gone, because holds never matches it.
        boolean somethingGone = before.values().stream().anyMatch(blob -> !holds(digestsAfter, blob));
        // The same shape means the same set of populated xpaths, since blobsAt keeps only entries
        // that hold a blob; the content at those xpaths may differ.
        boolean sameShape = before.keySet().equals(after.keySet());
        for (Map.Entry<String, Blob> entry : after.entrySet()) {
            Blob newBlob = entry.getValue();
            if (holds(digestsBefore, newBlob)) {
                continue; // carried over, position-independent identity
            }
            // Example: before {files/0: A, files/1: B} and after {files/0: A, files/1: C}. C's
            // digest is new, the shapes match, and B is gone, so C is paired with B.
            Blob replaced = sameShape ? before.get(entry.getKey()) : null;
            if (replaced != null && !holds(digestsAfter, replaced)) {
                pairs.add(new BlobPair(entry.getKey(), replaced, newBlob, false));
            } else if (somethingGone) {
                pairs.add(new BlobPair(entry.getKey(), null, newBlob, true));
            }
            // else: a pure addition, not paired
        }
    }

    /**
     * The blobs of a list as present in the document.
     *
     * @param template an xpath whose list indexes are {@code *}
     * @return blobs by xpath, materialized entries only
     */
    protected static Map<String, Blob> blobsAt(String template, DocumentModel doc) {
        List<String> xpaths = new ArrayList<>();
        expandTemplate(template, doc, xpaths);
        // The LinkedHashMap keeps expansion order, so pairs come out in list order. Entries
        // without a blob are left out, so the key set reflects only populated indexes.
        Map<String, Blob> blobs = new LinkedHashMap<>();
        for (String xpath : xpaths) {
            Blob blob = safeGetBlob(doc, xpath);
            if (blob != null) {
                blobs.put(xpath, blob);
            }
        }
        return blobs;
    }

    protected static Set<String> digests(Iterable<Blob> blobs) {
        Set<String> digests = new HashSet<>();
        for (Blob blob : blobs) {
            // Blobs without a digest are skipped, so they can never be recognised as carried over.
            if (blob.getDigest() != null) {
                digests.add(blob.getDigest());
            }
        }
        return digests;
    }

    protected static boolean holds(Set<String> digests, Blob blob) {
        return blob.getDigest() != null && digests.contains(blob.getDigest());
    }

    /**
     * Where in {@code schemaName} lives a blob, as xpath templates. No schema, or a schema without a blob: no template.
     */
    protected static List<String> computeBlobXPathTemplates(String schemaName) {
        SchemaManager schemaManager = Framework.getService(SchemaManager.class);
        Schema schema = schemaManager == null ? null : schemaManager.getSchema(schemaName);
        if (schema == null) {
            return List.of();
        }
        // keeps discovery order without duplicates
        Set<String> xpaths = new LinkedHashSet<>();
        // The namespace prefix is used when the schema declares one, otherwise the schema name,
        // giving the prefix:field form that getPropertyValue is later called with.
        String prefix = schema.getNamespace().hasPrefix() ? schema.getNamespace().prefix : schema.getName();
        for (Field field : schema.getFields()) {
            collectBlobFields(prefix + ":" + field.getName().getLocalName(), field.getType(), xpaths, 0);
        }
        // The cached list is an unmodifiable copy, so callers cannot alter what other lookups see.
        return List.copyOf(xpaths);
    }

    /**
     * Blob templates of a definition subtree.
     *
     * @param path the xpath template reaching {@code type}
     */
    protected static void collectBlobFields(String path, Type type, Set<String> xpaths, int depth) {
        // Depth counts the list and complex levels below a top field. A branch beyond
        // MAX_SCHEMA_DEPTH is dropped with a warning rather than walked further.
        if (depth > MAX_SCHEMA_DEPTH) {
            log.warn("Giving up on blob xpath {} beyond depth {}", path, MAX_SCHEMA_DEPTH);
            return;
        }
        if (TypeConstants.isContentType(type)) {
            // a content field is a blob leaf
            xpaths.add(path);
            return;
        }
        if (type instanceof ListType list) {
            collectBlobFields(path + "/*", list.getFieldType(), xpaths, depth + 1);
        } else if (type instanceof ComplexType complex) {
            for (Field field : complex.getFields()) {
                collectBlobFields(path + "/" + field.getName().getLocalName(), field.getType(), xpaths, depth + 1);
            }
        }
    }

    /**
     * Resolves each {@code /*} against the list sizes in the document.
     */
    protected static void expandTemplate(String template, DocumentModel doc, List<String> xpaths) {
        int star = template.indexOf('*');
        // 'a:list/*/x', the list is what precedes '/*'
        String listPath = template.substring(0, star - 1);
        try {
            Object value = doc.getPropertyValue(listPath);
            // A value that is not a List, including null for an empty list, gives size 0 and so
            // produces no xpath.
            int size = value instanceof List<?> list ? list.size() : 0;
            for (int i = 0; i < size; i++) {
                String resolved = template.substring(0, star) + i + template.substring(star + 1);
                if (resolved.indexOf('*') < 0) {
                    xpaths.add(resolved);
                } else { // nested lists
                    expandTemplate(resolved, doc, xpaths);
                }
            }
        } catch (PropertyNotFoundException e) {
            // A list property missing from this document yields no xpath instead of failing the
            // whole pairing.
            log.debug("No list {} on {} to expand template {}", listPath, doc.getId(), template);
        }
    }

    protected static Blob safeGetBlob(DocumentModel doc, String xpath) {
        try {
            Object value = doc.getPropertyValue(xpath);
            // Anything that is not a Blob, null included, counts as no blob, and a missing
            // property likewise gives null after a debug log.
            return value instanceof Blob blob ? blob : null;
        } catch (PropertyNotFoundException e) {
            log.debug("No property {} on {}", xpath, doc.getId());
            return null;
        }
    }

    /**
     * A changed blob, paired with what it replaces.
     *
     * @param unattributed {@code true} when the new blob was added to a list while other blobs were removed, so the
     *            blob it replaces is unknown
     */
    public record BlobPair(String xpath, Blob oldBlob, Blob newBlob, boolean unattributed) {
    }

}
