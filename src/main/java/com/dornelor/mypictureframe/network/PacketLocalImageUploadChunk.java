/*
 * Carries one slice of an image file that a client uploads for the frame at a given block
 * position. Each slice repeats the file name, extension, total size and digest alongside its own
 * sequence number. On the server, handleServer passes every slice to
 * LocalImageServerStore.handleChunk. When that returns an outcome, it answers with a
 * PacketLocalImageUploadResult under the same upload id.
 */
package com.dornelor.mypictureframe.network;

import com.dornelor.mypictureframe.server.LocalImageServerStore;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record PacketLocalImageUploadChunk(UUID uploadId,
                                          BlockPos pos,
                                          String fileName,
                                          String extension,
                                          int totalBytes,
                                          byte[] sha256,
                                          int sequence,
                                          int totalChunks,
                                          byte[] data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketLocalImageUploadChunk> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mpf", "local_upload_chunk"));

    /**
     * The 256 and 8 character limits appear in both the encoder and the decoder and must stay
     * equal, so that the decoder accepts every name and extension the encoder writes.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketLocalImageUploadChunk> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> {
                buf.writeUUID(val.uploadId);
                buf.writeBlockPos(val.pos);
                buf.writeUtf(val.fileName, 256);
                buf.writeUtf(val.extension, 8);
                buf.writeVarInt(val.totalBytes);
                buf.writeByteArray(val.sha256);
                buf.writeVarInt(val.sequence);
                buf.writeVarInt(val.totalChunks);
                buf.writeByteArray(val.data);
            },
            buf -> new PacketLocalImageUploadChunk(
                    buf.readUUID(),
                    buf.readBlockPos(),
                    buf.readUtf(256),
                    buf.readUtf(8),
                    buf.readVarInt(),
                    buf.readByteArray(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readByteArray()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handleServer(ServerPlayer player) {
        var outcome = LocalImageServerStore.handleChunk(player, this);
        // When the store returns no outcome, no reply is sent; only a non-null outcome produces a
        // result packet.
        if (outcome == null) {
            return;
        }
        NetworkHelper.sendToClient(player, new PacketLocalImageUploadResult(uploadId,
                outcome.success(),
                outcome.reasonKey(),
                outcome.sha256Hex(),
                outcome.extension()));
        // A failure also reaches the player as a chat message, using the reason key as a
        // translation key, in addition to the result packet.
        if (!outcome.success()) {
            player.sendSystemMessage(Component.translatable(outcome.reasonKey()));
        }
    }
}
