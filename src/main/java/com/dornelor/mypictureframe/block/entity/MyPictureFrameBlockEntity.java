/*
 * Holds each frame's settings: URL, size, flips, floor pose, speed, glow level, rotation and owner
 * restrictions. These are saved to NBT and sent whole to clients through the update tag. On the
 * client, getting a level, loading and removal call ClientHelper to set up its cache, reload or
 * release the texture. ClientHelper keeps that texture in the unsaved textureWorker and
 * textureLocation fields. The block reads canPlayerEdit and canPlayerBreak, and getBoundingBox
 * turns size, floor pose and the block's FACING into a box.
 */
package com.dornelor.mypictureframe.block.entity;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.client.ClientHelper;
import com.dornelor.mypictureframe.math.AlignedBox;
import com.dornelor.mypictureframe.math.Utils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class MyPictureFrameBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {

    public static final String DEFAULT_URL = "https://techcrunch.com/wp-content/uploads/2015/08/safe_image.gif";
    public static final int MAX_SIZE = 32;

    public static BlockEntityType<MyPictureFrameBlockEntity> BE_FRAME;
    public String url = DEFAULT_URL;
    public float sizeX = 1.f;
    public float sizeY = 1.f;
    public boolean flippedX = false;
    public boolean flippedY = false;
    /**
     * The floor pose is stored only here, under the NBT key floor; the block reads it for its
     * shape and its survival rule.
     */
    public boolean onFloor = false;

    /**
     * loadAdditional reloads the client texture only when this is non-empty.
     */
    public String oldUrl = "";
    public float speed = .8f;
    /**
     * Loaded from glowLevel, or from the older boolean glow key as 0 or 3.
     */
    public int glowLevel = 0;
    public int rotation = 0;

    /** UUID del jugador dueño (null = sin restriccion). */
    public java.util.UUID ownerUUID;
    /**
     * The edit and break restrictions are independent; with both false the owner is ignored.
     */
    public boolean ownerOnlyEdit = false;

    public boolean ownerOnlyBreak = false;

    /** Estado de textura manejado por ClientHelper; no se guarda en NBT. */
    public Object textureWorker;
    public ResourceLocation textureLocation;

    public MyPictureFrameBlockEntity(BlockPos pos, BlockState state) {
        super(MyPictureFrameBlockEntity.BE_FRAME, pos, state);
    }

    @Override
    public void setLevel(net.minecraft.world.level.Level level) {
        super.setLevel(level);
        // Client only: ClientHelper prepares its cache directory once the entity has a level.
        if (level.isClientSide) {
            ClientHelper.INSTANCE.initCacheDir(level);
        }
    }

    /** Devuelve true si el jugador puede editar (opciones) este marco. */
    public boolean canPlayerEdit(net.minecraft.world.entity.player.Player player) {
        // Order matters: with the flag off anyone may edit; then a null player is refused; then
        // operators (level 2) and unowned frames pass; otherwise only the owner may edit.
        if (!ownerOnlyEdit) return true;
        if (player == null) return false;
        if (player.hasPermissions(2)) return true;
        if (ownerUUID == null) return true;
        return player.getUUID().equals(ownerUUID);
    }

    /** Devuelve true si el jugador puede romper este marco. */
    public boolean canPlayerBreak(net.minecraft.world.entity.player.Player player) {
        // Same order as canPlayerEdit, gated by ownerOnlyBreak.
        if (!ownerOnlyBreak) return true;
        if (player == null) return false;
        if (player.hasPermissions(2)) return true;
        if (ownerUUID == null) return true;
        return player.getUUID().equals(ownerUUID);
    }

    @Override
    public void saveAdditional(CompoundTag compound, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(compound, registries);
        compound.putString("url", this.url);
        compound.putFloat("sizeX", this.sizeX);
        compound.putFloat("sizeY", this.sizeY);
        compound.putBoolean("floor", this.onFloor);
        compound.putBoolean("flippedX", this.flippedX);
        compound.putBoolean("flippedY", this.flippedY);
        compound.putFloat("speed", this.speed);
        compound.putInt("glowLevel", this.glowLevel);
        compound.putInt("rotation", this.rotation);
        compound.putBoolean("ownerOnlyEdit", this.ownerOnlyEdit);
        compound.putBoolean("ownerOnlyBreak", this.ownerOnlyBreak);
        // The UUID is written only when present, so unowned frames load with ownerUUID still null.
        if (this.ownerUUID != null) compound.putUUID("ownerUUID", this.ownerUUID);
    }

    @Override
    public void loadAdditional(CompoundTag compound, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(compound, registries);
        // Missing keys read as empty or zero; getBoundingBox treats a size of 0 as 1.
        this.url = compound.getString("url");
        this.sizeX = compound.getFloat("sizeX");
        this.sizeY = compound.getFloat("sizeY");
        this.onFloor = compound.getBoolean("floor");
        this.flippedX = compound.getBoolean("flippedX");
        this.flippedY = compound.getBoolean("flippedY");
        this.speed = compound.getFloat("speed");
        // Older data stored a boolean glow byte, which is converted to the 0 to 3 scale.
        if (compound.contains("glow", Tag.TAG_BYTE)) {
            this.glowLevel = compound.getBoolean("glow") ? 3 : 0;
        } else {
            this.glowLevel = compound.getInt("glowLevel");
        }
        this.rotation = compound.getInt("rotation");
        this.ownerOnlyEdit = compound.getBoolean("ownerOnlyEdit");
        this.ownerOnlyBreak = compound.getBoolean("ownerOnlyBreak");
        if (compound.hasUUID("ownerUUID")) this.ownerUUID = compound.getUUID("ownerUUID");
        // Notifica al motor de iluminacion (el glowLevel puede haber cambiado)
        if (this.level != null) {
            // Light is rechecked on every load and client sync, because glowLevel may have changed
            // the emitted light.
            this.level.getChunkSource().getLightEngine().checkBlock(this.worldPosition);
            if (this.level.isClientSide) {
                // Recarga la textura cuando ya habia una URL previa
                if (!this.oldUrl.isEmpty() && !this.url.isEmpty())
                    ClientHelper.INSTANCE.loadTexture(this);
            }
        }
    }

    // ─── Sincronizacion servidor-cliente ────────────────────────────────

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        // The update tag is the full save, so clients receive every field, owner data included.
        CompoundTag tag = new CompoundTag();
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The client texture is released when the entity goes away.
        if (this.level != null && this.level.isClientSide)
            ClientHelper.INSTANCE.releaseTexture(this);
    }

    /** Rechecks lighting at this position and marks the block as changed so clients get resynced. */
    public void sendToClients() {
        // Does nothing on the client.
        if (this.level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            serverLevel.getChunkSource().getLightEngine().checkBlock(this.worldPosition);
            serverLevel.getChunkSource().blockChanged(this.worldPosition);
        }
    }

    // ─── Bounding Box ────────────────────────────────────────────────────

    public static AABB getBoundingBox(MyPictureFrameBlockEntity frame) {
        // Starts as an east-facing 1/16 plate and grows along +Z by sizeX and along +Y by sizeY.
        AlignedBox cube = new AlignedBox(0, 0, 0, .0625f, 1, 1);
        // A size of 0 falls back to 1.
        float sX = (frame.sizeX == 0) ? 1f : frame.sizeX;
        float sY = (frame.sizeY == 0) ? 1f : frame.sizeY;
        // Requires frame.level to be set.
        BlockState state = frame.level.getBlockState(frame.worldPosition);
        if (!state.hasProperty(MyPictureFrameBlock.FACING)) return cube.getBB();
        Direction direction = state.getValue(MyPictureFrameBlock.FACING);
        // For example, sizeX 3 and sizeY 2 give maxZ 3 and maxY 2, so the box spans 0..0.0625 by
        // 0..2 by 0..3.
        cube.maxZ += sX - 1;
        cube.maxY += sY - 1;
        // Swaps bounds that growth reversed; sizeX -1 gives maxZ -1, so z becomes -1 to 0.
        cube = new AlignedBox(
                Math.min(cube.minX, cube.maxX), Math.min(cube.minY, cube.maxY), Math.min(cube.minZ, cube.maxZ),
                Math.max(cube.minX, cube.maxX), Math.max(cube.minY, cube.maxY), Math.max(cube.minZ, cube.maxZ)
        );
        if (frame.onFloor) {
            // Floor frames lie flat and grow toward negative X and Z; sizeX 3 and sizeY 2 give
            // (-1, 0, -2) to (1, 0.0625, 1).
            cube.set(-cube.maxY + 1, 0.f, -cube.maxZ + 1, 1.f, .0625f, 1.f);
            // Floor frames are rotated by the opposite of FACING, wall frames by FACING itself.
            return Utils.rotateCube(cube, direction.getOpposite()).getBB();
        }
        return Utils.rotateCube(cube, direction).getBB();
    }
}
