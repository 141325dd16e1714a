/*
 * Exercises the mod's client side end to end: a Game runs client and server in one JVM on a
 * temporary directory, serve() puts a local HttpServer in front of image bytes, and the tests look
 * at widgets, chat, cache files, texture uploads and render output lines. Editor tests click
 * widgets by their index in the screen's widget list, so they depend on that order. Images load in
 * the background, so many checks poll through waitFor(), which ticks the game between tries;
 * stop() lets every download settle and resets the shared config file before the next test.
 */
package com.dornelor.mypictureframe.client;

import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.apache.commons.codec.digest.DigestUtils.sha256;
import static org.apache.commons.codec.digest.DigestUtils.sha256Hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketLocalImageDataChunk;
import com.mojang.blaze3d.platform.TextureUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.NeoForgeLoader;

/** The client side (editor, web, GIF and local images, rendering) played through the mod started on NeoForge. */
class ClientJobsTest {
    /**
     * start() places this frame east of the stone at 0 64 0.
     */
    private static final BlockPos FRAME = new BlockPos(1, 64, 0);
    /**
     * Relative to the working directory, so stop() deletes and reloads it after every test.
     */
    private static final Path CONFIG = Path.of("config/mypictureframe.properties");
    /** A 3 x 2 lossless WebP made with cwebp (ImageIO here reads WebP but cannot write it). */
    private static final byte[] WEBP = Base64.getDecoder().decode("UklGRh4AAABXRUJQVlA4TBEAAAAvAkAAAAdQjyLXo/+BiOh/AAA=");

    /**
     * A new directory per test, holding the world, the caches, the local images folder and the
     * uploads.
     */
    @TempDir
    Path dir;
    private Game game;
    /**
     * Set by serve(); stopped in stop().
     */
    private HttpServer http;

    @AfterEach
    void stop() throws Exception {
        // No download outlives its test: two background workers serve every game of the JVM.
        if (game != null) waitFor(() -> game.client.level.blockEntities().values().stream()
                .map(be -> ((MyPictureFrameBlockEntity) be).textureWorker)
                .allMatch(t -> !(t instanceof DownloadingTextureExtended d) || d.loaded || d.error));
        // Stopped only after the wait, so no download still running loses its server.
        if (http != null) http.stop(0);
        Files.deleteIfExists(CONFIG);
        MyPictureFrameConfig.load();
    }

    // The editor

    @Test
    void editorControlsAreCarriedByTheClosingUpdate() throws Exception {
        start(null);
        game.run("use 1 64 0");
        // With a .png link widget 10 (speed) is hidden; the .gif link below shows it.
        game.run("type http://127.0.0.1/a.png");
        assertFalse(widget(10).visible);
        game.run("type http://127.0.0.1/a.gif");
        // Going by the results: 4 hides the frame, 5 and 6 flip it, two clicks on 11 give glow 2,
        // three on 12 give rotation 270 and 13 and 14 set both locks.
        for (int i : new int[] {4, 5, 6, 11, 11, 12, 12, 12, 13, 14}) game.click(i, 0);
        // The sizes fit 62 half-block steps from 1 to 32: step 3 of 62 gives 1 + 3 / 2 = 2.5, and
        // the far end of slider 8 gives 32.
        game.click(7, 3 / 62.0);
        game.click(8, 1);
        // Speed slider at a quarter of its range, expected back as speed 0.25.
        game.click(10, 0.25);
        // Closing the editor sends everything as one update.
        game.run("close");
        MyPictureFrameBlockEntity be = server();
        assertEquals("http://127.0.0.1/a.gif", be.url);
        assertEquals(List.of(2.5f, 32f, true, true, 2, 270, 0.25f, true, true), List.of(be.sizeX, be.sizeY,
                be.flippedX, be.flippedY, be.glowLevel, be.rotation, be.speed, be.ownerOnlyEdit, be.ownerOnlyBreak));
        var state = game.serverLevel().getBlockState(FRAME);
        assertEquals(List.of(false, 2), List.of(state.getValue(MyPictureFrameBlock.VISIBLE), state.getValue(MyPictureFrameBlock.LIGHT_LEVEL)));
    }

    @Test
    void blankUrlKeepsTheImageAndAnInvalidOneIsRefusedWithAMessage() throws Exception {
        start(null);
        // An empty link keeps the image without a word; the ftp link also keeps it, with a single
        // invalid_url message.
        for (String line : List.of("type", "type ftp://127.0.0.1/a.png")) {
            game.run("use 1 64 0");
            game.run(line);
            game.run("close");
            assertEquals(MyPictureFrameBlockEntity.DEFAULT_URL, server().url);
        }
        assertEquals(List.of(text("gui.mypictureframe.invalid_url")), game.client.player.messages);
    }

    @Test
    void aspectLockKeepsTheImageRatioOnceItsSizeIsKnown() throws Exception {
        String url = serve("/wide.png", image("png", 40, 20)) + "/wide.png";
        start(null);
        show(url, 40, 20);
        game.run("use 1 64 0");
        // Widget 9 turns on the aspect lock; the image is already in at 40 x 20, so its ratio is
        // 2:1.
        game.click(9, 0);
        // Step 14 gives width 1 + 14 / 2 = 8, and the lock makes the height 8 / 2 = 4.
        game.click(7, 14 / 62.0);
        game.run("close");
        assertEquals(List.of(8f, 4f), List.of(server().sizeX, server().sizeY));
    }

    @Test
    void editedSizesStayOnTheSlidersWhenThePickerReopensTheEditor() throws Exception {
        start(null);
        game.run("use 1 64 0");
        // Width step 19 is 10.5, which must survive the layout that follows the picker.
        game.click(7, 19 / 62.0);
        // Local mode, the picker, then Done: the editor is laid out again.
        for (int i : new int[] {0, 2, 0}) game.click(i, 0);
        assertEquals("Width: 10.5", widget(7).getMessage().getString());
        game.run("close");
        assertEquals(10.5f, server().sizeX);
    }

    @Test
    void lockButtonsAreInactiveForAPlayerWhoIsNeitherOwnerNorOp() throws Exception {
        start(null);
        // Alex neither placed the frame nor is an op, so both lock buttons are inactive; for an op
        // they are active.
        game.run("login Alex");
        game.run("use 1 64 0");
        assertFalse(widget(13).active || widget(14).active);
        game.run("login Op op");
        game.run("use 1 64 0");
        assertTrue(widget(13).active && widget(14).active);
    }

    // Web images

    @Test
    void webImagesShowAreCachedAndComeBackFromTheCacheWithTheServerDown() throws Exception {
        byte[] png = image("png", 4, 2), jpg = image("jpg", 6, 3);
        String base = serve("/a.png", png, "/b.jpg", jpg, "/c.webp", WEBP);
        start(null);
        // Two more frames at y 65 and 66, one for each format.
        BlockPos jpgFrame = frameAt(65), webpFrame = frameAt(66);
        setImage(FRAME, base + "/a.png");
        setImage(jpgFrame, base + "/b.jpg");
        setImage(webpFrame, base + "/c.webp");
        // The WebP is expected at 3 x 2, the size given for it at WEBP.
        BooleanSupplier allShown = () -> shows(FRAME, 4, 2) && shows(jpgFrame, 6, 3) && shows(webpFrame, 3, 2);
        game.renderAll();
        waitFor(allShown);
        // Each cache file holds the exact downloaded bytes, named by the SHA-1 hex of the URL.
        assertArrayEquals(png, Files.readAllBytes(cached(base + "/a.png", "")));
        assertArrayEquals(jpg, Files.readAllBytes(cached(base + "/b.jpg", "")));
        game.run("save");
        http.stop(0);
        // Same directory, so the saved world and its caches come back; with the HTTP server
        // stopped the images can come only from the cache.
        game = new Game(new NeoForgeLoader(), dir.toFile(), null);
        game.renderAll();
        waitFor(allShown);
    }

    @Test
    void onAServerTheCacheIsKeptUnderTheServersName() throws Exception {
        byte[] png = image("png", 2, 2);
        String url = serve("/a.png", png) + "/a.png";
        start("myserver");
        show(url, 2, 2);
        // On a server the cache lives under multiplayer and the server's name instead of in the
        // world folder.
        assertArrayEquals(png, Files.readAllBytes(dir.resolve("mypictureframe_cache/multiplayer/myserver/" + sha1Hex(url))));
    }

    @Test
    void aFailedDownloadFallsBackToTheCache() throws Exception {
        byte[] png = image("png", 5, 5);
        // With no bodies every path gets 404, but HttpServer hands a request to the longest
        // matching context, so /late.png below wins over "/".
        String url = serve() + "/late.png";
        start(null);
        Path cached = cached(url, "");
        // Another frame cached the image while this download was under way, then the server fails.
        http.createContext("/late.png", ex -> {
            // The handler writes the cache file first and then answers 500, so the image can only
            // come from the cache.
            Files.write(cached, png);
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        show(url, 5, 5);
    }

    @Test
    void aBodyPastTheCapIsRefusedWithoutADeclaredLength() throws Exception {
        byte[] png = image("png", 2, 2);
        String url = serve() + "/big.png";
        http.createContext("/big.png", ex -> {
            // Length 0: a chunked body, so no Content-Length is declared.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(png);
            // 26 << 20 is 27,262,976 zero bytes after the whole PNG.
            ex.getResponseBody().write(new byte[26 << 20]);
            ex.close();
        });
        start(null);
        setImage(FRAME, url);
        waitFor(() -> rendered().contains("\"Error loading image\""));
        // A refused body leaves no cache file behind.
        assertFalse(Files.exists(cached(url, "")));
    }

    @Test
    void withoutACacheFileTheDownloadedImageIsStillDecoded() throws Exception {
        String url = serve("/a.png", image("png", 3, 1)) + "/a.png";
        start(null);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("mpf", "nocache");
        // Built directly with null as its first and fourth arguments; the test then waits on its
        // loaded and error flags.
        DownloadingTextureExtended texture = new DownloadingTextureExtended(null, url, location, null, client(FRAME));
        game.client.getTextureManager().register(location, texture);
        waitFor(() -> texture.loaded || texture.error);
        assertFalse(texture.error);
        // The decoded 3 x 1 image reached the GPU at width 3.
        assertEquals(3, TextureUtil.uploadInfo(texture.getId()).uploadedWidth());
    }

    // Animated GIF

    @Test
    void gifCyclesItsFramesAtTheSpeedsPace() throws Exception {
        // Three frames of 4 x 4 noise, each frame different.
        String url = serve("/anim.gif", gif(3, 4)) + "/anim.gif";
        start(null);
        game.run("use 1 64 0");
        game.run("type " + url);
        // Speed at half the slider's range.
        game.click(10, 0.5);
        game.run("close");
        game.renderAll();
        waitFor(() -> ((DownloadingTextureExtended) client(FRAME).textureWorker).loaded);
        // The GIF leaves a file with the .pgc suffix next to the URL's cache name.
        assertTrue(Files.isRegularFile(cached(url, ".pgc")));
        // Three frames and the first one again.
        assertEquals(List.of(12, 24, 36, 48), uploadPasses(48));
        // The editor is reopened to move the speed to the far end of its slider.
        game.run("use 1 64 0");
        game.click(10, 1);
        // At that speed a new frame comes every 2 passes against every 12 before, so the same four
        // uploads come within 8 passes.
        assertEquals(List.of(2, 4, 6, 8), uploadPasses(8));
    }

    @Test
    void aCachedGifIsNotDownloadedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        byte[] gif = gif(3, 4);
        String url = serve() + "/anim.gif";
        http.createContext("/anim.gif", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(200, gif.length);
            ex.getResponseBody().write(gif);
            ex.close();
        });
        start(null);
        BlockPos second = frameAt(65);
        for (BlockPos pos : List.of(FRAME, second)) {
            setImage(pos, url);
            game.renderAll();
            waitFor(() -> ((DownloadingTextureExtended) client(pos).textureWorker).loaded);
        }
        // Time for a second download to show, had one been started.
        Thread.sleep(300);
        // Two frames with the same URL caused a single request, and the second one loaded without
        // error.
        assertEquals(1, requests.get());
        assertFalse(((DownloadingTextureExtended) client(second).textureWorker).error);
    }

    @Test
    void aGifClosedWhileItsFramesAreDecodedStopsQuietly() throws Exception {
        // 150 frames of 32 x 32, enough for decoding to take a while.
        String url = serve("/long.gif", gif(150, 32)) + "/long.gif";
        start(null);
        setImage(FRAME, url);
        game.renderAll();
        DownloadingTextureExtended first = (DownloadingTextureExtended) client(FRAME).textureWorker;
        // Waits until the texture knows it is a GIF, so the update below comes while its frames
        // are being read.
        waitFor(first::isGif);
        // Any update of the frame makes a new texture, which closes this one while it decodes.
        game.run("/mpf 1 64 0 setSize 2 2");
        // The update gave the block entity a new texture worker.
        assertTrue(client(FRAME).textureWorker != first);
        waitFor(() -> ((DownloadingTextureExtended) client(FRAME).textureWorker).loaded);
        // The replaced texture does not report an error on being stopped.
        assertFalse(first.error);
    }

    // Rendering

    @Test
    void quadsOfATwoByOneFrameOnTheWallAndOnTheFloor() throws Exception {
        String url = serve("/a.png", image("png", 2, 1)) + "/a.png";
        start(null);
        game.run("set 3 63 0 minecraft:stone");
        // Sneaking and op, so the floor frame can be placed and both frames set by command.
        game.run("login Dev op sneak");
        game.run("place 3 64 0 up");
        for (BlockPos pos : List.of(FRAME, new BlockPos(3, 64, 0))) {
            setImage(pos, url);
            // The 2 x 1 size shows in the quads below: the wall one spans z 1 to -1 and y 64 to
            // 65, the floor one x 3 to 4 and z 0 to 2; u runs across the width, and on the wall v
            // is 1 at y 64 and 0 at y 65.
            game.run("/mpf " + pos.getX() + " 64 0 setSize 2 1");
        }
        // On the wall east of x 1, 0.07 in front of it; on the floor (facing west), 0.07 above it.
        assertEquals("""
                (1.070, 64.000, 1.000) uv (0.000, 1.000)
                (1.070, 64.000, -1.000) uv (1.000, 1.000)
                (1.070, 65.000, -1.000) uv (1.000, 0.000)
                (1.070, 65.000, 1.000) uv (0.000, 0.000)
                (3.000, 64.070, 0.000) uv (0.000, 1.000)
                (3.000, 64.070, 2.000) uv (1.000, 1.000)
                (4.000, 64.070, 2.000) uv (1.000, 0.000)
                (4.000, 64.070, 0.000) uv (0.000, 0.000)
                """, quads());
    }

    @Test
    void flipsRotationAndGlowChangeTheQuad() throws Exception {
        String url = serve("/a.png", image("png", 2, 1)) + "/a.png";
        start(null);
        setImage(FRAME, url);
        game.run("/mpf 1 64 0 setSize 2 1");
        game.run("use 1 64 0");
        // Widgets 5 and 6 flip the image and one click on 12 turns it a quarter.
        for (int i : new int[] {5, 6, 12}) game.click(i, 0);
        // Turned a quarter about its centre (1 north of the block, half up), both ways mirrored.
        assertEquals("""
                (1.070, 63.500, -0.500) uv (1.000, 0.000)
                (1.070, 65.500, -0.500) uv (0.000, 0.000)
                (1.070, 65.500, 0.500) uv (0.000, 1.000)
                (1.070, 63.500, 0.500) uv (1.000, 1.000)
                """, quads());
        // The editor is still open: the block gives no light yet, the glow alone does.
        for (int light : new int[] {9, 12, 15}) {
            // Glow 1, 2 and 3 light the frame with 9, 12 and 15, the same steps FrameJobsTest
            // checks on the server; the fourth render line carries the light.
            game.click(11, 0);
            assertTrue(game.renderAll().get(3).endsWith("light block " + light + " sky 15"));
        }
    }

    @Test
    void labelsTellStillLoadingThenErrorForAMissingImage() throws Exception {
        CompletableFuture<Void> drawn = new CompletableFuture<>();
        String url = serve() + "/missing.png";
        http.createContext("/missing.png", ex -> {
            // The 404 waits until the first render has been checked, at most 5 seconds, so the
            // loading label is surely seen first.
            drawn.orTimeout(5, TimeUnit.SECONDS).join();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        start(null);
        setImage(FRAME, url);
        assertTrue(rendered().contains("\"Still Loading ...\""));
        drawn.complete(null);
        waitFor(() -> rendered().contains("\"Error loading image\""));
    }

    @Test
    void nothingIsDrawnPastTheMaxRenderDistance() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // Written before start(), so the game runs with a render distance of 8.
        Files.writeString(CONFIG, "max_render_distance=8\n");
        MyPictureFrameConfig.load();
        String url = serve("/a.png", image("png", 2, 2)) + "/a.png";
        start(null);
        setImage(FRAME, url);
        // At x 10.5 the player is 9 blocks east of the frame block's centre, past 8; only two
        // render lines come out, none for the frame.
        game.teleport(10.5, 64, 0.5);
        assertEquals(2, game.renderAll().size());
        // At x 7.5 the distance is 6, inside the limit, so the frame adds lines.
        game.teleport(7.5, 64, 0.5);
        assertTrue(game.renderAll().size() > 2);
    }

    // Local upload

    @Test
    void pickerListsLocalImagesEightAPageWithAHintWhenThereAreNone() throws Exception {
        start(null);
        Path local = dir.resolve("mypictureframe_local");
        game.run("use 1 64 0");
        // Widget 0 switches to a local file and 2 opens the picker; with an empty folder it shows
        // the hint naming that folder.
        game.click(0, 0);
        game.click(2, 0);
        assertTrue(String.join("\n", game.run("screen")).contains(text("gui.mypictureframe.local_empty", local.toString())));
        game.click(0, 0);
        // One-byte files are enough for the list; notes.txt is left out of it.
        for (int i = 0; i < 10; i++) Files.write(local.resolve("p" + i + ".png"), new byte[1]);
        Files.write(local.resolve("notes.txt"), new byte[1]);
        game.click(2, 0);
        // Eight names fill the first page, then the "v" button and Done.
        assertEquals(List.of("p0.png", "p1.png", "p2.png", "p3.png", "p4.png", "p5.png", "p6.png", "p7.png", "v", "Done"), labels());
        // Index 8 is the "v" button, which shows the remaining two with a "^" to go back.
        game.click(8, 0);
        assertEquals(List.of("p8.png", "p9.png", "^", "Done"), labels());
    }

    @Test
    void aChosenLocalFileIsUploadedAndBecomesTheFramesImage() throws Exception {
        byte[] png = image("png", 128, 128);
        assertTrue(png.length > 28672);
        start(null);
        // As an op, so the upload is allowed.
        game.run("login Dev op");
        writeLocal("big.png", png);
        pick("big.png");
        game.run("close");
        String sha = sha256Hex(png);
        // The upload runs in the background; the URL it gives is the reference
        // LocalImageConstants.buildRef makes from the SHA-256 hex and "png".
        waitFor(() -> server().url.equals("mpf-local://" + sha + ".png"));
        Path uploads = dir.resolve("saves/world/mypictureframe_uploads");
        assertArrayEquals(png, Files.readAllBytes(uploads.resolve(sha + ".png")));
        // The player's quota file lists each uploaded hash, one per line.
        assertEquals(List.of(sha), Files.readAllLines(uploads.resolve(".quota/" + game.player.getUUID() + ".txt")));
    }

    @Test
    void uploadsAreRefusedWithAReason() throws Exception {
        start(null);
        writeLocal("good.png", image("png", 4, 4));
        writeLocal("fake.png", new byte[] {'n', 'o'});
        writeLocal("notes.txt", new byte[] {'n', 'o'});
        // Dev is not an op yet, so even a real PNG is refused as not allowed.
        refused("good.png", "chat.mypictureframe.local_not_allowed");
        game.run("login Dev op");
        // Two bytes named .png are not a PNG and are refused with the local_bad_extension key.
        refused("fake.png", "chat.mypictureframe.local_bad_extension");
        Files.writeString(CONFIG, "max_local_image_quota_mb=0\n");
        MyPictureFrameConfig.load();
        // With a quota of 0 MB the real PNG no longer fits.
        refused("good.png", "chat.mypictureframe.local_quota_exceeded");
        List<String> result = new ArrayList<>();
        // Called directly, a .txt name is refused the same way, through the callback.
        LocalImageClientTransfer.upload(FRAME, "notes.txt", r -> result.add(r.urlOrReasonKey()));
        assertEquals(List.of("chat.mypictureframe.local_bad_extension"), result);
    }

    // Local images shown

    @Test
    void aLocalImageIsFetchedFromTheServerByHashAndAnUnknownOneFails() throws Exception {
        byte[] png = image("png", 128, 128);
        String ref = "mpf-local://" + sha256Hex(png) + ".png";
        start(null);
        BlockPos unknown = frameAt(65);
        Path uploads = Files.createDirectories(dir.resolve("saves/world/mypictureframe_uploads"));
        // The file is put into the server's uploads under its hash, as an upload would leave it.
        Files.write(uploads.resolve(sha256Hex(png) + ".png"), png);
        setImage(unknown, "mpf-local://" + "0".repeat(64) + ".png");
        show(ref, 128, 128);
        // The client fetched the image from the server and cached it under the SHA-1 of the
        // reference.
        assertArrayEquals(png, Files.readAllBytes(cached(ref, "")));
        waitFor(() -> rendered().contains("\"Error loading image\""));
    }

    @Test
    void relayRefusesAWrongHashAndAnOutOfRangeChunk() throws Exception {
        start(null);
        byte[] data = {1, 2, 3};
        byte[] sha = sha256(data);
        List<UUID> asked = new ArrayList<>();
        var send = NetworkHelper.REQUEST_IMAGE_SENDER;
        // Swapped in to record each request's id and send nothing; it is a static field, hence the
        // restore in finally.
        NetworkHelper.REQUEST_IMAGE_SENDER = p -> asked.add(p.requestId());
        try {
            List<CompletableFuture<byte[]>> got = new ArrayList<>();
            byte[][] hashes = {sha, new byte[32], sha};
            for (int i = 0; i < 3; i++) {
                // The right hash, a wrong one, then a chunk past the end (sequence 1 of 1).
                got.add(LocalImageClientTransfer.requestImage(String.valueOf("abc".charAt(i)).repeat(64), "png"));
                // i / 2 gives sequence numbers 0, 0 and 1, each of a count of 1.
                LocalImageClientTransfer.handleDataChunk(new PacketLocalImageDataChunk(asked.get(i), 3, hashes[i], i / 2, 1, data));
            }
            // The tick lets the transfer handle the chunks.
            game.tick();
            assertArrayEquals(data, got.get(0).getNow(null));
            // getNow would return data if the future were still open, so null proves the request
            // was completed with null and did not stay pending.
            assertNull(got.get(1).getNow(data));
            assertNull(got.get(2).getNow(data));
        } finally {
            // Put back even when an assertion fails, so later tests send real requests.
            NetworkHelper.REQUEST_IMAGE_SENDER = send;
        }
    }

    /** A game in dir (singleplayer when serverName is null) with a frame on a stone wall at FRAME. */
    private void start(String serverName) throws Exception {
        game = new Game(new NeoForgeLoader(), dir.toFile(), serverName);
        // Every test starts with this wall and the frame at FRAME.
        game.run("set 0 64 0 minecraft:stone");
        game.run("place 1 64 0 east");
    }

    private BlockPos frameAt(int y) {
        game.run("set 0 " + y + " 0 minecraft:stone");
        game.run("place 1 " + y + " 0 east");
        return new BlockPos(1, y, 0);
    }

    private void setImage(BlockPos pos, String url) {
        // Leaves the player logged in as Dev with op for whatever the test runs next.
        game.run("login Dev op");
        game.run("/mpf " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " setImage " + url);
    }

    /** Sets the frame's image as an operator, renders and waits until the image of that size is in. */
    private void show(String url, int width, int height) throws InterruptedException {
        setImage(FRAME, url);
        game.renderAll();
        waitFor(() -> shows(FRAME, width, height));
    }

    private MyPictureFrameBlockEntity server() {
        return (MyPictureFrameBlockEntity) game.serverLevel().getBlockEntity(FRAME);
    }

    /** The singleplayer cache file of the URL. */
    private Path cached(String url, String suffix) {
        // The SHA-1 hex of the URL plus a suffix such as ".pgc".
        return dir.resolve("saves/world/mypictureframe_cache/" + sha1Hex(url) + suffix);
    }

    private MyPictureFrameBlockEntity client(BlockPos pos) {
        return (MyPictureFrameBlockEntity) game.client.level.getBlockEntity(pos);
    }

    private AbstractWidget widget(int index) {
        // Widgets are found by position in the screen's list; a change in their order moves every
        // index the tests click.
        return game.client.screen.getWidgets().get(index);
    }

    private List<String> labels() {
        return game.client.screen.getWidgets().stream().map(w -> w.getMessage().getString()).toList();
    }

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private String rendered() {
        return String.join("\n", game.renderAll());
    }

    /** The vertices of one render pass, without their light, one line each. */
    private String quads() {
        StringBuilder out = new StringBuilder();
        // Keeps only the vertex lines, which start with two spaces and "(", and cuts each from "
        // light" to its end.
        game.renderAll().stream().filter(l -> l.startsWith("  (")).forEach(l -> out.append(l.trim().replaceAll(" light.*", "\n")));
        return out.toString();
    }

    private TextureUtil.UploadInfo gpu(BlockPos pos) {
        var location = client(pos).textureLocation;
        // Null when the frame has no texture location yet or the manager holds nothing there.
        AbstractTexture texture = location == null ? null : game.client.getTextureManager().getTexture(location);
        return texture == null ? null : TextureUtil.uploadInfo(texture.getId());
    }

    private int uploads() {
        return gpu(FRAME) == null ? 0 : gpu(FRAME).uploads();
    }

    private boolean shows(BlockPos pos, int width, int height) {
        TextureUtil.UploadInfo info = gpu(pos);
        // Needs at least one upload at exactly the expected width and height, so an error texture
        // of another size does not count.
        return info != null && info.uploads() > 0 && info.uploadedWidth() == width && info.uploadedHeight() == height;
    }

    /** The render passes (from 1) after which the frame's texture got a new upload. */
    private List<Integer> uploadPasses(int passes) {
        List<Integer> at = new ArrayList<>();
        for (int pass = 1; pass <= passes; pass++) {
            // Each pass renders and then ticks; it is recorded when the upload count rose.
            int before = uploads();
            game.renderAll();
            game.tick();
            if (uploads() > before) at.add(pass);
        }
        return at;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 tries 50 ms apart, about the 5 seconds the message names.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            game.tick();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "not reached within 5 s");
    }

    private void writeLocal(String name, byte[] data) throws Exception {
        // The folder is created first, as the first file written may need it.
        Files.write(Files.createDirectories(dir.resolve("mypictureframe_local")).resolve(name), data);
    }

    /** Opens the editor, switches it to a local file and chooses that file in the picker. */
    private void pick(String name) {
        game.run("use 1 64 0");
        game.click(0, 0);
        game.click(2, 0);
        // A file's label index in the picker is also its widget index.
        game.click(labels().indexOf(name), 0);
    }

    private void refused(String name, String reasonKey) throws InterruptedException {
        pick(name);
        game.run("close");
        waitFor(() -> game.client.player.messages.contains(text(reasonKey)));
        // A refused upload leaves the server's URL at its default.
        assertEquals(MyPictureFrameBlockEntity.DEFAULT_URL, server().url);
    }

    /** Serves each body at its path ("/a.png", bytes, ...), 404 for any other; returns the base URL. */
    private String serve(Object... pathsAndBodies) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = null;
            // When a path is listed twice, the later body wins.
            for (int i = 0; i < pathsAndBodies.length; i += 2) {
                if (pathsAndBodies[i].equals(ex.getRequestURI().getPath())) body = (byte[]) pathsAndBodies[i + 1];
            }
            // Length -1 sends a 404 without a body; a 200 declares its exact length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static BufferedImage noise(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        // Seeded random pixels compress poorly, so images stay large, and the same seed always
        // gives the same pixels.
        for (int i = 0; i < width * height; i++) image.setRGB(i % width, i / width, random.nextInt());
        return image;
    }

    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seeded with the width, so equal arguments give equal bytes.
        ImageIO.write(noise(width, height, width), format, out);
        return out.toByteArray();
    }

    /** A GIF of that many square frames of that size. */
    private static byte[] gif(int frames, int size) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            // Frame i is seeded with i, so the frames differ; null metadata leaves every setting
            // at the writer's default.
            for (int i = 0; i < frames; i++) writer.writeToSequence(new IIOImage(noise(size, size, i), null, null), null);
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }
}
