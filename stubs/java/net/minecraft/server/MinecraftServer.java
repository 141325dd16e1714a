// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the integrated server with one level,
// a task queue run by its tick, commands and saving.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.overworld = new ServerLevel(this, this.worldFolder);
        try {
            overworld.load(this.worldFolder.resolve("blocks.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() { return overworld; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public Commands getCommands() { return commands; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, then sends the tick's block changes to the client. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                // As the game does: a failing task is logged and the others still run.
                System.out.println("[Server thread] error executing task: " + e);
            }
        }
        overworld.getChunkSource().broadcastChanges();
    }

    public void saveEverything() {
        try {
            overworld.save(worldFolder.resolve("blocks.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld.getDataStorage().save();
    }
}
