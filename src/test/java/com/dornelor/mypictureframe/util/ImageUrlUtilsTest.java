/*
 * Pins down how ImageUrlUtils treats image addresses. normalize puts https in front of text with
 * no scheme, and it gives null for an ftp address or for a local reference that is not well
 * formed. isValidStoredUrl accepts only text already in its final form: an https address, or a
 * reference built by LocalImageConstants.buildRef.
 */
package com.dornelor.mypictureframe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImageUrlUtilsTest {

    @Test
    void textWithoutSchemeGetsHttps() {
        assertEquals("https://example.com/a.png", ImageUrlUtils.normalize("example.com/a.png"));
    }

    @Test
    void ftpIsRefused() {
        assertNull(ImageUrlUtils.normalize("ftp://example.com/a.png"));
    }

    @Test
    void malformedLocalReferenceIsRefused() {
        // The name here is three letters, where a built reference carries a 64-character hash, as
        // in the next test.
        assertNull(ImageUrlUtils.normalize("mpf-local://abc.png"));
    }

    @Test
    void onlyUnchangedUrlsAreValidStored() {
        assertTrue(ImageUrlUtils.isValidStoredUrl("https://example.com/a.png"));
        assertTrue(ImageUrlUtils.isValidStoredUrl(LocalImageConstants.buildRef("ab".repeat(32), "png")));
        // Leading and trailing spaces alone make the value invalid, and so does a missing scheme
        // on the next line.
        assertFalse(ImageUrlUtils.isValidStoredUrl(" https://example.com/a.png "));
        assertFalse(ImageUrlUtils.isValidStoredUrl("example.com/a.png"));
    }
}
