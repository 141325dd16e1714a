// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: a block's overridable
// behaviour and its Properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.hasCollision;
    }

    /** Drops the block entity when another block takes this one's place. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    /** A block that breaks in no time gives 1 (broken at once); harder blocks take 30 ticks per hardness point. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The player and tool are ignored here. Minecraft divides the player's dig speed by
        // hardness and by 30, or by 100 without the right tool, and gives 0 for hardness -1. Here
        // any hardness at or below 0, -1 included, gives 1.
        return properties.destroyTime <= 0 ? 1f : 1f / (properties.destroyTime * 30f);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    public static class Properties {
        boolean isAir;
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime = 1.5f;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightLevel = state -> 0;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties from = block.properties;
            p.isAir = from.isAir;
            p.hasCollision = from.hasCollision;
            p.canOcclude = from.canOcclude;
            p.destroyTime = from.destroyTime;
            p.soundType = from.soundType;
            p.lightLevel = from.lightLevel;
            return p;
        }

        public Properties air() { isAir = true; hasCollision = false; canOcclude = false; destroyTime = 0; return this; }
        public Properties instabreak() { destroyTime = 0; return this; }
        /**
         * Sets only the break time, while Minecraft's strength(float) also sets explosion
         * resistance to the same value.
         */
        public Properties strength(float time) { destroyTime = time; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightLevel = light; return this; }
    }
}
