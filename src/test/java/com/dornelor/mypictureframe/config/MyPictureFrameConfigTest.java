/*
 * Tests MyPictureFrameConfig by writing lines to the real config/mypictureframe.properties,
 * calling the static load(), and then checking both the getters and the file that load leaves
 * behind. Loaded values live in static state shared by every test, so restoreDefaults deletes the
 * file and reloads after each test. That puts the defaults back before the next test runs. The
 * tests cover three cases: a missing file being recreated, partial files being completed, and a
 * malformed number ending the parse.
 */
package com.dornelor.mypictureframe.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The config file config/mypictureframe.properties, relative to the working directory. */
class MyPictureFrameConfigTest {
    static final Path FILE = Path.of("config/mypictureframe.properties");

    @AfterEach
    void restoreDefaults() throws Exception {
        // Deleting before reloading makes load fall back to the defaults and write them out, so
        // values left by one test never reach the next.
        Files.deleteIfExists(FILE);
        MyPictureFrameConfig.load();
    }

    static void load(String... lines) throws Exception {
        // The config directory may not exist yet under the working directory.
        Files.createDirectories(FILE.getParent());
        Files.write(FILE, List.of(lines));
        MyPictureFrameConfig.load();
    }

    static Properties read() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE)) {
            p.load(r);
        }
        return p;
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        // Non-default values are loaded first, so the later asserts show that a missing file
        // resets them rather than keeping them.
        load("require_op_only=true", "max_frames_per_player=7");
        Files.delete(FILE);
        MyPictureFrameConfig.load();
        Properties p = read();
        // A freshly written file holds nine keys.
        assertEquals(9, p.size());
        assertEquals("false", p.getProperty("require_op_only"));
        assertEquals("3", p.getProperty("max_frames_per_player"));
        assertEquals("op", p.getProperty("local_image_permission"));
        assertFalse(MyPictureFrameConfig.isRequireOpOnly());
        assertEquals(3, MyPictureFrameConfig.getMaxFramesPerPlayer());
    }

    @Test
    void valuesAreReadAndMissingKeysAppended() throws Exception {
        // The mixed case and padding show that booleans parse regardless of case and that values
        // are trimmed, with the permission also lowercased (" ALL " becomes "all"). The size is
        // given in megabytes: " 2 " becomes 2 * 1024 * 1024 = 2097152 bytes.
        load("enable_whitelist=TRUE", "allowed_domains=example.com", "max_frames_per_player=5",
                "local_image_permission= ALL ", "max_local_image_mb= 2 ");
        assertTrue(MyPictureFrameConfig.isWhitelistEnabled());
        assertEquals("example.com", MyPictureFrameConfig.getAllowedDomains());
        assertEquals(5, MyPictureFrameConfig.getMaxFramesPerPlayer());
        assertEquals("all", MyPictureFrameConfig.getLocalImagePermission());
        assertEquals(2L * 1024 * 1024, MyPictureFrameConfig.getMaxLocalImageBytes());
        // A key absent from the file keeps its default.
        assertEquals(64, MyPictureFrameConfig.getMaxRenderDistance());

        String text = Files.readString(FILE);
        // The user's own first line still leads, so missing keys are appended rather than the file
        // being rewritten: five given plus four appended makes nine.
        assertTrue(text.startsWith("enable_whitelist=TRUE"));
        Properties p = read();
        assertEquals(9, p.size());
        assertEquals("5", p.getProperty("max_frames_per_player"));
        assertEquals("64", p.getProperty("max_render_distance"));
        assertEquals("64", p.getProperty("max_local_image_quota_mb"));
    }

    @Test
    void badNumberStopsParsingAndAppendsNothing() throws Exception {
        // This first load sets a known baseline (10, 7, "all") for the failed load below to fall
        // back on.
        load("max_render_distance=10", "max_frames_per_player=7", "local_image_permission=all");
        load("enable_whitelist=true", "max_render_distance=far", "max_frames_per_player=9", "local_image_permission=none");
        // Fields before the bad number take the new values, it and later ones keep the previous.
        assertTrue(MyPictureFrameConfig.isWhitelistEnabled());
        assertEquals(10, MyPictureFrameConfig.getMaxRenderDistance());
        assertEquals(7, MyPictureFrameConfig.getMaxFramesPerPlayer());
        assertEquals("all", MyPictureFrameConfig.getLocalImagePermission());
        // The file still holds only the four lines written, so no defaults were appended after the
        // failure.
        assertEquals(4, read().size());
    }
}
