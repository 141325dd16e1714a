/*
 * Carries one slice of a stored image from the server to the client, tagged with the id of the
 * request it answers. PacketRequestLocalImage splits an image into numbered slices. Each slice
 * repeats the full byte count and a SHA-256 digest of the whole image, so the receiver can check
 * the bytes once they are joined. A totalBytes of -1 with empty arrays is the reply that means the
 * image could not be served.
 */
package com.dornelor.mypictureframe.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PacketLocalImageDataChunk(UUID requestId,
                                        int totalBytes,
                                        byte[] sha256,
                                        int sequence,
                                        int totalChunks,
                                        byte[] data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketLocalImageDataChunk> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mpf", "local_data_chunk"));

    /**
     * The decoder must read fields in exactly the order the encoder writes them. Varints keep
     * small values such as sequence and totalChunks to a few bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketLocalImageDataChunk> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> {
                buf.writeUUID(val.requestId);
                buf.writeVarInt(val.totalBytes);
                buf.writeByteArray(val.sha256);
                buf.writeVarInt(val.sequence);
                buf.writeVarInt(val.totalChunks);
                buf.writeByteArray(val.data);
            },
            buf -> new PacketLocalImageDataChunk(
                    buf.readUUID(),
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
}
