/*
 * Reports to the uploading client whether its upload succeeded, keyed by the upload id the client
 * chose. The upload chunk handler builds it from the store's outcome, including the digest and
 * extension the stored image is known by. NetworkHelper keeps a consumer slot for handling this
 * type on the client.
 */
package com.dornelor.mypictureframe.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PacketLocalImageUploadResult(UUID uploadId,
                                           boolean success,
                                           String reasonKey,
                                           String sha256Hex,
                                           String extension) implements CustomPacketPayload {

    public static final Type<PacketLocalImageUploadResult> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mpf", "local_upload_result"));

    /**
     * All three strings are capped on both write and read. A SHA-256 digest written in hex is
     * exactly 64 characters (32 bytes, two characters per byte), so it fills the 64 cap with no
     * spare room.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketLocalImageUploadResult> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> {
                buf.writeUUID(val.uploadId);
                buf.writeBoolean(val.success);
                buf.writeUtf(val.reasonKey, 64);
                buf.writeUtf(val.sha256Hex, 64);
                buf.writeUtf(val.extension, 8);
            },
            buf -> new PacketLocalImageUploadResult(
                    buf.readUUID(),
                    buf.readBoolean(),
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readUtf(8)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
