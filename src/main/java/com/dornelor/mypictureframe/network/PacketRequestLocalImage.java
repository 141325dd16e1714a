/*
 * Lets a client ask the server for a stored local image by its hex SHA-256 digest and its
 * extension. handleServer reads the bytes from LocalImageServerStore. It streams them back as
 * PacketLocalImageDataChunk slices that all carry the request id, the total byte count and a
 * digest computed over those bytes. If the image cannot be read, or hashing fails, a single reply
 * with totalBytes -1 and empty arrays tells the client the request failed.
 */
package com.dornelor.mypictureframe.network;

import com.dornelor.mypictureframe.server.LocalImageServerStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record PacketRequestLocalImage(UUID requestId, String sha256Hex, String extension) implements CustomPacketPayload {

    public static final Type<PacketRequestLocalImage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mpf", "local_request"));

    /**
     * The 64 and 8 caps fit a hex SHA-256 digest and match the extension limit used by the upload
     * packets.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketRequestLocalImage> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> {
                buf.writeUUID(val.requestId);
                buf.writeUtf(val.sha256Hex, 64);
                buf.writeUtf(val.extension, 8);
            },
            buf -> new PacketRequestLocalImage(
                    buf.readUUID(),
                    buf.readUtf(64),
                    buf.readUtf(8)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handleServer(ServerPlayer player) {
        byte[] data = LocalImageServerStore.readImage(player.server, sha256Hex, extension);
        // A null from the store gets the failure reply, which has sequence 0 and zero chunks, so
        // the client gets no slices.
        if (data == null) {
            NetworkHelper.sendToClient(player, new PacketLocalImageDataChunk(
                    requestId,
                    -1,
                    new byte[0],
                    0,
                    0,
                    new byte[0]
            ));
            return;
        }

        try {
            // The digest is computed from the bytes actually read, not taken from the request, so
            // the client can check the joined data against it.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            // Split the image into chunks of 28672 bytes each
            int totalChunks = Math.max(1, (data.length + 28672 - 1) / 28672);
            for (int seq = 0; seq < totalChunks; seq++) {
                int start = seq * 28672;
                int end = Math.min(start + 28672, data.length);
                byte[] chunk = Arrays.copyOfRange(data, start, end);
                NetworkHelper.sendToClient(player, new PacketLocalImageDataChunk(
                        requestId,
                        data.length,
                        hash,
                        seq,
                        totalChunks,
                        chunk
                ));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime is required to provide SHA-256, so this branch should not run; if
            // it does, the client gets the same failure reply as for a missing image.
            NetworkHelper.sendToClient(player, new PacketLocalImageDataChunk(
                    requestId,
                    -1,
                    new byte[0],
                    0,
                    0,
                    new byte[0]
            ));
        }
    }
}
