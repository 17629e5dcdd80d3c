/*
 * The blob diff service: the extractors and the configuration come from the "extractors" and
 * "configuration" points. A diff runs every enabled extractor that accepts the new blob's mime type,
 * by order then name, on both blobs, and compares their lines by key.
 */
package org.renterio.audit.advanced.blob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.runtime.model.DefaultComponent;

/**
 * Keeps no fields of its own: every call reads the extractor and configuration descriptors afresh
 * from the component.
 */
public class BlobDiffServiceImpl extends DefaultComponent implements BlobDiffService {

    public static final String EXTRACTORS_XP = "extractors";

    public static final String CONFIGURATION_XP = "configuration";

    private static final Logger log = LogManager.getLogger(BlobDiffServiceImpl.class);

    @Override
    public void activate() {
        new BlobDiffRepositoryInit().install();
    }

    @Override
    public BlobDiffConfigDescriptor getConfig() {
        // Contributions share one id and merge, so the first descriptor is taken; with none, a
        // fresh descriptor supplies the defaults of 1000 lines and 50 MiB.
        List<BlobDiffConfigDescriptor> configs = getDescriptors(CONFIGURATION_XP);
        return configs.isEmpty() ? new BlobDiffConfigDescriptor() : configs.get(0);
    }

    @Override
    public DiffEligibility getEligibility(String beforeMimeType, String afterMimeType, Blob before, Blob after) {
        // A missing side gives NOT_APPLICABLE before any size or type check, so a null blob is
        // never read.
        if (before == null || after == null) {
            return DiffEligibility.NOT_APPLICABLE;
        }
        // The format check compares the given mime types after normalization, not the blobs' own
        // types.
        DiffEligibility format = Objects.equals(ExtractorDescriptor.normalizeMimeType(beforeMimeType),
                ExtractorDescriptor.normalizeMimeType(afterMimeType)) ? DiffEligibility.ELIGIBLE
                        : DiffEligibility.FORMAT_CHANGED;
        // The two per-blob results and the format result are folded with combine, which decides
        // which status wins.
        return DiffEligibility.combine(
                DiffEligibility.combine(eligibility(beforeMimeType, before), eligibility(afterMimeType, after)),
                format);
    }

    protected DiffEligibility eligibility(String mimeType, Blob blob) {
        // The size check comes first: a blob over the limit is TOO_LARGE even if no extractor
        // accepts its type, and a blob exactly at the limit passes.
        if (blob.getLength() > getConfig().getMaxBlobSize()) {
            return DiffEligibility.TOO_LARGE;
        }
        return extractors(mimeType).isEmpty() ? DiffEligibility.UNSUPPORTED_TYPE : DiffEligibility.ELIGIBLE;
    }

    /** The enabled extractors accepting the mime type, by order then name. */
    protected List<ExtractorDescriptor> extractors(String mimeType) {
        // Reads the descriptors on each call; ties on order are broken by id, so extractors always
        // run in the same order.
        return this.<ExtractorDescriptor> getDescriptors(EXTRACTORS_XP)
                   .stream()
                   .filter(descriptor -> descriptor.isEnabled() && descriptor.accepts(mimeType))
                   .sorted(Comparator.comparingInt(ExtractorDescriptor::getOrder)
                                     .thenComparing(ExtractorDescriptor::getId))
                   .toList();
    }

    @Override
    public DiffResult diff(Blob before, Blob after) {
        // Extractors are chosen by the new blob's mime type only, and each one is run on the old
        // blob as well.
        List<ExtractorDescriptor> descriptors = extractors(after.getMimeType());
        if (descriptors.isEmpty()) {
            log.warn("No extractor for {} ({})", after.getFilename(), after.getMimeType());
            return new DiffResult(DiffStatus.ERROR, List.of(), false);
        }
        int maxLines = getConfig().getMaxLines();
        List<String> lines = new ArrayList<>();
        boolean truncated = false;
        try {
            for (ExtractorDescriptor descriptor : descriptors) {
                // Each descriptor gets a new extractor from its no-argument constructor,
                // initialized with the descriptor's properties before use.
                BlobContentExtractor extractor = descriptor.getKlass().getDeclaredConstructor().newInstance();
                extractor.init(descriptor.getProperties());
                DiffableContent old = extractor.extract(before, maxLines);
                DiffableContent current = extractor.extract(after, maxLines);
                // A replaced content ends the whole diff at once and drops the lines of extractors
                // that already ran.
                if (isReplaced(descriptor.getProperties(), old.lines(), current.lines())) {
                    return new DiffResult(DiffStatus.SKIPPED_CONTENT_REPLACED, List.of(), false);
                }
                compare(old.lines(), current.lines(), lines);
                truncated |= old.truncated() || current.truncated();
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            log.warn("Cannot diff {}", after.getFilename(), e);
            return new DiffResult(DiffStatus.ERROR, List.of(), false);
        }
        return new DiffResult(DiffStatus.OK, lines, truncated);
    }

    /**
     * Whether the share of new lines equal to the old line of the same key, over the larger side's count, is below the
     * extractor's minSimilarity, when both sides hold at least minSimilarityLines lines.
     */
    protected static boolean isReplaced(Map<String, String> properties, List<ContentLine> before,
            List<ContentLine> after) {
        String minSimilarity = properties.get(ExtractorDescriptor.MIN_SIMILARITY);
        String minLines = properties.get(ExtractorDescriptor.MIN_SIMILARITY_LINES);
        // A non-numeric minSimilarityLines throws NumberFormatException, which diff turns into
        // ERROR.
        int atLeast = minLines == null ? ExtractorDescriptor.DEFAULT_MIN_SIMILARITY_LINES
                : Integer.parseInt(minLines.trim());
        // Without minSimilarity, or when either side has fewer lines than the minimum, content is
        // never judged replaced.
        if (minSimilarity == null || before.size() < atLeast || after.size() < atLeast) {
            return false;
        }
        Map<String, String> old = byKey(before);
        long same = after.stream()
                         .filter(line -> old.containsKey(line.key())
                                 && Objects.equals(old.get(line.key()), line.value()))
                         .count();
        // Example: three old and three new lines, two of them with equal key and value, give 2 / 3
        // ≈ 0.67, which counts as replaced only if minSimilarity is above that; no matching lines
        // give 0.
        return (double) same / Math.max(before.size(), after.size()) < Double.parseDouble(minSimilarity.trim());
    }

    /**
     * Appends "- " for each old line whose key is gone, then in new order "+ " for each new key, and "- " old then
     * "+ " new for a changed value.
     */
    protected static void compare(List<ContentLine> before, List<ContentLine> after, List<String> lines) {
        // Example: old A1=Item, B1=10, A2=gone and new A1=Item, B1=12, B3=x give the removed A2,
        // then B1 as an old minus and a new plus line, then the added B3; the unchanged A1 gives
        // nothing.
        Map<String, String> old = byKey(before);
        Map<String, String> current = byKey(after);
        for (ContentLine line : before) {
            if (!current.containsKey(line.key())) {
                lines.add("- " + line.render());
            }
        }
        for (ContentLine line : after) {
            if (!old.containsKey(line.key())) {
                lines.add("+ " + line.render());
            } else if (!Objects.equals(old.get(line.key()), line.value())) {
                // The old line is rebuilt from the new key and the old value, so both halves
                // render under the same key.
                lines.add("- " + new ContentLine(line.key(), old.get(line.key())).render());
                lines.add("+ " + line.render());
            }
        }
    }

    protected static Map<String, String> byKey(List<ContentLine> lines) {
        // Insertion order is kept; a repeated key keeps its first position but takes its last
        // value.
        Map<String, String> values = new LinkedHashMap<>();
        for (ContentLine line : lines) {
            values.put(line.key(), line.value());
        }
        return values;
    }
}
