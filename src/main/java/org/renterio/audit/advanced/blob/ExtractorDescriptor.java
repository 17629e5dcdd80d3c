/*
 * Holds one extractor registration read from XML by XMap: its name, implementing class, enabled
 * flag, order, mime types and string properties. Registrations with the same name are combined by
 * merge, where the later contribution wins field by field wherever it sets a value, and properties
 * are unioned. When enabled is unset the getter reports true, and when order is unset it reports
 * DEFAULT_ORDER. accepts matches a normalized mime type against the registered list, with exact,
 * prefix-wildcard and total-wildcard forms.
 */
package org.renterio.audit.advanced.blob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XNodeMap;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

/**
 * Registration of a {@link BlobContentExtractor}: which one (class), which mime types it serves, in which order, and
 * its free parameters. Contributions are merged by name, an extension can therefore enable or disable a built-in one.
 */
@XObject("extractor")
public class ExtractorDescriptor implements Descriptor {

    public static final int DEFAULT_ORDER = 100;

    public static final String MIN_SIMILARITY = "minSimilarity";

    public static final String MIN_SIMILARITY_LINES = "minSimilarityLines";

    public static final int DEFAULT_MIN_SIMILARITY_LINES = 5;

    @XNode("@name")
    protected String name;

    @XNode("@class")
    protected Class<? extends BlobContentExtractor> klass;

    /**
     * The type is boxed so that a missing attribute stays null and merge can tell it apart from an
     * explicit false.
     */
    @XNode("@enabled")
    protected Boolean enabled;

    /**
     * The type is boxed so that a missing order stays null through merges, and only getOrder
     * substitutes the default.
     */
    @XNode("@order")
    protected Integer order;

    @XNodeList(value = "mimeTypes/mimeType", type = ArrayList.class, componentType = String.class)
    protected List<String> mimeTypes = new ArrayList<>();

    @XNodeMap(value = "property", key = "@name", type = HashMap.class, componentType = String.class)
    protected Map<String, String> properties = new HashMap<>();

    @Override
    public String getId() {
        return name;
    }

    @Override
    public Descriptor merge(Descriptor o) {
        ExtractorDescriptor other = (ExtractorDescriptor) o;
        ExtractorDescriptor merged = new ExtractorDescriptor();
        // other is the later contribution: its non-null values override this one's, and its nulls
        // keep this one's.
        merged.name = either(other.name, name);
        merged.klass = either(other.klass, klass);
        merged.enabled = either(other.enabled, enabled);
        merged.order = either(other.order, order);
        merged.mimeTypes = Descriptor.getIfEmpty(other.mimeTypes, mimeTypes);
        // The properties are copied into a fresh map before the later ones are added. Merging
        // therefore never alters either source map, and on a shared key the later value wins.
        merged.properties = new HashMap<>(properties);
        merged.properties.putAll(other.properties);
        return merged;
    }

    protected static <T> T either(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public boolean isEnabled() {
        // A missing attribute means enabled; only an explicit false disables.
        return enabled == null || enabled;
    }

    public int getOrder() {
        return order == null ? DEFAULT_ORDER : order;
    }

    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Class<? extends BlobContentExtractor> getKlass() {
        return klass;
    }

    /**
     * Whether this extractor serves the given mime type, with a trailing {@code *} wildcard ({@code text/*}) or a
     * total one ({@code *}).
     */
    public boolean accepts(String mimeType) {
        if (mimeType == null) {
            // A null mime type is served only by an extractor registered with the total wildcard.
            return mimeTypes.contains("*");
        }
        String normalized = normalizeMimeType(mimeType);
        for (String candidate : mimeTypes) {
            if ("*".equals(candidate) || candidate.equalsIgnoreCase(normalized)) {
                return true;
            }
            if (candidate.endsWith("/*") && normalized.startsWith(candidate.substring(0, candidate.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The essence of a mime type: lowercased, without the parameters ({@code ; charset=UTF-8}).
     */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String normalized = mimeType.toLowerCase(Locale.ROOT);
        int idx = normalized.indexOf(';');
        // Example: "Text/HTML; charset=UTF-8" gives "text/html". Because the test is idx > 0, a
        // string that starts with ';' is kept whole apart from trimming.
        return idx > 0 ? normalized.substring(0, idx).trim() : normalized.trim();
    }
}
