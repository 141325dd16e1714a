// Stand-in for the Minecraft game itself: loads the mod through a loader, runs the integrated server and the
// client in singleplayer, and plays what a player does, read as words from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.nio.charset.StandardCharsets;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Game {
    private static Loader loaded;

    public final Loader loader;
    public final Minecraft client;
    public final MinecraftServer server;
    private final Map<String, ServerPlayer> serverPlayers = new HashMap<>();
    public ServerPlayer player;

    /**
     * Loads the mod once per run through the loader, then starts the world in gameDir/saves/world with the
     * client in it as "Dev". A server name makes the client see no singleplayer server and that server
     * as the current one.
     */
    public Game(Loader loader, File gameDir, String serverName) throws Exception {
        this.client = new Minecraft(gameDir);
        if (loaded == null) {
            loader.load();
            loaded = loader;
        }
        this.loader = loaded;
        this.server = new MinecraftServer(gameDir.toPath().resolve("saves/world"));
        this.loader.registerCommands(server.getCommands().getDispatcher());
        ClientLevel level = new ClientLevel();
        client.join(level, null, serverName == null ? server : null,
                serverName == null ? null : new ServerData(serverName, serverName));
        server.overworld().setClientCopy(level);
        login("Dev", 0, GameType.SURVIVAL, false);
    }

    /** Joins as the named player (the client becomes theirs) with that permission level, game mode and sneaking. */
    public void login(String name, int permissionLevel, GameType mode, boolean sneaking) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer sp = serverPlayers.computeIfAbsent(name, n -> {
            ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
            p.setPos(0.5, 64, 0.5);
            return p;
        });
        LocalPlayer lp = new LocalPlayer(client.level, profile);
        lp.setPos(sp.getX(), sp.getY(), sp.getZ());
        for (Player p : List.of(sp, lp)) {
            p.setPermissionLevel(permissionLevel);
            p.setGameMode(mode);
            p.setShiftKeyDown(sneaking);
        }
        client.join(client.level, lp, client.getSingleplayerServer(), client.getCurrentServer());
        player = sp;
        Network.clientPlayer = sp;
    }

    public void teleport(double x, double y, double z) {
        player.setPos(x, y, z);
        client.player.setPos(x, y, z);
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        // Both sides tick in turn on the calling thread, server first; the real game runs the
        // integrated server on a thread of its own.
        server.tickServer();
        client.tick();
    }

    public ServerLevel serverLevel() { return server.overworld(); }

    /**
     * Places the frame item at pos against the given face of the block behind it (below it for "up"), as
     * BlockItem does on the client and then on the server: a state that cannot survive there is not placed.
     */
    public boolean place(BlockPos pos, Direction face) {
        BlockItem item = (BlockItem) BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("mpf", "mypictureframe"));
        BlockPos clicked = pos.relative(face.getOpposite());
        BlockHitResult hit = new BlockHitResult(new Vec3(clicked.getX() + 0.5 + face.getStepX() * 0.5,
                clicked.getY() + 0.5 + face.getStepY() * 0.5, clicked.getZ() + 0.5 + face.getStepZ() * 0.5), face, clicked, false);
        for (Player p : List.of(client.player, player)) {
            Level level = p.level();
            // Only air is built into here, while the game also places into replaceable blocks such
            // as tall grass and refuses a spot blocked by an entity, which is not checked here.
            if (!level.getBlockState(pos).isAir()) continue;
            ItemStack stack = new ItemStack(item);
            BlockState state = item.getBlock().getStateForPlacement(new BlockPlaceContext(level, p, stack, hit));
            if (state == null || !state.canSurvive(level, pos) || !level.setBlock(pos, state, Block.UPDATE_ALL)) continue;
            item.getBlock().setPlacedBy(level, pos, level.getBlockState(pos), p, stack);
        }
        return serverLevel().getBlockState(pos).is(item.getBlock());
    }

    /** Uses the block with an empty hand, on the client first, then on the server. */
    public void use(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                Direction.UP, pos, false);
        // Every game mode uses the block here, spectators too, whom the game only lets open a
        // block's menu; no loader hook is asked first, unlike breakBlock.
        for (Player p : List.of(client.player, player)) {
            p.level().getBlockState(pos).useWithoutItem(p.level(), p, hit);
        }
    }

    /** Breaks the block on the server: the loader's hook may cancel; progress 0 cannot be broken in survival. */
    public String breakBlock(BlockPos pos) {
        ServerLevel level = serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return "nothing to break";
        if (!loader.allowBreak(level, player, pos, state, level.getBlockEntity(pos))) return "break cancelled";
        // Only creative is told apart here; the game also refuses breaks by spectators and by
        // adventure players whose tool may not break this block.
        if (!player.isCreative() && state.getDestroyProgress(player, level, pos) <= 0) return "cannot be broken";
        level.destroyBlock(pos, !player.isCreative());
        return "broken";
    }

    public void runCommand(String line) {
        CommandSourceStack source = new CommandSourceStack(player, serverLevel(), player.hasPermissions(4) ? 4
                : player.hasPermissions(3) ? 3 : player.hasPermissions(2) ? 2 : player.hasPermissions(1) ? 1 : 0);
        server.getCommands().performPrefixedCommand(source, line);
    }

    /** Draws every frame of the client level once; returns what was drawn. */
    public List<String> renderAll() {
        client.getBlockEntityRenderDispatcher().camera.setPosition(client.player.getEyePosition());
        List<String> out = new ArrayList<>();
        // Every block entity of the client level is drawn, ordered by packed position, with no
        // culling by distance or view as the game does.
        Map<Long, BlockEntity> sorted = new TreeMap<>();
        client.level.blockEntities().forEach((p, be) -> sorted.put(p.asLong(), be));
        for (BlockEntity be : sorted.values()) {
            MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
            out.add("frame at " + be.getBlockPos().toShortString() + ":");
            out.add("  " + client.getBlockEntityRenderDispatcher().render(be, 0f, buffer));
            out.addAll(buffer.lines());
        }
        return out;
    }

    public List<String> show(BlockPos pos) {
        List<String> out = new ArrayList<>();
        for (Level level : List.of(serverLevel(), client.level)) {
            String side = level.isClientSide ? "client" : "server";
            BlockEntity be = level.getBlockEntity(pos);
            out.add(side + ": " + level.getBlockState(pos) + " light " + level.getChunkSource().getLightEngine().getBlockLight(pos));
            if (be != null) out.add(side + " data: " + be.saveWithId(level.registryAccess()));
            if (be instanceof com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity frame && frame.textureLocation != null) {
                AbstractTexture texture = client.getTextureManager().getTexture(frame.textureLocation);
                out.add(side + " texture: " + frame.textureLocation + (texture == null ? "" : " id " + texture.getId() + " "
                        + TextureUtil.uploadInfo(texture.getId())));
            }
        }
        return out;
    }

    public List<String> showScreen() {
        List<String> out = new ArrayList<>();
        if (client.screen == null) {
            out.add("no screen open");
            return out;
        }
        out.add("screen " + client.screen.getClass().getSimpleName() + ": " + client.screen.getTitle().getString());
        GuiGraphics graphics = new GuiGraphics();
        client.screen.render(graphics, 0, 0, 0f);
        graphics.lines().forEach(l -> out.add("  text " + l));
        List<AbstractWidget> widgets = client.screen.getWidgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            String extra = w instanceof EditBox box ? " value \"" + box.getValue() + "\"" : "";
            out.add("  [" + i + "] " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\"" + extra
                    + (w.active ? "" : " (inactive)") + (w.visible ? "" : " (hidden)"));
        }
        return out;
    }

    /** Clicks a widget; for a slider, at the place that gives that fraction. */
    public void click(int index, double fraction) {
        AbstractWidget w = client.screen.getWidgets().get(index);
        double x = w instanceof AbstractSliderButton ? w.getX() + 4 + fraction * (w.getWidth() - 8) : w.getX() + w.getWidth() / 2.0;
        w.onClick(x, w.getY() + w.getHeight() / 2.0);
    }

    /** Runs one line of the start's words; returns what it prints besides the chat. */
    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        String[] w = line.trim().split("\\s+");
        int dropsBefore = serverLevel().drops.size();
        switch (w[0]) {
            case "place" -> out.add(place(pos(w, 1), Direction.byName(w[4])) ? "placed" : "no frame there");
            case "use" -> use(pos(w, 1));
            case "break" -> out.add(breakBlock(pos(w, 1)));
            case "set" -> serverLevel().setBlock(pos(w, 1),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(w[4])).defaultBlockState(), Block.UPDATE_ALL);
            case "login" -> {
                List<String> opts = List.of(w).subList(2, w.length);
                GameType mode = opts.stream().map(GameType::byName).filter(m -> m != null).findFirst().orElse(GameType.SURVIVAL);
                login(w[1], opts.contains("op") ? 4 : 0, mode, opts.contains("sneak"));
                out.add("logged in as " + w[1]);
            }
            case "tp" -> teleport(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "show" -> out.addAll(show(pos(w, 1)));
            case "screen" -> out.addAll(showScreen());
            case "press" -> click(Integer.parseInt(w[1]), 0);
            case "slide" -> click(Integer.parseInt(w[1]), Double.parseDouble(w[2]));
            case "type" -> ((EditBox) client.screen.getWidgets().stream().filter(x -> x instanceof EditBox).findFirst().orElseThrow())
                    .setValue(line.trim().length() > 5 ? line.trim().substring(5) : "");
            case "close" -> {
                if (client.screen != null) client.screen.onClose();
            }
            case "render" -> out.addAll(renderAll());
            case "tab" -> loader.fillCreativeTab(CreativeModeTabs.FUNCTIONAL_BLOCKS).forEach(s -> out.add("tab: " + s));
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 1; i < n; i++) {
                    tick();
                    sleep();
                }
            }
            case "save" -> {
                server.saveEverything();
                out.add("saved");
            }
            default -> {
                if (w[0].startsWith("/")) runCommand(line.trim());
                else out.add("unknown word: " + w[0]);
            }
        }
        tick();
        serverLevel().drops.subList(dropsBefore, serverLevel().drops.size()).forEach(s -> out.add("dropped " + s));
        return out;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The start: java standin.Game --loader neoforge|fabric [--server NAME], run in the game folder. */
    public static void main(String[] args) throws Exception {
        String loaderName = "neoforge", serverName = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--loader")) loaderName = args[i + 1];
            if (args[i].equals("--server")) serverName = args[i + 1];
        }
        Loader loader = switch (loaderName) {
            case "neoforge" -> new NeoForgeLoader();
            case "fabric" -> new FabricLoader();
            default -> throw new IllegalArgumentException("--loader neoforge|fabric");
        };
        Game game = new Game(loader, Paths.get("").toAbsolutePath().toFile(), serverName);
        System.out.println("started on " + loaderName + (serverName == null ? " in singleplayer" : " on server " + serverName));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.trim().equals("quit")) break;
            try {
                game.run(line).forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        game.server.saveEverything();
        System.out.println("saved and quit");
        System.exit(0);
    }
}
