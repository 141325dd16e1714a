package com.dornelor.mypictureframe.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Cleaning and checking of the image URLs players type in.
 */
public class ImageUrlUtils {
    /**
     * The same limit as the URL box in the frame screen.
     */
    private static final int MAX_LENGTH = 1024;
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://");

    /**
     * The trimmed text, or "" for null. Never null.
     */
    public static String sanitize(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * Returns the URL to store, or null when it is refused. A text without a scheme gets "https://"
     * in front; only http and https URLs with a host are accepted. A local image reference is kept
     * as it is when it is well formed.
     */
    public static String normalize(String raw) {
        String url = sanitize(raw);
        if (url.isEmpty() || url.chars().anyMatch(Character::isWhitespace)) {
            return null;
        }
        if (LocalImageConstants.isLocalImageRef(url)) {
            return LocalImageConstants.parseRef(url) != null ? url : null;
        }
        if (!SCHEME_PATTERN.matcher(url).find()) {
            url = "https://" + url;
        }
        // Checked after the prefix is added, so a normalized URL is never longer than the limit.
        if (url.length() > MAX_LENGTH) {
            return null;
        }
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol().toLowerCase(Locale.ROOT);
            if ((!protocol.equals("http") && !protocol.equals("https")) || parsed.getHost().isEmpty()) {
                return null;
            }
        } catch (MalformedURLException e) {
            return null;
        }
        return url;
    }

    /**
     * True when the URL is already in the form normalize gives, as a URL set through the screen,
     * the command or a local upload is.
     */
    public static boolean isValidStoredUrl(String url) {
        String normalized = normalize(url);
        return normalized != null && normalized.equals(url);
    }

    /**
     * Whether the name or URL ends with ".gif" in any case, ignoring a query or fragment.
     */
    public static boolean looksLikeGif(String nameOrUrl) {
        if (nameOrUrl == null) {
            return false;
        }
        String path = nameOrUrl.split("[?#]", 2)[0];
        return path.toLowerCase(Locale.ROOT).endsWith(".gif");
    }
}
