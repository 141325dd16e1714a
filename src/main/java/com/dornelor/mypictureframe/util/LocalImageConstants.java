package com.dornelor.mypictureframe.util;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names and checks for images uploaded to the server. Such an image is stored in a frame as a
 * reference "mpf-local://" + SHA-256 hex + "." + extension.
 */
public class LocalImageConstants {
    public static final String PREFIX = "mpf-local://";

    private static final Set<String> ALLOWED_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "webp");
    private static final Pattern REF_PATTERN = Pattern.compile(Pattern.quote(PREFIX) + "([0-9a-f]{64})\\.([^.]+)");

    public static boolean isLocalImageRef(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * The lower-case text after the last dot, or "" when the name has no dot.
     */
    public static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive; null and "" are not allowed.
     */
    public static boolean isAllowedExtension(String extension) {
        return extension != null && ALLOWED_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static String buildRef(String sha256Hex, String extension) {
        return PREFIX + sha256Hex + "." + extension;
    }

    /**
     * Splits a reference into {hash, extension}. Returns null unless the hash is 64 lower-case hex
     * digits and the extension is allowed.
     */
    public static String[] parseRef(String ref) {
        Matcher matcher = REF_PATTERN.matcher(ref);
        if (!matcher.matches() || !isAllowedExtension(matcher.group(2))) {
            return null;
        }
        return new String[] {matcher.group(1), matcher.group(2)};
    }
}
