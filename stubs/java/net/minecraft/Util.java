// Stand-in for Minecraft's net.minecraft.Util: the background worker pool.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Two threads, unlike the game's processor-count sizing.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
