// Stand-in for NeoForge's IPayloadContext: the side a payload arrived on.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task on the main thread of the receiving side. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
