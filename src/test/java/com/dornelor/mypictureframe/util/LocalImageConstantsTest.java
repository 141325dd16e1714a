/*
 * Checks the local image reference format of LocalImageConstants. buildRef and parseRef round-trip
 * a lowercase hex hash with its extension, and parseRef gives null for an uppercase hash or a
 * disallowed extension. extensionOf takes the text after the last dot in lower case, and
 * isAllowedExtension compares without regard to case.
 */
package com.dornelor.mypictureframe.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalImageConstantsTest {
    /**
     * Sixteen hex digits repeated four times gives 64 lowercase characters, the same length as the
     * hash in ImageUrlUtilsTest.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    @Test
    void builtRefParsesBack() {
        assertArrayEquals(new String[] {HASH, "png"},
                LocalImageConstants.parseRef(LocalImageConstants.buildRef(HASH, "png")));
    }

    @Test
    void upperCaseHashIsRefused() {
        // buildRef must pass the uppercase hash through unchanged, or parseRef would accept it; so
        // the refusal comes from parseRef.
        assertNull(LocalImageConstants.parseRef(LocalImageConstants.buildRef(HASH.toUpperCase(), "png")));
    }

    @Test
    void disallowedExtensionIsRefused() {
        assertNull(LocalImageConstants.parseRef(LocalImageConstants.buildRef(HASH, "exe")));
    }

    @Test
    void extensionIsLowerCaseTextAfterLastDot() {
        assertEquals("png", LocalImageConstants.extensionOf("my.photo.PNG"));
        // A name without a dot gives the empty string, not null.
        assertEquals("", LocalImageConstants.extensionOf("photo"));
    }

    @Test
    void allowedExtensionIgnoresCase() {
        assertTrue(LocalImageConstants.isAllowedExtension("JPEG"));
        assertFalse(LocalImageConstants.isAllowedExtension("bmp"));
    }
}
