// Stand-in for Fabric API's ServerPlayNetworking: server receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Network;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /**
     * Returns void, unlike Fabric API, which returns false when the type already has a receiver.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.registerToServer(type, null, (payload, player) -> handler.receive(payload, new Context(player)));
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Network.sendToPlayer(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
        public MinecraftServer server() { return player.server; }
    }
}
