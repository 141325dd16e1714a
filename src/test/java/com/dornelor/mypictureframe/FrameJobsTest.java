/*
 * Starts the mod on NeoForge inside a Game rooted in a temporary directory, drives it with text
 * commands (set, place, use, break, login and slash commands) and checks the frame blocks, their
 * block entities and the player's chat on the server and the client. Most tests begin with
 * frame(), which leaves one frame at P, and change it through send(), which returns the client
 * copy's saved data as an update packet and then ticks so the server applies it and both levels
 * can be checked. A second start() on the same directory loads the saved world, which the restart
 * tests rely on. The config file lives outside the temporary directory, so it is reset around
 * every test.
 */
package com.dornelor.mypictureframe;

import static com.dornelor.mypictureframe.block.MyPictureFrameBlock.FACING;
import static com.dornelor.mypictureframe.block.MyPictureFrameBlock.LIGHT_LEVEL;
import static com.dornelor.mypictureframe.block.MyPictureFrameBlock.VISIBLE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.gui.MyPictureFrameScreen;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketMyPictureFrameUpdate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import standin.Game;
import standin.NeoForgeLoader;

/** The server-side jobs, played through the stand-in game on NeoForge. */
class FrameJobsTest {
    /**
     * A relative path resolves against the working directory, not the temporary one, so the file
     * outlives a test unless defaultConfig removes it.
     */
    static final Path CONFIG = Path.of("config/mypictureframe.properties");
    /**
     * The block east of the stone at 0 64 0, where frame() places its frame.
     */
    static final BlockPos P = new BlockPos(1, 64, 0);
    /**
     * The line the game prints when a frame item drops: expected after a break, a refused survival
     * placement or a lost support.
     */
    static final String DROP = "dropped 1 mpf:mypictureframe";

    @TempDir
    Path dir;

    /**
     * Runs before and after each test: deleting the file and reloading puts every setting back to
     * its default, so a config() call in one test cannot reach the next.
     */
    @BeforeEach
    @AfterEach
    void defaultConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
        MyPictureFrameConfig.load();
    }

    Game start() throws Exception {
        // The same directory on each call, so a second start() in one test reads the world the
        // first one saved.
        return new Game(new NeoForgeLoader(), dir.toFile(), null);
    }

    /** A game with Dev's frame on the east face of stone at 0 64 0. */
    Game frame() throws Exception {
        Game g = start();
        g.run("set 0 64 0 minecraft:stone");
        // Asserted here so a failed placement stops the test at once instead of surfacing as a
        // null block entity later.
        assertEquals(List.of("placed"), g.run("place 1 64 0 east"));
        return g;
    }

    /**
     * Null where no block entity is; the cast fails for a block entity of another type.
     */
    static MyPictureFrameBlockEntity be(Level level, BlockPos pos) {
        return (MyPictureFrameBlockEntity) level.getBlockEntity(pos);
    }

    /** Sends the client copy's data, edited, as the editor does on closing, then runs a tick. */
    static void send(Game g, BlockPos pos, Consumer<CompoundTag> edit, float sx, float sy, boolean visible) {
        // Starts from the client copy, as the editor does, so every field the edit leaves alone
        // carries the value the client last received.
        MyPictureFrameBlockEntity c = be(g.client.level, pos);
        CompoundTag nbt = new CompoundTag();
        c.saveAdditional(nbt, g.client.level.registryAccess());
        edit.accept(nbt);
        boolean oldVisible = c.getBlockState().getValue(VISIBLE);
        // The packet carries the old sizes and visibility next to the new ones.
        NetworkHelper.sendToServer(new PacketMyPictureFrameUpdate(pos, nbt, c.sizeX, c.sizeY, sx, sy, oldVisible, visible));
        // One tick is enough for the server to handle the packet; callers check both levels right
        // after.
        g.tick();
    }

    static String last(Player p) {
        // Null when there are no messages, so an assertEquals against a text fails instead of
        // throwing.
        return p.messages.isEmpty() ? null : p.messages.get(p.messages.size() - 1);
    }

    static void config(String... lines) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, List.of(lines));
        // Reloaded at once, so the next update already meets the new settings.
        MyPictureFrameConfig.load();
    }

    // Loading (the commands and client hooks have tests of their own below)
    @Test
    void neoForgeLoadRegistersFrame() throws Exception {
        start();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mpf", "mypictureframe");
        assertNotNull(MyPictureFrameBlock.BLOCK_FRAME);
        // The block, its item and its block entity type are each registered under the same id
        // mpf:mypictureframe.
        assertSame(MyPictureFrameBlock.BLOCK_FRAME, BuiltInRegistries.BLOCK.get(id));
        assertSame(MyPictureFrameBlock.BLOCK_FRAME, ((BlockItem) BuiltInRegistries.ITEM.get(id)).getBlock());
        assertNotNull(MyPictureFrameBlockEntity.BE_FRAME);
        assertSame(MyPictureFrameBlockEntity.BE_FRAME, BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id));
    }

    // Creative tab
    @Test
    void creativeTabListsFrame() throws Exception {
        assertEquals(List.of("tab: 1 mpf:mypictureframe"), start().run("tab"));
    }

    // Placing
    @Test
    void placingSetsFacingOwnerAndFloorPose() throws Exception {
        Game g = frame();
        BlockState wall = g.serverLevel().getBlockState(P);
        // Placed on the east face of a wall: facing east, visible, owned by the placer and not on
        // the floor.
        assertEquals(Direction.EAST, wall.getValue(FACING));
        assertTrue(wall.getValue(VISIBLE));
        assertEquals(g.player.getUUID(), be(g.serverLevel(), P).ownerUUID);
        assertFalse(be(g.serverLevel(), P).onFloor);

        // Sam sneaking against the top face of stone gets the floor pose: facing west, not
        // visible, onFloor on both sides, and the owner is Sam since g.player switched.
        g.run("login Sam sneak");
        g.run("set 3 63 0 minecraft:stone");
        g.run("place 3 64 0 up");
        BlockPos floor = new BlockPos(3, 64, 0);
        for (Level level : List.of(g.serverLevel(), g.client.level)) {
            BlockState s = level.getBlockState(floor);
            assertEquals(Direction.WEST, s.getValue(FACING));
            assertFalse(s.getValue(VISIBLE));
            assertTrue(be(level, floor).onFloor);
        }
        assertEquals(g.player.getUUID(), be(g.serverLevel(), floor).ownerUUID);
    }

    @Test
    void frameLimitWithOpExemptAndCountsKeptAcrossRestart() throws Exception {
        Game g = start();
        // Stone at z 0 to 7, enough walls for eight frames.
        for (int z = 0; z < 8; z++) g.run("set 0 64 " + z + " minecraft:stone");
        for (int z = 0; z < 3; z++) assertEquals(List.of("placed"), g.run("place 1 64 " + z + " east"));
        // The default player already has three frames, so the fourth is refused and its item
        // drops, with the limit of 3 in the message.
        assertEquals(List.of("no frame there", DROP), g.run("place 1 64 3 east"));
        assertEquals("You have reached the limit of 3 picture frames.", last(g.player));
        g.run("login Dev creative");
        // In creative the placement is still refused, but nothing drops.
        assertEquals(List.of("no frame there"), g.run("place 1 64 3 east"));
        g.run("login Op op");
        // An operator is not held to the limit and places four more.
        for (int z = 3; z < 7; z++) assertEquals(List.of("placed"), g.run("place 1 64 " + z + " east"));
        g.server.saveEverything();
        // The per-player counts are written to their own file in the world's data folder.
        assertTrue(Files.isRegularFile(dir.resolve("saves/world/data/mypictureframe_players.dat")));

        Game again = start();
        // After the restart Dev still counts three frames, so z 7 is refused until breaking Dev's
        // frame at z 0 frees a place.
        assertEquals(List.of("no frame there", DROP), again.run("place 1 64 7 east"));
        assertEquals(List.of("broken", DROP), again.run("break 1 64 0"));
        assertEquals(List.of("placed"), again.run("place 1 64 7 east"));
    }

    // Support, shape, rotate and mirror
    @Test
    void frameGoesWithItsSupport() throws Exception {
        Game g = frame();
        // Placing takes the same rules: a plain frame needs a wall behind it, a sneaking one a floor.
        g.run("set 5 63 0 minecraft:stone");
        // Without sneaking, the top face of stone is no place for a frame.
        assertEquals(List.of("no frame there"), g.run("place 5 64 0 up"));
        g.run("set 0 64 1 minecraft:stone");
        g.run("login Sam sneak");
        // Sneaking, the east face of a wall is refused as well.
        assertEquals(List.of("no frame there"), g.run("place 1 64 1 east"));
        g.run("login Sam sneak");
        g.run("set 3 63 0 minecraft:stone");
        g.run("place 3 64 0 up");
        BlockPos floor = new BlockPos(3, 64, 0);
        // Stone directly above both frames leaves them standing: a block above does not count as
        // their support.
        g.run("set 1 65 0 minecraft:stone");
        g.run("set 3 65 0 minecraft:stone");
        assertNotNull(be(g.serverLevel(), P));
        assertNotNull(be(g.serverLevel(), floor));

        // Taking away the wall or the floor under a frame breaks it and drops its item.
        assertEquals(List.of(DROP), g.run("set 0 64 0 minecraft:air"));
        assertEquals(List.of(DROP), g.run("set 3 63 0 minecraft:air"));
        // The client is checked too, so the removal has been sent to it within the same run.
        for (Level level : List.of(g.serverLevel(), g.client.level)) {
            assertTrue(level.getBlockState(P).isAir());
            assertTrue(level.getBlockState(floor).isAir());
        }
    }

    // Opening the editor
    @Test
    void useOpensEditorUnlessOwnerOnlyEdit() throws Exception {
        Game g = frame();
        g.run("use 1 64 0");
        assertInstanceOf(MyPictureFrameScreen.class, g.client.screen);
        g.run("close");
        // Dev, the owner, locks editing; Eve, who is neither owner nor op, then gets a message
        // instead of the editor.
        send(g, P, t -> t.putBoolean("ownerOnlyEdit", true), 1, 1, true);

        g.run("login Eve");
        g.run("use 1 64 0");
        assertNull(g.client.screen);
        assertEquals("You don't have permission to edit this picture frame.", last(g.player));
    }

    // Server update
    @Test
    void updateIsClampedAppliedAndResynced() throws Exception {
        Game g = frame();
        // Width 40 comes back as 32 and height 2.74 as 2.5: the width is capped at 32 and the
        // height brought to the half step 2.5.
        send(g, P, t -> {
            t.putString("url", "https://example.com/a.png");
            t.putInt("glowLevel", 2);
            t.putBoolean("flippedX", true);
        }, 40f, 2.74f, false);
        for (Level level : List.of(g.serverLevel(), g.client.level)) {
            MyPictureFrameBlockEntity f = be(level, P);
            assertEquals("https://example.com/a.png", f.url);
            assertEquals(32f, f.sizeX);
            assertEquals(2.5f, f.sizeY);
            assertTrue(f.flippedX);
            assertEquals(2, f.glowLevel);
            BlockState s = level.getBlockState(P);
            // Passing false as the new visibility turns the VISIBLE property off.
            assertFalse(s.getValue(VISIBLE));
            assertEquals(2, s.getValue(LIGHT_LEVEL));
            // Glow level 2 sets LIGHT_LEVEL 2, which the light engine reports as block light 12.
            assertEquals(12, level.getChunkSource().getLightEngine().getBlockLight(P));
        }
    }

    @Test
    void glowLevelsGiveBlockLight() throws Exception {
        Game g = frame();
        // Pairs of glow level and block light; 7, past the top level, gives 15 like 3. The order
        // goes up and down so each step also proves the old light is removed.
        int[][] glowToLight = {{3, 15}, {1, 9}, {2, 12}, {0, 0}, {7, 15}};
        for (int[] c : glowToLight) {
            send(g, P, t -> t.putInt("glowLevel", c[0]), 1, 1, true);
            assertEquals(c[1], g.serverLevel().getChunkSource().getLightEngine().getBlockLight(P), "glow " + c[0]);
        }
    }

    @Test
    void opOnlySettingRefusesNonOps() throws Exception {
        Game g = frame();
        // With require_op_only on, a non-op's whole update is dropped: neither the URL nor the
        // size changes.
        config("require_op_only=true");
        send(g, P, t -> t.putString("url", "https://example.com/b.png"), 2, 2, true);
        assertEquals(MyPictureFrameBlockEntity.DEFAULT_URL, be(g.serverLevel(), P).url);
        assertEquals(1f, be(g.serverLevel(), P).sizeX);
        assertEquals("Only operators can edit picture frames on this server.", last(g.player));

        g.run("login Op op");
        send(g, P, t -> t.putString("url", "https://example.com/b.png"), 2, 2, true);
        assertEquals("https://example.com/b.png", be(g.serverLevel(), P).url);
    }

    @Test
    void whitelistAllowsSubdomainsOnly() throws Exception {
        Game g = frame();
        config("enable_whitelist=true", "allowed_domains=example.com");
        // A subdomain of an allowed domain passes; badexample.com is refused though its text ends
        // in example.com, so the match needs the dot.
        send(g, P, t -> t.putString("url", "https://img.example.com/a.png"), 1, 1, true);
        assertEquals("https://img.example.com/a.png", be(g.serverLevel(), P).url);
        send(g, P, t -> t.putString("url", "https://badexample.com/a.png"), 1, 1, true);
        assertEquals("https://img.example.com/a.png", be(g.serverLevel(), P).url);
        assertEquals("Images from that website are not allowed on this server.", last(g.player));
    }

    @Test
    void invalidUrlKeepsOldOneAndAppliesTheRest() throws Exception {
        Game g = frame();
        // ftp is refused as ImageUrlUtils.normalize accepts only http and https; the old URL stays
        // but the size of 3 is still applied.
        send(g, P, t -> t.putString("url", "ftp://example.com/a.png"), 3, 3, true);
        assertEquals(MyPictureFrameBlockEntity.DEFAULT_URL, be(g.serverLevel(), P).url);
        assertEquals(3f, be(g.serverLevel(), P).sizeX);
        assertEquals("That image link is not valid.", last(g.player));
    }

    @Test
    void onlyOwnerOrOpChangesLocksAndOwnerStays() throws Exception {
        Game g = frame();
        UUID dev = g.player.getUUID();
        g.run("login Eve");
        UUID eve = g.player.getUUID();
        // Eve, neither owner nor op, tries to set both locks and to make herself the owner.
        send(g, P, t -> {
            t.putBoolean("ownerOnlyEdit", true);
            t.putBoolean("ownerOnlyBreak", true);
            t.putUUID("ownerUUID", eve);
        }, 2, 2, true);
        MyPictureFrameBlockEntity f = be(g.serverLevel(), P);
        assertFalse(f.ownerOnlyEdit);
        assertFalse(f.ownerOnlyBreak);
        assertEquals(dev, f.ownerUUID);
        // Her size change still goes through: only the locks and the owner are held back.
        assertEquals(2f, f.sizeX);

        g.run("login Op op");
        send(g, P, t -> t.putBoolean("ownerOnlyBreak", true), 2, 2, true);
        // f is the block entity fetched before this update, so the update changes its fields in
        // place instead of replacing it.
        assertTrue(f.ownerOnlyBreak);
    }

    // Commands
    @Test
    void opCommandsSetSizeAndImage() throws Exception {
        Game g = frame();
        g.run("login Op op");
        // 2.3 becomes 2.5, the next half step, and the message prints 4 as 4.0.
        g.run("/mpf 1 64 0 setSize 2.3 4");
        assertEquals("Set the size of the picture frame at 1, 64, 0 to 2.5 x 4.0.", last(g.player));
        g.run("/mypictureframe 1 64 0 setImage example.com/a.png");
        assertEquals("Set the image of the picture frame at 1, 64, 0.", last(g.player));
        for (Level level : List.of(g.serverLevel(), g.client.level)) {
            MyPictureFrameBlockEntity f = be(level, P);
            assertEquals(2.5f, f.sizeX);
            assertEquals(4f, f.sizeY);
            assertEquals("https://example.com/a.png", f.url);
        }
    }

    @Test
    void commandErrorsAndPermission() throws Exception {
        Game g = frame();
        g.run("login Op op");
        g.run("/mpf 1 64 0 setImage ftp://example.com/a.png");
        assertEquals("That image link is not valid.", last(g.player));
        // A loaded position without a frame and an unloaded one give different messages.
        g.run("/mpf 2 64 0 setSize 2 2");
        assertEquals("No picture frame found at 2, 64, 0.", last(g.player));
        g.run("/mpf 500 64 0 setSize 2 2");
        assertEquals("That position is not loaded", last(g.player));
        int before = g.player.messages.size();
        g.run("/mpf 1 64 0 setSize 40 2");
        // An over-large size still answers with exactly one message.
        assertEquals(before + 1, g.player.messages.size());

        g.run("login Dev");
        // Without op the command is not carried out and the frame keeps its defaults.
        g.run("/mpf 1 64 0 setSize 2 2");
        assertFalse(last(g.player).startsWith("Set the size"));
        MyPictureFrameBlockEntity f = be(g.serverLevel(), P);
        assertEquals(MyPictureFrameBlockEntity.DEFAULT_URL, f.url);
        assertEquals(1f, f.sizeX);
        assertEquals(1f, f.sizeY);
    }

    // Owner-only break
    @Test
    void ownerOnlyBreakRefusesOthers() throws Exception {
        Game g = frame();
        g.run("set 0 64 1 minecraft:stone");
        g.run("place 1 64 1 east");
        BlockPos other = new BlockPos(1, 64, 1);
        // Dev, the owner, locks breaking on both frames.
        send(g, P, t -> t.putBoolean("ownerOnlyBreak", true), 1, 1, true);
        send(g, other, t -> t.putBoolean("ownerOnlyBreak", true), 1, 1, true);

        g.run("login Eve");
        // The break is cancelled for Eve and the frame remains.
        assertEquals(List.of("break cancelled"), g.run("break 1 64 0"));
        assertEquals("You don't have permission to break this picture frame.", last(g.player));
        assertNotNull(be(g.serverLevel(), P));
        g.run("login Dev");
        // The owner may break a frame locked against others, and an op may break one it does not
        // own.
        assertEquals(List.of("broken", DROP), g.run("break 1 64 0"));
        g.run("login Op op");
        assertEquals(List.of("broken", DROP), g.run("break 1 64 1"));
    }

    // Saved frame data
    @Test
    void frameDataSurvivesRestartAndOldGlowLoads() throws Exception {
        Game g = start();
        // Sneaking, so the saved frame is a floor frame and onFloor is checked after the restart.
        g.run("login Dev sneak");
        g.run("set 1 63 0 minecraft:stone");
        g.run("place 1 64 0 up");
        UUID dev = g.player.getUUID();
        send(g, P, t -> {
            t.putString("url", "https://example.com/a.png");
            t.putBoolean("flippedX", true);
            t.putBoolean("flippedY", true);
            t.putFloat("speed", 1.5f);
            t.putInt("glowLevel", 2);
            t.putInt("rotation", 90);
            t.putBoolean("ownerOnlyEdit", true);
            t.putBoolean("ownerOnlyBreak", true);
        }, 3, 2, false);
        g.server.saveEverything();

        Game again = start();
        for (Level level : List.of(again.serverLevel(), again.client.level)) {
            MyPictureFrameBlockEntity f = be(level, P);
            assertEquals("https://example.com/a.png", f.url);
            assertEquals(3f, f.sizeX);
            assertEquals(2f, f.sizeY);
            assertTrue(f.onFloor && f.flippedX && f.flippedY && f.ownerOnlyEdit && f.ownerOnlyBreak);
            assertEquals(1.5f, f.speed);
            assertEquals(2, f.glowLevel);
            assertEquals(90, f.rotation);
            assertEquals(dev, f.ownerUUID);
        }

        // The world file is gzip-compressed NBT; each block is keyed by P.asLong() written as
        // text.
        Path file = dir.resolve("saves/world/blocks.dat");
        CompoundTag root = NbtIo.readCompressed(file);
        CompoundTag data = root.getCompound("blocks").getCompound(String.valueOf(P.asLong())).getCompound("BlockEntity");
        data.remove("glowLevel");
        // Swapping glowLevel for the boolean glow tag loads as glow level 3.
        data.putBoolean("glow", true);
        NbtIo.writeCompressed(root, file);
        assertEquals(3, be(start().serverLevel(), P).glowLevel);
    }
}
