/*
 * Sets up the picture frame mod on NeoForge. It registers one frame block, its item and its block
 * entity type through deferred registers, and adds the item to a creative tab. It also fills
 * static hooks in shared classes (NetworkHelper, ClientAccess, ClientHelper, and the static fields
 * on the block and block entity classes) with NeoForge-specific lambdas and objects. Network
 * payloads are registered so that server-bound packets reach the payload's own handler and
 * client-bound packets reach whatever NetworkHelper handler is set. On the game bus it adds
 * commands and a break-permission check. On the client it adds the renderer and a helper that owns
 * the cache directory and each frame's texture lifecycle.
 */
package com.dornelor.mypictureframe.neoforge;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.DownloadingTextureExtended;
import com.dornelor.mypictureframe.client.gui.MyPictureFrameScreen;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketLocalImageDataChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadResult;
import com.dornelor.mypictureframe.network.PacketMyPictureFrameUpdate;
import com.dornelor.mypictureframe.network.PacketRequestLocalImage;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod(MyPictureFrameNeoForge.MOD_ID)
public class MyPictureFrameNeoForge {
    public static final String MOD_ID = "mpf";

    // ── Rekisterit ───────────────────────────────────────────────────────────

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, MOD_ID);

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOD_ID);

    // ── Blocks / Items / BE-tyypit ────────────────────────────────────────────

    public static final DeferredHolder<Block, MyPictureFrameBlock> BLOCK_FRAME =
            BLOCKS.register("mypictureframe", () ->
                    new MyPictureFrameBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                            .instabreak()
                            .noOcclusion()
                            .noCollission()
                            .sound(SoundType.WOOD)
                            .lightLevel(state -> {
                                // The hasProperty guard makes states without LIGHT_LEVEL emit no
                                // light. Otherwise level 1 gives 9, 2 gives 12, 3 gives 15, and
                                // any other value gives 0.
                                int lvl = state.hasProperty(MyPictureFrameBlock.LIGHT_LEVEL)
                                        ? state.getValue(MyPictureFrameBlock.LIGHT_LEVEL) : 0;
                                return switch (lvl) {
                                    case 1 -> 9;
                                    case 2 -> 12;
                                    case 3 -> 15;
                                    default -> 0;
                                };
                            })));

    /**
     * BLOCK_FRAME.get() is called inside the supplier, so it resolves only when the item registry
     * runs, by which point the block is registered.
     */
    public static final DeferredHolder<Item, BlockItem> ITEM_FRAME =
            ITEMS.register("mypictureframe", () ->
                    new BlockItem(BLOCK_FRAME.get(), new Item.Properties()));

    /**
     * The type is bound to BLOCK_FRAME alone, so only that block can host a
     * MyPictureFrameBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MyPictureFrameBlockEntity>> BE_FRAME =
            BLOCK_ENTITY_TYPES.register("mypictureframe", () ->
                    BlockEntityType.Builder.of(MyPictureFrameBlockEntity::new,
                            BLOCK_FRAME.get()).build(null));

    // ── Konstruktori ──────────────────────────────────────────────────────────

    public MyPictureFrameNeoForge(IEventBus modEventBus) {
        // The config is loaded first, before any registry or listener is wired up.
        MyPictureFrameConfig.load();

        // Attaching the deferred registers to the mod bus is what makes their entries actually
        // register; without it, every DeferredHolder.get() would fail.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);

        modEventBus.addListener(this::setupCommon);
        modEventBus.addListener(this::buildCreativeTab);
        modEventBus.addListener(this::registerNetwork);
        modEventBus.addListener(this::onRegister);

    }

    // ── Common setup ──────────────────────────────────────────────────────────

    private void setupCommon(FMLCommonSetupEvent event) {
        // Copies the resolved registry objects into static fields of the shared block and block
        // entity classes. Common setup runs after registration, so get() is valid here; anything
        // reading those fields earlier sees their prior value.
        MyPictureFrameBlock.BLOCK_FRAME = BLOCK_FRAME.get();
        MyPictureFrameBlockEntity.BE_FRAME = BE_FRAME.get();
    }

    // ── Item-rekisteröinnissä alustetaan Cobblenavin item-luokka, jos se on asennettu ──

    private void onRegister(RegisterEvent event) {
        // Only the item registry event matters here. Class.forName with one argument also
        // initializes the class, running its static initializers during item registration. If the
        // class is absent, the exception is swallowed and nothing happens.
        if (event.getRegistryKey().equals(net.minecraft.core.registries.Registries.ITEM)) {
            try {
                Class.forName("com.metacontent.cobblenav.CobblenavItems");
            } catch (ClassNotFoundException ignored) {}
        }
    }

    // ── Creative tab ──────────────────────────────────────────────────────────

    private void buildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The frame item appears only in the functional blocks tab.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ITEM_FRAME.get());
        }
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private void registerNetwork(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under the mod's namespace with this version string,
        // which both sides of a connection must share.
        PayloadRegistrar registrar = event.registrar(MOD_ID).versioned("1.1.0");

        // Server-bound payloads are handed to the main thread with enqueueWork rather than handled
        // on the network thread. The cast to ServerPlayer relies on these payloads only ever
        // arriving on the server.
        registrar.playToServer(
                PacketMyPictureFrameUpdate.TYPE,
                PacketMyPictureFrameUpdate.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        payload.handleServer((ServerPlayer) ctx.player())));

        registrar.playToServer(
                PacketLocalImageUploadChunk.TYPE,
                PacketLocalImageUploadChunk.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        payload.handleServer((ServerPlayer) ctx.player())));

        registrar.playToServer(
                PacketRequestLocalImage.TYPE,
                PacketRequestLocalImage.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        payload.handleServer((ServerPlayer) ctx.player())));

        // Client-bound handlers read NetworkHelper's handler fields when a packet arrives, not at
        // registration. So the assignments made later in onClientSetup are the ones that take
        // effect.
        registrar.playToClient(
                PacketLocalImageUploadResult.TYPE,
                PacketLocalImageUploadResult.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        NetworkHelper.UPLOAD_RESULT_HANDLER.accept(payload)));

        registrar.playToClient(
                PacketLocalImageDataChunk.TYPE,
                PacketLocalImageDataChunk.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        NetworkHelper.DATA_CHUNK_HANDLER.accept(payload)));

        // The server-to-client sender is assigned during payload registration, so shared code can
        // send packets to a specific player through NetworkHelper.
        NetworkHelper.S2C_SENDER = (player, pkt) ->
                PacketDistributor.sendToPlayer(player, pkt);
    }

    // ── GAME-bus komennot ja block break ─────────────────────────────────────

    @EventBusSubscriber(modid = MOD_ID, bus = EventBusSubscriber.Bus.GAME)
    public static class GameEvents {

        /**
         * Commands are registered on the game bus each time the dispatcher is built.
         */
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            com.dornelor.mypictureframe.command.MyPictureFrameCommand
                    .register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void onBlockBreak(BlockEvent.BreakEvent event) {
            // Breaks of any other block are left untouched.
            if (!event.getState().is(BLOCK_FRAME.get())) return;
            // A frame block without its block entity is allowed to break normally.
            if (!(event.getLevel().getBlockEntity(event.getPos())
                    instanceof MyPictureFrameBlockEntity frameBe)) return;
            // Cancelling the event keeps the block in place. The player is null-checked before
            // messaging, so a break without a player is still cancelled but no message is sent.
            if (!frameBe.canPlayerBreak(event.getPlayer())) {
                event.setCanceled(true);
                if (event.getPlayer() != null)
                    event.getPlayer().sendSystemMessage(
                            Component.translatable("chat.mypictureframe.no_break_permission"));
            }
        }
    }

    // ── MOD-bus client ────────────────────────────────────────────────────────

    @EventBusSubscriber(modid = MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {

        /**
         * Shared by all ClientHelperImpl methods. It stays null until initCacheDir or getCacheDir
         * sets it, and each initCacheDir call overwrites it for the current world or server.
         */
        private static File cacheDir = null;

        @SubscribeEvent
        public static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent evt) {
            // setScreen is wrapped in execute so the screen opens on the client main thread,
            // whichever thread the opener is called from.
            com.dornelor.mypictureframe.client.ClientAccess.GUI_OPENER = be ->
                    Minecraft.getInstance().execute(() ->
                            Minecraft.getInstance().setScreen(new MyPictureFrameScreen(be)));

            com.dornelor.mypictureframe.client.ClientHelper.INSTANCE = new ClientHelperImpl();

            // The client fills all three client-to-server senders, so shared code can send packets
            // without referring to NeoForge.
            NetworkHelper.PACKET_SENDER =
                    pkt -> PacketDistributor.sendToServer(pkt);
            NetworkHelper.UPLOAD_CHUNK_SENDER =
                    pkt -> PacketDistributor.sendToServer(pkt);
            NetworkHelper.REQUEST_IMAGE_SENDER =
                    pkt -> PacketDistributor.sendToServer(pkt);
            NetworkHelper.UPLOAD_RESULT_HANDLER =
                    com.dornelor.mypictureframe.client.LocalImageClientTransfer::handleUploadResult;
            NetworkHelper.DATA_CHUNK_HANDLER =
                    com.dornelor.mypictureframe.client.LocalImageClientTransfer::handleDataChunk;
        }

        /**
         * Frames are drawn by MyPictureFrameRenderer, created per render context through the
         * constructor reference.
         */
        @SubscribeEvent
        public static void registerRenderers(
                net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers evt) {
            evt.registerBlockEntityRenderer(
                    BE_FRAME.get(),
                    com.dornelor.mypictureframe.client.renderer.MyPictureFrameRenderer::new);
        }

        /**
         * IClientHelper-toteutus — käsittelee cache-kansiot
         * singleplayer/multiplayer -logiikalla.
         */
        private static class ClientHelperImpl
                implements com.dornelor.mypictureframe.client.ClientHelper.IClientHelper {

            @Override
            public void initCacheDir(Level level) {
                Minecraft mc = Minecraft.getInstance();
                // In singleplayer the cache lives inside the world save. In multiplayer it lives
                // under the game directory in a folder per server.
                if (mc.getSingleplayerServer() != null) {
                    File worldDir = mc.getSingleplayerServer()
                            .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                            .toFile();
                    cacheDir = new File(worldDir, "mypictureframe_cache");
                } else {
                    // Characters other than letters, digits, dots and hyphens become underscores,
                    // so "my server:1" gives the folder "my_server_1". With no current server the
                    // folder is "default".
                    String serverName = "default";
                    if (mc.getCurrentServer() != null)
                        serverName = mc.getCurrentServer().ip.replaceAll("[^a-zA-Z0-9.-]", "_");
                    cacheDir = new File(mc.gameDirectory,
                            "mypictureframe_cache/multiplayer/" + serverName);
                }
                // The directory is created if it does not exist yet.
                if (!cacheDir.exists()) cacheDir.mkdirs();
            }

            @Override
            public File getCacheDir() {
                // Used before initCacheDir has run: a temp folder under the game directory is
                // created and kept as the cache directory.
                if (cacheDir == null) {
                    cacheDir = new File(Minecraft.getInstance().gameDirectory,
                            "mypictureframe_cache/temp");
                    cacheDir.mkdirs();
                }
                return cacheDir;
            }

            @Override
            public void loadTexture(MyPictureFrameBlockEntity be) {
                // Frames with no URL load nothing, and their worker stays null.
                if (be.url == null || be.url.isEmpty()) return;
                be.oldUrl = be.url;
                // The cache file is named after the SHA-1 hex of the URL, so frames sharing a URL
                // share one cached file. The texture id also appends the block position as a long,
                // so each frame gets its own texture id even when URLs match.
                String hash = org.apache.commons.codec.digest.DigestUtils.sha1Hex(be.url);
                be.textureLocation = ResourceLocation.fromNamespaceAndPath(
                        MOD_ID, "textures/gui/frames/" + hash + be.getBlockPos().asLong());
                File destFile = new File(getCacheDir(), hash);
                DownloadingTextureExtended worker = new DownloadingTextureExtended(
                        destFile, be.url, be.textureLocation, null, be);
                // Storing the worker on the block entity is what isTextureLoaded and
                // shouldLoadTexture check. The texture manager then loads it under
                // textureLocation.
                be.textureWorker = worker;
                Minecraft.getInstance().getTextureManager()
                        .register(be.textureLocation, worker);
            }

            @Override
            public void releaseTexture(MyPictureFrameBlockEntity be) {
                // The texture is released from the manager before its id is cleared, so the id can
                // still be used to find it.
                if (be.textureLocation != null) {
                    Minecraft.getInstance().getTextureManager().release(be.textureLocation);
                    be.textureLocation = null;
                }
                // The worker is closed and cleared, which lets shouldLoadTexture return true
                // again.
                if (be.textureWorker instanceof DownloadingTextureExtended tex) {
                    tex.close();
                    be.textureWorker = null;
                }
            }

            @Override
            public void tickTexture(MyPictureFrameBlockEntity be) {
                // Ticks are passed only to a DownloadingTextureExtended worker; any other worker
                // value is ignored.
                if (be.textureWorker instanceof DownloadingTextureExtended tex) tex.tick();
            }

            @Override public boolean isClient()              { return true; }
            /**
             * "Loaded" means a worker exists, not that its download has finished.
             * shouldLoadTexture is its exact negation.
             */
            @Override public boolean isTextureLoaded(MyPictureFrameBlockEntity be) { return be.textureWorker != null; }
            @Override public boolean shouldLoadTexture(MyPictureFrameBlockEntity be) { return be.textureWorker == null; }
        }
    }
}
