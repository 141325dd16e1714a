/*
 * Routes outgoing packets through replaceable static hooks, so the packet classes never talk to a
 * transport directly. Each sendToServer overload picks the hook for its packet type, and
 * sendToClient passes a player and a payload to the server-to-client hook. Every hook starts as a
 * no-op, so sends are silently dropped until other code assigns a real sender.
 */
package com.dornelor.mypictureframe.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class NetworkHelper {
    public static Consumer<PacketMyPictureFrameUpdate> PACKET_SENDER = pkt -> {};
    public static Consumer<PacketLocalImageUploadChunk> UPLOAD_CHUNK_SENDER = pkt -> {};
    public static Consumer<PacketRequestLocalImage> REQUEST_IMAGE_SENDER = pkt -> {};
    public static BiConsumer<ServerPlayer, CustomPacketPayload> S2C_SENDER = (player, pkt) -> {};

    /**
     * Nothing in this class invokes these two handler hooks; they only hold the receivers for
     * upload results and data chunks.
     */
    public static Consumer<PacketLocalImageUploadResult> UPLOAD_RESULT_HANDLER = pkt -> {};
    public static Consumer<PacketLocalImageDataChunk> DATA_CHUNK_HANDLER = pkt -> {};

    public static void sendToServer(PacketMyPictureFrameUpdate pkt) { PACKET_SENDER.accept(pkt); }
    public static void sendToServer(PacketLocalImageUploadChunk pkt) { UPLOAD_CHUNK_SENDER.accept(pkt); }
    public static void sendToServer(PacketRequestLocalImage pkt) { REQUEST_IMAGE_SENDER.accept(pkt); }
    public static void sendToClient(ServerPlayer player, CustomPacketPayload pkt) { S2C_SENDER.accept(player, pkt); }
}
