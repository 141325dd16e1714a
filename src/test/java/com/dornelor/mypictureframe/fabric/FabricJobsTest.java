/*
 * Boots the mod through its Fabric entry points inside a Game rooted at a temporary directory.
 * frameGame sets stone at 0 64 0 and places an east-facing frame at 1 64 0. The tests then drive
 * the game with text commands and inspect the frame's block entity on the server level and, where
 * noted, the client level. They cover four areas: registry and creative-tab wiring, the editor's
 * round trip through network payloads, owner-only breaking, and downloading a web image into a
 * texture and a per-world cache.
 */
package com.dornelor.mypictureframe.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.gui.MyPictureFrameScreen;
import com.mojang.blaze3d.platform.TextureUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FabricLoader;
import standin.Game;

/** The mod loaded through its Fabric entry points. */
class FabricJobsTest {
    /**
     * Must match the coordinates used by the "place" command in frameGame.
     */
    private static final BlockPos FRAME = new BlockPos(1, 64, 0);

    @TempDir
    Path dir;

    private Game frameGame() throws Exception {
        // Saves are created under the temp directory, which the cache check in the web image test
        // relies on.
        Game game = new Game(new FabricLoader(), dir.toFile(), null);
        game.run("set 0 64 0 minecraft:stone");
        game.run("place 1 64 0 east");
        return game;
    }

    private MyPictureFrameBlockEntity frame(Game game) {
        // Reads the server's copy; client-side copies are fetched from game.client.level instead.
        return (MyPictureFrameBlockEntity) game.serverLevel().getBlockEntity(FRAME);
    }

    @Test
    void loadsRegistersAndWiresEveryHook() throws Exception {
        Game game = frameGame();
        // The block and the block entity type share the single id mpf:mypictureframe.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mpf", "mypictureframe");
        assertEquals(MyPictureFrameBlock.BLOCK_FRAME, BuiltInRegistries.BLOCK.get(id));
        assertEquals(MyPictureFrameBlockEntity.BE_FRAME, BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id));
        assertEquals(List.of("tab: 1 mpf:mypictureframe"), game.run("tab"));
        // The editor opens, and closing it reaches the server through the registered payloads.
        game.run("use 1 64 0");
        assertInstanceOf(MyPictureFrameScreen.class, game.client.screen);
        // After this click and the close, rotation is 90 on both the server and client copies, so
        // the change travelled to the server and came back.
        game.click(12, 0);
        game.run("close");
        assertEquals(90, frame(game).rotation);
        assertEquals(90, ((MyPictureFrameBlockEntity) game.client.level.getBlockEntity(FRAME)).rotation);
        // setSize is issued after logging in with the op argument; it then sets sizeX to 3.
        game.run("login Op op");
        game.run("/mpf 1 64 0 setSize 3 2");
        assertEquals(3f, frame(game).sizeX);
    }

    @Test
    void ownerOnlyBreakRefusesOthersWithAMessage() throws Exception {
        Game game = frameGame();
        // The flag is set directly on the server block entity, with no command involved.
        frame(game).ownerOnlyBreak = true;
        game.run("login Alex creative");
        // Alex's break is cancelled even in creative, and the refusal message is delivered to that
        // player.
        assertEquals(List.of("break cancelled"), game.run("break 1 64 0"));
        assertEquals(List.of("You don't have permission to break this picture frame."), game.player.messages);
        game.run("login Dev");
        // Dev's break succeeds and drops exactly one frame item.
        assertEquals(List.of("broken", "dropped 1 mpf:mypictureframe"), game.run("break 1 64 0"));
    }

    @Test
    void webImageShowsAndIsCachedInTheWorld() throws Exception {
        // Port 0 lets the system choose a free port; it is read back when building the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x20 image, so the upload size below can be told apart from a square default.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
        http.createContext("/a.png", ex -> {
            // The declared length matches the body written on the next line.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        http.start();
        try {
            Game game = frameGame();
            game.run("login Dev op");
            game.run("/mpf 1 64 0 setImage http://127.0.0.1:" + http.getAddress().getPort() + "/a.png");
            MyPictureFrameBlockEntity client = (MyPictureFrameBlockEntity) game.client.level.getBlockEntity(FRAME);
            TextureUtil.UploadInfo upload = null;
            // Polls for up to 100 rounds of render, tick and a 20 ms sleep, because the texture
            // only shows up after some frames have passed. upload stays null until then.
            for (int i = 0; i < 100 && upload == null; i++) {
                game.renderAll();
                game.tick();
                Thread.sleep(20);
                upload = TextureUtil.uploadInfo(game.client.getTextureManager().getTexture(client.textureLocation).getId());
            }
            // The uploaded texture keeps the PNG's 40x20 size.
            assertEquals(40, upload.uploadedWidth());
            assertEquals(20, upload.uploadedHeight());
            // Any file in the world's mypictureframe_cache directory shows the download was
            // stored.
            assertTrue(new File(dir.toFile(), "saves/world/mypictureframe_cache").list().length > 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
