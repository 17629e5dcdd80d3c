/*
 * Holds an optionally keyed line of extracted content, rendered as the bare value or "key =
 * value". Long values are cut to a prefix plus a marker with the full length and the first eight
 * bytes of the SHA-256, so changes stay detectable while output stays bounded.
 */
package org.renterio.audit.advanced.blob;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.renterio.ecm.core.api.RenterioException;

public record ContentLine(String key, String value) {

    public static ContentLine of(String value) {
        return new ContentLine(null, value);
    }

    public static ContentLine of(String key, String value) {
        return new ContentLine(key, value);
    }

    public static ContentLine of(String key, String value, int maxValueLength) {
        return new ContentLine(key, compact(value, maxValueLength));
    }

    public static String compact(String value, int maxValueLength) {
        // Null values and values within the limit pass through unchanged.
        if (value == null || value.length() <= maxValueLength) {
            return value;
        }
        byte[] sha256 = sha256().digest(value.getBytes(StandardCharsets.UTF_8));
        return compacted(value, value.length(), sha256, maxValueLength);
    }

    public static String compacted(CharSequence head, long length, byte[] sha256, int maxValueLength) {
        // Eight digest bytes give sixteen hex characters in the marker.
        String marker = "… [" + length + " chars, sha256:" + HexFormat.of().formatHex(sha256, 0, 8) + "]";
        // For example, a 5000-char value with limit 100 keeps 100 minus the marker length
        // characters. When the marker alone exceeds the limit, no head is kept and only the marker
        // is returned.
        return head.subSequence(0, Math.max(0, maxValueLength - marker.length())) + marker;
    }

    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RenterioException("SHA-256 is not available on this JVM", e);
        }
    }

    public String render() {
        return key == null ? value : key + " = " + value;
    }
}
