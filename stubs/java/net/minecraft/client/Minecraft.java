// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, with its player, level, screen,
// textures, block entity renderers and a task queue run by its tick.
package net.minecraft.client;

import java.io.File;
import java.net.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    /** The size every screen is laid out at. */
    public static final int SCREEN_WIDTH = 427, SCREEN_HEIGHT = 240;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        RenderSystem.initRenderThread();
    }

    public static Minecraft getInstance() { return instance; }

    /** Joins a world: a singleplayer server, or (server null) the named multiplayer server. */
    public void join(ClientLevel level, LocalPlayer player, MinecraftServer server, ServerData serverData) {
        this.level = level;
        this.player = player;
        this.singleplayerServer = server;
        this.currentServer = serverData;
    }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public ServerData getCurrentServer() { return currentServer; }
    public TextureManager getTextureManager() { return textureManager; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public Proxy getProxy() { return Proxy.NO_PROXY; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public void execute(Runnable task) { tasks.add(task); }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /** Runs the queued tasks and render calls, then ticks the open screen. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                // As the game does: a failing task is logged and the others still run.
                System.out.println("[Client thread] error executing task: " + e);
            }
        }
        RenderSystem.replayQueue();
        if (screen != null) screen.tick();
    }
}
