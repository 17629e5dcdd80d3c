/*
 * Carries one changed blob's diff job as an immutable, serializable record, and maps it to and
 * from the bdiff properties of a diff document. writeTo and readFrom are inverses. writeTo stores
 * every component and builds the title as the source title plus " - " plus the xpath. readFrom
 * rebuilds the request from those properties and recovers the title by stripping that suffix. The
 * nested Side record holds the property names for the old and new blob, so both sides share one
 * write routine and one read routine. workId derives a key from the repository, source, xpath and
 * version ids.
 */
package org.renterio.audit.advanced.blob;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

import org.renterio.ecm.core.api.DocumentModel;

/**
 * Everything needed to produce the diff of one changed blob between two versions, in a serializable shape.
 * <p>
 * The blobs referenced are the <i>previous</i> and <i>current</i> revisions captured at change time, resolved later
 * through their blob provider.
 */
public record DiffRequest(String repository, String sourceId, String sourceTitle, String xpath, FrozenBlob oldBlob,
        FrozenBlob newBlob, VersionContext versions, String user, long eventTime, String correlationId)
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public DiffRequest {
        // versions is the only component checked here, because workId and writeTo dereference it
        // unconditionally; every other component may be null.
        Objects.requireNonNull(versions, "versions");
    }

    /**
     * Stable identity of this request, built from the repository, source, xpath and versions.
     */
    public String workId() {
        // Example: repository default, source abc, xpath file:content and versions v1 to v2 give
        // default:abc:file:content:v1>v2:blobDiff. User, event time and blobs take no part, so two
        // requests for the same change between the same versions share an id.
        return repository + ":" + sourceId + ":" + xpath + ":" + versions.previousVersionId() + ">"
                + versions.newVersionId() + ":blobDiff";
    }

    /**
     * Returns this request with the source document title filled in.
     */
    public DiffRequest withSourceTitle(String title) {
        // Records are immutable, so a copy is built with only sourceTitle swapped and every other
        // component passed through.
        return new DiffRequest(repository, sourceId, title, xpath, oldBlob, newBlob, versions, user, eventTime,
                correlationId);
    }

    /**
     * Writes this request into a diff document.
     */
    public void writeTo(DocumentModel diff) {
        // A null source title falls back to the source id. So with sourceTitle null, sourceId abc
        // and xpath file:content, the title is "abc - file:content", and readFrom later recovers
        // "abc" as the source title.
        diff.setPropertyValue("dc:title", (sourceTitle == null ? sourceId : sourceTitle) + " - " + xpath);
        diff.setPropertyValue("bdiff:sourceId", sourceId);
        diff.setPropertyValue("bdiff:sourceRepository", repository);
        diff.setPropertyValue("bdiff:xpath", xpath);
        diff.setPropertyValue("bdiff:previousVersionId", versions.previousVersionId());
        diff.setPropertyValue("bdiff:previousVersionLabel", versions.previousVersionLabel());
        diff.setPropertyValue("bdiff:newVersionId", versions.newVersionId());
        diff.setPropertyValue("bdiff:newVersionLabel", versions.newVersionLabel());
        diff.setPropertyValue("bdiff:versionSeriesId", versions.versionSeriesId());
        diff.setPropertyValue("bdiff:correlationId", correlationId);
        diff.setPropertyValue("bdiff:user", user);
        // The epoch millis are stored as a Calendar, and readFrom turns them back with
        // getTimeInMillis.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(eventTime);
        diff.setPropertyValue("bdiff:date", date);
        // A null blob makes that side write nothing, so its properties keep whatever the document
        // already held.
        Side.OLD.write(diff, oldBlob);
        Side.NEW.write(diff, newBlob);
    }

    /**
     * Reconstructs a request from a diff document. A missing date falls back to the current time.
     */
    public static DiffRequest readFrom(DocumentModel diff) {
        String repository = string(diff, "bdiff:sourceRepository");
        String xpath = string(diff, "bdiff:xpath");
        VersionContext versions = new VersionContext(string(diff, "bdiff:previousVersionId"),
                string(diff, "bdiff:previousVersionLabel"), string(diff, "bdiff:newVersionId"),
                string(diff, "bdiff:newVersionLabel"), string(diff, "bdiff:versionSeriesId"));
        Calendar date = (Calendar) diff.getPropertyValue("bdiff:date");
        // A missing repository property falls back to the repository of the diff document itself.
        return new DiffRequest(repository == null ? diff.getRepositoryName() : repository,
                string(diff, "bdiff:sourceId"), sourceTitle(diff, xpath), xpath, Side.OLD.read(diff),
                Side.NEW.read(diff), versions, string(diff, "bdiff:user"), date == null ? System.currentTimeMillis()
                        : date.getTimeInMillis(),
                string(diff, "bdiff:correlationId"));
    }

    /**
     * The diff document's title is the source document title qualified by the xpath, which recovers the title without
     * resolving the source. Without that qualifier, there is no title.
     */
    protected static String sourceTitle(DocumentModel diff, String xpath) {
        String title = diff.getTitle();
        String suffix = " - " + xpath;
        // Example: title "Report - file:content" with xpath file:content yields "Report". A null
        // title, or one that lacks the suffix, yields null.
        return title != null && title.endsWith(suffix) ? title.substring(0, title.length() - suffix.length()) : null;
    }

    protected static String string(DocumentModel doc, String xpath) {
        Object value = doc.getPropertyValue(xpath);
        // Any non-null value is converted with toString, so non-string properties come back as
        // text, and null stays null.
        return value == null ? null : value.toString();
    }

    /**
     * The property names of one side of a changed blob.
     */
    protected record Side(String provider, String key, String filename, String mimeType, String digest, String length) {

        /**
         * Each side maps the six FrozenBlob components to its own property names, so write and
         * read differ only by the constant they are called on.
         */
        protected static final Side OLD = new Side("bdiff:oldBlobProvider", "bdiff:oldBlobKey", "bdiff:oldFilename",
                "bdiff:oldMimeType", "bdiff:oldDigest", "bdiff:oldLength");

        protected static final Side NEW = new Side("bdiff:newBlobProvider", "bdiff:newBlobKey", "bdiff:newFilename",
                "bdiff:newMimeType", "bdiff:newDigest", "bdiff:newLength");

        protected void write(DocumentModel diff, FrozenBlob blob) {
            if (blob == null) {
                return;
            }
            diff.setPropertyValue(provider, blob.providerId());
            diff.setPropertyValue(key, blob.key());
            diff.setPropertyValue(filename, blob.filename());
            diff.setPropertyValue(mimeType, blob.mimeType());
            diff.setPropertyValue(digest, blob.digest());
            // A negative length means the size is unknown and is stored as no value; read turns a
            // missing or non-numeric length back into -1.
            diff.setPropertyValue(length, blob.length() < 0 ? null : blob.length());
        }

        protected FrozenBlob read(DocumentModel diff) {
            String providerId = string(diff, provider);
            String storageKey = string(diff, key);
            // Without both a provider id and a key the blob cannot be resolved later. The whole
            // side is then treated as absent and null is returned, even if the filename or digest
            // is set.
            if (providerId == null || storageKey == null) {
                return null;
            }
            Object size = diff.getPropertyValue(length);
            return new FrozenBlob(providerId, storageKey, string(diff, filename), string(diff, mimeType),
                    string(diff, digest), size instanceof Number number ? number.longValue() : -1);
        }
    }
}
