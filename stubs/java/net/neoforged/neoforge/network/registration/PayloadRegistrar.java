// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.Network;

public class PayloadRegistrar {
    private final String version;

    /**
     * The version is stored but never compared between the two sides in this stub, whereas
     * NeoForge turns away a connection whose payload versions differ.
     */
    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.registerToServer(type, codec, (payload, player) -> handler.handle(payload, context(player, player.server::execute)));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.registerToClient(type, codec, payload -> handler.handle(payload,
                context(Minecraft.getInstance().player, Minecraft.getInstance()::execute)));
        return this;
    }

    private static IPayloadContext context(Player player, java.util.function.Consumer<Runnable> mainThread) {
        return new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                mainThread.accept(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        };
    }
}
