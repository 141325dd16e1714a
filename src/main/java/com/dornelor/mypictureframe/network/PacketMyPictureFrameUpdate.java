/*
 * Applies a client's edit of a picture frame to the server's block entity. The client sends the
 * new settings as a CompoundTag, plus the old and new size and visibility. handleServer checks
 * operator rights, the URL domain whitelist and the frame's edit rights in that order. It then
 * overwrites the server-controlled keys in the tag and loads the tag into the block entity.
 * Finally it adjusts the block state's visibility and light level and pushes the result to
 * clients.
 */
package com.dornelor.mypictureframe.network;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.util.ImageUrlUtils;
import com.dornelor.mypictureframe.util.LocalImageConstants;

import java.net.URL;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public record PacketMyPictureFrameUpdate(BlockPos pos, CompoundTag nbt, float oldSizeX, float oldSizeY, float sizeX, float sizeY, boolean oldVisible, boolean visible) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketMyPictureFrameUpdate> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mpf", "update"));

    /**
     * readNbt can produce a null tag; handleServer checks for that and then applies nothing.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketMyPictureFrameUpdate> STREAM_CODEC = StreamCodec.of(
        (buf, val) -> {
            buf.writeBlockPos(val.pos);
            buf.writeNbt(val.nbt);
            buf.writeFloat(val.oldSizeX);
            buf.writeFloat(val.oldSizeY);
            buf.writeFloat(val.sizeX);
            buf.writeFloat(val.sizeY);
            buf.writeBoolean(val.oldVisible);
            buf.writeBoolean(val.visible);
        },
        buf -> new PacketMyPictureFrameUpdate(buf.readBlockPos(), buf.readNbt(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handleServer(ServerPlayer serverPlayer)
    {
        // Permission level 2 is the standard operator level. When the config requires operators,
        // every lower player is refused before any other check runs.
        if(MyPictureFrameConfig.isRequireOpOnly() && !serverPlayer.hasPermissions(2)) {
            serverPlayer.sendSystemMessage(Component.translatable("chat.mypictureframe.op_required"));
            return;
        }

        // Only remote URLs go through the whitelist; an empty url or a reference to a locally
        // uploaded image skips this whole block.
        if(MyPictureFrameConfig.isWhitelistEnabled() && this.nbt != null)
        {
            String urlStr = this.nbt.getString("url");
            if(!urlStr.isEmpty() && !LocalImageConstants.isLocalImageRef(urlStr))
            {
                try {
                    URL url = new URL(urlStr);
                    String host = url.getHost().toLowerCase();
                    String allowedStr = MyPictureFrameConfig.getAllowedDomains();
                    // An empty or missing domain list rejects every remote URL instead of allowing
                    // all of them.
                    if(allowedStr == null || allowedStr.isEmpty()) {
                        serverPlayer.sendSystemMessage(Component.translatable("chat.mypictureframe.domain_not_allowed"));
                        return;
                    }
                    String[] allowed = allowedStr.split(",");
                    boolean match = false;
                    for(String domain : allowed) {
                        String trimmed = domain.trim().toLowerCase();
                        // A listed domain matches its exact host or any subdomain. With
                        // example.com listed, img.example.com passes, but badexample.com fails,
                        // because the dot before the domain is required.
                        if(!trimmed.isEmpty() && (host.equals(trimmed) || host.endsWith("." + trimmed))) {
                            match = true;
                            break;
                        }
                    }
                    if(!match) {
                        serverPlayer.sendSystemMessage(Component.translatable("chat.mypictureframe.domain_not_allowed"));
                        return;
                    }
                } catch(Exception e) {
                    // A string the URL constructor rejects, such as one with no scheme, is
                    // reported as invalid and aborts the whole update.
                    serverPlayer.sendSystemMessage(Component.translatable("gui.mypictureframe.invalid_url"));
                    return;
                }
            }
        }

        // A null tag still had to pass the operator check above, but with nothing to load the
        // packet ends here.
        if(this.nbt == null)
            return;

        Level world = serverPlayer.level();
        BlockEntity blockEntity = world.getBlockEntity(this.pos);
        // Packets aimed at a position that holds no picture frame are ignored without a message.
        if (blockEntity instanceof MyPictureFrameBlockEntity be)
        {
            if(!be.canPlayerEdit(serverPlayer))
            {
                serverPlayer.sendSystemMessage(Component.translatable("chat.mypictureframe.no_edit_permission"));
                return;
            }

            String incomingUrl = this.nbt.getString("url");
            // An invalid URL does not abort the update. The tag's url is reset to the frame's
            // current one, so the other settings in the packet still apply.
            if(!incomingUrl.isEmpty() && !ImageUrlUtils.isValidStoredUrl(incomingUrl))
            {
                serverPlayer.sendSystemMessage(Component.translatable("gui.mypictureframe.invalid_url"));
                this.nbt.putString("url", be.url);
            }

            // ownerUUID must be server-authoritative: block entity's existing value wins
            this.nbt.remove("ownerUUID");

            // Non-op players who aren't the owner cannot change lock flags via packet
            boolean canManageLocks = serverPlayer.hasPermissions(2)
                    || be.ownerUUID == null
                    || be.ownerUUID.equals(serverPlayer.getUUID());
            if(!canManageLocks)
            {
                this.nbt.putBoolean("ownerOnlyEdit", be.ownerOnlyEdit);
                this.nbt.putBoolean("ownerOnlyBreak", be.ownerOnlyBreak);
            }

            // Clamp and snap to 0.5 steps
            float clampedSizeX = snapToHalfStep(Math.min(Math.max(this.sizeX, 1F), MyPictureFrameBlockEntity.MAX_SIZE));
            // Example: a requested 0.3 is clamped to 1, and 2.76 snaps to 3.0, because 5.52 rounds
            // to 6. The tag receives the clamped values, not the requested ones.
            float clampedSizeY = snapToHalfStep(Math.min(Math.max(this.sizeY, 1F), MyPictureFrameBlockEntity.MAX_SIZE));

            this.nbt.putFloat("sizeX", clampedSizeX);
            this.nbt.putFloat("sizeY", clampedSizeY);

            boolean updateBlocks = false;
            // Visibility is stored in the block state rather than in the tag, so it is set
            // directly, with a client-only update flag.
            if(this.oldVisible != this.visible)
            {
                world.setBlock(this.pos, world.getBlockState(this.pos).setValue(MyPictureFrameBlock.VISIBLE, this.visible), Block.UPDATE_CLIENTS);
                updateBlocks = true;
            }
            // The old sizes are compared with the clamped values, so a request that snaps back to
            // the current size does not trigger a block update on its own account.
            if(this.oldSizeX != clampedSizeX || this.oldSizeY != clampedSizeY)
            {
                updateBlocks = true;
            }
            // Loading the tag replaces the frame's stored fields with the client's values, except
            // the ones the steps above rewrote or removed.
            be.loadAdditional(this.nbt, serverPlayer.server.registryAccess());
            be.setChanged();

            // The LIGHT_LEVEL property follows the loaded glowLevel, clamped to 0..3; a stored 7,
            // for example, gives level 3. The block is only rewritten when it has the property and
            // the value actually differs.
            int glow = Math.min(Math.max(be.glowLevel, 0), 3);
            if (world.getBlockState(pos).hasProperty(MyPictureFrameBlock.LIGHT_LEVEL) && world.getBlockState(pos).getValue(MyPictureFrameBlock.LIGHT_LEVEL) != glow) {
                world.setBlock(this.pos, world.getBlockState(this.pos).setValue(MyPictureFrameBlock.LIGHT_LEVEL, glow), Block.UPDATE_ALL);
                updateBlocks = true;
            }

            if(updateBlocks)
            {
                // A block update is sent only after a visibility, size or light change;
                // sendToClients runs whether or not that happened.
                be.getLevel().sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), Block.UPDATE_CLIENTS);
            }
            be.sendToClients();
        }
    }

    /**
     * Rounds to the nearest multiple of 0.5 by rounding twice the value. For 1.2, round(2.4) is 2,
     * giving 1.0; for 1.3, round(2.6) is 3, giving 1.5.
     */
    private static float snapToHalfStep(float value) {
        return Math.round(value * 2.0f) / 2.0f;
    }
}
