// Stand-in for Fabric API's ClientPlayNetworking: client receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.Network;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.registerToClient(type, null, payload -> handler.receive(payload, new Context(Minecraft.getInstance())));
    }

    public static void send(CustomPacketPayload payload) {
        Network.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only the client is carried; Fabric's Context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {
    }
}
