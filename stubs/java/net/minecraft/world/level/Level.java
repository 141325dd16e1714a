// Stand-in for Minecraft's net.minecraft.world.level.Level: a map of block states and block entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;

public abstract class Level implements LevelAccessor {
    public final boolean isClientSide;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Items that broken blocks dropped, in order. */
    public final List<ItemStack> drops = new ArrayList<>();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public abstract ChunkSource getChunkSource();

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    /** The loaded area: the spawn chunks, x and z from -128 to 127, within the build height. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= -64 && pos.getY() < 320 && pos.getX() >= -128 && pos.getX() < 128
                && pos.getZ() >= -128 && pos.getZ() < 128;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /**
     * Sets the state: the old block's onRemove runs when the block changes, a new entity block gets
     * its block entity, flag 2 sends the change to clients and flag 1 updates the neighbours' shapes.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        old.onRemove(this, pos, state, false);
        BlockEntity be = getBlockEntity(pos);
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        getChunkSource().getLightEngine().checkBlock(pos);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighbourShapes(pos);
        return true;
    }

    /** Each neighbour's updateShape answers this change; a changed answer is set in turn. */
    protected void updateNeighbourShapes(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos neighborPos = pos.relative(d);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(d.getOpposite(), getBlockState(pos), this, neighborPos, pos);
            if (updated == neighbor) continue;
            if (updated.isAir() && !isClientSide) destroyBlock(neighborPos, true);
            else setBlock(neighborPos, updated, Block.UPDATE_ALL);
        }
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide && state.getBlock().asItem() != null) {
            drops.add(new ItemStack(state.getBlock()));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A block entity's data changed; the server keeps it for the next save. */
    public void blockEntityChanged(BlockPos pos) {
    }
}
