// Stand-in for NeoForge's PacketDistributor: sends payloads through the stand-in network.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.Network;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Each payload is encoded, decoded and handled before this call returns, while NeoForge sends
     * it over the connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Network.sendToServer(payload);
        for (CustomPacketPayload p : more) Network.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Network.sendToPlayer(player, payload);
        for (CustomPacketPayload p : more) Network.sendToPlayer(player, p);
    }
}
