/*
 * Defines a picture frame block whose pose lives partly in block state (FACING, VISIBLE,
 * LIGHT_LEVEL) and partly in its block entity. On placement the server enforces a per-player frame
 * limit kept in level saved data and records the owner. Removal gives that count back, so
 * setPlacedBy and onRemove must stay paired. Sneaking at placement makes a floor frame:
 * getStateForPlacement hides the state at once, and setPlacedBy then sets the entity's onFloor
 * flag, which canSurvive and getShape read before falling back to FACING. Owner rules from the
 * block entity gate breaking and opening the editing screen.
 */
package com.dornelor.mypictureframe.block;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.ClientAccess;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.math.AlignedBox;
import com.dornelor.mypictureframe.math.Utils;
import com.dornelor.mypictureframe.world.MyPictureFrameSavedData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyPictureFrameBlock extends Block implements EntityBlock {

    private static final Logger LOGGER = LogManager.getLogger("mypictureframe");
    public static MyPictureFrameBlock BLOCK_FRAME;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");
    /**
     * Range 0 to 3, matching the 0 to 3 glowLevel values the block entity loads; this class only
     * ever sets it to 0, in the default state.
     */
    public static final IntegerProperty LIGHT_LEVEL = IntegerProperty.create("light_level", 0, 3);

    public MyPictureFrameBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default is east-facing, visible and unlit; getStateForPlacement overrides FACING and
        // VISIBLE.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.EAST)
                .setValue(VISIBLE, true)
                .setValue(LIGHT_LEVEL, 0));
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter reader, BlockPos pos) {
        // Lets skylight pass, so the thin frame does not darken the space it occupies.
        return true;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The cast is unchecked; the entity here comes from newBlockEntity, which always creates
        // this type.
        MyPictureFrameBlockEntity te = (MyPictureFrameBlockEntity)world.getBlockEntity(pos);
        if (te != null) {
            // The limit and ownership are handled on the server only; a non-player placer leaves
            // ownerUUID null, which the permission checks treat as unrestricted.
            if (placer instanceof Player player && !world.isClientSide()) {
                ServerLevel serverLevel = (ServerLevel) world;
                MyPictureFrameSavedData data = MyPictureFrameSavedData.get(serverLevel);

                // Players with permission level 2 or higher skip the limit but are still counted
                // below.
                if (!player.hasPermissions(2)) {
                    int limit = MyPictureFrameConfig.getMaxFramesPerPlayer();
                    int count = data.getCount(player.getUUID());
                    // The count is read before this frame is added, so with a limit of 5 the sixth
                    // frame is refused because count is already 5.
                    if (count >= limit) {
                        LOGGER.info("[My Picture Frame] {} alcanzo el limite de marcos ({}/{}), se elimina el marco recien colocado en {}",
                                player.getGameProfile().getName(), count, limit, pos);
                        // Creative players lose the block without drops, while others get it
                        // destroyed with drops. ownerUUID is not set yet, so onRemove does not
                        // decrement for this removal.
                        if (player.isCreative()) {
                            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        } else {
                            world.destroyBlock(pos, true);
                        }
                        player.sendSystemMessage(Component.translatable("chat.mypictureframe.limit_reached", limit));
                        return;
                    }
                }

                // The owner is stored before incrementing so that onRemove, which needs ownerUUID,
                // later undoes exactly this increment.
                te.ownerUUID = player.getUUID();
                data.increment(player.getUUID());
            }
            // This runs on both sides. onFloor exists only in the entity, and VISIBLE, already
            // false from getStateForPlacement, is written again with a client update.
            if (placer != null && placer.isShiftKeyDown()) {
                te.onFloor = true;
                world.setBlock(pos, world.getBlockState(pos).setValue(VISIBLE, false), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Acts only when the block really changes; a state change of this same block keeps the
        // entity and the count.
        if (!state.is(newState.getBlock())) {
            if (!level.isClientSide()) {
                BlockEntity be = level.getBlockEntity(pos);
                // Frames without an owner were never counted, so there is nothing to decrement.
                if (be instanceof MyPictureFrameBlockEntity te && te.ownerUUID != null) {
                    MyPictureFrameSavedData.get((ServerLevel) level).decrement(te.ownerUUID);
                }
            }
            super.onRemove(state, level, pos, newState, isMoving);
        }
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // Zero progress means mining never advances for a player without break permission.
        if (be instanceof MyPictureFrameBlockEntity frameBe && !frameBe.canPlayerBreak(player)) {
            return 0f; // Prevents breaking if the player lacks permission
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.phys.BlockHitResult hit) {
        BlockEntity te = level.getBlockEntity(pos);
        if (te instanceof MyPictureFrameBlockEntity frameBe) {
            // Players who may not build fall through to PASS.
            if (player.getAbilities().mayBuild) {
                // Check access (edit permission)
                if (!frameBe.canPlayerEdit(player)) {
                    if (!level.isClientSide) {
                        player.sendSystemMessage(Component.translatable("chat.mypictureframe.no_edit_permission"));
                    }
                    return InteractionResult.FAIL;
                }

                // The screen opens only on the client; the server just reports SUCCESS.
                if (level.isClientSide) {
                    ClientAccess.GUI_OPENER.accept(frameBe);
                }
                te.setChanged();
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /** Validacion: en el suelo requiere bloque solido debajo; el resto requiere bloque detras del marco. */
    @Override
    public boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) {
        BlockEntity te = level.getBlockEntity(pos);
        // The floor pose comes from the block entity, not the state. It needs a sturdy top face on
        // the block below. While the frame is being placed there is no block entity yet; a
        // sneaking placer's frame comes hidden then (see getStateForPlacement) and is a floor frame.
        if (te instanceof MyPictureFrameBlockEntity teFrame ? teFrame.onFloor : !state.getValue(VISIBLE)) {
            BlockPos below = pos.below();
            return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
        }
        // Wall frames need the block behind them; for example, FACING=EAST puts the support at
        // pos.west(), whose east face must be sturdy.
        Direction facing = state.getValue(FACING);
        BlockPos supportPos = pos.relative(facing.getOpposite());
        return level.getBlockState(supportPos).isFaceSturdy(level, supportPos, facing);
    }

    /** Se llama cuando cambia un bloque adyacente. Si el marco ya no puede sostenerse, se reemplaza por aire. */
    @Override
    public BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos) {
        // Checked on every neighbor update, so losing support through any update turns the frame
        // into air.
        if (!state.canSurvive(level, pos)) {
            if (!level.isClientSide()) {
                // Logged on the server only, to avoid duplicate client log lines.
                LOGGER.info("[My Picture Frame] Marco en {} eliminado: canSurvive() fallo tras actualizacion de vecino en {} (facing={})",
                        pos, neighborPos,
                        state.hasProperty(MyPictureFrameBlock.FACING) ? state.getValue(MyPictureFrameBlock.FACING) : "?");
            }
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Sneaking gives the floor pose and a hidden frame (setPlacedBy); the state is hidden at
        // once, so that the placement check of canSurvive takes the floor rule.
        boolean floor = ctx.getPlayer() != null && ctx.getPlayer().isShiftKeyDown();
        // Colocado contra pared (cara horizontal): el frame mira en la direccion de esa cara.
        // Colocado en suelo/techo: el frame mira hacia el jugador.
        if (face.getAxis().isHorizontal()) {
            // Wall placement: FACING is the clicked face, so clicking a block's east side gives
            // EAST and the frame rests against that block.
            return this.defaultBlockState().setValue(FACING, face).setValue(VISIBLE, !floor);
        }
        // Floor or ceiling click: the frame faces back toward the player, so a player looking
        // north gets SOUTH.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite()).setValue(VISIBLE, !floor);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MyPictureFrameBlockEntity(pos, state);
    }

    public BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    public BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirrorIn) {
        // Mirroring is applied as the rotation the mirror gives for the current facing.
        return state.rotate(mirrorIn.getRotation(state.getValue(FACING)));
    }

    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter worldIn, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        BlockEntity te = worldIn.getBlockEntity(pos);
        AlignedBox cube;
        // Floor frames use a flat bottom plate whatever FACING says.
        if (te instanceof MyPictureFrameBlockEntity teFrame && teFrame.onFloor) {
            // Floor pose: flat 1/16 plate at the bottom of the block
            cube = new AlignedBox(0.0f, 0.0f, 0.0f, 1.0f, 0.0625f, 1.0f);
            return Utils.toVoxelShape(cube);
        }
        Direction direction = state.getValue(FACING);
        // The wall plate sits on the side opposite FACING, the same side canSurvive checks; NORTH
        // gives z from 0.9375 to 1, against the south neighbor.
        switch (direction) {
            case NORTH:
                cube = new AlignedBox(0.f, 0.f, 0.9375f, 1.f, 1.0f, 1.f);
                break;
            case SOUTH:
                cube = new AlignedBox(0.f, 0.f, 0.f, 1.f, 1.0f, 0.0625f);
                break;
            case WEST:
                cube = new AlignedBox(0.9375f, 0.f, 0.f, 1.f, 1.f, 1.f);
                break;
            case EAST:
                cube = new AlignedBox(0.f, 0.f, 0.f, 0.0625f, 1.f, 1.f);
                break;
            // UP and DOWN fall back to a bottom plate.
            default:
                cube = new AlignedBox(0.f, 0.f, 0.f, 1.f, 0.0625f, 1.f);
        }
        return Utils.toVoxelShape(cube);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or the setValue calls in the constructor
        // fail.
        builder.add(FACING, VISIBLE, LIGHT_LEVEL);
    }
}
